import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Runs the game as a player does: the MIDlet GloftFGT3 started by MicroEmulator's headless host
 * (with an in-memory record store), driven through the canvas's key callbacks. Each test class
 * runs in a JVM of its own (see the surefire settings), so each starts the game afresh.
 */
final class GameDriver {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private GameDriver() {
    }

    /** Loads the game's classes: the tests' own loader, or after a restart a new one. */
    private static ClassLoader game = GameDriver.class.getClassLoader();

    /**
     * Starts the MIDlet and waits for the boot splash (screen 54). Started again in the same JVM,
     * it runs in the same emulator, on the same record store, with the game's classes loaded anew
     * (their static fields fresh, as on a phone); get, set and the keys then reach the new run.
     */
    static void start() throws Exception {
        if (GloftFGT3.instance == null) {
            System.setProperty("java.awt.headless", "true");
            String[] args = {"--rms", "memory", "--appclassloader", "system", "GloftFGT3"};
            String[] all = new String[options.length + args.length];
            System.arraycopy(options, 0, all, 0, options.length);
            System.arraycopy(args, 0, all, options.length, args.length);
            org.microemu.app.Headless.main(all);
        } else {
            java.net.URL classes = GloftFGT3.class.getProtectionDomain().getCodeSource().getLocation();
            game = new java.net.URLClassLoader(new java.net.URL[] {classes}, GameDriver.class.getClassLoader()) {
                protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                    synchronized (getClassLoadingLock(name)) {
                        Class<?> c = findLoadedClass(name);
                        // The game's classes (default package) come from here, the rest from the parent.
                        return c != null ? c : name.indexOf('.') < 0 ? findClass(name) : super.loadClass(name, resolve);
                    }
                }
            };
            Method start = org.microemu.app.Common.class.getDeclaredMethod("startMidlet", Class.class, org.microemu.MIDletAccess.class);
            start.setAccessible(true);
            start.invoke(org.microemu.MIDletBridge.getMicroEmulator(), game.loadClass("GloftFGT3"), null);
        }
        waitScreen(54, 20000);
    }

    /** Starts the game and goes through the splash, the sound prompt (yes) and the title to the main menu. */
    static void toMainMenu() throws Exception {
        start();
        // The splash stays at least 12 s; the test does not wait for it.
        set("elapsedTime2", Long.valueOf(0));
        waitScreen(55, 20000);
        press(FIRE);
        waitScreen(17, 5000);
        press(FIRE);
        waitScreen(18, 5000);
    }

    static int screen() throws Exception {
        return ((Integer) get("ScreenMode")).intValue();
    }

    private static Field field(String type, String name) throws Exception {
        Field f = game.loadClass(type).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get(String name) throws Exception {
        return field("GameCanvas", name).get(null);
    }

    static void set(String name, Object value) throws Exception {
        field("GameCanvas", name).set(null, value);
    }

    /** Presses and releases a key, holding it over a few frames so the game sees it. */
    static void press(int keyCode) throws Exception {
        hold(keyCode, 200);
    }

    static void hold(int keyCode, long ms) throws Exception {
        key("keyPressed", keyCode);
        Thread.sleep(ms);
        key("keyReleased", keyCode);
        Thread.sleep(150);
    }

    private static void key(String method, int keyCode) throws Exception {
        Method m = game.loadClass("GameCanvas").getDeclaredMethod(method, new Class[]{int.class});
        m.setAccessible(true);
        m.invoke(field("GloftFGT3", "canvas").get(null), new Object[]{Integer.valueOf(keyCode)});
    }

    /** Waits until the game shows screen id; returns whether it did within ms. */
    static boolean waitScreen(int id, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (screen() != id) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
        return true;
    }

    /** Emulator options that start() puts first, e.g. {"--propertiesjad", path of a jad} for MIDlet properties. */
    static String[] options = {};

    /** Goes from the main menu into a quick race and skips the countdown's waits; returns at screen 108. */
    static void toQuickRace() throws Exception {
        toMainMenu();
        press(FIRE);
        waitScreen(43, 20000);
        press(FIRE);
        long end = System.currentTimeMillis() + 20000;
        while (!waitScreen(108, 50) && System.currentTimeMillis() < end) {
            set("phaseTimer", Integer.valueOf(8000));
        }
    }

    /** The player's car. */
    static Car player() throws Exception {
        return (Car) get("playerSprite");
    }

    /** Returns the game's saved record (record 1 of the record store "FGT3"). */
    static byte[] record() throws Exception {
        javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("FGT3", false);
        try {
            return store.getRecord(1);
        } finally {
            store.closeRecordStore();
        }
    }

    /** Reads a little-endian int of the saved record at offset. */
    static int recordInt(byte[] record, int offset) {
        return (record[offset] & 0xFF) | (record[offset + 1] & 0xFF) << 8 | (record[offset + 2] & 0xFF) << 16
                | record[offset + 3] << 24;
    }

    /** Goes from the main menu to the options (the fourth entry: right, down, select). */
    static void toOptions() throws Exception {
        press(RIGHT);
        press(DOWN);
        press(FIRE);
        waitScreen(75, 5000);
    }

    /** Types the main-menu key sequence 3 1 3 7 9 * that turns the cheats on (or off). */
    static void typeCheats() throws Exception {
        int[] keys = {'3', '1', '3', '7', '9', '*'};
        for (int i = 0; i < keys.length; i++) {
            press(keys[i]);
        }
    }

    /**
     * Presses select until the game leaves screen id, for at most 10 s; returns whether it left.
     * (The tally takes one press to finish counting and one to leave.)
     */
    static boolean leave(int id) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (screen() == id) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            press(FIRE);
        }
        return true;
    }

    /**
     * From a race being loaded: waits for the countdown, dismisses the career intro message, wins
     * with the in-race cheat key 3 (cheats on) and leaves the result overlay; returns whether the
     * tally (37) then shows.
     */
    static boolean winRace() throws Exception {
        if (!waitScreen(111, 20000) || !leave(111)) {
            return false;
        }
        press('3');
        return leave(108) && waitScreen(37, 20000);
    }

    /** Starts the game, turns the cheats on and opens the career map (64); returns whether it opened. */
    static boolean toCareerMap() throws Exception {
        toMainMenu();
        typeCheats();
        press(RIGHT);
        press(FIRE);
        return waitScreen(64, 3000);
    }
}
