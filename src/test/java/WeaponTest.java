/*
 * Stages one fight per test around the active unit and checks weapon results through ammo,
 * reserve, the aiming and reloading flags, and health. startLevel runs once: it enables the
 * squad's kinds, builds level 1 through the private nextLevel and sets the play state, so every
 * test shares that level. Each test calls arm first, which empties the level and resets the chosen
 * kind at (X, Y). Guards are then added at offsets from that point, and keys are fed through
 * Phone.frames.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;


import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The weapons as the game joins them: level 1 started by GameController with every unit of the
 * squad enabled, each unit's weapon built by createAi, and frames of 50 ms driven by GameCore with
 * the keys held in GameScreen's key state (16 fire, 128 cancel, 8 right). Each test clears the
 * level's things and stages its fight in the west room: the active unit at (X,Y) facing right, a
 * guard ahead of it. Stats come from config.sse tables 5 and 6.
 */
public class WeaponTest {
    private static final int X = 1280;
    private static final int Y = 1792;
    private static GameCore core;
    private static GameController game;
    private static Controller squad;

    @BeforeClass
    public static void startLevel() throws Exception {
        Phone.start();
        core = Phone.startGame();
        GameCore.runCommand(Menu.getCommand(10, 0));
        game = GameCore.getView();
        for (int i = 0; i < 5; i++)
            core.update(50);
        squad = (Controller) Phone.get(game, "squad");
        // Enables kinds 0 to 6 except 4; kind 4 is the only one no test arms.
        for (int kind = 0; kind < 7; kind++)
            squad.setEnabled(kind, kind != 4);
        // levelIndex 0 makes nextLevel build level 1, and state is then set to 3 directly instead
        // of being reached through the controller's own steps.
        Phone.set(game, "levelIndex", Integer.valueOf(0));
        Method next = GameController.class.getDeclaredMethod("nextLevel");
        next.setAccessible(true);
        next.invoke(game);
        Phone.set(game, "state", Integer.valueOf(3));
    }

    private static void keys(int mask) throws Exception {
        Field f = GameScreen.class.getDeclaredField("keyState");
        f.setAccessible(true);
        f.setInt(null, mask);
    }

    /**
     * Makes unit kind the active one, fresh as at a level start, at (X,Y) facing right.
     */
    private static PlayerUnit arm(int kind) throws Exception {
        // Loops on the count, so it ends only when the level holds no entity, keeping earlier
        // tests' guards and shots out of this fight.
        while (game.getEntityCount() > 0)
            game.removeEntity(game.getEntity(0));
        squad.switchActive(kind, false);
        PlayerUnit unit = squad.getActiveUnit();
        // resetAll gives the unit its starting ammo, so counts such as 7 after one shot hold
        // whatever earlier tests fired.
        unit.resetAll();
        unit.setPosX(X);
        unit.setPosY(Y);
        unit.setDirection(0, true);
        Phone.frames(0, 50);
        return unit;
    }

    /**
     * A guard that stands still, looking away from the unit.
     */
    private static Patroller guard(int type, int dx, int dy) {
        Patroller guard = new Patroller(game, AssetManager.getInstance().enemySprites, type, X + dx, Y + dy, 0, true,
                null, null, false, 0, 0, true);
        game.addEntity(guard);
        return guard;
    }

    private static void press(int mask) throws Exception {
        // One 50 ms frame with the mask held, then one with nothing, so each call is a single
        // press and release rather than a held key.
        Phone.frames(mask, 50);
        Phone.frames(0, 50);
    }

    @Test
    public void walkerShotFliesAndHurtsTheGuardAhead() throws Exception {
        PlayerUnit unit = arm(0);
        // The guard stands 3000 to the right and 300 down; one shot leaves 7 in the clip, and 20
        // frames later the guard has lost 25 health.
        Patroller guard = guard(0, 3000, 300);
        press(16);
        assertEquals(7, unit.getAmmo());
        Phone.frames(0, 1000);
        assertEquals(guard.getMaxHealth() - 25, guard.getHealth());
    }

    @Test
    public void walkerShotSparksInTheSizeOfItsEffectRow() throws Exception {
        PlayerUnit unit = arm(0);
        // The last entry in particleLooks is the one the hit just added. Its first value is the
        // size scaled by SceneLayer.SCALE and shifted right 10 bits, which is a division by 1024.
        Vector looks = (Vector) Phone.get(Phone.get(game, "currentLevel"), "particleLooks");
        unit.getBrain().onHitGround(new Projectile(game, null, squad, X, Y, 0, 0, 0, 0, 0, true, 0));
        // config.sse table 10 row 1, the shot effect: size 200
        assertEquals(200 * SceneLayer.SCALE >> 10, ((int[]) looks.lastElement())[0]);
    }

    @Test
    public void emptyClipReloadsFromTheReserveAndBlocksFire() throws Exception {
        PlayerUnit unit = arm(0);
        // With 40 rounds, eight shots 400 ms apart empty the clip of 8 and start a reload from the
        // reserve: 40 - 8 fired - 8 loaded leaves 24.
        unit.getBrain().setRoundAmmo(40);
        for (int shot = 0; shot < 8; shot++) {
            press(16);
            Phone.frames(0, 400);
        }
        assertTrue(unit.getBrain().isReloading());
        assertEquals(8, unit.getAmmo());
        assertEquals(24, unit.getReserve());
        // Fire during the reload changes nothing; after 1500 ms the reload is done and the next
        // shot leaves 7.
        press(16);
        assertEquals(8, unit.getAmmo());
        Phone.frames(0, 1500);
        assertFalse(unit.getBrain().isReloading());
        press(16);
        assertEquals(7, unit.getAmmo());
    }

    @Test
    public void towerFiresWhileHeldAtTheGuardItFaces() throws Exception {
        PlayerUnit unit = arm(1);
        Patroller guard = guard(0, 3000, 0);
        // Holding fire for 20 frames keeps the tower shooting, and at least 3 of its 30 rounds are
        // spent by the time the guard is dead.
        Phone.frames(16, 1000);
        assertFalse(guard.isAlive());
        assertTrue(unit.getAmmo() <= 30 - 3);
    }

    @Test
    public void rocket2AimsThenLobsAShellThatBlastsTheGuard() throws Exception {
        PlayerUnit unit = arm(2);
        Patroller guard = guard(0, unit.getBrain().getRange(), 0);
        // The first press only aims and the second fires; the guard is still unhurt just after,
        // and dies within 1500 ms.
        press(16);
        assertTrue(unit.getBrain().isAiming());
        press(16);
        assertFalse(unit.getBrain().isAiming());
        assertEquals(guard.getMaxHealth(), guard.getHealth());
        Phone.frames(0, 1500);
        assertFalse(guard.isAlive());
    }

    @Test
    public void aimedWeaponShootsWhereThePlayerAims() throws Exception {
        PlayerUnit unit = arm(3);
        Patroller guard = guard(0, 4500, 0);
        press(16);
        assertTrue(unit.getBrain().isAiming());
        press(16);
        Phone.frames(0, 300);
        assertFalse(guard.isAlive());
        assertEquals(4, unit.getAmmo());
        // After one aimed shot leaves 4 rounds, cancel (128) ends aim mode.
        press(128);
        assertFalse(unit.getBrain().isAiming());
    }

    @Test
    public void rocketExplodesAtTheSteeredCursor() throws Exception {
        PlayerUnit unit = arm(5);
        press(16);
        assertTrue(unit.getBrain().isAiming());
        // Holding right for 4 frames steers the aim; the guard is then put where the camera now
        // is, given as an offset because guard adds X and Y back.
        Phone.frames(8, 200);
        Camera view = game.getCamera();
        Patroller guard = guard(0, view.getX() - X, view.getY() - Y);
        press(16);
        Phone.frames(0, 1000);
        assertFalse(guard.isAlive());
    }

    @Test
    public void aimMarkerCallsABarrageOnTheMarkedPoint() throws Exception {
        PlayerUnit unit = arm(6);
        GameUtil.setSeed(1);
        press(16);
        press(16);
        press(16);
        press(16);
        // After four presses the guard goes to the scroll position. The fifth press calls the
        // barrage and starts a reload, and the test asks only for some damage.
        int x = game.getScrollX();
        int y = game.getScrollY();
        Patroller guard = guard(0, x - X, y - Y);
        press(16);
        assertTrue(unit.getBrain().isReloading());
        Phone.frames(0, 2500);
        assertTrue(guard.getHealth() < guard.getMaxHealth());
    }

    @Test
    public void guardStrikesTheUnitBesideIt() throws Exception {
        PlayerUnit unit = arm(0);
        // This type 3 guard is built with other arguments than guard(), whose guards stand still;
        // it stands 500 right and 700 down, and within 40 frames the unit has lost health.
        Patroller guard = new Patroller(game, AssetManager.getInstance().enemySprites, 3, X + 500, Y + 700, 1, false,
                null, null, false, 0, 1, true);
        game.addEntity(guard);
        int health = unit.getHealth();
        Phone.frames(0, 2000);
        assertTrue(unit.getHealth() < health);
    }

    @Test
    public void guardShootsAtTheUnitOffItsLine() throws Exception {
        PlayerUnit unit = arm(0);
        Patroller guard = new Patroller(game, AssetManager.getInstance().enemySprites, 0, X + 2500, Y - 1000, 2, false,
                null, null, false, 0, 1, true);
        game.addEntity(guard);
        int health = unit.getHealth();
        Phone.frames(0, 2000);
        assertTrue(unit.getHealth() < health);
    }

    @Test
    public void shotStopsWhenItsRangeIsUsedUp() throws Exception {
        arm(0);
        // The shot covers 1 unit per ms, so 400 ms carry it to X + 400 and update returns true.
        // The next 200 ms would reach X + 600, but the 500 range stops it at X + 500 and update
        // returns false.
        Projectile shot = new Projectile(game, null, squad, X, Y, 0, 1000, 0, 1000, 500, true, 0);
        assertTrue(shot.update(400));
        assertEquals(X + 400, shot.getX());
        assertFalse(shot.update(200));
        assertEquals(X + 500, shot.getX());
    }

    @Test
    public void wallStopsAShotBeforeTheGuardBehindIt() throws Exception {
        PlayerUnit unit = arm(0);
        Patroller guard = guard(0, 7500, 0);
        // Fired from x 6000 toward the guard at X + 7500, the shot ends within 1000 ms between
        // 6500 and 7168, and the guard keeps full health.
        Projectile shot = new Projectile(game, unit.getBrain(), squad, 6000, Y, 0, 10000, 0, 10000, 5000, true, 0);
        assertFalse(shot.update(1000));
        assertTrue(shot.getX() > 6500 && shot.getX() <= 7168);
        assertEquals(guard.getMaxHealth(), guard.getHealth());
    }

    @Test
    public void instantShotHitsOnlyTheOtherSide() throws Exception {
        PlayerUnit unit = arm(3);
        Patroller guard = guard(3, 3000, 0);
        // Zero-speed shots are launched at a point through an owner's brain. The guard's shot at
        // its own spot leaves it unhurt, its shot at the unit hurts the unit, and the unit's shot
        // at the guard kills it.
        Projectile.launch(game, guard.getBrain(), new Projectile(game, null, guard, guard.getX(), guard.getY(), 0, 0, 0,
                0, 0, true, 0));
        assertEquals(guard.getMaxHealth(), guard.getHealth());
        int health = unit.getHealth();
        Projectile.launch(game, guard.getBrain(), new Projectile(game, null, guard, unit.getX(), unit.getY(), 0, 0, 0,
                0, 0, true, 0));
        assertTrue(unit.getHealth() < health);
        Projectile.launch(game, unit.getBrain(), new Projectile(game, null, squad, guard.getX(), guard.getY(), 0, 0, 0,
                0, 0, true, 0));
        assertFalse(guard.isAlive());
    }
}
