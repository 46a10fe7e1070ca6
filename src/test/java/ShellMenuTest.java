/*
 * Walks through start-up and the menus over one started game, in name order from a_ to z_. Tests
 * issue GameCore commands directly, step frames by hand, and check labels, volumes, state numbers
 * and painted pixels. Each test depends on what earlier ones left behind: English from a_, the
 * main menu from b_ onward, and the running flag that y_ clears and z_ sets back. Phone records
 * the platform request, so y_ can check that the JAD's buy URL was opened.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Start-up and the menus, run by the game's own loop and GameCore's command handling. The game is
 * started once (its state is static); its thread is then held still and the test steps the frames.
 * The JAD adds HO-BuySetup, so that the Buy entry and the exit offer exist; the tests that end the
 * MIDlet come last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShellMenuTest {
    private static GameCore core;

    @BeforeClass
    public static void startGame() throws Exception {
        Phone.start();
        // Set after Phone.start, which clears the properties, and before startGame, so the game
        // sees them from its start.
        Phone.properties.put("HO-BuySetup", "MENU,EXIT");
        Phone.properties.put("HO-URL-en", "http://localhost/buy");
        core = Phone.startGame();
    }

    // One frame as the game thread runs it.
    private static void frame(int ms) {
        core.update(ms);
        // Clears the key-changed flag after each update, so that the next frame does not see the
        // same change again.
        GameScreen.clearKeyChanged(false);
    }

    private static void frames(int n) {
        for (int i = 0; i < n; i++)
            frame(50);
    }

    private static Menu menu() throws Exception {
        // mainScreen is a private static field of GameCore, so it is read by reflection.
        Field f = GameCore.class.getDeclaredField("mainScreen");
        f.setAccessible(true);
        return (Menu) f.get(null);
    }

    private static String label(int id) {
        return new String(GameCore.getMenuTexts().getLabel(id));
    }

    private static void press(int code) {
        try {
            // Key events go through the GameScreen instance, with a frame after each, so a press
            // and its release fall on separate frames.
            Field f = GameScreen.class.getDeclaredField("instance");
            f.setAccessible(true);
            GameScreen screen = (GameScreen) f.get(null);
            screen.keyPressed(code);
            frame(50);
            screen.keyReleased(code);
            frame(50);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void a_firstStartOffersTheLanguagesAndTheChoiceChangesEveryText() throws Exception {
        assertEquals(3, GameCore.getState());
        // There are two languages, and label 1 names the second one.
        assertEquals(2, GameCore.getMenuTexts().getLanguageCount());
        assertEquals("Polski", label(1));
        // Command 9 picks a language by index: 1 gives the Polish texts and 0 returns to English,
        // which the later label checks rely on.
        GameCore.runCommand(new int[] {9, 1});
        assertEquals("Graj", new String(GameCore.getMenuTexts().getText(1)));
        assertTrue(label(11).startsWith("Muzyka"));
        GameCore.runCommand(new int[] {9, 0});
        assertEquals("Play", new String(GameCore.getMenuTexts().getText(1)));
        assertTrue(label(10).startsWith("Squad\nVersion 1.0.0"));
        // An id with no text gives an empty array.
        assertEquals(0, GameCore.getMenuTexts().getText(99).length);
    }

    @Test
    public void b_soundPromptThenMainMenuDrawsItsRows() throws Exception {
        // Commands 20 and 24 answer the sound prompt. Frames follow each one, and the result is
        // the main menu in state 3 with volume 0 at 60.
        GameCore.runCommand(new int[] {20, -1});
        frames(3);
        GameCore.runCommand(new int[] {24, 1});
        frames(3);
        assertEquals(3, GameCore.getState());
        assertEquals(60, Sound.getVolume(0));
        Image image = Image.createImage(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
        core.paint(image.getGraphics());
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        int band = 0;
        int white = 0;
        for (int i = 0; i < rgb.length; i++) {
            // 0x5f8e15 is the colour of the selected row's band, and pure white pixels count drawn
            // text.
            if ((rgb[i] & 0xffffff) == 0x5f8e15)
                band++;
            if ((rgb[i] & 0xffffff) == 0xffffff)
                white++;
        }
        assertTrue("the selected row is marked", band > 500);
        assertTrue("the row texts are drawn", white > 50);
        // visibleFlags[4] is the Buy entry, which is shown because HO-BuySetup contains MENU.
        assertTrue("the Buy entry is shown", menu().visibleFlags[4]);
    }

    @Test
    public void ba_everyRowIsMarkedAcrossTheList() throws Exception {
        Image image = Image.createImage(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
        core.paint(image.getGraphics());
        // Counts band pixels down the slot's leftmost and rightmost columns. Equal counts mean
        // each marked row reaches both edges.
        ScreenSlot slot = menu().getSlot(GameCore.listSlot);
        int left = ((Integer) Phone.get(slot, "absX")).intValue();
        int right = left + ((Integer) Phone.get(slot, "absWidth")).intValue() - 1;
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        int atLeft = 0;
        int atRight = 0;
        for (int y = 0; y < image.getHeight(); y++) {
            if ((rgb[y * image.getWidth() + left] & 0xffffff) == 0x5f8e15)
                atLeft++;
            if ((rgb[y * image.getWidth() + right] & 0xffffff) == 0x5f8e15)
                atRight++;
        }
        assertEquals(atLeft, atRight);
    }

    @Test
    public void c_optionsChangeShowAndKeepTheirValues() throws Exception {
        // Opens the options, where command 14 with 0 raises music one step: "Music: 4" after one
        // step, "Max" after three.
        GameCore.runCommand(new int[] {0, 2});
        GameCore.runCommand(new int[] {14, 0});
        assertEquals("Music: 4", label(11));
        GameCore.runCommand(new int[] {14, 0});
        GameCore.runCommand(new int[] {14, 0});
        assertEquals("Music: Max", label(11));
        // Three steps of command 15 with 1 turn sound effects down to Off.
        for (int i = 0; i < 3; i++)
            GameCore.runCommand(new int[] {15, 1});
        assertEquals("Sound FX: Off", label(14));
        boolean vibration = GameScreen.isVibrateOn();
        GameCore.runCommand(new int[] {16});
        assertEquals(vibration ? "Vibration: Off" : "Vibration: On", label(12));
        GameCore.runCommand(new int[] {32});
        assertEquals("Hints: Off", label(13));
        // Settings changed between commands 22 and 21, here volume 20 and vibration restored, are
        // replaced by the values held when 22 ran. Music is 100, effects 0, vibration flipped and
        // hints off.
        GameCore.runCommand(new int[] {22});
        GameScreen.setVolume(20, 0);
        GameScreen.setVibrate(vibration);
        GameCore.runCommand(new int[] {21});
        assertEquals(100, Sound.getVolume(0));
        assertEquals(0, Sound.getVolume(1));
        assertEquals(!vibration, GameScreen.isVibrateOn());
        assertFalse(GameCore.isHintsOn());
    }

    @Test
    public void d_helpPageWrapsAndScrolls() throws Exception {
        GameCore.runCommand(new int[] {0, 3});
        TextBlock page = menu().overlay;
        // The page is painted once before its scroll state is checked.
        core.paint(Image.createImage(GameScreen.getScreenWidth(), GameScreen.getScreenHeight()).getGraphics());
        assertTrue(page.canScrollDown());
        frames(1);
        // Command 19 scrolls the page down. A hundred more reach its end.
        GameCore.runCommand(new int[] {19});
        assertTrue(page.scrollOffset > 0);
        assertTrue(page.canScrollUp());
        for (int i = 0; i < 100; i++)
            GameCore.runCommand(new int[] {19});
        assertFalse(page.canScrollDown());
        GameCore.runCommand(new int[] {0, 1});
    }

    @Test
    public void e_highScoresShowAndReset() throws Exception {
        new Resources().submitScore(2, 900);
        new Resources().submitScore(1, 400);
        // With 700 and 3 the text opens with the final score and result. The stored scores follow,
        // highest first, each with its second value in brackets.
        String table = new String(Resources.buildScoreText(34, 3, 700, true));
        assertTrue(table, table.startsWith("Final score: 700\nResult: 3"));
        assertTrue(table, table.indexOf("1.  900  (2)\n2.  400  (1)") > 0);
        // Command 23 empties the table, so the first row shows a dash.
        GameCore.runCommand(new int[] {23});
        table = new String(Resources.buildScoreText(34, 3, 700, true));
        assertTrue(table, table.indexOf("1.  -") > 0);
        // Command 36 goes to state 6, and key code -5 returns to state 3.
        GameCore.runCommand(new int[] {36});
        assertEquals(6, GameCore.getState());
        press(-5);
        assertEquals(3, GameCore.getState());
    }

    @Test
    public void f_typingTheCheatCodeTogglesTheCheatDisplay() throws Exception {
        GameCore.runCommand(new int[] {0, 3});
        boolean cheat = GameCore.isCheatEnabled();
        String code = "0853137946";
        // The code's digits are pressed as their character codes.
        for (int i = 0; i < code.length(); i++)
            press(code.charAt(i));
        assertEquals(!cheat, GameCore.isCheatEnabled());
    }

    @Test(timeout = 5000)
    public void g_aListWhoseRowsHaveNoHeightStillPaints() throws Exception {
        GameCore.runCommand(new int[] {0, 1});
        ScreenSlot slot = menu().getSlot(GameCore.listSlot);
        // A fixedSize of 0 gives the rows no height. The 5 s timeout fails the test if painting
        // then never finishes, and the old value is put back for the later tests.
        Object height = Phone.get(slot, "fixedSize");
        Phone.set(slot, "fixedSize", new Integer(0));
        core.paint(Image.createImage(GameScreen.getScreenWidth(), GameScreen.getScreenHeight()).getGraphics());
        Phone.set(slot, "fixedSize", height);
    }

    @Test
    public void y_buyOpensTheUrlAndEnds() throws Exception {
        // Command 38 clears running, the MIDlet ends within 3 s, and the JAD's buy URL is the
        // first platform request.
        GameCore.runCommand(new int[] {38});
        assertFalse(GameScreen.running);
        for (int i = 0; i < 300 && !Phone.destroyed; i++)
            Thread.sleep(10);
        assertTrue(Phone.destroyed);
        assertEquals("http://localhost/buy", Phone.requests.elementAt(0));
    }

    @Test
    public void z_exitOfferCountsDownAndEnds() throws Exception {
        // Running is set back because y_ cleared it.
        GameScreen.running = true;
        GameCore.runCommand(new int[] {0, 1});
        GameCore.runCommand(new int[] {25});
        assertTrue(GameScreen.running);
        // After command 39 the game keeps running through 4000 ms and stops by 5500 ms, so the
        // countdown ends between the two.
        GameCore.runCommand(new int[] {39});
        core.update(4000);
        assertTrue(GameScreen.running);
        core.update(1500);
        assertFalse(GameScreen.running);
    }
}
