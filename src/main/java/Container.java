import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * A text table (.sts file) in one language, and the font its texts are drawn with.
 * An .sts file is UTF-8 text: lines starting with '#' and empty lines are skipped, the first other
 * line names the languages ("English|Polski"), and every further line is
 * "id=text in language 0|text in language 1", where the two characters \n stand for a line break.
 * Texts are drawn with the system font; the font sheet is only kept for its palette.
 */
public final class Container
{
    /**
     * One font serves every table; the font sheet changes nothing that is drawn.
     */
    private static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    private static final char[] EMPTY = new char[0];
    private MIDlet midlet;
    private String file;
    private SpriteSheet sheet;
    private char[][] names = new char[0][];
    private char[][] texts = new char[0][];
    // Labels are texts made at run time (volume, language names...), set through Menu.setLabel.
    private char[][] labels = new char[0][];
    private boolean loaded;

    public Container(MIDlet midlet, String file)
    {
        this.midlet = midlet;
        this.file = file;
    }

    /**
     * Takes the font sheet and reads the language names of the file; the texts are read only when a
     * language is chosen.
     */
    public void load(SpriteSheet fontSheet)
    {
        sheet = fontSheet;
        // Language -1 stops after the header line, so only the names are read and the texts stay
        // as they were.
        read(-1);
    }

    /** Reads the texts of language lang from the given file. */
    public void load(MIDlet midlet, String file, int lang)
    {
        this.midlet = midlet;
        this.file = file;
        read(lang);
        loaded = true;
    }

    private void read(int lang)
    {
        // Only a language read starts the texts afresh.
        if(lang >= 0)
            texts = new char[0][];
        Vector lines = GameUtil.readLines(midlet, file);
        boolean header = true;
        for(int k = 0; k < lines.size(); k++)
        {
            String line = (String) lines.elementAt(k);
            if(line.length() == 0 || line.charAt(0) == '#')
                continue;
            if(header)
            {
                header = false;
                names = split(line);
                if(lang < 0)
                    return;
                continue;
            }
            int eq = line.indexOf('=');
            // A line with no '=' or nothing before it is skipped.
            if(eq < 1)
                continue;
            // A non-numeric id throws NumberFormatException out of read.
            int id = Integer.parseInt(line.substring(0, eq).trim());
            char[][] columns = split(line.substring(eq + 1));
            // A text missing in this language falls back to the first language.
            texts = put(texts, id, decode(columns[lang < columns.length ? lang : 0]));
        }
    }

    private static char[][] split(String s)
    {
        // There is one part more than there are bars: "a|" gives "a" and an empty part.
        int count = 1;
        for(int i = 0; i < s.length(); i++)
            if(s.charAt(i) == '|')
                count++;
        char[][] parts = new char[count][];
        int start = 0;
        for(int k = 0; k < count; k++)
        {
            int end = s.indexOf('|', start);
            if(end < 0)
                end = s.length();
            parts[k] = s.substring(start, end).toCharArray();
            start = end + 1;
        }
        return parts;
    }

    private static char[] decode(char[] raw)
    {
        StringBuffer b = new StringBuffer();
        // Only a backslash followed by n becomes a line break; a lone or trailing backslash is
        // kept.
        for(int i = 0; i < raw.length; i++)
            if(raw[i] == '\\' && i + 1 < raw.length && raw[i + 1] == 'n')
            {
                b.append('\n');
                i++;
            } else
            {
                b.append(raw[i]);
            }
        return b.toString().toCharArray();
    }

    private static char[][] put(char[][] table, int id, char[] text)
    {
        // A negative id throws. A larger id grows the table to id + 16, so the ids just above it
        // fit without another copy.
        if(id >= table.length)
        {
            char[][] larger = new char[id + 16][];
            System.arraycopy(table, 0, larger, 0, table.length);
            table = larger;
        }
        table[id] = text;
        return table;
    }

    private static char[] get(char[][] table, int id)
    {
        // A missing text is the shared empty array, never null.
        if(id < 0 || id >= table.length || table[id] == null)
            return EMPTY;
        return table[id];
    }

    public boolean isLoaded()
    {
        return loaded;
    }

    /** The number of languages in the file. */
    public int getLanguageCount()
    {
        return names.length;
    }

    public char[] getLanguageName(int lang)
    {
        return get(names, lang);
    }

    public char[] getText(int id)
    {
        return get(texts, id);
    }

    /**
     * The id is a byte, so only ids 0..127 can be set this way.
     */
    public void setText(char[] text, byte id)
    {
        texts = put(texts, id, text);
    }

    public void setLabel(char[] text, int id)
    {
        labels = put(labels, id, text);
    }

    public char[] getLabel(int id)
    {
        return get(labels, id);
    }

    public void drawText(Graphics g, int id, int x, int y, int anchor)
    {
        drawText(g, getText(id), x, y, anchor);
    }

    public void drawItem(Graphics g, int id, int x, int y, int anchor)
    {
        drawText(g, getText(id), x, y, anchor);
    }

    public void drawLabel(Graphics g, int id, int x, int y, int anchor)
    {
        drawText(g, get(labels, id), x, y, anchor);
    }

    /**
     * drawString refuses VCENTER, so a vertically centred text is drawn from its top, half a line
     * higher. Without a horizontal or vertical bit the text hangs from its top-left corner.
     */
    public void drawText(Graphics g, char[] text, int x, int y, int anchor)
    {
        if(text == null)
            return;
        if((anchor & Graphics.VCENTER) != 0)
        {
            // VCENTER is swapped for TOP and the text raised half a font height: y 100 with a
            // 16-pixel font is drawn from 92.
            anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
            y -= font.getHeight() >> 1;
        }
        if((anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE)) == 0)
            anchor |= Graphics.TOP;
        if((anchor & (Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER)) == 0)
            anchor |= Graphics.LEFT;
        g.setFont(font);
        // Always white, whatever the sheet's palette.
        g.setColor(0xffffff);
        g.drawChars(text, 0, text.length, x, y, anchor);
    }

    public int getTextWidth(int id)
    {
        return stringWidth(getText(id));
    }

    public int getLabelWidth(int id)
    {
        return stringWidth(get(labels, id));
    }

    public int stringWidth(char[] text)
    {
        return text == null ? 0 : font.charsWidth(text, 0, text.length);
    }

    public void setFont(SpriteSheet fontSheet)
    {
        sheet = fontSheet;
    }

    public Font getFont()
    {
        return font;
    }

    /** The font sheet, whose palette ItemMenu selects. */
    public SpriteSheet getFontSheet()
    {
        return sheet;
    }
}
