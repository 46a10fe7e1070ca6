import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public abstract class SpriteActor
extends Geometry
implements Entity {
    protected int state;
    protected byte kind;
    protected byte facing;
    protected byte direction;
    private byte savedDirection;
    protected int spriteHeight;
    private int radius;
    protected short progress;
    protected short speed;
    private boolean finished;
    private boolean fired;
    protected Actor brain;
    protected GameController map;
    protected SpriteSheet[] frames;
    protected int frameTick;
    private boolean queued;
    private boolean slow;
    private static int[] collisionPoint = new int[2];
    private int invulnerableTimer;
    protected SpriteSheet defaultFrames;
    private int centerX;
    private int centerY;

    /**
     * The stats come from table 3 indexed by kind*3 + facing when bl is set, and otherwise from
     * table 1 indexed by kind.
     */
    public SpriteActor(GameController gameController, SpriteSheet[] sheetArray, int n, int n2, int n3, int n4, boolean bl, int n5) {
        super(1, n2, n3);
        this.state = 0;
        this.direction = (byte)n4;
        this.savedDirection = (byte)n4;
        this.map = gameController;
        this.frames = sheetArray;
        this.kind = (byte)n;
        this.facing = (byte)n5;
        if (bl) {
            this.boundsLeft = LevelData.stats[3][0][n * 3 + n5];
            this.boundsTop = LevelData.stats[3][1][n * 3 + n5];
            this.boundsRight = LevelData.stats[3][2][n * 3 + n5];
            this.boundsBottom = LevelData.stats[3][3][n * 3 + n5];
            this.spriteHeight = LevelData.stats[3][4][n * 3 + n5];
        } else {
            this.boundsLeft = LevelData.stats[1][0][n];
            this.boundsTop = LevelData.stats[1][1][n];
            this.boundsRight = LevelData.stats[1][2][n];
            this.boundsBottom = LevelData.stats[1][3][n];
            this.spriteHeight = LevelData.stats[1][4][n];
        }
        this.computeRadius();
        // The brain is created after the bounds and radius are set, so it can read them.
        this.brain = this.map.createAi(this.kind, this, bl, n5);
        this.speed = bl ? (short)LevelData.stats[3][5][n * 3 + n5] : (short)LevelData.stats[1][5][n];
        this.progress = 0;
        if (this.frames != null) {
            this.computeCenter();
        }
        this.defaultFrames = AssetManager.getInstance().effectSprites;
    }

    /**
     * Runs only after a reversed (negative-state) animation has counted frameTick below zero. If a
     * release came in while it was playing, it plays state 2 next; otherwise it goes to state 1.
     */
    private void resetState() {
        if (this.frameTick < 0) {
            if (this.queued) {
                this.state = 2;
                this.queued = false;
                this.checkFrameEnd();
            } else {
                this.state = 1;
            }
            this.frameTick = 0;
            this.direction = this.savedDirection;
        }
    }

    private void checkFrameEnd() {
        int n = this.getSideIndex();
        // A negative state plays the same frame row as its positive value, only counted backwards.
        // This idiom repeats wherever a row is picked from the state.
        int n2 = this.state < 0 ? -this.state : this.state;
        int n3 = n2 + this.getFrameIndex();
        // An empty frame row ends the animation at once. Otherwise it ends when the elapsed frame
        // count reaches the row length. Either way the actor returns to state 0 and restores the
        // direction it had saved.
        if (this.frames != null && this.frames[n] != null && (this.frames[n].frames[n3].length == 0 || this.frameTick / this.getTicksPerFrame() >= this.frames[n].frames[n3].length)) {
            this.state = 0;
            this.frameTick = 0;
            this.direction = this.savedDirection;
        }
    }

    private void computeCenter() {
        int n = 0;
        int n2 = 0;
        for (int i = 0; i < 4; ++i) {
            int n3;
            int n4;
            // Maps loop index to sheet side: 0 and 2 use side 2, 1 uses side 1, and 3 uses side 0.
            // This is the same mapping getSideIndex uses for directions 0 through 3.
            int n5 = i == 3 ? 0 : (i == 1 ? 1 : 2);
            if (i == 2 || i == 0) {
                int n6 = this.kind * 7 << 1;
                n4 = n6;
                if (i == 2) {
                    n4 = n6 + 7;
                }
            } else {
                n4 = this.kind * 7;
            }
            // Directions whose frame row is empty add nothing, but the sum is still divided by 4.
            // So an actor with missing rows gets a center pulled toward zero.
            if ((n3 = this.frames[n5].frames[n4].length) <= 0) continue;
            int n7 = this.frames[n5].getFrameCenterX(n4, 0);
            int n8 = this.frames[n5].getFrameCenterY(n4, 0);
            // Sheet pixels are converted to world units: px << 10 / SCALE. For example, with SCALE
            // 1024, 12 px stays 12; with SCALE 2048, 12 px becomes 6.
            n += (n7 << 10) / SceneLayer.SCALE;
            n2 += (n8 << 10) / SceneLayer.SCALE;
        }
        this.centerX = n /= 4;
        this.centerY = n2 /= 4;
    }

    public final void setFrames(SpriteSheet[] sheetArray) {
        this.frames = sheetArray;
        this.computeCenter();
    }

    public final void resetBrain() {
        if (this.brain != null) {
            this.brain.reset();
        }
    }

    public final void clearFrames() {
        this.frames = null;
    }

    protected void resetAll() {
        this.state = 0;
        this.progress = 0;
        this.invulnerableTimer = 0;
        this.direction = 3;
        this.finished = false;
        if (this.brain != null) {
            this.brain.restart();
        }
        this.fired = false;
        this.frameTick = 0;
        this.queued = false;
        this.slow = false;
    }

    public final boolean isTargetable() {
        return true;
    }

    public final boolean isVisible(Camera camera) {
        int n = this.centerX + this.posX;
        int n2 = this.centerY + this.posY;
        // The visibility box is a fixed 512 units on each side of the averaged center, whatever
        // the sprite's size.
        int n3 = 512;
        return camera.isRectVisible(n - n3, n2 - n3, n + n3, n2 + n3);
    }

    protected final void computeRadius() {
        // 724/1024 is about 0.707, roughly 1/sqrt(2). For example, a height of 64 gives a radius
        // of 45.
        this.radius = this.spriteHeight * 724 >> 10;
    }

    /**
     * Only kind is written, and write errors are swallowed. load reads it back the same way.
     */
    public void save(DataOutputStream dataOutputStream) {
        try {
            dataOutputStream.writeByte(this.kind);
        }
        catch (Exception exception) {
        }
    }

    public void load(DataInputStream dataInputStream) {
        try {
            this.kind = dataInputStream.readByte();
        }
        catch (Exception exception) {
        }
    }

    public final int getKind() {
        return this.kind;
    }

    public final int getX() {
        int n = this.getSideIndex();
        int n2 = this.getFrameIndex();
        int n3 = this.frames[n].frames[n2].length > 0 ? (this.frames[n].getFrameCenterX(n2, 0) << 10) / SceneLayer.SCALE : 0;
        return n3 + this.posX;
    }

    public final int getY() {
        int n = this.getSideIndex();
        int n2 = this.getFrameIndex();
        int n3 = this.frames[n].frames[n2].length > 0 ? (this.frames[n].getFrameCenterY(n2, 0) << 10) / SceneLayer.SCALE : 0;
        return n3 + this.posY;
    }

    public final int getWorldX() {
        return this.centerX + this.posX;
    }

    public final int getWorldY() {
        return this.centerY + this.posY;
    }

    public final int getFrameX(int n, int n2, int n3) {
        int n4 = this.frames[n].frames[n2].length > 0 ? (this.frames[n].getFrameCenterX(n2, n3) << 10) / SceneLayer.SCALE : 0;
        return n4 + this.posX;
    }

    public final int getFrameY(int n, int n2, int n3) {
        int n4 = this.frames[n].frames[n2].length > 0 ? (this.frames[n].getFrameCenterY(n2, n3) << 10) / SceneLayer.SCALE : 0;
        return n4 + this.posY;
    }

    public final int getWidth() {
        int n = this.getSideIndex();
        int n2 = this.state < 0 ? -this.state : this.state;
        int n3 = n2 + this.getFrameIndex();
        int n4 = 0;
        if (this.frames[n].frames[n3].length > 0) {
            n4 = this.frames[n].getFrameWidth(n3, 0);
        }
        return n4;
    }

    public final int getHeight() {
        int n = this.getSideIndex();
        int n2 = this.state < 0 ? -this.state : this.state;
        int n3 = n2 + this.getFrameIndex();
        int n4 = 0;
        if (this.frames[n].frames[n3].length > 0) {
            n4 = this.frames[n].getFrameHeight(n3, 0);
        }
        return n4;
    }

    public final int getDirection2() {
        return this.posX;
    }

    public final int getBaseX() {
        return this.posY;
    }

    public final int getBaseY() {
        return this.posY;
    }

    public final boolean containsPoint(int n, int n2) {
        int n3 = this.getSideIndex();
        int n4 = this.state < 0 ? -this.state : this.state;
        int n5 = n4 + this.getFrameIndex();
        int n6 = this.getCurrentFrame(n3, n5);
        int n7 = this.getFrameX(n3, n5, n6);
        int n8 = this.getFrameY(n3, n5, n6);
        int n9 = this.frames[n3].frames[n5].length > 0 ? (this.frames[n3].getFrameWidth(n5, n6) << 10) / SceneLayer.SCALE : 0;
        int n10 = this.frames[n3].frames[n5].length > 0 ? (this.frames[n3].getFrameHeight(n5, n6) << 10) / SceneLayer.SCALE : 0;
        int n11 = n7 - n9 / 2;
        int n12 = n8 - n10 / 2;
        int n13 = n7 + n9 / 2;
        int n14 = n8 + n10 / 2;
        return n < n13 && n >= n11 && n2 < n14 && n2 >= n12;
    }

    public final int getRemaining() {
        return this.getMaxProgress() - (int)this.progress;
    }

    public final boolean isAlive() {
        return this.getRemaining() > 0;
    }

    public abstract int getUpdateInterval();

    public abstract int getMaxProgress();

    protected abstract void onProgress();

    protected abstract void onComplete();

    public void takeDamage(int n, Projectile projectile) {
        // While invulnerable, no progress builds up.
        if (this.invulnerableTimer > 0) {
            return;
        }
        // Only the time above getUpdateInterval counts, and never less than zero. Progress is a
        // short, so the sum is cast back to short.
        int n2 = n - this.getUpdateInterval();
        if (n2 < 0) {
            n2 = 0;
        }
        int n3 = this.getMaxProgress();
        // onComplete runs once, on the tick where the threshold is crossed, and onProgress runs
        // after it on that same tick.
        if (this.progress < n3) {
            this.progress = (short)(this.progress + n2);
            if (this.progress >= n3) {
                this.onComplete();
            }
            this.onProgress();
        }
    }

    public final void startAction() {
        if (this.state == 0) {
            this.state = 6;
            this.frameTick = 0;
            this.fired = false;
        }
    }

    /**
     * Returns true whenever there was any progress to spend, even if n is more than the progress
     * left. Progress is clamped at 0.
     */
    public final boolean consume(int n) {
        if (this.progress > 0) {
            this.progress = (short)(this.progress - n);
            if (this.progress < 0) {
                this.progress = 0;
            }
            return true;
        }
        return false;
    }

    public final void makeInvulnerable(int n) {
        // The argument is ignored, and every call adds a fixed 3000 ticks, so repeated calls stack
        // up.
        this.invulnerableTimer += 3000;
    }

    public abstract Inventory getShape();

    public final int getTargetX() {
        return this.brain != null ? this.brain.getTargetX() : 0;
    }

    public final int getTargetY() {
        return this.brain != null ? this.brain.getTargetY() : 0;
    }

    public final int getDirection() {
        return this.direction;
    }

    public final int getLeftOffset() {
        int n = this.getSideIndex();
        // Row offset 5 within the kind's block is used as the reference frame for these offsets.
        int n2 = 5 + this.getFrameIndex();
        return (this.frames[n].getFrameCenterX(n2, 0) - this.frames[n].getFrameWidth(n2, 0) / 2 << 10) / SceneLayer.SCALE;
    }

    public final int getTopOffset() {
        if (this.direction == 2 || this.direction == 0) {
            return 0;
        }
        int n = this.getSideIndex();
        int n2 = 5 + this.getFrameIndex();
        return (this.frames[n].getFrameCenterY(n2, 0) - this.frames[n].getFrameHeight(n2, 0) / 2 - this.getBaseOffsetY() << 10) / SceneLayer.SCALE;
    }

    private int getBaseOffsetY() {
        int n = 5 + this.getFrameIndex();
        return this.frames[2].getFrameCenterY(n, 0) - this.frames[2].getFrameHeight(n, 0) / 2;
    }

    public final int getAbsOffset() {
        return this.direction == 2 || this.direction == 0 ? Math.abs(this.getLeftOffset()) : Math.abs(this.getTopOffset());
    }

    public final int getScaledOffset() {
        return (this.getBaseOffsetY() << 10) / SceneLayer.SCALE;
    }

    public final int getNegCenterY() {
        return -this.centerY;
    }

    public final int getNegScaledOffset() {
        return -this.getScaledOffset();
    }

    public final long distanceSq(int n, int n2) {
        return super.distanceSq(n, n2);
    }

    public final boolean intersectsSwept(int n, int n2, int n3, int n4) {
        int n5 = this.getX();
        int n6 = this.getY();
        int n7 = this.getSideIndex();
        int n8 = this.getFrameIndex();
        int n9 = this.frames[n7].frames[n8].length > 0 ? (this.frames[n7].getFrameWidth(n8, 0) << 10) / SceneLayer.SCALE : 0;
        int n10 = this.getSideIndex();
        int n11 = this.getFrameIndex();
        int n12 = this.frames[n10].frames[n11].length > 0 ? (this.frames[n10].getFrameHeight(n11, 0) << 10) / SceneLayer.SCALE : 0;
        int n13 = n5 - n9 / 2;
        int n14 = n6 - n12 / 2;
        int n15 = n5 + n9 / 2;
        int n16 = n6 + n12 / 2;
        // If either end of the segment lies inside the current frame's box, it is a hit, so the
        // edge tests below only handle segments that pass through the box.
        if (Geometry.pointInRect(n, n2, n13, n14, n15, n16)) {
            return true;
        }
        if (Geometry.pointInRect(n3, n4, n13, n14, n15, n16)) {
            return true;
        }
        // move the origin to the top-left corner and test the top and left edges
        int n17 = -n13;
        int n18 = -n14;
        int n19 = n13 + n17;
        int n20 = n14 + n18;
        int n21 = n15 + n17;
        int n22 = n16 + n18;
        int n23 = n + n17;
        int n24 = n2 + n18;
        int n25 = n3 + n17;
        int n26 = n4 + n18;
        // Works on the segment from (n23,n24) to (n25,n26) in the shifted frame: a sign change in
        // y means it crosses the line y == 0, and the crossing x is found by linear interpolation.
        if (n26 < 0 && n24 > 0 || n26 > 0 && n24 < 0) {
            // Worked example: endpoints (-10,-20) and (30,20) give x = 20*40/40 - 10 = 10. The
            // guard above keeps the divisor nonzero.
            int n27 = -n24 * (n25 - n23) / (n26 - n24) + n23;
            if (n27 >= n19 && n27 < n21) {
                return true;
            }
        }
        // Same test against the line x == 0, solving for the crossing y.
        if (n25 < 0 && n23 > 0 || n25 > 0 && n23 < 0) {
            int n28 = -n23 * (n26 - n24) / (n25 - n23) + n24;
            if (n28 >= n20 && n28 < n22) {
                return true;
            }
        }
        // move the origin to the bottom-right corner and test the bottom and right edges
        int n29 = -n21;
        int n30 = -n22;
        int n31 = n19 + n29;
        int n32 = n20 + n30;
        int n33 = n21 + n29;
        int n34 = n22 + n30;
        int n35 = n23 + n29;
        int n36 = n24 + n30;
        int n37 = n25 + n29;
        int n38 = n26 + n30;
        // Same crossing tests, now relative to the bottom-right corner. An endpoint lying exactly
        // on a line (value 0) does not count as a crossing.
        if (n38 < 0 && n36 > 0 || n38 > 0 && n36 < 0) {
            int n39 = -n36 * (n37 - n35) / (n38 - n36) + n35;
            if (n39 >= n31 && n39 < n33) {
                return true;
            }
        }
        if (n37 < 0 && n35 > 0 || n37 > 0 && n35 < 0) {
            int n40 = -n35 * (n38 - n36) / (n37 - n35) + n36;
            if (n40 >= n32 && n40 < n34) {
                return true;
            }
        }
        return false;
    }

    /**
     * While state 2 or -2 is playing, the new direction is only saved, and it is applied when the
     * animation ends, unless bl forces it now. This keeps the sheet row from changing
     * mid-animation.
     */
    public final void setDirection(int n, boolean bl) {
        if (this.state == 2 || this.state == -2) {
            this.savedDirection = (byte)n;
            if (bl) {
                this.direction = (byte)n;
            }
        } else {
            this.direction = (byte)n;
            this.savedDirection = (byte)n;
        }
    }

    public final int getSpriteHeight() {
        return this.spriteHeight;
    }

    public final int getState() {
        return this.state;
    }

    public final int getRadius() {
        return this.radius;
    }

    public final Actor getBrain() {
        return this.brain;
    }

    /**
     * In state 3 with an idle brain, the actor only acts again once the row's last tick is
     * reached.
     */
    public final boolean canAct() {
        if (this.state == 4) {
            return false;
        }
        if (this.brain == null) {
            return true;
        }
        if (this.brain.isIdle()) {
            if (this.state == 3) {
                int n = this.getSideIndex();
                int n2 = this.state < 0 ? -this.state : this.state;
                int n3 = n2 + this.getFrameIndex();
                return this.frameTick >= this.frames[n].frames[n3].length * this.getTicksPerFrame() - 1;
            }
            return true;
        }
        return false;
    }

    /**
     * From state 0, frameTick starts at the last tick of the row and counts down, so the state 2
     * animation plays in reverse. From state 2 it reverses in place, from its current tick.
     */
    public final void setRunning(boolean bl) {
        this.slow = bl;
        if (this.state == 0) {
            this.state = -2;
            int n = this.getSideIndex();
            int n2 = this.state < 0 ? -this.state : this.state;
            int n3 = n2 + this.getFrameIndex();
            this.frameTick = this.frames[n].frames[n3].length * this.getTicksPerFrame() - 1;
            this.resetState();
        } else if (this.state == 2) {
            this.state = -2;
            this.resetState();
        } else {
            this.state = 1;
            this.frameTick = 0;
        }
    }

    /**
     * A release during reverse playback (-2) is only queued, and resetState turns it into a
     * forward state 2 once the reverse finishes.
     */
    public final void release() {
        this.slow = false;
        if (this.state != 0) {
            if (this.state == 3) {
                this.state = 0;
            } else if (this.state == -2) {
                this.queued = true;
            } else {
                this.state = 2;
                this.frameTick = 0;
                this.checkFrameEnd();
            }
        }
    }

    public final boolean tryMoveLeft(int n) {
        if (this.state != 1) {
            return false;
        }
        // Half-extents come from the stats bounds. The leading edge is tested along both of its
        // corners.
        int n2 = this.boundsRight - this.boundsLeft >> 1;
        int n3 = this.boundsBottom - this.boundsTop >> 1;
        int n4 = this.posX - n2;
        int n5 = this.posY - n3;
        int n6 = this.posY + n3;
        int n7 = n4 - n;
        // If the target would leave the world, the actor is clamped to the edge and the move
        // reports a block.
        if (n7 < 0) {
            this.posX = n2;
            return true;
        }
        // collisionPoint is a shared static scratch buffer, so its value is only valid right after
        // this call.
        boolean bl = this.map.findPath(collisionPoint, n4, n5, n7, n5) || this.map.findPath(collisionPoint, n4, n6, n7, n6);
        if (bl) {
            // On a hit to the left, the actor is placed just past the blocking cell. Here 1024 /
            // SCALE is taken as one cell width in world units, and 1 more stops it from touching
            // the cell again.
            this.posX = collisionPoint[0] + 1024 / SceneLayer.SCALE + 1 + n2;
            return true;
        }
        this.posX -= n;
        return false;
    }

    public final boolean tryMoveRight(int n) {
        if (this.state != 1) {
            return false;
        }
        int n2 = this.boundsRight - this.boundsLeft >> 1;
        int n3 = this.boundsBottom - this.boundsTop >> 1;
        int n4 = this.posY - n3;
        int n5 = this.posX + n2;
        int n6 = this.posY + n3;
        int n7 = n5 + n;
        if (n7 >= this.map.getViewWidth()) {
            this.posX = this.map.getViewWidth() - 1 - n2;
            return true;
        }
        boolean bl = this.map.findPath(collisionPoint, n5, n4, n7, n4) || this.map.findPath(collisionPoint, n5, n6, n7, n6);
        if (bl) {
            // On a hit to the right, the actor is placed one unit before the collision point.
            this.posX = collisionPoint[0] - 1 - n2;
            return true;
        }
        this.posX += n;
        return false;
    }

    public final boolean tryMoveUp(int n) {
        if (this.state != 1) {
            return false;
        }
        int n2 = this.boundsRight - this.boundsLeft >> 1;
        int n3 = this.boundsBottom - this.boundsTop >> 1;
        int n4 = this.posX - n2;
        int n5 = this.posY - n3;
        int n6 = this.posX + n2;
        int n7 = n5 - n;
        if (n7 < 0) {
            this.posY = n3;
            return true;
        }
        boolean bl = this.map.findPath(collisionPoint, n4, n5, n4, n7) || this.map.findPath(collisionPoint, n6, n5, n6, n7);
        if (bl) {
            this.posY = collisionPoint[1] + 1024 / SceneLayer.SCALE + 1 + n3;
            return true;
        }
        this.posY -= n;
        return false;
    }

    public final boolean tryMoveDown(int n) {
        if (this.state != 1) {
            return false;
        }
        int n2 = this.boundsRight - this.boundsLeft >> 1;
        int n3 = this.boundsBottom - this.boundsTop >> 1;
        int n4 = this.posX - n2;
        int n5 = this.posX + n2;
        int n6 = this.posY + n3;
        int n7 = n6 + n;
        if (n7 >= this.map.getViewHeight()) {
            this.posY = this.map.getViewHeight() - 1 - n3;
            return true;
        }
        boolean bl = this.map.findPath(collisionPoint, n4, n6, n4, n7) || this.map.findPath(collisionPoint, n5, n6, n5, n7);
        if (bl) {
            this.posY = collisionPoint[1] - 1 - n3;
            return true;
        }
        this.posY += n;
        return false;
    }

    public void tickBrain() {
        if (this.state == 4) {
            return;
        }
        if (this.brain == null) {
            return;
        }
        // The brain is not ticked while a direction change is pending, meaning while an animation
        // still holds the old direction.
        if (this.direction != this.savedDirection) {
            return;
        }
        this.brain.act();
    }

    public final void stopBrain() {
        if (this.brain == null) {
            return;
        }
        this.brain.stop();
        this.state = 0;
    }

    public final boolean isBrainReady() {
        if (this.brain == null) {
            return false;
        }
        return this.brain.isReady();
    }

    public final void setMoving(boolean bl) {
        if (bl) {
            this.state = 3;
        } else {
            this.state = 0;
        }
        this.frameTick = 0;
    }

    public final void rest() {
        if (this.brain != null) {
            this.brain.rest();
        }
    }

    /**
     * Negative states count frameTick down; every other state counts up.
     */
    public void advance(int n) {
        if (this.state < 0) {
            this.frameTick -= n;
        } else {
            this.frameTick += n;
        }
        // State 4 only plays its row once: it sets finished and skips the invulnerability
        // countdown, the brain and every other state step.
        if (this.state == 4) {
            if (!this.finished) {
                int n2 = this.getSideIndex();
                int n3 = this.state < 0 ? -this.state : this.state;
                int n4 = n3 + this.getFrameIndex();
                if (this.frameTick / this.getTicksPerFrame() >= this.frames[n2].frames[n4].length) {
                    this.finished = true;
                }
            }
            return;
        }
        if (this.invulnerableTimer > 0) {
            this.invulnerableTimer -= n;
            if (this.invulnerableTimer < 0) {
                this.invulnerableTimer = 0;
            }
        }
        if (this.brain != null) {
            this.brain.update(n, this.posX, this.posY);
        }
        // At the halfway frame of the action row, clearTile is called once, offset toward the
        // facing direction. The fired flag stops it from repeating.
        if (this.state == 6 && !this.fired) {
            int n5 = this.getSideIndex();
            int n6 = this.state < 0 ? -this.state : this.state;
            int n7 = n6 + this.getFrameIndex();
            if (this.frameTick / this.getTicksPerFrame() >= this.frames[n5].frames[n7].length / 2) {
                this.state = 6;
                this.fired = true;
                if (this.direction == 0) {
                    this.map.clearTile(this.posX + this.getAbsOffset(), this.posY);
                } else if (this.direction == 2) {
                    this.map.clearTile(this.posX - this.getAbsOffset(), this.posY);
                } else if (this.direction == 3) {
                    this.map.clearTile(this.posX, this.posY - this.getAbsOffset());
                } else if (this.direction == 1) {
                    this.map.clearTile(this.posX, this.posY + this.getAbsOffset());
                }
            }
        } else if (this.state == 6 && this.fired) {
            int n8 = this.getSideIndex();
            int n9 = this.state < 0 ? -this.state : this.state;
            int n10 = n9 + this.getFrameIndex();
            if (this.frameTick / this.getTicksPerFrame() >= this.frames[n8].frames[n10].length) {
                this.state = 0;
                this.frameTick = 0;
                this.fired = false;
            }
        }
        if (this.state == 2) {
            this.checkFrameEnd();
        } else if (this.state == -2) {
            this.resetState();
        } else if (this.state == 3) {
            if (this.canAct()) {
                this.state = 0;
                this.frameTick = 0;
            }
        } else {
            this.direction = this.savedDirection;
        }
    }

    protected final int getSideIndex() {
        if (this.direction == 3) {
            return 0;
        }
        if (this.direction == 1) {
            return 1;
        }
        return 2;
    }

    protected final int getFrameIndex() {
        if (this.direction == 2 || this.direction == 0) {
            int n = this.kind * 7 << 1;
            if (this.direction == 2) {
                n += 7;
            }
            return n;
        }
        return this.kind * 7;
    }

    protected final int getTicksPerFrame() {
        // Normal playback is 200 ticks per frame in state 0 and in state 1 when not slow. Every
        // other case runs twice as fast, at 100.
        if (this.state == 1 && !this.slow || this.state == 0) {
            return 200;
        }
        return 100;
    }

    protected final int getCurrentFrame(int n, int n2) {
        int n3 = this.frameTick / this.getTicksPerFrame();
        if (this.state == 4) {
            int n4 = this.frames[n].frames[n2].length - 1;
            // State 4 holds on the last frame instead of looping. An empty row gives -1 here too,
            // which paint skips.
            return n3 > n4 ? n4 : n3;
        }
        // -1 means the row is empty and nothing is drawn.
        return this.frames[n].frames[n2].length > 0 ? n3 % this.frames[n].frames[n2].length : -1;
    }

    public void paint(Graphics graphics, Camera camera) {
        // World units go back to pixels with rounding: adding 512 before >> 10 rounds to the
        // nearest pixel.
        int n = (this.posX - camera.getX()) * SceneLayer.SCALE + 512 >> 10;
        int n2 = n + GameScreen.getScreenWidth() / 2;
        int n3 = (this.posY - camera.getY()) * SceneLayer.SCALE + 512 >> 10;
        int n4 = n3 + GameScreen.getScreenHeight() / 2;
        // blink while invulnerable
        if (this.invulnerableTimer > 0 && (this.invulnerableTimer / 250 & 1) > 0) {
            return;
        }
        int n5 = this.getSideIndex();
        int n6 = this.state < 0 ? -this.state : this.state;
        int n7 = n6 + this.getFrameIndex();
        int n8 = this.getCurrentFrame(n5, n7);
        if (n8 >= 0) {
            this.frames[n5].drawFrameClipped(graphics, n7, n8, n2, n4, 1);
        }
    }

    public final void paintHud(Graphics graphics) {
    }

    public void drawSprite(Graphics graphics, Camera camera) {
        if (this.brain != null) {
            this.brain.draw(graphics, camera, this.posX, this.posY, this.direction);
        }
    }
}
