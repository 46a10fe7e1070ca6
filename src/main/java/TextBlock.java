import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A box of text, wrapped at word boundaries to the box width and scrolled vertically: the help and
 * about pages, the message boxes and the campaign screens.
 */
public final class TextBlock
{
    private Container source;
    private boolean centred;
    private int x;
    private int y;
    private int width;
    private int height;
    private int lineGap;
    private char[] text;
    private Vector lines = new Vector();
    private int scrollRest;
    public int scrollOffset;

    public TextBlock()
    {
    }

    /** The texts are drawn with the font of source; centred puts each line in the middle. */
    public void init(Container source, boolean centred, boolean unused)
    {
        this.source = source;
        this.centred = centred;
    }

    public void setX(int x)
    {
        this.x = x;
    }

    public void setY(int y)
    {
        this.y = y;
    }

    /**
     * Lines are rebuilt only when the width changes. Height only clips the text and does not
     * affect wrapping.
     */
    public void setWidth(int width)
    {
        if(width != this.width)
        {
            this.width = width;
            layout();
        }
    }

    public void setHeight(int height)
    {
        this.height = height;
    }

    public int getX()
    {
        return x;
    }

    public int getY()
    {
        return y;
    }

    public int getWidth()
    {
        return width;
    }

    public int getHeight()
    {
        return height;
    }

    /** Sets the text (null hides it) and scrolls back to its top. */
    public void setText(char[] text)
    {
        this.text = text;
        scrollOffset = 0;
        // With no source set yet, this leaves the lines empty until layout runs again.
        layout();
    }

    public char[] getText()
    {
        return text;
    }

    /** Extra pixels between two lines. */
    public void setLineGap(int gap)
    {
        // Changes the spacing only; wrapping does not depend on it, so no layout is needed.
        lineGap = gap;
    }

    /** Breaks the text into lines that fit the width: at '\n', else at the last space that fits. */
    public void layout()
    {
        lines.removeAllElements();
        if(text == null || source == null)
            return;
        int start = 0;
        // The "<=" adds an empty last line after a final '\n', and empty text gives a single empty
        // line.
        while(start <= text.length)
        {
            int end = start;
            int lastSpace = -1;
            while(end < text.length && text[end] != '\n')
            {
                if(text[end] == ' ')
                    lastSpace = end;
                // The first character of a line always fits, so a glyph wider than the box still
                // makes progress.
                if(end > start && source.getFont().charsWidth(text, start, end + 1 - start) > width)
                    break;
                end++;
            }
            int next = end + 1;
            // Breaks at the last space before the overflow and drops that space. With 6 characters
            // of room, "the quick" becomes "the" and "quick".
            if(end < text.length && text[end] != '\n' && lastSpace > start)
            {
                end = lastSpace;
                next = lastSpace + 1;
            } else
            if(end < text.length && text[end] != '\n')
            {
                // With no space to break at, the word is cut and the overflowing character starts
                // the next line.
                next = end;
            }
            char[] line = new char[end - start];
            System.arraycopy(text, start, line, 0, line.length);
            lines.addElement(line);
            start = next;
        }
    }

    public int getContentHeight()
    {
        if(lines.size() == 0 || source == null)
            return 0;
        // n lines give n heights and n-1 gaps. Three 12-pixel lines with a gap of 2 are 40 pixels
        // high.
        return lines.size() * (source.getFont().getHeight() + lineGap) - lineGap;
    }

    /** Draws the visible lines inside the box moved by dx, dy. */
    public void paint(Graphics g, int dx, int dy)
    {
        if(source == null)
            return;
        // The caller's clip is saved here and restored below.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        // clipRect intersects with the current clip, so the box never draws outside the caller's
        // area.
        g.clipRect(x + dx, y + dy, width, height);
        int lineHeight = source.getFont().getHeight() + lineGap;
        for(int i = 0; i < lines.size(); i++)
        {
            int top = y + dy + i * lineHeight - scrollOffset;
            // Lines wholly outside the box are skipped; a partly visible line is drawn and
            // clipped.
            if(top + lineHeight < y + dy || top > y + dy + height)
                continue;
            if(centred)
                source.drawText(g, (char[])lines.elementAt(i), x + dx + (width >> 1), top, Graphics.TOP | Graphics.HCENTER);
            else
                source.drawText(g, (char[])lines.elementAt(i), x + dx, top, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public void scrollUp(int pxPerSec, int dt)
    {
        scrollOffset -= step(pxPerSec, dt);
        if(scrollOffset < 0)
            scrollOffset = 0;
    }

    public void scrollDown(int pxPerSec, int dt)
    {
        scrollOffset += step(pxPerSec, dt);
        // When the text is shorter than the box this limit is negative, and the next check sets it
        // to 0.
        if(scrollOffset > getContentHeight() - height)
            scrollOffset = getContentHeight() - height;
        if(scrollOffset < 0)
            scrollOffset = 0;
    }

    // Whole pixels for this frame; the fraction is kept, so that short frames still scroll.
    private int step(int pxPerSec, int dt)
    {
        // Works in pixel-milliseconds. At 30 px/s with 16 ms frames the rest is 480, then 960,
        // then 1440, which gives 1 pixel and keeps 440.
        scrollRest += pxPerSec * dt;
        int pixels = scrollRest / 1000;
        scrollRest -= pixels * 1000;
        return pixels;
    }

    public boolean canScrollUp()
    {
        return scrollOffset > 0;
    }

    public boolean canScrollDown()
    {
        // False when all the text fits in the box.
        return scrollOffset + height < getContentHeight();
    }

    /** Clears the text and the scroll. */
    public void reset()
    {
        setText(null);
    }
}
