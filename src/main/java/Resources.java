import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

/**
 * The high-score table: the best scores of finished campaigns with their results, kept in the
 * record store "Scores" so that they outlive a restart. Shown by menu command 36, emptied by 23.
 */
public final class Resources
{
    private static final int ROWS = 5;
    private int[] scores = new int[ROWS];
    private int[] results = new int[ROWS];
    private int count;

    /**
     * Reads the record as a byte count followed by a score and a result per row. A missing or cut
     * record throws into the empty catch, which leaves the rows read so far. A null stream does
     * the same and leaves the table empty.
     */
    public Resources()
    {
        DataInputStream input = GameScreen.loadRecord("Scores");
        try
        {
            int n = input.readByte();
            // Rows past the fifth in the record are ignored.
            for(int i = 0; i < n && i < ROWS; i++)
            {
                scores[i] = input.readInt();
                results[i] = input.readInt();
                // Counted only after both ints of a row are read, so a row cut in half is left
                // out.
                count++;
            }
        }
        catch(Exception exception) { }
        finally
        {
            if(input != null)
                try
                {
                    GameScreen.closeRecordStore();
                    input.close();
                }
                catch(Exception exception1) { }
        }
    }

    /**
     * Writes the same layout the constructor reads. A failed write is dropped, and the table in
     * memory stays as it is.
     */
    private void save()
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(bytes);
        try
        {
            output.writeByte(count);
            for(int i = 0; i < count; i++)
            {
                output.writeInt(scores[i]);
                output.writeInt(results[i]);
            }
            GameScreen.saveRecord("Scores", bytes);
            output.close();
        }
        catch(Exception exception) { }
    }

    /** Empties the table. */
    public void reset()
    {
        count = 0;
        save();
    }

    /** Puts the score in its place, if it is among the best; the lowest then drops out. */
    public void submitScore(int result, int score)
    {
        // Starts at the first free row, or at the last row when the table is full; that row may
        // then be overwritten.
        int i = count < ROWS ? count : ROWS - 1;
        // When the table is full, a score that does not beat the lowest is not entered, so on a
        // tie the older row stays.
        if(count == ROWS && score <= scores[i])
            return;
        // Moves lower scores down one row each. Equal scores stay above the new one: with 500,
        // 300, 100, a new 300 goes third, giving 500, 300, 300, 100.
        while(i > 0 && scores[i - 1] < score)
        {
            scores[i] = scores[i - 1];
            results[i] = results[i - 1];
            i--;
        }
        scores[i] = score;
        results[i] = result;
        // Once the table is full, count stays at ROWS and the old last row is gone.
        if(count < ROWS)
            count++;
        save();
    }

    /** Shows the table until fire or a soft key is pressed; false then. */
    public boolean update(int dt)
    {
        return !(GameScreen.isKeyChanged() && (GameScreen.isKeyDown(16) || GameScreen.isKeyDown(64) || GameScreen.isKeyDown(128)));
    }

    public void paint(Graphics g)
    {
        int w = GameScreen.getScreenWidth();
        int h = GameScreen.getScreenHeight();
        Container texts = GameCore.getMenuTexts();
        GameUtil.fillGradient(g, 0, 0, w, h, 0x304609, 0x192d13);
        // Row pitch is the font height plus 4 pixels.
        int line = texts.getFont().getHeight() + 4;
        // Text 5 is the heading. The rows start two pitches below it, which leaves one empty line.
        texts.drawText(g, 5, w >> 1, h / 6, Graphics.TOP | Graphics.HCENTER);
        for(int i = 0; i < ROWS; i++)
            texts.drawText(g, row(i).toCharArray(), w >> 1, h / 6 + (i + 2) * line, Graphics.TOP | Graphics.HCENTER);
    }

    private String row(int i)
    {
        // Gives "1.  1200  (350)" for a filled row and "3.  -" for an empty one.
        StringBuffer b = (new StringBuffer()).append(i + 1).append(".  ");
        if(i >= count)
            return b.append('-').toString();
        return b.append(scores[i]).append("  (").append(results[i]).append(')').toString();
    }

    /**
     * Text textId of m.sts with "/S" replaced by the score and "/R" by the result; with table set,
     * the high-score table follows it.
     */
    public static char[] buildScoreText(int textId, int result, int score, boolean table)
    {
        Container texts = GameCore.getMenuTexts();
        char[] chars = texts.getText(textId);
        StringBuffer b = new StringBuffer();
        // A '/' that is not followed by S or R, or that ends the text, is copied as it is.
        for(int k = 0; k < chars.length; k++)
            if(chars[k] == '/' && k + 1 < chars.length && (chars[k + 1] == 'S' || chars[k + 1] == 'R'))
            {
                b.append(chars[k + 1] == 'S' ? score : result);
                // Skips the S or R that has just been replaced.
                k++;
            } else
            {
                b.append(chars[k]);
            }
        if(table)
        {
            // Loads the table afresh from the record store, so it shows what was last saved.
            Resources best = new Resources();
            b.append("\n\n").append(texts.getText(5));
            for(int i = 0; i < ROWS; i++)
                b.append('\n').append(best.row(i));
        }
        return b.toString().toCharArray();
    }
}
