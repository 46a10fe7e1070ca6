import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

/**
 * The campaign data holds what the flow takes on trust: a loadout loops for ever without enough
 * unlocked types for its slots, a briefing step names a bar and an existing line, and every level
 * has the texts its failure and summary show, in both languages.
 */
public class CampaignDataTest {
    private static Container texts(MIDlet midlet, String file) {
        Container c = new Container(midlet, file);
        c.load(midlet, file, 0);
        // Every text file must hold exactly two languages.
        assertEquals(file, 2, c.getLanguageCount());
        return c;
    }

    @Test
    public void everyLevelHasTheRowsAndTextsTheFlowReads() {
        Phone.start();
        MIDlet midlet = new GameMidlet();
        LevelData.load(midlet, "config.sse");
        int levels = LevelData.data[15].length;
        // The demo check reads the fifth row, so at least that many levels are needed.
        assertTrue(levels >= 6);
        assertEquals("the demo ends after a map level", 0, LevelData.data[15][4][1]);
        assertTrue("the last level is a map level", LevelData.data[15][levels - 1][1] <= 0);
        for (int level = 1; level <= levels; level++) {
            int[] units = LevelData.data[14][level - 1];
            int open = 0;
            for (int unit = 0; unit < 7; unit++)
                if (units[unit] > 0)
                    open++;
            // Column 7 is the slot count. It must be at least 1 and no more than the number of
            // unlocked types among columns 0 to 6.
            assertTrue("slots of level " + level, units[7] >= 1 && units[7] <= open);
            Container hq = texts(midlet, "hq_" + level + ".sts");
            int[] steps = LevelData.data[13][level - 1];
            // A step count followed by three values per step, so 2 steps give 7 values. The first
            // is the bar, 0 or 1, and the third is a line of the hq file.
            assertEquals(1 + 3 * steps[0], steps.length);
            for (int step = 0; step < steps[0]; step++) {
                assertTrue(steps[step * 3 + 1] == 0 || steps[step * 3 + 1] == 1);
                assertTrue(hq.getText(steps[step * 3 + 3]).length > 0);
            }
            Container lvl = texts(midlet, "lvl_" + level + ".sts");
            // The level's own text from column 4, plus the fixed ids its failure and summary
            // screens read.
            int[] ids = {LevelData.data[15][level - 1][4], 79, 67, 71, 72, 91, 92, 93, 94, 95, 96};
            for (int i = 0; i < ids.length; i++)
                assertTrue("lvl_" + level + " text " + ids[i], lvl.getText(ids[i]).length > 0);
        }
    }
}
