/*
 * The castle is a destructible base creature that carries four turrets and draws the level's HUD.
 * It makes itself the scene's HUD owner when built. While the turrets array is non-null, it
 * forwards each tick and paint to the turrets. On death it changes the scene's view mode, leaves
 * the scene and drops its turrets. paintHud draws a portrait icon, a health bar and, while any
 * turret is cooling down, a gauge.
 */
import javax.microedition.lcdui.Graphics;

public final class Castle extends Creature {
    private Turret[] turrets = new Turret[4];
    private SpriteSheet hudImages;

    public Castle(GameController gameController, SpriteSheet spriteSheet, int x, int y,
            int turretShotGap, int turretArmDelay, int turretDamage, int turretCooldown, int turretBurst, int hitPoints,
            int level) {
        // Bounds come from frame 0 of animation 24: the pixel size is divided by SCALE with
        // rounding to nearest, then shifted left 10 bits.
        super(gameController, spriteSheet, 24, x, y,
                (spriteSheet.getFrameWidth(24, 0) + SceneLayer.SCALE / 2) / SceneLayer.SCALE << 10,
                (spriteSheet.getFrameHeight(24, 0) + SceneLayer.SCALE / 2) / SceneLayer.SCALE << 10,
                hitPoints, -1, -1, 0, false, 0, 0, 0, level, false);

        scene.setHudOwner((Entity) this);

        // The turrets are built after super() so posX, boundsRight and boundsBottom are already
        // set. Each sits 64 units out from the middle of one side (left, right, top, bottom), gets
        // its own direction value and the castle's centre.
        turrets[0] = new Turret(scene, this, spriteSheet, 30, x - 64, y + boundsBottom / 2, 2, posX
                + boundsRight / 2, posY + boundsBottom / 2, turretShotGap, turretArmDelay, turretDamage, turretCooldown, turretBurst);

        turrets[1] = new Turret(scene, this, spriteSheet, 28, x + boundsRight + 64, y + boundsBottom / 2, 0, posX
                + boundsRight / 2, posY + boundsBottom / 2, turretShotGap, turretArmDelay, turretDamage, turretCooldown, turretBurst);

        turrets[2] = new Turret(scene, this, spriteSheet, 29, x + boundsRight / 2, y - 64, 3, posX + boundsRight / 2,
                posY + boundsBottom / 2, turretShotGap, turretArmDelay, turretDamage, turretCooldown, turretBurst);

        turrets[3] = new Turret(scene, this, spriteSheet, 27, x + boundsRight / 2, y + boundsBottom + 64, 1, posX
                + boundsRight / 2, posY + boundsBottom / 2, turretShotGap, turretArmDelay, turretDamage, turretCooldown, turretBurst);

        hudImages = AssetManager.getInstance().effectSprites;
    }

    protected final void onDeath() {
        super.onDeath();

        scene.setViewMode(3);
        scene.removeEntity((Entity) this);

        // tick, paint and paintHud test this field for null, so clearing it stops all turret
        // updates, drawing and the cooldown gauge.
        turrets = null;
    }

    public final long distanceSq(int fromX, int fromY) {
        // The distance is widened to long before squaring, so a distance above 46340 cannot
        // overflow int.
        int distance = distanceTo(fromX, fromY);
        return (long) distance * distance;
    }

    public final boolean isBoss() {
        return false;
    }

    public final void tick(int ticks) {
        super.tick(ticks);

        if (turrets != null) {
            for (int i = 0; i < turrets.length; i++) {
                turrets[i].tick(ticks);
            }
        }
    }

    public final void paint(Graphics g, Camera camera) {
        super.paint(g, camera);

        if (turrets != null) {
            for (int i = 0; i < turrets.length; i++) {
                turrets[i].render(g, camera, posX, posY);
            }
        }
    }

    public final void paintOverlay(Graphics canvas, Camera camera) {
    }

    public final void paintHud(Graphics canvas) {
        int iconWidth = animations.getFrameWidth(35, 0);
        int iconHeight = animations.getFrameHeight(35, 0);
        int cooldownWidth = hudImages.getFrameWidth(12, 0);
        int cooldownHeight = hudImages.getFrameHeight(12, 0);

        // This centres the icon on the cooldown frame's height, rounding up, over a black backing
        // rectangle.
        int iconTop = (cooldownHeight - iconHeight + 1) / 2;
        canvas.setColor(0);
        canvas.fillRect(0, iconTop, iconWidth, iconHeight);
        animations.drawFrameClipped(canvas, 35, 0, 0, iconTop, 0);

        // The bar spans the screen minus an icon-width margin on each side, and its height is a
        // twentieth of its width, rounded; a width of 200 gives a height of 10.
        int barWidth = GameScreen.getScreenWidth() - (iconWidth << 1);
        int barHeight = (barWidth + 10) / 20;
        int barY = (cooldownHeight - barHeight + 1) / 2;
        int barX = iconWidth;
        // The filled width rounds to nearest: health 37 of 100 on a 200-wide bar gives (7400 + 50)
        // / 100 = 74. maxHealth must not be zero.
        int fill = (health * barWidth + maxHealth / 2) / maxHealth;

        canvas.setColor(16776960);
        canvas.fillRect(barX, barY, barWidth, barHeight);
        canvas.setColor(16711680);
        canvas.fillRect(barX, barY, fill, barHeight);
        canvas.setColor(0);
        canvas.drawRect(barX, barY, barWidth, barHeight);

        if (this.turrets != null) {
            // The gauge follows the turret with the most cooldown left but is scaled by
            // turrets[0]'s maximum.
            int maxCooldown = 0;

            for (int t = 0; t < 4; t++) {
                int cooldown = turrets[t].getCooldown();

                if (cooldown > maxCooldown) {
                    maxCooldown = cooldown;
                }
            }

            if (maxCooldown > 0) {
                // Frame 13 is drawn whole and frame 12 only below clipOffset, so more of frame 12
                // shows as the cooldown falls. With height 20 and cooldown 15 of 30, the offset is
                // 10 and the lower half shows. The clip is then reset to the full screen.
                int clipOffset = maxCooldown * cooldownHeight / turrets[0].getMaxCooldown();

                int iconY = 0;
                int iconX = GameScreen.getScreenWidth() - iconWidth + (iconWidth - cooldownWidth + 1) / 2;

                hudImages.drawFrameClipped(canvas, 13, 0, iconX, iconY, 0);
                canvas.setClip(0, iconY + clipOffset, GameScreen.getScreenWidth(), cooldownHeight);
                hudImages.drawFrameClipped(canvas, 12, 0, iconX, iconY, 0);
                canvas.setClip(0, 0, GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
            }
        }
    }
}
