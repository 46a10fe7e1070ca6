/*
 * Checks a pickup's box and distance arithmetic at fixed coordinates. Each test builds a fresh
 * pickup through at, so no state is shared between tests.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The box rules every positioned body rests on, through a pickup (box 256 each way).
 */
public class GeometryTest {
    private static Pickup at(int x, int y) {
        return new Pickup(null, 4, null, 0, x, y, 0, 0, 0, 0);
    }

    @Test
    public void hitBoxIsHalfOpen() {
        Pickup p = at(1000, 2000);
        // The box is half open: 744 = 1000 - 256 is inside, while 1256 = 1000 + 256 on x and 2256
        // on y are outside.
        assertTrue(p.containsPoint(744, 1744));
        assertFalse(p.containsPoint(1256, 2000));
        assertFalse(p.containsPoint(1000, 2256));
        assertEquals(1000, p.getCenterX());
    }

    @Test
    public void touchingBoxesDoNotOverlap() {
        Pickup p = at(0, 0);
        // A rectangle starting at x 256 only meets the edge where the box ends, so the boxes do
        // not overlap; starting at 255 they share a column.
        assertFalse(p.overlapsRect(256, -10, 400, 10));
        assertTrue(p.overlapsRect(255, -10, 400, 10));
    }

    @Test
    public void shotThroughTheBoxHitsAndOnePassingTheCornerMisses() {
        Pickup p = at(0, 0);
        assertTrue(p.intersectsSwept(-5000, 100, 5000, -100));
        assertFalse(p.intersectsSwept(-5000, 300, 5000, 300));
        // This segment runs along x - y = 800, past the corner (256, -256) where x - y is 512, so
        // it misses.
        assertFalse(p.intersectsSwept(200, -600, 600, -200));
        assertTrue(p.intersectsSwept(100000, 100000, 0, 0));
    }

    @Test
    public void distancesDoNotOverflowAtWorldSize() {
        assertEquals(5, Geometry.length(3, -4));
        int d = Geometry.length(100000, 100000);
        assertTrue(Math.abs(d - 141421) < 16);
        // 2 * 100000 * 100000 = 2e10 is beyond int, so the squared distance comes back as a long.
        assertEquals(2L * 100000 * 100000, at(0, 0).distanceSq(100000, 100000));
        assertEquals(0, at(0, 0).distanceTo(255, -256));
        // Distance counts from the box's last inside x, 255, so 1000 gives 745; a point inside the
        // box gives 0.
        assertEquals(745, at(0, 0).distanceTo(1000, 0));
    }
}
