import javax.microedition.lcdui.Graphics;

public final class Particle {
    private int posX;
    private int posY;
    private int altitude;
    private int velX;
    private int velY;
    private int velZ;

    /**
     * The horizontal speed is uniform in 0..maxSpeed and the vertical speed is uniform in
     * 0..maxRise, both in units per 1000 time units.
     */
    protected Particle(int px, int py, int pz, int maxSpeed, int maxRise) {
        this.posX = px;
        this.posY = py;
        this.altitude = pz;

        final int angle = GameUtil.randomInt(0, 360);
        final int radius = ((maxSpeed * GameUtil.randomInt(0, 1024)) / 1024);

        // Random horizontal direction and speed, random vertical speed.
        this.velX = (radius * Bits.sin(angle)) / 1024;
        this.velY = (radius * Bits.cos(angle)) / 1024;
        this.velZ = (maxRise * GameUtil.randomInt(0, 1024)) / 1024;
    }

    final boolean advance(int interval) {
        // Gravity adds 5022 per 1000 time units to velZ. The particle stays alive while altitude
        // <= 0 and is dropped once it rises above 0.
        this.velZ += (5022 * interval) / 1000;
        this.posX += (velX * interval) / 1000;
        this.posY += (velY * interval) / 1000;
        this.altitude += (velZ * interval) / 1000;

        // This can despawn when z > 0.
        if (this.altitude > 0) {
            return false;
        }
        return true;
    }

    final void render(Graphics graphics, Camera camera, int width,
            int color) {
        // Render in screen space.
        final int cx = (((this.posX - camera.getX()) * SceneLayer.SCALE) >> 10)
                + GameScreen.getScreenWidth() / 2;
        // Altitude is added to screen Y. Y rounds with +512, while X above truncates.
        final int cy = ((((this.posY + this.altitude - camera.getY())
                * SceneLayer.SCALE) + 512) >> 10)
                + GameScreen.getScreenHeight() / 2;

        graphics.setColor(color);
        graphics.fillRect(cx - width / 2, cy - width / 2, width, width);
    }
}
