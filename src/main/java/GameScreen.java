/*
 * A full-screen MIDP canvas holds the game's static runtime state: an off-screen buffer, key
 * input, lifecycle flags, sound and vibration pass-throughs and record store persistence.
 * startGame must run first: it stores the Display, fills the key table with defaults and any
 * overrides from the k.txt resource, creates the buffer and starts the GameThread. The scene draws
 * into the buffer through drawScene, and paint only copies that buffer to the screen. Key events
 * become bits in keyState through mapKey. Show and hide notifications drive suspended,
 * restartPending and sound through resume and onHide.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends Canvas {
    /**
     * The static helpers reach the canvas through this reference for size and repainting, so they
     * need the constructor to have run.
     */
    private static GameScreen instance;
    private static MIDlet midlet;
    private static javax.microedition.lcdui.Display display;
    private GameThread thread;
    public static GameCore scene;
    public static boolean running;
    /**
     * resume sets this when the canvas is shown and onHide clears it; onHide pauses the game only
     * while it is set.
     */
    public static boolean suspended;
    private static boolean restartPending;
    public static boolean hidden;
    private static boolean stopRequested;
    /**
     * This is true from class load until checkShown first finds the canvas shown. While it is
     * true, resume and onHide leave sound and the game alone.
     */
    private static boolean firstShow;
    /**
     * This is set when resume pauses sound after a re-show; the next key press resumes sound and
     * clears it.
     */
    private static boolean resumeSoundPending;
    public static long lastTime;
    public static int frameCount;
    private static boolean initialized;
    private static boolean graphicsReady;
    private static boolean altKeys;
    private static boolean numpadMovement;
    private static boolean diagonalMovement;
    private static boolean reserved;
    private static String message;
    private static RecordStore recordStore;
    private static Image buffer;
    private static Graphics bufferGraphics;
    /**
     * Bit set of the held logical keys produced by mapKey; a diagonal holds two bits, for example
     * 1|4 = 5.
     */
    private static int keyState;
    /**
     * Physical key codes indexed by logical slot. startGame never writes index 0, so it stays 0.
     */
    private static int[] keyCodes;
    private static int lastKey;
    private static int pressedMask;
    private static int releasedMask;
    private static boolean keyChanged;
    private static boolean vibrateOn;

    public GameScreen(MIDlet midlet) {
        instance = this;
        setFullScreenMode(true);
        GameScreen.midlet = midlet;

        // display stays null until startGame, so showNotify does not call resume before the game
        // starts.
        display = null;
    }

    public final void startGame(Display display) {
        GameScreen.display = display;
        initialized = true;
        graphicsReady = true;

        altKeys = false;
        numpadMovement = true;
        diagonalMovement = true;
        keyCodes = new int[22];

        // default key codes, optionally overridden by the entries of k.txt
        keyCodes[16] = 6;
        keyCodes[17] = 7;

        keyCodes[1] = 3;
        keyCodes[2] = 4;
        keyCodes[3] = 1;
        keyCodes[4] = 2;
        keyCodes[5] = 5;

        // Slots 6 to 15 default to the Canvas KEY_NUM1 to KEY_NUM9 and KEY_NUM0 codes; slots 19
        // and 18 get KEY_STAR and KEY_POUND.
        keyCodes[6] = 49;
        keyCodes[7] = 50;
        keyCodes[8] = 51;
        keyCodes[9] = 52;
        keyCodes[10] = 53;
        keyCodes[11] = 54;
        keyCodes[12] = 55;
        keyCodes[13] = 56;
        keyCodes[14] = 57;
        keyCodes[15] = 48;

        keyCodes[19] = 42;
        keyCodes[18] = 35;

        keyCodes[20] = 0;
        keyCodes[21] = -8;

        // The resource is read one byte per char until EOFException. readComplete is true only
        // when reading ended at EOF and the close succeeded, so any other failure keeps the
        // defaults.
        DataInputStream in = new DataInputStream(midlet.getClass().getResourceAsStream("k.txt"));
        String text = "";
        Vector tokens = new Vector();
        boolean readComplete = false;

        try {
            while (true) {
                text = text.concat(String.valueOf((char) in.readByte()));
            }
        } catch (EOFException eof) {
            readComplete = true;
        } catch (Exception ex) {
        } finally {
            try {
                in.close();
            } catch (Exception closeError) {
                readComplete = false;
            }
        }

        if (readComplete) {
            String token = "";

            // The text is split on newlines and spaces, carriage returns are dropped and empty
            // tokens are skipped, so runs of separators and CRLF endings produce no empty entries.
            for (int pos = 0; pos < text.length(); pos++) {
                if (text.charAt(pos) == '\r') {
                    continue;
                }
                if ((text.charAt(pos) == '\n') || (text.charAt(pos) == ' ')) {
                    if (token.length() > 0) {
                        tokens.addElement(token);
                    }
                    token = new String();
                } else {
                    token = token.concat(String.valueOf(text.charAt(pos)));
                }
            }

            if (token.length() > 0) {
                tokens.addElement(token);
            }

            // Tokens fill slots 16, 17, 1, 2, 3, 4 and 5 in order, then optionally slots 20 and
            // 21. A token starting with n (slots 16, 17) or c (slots 1 to 5) picks a built-in code
            // instead of a number. A missing or non-numeric token throws into the empty catch:
            // earlier slots keep their new values and the rest keep the defaults.
            int index = 0;
            try {
                if (((String) tokens.elementAt(index)).charAt(0) == 'n') {
                    keyCodes[16] = 42;
                } else {
                    keyCodes[16] = Integer.parseInt((String) tokens.elementAt(index));
                }
                index++;
                if (((String) tokens.elementAt(index)).charAt(0) == 'n') {
                    keyCodes[17] = 35;
                } else {
                    keyCodes[17] = Integer.parseInt((String) tokens.elementAt(index));
                }
                index++;
                if (((String) tokens.elementAt(index)).charAt(0) == 'c') {
                    keyCodes[1] = 2;
                } else {
                    keyCodes[1] = Integer.parseInt((String) tokens.elementAt(index));
                }
                index++;
                if (((String) tokens.elementAt(index)).charAt(0) == 'c') {
                    keyCodes[2] = 5;
                } else {
                    keyCodes[2] = Integer.parseInt((String) tokens.elementAt(index));
                }
                index++;
                if (((String) tokens.elementAt(index)).charAt(0) == 'c') {
                    keyCodes[3] = 1;
                } else {
                    keyCodes[3] = Integer.parseInt((String) tokens.elementAt(index));
                }
                index++;
                if (((String) tokens.elementAt(index)).charAt(0) == 'c') {
                    keyCodes[4] = 6;
                } else {
                    keyCodes[4] = Integer.parseInt((String) tokens.elementAt(index));
                }
                index++;
                if (((String) tokens.elementAt(index)).charAt(0) == 'c') {
                    keyCodes[5] = 8;
                } else {
                    keyCodes[5] = Integer.parseInt((String) tokens.elementAt(index));
                }
                index++;
                if (tokens.size() > index) {
                    keyCodes[20] = Integer.parseInt((String) tokens.elementAt(index++));
                }
                if (tokens.size() > index) {
                    keyCodes[21] = Integer.parseInt((String) tokens.elementAt(index));
                }
            } catch (Exception ex) {
            }
        }

        // The buffer is sized to the canvas at this moment.
        buffer = Image.createImage(instance.getWidth(), instance.getHeight());
        bufferGraphics = buffer.getGraphics();

        // The thread starts last, so it finds the key table and buffer ready.
        thread = new GameThread(this);
        thread.start();
    }

    public final void paint(Graphics g) {
        // Before startGame there is no buffer, so nothing is drawn.
        if (buffer != null) {
            g.drawImage(buffer, 0, 0, 0);
        }
    }

    protected final void showNotify() {
        if (display != null) {
            resume();
        }
    }

    protected final void hideNotify() {
        onHide();
    }

    public static void requestStop() {
        stopRequested = true;
    }

    public static void onHide() {
        resetKeys();
        // This acts only on a hide that follows a resume after the first show. It clears
        // suspended, marks a restart pending, pauses the game if a scene exists and pauses sound.
        if ((suspended) && (!firstShow)) {
            suspended = false;
            restartPending = true;
            if (scene != null) {
                GameCore.pause();
            }
            Sound.pause();
        }
    }

    public static void checkShown() {
        // The first time the canvas is seen shown, firstShow is cleared for good.
        if ((instance != null) && (instance.isShown())) {
            hidden = false;
            firstShow = false;
        } else {
            hidden = true;
        }
    }

    public static void resume() {
        resetKeys();
        // Repeated show notifications do nothing until onHide clears suspended.
        if (suspended) {
            return;
        }

        suspended = true;
        // After the first show, sound stays paused until a key press resumes it through
        // resumeSoundPending.
        if (!firstShow) {
            Sound.pause();
            resumeSoundPending = true;
        }
    }

    public static boolean isDoubleSize() {
        return false;
    }

    public static boolean isFirstShow() {
        return firstShow;
    }

    public static boolean isCompact() {
        return false;
    }

    public static void collectGarbage() {
        System.gc();
    }

    public static MIDlet getMidlet() {
        return midlet;
    }

    public static void refresh() {
        // This draws the scene into the buffer, then serviceRepaints blocks until the queued paint
        // has copied the buffer to the screen.
        drawScene();
        instance.repaint();
        instance.serviceRepaints();
    }

    static void drawScene() {
        if (bufferGraphics != null) {
            // Any translation left from the previous frame is undone and the clip is reset to the
            // full screen, so the scene always paints from the buffer's origin.
            bufferGraphics.translate(-bufferGraphics.getTranslateX(), -bufferGraphics.getTranslateY());
            bufferGraphics.setClip(0, 0, instance.getWidth(), instance.getHeight());
            scene.paint(bufferGraphics);
        }
    }

    public static void setMessage(String msg) {
        message = msg;
    }

    public static String getMessage() {
        return message;
    }

    public static int getKeyState() {
        return keyState;
    }

    public static boolean isKeyDown(int mask) {
        // This is true only when every bit of mask is held: mask 5 needs both 1 and 4, and mask 0
        // is always true.
        if ((keyState & mask) == mask) {
            return true;
        }
        return false;
    }

    private static int mapKey(int keyCode) {
        // Codes are compared by absolute value, so a code and its negation match the same slot.
        // The checks run in order and the first match wins, so slots 16 and 17 take priority over
        // any movement key with the same code.
        if (Math.abs(keyCode) == Math.abs(keyCodes[16])) {
            return 64;
        }
        if (Math.abs(keyCode) == Math.abs(keyCodes[17])) {
            return 128;
        }
        // With numpad movement on, each direction also accepts its numpad slot and the fixed digit
        // code. Diagonals return two direction bits together: 5 = 1|4, 9 = 1|8, 6 = 2|4 and 10 =
        // 2|8.
        if (numpadMovement) {
            if ((Math.abs(keyCode) == Math.abs(keyCodes[5])) || (Math.abs(keyCode) == Math.abs(keyCodes[10]))
                    || (keyCode == 53)) {
                return 16;
            }
            if ((Math.abs(keyCode) == Math.abs(keyCodes[3])) || (Math.abs(keyCode) == Math.abs(keyCodes[7]))
                    || (keyCode == 50)) {
                return 1;
            }
            if ((Math.abs(keyCode) == Math.abs(keyCodes[4])) || (Math.abs(keyCode) == Math.abs(keyCodes[13]))
                    || (keyCode == 56)) {
                return 2;
            }
            if ((Math.abs(keyCode) == Math.abs(keyCodes[1])) || (Math.abs(keyCode) == Math.abs(keyCodes[9]))
                    || (keyCode == 52)) {
                return 4;
            }
            if ((Math.abs(keyCode) == Math.abs(keyCodes[2])) || (Math.abs(keyCode) == Math.abs(keyCodes[11]))
                    || (keyCode == 54)) {
                return 8;
            }
            if (diagonalMovement) {
                if ((Math.abs(keyCode) == Math.abs(keyCodes[6])) || (keyCode == 49)) {
                    return 5;
                }
                if ((Math.abs(keyCode) == Math.abs(keyCodes[8])) || (keyCode == 51)) {
                    return 9;
                }
                if ((Math.abs(keyCode) == Math.abs(keyCodes[12])) || (keyCode == 55)) {
                    return 6;
                }
                if ((Math.abs(keyCode) == Math.abs(keyCodes[14])) || (keyCode == 57)) {
                    return 10;
                }
            }
        } else {
            // With numpad movement off, only slots 1 to 5 move.
            if (Math.abs(keyCode) == Math.abs(keyCodes[5])) {
                return 16;
            }
            if (Math.abs(keyCode) == Math.abs(keyCodes[3])) {
                return 1;
            }
            if (Math.abs(keyCode) == Math.abs(keyCodes[4])) {
                return 2;
            }
            if (Math.abs(keyCode) == Math.abs(keyCodes[1])) {
                return 4;
            }
            if (Math.abs(keyCode) == Math.abs(keyCodes[2])) {
                return 8;
            }
        }
        // These slots also accept their fixed codes in either mode. An unmatched key maps to 0,
        // which leaves keyState unchanged.
        if ((Math.abs(keyCode) == Math.abs(keyCodes[19])) || (keyCode == 42)) {
            return 2048;
        }
        if ((Math.abs(keyCode) == Math.abs(keyCodes[15])) || (keyCode == 48)) {
            return 4096;
        }
        if ((Math.abs(keyCode) == Math.abs(keyCodes[18])) || (keyCode == 35)) {
            return 1024;
        }
        if (Math.abs(keyCode) == Math.abs(keyCodes[21])) {
            return 256;
        }
        if (Math.abs(keyCode) == Math.abs(keyCodes[20])) {
            return 512;
        }

        return 0;
    }

    public static int getMappedKey(int index) {
        return keyCodes[index];
    }

    public final void keyPressed(int keyCode) {
        lastKey = keyCode;
        // Each press ORs its bits into keyState, so several keys can be held at once.
        pressedMask = mapKey(lastKey);
        keyState |= pressedMask;
        keyChanged = true;
        if (resumeSoundPending) {
            resumeSoundPending = false;
            Sound.resume();
        }
    }

    public final void keyReleased(int keyCode) {
        releasedMask = mapKey(keyCode);
        // XOR with all ones is a bitwise NOT, so only the released bits are cleared: releasing a
        // key mapped to 1 from state 5 leaves 4. Releasing a diagonal clears both of its direction
        // bits.
        keyState &= (releasedMask ^ 0xFFFFFFFF);
        keyChanged = true;
    }

    public static void resetKeys() {
        // This clears all held keys and flags a change, so no stale input survives a hide or show.
        lastKey = keyCodes[0];
        releasedMask = 0;
        pressedMask = 0;
        keyState = 0;
        keyChanged = true;
    }

    public static int getLastKey() {
        return lastKey;
    }

    public static boolean isKeyChanged() {
        return keyChanged;
    }

    public static int getVolume(int channel) {
        return Sound.getVolume(channel);
    }

    public static void setVolume(int value, int channel) {
        Sound.setVolume(value, channel);
    }

    public static void playSound(int id, boolean loop) {
        Sound.play(id, loop);
    }

    public static void stopSound() {
        Sound.reset(true, true);
    }

    public static void vibrate() {
        if (vibrateOn) {
            try {
                // The device vibrates for 300 ms when enabled, and any failure is ignored.
                display.vibrate(300);
            } catch (Exception ex) {
            }
        }
    }

    public static void setVibrate(boolean vibrate) {
        vibrateOn = vibrate;
    }

    public static boolean isVibrateOn() {
        return vibrateOn;
    }

    public static void saveRecord(String recordName, ByteArrayOutputStream data) {
        recordStore = null;
        try {
            // The store name is the app name plus recordName. When the store has records, the one
            // whose ID is one below the next ID is deleted before the new bytes are added, so the
            // store normally keeps a single record.
            recordStore = RecordStore.openRecordStore(getAppName().concat(recordName), true);

            if (recordStore.getNumRecords() > 0) {
                recordStore.deleteRecord(recordStore.getNextRecordID() - 1);
            }

            byte[] bytes = data.toByteArray();
            recordStore.addRecord(bytes, 0, bytes.length);
            recordStore.closeRecordStore();
        } catch (Exception ex) {
            // The store is closed on every path; the extra close in finally ignores its own error.
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch (Exception closeError) {
                }
            }
        } finally {
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch (Exception closeError) {
                }
            }
        }
    }

    public static DataInputStream loadRecord(String recordName) {
        try {
            // This returns a stream over the record whose ID is one below the next ID and leaves
            // the store open in the static field for closeRecordStore to release. An empty store
            // is closed and gives null, as does any exception.
            recordStore = RecordStore.openRecordStore(getAppName().concat(recordName), true);
            if ((recordStore != null) && (recordStore.getNumRecords() > 0)) {
                byte[] bytes = recordStore.getRecord(recordStore.getNextRecordID() - 1);
                ByteArrayInputStream byteStream = new ByteArrayInputStream(bytes);
                return new DataInputStream(byteStream);
            }

            recordStore.closeRecordStore();
            return null;
        } catch (Exception ex) {
        }
        return null;
    }

    public static void closeRecordStore() {
        try {
            if (recordStore != null) {
                // Clearing the field makes a second call do nothing.
                recordStore.closeRecordStore();
                recordStore = null;
            }
        } catch (Exception ex) {
        }
    }

    public static void deleteRecord(String recordName) {
        try {
            // The whole store for this name is removed; a missing store or any other failure is
            // ignored.
            RecordStore.deleteRecordStore(getAppName().concat(recordName));
        } catch (Exception ex) {
        }
    }

    public static int getScreenWidth() {
        return instance.getWidth();
    }

    public static int getScreenHeight() {
        return instance.getHeight();
    }

    public static String getAppName() {
        return midlet.getAppProperty("MIDlet-Name");
    }

    public static String getAppVersion() {
        return midlet.getAppProperty("MIDlet-Version");
    }

    public static String getAppVendor() {
        return midlet.getAppProperty("MIDlet-Vendor");
    }

    public static String getSaveKey() {
        return "sam_zv10";
    }

    static boolean isRestartPending() {
        return restartPending;
    }

    static boolean clearRestartPending(boolean ignored) {
        // This assigns false and returns it; the argument is not used.
        return restartPending = false;
    }

    static boolean isGraphicsReady() {
        return graphicsReady;
    }

    static boolean isStopRequested() {
        return stopRequested;
    }

    static boolean clearStopRequest(boolean ignored) {
        return stopRequested = false;
    }

    static boolean clearKeyChanged(boolean ignored) {
        return keyChanged = false;
    }

    static boolean isInitialized() {
        return initialized;
    }

    static boolean isDebug() {
        return false;
    }

    // releases the two soft key bits (64 and 128)
    static int clearSoftKeys(int ignored) {
        return keyState &= ~0xc0;
    }

    static {
        // Class-load defaults: numpad and diagonal movement stay off until startGame turns them
        // on, and vibration starts enabled.
        scene = null;
        running = false;
        suspended = false;
        restartPending = false;
        hidden = false;
        stopRequested = false;
        firstShow = true;
        resumeSoundPending = false;
        lastTime = 0L;
        frameCount = 0;
        initialized = false;
        graphicsReady = false;
        altKeys = false;
        numpadMovement = false;
        diagonalMovement = false;
        reserved = false;
        message = null;
        recordStore = null;
        keyState = 0;
        lastKey = 0;
        pressedMask = 0;
        releasedMask = 0;
        keyChanged = true;
        vibrateOn = true;
    }
}
