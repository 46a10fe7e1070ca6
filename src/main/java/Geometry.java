/**
 * A positioned thing in a level: a type code, a position in world units and a box given as four
 * offsets from that position (left/top inclusive, right/bottom exclusive).
 */
public abstract class Geometry {
    protected int type;
    protected int posX;
    protected int posY;
    protected int boundsLeft;
    protected int boundsTop;
    protected int boundsRight;
    protected int boundsBottom;

    public Geometry(int type, int x, int y) {
        this.type = type;
        this.posX = x;
        this.posY = y;
    }

    public final int getType() {
        return this.type;
    }

    public final int getPosX() {
        return this.posX;
    }

    public final int getPosY() {
        return this.posY;
    }

    public final void setPosX(int x) {
        this.posX = x;
    }

    public final void setPosY(int y) {
        this.posY = y;
    }

    public final int getBoundsLeft() {
        return this.boundsLeft;
    }

    public final int getBoundsTop() {
        return this.boundsTop;
    }

    public final int getBoundsRight() {
        return this.boundsRight;
    }

    public final int getBoundsBottom() {
        return this.boundsBottom;
    }

    public int getCenterX() {
        // The box midpoint, rounded toward zero: bounds -5..10 give an offset of 2.
        return this.posX + (this.boundsLeft + this.boundsRight) / 2;
    }

    public int getCenterY() {
        return this.posY + (this.boundsTop + this.boundsBottom) / 2;
    }

    public boolean containsPoint(int x, int y) {
        return pointInRect(x, y, this.posX + this.boundsLeft, this.posY + this.boundsTop,
                this.posX + this.boundsRight, this.posY + this.boundsBottom);
    }

    /**
     * Squared distance from the centre, as a long so that world distances cannot overflow.
     */
    public long distanceSq(int x, int y) {
        long dx = x - getCenterX();
        long dy = y - getCenterY();
        return dx * dx + dy * dy;
    }

    /**
     * Distance from the point to the box; 0 inside it.
     */
    public final int distanceTo(int x, int y) {
        int dx = 0;
        int dy = 0;
        if (x < this.posX + this.boundsLeft) {
            dx = this.posX + this.boundsLeft - x;
        } else if (x >= this.posX + this.boundsRight) {
            // The right and bottom edges are exclusive, so the distance is taken to the last
            // column inside. A box 0..10 and x 12 give dx 3.
            dx = x - (this.posX + this.boundsRight - 1);
        }
        if (y < this.posY + this.boundsTop) {
            dy = this.posY + this.boundsTop - y;
        } else if (y >= this.posY + this.boundsBottom) {
            dy = y - (this.posY + this.boundsBottom - 1);
        }
        return length(dx, dy);
    }

    public boolean overlapsRect(int left, int top, int right, int bottom) {
        // Strict comparisons: boxes that only share an edge do not overlap.
        return left < this.posX + this.boundsRight && right > this.posX + this.boundsLeft
                && top < this.posY + this.boundsBottom && bottom > this.posY + this.boundsTop;
    }

    /**
     * True when the segment from (x1,y1) to (x2,y2) touches the box.
     */
    public boolean intersectsSwept(int x1, int y1, int x2, int y2) {
        return segmentHitsRect(x1, y1, x2, y2, this.posX + this.boundsLeft, this.posY + this.boundsTop,
                this.posX + this.boundsRight, this.posY + this.boundsBottom);
    }

    /**
     * Clips the segment to the half-open box one axis at a time; what is left after both clips
     * lies in the box. Products are taken in long, since world units reach about 10^5.
     */
    public static boolean segmentHitsRect(int x1, int y1, int x2, int y2, int left, int top, int right,
            int bottom) {
        // An empty or inverted box is never hit.
        if (left >= right || top >= bottom) {
            return false;
        }
        long dx = x2 - x1;
        long dy = y2 - y1;
        // The part of the segment inside the box is t0..t1 of its length, in 1/65536 steps.
        long t0 = 0;
        // 65536 stands for the end of the segment, so t is a 16.16 fraction of its length.
        long t1 = 65536;
        long[] lo = {left - x1, top - y1};
        // right and bottom are exclusive, so the last coordinate inside is one less.
        long[] hi = {right - 1 - x1, bottom - 1 - y1};
        long[] d = {dx, dy};
        for (int i = 0; i < 2; i++) {
            // A segment that does not move on this axis hits only if its fixed coordinate already
            // lies inside the box's span.
            if (d[i] == 0) {
                if (lo[i] > 0 || hi[i] < 0) {
                    return false;
                }
            } else {
                // These are the points along the segment where the coordinate reaches each border.
                // The division rounds toward zero, so a crossing is exact only to 1/65536 of the
                // segment.
                long a = (lo[i] << 16) / d[i];
                long b = (hi[i] << 16) / d[i];
                // Moving in the negative direction reaches the far border first, so the pair is
                // swapped.
                if (a > b) {
                    long t = a;
                    a = b;
                    b = t;
                }
                if (a > t0) {
                    t0 = a;
                }
                if (b < t1) {
                    t1 = b;
                }
                // No part of the segment lies within both spans.
                if (t0 > t1) {
                    return false;
                }
            }
        }
        return true;
    }

    public static boolean pointInRect(int px, int py, int left, int top, int right, int bottom) {
        return px >= left && px < right && py >= top && py < bottom;
    }

    /**
     * Length of (dx,dy). The square is taken in long and shifted down until it fits the integer
     * square root, so world distances of 10^5 and more do not overflow.
     */
    public static int length(int dx, int dy) {
        long sq = (long) dx * dx + (long) dy * dy;
        int shift = 0;
        while (sq > Integer.MAX_VALUE) {
            // Dropping two bits of the square halves its root, and shift doubles it back: a square
            // of 2^32 is shifted once, giving 32768 << 1 = 65536. The low bits are lost.
            sq >>= 2;
            shift++;
        }
        // 46340 is the largest int whose square fits an int, so the search covers any square it
        // can receive.
        return Bits.isqrt((int) sq, 0, 46340) << shift;
    }
}
