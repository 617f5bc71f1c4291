package MelsaTia;

import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts CatMID in MicroEmulator's headless host and plays it through the canvas's own keys,
 * waiting on the game's own state.
 */
final class GameDriver {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIVE = 53, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static final int SCREEN_SETTINGS = 2, SCREEN_RANKING = 4, SCREEN_INTRO = 21, SCREEN_GAME = 22;
    static final int NEW_GAME = 0, SETTINGS = 1, HELP = 2, RANKING = 3, EXIT = 4;

    private GameDriver() {
    }

    /** Starts the MIDlet once a JVM and waits past the splash. */
    static DressUpCanvas start() {
        if (CatMID.game == null) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"--resizableDevice", "128", "128", "--rms", "memory",
                    "--appclassloader", "system", "MelsaTia.CatMID"});
            waitFor(() -> CatMID.game != null, 10000);
        }
        skipSplash();
        return CatMID.game;
    }

    /**
     * Ends the running MIDlet and starts it again in the same emulator, as its launcher does: the
     * record store stays, and the canvas is new as on a new start of the phone's VM.
     */
    static DressUpCanvas restart() {
        start();
        if (CatMID.instance != null) {
            CatMID.quit();
        }
        CatMID.game = null;
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        waitFor(() -> CatMID.game != null, 10000);
        return CatMID.game;
    }

    static void skipSplash() {
        if (screen() == 23) {
            key(FIVE);
        }
        waitFor(() -> screen() != 23, 10000);
    }

    static int screen() {
        return (Integer) get(CatMID.game, "screenId");
    }

    static ClothingShop shop() {
        return (ClothingShop) get(CatMID.game, "game");
    }

    /**
     * Presses and releases a key on the canvas. On the game screen it waits until the game has
     * taken the key and run one more frame, where actions deferred to a closed dialog happen.
     */
    static void key(int code) {
        DressUpCanvas game = CatMID.game;
        game.keyPressed(code);
        game.keyReleased(code);
        if (screen() == SCREEN_GAME) {
            waitFor(() -> shop().pendingKey == -1, 2000);
            sleep(200);
        }
    }

    static void keys(int code, int times) {
        for (int i = 0; i < times; i++) {
            key(code);
        }
    }

    /** Opens the pop-up menu where it is closed, selects the item and chooses it. */
    static void choose(int item) {
        // The intro screen reopens its menu by itself.
        if (screen() != SCREEN_INTRO && !(Boolean) get(CatMID.game, "menuOpen")) {
            key(LEFT_SOFT);
        }
        waitFor(() -> (Boolean) get(CatMID.game, "menuOpen"), 2000);
        while ((Integer) get(CatMID.game, "menuSelection") != item) {
            key(DOWN);
        }
        key(LEFT_SOFT);
    }

    /** 新游戏, closes the intro message and rolls the budget: the shop menu is open. */
    static ClothingShop newGame() {
        choose(NEW_GAME);
        waitFor(() -> screen() == SCREEN_GAME && (Integer) get(shop(), "scene") == 0 && shop().dialog.visible, 5000);
        key(FIVE);
        key(FIVE);
        waitFor(() -> (Integer) get(shop(), "scene") == 1 && slot() == 5, 15000);
        return shop();
    }

    static int slot() {
        return (Integer) get(shop(), "currentSlot");
    }

    /** From the shop menu, moves to a menu entry (0 to 4) and presses 5. */
    static void enter(int entry) {
        keys(LEFT, 4);
        keys(RIGHT, entry);
        key(FIVE);
    }

    /** Buys the category's item from the shop menu: shelf, pitch, 试穿, 买, and back to the menu. */
    static void buy(int category, int item) {
        enter(category);
        keys(RIGHT, item);
        keys(FIVE, 5);
        waitFor(() -> slot() == 5 && !shop().dialog.visible, 2000);
    }

    static Object get(Object target, String name) {
        try {
            Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void set(Object target, String name, Object value) {
        try {
            Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            field.set(target, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static Object call(Object target, String name, Class<?>[] types, Object... args) {
        try {
            Method method = target.getClass().getDeclaredMethod(name, types);
            method.setAccessible(true);
            return method.invoke(target, args);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The command with this label that the screen carries, as its soft key would hand it on. */
    static Command command(Displayable screen, String label) {
        try {
            Method method = Displayable.class.getDeclaredMethod("getCommands");
            method.setAccessible(true);
            for (Object command : (Vector<?>) method.invoke(screen)) {
                if (((Command) command).getLabel().equals(label)) {
                    return (Command) command;
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("no command " + label);
    }

    static Displayable current() {
        return CatMID.getDisplay().getCurrent();
    }

    static void waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out after " + millis + " ms");
            }
            sleep(20);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
