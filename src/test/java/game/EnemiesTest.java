/*
 * Plays levels 1 and 2 to watch their enemy, read from GameConfig's xman array and then its dog
 * array, walk its square, spot the hero, lose him in a tent, walk home and finally catch him.
 * actor and onWall read game state through Phone's reflection. patrol and hunt take the array's
 * name, and nextLevel moves on after each cleared level.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class EnemiesTest {
    static int actor(Phone p, String who, String slot) {
        // Uses the value of the slot field as an index into the array named who; for example,
        // slotX picks the enemy's x.
        return p.at("GameConfig", who, p.num("GameConfig", slot));
    }

    static boolean onWall(Phone p, int x, int y) {
        // Reads the tile at row y/25, column x/25 of map layer 0; 0x0a is the value counted as
        // wall.
        return ((byte[][][]) p.get("GameMap", "tiles"))[0][y / 25][x / 25] == 0x0a;
    }

    /** Level 1 and 2: from (6,1) down to (6,4), right to (9,4), up to (9,1), left home. */
    static void patrol(Phone p, String who) {
        int[] cycle = {0, 2, 1, 3};
        int[][] turnedAt = {{150, 45}, {235, 125}, {150, 125}, {235, 45}};
        // i is the position of the current state in cycle, and the loop waits for the next four
        // states. From state 2 (i = 1) it expects state 1 at 150,125, then states 3, 0 and 2.
        int i = java.util.Arrays.asList(0, 2, 1, 3).indexOf(actor(p, who, "slotState"));
        for (int k = 1; k <= 4; k++) {
            int state = cycle[(i + k) % 4];
            p.waitUntil("the turn to " + state, 15000, () -> actor(p, who, "slotState") == state);
            assertEquals(turnedAt[state][0], actor(p, who, "slotX"));
            assertEquals(turnedAt[state][1], actor(p, who, "slotY"));
        }
    }

    /** The enemy sees the hero below the wall, loses him in a tent, walks home, then catches him. */
    static void hunt(Phone p, String who) {
        p.go(Phone.UP, 7);
        p.go(Phone.RIGHT, 6);
        p.waitUntil("the hero spotted", 20000, () -> actor(p, who, "slotChaseTimer") > 0);
        p.waitUntil("the status icon", 1000, () -> p.hero("slotStatus") == 2);

        p.go(Phone.DOWN, 8);
        p.enter(Phone.DOWN);
        // A negative chase timer is taken as the chase given up, and zero as the enemy back home.
        p.waitUntil("the chase given up", 10000, () -> actor(p, who, "slotChaseTimer") < 0);
        p.waitUntil("the enemy home", 30000, () -> actor(p, who, "slotChaseTimer") == 0);
        assertEquals(6, actor(p, who, "slotX") / 25);
        // slotY is a bottom edge, so y - 1 falls in the row he stands in.
        assertEquals(1, (actor(p, who, "slotY") - 1) / 25);

        // seen again, chased around the wall (never through it) and caught: one life
        int lives = p.num("GameConfig", "livesLeft");
        p.leave(Phone.UP);
        p.go(Phone.UP, 7);
        p.waitUntil("the hero spotted", 20000, () -> actor(p, who, "slotChaseTimer") > 0);
        p.waitUntil("the hero caught", 20000, () -> {
            int x = actor(p, who, "slotX"), y = actor(p, who, "slotY");
            // Checked on every poll: the corners at x and x + 13, y - 18 and y - 1 must stay off
            // wall tiles throughout the chase, and a failed assert stops the wait at once.
            assertFalse("on a wall at " + x + "," + y, onWall(p, x, y - 18) || onWall(p, x + 13, y - 18)
                    || onWall(p, x, y - 1) || onWall(p, x + 13, y - 1));
            return p.state() == 21 && p.num("GameConfig", "messageIndex") == 22;
        });
        p.settle();
        assertEquals(lives - 1, p.num("GameConfig", "livesLeft"));
    }

    static void nextLevel(Phone p) {
        // The first SELECT confirms the cleared-level message, and the second leaves the picture
        // shown in state 18.
        p.press(Phone.SELECT);
        p.waitUntil("the next-level picture", 3000, () -> p.state() == 18);
        p.press(Phone.SELECT);
        p.settle();
    }

    @Test
    public void theXmanAndTheDogPatrolSpotChaseGiveUpAndCatch() {
        Phone p = Phone.toMainMenu(Phone.RIGHT_SOFT);
        p.newGame();
        p.clearLevel0();
        nextLevel(p);
        assertEquals(1, p.num("GameConfig", "levelIndex"));
        patrol(p, "xmanState");
        hunt(p, "xmanState");

        p.clearLevel();
        nextLevel(p);
        assertEquals(2, p.num("GameConfig", "levelIndex"));
        patrol(p, "dogState");
        hunt(p, "dogState");

        // spotted, then left for the main menu: level 0 of a new game has no dog, and walking
        // past where he stood costs no life
        p.go(Phone.UP, 7);
        p.go(Phone.RIGHT, 6);
        p.waitUntil("the hero spotted", 20000, () -> actor(p, "dogState", "slotChaseTimer") > 0);
        InGameMenuTest.backToMainMenu(p);
        p.newGame();
        p.go(Phone.UP, 3);
        p.go(Phone.RIGHT, 8);
        // The dog's spot is crossed at row 3, column 8, yet all three lives remain.
        assertEquals(3, p.num("GameConfig", "livesLeft"));
    }
}
