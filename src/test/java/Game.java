import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts MermaidMidlet once per test JVM in MicroEmulator headless, and reaches the game's fields and
 * methods by reflection: its classes live in MicroEmulator's MIDlet class loader.
 */
final class Game {

    static final int MENU = 104, SELECT_CHARACTER = 38, LOAD_GAME = 111, PLAY_GAME = 105,
            PAUSE = 106, STAGE_CLEAR = 107, NEXT_LEVEL = 55, GET_PUZZLE = 56,
            TIME_UP = 44, HIT = 45, GAME_OVER = 110, HELP = 102, RANK = 88,
            PUZZLE = 57, SETTINGS = 89, EXIT = 1;
    static final int UP = -1, DOWN = -2, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, FIVE = 53;

    private static Class<?> midletClass;
    private static Class<?> gameClass;
    private static Object game;

    static synchronized void start() {
        if (game != null) {
            return;
        }
        Headless.main(new String[] { "--appclasspath", "target/classes", "MermaidMidlet" });
        waitUntil(() -> MIDletBridge.getCurrentMIDlet() != null);
        try {
            midletClass = MIDletBridge.getCurrentMIDlet().getClass();
            gameClass = midletClass.getClassLoader().loadClass("MermaidGame");
            waitUntil(() -> midletStatic("game") != null);
            game = midletStatic("game");
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static Object staticField(Class<?> c, String name) {
        try {
            return c.getField(name).get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static Object midletStatic(String name) {
        return staticField(midletClass, name);
    }

    static Object create(String className) {
        try {
            return gameClass.getClassLoader().loadClass(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Calls a public method of an object of the MIDlet's classes. */
    static Object invoke(Object target, String name, Object... args) {
        return run(target.getClass().getMethods(), target, name, args);
    }

    /** Reads one record of a record store through the game's RecordStoreHelper; null when none. */
    static String record(String store, int id) {
        Object helper = create("RecordStoreHelper");
        invoke(helper, "openStore", store);
        String value = (String) invoke(helper, "readRecord", id);
        invoke(helper, "closeStore");
        return value;
    }

    private static Field field(String name) throws NoSuchFieldException {
        Field f = gameClass.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get(String name) {
        try {
            return field(name).get(game);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static int num(String name) {
        return ((Number) get(name)).intValue();
    }

    static boolean flag(String name) {
        return (Boolean) get(name);
    }

    static int at(String name, int index) {
        return ((Number) Array.get(get(name), index)).intValue();
    }

    static void set(String name, Object value) {
        try {
            field(name).set(game, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static Object call(String name, Object... args) {
        return run(gameClass.getDeclaredMethods(), game, name, args);
    }

    private static Object run(Method[] methods, Object target, String name, Object... args) {
        for (Method m : methods) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                try {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("no method " + name);
    }

    static int screen() {
        return num("screenState");
    }

    /** Presses and releases a key as the emulator's button does. */
    static void key(int code) {
        call("keyPressed", code);
        call("keyReleased", code);
    }

    /** Moves the cursor of a menu with the down key until it stands on item. */
    static void cursorTo(int item) {
        while (num("menuCursor") != item) {
            key(DOWN);
        }
    }

    /** Opens the pause menu from play with a soft key; a rhythm bar that takes the key is let go first. */
    static void pauseWith(int softKey) {
        while (screen() != PAUSE) {
            key(softKey);
        }
    }

    /** Picks a character on character select and waits for play to start. */
    static void pick(int character) {
        waitForScreen(SELECT_CHARACTER);
        waitUntil(() -> !flag("inputLocked"));
        cursorTo(character);
        key(FIVE);
        waitForScreen(PLAY_GAME);
        waitUntil(() -> num("elapsedFrames") > 0);
    }

    /**
     * Jumps when the lane marker stands at height, early enough in that lane that it does not move on
     * before the key; a rhythm bar that shows up instead of the jump is let go and the jump tried again.
     */
    static void jumpAt(int height) {
        do {
            waitUntil(() -> !flag("inputLocked") && !flag("jumping") && num("lane") == height
                    && num("animFrame") % 6 < 3);
            key(FIVE);
        } while (!flag("jumping"));
        waitUntil(() -> !flag("jumping"));
    }

    /** A height at which the cell is passed without firing. */
    static int passingHeight(int cell) {
        int tens = cell % 100 / 10, units = cell % 10;
        if (units >= 5 && units <= 7) {
            return units - 5;
        }
        if (units >= 8) {
            return tens > 3 ? tens - 4 : tens == 3 ? 2 : 3;
        }
        return 3;
    }

    /** Plays the stage to its end, passing every cell ahead. */
    static void playToClear() {
        while (num("recordIndex") < num("maxLevelIndex")) {
            int index = num("recordIndex") - (flag("facingRight") ? 0 : 2);
            jumpAt(passingHeight(at("recordData", index)));
        }
        waitForScreen(STAGE_CLEAR);
    }

    static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting on screen " + screen());
            }
            Thread.yield();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until the game is on the screen and has painted a frame. */
    static void waitForScreen(int state) {
        waitUntil(() -> screen() == state && flag("drawn"));
    }
}
