import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The campaign, played through GameController as GameCore drives it: frames of 50 ms with the keys
 * held in GameScreen's key state. The tests run in name order, each going on from where the last
 * one left the game: briefing, level 1, its summary, the chase stage, the formation, the loadout of
 * level 3, its failure, quit and continue, a new game, the demo limit, the full version's end, and
 * a failure of the fixed-squad first level.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CampaignTest {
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
        // the first start's language choice: English
        GameCore.runCommand(new int[] {9, 0});
        // hints on, and the cheat that completes a level with '*'
        setStatic(GameCore.class, "soundOn", Boolean.TRUE);
        setStatic(GameCore.class, "cheatEnabled", Boolean.TRUE);
    }

    private static void setStatic(Class c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    private static Object get(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static void set(String name, int value) throws Exception {
        Field f = GameController.class.getDeclaredField(name);
        f.setAccessible(true);
        f.setInt(game, value);
    }

    private static int levelIndex() throws Exception {
        return ((Integer) get(game, "levelIndex")).intValue();
    }

    private static Controller squad() throws Exception {
        return (Controller) get(game, "world");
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

    private static void command(int cmd) throws Exception {
        GameCore.runCommand(Menu.getCommand(cmd, 0));
        game = GameCore.getView();
        frames(0, 100);
    }

    private static String text(TextBlock block) {
        return new String(block.getText());
    }

    private static String line(int id) {
        return new String(GameController.getStrings().getText(id));
    }

    @Test
    public void a_playStartsTheBriefingWhichStepsThroughItsTextsAndCanBeSkipped() throws Exception {
        assertFalse(GameController.hasSavedGame());
        command(10);
        assertEquals(1, game.getState());
        TextBlock[] bars = (TextBlock[]) get(get(game, "mapScreen"), "bars");
        assertEquals(line(1), text(bars[0]));
        press(64);
        assertEquals(line(2), text(bars[1]));
        press(128);
        assertEquals(3, game.getState());
        assertEquals(1, levelIndex());
        assertNotNull(get(game, "currentLevel"));
    }

    @Test
    public void b_aLevelDoneShowsTheSummaryWithTimeRankAndBonus() throws Exception {
        press(2048);
        frames(0, 100);
        assertEquals(5, game.getState());
        press(64);
        assertEquals(6, game.getState());
        game.drawSprite(Image.createImage(GameScreen.getScreenWidth(), GameScreen.getScreenHeight()).getGraphics());
        String summary = text((TextBlock) get(game, "infoScreen"));
        assertTrue(summary, summary.indexOf(line(71) + "\n" + new String((char[]) get(game, "playerName"))) > 0);
        assertTrue(summary, summary.indexOf(line(72) + "\n" + line(91)) > 0);
        assertTrue(summary, summary.indexOf(line(68) + "\n" + line(70)) > 0);
        assertEquals(100, squad().getCredits());
    }

    @Test
    public void c_theFormationBuysAnUpgradeWithGoldAndMovesEquipmentBetweenUnits() throws Exception {
        press(64);
        assertEquals(1, game.getState());
        press(128);
        assertNotNull(get(game, "menuScreen"));
        // the chase stage's bonus, then the cheat wins it
        game.dispatchKey(0, 0);
        press(2048);
        assertEquals(6, game.getState());
        press(64);
        assertEquals(7, game.getState());
        assertTrue("the formation help shows", game.getHud().isReady());
        press(64);
        assertFalse(game.getHud().isReady());
        Controller squad = squad();
        PlayerUnit rifleman = squad.getUnit(0);
        int health = rifleman.getMaxProgress();
        assertEquals(350, squad.getCredits());
        press(16);
        press(64);
        assertTrue(rifleman.isUpgraded(0));
        assertTrue(rifleman.getMaxProgress() > health);
        assertEquals(250, squad.getCredits());
        for (int col = 0; col < 8; col++)
            press(2);
        press(16);
        press(8);
        press(16);
        assertEquals(0, rifleman.getEquipmentAt(0).getId());
        press(16);
        press(8);
        press(16);
        assertNull(rifleman.getEquipmentAt(0));
        press(8);
        press(16);
        press(8);
        press(16);
        assertEquals(0, squad.getUnit(1).getEquipmentAt(0).getId());
        press(64);
        press(64);
        assertEquals(1, game.getState());
        assertEquals(2, levelIndex());
        assertEquals("the worn item left the stock", 0, squad.getMoveCount().size());
    }

    @Test
    public void d_theLoadoutFillsEachSlotWithAnUnlockedTypeNoOtherSlotHolds() throws Exception {
        press(128);
        assertEquals(2, game.getState());
        assertTrue("the loadout help shows", game.getHud().isReady());
        press(64);
        Object loadout = get(game, "introScreen");
        int[] slots = (int[]) get(loadout, "slotChoices");
        assertEquals(0, slots[0]);
        assertEquals(1, slots[1]);
        assertEquals(2, slots[2]);
        press(8);
        assertEquals(3, slots[0]);
        press(8);
        assertEquals("locked types 4-6 are passed over", 0, slots[0]);
        press(4);
        assertEquals(3, slots[0]);
        press(64);
        press(64);
        assertEquals(3, game.getState());
        assertEquals(3, levelIndex());
        Controller squad = squad();
        assertFalse(squad.isEnabled(0));
        assertTrue(squad.isEnabled(1) && squad.isEnabled(2) && squad.isEnabled(3));
    }

    @Test
    public void e_aFailedMapLevelGoesBackToItsLoadoutAndIsPlayedAgain() throws Exception {
        game.failLevel();
        frames(0, 1100);
        assertEquals(8, game.getState());
        assertTrue(game.getHud().isReady());
        press(64);
        assertEquals(2, game.getState());
        assertEquals(2, levelIndex());
        assertFalse("the help shows only once", game.getHud().isReady());
        press(64);
        press(64);
        assertEquals(3, game.getState());
        assertEquals(3, levelIndex());
    }

    @Test
    public void f_quitThenPlayOffersContinueWhichResumesWhereTheGameWasSaved() throws Exception {
        command(13);
        assertEquals(3, GameCore.getState());
        assertTrue(GameController.hasSavedGame());
        command(11);
        assertEquals(2, game.getState());
        assertEquals(2, levelIndex());
        Controller squad = squad();
        assertEquals(250, squad.getCredits());
        assertTrue(squad.getUnit(0).isUpgraded(0));
        assertEquals(0, squad.getUnit(1).getEquipmentAt(0).getId());
        assertTrue(squad.isEnabled(3) && !squad.isEnabled(0));
    }

    @Test
    public void g_newGameOverASaveStartsAfresh() throws Exception {
        command(13);
        command(33);
        assertEquals(1, game.getState());
        assertEquals(0, levelIndex());
        assertEquals(0, squad().getCredits());
        assertFalse(squad().getUnit(0).isUpgraded(0));
        assertFalse(GameController.hasSavedGame());
    }

    @Test
    public void h_theDemoStopsAfterLevelFiveAndReturnsToTheMenu() throws Exception {
        // straight to the loadout's end before level 5, with the rifleman in the squad
        squad().setEnabled(0, true);
        set("levelIndex", 4);
        set("state", 2);
        game.advance();
        assertEquals(5, levelIndex());
        press(2048);
        frames(0, 100);
        press(64);
        assertEquals(new String(GameCore.getSaveData().getText(36)), text((TextBlock) get(game.getHud(), "textBox")));
        press(64);
        assertEquals(3, GameCore.getState());
        assertFalse(GameController.hasSavedGame());
    }

    @Test
    public void i_theFullGameEndsWithTheFinalImageAndItsScoreEntersTheTable() throws Exception {
        GameCore.fullVersion = true;
        try {
            command(10);
            squad().setEnabled(0, true);
            set("levelIndex", 5);
            set("state", 2);
            game.advance();
            // the level's opening message is read and closed, then the clock runs
            frames(0, 200);
            press(64);
            frames(0, 2000);
            press(2048);
            frames(0, 100);
            press(64);
            assertEquals(9, game.getState());
            game.drawSprite(Image.createImage(GameScreen.getScreenWidth(), GameScreen.getScreenHeight()).getGraphics());
            press(64);
            assertEquals(10, game.getState());
            int score = ((Integer) get(game, "score")).intValue();
            assertTrue(score >= 2000);
            String table = new String((char[]) get(game, "scoreText"));
            assertTrue(table, table.indexOf("1.  " + score + "  (" + squad().getResult() + ")") > 0);
            press(64);
            assertEquals(3, GameCore.getState());
        } finally {
            GameCore.fullVersion = false;
        }
    }

    @Test
    public void j_aFailedLevelOfAFixedSquadRestartsInPlace() throws Exception {
        command(33);
        press(128);
        assertEquals(1, levelIndex());
        game.failLevel();
        frames(0, 1100);
        press(64);
        assertEquals(3, game.getState());
        assertEquals(1, levelIndex());
        assertNotNull(get(game, "currentLevel"));
    }
}
