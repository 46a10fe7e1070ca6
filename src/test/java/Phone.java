import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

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
        if (phone == null) {
            phone = new Phone();
            phone.stores.init(phone);
            MIDletBridge.setMicroEmulator(phone);
            final J2SEInputMethod input = new J2SEInputMethod();
            final J2SEFontManager fonts = new J2SEFontManager();
            final J2SEDeviceDisplay[] display = new J2SEDeviceDisplay[1];
            // The screen the device paints to: nobody looks at it, so repaints go nowhere.
            final DisplayComponent screen = new DisplayComponent() {
                public void addDisplayRepaintListener(DisplayRepaintListener l) { }
                public void removeDisplayRepaintListener(DisplayRepaintListener l) { }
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
        phone.stores.deleteStores();
        properties.clear();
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
    public boolean platformRequest(String url) { requests.addElement(url); return false; }
}
