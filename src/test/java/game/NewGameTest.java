package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class NewGameTest {
    @Test
    public void theHeroWalksTheCampAgainstTheClock() {
        final Phone p = Phone.toMainMenu(Phone.RIGHT_SOFT);
        p.newGame();
        assertEquals(0, p.num("GameConfig", "levelIndex"));
        assertEquals(3, p.num("GameConfig", "livesLeft"));
        int x = p.heroX(), cameraY = p.num("GameConfig", "cameraY");

        // up from the start tile (3,8) to row 3: the first step shows hint 1, the view follows
        p.go(Phone.UP, 3);
        assertEquals(x, p.heroX());
        assertEquals(Arrays.asList(1), p.messages);
        assertTrue(p.num("GameConfig", "cameraY") < cameraY);

        // the wall at column 0 stops him at the left edge of column 1
        p.keyDown(Phone.LEFT);
        p.frames(15);
        p.keyUp(Phone.LEFT);
        assertEquals(25, p.heroX());

        // the HUD: score 0, lives 3, status frame 0 and the time, drawn from their strips
        final int digitW = p.num("GameConfig", "digitW");
        p.waitUntil("the HUD", 3000, () -> p.drawn(15, 9, digitW, p.num("GameConfig", "scoreValueX"), p.num("GameConfig", "scoreValueY"))
                && p.drawn(15, 2, digitW, p.num("GameConfig", "lifeValueX"), p.num("GameConfig", "lifeValueY"))
                && p.drawn(14, 0, p.num("GameConfig", "hudIconW"), p.num("GameConfig", "hudIconX"), p.num("GameConfig", "hudIconY"))
                && p.drawn(15, "1234567890".indexOf(String.valueOf(p.num("GameConfig", "timeLeft") / 10)), digitW,
                        p.num("GameConfig", "timeValueX"), p.num("GameConfig", "timeValueY")));

        // the clock loses one second a second
        int time = p.num("GameConfig", "timeLeft");
        p.frames(30);
        int passed = time - p.num("GameConfig", "timeLeft");
        assertTrue("seconds passed in 5.1 s: " + passed, passed == 4 || passed == 5);
    }
}
