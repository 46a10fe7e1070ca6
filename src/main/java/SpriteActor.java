/*
 * An abstract sprite actor that keeps a position, collision bounds, health, facing and an
 * animation state, and passes decisions to an Actor brain that the GameController creates for it.
 * Each update, advance(ticks) moves frameTick, counts down invulnerability, updates the brain and
 * switches states when the current sheet row has played through. tickBrain then lets the brain
 * act. paint draws the frame picked by the same lookup every other method uses: the sheet comes
 * from the direction, and the row is the absolute state plus a per-kind, per-direction base.
 * tryMove* walks the box through the map in state 1 and reports through a static collision buffer
 * shared by all instances.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public abstract class SpriteActor
extends Geometry
implements Entity {
    /**
     * The absolute value is added to the direction's row base to pick the sheet row, and a
     * negative value makes frameTick count down so that row plays backward.
     */
    protected int state;
    protected byte kind;
    protected byte variant;
    /**
     * Direction 3 selects sheet 0 and direction 1 selects sheet 1. Directions 0 and 2 both use
     * sheet 2, each with its own block of seven rows.
     */
    protected byte direction;
    /**
     * This is the direction that a 2/-2 animation falls back to when it ends. While it differs
     * from direction, tickBrain skips the brain.
     */
    private byte savedDirection;
    protected int walkSpeed;
    private int diagonalSpeed;
    protected short damageTaken;
    protected short baseHealth;
    private boolean finished;
    private boolean fired;
    protected Actor brain;
    protected GameController map;
    protected SpriteSheet[] frames;
    /**
     * Ticks elapsed in the current row; the frame index is frameTick / getTicksPerFrame().
     */
    protected int frameTick;
    /**
     * Set when release arrives during reverse playback, so that checkReverseEnd plays row 2
     * forward afterwards.
     */
    private boolean queued;
    /**
     * When true, state 1 plays at 100 ticks per frame instead of 200.
     */
    private boolean running;
    /**
     * One buffer shared by every instance. tryMove* reads back the blocking point from it right
     * after the isLineBlocked call that fills it.
     */
    private static int[] collisionPoint = new int[2];
    /**
     * Counts down in advance. While it is above zero, takeDamage does nothing and paint blinks.
     */
    private int invulnerableTimer;
    protected SpriteSheet defaultFrames;
    /**
     * The average frame-0 center of the four facing rows, in world units. getWorldX, getWorldY and
     * isVisible use it.
     */
    private int centerX;
    private int centerY;

    /**
     * The stats come from table 3 indexed by kind*3 + variant when enemySide is set, and otherwise from
     * table 1 indexed by kind.
     */
    public SpriteActor(GameController gameController, SpriteSheet[] sheetArray, int kind, int x, int y, int direction, boolean enemySide, int variant) {
        super(1, x, y);
        this.state = 0;
        this.direction = (byte)direction;
        this.savedDirection = (byte)direction;
        this.map = gameController;
        this.frames = sheetArray;
        this.kind = (byte)kind;
        this.variant = (byte)variant;
        if (enemySide) {
            // Enemy stats use column kind*3 + variant, so kind 2 variant 1 reads column 7. Rows
            // 0–3 are the bounds, row 4 is the walk speed and row 5, read below, is the base
            // health.
            this.boundsLeft = LevelData.data[3][0][kind * 3 + variant];
            this.boundsTop = LevelData.data[3][1][kind * 3 + variant];
            this.boundsRight = LevelData.data[3][2][kind * 3 + variant];
            this.boundsBottom = LevelData.data[3][3][kind * 3 + variant];
            this.walkSpeed = LevelData.data[3][4][kind * 3 + variant];
        } else {
            this.boundsLeft = LevelData.data[1][0][kind];
            this.boundsTop = LevelData.data[1][1][kind];
            this.boundsRight = LevelData.data[1][2][kind];
            this.boundsBottom = LevelData.data[1][3][kind];
            this.walkSpeed = LevelData.data[1][4][kind];
        }
        this.computeDiagonalSpeed();
        // The brain is created after the bounds and diagonal speed are set, so it can read them.
        this.brain = this.map.createAi(this.kind, this, enemySide, variant);
        this.baseHealth = enemySide ? (short)LevelData.data[3][5][kind * 3 + variant] : (short)LevelData.data[1][5][kind];
        this.damageTaken = 0;
        // computeCenter dereferences frames, so an actor built without sheets skips it until
        // setFrames supplies them.
        if (this.frames != null) {
            this.computeCenter();
        }
        this.defaultFrames = AssetManager.getInstance().effectSprites;
    }

    /**
     * This acts only after reverse playback has pushed frameTick below zero. A queued release
     * hands off to forward row 2, and otherwise the actor settles in state 1. In both cases the
     * tick resets and the saved direction is applied.
     */
    private void checkReverseEnd() {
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

    /**
     * Ends a forward animation once the frame index passes the row's last frame, or at once if the
     * row is empty. For example, with 3 frames at 100 ticks per frame it ends at tick 300. Null
     * sheets leave the state untouched.
     */
    private void checkFrameEnd() {
        int side = this.getSideIndex();
        int stateRow = this.state < 0 ? -this.state : this.state;
        int row = stateRow + this.getFrameIndex();
        if (this.frames != null && this.frames[side] != null && (this.frames[side].frames[row].length == 0 || this.frameTick / this.getTicksPerFrame() >= this.frames[side].frames[row].length)) {
            this.state = 0;
            this.frameTick = 0;
            this.direction = this.savedDirection;
        }
    }

    /**
     * For i = 0..3 it builds the same sheet and row that getSideIndex and getFrameIndex give for
     * directions 0..3 in state 0. It then converts each frame-0 center from sheet pixels to world
     * units with <<10 / SCALE, the inverse of paint's *SCALE >>10.
     */
    private void computeCenter() {
        int sumX = 0;
        int sumY = 0;
        for (int i = 0; i < 4; ++i) {
            int frameCount;
            int row;
            int side = i == 3 ? 0 : (i == 1 ? 1 : 2);
            if (i == 2 || i == 0) {
                int sideRow = this.kind * 7 << 1;
                row = sideRow;
                if (i == 2) {
                    row = sideRow + 7;
                }
            } else {
                row = this.kind * 7;
            }
            // An empty row adds nothing, yet it is still counted in the divide by 4 below.
            if ((frameCount = this.frames[side].frames[row].length) <= 0) continue;
            int frameX = this.frames[side].getFrameCenterX(row, 0);
            int frameY = this.frames[side].getFrameCenterY(row, 0);
            sumX += (frameX << 10) / SceneLayer.SCALE;
            sumY += (frameY << 10) / SceneLayer.SCALE;
        }
        this.centerX = sumX /= 4;
        this.centerY = sumY /= 4;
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
        this.damageTaken = 0;
        this.invulnerableTimer = 0;
        this.direction = 3;
        this.finished = false;
        if (this.brain != null) {
            this.brain.reset();
        }
        this.fired = false;
        this.frameTick = 0;
        this.queued = false;
        this.running = false;
    }

    public final boolean isTargetable() {
        return true;
    }

    public final boolean isVisible(Camera camera) {
        int x = this.centerX + this.posX;
        int y = this.centerY + this.posY;
        // A 512-unit margin around the averaged center keeps an actor whose frames stick out past
        // its anchor from being culled too early.
        int margin = 512;
        return camera.isRectVisible(x - margin, y - margin, x + margin, y + margin);
    }

    protected final void computeDiagonalSpeed() {
        // 724/1024 is about 0.707, roughly 1/sqrt(2). For example, a walk speed of 64 gives a diagonal speed
        // of 45.
        this.diagonalSpeed = this.walkSpeed * 724 >> 10;
    }

    /**
     * Only kind is written and read back, and any stream exception is swallowed, so a failed save
     * or load leaves no trace.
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

    /**
     * Uses the direction's base row, not the current state's row, so the result stays steady while
     * animations play. An empty base row gives no offset.
     */
    public final int getX() {
        int side = this.getSideIndex();
        int row = this.getFrameIndex();
        int offset = this.frames[side].frames[row].length > 0 ? (this.frames[side].getFrameCenterX(row, 0) << 10) / SceneLayer.SCALE : 0;
        return offset + this.posX;
    }

    public final int getY() {
        int side = this.getSideIndex();
        int row = this.getFrameIndex();
        int offset = this.frames[side].frames[row].length > 0 ? (this.frames[side].getFrameCenterY(row, 0) << 10) / SceneLayer.SCALE : 0;
        return offset + this.posY;
    }

    public final int getWorldX() {
        return this.centerX + this.posX;
    }

    public final int getWorldY() {
        return this.centerY + this.posY;
    }

    public final int getFrameX(int side, int row, int frame) {
        int offset = this.frames[side].frames[row].length > 0 ? (this.frames[side].getFrameCenterX(row, frame) << 10) / SceneLayer.SCALE : 0;
        return offset + this.posX;
    }

    public final int getFrameY(int side, int row, int frame) {
        int offset = this.frames[side].frames[row].length > 0 ? (this.frames[side].getFrameCenterY(row, frame) << 10) / SceneLayer.SCALE : 0;
        return offset + this.posY;
    }

    /**
     * Returns raw sheet pixels of frame 0 in the current state row, without the world-unit scaling
     * that containsPoint applies.
     */
    public final int getWidth() {
        int side = this.getSideIndex();
        int stateRow = this.state < 0 ? -this.state : this.state;
        int row = stateRow + this.getFrameIndex();
        int size = 0;
        if (this.frames[side].frames[row].length > 0) {
            size = this.frames[side].getFrameWidth(row, 0);
        }
        return size;
    }

    public final int getHeight() {
        int side = this.getSideIndex();
        int stateRow = this.state < 0 ? -this.state : this.state;
        int row = stateRow + this.getFrameIndex();
        int size = 0;
        if (this.frames[side].frames[row].length > 0) {
            size = this.frames[side].getFrameHeight(row, 0);
        }
        return size;
    }

    /**
     * Hit-tests against the frame now showing, scaled to world units and centered on that frame's
     * center point.
     */
    public final boolean containsPoint(int x, int y) {
        int side = this.getSideIndex();
        int stateRow = this.state < 0 ? -this.state : this.state;
        int row = stateRow + this.getFrameIndex();
        int frame = this.getCurrentFrame(side, row);
        int frameX = this.getFrameX(side, row, frame);
        int frameY = this.getFrameY(side, row, frame);
        int width = this.frames[side].frames[row].length > 0 ? (this.frames[side].getFrameWidth(row, frame) << 10) / SceneLayer.SCALE : 0;
        int height = this.frames[side].frames[row].length > 0 ? (this.frames[side].getFrameHeight(row, frame) << 10) / SceneLayer.SCALE : 0;
        int left = frameX - width / 2;
        int top = frameY - height / 2;
        int right = frameX + width / 2;
        int bottom = frameY + height / 2;
        // The box is half-open: the left and top edges count as inside, and the right and bottom
        // edges do not.
        return x < right && x >= left && y < bottom && y >= top;
    }

    public final int getHealth() {
        return this.getMaxHealth() - this.damageTaken;
    }

    public final boolean isAlive() {
        return this.getHealth() > 0;
    }

    public abstract int getArmor();

    public abstract int getMaxHealth();

    protected abstract void onHit();

    protected abstract void onDeath();

    public void takeDamage(int damage, Projectile projectile) {
        // While invulnerable, no damage builds up.
        if (this.invulnerableTimer > 0) {
            return;
        }
        // Only the damage above getArmor counts, and never less than zero. damageTaken is a
        // short, so the sum is cast back to short.
        int excess = damage - this.getArmor();
        if (excess < 0) {
            excess = 0;
        }
        int maxHealth = this.getMaxHealth();
        // onDeath runs once, on the tick where the threshold is crossed, and onHit runs
        // after it on that same tick.
        if (this.damageTaken < maxHealth) {
            // Example: damage 10 against armor 4 adds 6, so 95 taken of 100 becomes 101. That
            // triggers onDeath, and every later hit is ignored by the check above.
            this.damageTaken = (short)(this.damageTaken + excess);
            if (this.damageTaken >= maxHealth) {
                this.onDeath();
            }
            this.onHit();
        }
    }

    /**
     * Only state 0 can start the action row. Clearing fired lets advance trigger actOnSpot again
     * at the halfway frame.
     */
    public final void startAction() {
        if (this.state == 0) {
            this.state = 6;
            this.frameTick = 0;
            this.fired = false;
        }
    }

    /**
     * Returns true whenever there was any damage taken to heal, even if amount is more than the damage
     * taken. damageTaken is clamped at 0.
     */
    public final boolean heal(int amount) {
        if (this.damageTaken > 0) {
            this.damageTaken = (short)(this.damageTaken - amount);
            if (this.damageTaken < 0) {
                this.damageTaken = 0;
            }
            return true;
        }
        return false;
    }

    /**
     * Each call adds 3000 to whatever remains, so calls stack. advance subtracts elapsed ticks.
     */
    public final void makeInvulnerable(int duration) {
        this.invulnerableTimer += 3000;
    }

    public abstract Inventory getEquipment();

    public final int getAmmo() {
        return this.brain != null ? this.brain.getAmmo() : 0;
    }

    public final int getReserve() {
        return this.brain != null ? this.brain.getReserve() : 0;
    }

    public final int getDirection() {
        return this.direction;
    }

    /**
     * Measures from row 5 of the direction's block: the left edge of frame 0 (center minus half
     * width), converted to world units.
     */
    public final int getLeftOffset() {
        int side = this.getSideIndex();
        int row = 5 + this.getFrameIndex();
        return (this.frames[side].getFrameCenterX(row, 0) - this.frames[side].getFrameWidth(row, 0) / 2 << 10) / SceneLayer.SCALE;
    }

    /**
     * Horizontal facings return 0. Vertical facings measure the top edge of row 5 relative to the
     * matching edge on sheet 2, which getBaseOffsetY supplies.
     */
    public final int getTopOffset() {
        if (this.direction == 2 || this.direction == 0) {
            return 0;
        }
        int side = this.getSideIndex();
        int row = 5 + this.getFrameIndex();
        return (this.frames[side].getFrameCenterY(row, 0) - this.frames[side].getFrameHeight(row, 0) / 2 - this.getBaseOffsetY() << 10) / SceneLayer.SCALE;
    }

    /**
     * The local called side actually holds a row number. The sheet is always index 2, the one used
     * by directions 0 and 2.
     */
    private int getBaseOffsetY() {
        int side = 5 + this.getFrameIndex();
        return this.frames[2].getFrameCenterY(side, 0) - this.frames[2].getFrameHeight(side, 0) / 2;
    }

    /**
     * This is the reach that advance uses to place actOnSpot ahead of the actor, taken from the
     * left or the top offset depending on the facing axis.
     */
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

    public final long distanceSq(int x, int y) {
        return super.distanceSq(x, y);
    }

    /**
     * Segment-versus-box test against the base-row frame 0 box. It checks both endpoints first,
     * then the segment crossing each of the four edges, with the box moved so the edge under test
     * lies on an axis.
     */
    public final boolean intersectsSwept(int x1, int y1, int x2, int y2) {
        int frameX = this.getX();
        int frameY = this.getY();
        int side = this.getSideIndex();
        int row = this.getFrameIndex();
        int width = this.frames[side].frames[row].length > 0 ? (this.frames[side].getFrameWidth(row, 0) << 10) / SceneLayer.SCALE : 0;
        int heightSide = this.getSideIndex();
        int heightRow = this.getFrameIndex();
        int height = this.frames[heightSide].frames[heightRow].length > 0 ? (this.frames[heightSide].getFrameHeight(heightRow, 0) << 10) / SceneLayer.SCALE : 0;
        int left = frameX - width / 2;
        int top = frameY - height / 2;
        int right = frameX + width / 2;
        int bottom = frameY + height / 2;
        if (Geometry.pointInRect(x1, y1, left, top, right, bottom)) {
            return true;
        }
        if (Geometry.pointInRect(x2, y2, left, top, right, bottom)) {
            return true;
        }
        // move the origin to the top-left corner and test the top and left edges
        int tlShiftX = -left;
        int tlShiftY = -top;
        int tlLeft = left + tlShiftX;
        int tlTop = top + tlShiftY;
        int tlRight = right + tlShiftX;
        int tlBottom = bottom + tlShiftY;
        int tlX1 = x1 + tlShiftX;
        int tlY1 = y1 + tlShiftY;
        int tlX2 = x2 + tlShiftX;
        int tlY2 = y2 + tlShiftY;
        // Works on the segment from (tlX1,tlY1) to (tlX2,tlY2) in the shifted frame: a sign change in
        // y means it crosses the line y == 0, and the crossing x is found by linear interpolation.
        if (tlY2 < 0 && tlY1 > 0 || tlY2 > 0 && tlY1 < 0) {
            // Example: the segment (-5,-10) to (15,10) crosses y == 0 at x = 10*20/20 - 5 = 5,
            // which lies within [0, width). Integer division truncates the crossing. An endpoint
            // lying exactly on the line fails the strict sign test.
            int tlCrossX = -tlY1 * (tlX2 - tlX1) / (tlY2 - tlY1) + tlX1;
            if (tlCrossX >= tlLeft && tlCrossX < tlRight) {
                return true;
            }
        }
        if (tlX2 < 0 && tlX1 > 0 || tlX2 > 0 && tlX1 < 0) {
            int tlCrossY = -tlX1 * (tlY2 - tlY1) / (tlX2 - tlX1) + tlY1;
            if (tlCrossY >= tlTop && tlCrossY < tlBottom) {
                return true;
            }
        }
        // move the origin to the bottom-right corner and test the bottom and right edges
        int brShiftX = -tlRight;
        int brShiftY = -tlBottom;
        int brLeft = tlLeft + brShiftX;
        int brTop = tlTop + brShiftY;
        int brRight = tlRight + brShiftX;
        int brBottom = tlBottom + brShiftY;
        int brX1 = tlX1 + brShiftX;
        int brY1 = tlY1 + brShiftY;
        int brX2 = tlX2 + brShiftX;
        int brY2 = tlY2 + brShiftY;
        // After this shift brRight and brBottom are 0, so the bottom edge lies on y == 0 and the
        // right edge on x == 0. The ranges run from -width and -height up to, but not including,
        // 0.
        if (brY2 < 0 && brY1 > 0 || brY2 > 0 && brY1 < 0) {
            int brCrossX = -brY1 * (brX2 - brX1) / (brY2 - brY1) + brX1;
            if (brCrossX >= brLeft && brCrossX < brRight) {
                return true;
            }
        }
        if (brX2 < 0 && brX1 > 0 || brX2 > 0 && brX1 < 0) {
            int brCrossY = -brX1 * (brY2 - brY1) / (brX2 - brX1) + brY1;
            if (brCrossY >= brTop && brCrossY < brBottom) {
                return true;
            }
        }
        return false;
    }

    /**
     * While state 2 or -2 is playing, the new direction is only saved, and it is applied when the
     * animation ends, unless immediate forces it now. This keeps the sheet row from changing
     * mid-animation.
     */
    public final void setDirection(int newDirection, boolean immediate) {
        if (this.state == 2 || this.state == -2) {
            this.savedDirection = (byte)newDirection;
            if (immediate) {
                this.direction = (byte)newDirection;
            }
        } else {
            this.direction = (byte)newDirection;
            this.savedDirection = (byte)newDirection;
        }
    }

    public final int getWalkSpeed() {
        return this.walkSpeed;
    }

    public final int getState() {
        return this.state;
    }

    public final int getDiagonalSpeed() {
        return this.diagonalSpeed;
    }

    public final Actor getBrain() {
        return this.brain;
    }

    /**
     * State 4 always refuses. With no brain the actor may always act. With an idle brain in state
     * 3 it must wait until the firing row reaches its last tick, and a busy brain refuses.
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
                int side = this.getSideIndex();
                int stateRow = this.state < 0 ? -this.state : this.state;
                int row = stateRow + this.getFrameIndex();
                // At 100 ticks per frame, a 4-frame row allows action from tick 399.
                return this.frameTick >= this.frames[side].frames[row].length * this.getTicksPerFrame() - 1;
            }
            return true;
        }
        return false;
    }

    /**
     * From state 0 this starts row 2 in reverse at its last tick. From state 2 it reverses from
     * the current tick. Any other state, including 3, 4, 6 and -2, jumps straight to state 1.
     */
    public final void setRunning(boolean running) {
        this.running = running;
        if (this.state == 0) {
            this.state = -2;
            int side = this.getSideIndex();
            int stateRow = this.state < 0 ? -this.state : this.state;
            int row = stateRow + this.getFrameIndex();
            // Example: 3 frames at 100 ticks per frame start at 299 and count down. An empty row
            // gives -1, so checkReverseEnd finishes at once.
            this.frameTick = this.frames[side].frames[row].length * this.getTicksPerFrame() - 1;
            this.checkReverseEnd();
        } else if (this.state == 2) {
            this.state = -2;
            this.checkReverseEnd();
        } else {
            this.state = 1;
            this.frameTick = 0;
        }
    }

    /**
     * A release during reverse playback (-2) is only queued, and checkReverseEnd turns it into a
     * forward state 2 once the reverse finishes.
     */
    public final void release() {
        this.running = false;
        if (this.state != 0) {
            if (this.state == 3) {
                this.state = 0;
            } else if (this.state == -2) {
                this.queued = true;
            } else {
                // From states 1 and 6 this plays row 2 forward from tick 0, and checkFrameEnd
                // later returns the actor to state 0. State 3 drops to 0 without resetting
                // frameTick.
                this.state = 2;
                this.frameTick = 0;
                this.checkFrameEnd();
            }
        }
    }

    /**
     * Outside state 1 the actor does not move and false is returned. A true result means the move
     * stopped short: at the map's left edge or against a blocking line.
     */
    public final boolean tryMoveLeft(int distance) {
        if (this.state != 1) {
            return false;
        }
        int halfWidth = this.boundsRight - this.boundsLeft >> 1;
        int halfHeight = this.boundsBottom - this.boundsTop >> 1;
        int left = this.posX - halfWidth;
        int top = this.posY - halfHeight;
        int bottom = this.posY + halfHeight;
        int newLeft = left - distance;
        if (newLeft < 0) {
            this.posX = halfWidth;
            return true;
        }
        // Both the top and bottom edges are swept. Short-circuiting means that when the top line
        // is blocked, collisionPoint holds its hit.
        boolean blocked = this.map.isLineBlocked(collisionPoint, left, top, newLeft, top) || this.map.isLineBlocked(collisionPoint, left, bottom, newLeft, bottom);
        if (blocked) {
            // Puts the left edge 1024/SCALE + 1 world units, one screen pixel plus one by paint's
            // scale, to the right of the blocking x.
            this.posX = collisionPoint[0] + 1024 / SceneLayer.SCALE + 1 + halfWidth;
            return true;
        }
        this.posX -= distance;
        return false;
    }

    public final boolean tryMoveRight(int distance) {
        if (this.state != 1) {
            return false;
        }
        int halfWidth = this.boundsRight - this.boundsLeft >> 1;
        int halfHeight = this.boundsBottom - this.boundsTop >> 1;
        int top = this.posY - halfHeight;
        int right = this.posX + halfWidth;
        int bottom = this.posY + halfHeight;
        int newRight = right + distance;
        if (newRight >= this.map.getMapWidth()) {
            this.posX = this.map.getMapWidth() - 1 - halfWidth;
            return true;
        }
        boolean blocked = this.map.isLineBlocked(collisionPoint, right, top, newRight, top) || this.map.isLineBlocked(collisionPoint, right, bottom, newRight, bottom);
        if (blocked) {
            // Puts the right edge one unit to the left of the blocking x. The leftward case above
            // leaves a wider gap.
            this.posX = collisionPoint[0] - 1 - halfWidth;
            return true;
        }
        this.posX += distance;
        return false;
    }

    public final boolean tryMoveUp(int distance) {
        if (this.state != 1) {
            return false;
        }
        int halfWidth = this.boundsRight - this.boundsLeft >> 1;
        int halfHeight = this.boundsBottom - this.boundsTop >> 1;
        int left = this.posX - halfWidth;
        int top = this.posY - halfHeight;
        int right = this.posX + halfWidth;
        int newTop = top - distance;
        // The box is half-open against the map: top and left clamp to 0, while bottom and right
        // clamp to map size minus 1.
        if (newTop < 0) {
            this.posY = halfHeight;
            return true;
        }
        boolean blocked = this.map.isLineBlocked(collisionPoint, left, top, left, newTop) || this.map.isLineBlocked(collisionPoint, right, top, right, newTop);
        if (blocked) {
            this.posY = collisionPoint[1] + 1024 / SceneLayer.SCALE + 1 + halfHeight;
            return true;
        }
        this.posY -= distance;
        return false;
    }

    public final boolean tryMoveDown(int distance) {
        if (this.state != 1) {
            return false;
        }
        int halfWidth = this.boundsRight - this.boundsLeft >> 1;
        int halfHeight = this.boundsBottom - this.boundsTop >> 1;
        int left = this.posX - halfWidth;
        int right = this.posX + halfWidth;
        int bottom = this.posY + halfHeight;
        int newBottom = bottom + distance;
        if (newBottom >= this.map.getMapHeight()) {
            this.posY = this.map.getMapHeight() - 1 - halfHeight;
            return true;
        }
        boolean blocked = this.map.isLineBlocked(collisionPoint, left, bottom, left, newBottom) || this.map.isLineBlocked(collisionPoint, right, bottom, right, newBottom);
        if (blocked) {
            this.posY = collisionPoint[1] - 1 - halfHeight;
            return true;
        }
        this.posY += distance;
        return false;
    }

    /**
     * The brain is skipped in state 4, when there is no brain, and while a direction change is
     * waiting for a 2/-2 animation to end.
     */
    public void tickBrain() {
        if (this.state == 4) {
            return;
        }
        if (this.brain == null) {
            return;
        }
        if (this.direction != this.savedDirection) {
            return;
        }
        this.brain.act();
    }

    /**
     * Only resets state to 0 when a brain exists; a brainless actor keeps its state.
     */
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

    /**
     * Setting firing selects row 3, and clearing it returns to 0. Both restart the row.
     */
    public final void setFiring(boolean firing) {
        if (firing) {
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
     * Call once per update with elapsed ticks. It moves frameTick, then handles the state-4 row,
     * invulnerability, the brain, the action row and row-end transitions, in that order.
     */
    public void advance(int ticks) {
        if (this.state < 0) {
            this.frameTick -= ticks;
        } else {
            this.frameTick += ticks;
        }
        // State 4 only records when its row has played through and returns early. Invulnerability
        // and the brain stop updating, and getCurrentFrame holds the last frame.
        if (this.state == 4) {
            if (!this.finished) {
                int side = this.getSideIndex();
                int stateRow = this.state < 0 ? -this.state : this.state;
                int row = stateRow + this.getFrameIndex();
                if (this.frameTick / this.getTicksPerFrame() >= this.frames[side].frames[row].length) {
                    this.finished = true;
                }
            }
            return;
        }
        if (this.invulnerableTimer > 0) {
            this.invulnerableTimer -= ticks;
            if (this.invulnerableTimer < 0) {
                this.invulnerableTimer = 0;
            }
        }
        if (this.brain != null) {
            this.brain.update(ticks, this.posX, this.posY);
        }
        // At the halfway frame of the action row, actOnSpot is called once, offset toward the
        // facing direction. The fired flag stops it from repeating.
        if (this.state == 6 && !this.fired) {
            int side = this.getSideIndex();
            int stateRow = this.state < 0 ? -this.state : this.state;
            int row = stateRow + this.getFrameIndex();
            // Example: a 5-frame action row at 100 ticks per frame fires at tick 200, since 5/2 is
            // 2.
            if (this.frameTick / this.getTicksPerFrame() >= this.frames[side].frames[row].length / 2) {
                this.state = 6;
                this.fired = true;
                if (this.direction == 0) {
                    this.map.actOnSpot(this.posX + this.getAbsOffset(), this.posY);
                } else if (this.direction == 2) {
                    this.map.actOnSpot(this.posX - this.getAbsOffset(), this.posY);
                } else if (this.direction == 3) {
                    this.map.actOnSpot(this.posX, this.posY - this.getAbsOffset());
                } else if (this.direction == 1) {
                    this.map.actOnSpot(this.posX, this.posY + this.getAbsOffset());
                }
            }
        } else if (this.state == 6 && this.fired) {
            int side = this.getSideIndex();
            int stateRow = this.state < 0 ? -this.state : this.state;
            int row = stateRow + this.getFrameIndex();
            if (this.frameTick / this.getTicksPerFrame() >= this.frames[side].frames[row].length) {
                this.state = 0;
                this.frameTick = 0;
                this.fired = false;
            }
        }
        // States 0, 1 and 6 restore the saved direction here every update, so a direction set with
        // immediate reverts at once outside a 2/-2 animation.
        if (this.state == 2) {
            this.checkFrameEnd();
        } else if (this.state == -2) {
            this.checkReverseEnd();
        } else if (this.state == 3) {
            if (this.canAct()) {
                this.state = 0;
                this.frameTick = 0;
            }
        } else {
            this.direction = this.savedDirection;
        }
    }

    /**
     * Directions 0, 2 and any value other than 1 or 3 map to sheet 2.
     */
    protected final int getSideIndex() {
        if (this.direction == 3) {
            return 0;
        }
        if (this.direction == 1) {
            return 1;
        }
        return 2;
    }

    /**
     * Example: kind 2 gives base 28 for direction 0, 35 for direction 2 and 14 for directions 1
     * and 3; state 3 then reads row 38 when facing direction 2.
     */
    protected final int getFrameIndex() {
        if (this.direction == 2 || this.direction == 0) {
            int row = this.kind * 7 << 1;
            if (this.direction == 2) {
                row += 7;
            }
            return row;
        }
        return this.kind * 7;
    }

    protected final int getTicksPerFrame() {
        // Normal playback is 200 ticks per frame in state 0 and in state 1 when not running. Every
        // other case runs twice as fast, at 100.
        if (this.state == 1 && !this.running || this.state == 0) {
            return 200;
        }
        return 100;
    }

    /**
     * Looping rows wrap, so 4 frames at 200 ticks per frame with frameTick 1000 give frame 5 % 4 =
     * 1. State 4 holds at the last frame instead. An empty row returns -1, which paint skips.
     */
    protected final int getCurrentFrame(int side, int row) {
        int frame = this.frameTick / this.getTicksPerFrame();
        if (this.state == 4) {
            int lastFrame = this.frames[side].frames[row].length - 1;
            return frame > lastFrame ? lastFrame : frame;
        }
        return this.frames[side].frames[row].length > 0 ? frame % this.frames[side].frames[row].length : -1;
    }

    public void paint(Graphics graphics, Camera camera) {
        // Converts world offset to screen pixels with the +512 rounding to nearest and centers on
        // the screen.
        int offsetX = (this.posX - camera.getX()) * SceneLayer.SCALE + 512 >> 10;
        int screenX = offsetX + GameScreen.getScreenWidth() / 2;
        int offsetY = (this.posY - camera.getY()) * SceneLayer.SCALE + 512 >> 10;
        int screenY = offsetY + GameScreen.getScreenHeight() / 2;
        // blink while invulnerable
        if (this.invulnerableTimer > 0 && (this.invulnerableTimer / 250 & 1) > 0) {
            return;
        }
        // The blink hides odd 250-tick windows: a timer of 2900 gives 11 and is hidden, while 2700
        // gives 10 and is drawn.
        int side = this.getSideIndex();
        int stateRow = this.state < 0 ? -this.state : this.state;
        int row = stateRow + this.getFrameIndex();
        int frame = this.getCurrentFrame(side, row);
        if (frame >= 0) {
            this.frames[side].drawFrameClipped(graphics, row, frame, screenX, screenY, 1);
        }
    }

    public final void paintHud(Graphics graphics) {
    }

    /**
     * The brain is given the position and facing, so anything it draws follows the actor. Without
     * a brain nothing is drawn.
     */
    public void drawSprite(Graphics graphics, Camera camera) {
        if (this.brain != null) {
            this.brain.draw(graphics, camera, this.posX, this.posY, this.direction);
        }
    }
}
