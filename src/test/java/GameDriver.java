import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

/**
 * Runs the game as a player does: the MIDlet GloftFGT3 started by MicroEmulator's headless host
 * (with an in-memory record store), driven through the emulator's key events. Each test class
 * runs in a JVM of its own (see the surefire settings), so each starts the game afresh.
 * Keys and waits go by the game's own frames (the canvas's frameCounter), not by the clock: on a
 * busy machine the frames come slowly, and a wait gives the game WAIT ms before it gives up.
 */
final class GameDriver {
    /** How long a wait gives the game, in ms. */
    static final long WAIT = 30000;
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
            // The last run's game loop ends by destroying its MIDlet once more: the new run waits for it.
            expect("the last run has ended", false, () -> running());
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
        reach(54);
    }

    /** Whether a game loop (GameCanvas.run) is running. */
    private static boolean running() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement e : stack) {
                if (e.getClassName().equals("GameCanvas") && e.getMethodName().equals("run")) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Starts the game and goes through the splash, the sound prompt (yes) and the title to the main menu. */
    static void toMainMenu() throws Exception {
        start();
        // The splash stays at least 12 s; the test does not wait for it.
        set("splashTime", Long.valueOf(0));
        reach(55);
        press(FIRE);
        reach(17);
        press(FIRE);
        reach(18);
    }

    static int screen() throws Exception {
        return ((Integer) get("activeScreen")).intValue();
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

    /** The canvas's frame count: paint adds one as each frame starts (screens 7 and 71 set it back to 0). */
    private static int frame() throws Exception {
        return ((Integer) get("frameCounter")).intValue();
    }

    /** Waits until the game has started n more frames; returns at once when the game has ended. */
    static void frames(int n) throws Exception {
        long end = System.currentTimeMillis() + WAIT;
        for (int last = frame(), now; n > 0 && screen() >= 0; last = now) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the game ran no frame for " + WAIT + " ms");
            }
            Thread.sleep(2);
            now = frame();
            n -= now >= last ? now - last : 1;
        }
    }

    /** Presses a key for one frame that reads it, then releases it. */
    static void press(int keyCode) throws Exception {
        hold(keyCode, 1);
    }

    /**
     * Holds a key down for n frames that read it, then releases it. Key events go, as the
     * emulator's keypad sends them, to its event queue, whose thread also paints the frames: an
     * event sent while frame f runs is handled before frame f + 2 starts, the frame that ends next
     * takes it into the key state, and the frame after acts on it. So the key is read by n to
     * n + 2 frames, and both events have been acted on when this returns.
     */
    static void hold(int keyCode, int n) throws Exception {
        key(true, keyCode);
        frames(n + 1);
        key(false, keyCode);
        frames(3);
    }

    private static void key(boolean down, int keyCode) throws Exception {
        Object midlet = field("GloftFGT3", "instance").get(null);
        org.microemu.MIDletContext context = org.microemu.MIDletBridge.getMIDletContext((javax.microedition.midlet.MIDlet) midlet);
        org.microemu.MIDletAccess access = context == null ? null : context.getMIDletAccess();
        org.microemu.DisplayAccess display = access == null ? null : access.getDisplayAccess();
        if (display == null) {
            return; // the MIDlet has ended
        }
        if (down) {
            display.keyPressed(keyCode);
        } else {
            display.keyReleased(keyCode);
        }
    }

    /**
     * Waits (at most WAIT ms) until the game shows screen id, and for the frame that switched to
     * it to end; returns whether it does.
     */
    static boolean waitScreen(int id) throws Exception {
        long end = System.currentTimeMillis() + WAIT;
        while (screen() != id && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        frames(1);
        return screen() == id;
    }

    private static void reach(int id) throws Exception {
        if (!waitScreen(id)) {
            throw new AssertionError("screen " + id + " not reached; the game shows " + screen());
        }
    }

    /** Waits (at most WAIT ms) until what gives expected, then asserts that it does. */
    static void expect(String message, Object expected, Callable<Object> what) throws Exception {
        long end = System.currentTimeMillis() + WAIT;
        Object value;
        while (!expected.equals(value = what.call()) && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        org.junit.Assert.assertEquals(message, expected, value);
    }

    /** Emulator options that start() puts first, e.g. {"--propertiesjad", path of a jad} for MIDlet properties. */
    static String[] options = {};

    /** Goes from the main menu into a quick race and skips the countdown's waits; returns at screen 108. */
    static void toQuickRace() throws Exception {
        toMainMenu();
        press(FIRE);
        reach(43);
        press(FIRE);
        long end = System.currentTimeMillis() + WAIT;
        while (screen() != 108 && System.currentTimeMillis() < end) {
            set("phaseTimer", Integer.valueOf(8000));
            Thread.sleep(10);
        }
        reach(108);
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
        reach(75);
    }

    /** Types the main-menu key sequence 3 1 3 7 9 * that turns the cheats on (or off). */
    static void typeCheats() throws Exception {
        int[] keys = {'3', '1', '3', '7', '9', '*'};
        for (int i = 0; i < keys.length; i++) {
            press(keys[i]);
        }
    }

    /**
     * Presses select until the game leaves screen id, for at most WAIT ms; returns whether it
     * left. (The tally takes one press to finish counting and one to leave.)
     */
    static boolean leave(int id) throws Exception {
        long end = System.currentTimeMillis() + WAIT;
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
        if (!waitScreen(111) || !leave(111)) {
            return false;
        }
        press('3');
        return leave(108) && waitScreen(37);
    }

    /** Starts the game, turns the cheats on and opens the career map (64); returns whether it opened. */
    static boolean toCareerMap() throws Exception {
        toMainMenu();
        typeCheats();
        press(RIGHT);
        press(FIRE);
        return waitScreen(64);
    }
}
