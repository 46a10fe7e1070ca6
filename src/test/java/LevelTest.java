/*
 * Drives whole map levels through one game that is built once and shared by every test. Each test
 * resets the level through enter, places units, guards or bombs by hand, steps frames through
 * Phone and reads the outcome from health, entity counts, private fields read by reflection, or
 * GameController's state. The states checked are 3 while playing, 4 once an objective falls, 5
 * when the following message is ready, 6 after that message is closed, and 8 when the squad is
 * lost. Most tests call removeGuards first, so that guards placed on the map cannot change the
 * result.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The map levels as GameController runs them: each test enters a level the way the loadout ends
 * (GameController.advance in state 2), closes its opening message and plays frames of 50 ms with
 * the keys held in GameScreen's key state (64 left soft, 128 right soft, 16 fire, 4096 '0', 4
 * left). Positions are tiles of lvl_N.map (512 world units).
 */
public class LevelTest {
    /**
     * put adds TILE / 2 to place bodies at tile centres: tile 4 gives 4 * 512 + 256 = 2304.
     */
    private static final int TILE = 512;
    private static GameCore core;
    private static GameController game;
    /**
     * Read from the controller's private field. Tests enable its units and take its active unit.
     */
    private static Controller squad;

    @BeforeClass
    public static void startGame() throws Exception {
        Phone.start();
        core = Phone.startGame();
        // Runs the command that Menu.getCommand(10, 0) returns. After that, GameCore's view is the
        // controller that every test drives.
        GameCore.runCommand(Menu.getCommand(10, 0));
        game = GameCore.getView();
        // Two 50 ms frames with no keys let the controller settle before its squad is read.
        Phone.frames(0, 100);
        squad = (Controller) Phone.get(game, "squad");
    }

    /**
     * Starts map level n with units 0 to last in the squad and closes its opening message.
     */
    private static Level enter(int n, int last) throws Exception {
        // Puts the HUD on message -1 before the level starts, so the ready check below is made
        // against the message this level opens with.
        game.getHud().showMessage(-1, false, 0);
        // Enables units 0 to last but always leaves unit 4 out. For example, enter(3, 3) enables 0
        // to 3, and enter(6, 6) enables 0 to 3, 5 and 6.
        for (int unit = 0; unit < 7; unit++)
            squad.setEnabled(unit, unit <= last && unit != 4);
        // levelIndex counts from zero, so map level n is index n - 1. In state 2, advance starts
        // that level as if the loadout had just ended.
        Phone.set(game, "levelIndex", n - 1);
        Phone.set(game, "state", 2);
        game.advance();
        // Two frames bring up the opening message. The left soft key then closes it, and play must
        // be under way in state 3.
        Phone.frames(0, 100);
        assertTrue("the opening message shows", game.getHud().isReady());
        Phone.press(64);
        assertEquals(3, game.getState());
        return (Level) Phone.get(game, "currentLevel");
    }

    private static void put(Geometry thing, int x, int y) {
        thing.setPosX(x * TILE + TILE / 2);
        thing.setPosY(y * TILE + TILE / 2);
    }

    /**
     * Walks backwards, so that removing an entity does not shift the indices that are still to be
     * visited.
     */
    private static void removeGuards() {
        for (int i = game.getEntityCount() - 1; i >= 0; i--)
            if (game.getEntity(i) instanceof Patroller)
                game.removeEntity(game.getEntity(i));
    }

    @Test
    public void squadStartsAtItsPlaceAndTheLeftSoftKeySwitchesUnits() throws Exception {
        enter(1, 1);
        PlayerUnit first = squad.getActiveUnit();
        // The first unit starts at the centre of tile (4, 27).
        assertEquals(4 * TILE + TILE / 2, first.getPosX());
        assertEquals(27 * TILE + TILE / 2, first.getPosY());
        // With two units enabled, the left soft key hands control to the other one, which stands
        // on the same spot.
        Phone.press(64);
        PlayerUnit second = squad.getActiveUnit();
        assertNotSame(first, second);
        assertEquals(first.getPosX(), second.getPosX());
        assertEquals(first.getPosY(), second.getPosY());
    }

    @Test
    public void guardThatSeesTheUnitShootsAndCallsTheGuardsAround() throws Exception {
        enter(3, 3);
        removeGuards();
        PlayerUnit unit = squad.getActiveUnit();
        put(unit, 4, 4);
        int health = unit.getHealth();
        SpriteSheet[] sheets = AssetManager.getInstance().enemySprites;
        // Stands 3000 units east of the unit on the same row, so the unit is in its line of fire.
        Patroller seer = new Patroller(game, sheets, 0, unit.getPosX() + 3000, unit.getPosY(), 2, false, null,
                null, false, 0, 2, false);
        // looking away, out of sight, but within the alarm's reach
        Patroller called = new Patroller(game, sheets, 0, unit.getPosX() + 3000, unit.getPosY() + 5000, 1,
                true, null, null, false, 0, 2, false);
        game.addEntity(seer);
        game.addEntity(called);
        // Three seconds of frames give the seer time to see and shoot, and give the alarm time to
        // move the other guard.
        Phone.frames(0, 3000);
        assertTrue(unit.getHealth() < health);
        // The called guard started length(3000, 5000), about 5831 units, away. Ending more than a
        // tile closer shows that it walked toward the unit.
        int distance = Geometry.length(called.getPosX() - unit.getPosX(), called.getPosY() - unit.getPosY());
        assertTrue(distance < Geometry.length(3000, 5000) - TILE);
    }

    @Test
    public void guardCommandedToTheSpotWhereItStandsEndsThatRoute() throws Exception {
        enter(3, 3);
        removeGuards();
        put(squad.getActiveUnit(), 4, 4);
        Patroller guard = new Patroller(game, AssetManager.getInstance().enemySprites, 0, 30 * TILE + TILE / 2,
                4 * TILE + TILE / 2, 2, false, null, null, false, 0, 2, false);
        game.addEntity(guard);
        // A move command to its own position puts the guard in state 6 at once. One frame later it
        // must have left that state, because it is already there.
        guard.issueMoveCommand(guard.getPosX(), guard.getPosY(), true);
        assertEquals(6, ((Number) Phone.get(guard, "guardState")).intValue());
        Phone.frames(0, 100);
        assertTrue(((Number) Phone.get(guard, "guardState")).intValue() != 6);
    }

    @Test
    public void guardWithOneRoutePointAndNoLoopStaysOnIt() throws Exception {
        enter(3, 3);
        removeGuards();
        put(squad.getActiveUnit(), 4, 4);
        int x = 31 * TILE + TILE / 2;
        int y = 4 * TILE + TILE / 2;
        // Starts one tile west of its only route point, with no loop. After 3 s it must be within
        // 128 units, a quarter tile, of that point.
        Patroller guard = new Patroller(game, AssetManager.getInstance().enemySprites, 0, x - TILE, y, 2, false,
                new int[]{x}, new int[]{y}, false, 0, 2, false);
        game.addEntity(guard);
        Phone.frames(0, 3000);
        assertTrue(Math.abs(guard.getPosX() - x) <= 128);
    }

    @Test
    public void shotBarrelBlastsTheCastleWhoseFallEndsTheLevel() throws Exception {
        Level level = enter(5, 5);
        removeGuards();
        // The first objective of map level 5 is the castle.
        Castle castle = (Castle) level.getObjective(0).target;
        PlayerUnit unit = squad.getActiveUnit();
        // The 40 damage checked below is for a unit of kind 0.
        assertEquals(0, unit.getKind());
        // west of the barrel at (19,17), facing it
        put(unit, 15, 17);
        unit.setDirection(0, true);
        int health = castle.health;
        // One press of fire, then a second of frames for the shot to reach the barrel. The blast
        // must take exactly 40 from the castle.
        Phone.press(16);
        Phone.frames(0, 1000);
        assertEquals(health - 40, castle.health);
        // Sets off further blasts of 40 at the castle's centre, with a frame after each, until it
        // falls.
        while (castle.isAlive()) {
            game.explodeBarrel(castle.getCenterX(), castle.getCenterY(), 40, 1000, 0, 0);
            Phone.frames(0, 50);
        }
        // Its fall moves the game to state 4, and 2.1 s later to state 5.
        assertEquals(4, game.getState());
        Phone.frames(0, 2100);
        assertEquals(5, game.getState());
        assertTrue(game.getHud().isReady());
    }

    @Test
    public void turretWaitsItsWholeArmingDelayBeforeItShoots() throws Exception {
        Level level = enter(5, 5);
        removeGuards();
        PlayerUnit unit = squad.getActiveUnit();
        put(unit, 6, 3);
        // Places the turret two tiles west of the unit, aimed at it through getDirection.
        int x = unit.getX() - 2 * TILE;
        int y = unit.getY();
        Turret turret = new Turret(game, (Castle) level.getObjective(0).target, AssetManager.getInstance().buildingSprites,
                28, x, y, GameController.getDirection(x, y, unit.getX(), unit.getY()), x, y, 400, 1000, 8, 2500, 3);
        int health = unit.getHealth();
        // Ticks are called directly, without frames. After 550 ms in all the unit is unhurt, and
        // after 1150 ms it is hurt, so the arming delay ends between the two.
        turret.tick(50);
        turret.tick(500);
        assertEquals(health, unit.getHealth());
        turret.tick(600);
        assertTrue(unit.getHealth() < health);
    }

    @Test
    public void pickupsHealTheUnitAndGiveItsWeaponAmmunition() throws Exception {
        Level level = enter(1, 1);
        removeGuards();
        PlayerUnit unit = squad.getActiveUnit();
        // The level's own pickup list, read by reflection so that removals can be counted.
        Vector pickups = (Vector) Phone.get(level, "pickups");
        int count = pickups.size();
        // Takes health off first, so that a heal has room to show.
        unit.takeDamage(60, null);
        int health = unit.getHealth();
        put(unit, 8, 20);
        Phone.frames(0, 100);
        assertTrue(unit.getHealth() > health);
        int reserve = unit.getReserve();
        put(unit, 17, 29);
        Phone.frames(0, 100);
        // The pickup at tile (17, 29) adds exactly 30 to the weapon's reserve.
        assertEquals(reserve + 30, unit.getReserve());
        // Both pickups taken have left the level's list.
        assertEquals(count - 2, pickups.size());
        // the equipment at (42,29) is the level's bonus, taken with the action key beside it
        assertFalse(level.isBonusCollected());
        put(unit, 41, 29);
        unit.setDirection(0, true);
        // 4096 is the '0' key, the action key. Half a second of frames lets the unit take the
        // bonus beside it.
        Phone.press(4096);
        Phone.frames(0, 500);
        assertTrue(level.isBonusCollected());
    }

    @Test
    public void airRaidAreaDropsBombsThatGoOffOnWhatTheyMeet() throws Exception {
        enter(3, 3);
        removeGuards();
        int count = game.getEntityCount();
        // Tile (38, 20) lies inside the air raid area.
        put(squad.getActiveUnit(), 38, 20);
        Phone.frames(0, 100);
        // the bombs wait while the raid's message is read
        assertEquals(count + 4, game.getEntityCount());
        // Closing the message lets the bombs fall. After 3 s none is left, because each one has
        // gone off.
        Phone.press(64);
        Phone.frames(0, 3000);
        for (int i = 0; i < game.getEntityCount(); i++)
            assertFalse(game.getEntity(i) instanceof Bomb);
    }

    @Test
    public void bombThatLandsBlastsTheUnitBesideItOnce() throws Exception {
        enter(1, 1);
        removeGuards();
        PlayerUnit unit = squad.getActiveUnit();
        put(unit, 4, 5);
        // takeDamage(40) measures how much health a 40-point hit removes from this unit. The bomb
        // is built with 40 too, and the check after a second expects exactly one such loss.
        int health = unit.getHealth();
        unit.takeDamage(40, null);
        int blast = health - unit.getHealth();
        health = unit.getHealth();
        // it falls onto the block at (6..8,6..8)
        game.addEntity(new Bomb(game, AssetManager.getInstance().getBarrelSprites(), 7 * TILE, 2 * TILE, 20, 40,
                2500, 6000));
        Phone.frames(0, 1000);
        assertEquals(health - blast, unit.getHealth());
    }

    @Test
    public void chargeSetOffWithTheActionKeyHurtsTheBunkerWhoseFallLeadsToTheSummary() throws Exception {
        Level level = enter(1, 1);
        removeGuards();
        Creature bunker = (Creature) level.getObjective(0).target;
        Vector charges = (Vector) Phone.get(level, "charges");
        PlayerUnit unit = squad.getActiveUnit();
        // beside the charge at (36,15), facing it
        put(unit, 35, 15);
        unit.setDirection(0, true);
        Phone.press(4096);
        Phone.frames(0, 1000);
        // After 1 s the charge is still in the level's list and the bunker is unhurt, so the
        // charge goes off later.
        assertEquals(1, charges.size());
        assertEquals(bunker.maxHealth, bunker.health);
        Phone.frames(0, 2000);
        // By 3 s the charge has gone off, has left the list and has hurt the bunker.
        assertEquals(0, charges.size());
        assertTrue(bunker.health < bunker.maxHealth);
        while (bunker.isAlive()) {
            game.explodeBarrel(bunker.getCenterX(), bunker.getCenterY(), 40, 1000, 0, 0);
            Phone.frames(0, 50);
        }
        assertEquals(4, game.getState());
        Phone.frames(0, 2100);
        assertEquals(5, game.getState());
        // The left soft key closes the state 5 message and the game moves to state 6.
        Phone.press(64);
        assertEquals(6, game.getState());
    }

    @Test
    public void bossAttacksAndItsDeathHoldsTheLevelUntilItsAnimationEnds() throws Exception {
        Level level = enter(6, 6);
        removeGuards();
        Monster boss = (Monster) level.getObjective(0).target;
        PlayerUnit unit = squad.getActiveUnit();
        // Places the unit 2000 units west of the boss, inside the arena.
        unit.setPosX(boss.getX() - 2000);
        unit.setPosY(boss.getY());
        // the arena's message
        Phone.frames(0, 100);
        Phone.press(64);
        // its volley flies as projectiles of the level
        Vector shots = (Vector) Phone.get(level, "projectiles");
        // Steps 50 ms frames, for up to 10 s, until the boss's first projectile appears.
        for (int t = 0; t < 10000 && shots.isEmpty(); t += 50)
            Phone.frames(0, 50);
        assertFalse(shots.isEmpty());
        // Damage far beyond its health, so that a single hit kills it.
        boss.takeDamage(10000, null);
        Phone.frames(0, 100);
        assertFalse(boss.isAlive());
        assertEquals("the unit is held while the boss dies", 2, level.getMoveMode());
        // The level stays in state 3 while the death animation plays. It reaches state 4 within a
        // second, and state 5 after another 2.1 s.
        assertEquals(3, game.getState());
        Phone.frames(0, 1000);
        assertEquals(4, game.getState());
        Phone.frames(0, 2100);
        assertEquals(5, game.getState());
    }

    @Test
    public void bossAlarmHurtsAUnitStandingOnTheBossItself() throws Exception {
        Level level = enter(6, 6);
        removeGuards();
        Monster boss = (Monster) level.getObjective(0).target;
        PlayerUnit unit = squad.getActiveUnit();
        int health = unit.getHealth();
        // Puts the unit back on the boss's position before each of four 50 ms frames.
        for (int t = 0; t < 200; t += 50) {
            unit.setPosX(boss.getX());
            unit.setPosY(boss.getY());
            Phone.frames(0, 50);
        }
        assertTrue(unit.getHealth() < health);
    }

    @Test
    public void losingEveryUnitFailsTheLevelAndConfirmStartsItAgain() throws Exception {
        Level level = enter(1, 1);
        // the next unit comes in invulnerable for 3 s
        for (int i = 0; i < 2; i++) {
            // Each kill takes the active unit. 4 s of frames covers the next unit's 3 s of
            // invulnerability, and two kills use up both units of enter(1, 1).
            squad.takeDamage(10000, null);
            Phone.frames(0, 4000);
        }
        // State 8 is the failed level.
        assertEquals(8, game.getState());
        Phone.frames(0, 1000);
        // Confirming restarts the level as a new Level object, in state 3, with a living unit.
        Phone.press(64);
        assertEquals(3, game.getState());
        assertNotSame(level, Phone.get(game, "currentLevel"));
        assertTrue(squad.getActiveUnit().isAlive());
    }

    @Test
    public void pauseScreenShowsTheMinimapAndItsArrowsMoveTheView() throws Exception {
        Level level = enter(1, 1);
        // The right soft key pauses. After 600 ms of frames, fire shows the minimap.
        Phone.press(128);
        Phone.frames(0, 600);
        Phone.press(16);
        assertTrue(level.isMapVisible());
        int x = level.camera.getX();
        // Holding key state 8 for ten frames scrolls the view, so the camera's x grows.
        Phone.frames(8, 500);
        assertTrue(level.camera.getX() > x);
        Image screen = Image.createImage(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
        game.paint(screen.getGraphics());
        // the map's corner tile, a wall, is grey in the minimap: 3 pixels a tile on a 176 wide screen
        int[] pixel = new int[1];
        // The minimap is 44 x 32 tiles at 3 pixels each, centred on the screen. It starts at x
        // (176 - 132) / 2 = 22, so pixel 23 lies in the corner tile.
        int top = (GameScreen.getScreenHeight() - 32 * 3) / 2;
        screen.getRGB(pixel, 0, 1, (176 - 44 * 3) / 2 + 1, top + 1, 1, 1);
        assertEquals(0x808080, pixel[0] & 0xffffff);
        // Unpausing puts the camera back at the x it had before the view was moved.
        Phone.press(128);
        Phone.frames(0, 600);
        assertEquals(x, level.camera.getX());
    }

    @Test
    public void tracesStopAtTheFirstWallPixelInWorldUnits() throws Exception {
        Level level = enter(1, 1);
        int[] hit = new int[2];
        // Along row 5, tiles 2 to 12 are free. From tile 10 to 20 the trace stops at 14 * 512 =
        // 7168, the wall's first world unit, and y stays 2560.
        assertFalse(level.isLineBlocked(hit, 2 * TILE, 5 * TILE, 12 * TILE, 5 * TILE));
        assertTrue(level.isLineBlocked(hit, 10 * TILE, 5 * TILE, 20 * TILE, 5 * TILE));
        assertEquals(14 * TILE, hit[0]);
        assertEquals(5 * TILE, hit[1]);
    }

    @Test
    public void routesGoRoundWallsOverFreeTilesAndEndAtTheGoal() throws Exception {
        Level level = enter(1, 1);
        // from the middle room to the east one: the wall at column 29 is open only above row 9
        int[][] route = level.findRoute(25 * TILE + 256, 18 * TILE + 256, 35 * TILE + 100, 20 * TILE + 100);
        // The route ends on the exact goal point, not on the centre of its tile.
        int[] last = route[route.length - 1];
        assertEquals(35 * TILE + 100, last[0]);
        assertEquals(20 * TILE + 100, last[1]);
        assertFalse("the start tile is left out", route[0][0] / TILE == 25 && route[0][1] / TILE == 18);
        boolean over = false;
        int[] hit = new int[2];
        for (int i = 0; i < route.length; i++) {
            // A trace of zero length at each point checks that the point stands on a free tile.
            assertFalse(level.isLineBlocked(hit, route[i][0], route[i][1], route[i][0], route[i][1]));
            over |= route[i][0] / TILE == 29 && route[i][1] / TILE < 9;
        }
        assertTrue(over);
        // The goal x of 14 * 512 + 100 lies in the wall that the trace test meets on row 5, so
        // findRoute returns null.
        assertNull("no route into a wall", level.findRoute(20 * TILE, 20 * TILE, 14 * TILE + 100, 5 * TILE));
    }

    @Test
    public void traceLeftOfTheMapMeetsNoWall() throws Exception {
        Level level = enter(1, 1);
        // Both ends lie at negative x, left of column 0, and the trace reports no wall.
        assertFalse(level.isLineBlocked(new int[2], -3 * TILE, 5 * TILE, -TILE, 6 * TILE));
    }

    @Test
    public void boxPartlyOffTheMapChangesOnlyItsTilesOnTheMap() throws Exception {
        Level level = enter(1, 1);
        AnimatedSprite mask = (AnimatedSprite) Phone.get(level, "mask");
        // columns -2 to 0 of the top wall row
        level.block(-2 * TILE, 0, 3 * TILE, TILE, false);
        // Only tile (0, 0) changes in the mask. Columns -2 and -1 are passed over without error,
        // and column 1 stays visible.
        assertFalse(mask.isVisibleTile(0, 0));
        assertTrue(mask.isVisibleTile(1, 0));
    }

    @Test
    public void layerLeavesOutAnObjectOfUnknownTag() throws Exception {
        MIDlet midlet = GameScreen.getMidlet();
        // the header, one object, its tag ABC
        Phone.set(GameScreen.class, "midlet", Phone.midlet("a.lay", new byte[] {0, 0, 0, 0, 1, 'A', 'B', 'C'}, 8));
        SceneLayer layer = new SceneLayer();
        layer.load("a.lay");
        Phone.set(GameScreen.class, "midlet", midlet);
        // Updating and rendering must not throw, even though the object was left out.
        layer.update(50);
        layer.render(Image.createImage(8, 8).getGraphics(), 0, 0);
    }

    @Test
    public void spriteOffsetsOfThreeByteItemsKeepTheirLowByte() throws Exception {
        // item mode 4: a part of image 0 at x 200, a frame of that part at x 144
        byte[] sai = {'S', 'A', 'I', 0, 0, 0, 0, 0, 1, 4, 1, 0, 0, (byte) 200, 0,
                0, 0, 0, 0, 1, 4, 1, 0, 0, 0, (byte) 144, 0, 0, 0, 0, 0, 0, 0};
        SpriteSheet sheet = new SpriteSheet(Phone.midlet("a.sai", sai, 64), "a.sai", "barrels.sgs", 0, 0, 0,
                null, false);
        // 200 and 144 are above 127, so read as signed bytes they would be negative. The checks
        // expect their unsigned values.
        assertEquals(200, sheet.getFirstPartX(0, 0, 0));
        assertEquals(144, sheet.getFrameOffsetX(0, 0));
    }

    @Test
    public void imagesLoadFromAStreamThatHandsOutAByteARead() throws Exception {
        // Serves the game's own barrels.sgs, but at one byte per read, so the loader must go on
        // reading after short reads.
        PngFrameLoader images = new PngFrameLoader(Phone.midlet(null, null, 1), "barrels.sgs", 0, null, false,
                false);
        assertNotNull(images.frames);
        assertEquals(16, images.frames[0][0].getWidth());
    }

    /**
     * The timeout fails the test if loading never finishes.
     */
    @Test(timeout = 10000)
    public void imageWhoseRowsFillWholeStoredBlocksIsMade() throws Exception {
        // one 255 x 256 bitmap: its rows fill two stored deflate blocks of 128 rows exactly
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[] {'S', 'G', 'S', 2, 0, 0, 0, 1, 1, 0, 0, 0, 0, 1, 1, 0, 0, 0, -1, -1, -1, 1, 0, -1,
                0, 0, 0, 1, 0, 0, 0, -1, 0, 0, 0, 1});
        // Width 255 and height 256, a zero byte, then 255 * 256 = 65280 zero pixel bytes.
        out.writeShort(255);
        out.writeShort(256);
        out.writeByte(0);
        out.write(new byte[255 * 256]);
        // 1 << 16 lets a single read hand out up to 65536 bytes.
        PngFrameLoader images = new PngFrameLoader(Phone.midlet("a.sgs", bytes.toByteArray(), 1 << 16), "a.sgs",
                0, null, false, false);
        assertNotNull(images.frames);
        assertEquals(256, images.frames[0][0].getHeight());
    }
}
