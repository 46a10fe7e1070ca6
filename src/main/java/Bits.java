/**
 * Integer maths: sine and cosine scaled by 1024, integer square root and bit counts.
 */
public final class Bits {
    private static final int[] SIN = new int[360];

    static {
        for (int i = 0; i < 360; i++) {
            // Rounded to the nearest integer: sin 30 gives 512.
            SIN[i] = (int) Math.floor(Math.sin(Math.toRadians(i)) * 1024 + 0.5);
        }
    }

    /**
     * Sine of a whole angle in degrees, any sign, times 1024.
     */
    public static int sin(int deg) {
        // Java's % keeps the sign, so -30 stays -30 and is moved up to 330.
        deg %= 360;
        if (deg < 0) {
            deg += 360;
        }
        return SIN[deg];
    }

    public static int cos(int deg) {
        return sin(deg + 90);
    }

    /**
     * The largest r in lo..hi with r*r <= n, found by halving the range.
     */
    public static int isqrt(int n, int lo, int hi) {
        while (lo < hi) {
            // Rounding mid up makes lo move on each pass; with lo = hi - 1 a rounded-down mid
            // would repeat forever.
            int mid = lo + (hi - lo + 1) / 2;
            if ((long) mid * mid <= n) {
                lo = mid;
            } else {
                hi = mid - 1;
            }
        }
        return lo;
    }

    /**
     * Number of bits needed for n: 0 gives 0, 8 gives 4.
     */
    public static int bitLength(int n) {
        int bits = 0;
        while (n != 0) {
            n >>>= 1;
            bits++;
        }
        return bits;
    }

    /**
     * value percent of total.
     */
    public static int scale(int value, int total) {
        return value * total / 100;
    }
}
