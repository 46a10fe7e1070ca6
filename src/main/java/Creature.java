/*
 * A creature with health whose death can spawn a blast or a pickup, award credits, leave a corpse,
 * clear its map area and deal area damage. These happen either at once or after a death timer that
 * tick counts down. animState picks the animation row baseFrame+animState: 0 is normal, 1 follows
 * a drop to half health, 2 is dead. paint plays that row at 100 ms per frame. A shared particle
 * burst, reloaded from level data by every constructor, marks hits and deaths.
 */
import javax.microedition.lcdui.Graphics;

public class Creature extends Geometry implements Entity {
    protected int maxHealth;
    protected int health;
    private short blastDamage;
    private int blastRadius;
    private short deathTimer;
    private boolean bossFlag;
    private byte moveType;
    private byte deathEffectId;
    private byte deathEffectParam;
    protected GameController scene;
    protected SpriteSheet animations;
    private byte baseFrame;
    private int animTicks;
    private byte animState;
    private short credits;
    private boolean showHealthBar;
    /**
     * Static burst settings shared by all creatures and overwritten by each construction from
     * LevelData.data[10][2]. The color combines entries 2 to 4 as 0xRRGGBB, and the size is scaled
     * by SCALE/1024.
     */
    private static int fxType;
    private static int fxSize;
    private static int fxColor;
    private static int fxSpeed;
    private static int fxLife;
    private static int fxCount;

    public Creature(GameController scene, SpriteSheet animations, int baseFrame, int x, int y, int width, int height, int health, int moveType, int deathEffectId, int deathEffectParam, boolean bossFlag, int blastDamage, int blastRadius, int deathTimer, int credits, boolean showHealthBar) {
        super(3, x, y);
        // paint and onDeath treat posX, posY as the top-left corner, with width and height as the
        // right and bottom bounds.
        this.boundsRight = width;
        this.boundsBottom = height;
        this.scene = scene;
        this.animations = animations;
        this.baseFrame = (byte) baseFrame;
        maxHealth = health;
        this.health = health;
        this.moveType = (byte) moveType;
        this.deathEffectId = (byte) deathEffectId;
        this.deathEffectParam = (byte) deathEffectParam;
        this.bossFlag = bossFlag;
        this.blastDamage = (short) blastDamage;
        this.blastRadius = blastRadius;
        this.deathTimer = (short) deathTimer;
        this.credits = (short) credits;
        this.showHealthBar = showHealthBar;
        // A creature created with zero health starts in the dead state 2.
        if (this.health == 0) {
            animState = 2;
        }
        fxType = LevelData.data[10][2][0];
        fxSize = (LevelData.data[10][2][1] * SceneLayer.SCALE) >> 10;
        fxColor = LevelData.data[10][2][2] << 16 | LevelData.data[10][2][3] << 8 | LevelData.data[10][2][4];
        fxSpeed = LevelData.data[10][2][5];
        fxLife = LevelData.data[10][2][6];
        fxCount = LevelData.data[10][2][7];
    }

    public final boolean isTargetable() {
        return false;
    }

    public final boolean isVisible(Camera camera) {
        return camera.isVisible(this);
    }

    public final int getX() {
        return getCenterX();
    }

    public final int getY() {
        return getCenterY();
    }

    public final boolean containsPoint(int x, int y) {
        return super.containsPoint(x, y);
    }

    public long distanceSq(int x, int y) {
        return super.distanceSq(x, y);
    }

    /**
     * Forces death whatever the current health, with the same burst a hit shows.
     */
    public final void die() {
        scene.spawnBurst(-1, fxType, fxSize, fxColor, getCenterX(), getCenterY(), fxSpeed, fxLife, fxCount);
        health = 0;
        onDeath();
    }

    public final void takeDamage(int damage, Projectile attacker) {
        // Hits from a projectile whose owner reports itself targetable are ignored unless this
        // creature is a boss.
        if (attacker != null && attacker.getOwner() != null && attacker.getOwner().isTargetable() && !bossFlag) {
            return;
        }
        if (health > 0) {
            scene.spawnBurst(-1, fxType, fxSize, fxColor, getCenterX(), getCenterY(), fxSpeed, fxLife, fxCount);
            health -= damage;
            // Switches once, only from state 0 and only for move types 0 and -1. Because of
            // integer halving, maxHealth 7 switches at health 3 or below, and maxHealth 10 at 5.
            if (health <= maxHealth / 2 && (moveType == 0 || moveType == -1) && animState == 0) {
                animState = 1;
                animTicks = 0;
            }
            if (health <= 0) {
                onDeath();
            }
        }
    }

    /**
     * Death effects 1-10 call spawnBlast with index id-1; 11 and above call dropPickup with
     * index id-11.
     */
    protected void onDeath() {
        animState = 2;
        animTicks = 0;
        health = 0;
        // The effect spawns at the middle of the bounds, measured from posX and posY.
        if (deathEffectId > 0) {
            int centerX = posX + boundsRight / 2;
            int centerY = posY + boundsBottom / 2;
            if (this.deathEffectId <= 10) {
                scene.spawnBlast(centerX, centerY, deathEffectId - 1, 0);
            } else {
                scene.dropPickup(centerX, centerY, this.deathEffectId - 1 - 10, deathEffectParam);
            }
        }
        // With a death timer, the area clear and blast are deferred to tick.
        if (deathTimer == 0 && moveType != 1 && moveType != -1) {
            scene.clearArea(posX, posY, boundsRight, boundsBottom, false);
        }
        scene.earnCredits(getCenterX(), getCenterY(), credits);
        // The corpse lives as long as the death row plays, so a 6-frame row gives 600 ms.
        int lifetime = animations.frames[baseFrame + animState].length * 100;
        scene.spawnCorpse(this, lifetime);
        if (deathTimer == 0 && blastDamage > 0) {
            Actor.damageArea(null, null, getCenterX(), getCenterY(), blastDamage, blastRadius);
            GameScreen.playSound(5, false);
        }
        // A boss with no blast gets its own sound. With a blast, the explosion sound plays
        // instead, either now or when the timer runs out.
        if (bossFlag && blastDamage == 0) {
            GameScreen.playSound(7, false);
        }
    }

    public final boolean isAlive() {
        if (health > 0) {
            return true;
        }
        return false;
    }

    public boolean isBoss() {
        return bossFlag;
    }

    public void tick(int delta) {
        animTicks += delta;
        // deathTimer counts down in ms, only after death. When it reaches zero it is pinned at 0,
        // which also keeps the blast and the area clear from repeating.
        if (health <= 0 && deathTimer > 0) {
            deathTimer -= delta;
            if (deathTimer <= 0) {
                deathTimer = 0;
                if (blastDamage > 0) {
                    Actor.damageArea(null, null, getCenterX(), getCenterY(), blastDamage, blastRadius);
                    GameScreen.playSound(5, false);
                }
                if (moveType != 1 && moveType != -1) {
                    scene.clearArea(posX, posY, boundsRight, boundsBottom, false);
                }
            }
        }
    }

    public void paint(Graphics g, Camera camera) {
        int screenX = ((posX - camera.getX()) * SceneLayer.SCALE + 512 >> 10) + GameScreen.getScreenWidth() / 2;
        int screenY = ((posY - camera.getY()) * SceneLayer.SCALE + 512 >> 10) + GameScreen.getScreenHeight() / 2;
        int frameIndex = baseFrame + animState;
        int frame = animTicks / 100;
        int lastFrame;
        // Frames past the end hold on the last one, so the death animation freezes on its final
        // frame. An empty row draws nothing.
        if ((lastFrame = animations.frames[frameIndex].length - 1) >= 0) {
            if (frame > lastFrame) {
                frame = lastFrame;
            }
            animations.drawFrameClipped(g, frameIndex, frame, screenX, screenY, 1);
        }
    }

    public void paintOverlay(Graphics g, Camera camera) {
        int screenX = ((posX - camera.getX()) * SceneLayer.SCALE + 512 >> 10) + GameScreen.getScreenWidth() / 2;
        int screenY = ((posY - camera.getY()) * SceneLayer.SCALE + 512 >> 10) + GameScreen.getScreenHeight() / 2;
        if (health > 0 && showHealthBar) {
            // The bar is half the creature's width in pixels, at least SCALE/2, and centered over
            // it. Its top edge sits one and a half bar heights above the sprite.
            int width = boundsRight * SceneLayer.SCALE >> 10;
            int barWidth = boundsRight / 2 * SceneLayer.SCALE >> 10;
            int minWidth = SceneLayer.SCALE / 2;
            if (barWidth < minWidth) {
                barWidth = minWidth;
            }
            // Filled width rounds to nearest: health 3 of 10 on a 20-pixel bar gives (60+5)/10 =
            // 6.
            int filledWidth = (health * barWidth + maxHealth / 2) / maxHealth;
            int barHeight;
            int barMargin = (barHeight = SceneLayer.SCALE / 10) / 2;
            int barOffset = (width - barWidth) / 2;
            // Green (0x00FF00) for bosses, red (0xFF0000) otherwise. The black outline is drawn
            // last, over the full bar width.
            if (bossFlag) {
                g.setColor(65280);
            } else {
                g.setColor(16711680);
            }
            g.fillRect(screenX + barOffset, screenY - barHeight - barMargin, filledWidth, barHeight);
            g.setColor(0);
            g.drawRect(screenX + barOffset, screenY - barHeight - barMargin, barWidth, barHeight);
        }
    }

    public void paintHud(Graphics g) {
    }
}
