/**
 * Manages loading and unloading of all game assets (sprite sheets).
 * Centralizes sprite sheet loading/unloading with proper null checks.
 */
public final class AssetManager {

    /**
     * Created lazily on first getInstance; there is no locking, so first access is expected from
     * one thread.
     */
    private static AssetManager instance;

    // Private constructor for singleton pattern
    private AssetManager() {
    }

    /**
     * Get the singleton instance of AssetManager.
     */
    public static AssetManager getInstance() {
        if (instance == null) {
            instance = new AssetManager();
        }
        return instance;
    }

    // Private helper to load sprite with all parameters
    private static SpriteSheet loadSprite(String baseName, boolean[] frameMapping) {
        return new SpriteSheet(GameScreen.getMidlet(),
                new StringBuffer().append(baseName).append(".sai").toString(),
                new StringBuffer().append(baseName).append(".sgs").toString(),
                GameScreen.getScreenWidth(), GameScreen.getScreenHeight(),
                0, frameMapping, false, true);
    }

    // Private helper to load sprite with exit flag; the flag array argument is ignored
    private static SpriteSheet loadSpriteFlagged(String baseName, boolean[] frameMapping) {
        return new SpriteSheet(GameScreen.getMidlet(),
                new StringBuffer().append(baseName).append(".sai").toString(),
                new StringBuffer().append(baseName).append(".sgs").toString(),
                GameScreen.getScreenWidth(), GameScreen.getScreenHeight(),
                0, null, GameScreen.isDoubleSize(), true);
    }

    public SpriteSheet[] soldierSprites = new SpriteSheet[3];
    public SpriteSheet[] enemySprites = new SpriteSheet[3];
    public SpriteSheet buildingSprites;

    // Global sprite sheets
    public SpriteSheet effectSprites;
    public SpriteSheet bulletSprites;
    public SpriteSheet itemSprites;
    public SpriteSheet hudSprites;
    public SpriteSheet selectionSprites;

    // Level-specific sprite sheets
    public SpriteSheet floorSprites;
    public SpriteSheet levelSprites;

    public SpriteSheet loadingSprites;

    public SpriteSheet fontSprites;
    public SpriteSheet miscSprites;
    public SpriteSheet menuSprites;
    public SpriteSheet finalSprites;

    private SpriteSheet mechSprites;
    private SpriteSheet barrelSprites;

    public Container texts;

    /**
     * Load the loading screen sprites.
     */
    public final void loadLoadingSprites() {
        // Unload methods only drop references; the memory is freed when the garbage collector
        // runs.
        loadingSprites = loadSprite("/loading", null);
    }

    /**
     * Load the font sprites and the hq_1.sts container.
     */
    public final void loadFont() {
        fontSprites = loadSpriteFlagged("/font", null);
        texts = new Container(GameScreen.getMidlet(), "hq_1.sts");
        texts.setFont(fontSprites);
    }

    /**
     * Load miscellaneous sprites.
     */
    public final void loadMiscSprites() {
        miscSprites = loadSpriteFlagged("/f", null);
    }

    /**
     * Load menu sprites.
     */
    public final void loadMenu() {
        menuSprites = loadSprite("/menu", null);
    }

    /**
     * Unload menu sprites.
     */
    public final void unloadMenu() {
        menuSprites = null;
    }

    /**
     * Load final/credits sprites.
     */
    public final void loadFinal() {
        finalSprites = loadSpriteFlagged("/final", null);
    }

    /**
     * Unload final sprites.
     */
    public final void unloadFinal() {
        finalSprites = null;
    }

    /**
     * Unload all global game sprites (HUD, effects, items, etc.).
     */
    public final void unloadGameSprites() {
        selectionSprites = null;
        unloadLevelSprites();
        finalSprites = null;
        hudSprites = null;
        effectSprites = null;
        itemSprites = null;
    }

    /**
     * Load all global game sprites (HUD, effects, items).
     */
    public final void loadGameSprites() {
        // Each step() moves the loading progress on by one step, so the number of step calls
        // must match what LoadTracker expects.
        hudSprites = loadSprite("/hud", null);
        LoadTracker.getInstance().step();

        effectSprites = loadSprite("/effects", null);
        LoadTracker.getInstance().step();

        itemSprites = loadSprite("/items", null);
        LoadTracker.getInstance().step();
    }

    /**
     * Unload bullet sprites.
     */
    public final void unloadBullets() {
        bulletSprites = null;
    }

    /**
     * Load bullet sprites.
     */
    public final void loadBullets() {
        bulletSprites = loadSprite("/bullets", null);
    }

    /**
     * Unload soldier sprites.
     */
    public final void unloadSoldiers() {
        soldierSprites[0] = null;
        soldierSprites[1] = null;
        soldierSprites[2] = null;
    }

    /**
     * Load soldier sprites with animation frame flags.
     * @param animFlags flags, each applied to seven consecutive entries (fourteen for the side view)
     */
    public final void loadSoldiers(boolean[] animFlags) {
        // Create expanded flag arrays for frame-by-frame control
        boolean[] expandedFlags = new boolean[animFlags.length * 7];
        boolean[] doubledFlags = new boolean[(animFlags.length * 7) << 1];

        for (int i = 0; i < expandedFlags.length; i++) {
            expandedFlags[i] = animFlags[i / 7];
        }
        for (int i = 0; i < doubledFlags.length; i++) {
            doubledFlags[i] = animFlags[i / 7 / 2];
        }

        soldierSprites[2] = loadSprite("/soldiers_side", doubledFlags);
        LoadTracker.getInstance().step();
        soldierSprites[1] = loadSprite("/soldiers_down", expandedFlags);
        LoadTracker.getInstance().step();
        soldierSprites[0] = loadSprite("/soldiers_up", expandedFlags);
        LoadTracker.getInstance().step();
    }

    /**
     * Unload level-specific sprites (buildings, enemies, etc.).
     */
    public final void unloadLevelSprites() {
        floorSprites = null;
        levelSprites = null;
        buildingSprites = null;

        enemySprites[0] = null;
        enemySprites[1] = null;
        enemySprites[2] = null;

        barrelSprites = null;
        mechSprites = null;
    }

    // Level names for level sprite loading
    private static final String[] levelNames = {
            "poligon", "pokoj_dzieciecy", "lazienka", "kuchnia", "podworko"
    };

    // Unused color table
    static {
        int[] colors = {8544047, 7972696, 8028818, 13619138, 2264627};
    }

    /**
     * Load level-specific sprites (buildings, enemies, terrain).
     * @param levelId Level number, starting at 1
     */
    public final void loadLevel(int levelId) {
        buildingSprites = loadSprite("/buildings", null);
        LoadTracker.getInstance().step();

        // Levels start at 1; levelId 0 or a value beyond the table throws. Column 0 of table row
        // 15 picks an index into levelNames.
        int levelType = LevelData.data[15][levelId - 1][0];
        levelSprites = loadSprite(levelNames[levelType], null);
        LoadTracker.getInstance().step();

        // Special loading for level 17
        if (levelId == 17) {
            if (effectSprites == null) {
                effectSprites = loadSprite("/effects", null);
            }
        }

        floorSprites = loadSprite("/podlogi", null);
        LoadTracker.getInstance().step();

        if (levelId == 17) {
            if (hudSprites == null) {
                hudSprites = loadSprite("/hud", null);
            }
        }

        enemySprites[2] = loadSprite("/enemies_side", null);
        LoadTracker.getInstance().step();

        if (levelId == 17) {
            if (itemSprites == null) {
                itemSprites = loadSprite("/items", null);
            }
        }

        enemySprites[1] = loadSprite("/enemies_down", null);
        LoadTracker.getInstance().step();
        enemySprites[0] = loadSprite("/enemies_up", null);
        LoadTracker.getInstance().step();
    }

    /**
     * Get mech sprites (loads on first access).
     */
    public final SpriteSheet getMechSprites() {
        if (mechSprites == null) {
            mechSprites = loadSprite("/mech", null);
        }
        return mechSprites;
    }

    /**
     * Get barrel sprites (loads on first access).
     */
    public final SpriteSheet getBarrelSprites() {
        if (barrelSprites == null) {
            barrelSprites = loadSprite("/barrels", null);
        }
        return barrelSprites;
    }

    /**
     * Load selection screen sprites.
     */
    public final void loadSelection() {
        selectionSprites = loadSprite("/wybor", null);
        LoadTracker.getInstance().step();
    }

    /**
     * Unload selection sprites.
     */
    public final void unloadSelection() {
        selectionSprites = null;
    }
}
