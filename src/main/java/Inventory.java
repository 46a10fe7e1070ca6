/*
 * Holds a fixed number of equipment slots, set at construction, that callers fill or clear by
 * index. The three bonus getters each total one column of table 0 over the filled slots. save and
 * load must be paired on the same slot count, since neither writes nor reads a length.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A unit's equipment slots; a null slot is empty. The bonuses are the sums over the worn items.
 */
public final class Inventory {
    private final Item[] slots;

    public Inventory(int size) {
        slots = new Item[size];
    }

    public final int size() {
        return slots.length;
    }

    public final Item get(int i) {
        return slots[i];
    }

    public final void set(int i, Item item) {
        slots[i] = item;
    }

    public final int getArmorBonus() {
        return sum(0);
    }

    public final int getHealthBonus() {
        return sum(1);
    }

    public final int getAimBonus() {
        return sum(2);
    }

    /**
     * column picks the bonus from each item's row of table 0. For example, worn items with armour
     * 3 and 5 and an empty slot give getArmorBonus() 8.
     */
    private int sum(int column) {
        int total = 0;
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] != null) {
                total += slots[i].getBonus(column);
            }
        }
        return total;
    }

    /**
     * One id per slot, -1 for an empty slot.
     */
    public final void save(DataOutputStream out) throws IOException {
        for (int i = 0; i < slots.length; i++) {
            out.writeByte(slots[i] == null ? -1 : slots[i].getId());
        }
    }

    public final void load(DataInputStream in) throws IOException {
        for (int i = 0; i < slots.length; i++) {
            // readByte is signed, so any negative byte empties the slot, including the -1 that
            // save writes for an empty one.
            int id = in.readByte();
            slots[i] = id < 0 ? null : new Item(id);
        }
    }
}
