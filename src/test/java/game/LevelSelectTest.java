/*
 * Checks that with two levels unlocked, the level select shows two rows, wraps its choice over
 * those two only, and starts the chosen level afresh with three lives and no score.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class LevelSelectTest {
    @Test
    public void onlyUnlockedLevelsCanBeChosenAndPlayed() {
        Phone p = Phone.toMainMenu(Phone.RIGHT_SOFT);
        p.newGame();
        p.clearLevel0();
        EnemiesTest.nextLevel(p);
        InGameMenuTest.backToMainMenu(p);

        p.choose(1);
        p.waitUntil("the level select", 3000, () -> p.state() == 10);
        assertEquals(2, p.num("GameConfig", "unlockedLevels"));
        // two rows of the level label, no third
        int x = p.num("GameConfig", "menuItemX"), y = p.num("GameConfig", "menuItemY");
        // Rows are levelRowStep plus buttonH apart; drawn compares one pixel of frame 0 of image
        // 24 at each row's position.
        int step = p.num("GameConfig", "levelRowStep") + p.num("GameConfig", "buttonH");
        int w = p.num("GameConfig", "levelItemW");
        p.waitUntil("two rows", 3000, () -> p.drawn(24, 0, w, x, y) && p.drawn(24, 0, w, x, y + step));
        assertFalse(p.drawn(24, 0, w, x, y + 2 * step));

        // the choice wraps over the unlocked levels only
        p.press(Phone.DOWN);
        // With two entries, DOWN goes from 0 to 1 and then wraps to 0, and UP wraps back to 1.
        assertEquals(1, p.num("GameConfig", "levelMenuIndex"));
        p.press(Phone.DOWN);
        assertEquals(0, p.num("GameConfig", "levelMenuIndex"));
        p.press(Phone.UP);
        assertEquals(1, p.num("GameConfig", "levelMenuIndex"));

        p.press(Phone.SELECT);
        p.waitUntil("level 2", 3000, () -> p.state() == 1);
        assertEquals(1, p.num("GameConfig", "levelIndex"));
        assertEquals(3, p.num("GameConfig", "livesLeft"));
        assertEquals(0, p.num("GameConfig", "score"));
    }
}
