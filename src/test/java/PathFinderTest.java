import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * The chase's cat runs for the nearest edge of the 11 x 11 hex board, over cells without stones.
 */
public class PathFinderTest {
    private final boolean[][] stones = new boolean[11][11];
    private final PathFinder finder = new PathFinder(stones);

    @Test
    public void theFirstStepLeadsToTheNearestEdgeAroundTheStones() {
        // the right edge is 3 steps away, the left one 7
        assertArrayEquals(new int[] {8, 5}, finder.findNextStep(7, 5));
        // a stone on that way: the cat goes round it, up or down the hex rows
        stones[8][5] = true;
        // With (8,5) taken, the first step moves to the row above.
        assertArrayEquals(new int[] {8, 4}, finder.findNextStep(7, 5));
    }

    @Test
    public void aCatWalledInHasNoWayOutEvenWithRoomInside() {
        // a ring of stones two steps round the cat, placed after the finder was made
        boolean[][] near = new boolean[11][11];
        near[5][5] = true;
        // Row 5 is odd, so its neighbour offsets are set 1; near holds the cat's cell and its six
        // neighbours.
        for (int k = 0; k < 6; k++)
            near[5 + CatGameScreen.neighborDx[1][k]][5 + CatGameScreen.neighborDy[1][k]] = true;
        for (int x = 1; x < 10; x++)
            for (int y = 1; y < 10; y++)
                if (near[x][y] && (x != 5 || y != 5))
                    for (int k = 0; k < 6; k++) {
                        // The offsets depend on row parity, since alternate hex rows are shifted.
                        int nx = x + CatGameScreen.neighborDx[y & 1][k];
                        int ny = y + CatGameScreen.neighborDy[y & 1][k];
                        // Every free cell next to near gets a stone, closing the ring.
                        if (!near[nx][ny])
                            stones[nx][ny] = true;
                    }
        // The seven inner cells are free, but none leads to an edge.
        assertNull(finder.findNextStep(5, 5));
    }
}
