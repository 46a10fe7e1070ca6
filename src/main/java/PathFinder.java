/**
 * The chase stage's way out: a breadth-first search over the free cells of the hex board, from the
 * cat to the nearest border cell. The board is shared with the stage, so stones placed later are
 * seen.
 */
public final class PathFinder {
    private final boolean[][] occupied;

    public PathFinder(boolean[][] occupied) {
        this.occupied = occupied;
    }

    /**
     * Returns the first step {x, y} of a shortest way from (x, y) to the board's edge, or null when
     * the cat is walled in.
     */
    public final int[] findNextStep(int x, int y) {
        int width = occupied.length;
        int height = occupied[0].length;
        // from holds each reached cell's predecessor, encoded as x * height + y; -1 means
        // unvisited, and the start points to itself.
        int[][] from = new int[width][height];
        // Each cell is queued at most once, so width * height entries suffice.
        int[] queue = new int[width * height];
        for (int i = 0; i < width; i++) {
            for (int j = 0; j < height; j++) {
                from[i][j] = -1;
            }
        }
        // With height 9, cell (2, 3) is 21; 21 / 9 = 2 and 21 % 9 = 3.
        int start = x * height + y;
        from[x][y] = start;
        queue[0] = start;
        for (int head = 0, tail = 1; head < tail; head++) {
            int cx = queue[head] / height;
            int cy = queue[head] % height;
            // The start is not a goal even on the border, so the cat always gets a real step.
            if (queue[head] != start && (cx == 0 || cy == 0 || cx == width - 1 || cy == height - 1)) {
                // Walk back to the cell next to the start.
                int cell = queue[head];
                while (from[cell / height][cell % height] != start) {
                    cell = from[cell / height][cell % height];
                }
                return new int[] {cell / height, cell % height};
            }
            for (int k = 0; k < 6; k++) {
                // Hex rows are offset, so the neighbour offsets depend on the row's parity.
                int nx = cx + CatGameScreen.neighborDx[cy & 1][k];
                int ny = cy + CatGameScreen.neighborDy[cy & 1][k];
                // The start cell itself is never checked for being occupied.
                if (nx >= 0 && ny >= 0 && nx < width && ny < height && !occupied[nx][ny]
                        && from[nx][ny] < 0) {
                    from[nx][ny] = queue[head];
                    queue[tail++] = nx * height + ny;
                }
            }
        }
        return null;
    }
}
