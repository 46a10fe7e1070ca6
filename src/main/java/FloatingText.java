/*
 * Holds a label, with an optional second line, at a world point that moves up 1000 world units per
 * 1000 time units. update counts lifetime down from 1000 and returns false once it runs out.
 * render maps the point to screen pixels and draws with the shared strings container.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Text that rises and disappears after a second.
 */
public final class FloatingText {
    private char[] text;
    private char[] subtext;
    private int worldX;
    private int worldY;
    private int velocityY;
    private int lifetime;

    public FloatingText(char[] text, char[] subtext, int x, int y) {
        this.text = text;
        this.subtext = subtext;
        this.worldX = x;
        this.worldY = y;
        this.lifetime = 1000;
        this.velocityY = -1000;
    }

    /**
     * @param interval
     * @return False once the text has expired.
     */
    public final boolean update(int interval) {
        this.lifetime -= interval;

        // The expiring tick returns before moving, so the text is not shifted on its last update.
        if (this.lifetime <= 0) {
            return false;
        }
        this.worldY += (velocityY * interval) / 1000;
        return true;
    }

    public final void render(Graphics graphics, Camera camera) {
        final int cx;
        final int cy;

        // Render using camera transform.
        if (camera != null) {
            // SCALE is 20, so an offset of 100 world units gives (2000 + 512) >> 10 = 2 pixels
            // right of the screen centre.
            cx = (((this.worldX - camera.getX()) * SceneLayer.SCALE + 512) >> 10)
                    + GameScreen.getScreenWidth() / 2;
            cy = (((this.worldY - camera.getY()) * SceneLayer.SCALE + 512) >> 10)
                    + GameScreen.getScreenHeight() / 2;
        } else {
            // Without a camera, the position is relative to the screen centre.
            cx = ((this.worldX * SceneLayer.SCALE) >> 10) + GameScreen.getScreenWidth()
                    / 2;
            cy = ((this.worldY * SceneLayer.SCALE) >> 10) + GameScreen.getScreenHeight()
                    / 2;
        }

        final Container font = GameController.getStrings();
        font.setFont(AssetManager.getInstance().miscSprites);
        font.drawText(graphics, this.text, cx, cy,
                Graphics.HCENTER | Graphics.VCENTER);

        if (this.subtext != null) {
            // The offset uses the height of the misc font set just above.
            font.drawText(graphics, this.subtext, cx, cy + font.getFont()
                    .getHeight(), Graphics.HCENTER | Graphics.VCENTER);
        }

        // The container is left on fontSprites afterwards, whatever font it had before.
        font.setFont(AssetManager.getInstance().fontSprites);
    }
}
