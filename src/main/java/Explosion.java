/*
 * A placed explosive that deals no damage until trigger starts a fuse whose length is read from
 * level data. When the fuse runs out, tick deals area damage, spawns a particle burst, plays the
 * blast sound and returns false. Meanwhile paint steps through animation 2 at 200 ms per frame,
 * counted from construction rather than from the trigger.
 */
import javax.microedition.lcdui.Graphics;

public final class Explosion extends Geometry {
    private int duration;
    /**
     * Static burst settings from LevelData.data[10][3], shared by all explosives and reloaded by
     * each constructor.
     */
    private static int fxId;
    private static int fxSize;
    private static int fxColor;
    private static int fxSpeed;
    private static int fxLife;
    private static int fxCount;
    private short damage;
    private int blastRadius;
    private GameController scene;
    private SpriteSheet animations;
    private int elapsed;
    private boolean triggered;
    private int fuseTimer;

    public Explosion(GameController scene, SpriteSheet animations, int x, int y, int size, int damage) {
        super(6, x, y);
        boundsLeft = 0;
        boundsTop = 0;
        boundsRight = size;
        boundsBottom = size;
        this.scene = scene;
        this.damage = (short) damage;
        this.animations = animations;
        // Radius and fuse length come from level data and are the same for every explosive; only
        // size and damage vary per instance.
        blastRadius = LevelData.data[11][1][0];
        duration = LevelData.data[11][2][0];
        fxId = LevelData.data[10][3][0];
        fxSize = (LevelData.data[10][3][1] * SceneLayer.SCALE) >> 10;
        fxColor = LevelData.data[10][3][2] << 16 | LevelData.data[10][3][3] << 8 | LevelData.data[10][3][4];
        fxSpeed = LevelData.data[10][3][5];
        fxLife = LevelData.data[10][3][6];
        fxCount = LevelData.data[10][3][7];
    }

    public final boolean isTriggered() {
        return triggered;
    }

    public final void trigger() {
        // Triggering again while the fuse burns does not restart it.
        if (!triggered) {
            triggered = true;
            fuseTimer = duration;
        }
    }

    public final boolean tick(int delta) {
        elapsed += delta;
        if (triggered) {
            fuseTimer -= delta;
            // A duration of 500 fires on the tick where the accumulated deltas reach 500.
            if (fuseTimer <= 0) {
                Actor.damageArea(null, null, getCenterX(), getCenterY(), damage, blastRadius);
                scene.spawnBurst(3, fxId, fxSize, fxColor, getCenterX(), getCenterY(), fxSpeed, fxLife, fxCount);
                GameScreen.playSound(5, false);
                return false;
            }
        }
        return true;
    }

    public final void paint(Graphics g, Camera camera) {
        int screenX = ((posX - camera.getX()) * SceneLayer.SCALE + 512 >> 10) + GameScreen.getScreenWidth() / 2;
        int screenY = ((posY - camera.getY()) * SceneLayer.SCALE + 512 >> 10) + GameScreen.getScreenHeight() / 2;
        int frame = elapsed / 200;
        animations.drawFrameClipped(g, 2, frame, screenX, screenY, 1);
    }
}
