/*
 * The player-controlled unit adds purchasable upgrades, base armor, an equipment inventory and hit
 * effects to SpriteActor. Upgrade prices and bonuses come from LevelData tables indexed by the
 * unit's kind, and each upgrade changes either the unit's own stats or its brain. save and load
 * handle the superclass data first, then the eight upgrade flags, then the equipment, and load
 * re-applies each saved upgrade. When the death animation ends, advance asks the controller for a
 * replacement and resets the map selection, once only.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

/**
 * The player's unit. The hit effect values are static and come from one table row, so the last
 * built PlayerUnit sets them for all.
 */
public final class PlayerUnit extends SpriteActor {
    private boolean[] upgrades = new boolean[8];
    private static int hitFxKind;
    private static int hitFxSize;
    private static int hitFxColor;
    private static int hitFxSpeed;
    private static int hitFxLife;
    private static int hitFxCount;
    private short armor;
    private Inventory equipment;
    private Controller controller;
    private boolean handedOver;

    public PlayerUnit(GameController gameController, Controller controller, int type, int x,
            int y, int variant) {
        super(gameController, null, type, x, y, 3, false, 0);

        this.controller = controller;

        hitFxKind = LevelData.data[10][4][0];

        hitFxSize = LevelData.data[10][4][1];
        // Table size is scaled by SCALE/1024; for example, with SCALE 2048 a size of 40 becomes
        // 80.
        hitFxSize = hitFxSize * SceneLayer.SCALE >> 10;

        // Three table entries are packed as red, green and blue bytes: 255, 128 and 0 give
        // 0xFF8000.
        hitFxColor = LevelData.data[10][4][2] << 16 | LevelData.data[10][4][3] << 8 | LevelData.data[10][4][4];

        hitFxSpeed = LevelData.data[10][4][5];
        hitFxLife = LevelData.data[10][4][6];
        hitFxCount = LevelData.data[10][4][7];
        // Base armor comes from row 6 of table 1, indexed by type; armor upgrades raise it, and
        // getArmor adds the equipment bonus.
        armor = (short) LevelData.data[1][6][type];

        equipment = new Inventory(LevelData.data[11][0][0]);
    }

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
                // Each saved flag re-applies its bonus, so load expects a unit that has not had
                // those upgrades yet. An exception silently ends the rest of the load.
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
        handedOver = false;
    }

    public final void syncBrain() {
        if (brain != null) {
            brain.sync();
        }
    }

    public final boolean isUpgraded(int index) {
        return upgrades[index];
    }

    public final int countUpgrades() {
        int count = 0;
        for (int i = 0; i < upgrades.length; i++) {
            if (upgrades[i]) {
                count++;
            }
        }
        return count;
    }

    public final int getUpgradePrice() {
        // The price column is the number of upgrades owned, so the table row needs
        // upgrades.length+1 entries.
        return LevelData.data[9][kind][countUpgrades()];
    }

    public static int getMaxUpgrades() {
        // The upgrade count is taken from the length of the first price row.
        return LevelData.data[9][0].length;
    }

    public final void applyUpgrade(int index) {
        // This marks the upgrade and adds the kind's bonus from table 8. Calling it again for the
        // same index adds the bonus again. Index 2 recomputes diagonal speed after changing
        // walkSpeed, and indexes 3 to 7 go to the brain.
        int bonus = LevelData.data[8][kind][index];

        upgrades[index] = true;

        if (index == 0) {
            baseHealth += bonus;
        }

        if (index == 1) {
            armor = (short) (armor + bonus);
        }

        if (index == 2) {
            walkSpeed += bonus;
            computeDiagonalSpeed();
        } else if (index == 4) {
            brain.addPower(bonus);
        } else if (index == 5) {
            brain.addRange(bonus);
        } else if (index == 3) {
            brain.addRate(bonus);
        } else if (index == 6) {
            brain.addReloadTime(bonus);
        } else if (index == 7) {
            brain.addCapacity(bonus);
        }
    }

    public final int getArmor() {
        return armor + equipment.getArmorBonus();
    }

    public final int getMaxHealth() {
        return baseHealth + equipment.getHealthBonus();
    }

    public final Inventory getEquipment() {
        return equipment;
    }

    public final void setEquipmentAt(int slot, Item item) {
        equipment.set(slot, item);
    }

    public final Item getEquipmentAt(int slot) {
        return equipment.get(slot);
    }

    public final int getEquipmentSize() {
        return equipment.size();
    }

    public final void takeDamage(int damage, Projectile projectile) {
        // The projectile is not passed up. Instead, when it and its owner exist, the map shows the
        // direction from this unit to the owner.
        super.takeDamage(damage, null);

        if ((projectile != null) && (projectile.getOwner() != null)) {
            map.showHit(GameController.getDirection(posX, posY, projectile.getOwner().getX(),
                    projectile.getOwner().getY()));
        }
    }

    /**
     * The unit moves without any bounds or collision check.
     */
    public final void moveBy(int dx, int dy) {
        posX += dx;
        posY += dy;
    }

    /**
     * On death damageTaken is set to its cap, the death animation (state 4) starts from tick 0
     * and the brain is stopped.
     */
    protected final void onDeath() {
        damageTaken = (short) getMaxHealth();

        state = 4;
        frameTick = 0;

        if (brain != null) {
            brain.stop();
        }

        // Sound 4 plays, and GameScreen vibrates only if vibration is enabled.
        GameScreen.playSound(4, false);
        GameScreen.vibrate();
    }

    public final void onHit() {
        map.spawnBurst(-1, hitFxKind, hitFxSize, hitFxColor, getCenterX(), getCenterY(), hitFxSpeed,
                hitFxLife, hitFxCount);
    }

    public final void setInput(int dt, boolean left, boolean right, boolean up, boolean down) {
        if (brain != null) {
            brain.setInput(dt, left, right, up, down);
        }
    }

    public final void advance(int ticks) {
        int side;
        int row;

        super.advance(ticks);
        if (state == 4) {
            side = getSideIndex();
            row = state < 0 ? -state : state;
            // The row is the absolute state plus getFrameIndex(). With 6 frames at 3 ticks per
            // frame, the check below fires when frameTick reaches 17.
            row += getFrameIndex();
            // Fires once, on the last tick of the death animation; handedOver stops the hand-over to the
            // next unit from repeating on later ticks.
            if ((frameTick >= frames[side].frames[row].length * getTicksPerFrame() - 1)
                    && (!handedOver)) {
                controller.replaceFallenUnit();
                map.resetSelection();

                handedOver = true;
            }
        }
    }

    public final void drawSprite(Graphics canvas, Camera camera) {
        super.drawSprite(canvas, camera);
    }

    public final void paintOverlay(Graphics canvas, Camera camera) {
        int x;
        int y;
        int row;
        int side;
        if (isAlive()) {
            if ((brain != null) && (brain.isReloading())) {
                // World position becomes screen position: the offset from the camera is scaled by
                // SCALE, rounded by adding 512, shifted down 10 and centred on the screen.
                x = ((posX - camera.getX()) * SceneLayer.SCALE + 512 >> 10) + GameScreen
                        .getScreenWidth() / 2;
                y = ((posY - camera.getY()) * SceneLayer.SCALE + 512 >> 10) + GameScreen
                        .getScreenHeight() / 2;

                row = state < 0 ? -state : state;
                row += getFrameIndex();

                side = getSideIndex();
                int frameWidth = frames[side].getFrameWidth(row, 0);

                int barWidth = defaultFrames.getFrameWidth(12, 0);
                int barHeight = defaultFrames.getFrameHeight(12, 0);

                // clipOffset is the reload value's share of the bar height: reload 30 of 60 on a
                // 16-pixel bar gives 8, and frame 12 is then drawn from that offset down over
                // frame 13.
                int clipOffset = brain.getReload() * barHeight / brain.getReloadTime();

                // The gauge sits left of the sprite's half-width and ends just above the unit's y.
                x = x - (frameWidth / 2 + barWidth);
                y = y - barHeight;

                defaultFrames.drawFrameClipped(canvas, 13, 0, x, y, 0);
                canvas.setClip(0, y + clipOffset, GameScreen.getScreenWidth(), barHeight);
                defaultFrames.drawFrameClipped(canvas, 12, 0, x, y, 0);
                canvas.setClip(0, 0, GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
            }
        }
    }

}
