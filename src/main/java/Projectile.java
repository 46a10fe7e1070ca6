import javax.microedition.lcdui.Graphics;

/**
 * A shot. With speed 0 it is an instant hit at (x,y), resolved by launch. Otherwise it flies at
 * (velX,velY) per second, whose length is speed, until it has covered range; it stops at map
 * walls unless collide is false, and it hits the first entity of the other side on its way. Either
 * end calls the weapon's hit hooks. z is the height of the shot above the ground line. The extra
 * argument is not used.
 */
public class Projectile {
    private GameController controller;
    private Actor weapon;
    private Entity owner;
    private int x;
    private int y;
    private int z;
    private int startX;
    private int startY;
    private int velX;
    private int velY;
    private int speed;
    private int range;
    private boolean collide;
    private int age;
    private int travelled;
    /**
     * Scratch buffers shared by every shot; their contents hold only during one update call.
     */
    private static int[] bodyHit = new int[2];
    private static int[] footHit = new int[2];
    private static int[] stopPoint = new int[2];

    public Projectile(GameController controller, Actor weapon, Entity owner, int x, int y, int z,
            int velX, int velY, int speed, int range, boolean collide, int extra) {
        this.controller = controller;
        this.weapon = weapon;
        this.owner = owner;
        this.x = x;
        this.y = y;
        this.z = z;
        this.startX = x;
        this.startY = y;
        this.velX = velX;
        this.velY = velY;
        this.speed = speed;
        this.range = range;
        this.collide = collide;
    }

    /**
     * Resolves an instant shot of the weapon: the entity of the other side at the shot's point is
     * hit, else the ground.
     */
    public static void launch(GameController controller, Actor weapon, Projectile shot) {
        // Set before the search, because isFoe reads the weapon's side.
        shot.weapon = weapon;
        // A zero-length segment makes findTarget test a single point.
        Entity target = shot.findTarget(shot.x, shot.y, shot.x, shot.y);
        if (target != null) {
            weapon.onHitEntity(target, shot);
        } else {
            weapon.onHitGround(shot);
        }
    }

    /**
     * Moves the shot by dt ms. False once it has hit something or used up its range.
     */
    public boolean update(int dt) {
        this.age += dt;
        int fromX = this.x;
        int fromY = this.y;
        // Position comes from total age, not summed steps, so rounding never accumulates. long
        // keeps speed * age from overflowing; speed 200 at age 1500 gives 300.
        this.travelled = (int) ((long) this.speed * this.age / 1000);
        // Clamped so the last step ends exactly at range.
        boolean spent = this.travelled >= this.range;
        if (spent) {
            this.travelled = this.range;
        }
        // Speed 0 would divide by zero. Such a shot stays put and is spent at once unless range is
        // positive.
        if (this.speed > 0) {
            // velX / speed is the direction. With velX 120, velY 160, speed 200 and travelled 100,
            // the shot moves by (60, 80).
            this.x = this.startX + (int) ((long) this.velX * this.travelled / this.speed);
            this.y = this.startY + (int) ((long) this.velY * this.travelled / this.speed);
        }
        boolean blocked = false;
        // The step is blocked only when both the body line and the line shifted down by z hit a
        // wall.
        if (this.collide && this.controller.isLineBlocked(bodyHit, fromX, fromY, this.x, this.y)
                && this.controller.isLineBlocked(footHit, fromX, fromY + this.z, this.x, this.y + this.z)) {
            Actor.traceShot(stopPoint, fromX, fromY, bodyHit[0], bodyHit[1], footHit[0], footHit[1],
                    this.z, GameController.getDirection(fromX, fromY, this.x, this.y));
            this.x = stopPoint[0];
            this.y = stopPoint[1];
            blocked = true;
        }
        // The search uses the step after wall clipping, so foes behind the wall are not hit.
        Entity target = findTarget(fromX, fromY, this.x, this.y);
        if (target != null) {
            // The impact point is placed on the step, next to the target.
            moveNear(fromX, fromY, target.getX(), target.getY());
            if (this.weapon != null) {
                this.weapon.onHitEntity(target, this);
            }
            // An entity hit wins over a ground hit, and the shot ends even without a weapon.
            return false;
        }
        if (blocked || spent) {
            if (this.weapon != null) {
                this.weapon.onHitGround(this);
            }
            return false;
        }
        return true;
    }

    /**
     * Puts the shot at the point of its last step nearest to (px,py).
     */
    private void moveNear(int fromX, int fromY, int px, int py) {
        long dx = this.x - fromX;
        long dy = this.y - fromY;
        long len = dx * dx + dy * dy;
        if (len == 0) {
            return;
        }
        // t is the projection in 1/1024 of the step, clamped to its ends. For a step (0,0) to
        // (100,0) and a target at (40,30), t = 409 and x = 39.
        long t = ((px - fromX) * dx + (py - fromY) * dy) * 1024 / len;
        if (t < 0) {
            t = 0;
        } else if (t > 1024) {
            t = 1024;
        }
        this.x = fromX + (int) (dx * t / 1024);
        this.y = fromY + (int) (dy * t / 1024);
    }

    /**
     * True for a living entity of the other side: an enemy shot hurts only the player, a player
     * shot everything else.
     */
    final boolean isFoe(Entity entity) {
        Entity player = this.controller.getPlayer();
        // Without a weapon, a shot is an enemy shot whenever its owner is not the player.
        boolean enemy = this.weapon != null ? this.weapon.enemySide : this.owner != player;
        if (entity == this.owner || !entity.isAlive()) {
            return false;
        }
        return enemy ? entity == player : entity != player;
    }

    /**
     * The foe touched by the segment that lies nearest to its start; a point for an instant shot.
     */
    private Entity findTarget(int x1, int y1, int x2, int y2) {
        Entity player = this.controller.getPlayer();
        Entity best = null;
        long bestDistance = Long.MAX_VALUE;
        int count = this.controller.getEntityCount();
        // The extra pass at i == count tests the player as well.
        for (int i = 0; i <= count; i++) {
            Entity entity = i < count ? this.controller.getEntity(i) : player;
            if (entity == null || !isFoe(entity)) {
                continue;
            }
            boolean touched = x1 == x2 && y1 == y2 ? entity.containsPoint(x1, y1)
                    : entity.intersectsSwept(x1, y1, x2, y2);
            if (touched) {
                // Among touched foes, the one nearest the segment start wins.
                long distance = entity.distanceSq(x1, y1);
                if (distance < bestDistance) {
                    best = entity;
                    bestDistance = distance;
                }
            }
        }
        return best;
    }

    public void paint(Graphics g, Camera camera) {
        if (this.weapon != null) {
            this.weapon.drawShot(g, camera, this);
            this.weapon.drawShotOverlay(g, camera, this);
        }
    }

    public final int getX() {
        return this.x;
    }

    public final int getY() {
        return this.y;
    }

    public final void setX(int x) {
        this.x = x;
    }

    public final void setY(int y) {
        this.y = y;
    }

    public final int getZ() {
        return this.z;
    }

    /**
     * Milliseconds since the shot was made.
     */
    public final int getAge() {
        return this.age;
    }

    /**
     * The distance covered so far.
     */
    public final int getTravelled() {
        return this.travelled;
    }

    public final int getLength() {
        return this.range;
    }

    public final int getVelX() {
        return this.velX;
    }

    public final int getVelY() {
        return this.velY;
    }

    public final Entity getOwner() {
        return this.owner;
    }
}
