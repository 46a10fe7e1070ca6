/*
 * Keeps an ordered list of ListItem entries with a cursor and a separate set of screen-level
 * actions, moves the cursor only over items whose isAvailable(menu) is true, and paints the list
 * into the menu's slot. The cursor is -1 when nothing is selected: addItem sets it to 0 on the
 * first add, clear sets it back to -1, and validateCursor repairs it after availability changes.
 * paint sizes the slot, gets the row count from computeVisibleRows, scrolls so the cursor's row is
 * shown, and draws each row through paintItem. paintItem records the widest drawn label in
 * maxWidth, which places the scroll arrows. The static gap, set by updateGap, spaces the rows for
 * every instance.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// Item menu/list rendering and navigation.
public final class ItemMenu
{
    private Menu menu;
    /**
     * Index into items of the selected entry, or -1 for no selection; because it is a short, the
     * move methods cast their arithmetic back to short.
     */
    private short cursor;
    private Vector items;
    /**
     * Actions that belong to the whole screen rather than to one item; they are counted and
     * collected alongside the selected item's actions.
     */
    private ListItem screenActions;
    private byte leftSoftFrame = -1;
    private byte rightSoftFrame = -1;
    /**
     * Set to 1 by markTextPage; while it is 1, paint draws only the menu overlay and skips the
     * item rows.
     */
    private byte textPage = 0;
    private byte inputMode = 0;
    /**
     * Horizontal slide of a selected label that is wider than its column; paintItem lowers it each
     * frame and validateCursor resets it to 0.
     */
    private int scrollOffset = 0;
    /**
     * Static, so it is shared by every instance; updateGap keeps it between 0 and 12 pixels, and
     * it is added between rows only, never after the last row.
     */
    private static int gap = 0;
    private static boolean enabled = true;
    private static int counter = 0;
    /**
     * Widest label drawn in the current paint pass; paint resets it to -1 before the rows are
     * drawn.
     */
    private int maxWidth;

    public ItemMenu(Menu menu)
    {
        this.menu = menu;
        items = new Vector();
        screenActions = new ListItem();
    }


    public static void enable()
    {
        enabled = true;
    }


    public static void disable()
    {
        enabled = false;
    }


    public static boolean isEnabled()
    {
        return enabled;
    }


    public static void resetCounter()
    {
        counter = 0;
    }


    public static void addToCounter(int v)
    {
        counter += v;
    }


    public static int getCounter()
    {
        return counter;
    }


    // Counts entries of the given type in the screen actions and the selected item.
    public final int countActions(int type)
    {
        // The screen actions always count; the selected item adds its own entries only when the
        // cursor points at a real item.
        int count = screenActions.countActions(type);
        if (cursor > -1 && items.size() > 0)
            count += ((ListItem)items.elementAt(cursor)).countActions(type);
        return count;
    }


    public final int countSelectedActions(int type)
    {
        int count = 0;
        if (cursor > -1 && items.size() > 0)
            count += ((ListItem)items.elementAt(cursor)).countActions(7);
        return count;
    }


    public final int countScreenActions(int type)
    {
        // This reads type 7 from the screen actions whatever type is passed in.
        return screenActions.countActions(7);
    }


    public final Vector collectActions(int type)
    {
        // The selected item's actions come first and the screen actions are appended after them,
        // so callers can rely on that order.
        Vector v = (items.size() > 0 && cursor >= 0) ? ((ListItem)items.elementAt(cursor)).getActions(type) : new Vector();
        for(int i = 0; i < screenActions.countActions(type); i++)
            v.addElement(screenActions.getAction(type, i));
        return v;
    }


    public final Vector collectScreenActions(int type)
    {
        Vector v = new Vector();
        for(int i = 0; i < screenActions.countActions(type); i++)
            v.addElement(screenActions.getAction(type, i));
        return v;
    }


    public final Vector collectSelectedActions(int type)
    {
        // Gives a new empty Vector rather than null when the list is empty or nothing is selected.
        return (items.size() > 0 && cursor >= 0) ? ((ListItem)items.elementAt(cursor)).getActions(type) : new Vector();
    }


    public final void setMenu(Menu menu)
    {
        this.menu = menu;
    }


    public final void setScreenActions(ListItem actions)
    {
        screenActions = actions;
    }


    public final int addItem(ListItem item)
    {
        items.addElement(item);
        // Only the first add moves the cursor; later adds leave the selection alone. The returned
        // size is the new item's 1-based position.
        if (cursor == -1)
            cursor = (short)0;
        return items.size();
    }


    private ListItem itemAt(int idx)
    {
        // Returns null for an index at or past the end instead of reading the Vector.
        return idx < items.size() ? (ListItem)items.elementAt(idx) : null;
    }


    public final int getItemCount()
    {
        return items.size();
    }


    public final void clear()
    {
        items.removeAllElements();
        // With the cursor at -1, the move methods return false until addItem or setCursor sets a
        // position again.
        cursor = (short)-1;
    }


    public final boolean moveNext()
    {
        if (cursor < 0 || items.size() == 0)
            return false;
        // Walks forward with wraparound, skipping unavailable items. Arriving back at the start
        // means no other item is available, so it returns false with the cursor where it began.
        // For example, with 3 items, cursor 2 and item 0 unavailable, the walk goes 0 (skipped),
        // then 1, and returns true.
        short start = cursor;
        do {
            ++cursor;
            if (cursor >= items.size())
                cursor = 0;
            if(cursor==start) return false;
        } while (!((ListItem)items.elementAt(cursor)).isAvailable(menu));
        return true;
    }


    public final boolean movePrevious()
    {
        if (cursor < 0 || items.size() == 0)
            return false;
        // Same walk as moveNext, but backwards, wrapping from index 0 to the last index.
        short start = cursor;
        do {
            --cursor;
            if (cursor < 0)
                cursor = (short)(items.size() - 1);
            if(cursor==start) return false;
        } while (!((ListItem)items.elementAt(cursor)).isAvailable(menu));
        return true;
    }


    // Selects the last available item, searching backwards from the end.
    public final boolean selectLast()
    {
        if (cursor < 0 || items.size() == 0)
            return false;
        // Starting from 0 makes the first decrement wrap to the last index, so the search begins
        // at the end. It stops without change when it reaches the current cursor. For example,
        // with 4 items, cursor 0, item 3 unavailable and item 2 available, the cursor becomes 2.
        short start = 0;
        do {
            --start;
            if (start < 0)
                start = (short)(items.size() - 1);
            if(start==cursor) return false;
        } while (!((ListItem)items.elementAt(start)).isAvailable(menu));
        cursor = start;
        return true;
    }


    public final void validateCursor()
    {
        // A repaired selection starts with its label unscrolled.
        scrollOffset = 0;
        // A -1 cursor is first raised to 0, so an empty list falls into the size check below and
        // ends at -1 again.
        if (cursor < 0)
            cursor = (short)0;
        if (cursor >= items.size())
        {
            cursor = (short)-1;
            return;
        }
        // If the item under the cursor is unavailable, moveNext looks for another. When none is
        // available, the cursor becomes -1.
        if (!((ListItem)items.elementAt(cursor)).isAvailable(menu) && !moveNext())
            cursor = (short)-1;
    }


    public final void setCursor(short idx)
    {
        // The index is stored without a range check; validateCursor can bring it back into range.
        cursor = idx;
    }


    public final int getLeftSoftFrame()
    {
        return leftSoftFrame;
    }


    public final void setLeftSoftFrame(byte frame)
    {
        leftSoftFrame = frame;
    }


    public final int getRightSoftFrame()
    {
        return rightSoftFrame;
    }


    public final void setRightSoftFrame(byte frame)
    {
        rightSoftFrame = frame;
    }


    public final void markTextPage(byte flag)
    {
        textPage = (byte)1;
    }


    public final int isTextPage()
    {
        return textPage;
    }


    /**
     * The argument is ignored; this always sets the input mode to 1.
     */
    public final void markInputMode(byte mode)
    {
        inputMode = (byte)1;
    }


    public final int getInputMode()
    {
        return inputMode;
    }


    // Renders menu items honoring alignment and gaps.
    public final void paint(Graphics g)
    {
        // When textPage is set, only the overlay is drawn and the item list is skipped
        // entirely.
        if (textPage == 1)
        {
            // With a slot, the slot is laid out for the overlay's content height and drawn, then
            // the overlay is placed inside the slot's insets. Without a slot, the overlay paints
            // where it already is.
            if (menu.getSlot() != null)
            {
                menu.getSlot().layout(menu.overlay.getContentHeight(), 1);
                menu.getSlot().paint(g);
                menu.getSlot().paintDecor(g);
                menu.overlay.setX(menu.getSlot().getAbsX() + menu.getSlot().getInsetLeft());
                menu.overlay.setY(menu.getSlot().getAbsY() + menu.getSlot().getInsetTop());
                menu.overlay.setHeight(menu.getSlot().getAbsHeight() - menu.getSlot().getInsetTop() - menu.getSlot().getInsetBottom());
            }
            menu.overlay.paint(g, 0, 0);
            return;
        }
        int itemHeight = menu.getSlot().getRowHeight();
        int slotLeft = menu.getSlot().getLeft();
        int enabledCount = countEnabledItems();
        // Layout slot to fit enabled items.
        menu.getSlot().layout(enabledCount, 0);
        menu.getSlot().paint(g);
        menu.getSlot().paintDecor(g);
        int itemX;
        // Sets the horizontal anchor. HCENTER uses the middle of the inner width, RIGHT the inner
        // right edge, and anything else the inner left edge; each row is then offset from the
        // anchor by its width. For example, left 0, width 100 and insets of 10 and 10 give a
        // centre anchor of 0 + 10 + 40 = 50.
        if ((menu.getSlot().getAlign() & Graphics.HCENTER) != 0)
            itemX = slotLeft + (menu.getSlot().getInsetLeft() + (
                menu.getSlot().getAbsWidth() -
                menu.getSlot().getInsetLeft() -
                menu.getSlot().getInsetRight() >> 1));
        else if ((menu.getSlot().getAlign() & Graphics.RIGHT) != 0)
            itemX = slotLeft + (menu.getSlot().getAbsWidth() - menu.getSlot().getInsetRight());
        else
            itemX = slotLeft + menu.getSlot().getInsetLeft();

        int startY = menu.getSlot().getAbsY() + menu.getSlot().getInsetTop();

        int visibleCount = computeVisibleRows();
        // The gap is counted once fewer times than the rows: 3 rows of 20 with a gap of 4 give 60
        // + 8 = 68. With VCENTER, an inner height of 100 then shifts startY by 50 - 34 = 16.
        int blockHeight = menu.getSlot().getRowHeight() * visibleCount +
            gap * (visibleCount - 1);
        // Center block vertically if alignment demands.
        if ((menu.getSlot().getAlign() & Graphics.VCENTER) != 0)
            startY += (menu.getSlot().getAbsHeight() - menu.getSlot().getInsetTop() -
                    menu.getSlot().getInsetBottom() >> 1) - (blockHeight >> 1);
        else if ((menu.getSlot().getAlign() & Graphics.BOTTOM) != 0)
            startY += menu.getSlot().getAbsHeight() - menu.getSlot().getInsetTop() -
                menu.getSlot().getInsetBottom() - blockHeight;
        // Rows are drawn with a vertical-centre anchor, so this is the distance from a row's top
        // to its midpoint.
        int halfHeight = (menu.getSlot().getRowHeight() >> 1) + 1;

        int drawnRows = 0;
        int alignBase = menu.getSlot().getAlign();
        // The slot's vertical alignment bits are swapped for VCENTER, which keeps the horizontal
        // bits for text placement.
        int originBase = alignBase & ~(Graphics.TOP | Graphics.BOTTOM);
        int align = originBase | Graphics.VCENTER;

        // Scroll so that the cursor falls inside the visible rows.
        int scrollStart = 0;
        // Counts the available items before the cursor and raises scrollStart until that count is
        // below visibleCount + scrollStart. For example, visibleCount 3 with 4 available items
        // before the cursor gives scrollStart 2.
        while (true)
        {
            int enabledBefore = 0;
            for (int i = 0; i < cursor; i++){
                if (i < items.size())
                    if (((ListItem)items.elementAt(i)).isAvailable(menu))
                        enabledBefore++;}
            if (enabledBefore < visibleCount + scrollStart)
                break;
            scrollStart++;
        }
        // Reset here so that paintItem can keep the largest width drawn in this frame.
        maxWidth = -1;
        for (int i = scrollStart; i < items.size(); i++)
        {
            int w;
            // The measured width places the highlight and decides whether the row needs the
            // clipped sliding path in paintItem.
            int itemId = ((ListItem)items.elementAt(i)).getId();
            if (((ListItem)items.elementAt(i)).isLabel)
                w = menu.container.getLabelWidth(menu.labelIds[itemId]);
            else
                w = menu.container.getTextWidth(itemId);

            int drawX;
            if ((menu.getSlot().getAlign() & Graphics.HCENTER) != 0)
            {
                // Items wider than the column are placed by the column width.
                if (menu.getSlot().getColumnWidth() > 0 && w > menu.getSlot().getColumnWidth())
                    drawX = itemX - (menu.getSlot().getColumnWidth() >> 1);
                else
                    drawX = itemX - (w >> 1);
            }
            else if ((menu.getSlot().getAlign() & Graphics.RIGHT) != 0)
            {
                // Items wider than the column are placed by the column width.
                if (menu.getSlot().getColumnWidth() > 0 && w > menu.getSlot().getColumnWidth())
                    drawX = itemX - menu.getSlot().getColumnWidth();
                else
                    drawX = itemX - w;
            }
            else
                drawX = itemX;

            // A flagged row is drawn only when it is pinned or its entry in menu.visibleFlags is
            // set.
            if (((ListItem)items.elementAt(i)).isFlagged)
            {
                if (((ListItem)items.elementAt(i)).isPinned)
                {
                    menu.getSlot().paintOverlay(g, drawX, startY, w, i == cursor);
                    paintItem(g, itemX, startY + halfHeight, (ListItem)items.elementAt(i), align,
                        i == cursor, w);
                }
                else if (menu.visibleFlags[((ListItem)items.elementAt(i)).getFlagIndex()])
                {
                    if (GameCore.isPaused())
                    {
                        // Paused: draw label instead of slot overlay.
                        if (i == cursor)
                            GameCore.getView().drawDivider(g, startY, itemHeight);
                    }
                    else
                        menu.getSlot().paintOverlay(g, drawX, startY, w, i == cursor);
                    paintItem(g, itemX, startY + halfHeight, (ListItem)items.elementAt(i), align,
                        i == cursor, w);
                }
                else
                {
                    // A flagged item whose flag is off takes up no row: undoing the step applied
                    // after the loop keeps both the y position and the row count unchanged.
                    startY -= itemHeight + gap;
                    drawnRows = drawnRows - 1;
                }
            }
            else
            {
                if (GameCore.isPaused())
                {
                    // Paused: draw label instead of slot overlay.
                    if (i == cursor)
                        GameCore.getView().drawDivider(g, startY, itemHeight);
                }
                else
                    menu.getSlot().paintOverlay(g, drawX, startY, w, i == cursor);
                paintItem(g, itemX, startY + halfHeight, (ListItem)items.elementAt(i), align,
                    i == cursor, w);
            }

            startY += itemHeight + gap;
            drawnRows = drawnRows + 1;
            // Stops once visibleCount rows are counted; hidden flagged rows don't count, because
            // their step was undone above.
            if (drawnRows == visibleCount)
                break;
        }

        // More available items than drawn rows means part of the list is off screen, so scroll
        // indicators are shown.
        if (drawnRows < enabledCount)
        {
            if (GameCore.getState() == 3)
            {
                // Show scroll arrows above and below the list.
                ScreenSlot slot = menu.getSlot();
                // In state 3, two consecutive softsCache frames are drawn above and below the
                // inner area at half the widest label width from the inner left edge. They are
                // pushed outward by the pulse value. Other states use the view's own arrows.
                GameCore.softsCache.drawFrameClipped(g, (4 << 1) | 4, 0,
                    slot.getAbsX() + slot.getInsetLeft() + maxWidth / 2, slot.getAbsY() +
                    slot.getInsetTop() - GameCore.getPulse(), 0);
                GameCore.softsCache.drawFrameClipped(g, ((4 << 1) | 4) + 1, 0,
                    slot.getAbsX() + slot.getInsetLeft() + maxWidth / 2, slot.getAbsY() +
                    slot.getAbsHeight() - slot.getInsetBottom() + GameCore.getPulse(), 0);
            }
            else
                GameCore.getView().drawArrows(g);
        }
    }


    private void paintItem(Graphics g, int x, int y, ListItem item, int align, boolean selected, int itemWidth)
    {
        // Saves the clip so it can be restored after drawing a row wider than its column.
        int old_x = g.getClipX();
        int old_y = g.getClipY();
        int old_w = g.getClipWidth();
        int old_h = g.getClipHeight();
        // A wide row is clipped to the column width from the slot's left edge and drawn from that
        // edge with HCENTER cleared.
        if (menu.getSlot().getColumnWidth() > 0 && itemWidth > menu.getSlot().getColumnWidth())
        {
            // Temporarily clip for scrolling long labels.
            g.setClip(menu.getSlot().getAbsX(), 0, menu.getSlot().getColumnWidth(), GameScreen.getScreenHeight());
            x = menu.getSlot().getAbsX();
            if ((align & Graphics.HCENTER) != 0)
                align &= ~Graphics.HCENTER;
            if (selected)
            {
                // Slide long text within its column.
                int speed;
                // Sets the pixels moved per frame. It is 2 when the delta is at least 100.
                // Otherwise it is 2 * delta / 100 when that reaches 1, which with integer division
                // happens from delta 50 and still gives 1. In all other cases it is 1.
                if (GameCore.getDelta() >= 100)
                    speed = 2;
                else if (GameCore.getDelta() > 0 && 2 * GameCore.getDelta() / 100 >= 1)
                    speed = 2 * GameCore.getDelta() / 100;
                else
                    speed = 1;
                scrollOffset = scrollOffset - speed;
                // After sliding its full width to the left, the text starts again from the
                // column's right edge. For example, with width 150, column 100 and speed 1, the
                // offset runs down to -151 and then jumps to 100.
                if (0 - scrollOffset > itemWidth)
                    scrollOffset = menu.getSlot().getColumnWidth();
                x += scrollOffset;
            }
        }
        if (selected)
            menu.getSlot().getParent().getFontSheet().images
                .setCurrentIndex(0);
        else
            menu.getSlot().getParent().getFontSheet().images
                .setCurrentIndex(0);
        // Label items are drawn through their label id.
        if (item.isLabel)
        {
            menu.container.drawLabel(g, menu.labelIds[item.getId()], x, y, align);
            // Re-measured from the same source that drew the row, and folded into maxWidth for the
            // scroll arrows.
            itemWidth = menu.container.getLabelWidth(menu.labelIds[item.getId()]);
        }
        else
        {
            menu.container.drawItem(g, item.getId(), x, y, align);
            itemWidth = menu.container.getTextWidth(item.getId());
        }
        if (itemWidth > maxWidth)
            maxWidth = itemWidth;
        // Restores the clip under the same condition that narrowed it above.
        if (menu.getSlot().getColumnWidth() > 0 && itemWidth > menu.getSlot().getColumnWidth())
            g.setClip(old_x, old_y, old_w, old_h);
    }


    /**
     * paint uses this count both to size the slot and to decide whether scroll arrows are needed.
     */
    private int countEnabledItems()
    {
        int count = 0;
        for (int i = 0; i < items.size(); i++){
            if (itemAt(i).isAvailable(menu))
                count++;}
        return count;
    }


    private int computeVisibleRows()
    {
        int total = 0;
        for (int i = 0; i < items.size(); i++){
            if (itemAt(i).isAvailable(menu))
                total++;}
        int itemHeight = menu.getSlot().getRowHeight();
        int visible = 0;
        // Fit as many rows as the slot can show.
        while (visible < total && (visible+1) * itemHeight + visible * gap <
            menu.getSlot().getAbsHeight() - menu.getSlot().getInsetTop() - menu.getSlot().getInsetBottom())
            visible++;
        if (visible > total)
            visible = total;
        return visible;
    }


    public final void updateGap()
    {
        // Gaps are spread only on compact screens, outside the text page mode and outside
        // state 4.
        if (!GameScreen.isCompact() || menu.getScreen().isTextPage() != 0 || GameCore.getState() == 4)
            gap = 0;
        else
        {
            // If the slot is missing or its row height is not positive, gap keeps its previous
            // value.
            ScreenSlot slot = menu.getSlot(GameCore.listSlot);
            if (slot != null)
            {
                int itemHeight = slot.getRowHeight();
                if (itemHeight > 0)
                {
                    int count = countEnabledItems();
                    int remaining;
                    // With no available rows there is nothing to space, and returning here also
                    // avoids dividing by zero.
                    if (count == 0)
                    {
                        gap = 0;
                        return;
                    }
                    // The spare inner height is shared out per row and capped at 12. For example,
                    // height 200, insets of 10 and 10, rows of 30 and 4 items give (180 - 120) / 4
                    // = 15, which is capped to 12. If the rows overflow the height, the negative
                    // result is raised to 0.
                    remaining = slot.getHeight() - slot.getInsetTop() - slot.getInsetBottom() - itemHeight * count;
                    gap = remaining / count;
                    if (gap > 12)
                        gap = 12;
                    if (gap < 0)
                        gap = 0;
                }
            }
        }
    }
}
