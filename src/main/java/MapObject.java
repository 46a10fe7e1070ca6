/*
 * Abstract base for objects placed on a map layer. readState decodes a 14-byte record into the
 * shared fields: six unsigned bytes, then two big-endian ints giving the world position. The two
 * scale bytes are read so the fields after them line up, but both scales then take
 * SceneLayer.SCALE. Subclasses read their own trailing data in readExtra and supply per-frame
 * update and paint. The getters expose the decoded values, and clearRedraw resets the needsRedraw
 * flag.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public abstract class MapObject
{
  private int worldX;
  private int worldY;
  protected int parallaxX;
  protected int parallaxY;
  protected int sizeW;
  protected int sizeH;
  protected boolean needsRedraw;
  protected int typeA;
  protected int typeB;
  protected int indexA;
  protected int indexB;
  protected int scaleX;
  protected int scaleY;
  /**
   * Sheet this object belongs to; it stays null until setOwner is called.
   */
  protected SpriteSheet owner = null;

  public final void setOwner(SpriteSheet spriteSheet)
  {
    this.owner = spriteSheet;
  }

  public final int getWorldX()
  {
    return this.worldX;
  }

  public final int getWorldY() {
    return this.worldY;
  }

  public final int getParallaxX()
  {
    return this.parallaxX;
  }

  public final int getParallaxY() {
    return this.parallaxY;
  }

  public final int getSizeW()
  {
    return this.sizeW;
  }

  public final int getSizeH() {
    return this.sizeH;
  }

  public final int getTypeA()
  {
    return this.typeA;
  }

  public final int getTypeB() {
    return this.typeB;
  }

  /**
   * Called by subclasses' loaders with the stream left just after the fields that readState
   * consumed, plus the layer being loaded.
   */
  public abstract void readExtra(DataInputStream stream, int layer);

  public abstract void update(int interval);

  public abstract void paint(Graphics g, int x, int y, int width, int height);

  public final void clearRedraw(boolean flag)
  {
    this.needsRedraw = false;
  }

  protected final boolean readState(DataInputStream stream)
  {
    try {
      // the stored scale bytes are read and then replaced by the global scale
      this.scaleX = stream.readUnsignedByte();
      this.scaleY = stream.readUnsignedByte();
      this.scaleX = SceneLayer.SCALE;
      this.scaleY = SceneLayer.SCALE;

      this.typeA = stream.readUnsignedByte();
      this.typeB = stream.readUnsignedByte();

      this.sizeW = stream.readUnsignedByte();
      this.sizeH = stream.readUnsignedByte();

      this.worldX = stream.readInt();
      this.worldY = stream.readInt();

      this.indexA = (Bits.bitLength(this.typeA) - 1);
      this.indexB = (Bits.bitLength(this.typeB) - 1);
      return true;
    } catch (Exception e) {
    }
    return false;
  }
}
