import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

/**
 * The player's unit. The attack values are static and come from one table row, so the last built
 * PlayerUnit sets them for all.
 */
public final class PlayerUnit extends SpriteActor {
    private boolean[] upgrades = new boolean[8];
    private static int attackPower;
    private static int attackRange;
    private static int attackColor;
    private static int attackDelay;
    private static int attackSpeed;
    private static int attackCount;
    private short moveSpeed;
    private Inventory equipment;
    private Controller controller;
    private boolean finished2;

    public PlayerUnit(GameController gameController, Controller controller, int type, int x,
            int y, int variant) {
        super(gameController, null, type, x, y, 3, false, 0);

        this.controller = controller;

        attackPower = LevelData.table[10][4][0];

        attackRange = LevelData.table[10][4][1];
        // Table range is scaled by SCALE/1024; for example, with SCALE 2048 a range of 40 becomes
        // 80.
        attackRange = attackRange * SceneLayer.SCALE >> 10;

        // Table bytes three to five are packed as 0xRRGGBB.
        attackColor = LevelData.table[10][4][2] << 16 | LevelData.table[10][4][3] << 8 | LevelData.table[10][4][4];

        attackDelay = LevelData.table[10][4][5];
        attackSpeed = LevelData.table[10][4][6];
        attackCount = LevelData.table[10][4][7];
        moveSpeed = (short) LevelData.table[1][6][type];

        equipment = new Inventory(LevelData.table[11][0][0]);
    }

    /**
     * Writes one boolean per upgrade, then the equipment; load must read in this same order.
     */
    public final void save(DataOutputStream out) {
        super.save(out);
        try {
            for (int i = 0; i < upgrades.length; i++) {
                out.writeBoolean(upgrades[i]);
            }
            equipment.save(out);
        } catch (Exception ex) {
        }
    }

    public final void load(DataInputStream in) {
        super.load(in);
        try {
            for (int i = 0; i < upgrades.length; i++) {
                // Upgrades are re-applied on load, not only marked, so their stat bonuses are
                // restored after the base state.
                if (in.readBoolean()) {
                    applyUpgrade(i);
                }
            }
            equipment.load(in);
        } catch (Exception ex) {
        }
    }

    public final void resetAll() {
        super.resetAll();
        finished2 = false;
    }

    public final void syncBrain() {
        if (brain != null) {
            brain.sync();
        }
    }

    public final boolean isUpgraded(int i) {
        return upgrades[i];
    }

    public final int countUpgrades() {
        int i = 0;
        for (int j = 0; j < upgrades.length; j++) {
            if (upgrades[j]) {
                i++;
            }
        }
        return i;
    }

    public final int getUpgradeIcon() {
        // The icon column is the number of upgrades owned, so the table row needs
        // upgrades.length+1 entries.
        return LevelData.table[9][kind][countUpgrades()];
    }

    public static int getBaseOffsetY() {
        return LevelData.table[9][0].length;
    }

    /**
     * Adds an upgrade's bonus to stats each time it is applied; applying the same index twice
     * stacks the bonus. Indices 3 to 7 call brain with no null check.
     */
    public final void applyUpgrade(int i) {
        int j = LevelData.table[8][kind][i];

        upgrades[i] = true;

        if (i == 0) {
            speed += j;
        }

        if (i == 1) {
            moveSpeed = (short) (moveSpeed + j);
        }

        if (i == 2) {
            spriteHeight += j;
            computeRadius();
        } else if (i == 4) {
            brain.addPower(j);
        } else if (i == 5) {
            brain.addRange(j);
        } else if (i == 3) {
            brain.addRate(j);
        } else if (i == 6) {
            brain.addArmor(j);
        } else if (i == 7) {
            brain.addCapacity(j);
        }
    }

    public final int getUpdateInterval() {
        return moveSpeed + equipment.getMoveBonus();
    }

    public final int getMaxProgress() {
        return speed + equipment.getSpeedBonus();
    }

    public final Inventory getShape() {
        return equipment;
    }

    public final void setEquipmentAt(int i, Item item) {
        equipment.set(i, item);
    }

    public final Item getEquipmentAt(int pos) {
        return equipment.get(pos);
    }

    public final int checkFrameEnd() {
        return equipment.size();
    }

    public final void takeDamage(int time, Projectile projectile) {
        super.takeDamage(time, null);

        if ((projectile != null) && (projectile.getOwner() != null)) {
            map.showHit(GameController.getDirection(posX, posY, projectile.getOwner().getX(),
                    projectile.getOwner().getY()));
        }
    }

    public final void moveBy(int dx, int dy) {
        posX += dx;
        posY += dy;
    }

    /**
     * On completion progress is set to its cap, the death animation (state 4) starts from tick 0
     * and the brain is stopped.
     */
    protected final void onComplete() {
        progress = (short) getMaxProgress();

        state = 4;
        frameTick = 0;

        if (brain != null) {
            brain.stop();
        }

        GameScreen.playSound(4, false);
        GameScreen.vibrate();
    }

    public final void onProgress() {
        map.spawnShell(-1, attackPower, attackRange, attackColor, getCenterX(), getCenterY(), attackDelay,
                attackSpeed, attackCount);
    }

    public final void setInput(int i, boolean j, boolean k, boolean l, boolean m) {
        if (brain != null) {
            brain.setInput(i, j, k, l, m);
        }
    }

    public final void advance(int ticks) {
        int i;
        int j;

        super.advance(ticks);
        if (state == 4) {
            i = getSideIndex();
            j = state < 0 ? -state : state;
            j += getFrameIndex();
            // Fires once, on the last tick of the death animation; finished2 stops the hand-over to the
            // next unit from repeating on later ticks.
            if ((frameTick >= frames[i].frames[j].length * getTicksPerFrame() - 1)
                    && (!finished2)) {
                controller.attackTarget();
                map.resetSelection();

                finished2 = true;
            }
        }
    }

    public final void drawSprite(Graphics canvas, Camera camera) {
        super.drawSprite(canvas, camera);
    }

    public final void paintOverlay(Graphics canvas, Camera camera) {
        int i;
        int j;
        int k;
        int l;
        if (isAlive()) {
            if ((brain != null) && (brain.isReloading())) {
                // World-to-screen in fixed point: +512 before >>10 rounds to the nearest pixel,
                // and screen centre is the camera.
                i = ((posX - camera.getX()) * SceneLayer.SCALE + 512 >> 10) + GameScreen
                        .getScreenWidth() / 2;
                j = ((posY - camera.getY()) * SceneLayer.SCALE + 512 >> 10) + GameScreen
                        .getScreenHeight() / 2;

                k = state < 0 ? -state : state;
                k += getFrameIndex();

                l = getSideIndex();
                int frameWidth = frames[l].getFrameWidth(k, 0);

                int barWidth = defaultFrames.getFrameWidth(12, 0);
                int barHeight = defaultFrames.getFrameHeight(12, 0);

                // Share of the bar already refilled, in pixels: for example reload 5 of 10 with a
                // bar 20 high gives 10.
                int clipOffset = brain.getReload() * barHeight / brain.getReloadTime();

                i = i - (frameWidth / 2 + barWidth);
                j = j - barHeight;

                defaultFrames.drawFrameClipped(canvas, 13, 0, i, j, 0);
                // Clipping from clipOffset downward shows only the lower part of the full bar over
                // the empty one.
                canvas.setClip(0, j + clipOffset, GameScreen.getScreenWidth(), barHeight);
                defaultFrames.drawFrameClipped(canvas, 12, 0, i, j, 0);
                canvas.setClip(0, 0, GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
            }
        }
    }

}
