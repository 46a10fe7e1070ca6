/**
 * The level view: its centre in world units. The screen shows SCALE/1024 pixels per world unit
 * around that centre.
 */
public final class Camera {
    private int x;
    private int y;

    public Camera() {
    }

    public final int getX() {
        return this.x;
    }

    public final int getY() {
        return this.y;
    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * True when the world box overlaps the screen around the view centre.
     */
    public final boolean isRectVisible(int left, int top, int right, int bottom) {
        // Half the screen plus one pixel, in world units. The extra pixel makes up for the
        // division rounding down, so a box on the screen edge still counts.
        int halfW = ((GameScreen.getScreenWidth() / 2 + 1) << 10) / SceneLayer.SCALE;
        int halfH = ((GameScreen.getScreenHeight() / 2 + 1) << 10) / SceneLayer.SCALE;
        // Inclusive bounds: a box that only touches the margin is drawn.
        return right >= this.x - halfW && left <= this.x + halfW && bottom >= this.y - halfH
                && top <= this.y + halfH;
    }

    public final boolean isVisible(Geometry g) {
        return isRectVisible(g.posX + g.boundsLeft, g.posY + g.boundsTop, g.posX + g.boundsRight,
                g.posY + g.boundsBottom);
    }
}
