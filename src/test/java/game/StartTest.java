package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void yesToTheSoundQuestionReachesTheMenuWithMusic() {
        Phone phone = Phone.toMainMenu(Phone.LEFT_SOFT);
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
    }
}
