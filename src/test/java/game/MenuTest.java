/*
 * Drives the main menu: its wrap-around selection, the screen each entry opens, the music setting,
 * the help pages, the about box, the more-games and exit entries, and the responses to pausing and
 * to the pound key. Every test starts a fresh MIDlet through Phone, answers the sound question and
 * reads game state by reflection. The static requests list is filled by a MicroEmulator message
 * listener whenever the game asks the device to open an address. The tests that count its entries
 * clear it first.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Vector;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

public class MenuTest {
    /** The addresses the game asked the phone to open. */
    static final List<String> requests = new Vector<String>();

    static {
        // Registered once when the class loads, so it serves every test; it keeps the text after
        // the first ": " of the platform's URL request message.
        Message.addListener((level, title, text, e) -> {
            if (text.startsWith("MIDlet requests that the device handle the following URL: ")) {
                requests.add(text.substring(text.indexOf(": ") + 2));
            }
        });
    }

    @Test
    public void theMainMenuWrapsAndOpensItsEntries() {
        Phone p = Phone.toMainMenu(Phone.RIGHT_SOFT);
        for (int i = 1; i <= 7; i++) {
            p.press(Phone.DOWN);
            // There are seven entries, so the seventh DOWN gives 7 % 7 = 0, back at the first.
            assertEquals(i % 7, p.num("GameConfig", "menuSelection"));
        }
        p.press(Phone.UP);
        // UP from entry 0 wraps to the last entry, 6.
        assertEquals(6, p.num("GameConfig", "menuSelection"));

        // entry: the state it opens (level select, settings, help, about, exit question)
        int[][] screens = {{1, 10}, {3, 12}, {4, 11}, {5, 21}, {6, 5}};
        // Each pair is an entry and the state it should open; the right soft key returns every one
        // of them to state 7.
        for (int[] screen : screens) {
            p.choose(screen[0]);
            p.waitUntil("entry " + screen[0], 3000, () -> p.state() == screen[1]);
            p.press(Phone.RIGHT_SOFT);
            p.waitUntil("the main menu", 3000, () -> p.state() == 7);
        }
    }

    @Test
    public void settingsTurnTheMusicOnAndOffOnlyWhenConfirmed() {
        Phone p = Phone.toMainMenu(Phone.LEFT_SOFT);
        p.choose(3);
        p.waitUntil("the settings", 3000, () -> p.state() == 12);
        // The LEFT_SOFT answer starts with music on. LEFT only changes the pending choice, which
        // the right soft key drops, so music stays enabled and playing.
        p.press(Phone.LEFT);
        assertFalse(p.flag("GameConfig", "musicEnabled"));
        p.press(Phone.RIGHT_SOFT);
        p.waitUntil("the main menu", 3000, () -> p.state() == 7);
        assertTrue(p.flag("GameConfig", "musicEnabled"));
        assertTrue(p.musicStarted());

        // Each RIGHT flips the choice and LEFT_SOFT confirms it, so the two passes turn music off
        // and then on again; turning it off also clears musicPlayer.
        for (boolean on : new boolean[] {false, true}) {
            p.choose(3);
            p.press(Phone.RIGHT);
            p.press(Phone.LEFT_SOFT);
            p.waitUntil("the main menu", 3000, () -> p.state() == 7);
            assertEquals(on, p.flag("GameConfig", "musicPlaying"));
            assertEquals(on, p.musicStarted());
            assertEquals("off drops the player", on, p.music() != null);
        }
    }

    @Test
    public void helpPagesUpAndDown() {
        Phone p = Phone.toMainMenu(Phone.RIGHT_SOFT);
        p.choose(4);
        p.waitUntil("the help", 3000, () -> p.state() == 11);
        assertEquals(1, p.num("GameConfig", "hasMorePages"));
        assertFalse(p.flag("GameConfig", "messageDone"));
        // Help has two pages: DOWN reaches the end of the text, and UP goes back to page 1.
        p.press(Phone.DOWN);
        assertTrue("page 2 ends the text", p.flag("GameConfig", "messageDone"));
        p.press(Phone.UP);
        assertFalse("page 1 again", p.flag("GameConfig", "messageDone"));
        p.press(Phone.RIGHT_SOFT);
        p.waitUntil("the main menu", 3000, () -> p.state() == 7);
    }

    @Test
    public void aboutShowsTheAboutBoxUntilItsButton() {
        Phone p = Phone.toMainMenu(Phone.RIGHT_SOFT);
        // after a game's message (hint 1), left through the in-game menu
        p.newGame();
        // Walking up to row 7 brings up a game message first, so the about box is checked after
        // state 21 has already served that message.
        p.go(Phone.UP, 7);
        InGameMenuTest.backToMainMenu(p);
        p.choose(5);
        p.waitUntil("the about box", 3000, () -> p.state() == 21);
        // GameWorld's box: black with a white frame, its text centred
        assertEquals(0xffffffff, p.pixel(1, 1));
        assertEquals(0xff000000, p.pixel(5, 5));
        assertNull(p.get("GameWorld", "popupBox"));
        // its one button is the right soft key: confirm keys leave the box as it is
        p.press(Phone.SELECT);
        p.press(Phone.LEFT_SOFT);
        assertFalse(p.ended());
        assertEquals(21, p.state());
        p.press(Phone.RIGHT_SOFT);
        p.waitUntil("the main menu", 3000, () -> p.state() == 7);
    }

    @Test
    public void moreGamesOpensTheAddressAndEnds() {
        requests.clear();
        Phone p = Phone.toMainMenu(Phone.RIGHT_SOFT);
        p.choose(2);
        p.waitUntil("the end", 3000, p::ended);
        // The request arrives once the MIDlet has ended, and only its scheme is checked.
        p.waitUntil("the request", 3000, () -> requests.size() == 1);
        assertTrue(requests.get(0).startsWith("http://"));
    }

    @Test
    public void exitAsksFirstThenShowsTheMoreGamesBox() {
        requests.clear();
        Phone p = Phone.toMainMenu(Phone.RIGHT_SOFT);
        p.choose(6);
        p.waitUntil("the exit question", 3000, () -> p.state() == 5 && p.num("GameWorld", "state") == 51);
        p.press(Phone.RIGHT_SOFT);
        p.waitUntil("the main menu", 3000, () -> p.state() == 7);

        p.choose(6);
        p.press(Phone.LEFT_SOFT);
        p.waitUntil("the more-games box", 3000, () -> p.num("GameWorld", "state") == 52);
        p.press(Phone.RIGHT_SOFT);
        p.waitUntil("the end", 3000, p::ended);
        // Answering no in the more-games box ends the MIDlet without opening any address.
        assertTrue(requests.isEmpty());

        // A second MIDlet run answers yes instead, which also ends the MIDlet and makes exactly
        // one request.
        Phone q = Phone.toMainMenu(Phone.RIGHT_SOFT);
        q.choose(6);
        q.press(Phone.LEFT_SOFT);
        q.waitUntil("the more-games box", 3000, () -> q.num("GameWorld", "state") == 52);
        q.press(Phone.LEFT_SOFT);
        q.waitUntil("the end", 3000, q::ended);
        q.waitUntil("the request", 3000, () -> requests.size() == 1);
    }

    @Test
    public void pauseStopsTheMusicUntilTheRightSoftKey() throws Exception {
        Phone p = Phone.toMainMenu(Phone.LEFT_SOFT);
        // Pausing from the platform side shows state 2 with the music stopped, and the right soft
        // key resumes the menu and the music.
        MIDletBridge.getMIDletAccess().pauseApp();
        p.waitUntil("the pause screen", 3000, () -> p.state() == 2);
        assertFalse(p.musicStarted());
        p.press(Phone.RIGHT_SOFT);
        p.waitUntil("the main menu", 3000, () -> p.state() == 7);
        assertTrue(p.musicStarted());
    }

    @Test
    public void poundQuitsAtOnce() {
        Phone p = Phone.toMainMenu(Phone.RIGHT_SOFT);
        // '#' ends the MIDlet from the main menu without any question.
        p.press(Phone.POUND);
        p.waitUntil("the end", 3000, p::ended);
    }
}
