import javax.microedition.lcdui.Graphics;

/**
 * A trap that goes off after being hit by a projectile, then rearms after a
 * delay.
 */
public final class Mine extends Geometry implements Entity {
    private GameController world;
    private SpriteSheet sprites;
    /**
     * Animation time.
     */
    private int animTime;
    /**
     * Delay before the mine can be triggered again.
     */
    private int respawnDelay;
    /**
     * Remaining delay before the mine can be triggered again.
     */
    private int timer;
    /**
     * True once triggered, until it goes off.
     */
    private boolean armed;
    /**
     * Where the mine goes off.
     */
    private int pendingX;
    private int pendingY;
    private short damage;
    private short radius;
    private int knockback;
    private int stun;
    /**
     * The minimum value needed to trigger the mine.
     */
    private short triggerDamage;

    /**
     * @param world
     * @param px
     * @param py
     * @param damage
     * @param radius
     * @param knockback
     * @param stun
     * @param respawnDelay
     * @param trigger
     */
    public Mine(GameController world, int px, int py, int damage, int radius,
            int knockback, int stun, int respawnDelay, int trigger) {
        super(8, px, py);

        this.world = world;
        this.sprites = AssetManager.getInstance().getBarrelSprites();
        // Size the collision box after the first frame.
        this.boundsRight = (this.sprites.getFrameWidth(0, 0) << 10) / SceneLayer.SCALE;
        this.boundsBottom = (this.sprites.getFrameHeight(0, 0) << 10) / SceneLayer.SCALE;
        this.damage = (short) damage;
        this.radius = (short) radius;
        this.knockback = knockback;
        this.stun = stun;
        this.respawnDelay = respawnDelay;
        this.triggerDamage = (short) trigger;
    }

    public final int getX() {
        return getPosX();
    }

    public final int getY() {
        return getPosY();
    }

    /**
     * All bounds return the position itself, so the mine acts as a single point here.
     */
    public final int getCenterY() {
        return getPosY();
    }

    /**
     * @param interval
     */
    public final void tick(int interval) {
        this.animTime += interval;

        this.timer -= interval;
        if (this.timer <= 0) {
            this.timer = 0;
        }

        // The mine goes off on the first tick with the timer at 0, then respawnDelay blocks a new
        // trigger.
        if (this.armed && this.timer <= 0) {
            this.armed = false;
            this.timer = this.respawnDelay;
            this.world.explodeBarrel(this.pendingX, this.pendingY,
                    this.damage, this.radius, this.knockback, this.stun);
        }
    }

    public final boolean isTargetable() {
        return false;
    }

    /**
     * @param camera
     * @return
     */
    public final boolean isVisible(Camera camera) {
        return camera.isVisible(this);
    }

    public final long distanceSq(int entX, int entY) {
        return super.distanceSq(entX, entY);
    }

    public final boolean isAlive() {
        // Always true, so hits are always reported to takeDamage.
        return true;
    }

    /**
     * Arms the mine when hit while ready.
     *
     * @param damage
     * @param shot The projectile that hit us.
     */
    public final void takeDamage(int damage, Projectile shot) {
        // Hits while the mine re-arms are ignored.
        if (this.timer > 0) {
            return;
        }

        // Hits with a damage below triggerDamage do not trigger the mine.
        if (damage < this.triggerDamage) {
            return;
        }

        this.armed = true;

        // Go off at the projectile's X, at the bottom of the mine.
        this.pendingX = shot != null ? shot.getX() : getCenterX();
        // Y comes from the mine's own top plus its box height, not from the projectile.
        this.pendingY = posY + this.boundsBottom;
    }

    /**
     * @param graphics
     * @param camera
     */
    public final void paint(Graphics graphics, Camera camera) {
        final int cx = (((this.posX - camera.getX()) * SceneLayer.SCALE + 512) >> 10)
                + GameScreen.getScreenWidth() / 2;
        final int cy = (((this.posY - camera.getY()) * SceneLayer.SCALE + 512) >> 10)
                + GameScreen.getScreenHeight() / 2;
        final int index = this.animTime / 100;

        this.sprites.drawFrameClipped(graphics, 0, index, cx, cy,
                Graphics.HCENTER);
    }

    public final void paintOverlay(Graphics g, Camera c) {
    }

    public final void paintHud(Graphics g) {
    }
}
