import javax.microedition.lcdui.Graphics;

/**
 * An item the player can collect for health, score or ammo.
 */
public final class Pickup extends Geometry {
    /**
     * The pickup type; 4 to 9 select the ammo type.
     */
    private byte kind;
    /**
     * Health given to the active unit, or 0 if none.
     */
    private short healAmount;
    /**
     * Credits given to the player, or 0 if none.
     */
    private short creditAmount;
    /**
     * Ammo given to the player, or 0 if none.
     */
    private short ammoAmount;
    private SpriteSheet sprites;
    /**
     * The animation to draw.
     */
    private byte animation;
    /**
     * This is how long the pickup has existed.
     */
    private int age;
    /**
     * Respawn delay; 0 means the pickup does not respawn.
     */
    private int respawnDelay;
    private int remaining;
    private GameController world;

    /**
     * @param world The main controller.
     * @param kind
     * @param sprites The sprites to draw with.
     * @param animation The animation to draw.
     * @param px
     * @param py
     * @param heal The health points this item heals, or 0 if none.
     * @param credits The credits this item gives, or 0 if none.
     * @param ammo The ammo points this item refills, or 0 if none.
     * @param respawnDelay
     */
    public Pickup(GameController world, int kind, SpriteSheet sprites,
            int animation, int px, int py, int heal, int credits, int ammo,
            int respawnDelay) {
        super(6, px, py);
        // Set the collision box around the position.
        this.boundsLeft = -256;
        // With offsets of -256 and 256, the box reaches 256 each way from the position.
        this.boundsTop = -256;
        this.boundsRight = 256;
        this.boundsBottom = 256;
        this.world = world;
        this.kind = (byte) kind;
        this.sprites = sprites;
        this.animation = (byte) animation;
        this.healAmount = (short) heal;
        this.creditAmount = (short) credits;
        this.ammoAmount = (short) ammo;
        this.respawnDelay = respawnDelay;
    }

    /**
     * @return True if this pickup respawns after being collected.
     */
    public final boolean isActive() {
        // A respawnDelay of 0 or less means the pickup never respawns.
        if (this.respawnDelay > 0) {
            return true;
        }
        return false;
    }

    /**
     * Applies the pickup's effect.
     *
     * @param controller
     * @return True if the pickup was consumed.
     */
    public final boolean apply(Controller controller) {
        // Only the first nonzero amount applies, checked in the order credits, health, ammo.
        if (this.creditAmount > 0) {
            this.world.earnCredits(this.posX, this.posY, this.creditAmount);
            return true;
        } else if (this.healAmount > 0) {
            // A unit that has no damage to heal refuses it, and the pickup is not consumed.
            if (!controller.getActiveUnit().heal(this.healAmount)) {
                return false;
            }

            // The label shows the health divided by 10, so 250 displays as "+25".
            this.world.showFloatingText(this.posX, this.posY, GameController.getStrings()
                    .getText(74), new StringBuffer().append("+").append(this.healAmount / 10).toString().toCharArray());
            return true;
        } else if (this.ammoAmount > 0) {
            // Kinds 4..9 select slots 0, 1, 2, 3, 5, 6; slot 4 is skipped. Any other kind with
            // ammo still shows a label and is consumed.
            if (this.kind == 4) {
                this.world.addAmmo(0, ammoAmount);
            } else if (this.kind == 5) {
                this.world.addAmmo(1, ammoAmount);
            } else if (this.kind == 6) {
                this.world.addAmmo(2, ammoAmount);
            } else if (this.kind == 7) {
                this.world.addAmmo(3, ammoAmount);
            } else if (this.kind == 8) {
                this.world.addAmmo(5, ammoAmount);
            } else if (this.kind == 9) {
                this.world.addAmmo(6, ammoAmount);
            }

            // Kinds 4..9 select string ids 60..65.
            this.world.showFloatingText(this.posX, this.posY, GameController.getStrings()
                    .getText(60 + this.kind - 4), new StringBuffer().append("+").append(ammoAmount)
                    .toString().toCharArray());
            return true;
        }

        return false;
    }

    public final int getRemaining() {
        return this.remaining;
    }

    /**
     * Starts the respawn countdown.
     */
    public final void restart() {
        // With a respawnDelay of 0 the countdown never starts, so the pickup stays visible.
        this.remaining = this.respawnDelay;
    }

    /**
     * Advances the animation and the respawn countdown.
     *
     * @param interval The elapsed time.
     */
    public final void tick(int interval) {
        this.age += interval;

        // We're waiting to respawn...
        if (this.remaining > 0) {
            this.remaining -= interval;

            if (this.remaining < 0) {
                this.remaining = 0;
            }
        }
    }

    /**
     * Draws the pickup unless it is waiting to respawn.
     *
     * @param g The graphics stream.
     * @param camera The camera viewpoint.
     */
    public final void render(Graphics g, Camera camera) {
        // The pickup is hidden while its respawn countdown runs.
        if (this.remaining > 0) {
            return;
        }
        final int cx = (((this.posX - camera.getX()) * SceneLayer.SCALE + 512) >> 10)
                + GameScreen.getScreenWidth() / 2;
        final int cy = (((this.posY - camera.getY()) * SceneLayer.SCALE + 512) >> 10)
                + GameScreen.getScreenHeight() / 2;
        // The animation frame advances every 200 time units.
        final int frame = this.age / 200;

        this.sprites.drawFrameClipped(g, this.animation, frame, cx, cy,
                Graphics.HCENTER);
    }
}
