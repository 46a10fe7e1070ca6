/*
 * An animation from a sprite sheet, placed at a world position and carrying an Item. The frame it
 * shows depends on the time fed in through addElapsed.
 */
import javax.microedition.lcdui.Graphics;

public final class AnimatedSprite2 extends Geometry
{
 private Item item;
 private SpriteSheet sheet;
 private byte animation;
 private int elapsed;

 public AnimatedSprite2( SpriteSheet sheet, int animation, int x, int y, Item item )
 {
  super(6, x, y);
  this.boundsLeft = -256;
  this.boundsTop = -256;
  this.boundsRight = 256;
  this.boundsBottom = 256;
  this.item = item;
  this.sheet = sheet;
  // Stored as a byte, so values above 127 come back negative in render().
  this.animation = (byte)animation;
 }
 public final Item getItem()
 {
  return this.item;
 }

 public final void addElapsed( int amount )
 {
  this.elapsed += amount;
 }
 public final void render( Graphics g, Camera camera )
 {
  // The offset from the camera is scaled by SCALE, divided by 1024 with rounding (the +512), and
  // then centred on the screen. One frame is shown for every 200 of elapsed time.
  int screenX = (((this.posX - camera.getX()) * SceneLayer.SCALE + 512) >> 10) + GameScreen.getScreenWidth() / 2;
  int screenY = (((this.posY - camera.getY()) * SceneLayer.SCALE + 512) >> 10) + GameScreen.getScreenHeight() / 2;
  int frame = this.elapsed / 200;
  this.sheet.drawFrameClipped(g, this.animation, frame, screenX, screenY, 1);
 }
}
