import java.util.Vector;

/**
 * One row of a menu screen, with its action lists by key type (0 left soft, 1 right soft, 2 left,
 * 3 right, 4 up, 5 down, 6 fire, 7 on focus). Each action is an int[] whose first value is a
 * GameCore command. ItemMenu also keeps one ListItem per screen for the screen's own actions.
 */
public final class ListItem
{
    public boolean selectable;
    // A flagged row is shown only while Menu.visibleFlags[flagIndex] is set, a pinned one always.
    public boolean isFlagged;
    public boolean isPinned;
    // Rows made in code show a label (Menu.setLabel); rows read from m.smi say which they show.
    public boolean isLabel = true;
    private short id;
    private int flagIndex;
    /**
     * One Vector per key type 0 to 7, made on the first add. A type outside 0 to 7 throws in
     * addAction and getAction.
     */
    private Vector[] actions = new Vector[8];

    public final void setId(short id)
    {
        this.id = id;
    }

    /** The text id, or the label id when isLabel. */
    public final int getId()
    {
        return id;
    }

    public final void setFlagIndex(int flagIndex)
    {
        this.flagIndex = flagIndex;
    }

    public final int getFlagIndex()
    {
        return flagIndex;
    }

    public final void addAction(int type, int[] action)
    {
        if(actions[type] == null)
            actions[type] = new Vector();
        actions[type].addElement(action);
    }

    /** Type -1 (a key that has no slot) has no actions. */
    public final int countActions(int type)
    {
        if(type < 0 || type >= actions.length || actions[type] == null)
            return 0;
        return actions[type].size();
    }

    /**
     * i must be below countActions(type); a type with no actions has a null Vector here.
     */
    public final Object getAction(int type, int i)
    {
        return actions[type].elementAt(i);
    }

    /** A new Vector, which the caller may add to. */
    public final Vector getActions(int type)
    {
        // The caller's additions go to this copy, never to the item's own list.
        Vector v = new Vector();
        for(int i = 0; i < countActions(type); i++)
            v.addElement(actions[type].elementAt(i));
        return v;
    }

    public final boolean isAvailable(Menu menu)
    {
        // flagIndex is read only for a flagged, unpinned row, so it must then be below
        // visibleFlags.length (8).
        return selectable && (!isFlagged || isPinned || menu.visibleFlags[flagIndex]);
    }
}
