package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import javax.imageio.ImageIO;

import org.junit.Test;

public class LevelsTest {
    @Test
    public void clearedLevelsPayTheirTimeBonusAndLeadToTheNextUpToTheFinalMessage() throws Exception {
        Phone p = Phone.toMainMenu(Phone.RIGHT_SOFT);
        p.newGame();
        for (int level = 0; level < 7; level++) {
            int score = p.num("GameConfig", "score");
            if (level == 0) {
                p.clearLevel0();
            } else {
                p.settle();
                p.clearLevel();
            }
            // the bonus, 100 a second left, is counted into the score while the message shows
            int bonus = p.num("GameConfig", "timeLeft") * 100;
            p.frames(3);
            assertTrue(p.num("GameConfig", "score") > score);
            p.press(Phone.SELECT);
            assertEquals(score + bonus, p.num("GameConfig", "score"));

            // the next-level picture of this level, then the next level
            p.waitUntil("the next-level picture", 3000, () -> p.state() == 18);
            BufferedImage picture = ImageIO.read(getClass().getResource("/g" + level + ".png"));
            p.waitUntil("the picture drawn", 3000, () -> p.pixel(2, 2) == picture.getRGB(2, 2));
            p.press(Phone.SELECT);
            assertEquals(level + 1, p.num("GameConfig", "levelIndex"));
            assertEquals(level + 2, p.num("GameConfig", "unlockedLevels"));
        }
        // after the seventh level: the final message (a new record) and the main menu
        p.waitUntil("the final message", 3000, () -> p.state() == 21);
        assertEquals(26, p.num("GameConfig", "messageIndex"));
        p.readMessages();
        p.waitUntil("the main menu", 3000, () -> p.state() == 7);
    }
}
