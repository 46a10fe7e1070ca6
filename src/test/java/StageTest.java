/*
 * Plays the chase and the battle through the running game, reaching private fields and methods by
 * reflection through Phone. One game is brought up once and shared by every test. The @Before hook
 * resumes play, enter moves the controller to a chosen level past its intro and hint, and chase or
 * battle then rewrite the stage's board in place before the first key. Results are read as text
 * from the stage's boxes, and as state, level and credits on the controller.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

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
        core = Phone.startGame();
        GameCore.runCommand(new int[] {9, 0});
        // hints on; the canvas counts as shown, so that a stage can pause the game
        Phone.set(GameCore.class, "hintsOn", Boolean.TRUE);
        Phone.set(GameScreen.class, "firstShow", Boolean.FALSE);
        GameCore.runCommand(Menu.getCommand(10, 0));
        game = GameCore.getView();
        Phone.frames(0, 100);
    }

    @Before
    public void unpause() {
        // Tests leave the game paused after pressing cancel, so each test first runs menu command
        // (12, 0) to resume.
        GameCore.runCommand(Menu.getCommand(12, 0));
    }

    /** From the briefing before level (after + 1), as its last step ends. */
    private static Object enter(int after) throws Exception {
        // State 1 with levelIndex set to after marks the end of the briefing, so one advance opens
        // the stage for level after + 1 in state 3. For example, enter(1) gives level 2, the
        // chase, and enter(3) gives level 4, the battle.
        Phone.set(game, "levelIndex", new Integer(after));
        Phone.set(game, "state", new Integer(1));
        game.advance();
        assertEquals(3, game.getState());
        // the intro, then the hint (hints are on)
        Phone.press(16);
        Phone.press(16);
        return Phone.get(game, "stageScreen");
    }

    private static int credits() throws Exception {
        return ((Controller) Phone.get(game, "squad")).getCredits();
    }

    private static String shown(Object box) throws Exception {
        // Copies the box's characters into a String so that assertEquals compares text rather than
        // array identity.
        return new String(((TextBlock) Phone.get(box, "optionBox")).getText());
    }

    private static String line(int id) {
        return new String(GameController.getStrings().getText(id));
    }

    private static Object chase(int catX, int catY) throws Exception {
        Object stage = enter(1);
        boolean[][] stones = (boolean[][]) Phone.get(stage, "occupied");
        byte[][] items = (byte[][]) Phone.get(stage, "items");
        // Empties all 11 by 11 cells in the stage's own arrays, so the cat's path depends only on
        // what each test places.
        for (int x = 0; x < 11; x++) {
            for (int y = 0; y < 11; y++) {
                stones[x][y] = false;
                items[x][y] = 0;
            }
        }
        Phone.set(stage, "catX", new Integer(catX));
        Phone.set(stage, "catY", new Integer(catY));
        return stage;
    }

    @Test
    public void theChaseIsWonByWallingTheCatInAndPaysItsCreditsAndBonus() throws Exception {
        Object stage = chase(5, 5);
        boolean[][] stones = (boolean[][]) Phone.get(stage, "occupied");
        // every neighbour of the cat is a stone but the cursor's cell, left of it, where the bonus lies
        stones[6][5] = stones[5][4] = stones[5][6] = stones[6][4] = stones[6][6] = true;
        ((byte[][]) Phone.get(stage, "items"))[4][5] = 7;
        int before = credits();
        Phone.press(16);
        // 32 frames of 50 ms give the cat time to move and the stage time to find it walled in.
        Phone.frames(0, 1600);
        assertEquals(line(102), shown(Phone.get(stage, "hud")));
        // The next fire key leaves the stage with state 6, levelIndex 2 and 250 more credits, and
        // the bonus arrives as the last item in the squad's stock, with id 2.
        Phone.press(16);
        assertEquals(6, game.getState());
        assertEquals(2, ((Integer) Phone.get(game, "levelIndex")).intValue());
        assertEquals(before + 250, credits());
        ItemList stock = ((Controller) Phone.get(game, "squad")).getItems();
        assertEquals(2, stock.get(stock.size() - 1).getId());
    }

    @Test
    public void aCatThatReachesTheEdgeEscapesFailsTheChaseAndAKeyRestartsIt() throws Exception {
        // Starting at (1, 5) with no stones, the cat is one cell from the west edge and reaches x
        // 0 within the 40 frames.
        Object stage = chase(1, 5);
        Phone.press(16);
        Phone.frames(0, 2000);
        assertEquals(0, ((Integer) Phone.get(stage, "catX")).intValue());
        Phone.press(128);
        assertTrue("cancel opens the pause menu", GameCore.isPaused() && ((Boolean) Phone.get(game, "overlayVisible")).booleanValue());
        unpause();
        Phone.press(2);
        Phone.press(16);
        Phone.frames(0, 2000);
        // The failure text comes from the level table, indexed by the same number that was passed
        // to enter: 1 here, 3 for the battle.
        assertEquals(line(LevelData.data[15][1][4]), shown(Phone.get(stage, "hud")));
        // The game is still in state 3, and the next fire key restarts the stage with the cat back
        // at x 5, stage state 0 and the HUD on string 99.
        assertEquals(3, game.getState());
        Phone.press(16);
        assertEquals(5, ((Integer) Phone.get(stage, "catX")).intValue());
        assertEquals(0, ((Integer) Phone.get(stage, "state")).intValue());
        assertEquals(line(99), shown(Phone.get(stage, "hud")));
    }

    private static Object battle() throws Exception {
        Object stage = enter(3);
        // Clears all 8 by 8 cells and leaves one mine, -1, at (3, 5), so the chain's outcome
        // depends only on the piece placed below.
        byte[][] cells = (byte[][]) Phone.get(stage, "cellValues");
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 8; y++) {
                cells[x][y] = 0;
            }
        }
        cells[3][5] = -1;
        // the first piece, an arrow, on (3, 2), turned twice to point along the second index
        Phone.press(8);
        Phone.press(8);
        Phone.press(8);
        Phone.press(2);
        Phone.press(2);
        Phone.press(16);
        Phone.press(4096);
        Phone.press(4096);
        return stage;
    }

    @Test
    public void theBattleBoardIsBuiltOnEmptyCellsOnly() throws Exception {
        Object stage = enter(3);
        ((byte[][]) Phone.get(stage, "cellValues"))[2][3] = 1;
        // Marks (2, 3) as holding a piece and offers pickRandomCell only that cell, so with no
        // empty candidate it must return null.
        Vector cells = new Vector();
        cells.addElement(new Cell(2, 3));
        Method pick = MinesGame.class.getDeclaredMethod("pickRandomCell", new Class[] {Vector.class});
        pick.setAccessible(true);
        assertNull("a piece's cell is not picked for another", pick.invoke(stage, new Object[] {cells}));
    }

    @Test
    public void theBattleIsWonWhenTheChainReachesEveryMine() throws Exception {
        Object stage = battle();
        int before = credits();
        // Key 64 sets the chain off; after 62 frames the status bar shows string 110, and fire
        // then leaves with state 6, levelIndex 4 and 500 more credits.
        Phone.press(64);
        Phone.frames(0, 3100);
        assertEquals(line(110), shown(Phone.get(stage, "statusBar")));
        Phone.press(16);
        assertEquals(6, game.getState());
        assertEquals(4, ((Integer) Phone.get(game, "levelIndex")).intValue());
        assertEquals(before + 500, credits());
    }

    @Test
    public void aMineTheChainMissesFailsTheBattleAndAKeyRestartsIt() throws Exception {
        // A second mine at (4, 5) is added after the piece is placed, so the chain set up by
        // battle misses it.
        Object stage = battle();
        ((byte[][]) Phone.get(stage, "cellValues"))[4][5] = -1;
        Phone.press(128);
        assertTrue("cancel opens the pause menu", GameCore.isPaused() && ((Boolean) Phone.get(game, "overlayVisible")).booleanValue());
        unpause();
        Phone.press(64);
        Phone.frames(0, 3100);
        assertEquals(line(LevelData.data[15][3][4]), shown(Phone.get(stage, "statusBar")));
        // Fire on the failure text restarts the stage in state 3: the intro shows again, lost is
        // cleared and the status bar is back on string 107.
        Phone.press(16);
        assertEquals(3, game.getState());
        assertTrue(((Boolean) Phone.get(stage, "showingIntro")).booleanValue());
        assertFalse(((Boolean) Phone.get(stage, "lost")).booleanValue());
        assertEquals(line(107), shown(Phone.get(stage, "statusBar")));
    }
}
