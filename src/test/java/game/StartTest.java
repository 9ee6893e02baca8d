/*
 * Checks both answers to the opening sound question. Yes reaches the main menu (state 7) with
 * music playing, and no reaches it silent. Turning music on in the settings then starts it.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import javax.imageio.ImageIO;

import org.junit.Test;

public class StartTest {
    @Test
    public void yesToTheSoundQuestionReachesTheMenuWithMusic() throws Exception {
        Phone phone = Phone.start();
        // the logo (120 x 100) in the middle of the 176 x 220 screen
        BufferedImage logo = ImageIO.read(getClass().getResource("/glogo/gameLogo.png"));
        // Polls the screen until a pixel inside the centred logo takes the colour of the logo's
        // corner, giving up after 3000.
        phone.waitUntil("the logo", 3000, () -> phone.pixel(30, 62) == logo.getRGB(0, 0));
        phone.answer(Phone.LEFT_SOFT);
        assertTrue(phone.flag("GameConfig", "musicPlaying"));
        assertTrue(phone.musicStarted());
        assertEquals(7, phone.state());
    }

    @Test
    public void noToTheSoundQuestionReachesTheMenuWithoutMusic() {
        Phone phone = Phone.toMainMenu(Phone.RIGHT_SOFT);
        assertFalse(phone.flag("GameConfig", "musicPlaying"));
        assertNull(phone.music());
        assertEquals(7, phone.state());
        // the settings show the music off; turning it on and confirming starts it
        phone.choose(3);
        // State 12 is the settings screen, and musicEnabled is off because the sound question was
        // answered no.
        phone.waitUntil("the settings", 3000, () -> phone.state() == 12);
        assertFalse(phone.flag("GameConfig", "musicEnabled"));
        // RIGHT switches the music option on, and LEFT_SOFT confirms and returns to the menu.
        phone.press(Phone.RIGHT);
        phone.press(Phone.LEFT_SOFT);
        phone.waitUntil("the main menu", 3000, () -> phone.state() == 7);
        assertTrue(phone.flag("GameConfig", "musicPlaying"));
        assertTrue(phone.musicStarted());
    }
}
