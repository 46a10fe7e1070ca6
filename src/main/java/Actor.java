import javax.microedition.lcdui.Graphics;

/**
 * A weapon: the brain of a SpriteActor. It keeps the ammunition (a clip and a reserve), the reload
 * timer and the weapon stats, and resolves the shots it fires. Player weapons read their stats
 * from table 5 [stat][kind], enemy weapons from table 6 [stat][kind*3+variant]; a kind below 0
 * reads nothing.
 */
public abstract class Actor {
    /**
     * The controller of the running game, for the static helpers.
     */
    private static GameController game;
    protected GameController controller;
    protected SpriteActor sprite;
    /**
     * The owner of the shots.
     */
    protected Entity owner;
    protected boolean enemySide;
    protected int ammo;
    protected int reserve;
    /**
     * Counts down after a reload starts; fire is blocked while it runs.
     */
    protected int reloadTimer;
    /**
     * The time added to the weapon's cooldown per shot.
     */
    protected int cost;
    protected short shotDelay;
    protected int speed;
    protected int body;
    protected int hitTolerance;
    protected int blast;
    private int damage;
    private int range;
    private int capacity;
    private int startReserve;
    private int reloadTime;

    public Actor(GameController controller, SpriteActor sprite, int kind, boolean enemySide, int variant) {
        // Every new weapon replaces this static copy. damageArea and hurt read the entity list and
        // the player from it, so they act on the controller of the last weapon built.
        Actor.game = controller;
        this.controller = controller;
        this.sprite = sprite;
        this.enemySide = enemySide;
        if (kind >= 0) {
            // Player and enemy stats come from different tables. With a kind below 0 every stat
            // stays 0, the clip capacity included.
            int[][] stats = enemySide ? LevelData.data[6] : LevelData.data[5];
            // Each enemy kind has three variant columns: kind 2, variant 1 reads column 7.
            int col = enemySide ? kind * 3 + variant : kind;
            this.damage = stats[0][col];
            this.range = stats[1][col];
            this.cost = stats[2][col];
            this.shotDelay = (short) stats[3][col];
            this.capacity = stats[4][col];
            this.startReserve = stats[5][col];
            this.reloadTime = stats[6][col];
            this.speed = stats[7][col];
            this.body = stats[8][col];
            this.hitTolerance = stats[9][col];
            this.blast = stats[10][col];
        }
    }

    public abstract void sync();

    public abstract boolean isInRange(int x, int y);

    protected abstract void updateTarget();

    public abstract void update(int dt, int baseX, int baseY);

    public abstract void setInput(int dt, boolean left, boolean right, boolean up, boolean down);

    public abstract boolean isIdle();

    public abstract boolean isAiming();

    /**
     * True when holding fire keeps firing.
     */
    public abstract boolean isBusy();

    public abstract boolean isReady();

    public abstract boolean isSelectable();

    public abstract boolean isActive();

    public abstract void act();

    public abstract void stop();

    public abstract void onHitEntity(Entity target, Projectile shot);

    public abstract void onHitGround(Projectile shot);

    public abstract void rest();

    public abstract void clearTarget();

    public abstract void draw(Graphics g, Camera camera, int x, int y, int direction);

    public abstract void drawShot(Graphics g, Camera camera, Projectile shot);

    public abstract void drawShotOverlay(Graphics g, Camera camera, Projectile shot);

    public abstract void render(Graphics g, Camera camera);

    /**
     * A full clip and the starting reserve, no reload running.
     */
    public void reset() {
        this.ammo = this.capacity;
        this.reserve = this.startReserve;
        this.reloadTimer = 0;
        this.clearTarget();
    }

    public final void setOwner(Controller controller) {
        this.owner = controller;
    }

    /**
     * The ammunition of a round: the clip is filled from it and the rest is the reserve.
     */
    public final void setRoundAmmo(int rounds) {
        // The clip is emptied first so that load moves min(capacity, rounds) into it. Capacity 6
        // and rounds 20 leave 6 in the clip and 14 in reserve; a guard keeps 20.
        this.ammo = 0;
        this.reserve = rounds;
        this.load();
        // load started the reload timer; clearing it lets a new round fire at once.
        this.reloadTimer = 0;
    }

    /**
     * The rounds in the clip.
     */
    public final void setAmmo(int rounds) {
        // Capped at the clip size; the reserve is left as it is.
        this.ammo = Math.min(rounds, this.capacity);
    }

    public final void addAmmo(int rounds) {
        this.reserve += rounds;
        // Only an empty clip is refilled here. A partly used clip waits for the next consumeAmmo.
        if (this.ammo <= 0) {
            this.load();
        }
    }

    /**
     * Fills the clip from the reserve and starts the reload timer. Guards never run out of reserve.
     */
    private void load() {
        // Only the gap in the clip is filled: capacity 10, ammo 3 and reserve 5 move 5. With a
        // full clip or no reserve nothing moves and the timer does not start.
        int rounds = Math.min(this.capacity - this.ammo, this.reserve);
        if (rounds > 0) {
            this.ammo += rounds;
            if (!this.enemySide) {
                this.reserve -= rounds;
            }
            this.reloadTimer = this.reloadTime;
        }
    }

    /**
     * Uses one round after a shot. When the clip is empty the fire is released and a reload
     * starts if there is reserve; then it returns true.
     */
    protected final boolean consumeAmmo() {
        // The count never goes below 0. An already empty clip still releases the fire and returns
        // true.
        if (this.ammo > 0) {
            this.ammo--;
        }
        if (this.ammo <= 0) {
            this.stop();
            this.load();
            return true;
        }
        return false;
    }

    /**
     * An explosive hit: area damage around the shot.
     */
    protected final void applyHit(Entity target, Projectile shot) {
        damageArea(target, shot, shot.getX(), shot.getY(), this.damage, this.blast);
    }

    public final void addPower(int amount) {
        this.damage += amount;
    }

    public final void addRange(int amount) {
        this.range += amount;
    }

    /**
     * A higher rate of fire: the fire interval is shortened by the amount.
     */
    public final void addRate(int amount) {
        // The fire interval is cost itself, so adding rate lowers getFireDelay by the same amount.
        this.cost -= amount;
    }

    public final void addReloadTime(int amount) {
        this.reloadTime += amount;
    }

    public final void addCapacity(int amount) {
        this.capacity += amount;
    }

    public final int getDamage() {
        return this.damage;
    }

    protected final void setDamage(int damage) {
        this.damage = damage;
    }

    public final int getRange() {
        return this.range;
    }

    public final int getFireDelay() {
        return this.cost;
    }

    public final int getReloadTime() {
        return this.reloadTime;
    }

    public final int getReload() {
        return this.reloadTimer;
    }

    public final boolean isReloading() {
        return this.reloadTimer > 0;
    }

    public final int getCapacity() {
        return this.capacity;
    }

    /**
     * The rounds in the clip.
     */
    public final int getAmmo() {
        return this.ammo;
    }

    /**
     * The rounds in reserve.
     */
    public final int getReserve() {
        return this.reserve;
    }

    /**
     * Area damage: the target that was struck and every living entity within radius of (x,y)
     * take the damage. A shot hurts only the other side; with no shot (a blast) all take it.
     */
    public static void damageArea(Entity target, Projectile shot, int x, int y, int damage, int radius) {
        // The struck target is hurt here whatever its distance. hurt skips it, so it takes the
        // damage once even inside the radius.
        if (target != null && target.isAlive() && (shot == null || shot.isFoe(target))) {
            target.takeDamage(damage, shot);
        }
        // Squared so it compares directly with distanceSq. It is a long because the square of a
        // large radius leaves int range.
        long reach = (long) radius * radius;
        Entity player = game.getPlayer();
        boolean playerSeen = false;
        // The player is not in the level's entity list, so it is checked after the loop, and only
        // when the loop did not reach it.
        for (int i = 0; i < game.getEntityCount(); i++) {
            Entity entity = game.getEntity(i);
            if (entity == player) {
                playerSeen = true;
            }
            hurt(entity, target, shot, x, y, damage, reach);
        }
        if (!playerSeen) {
            hurt(player, target, shot, x, y, damage, reach);
        }
    }

    private static void hurt(Entity entity, Entity target, Projectile shot, int x, int y, int damage, long reach) {
        if (entity == null || entity == target || !entity.isAlive()) {
            return;
        }
        // With a shot only its foes are hurt. A blast (shot null) hurts both sides, the player
        // included.
        if (shot != null && !shot.isFoe(entity)) {
            return;
        }
        if (entity.distanceSq(x, y) <= reach) {
            entity.takeDamage(damage, shot);
        }
    }

    /**
     * Where a shot from (ox,oy) stops when both traces were blocked: (h1x,h1y) on the body line and
     * (h2x,h2y) on the foot line, z below it. The foot point is lifted by z, and the one nearer to
     * the origin along the direction (0 right, 1 down, 2 left, 3 up) goes into out.
     */
    public static void traceShot(int[] out, int ox, int oy, int h1x, int h1y, int h2x, int h2y, int z, int dir) {
        // The foot trace ran z lower, so its point is lifted back onto the body line before the
        // two are compared.
        int footY = h2y - z;
        boolean foot;
        // Only the axis of travel is compared. Going right from x 10, a body point at 40 and a
        // foot point at 30 pick the foot. A tie keeps the body point.
        if (dir == 0 || dir == 2) {
            foot = Math.abs(h2x - ox) < Math.abs(h1x - ox);
        } else {
            foot = Math.abs(footY - oy) < Math.abs(h1y - oy);
        }
        if (foot) {
            out[0] = h2x;
            out[1] = footY;
        } else {
            out[0] = h1x;
            out[1] = h1y;
        }
    }
}
