/*
 * A falling bomb that drops at a fixed speed and detonates in any of four cases: it reaches the
 * map bottom, scene.isLineBlocked reports a probe below it blocked, it overlaps the player, or its
 * health runs out. After detonating it plays an explosion animation before tick returns false.
 * State 0 is falling and 1 is exploded. explode switches the state, zeroes health and restarts
 * elapsed, so the explosion frames and their timing begin at detonation. Area damage and the blast
 * sound are left to Actor.damageArea and GameScreen.
 */
import javax.microedition.lcdui.Graphics;

public final class Bomb extends Geometry implements Entity {
    private int state = 0;
    private short health;
    private short damage;
    private int blastRadius;
    private int fallSpeed;
    private int elapsed;
    private GameController scene;
    private SpriteSheet animations;
    /**
     * Shared by every bomb as scratch output for isLineBlocked, and read only right after the
     * calls that fill it.
     */
    private static int[] hitBuffer = new int[2];

    public Bomb(GameController scene, SpriteSheet animations, int x, int y, int health, int damage, int blastRadius, int fallSpeed) {
        // Sizes come from frame 0 of animation 1, in pixels. Shifting left by 10 and dividing by
        // SCALE converts them to world units, the inverse of the paint conversion, and halving
        // gives half-extents. The bounds are therefore centered on the position, and the given y
        // is offset by that half-height.
        super(9, x, y + (animations.getFrameHeight(1, 0) << 10) / SceneLayer.SCALE / 2);
        boundsRight = (animations.getFrameWidth(1, 0) << 10) / SceneLayer.SCALE / 2;
        boundsLeft = -boundsRight;
        boundsBottom = (animations.getFrameHeight(1, 0) << 10) / SceneLayer.SCALE / 2;
        boundsTop = -boundsBottom;
        this.scene = scene;
        this.animations = animations;
        this.health = (short) health;
        this.damage = (short) damage;
        this.blastRadius = blastRadius;
        this.fallSpeed = fallSpeed;
    }

    public final int getX() {
        return getCenterX();
    }

    public final int getY() {
        return getCenterY();
    }

    public final boolean isTargetable() {
        return true;
    }

    public final boolean isVisible(Camera camera) {
        return camera.isVisible(this);
    }

    public final boolean containsPoint(int offsetX, int offsetY) {
        return super.containsPoint(offsetX, offsetY);
    }

    public final boolean isAlive() {
        if (health > 0) {
            return true;
        }
        return false;
    }

    public final long distanceSq(int x, int y) {
        return super.distanceSq(x, y);
    }

    /**
     * Damage depletes health, acting as hit points; reaching zero detonates it.
     */
    public final void takeDamage(int damage, Projectile attacker) {
        // Ignored once health is zero, and explode also zeroes it, so an exploded bomb never
        // detonates twice this way.
        if (health > 0) {
            health -= damage;
            if (health <= 0) {
                health = 0;
                explode((Entity) null);
            }
        }
    }

    private void explode(Entity target) {
        state = 1;
        health = 0;
        elapsed = 0;
        Actor.damageArea(target, null, getCenterX(), getCenterY(), damage, blastRadius);
        GameScreen.playSound(5, false);
    }

    public final boolean tick(int delta) {
        elapsed += delta;
        if (state == 0) {
            // Half-extent of the bounds spans boundsLeft..boundsRight, so it is (boundsRight-boundsLeft)/2.
            int halfWidth = boundsRight - boundsLeft >> 1;
            int halfHeight = boundsBottom - boundsTop >> 1;
            int left = posX - halfWidth;
            int right = posX + halfWidth;
            int top = posY + halfHeight;
            // fallSpeed is in units per second: fallSpeed 2000 with delta 50 moves 2000*50/1000 =
            // 100.
            posY += fallSpeed * delta / 1000;
            int bottom;
            if ((bottom = posY + halfHeight) >= scene.getMapHeight()) {
                posY = scene.getMapHeight() - 1 - halfHeight;
                explode((Entity) null);
            } else {
                int hit;
                // Three vertical probes run at the left edge, the right edge and the center, and
                // any blocked one counts as a hit.
                if ((hit = !scene.isLineBlocked(hitBuffer, left, top, left, bottom) && !scene.isLineBlocked(hitBuffer, right, top, right, bottom) && !scene.isLineBlocked(hitBuffer, posX, top, posX, bottom) ? 0 : 1) != 0) {
                    // landed on something: find an active entity it overlaps
                    Entity target = null;
                    int limit = scene.getEntityCount();
                    for (int i = 0; i < limit; i++) {
                        Entity entity;
                        // Takes the first live overlapping entity in index order. If none
                        // overlaps, target stays null and damageArea gets no direct target.
                        if ((entity = scene.getEntity(i)) != this && entity.isAlive() && entity.overlapsRect(posX + boundsLeft, posY + boundsTop, posX + boundsRight, posY + boundsBottom)) {
                            target = entity;
                            break;
                        }
                    }
                    // Snaps the bomb to rest just above the hit row that isLineBlocked wrote.
                    posY = hitBuffer[1] - 1 - halfHeight;
                    explode(target);
                    return true;
                }
                // Also detonates on the player, with the player as the target.
                if (scene.playerOverlaps(posX + boundsLeft, posY + boundsTop, posX + boundsRight, posY + boundsBottom)) {
                    explode(scene.getPlayer());
                }
            }
        } else {
            // After detonation, returns false only once every explosion frame has played at 100 ms
            // each, so an 8-frame explosion ends 800 ms after explode.
            if (elapsed / 100 >= animations.frames[2].length) {
                return false;
            }
        }
        return true;
    }

    public final void paint(Graphics g, Camera camera) {
        // Converts world to screen: the camera offset times SCALE, divided by 1024 with rounding
        // (+512), plus half the screen. A product of 1536 gives (1536+512)>>10 = 2 pixels right of
        // center. The bounds' top-left corner is used as the anchor.
        int screenX = ((posX + boundsLeft - camera.getX()) * SceneLayer.SCALE + 512 >> 10) + GameScreen.getScreenWidth() / 2;
        int screenY = ((posY + boundsTop - camera.getY()) * SceneLayer.SCALE + 512 >> 10) + GameScreen.getScreenHeight() / 2;
        int frameIndex;
        if (state == 0) {
            frameIndex = 1;
        } else {
            frameIndex = 2;
        }
        int frame = elapsed / 100;
        animations.drawFrameClipped(g, frameIndex, frame, screenX, screenY, 1);
    }

    public final void paintOverlay(Graphics g, Camera camera) {
    }

    public final void paintHud(Graphics g) {
    }
}
