import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Starts the game's MIDlet in MicroEmulator without a window, the way its own host loads it, and
 * reaches into it by reflection: keys go through the canvas's key handlers, state is read from
 * the game's classes.
 */
final class GameRunner
{
    /**
     * Key codes passed straight to the canvas's keyPressed and keyReleased.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private final Common common;
    final ClassLoader loader;
    final Object midlet;

    private GameRunner(RecordStoreManager records) throws Exception
    {
        Headless headless = new Headless();
        // Headless keeps its Common in the private field "emulator", read here to configure the
        // run.
        Field emulator = Headless.class.getDeclaredField("emulator");
        emulator.setAccessible(true);
        common = (Common) emulator.get(headless);
        // In-memory record store, a 240x320 screen and classes from target/classes, where Packer
        // also writes the resources.
        common.initParams(new ArrayList<>(Arrays.asList("--rms", "memory", "--resizableDevice", "240", "320",
                "--appclasspath", "target/classes", "GameMIDlet")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        // restart hands over the old record store so saved data survives the new run.
        if (records != null)
            common.setRecordStoreManager(records);
        common.initMIDlet(true);
        midlet = MIDletBridge.getCurrentMIDlet();
        // Game classes belong to the MIDlet's loader; type resolves names through it, since the
        // test's own loader would give different classes.
        loader = midlet.getClass().getClassLoader();
    }

    static GameRunner start() throws Exception
    {
        return new GameRunner(null);
    }

    // Ends this run and starts the game again on the same record store.
    GameRunner restart() throws Exception
    {
        stop();
        return new GameRunner(common.getRecordStoreManager());
    }

    // Asks the game loop to quit and waits until its thread, which ends the MIDlet, is over.
    void stop() throws Exception
    {
        set("Game", "quitRequested", true);
        // Waits up to 10 seconds per thread, found by its loader or by the MIDlet's run method on
        // its stack.
        for (Thread thread : Thread.getAllStackTraces().keySet())
        {
            if (thread.getContextClassLoader() == loader || Arrays.toString(thread.getStackTrace()).contains("GameMIDlet$1.run"))
                thread.join(10000);
        }
    }

    Class<?> type(String name) throws Exception
    {
        return Class.forName(name, true, loader);
    }

    private static Field field(Class<?> type, String name) throws Exception
    {
        // Superclasses are searched too; the first field of that name, nearest class first, wins.
        for (Class<?> c = type; c != null; c = c.getSuperclass())
        {
            for (Field f : c.getDeclaredFields())
            {
                if (f.getName().equals(name))
                {
                    f.setAccessible(true);
                    return f;
                }
            }
        }
        throw new NoSuchFieldException(name);
    }

    // A static field of a game class.
    Object get(String type, String name) throws Exception
    {
        return field(type(type), name).get(null);
    }

    void set(String type, String name, Object value) throws Exception
    {
        field(type(type), name).set(null, value);
    }

    // A field of a game object.
    Object get(Object target, String name) throws Exception
    {
        return field(target.getClass(), name).get(target);
    }

    void set(Object target, String name, Object value) throws Exception
    {
        field(target.getClass(), name).set(target, value);
    }

    int getInt(String type, String name) throws Exception
    {
        return ((Number) get(type, name)).intValue();
    }

    int getInt(Object target, String name) throws Exception
    {
        return ((Number) get(target, name)).intValue();
    }

    private static Object invoke(Class<?> type, Object target, String name, Object... args) throws Exception
    {
        for (Class<?> c = type; c != null; c = c.getSuperclass())
        {
            for (Method m : c.getDeclaredMethods())
            {
                // Matched by name and argument count only, so overloads with the same count take
                // whichever comes first.
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length)
                {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    Object call(String type, String name, Object... args) throws Exception
    {
        return invoke(type(type), null, name, args);
    }

    Object call(Object target, String name, Object... args) throws Exception
    {
        return invoke(target.getClass(), target, name, args);
    }

    // The screen Game runs now, and its sub-state.
    Object screen() throws Exception
    {
        return get("Game", "currentScreen");
    }

    boolean on(String screen) throws Exception
    {
        Object current = screen();
        // A screen counts only once loading is over and no transition runs.
        return current != null && current.getClass().getName().equals(screen) && !(Boolean) get("Game", "loading")
                && getInt("Game", "transitionMode") == 0;
    }

    int state() throws Exception
    {
        return getInt("Game", "screenState");
    }

    int tick() throws Exception
    {
        return getInt("GameUtils", "tick");
    }

    void waitFrames(int frames) throws Exception
    {
        // Counts game frames; the deadline allows 5 seconds plus 200 ms a frame, so 10 frames may
        // take 7 seconds.
        int end = tick() + frames;
        long deadline = System.currentTimeMillis() + 5000 + frames * 200L;
        while (tick() < end)
        {
            if (System.currentTimeMillis() > deadline)
                throw new AssertionError("the game loop stopped");
            Thread.sleep(10);
        }
    }

    interface Check
    {
        boolean holds() throws Exception;
    }

    void waitUntil(String what, int seconds, Check check) throws Exception
    {
        long deadline = System.currentTimeMillis() + seconds * 1000L;
        while (!check.holds())
        {
            if (System.currentTimeMillis() > deadline)
                throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(10);
        }
    }

    void keyDown(int key) throws Exception
    {
        Object canvas = get("Game", "instance");
        // Calls the canvas handler on the test's thread.
        call(canvas, "keyPressed", key);
    }

    void keyUp(int key) throws Exception
    {
        Object canvas = get("Game", "instance");
        call(canvas, "keyReleased", key);
    }

    // A press that the game sees in one frame.
    void press(int key) throws Exception
    {
        keyDown(key);
        // Held for two frames so the loop sees it at least once wherever in a frame the press
        // lands.
        waitFrames(2);
        keyUp(key);
        waitFrames(1);
    }

    void hold(int key, int frames) throws Exception
    {
        keyDown(key);
        waitFrames(frames);
        keyUp(key);
        waitFrames(1);
    }

    // From the start to the main menu, with its items built.
    void toMainMenu() throws Exception
    {
        // State 0 is the title prompt, state 1 the main menu.
        waitUntil("the title prompt", 20, () -> on("MenuScreen") && state() == 0);
        press(FIRE);
        waitUntil("the main menu", 10, () -> state() == 1);
    }

    // The id of the menu item shown now.
    int menuItem() throws Exception
    {
        byte[][] items = (byte[][]) get("Game", "menuItems");
        return items[getInt("Game", "selRow")][getInt("Game", "selCol")];
    }

    void selectMenuItem(int id) throws Exception
    {
        // Gives up after 8 presses.
        for (int i = 0; i < 8 && menuItem() != id; i++)
            press(RIGHT);
        if (menuItem() != id)
            throw new AssertionError("no menu item " + id);
        press(FIRE);
    }

    // From the main menu through the intro to stage 0 in play.
    Object newGame() throws Exception
    {
        selectMenuItem(3);
        // State 16 is the intro, which the right soft key leaves.
        waitUntil("the intro", 20, () -> on("GameScreen") && state() == 16);
        press(SOFT_RIGHT);
        return inPlay();
    }

    Object inPlay() throws Exception
    {
        waitUntil("play", 20, () -> on("GameScreen") && state() == 1);
        return screen();
    }

    int stage() throws Exception
    {
        return getInt("GameScreen", "stage");
    }

    Object[] layer(int layer) throws Exception
    {
        return ((Object[][]) get("Board", "actors"))[layer];
    }

    // Walks the player into the stage exit at the end of the map and waits for the next stage.
    Object exitStage(Object game) throws Exception
    {
        int next = stage() + 1;
        // Starts from x 896 and walks right until the stage number changes.
        putPlayer(game, 896);
        keyDown(RIGHT);
        waitUntil("the next stage", 20, () -> stage() == next);
        keyUp(RIGHT);
        return inPlay();
    }

    // Moves the player of the game screen to x, and the view with it, as if it had walked there.
    void putPlayer(Object game, int x) throws Exception
    {
        Object player = get(game, "player");
        set(player, "posX", x);
        // Steps of 10000 make the view reach its goal in one call.
        call(get(game, "level"), "follow", x, getInt(player, "posY"), 10000, 10000);
    }
}
