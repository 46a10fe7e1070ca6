/*
 * Keeps the stock in a Vector in the order items were added. remove drops the first matching
 * entry, and Item does not override equals, so it must be the same object. write and read share
 * one format: a count byte, then one id byte per item.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * The team's stock of items that no unit wears.
 */
public final class ItemList {
    private final Vector items = new Vector();

    public final void add(Item item) {
        items.addElement(item);
    }

    public final void addAll(ItemList list) {
        for (int i = 0; i < list.size(); i++) {
            add(list.get(i));
        }
    }

    public final void clear() {
        items.removeAllElements();
    }

    public final int size() {
        return items.size();
    }

    public final Item get(int i) {
        return (Item) items.elementAt(i);
    }

    public final void remove(Item item) {
        items.removeElement(item);
    }

    public final void write(DataOutputStream out) throws IOException {
        out.writeByte(items.size());
        for (int i = 0; i < items.size(); i++) {
            out.writeByte(get(i).getId());
        }
    }

    public final void read(DataInputStream in) throws IOException {
        // Cleared first so that reading replaces the stock instead of adding to it.
        clear();
        // A count byte that reads as 0 or negative leaves the list empty.
        for (int count = in.readByte(); count > 0; count--) {
            add(new Item(in.readByte()));
        }
    }
}
