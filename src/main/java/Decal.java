import javax.microedition.lcdui.Graphics;

/**
 * A floor area of sizeW x sizeH tiles, each one the frame of animation typeA of the owner sheet.
 * Tag "DCL". The data is the common MapObject state only, read as a StaticSprite's.
 */
public final class Decal extends StaticSprite {
    public static final byte[] signature = new byte[]{(byte) 68, (byte) 67, (byte) 76};

    /**
     * Draws only the tiles that fall inside the width x height window starting at (x,y).
     */
    public final void paint(Graphics g, int x, int y, int width, int height) {
        if (this.owner == null) {
            return;
        }
        int tileW = this.owner.getFrameWidth(this.typeA, 0);
        int tileH = this.owner.getFrameHeight(this.typeA, 0);
        if (tileW <= 0 || tileH <= 0) {
            return;
        }
        // Tiles are the frame size of animation typeA. A window starting left of or above the area
        // starts at tile 0.
        int firstCol = Math.max(0, x / tileW);
        int firstRow = Math.max(0, y / tileH);
        // The tile holding the window's far edge is included, then capped at the area's last tile.
        int lastCol = Math.min(this.sizeW - 1, (x + width) / tileW);
        int lastRow = Math.min(this.sizeH - 1, (y + height) / tileH);
        for (int row = firstRow; row <= lastRow; row++) {
            for (int col = firstCol; col <= lastCol; col++) {
                // Each tile is shifted by the window origin, so the window's top-left corner lands
                // at (0,0) of g.
                this.owner.drawFrame(g, this.typeA, 0, 0, col * tileW - x, row * tileH - y, 0);
            }
        }
    }
}
