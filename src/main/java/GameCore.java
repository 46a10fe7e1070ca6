/*
 * Runs a MIDP game's top-level loop as a static state machine: update moves the current state
 * forward by the milliseconds that have passed, and paint draws it. State 0 resets the loader.
 * State 1 does one loading step per frame and hands off to state 2, which plays splash sheets.
 * State 3 runs the menu, state 4 passes frames to a GameController, and state 6 passes them to
 * highScores. Menu screens hold int-array commands that runKeyActions and runSubActions give to
 * runCommand, which can recurse back through runSubActions. All state is static and shared, and
 * getInstance must run first because later code reads application properties through the stored
 * MIDlet.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameCore
{
    /**
     * Set only by getInstance, before the constructor runs, because the constructor and loading
     * steps read application properties through it.
     */
    private static MIDlet midlet;
    private static GameCore instance = null;
    private static final String appVersion = GameScreen.getAppVersion();
    private static final String appName = GameScreen.getAppName();
    private static final String saveKey = GameScreen.getSaveKey();
    private static final String appVendor = GameScreen.getAppVendor();
    
    /**
     * Top-level state: 0 start, 1 loading, 2 splash, 3 menu, 4 game view, 6 highScores.
     */
    private static int state = 0;
    /**
     * Written by setState and restored by commands 20 and 24 and by the end of the splash
     * sequence; direct writes to state leave it unchanged.
     */
    private static int previousState = state;
    private static boolean paused = false;
    /**
     * Stays true until loadSettings reads a full settings record; it decides whether loading asks
     * for default volumes and the screen-6 prompt.
     */
    private static boolean firstRun = true;
    private static int delta;
    /**
     * Frames per second worked out from the last frame time, e.g. a 40 ms frame gives 25; drawn in
     * the corner while the cheat is on.
     */
    private static int frameDelay;
    public static int language;
    /**
     * Index of the next loading step in state 1; it is incremented after every step, including
     * steps that switch state.
     */
    private static int loadStep;
    /**
     * Number appended to "ss" to name the next splash sheet to try.
     */
    private static int splashIndex;
    private static int sequenceIndex;
    private static int frameIndex;
    private static int sceneTimer;
    private static int frameTimer;
    /**
     * The listSlot, textSlot and pauseSlot values are set together by command 30 and pick the
     * layout slot paintScreen uses for list pages, text pages and the paused menu.
     */
    public static int listSlot;
    private static int textSlot;
    private static int pauseSlot;
    /**
     * Counts 100 ms periods of play time; getPulse builds its animation value from it.
     */
    private static int ticks;
    private static int tickRemainder;
    private static Menu mainScreen;
    
    private static Container saveData = null;
    private static SpriteSheet fontSprites = null;
    public static SpriteSheet softsCache = null;
    private static SpriteSheet cachedMap = null;
    private static SpriteSheet gameMap = null;
    private static Effects effects = null;
    private static GameController view;
    private static Resources highScores;
    private static boolean showingLoader;
    private static boolean hintsOn = true;
    public static boolean fullVersion = false;
    /**
     * Countdown in milliseconds started by command 39; while it is positive the menu is hidden
     * behind the splash frame and label 37, and when it runs out the application stops.
     */
    private static int timer;
    private static boolean cheatEnabled = false;
    /**
     * Number of digits of the cheat code matched so far.
     */
    private static int cheatIndex = 0;
    private static char keyChar = '\0';
    /**
     * cheatTimer and blinkTimer control the two-second blinking notice shown after the cheat is
     * toggled.
     */
    private static int cheatTimer;
    private static int blinkTimer;
    private static int textWidth;
    private static boolean blinking;
    /**
     * Bit 1 (value 1) adds menu item 4; bit 2 (value 2) shows the exit screen in command 25;
     * loadLabels clears both when no URL is configured.
     */
    private static byte buyFlags;
    /**
     * Passed to GameScreen.setMessage when command 38 stops the application.
     */
    private static String url;

    private GameCore()
    {
        // FullVersion counts only if its trimmed value is "true" in any letter case.
        fullVersion = false;
        String s = midlet.getAppProperty("FullVersion");
        if(s != null)
        {
            s = s.trim().toUpperCase();
            if(s.equals("TRUE"))
                fullVersion = true;
        }
        s = midlet.getAppProperty("Cheat");
        // A matching Cheat property turns the cheat on from start-up; typing the same digits later
        // toggles it.
        if(s != null && s.trim().equals("0853137946"))
            cheatEnabled = true;
    }

    /**
     * Sets buy flags from words in the HO-BuySetup property, ignoring case: "MENU" sets bit 1 and
     * "EXIT" sets bit 2. Bits are only ORed in, so calling it again after startGame changes
     * nothing, and loadLabels is the one place that clears them.
     */
    private static void readBuySetup()
    {
        String s = midlet.getAppProperty("HO-BuySetup");
        if(s == null)
            return;
        s = s.trim();
        s = s.toUpperCase();
        if(s.indexOf("MENU") > -1)
            buyFlags |= 1;
        if(s.indexOf("EXIT") > -1)
            buyFlags |= 2;
    }

    private static String decodeUnicodeEscapes(String s)
    {
        StringBuffer buffer = new StringBuffer();
        byte bytes[] = new byte[2];
        for(int i = 0; i < s.length(); i++)
            if(i < s.length() - 5 && s.charAt(i) == '\\' && s.charAt(i + 1) == 'u')
            {
                // Each of the four digits is parsed alone; the first pair makes the high byte
                // (digit << 4 plus the next digit) and the second pair the low byte.
                int j = Integer.parseInt((new StringBuffer()).append("").append(s.charAt(i + 2)).toString(), 16);
                bytes[0] = (byte)((j << 4) + Integer.parseInt((new StringBuffer()).append("").append(s.charAt(i + 3)).toString(), 16));
                int k = Integer.parseInt((new StringBuffer()).append("").append(s.charAt(i + 4)).toString(), 16);
                bytes[1] = (byte)((k << 4) + Integer.parseInt((new StringBuffer()).append("").append(s.charAt(i + 5)).toString(), 16));
                try
                {
                    buffer.append(new String(bytes, "UTF-16"));
                }
                catch(Exception exception) { }
                // Together with the loop's own i++ this moves past all six characters of the
                // escape.
                i += 5;
            } else
            {
                buffer.append(s.charAt(i));
            }
        return buffer.toString();
    }

    /**
     * Reads per-item buy settings, keyed by text 0 of saveData, into text 37 and url, and then
     * shows or hides menu item 4. It runs only after readBuySetup has set a flag and the texts are
     * loaded; item 4 is updated even when neither holds.
     */
    private static void loadLabels()
    {
        if(buyFlags != 0 && saveData.isLoaded())
        {
            String id = new String(saveData.getText(0));
            String s = new String((new StringBuffer()).append("HO-Label-").append(id).toString().trim().toCharArray());
            String s1 = midlet.getAppProperty(s);
            if(s1 != null)
            {
                String s2 = s1.trim();
                s2 = decodeUnicodeEscapes(s2);
                if(s2 != null)
                {
                    char label[] = s2.toCharArray();
                    // Labels longer than 16 characters are cut to their first 16.
                    if(label.length > 16)
                    {
                        String s3 = new String(label);
                        s3 = s3.substring(0, 16);
                        label = s3.toCharArray();
                    }
                    saveData.setText(label, (byte)37);
                }
            }
            s = (new StringBuffer()).append("HO-URL-").append(id).toString().trim();
            char key[] = s.toCharArray();
            s1 = midlet.getAppProperty(new String(key));
            if(s1 != null)
                url = s1.trim();
            else
                buyFlags = 0;
        }
        mainScreen.setItemEnabled(4, (buyFlags & 1) != 0);
    }

    public static int getLanguage()
    {
        return language;
    }

    public static int getState()
    {
        return state;
    }

    /**
     * Keeps the state being left so commands 20 and 24 and the end of the splash sequence can
     * return to it.
     */
    private static void setState(int next)
    {
        previousState = state;
        state = next;
    }

    public static int getTicks()
    {
        return ticks;
    }

    /**
     * Advances the game by i milliseconds of frame time. The exit countdown and pause handling
     * return early, and the cheat key check runs before the per-state work.
     */
    public final void update(int i)
    {
        if(timer > 0)
        {
            timer -= i;
            // Once the countdown from command 39 runs out, the application stops and no other work
            // is done for this frame.
            if(timer <= 0)
            {
                GameScreen.running = false;
                GameScreen.setMessage(null);
                return;
            }
        }
        delta = i;
        if(delta > 0)
            frameDelay = 1000 / delta;
        else
            frameDelay = 1000;
        tickRemainder += i;
        // The remainder is zeroed instead of reduced by 100, so any extra time is lost; with 40 ms
        // frames the tally goes 40, 80, 120 and a tick counts on the third frame.
        if(tickRemainder > 100)
        {
            ticks++;
            tickRemainder ^= tickRemainder;
        }
        // While paused, only the pause logic runs: states 0 to 3 leave pause at once, the game
        // view shows the pause menu over its HUD, and other states leave pause on any key.
        if(paused)
        {
            switch(state)
            {
            case 0:
            case 1:
            case 2:
            case 3:
                unpause();
                break;

            case 4:
                runKeyActions(i, mainScreen);
                if(view != null)
                    view.tickHud(i);
                break;

            default:
                if(GameScreen.getKeyState() != 0)
                    unpause();
                break;
            }
            return;
        }
        if(cheatTimer > 0)
        {
            cheatTimer -= i;
            blinkTimer -= i;
            if(blinkTimer <= 0)
            {
                blinkTimer = 100;
                blinking = !blinking;
            }
            if(cheatTimer <= 0)
                blinking = false;
        }
        // typing the cheat code on the digit keys toggles the cheat display
        if(GameScreen.isKeyChanged() && GameScreen.getKeyState() != 0)
        {
            if(GameScreen.getLastKey() == GameScreen.getMappedKey(15))
                keyChar = '0';
            else
            if(GameScreen.getLastKey() == GameScreen.getMappedKey(6))
                keyChar = '1';
            else
            if(GameScreen.getLastKey() == GameScreen.getMappedKey(7))
                keyChar = '2';
            else
            if(GameScreen.getLastKey() == GameScreen.getMappedKey(8))
                keyChar = '3';
            else
            if(GameScreen.getLastKey() == GameScreen.getMappedKey(9))
                keyChar = '4';
            else
            if(GameScreen.getLastKey() == GameScreen.getMappedKey(10))
                keyChar = '5';
            else
            if(GameScreen.getLastKey() == GameScreen.getMappedKey(11))
                keyChar = '6';
            else
            if(GameScreen.getLastKey() == GameScreen.getMappedKey(12))
                keyChar = '7';
            else
            if(GameScreen.getLastKey() == GameScreen.getMappedKey(13))
                keyChar = '8';
            else
            if(GameScreen.getMappedKey(14) == GameScreen.getLastKey())
                keyChar = '9';
            else
                keyChar = '\0';
            // keyChar is 0 for every other key, so that key always breaks the sequence.
            if(keyChar != 0 && keyChar == "0853137946".charAt(cheatIndex))
            {
                cheatIndex++;
                if(cheatIndex == "0853137946".length())
                {
                    // A full match toggles the cheat and starts a 2000 ms notice that blinks every
                    // 100 ms.
                    cheatEnabled = !cheatEnabled;
                    cheatTimer = 2000;
                    blinkTimer = 100;
                    blinking = true;
                    cheatIndex ^= cheatIndex;
                }
            } else
            {
                cheatIndex ^= cheatIndex;
            }
        }
        switch(state)
        {
        case 0:
            // Clears loadStep so state 1 starts from step 0.
            loadStep ^= loadStep;
            setState(1);
            break;

        case 1:
            // loading runs one step per frame
            switch(loadStep)
            {
            case 0:
                // Step 0 clears the splash counters and switches to state 2. previousState becomes
                // 1, so when the splash sheets run out state 1 resumes at step 1, because loadStep
                // was already moved on below.
                splashIndex ^= splashIndex;
                sequenceIndex ^= sequenceIndex;
                frameIndex ^= frameIndex;
                frameTimer ^= frameTimer;
                sceneTimer ^= sceneTimer;
                cachedMap = null;
                gameMap = null;
                setState(2);
                System.gc();
                GameScreen.checkShown();
                AssetManager.getInstance().loadLoadingSprites();
                LoadTracker.getInstance().setSprites(AssetManager.getInstance().loadingSprites);
                break;

            case 1:
                Sound.init(midlet, 8);
                Sound.register("/menu.mid", 0);
                Sound.register("/game.mid", 0);
                // Sets the tracker up for six progress steps; steps 1 to 6 each report one.
                LoadTracker.getInstance().begin(6);
                AssetManager.getInstance().loadFont();
                LoadTracker.getInstance().step();
                fontSprites = AssetManager.getInstance().fontSprites;
                showingLoader = true;
                break;

            case 2:
                AssetManager.getInstance().loadMenu();
                LoadTracker.getInstance().step();
                break;

            case 3:
                loadSettings();
                // With no saved settings, both channels start at volume 60 and vibration is turned
                // on.
                if(firstRun)
                {
                    GameScreen.setVolume(60, 0);
                    GameScreen.setVolume(60, 1);
                    GameScreen.setVibrate(true);
                }
                // The loaded font sprites are passed in here, so step 1 must run before this one.
                saveData = new Container(midlet, "m.sts");
                saveData.load(fontSprites);
                // A save container with a single entry starts the game at once with language 0;
                // otherwise this happens only when settings already existed. In the other case,
                // stage 8 shows screen 6 instead.
                if(!firstRun || saveData.getLanguageCount() == 1)
                {
                    if(saveData.getLanguageCount() == 1)
                        language = 0;
                    // startGame loads the texts for the chosen language; here mainScreen is still
                    // null the first time, so labels are updated later in step 6.
                    startGame();
                }
                LoadTracker.getInstance().step();
                break;

            case 4:
                AssetManager.getInstance().loadMiscSprites();
                LoadTracker.getInstance().step();
                break;

            case 5:
                // The softkey sheet is optional; when it is missing, paintBackground draws no
                // softkey icons.
                if(GameUtil.resourceExists("softs.sai"))
                    softsCache = new SpriteSheet(midlet, "softs.sai", "softs.sgs", GameScreen.getScreenWidth(), GameScreen.getScreenHeight(), null, null, GameScreen.isDoubleSize());
                LoadTracker.getInstance().step();
                break;

            case 6:
                mainScreen = new Menu();
                mainScreen.load(midlet, "m.smi");
                mainScreen.setContainer(saveData);
                mainScreen.setSprites(AssetManager.getInstance().menuSprites);
                mainScreen.setScreenId(0);
                // Runs the start screen's enter actions, which can send commands such as 30 and 28
                // to set up layout slots before any label is updated.
                runSubActions(mainScreen);
                updateLabels();
                readBuySetup();
                loadLabels();
                LoadTracker.getInstance().step();
                break;

            case 7:
                // An idle frame before the first screen is chosen.
                break;

            case 8:
                // On first run with more than one language, screen 6 is shown and loading pauses
                // there in state 3. In either case the loading tracker is hidden from now on.
                if(firstRun && saveData.getLanguageCount() > 1)
                {
                    setState(3);
                    mainScreen.setScreenId(6);
                    runSubActions(mainScreen);
                    GameScreen.resetKeys();
                }
                showingLoader = false;
                break;

            case 9:
                // Shows screen 8 in state 3 with previousState 1; a command that restores
                // previousState (20 with a negative argument, or 24) goes back to state 1 at step
                // 10.
                setState(3);
                mainScreen.setScreenId(8);
                runSubActions(mainScreen);
                GameScreen.resetKeys();
                break;

            case 10:
                // Sets up the main menu: item 2 is offered only when there is more than one
                // language, item 5 is hidden, and menu music (track 0) starts.
                mainScreen.setItemEnabled(0, true);
                mainScreen.setItemEnabled(1, true);
                mainScreen.setItemEnabled(3, true);
                mainScreen.setItemEnabled(2, saveData.getLanguageCount() > 1);
                mainScreen.setItemEnabled(5, false);
                mainScreen.setItemEnabled(6, true);
                mainScreen.setScreenId(1);
                setState(3);
                runSubActions(mainScreen);
                GameScreen.playSound(0, true);
                GameScreen.resetKeys();
                break;

            // Any later step ends loading by going to the menu state.
            default:
                setState(3);
                break;
            }
            loadStep++;
            // Effects are created by command 27 and are updated only during loading.
            if(effects != null)
                effects.update();
            break;

        case 2:
            // splash sequences ss0, ss1, ... shown one after another
            if(cachedMap != null && (sceneTimer < 2000 || frameIndex < cachedMap.frames[sequenceIndex].length - 1))
            {
                sceneTimer += i;
                if(frameIndex < cachedMap.frames[sequenceIndex].length - 1)
                    if(frameTimer > 100)
                    {
                        frameTimer ^= frameTimer;
                        int sequence = sequenceIndex;
                        int frame = frameIndex;
                        // The sequence index is clamped to 0 if out of range and the frame to the
                        // sequence's last frame, so frameIndex never points past the sheet.
                        if(sequence >= cachedMap.frames.length)
                            sequence = 0;
                        frame += 1;
                        if(frame >= cachedMap.frames[sequence].length)
                            frame = cachedMap.frames[sequence].length - 1;
                        frameIndex = frame;
                    } else
                    {
                        frameTimer += i;
                    }
                break;
            }
            // The sequence is done: clear its timers, then either go to the next sequence in this
            // sheet or load the next ss file.
            sceneTimer ^= sceneTimer;
            frameIndex ^= frameIndex;
            frameTimer ^= frameTimer;
            if(cachedMap == null || sequenceIndex >= cachedMap.frames.length - 1)
            {
                String name = (new StringBuffer()).append("ss").append(splashIndex).toString();
                splashIndex++;
                // A sheet is used only when both its .sai and .sgs resources exist; the first
                // missing index ends the splash phase.
                if(GameUtil.resourceExists((new StringBuffer()).append(name).append(".sai").toString()) && GameUtil.resourceExists((new StringBuffer()).append(name).append(".sgs").toString()))
                {
                    long loadStart = System.currentTimeMillis();
                    // Sheets are scaled up only on screens at least 480 pixels wide.
                    gameMap = new SpriteSheet(midlet, (new StringBuffer()).append(name).append(".sai").toString(), (new StringBuffer()).append(name).append(".sgs").toString(), GameScreen.getScreenWidth(), GameScreen.getScreenHeight(), 0, null, GameScreen.getScreenWidth() >= 480);
                    long loadEnd = System.currentTimeMillis();
                    // loading time counts against the display time
                    sceneTimer = (int)-(loadEnd - loadStart);
                    cachedMap = gameMap;
                    sequenceIndex ^= sequenceIndex;
                } else
                {
                    gameMap = null;
                    cachedMap = null;
                    GameScreen.collectGarbage();
                    // Returns to the state saved when splash began, normally state 1, without
                    // overwriting previousState.
                    state = previousState;
                }
                break;
            }
            sequenceIndex++;
            break;

        case 3:
            runKeyActions(i, mainScreen);
            break;

        case 4:
            view.update(i);
            break;

        case 6:
            // highScores returns false when it is finished, and control goes back to the menu.
            if(!highScores.update(i))
                setState(3);
            break;

        default:
            break;
        }
    }

    /**
     * Draws the current state; the cheat notice and frame-rate counter are drawn last, over
     * everything.
     */
    public final void paint(Graphics g)
    {
        // A vertical gradient from the edge colour to the middle colour and back; the extra pixel
        // of an odd screen height goes to the lower half.
        if(state == 3 || timer > 0)
        {
            int edgeColor = 0x304609;
            int middleColor = 0x192d13;
            GameUtil.fillGradient(g, 0, 0, GameScreen.getScreenWidth(), GameScreen.getScreenHeight() / 2, edgeColor, middleColor);
            GameUtil.fillGradient(g, 0, GameScreen.getScreenHeight() / 2, GameScreen.getScreenWidth(), GameScreen.getScreenHeight() / 2 + GameScreen.getScreenHeight() % 2, middleColor, edgeColor);
        }
        // While showingLoader is set, only the loading tracker is drawn.
        if(showingLoader)
        {
            LoadTracker.getInstance().paint(g);
            return;
        }
        if(!paused)
        {
            switch(state)
            {
            default:
                break;

            case 0:
            case 1:
                // Only the first loading step clears the screen to white; later steps leave the
                // tracker drawn on top.
                if(loadStep == 0)
                {
                    g.setColor(0xffffff);
                    g.fillRect(0, 0, GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
                }
                break;

            case 2:
                if(cachedMap != null)
                {
                    g.setColor(0xffffff);
                    g.fillRect(0, 0, GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
                    // The frame is centred on the screen.
                    cachedMap.drawFrameClipped(g, sequenceIndex, frameIndex, GameScreen.getScreenWidth() >> 1, GameScreen.getScreenHeight() >> 1, 0);
                }
                break;

            case 3:
                paintScreen(g, mainScreen);
                break;

            case 4:
                // While the exit countdown runs, the view is not drawn, so only the menu
                // background shows.
                if(timer == 0)
                    view.paint(g);
                break;

            case 6:
                highScores.paint(g);
                break;
            }
        } else
        {
            // When paused, only the game state draws anything: the view and its overlay first,
            // then the pause menu over them.
            switch(state)
            {
            case 4:
                if(timer == 0)
                {
                    view.paint(g);
                    view.paintOverlay(g);
                }
                paintScreen(g, mainScreen);
                break;

            default:
                break;
            }
        }
        if(cheatTimer > 0 && saveData != null && blinking)
        {
            // Shows text 24 when the cheat has just turned on and text 25 when it has turned off,
            // over a black box one pixel larger than the text.
            textWidth = saveData.getTextWidth(cheatEnabled ? 24 : 25);
            g.setColor(0);
            g.fillRect((GameScreen.getScreenWidth() - textWidth >> 1) - 1, (GameScreen.getScreenHeight() - saveData.getFont().getHeight() >> 1) - 1, textWidth + 2, saveData.getFont().getHeight() + 1);
            saveData.drawItem(g, cheatEnabled ? 24 : 25, GameScreen.getScreenWidth() >> 1, GameScreen.getScreenHeight() >> 1, 3);
        }
        if(cheatEnabled)
        {
            g.setColor(0xffffff);
            // The cheat mode shows the frame rate from frameDelay in the top-left corner.
            g.drawString((new StringBuffer()).append("").append(frameDelay).toString(), 0, 0, 0);
        }
    }

    /**
     * Creates the single instance on the first call only; later calls ignore app and return the
     * existing instance.
     */
    public static GameCore getInstance(MIDlet app)
    {
        if(instance == null)
        {
            midlet = app;
            instance = new GameCore();
            // Seeds the random generator from the low 32 bits of the clock.
            GameUtil.setSeed((int)System.currentTimeMillis());
            state = 0;
        }
        return instance;
    }

    public static int getDelta()
    {
        return delta;
    }

    public static Container getMenuTexts()
    {
        return saveData;
    }

    /**
     * Pause requests are ignored on the first showing, and while a view exists but is busy or its
     * state is not 3.
     */
    public static void pause()
    {
        if(GameScreen.isFirstShow())
            return;
        if(view != null && (view.isBusy() || view.getState() != 3))
        {
            return;
        } else
        {
            paused = true;
            return;
        }
    }

    public static boolean isPaused()
    {
        return paused;
    }

    public static GameController getView()
    {
        return view;
    }

    /**
     * Turns the pressed key into menu commands for target, with repeat behaviour set by the
     * screen's input mode. Mode 0 allows one action per press. Modes 1 and 2 act on the keys 16,
     * 64 and 128 only when they are first pressed. Mode 2 repeats other keys after 400 ms.
     */
    private static void runKeyActions(int dt, Menu target)
    {
        // Key state 1024 is treated as nothing pressed: the keys are reset before the check below.
        if(GameScreen.getKeyState() == 1024)
            GameScreen.resetKeys();
        if(GameScreen.getKeyState() == 0)
        {
            // Releasing all keys allows the next single action in mode 0 and starts a new press in
            // mode 2.
            ItemMenu.enable();
            return;
        }
        if(target.getScreen().getInputMode() == 0 && !ItemMenu.isEnabled())
            return;
        if(target.getScreen().getInputMode() == 1)
        {
            if(!GameScreen.isKeyChanged() && (GameScreen.isKeyDown(16) || GameScreen.isKeyDown(64) || GameScreen.isKeyDown(128)))
                return;
        } else
        if(target.getScreen().getInputMode() == 2)
        {
            if(!GameScreen.isKeyChanged() && (GameScreen.isKeyDown(16) || GameScreen.isKeyDown(64) || GameScreen.isKeyDown(128)))
                return;
            // Mode 2: the first frame of a press acts at once; after that, time is added up to 400
            // ms, and from then on the key acts every frame, because the counter is not reset
            // until the next press.
            if(ItemMenu.isEnabled())
            {
                ItemMenu.disable();
                ItemMenu.resetCounter();
            } else
            if(ItemMenu.getCounter() < 400)
            {
                ItemMenu.addToCounter(dt);
                return;
            }
        }
        // maps the pressed key to the menu's action slot
        int slot = -1;
        // Each single-bit key state maps to a slot, e.g. 16 to slot 6 and 64 to slot 0; other
        // states, including combined keys, leave slot at -1.
        switch(GameScreen.getKeyState())
        {
        case 0:
            return;

        case 1:
            slot = 4;
            break;

        case 2:
            slot = 5;
            break;

        case 4:
            slot = 2;
            break;

        case 8:
            slot = 3;
            break;

        case 16:
            slot = 6;
            break;

        case 64:
            slot = 0;
            break;

        case 128:
            slot = 1;
            break;

        default:
            break;
        }
        // Mode 0 blocks further actions until the key is released.
        if(target.getScreen().getInputMode() == 0)
            ItemMenu.disable();
        if(target.countKeyActions(slot) > 0)
        {
            Vector actions = target.getKeyActions(slot);
            for(int k = 0; k < actions.size(); k++)
                runCommand(target, (int[])actions.elementAt(k));

        }
    }

    /**
     * Actions are run before selectLast, so commands see the screen just chosen.
     */
    private static void runSubActions(Menu target)
    {
        // Runs the screen's enter actions, then its focus actions if it has items, and finally
        // fixes the cursor. Commands run here can switch screens and call this method again.
        if(target.countEnterActions() > 0)
        {
            Vector actions = target.getEnterActions(7);
            for(int i = 0; i < actions.size(); i++)
                runCommand(target, (int[])actions.elementAt(i));

        }
        if(target.getScreen().getItemCount() > 0)
            runSubActionsAlt(target);
        target.getScreen().validateCursor();
    }

    /**
     * Runs the focus actions of the current screen; cursor commands 4 to 7 call it after moving.
     */
    private static void runSubActionsAlt(Menu target)
    {
        if(target.countFocusActions() > 0)
        {
            Vector actions = target.getFocusActions(7);
            for(int i = 0; i < actions.size(); i++)
                runCommand(target, (int[])actions.elementAt(i));

        }
    }

    /**
     * Draws a menu with the layout slot for its page kind, then the softkeys. Text pages use
     * textSlot, the paused menu pauseSlot, and other pages listSlot; a negative slot keeps the
     * current one.
     */
    private void paintScreen(Graphics g, Menu target)
    {
        if(target == null || target.getScreen() == null)
            return;
        if(target == mainScreen)
        {
            if(target.getScreen().isTextPage() == 1)
            {
                if(textSlot >= 0)
                    target.setSlotIndex(textSlot);
            } else
            if(paused)
            {
                if(pauseSlot >= 0)
                    target.setSlotIndex(pauseSlot);
            } else
            if(listSlot >= 0)
                target.setSlotIndex(listSlot);
        }
        // The menu is hidden during the exit countdown, but its softkeys and background are still
        // drawn.
        if(timer == 0)
            target.paint(g);
        paintBackground(g, target.getScreen().getLeftSoftFrame(), -1, target.getScreen().getRightSoftFrame());
    }

    /**
     * Fills the about and settings labels from loaded texts. Text 17 is copied with "/A", "/B",
     * "/V" and "/W" (either case) replaced by the app name, save key, vendor and version, so "v/W"
     * becomes "v" plus the version.
     */
    private static void updateLabels()
    {
        if(mainScreen.container.isLoaded())
        {
            String text = "";
            char chars[] = mainScreen.container.getText(17);
            int length = chars.length;
            // "/A", "/B", "/V" and "/W" are replaced by application details
            for(int k = 0; k < length; k++)
                if(chars[k] != '/')
                    text = (new StringBuffer()).append(text).append(chars[k]).toString();
                else
                if(k + 1 < length)
                {
                    switch(chars[k + 1])
                    {
                    case 65: // 'A'
                    case 97: // 'a'
                        text = (new StringBuffer()).append(text).append(appName).toString();
                        break;

                    case 66: // 'B'
                    case 98: // 'b'
                        text = (new StringBuffer()).append(text).append(saveKey).toString();
                        break;

                    case 86: // 'V'
                    case 118: // 'v'
                        text = (new StringBuffer()).append(text).append(appVendor).toString();
                        break;

                    case 87: // 'W'
                    case 119: // 'w'
                        text = (new StringBuffer()).append(text).append(appVersion).toString();
                        break;

                    default:
                        break;
                    }
                    k++;
                }

            // Labels 10 to 14 are the expanded text, the two volume lines, vibration and hints.
            mainScreen.setLabel(text.toCharArray(), 10);
            mainScreen.setLabel(buildVolumeLabel(0), 11);
            mainScreen.setLabel(buildVolumeLabel(1), 14);
            mainScreen.setLabel(buildVibrationLabel(), 12);
            mainScreen.setLabel(buildHintsLabel(), 13);
        }
    }

    /**
     * Runs one action: action[0] is the command and the following ints are its arguments, whose
     * count depends on the command.
     */
    private static void runCommand(Menu target, int action[])
    {
        // Commands 0 and 1 go to a screen (1 picks action[2] or action[3] by
        // testCondition(action[1])) and then run that screen's actions.
        switch(action[0])
        {
        default:
            break;

        case 0:
            GameScreen.resetKeys();
            target.setScreenId(action[1]);
            runSubActions(target);
            break;

        case 1:
            GameScreen.resetKeys();
            if(target.testCondition(action[1]))
                target.setScreenId(action[2]);
            else
                target.setScreenId(action[3]);
            runSubActions(target);
            break;

        case 2:
            runSubActions(target);
            break;

        case 3:
            runSubActions(target);
            break;

        case 4:
            // Commands 4 to 7 move the cursor and run focus actions only when the move succeeds
            // (5, 6, 7) or always (4).
            target.getScreen().setCursor((short)action[1]);
            runSubActionsAlt(target);
            break;

        case 5:
            if(target.getScreen().moveNext())
                runSubActionsAlt(target);
            break;

        case 6:
            if(target.getScreen().movePrevious())
                runSubActionsAlt(target);
            break;

        case 7:
            if(target.getScreen().selectLast())
                runSubActionsAlt(target);
            break;

        case 8:
            // Builds one selectable item per language, named after it. Fire (slot 6) and key 64
            // (slot 0) each run command 9 to pick that language, then either go to screen
            // action[1] or return to the previous state, and then save settings.
            if(target.container != null)
            {
                for(int k = 0; k < target.container.getLanguageCount(); k++)
                    target.setLabel(target.container.getLanguageName(k), k);
            }
            target.getScreen().clear();
            // one item per entry: select it, go on, then save the settings
            for(int k = 0; k < target.container.getLanguageCount(); k++)
            {
                ListItem item = new ListItem();
                item.selectable = true;
                item.setId((short)k);
                int select[] = Menu.getCommand(9, 1);
                select[1] = k;
                int next[];
                // A negative action[1] means returning to the previous state (command 20) instead of
                // opening screen action[1].
                if(action[1] < 0)
                    next = Menu.getCommand(20, 1);
                else
                    next = Menu.getCommand(0, 1);
                next[1] = action[1];
                int save[] = Menu.getCommand(22, 0);
                item.addAction(6, select);
                item.addAction(6, next);
                item.addAction(6, save);
                item.addAction(0, select);
                item.addAction(0, next);
                item.addAction(0, save);
                target.getScreen().addItem(item);
            }
            target.getScreen().setCursor((short)0);
            break;

        case 10:
            // Continue: with a saved game, screen 13 is shown first; otherwise a new view opens at
            // once on screen 9.
            if(GameController.hasSavedGame())
            {
                target.setScreenId(13);
                runSubActions(target);
            } else
            {
                openView();
                target.setScreenId(9);
                runSubActions(target);
            }
            break;

        case 11:
            GameScreen.stopSound();
            // Unlike openView, this keeps the menu sprite sheet in AssetManager and passes true to
            // the controller.
            view = new GameController(midlet, highScores, GameScreen.getScreenWidth(), GameScreen.getScreenHeight(), true);
            mainScreen.setSprites(null);
            setState(4);
            target.setScreenId(9);
            runSubActions(target);
            break;

        case 12:
            unpause();
            break;

        case 13:
            restart();
            break;

        case 14:
            // Music is restarted only when channel 0 goes up from silence: the game track (1) if a
            // view exists, otherwise the menu track (0).
            boolean musicWasOff = action[1] == 0 && Sound.getVolume(0) == 0;
            Sound.raiseVolume(action[1]);
            if(action[1] == 0)
            {
                target.setLabel(buildVolumeLabel(0), 11);
                if(musicWasOff)
                    if(view != null)
                        GameScreen.playSound(1, true);
                    else
                        GameScreen.playSound(0, true);
            } else
            {
                target.setLabel(buildVolumeLabel(1), 14);
            }
            break;

        case 15:
            Sound.lowerVolume(action[1]);
            if(action[1] == 0)
            {
                target.setLabel(buildVolumeLabel(0), 11);
                // Turning channel 0 down to zero also resets the sound player.
                if(Sound.getVolume(0) == 0)
                    Sound.reset(false, true);
            } else
            {
                target.setLabel(buildVolumeLabel(1), 14);
            }
            break;

        case 16:
            GameScreen.setVibrate(!GameScreen.isVibrateOn());
            target.setLabel(buildVibrationLabel(), 12);
            GameScreen.vibrate();
            break;

        case 17:
            if(target == mainScreen && textSlot >= 0)
                target.setSlotIndex(textSlot);
            // Shows text page action[1]; action[2] != 0 and action[3] == 1 set its two flags, and
            // the screen becomes a text page in input mode 1.
            target.setCentred(action[3] == 1);
            target.setPageText(action[1], action[2] != 0);
            target.getScreen().markTextPage((byte)1);
            target.getScreen().markInputMode((byte)1);
            break;

        case 18:
            // Scrolls 80 units per second of frame time, using the last frame's delta.
            target.overlay.scrollUp(80, delta);
            break;

        case 19:
            target.overlay.scrollDown(80, delta);
            break;

        case 20:
            // A negative argument goes back to previousState without saving the current state;
            // otherwise it switches to state action[1].
            if(action[1] < 0)
                state = previousState;
            else
                setState(action[1]);
            break;

        case 21:
            loadSettings();
            break;

        case 22:
            saveSettings();
            break;

        case 23:
            highScores.reset();
            break;

        case 9:
            language = action[1];
            startGame();
            break;

        case 27:
            effects = new Effects();
            // Passes arguments 1 to 15 and 19 to 32 to the new effects; arguments 16 to 18 are not
            // used.
            effects.setup(action[1], action[2], action[3], action[4], action[5], action[6], action[7], action[8], action[9], action[10], action[11], action[12], action[13], action[14], action[15], action[19], action[20], action[21], action[22], action[23], action[24], action[25], action[26], action[27], action[28], action[29], action[30], action[31], action[32]);
            break;

        case 29:
            mainScreen.setSlotIndex(action[1]);
            break;

        case 30:
            listSlot = action[1];
            textSlot = action[2];
            pauseSlot = action[3];
            break;

        case 31:
            target.setScreenId(9);
            paused = false;
            // Retrying goes back to the game screen and unpauses without resetting keys.
            view.retry();
            break;

        case 38:
            GameScreen.running = false;
            GameScreen.setMessage(url);
            break;

        case 32:
            if(hintsOn)
                hintsOn = false;
            else
                hintsOn = true;
            target.setLabel(buildHintsLabel(), 13);
            break;

        case 24:
            // Argument 0 mutes both channels; otherwise any muted channel goes up to 100. Settings
            // are saved and the previous state comes back, which during loading continues with
            // step 10.
            if(action[1] == 0)
            {
                GameScreen.setVolume(0, 0);
                GameScreen.setVolume(0, 1);
            } else
            {
                if(GameScreen.getVolume(0) == 0)
                    GameScreen.setVolume(100, 0);
                if(GameScreen.getVolume(1) == 0)
                    GameScreen.setVolume(100, 1);
            }
            target.setLabel(buildVolumeLabel(0), 11);
            target.setLabel(buildVolumeLabel(1), 14);
            saveSettings();
            state = previousState;
            break;

        case 25:
            // With the exit option enabled and no countdown running, the view is dropped, the
            // first splash sheet is kept for paintBackground, and screen 19 is shown; otherwise
            // the application stops.
            if(timer == 0 && (buyFlags & 2) != 0)
            {
                view = null;
                cachedMap = new SpriteSheet(midlet, "/ss0.sai", "/ss0.sgs", GameScreen.getScreenWidth(), GameScreen.getScreenHeight(), 0, new boolean[] {
                    true, false, false
                }, GameScreen.getScreenWidth() >= 480);
                target.setScreenId(19);
                runSubActions(target);
                GameScreen.resetKeys();
            } else
            {
                GameScreen.running = false;
            }
            break;

        case 28:
            // Slot coordinates are doubled when double size is on; only coordinates whose paired
            // flag is 0 are doubled. On layout 2, the y values are then moved by half the gap
            // between GameConstants.SIZE and the screen height.
            if(action[38] == GameConstants.SIZE)
            {
                ScreenSlot slot = new ScreenSlot();
                if(GameScreen.isDoubleSize())
                {
                    if(action[2] == 0)
                        action[1] <<= 1;
                    if(action[4] == 0)
                        action[3] <<= 1;
                    if(action[6] == 0)
                        action[5] <<= 1;
                    if(action[8] == 0)
                        action[7] <<= 1;
                    action[9] <<= 1;
                    action[10] <<= 1;
                    action[11] <<= 1;
                    action[12] <<= 1;
                    action[32] <<= 1;
                    // A negative action[31] is kept as is rather than doubled.
                    if(action[31] >= 0)
                        action[31] <<= 1;
                }
                if(mainScreen.getLayout() == 2)
                    if(action[6] == 0)
                    {
                        action[5] -= (GameConstants.SIZE - GameScreen.getScreenHeight()) / 2;
                        action[7] -= (GameConstants.SIZE - GameScreen.getScreenHeight()) / 2;
                    }
                slot.configure(action[1], action[2], action[3], action[4], action[5], action[6], action[7], action[8], action[9], action[10], action[11], action[12], action[13], action[14], action[15], action[16], action[17], action[18], action[19], action[20], action[21], action[22], action[23], action[24], action[25], action[26], action[27], action[28], action[29], action[30], action[31], action[32]);
                mainScreen.addSlot(slot, true, true);
            }
            break;

        case 36:
            GameScreen.resetKeys();
            setState(6);
            break;

        case 37:
            GameScreen.resetKeys();
            view.showOverlayText(saveData.getText(18));
            unpause();
            break;

        case 39:
            // Starts a five-second exit countdown, which update checks every frame.
            timer = 5000;
            break;

        case 34:
            view.beginTextInput(saveData.getText(action[1]));
            break;

        case 35:
            view.endTextInput();
            break;

        case 33:
            GameController.deleteSavedGame();
            openView();
            target.setScreenId(9);
            runSubActions(target);
            break;
        }
    }

    /**
     * Runs a command against the main menu for callers outside this class.
     */
    public static void runCommand(int action[])
    {
        runCommand(mainScreen, action);
    }

    private static char[] buildVibrationLabel()
    {
        String s = (new StringBuffer()).append(new String(mainScreen.container.getText(10))).append(": ").append(GameScreen.isVibrateOn() ? new String(mainScreen.container.getText(12)) : new String(mainScreen.container.getText(11))).toString();
        return s.toCharArray();
    }

    private static char[] buildHintsLabel()
    {
        String s = (new StringBuffer()).append(new String(mainScreen.container.getText(27))).append(": ").append(hintsOn ? new String(mainScreen.container.getText(12)) : new String(mainScreen.container.getText(11))).toString();
        return s.toCharArray();
    }

    public static boolean isHintsOn()
    {
        return hintsOn;
    }

    /**
     * Builds "name: value" for a sound channel: text 11 at 0 or below, text 14 at 100 or above,
     * otherwise the volume divided by 20, e.g. 60 shows 3.
     */
    private static char[] buildVolumeLabel(int channel)
    {
        String s = null;
        if(channel == 0)
            s = (new StringBuffer()).append("").append(new String(mainScreen.container.getText(9))).toString();
        else
            s = (new StringBuffer()).append("").append(new String(mainScreen.container.getText(33))).toString();
        s = (new StringBuffer()).append(s).append(": ").toString();
        if(Sound.getVolume(channel) <= 0)
            s = (new StringBuffer()).append(s).append(new String(mainScreen.container.getText(11))).toString();
        else
        if(Sound.getVolume(channel) >= 100)
            s = (new StringBuffer()).append(s).append(new String(mainScreen.container.getText(14))).toString();
        else
            s = (new StringBuffer()).append(s).append(Sound.getVolume(channel) / 20).toString();
        return s.toCharArray();
    }

    /**
     * Reads the settings record in the order saveSettings writes it: two volume bytes, vibration,
     * language byte, hints. Any exception, including one from a null stream, marks a first run and
     * returns false; values read before the failure are kept.
     */
    private static boolean loadSettings()
    {
        boolean loaded = true;
        DataInputStream input = GameScreen.loadRecord("Settings");
        try
        {
            GameScreen.setVolume(input.readByte(), 0);
            GameScreen.setVolume(input.readByte(), 1);
            GameScreen.setVibrate(input.readBoolean());
            language = input.readByte();
            hintsOn = input.readBoolean();
            firstRun = false;
        }
        catch(Exception exception)
        {
            firstRun = true;
            loaded = false;
        }
        finally
        {
            if(input != null)
                try
                {
                    // The record store is closed before the stream, and errors while closing are
                    // ignored.
                    GameScreen.closeRecordStore();
                    input.close();
                }
                catch(Exception exception1) { }
        }
        return loaded;
    }

    /**
     * Writes the same five values, in the same order, that loadSettings reads; any change must be
     * made in both. Write errors are ignored.
     */
    private static void saveSettings()
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(bytes);
        try
        {
            output.writeByte(GameScreen.getVolume(0));
            output.writeByte(GameScreen.getVolume(1));
            output.writeBoolean(GameScreen.isVibrateOn());
            output.writeByte(language);
            output.writeBoolean(hintsOn);
            GameScreen.saveRecord("Settings", bytes);
        }
        catch(Exception exception1) { }
        finally
        {
            try
            {
                output.close();
            }
            catch(Exception exception) { }
        }
    }

    /**
     * Loads saveData's texts for the current language and refreshes the labels and buy settings if
     * the menu exists. It also gives the tracker the new strings and creates a new, empty
     * highScores.
     */
    private static void startGame()
    {
        saveData.load(midlet, "m.sts", language);
        if(mainScreen != null)
        {
            updateLabels();
            readBuySetup();
            loadLabels();
        }
        LoadTracker.getInstance().setStrings(saveData);
        highScores = new Resources();
        LoadTracker.getInstance().step();
    }

    /**
     * Stops the music, frees the menu sprites to make room, and starts a new game view in state 4.
     */
    private static void openView()
    {
        GameScreen.stopSound();
        mainScreen.setSprites(null);
        AssetManager.getInstance().menuSprites = null;
        view = new GameController(midlet, highScores, GameScreen.getScreenWidth(), GameScreen.getScreenHeight(), false);
        setState(4);
    }

    /**
     * Returns from the game to the main menu: frees the game sprites, reloads the menu sprites
     * while the tracker is shown, then opens screen 1 with menu music and keys cleared.
     */
    public static void restart()
    {
        view = null;
        AssetManager.getInstance().unloadGameSprites();
        System.gc();
        setState(3);
        showingLoader = true;
        AssetManager.getInstance().loadMenu();
        mainScreen.setSprites(AssetManager.getInstance().menuSprites);
        System.gc();
        showingLoader = false;
        mainScreen.setScreenId(1);
        runSubActions(mainScreen);
        unpause();
        GameScreen.playSound(0, true);
        GameScreen.resetKeys();
    }

    private static void unpause()
    {
        GameScreen.resetKeys();
        paused = false;
        if(view != null)
            view.hideOverlay();
    }

    /**
     * Draws softkey icons at the bottom-left, bottom-centre and bottom-right; a negative index
     * skips an icon. During the exit countdown the first splash frame, a bar behind the softkeys,
     * and label 37 are drawn as well.
     */
    public static void paintBackground(Graphics g, int leftIcon, int middleIcon, int rightIcon)
    {
        if(timer > 0 && cachedMap != null)
        {
            g.setColor(0xffffff);
            g.fillRect(0, 0, GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
            cachedMap.drawFrameClipped(g, 0, 0, GameScreen.getScreenWidth() >> 1, GameScreen.getScreenHeight() >> 1, 0);
            g.setColor(0x1c4204);
            if(softsCache != null)
                g.fillRect(0, GameScreen.getScreenHeight() - softsCache.getFrameHeight(0, 0), GameScreen.getScreenWidth(), softsCache.getFrameHeight(0, 0));
        }
        if(softsCache == null)
            return;
        if(leftIcon >= 0)
            softsCache.drawFrameClipped(g, leftIcon, 0, 0, GameScreen.getScreenHeight(), 0);
        if(rightIcon >= 0)
            softsCache.drawFrameClipped(g, rightIcon, 0, GameScreen.getScreenWidth(), GameScreen.getScreenHeight(), 0);
        if(middleIcon >= 0)
            softsCache.drawFrameClipped(g, middleIcon, 0, GameScreen.getScreenWidth() / 2, GameScreen.getScreenHeight(), 0);
        if(timer > 0)
            saveData.drawItem(g, 37, 0, GameScreen.getScreenHeight() - saveData.getFont().getHeight(), 0);
    }

    public static boolean isCheatEnabled()
    {
        return cheatEnabled;
    }

    /**
     * Gives a triangle wave over six ticks: ticks 0 to 5 give 0, 1, 2, 2, 1, 0.
     */
    public static int getPulse()
    {
        int step = ticks % 6;
        if(step > 2)
            step = 5 - step;
        return step;
    }

    /**
     * Moves the pause-menu slot; width and height are rounded down to even numbers, e.g. a width
     * of 101 becomes 100, and the column gets that same width.
     */
    public static void setLabelPosition(int x, int y, int width, int height)
    {
        ScreenSlot slot = mainScreen.getSlot(pauseSlot);
        slot.setBounds(x, y, width - width % 2, height - height % 2);
        slot.setColumnWidth(width - width % 2);
    }
}
