package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class InGameMenuTest {
    static void openMenu(Phone p) {
        p.press(Phone.RIGHT_SOFT);
        p.waitUntil("the in-game menu", 3000, () -> p.state() == 5 && p.num("GameWorld", "state") == 50);
    }

    static void to(Phone p, int entry) {
        while (p.num("GameWorld", "menuCursor") != entry) {
            p.press(Phone.DOWN);
        }
        p.press(Phone.SELECT);
    }

    /** Leaves play for the main menu through the in-game menu's entry 3 and its question. */
    static void backToMainMenu(Phone p) {
        openMenu(p);
        to(p, 3);
        p.press(Phone.LEFT_SOFT);
        p.waitUntil("the main menu", 3000, () -> p.state() == 7);
    }

    @Test
    public void theMenuInPlayContinuesSetsHelpsLeavesAndExits() {
        Phone p = Phone.toMainMenu(Phone.LEFT_SOFT);
        p.newGame();

        openMenu(p);
        to(p, 0);
        p.waitUntil("play again", 3000, () -> p.state() == 1);

        // sound: the music setting, applied by the left soft key
        openMenu(p);
        to(p, 1);
        assertEquals(1, p.num("GameWorld", "subState"));
        assertEquals(0, p.num("GameWorld", "soundChoice"));
        p.press(Phone.RIGHT);
        p.press(Phone.LEFT_SOFT);
        assertFalse(p.flag("GameConfig", "musicPlaying"));
        assertNull(p.music());
        p.press(Phone.RIGHT_SOFT);
        assertEquals(0, p.num("GameWorld", "subState"));

        // help, and back
        to(p, 2);
        assertEquals(2, p.num("GameWorld", "subState"));
        p.press(Phone.RIGHT_SOFT);
        assertEquals(0, p.num("GameWorld", "subState"));

        // back to the main menu: asked first; no stays, yes leaves
        to(p, 3);
        assertEquals(3, p.num("GameWorld", "subState"));
        p.press(Phone.RIGHT_SOFT);
        assertEquals(0, p.num("GameWorld", "subState"));
        p.press(Phone.SELECT);
        p.press(Phone.LEFT_SOFT);
        p.waitUntil("the main menu", 3000, () -> p.state() == 7);

        // exit: asked first; no returns to this menu, yes shows the more-games box
        p.newGame();
        openMenu(p);
        to(p, 4);
        p.waitUntil("the exit question", 3000, () -> p.num("GameWorld", "state") == 51);
        p.press(Phone.RIGHT_SOFT);
        p.waitUntil("the in-game menu", 3000, () -> p.num("GameWorld", "state") == 50);
        to(p, 4);
        p.press(Phone.LEFT_SOFT);
        p.waitUntil("the more-games box", 3000, () -> p.num("GameWorld", "state") == 52);
        p.press(Phone.RIGHT_SOFT);
        p.waitUntil("the end", 3000, p::ended);
    }
}
