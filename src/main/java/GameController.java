/*
 * Runs one game session as a state machine, from the first asset load through HQ and selection
 * screens, map levels or stage screens, stage summaries, and the finale and score screens. Each
 * tick, update clamps dt, reads the keys, moves the pause fade and dispatches on state, and paint
 * then draws whatever that state shows. The squad Controller lives across levels and is written
 * with state, levelIndex, the hint flags and score to the "Game" record, which the resume path in
 * update and the level 17 path in startLevel read back in the same order. A null currentLevel
 * means a stage screen is running, and the many forwarding methods reach into currentLevel or the
 * squad's active unit for the level's actors.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Drives the game through integer states: 1 map/HQ, 2 intro, 3 playing, 4 objective done and
 * waiting, 5 result message, 6 stage summary, 7 formation, 8 failed, 9 final image, 10 score
 * screen. update advances it and paint paints it once per frame.
 */
public final class GameController {
  /**
   * Set once hint message 36 has been shown on the loadout screen; it is saved, so a resumed game
   * does not show the hint again.
   */
  private boolean helpShown;
  /**
   * Same as helpShown, for hint message 37 on the formation screen.
   */
  private boolean tipShown;
  private MIDlet midlet;
  private int screenWidth;
  private int screenHeight;
  /**
   * False until update has built the sprites, hud and squad; until then update does setup instead
   * of game logic and paint draws nothing unless busy.
   */
  private boolean levelLoaded = false;
  /**
   * Chooses in the first update between restoring the "Game" record and starting fresh;
   * enterSelection also leaves screen choice to update while it is set.
   */
  private boolean resumeFromSave = false;
  /**
   * True while assets load; paint then draws only the LoadTracker progress.
   */
  private boolean busy = false;
  private int state = 1;
  /**
   * fadeLevel stays in 0..500: it rises by dt while fadeActive is set in state 3 and falls by dt
   * otherwise, so with dt of 100 the pause screen is full after five ticks.
   */
  private boolean fadeActive;
  private int fadeLevel;
  /**
   * Whether paintOverlay draws the hud's message over the scene.
   */
  private boolean overlayVisible;
  protected boolean textInputActive;
  /**
   * Set by showOverlayText; while set, the next confirm press clears the hud text, shows the
   * overlay and pauses GameCore.
   */
  private boolean overlayPending;
  protected char[] pendingText;
  /**
   * updatePlay and paint treat a null currentLevel as meaning stageScreen is the active play view.
   */
  private Level currentLevel;
  private GameScreen2 stageScreen;
  /**
   * Rows of LevelData are read at levelIndex - 1 for the level being played and at levelIndex for
   * the next one, which is why nextLevel increments before startLevel.
   */
  private int levelIndex;
  /**
   * Play time in the dt units of update, counted only in state 3 while not paused and no hud
   * message waits; it is added to score when an objective completes.
   */
  private int elapsedTicks;
  private char[] timeText;
  /**
   * Sum of elapsedTicks over completed levels, saved with the game and submitted with the total
   * credits at the end.
   */
  private int score;
  /**
   * Copies of the level's bonus state, taken by closeLevel so the state 6 summary can read them
   * after the level is gone.
   */
  private boolean bonusAvailable;
  private boolean bonusCollected;
  /**
   * The player's team; it survives between levels and is serialized into the save record after the
   * header fields.
   */
  private Controller squad;
  /**
   * Key states from the previous update, stored at its end; comparing "key && !prev" gives the
   * press edge. prevActionD tracks the cheat key.
   */
  private boolean prevConfirm;
  private boolean prevCancel;
  private boolean prevFire;
  private boolean prevActionD;
  private FormationScreen formationScreen;
  private LoadoutScreen loadoutScreen;
  private StageIntro mapScreen;
  /**
   * Index per hit direction as returned by getDirection: 0 right edge, 1 bottom, 2 left, 3 top,
   * matching where paint draws each arrow.
   */
  private boolean[] hitFlags = new boolean[4];
  private int[] hitTimers = new int[4];
  /**
   * Drives the blinking red border; flashTimer counts up to 1000 before flashing ends.
   */
  private boolean flashing;
  private int flashTimer;
  /**
   * Only raised by extendWait and counted down by updatePlay; state 4 moves to state 5 when it
   * reaches 0.
   */
  private int waitTicks;
  /**
   * Hud message shown on entering state 5; a negative id shows no message.
   */
  private int resultMessageId;
  private MessageBox hud;
  /**
   * Shared text container that prepareScreen reloads with the string set named in stateKey.
   */
  private static Container strings;
  private Resources resources;
  private SpriteSheet effectSheet;
  private SpriteSheet endImage;
  private char[] scoreText;
  private TextBlock scoreScreen;
  private TextBlock infoScreen;
  /**
   * Guards the one-time upsell text in state 5, so the second press after it deletes the save and
   * runs the menu command.
   */
  private boolean upsellShown;
  /**
   * Static, so it is shared by every instance; it makes paint skip exactly the next frame.
   */
  private static boolean quitting = false;
  /**
   * Name of the string set currently in strings, such as "lvl_3", "mid" or "hq_4"; matching names
   * skip a reload.
   */
  private String stateKey = "";

  public GameController(MIDlet midlet, Resources resources, int screenWidth, int screenHeight,
      boolean resumeFromSave) {
    AssetManager assets = AssetManager.getInstance();
    this.midlet = midlet;
    this.resources = resources;
    this.screenWidth = screenWidth;
    this.screenHeight = screenHeight;
    this.resumeFromSave = resumeFromSave;
    // LevelData must be loaded here because startLevel, advance and the resume path index
    // LevelData.data without checks.
    LevelData.load(this.midlet, "config.sse");
    strings = assets.texts;
  }

  /**
   * Mode 0 loads the current level's strings, mode 1 builds the loadout and formation screens,
   * mode 2 builds the HQ map for the next level. With levelIndex 3, mode 0 loads "lvl_3.sts" and
   * mode 2 loads "hq_4.sts" and a StageIntro for 4.
   */
  private void prepareScreen(int mode) {
    switch (mode) {
      case 0:
        if (!this.stateKey.equals("lvl_".concat(String.valueOf(this.levelIndex)))) {
          strings.load(
              this.midlet,
              new StringBuffer().append("lvl_").append(this.levelIndex).append(".sts").toString(),
              GameCore.language);
          this.stateKey = new StringBuffer().append("lvl_").append(this.levelIndex).toString();
        }
        // The stage summary text is built from the current level's strings, so it is dropped here
        // and rebuilt lazily in paint.
        this.infoScreen = null;
        return;
      case 1:
        if (!this.stateKey.equals("mid")) {
          strings.load(this.midlet, "mid.sts", GameCore.language);
          this.stateKey = "mid";
        }
        // The old screens are unlinked before the new ones are built, so they can be collected
        // before the new allocations.
        this.loadoutScreen = null;
        this.formationScreen = null;
        this.loadoutScreen = new LoadoutScreen(this, this.squad);
        this.formationScreen = new FormationScreen(this, this.squad);
        return;
      case 2:
        if (!this.stateKey.equals("hq_".concat(String.valueOf(this.levelIndex + 1)))) {
          strings.load(
              this.midlet,
              new StringBuffer().append("hq_").append(this.levelIndex + 1).append(".sts")
                  .toString(),
              GameCore.language);
          this.stateKey = new StringBuffer().append("hq_").append(this.levelIndex + 1).toString();
        }
        this.mapScreen = null;
        // Uses levelIndex + 1 because the map screen introduces the level that comes next.
        this.mapScreen = new StageIntro(this, this.levelIndex + 1);
        break;
      default:
        break;
    }
  }

  public final boolean isBusy() {
    return this.busy;
  }

  /**
   * Loads the HQ strings for the first stage without updating stateKey, then runs the collector.
   */
  private void loadHqStrings() {
    strings.load(this.midlet, "hq_1.sts", GameCore.getLanguage());

    System.gc();
  }

  /**
   * A record counts as a saved game as soon as loadRecord returns a stream; its contents are not
   * read.
   */
  public static boolean hasSavedGame() {
    DataInputStream stream;
    if ((stream = GameScreen.loadRecord("Game")) != null) {
      try {
        stream.close();

        GameScreen.closeRecordStore();
      } catch (Exception ignored) {
      }
      return true;
    }
    return false;
  }

  public static void deleteSavedGame() {
    GameScreen.deleteRecord("Game");
  }

  /**
   * The write order is state, levelIndex, helpShown, tipShown, score, then the squad data. Both
   * load paths read the fields back in exactly this order, so any change must be made on both
   * sides. Failures are swallowed, so a failed save leaves the old record as it was.
   */
  private void saveGame() {
    try {
      ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
      DataOutputStream dataStream;
      (dataStream = new DataOutputStream(byteStream)).writeInt(this.state);

      dataStream.writeInt(this.levelIndex);
      dataStream.writeBoolean(this.helpShown);
      dataStream.writeBoolean(this.tipShown);
      dataStream.writeInt(this.score);
      // The squad's data follows the five header fields, so readState must come right after
      // reading score.
      this.squad.writeState(dataStream);
      GameScreen.saveRecord("Game", byteStream);
      dataStream.close();
      byteStream.close();
    } catch (Exception ignored) {
    }
  }

  /**
   * The bonus flags must be captured before currentLevel is nulled, because the state 6 summary in
   * paint reads them after the level is gone.
   */
  private void closeLevel() {
    if (this.currentLevel != null) {
      AssetManager.getInstance().unloadLevelSprites();

      // Only the map-level path has bonus state; stage screens leave both flags false.
      this.bonusAvailable = this.currentLevel.hasBonus();
      this.bonusCollected = this.currentLevel.isBonusCollected();
    } else {
      this.bonusAvailable = false;
      this.bonusCollected = false;
    }
    this.squad.endLevel();
    // showMessage(-1, ...) is the call used throughout this class to dismiss the current hud
    // message.
    this.hud.showMessage(-1, false, 0);
    this.currentLevel = null;
    this.stageScreen = null;
    System.gc();
  }

  /**
   * While busy is true, paint paints only the progress tracker. skipProgress lets callers
   * that already began a LoadTracker run keep adding steps to it.
   */
  private void enterSelection(boolean skipProgress) {
    this.busy = true;
    if (!skipProgress) {
      LoadTracker.getInstance().begin(2);
    }
    AssetManager.getInstance().loadSelection();

    LoadTracker.getInstance().step();
    // In state 6 the summary screen is shown first, and leaveSummary prepares the next screen later.
    // On resume, update chooses the screen itself.
    if ((this.state != 6) && (this.stageScreen == null) && (!this.resumeFromSave)) {
      // A map screen is used only if "hq_<next>.sts" exists; with levelIndex 2 this checks
      // "hq_3.sts", and without it the loadout screen opens directly.
      if (GameUtil.resourceExists(
          new StringBuffer().append("hq_").append(this.levelIndex + 1).append(".sts").toString())) {
        prepareScreen(2);
      } else {
        prepareScreen(1);
      }
    }
    System.gc();
    this.busy = false;

    GameScreen.requestStop();
  }

  private void leaveSelection() {
    AssetManager.getInstance().unloadSelection();

    this.formationScreen = null;
    this.loadoutScreen = null;
    this.mapScreen = null;
    System.gc();
  }

  private void createScoreScreen() {
    this.scoreScreen = new TextBlock();
    this.scoreScreen.init(strings, false, false);
    this.scoreScreen.setX(0);
    this.scoreScreen.setY(0);
    this.scoreScreen.setWidth(GameScreen.getScreenWidth());
    this.scoreScreen.setHeight(GameScreen.getScreenHeight());
    this.scoreScreen.setLineGap(3);
  }

  /**
   * The final sprites must be loaded before state 9 is painted, because paint dereferences
   * endImage unconditionally there.
   */
  private void enterFinale(boolean skipProgress) {
    this.busy = true;
    if (!skipProgress) {
      LoadTracker.getInstance().begin(2);
    }
    AssetManager assets;
    (assets = AssetManager.getInstance()).loadFinal();

    // The sheet is kept in endImage so state 9 can paint it after the AssetManager reference is
    // reached no more.
    this.endImage = assets.finalSprites;
    LoadTracker.getInstance().step();
    // The score screen is created here so state 9 can fill it with text when the player presses
    // confirm or fire.
    createScoreScreen();
    LoadTracker.getInstance().step();
    System.gc();
    this.busy = false;

    GameScreen.requestStop();
  }

  /**
   * Column 1 of the level's row in table 15 picks the kind: 1 a chase stage, 2 a battle stage, 0
   * or -1 a map level. levelIndex must be at least 1; levelIndex 1 reads row 0.
   */
  private void startLevel() {
    this.elapsedTicks = 0;
    int levelType = LevelData.data[15][(this.levelIndex - 1)][1];
    if (this.squad != null) {
      // Pending finds from an earlier attempt are discarded so only items found in this run are
      // committed.
      this.squad.dropPendingItems();
      this.squad.clearPending();
    }
    if ((levelType != 0) && (levelType != -1)) {
      if (levelType == 1) {
        startChaseStage(false);
      } else if (levelType == 2) {
        startBattleStage(false);
      }
    } else {
      this.busy = true;
      // Ten steps are reserved for the map level load that follows.
      LoadTracker.getInstance().begin(10);
      GameScreen.refresh();
      // On first load at level 17, the menu assets go and the HQ strings are loaded before level
      // sprites, as on the normal setup path.
      if ((this.levelIndex == 17) && (!this.levelLoaded)) {
        AssetManager.getInstance().unloadMenu();

        loadHqStrings();
      }
      // Clears direction arrows and the red flash left from the previous level.
      resetHitIndicators();
      AssetManager.getInstance().loadLevel(this.levelIndex);

      if ((this.levelIndex == 17) && (!this.levelLoaded)) {
        // level 17 reached without a loaded session: rebuild the player from the save
        try {
          AssetManager assets = AssetManager.getInstance();
          this.effectSheet = assets.effectSprites;

          this.hud = new MessageBox(this);
          this.squad = new Controller(this, assets.effectSprites, 0, 0);
          DataInputStream stream = GameScreen.loadRecord("Game");
          this.state = stream.readInt();
          this.levelIndex = stream.readInt();
          this.helpShown = stream.readBoolean();
          this.tipShown = stream.readBoolean();
          this.score = stream.readInt();
          this.squad.readState(stream);
          stream.close();

          GameScreen.closeRecordStore();
        } catch (Exception ignored) {
          GameScreen.closeRecordStore();
        }
        // update's resume path gets here when the saved levelIndex is 16; nextLevel has already
        // raised it to 17, and it is set again since the record holds the old value.
        this.levelIndex = 17;
        this.squad.dropPendingItems();
        this.squad.clearPending();
        // Marks setup done so update stops running its first-time branch.
        this.levelLoaded = true;
        this.state = 3;
      }
      // Order matters here. The player must be prepared before the Level is built, and
      // refreshUnits/applyRoundLevel run only after the level has started.
      this.squad.beginLevel();

      prepareScreen(0);

      // A map level is driven by currentLevel; stageScreen is left as it was.
      this.currentLevel =
          new Level(this, this.squad, this.levelIndex);

      this.currentLevel.init();

      this.currentLevel.setPlayer(this.squad);

      this.currentLevel.start();

      this.squad.refreshUnits();

      this.squad.applyRoundLevel(this.levelIndex);

      this.squad.selectFirstUnit(true);

      System.gc();
      this.busy = false;

      GameScreen.playSound(1, true);
      GameScreen.vibrate();
    }
    GameScreen.requestStop();
  }

  /**
   * Chase and battle stages run through stageScreen with currentLevel left null. updatePlay and
   * paint use that null to route input and painting to stageScreen.
   */
  private void startChaseStage(boolean skipProgress) {
    this.busy = true;

    prepareScreen(0);

    this.elapsedTicks = 0;
    if (!skipProgress) {
      LoadTracker.getInstance().begin(2);
    }
    // The two tracker steps bracket construction and loading of the stage screen, matching the two
    // steps begun above.
    this.stageScreen = new CatGameScreen(
        this, this.levelIndex);

    LoadTracker.getInstance().step();
    this.stageScreen.load(this.midlet);

    LoadTracker.getInstance().step();

    this.stageScreen.start();

    System.gc();
    this.busy = false;

    GameScreen.playSound(1, true);
    GameScreen.vibrate();

    GameScreen.requestStop();
  }

  /**
   * Same sequence as startChaseStage, but with a MinesGame as the stage screen.
   */
  private void startBattleStage(boolean skipProgress) {
    this.busy = true;

    prepareScreen(0);

    this.elapsedTicks = 0;
    if (!skipProgress) {
      LoadTracker.getInstance().begin(2);
    }
    // The constructor receives levelIndex, so the caller must already have moved it to the stage
    // being started.
    this.stageScreen = new MinesGame(
        this, this.levelIndex);

    LoadTracker.getInstance().step();
    this.stageScreen.load(this.midlet);

    LoadTracker.getInstance().step();

    this.stageScreen.start();

    System.gc();
    this.busy = false;

    GameScreen.playSound(1, true);
    GameScreen.vibrate();

    GameScreen.requestStop();
  }

  /**
   * Increments first so startLevel reads the new level's row at levelIndex - 1.
   */
  private void nextLevel() {
    this.levelIndex++;
    startLevel();
  }

  /**
   * A running stage screen is simply restarted. For a map level of type 0 the index is stepped
   * back and the loadout opens in state 2, so advance's nextLevel replays it: failing level 4 goes
   * to index 3, then advance returns to 4. Other map levels restart at once in state 3.
   */
  private void retreat() {
    if (this.stageScreen != null) {
      this.stageScreen.start();
      return;
    }
    closeLevel();
    // The row is read after closeLevel but before any change to levelIndex, so it is still the
    // failed level's type.
    if (LevelData.data[15][(this.levelIndex - 1)][1] == 0) {
      this.levelIndex--;
      this.state = 2;
      enterSelection(false);
      prepareScreen(1);
      this.loadoutScreen.fillSlots(true);
      return;
    }
    startLevel();
    this.state = 3;
  }

  public final void failLevel() {
    this.state = 8;
    // Column 4 of the level's row in table 15 is the failure message id; state 8 waits for confirm
    // or fire and then calls retreat.
    this.hud.showMessage(LevelData.data[15][(this.levelIndex - 1)][4], true, 1000);
  }

  public final void beginTextInput(char[] text) {
    this.textInputActive = true;
    this.pendingText = text;
  }

  public final void endTextInput() {
    this.textInputActive = false;
  }

  /**
   * The text is held until the player confirms it in updatePlay, which then sets overlayVisible
   * and pauses GameCore.
   */
  public final void showOverlayText(char[] text) {
    this.textInputActive = false;
    this.overlayVisible = false;
    this.hud.setText(text, false);
    this.overlayPending = true;
  }

  public final void showOverlay() {
    this.overlayVisible = true;
  }

  public final void hideOverlay() {
    this.overlayVisible = false;
  }

  public final int getState() {
    return this.state;
  }

  /**
   * Allied actors receive themselves as the third constructor argument, while enemies receive the
   * squad. Any other pair, such as allied type 6 or enemy type 4, returns null, so callers must
   * handle null.
   */
  public final Actor createAi(int type, SpriteActor actor, boolean allied, int level) {
    if (allied) {
      if (type == 5) {
        return new DirectWeapon(this, actor, actor, type, level, false);
      }
      if (type == 3) {
        return new DirectWeapon(this, actor, actor, type, level, true);
      }
      if (type == 0) {
        return new Walker(this, actor, actor, type, true, level);
      }
      if (type == 1) {
        return new Walker(this, actor, actor, type, true, level);
      }
      if (type == 2) {
        return new Walker(this, actor, actor, type, true, level);
      }
      if (type == 4) {
        return new Walker(this, actor, actor, type, true, level);
      }
    } else {
      if (type == 0) {
        return new Walker(this, actor, this.squad, type, false, level);
      }
      if (type == 1) {
        return new Tower(this, actor, this.squad, type, false, level);
      }
      if (type == 2) {
        return new Rocket2(this, actor, this.squad, type, false, level);
      }
      if (type == 6) {
        return new AimMarker(this, actor, this.squad, type, false, level);
      }
      if (type == 3) {
        return new AimedWeapon(this, actor, this.squad, type, false, level);
      }
      if (type == 5) {
        return new Rocket(this, actor, this.squad, type, false, level);
      }
    }
    return null;
  }

  /**
   * This and the forwarding methods below dereference currentLevel without a check, so they may be
   * called only while a map level is loaded.
   */
  public final void addEntity(Entity entity) {
    this.currentLevel.addEntity(entity);
  }

  public final void spawnBlast(int x, int y, int type, int extra) {
    // The extra argument is not passed on; 0 is always used.
    this.currentLevel.spawnBlast(x, y, type, 0);
  }

  public final void dropPickup(int x, int y, int type, int extra) {
    this.currentLevel.dropPickup(x, y, type, extra);
  }

  public final void explodeBarrel(int x, int y, int damage, int radius, int knockback, int stun) {
    this.currentLevel.explodeBarrel(x, y, damage, radius, knockback, stun);
  }

  public final void spawnImpact(int kind, int size, int color, int x, int y, int unused,
      int speed, int life, int count) {
    // The unused argument is ignored, and 0 is always passed in its place.
    this.currentLevel.spawnImpact(kind, size, color, x, y, 0, speed, life, count);
  }

  public final void spawnBurst(int team, int kind, int size, int color, int x, int y, int speed,
      int life, int count) {
    this.currentLevel.spawnBurst(team, kind, size, color, x, y, speed, life, count);
  }

  public final void spawnStrikes(Actor template, int x, int y, int range, int interval, int count) {
    this.currentLevel.spawnStrikes(template, x, y, range, interval, count);
  }

  public final boolean isUnitAvailable(int unit) {
    // Reads column unit of the current level's row in table 14; any value above 0 counts as
    // available.
    int index = this.levelIndex - 1;
    if (LevelData.data[14][index][unit] > 0) {
      return true;
    }
    return false;
  }

  public final boolean isUnitAvailableNext(int unit) {
    // Reads the next level's row, so levelIndex must be below the table's length.
    if (LevelData.data[14][this.levelIndex][unit] > 0) {
      return true;
    }
    return false;
  }

  public final MessageBox getHud() {
    return this.hud;
  }

  public static Container getStrings() {
    return strings;
  }

  public final int getNextUnitLimit() {
    // Column 7 of the next level's row in table 14.
    return LevelData.data[14][this.levelIndex][7];
  }

  public final boolean isLineBlocked(int[] path, int fromX, int fromY, int toX, int toY) {
    return this.currentLevel.isLineBlocked(path, fromX, fromY, toX, toY);
  }

  public final void clearArea(int x1, int y1, int x2, int y2, boolean flag) {
    // flag is not passed on; block always receives false.
    this.currentLevel.block(x1, y1, x2, y2, false);
  }

  public final int[][] findRoute(int x1, int y1, int x2, int y2) {
    return this.currentLevel.findRoute(x1, y1, x2, y2);
  }

  public final Entity getEntity(int index) {
    return this.currentLevel.getEntity(index);
  }

  public final int getEntityCount() {
    return this.currentLevel.getEntityCount();
  }

  public final void addProjectile(Projectile projectile) {
    this.currentLevel.addProjectile(projectile);
  }

  public final void setHudOwner(Entity owner) {
    this.currentLevel.setHudOwner(owner);
  }

  public final void removeEntity(Entity entity) {
    this.currentLevel.removeEntity(entity);
  }

  public final void spawnCorpse(Creature creature, int time) {
    this.currentLevel.spawnCorpse(creature, time);
  }

  /**
   * The guards' target is the active unit: its body centre, the height from centre to feet, its
   * raw position and its box offsets around that position.
   */
  public final int getTargetX() {
    return this.squad.getActiveUnit().getWorldX();
  }

  public final int getTargetY() {
    return this.squad.getActiveUnit().getWorldY();
  }

  public final int getTargetSize() {
    return this.squad.getActiveUnit().getNegCenterY();
  }

  public final int getAimX() {
    return this.squad.getActiveUnit().getPosX();
  }

  public final int getAimY() {
    return this.squad.getActiveUnit().getPosY();
  }

  public final int getBoundsLeft() {
    return this.squad.getActiveUnit().getBoundsLeft();
  }

  public final int getBoundsTop() {
    return this.squad.getActiveUnit().getBoundsTop();
  }

  public final int getBoundsRight() {
    return this.squad.getActiveUnit().getBoundsRight();
  }

  public final int getBoundsBottom() {
    return this.squad.getActiveUnit().getBoundsBottom();
  }

  public final int getPlayerX() {
    // Position of the squad itself, not of its active unit as the getTarget and getAim methods
    // use.
    return this.squad.getX();
  }

  public final int getPlayerY() {
    return this.squad.getY();
  }

  public final int getPlayerWidth() {
    return this.squad.getActiveUnit().getWidth();
  }

  public final int getPlayerCredits() {
    return this.squad.getCredits();
  }

  public final int getPlayerTotalCredits() {
    return this.squad.getTotalCredits();
  }

  public final boolean playerCollides(int x1, int y1, int x2, int y2) {
    return this.squad.intersectsSwept(x1, y1, x2, y2);
  }

  public final int getSelectedUnitId() {
    return this.squad.getActiveUnit().getKind();
  }

  public final void addAmmo(int slot, int count) {
    this.squad.addAmmo(slot, count);
  }

  /**
   * A stage's bonus: the team gets item id, committed with the other finds when the level ends.
   */
  public final void addBonusItem(int id, int unused) {
    this.squad.addPendingItem(new Item(id));
  }

  public final Entity getPlayer() {
    return this.squad;
  }

  public final boolean playerOverlaps(int x1, int y1, int x2, int y2) {
    return this.squad.overlapsRect(x1, y1, x2, y2);
  }

  final PlayerUnit getSelectedUnit() {
    return this.squad.getActiveUnit();
  }

  public final void movePlayer(int x, int y) {
    this.squad.moveActiveBy(x, y);
  }

  public final Entity findEntity(int x, int y, int range, int dir, int offsetY) {
    return this.currentLevel.findEntity(x, y, range, dir, offsetY);
  }

  public final Entity findAnyEntity(int x, int y, int range, int dir, boolean flag,
      int offsetY) {
    // flag is not passed on; findAnyEntity always receives true.
    return this.currentLevel.findAnyEntity(x, y, range, dir, true, offsetY);
  }

  public final Entity getEntityAt(int x, int y) {
    return this.currentLevel.getEntityAt(x, y);
  }

  public final void actOnSpot(int x, int y) {
    this.currentLevel.actOnSpot(x, y);
  }

  public final void alertGuards(Patroller source, int x, int y, boolean force, int range) {
    this.currentLevel.alertGuards(source, x, y, force, range);
  }

  public final void showFloatingText(int x, int y, char[] label, char[] value) {
    this.currentLevel.showFloatingText(x, y, label, value);
  }

  private void resetHitIndicators() {
    this.flashing = false;
    for (int dir = 0; dir < this.hitFlags.length; dir++) {
      this.hitFlags[dir] = false;
    }
    this.flashTimer = 0;
  }

  /**
   * A repeated hit in a direction that is already showing does not restart its timer. The same
   * holds for the blinking frame. Both expire after 1000 ms in updatePlay. dir must be 0 to 3.
   */
  public final void showHit(int dir) {
    if (!this.hitFlags[dir]) {
      this.hitFlags[dir] = true;
      this.hitTimers[dir] = 0;
    }
    if (!this.flashing) {
      this.flashing = true;
      this.flashTimer = 0;
    }
  }

  public final Camera getCamera() {
    return this.currentLevel.camera;
  }

  public final void setViewMode(int mode) {
    if (this.currentLevel != null) {
      this.currentLevel.setViewMode(mode);
    }
  }

  public final void addTrigger(Trigger trigger) {
    if (this.currentLevel != null) {
      this.currentLevel.addTrigger(trigger);
    }
  }

  /**
   * The margin is half the screen converted to map units through SCALE. The area is then placed
   * relative to the squad and clamped to 0 and the map size.
   */
  public final void setVisibleArea(int x1, int y1, int x2, int y2) {
    if (this.currentLevel != null) {
      // widen the area by half a screen on each side, in map units
      int marginX = (GameScreen.getScreenWidth() << 10) / SceneLayer.SCALE / 2;
      int marginY = (GameScreen.getScreenHeight() << 10) / SceneLayer.SCALE / 2;
      int left = x1 - marginX;
      int top = y1 - marginY;
      int right = x2 + marginX;
      int bottom = y2 + marginY;
      int minX = Math.max(this.squad.getX() + left, 0);
      int minY = Math.max(this.squad.getY() + top, 0);
      int maxX = Math.min(this.squad.getX() + right, this.currentLevel.getMapWidth());
      this.currentLevel.setVisibleArea(minX, minY, maxX,
          Math.min(this.squad.getY() + bottom, this.currentLevel.getMapHeight()));
    }
  }

  public final void refreshLevel() {
    if (this.currentLevel != null) {
      this.currentLevel.resetVisibleArea();
    }
  }

  public final int getScrollX() {
    return this.currentLevel.getScrollX();
  }

  public final int getScrollY() {
    return this.currentLevel.getScrollY();
  }

  public final void earnCredits(int x, int y, int amount) {
    // Amounts of zero or less are ignored; amount 50 adds 50 to both totals and floats "+50" under
    // text 73.
    if (amount > 0) {
      this.squad.addCredits(amount);
      this.squad.addEarned(amount);
      showFloatingText(x, y, strings.getText(73),
          new StringBuffer().append("+").append(amount).toString().toCharArray());
    }
  }

  /**
   * Unlike earnCredits there is no sign check and no floating text; flag is not used.
   */
  public final void addCredits(int amount, boolean flag) {
    this.squad.addCredits(amount);
    this.squad.addEarned(amount);
  }

  public final void spendCredits(int amount, boolean flag) {
    this.squad.spendCredits(amount);
  }

  public final int getMapWidth() {
    return this.currentLevel.getMapWidth();
  }

  public final int getMapHeight() {
    return this.currentLevel.getMapHeight();
  }

  public final void dropItem(Item item) {
    this.currentLevel.dropItem(item);
  }

  /**
   * Keeps the longer wait: with 300 left, extendWait(200) leaves 300 and extendWait(800) sets 800.
   */
  public final void extendWait(int ticks) {
    if (ticks > this.waitTicks) {
      this.waitTicks = ticks;
    }
  }

  /**
   * Elapsed time is added to the score, and its formatted form is stored in timeText for the
   * summary screen. Stage screens skip the reward and go straight to the summary in state 6. Map
   * levels wait in state 4 for the result message. objective may be null only on the stageScreen
   * path.
   */
  public final void completeObjective(Objective objective) {
    if (this.stageScreen != null) {
      this.score += this.elapsedTicks;
      this.timeText = GameUtil.formatTime(this.elapsedTicks).toCharArray();
      this.state = 6;
    } else {
      addCredits(objective.getReward(), true);
      this.resultMessageId = objective.getMessageId();
      this.score += this.elapsedTicks;
      this.timeText = GameUtil.formatTime(this.elapsedTicks).toCharArray();
      this.state = 4;
    }
    // Both paths then put the active unit into its wait and commit the level's finds to the team.
    this.squad.waitActive();
    this.squad.commitPendingItems();
    if (this.stageScreen == null) {
      GameScreen.vibrate();
    }
  }

  public final void activateTrigger(Trigger trigger, int value) {
    this.currentLevel.activateTrigger(trigger, value);
  }

  public final void resetSelection() {
    setViewMode(0);
    resetHitIndicators();
  }

  public final void pauseLevel() {
    this.currentLevel.pause();
  }

  public final void resumeLevel() {
    this.currentLevel.resume();
  }

  /**
   * In state 1 the next row's type decides the screen. Nonzero types skip selection; type -1 first
   * re-enables only the units that table 14 allows for the next level. Type 0 opens the loadout in
   * state 2, filling slots unless the current level's type is -1.
   */
  public final void advance() {
    if (this.state == 1) {
      int levelType;
      if ((levelType = LevelData.data[15][this.levelIndex][1]) != 0) {
        if (levelType == -1) {
          this.squad.clearEnabled();
          for (int unit = 0; unit < 7; unit++) {
            if (isUnitAvailableNext(unit)) {
              this.squad.setEnabled(unit, true);
            }
          }
        }
        leaveSelection();
        this.state = 3;
        nextLevel();
        return;
      }
      prepareScreen(1);
      int previousType = LevelData.data[15][(this.levelIndex - 1)][1];
      this.state = 2;
      this.loadoutScreen.fillSlots(previousType != -1);
      // Hint 36 appears once per save, only when hints are on.
      if ((!this.helpShown) && (GameCore.isHintsOn())) {
        this.hud.showMessage(36, false, 0);
        this.helpShown = true;
      }
    } else {
      if (this.state == 7) {
        // quitting suppresses drawing for one frame while HQ strings and the map screen are
        // rebuilt. update clears it on the next tick.
        quitting = true;
        this.state = 1;
        prepareScreen(2);
        // Saved after state becomes 1, so a resume in this state reopens the map screen.
        saveGame();
        return;
      }
      if (this.state == 2) {
        // Saved before levelIndex advances, so resuming in state 2 reopens the loadout for the
        // same next level.
        saveGame();
        leaveSelection();
        this.state = 3;
        nextLevel();
        // Fire key state is passed to the player right after the level starts.
        this.squad.setLastFire(GameScreen.isKeyDown(16));
        return;
      }
      // Ends a stage screen through the same steps as a finished map level in state 5.
      if ((this.state == 3) && (this.stageScreen != null)) {
        completeObjective(null);
        this.state = 6;
        saveGame();
        closeLevel();
        enterSelection(false);
      }
    }
  }

  /**
   * Returns 0 when movement is mostly toward positive x, 2 toward negative x, 1 toward positive y,
   * else 3. Ties go to the vertical test: (0,0) to (3,3) gives 1, and no movement gives 3.
   */
  public static byte getDirection(int fromX, int fromY, int toX, int toY) {
    int dx = toX - fromX;
    int dy = toY - fromY;
    if (Math.abs(dx) > Math.abs(dy)) {
      if (dx > 0) {
        return 0;
      }
      return 2;
    }
    if (dy > 0) {
      return 1;
    }
    return 3;
  }

  /**
   * Clears the pause overlay and fade first so the restarted level is not drawn paused.
   */
  public final void retry() {
    this.overlayVisible = false;
    this.textInputActive = false;
    this.fadeLevel = 0;
    this.fadeActive = false;
    retreat();
  }

  /**
   * When the finished level's type is not -1 the formation screen opens in state 7, with hint 37
   * once per save. For type -1 the game returns to the map screen in state 1 and saves.
   */
  private void leaveSummary() {
    if (LevelData.data[15][(this.levelIndex - 1)][1] != -1) {
      this.state = 7;

      prepareScreen(1);

      this.formationScreen.resetSlots();
      if ((!this.tipShown) && (GameCore.isHintsOn())) {
        this.hud.showMessage(37, false, 0);

        this.tipShown = true;
        return;
      }
    } else {
      this.state = 1;

      prepareScreen(2);
      saveGame();
    }
  }

  /**
   * Per-frame handling for play states 3 and 4. The prev* fields hold last frame's keys, so
   * "key && !prev" fires only on the press edge.
   */
  private void updatePlay(
      boolean left,
      boolean right,
      boolean up,
      boolean down,
      boolean confirm,
      boolean cancel,
      boolean fire,
      boolean extra,
      boolean cheat,
      boolean special,
      int dt) {
    // The clock runs only in state 3, when the pause fade is not full and no hud message waits, so
    // time in state 4 does not count.
    if ((this.fadeLevel < 500)
        && (this.state == 3)
        && (!this.hud.isReady())) {
      this.elapsedTicks += dt;
    }
    // The cheat key acts on its press edge, skipping a stage screen or completing the level's
    // first objective.
    if ((GameCore.isCheatEnabled()) && (cheat) && (!this.prevActionD)) {
      if (this.stageScreen != null) {
        this.stageScreen.skip();
      } else {
        completeObjective(this.currentLevel.getObjective(0));
      }
    }

    // The stage screen path: it gets the raw keys and the prev flags so it can detect edges
    // itself.
    if (this.currentLevel == null) {
      if (this.stageScreen != null) {
        if (this.overlayPending) {
          this.hud.tickWithScroll(dt, up, down);
          if ((confirm) && (!this.prevConfirm)) {
            this.overlayPending = false;

            this.hud.setText(null, false);
            this.overlayVisible = true;

            GameCore.pause();
            return;
          }
        } else {
          this.stageScreen.update(
              left,
              right,
              up,
              down,
              fire,
              this.prevFire,
              extra,
              confirm,
              this.prevConfirm,
              cancel,
              dt);
        }
      }
      return;
    }

    // A fadeLevel of 500 is the full pause screen. Confirm opens the overlay, cancel resumes by
    // letting the fade run back down, and fire toggles the minimap.
    if (this.fadeLevel == 500) {
      if (this.currentLevel != null) {
        // Directions still move the paused view so the player can look around the map.
        this.currentLevel.updatePaused(dt, left, right, up, down);
      }
      if (this.overlayPending) {
        this.hud.tickWithScroll(dt, up, down);
        if ((confirm) && (!this.prevConfirm)) {
          this.overlayPending = false;

          this.hud.setText(null, false);
          this.overlayVisible = true;

          GameCore.pause();
          return;
        }
      } else {
        if ((confirm) && (!this.prevConfirm)) {
          this.overlayVisible = true;

          GameCore.pause();
        }
        // Clearing fadeActive lets update lower fadeLevel back to 0, which resumes play.
        if ((cancel) && (!this.prevCancel)) {
          this.fadeActive = false;
          this.hud.setText(null, false);
          this.overlayPending = false;

          this.hud.setText(null, false);
        }
        if ((fire) && (!this.prevFire)
            && (this.currentLevel != null)) {
          this.currentLevel.setMapVisible(!this.currentLevel.isMapVisible());
        }
      }
      return;
    }

    // A waiting hud message freezes the level; only scrolling and dismissing run until confirm is
    // pressed.
    if (this.hud.isReady()) {
      this.hud.tickWithScroll(dt, up, down);
      if ((confirm) && (!this.prevConfirm)) {
        if (this.overlayPending) {
          this.overlayPending = false;

          this.hud.setText(null, false);
          this.overlayVisible = true;

          this.hud.showMessage(-1, false, 0);

          GameCore.pause();
        } else {
          this.hud.showMessage(-1, false, 0);
          // The fire key is passed to the squad as it closes the message.
          this.squad.setLastFire(fire);
        }
        // Key state is cleared so the confirm press is not seen again in the next frame.
        GameScreen.resetKeys();
        return;
      }
    } else {
      // Cancel opens the pause screen unless the active unit's brain is aiming. The level is
      // frozen with a zero step and the fade starts rising.
      if ((cancel) && (!this.prevCancel)
          && (
          (this.squad.getActiveUnit().getBrain() == null)
              || (!this.squad.getActiveUnit().getBrain().isAiming()))) {
        this.currentLevel.setMapVisible(false);

        this.currentLevel.resetView();

        this.currentLevel.updatePaused(0, false, false, false, false);

        this.fadeActive = true;
      }
      // Each arrow's timer counts up from 0; at 1000 its flag is dropped, so an arrow shows for
      // about one second.
      for (int dir = 0; dir < this.hitFlags.length; dir++) {
        if (this.hitFlags[dir]) {
          this.hitTimers[dir] += dt;
          if (this.hitTimers[dir] >= 1000) {
            this.hitFlags[dir] = false;
          }
        }
      }
      if (this.flashing) {
        this.flashTimer += dt;
        if (this.flashTimer >= 1000) {
          this.flashing = false;
        }
      }
      // The level updates before the squad in every frame.
      this.currentLevel.update(
          left,
          right,
          up,
          down,
          fire,
          this.prevFire,
          dt);
      // A fresh confirm switches to the next unit only when more than one is alive; with one
      // alive, the squad is not updated on that frame.
      if ((confirm) && (!this.prevConfirm)) {
        if (this.squad.countAlive() > 1) {
          this.squad.nextUnit(false);
          this.currentLevel.setViewMode(0);
          this.squad.update(
              left,
              right,
              up,
              down,
              fire,
              extra,
              cancel,
              special,
              this.currentLevel.getMoveMode(),
              dt);
        }
      } else {
        this.squad.update(
            left,
            right,
            up,
            down,
            fire,
            extra,
            cancel,
            special,
            this.currentLevel.getMoveMode(),
            dt);
      }
      this.hud.tickWithScroll(dt, false, false);

      // The wait is clamped so it never goes below zero.
      if ((this.waitTicks -= dt) < 0) {
        this.waitTicks = 0;
      }
      // The alarm plays on every frame the active unit's health is 0.
      if (this.squad.getActiveUnit().getHealth() == 0) {
        Sound.playAlarm();
      }
    }
  }

  public final void update(int dt) {
    // Cleared here so paint skips only the frame right after advance set it.
    if (quitting) {
      quitting = false;
    }
    if (!this.levelLoaded) {
      if (this.resumeFromSave) {
        // Only the header is read: the first int is state, and the second gives levelIndex. A
        // missing record throws inside the try and leaves levelIndex as it was.
        DataInputStream header = GameScreen.loadRecord("Game");
        try {
          header.readInt();

          this.levelIndex = header.readInt();
          header.close();
        } catch (Exception ignored) {
        }
        // Saves at index 16 resume through nextLevel, which takes startLevel's level 17 path and
        // restores the record there.
        if (this.levelIndex == 16) {
          this.state = 3;
          nextLevel();
          return;
        }
        try {
          this.busy = true;
          AssetManager assets;
          (assets = AssetManager.getInstance()).unloadMenu();

          System.gc();
          // Six steps cover the sprite and string load and whichever screen the restore goes to.
          LoadTracker.getInstance().begin(6);
          assets.loadGameSprites();

          this.effectSheet = assets.effectSprites;

          loadHqStrings();
          LoadTracker.getInstance().step();

          this.hud = new MessageBox(this);

          this.squad = new Controller(this, assets.effectSprites, 0, 0);
          DataInputStream stream = GameScreen.loadRecord("Game");
          this.state = stream.readInt();
          this.levelIndex = stream.readInt();
          this.helpShown = stream.readBoolean();
          this.tipShown = stream.readBoolean();
          this.score = stream.readInt();
          this.squad.readState(stream);
          stream.close();

          GameScreen.closeRecordStore();
          // Saved state 9 reloads the finale; state 10 rebuilds the score text; any other state
          // opens the selection or stage that comes next.
          if (this.state == 9) {
            prepareScreen(0);
            enterFinale(true);
          } else if (this.state == 10) {
            LoadTracker.getInstance().step();
            this.scoreText =
                Resources.buildScoreText(
                    34,
                    this.squad.getTotalCredits(),
                    this.score,
                    true);
            createScoreScreen();
            this.scoreScreen.setText(this.scoreText);

            LoadTracker.getInstance().step();
            System.gc();
            this.busy = false;
          } else {
            int levelType;
            // Selection screens are used unless the next level is a chase or battle stage; column
            // 0 of that row in table 13 above 0 also forces selection. Otherwise the stage starts
            // directly, with levelIndex moved to it first.
            if (((levelType = LevelData.data[15][this.levelIndex][1]) != 1) && (levelType != 2)
                || (LevelData.data[13][this.levelIndex][0] > 0)) {
              enterSelection(true);
              if (this.state == 6) {
                leaveSummary();
              } else if (this.state == 2) {
                prepareScreen(1);
                this.loadoutScreen.fillSlots(true);
              } else {
                prepareScreen(2);
              }
            } else {
              if (levelType == 1) {
                this.levelIndex += 1;
                startChaseStage(true);
              } else {
                this.levelIndex += 1;
                startBattleStage(true);
              }
              this.state = 3;
            }
          }
          this.levelLoaded = true;
          return;
        } catch (Exception ignored) {
          GameScreen.closeRecordStore();
          GameCore.restart();
          return;
        }
      }
      // New game: the same load as the resume path, then selection with the progress run already
      // begun.
      this.busy = true;
      AssetManager assets;
      (assets = AssetManager.getInstance()).unloadMenu();
      System.gc();
      LoadTracker.getInstance().begin(6);
      assets.loadGameSprites();

      this.effectSheet = assets.effectSprites;

      loadHqStrings();
      LoadTracker.getInstance().step();

      this.hud = new MessageBox(this);

      this.squad = new Controller(this, assets.effectSprites, 0, 0);

      enterSelection(true);

      this.levelLoaded = true;

      return;
    }
    // A long stall, such as 750 ms, advances timers and fades by only 100.
    if (dt > 100) {
      dt = 100;
    }

    boolean confirm = GameScreen.isKeyDown(64);
    boolean cancel = GameScreen.isKeyDown(128);
    boolean fire = GameScreen.isKeyDown(16);
    boolean extra = GameScreen.isKeyDown(4096);
    boolean special = GameScreen.isKeyDown(1024);
    boolean left = GameScreen.isKeyDown(4);
    boolean right = GameScreen.isKeyDown(8);
    boolean up = GameScreen.isKeyDown(1);
    boolean down = GameScreen.isKeyDown(2);
    boolean cheat = GameScreen.isKeyDown(2048);
    // The fade rises only in state 3; leaving state 3 or clearing fadeActive lets it fall back to
    // 0.
    if (this.fadeActive && (this.state == 3)) {
      this.fadeLevel += dt;
      if (this.fadeLevel > 500) {
        this.fadeLevel = 500;
      }
    } else {
      this.fadeActive = false;
      this.fadeLevel -= dt;
      if (this.fadeLevel < 0) {
        this.fadeLevel = 0;
      }
    }
    if (this.state == 1) {
      this.mapScreen.update(dt, this.prevConfirm, this.prevFire);
    } else if (this.state == 3) {
      updatePlay(
          left, right, up, down, confirm, cancel, fire, extra, cheat, special, dt);
    } else if (this.state == 8) {
      this.hud.tickWithScroll(dt, up, down);
      // && binds tighter than ||, so either a fresh confirm or a fresh fire press is enough.
      if ((confirm) && (!this.prevConfirm) || (fire) && (!this.prevFire)) {
        this.hud.showMessage(-1, false, 0);
        retreat();
      }
    } else if (this.state == 4) {
      updatePlay(
          left, right, up, down, confirm, cancel, fire, extra, cheat, special, dt);
      // updatePlay keeps the level running in state 4 until waitTicks is spent; then the view
      // resets and the result message shows.
      if (this.waitTicks <= 0) {
        this.currentLevel.setViewMode(0);
                if (this.resultMessageId >= 0) {
          this.hud.showMessage(this.resultMessageId, true, 0);
        }
        this.state = 5;
      }
    } else if (this.state == 5) {
      this.hud.tickWithScroll(dt, up, down);
      if ((confirm) && (!this.prevConfirm) || (fire) && (!this.prevFire)) {
        // In a version that is not full, from level 5 on, the first press shows menu text 36 and
        // the second deletes the save and runs menu command 13.
        if ((!GameCore.fullVersion) && (this.levelIndex >= 5)) {
          if (!this.upsellShown) {
            this.upsellShown = true;
            char[] text = GameCore.getMenuTexts().getText(36);
            this.hud.setText(text, false);
            GameScreen.resetKeys();
            return;
          }
          GameScreen.deleteRecord("Game");
          GameCore.runCommand(
              Menu.getCommand(13, 0));
          return;
        }
        // More rows in table 15 mean more levels, so the summary opens; with 20 rows, finishing
        // levelIndex 20 submits the score and ends the game.
        if (this.levelIndex < LevelData.data[15].length) {
          this.state = 6;
          saveGame();
          closeLevel();
          enterSelection(false);
        } else {
          this.resources.submitScore(this.squad.getTotalCredits(), this.score);
          closeLevel();

          // The finale image is shown only if "/final.sgs" exists; otherwise the score screen
          // opens directly.
          if (GameUtil.resourceExists("/final.sgs")) {
            this.state = 9;
            enterFinale(false);
          } else {
            this.scoreText =
                Resources.buildScoreText(34, this.squad.getTotalCredits(), this.score, true);
            createScoreScreen();
            this.scoreScreen.setText(this.scoreText);
            this.state = 10;
          }
          // Saved after the new state is set, so a resume returns to the finale or score screen.
          saveGame();
        }
      }
    } else if (this.state == 6) {
      if ((confirm) && (!this.prevConfirm) || (fire) && (!this.prevFire)) {
        leaveSummary();
        GameScreen.resetKeys();
      }
      // Scrolling reads the keys directly and repeats while they are held.
      if (GameScreen.isKeyDown(2)) {
        this.infoScreen.scrollDown(80, dt);
      } else if (GameScreen.isKeyDown(1)) {
        this.infoScreen.scrollUp(80, dt);
      }
    } else if (this.state == 7) {
      if (this.hud.isReady()) {
        this.hud.tickWithScroll(dt, up, down);
        if ((confirm) && (!this.prevConfirm)) {
          this.hud.showMessage(-1, false, 0);
        }
      } else {
        this.formationScreen.update(dt, this.prevConfirm, this.prevFire);
      }
    } else if (this.state == 2) {
      if (this.hud.isReady()) {
        this.hud.tickWithScroll(dt, up, down);
        if ((confirm) && (!this.prevConfirm)) {
          this.hud.showMessage(-1, false, 0);
        }
      } else {
        this.loadoutScreen.update(dt, this.prevConfirm, this.prevFire);
      }
    } else if (this.state == 9) {
      if ((confirm) && (!this.prevConfirm) || (fire) && (!this.prevFire)) {
        this.scoreText =
            Resources.buildScoreText(34, this.squad.getTotalCredits(), this.score, true);
        this.scoreScreen.setText(this.scoreText);
        this.state = 10;
      }
    } else if ((this.state == 10) && (
        (confirm) && (!this.prevConfirm) || (fire) && (!this.prevFire))) {
      // Leaving the score screen frees the finale assets and restarts GameCore.
      AssetManager.getInstance().unloadFinal();
      this.endImage = null;

      this.scoreScreen = null;
      System.gc();
      GameCore.restart();
    }

    // Early returns above skip these updates, so the previous states stay for one more frame.
    this.prevConfirm = confirm;
    this.prevCancel = cancel;

    this.prevFire = fire;

    this.prevActionD = cheat;
  }

  /**
   * Advances the hud's timers without any scroll input.
   */
  public final void tickHud(int dt) {
    this.hud.tick(dt);
  }

  public static void paintBackground(
      Graphics graphics, int left, int middle, int right) {
    GameCore.paintBackground(graphics, left, middle, right);
  }

  public final void paint(Graphics graphics) {
    if (quitting) {
      return;
    }
    // The loading screen takes precedence over every state, and nothing is drawn before setup.
    if (this.busy) {
      LoadTracker.getInstance().paint(graphics);
      return;
    }
    if (!this.levelLoaded) {
      return;
    }
    if (this.state == 1) {
      this.mapScreen.paint(graphics);
      return;
    }
    // States 3, 4, 5 and 8 all draw the play view; a null currentLevel means the stage screen
    // draws instead.
    if ((this.state == 3) || (this.state == 5) || (this.state == 4) || (this.state == 8)) {
      if (this.currentLevel == null) {
        this.stageScreen.paint(graphics);
        if ((this.overlayPending) && (this.hud != null)) {
          this.hud.render(graphics, this.fadeLevel);
        }
        if (this.overlayVisible) {
          paintOverlay(graphics);
        }
        return;
      }

      // At fadeLevel 500 the level and hud are not painted; the pause background covers the
      // screen.
      if (this.fadeLevel != 500) {
        this.currentLevel.paint(graphics);
      }
      if ((this.hud != null) && (this.fadeLevel != 500)) {
        this.hud.render(graphics, this.fadeLevel);
      }

      if (this.fadeLevel > 0) {
        // The fade is skipped while a message is waiting, so the text stays over an undimmed
        // scene.
        if (!this.overlayPending) {
          this.currentLevel.paintFade(graphics, 500, this.fadeLevel);
        }
        if (this.fadeLevel == 500) {
          GameCore.paintBackground(graphics, 5, 7, 4);
        }
        if (this.overlayVisible) {
          paintOverlay(graphics);
        }
        if (this.overlayPending) {
          this.hud.render(graphics, this.fadeLevel);
        }
      } else {
        graphics.setColor(16711680);

        int width = GameScreen.getScreenWidth();
        int height = GameScreen.getScreenHeight();
        // The border is 102 scaled by SCALE / 1024; with SCALE 1024 it is 102 pixels.
        int border = 102 * SceneLayer.SCALE >> 10;
        // red frame blinks while the player is being hit
        if ((this.flashing) && ((this.flashTimer / 125 & 0x1) == 1)) {
          graphics.fillRect(0, 0, width, border);

          graphics.fillRect(0, height - border, width, border);

          graphics.fillRect(0, 0, border, height);

          graphics.fillRect(width - border, 0, border, height);
        }
        for (int dir = 0; dir < 4; dir++) {
          if (this.hitFlags[dir]) {
            // One frame per 100 ms of the arrow's timer, so frames 0 to 9 play; at 450 ms frame 4
            // is drawn.
            int frame = this.hitTimers[dir] / 100;
            int centerX = GameScreen.getScreenWidth() / 2;
            int centerY = GameScreen.getScreenHeight() / 2;
            int inset = SceneLayer.SCALE / 2;
            if (dir == 2) {
              this.effectSheet.
                  drawFrameClipped(
                      graphics,
                      8, frame, inset, centerY, 0);
            } else if (dir == 0) {
              this.effectSheet.
                  drawFrameClipped(
                      graphics,
                      9, frame, GameScreen.getScreenWidth() - inset, centerY, 0);
            } else if (dir == 3) {
              this.effectSheet.
                  drawFrameClipped(
                      graphics,
                      10, frame, centerX, inset, 0);
            } else if (dir == 1) {
              // The bottom arrow is raised by the hud bar's height so the bar does not cover it.
              int hudHeight = this.hud.getBarHeight();
              this.effectSheet.
                  drawFrameClipped(
                      graphics,
                      11, frame, centerX, GameScreen.getScreenHeight() - inset - hudHeight, 0);
            }
          }
        }
        // Without a waiting message, the aiming background is drawn when the active unit's brain
        // is aiming; with one, a different background is drawn.
        if (!this.hud.isReady()) {
          if ((this.squad.getActiveUnit().getBrain() != null) &&
              (this.squad.getActiveUnit().getBrain().isAiming())) {
            GameCore.paintBackground(graphics, -1, -1, 1);
          }
          return;
        }

        GameCore.paintBackground(graphics, 0, -1, -1);
      }

    } else if (this.state == 7) {
      if (this.formationScreen != null) {
        this.formationScreen.draw(graphics);
      }
      if ((this.hud != null) && (this.hud.isReady())) {
        this.hud.render(graphics, this.fadeLevel);
      }
    } else if (this.state == 2) {
      if (this.loadoutScreen != null) {
        this.loadoutScreen.paint(graphics);
      }
      if ((this.hud != null) && (this.hud.isReady())) {
        this.hud.render(graphics, this.fadeLevel);
      }

    } else if (this.state == 9) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, GameScreen.getScreenWidth(), GameScreen.getScreenHeight());

      // endImage must be set, which enterFinale does before state 9 is reached.
      this.endImage.
          drawFrameClipped(graphics, 0, 0, this.screenWidth / 2,
          this.screenHeight / 2, 0);

      strings.drawText(graphics, 15, GameScreen.getScreenWidth() / 2,
          GameScreen.getScreenHeight() / 5, Graphics.BOTTOM | Graphics.HCENTER);

      GameCore.paintBackground(graphics, 0, -1, -1);
    } else if (this.state == 10) {
      // Top half runs from the first colour to the second and the bottom half back, giving a
      // mirrored gradient.
      GameUtil.fillGradient(graphics,
          0, 0, GameScreen.getScreenWidth(),
          GameScreen.getScreenHeight() / 2, 3163657, 1649939);

      GameUtil.fillGradient(graphics,
          0, GameScreen.getScreenHeight() / 2,
          GameScreen.getScreenWidth(), GameScreen.getScreenHeight() / 2, 1649939, 3163657);

      this.scoreScreen.paint(graphics, 0, 0);

      GameCore.paintBackground(graphics, 0, -1, -1);
    } else if (this.state == 6) {
      GameUtil.fillGradient(graphics, 0, 0,
          GameScreen.getScreenWidth(), GameScreen.getScreenHeight() / 2, 2385956, 0);

      GameUtil.fillGradient(graphics, 0,
          GameScreen.getScreenHeight() / 2, GameScreen.getScreenWidth(),
          GameScreen.getScreenHeight() / 2, 2385956, 0);

      // Draws frame 18 only if that entry has frames.
      if (this.effectSheet.frames[18].length > 0) {
        this.effectSheet.drawFrameClipped(graphics, 18, 0, this.screenWidth / 2,
            this.screenHeight - 1, 0);
      }
      // Built once from the current level's strings and cached until prepareScreen(0) clears it.
      // The bonus lines appear only if the level had a bonus.
      if (this.infoScreen == null) {
        StringBuffer buffer;
        (buffer =
            new StringBuffer()).append(strings.getText(79));

        buffer.append("\n\n\n");

        buffer.append(strings.getText(67));

        buffer.append("\n\n");
        if (this.bonusAvailable) {
          buffer.append(strings.getText(68));

          buffer.append("\n");

          if (this.bonusCollected) {
            buffer.append(strings.getText(69));
          } else {
            buffer.append(strings.getText(70));
          }

          buffer.append("\n\n");
        }

        buffer.append(strings.getText(71));
        buffer.append(
            new StringBuffer().append("\n").append(new String(this.timeText)).toString());

        buffer.append("\n\n");

        buffer.append(strings.getText(72));
        buffer.append(new StringBuffer().append("\n").append(this.squad.getRankText()).
            toString());

        this.infoScreen = new TextBlock();

        this.infoScreen.init(strings, true, false);

        this.infoScreen.setX(GameScreen.getScreenWidth() / 20);

        this.infoScreen.setWidth(GameScreen.getScreenWidth() - GameScreen.getScreenWidth() / 10);

        // Top margin is twice the frame height of soft key frame 12 and the height removes four
        // times it, so margins are equal; with height 10 the text starts at 20 and ends 20 above
        // the bottom.
        this.infoScreen.setY(GameCore.softsCache.getFrameHeight(12, 0) << 1);

        this.infoScreen.setHeight(
            GameScreen.getScreenHeight() - (GameCore.softsCache.getFrameHeight(12, 0) << 2));

        this.infoScreen.setLineGap(3);

        this.infoScreen.setText(buffer.toString().toCharArray());
      }

      this.infoScreen.paint(graphics, 0, 0);

      GameCore.paintBackground(graphics, 0, -1, -1);
    }
  }

  public final void renderLevel(Graphics graphics, Camera camera) {
    // Forwards to the squad to draw its overlay in the given camera.
    this.squad.paintOverlay(graphics, camera);
  }

  public final void paintOverlay(Graphics graphics) {
    // This and the two draw methods below draw nothing while loading or before the hud exists.
    if ((this.hud != null) && (!this.busy)) {
      this.hud.renderMessage(graphics);
    }
  }

  public final void drawDivider(Graphics graphics, int y, int height) {
    if ((this.hud != null) && (!this.busy)) {
      this.hud.drawDivider(graphics, y, height);
    }
  }

  public final void drawArrows(Graphics graphics) {
    if ((this.hud != null) && (!this.busy)) {
      this.hud.drawArrows(graphics);
    }
  }
}
