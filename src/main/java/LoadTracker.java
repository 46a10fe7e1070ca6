import javax.microedition.lcdui.Graphics;

/**
 * The loading screen: a progress bar over a given number of steps, under frame 0 of the /loading
 * sheet, with the percentage once a text table is known.
 */
public final class LoadTracker
{
    private static LoadTracker instance;
    private SpriteSheet sprites;
    private Container strings;
    private int total = 1;
    private int done;

    public static LoadTracker getInstance()
    {
        if(instance == null)
            instance = new LoadTracker();
        return instance;
    }

    public void setSprites(SpriteSheet sheet)
    {
        sprites = sheet;
    }

    public void setStrings(Container table)
    {
        strings = table;
    }

    /** Starts a run of the given number of steps. */
    public void begin(int steps)
    {
        // total is at least 1, so paint never divides by zero.
        total = steps > 0 ? steps : 1;
        done = 0;
    }

    /** One step done; steps beyond the total are ignored. */
    public void step()
    {
        if(done < total)
            done++;
    }

    public void paint(Graphics g)
    {
        int w = GameScreen.getScreenWidth();
        int h = GameScreen.getScreenHeight();
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        if(sprites != null)
            sprites.drawFrameClipped(g, 0, 0, w >> 1, h / 3, 0);
        int barWidth = w * 3 / 4;
        // Subtraction binds tighter than the shift, so this is (w - barWidth) / 2. For w = 240,
        // barWidth is 180 and barX is 30.
        int barX = w - barWidth >> 1;
        int barY = h * 2 / 3;
        g.setColor(0x304609);
        // step() keeps done at or below total, so the fill never passes the outline.
        g.fillRect(barX, barY, barWidth * done / total, 8);
        g.setColor(0xffffff);
        g.drawRect(barX, barY, barWidth, 8);
        // The percentage needs a font, so it appears only after setStrings.
        if(strings != null)
            strings.drawText(g, (new StringBuffer()).append(done * 100 / total).append('%').toString().toCharArray(), w >> 1, barY + 12, Graphics.TOP | Graphics.HCENTER);
    }
}
