package game;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;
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
        return start().answer(answer);
    }

    /** Answers the sound question, waits for the intro and leaves it for the main menu. */
    public Phone answer(int key) {
        press(key);
        waitUntil("the intro", 30000, () -> state() == 6);
        press(SELECT);
        waitUntil("the main menu", 5000, () -> state() == 7);
        return this;
    }

    public Object get(String className, String field) {
        try {
            Field f = Class.forName("unnamed." + className, true, loader).getDeclaredField(field);
            f.setAccessible(true);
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

    /** Calls a static method of the game, private ones too, with int arguments. */
    public Object call(String className, String method, int... args) {
        try {
            Class<?>[] types = new Class<?>[args.length];
            Object[] values = new Object[args.length];
            for (int i = 0; i < args.length; i++) {
                types[i] = int.class;
                values[i] = args[i];
            }
            java.lang.reflect.Method m = Class.forName("unnamed." + className, true, loader).getDeclaredMethod(method, types);
            m.setAccessible(true);
            return m.invoke(null, values);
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
        return ((Number) Array.get(get(className, field), i)).intValue();
    }

    /** The state on top of GameCanvas's stack. */
    public int state() {
        return at("GameCanvas", "stateHistory", 0);
    }

    public int splashState() {
        Object splash = get("GameWorld", "splashScreen");
        return splash == null ? -1 : ((Number) get(splash, "state")).intValue();
    }

    public Player music() {
        return (Player) get("GameConfig", "musicPlayer");
    }

    /** Whether the music player is started and its MIDI sequencer really runs. */
    public boolean musicStarted() {
        Player player = music();
        if (player == null || player.getState() != Player.STARTED) {
            return false;
        }
        try {
            Field f = player.getClass().getDeclaredField("sequencer");
            f.setAccessible(true);
            javax.sound.midi.Sequencer sequencer = (javax.sound.midi.Sequencer) f.get(player);
            return sequencer != null && sequencer.isRunning();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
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

    /** Element i of the hero's state (GameConfig.heroState). */
    public int hero(String slot) {
        return at("GameConfig", "heroState", num("GameConfig", slot));
    }

    /** The hero's left edge and bottom edge in map pixels. */
    public int heroX() {
        return num("GameConfig", "cameraX") + hero("slotX");
    }

    public int heroY() {
        return num("GameConfig", "cameraY") + hero("slotY");
    }

    /** The messages read so far, in order. */
    public final java.util.List<Integer> messages = new java.util.ArrayList<Integer>();

    /** Reads the message on screen to its end and confirms it. */
    public void readMessages() {
        while (state() == 21) {
            int index = num("GameConfig", "messageIndex");
            if (messages.isEmpty() || messages.get(messages.size() - 1) != index) {
                messages.add(index);
            }
            press(SELECT);
        }
    }

    /** Moves the main menu's selection to the entry and selects it. */
    public void choose(int entry) {
        while (num("GameConfig", "menuSelection") != entry) {
            press(DOWN);
        }
        press(SELECT);
    }

    /** Whether the game's MIDlet has ended. */
    public boolean ended() {
        return !MIDletBridge.getCurrentMIDlet().getClass().getName().equals("game.appMIDlet");
    }

    /** Starts a new game from the main menu and waits until the hero stands on his start tile. */
    public void newGame() {
        choose(0);
        waitUntil("the level", 5000, () -> state() == 1);
        waitUntil("the opening scroll", 10000, () -> hero("slotInTent") == 0);
    }

    /**
     * Holds a direction until the hero stands wholly in the given column (left, right) or row (up,
     * down), reading the messages that come up on the way.
     */
    public void go(int key, int tile) {
        keyDown(key);
        waitUntil("the hero to reach " + tile, 30000, () -> {
            if (state() == 21) {
                keyUp(key);
                readMessages();
                keyDown(key);
            }
            return key == LEFT || key == RIGHT ? heroX() / 25 == tile && (heroX() + hero("slotW")) / 25 == tile
                    : (heroY() - hero("slotH")) / 25 == tile && (heroY() - 1) / 25 == tile;
        });
        keyUp(key);
    }

    /** Walks into the tent that way, then reads what comes up until play goes on. */
    public void enter(int key) {
        keyDown(key);
        waitUntil("the hero to enter a tent", 10000, () -> {
            if (state() == 21) {
                keyUp(key);
                readMessages();
                keyDown(key);
            }
            return hero("slotInTent") == 1;
        });
        keyUp(key);
        settle();
    }

    /** Reads the messages that come up until play goes on with no scroll and no message. */
    public void settle() {
        waitUntil("play to go on", 30000, () -> {
            readMessages();
            return state() == 1 && !flag("GameConfig", "cameraMoving") && !flag("GameConfig", "messageShowing");
        });
    }

    /** Leaves the tent the hero is in that way. */
    public void leave(int key) {
        keyDown(key);
        waitUntil("the hero to leave the tent", 5000, () -> hero("slotInTent") == 0);
        keyUp(key);
    }

    /** Opens a tent and its partner: from a tile between them, one up and one down. */
    public void matchUpDown() {
        enter(UP);
        leave(DOWN);
        enter(DOWN);
    }

    /** A pixel of the picture on the phone's screen (GameCanvas's back buffer). */
    public int pixel(int x, int y) {
        return rgb((Image) get("GameCanvas", "backBuffer"), x, y);
    }

    /** Whether frame f (of width w) of ImageBank image i is drawn at x, y. */
    public boolean drawn(int i, int f, int w, int x, int y) {
        Image image = (Image) Array.get(get("ImageBank", "g_image"), i);
        return image != null && pixel(x + 1, y + 1) == rgb(image, f * w + 1, 1);
    }

    private static int rgb(Image image, int x, int y) {
        int[] argb = new int[1];
        image.getRGB(argb, 0, 1, x, y, 1, 1);
        return argb[0];
    }

    /**
     * Level 0 from its start: matches pair 1, (3,9) then (1,7), before any other pair and leaves
     * (1,7) to the right: a dead end.
     */
    public void deadEnd() {
        enter(DOWN);
        leave(UP);
        go(UP, 7);
        go(LEFT, 2);
        enter(LEFT);
        leave(RIGHT);
    }

    /**
     * Level 0 from its start: the pairs at (2..10, 2) and (2..10, 4) from row 3, then pair 1; ends
     * on the message of the cleared level.
     */
    public void clearLevel0() {
        go(UP, 3);
        for (int col = 2; col <= 10; col += 2) {
            go(col == 2 ? LEFT : RIGHT, col);
            matchUpDown();
            leave(UP);
        }
        go(LEFT, 9);
        go(DOWN, 8);
        go(LEFT, 3);
        enter(DOWN);
        leave(UP);
        go(UP, 7);
        go(LEFT, 2);
        lastTent(LEFT);
    }

    /** Levels 1 to 6 from their start: one pair, a tent on either side of the hero in his row. */
    public void clearLevel() {
        enter(LEFT);
        leave(RIGHT);
        lastTent(RIGHT);
    }

    /** Walks into the level's last closed tent and reads on to the message of the cleared level. */
    public void lastTent(int key) {
        keyDown(key);
        waitUntil("the hero to enter a tent", 10000, () -> hero("slotInTent") == 1);
        keyUp(key);
        waitUntil("the level cleared", 30000, () -> {
            if (state() == 21 && num("GameConfig", "messageIndex") != 24) {
                press(SELECT);
            }
            return state() == 21 && num("GameConfig", "messageIndex") == 24;
        });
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
            assertTrue("timed out waiting for " + what + " " + debug(), System.currentTimeMillis() < end);
            sleep(5);
        }
    }

    static String debug() {
        Phone p = new Phone();
        return "state " + p.state() + " hero " + p.heroX() + "," + p.heroY() + " in tent " + p.hero("slotInTent") + " msgs " + p.num("GameConfig", "messageIndex") + " cam " + p.flag("GameConfig", "cameraMoving");
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
