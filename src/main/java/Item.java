/**
 * A piece of equipment. Its bonuses come from table 0, row id: armour, health and aim size.
 */
public final class Item {
    private final int id;

    public Item(int id) {
        this.id = id;
    }

    public final int getId() {
        return id;
    }

    final int getBonus(int column) {
        // The id must be a row of table 0; nothing checks it.
        return LevelData.data[0][id][column];
    }
}
