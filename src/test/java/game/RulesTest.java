/*
 * Checks three game rules through the Phone test harness: the path search, tent pair matching and
 * the high-score table. Each test builds its own Phone and reaches the menu or start screen, then
 * reads GameConfig fields and calls its methods by name.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RulesTest {
    @Test
    public void thePathSearchLeadsAroundTentsAndWalls() {
        Phone p = Phone.toMainMenu(Phone.RIGHT_SOFT);
        p.newGame();
        byte[][] map = (byte[][]) p.get("GameConfig", "mapTiles");
        // from (2,5) to (2,1): the tents at (2,4) and (2,2) stand between them
        p.call("GameConfig", "findPathA", 2, 5, 2, 1);
        int[][][] nodes = (int[][][]) p.get("GameConfig", "nodesA");
        int x = 2, y = 1, steps = 0;
        while (x != 2 || y != 5) {
            // Field 4 of each node is read as the step back toward the start: 1 goes up a row, 2
            // down, 3 left, 4 right. Any other value means the trace from the goal broke off.
            switch (nodes[y][x][4]) {
                case 1: y--; break;
                case 2: y++; break;
                case 3: x--; break;
                case 4: x++; break;
                default: throw new AssertionError("no way back from " + x + "," + y);
            }
            assertEquals("free tile " + x + "," + y, 0, map[y][x]);
            // The cap of 40 steps ends the walk if the back links form a cycle.
            assertTrue("a path, not a loop", ++steps < 40);
        }
        // A straight walk would take 4 steps, so 6 shows the route bends around the tents.
        assertEquals(6, steps);
    }

    @Test
    public void aPairMatchesFromEitherTentButNotTheSameTentTwice() {
        Phone p = Phone.toMainMenu(Phone.RIGHT_SOFT);
        p.newGame();
        p.go(Phone.UP, 3);
        p.go(Phone.LEFT, 2);
        // pair 0's second tent (2,4) first, twice: it stays open and matches nothing
        p.enter(Phone.DOWN);
        p.leave(Phone.UP);
        p.enter(Phone.DOWN);
        // Flag 7 of pair 0 is its second tent. After the second visit that tent is still open and
        // still selected.
        assertEquals(1, TentsTest.open(p, 0, 7));
        assertEquals(0, p.num("GameConfig", "capturedCount"));
        assertEquals(0, p.num("GameConfig", "selectedMonster"));
        // then the first tent (2,2): the pair matches
        p.leave(Phone.UP);
        p.enter(Phone.UP);
        assertEquals(1, p.num("GameConfig", "capturedCount"));
        assertEquals(-1, p.num("GameConfig", "selectedMonster"));
        assertEquals(12, TentsTest.topTile(p, 2, 2));
        assertEquals(12, TentsTest.topTile(p, 2, 4));
    }

    @Test
    public void scoresRankHighestFirstAndTiesKeepTheOlderAbove() {
        Phone p = Phone.start();
        // These are the expected ranks for each insert. The second 300 lands at 2, below the first
        // 300. The 50 falls off the full five-slot table (-1), and 1000 takes rank 0.
        int[] expectedRanks = {0, 1, 2, 3, 4, -1, 0};
        int[] scores = {500, 300, 300, 100, 100, 50, 1000};
        for (int i = 0; i < scores.length; i++) {
            p.call("GameConfig", "insertRank", scores[i]);
            assertEquals(expectedRanks[i] >= 0, p.flag("GameConfig", "newRecord"));
            if (expectedRanks[i] >= 0) {
                assertEquals(expectedRanks[i], p.num("GameConfig", "newRecordRank"));
            }
        }
        assertArrayEquals(new int[] {1000, 500, 300, 300, 100}, (int[]) p.get("GameConfig", "rankScores"));
    }
}
