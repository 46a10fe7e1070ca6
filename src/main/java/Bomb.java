import javax.microedition.lcdui.Graphics;

/**
 * A falling bomb: state 0 falls; state 1 plays explosion strip 2 and then is removed.
 */
public final class Bomb extends Geometry implements Entity {
    private int state = 0;
    private short lifeTimer;
    private short damage;
    private int explosionParam;
    private int fallSpeed;
    private int elapsed;
    private GameController scene;
    private SpriteSheet animations;
    private static int[] hitBuffer = new int[2];

    public Bomb(GameController scene, SpriteSheet animations, int x, int y, int lifeTimer, int damage, int explosionParam, int fallSpeed) {
        // Half-height is added to y so that the hitbox is centred on the point passed in.
        super(9, x, y + (animations.getFrameHeight(1, 0) << 10) / SceneLayer.SCALE / 2);
        width = (animations.getFrameWidth(1, 0) << 10) / SceneLayer.SCALE / 2;
        boundsLeft = -width;
        height = (animations.getFrameHeight(1, 0) << 10) / SceneLayer.SCALE / 2;
        boundsTop = -height;
        this.scene = scene;
        this.animations = animations;
        this.lifeTimer = (short) lifeTimer;
        this.damage = (short) damage;
        this.explosionParam = explosionParam;
        this.fallSpeed = fallSpeed;
    }

    public final int getAnchorX() {
        return getCenterX();
    }

    public final int getAnchorY() {
        return getCenterY();
    }

    public final int getTargetX() {
        return getCenterX();
    }

    public final int getTargetY() {
        return getCenterY();
    }

    public final int getHitX() {
        return getCenterX();
    }

    public final int getHitY() {
        return getCenterY();
    }

    public final int getFocusY() {
        Bomb bomb = this;
        return getCenterY();
    }

    public final boolean isFalling() {
        return true;
    }

    public final boolean accept(Camera camera) {
        return camera.visit(this);
    }

    public final boolean containsPoint(int offsetX, int offsetY) {
        return overlapsPoint(offsetX, offsetY);
    }

    public final boolean isActive() {
        if (lifeTimer > 0) {
            return true;
        }
        return false;
    }

    public final long getHitMask(int x, int y) {
        return computeHitMask(x, y);
    }

    /**
     * Damage depletes lifeTimer, acting as hit points; reaching zero detonates it.
     */
    public final void takeDamage(int damage, Projectile attacker) {
        if (lifeTimer > 0) {
            lifeTimer -= damage;
            if (lifeTimer <= 0) {
                lifeTimer = 0;
                explode((Entity) null);
            }
        }
    }

    private void explode(Entity target) {
        state = 1;
        elapsed = 0;
        Actor.spawnReward(target, null, getCenterX(), getCenterY(), damage, explosionParam);
        GameScreen.setFlag(5, false);
    }

    public final boolean tick(int delta) {
        elapsed += delta;
        if (state == 0) {
            // Half-extent of the bounds spans boundsLeft..width, so it is (width-boundsLeft)/2.
            int halfWidth = width - boundsLeft >> 1;
            int halfHeight = height - boundsTop >> 1;
            int left = x - halfWidth;
            int right = x + halfWidth;
            int top = y + halfHeight;
            // fallSpeed is in units per second, and delta is in milliseconds.
            y += fallSpeed * delta / 1000;
            int bottom;
            if ((bottom = y + halfHeight) >= scene.getFloorY()) {
                y = scene.getFloorY() - 1 - halfHeight;
                explode((Entity) null);
            } else {
                int hit;
                if ((hit = !scene.checkRegion(hitBuffer, left, top, left, bottom) && !scene.checkRegion(hitBuffer, right, top, right, bottom) && !scene.checkRegion(hitBuffer, x, top, x, bottom) ? 0 : 1) != 0) {
                    // landed on something: find an active entity it overlaps
                    Entity target = null;
                    // The value returned by getCameraX serves as the entity count bound.
                    int limit = scene.getCameraX();
                    for (int i = 0; i < limit; i++) {
                        Entity obj;
                        if ((obj = scene.getLevelAt(i)) != this && obj.isActive() && obj.overlapsRect(x + boundsLeft, y + boundsTop, x + width, y + height)) {
                            target = obj;
                            break;
                        }
                    }
                    // Snaps the bomb to rest just above the hit row that checkRegion wrote.
                    y = hitBuffer[1] - 1 - halfHeight;
                    explode(target);
                    return true;
                }
                // Also detonates in free regions, with the world itself as the target.
                if (scene.isRegionFree(x + boundsLeft, y + boundsTop, x + width, y + height)) {
                    explode(scene.getWorld());
                }
            }
        } else {
            int frame;
            if ((frame = elapsed / 100) >= animations.frames[2].length) {
                return false;
            }
        }
        return true;
    }

    public final void paint(Graphics g, Camera camera) {
        int screenX = ((x + boundsLeft - camera.getX()) * SceneLayer.SCALE + 512 >> 10) + GameScreen.getScreenWidth() / 2;
        int screenY = ((y + boundsTop - camera.getY()) * SceneLayer.SCALE + 512 >> 10) + GameScreen.getScreenHeight() / 2;
        int frameIndex;
        if (state == 0) {
            frameIndex = 1;
        } else {
            frameIndex = 2;
        }
        int frame = elapsed / 100;
        animations.drawFrameClipped(g, frameIndex, frame, screenX, screenY, 1);
    }

    public final void paintHealthBar(Graphics g, Camera camera) {
    }

    public final void paintExtra(Graphics g) {
    }
}
