/**
 * A board position of the battle stage.
 */
public final class Cell {
    /**
     * Public and mutable; the constructor takes the row first.
     */
    public int row;
    public int col;

    public Cell(int row, int col) {
        this.row = row;
        this.col = col;
    }
}
