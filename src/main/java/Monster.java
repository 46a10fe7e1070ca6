/*
 * Drives an enemy through a looping twelve-state cycle in which each of three attack kinds is
 * preceded by an idle phase that chases or wanders and a wind-up, and followed by a reversed
 * recovery animation: a rotating ring of four shots, straight or diagonal four-way volleys, and
 * strikes placed quadrant by quadrant. Two more states cover dying and dead. update is called with
 * elapsed milliseconds and advances timers, a proximity alarm that damages and pushes the target,
 * movement with wall clamping, and the current state. paint and paintHud read the same state,
 * timer and health to pick sprite frames and fill a health bar. The hit-effect settings and the
 * collision scratch arrays are static, so every instance shares them.
 */
import javax.microedition.lcdui.Graphics;

public final class Monster extends Geometry implements Entity {
    private GameController world;
    private SpriteSheet sprites;

    /**
     * Milliseconds spent in the current state; advanceState and the death path reset it, and
     * getFrame divides it by 100 to pick animation frames.
     */
    private int stateTimer;
    /**
     * Volleys or strike rounds fired so far in the current attack state; advanceState resets it,
     * and it selects straight versus diagonal volleys and the quadrant of each strike.
     */
    private int attackCount;
    /**
     * Counts down by deltaTime in attack states and is topped up by an interval after each firing;
     * advanceState does not reset it, so a leftover value carries into the next attack state.
     */
    private int fireCooldown;
    /**
     * States 0 to 11 form the loop stepped by advanceState; 12 is dying and 13 is dead, and
     * neither is left through advanceState.
     */
    private int state = 0;
    /**
     * Set while chasing or wandering in an idle state; idle states animate only while it is set
     * and otherwise hold frame 0.
     */
    private boolean aggro;
    /**
     * True while the alarm animation (sprite 26) plays; alarmTimer counts its milliseconds from
     * zero.
     */
    private boolean alarmed;
    private int alarmTimer;
    /**
     * Direction from directionOf: 0 for +y, 1 for -y, 2 for +x, 3 for -x; times 4 it selects a
     * group of four sprite rows.
     */
    private byte facing = 0;
    private int health;

    public Monster(GameController world, int x, int y, int maxHealth, int credits,
                   int ringDuration, int idleLimit, int fireInterval, int ringDamage,
                   int attackRange, int volleyInterval, int projectileLife,
                   int volleyDamage, int volleyRange, int volleyAnimation, int volleySpeed,
                   int strikeCount, int strikeRange, int strikeInterval,
                   int swarmDamage, int swarmRadius, int speed,
                   int left, int right, int top, int bottom,
                   int sightRange, int alarmDamage) {
        super(2, x, y);

        // Bounds arrive in pixels and are stored in world units, pixels times 1024 divided by
        // SceneLayer.SCALE; paint converts back the other way.
        this.boundsLeft = (left << 10) / SceneLayer.SCALE;
        this.boundsRight = (right << 10) / SceneLayer.SCALE;
        this.boundsTop = (top << 10) / SceneLayer.SCALE;
        this.boundsBottom = (bottom << 10) / SceneLayer.SCALE;

        this.world = world;
        this.sprites = AssetManager.getInstance().getMechSprites();
        this.world.setHudOwner(this);

        this.maxHealth = maxHealth;
        health = this.maxHealth;
        this.credits = credits;
        this.ringDuration = ringDuration;
        this.idleLimit = idleLimit;
        this.fireInterval = fireInterval;
        this.ringDamage = ringDamage;
        this.attackRange = attackRange;
        this.volleyInterval = volleyInterval;
        this.projectileLife = projectileLife;
        this.volleyRange = volleyRange;
        this.volleySpeed = volleySpeed;
        this.strikeCount = strikeCount;
        this.strikeRange = strikeRange;
        this.strikeInterval = strikeInterval;
        this.speed = speed;
        this.sightRange = sightRange;
        this.alarmDamage = alarmDamage;

        // These fields are static and rewritten by each constructor, so every monster uses the
        // hit-burst settings of the last one built.
        effectType = LevelData.data[0xa][7][0];
        effectSize = LevelData.data[0xa][7][1] * SceneLayer.SCALE >> 10;
        // Three LevelData entries are packed into one int, the first in the top byte, as the burst
        // colour.
        effectColor = LevelData.data[0xa][7][2] << 16 | LevelData.data[0xa][7][3] << 8 | LevelData.data[0xa][7][4];
        effectSpeed = LevelData.data[0xa][7][5];
        effectLife = LevelData.data[0xa][7][6];
        effectCount = LevelData.data[0xa][7][7];

        // Frame 0 of sprite 0 fixes the centre offset and the size used for hit tests, alarm reach
        // and strike distance, whichever sprite is drawn later.
        int idleFrame = 0 * 4 + 0;
        int offX = sprites.getFrameCenterX(idleFrame, 0);
        int offY = sprites.getFrameCenterY(idleFrame, 0);
        spriteOffsetX = (offX << 10) / SceneLayer.SCALE;
        spriteOffsetY = (offY << 10) / SceneLayer.SCALE;

        int frameW = sprites.getFrameWidth(idleFrame, 0);
        int frameH = sprites.getFrameHeight(idleFrame, 0);
        spriteWidth = (frameW << 10) / SceneLayer.SCALE;
        spriteHeight = (frameH << 10) / SceneLayer.SCALE;

        // One weapon object per attack kind, passed to the projectiles or strikes that attack
        // produces.
        ringWeapon = new PickupSprite(world, this, ringDamage);
        volleyWeapon = new ProjectileSprites(world, this, volleyDamage, volleyAnimation);
        swarmWeapon = new SwarmSprites(world, this, swarmDamage, swarmRadius);
    }

    /**
     * posX and posY are the anchor; the centre is that anchor moved by the idle frame's centre
     * offset.
     */
    public final int getCenterX() { return spriteOffsetX + posX; }
    public final int getCenterY() { return spriteOffsetY + posY; }
    public final boolean isTargetable() { return true; }
    public final boolean isVisible(Camera camera) { return true; }

    /**
     * Half-open box of the idle frame size around the centre: with spriteWidth 40 the x range runs
     * from centre minus 20 inclusive to centre plus 20 exclusive.
     */
    public final boolean containsPoint(int x, int y) {
        int left = spriteOffsetX + posX - spriteWidth / 2;
        int top = spriteOffsetY + posY - spriteHeight / 2;
        int right = spriteOffsetX + posX + spriteWidth / 2;
        int bottom = spriteOffsetY + posY + spriteHeight / 2;
        return x >= left && x < right && y >= top && y < bottom;
    }

    public final long distanceSq(int x, int y) { return super.distanceSq(x, y); }
    public final boolean isAlive() { return health > 0; }
    public final int getX() { return posX; }
    public final int getY() { return posY; }

    public final void takeDamage(int damage, Projectile source) {
        // Hits after death are ignored, so credits, the view change and the pause happen once.
        if (health <= 0) {
            return;
        }
        world.spawnBurst(-1, effectType, effectSize, effectColor,
                getCenterX(), getCenterY(), effectSpeed, effectLife, effectCount);

        health -= damage;
        if (health <= 0) {
            health = 0;
            // Health is clamped to zero first so the HUD bar never draws a negative fill.
            world.earnCredits(getCenterX(), getCenterY(), credits);
            // State 12 starts with the level paused; update moves to 13 and calls resumeLevel once
            // the death animation has run out.
            state = 0xc;
            stateTimer = 0;
            world.setViewMode(3);
            world.pauseLevel();
        }
    }

    private int getSpriteIndex() {
        // Rows are grouped by four per facing: facing 2 in state 1 gives sprite 10, in state 2
        // sprite 11.
        if (state == 0 || state == 4 || state == 8) return facing * 4 + 1;
        if (state == 1 || state == 5) return facing * 4 + 2;
        if (state == 9) return facing * 4 + 1;
        if (state == 2 || state == 6) return facing * 4 + 3;
        if (state == 10) return facing * 4 + 2;
        if (state == 3 || state == 7 || state == 0xb) return facing * 4 + 2;
        // Dying and dead both use sprite 25 regardless of facing.
        if (state == 0xc) return 0x19;
        if (state == 0xd) return 0x19;
        return 0;
    }

    private int getFrame() {
        // Frames advance every 100 ms of stateTimer; the index is not wrapped, and state 12 relies
        // on it passing the frame count.
        if (state == 0 || state == 4 || state == 8) {
            if (aggro) return stateTimer / 100;
            return 0;
        }
        if (state == 1 || state == 5 || state == 9) return stateTimer / 100;
        if (state == 3 || state == 7 || state == 0xb) {
            // Plays backwards: with 6 frames and stateTimer 250 the frame is 6 - 2 - 1 = 3, and
            // after 600 ms the value goes negative, which update uses to end states 3 and 7.
            return sprites.frames[2].length - stateTimer / 100 - 1;
        }
        if (state == 0xc) return stateTimer / 100;
        // Dead holds the last death frame.
        if (state == 0xd) return sprites.frames[25].length - 1;
        if (state == 2) {
            // The animation is stretched over the whole attack. ringDuration and volleyInterval
            // must be nonzero because they are divisors here.
            return stateTimer * sprites.frames[3].length / getAttackDuration();
        }
        if (state == 6) {
            // The volley attack spans two volley intervals, and this frame index grows four times
            // slower than in the ring attack.
            return stateTimer * sprites.frames[3].length / getAttackDuration() / 4;
        }
        if (state == 0xa) return 0;
        return 0;
    }

    /**
     * Zero outside attack states; strikes last four rounds, so with strikeCount 3 and
     * strikeInterval 200 the attack runs 3 * 200 << 2 = 2400 ms.
     */
    private int getAttackDuration() {
        if (state == 2) return ringDuration;
        if (state == 6) return volleyInterval << 1;
        if (state == 0xa) return strikeCount * strikeInterval << 2;
        return 0;
    }

    private void advanceState() {
        // Wraps 11 to 0, so states 12 and 13 are entered only from takeDamage and update.
        state++;
        if (state >= 0xc) state = 0;
        stateTimer = 0;
        attackCount = 0;
    }

    /**
     * Line of sight counts as blocked only when both lines to the target are blocked; one clear
     * line is enough.
     */
    private boolean isPathBlocked() {
        // The line-of-sight test only applies in states 0-6 and 11.
        boolean applies = state == 0xb || state == 0 || state == 1 || state == 2 ||
                state == 3 || state == 4 || state == 5 || state == 6;
        if (!applies) return false;

        int targetX = world.getTargetX();
        int targetY = world.getTargetY();
        int targetSize = world.getTargetSize();

        int x = getCenterX();
        int y = getCenterY();
        if (world.isLineBlocked(null, x, y, targetX, targetY) &&
                world.isLineBlocked(null, x, y - spriteOffsetY, targetX, targetY + targetSize)) {
            return true;
        }
        return false;
    }

    /**
     * With checkAttacking the range is the current attack's range, otherwise sightRange; in both
     * cases the target must also be in line of sight.
     */
    private boolean canReachTarget(boolean checkAttacking) {
        int px = world.getTargetX();
        int py = world.getTargetY();
        // World state 4 makes the target unreachable for every range.
        if (world.getState() == 4) return false;

        int dx = px - getCenterX();
        int dy = py - getCenterY();
        // Squared distances are kept in long so large coordinates cannot overflow before the range
        // check.
        long dist = (long)dx * dx + (long)dy * dy;

        int range;
        if (checkAttacking) {
            range = state == 2 ? attackRange : (state == 6 ? volleyRange : (state == 0xa ? strikeRange : 0));
        } else {
            range = sightRange;
        }
        if (dist > (long)range * range) return false;
        if (!isPathBlocked()) {
            return true;
        }
        return false;
    }

    private static byte directionOf(int dx, int dy) {
        // Ties go to the vertical axis: dx 5 and dy -5 return 1.
        if (Math.abs(dx) > Math.abs(dy)) {
            if (dx > 0) return 2;
            return 3;
        }
        if (dy > 0) return 0;
        return 1;
    }

    /**
     * The move methods return true when the step was clamped to a map edge or stopped by a
     * collision. hw and hh are half the width and height of the bounds box.
     */
    private boolean moveWest(int dist) {
        int hw = (boundsRight - boundsLeft) >> 1;
        int hh = (boundsBottom - boundsTop) >> 1;
        int left = posX - hw;
        int top = posY - hh;
        int bottom = posY + hh;
        int dest = left - dist;

        // Clamps so the box's left edge lands on x 0.
        if (dest < 0) {
            posX = hw;
            return true;
        }
        // Both the top and bottom edges are swept, so a wall touching either stops the move.
        if (world.isLineBlocked(collisionPoint, left, top, dest, top) ||
                world.isLineBlocked(collisionPoint, left, bottom, dest, bottom)) {
            // Places the left edge one pixel in world units plus one unit east of the hit point,
            // clear of the wall.
            posX = (collisionPoint[0] + (1024 / SceneLayer.SCALE) + 1) + hw;
            return true;
        }
        posX -= dist;
        return false;
    }

    private boolean moveEast(int dist) {
        int hw = (boundsRight - boundsLeft) >> 1;
        int hh = (boundsBottom - boundsTop) >> 1;
        int top = posY - hh;
        int left = posX + hw;
        int bottom = posY + hh;
        int dest = left + dist;

        if (dest >= world.getMapWidth()) {
            // Right edge lands on the last column, width - 1.
            posX = world.getMapWidth() - 1 - hw;
            return true;
        }
        if (world.isLineBlocked(collisionPoint, left, top, dest, top) ||
                world.isLineBlocked(collisionPoint, left, bottom, dest, bottom)) {
            // Mirrors moveWest but keeps only one unit of clearance west of the hit.
            posX = collisionPoint[0] - 1 - hw;
            return true;
        }
        posX += dist;
        return false;
    }

    private boolean moveNorth(int dist) {
        int hw = (boundsRight - boundsLeft) >> 1;
        int hh = (boundsBottom - boundsTop) >> 1;
        int left = posX - hw;
        int top = posY - hh;
        int right = posX + hw;
        int dest = top - dist;

        if (dest < 0) {
            // Clamps so the box's top edge lands on y 0.
            posY = hh;
            return true;
        }
        if (world.isLineBlocked(collisionPoint, left, top, left, dest) ||
                world.isLineBlocked(collisionPoint, right, top, right, dest)) {
            // Top edge ends one pixel plus one unit below the hit point, as in moveWest.
            posY = (collisionPoint[1] + (1024 / SceneLayer.SCALE) + 1) + hh;
            return true;
        }
        posY -= dist;
        return false;
    }

    private boolean moveSouth(int dist) {
        int hw = (boundsRight - boundsLeft) >> 1;
        int hh = (boundsBottom - boundsTop) >> 1;
        int left = posX - hw;
        int right = posX + hw;
        int bottom = posY + hh;
        int dest = bottom + dist;

        if (dest >= world.getMapHeight()) {
            posY = world.getMapHeight() - 1 - hh;
            return true;
        }
        if (world.isLineBlocked(collisionPoint, left, bottom, left, dest) ||
                world.isLineBlocked(collisionPoint, right, bottom, right, dest)) {
            // Bottom edge ends one unit above the hit point.
            posY = collisionPoint[1] - 1 - hh;
            return true;
        }
        posY += dist;
        return false;
    }

    /**
     * Moves toward the aim point one axis at a time, x then y, so each axis can be blocked or
     * clamped on its own.
     */
    private void steerTowardTarget(int deltaTime) {
        int playerX = world.getAimX();
        int playerY = world.getAimY();
        int dx = playerX - posX;
        int dy = playerY - posY;
        facing = directionOf(dx, dy);

        // Speed is per second: speed 120 with deltaTime 50 gives 6, cut to 4 when the target is 4
        // units away so the step does not overshoot.
        int dist = speed * deltaTime / 1000;
        if (dist > Math.abs(dx) && dist != 0) {
            dist = Math.abs(dx);
        }
        if (dx > 0) {
            moveEast(dist);
        } else if (dx < 0) {
            moveWest(dist);
        }

        dist = speed * deltaTime / 1000;
        if (dist > Math.abs(dy) && dist != 0) {
            dist = Math.abs(dy);
        }
        if (dy > 0) {
            moveSouth(dist);
        } else if (dy < 0) {
            moveNorth(dist);
        }
    }

    /**
     * Order matters: timers, then the alarm, then the dying check, then the per-state logic, with
     * most branches returning early so one state's logic runs per call.
     */
    public final void update(int deltaTime) {
        stateTimer += deltaTime;
        pathTimer += deltaTime;

        if (state != 0xc && state != 0xd) {
            if (alarmed) {
                alarmTimer += deltaTime;
                // The alarm lasts as long as its animation, one 100 ms frame each, and ends before
                // a frame index past the last is drawn.
                if (alarmTimer / 100 >= sprites.frames[26].length) {
                    alarmed = false;
                } else {
                    int targetX = world.getAimX();
                    int targetY = world.getAimY();
                    int dx = targetX - posX;
                    int dy = targetY - this.posY;
                    int dist = Math.max(1, Geometry.length(dx, dy));
                    int limit = sprites.getFrameWidth(26, sprites.frames[26].length - 1) << 10;
                    // Reach grows linearly with the animation up to the last frame's width in
                    // world units: with 5 frames, at alarmTimer 250 it is half that width, but
                    // never less than the larger sprite dimension.
                    limit = limit / SceneLayer.SCALE * alarmTimer / (sprites.frames[26].length * 100);
                    int maxDim = Math.max(spriteWidth, spriteHeight);
                    if (limit < maxDim) {
                        limit = maxDim;
                    }
                    if (dist < limit) {
                        // Unit direction scaled by 1024; none for a target on the spot.
                        int nx = (dx << 10) / dist;
                        int ny = (dy << 10) / dist;
                        // Damage and push repeat on every update while the aim point stays inside
                        // the reach.
                        world.getPlayer().takeDamage(alarmDamage, null);
                        world.movePlayer(nx, ny);
                    }
                }
            } else {
                int targetX = world.getAimX();
                int targetY = world.getAimY();
                int dx = targetX - posX;
                int dy = targetY - this.posY;
                long dist = (long)dx * dx + (long)dy * dy;
                // Triggers when the aim point comes within the height of frame 0 of sprite 0, in
                // world units, of the anchor.
                int size = sprites.getFrameHeight(0, 0);
                size = (size << 10) / SceneLayer.SCALE;
                if (dist < (long)size * size) {
                    alarmed = true;
                    alarmTimer = 0;
                }
            }
        }

        if (state == 0xc) {
            // Waits for the death animation to pass its last frame; no other logic runs while
            // dying.
            if (getFrame() >= sprites.frames[getSpriteIndex()].length) {
                state = 0xd;
                stateTimer = 0;
                world.resumeLevel();
            }
            return;
        }

        if (state == 0 || state == 4 || state == 8) {
            // With the target dead the monster stands still and stops animating.
            if (!world.getPlayer().isAlive()) {
                aggro = false;
                return;
            }
            // After idleLimit ms in an idle state, seeing the target moves on to the wind-up of
            // the next attack.
            if (stateTimer > idleLimit) {
                if (canReachTarget(false)) {
                    advanceState();
                    return;
                }
            }
            // Out of sight: follow a route to the aim point, or steer straight at it when no route
            // exists.
            if (!canReachTarget(false)) {
                aggro = true;
                int targetX = world.getAimX();
                int targetY = world.getAimY();
                if (!canReachTarget(false)) {
                    // Recompute the path periodically or once it is used up.
                    if (pathTimer > 2000 || path == null || pathIndex >= path.length) {
                        path = world.findRoute(posX, posY, targetX, targetY);
                        pathIndex = 0;
                        pathTimer = 0;
                    }
                    if (path != null && pathIndex < path.length) {
                        int dx = path[pathIndex][0] - posX;
                        int dy = path[pathIndex][1] - posY;
                        // A waypoint counts as reached within 64 units on both axes; that update
                        // spends no movement.
                        if (Math.abs(dx) <= 64 && Math.abs(dy) <= 64) {
                            pathIndex++;
                            return;
                        }
                        facing = directionOf(dx, dy);
                        // Waypoint steps change posX and posY directly, not through the move
                        // methods, using the same per-axis step clamp as steerTowardTarget.
                        int dist = speed * deltaTime / 1000;
                        if (dist > Math.abs(dx) && dist != 0) {
                            dist = Math.abs(dx);
                        }
                        int xdist = dist;
                        dist = speed * deltaTime / 1000;
                        if (dist > Math.abs(dy) && dist != 0) {
                            dist = Math.abs(dy);
                        }
                        int ydist = dist;
                        if (dx > 0) {
                            posX += xdist;
                        } else if (dx < 0) {
                            posX -= xdist;
                        }
                        if (dy > 0) {
                            posY += ydist;
                        } else if (dy < 0) {
                            posY -= ydist;
                        }
                    } else {
                        // Without a route and with line of sight blocked, the monster waits and
                        // its animation stops.
                        if (isPathBlocked()) {
                            aggro = false;
                        } else {
                            steerTowardTarget(deltaTime);
                        }
                    }
                } else {
                    steerTowardTarget(deltaTime);
                }
                return;
            }

            // In sight but still before idleLimit: wander in a random facing that is re-rolled
            // every 500 ms.
            aggro = true;
            idleChangeTimer -= deltaTime;
            if (idleChangeTimer <= 0) {
                idleChangeTimer = 500;
                facing = (byte)GameUtil.randomInt(0, 3);
            }
            if (facing == 3) {
                moveWest(speed * deltaTime / 1000);
            } else if (facing == 2) {
                moveEast(speed * deltaTime / 1000);
            } else if (facing == 1) {
                moveNorth(speed * deltaTime / 1000);
            } else if (facing == 0) {
                moveSouth(speed * deltaTime / 1000);
            }
            return;
        } else if (state == 1 || state == 5) {
            // Wind-up states 1 and 5 end when their animation passes the last frame.
            if (getFrame() >= sprites.frames[getSpriteIndex()].length) {
                advanceState();
                return;
            }
        } else if (state == 9) {
            // State 9 lasts only one update.
            advanceState();
            return;
        }

        if (state == 2 || state == 6 || state == 0xa) {
            // An attack ends when its duration runs out or the target leaves that attack's range
            // or sight.
            if (stateTimer >= getAttackDuration() || !canReachTarget(true)) {
                advanceState();
                return;
            }

            if (state == 2) {
                fireCooldown -= deltaTime;
                if (fireCooldown <= 0) {
                    fireCooldown += fireInterval;
                    // Four shots, 90 degrees apart, rotating over the attack.
                    for (int i = 0; i < 4; i++) {
                        // The ring makes one full turn over ringDuration ms. With ringDuration 2000
                        // at stateTimer 500, the shots point at 90, 180, 270 and 0 degrees.
                        int angle = stateTimer * 360 / ringDuration + i * 90;
                        // stateTimer is below ringDuration here, so the sum stays under 630 and
                        // one subtraction brings it into 0..359.
                        if (angle >= 360) angle -= 360;
                        int sinVal = Bits.sin(-angle);
                        // Bits.sin and Bits.cos are used as values scaled by 1024; at angle 0 bx
                        // is 0 and by is attackRange, so the shot sits at attackRange toward +y.
                        int bx = attackRange * sinVal / 1024;
                        int cosVal = Bits.cos(-angle);
                        int by = attackRange * cosVal / 1024;
                        Projectile p = new Projectile(world, null, this,
                                getCenterX() + bx, getCenterY() + by,
                                -spriteOffsetY, 0, 0, 0, 0, true, 0);
                        // bodyHitPoint, footHitPoint and shotEnd are static scratch arrays shared
                        // by all monsters. They must be read right after the call that fills them.
                        boolean bodyHit = world.isLineBlocked(bodyHitPoint, getCenterX(), getCenterY(), p.getX(), p.getY());
                        boolean footHit = world.isLineBlocked(footHitPoint, posX, posY, p.getX(), p.getY() + p.getZ());
                        // When the end point lies behind a wall on both lines, traceShot moves the
                        // shot to the wall hit.
                        if (bodyHit && footHit) {
                            Actor.traceShot(shotEnd, getCenterX(), getCenterY(),
                                    bodyHitPoint[0], bodyHitPoint[1], footHitPoint[0], footHitPoint[1],
                                    -spriteOffsetY,
                                    GameController.getDirection(posX, posY, p.getX(), p.getY()));
                            p.setX(shotEnd[0]);
                            p.setY(shotEnd[1]);
                        }
                        bodyHit = world.playerCollides(getCenterX(), getCenterY(), p.getX(), p.getY());
                        footHit = world.playerCollides(posX, posY, p.getX(), p.getY() + p.getZ());
                        // A target crossing both lines takes ringDamage at once; otherwise the
                        // shot goes to Projectile.launch with ringWeapon.
                        if (bodyHit && footHit) {
                            world.getPlayer().takeDamage(ringDamage, p);
                        } else {
                            Projectile.launch(world, ringWeapon, p);
                        }
                    }
                }
            } else if (state == 6) {
                fireCooldown -= deltaTime;
                if (fireCooldown <= 0) {
                    fireCooldown += volleyInterval;
                    // First volley goes straight, later volleys diagonally (724/1024 ~ sqrt(2)/2).
                    for (int i = 0; i < 4; i++) {
                        int ox = 0, oy = 0, rx = 0, ry = 0;
                        // The first volley of an attack fires along the axes from the offsets of
                        // sprites 17 to 20; later ones fire diagonally from sprites 21 to 24.
                        if (attackCount == 0) {
                            if (i == 3) {
                                ox = (sprites.getFrameOffsetX(17, 0) << 10) / SceneLayer.SCALE;
                                oy = (sprites.getFrameOffsetY(17, 0) << 10) / SceneLayer.SCALE;
                                rx = -volleySpeed;
                                ry = 0;
                            } else if (i == 2) {
                                ox = (sprites.getFrameOffsetX(19, 0) << 10) / SceneLayer.SCALE;
                                oy = (sprites.getFrameOffsetY(19, 0) << 10) / SceneLayer.SCALE;
                                rx = volleySpeed;
                                ry = 0;
                            } else if (i == 1) {
                                ox = (sprites.getFrameOffsetX(18, 0) << 10) / SceneLayer.SCALE;
                                oy = (sprites.getFrameOffsetY(18, 0) << 10) / SceneLayer.SCALE;
                                rx = 0;
                                ry = -volleySpeed;
                            } else if (i == 0) {
                                ox = (sprites.getFrameOffsetX(20, 0) << 10) / SceneLayer.SCALE;
                                oy = (sprites.getFrameOffsetY(20, 0) << 10) / SceneLayer.SCALE;
                                rx = 0;
                                ry = volleySpeed;
                            }
                        } else if (i == 0) {
                            ox = (sprites.getFrameOffsetX(21, 0) << 10) / SceneLayer.SCALE;
                            oy = (sprites.getFrameOffsetY(21, 0) << 10) / SceneLayer.SCALE;
                            // With volleySpeed 200 each diagonal component is 200 * 724 / 1024 =
                            // 141 in size, so the speed along the diagonal stays about 200.
                            rx = -volleySpeed * 724 / 1024;
                            ry = -volleySpeed * 724 / 1024;
                        } else if (i == 1) {
                            ox = (sprites.getFrameOffsetX(22, 0) << 10) / SceneLayer.SCALE;
                            oy = (sprites.getFrameOffsetY(22, 0) << 10) / SceneLayer.SCALE;
                            rx = -volleySpeed * 724 / 1024;
                            ry = volleySpeed * 724 / 1024;
                        } else if (i == 2) {
                            ox = (sprites.getFrameOffsetX(23, 0) << 10) / SceneLayer.SCALE;
                            oy = (sprites.getFrameOffsetY(23, 0) << 10) / SceneLayer.SCALE;
                            rx = volleySpeed * 724 / 1024;
                            ry = -volleySpeed * 724 / 1024;
                        } else if (i == 3) {
                            ox = (sprites.getFrameOffsetX(24, 0) << 10) / SceneLayer.SCALE;
                            oy = (sprites.getFrameOffsetY(24, 0) << 10) / SceneLayer.SCALE;
                            rx = volleySpeed * 724 / 1024;
                            ry = volleySpeed * 724 / 1024;
                        }
                        // Spawn points are offsets from the anchor, not the centre.
                        Projectile p = new Projectile(world, volleyWeapon, this,
                                getPosX() + ox, getPosY() + oy,
                                -spriteOffsetY, rx, ry, volleySpeed, volleyRange, true, projectileLife);
                        world.addProjectile(p);
                    }
                    attackCount++;
                }
            } else if (state == 0xa) {
                fireCooldown -= deltaTime;
                if (fireCooldown <= 0) {
                    // Each round waits a quarter of the attack duration, so up to four rounds fit,
                    // one per quadrant.
                    fireCooldown += strikeCount * strikeInterval;
                    // Each spawn lands in the next quadrant around the monster.
                    int dist = GameUtil.randomInt(Math.max(spriteWidth, spriteHeight), strikeRange);
                    // Round 2 picks an angle between 180 and 269; the distance starts at the
                    // larger sprite dimension so strikes do not land on the monster.
                    int angle = GameUtil.randomInt(0 + 90 * attackCount, 89 + 90 * attackCount);
                    int sinVal = Bits.sin(-angle);
                    int bx = dist * sinVal / 1024;
                    int cosVal = Bits.cos(-angle);
                    int by = dist * cosVal / 1024;
                    world.spawnStrikes(swarmWeapon, getCenterX() + bx, getCenterY() + by,
                            strikeRange, strikeInterval, strikeCount);
                    attackCount++;
                }
            }
            return;
        } else if (state != 3 && state != 7) {
            if (state == 0xb) {
                advanceState();
            }
            return;
        } else if (getFrame() < 0) {
            advanceState();
            return;
        }
    }

    public final void paint(Graphics g, Camera camera) {
        // World to screen: scale back to pixels, adding 512 to round to the nearest pixel, then
        // centre on the camera.
        int sx = ((posX - camera.getX()) * SceneLayer.SCALE + 512 >> 10);
        sx += GameScreen.getScreenWidth() / 2;
        int sy = ((posY - camera.getY()) * SceneLayer.SCALE + 512 >> 10);
        sy += GameScreen.getScreenHeight() / 2;
        sprites.drawFrameClipped(g, getSpriteIndex(), getFrame(), sx, sy, 1);
        // The alarm overlay is drawn at the monster's position using the same 100 ms frames.
        if (alarmed) {
            sprites.drawFrameClipped(g, 26, alarmTimer / 100, sx, sy, 1);
        }
    }

    public final void paintOverlay(Graphics g, Camera camera) {}

    /**
     * Example: screen width 240 and a 20-pixel frame 27 give a 200-pixel bar of height 10; with
     * frame height 16 the bar starts at y (16 - 10 + 1) / 2 = 3.
     */
    public final void paintHud(Graphics g) {
        int border = sprites.getFrameWidth(27, 0);
        int barHeight = sprites.getFrameHeight(27, 0);
        g.setColor(0);
        g.fillRect(0, 0, border, barHeight);
        sprites.drawFrameClipped(g, 27, 0, 0, 0, 0);
        int barWidth = GameScreen.getScreenWidth() - (border << 1);
        int barY = (barHeight - (barWidth + 10) / 20 + 1) / 2;
        // Rounded to the nearest pixel: health 37 of 100 on 200 pixels gives (7400 + 50) / 100 =
        // 74; maxHealth must be nonzero.
        int fillW = (health * barWidth + maxHealth / 2) / maxHealth;
        g.setColor(0xffff00);
        g.fillRect(border, barY, barWidth, (barWidth + 10) / 20);
        g.setColor(0xff0000);
        g.fillRect(border, barY, fillW, (barWidth + 10) / 20);
        g.setColor(0);
        g.drawRect(border, barY, barWidth, (barWidth + 10) / 20);
    }

    /**
     * Tuning values from the constructor: times are milliseconds measured against deltaTime,
     * ranges are world units compared with squared distances, and speed is world units per second.
     */
    private int credits;
    private int ringDuration;
    private int idleLimit;
    private int fireInterval;
    private int ringDamage;
    private int attackRange;
    private int volleyInterval;
    private int projectileLife;
    private int volleyRange;
    private int volleySpeed;
    private int strikeCount;
    private int strikeRange;
    private int strikeInterval;
    private int speed;
    private int sightRange;
    private int alarmDamage;

    /**
     * Shared by every instance and rewritten by each constructor.
     */
    private static int effectType;
    private static int effectSize;
    private static int effectColor;
    private static int effectSpeed;
    private static int effectLife;
    private static int effectCount;

    private int maxHealth;
    private int spriteOffsetX;
    private int spriteOffsetY;
    private int spriteWidth;
    private int spriteHeight;
    private PickupSprite ringWeapon;
    private ProjectileSprites volleyWeapon;
    private SwarmSprites swarmWeapon;

    /**
     * Waypoints from findRoute as {x, y} pairs in world units; pathIndex is the next one to reach,
     * and pathTimer triggers a new route after 2000 ms.
     */
    private int[][] path;
    private short pathIndex;
    private int pathTimer;
    /**
     * Counts down in idle wandering; at zero a new random facing is chosen and it resets to 500.
     */
    private int idleChangeTimer;

    /**
     * Static scratch arrays are shared by every instance, so each must be read before another
     * monster calls into the world.
     */
    private static int[] bodyHitPoint = new int[2];
    private static int[] footHitPoint = new int[2];
    private static int[] shotEnd = new int[2];
    /**
     * Filled by isLineBlocked in the move methods with the point where the sweep hit a wall.
     */
    private static int[] collisionPoint = new int[2];
}
