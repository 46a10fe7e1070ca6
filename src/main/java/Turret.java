import javax.microedition.lcdui.Graphics;

/**
 * A stationary shooter that fires bursts at the player while the player is in
 * its quadrant.
 */
public final class Turret extends Geometry {
    /**
     * Position used to find the player's quadrant.
     */
    private int originX;
    /**
     * Position used to find the player's quadrant.
     */
    private int originY;
    /**
     * The quadrant the player must be in for this turret to fire.
     */
    private int quadrant;
    /**
     * Passed on to every spawned projectile.
     */
    private BackgroundScreen weapon;
    /**
     * Delay added after each shot.
     */
    private short shotGap;
    /**
     * Delay after a full burst.
     */
    private short cooldown;
    /**
     * Remaining delay after a full burst.
     */
    private short cooldownLeft;
    /**
     * The number of shots per burst.
     */
    private byte burstCount;
    /**
     * Shots left in the current burst.
     */
    private byte burstLeft;
    /**
     * Remaining delay before the next shot.
     */
    private short shotTimer;
    /**
     * Wait between arming and the first shot.
     */
    private short activationDelay;
    /**
     * Remaining wait after arming.
     */
    private short wait;
    /**
     * True while the turret is armed.
     */
    private boolean armed;
    private GameController world;
    private Castle castle;
    private SpriteSheet sprites;
    /**
     * The animation used while armed.
     */
    private int spriteIndex;
    /**
     * Animation time transpired.
     */
    private int age;
    /**
     * Sprites for the cooldown indicator.
     */
    private SpriteSheet icons;
    /**
     * Reused scratch arrays.
     */
    private static int[] hitPoint = new int[2];
    /**
     * These arrays are static, so every turret shares them; they hold valid data only within one
     * tick call.
     */
    private static int[] targetPoint = new int[2];
    private static int[] outPoint = new int[2];

    /**
     * @param world The main controller.
     * @param castle The castle the turret belongs to.
     * @param sprites
     * @param spriteIndex
     * @param px The X position.
     * @param py The Y position.
     * @param quadrant
     * @param originx
     * @param originy
     * @param shotGap Delay added after each shot.
     * @param activationDelay
     * @param damage
     * @param cooldown
     * @param burstCount The number of shots per burst.
     */
    public Turret(GameController world, Castle castle, SpriteSheet sprites,
            int spriteIndex, int px, int py, int quadrant, int originx, int originy,
            int shotGap, int activationDelay, int damage, int cooldown, int burstCount) {
        super(4, px, py);

        this.originX = originx;
        this.originY = originy;
        this.quadrant = quadrant;
        this.world = world;
        this.castle = castle;

        this.sprites = sprites;
        this.spriteIndex = spriteIndex;

        final AssetManager assets = AssetManager.getInstance();
        this.icons = assets.effectSprites;

        // Every projectile this turret spawns shares this one object, which is built from
        // damage.
        this.weapon = new BackgroundScreen(world, castle, damage);

        this.shotGap = (short) shotGap;
        this.cooldown = (short) cooldown;
        this.burstCount = (byte) burstCount;
        this.burstLeft = this.burstCount;
        // activationDelay is stored in a short, as the other delays are.
        this.activationDelay = (short) activationDelay;
    }

    public final int getMaxCooldown() {
        return this.cooldown;
    }

    public final int getCooldown() {
        return this.cooldownLeft;
    }

    /**
     * Advances the timers and fires at the player when ready.
     *
     * @param interval
     */
    public final void tick(int interval) {
        this.age += interval;

        // All timers count down together and clamp at zero; a timer at zero no longer blocks
        // firing.
        this.cooldownLeft -= interval;
        if (this.cooldownLeft < 0) {
            this.cooldownLeft = 0;
        }

        this.shotTimer -= interval;
        if (this.shotTimer < 0) {
            this.shotTimer = 0;
        }

        this.wait -= interval;
        if (this.wait < 0) {
            this.wait = 0;
        }

        // Any running timer blocks firing, but the countdowns above have already been applied this
        // tick.
        if (this.shotTimer > 0) {
            return;
        }

        if (this.cooldownLeft > 0) {
            return;
        }

        if (this.wait > 0) {
            return;
        }

        // Only fire while the player is in our quadrant.
        final Entity target = world.getPlayer();
        // Leaving the quadrant disarms the turret, so coming back starts the activation delay
        // again.
        final int quadrant = GameController.getDirection(this.originX, this.originY,
                target.getX(), target.getY());
        if (quadrant != this.quadrant) {
            this.armed = false;
            return;
        }

        // Arm first, fire on a later tick.
        if (!this.armed) {
            // Resetting age restarts the armed animation at frame 0.
            this.wait = this.activationDelay;
            this.armed = true;
            this.age = 0;
            return;
        }

        // shotGap serves as the gap between shots within a burst.
        this.shotTimer += this.shotGap;

        // The projectile is created at the target's position, then moved below if both region
        // checks succeed.
        final Projectile shot = new Projectile(this.world, null, this.castle, target
                .getX(), target.getY(), 512, 0, 0, 0, 0, true, 0);
        // One check starts at the turret position, the other 512 units lower against the
        // projectile's bottom edge.
        final boolean hitFound = this.world.isLineBlocked(hitPoint, this.posX, this.posY,
                shot.getX(), shot.getY());
        final boolean targetFound = this.world.isLineBlocked(targetPoint, this.posX, this.posY
                + 512, shot.getX(), shot.getY() + shot.getZ());

        // The projectile is moved only when both checks succeed; otherwise it stays at the target
        // position.
        if (hitFound && targetFound) {
            Actor.traceShot(outPoint, this.posX, this.posY, hitPoint[0],
                    hitPoint[1], targetPoint[0], targetPoint[1], 512,
                    GameController.getDirection(this.posX, this.posY, shot.getX(), shot
                    .getY()));
            shot.setX(outPoint[0]);
            shot.setY(outPoint[1]);
        }
        Projectile.launch(this.world, this.weapon, shot);

        // One shot of the burst used.
        burstLeft--;
        // When the burst is used up, the cooldown starts and the turret must arm again before the
        // next burst.
        if (burstLeft == 0) {
            this.cooldownLeft = this.cooldown;
            this.burstLeft = this.burstCount;
            this.armed = false;
        }
    }

    /**
     * Draws the turret relative to the camera.
     *
     * @param g The graphics stream.
     * @param camera The camera viewpoint.
     * @param offx The X position to draw at.
     * @param offy The Y position to draw at.
     */
    public final void render(Graphics g, Camera camera, int offx, int offy) {
        final int cx = (((offx - camera.getX()) * SceneLayer.SCALE + 512) >> 10)
                + GameScreen.getScreenWidth() / 2;
        final int cy = (((offy - camera.getY()) * SceneLayer.SCALE + 512) >> 10)
                + GameScreen.getScreenHeight() / 2;

        if (this.armed) {
            // The animation frame advances every 100 time units of age.
            final int index = this.age / 100;
            this.sprites.drawFrameClipped(g, this.spriteIndex, index, cx,
                    cy, Graphics.HCENTER);
        }

        if (this.cooldownLeft > 0) {
            // Draw the cooldown indicator, filled by the remaining cooldown.
            final int width = icons.getFrameWidth(12, 0);
            final int height = icons.getFrameHeight(12, 0);
            // cooldownLeft > 0 implies cooldown was loaded from a positive value. Example: 500 of
            // 1000 left with height 16 gives clip 8.
            final int clip = (this.cooldownLeft * height) / this.cooldown;
            final int dx = cx + sprites.getFrameOffsetX(spriteIndex + 4, 0) - width
                    * 3 / 2;
            final int dy = cy + sprites.getFrameOffsetY(spriteIndex + 4, 0);

            // Draw the slot cell.
            this.icons.drawFrameClipped(g, 13, 0, dx, dy, 0);
            // Draw the icon.
            g.setClip(0, dy + clip, GameScreen.getScreenWidth(), height);
            // The clip starts clip pixels below the icon's top, so the icon shows more of itself
            // as the cooldown runs out.
            this.icons.drawFrameClipped(g, 12, 0, dx, dy, 0);
            // Restores the full-screen clip for later drawing.
            g.setClip(0, 0, GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
        }
    }
}
