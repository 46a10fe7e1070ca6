import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.device.MutableImage;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Test support: MicroEmulator's device, headless, as the phone the game runs on. Record stores
 * live in memory; JAD properties, platform requests and the MIDlet's end are kept for the tests.
 */
public final class Phone implements MicroEmulator {
    public static final Hashtable properties = new Hashtable();
    public static final Vector requests = new Vector();
    public static boolean destroyed;
    private static Phone phone;
    private final RecordStoreManager stores = new MemoryRecordStoreManager();

    /** Boots the device once; later calls only clear the record stores and the logs. */
    public static synchronized void start() {
        // The bridge, device and fonts are global, so they are set up once.
        if (phone == null) {
            phone = new Phone();
            phone.stores.init(phone);
            MIDletBridge.setMicroEmulator(phone);
            final J2SEInputMethod input = new J2SEInputMethod();
            final J2SEFontManager fonts = new J2SEFontManager();
            // Held in an array because the context hands out the display, which is made from that
            // context afterwards.
            final J2SEDeviceDisplay[] display = new J2SEDeviceDisplay[1];
            // The screen the device paints to: nobody looks at it, so repaints go nowhere.
            final DisplayComponent screen = new DisplayComponent() {
                public void addDisplayRepaintListener(DisplayRepaintListener l) { }
                public void removeDisplayRepaintListener(DisplayRepaintListener l) { }
                // No image backs this screen.
                public MutableImage getDisplayImage() { return null; }
                public void repaintRequest(int x, int y, int w, int h) { }
            };
            EmulatorContext context = new EmulatorContext() {
                public DisplayComponent getDisplayComponent() { return screen; }
                public InputMethod getDeviceInputMethod() { return input; }
                public DeviceDisplay getDeviceDisplay() { return display[0]; }
                public FontManager getDeviceFontManager() { return fonts; }
                public InputStream getResourceAsStream(String name) { return Phone.class.getResourceAsStream(name); }
                public boolean platformRequest(String url) { return phone.platformRequest(url); }
            };
            display[0] = new J2SEDeviceDisplay(context);
            J2SEDevice device = new J2SEDevice();
            DeviceFactory.setDevice(device);
            device.init(context);
        }
        // Every start clears saved data and the logs, so each test class begins alike.
        phone.stores.deleteStores();
        properties.clear();
        // ShellMenuTest reads MIDlet-Version back in the about text.
        properties.put("MIDlet-Name", "Squad");
        properties.put("MIDlet-Vendor", "Squad Developers");
        properties.put("MIDlet-Version", "1.0.0");
        requests.removeAllElements();
        destroyed = false;
    }

    public RecordStoreManager getRecordStoreManager() { return stores; }
    public Launcher getLauncher() { return null; }
    public String getAppProperty(String key) { return (String) properties.get(key); }
    public InputStream getResourceAsStream(String name) { return Phone.class.getResourceAsStream(name); }
    public void notifyDestroyed(MIDletContext context) { destroyed = true; }
    public void destroyMIDletContext(MIDletContext context) { }
    public int checkPermission(String permission) { return 1; }
    /**
     * Every request is logged; false tells the MIDlet it need not exit before the request is
     * handled.
     */
    public boolean platformRequest(String url) { requests.addElement(url); return false; }

    /**
     * Starts the game as GameMidlet does, without making its canvas current, and plays its loading
     * until the first menu screen (GameCore state 3), with a fixed random seed. The game thread then idles: it steps only
     * while suspended is set, so the tests step the frames themselves.
     */
    public static GameCore startGame() throws Exception {
        new GameScreen(new GameMidlet()).startGame(Display.getDisplay(GameScreen.getMidlet()));
        // The game thread makes scene; the tests wait for it.
        while (GameScreen.scene == null)
            Thread.sleep(5);
        Thread.sleep(100);
        // Clearing suspended leaves the game thread idle, so from here only the tests step frames.
        GameScreen.suspended = false;
        Thread.sleep(700);
        // At most 1000 frames of 50 ms, 50 s of game time, to reach the menu.
        for (int i = 0; i < 1000 && GameCore.getState() != 3; i++)
            GameScreen.scene.update(50);
        // The game seeds its random numbers with the clock: a fixed seed makes each run the same.
        GameUtil.setSeed(1);
        return GameScreen.scene;
    }

    /** Frames of 50 ms for ms milliseconds with keys held in GameScreen's key state, then none. */
    public static void frames(int keys, int ms) throws Exception {
        for (int t = 0; t < ms; t += 50) {
            set(GameScreen.class, "keyState", new Integer(keys));
            GameScreen.scene.update(50);
        }
        set(GameScreen.class, "keyState", new Integer(0));
    }

    /** One key press: a frame with the keys held, then one without. */
    public static void press(int keys) throws Exception {
        frames(keys, 50);
        frames(0, 50);
    }

    /**
     * A MIDlet of a class loader of its own, for the loaders that read through
     * midlet.getClass().getResourceAsStream: the named resource is the given bytes, the others are
     * the game's, and a read call hands out at most most bytes.
     */
    public static MIDlet midlet(final String name, final byte[] bytes, final int most) throws Exception {
        // Served is defined by this loader, so its getClass().getResourceAsStream goes through the
        // override below; loaded by the parent, it would not.
        ClassLoader loader = new ClassLoader(Phone.class.getClassLoader()) {
            protected Class loadClass(String n, boolean resolve) throws ClassNotFoundException {
                if (!n.equals(Served.class.getName()))
                    return super.loadClass(n, resolve);
                ByteArrayOutputStream code = new ByteArrayOutputStream();
                try {
                    InputStream in = getParent().getResourceAsStream(n + ".class");
                    for (int c = in.read(); c >= 0; c = in.read())
                        code.write(c);
                    return defineClass(n, code.toByteArray(), 0, code.size());
                } catch (IOException e) {
                    throw new ClassNotFoundException(n, e);
                }
            }

            public InputStream getResourceAsStream(String n) {
                // Every stream is wrapped, so the game's resources also come at most most bytes a
                // read.
                return new FilterInputStream(n.equals(name) ? new ByteArrayInputStream(bytes)
                        : super.getResourceAsStream(n)) {
                    public int read(byte[] b, int off, int len) throws IOException {
                        // Only this read is capped; single-byte reads pass straight through.
                        return super.read(b, off, Math.min(len, most));
                    }
                };
            }
        };
        final Class served = loader.loadClass(Served.class.getName());
        final MIDlet[] made = new MIDlet[1];
        // made on a thread of its own, so that it does not take the game's place in this thread's
        // MIDlet context
        Thread thread = new Thread() {
            public void run() {
                try {
                    made[0] = (MIDlet) served.newInstance();
                } catch (Exception e) {
                }
            }
        };
        thread.start();
        thread.join();
        return made[0];
    }

    public static class Served extends MIDlet {
        protected void startApp() { }
        protected void pauseApp() { }
        protected void destroyApp(boolean unconditional) { }
    }

    /** A field of the object, or a static field when the object is a Class. */
    public static Object get(Object target, String name) throws Exception {
        return field(target, name).get(target instanceof Class ? null : target);
    }

    public static void set(Object target, String name, Object value) throws Exception {
        field(target, name).set(target instanceof Class ? null : target, value);
    }

    private static Field field(Object target, String name) throws Exception {
        // getDeclaredField sees only one class's own fields, so the superclasses are searched up
        // to Object.
        for (Class c = target instanceof Class ? (Class) target : target.getClass(); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null)
                    throw e;
            }
        }
    }
}
