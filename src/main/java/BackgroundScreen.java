import javax.microedition.lcdui.Graphics;

/**
 * Level background actor. Its settings are kept in static fields, so creating a new one replaces
 * them for every instance.
 */
public final class BackgroundScreen extends Actor {
    private static int imageIndex;
    private static int scaledSpeed;
    private static int tintColor;
    private static int offsetX;
    private static int offsetY;
    private static int frameCount;

    public BackgroundScreen(Entity entity, int layer) {
        super(sprites, null, -1, true, 2);
        setLayer(layer);

        imageIndex = LevelData.data[10][0][0];
        // The stored speed is multiplied by SceneLayer.SCALE, then >> 10 divides by 1024. For
        // example, 512 with a SCALE of 1024 gives 512.
        scaledSpeed = LevelData.data[10][0][1] * SceneLayer.SCALE >> 10;
        // Packs the three stored color parts into 0xRRGGBB; each part should be in 0-255 or it
        // spills into the next.
        tintColor = (LevelData.data[10][0][2] << 16) | (LevelData.data[10][0][3] << 8) | LevelData.data[10][0][4];
        offsetX = LevelData.data[10][0][5];
        offsetY = LevelData.data[10][0][6];
        frameCount = LevelData.data[10][0][7];
    }

    public final void tick() {
    }

    public final void handleEvent(int event, int payload, int source) {
    }

    public final boolean isFocusable() {
        return true;
    }

    protected final void clearState() {
    }

    /**
     * Passes the projectile on to this actor's layer without handling it here.
     */
    public final void enter(Entity entity, Projectile projectile) {
        entity.dispatchEvent(getLayer(), projectile);
    }

    public final void drawBackground(Projectile projectile) {
        sprites.drawTile(imageIndex, scaledSpeed, tintColor, projectile.getX(), projectile.getY(), 0, offsetX, offsetY, frameCount);
    }

    public final void drawCell(Graphics g, Camera cam, int x, int y, int flags) {

    }

    public final void drawFront(Graphics g, Camera cam, Projectile projectile) {

    }

    public final void drawBack(Graphics g, Camera cam, Projectile projectile) {

    }

    public final void drawContent(Graphics g, Camera cam) {

    }

    public final void resetView() {
    }

    public final void onResume() {
    }

    public final void onPause() {
    }

    public final boolean isVisible() {
        return true;
    }

    public final void onLoad() {
    }

    public final boolean isOpaque() {
        return true;
    }

    public final boolean isInside(int x, int y) {
        return true;
    }

    public final boolean isTouchable() {
        return true;
    }

    public final boolean isAnimating() {
        return false;
    }

    public final boolean isModal() {
        return false;
    }

    public final void setInput(int dir, boolean shoot, boolean oldShoot, boolean action, boolean oldAction) {
    }
}
