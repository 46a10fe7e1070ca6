/*
 * Runs one guard's AI as a state machine over guardState, stepped by advance(dt). Each tick,
 * advance checks whether the map's target is in sight, then steers toward a patrol waypoint, a
 * route point, the target or the last seen spot, and most branches finish by calling the
 * superclass advance. Sight and line checks (isTargetVisible, isPathBlocked, isWayClear) query the
 * map. Routes from findPath go into pathPoints, which states 1, 3, 5 and 6 share and walk by
 * pathIndex. In state 8, combat passes to the brain through tickBrain, and issueMoveCommand lets
 * outside code push a guard into state 6. The constructor loads tuning values from LevelData into
 * static fields, so every guard shares them. paintOverlay draws a health bar, a variant marker and
 * a reload gauge.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Guard that patrols a list of waypoints and reacts to a target through the guardState values. 0
 * patrols, 1 returns to a waypoint along a route, 2 steers straight at the target, 3 follows a
 * route toward the aim point, 4 heads for the last seen spot, 5 follows a route to it, 6 follows a
 * commanded route, 7 waits, and 8 hands control to the brain.
 */
public final class Patroller extends SpriteActor {
    /**
     * Static, so it is shared by every guard, and each constructor call overwrites it with the
     * value for that guard's type and variant. States 2 and 3 compare it with a plain distance,
     * while isTargetVisible and state 8 compare its square with a squared distance.
     */
    private static int sightRange;
    /**
     * Copied into waitCounter each time a guard enters state 7. waitCounter then counts down by
     * dt.
     */
    private static short alertDelay;
    /**
     * After each alertGuards call, cooldown is reset to this value. This spaces out repeated
     * alerts in states 2, 3, 4, 5 and 8.
     */
    private static short cooldownDuration;
    /**
     * Passed unchanged as the last argument of every alertGuards call.
     */
    private static short alertRange;
    /**
     * Read per type and aggression level, and paid out through earnCredits in onDeath.
     */
    private short credits;
    /**
     * Starts at 0 and is changed only inside this class, by the constructor, issueMoveCommand and
     * advance.
     */
    private byte guardState;
    /**
     * At 0, a seen target sends the guard straight to state 8, and a lost one sends it to waiting.
     * At 1 and above it chases through state 2. At 2 and above it also raises alerts and accepts
     * move commands.
     */
    private byte aggressionLevel;
    /**
     * Read only by isTargetVisible.
     */
    private boolean seesAheadOnly;
    /**
     * Set by issueMoveCommand. While a forced route runs in state 6, further commands are ignored.
     * It is cleared when the route ends, when the route is missing, or when the target is seen.
     */
    private boolean forceMove;
    /**
     * The six effect fields are static burst parameters for onHit. Like the other statics, each
     * constructor overwrites them for all guards.
     */
    private static int effectKind;
    private static int effectSize;
    private static int effectColor;
    private static int effectSpeed;
    private static int effectLife;
    private static int effectCount;
    /**
     * patrolX and patrolY are parallel waypoint arrays. When they are null, state 0 stands still
     * and state 7 never routes back to a patrol.
     */
    private int[] patrolX;
    private int[] patrolY;
    /**
     * When true, the patrol wraps from the last waypoint to the first. When false, it bounces back
     * and forth.
     */
    private boolean loopPatrol;
    /**
     * Waypoint being walked to in state 0. It is also the waypoint that state 7 plans a return
     * route to.
     */
    private byte patrolIndex;
    /**
     * +1 walks the patrol forward and -1 walks it backward. Only a non-looping patrol changes it.
     */
    private byte patrolDirection;
    /**
     * Each row is an {x, y} point from findRoute. Only a successful findPath replaces it, so a
     * failed search keeps the old route.
     */
    private int[][] pathPoints;
    private short pathIndex;
    /**
     * lastSeenX and lastSeenY hold the map's aim point, stored while the target is seen. States 4
     * and 5 walk to it and raise alerts about it.
     */
    private int lastSeenX;
    private int lastSeenY;
    /**
     * Time left before the next alert. Entering state 2 sets it to 0, so the first chase tick
     * already alerts.
     */
    private int cooldown;
    /**
     * Counts down by dt in state 7. When it reaches 0 or below, the guard may head back to its
     * patrol.
     */
    private short waitCounter;
    /**
     * Read by isStationary, and decides whether onDeath calls refreshLevel.
     */
    private boolean stationary;

    public Patroller(GameController controller, SpriteSheet[] frames, int type, int worldX, int worldY, int direction,
                     boolean seesAheadOnly, int[] patrolX, int[] patrolY, boolean loop, int variant, int aggression,
                     boolean stationary) {
        // The guard's body is set up by the superclass. The fields below then add patrol data and
        // tuning.
        super(controller, frames, type, worldX, worldY, direction, true, variant);
        this.patrolX = patrolX;
        this.patrolY = patrolY;
        this.loopPatrol = loop;
        // A new patrol always starts walking forward from waypoint 0.
        this.patrolDirection = 1;
        this.aggressionLevel = (byte) aggression;
        this.stationary = stationary;
        this.seesAheadOnly = seesAheadOnly;
        // Row 14 holds three entries per type, picked by variant. For example, type 2 with variant
        // 1 reads entry 7.
        sightRange = LevelData.data[3][14][type * 3 + variant];
        alertDelay = (short) LevelData.data[11][3][0];
        cooldownDuration = (short) LevelData.data[11][4][0];
        alertRange = (short) LevelData.data[11][5][0];
        // Row 7 is indexed by type, then aggression. For example, type 1 with aggression 2 reads
        // data[7][1][2].
        this.credits = (short) LevelData.data[7][type][aggression];
        effectKind = LevelData.data[10][5][0];
        int size = LevelData.data[10][5][1];
        // Scales the size by SceneLayer.SCALE, which is treated as a 1024-based factor. For
        // example, size 512 with SCALE 2048 gives 1024.
        effectSize = size * SceneLayer.SCALE >> 10;
        // Packs three entries into one 0xRRGGBB value. For example, 255, 128 and 0 give 0xFF8000.
        effectColor = LevelData.data[10][5][2] << 16 | LevelData.data[10][5][3] << 8 | LevelData.data[10][5][4];
        effectSpeed = LevelData.data[10][5][5];
        effectLife = LevelData.data[10][5][6];
        effectCount = LevelData.data[10][5][7];
        this.guardState = 0;
        // A guard with waypoints starts out walking rather than running. States 2, 4 and 6 switch
        // running back on.
        if (this.patrolX != null && this.patrolX.length > 0) {
            setRunning(false);
        }
        // Clears brain state so the guard starts out idle.
        this.brain.reset();
    }

    public final boolean isStationary() {
        return this.stationary;
    }

    public final Inventory getEquipment() {
        return null;
    }

    public final int getArmor() {
        return 0;
    }

    public final int getMaxHealth() {
        return this.baseHealth;
    }

    /**
     * Spawns a burst at the guard's pixel position using the shared effect settings, whatever this
     * guard's type.
     */
    public final void onHit() {
        this.map.spawnBurst(-1, effectKind, effectSize, effectColor, getX(), getY(), effectSpeed, effectLife, effectCount);
    }

    /**
     * The brain may act only when it is not reloading and the guard already faces the target's
     * direction from its world position. Otherwise stopBrain halts it for this tick. State 8 turns
     * the guard toward the target before calling this, so the facing test normally passes there.
     */
    public final void tickBrain() {
        if (this.brain.isReloading()) {
            stopBrain();
            return;
        }
        int targetX = this.map.getTargetX();
        int targetY = this.map.getTargetY();
        if (GameController.getDirection(getWorldX(), getWorldY(), targetX, targetY) != this.direction) {
            stopBrain();
        } else {
            super.tickBrain();
        }
    }

    /**
     * Commands are ignored below aggression 2 and in states 2, 3 and 8. In states 4 and 5, only
     * forced commands are taken. In state 6, a command replaces the route only if it is forced and
     * the current route is not. In states 0, 1 and 7, any command is taken. In every case, the
     * state changes to 6 only if findPath finds a route, so a failed search leaves the guard as it
     * was.
     */
    public final void issueMoveCommand(int x, int y, boolean force) {
        if (this.aggressionLevel < 2 || this.guardState == 2 || this.guardState == 3 || this.guardState == 8) {
            return;
        }
        if (this.guardState != 4 && this.guardState != 5) {
            if (this.guardState != 6 || (force && !this.forceMove)) {
                if (findPath(x, y)) {
                    this.forceMove = force;
                    this.guardState = 6;
                    setRunning(true);
                    return;
                }
            }
            return;
        }
        if (force && findPath(x, y)) {
            this.forceMove = force;
            this.guardState = 6;
            setRunning(true);
        }
    }

    /**
     * Pays credits at the pixel position and plays sound 4. Only a stationary guard's death
     * triggers refreshLevel.
     */
    protected final void onDeath() {
        // Death fills damageTaken to baseHealth and puts the base state to 4. This makes advance hand
        // every later tick to the superclass only.
        this.damageTaken = this.baseHealth;
        this.state = 4;
        this.frameTick = 0;
        this.map.earnCredits(getX(), getY(), this.credits);
        GameScreen.playSound(4, false);
        if (this.stationary) {
            this.map.refreshLevel();
        }
    }

    /**
     * Plans from posX and posY, which are also the coordinates that the route-walking states
     * compare route points against. On success, the walk restarts at index 0. On failure,
     * pathPoints and pathIndex are left untouched.
     */
    private boolean findPath(int aimX, int aimY) {
        int[][] result = this.map.findRoute(this.posX, this.posY, aimX, aimY);
        if (result != null) {
            this.pathPoints = result;
            this.pathIndex = 0;
            return true;
        }
        return false;
    }

    /**
     * When the brain is not ready, this reports the way as open. The answer then depends only on
     * the distance and range checks of the caller.
     */
    public final boolean isPathBlocked() {
        if (!this.brain.isReady()) {
            return false;
        }
        int targetX = this.map.getTargetX();
        int targetY = this.map.getTargetY();
        int targetZ = this.map.getTargetSize();
        int x = getWorldX();
        int y = getWorldY();
        // Two lines are tested, foot to foot and body top to target top (the target's y plus its
        // size). The result is true only when isLineBlocked reports a block on both.
        return this.map.isLineBlocked(null, x, y, targetX, targetY)
                && this.map.isLineBlocked(null, x, y + getNegCenterY(), targetX, targetY + targetZ);
    }

    // True when none of the four corner lines towards the aim point is hit.
    private boolean isWayClear(boolean toLastSeen) {
        // toLastSeen picks the stored last seen spot, which states 4 and 5 use, over the map's
        // current aim point, which states 2 and 3 use.
        int aimX;
        int aimY;
        if (toLastSeen) {
            aimX = this.lastSeenX;
            aimY = this.lastSeenY;
        } else {
            aimX = this.map.getAimX();
            aimY = this.map.getAimY();
        }
        // Adds the map's bounds offsets to the aim point to make a box. For example, aim (100,
        // 200) with left offset -10 and top offset -20 gives corner (90, 180).
        int aimLeft = aimX + this.map.getBoundsLeft();
        int aimTop = aimY + this.map.getBoundsTop();
        int aimRight = aimX + this.map.getBoundsRight();
        int aimBottom = aimY + this.map.getBoundsBottom();
        int x1 = getWorldX();
        int y1 = getWorldY();
        int x2 = getWorldX();
        int y2 = getWorldY();
        return !this.map.isLineBlocked(null, x1, y1, aimLeft, aimTop)
                && !this.map.isLineBlocked(null, x2, y1, aimRight, aimTop)
                && !this.map.isLineBlocked(null, x1, y2, aimLeft, aimBottom)
                && !this.map.isLineBlocked(null, x2, y2, aimRight, aimBottom);
    }

    /**
     * Checks run in this order: the map's state, the facing test, then distance and the line test.
     * Any failure returns false at once.
     */
    private boolean isTargetVisible() {
        int targetX = this.map.getTargetX();
        int targetY = this.map.getTargetY();
        // While the map reports state 4, no guard can see the target.
        if (this.map.getState() == 4) {
            return false;
        }
        int x = getWorldX();
        int y = getWorldY();
        // Only guards built with seesAheadOnly set need to face the target. The others see in
        // every direction.
        if (this.seesAheadOnly && GameController.getDirection(x, y, targetX, targetY) != this.direction) {
            return false;
        }
        int dx = targetX - x;
        int dy = targetY - y;
        // Squares are taken in long, so large offsets cannot overflow int. For example, dx 300 and
        // dy 400 give 250000, which is within a sightRange of 500 because the test is inclusive.
        long dist = (long) dx * dx + (long) dy * dy;
        if (this.aggressionLevel > 0) {
            if (dist > (long) sightRange * sightRange) {
                return false;
            }
            return !isPathBlocked();
        }
        // A guard with aggression 0 sees the target only inside the brain's range and isInRange,
        // so it notices only what it can attack.
        int range = this.brain.getRange();
        if (dist <= (long) range * range && this.brain.isInRange(targetX, targetY)) {
            return !isPathBlocked();
        }
        return false;
    }

    /**
     * Moves at most pace units per second toward (dx, dy), snapping the facing to the larger
     * axis. For example, with (300, 400) at distance 500, pace 40 and dt 50, the velocity is (24,
     * 32) and the step is (1, 1). A zero vector, a guard standing on its point, makes no step.
     */
    private void steerToward(int dx, int dy, int dt, int pace) {
        int dist = Geometry.length(dx, dy);
        if (dist == 0) {
            return;
        }
        // Scales the unit vector to pace and then to a step for dt. Integer division truncates
        // toward zero, so a small dt or a low pace can give a zero step and no movement.
        int mx = dx * pace / dist;
        int my = dy * pace / dist;
        int frameDx = mx * dt / 1000;
        int frameDy = my * dt / 1000;
        // Ties between the axes fall to the vertical branch, and a zero step on both axes leaves
        // the facing unchanged.
        if (Math.abs(frameDx) > Math.abs(frameDy)) {
            if (frameDx > 0) {
                setDirection(0, false);
            } else if (frameDx < 0) {
                setDirection(2, false);
            }
        } else if (frameDy > 0) {
            setDirection(1, false);
        } else if (frameDy < 0) {
            setDirection(3, false);
        }
        // The x move is tried before the y move, and each axis is moved on its own.
        if (frameDx > 0) {
            tryMoveRight(frameDx);
        } else if (frameDx < 0) {
            tryMoveLeft(-frameDx);
        }
        if (frameDy > 0) {
            tryMoveDown(frameDy);
        } else if (frameDy < 0) {
            tryMoveUp(-frameDy);
        }
    }

    // True when the new position lies on the other side of the target on either axis.
    private boolean passesTarget(int newX, int newY, int targetX, int targetY) {
        int dx1 = Math.abs(this.posX - targetX);
        int dx2 = Math.abs(newX - targetX);
        int dy1 = Math.abs(this.posY - targetY);
        int dy2 = Math.abs(newY - targetY);
        // Dividing an offset by its absolute value gives its sign, +1 or -1. A change of sign
        // means the step crossed the target. For example, posX 90, newX 110 and target 100 give -1
        // against 1, so the result is true. A zero offset on either side never counts as passing.
        return (dx1 != 0 && dx2 != 0 && (this.posX - targetX) / dx1 != (newX - targetX) / dx2)
                || (dy1 != 0 && dy2 != 0 && (this.posY - targetY) / dy1 != (newY - targetY) / dy2);
    }

    /**
     * Every branch reads and writes guardState, so the state seen here is the one from the
     * previous tick. A transition made now takes effect on the next tick.
     */
    public final void advance(int dt) {
        // Once onDeath set state 4, none of the AI below runs.
        if (this.state == 4) {
            super.advance(dt);
            return;
        }
        if (this.guardState == 0) {
            if (isTargetVisible()) {
                // Aggression 0 starts fighting at once, because it only sees targets within brain
                // range. Others start a chase with cooldown 0, so they alert at once.
                if (this.aggressionLevel == 0) {
                    this.guardState = 8;
                    tickBrain();
                } else {
                    this.guardState = 2;
                    this.cooldown = 0;
                    setRunning(true);
                }
                super.advance(dt);
                return;
            }
            if (this.patrolX == null) {
                super.advance(dt);
                return;
            }
            // Patrol steps use half walk speed. The code steps, saves the new position, and
            // restores the old one, so it can test the trial move before keeping it.
            int dx = this.patrolX[this.patrolIndex] - this.posX;
            int dy = this.patrolY[this.patrolIndex] - this.posY;
            int startX = this.posX;
            int startY = this.posY;
            steerToward(dx, dy, dt, getWalkSpeed() / 2);
            int mx = this.posX;
            int my = this.posY;
            this.posX = startX;
            this.posY = startY;
            // The trial move is kept only while the waypoint is more than 128 away on some axis
            // and the step does not overshoot. Otherwise the guard stays put this tick and the
            // index moves on. For example, dx 100 and dy 50 count as arrived.
            if ((Math.abs(dx) > 128 || Math.abs(dy) > 128)
                    && !passesTarget(mx, my, this.patrolX[this.patrolIndex], this.patrolY[this.patrolIndex])) {
                this.posX = mx;
                this.posY = my;
                super.advance(dt);
                return;
            }
            // A looping patrol wraps to 0. Otherwise the index bounces. For example, with 4
            // waypoints the index goes from 3 to 4, then becomes 2 with direction -1. Walking
            // back, -1 becomes min(1, length - 1), which is 1 for 4 waypoints and 0 for a single
            // one.
            if (this.patrolDirection > 0) {
                this.patrolIndex = (byte) (this.patrolIndex + 1);
                if (this.patrolIndex >= this.patrolX.length) {
                    if (this.loopPatrol) {
                        this.patrolIndex = 0;
                    } else {
                        this.patrolIndex = (byte) Math.max(0, this.patrolIndex - 2);
                        this.patrolDirection = -1;
                    }
                }
            } else {
                this.patrolIndex = (byte) (this.patrolIndex - 1);
                if (this.patrolIndex < 0) {
                    this.patrolIndex = (byte) Math.min(1, this.patrolX.length - 1);
                    this.patrolDirection = 1;
                }
            }
            super.advance(dt);
            return;
        }
        // State 1 walks the return route from state 7 at half speed. Route points use a tighter 64
        // arrival threshold. When the route is used up, the guard resumes patrolling from the same
        // patrolIndex.
        if (this.guardState == 1) {
            if (isTargetVisible()) {
                if (this.aggressionLevel == 0) {
                    this.guardState = 8;
                    tickBrain();
                } else {
                    this.guardState = 2;
                    this.cooldown = 0;
                    setRunning(true);
                }
                super.advance(dt);
                return;
            }
            // pathIndex stays below pathPoints.length here, because reaching the end changes the
            // state in the same tick.
            int dx = this.pathPoints[this.pathIndex][0] - this.posX;
            int dy = this.pathPoints[this.pathIndex][1] - this.posY;
            int startX = this.posX;
            int startY = this.posY;
            steerToward(dx, dy, dt, getWalkSpeed() / 2);
            int mx = this.posX;
            int my = this.posY;
            this.posX = startX;
            this.posY = startY;
            if ((Math.abs(dx) > 64 || Math.abs(dy) > 64)
                    && !passesTarget(mx, my, this.pathPoints[this.pathIndex][0], this.pathPoints[this.pathIndex][1])) {
                this.posX = mx;
                this.posY = my;
                super.advance(dt);
                return;
            }
            this.pathIndex = (short) (this.pathIndex + 1);
            if (this.pathIndex >= this.pathPoints.length) {
                this.guardState = 0;
                setRunning(false);
            }
            super.advance(dt);
            return;
        }
        if (this.guardState == 2) {
            // Only aggression 2 or more raises alerts. Chasing alerts pass the live aim point with
            // true, while states 4 and 5 pass the last seen spot with false.
            if (this.aggressionLevel >= 2) {
                this.cooldown -= dt;
                if (this.cooldown <= 0) {
                    this.map.alertGuards(this, this.map.getAimX(), this.map.getAimY(), true, alertRange);
                    this.cooldown = cooldownDuration;
                }
            }
            int targetX = this.map.getTargetX();
            int targetY = this.map.getTargetY();
            int worldX = getWorldX();
            int worldY = getWorldY();
            int dx = targetX - worldX;
            int dy = targetY - worldY;
            int dist = Geometry.length(dx, dy);
            // Losing the target, by distance or by a blocked line, sends the guard to state 4.
            // lastSeenX and lastSeenY keep the aim point stored on the previous seen tick.
            if (dist > sightRange || isPathBlocked()) {
                this.guardState = 4;
                setRunning(true);
                super.advance(dt);
                return;
            }
            // The spot stored is the map's aim point, not the target's world coordinates used in
            // the distance tests.
            this.lastSeenX = this.map.getAimX();
            this.lastSeenY = this.map.getAimY();
            if (dist <= this.brain.getRange() && this.brain.isInRange(targetX, targetY)) {
                this.guardState = 8;
                // While the map is in state 4, the guard still switches to state 8 but does not
                // tick the brain.
                if (this.map.getState() != 4) {
                    tickBrain();
                }
                super.advance(dt);
                return;
            }
            // If isWayClear is false, the guard switches to a route. If no route exists, it
            // gives up and waits for alertDelay.
            if (!isWayClear(false)) {
                if (findPath(this.map.getAimX(), this.map.getAimY())) {
                    this.guardState = 3;
                } else {
                    this.guardState = 7;
                    this.waitCounter = alertDelay;
                    release();
                }
            } else {
                // Steers directly at the target at getWalkSpeed() units per second. This is the
                // same as steerToward with full pace, but it reuses dist from above.
                int sx = dx * getWalkSpeed() / dist;
                int sy = dy * getWalkSpeed() / dist;
                int frameDx = sx * dt / 1000;
                int frameDy = sy * dt / 1000;
                if (Math.abs(frameDx) > Math.abs(frameDy)) {
                    if (frameDx > 0) {
                        setDirection(0, false);
                    } else if (frameDx < 0) {
                        setDirection(2, false);
                    }
                } else if (frameDy > 0) {
                    setDirection(1, false);
                } else if (frameDy < 0) {
                    setDirection(3, false);
                }
                if (frameDx > 0) {
                    tryMoveRight(frameDx);
                } else if (frameDx < 0) {
                    tryMoveLeft(-frameDx);
                }
                if (frameDy > 0) {
                    tryMoveDown(frameDy);
                } else if (frameDy < 0) {
                    tryMoveUp(-frameDy);
                }
            }
            super.advance(dt);
            return;
        }
        // State 3 keeps raising alerts and tests sight every tick. followTarget records whether
        // the target was seen this tick, which decides what happens at the route's end.
        if (this.guardState == 3) {
            if (this.aggressionLevel >= 2) {
                this.cooldown -= dt;
                if (this.cooldown <= 0) {
                    this.map.alertGuards(this, this.map.getAimX(), this.map.getAimY(), true, alertRange);
                    this.cooldown = cooldownDuration;
                }
            }
            int targetX = this.map.getTargetX();
            int targetY = this.map.getTargetY();
            int dx = targetX - getWorldX();
            int dy = targetY - getWorldY();
            int dist = Geometry.length(dx, dy);
            boolean followTarget = false;
            if (dist <= sightRange && !isPathBlocked()) {
                this.lastSeenX = this.map.getAimX();
                this.lastSeenY = this.map.getAimY();
                followTarget = true;
            }
            // This range check runs even when the line to the target is blocked. It is the same
            // test state 2 uses to enter combat.
            if (dist <= this.brain.getRange() && this.brain.isInRange(targetX, targetY)) {
                this.guardState = 8;
                if (this.map.getState() != 4) {
                    tickBrain();
                }
                super.advance(dt);
                return;
            }
            // When isWayClear holds, the guard goes back to steering straight at the target.
            if (isWayClear(false)) {
                this.guardState = 2;
                super.advance(dt);
                return;
            }
            // Route points are walked at full walk speed, with the 64 arrival threshold and the
            // overshoot test used in states 1, 5 and 6.
            int dxToTarget = this.pathPoints[this.pathIndex][0] - this.posX;
            int dyToTarget = this.pathPoints[this.pathIndex][1] - this.posY;
            int startX = this.posX;
            int startY = this.posY;
            steerToward(dxToTarget, dyToTarget, dt, getWalkSpeed());
            int mx = this.posX;
            int my = this.posY;
            this.posX = startX;
            this.posY = startY;
            if ((Math.abs(dxToTarget) > 64 || Math.abs(dyToTarget) > 64)
                    && !passesTarget(mx, my, this.pathPoints[this.pathIndex][0], this.pathPoints[this.pathIndex][1])) {
                this.posX = mx;
                this.posY = my;
                super.advance(dt);
                return;
            }
            // At the route's end, a target seen this tick triggers a new route to the current aim
            // point, or a wait if none is found. An unseen target sends the guard to state 4.
            this.pathIndex = (short) (this.pathIndex + 1);
            if (this.pathIndex >= this.pathPoints.length) {
                if (followTarget) {
                    if (findPath(this.map.getAimX(), this.map.getAimY())) {
                        super.advance(dt);
                    } else {
                        this.guardState = 7;
                        this.waitCounter = alertDelay;
                        release();
                        super.advance(dt);
                    }
                } else {
                    this.guardState = 4;
                    setRunning(true);
                    super.advance(dt);
                }
            } else {
                super.advance(dt);
            }
            return;
        }
        // State 4 searches for the target. Seeing it again switches back the same way as in state
        // 0.
        if (this.guardState == 4) {
            if (isTargetVisible()) {
                if (this.aggressionLevel == 0) {
                    this.guardState = 8;
                    tickBrain();
                } else {
                    this.guardState = 2;
                    this.cooldown = 0;
                    setRunning(true);
                }
                super.advance(dt);
                return;
            }
            if (this.aggressionLevel >= 2) {
                this.cooldown -= dt;
                if (this.cooldown <= 0) {
                    this.map.alertGuards(this, this.lastSeenX, this.lastSeenY, false, alertRange);
                    this.cooldown = cooldownDuration;
                }
            }
            // When isWayClear holds, the guard walks straight at the last seen spot and starts
            // waiting once it arrives within 128 or would overshoot. Otherwise it plans a route
            // there.
            if (isWayClear(true)) {
                int dx = this.lastSeenX - this.posX;
                int dy = this.lastSeenY - this.posY;
                int startX = this.posX;
                int startY = this.posY;
                steerToward(dx, dy, dt, getWalkSpeed());
                int mx = this.posX;
                int my = this.posY;
                this.posX = startX;
                this.posY = startY;
                // Uses the wider 128 arrival threshold, as the patrol does.
                if ((Math.abs(dx) > 128 || Math.abs(dy) > 128) && !passesTarget(mx, my, this.lastSeenX, this.lastSeenY)) {
                    this.posX = mx;
                    this.posY = my;
                    super.advance(dt);
                    return;
                }
                this.guardState = 7;
                this.waitCounter = alertDelay;
                release();
                super.advance(dt);
                return;
            }
            // A blocked straight line triggers route planning to the last seen spot. If no route
            // is found, the guard waits.
            if (findPath(this.lastSeenX, this.lastSeenY)) {
                this.guardState = 5;
            } else {
                this.guardState = 7;
                this.waitCounter = alertDelay;
                release();
            }
            super.advance(dt);
            return;
        }
        // State 5 walks a route to the last seen spot and returns to state 4 once the straight
        // line is clear.
        if (this.guardState == 5) {
            if (isTargetVisible()) {
                if (this.aggressionLevel == 0) {
                    this.guardState = 8;
                    tickBrain();
                } else {
                    this.guardState = 2;
                    this.cooldown = 0;
                    setRunning(true);
                }
                super.advance(dt);
                return;
            }
            if (this.aggressionLevel >= 2) {
                this.cooldown -= dt;
                if (this.cooldown <= 0) {
                    this.map.alertGuards(this, this.lastSeenX, this.lastSeenY, false, alertRange);
                    this.cooldown = cooldownDuration;
                }
            }
            if (isWayClear(true)) {
                this.guardState = 4;
                super.advance(dt);
                return;
            }
            int dx = this.pathPoints[this.pathIndex][0] - this.posX;
            int dy = this.pathPoints[this.pathIndex][1] - this.posY;
            int startX = this.posX;
            int startY = this.posY;
            steerToward(dx, dy, dt, getWalkSpeed());
            int mx = this.posX;
            int my = this.posY;
            this.posX = startX;
            this.posY = startY;
            if ((Math.abs(dx) > 64 || Math.abs(dy) > 64)
                    && !passesTarget(mx, my, this.pathPoints[this.pathIndex][0], this.pathPoints[this.pathIndex][1])) {
                this.posX = mx;
                this.posY = my;
                super.advance(dt);
                return;
            }
            // Reaching the end of the route means the spot was searched, so the guard waits.
            this.pathIndex = (short) (this.pathIndex + 1);
            if (this.pathIndex >= this.pathPoints.length) {
                this.guardState = 7;
                this.waitCounter = alertDelay;
                release();
            }
            super.advance(dt);
            return;
        }
        // Only issueMoveCommand enters state 6, and it requires aggression 2 or more. Seeing the
        // target therefore always starts a chase and drops the command.
        if (this.guardState == 6) {
            if (isTargetVisible()) {
                this.forceMove = false;
                this.guardState = 2;
                this.cooldown = 0;
                setRunning(true);
                super.advance(dt);
                return;
            }
            // A missing route sends the guard straight back to patrol. This branch returns without
            // calling the superclass advance for this tick.
            if (this.pathPoints == null) {
                this.forceMove = false;
                this.guardState = 0;
                setRunning(false);
                return;
            }
            int dx = this.pathPoints[this.pathIndex][0] - this.posX;
            int dy = this.pathPoints[this.pathIndex][1] - this.posY;
            int startX = this.posX;
            int startY = this.posY;
            steerToward(dx, dy, dt, getWalkSpeed());
            int mx = this.posX;
            int my = this.posY;
            this.posX = startX;
            this.posY = startY;
            if ((Math.abs(dx) > 64 || Math.abs(dy) > 64)
                    && !passesTarget(mx, my, this.pathPoints[this.pathIndex][0], this.pathPoints[this.pathIndex][1])) {
                this.posX = mx;
                this.posY = my;
                super.advance(dt);
                return;
            }
            this.pathIndex = (short) (this.pathIndex + 1);
            if (this.pathIndex >= this.pathPoints.length) {
                this.forceMove = false;
                this.guardState = 7;
                this.waitCounter = alertDelay;
                release();
            }
            super.advance(dt);
            return;
        }
        // Waiting ends when the target is seen or when waitCounter has run out. A guard without
        // waypoints waits until it sees the target.
        if (this.guardState == 7) {
            if (isTargetVisible()) {
                if (this.aggressionLevel == 0) {
                    this.guardState = 8;
                    tickBrain();
                } else {
                    this.guardState = 2;
                    this.cooldown = 0;
                    setRunning(true);
                }
            } else {
                // If findPath fails once the counter has run out, the search is retried on every
                // later tick.
                this.waitCounter -= dt;
                if (this.waitCounter <= 0 && this.patrolX != null && findPath(this.patrolX[this.patrolIndex],
                                                                              this.patrolY[this.patrolIndex])) {
                    this.guardState = 1;
                    setRunning(false);
                }
            }
            super.advance(dt);
            return;
        }
        if (this.guardState == 8) {
            // Alerts continue while fighting at aggression 2 or more, using the live aim point.
            if (this.aggressionLevel >= 2) {
                this.cooldown -= dt;
                if (this.cooldown <= 0) {
                    this.map.alertGuards(this, this.map.getAimX(), this.map.getAimY(), true, alertRange);
                    this.cooldown = cooldownDuration;
                }
            }
            // Skips all combat logic while the guard cannot act and the brain is not active.
            if (!canAct() && !this.brain.isActive()) {
                super.advance(dt);
                return;
            }
            int targetX = this.map.getTargetX();
            int targetY = this.map.getTargetY();
            int worldX = getWorldX();
            int worldY = getWorldY();
            int dx = targetX - worldX;
            int dy = targetY - worldY;
            // Here the squared distance is kept in int, unlike the long values in isTargetVisible.
            int dist = dx * dx + dy * dy;
            // Turns toward the target before any range test. This lets tickBrain's facing check
            // pass in the usual case, and ties again fall to the vertical branch.
            if (Math.abs(dx) > Math.abs(dy)) {
                if (dx > 0) {
                    setDirection(0, false);
                } else if (dx < 0) {
                    setDirection(2, false);
                }
            } else if (dy > 0) {
                setDirection(1, false);
            } else if (dy < 0) {
                setDirection(3, false);
            }
            int range = this.brain.getRange();
            boolean blocked = isPathBlocked();
            // The target stays in combat only if it is within brain range, passes isInRange and is
            // not blocked. The last seen spot is refreshed on each such tick.
            if (dist <= range * range && this.brain.isInRange(targetX, targetY) && !blocked) {
                this.lastSeenX = this.map.getAimX();
                this.lastSeenY = this.map.getAimY();
                if (this.map.getState() != 4) {
                    tickBrain();
                } else {
                    stopBrain();
                }
            } else if (dist <= sightRange * sightRange && !blocked) {
                if (this.aggressionLevel == 0) {
                    this.guardState = 7;
                    this.waitCounter = alertDelay;
                    stopBrain();
                    release();
                } else {
                    this.lastSeenX = this.map.getAimX();
                    this.lastSeenY = this.map.getAimY();
                    this.guardState = 2;
                    this.cooldown = 0;
                    stopBrain();
                    setRunning(true);
                }
            } else if (this.aggressionLevel == 0) {
                this.guardState = 7;
                this.waitCounter = alertDelay;
                stopBrain();
                release();
            } else {
                this.guardState = 4;
                stopBrain();
                setRunning(true);
            }
            super.advance(dt);
        }
    }

    public final void drawSprite(Graphics g, Camera camera) {
        // Only delegates to the superclass. The overlays are drawn separately by paintOverlay.
        super.drawSprite(g, camera);
    }

    public final void paintOverlay(Graphics g, Camera camera) {
        int side;
        int frame;
        int screenX;
        int screenY;
        // The health bar and marker are drawn only while health is above 0. The reload gauge below
        // has its own test.
        if (getHealth() > 0) {
            side = getSideIndex();
            int baseState = this.state;
            if (baseState < 0) {
                baseState = -baseState;
            }
            // A negative base state is mirrored to its absolute value before the frame offset is
            // added, so both signs pick the same frame row.
            frame = baseState + getFrameIndex();
            // World to screen: the offset from the camera is scaled by SCALE/1024, with +512
            // rounding to nearest, then shifted to the screen centre. For example, offset 100 with
            // SCALE 1024 lands 100 pixels right of centre.
            screenX = ((this.posX - camera.getX()) * SceneLayer.SCALE + 512 >> 10)
                    + GameScreen.getScreenWidth() / 2;
            screenY = ((this.posY - camera.getY()) * SceneLayer.SCALE + 512 >> 10)
                    + GameScreen.getScreenHeight() / 2;
            // The bar's width is SCALE/13, never less than 2 pixels. For example, SCALE 1024 gives
            // 78.
            int barWidth = SceneLayer.SCALE / 13;
            if (barWidth < 2) {
                barWidth = 2;
            }
            int barHeight = SceneLayer.SCALE / 2;
            // Places the bar just left of the current frame's left edge.
            int barX = screenX - frames[side].getFrameWidth(frame, 0) / 2 - barWidth;
            // The red fill is the share of getHealth() out of baseHealth. For example, a bar height
            // of 40 with remaining 30 of baseHealth 120 gives 10 filled pixels.
            int filled = barHeight * getHealth() / this.baseHealth;
            // A yellow full-height background goes under a red fill that rises from the bar's
            // bottom edge. A black outline is drawn last, over both.
            g.setColor(16776960);
            g.fillRect(barX, screenY - barHeight, barWidth, barHeight);
            g.setColor(16711680);
            g.fillRect(barX, screenY - filled, barWidth, filled);
            g.setColor(0);
            g.drawRect(barX, screenY - barHeight, barWidth, barHeight);
            // A positive variant selects frame 30 + variant - 1 from the default sheet as a marker
            // above the current frame.
            if (this.variant > 0) {
                int currentFrame = getCurrentFrame(side, frame);
                int offsetX = ((getFrameX(side, frame, currentFrame) - camera.getX()) * SceneLayer.SCALE + 512 >> 10)
                        + GameScreen.getScreenWidth() / 2;
                int offsetY = ((getFrameY(side, frame, currentFrame) - camera.getY()) * SceneLayer.SCALE + 512 >> 10)
                        + GameScreen.getScreenHeight() / 2;
                int markerX = offsetX + getWidth() / 2;
                int markerY = offsetY - getHeight() / 2;
                defaultFrames.drawFrameClipped(g, 30 + this.variant - 1, 0, markerX, markerY, 0);
            }
        }
        // The reload gauge needs a live guard with a brain that is reloading.
        if (isAlive() && this.brain != null && this.brain.isReloading()) {
            side = getSideIndex();
            int baseState = this.state;
            if (baseState < 0) {
                baseState = -baseState;
            }
            frame = baseState + getFrameIndex();
            int frameWidth = frames[side].getFrameWidth(frame, 0);
            int frameHeight = defaultFrames.getFrameHeight(12, 0);
            // Share of reload, scaled to the gauge height. For example, reload 5 of reload time 10
            // with height 20 gives an offset of 10.
            int barOffset = this.brain.getReload() * frameHeight / this.brain.getReloadTime();
            screenX = ((this.posX - camera.getX()) * SceneLayer.SCALE + 512 >> 10)
                    + GameScreen.getScreenWidth() / 2;
            screenY = ((this.posY - camera.getY()) * SceneLayer.SCALE + 512 >> 10)
                    + GameScreen.getScreenHeight() / 2;
            int barX = screenX + frameWidth / 2;
            int barY = screenY - frameHeight;
            // Frame 13 is drawn in full. Frame 12 is then clipped so that it shows only from
            // barOffset downward, covering the lower part of frame 13.
            defaultFrames.drawFrameClipped(g, 13, 0, barX, barY, 0);
            g.setClip(0, barY + barOffset, GameScreen.getScreenWidth(), frameHeight);
            defaultFrames.drawFrameClipped(g, 12, 0, barX, barY, 0);
            // Restores a full-screen clip so later drawing is not cut off.
            g.setClip(0, 0, GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
        }
    }
}
