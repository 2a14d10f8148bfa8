import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts MermaidMidlet once per test JVM in MicroEmulator headless, and reaches the game's fields and
 * methods by reflection: its classes live in MicroEmulator's MIDlet class loader.
 */
final class Game {

    static final int MENU = 104, NEWGAME = 103, SELECT_LEVEL = 38, LOAD_GAME = 111, PLAY_GAME = 105,
            PAUSE = 106, STAGE_OVER = 107, NEXT_LEVEL = 55, GET_PUZZLE = 56, SAVE_GAME = 59,
            GAME_WIN = 99, GO_STAGE = 44, LOAD_STAGE = 45, GAME_OVER = 110, HELP = 102, RANK = 88,
            PUZZLE = 57, VOLUME = 89, EXIT = 1;
    static final int UP = -1, DOWN = -2, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, FIVE = 53;

    private static Class<?> gameClass;
    private static Object game;

    static synchronized void start() {
        if (game != null) {
            return;
        }
        Headless.main(new String[] { "--appclasspath", "target/classes", "MermaidMidlet" });
        waitUntil(() -> MIDletBridge.getCurrentMIDlet() != null);
        try {
            MIDlet midlet = MIDletBridge.getCurrentMIDlet();
            gameClass = midlet.getClass().getClassLoader().loadClass("MermaidGame");
            waitUntil(() -> staticField(midlet.getClass(), "game") != null);
            game = staticField(midlet.getClass(), "game");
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

    static Class<?> midletClass(String name) throws ClassNotFoundException {
        return gameClass.getClassLoader().loadClass(name);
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
            Field f = field(name);
            if (f.getType() == byte.class) {
                value = ((Number) value).byteValue();
            }
            f.set(game, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static Object call(String name, Object... args) {
        for (Method m : gameClass.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                try {
                    m.setAccessible(true);
                    return m.invoke(game, args);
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

    static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.yield();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static void waitForScreen(int state) {
        waitUntil(() -> screen() == state);
    }
}
