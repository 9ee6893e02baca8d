package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.util.Arrays;

import org.junit.Test;

public class TentsTest {
    /** Flag f (3: first tent, 7: second tent) of pair i: 1 while that tent is open. */
    static int open(Phone p, int pair, int f) {
        return ((int[]) Array.get(p.get("GameConfig", "monsterTable"), pair))[f];
    }

    static int topTile(Phone p, int col, int row) {
        return ((byte[][][]) p.get("GameMap", "tiles"))[1][row][col];
    }

    @Test
    public void tentsOpenMatchCloseAndBlock() {
        Phone p = Phone.toMainMenu(Phone.RIGHT_SOFT);
        p.newGame();

        // (3,9), below the start, is pair 1's second tent: it opens with its portrait line
        p.enter(Phone.DOWN);
        assertEquals(1, open(p, 1, 7));
        assertEquals(Arrays.asList(1, 10), p.messages);

        // pair 0's tent at (2,2) is another pair's: pair 1 closes again and this one stays shut
        p.leave(Phone.UP);
        p.go(Phone.UP, 3);
        p.go(Phone.LEFT, 2);
        p.enter(Phone.UP);
        assertEquals(0, open(p, 1, 7));
        assertEquals(0, open(p, 0, 3));
        assertEquals(8, (int) p.messages.get(2));

        // (2,2) again opens it, then its partner (2,4) matches: both turn black
        p.leave(Phone.DOWN);
        p.enter(Phone.UP);
        assertEquals(1, open(p, 0, 3));
        p.leave(Phone.DOWN);
        p.enter(Phone.DOWN);
        assertEquals(1, p.num("GameConfig", "capturedCount"));
        assertEquals(12, topTile(p, 2, 2));
        assertEquals(12, topTile(p, 2, 4));
        assertEquals(9, (int) p.messages.get(p.messages.size() - 1));
        assertTrue(p.messages.contains(2));

        // a black tent blocks, and its hint is not shown twice
        p.leave(Phone.UP);
        p.keyDown(Phone.UP);
        p.frames(4);
        p.keyUp(Phone.UP);
        assertEquals(3, (p.heroY() - p.hero("slotH")) / 25);
        assertEquals(0, p.hero("slotInTent"));
        assertEquals(1, p.messages.stream().filter(m -> m == 2).count());

        // row 6: water slows him, skates speed him up, the hood blinds him and the candle restores
        p.go(Phone.RIGHT, 3);
        p.go(Phone.DOWN, 6);
        p.go(Phone.RIGHT, 4);
        assertEquals(3, (int) p.messages.get(p.messages.size() - 1));
        assertEquals(4, p.hero("slotSpeed") + p.hero("slotExtraSpeed"));
        p.go(Phone.RIGHT, 6);
        assertEquals(4, (int) p.messages.get(p.messages.size() - 1));
        assertEquals(5, p.hero("slotSpeed") + p.hero("slotExtraSpeed"));
        p.go(Phone.RIGHT, 8);
        assertEquals(5, (int) p.messages.get(p.messages.size() - 1));
        assertEquals(1, p.hero("slotSight"));
        int mapX = p.num("GameConfig", "mapX"), mapY = p.num("GameConfig", "mapY");
        p.waitUntil("the dark", 2000, () -> p.pixel(mapX + 2, mapY + 2) == 0xff000000);
        p.go(Phone.RIGHT, 10);
        assertEquals(6, (int) p.messages.get(p.messages.size() - 1));
        assertEquals(0, p.hero("slotSight"));
        p.waitUntil("the light", 2000, () -> p.pixel(mapX + 2, mapY + 2) != 0xff000000);
    }
}
