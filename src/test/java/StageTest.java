import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The chase (level 2) and the battle (level 4), entered from the briefing as GameController does
 * and played with the keys held in GameScreen's key state, 50 ms a frame. The random boards are
 * replaced by set ones before the first move.
 */
public class StageTest {
    private static GameCore core;
    private static GameController game;

    @BeforeClass
    public static void startGame() throws Exception {
        Phone.start();
        new GameScreen(new GameMidlet()).startGame(Display.getDisplay(GameScreen.getMidlet()));
        while (GameScreen.scene == null)
            Thread.sleep(5);
        Thread.sleep(100);
        GameScreen.suspended = false;
        Thread.sleep(700);
        core = GameScreen.scene;
        for (int i = 0; i < 1000 && GameCore.getState() != 3; i++)
            core.update(50);
        GameCore.runCommand(new int[] {9, 0});
        // hints on; the canvas counts as shown, so that a stage can pause the game
        Field f = GameCore.class.getDeclaredField("soundOn");
        f.setAccessible(true);
        f.set(null, Boolean.TRUE);
        f = GameScreen.class.getDeclaredField("firstShow");
        f.setAccessible(true);
        f.set(null, Boolean.FALSE);
        GameCore.runCommand(Menu.getCommand(10, 0));
        game = GameCore.getView();
        frames(0, 100);
    }

    @Before
    public void unpause() {
        GameCore.runCommand(Menu.getCommand(12, 0));
    }

    private static Object get(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static void set(Object o, String name, Object value) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }

    private static void frames(int keys, int ms) throws Exception {
        Field f = GameScreen.class.getDeclaredField("keyState");
        f.setAccessible(true);
        for (int t = 0; t < ms; t += 50) {
            f.setInt(null, keys);
            core.update(50);
        }
        f.setInt(null, 0);
    }

    private static void press(int mask) throws Exception {
        frames(mask, 50);
        frames(0, 50);
    }

    /** From the briefing before level (after + 1), as its last step ends. */
    private static Object enter(int after) throws Exception {
        set(game, "levelIndex", new Integer(after));
        set(game, "state", new Integer(1));
        game.advance();
        assertEquals(3, game.getState());
        // the intro, then the hint (hints are on)
        press(16);
        press(16);
        return get(game, "menuScreen");
    }

    private static int credits() throws Exception {
        return ((Controller) get(game, "world")).getCredits();
    }

    private static String shown(Object box) throws Exception {
        return new String(((TextBlock) get(box, "optionBox")).getText());
    }

    private static String line(int id) {
        return new String(GameController.getStrings().getString(id));
    }

    private static Object chase(int catX, int catY) throws Exception {
        Object stage = enter(1);
        boolean[][] stones = (boolean[][]) get(stage, "occupied");
        byte[][] items = (byte[][]) get(stage, "items");
        for (int x = 0; x < 11; x++) {
            for (int y = 0; y < 11; y++) {
                stones[x][y] = false;
                items[x][y] = 0;
            }
        }
        set(stage, "catX", new Integer(catX));
        set(stage, "catY", new Integer(catY));
        return stage;
    }

    @Test
    public void theChaseIsWonByWallingTheCatInAndPaysItsCreditsAndBonus() throws Exception {
        Object stage = chase(5, 5);
        boolean[][] stones = (boolean[][]) get(stage, "occupied");
        // every neighbour of the cat is a stone but the cursor's cell, left of it, where the bonus lies
        stones[6][5] = stones[5][4] = stones[5][6] = stones[6][4] = stones[6][6] = true;
        ((byte[][]) get(stage, "items"))[4][5] = 7;
        int before = credits();
        press(16);
        frames(0, 1600);
        assertEquals(line(102), shown(get(stage, "hud")));
        press(16);
        assertEquals(6, game.getState());
        assertEquals(2, ((Integer) get(game, "levelIndex")).intValue());
        assertEquals(before + 250, credits());
        ItemList stock = ((Controller) get(game, "world")).getMoveCount();
        assertEquals(2, stock.get(stock.size() - 1).getId());
    }

    @Test
    public void aCatThatReachesTheEdgeEscapesFailsTheChaseAndAKeyRestartsIt() throws Exception {
        Object stage = chase(1, 5);
        press(16);
        frames(0, 2000);
        assertEquals(0, ((Integer) get(stage, "catX")).intValue());
        press(128);
        assertTrue("cancel opens the pause menu", GameCore.isPaused() && ((Boolean) get(game, "overlayVisible")).booleanValue());
        unpause();
        press(2);
        press(16);
        frames(0, 2000);
        assertEquals(line(LevelData.table[15][1][4]), shown(get(stage, "hud")));
        assertEquals(3, game.getState());
        press(16);
        assertEquals(5, ((Integer) get(stage, "catX")).intValue());
        assertEquals(0, ((Integer) get(stage, "state")).intValue());
        assertEquals(line(99), shown(get(stage, "hud")));
    }

    private static Object battle() throws Exception {
        Object stage = enter(3);
        byte[][] cells = (byte[][]) get(stage, "cellValues");
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 8; y++) {
                cells[x][y] = 0;
            }
        }
        cells[3][5] = -1;
        // the first piece, an arrow, on (3, 2), turned twice to point along the second index
        press(8);
        press(8);
        press(8);
        press(2);
        press(2);
        press(16);
        press(4096);
        press(4096);
        return stage;
    }

    @Test
    public void theBattleIsWonWhenTheChainReachesEveryMine() throws Exception {
        Object stage = battle();
        int before = credits();
        press(64);
        frames(0, 3100);
        assertEquals(line(110), shown(get(stage, "statusBar")));
        press(16);
        assertEquals(6, game.getState());
        assertEquals(4, ((Integer) get(game, "levelIndex")).intValue());
        assertEquals(before + 500, credits());
    }

    @Test
    public void aMineTheChainMissesFailsTheBattleAndAKeyRestartsIt() throws Exception {
        Object stage = battle();
        ((byte[][]) get(stage, "cellValues"))[4][5] = -1;
        press(128);
        assertTrue("cancel opens the pause menu", GameCore.isPaused() && ((Boolean) get(game, "overlayVisible")).booleanValue());
        unpause();
        press(64);
        frames(0, 3100);
        assertEquals(line(LevelData.levelInfo[15][3][4]), shown(get(stage, "statusBar")));
        press(16);
        assertEquals(3, game.getState());
        assertTrue(((Boolean) get(stage, "showingIntro")).booleanValue());
        assertFalse(((Boolean) get(stage, "lost")).booleanValue());
        assertEquals(line(107), shown(get(stage, "statusBar")));
    }
}
