/*
 * Matches pair 1 of level 0 first, by entering the tent below the start and then the tent at
 * column 1 of row 7. It then checks that leaving that tent to the right shows message 29, costs a
 * life and restarts the level with no pair matched.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DeadEndTest {
    @Test
    public void leavingPairOneMatchedTooEarlyCostsALife() {
        Phone p = Phone.toMainMenu(Phone.RIGHT_SOFT);
        p.newGame();
        p.enter(Phone.DOWN);
        p.leave(Phone.UP);
        p.go(Phone.UP, 7);
        p.go(Phone.LEFT, 2);
        p.enter(Phone.LEFT);
        assertEquals(1, p.num("GameConfig", "capturedCount"));
        assertEquals(3, p.num("GameConfig", "livesLeft"));

        p.leave(Phone.RIGHT);
        p.settle();
        assertTrue(p.messages.contains(29));
        assertEquals(2, p.num("GameConfig", "livesLeft"));
        // level 0 starts again: pair 1 is closed and its tents are back
        assertEquals(0, p.num("GameConfig", "capturedCount"));
        assertEquals(11, TentsTest.topTile(p, 1, 7));
        assertEquals(11, TentsTest.topTile(p, 3, 9));
    }
}
