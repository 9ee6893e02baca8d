package game;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;

import javax.imageio.ImageIO;

import org.junit.Test;

public class TimeUpTest {
    @Test
    public void timeUpCostsALifeAndTheLastOneEndsTheGame() throws Exception {
        Phone p = Phone.toMainMenu(Phone.RIGHT_SOFT);
        p.newGame();
        p.deadEnd();
        p.settle();
        p.deadEnd();
        p.settle();
        assertEquals(1, p.num("GameConfig", "livesLeft"));

        // the clock runs out: message 23, and with no life left the game-over picture
        p.waitUntil("time up", 100000, () -> p.state() == 21);
        assertEquals(23, p.num("GameConfig", "messageIndex"));
        p.press(Phone.SELECT);
        p.waitUntil("the game-over picture", 3000, () -> p.state() == 9);
        assertEquals(0, p.num("GameConfig", "livesLeft"));
        BufferedImage over = ImageIO.read(getClass().getResource("/over.png"));
        p.waitUntil("the picture drawn", 3000, () -> p.pixel(1, 1) == over.getRGB(1, 1));

        // then the final message (no new record with 0 points) and the main menu
        p.press(Phone.SELECT);
        p.waitUntil("the final message", 3000, () -> p.state() == 21);
        assertEquals(27, p.num("GameConfig", "messageIndex"));
        p.readMessages();
        p.waitUntil("the main menu", 3000, () -> p.state() == 7);
    }
}
