/*
 * Each test goes on from the game the previous one left, so the tests share the static core and
 * game, and they must run in name order. Helpers turn a menu command number into a run through
 * Menu.getCommand and read private fields of the view by name through Phone. Keys 16, 64 and 128
 * are the fire and soft keys that Resources.update also checks. With the cheat on, key 2048 ends a
 * level. The progress carried from test to test includes the credits, the upgrade, the moved item,
 * the enabled units and the "Game" save record.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The campaign, played through GameController as GameCore drives it: frames of 50 ms with the keys
 * held in GameScreen's key state. The tests run in name order, each going on from where the last
 * one left the game: briefing, level 1, its summary, the chase stage, the formation, the loadout of
 * level 3, its failure, quit and continue, a new game, the demo limit, the full version's end, a
 * failure of the fixed-squad first level, and a cut save.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CampaignTest {
    private static GameCore core;
    /**
     * Taken again after every command, because GameCore.getView may hand back a different view.
     */
    private static GameController game;

    /**
     * Runs once for the whole class, so the language, hints and cheat settings hold for every
     * test.
     */
    @BeforeClass
    public static void startGame() throws Exception {
        Phone.start();
        core = Phone.startGame();
        // the first start's language choice: English
        GameCore.runCommand(new int[] {9, 0});
        // hints on, and the cheat that completes a level with '*'
        Phone.set(GameCore.class, "hintsOn", Boolean.TRUE);
        Phone.set(GameCore.class, "cheatEnabled", Boolean.TRUE);
    }

    /**
     * While a level is played this is its 1-based number. At the briefing or loadout before it,
     * the value is one less: for example, 2 at the loadout of level 3.
     */
    private static int levelIndex() throws Exception {
        return ((Integer) Phone.get(game, "levelIndex")).intValue();
    }

    private static Controller squad() throws Exception {
        return (Controller) Phone.get(game, "squad");
    }

    /**
     * The frames run after the command let the new view settle before a test reads its state.
     */
    private static void command(int cmd) throws Exception {
        GameCore.runCommand(Menu.getCommand(cmd, 0));
        game = GameCore.getView();
        Phone.frames(0, 100);
    }

    private static String text(TextBlock block) {
        return new String(block.getText());
    }

    private static String line(int id) {
        return new String(GameController.getStrings().getText(id));
    }

    /**
     * In the fresh game no save exists, command 10 opens briefing state 1, and 64 moves the text
     * on to the next bar. Key 128 skips straight to level play, state 3, of level 1.
     */
    @Test
    public void a_playStartsTheBriefingWhichStepsThroughItsTextsAndCanBeSkipped() throws Exception {
        assertFalse(GameController.hasSavedGame());
        command(10);
        assertEquals(1, game.getState());
        TextBlock[] bars = (TextBlock[]) Phone.get(Phone.get(game, "mapScreen"), "bars");
        assertEquals(line(1), text(bars[0]));
        Phone.press(64);
        assertEquals(line(2), text(bars[1]));
        Phone.press(128);
        assertEquals(3, game.getState());
        assertEquals(1, levelIndex());
        assertNotNull(Phone.get(game, "currentLevel"));
    }

    /**
     * The level goes from the done state 5 to the summary state 6. The summary text is read only
     * after one paint onto a screen-sized image.
     */
    @Test
    public void b_aLevelDoneShowsTheSummaryWithTimeRankAndBonus() throws Exception {
        Phone.press(2048);
        Phone.frames(0, 100);
        assertEquals(5, game.getState());
        Phone.press(64);
        assertEquals(6, game.getState());
        game.paint(Image.createImage(GameScreen.getScreenWidth(), GameScreen.getScreenHeight()).getGraphics());
        String summary = text((TextBlock) Phone.get(game, "infoScreen"));
        // Each label is followed on the next line by its value. The check asks for an index above
        // 0, so the match may not sit at the very start of the summary.
        assertTrue(summary, summary.indexOf(line(71) + "\n" + new String((char[]) Phone.get(game, "timeText"))) > 0);
        assertTrue(summary, summary.indexOf(line(72) + "\n" + line(91)) > 0);
        assertTrue(summary, summary.indexOf(line(68) + "\n" + line(70)) > 0);
        assertEquals(100, squad().getCredits());
    }

    /**
     * Credits go from 350 to 250, so the upgrade bought on unit 0 costs 100. The moves that follow
     * take the item with id 0 onto the rifleman, back off, and onto unit 1.
     */
    @Test
    public void c_theFormationBuysAnUpgradeWithGoldAndMovesEquipmentBetweenUnits() throws Exception {
        Phone.press(64);
        assertEquals(1, game.getState());
        Phone.press(128);
        assertNotNull(Phone.get(game, "stageScreen"));
        // the chase stage's bonus, then the cheat wins it
        game.addBonusItem(0, 0);
        Phone.press(2048);
        assertEquals(6, game.getState());
        Phone.press(64);
        assertEquals(7, game.getState());
        assertTrue("the formation help shows", game.getHud().isReady());
        Phone.press(64);
        assertFalse(game.getHud().isReady());
        Controller squad = squad();
        PlayerUnit rifleman = squad.getUnit(0);
        int health = rifleman.getMaxHealth();
        assertEquals(350, squad.getCredits());
        Phone.press(16);
        Phone.press(64);
        assertTrue(rifleman.isUpgraded(0));
        assertTrue(rifleman.getMaxHealth() > health);
        assertEquals(250, squad.getCredits());
        // Eight presses of key 2 move the selection away from the upgrade column before the item
        // is picked up with 16.
        for (int col = 0; col < 8; col++)
            Phone.press(2);
        Phone.press(16);
        Phone.press(8);
        Phone.press(16);
        assertEquals(0, rifleman.getEquipmentAt(0).getId());
        Phone.press(16);
        Phone.press(8);
        Phone.press(16);
        assertNull(rifleman.getEquipmentAt(0));
        Phone.press(8);
        Phone.press(16);
        Phone.press(8);
        Phone.press(16);
        assertEquals(0, squad.getUnit(1).getEquipmentAt(0).getId());
        Phone.press(64);
        Phone.press(64);
        assertEquals(1, game.getState());
        assertEquals(2, levelIndex());
        // The worn item counts as removed from the squad's stock, which is then empty.
        assertEquals("the worn item left the stock", 0, squad.getItems().size());
    }

    /**
     * Slots start as types 0, 1 and 2. Key 8 takes slot 0 to 3, because 1 and 2 are taken. Pressed
     * again it wraps to 0, since types 4 to 6 are locked. Key 4 goes back to 3.
     */
    @Test
    public void d_theLoadoutFillsEachSlotWithAnUnlockedTypeNoOtherSlotHolds() throws Exception {
        Phone.press(128);
        assertEquals(2, game.getState());
        assertTrue("the loadout help shows", game.getHud().isReady());
        Phone.press(64);
        Object loadout = Phone.get(game, "loadoutScreen");
        int[] slots = (int[]) Phone.get(loadout, "slotChoices");
        assertEquals(0, slots[0]);
        assertEquals(1, slots[1]);
        assertEquals(2, slots[2]);
        Phone.press(8);
        assertEquals(3, slots[0]);
        Phone.press(8);
        assertEquals("locked types 4-6 are passed over", 0, slots[0]);
        Phone.press(4);
        assertEquals(3, slots[0]);
        Phone.press(64);
        Phone.press(64);
        assertEquals(3, game.getState());
        assertEquals(3, levelIndex());
        Controller squad = squad();
        // Type 0 was swapped out of the loadout, so the rifleman stays disabled for level 3.
        assertFalse(squad.isEnabled(0));
        assertTrue(squad.isEnabled(1) && squad.isEnabled(2) && squad.isEnabled(3));
    }

    /**
     * After a failure and 1100 ms of frames the failure state 8 shows. The index drops back to 2,
     * so the same loadout and then level 3 are played again.
     */
    @Test
    public void e_aFailedMapLevelGoesBackToItsLoadoutAndIsPlayedAgain() throws Exception {
        game.failLevel();
        Phone.frames(0, 1100);
        assertEquals(8, game.getState());
        assertTrue(game.getHud().isReady());
        Phone.press(64);
        assertEquals(2, game.getState());
        assertEquals(2, levelIndex());
        assertFalse("the help shows only once", game.getHud().isReady());
        Phone.press(64);
        Phone.press(64);
        assertEquals(3, game.getState());
        assertEquals(3, levelIndex());
    }

    /**
     * Quitting with 13 goes to the menu with a save written. Continuing with 11 resumes at the
     * loadout before level 3, even though level 3 was being played. Credits, upgrade, equipment
     * and enabled units all come back.
     */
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

    /**
     * Command 33 discards the save, and the new game opens at the briefing with index 0.
     */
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
        // Setting state 2 and index 4 lets advance() start level 5 as if its loadout had just
        // ended.
        Phone.set(game, "levelIndex", 4);
        Phone.set(game, "state", 2);
        game.advance();
        assertEquals(5, levelIndex());
        Phone.press(2048);
        Phone.frames(0, 100);
        Phone.press(64);
        // The closing message of the demo is menu text 36. After it the game goes back to the menu
        // and leaves no save.
        assertEquals(new String(GameCore.getMenuTexts().getText(36)), text((TextBlock) Phone.get(game.getHud(), "textBox")));
        Phone.press(64);
        assertEquals(3, GameCore.getState());
        assertFalse(GameController.hasSavedGame());
    }

    /**
     * In the full version, level 6 leads to the final image, state 9, and then to the score table,
     * state 10. The finally block sets the demo flag back so that later tests see the demo again.
     */
    @Test
    public void i_theFullGameEndsWithTheFinalImageAndItsScoreEntersTheTable() throws Exception {
        GameCore.fullVersion = true;
        try {
            command(10);
            squad().setEnabled(0, true);
            Phone.set(game, "levelIndex", 5);
            Phone.set(game, "state", 2);
            game.advance();
            // the level's opening message is read and closed, then the clock runs
            Phone.frames(0, 200);
            Phone.press(64);
            // The 2000 ms of frames let the clock run, and the test then asks for a score of at
            // least 2000.
            Phone.frames(0, 2000);
            Phone.press(2048);
            Phone.frames(0, 100);
            Phone.press(64);
            assertEquals(9, game.getState());
            game.paint(Image.createImage(GameScreen.getScreenWidth(), GameScreen.getScreenHeight()).getGraphics());
            Phone.press(64);
            assertEquals(10, game.getState());
            int score = ((Integer) Phone.get(game, "score")).intValue();
            assertTrue(score >= 2000);
            String table = new String((char[]) Phone.get(game, "scoreText"));
            // The row format is the one Resources.row builds. The result stored with the score is
            // the squad's total credits, and this run's score must be the first row.
            assertTrue(table, table.indexOf("1.  " + score + "  (" + squad().getTotalCredits() + ")") > 0);
            Phone.press(64);
            assertEquals(3, GameCore.getState());
        } finally {
            GameCore.fullVersion = false;
        }
    }

    /**
     * After a failure, level 1 restarts in play state 3 with the same index and a current level,
     * instead of going to a loadout.
     */
    @Test
    public void j_aFailedLevelOfAFixedSquadRestartsInPlace() throws Exception {
        command(33);
        Phone.press(128);
        assertEquals(1, levelIndex());
        game.failLevel();
        Phone.frames(0, 1100);
        Phone.press(64);
        assertEquals(3, game.getState());
        assertEquals(1, levelIndex());
        assertNotNull(Phone.get(game, "currentLevel"));
    }

    @Test
    public void k_continueFromACutSaveReturnsToTheMenu() throws Exception {
        command(13);
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        // the state and the level index, cut off before the rest
        DataOutputStream out = new DataOutputStream(record);
        out.writeInt(2);
        out.writeInt(2);
        // A record of two ints, state 2 and level 2, takes the place of the one that quitting
        // wrote. Continuing from it goes back to the menu, and a new game then clears the save.
        GameScreen.saveRecord("Game", record);
        command(11);
        assertEquals(3, GameCore.getState());
        command(33);
        assertFalse(GameController.hasSavedGame());
    }
}
