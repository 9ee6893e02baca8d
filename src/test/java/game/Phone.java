package game;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.media.Player;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/**
 * Runs the built MIDlet in MicroEmulator's headless host, in its own MIDlet class loader, and
 * plays it as a phone's keys do. The game's classes are read through that loader.
 */
public class Phone {
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, SELECT = -5;
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, POUND = '#';
    /** One frame of the game loop, in milliseconds. */
    public static final int FRAME = 170;

    private final ClassLoader loader;

    private Phone() {
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
    }

    /** Starts the MIDlet and waits for its sound question. */
    public static Phone start() {
        Headless.main(new String[] {"--appclasspath", System.getProperty("game.jar"), "game.appMIDlet"});
        waitFor("the MIDlet starts", 20000, () -> MIDletBridge.getCurrentMIDlet() != null
                && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("game.appMIDlet"));
        Phone phone = new Phone();
        phone.waitUntil("the sound question", 20000, () -> phone.splashState() == 1);
        return phone;
    }

    /** Starts the MIDlet, answers the sound question and waits for the main menu. */
    public static Phone toMainMenu(int answer) {
        Phone phone = start();
        phone.press(answer);
        phone.waitUntil("the intro", 30000, () -> phone.state() == 6);
        phone.press(SELECT);
        phone.waitUntil("the main menu", 5000, () -> phone.state() == 7);
        return phone;
    }

    public Object get(String className, String field) {
        try {
            Field f = Class.forName("unnamed." + className, true, loader).getField(field);
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public Object get(Object object, String field) {
        try {
            return object.getClass().getField(field).get(object);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public int num(String className, String field) {
        return ((Number) get(className, field)).intValue();
    }

    public boolean flag(String className, String field) {
        return (Boolean) get(className, field);
    }

    /** Element i of a static array of the game. */
    public int at(String className, String field, int i) {
        Object v = Array.get(get(className, field), i);
        return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : ((Number) v).intValue();
    }

    /** The state on top of GameCanvas's stack. */
    public int state() {
        return at("GameCanvas", "stateHistory", 0);
    }

    public int splashState() {
        Object splash = get("GameWorld", "gameScreen");
        return splash == null ? -1 : ((Number) get(splash, "state")).intValue();
    }

    public Player music() {
        return (Player) get("GameConfig", "musicPlayer");
    }

    public boolean musicStarted() {
        return music() != null && music().getState() == Player.STARTED;
    }

    public void keyDown(int key) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
    }

    public void keyUp(int key) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
    }

    /** Presses a key for two frames, as a thumb does, then lets it go for a frame. */
    public void press(int key) {
        keyDown(key);
        sleep(2 * FRAME);
        keyUp(key);
        sleep(FRAME);
    }

    public void frames(int n) {
        sleep(n * FRAME);
    }

    public void waitUntil(String what, long ms, BooleanSupplier condition) {
        waitFor(what, ms, condition);
    }

    static void waitFor(String what, long ms, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            sleep(5);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
