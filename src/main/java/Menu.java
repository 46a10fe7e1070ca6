import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The menu screens read from m.smi, the slots (screen areas) they are drawn in, the text page
 * shown by command 17, the labels and the item flags. GameCore runs the actions.
 *
 * m.smi is UTF-8 text, one statement a line; '#' starts a comment:
 *   layout N                  slot layout variant (2 = centre vertically on screens not 220 high)
 *   screen ID                 starts a screen; the lines below belong to it
 *   soft LEFT RIGHT           soft-key icon frames of the softs sheet (-1 = none)
 *   item text ID [flag N] [pinned]    a row showing text ID; flag N shows it only while flag N is set
 *   item label ID [flag N] [pinned]   a row showing label ID
 *   on KEYS CMD ARGS...       an action: of the screen before its first item, else of the last item.
 *                             KEYS is a comma list of lsoft, rsoft, left, right, up, down, fire and
 *                             enter (screen: on entering) or focus (item: on getting the cursor).
 */
public final class Menu
{
    private static final String[] KEYS = { "lsoft", "rsoft", "left", "right", "up", "down", "fire", "enter", "focus" };
    public Container container;
    public TextBlock overlay = new TextBlock();
    public boolean[] visibleFlags = new boolean[8];
    /**
     * By default each label id maps to itself.
     */
    public int[] labelIds = new int[64];
    /**
     * Screens grow to the highest id read; ids never declared stay null, and getScreen fails on
     * them.
     */
    private ItemMenu[] screens = new ItemMenu[0];
    private int screenId;
    private Vector slots = new Vector();
    private int slotIndex;
    private SpriteSheet sprites;
    private int layout;
    private boolean centred;

    public Menu()
    {
        for(int i = 0; i < labelIds.length; i++)
            labelIds[i] = i;
    }

    public void load(MIDlet midlet, String file)
    {
        Vector lines = GameUtil.readLines(midlet, file);
        ItemMenu screen = null;
        ListItem owner = null;
        for(int i = 0; i < lines.size(); i++)
        {
            String line = (String) lines.elementAt(i);
            if(line.indexOf('#') >= 0)
                line = line.substring(0, line.indexOf('#'));
            String[] tokens = GameUtil.tokens(line);
            if(tokens.length == 0)
                continue;
            if(tokens[0].equals("layout"))
            {
                layout = Integer.parseInt(tokens[1]);
            } else
            if(tokens[0].equals("screen"))
            {
                int id = Integer.parseInt(tokens[1]);
                // The array grows to id + 1, so screens may come in any order. A repeated id
                // replaces the earlier screen.
                if(id >= screens.length)
                {
                    ItemMenu[] larger = new ItemMenu[id + 1];
                    System.arraycopy(screens, 0, larger, 0, screens.length);
                    screens = larger;
                }
                screen = new ItemMenu(this);
                // owner starts as the screen's own action row, so "on" lines before the first item
                // belong to the screen.
                owner = new ListItem();
                screen.setScreenActions(owner);
                screens[id] = screen;
            } else
            if(tokens[0].equals("soft"))
            {
                // "soft", "item" and "on" lines must follow a "screen" line, because screen and
                // owner are still null before it.
                screen.setLeftSoftFrame((byte)Integer.parseInt(tokens[1]));
                screen.setRightSoftFrame((byte)Integer.parseInt(tokens[2]));
            } else
            if(tokens[0].equals("item"))
            {
                owner = new ListItem();
                owner.selectable = true;
                // Any word other than "label" makes the row show text.
                owner.isLabel = tokens[1].equals("label");
                owner.setId((short)Integer.parseInt(tokens[2]));
                for(int k = 3; k < tokens.length; k++)
                    if(tokens[k].equals("pinned"))
                    {
                        owner.isPinned = true;
                    } else
                    if(tokens[k].equals("flag"))
                    {
                        owner.isFlagged = true;
                        // "flag" consumes the next token as its index; the index must be below 8
                        // when visibility is checked.
                        owner.setFlagIndex(Integer.parseInt(tokens[++k]));
                    }
                screen.addItem(owner);
            } else
            if(tokens[0].equals("on"))
            {
                // tokens[2] is the command and the rest are its arguments. "on" with only a key
                // list gives an empty action.
                int[] action = new int[tokens.length - 2];
                for(int k = 0; k < action.length; k++)
                    action[k] = Integer.parseInt(tokens[k + 2]);
                // Wrapping both sides in commas matches whole names only. "on left,fire 5 1"
                // matches left (2) and fire (6), and both get the same array {5, 1}.
                String keys = (new StringBuffer(",")).append(tokens[1]).append(',').toString();
                for(int k = 0; k < KEYS.length; k++)
                    if(keys.indexOf((new StringBuffer(",")).append(KEYS[k]).append(',').toString()) >= 0)
                        owner.addAction(k < 7 ? k : 7, action);
            }
        }
    }

    /** A new action: command cmd followed by argc arguments, all 0. */
    public static int[] getCommand(int cmd, int argc)
    {
        int[] action = new int[argc + 1];
        action[0] = cmd;
        return action;
    }

    public void setContainer(Container c)
    {
        container = c;
        // Slots already added get the new container. A slot added later takes whatever container
        // is current in addSlot.
        for(int i = 0; i < slots.size(); i++)
            ((ScreenSlot)slots.elementAt(i)).setParent(c);
    }

    /** The tile sheet of every slot; null frees the menu sheet while a game runs. */
    public void setSprites(SpriteSheet sheet)
    {
        sprites = sheet;
        // As with setContainer, this reaches every slot, including those added without sprites.
        for(int i = 0; i < slots.size(); i++)
            ((ScreenSlot)slots.elementAt(i)).setTileSet(sheet);
    }

    public void setScreenId(int id)
    {
        screenId = id;
    }

    public ItemMenu getScreen()
    {
        // screenId must name a screen declared in m.smi.
        return screens[screenId];
    }

    public void addSlot(ScreenSlot slot, boolean withContainer, boolean withSprites)
    {
        if(withContainer)
            slot.setParent(container);
        if(withSprites)
            slot.setTileSet(sprites);
        slots.addElement(slot);
    }

    /** Chooses the slot the current screen is drawn in. */
    public void setSlotIndex(int i)
    {
        slotIndex = i;
    }

    public ScreenSlot getSlot()
    {
        return getSlot(slotIndex);
    }

    public ScreenSlot getSlot(int i)
    {
        if(i < 0 || i >= slots.size())
            return null;
        return (ScreenSlot)slots.elementAt(i);
    }

    public int getLayout()
    {
        return layout;
    }

    public void setItemEnabled(int flag, boolean on)
    {
        visibleFlags[flag] = on;
    }

    public boolean testCondition(int flag)
    {
        return visibleFlags[flag];
    }

    public void setLabel(char[] text, int id)
    {
        container.setLabel(text, id);
    }

    /** Text pages put their lines in the middle when set. */
    public void setCentred(boolean centred)
    {
        this.centred = centred;
    }

    /** Fills the text page with text id, or with label id, wrapped to the current slot. */
    public void setPageText(int id, boolean isLabel)
    {
        ScreenSlot slot = getSlot();
        overlay.init(container, centred, false);
        // Text wraps to the slot's inner width, inside both insets.
        overlay.setWidth(slot.getWidth() - slot.getInsetLeft() - slot.getInsetRight());
        overlay.setText(isLabel ? container.getLabel(id) : container.getText(id));
    }

    public int countKeyActions(int key)
    {
        return getScreen().countActions(key);
    }

    public Vector getKeyActions(int key)
    {
        return getScreen().collectActions(key);
    }

    public int countEnterActions()
    {
        // Slot 7 of the screen's own actions holds the "enter" actions.
        return getScreen().countScreenActions(7);
    }

    public Vector getEnterActions(int type)
    {
        return getScreen().collectScreenActions(type);
    }

    public int countFocusActions()
    {
        // Slot 7 of the selected item holds the "focus" actions.
        return getScreen().countSelectedActions(7);
    }

    public Vector getFocusActions(int type)
    {
        return getScreen().collectSelectedActions(type);
    }

    public void paint(Graphics g)
    {
        getScreen().updateGap();
        getScreen().paint(g);
    }
}
