import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet P11 in MicroEmulator's headless host, with the game's classes
 * in the host's MIDlet class loader, and reaches into them by reflection.
 */
final class Host {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    interface Check {
        boolean ok() throws Exception;
    }

    final MIDlet midlet;
    final ClassLoader loader;
    private final Thread game;
    private static final Set<Thread> old = new HashSet<Thread>();

    private Host(MIDlet midlet) throws Exception {
        this.midlet = midlet;
        this.loader = midlet.getClass().getClassLoader();
        Thread found = null;
        for (long end = System.currentTimeMillis() + 10000; found == null; Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the game thread did not start");
            }
            for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
                if (stack(e.getValue()).contains(" GameScreen.run ") && !old.contains(e.getKey())) {
                    found = e.getKey();
                }
            }
        }
        this.game = found;
    }

    private static Host current = null;

    /** Starts the game in a new host, with an empty record store, and stops the one before. */
    static Host launch() throws Exception {
        if (current != null) {
            current.stop();
        }
        Headless.main(new String[] {"--appclasspath", "target/classes", "P11"});
        current = new Host(MIDletBridge.getCurrentMIDlet());
        return current;
    }

    /** Starts the game again on the same host, which keeps its record stores. */
    Host relaunch() throws Exception {
        stop();
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        current = new Host(MIDletBridge.getCurrentMIDlet());
        return current;
    }

    @SuppressWarnings("deprecation")
    void stop() {
        old.add(game);
        game.stop();
        game.resume();
    }

    /** Suspends the game thread while it waits out a frame, so that it holds no lock. */
    @SuppressWarnings("deprecation")
    void park() throws Exception {
        game.suspend();
        while (!stack(game.getStackTrace()).startsWith(" java.lang.Thread.yield GameCanvas.sleep ")) {
            game.resume();
            Thread.sleep(3);
            game.suspend();
        }
    }

    private static String stack(StackTraceElement[] trace) {
        StringBuilder sb = new StringBuilder(" ");
        for (StackTraceElement s : trace) {
            sb.append(s.getClassName()).append('.').append(s.getMethodName()).append(' ');
        }
        return sb.toString();
    }

    static String stackOf(Thread thread) {
        return stack(thread.getStackTrace());
    }

    /** True while the game thread runs inside the given method, such as "GameScreen.startLevel". */
    boolean in(String method) {
        return stack(game.getStackTrace()).contains(" " + method + " ");
    }

    void until(Check check) throws Exception {
        for (long end = System.currentTimeMillis() + 30000; !check.ok(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out in" + stack(game.getStackTrace()));
            }
        }
    }

    void waitFor(String method) throws Exception {
        until(() -> in(method));
    }

    /** Answers the music question and waits for the main menu. */
    void toMenu(boolean music) throws Exception {
        waitFor("GameCanvas.drawTextBox");
        press(music ? LEFT_SOFT : RIGHT_SOFT);
        waitFor("DialogScreen.runList");
    }

    /** From the main menu, chooses the item that many places down. */
    void choose(int item) throws Exception {
        for (int i = 0; i < item; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** Continue, level 1, and waits until the level is in play. */
    void play() throws Exception {
        choose(1);
        waitFor("GameScreen.startLevel");
        press(LEFT_SOFT);
        untilPlaying();
    }

    /** Waits for a level's board to slide in and for its play to begin. */
    void untilPlaying() throws Exception {
        waitFor("GameScreen.slideInBoard");
        until(() -> !in("GameScreen.slideInBoard") && num("GameScreen", "elapsedTicks") > 0);
    }

    int[] player() throws Exception {
        return (int[]) get("GameScreen", "playerPos");
    }

    /** Strikes once and waits until the strike has landed. */
    void strike() throws Exception {
        down(FIRE);
        until(() -> num("GameScreen", "playerState") == 6);
        up(FIRE);
        until(() -> num("GameScreen", "playerState") != 6);
    }

    /** Holds a direction key until the player stands in that column or row. */
    void walk(int key, int index, int cell) throws Exception {
        int[] p = player();
        down(key);
        until(() -> p[index] == cell);
        up(key);
    }

    Object tileMap() throws Exception {
        return get("GameScreen", "tileMap");
    }

    int tile(int x, int y) throws Exception {
        return ((Number) call(tileMap(), "tileAt", x, y)).intValue();
    }

    void setTile(int x, int y, int id) throws Exception {
        call(tileMap(), "setTile", x, y, (byte) id);
    }

    boolean alive() {
        return game.isAlive();
    }

    Class<?> type(String name) throws Exception {
        return loader.loadClass(name);
    }

    private Field field(String cls, String name) throws Exception {
        Field f = type(cls).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    Object get(String cls, String name) throws Exception {
        return field(cls, name).get(null);
    }

    int num(String cls, String name) throws Exception {
        return ((Number) get(cls, name)).intValue();
    }

    void set(String cls, String name, Object value) throws Exception {
        field(cls, name).set(null, value);
    }

    Object call(Object target, String name, Object... args) throws Exception {
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        for (Method m : c.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(target instanceof Class ? null : target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * A GameScreen with level 1 loaded, on a host whose own game thread is parked at the menu, for
     * calling the game's rules directly.
     */
    static Object rules() throws Exception {
        Host h = launch();
        h.toMenu(false);
        h.park();
        Object game = h.type("GameScreen").getConstructor(Display.class).newInstance(Display.getDisplay(h.midlet));
        // Making the canvas current again hides it in this host, a little later, and nothing shows
        // it again.
        h.until(() -> (Boolean) h.get("GameCanvas", "hidden"));
        h.set("GameCanvas", "hidden", false);
        h.call(game, "createSprites", 0);
        h.call(game, "loadLevel", 0);
        return game;
    }

    static Host current() {
        return current;
    }

    /** Runs a call of the game's that waits for keys in a thread of its own. */
    static Thread background(Check call) {
        Thread t = new Thread(() -> {
            try {
                call.ok();
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        });
        t.start();
        return t;
    }

    void down(int keyCode) throws Exception {
        call(get("GameScreen", "canvas"), "keyPressed", keyCode);
    }

    void up(int keyCode) throws Exception {
        call(get("GameScreen", "canvas"), "keyReleased", keyCode);
    }

    /** Presses a key, holds it until the game's key update has seen it, and lets it go. */
    void press(int keyCode) throws Exception {
        int mask = (Integer) call(type("GameCanvas"), "keyCodeToMask", keyCode);
        down(keyCode);
        until(() -> (num("GameCanvas", "keysPreviousHeld") & mask) != 0);
        up(keyCode);
        Thread.sleep(100);
    }

    /** Turns each page of text with the left soft key until the game reaches the given method. */
    int turnPages(String next) throws Exception {
        int pages = 0;
        while (!in(next)) {
            if (in("java.lang.Thread.sleep DialogScreen.typeText")) {
                press(LEFT_SOFT);
                pages++;
            } else {
                Thread.sleep(20);
            }
        }
        return pages;
    }
}
