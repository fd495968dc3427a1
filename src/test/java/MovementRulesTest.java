/*
 * Calls GameScreen's movement checks and updatePlayer on the parked rules host. Before each test
 * every cell is set to tile 10 and playerState to 99, so only the tiles a test places matter. p is
 * the game's own playerPos array, so at() writes column, row and the two in-cell offsets straight
 * into the state the checks read. playerPos is read from the game again before each test, so p
 * always refers to the array the game uses.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Walking, climbing, falling and being thrown, through the game's own checks. */
public class MovementRulesTest {
    private static Object game;
    private static Host h;
    private int[] p;

    @BeforeClass
    public static void start() throws Exception {
        game = Host.rules();
        h = Host.current();
    }

    @Before
    public void reset() throws Exception {
        // 9 columns by 8 rows, 72 cells in all.
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 9; x++) {
                h.setTile(x, y, 10);
            }
        }
        p = h.player();
        state(99);
    }

    private void at(int x, int y, int dx, int dy) {
        p[0] = x;
        p[1] = y;
        p[2] = dx;
        p[3] = dy;
    }

    private void state(int s) throws Exception {
        h.set("GameScreen", "playerState", s);
    }

    private boolean can(String check) throws Exception {
        return (Boolean) h.call(game, check);
    }

    @Test
    public void wallsStopWalkingPastTheCellCentreAndStrikeOrFallStopsIt() throws Exception {
        h.setTile(3, 5, 2);
        // A wall (tile 2) at (3, 5) blocks a step left from (4, 5) with an offset of -2, but not
        // from the cell's centre.
        at(4, 5, -2, 0);
        assertFalse(can("canMoveLeft"));
        at(4, 5, 0, 0);
        assertTrue(can("canMoveLeft"));
        at(2, 5, 2, 0);
        assertFalse(can("canMoveRight"));
        // An offset of 4 off the row blocks walking right even with the wall gone.
        at(2, 5, 2, 4);
        h.setTile(3, 5, 10);
        assertFalse(can("canMoveRight"));
        at(2, 5, 0, 0);
        // State 6 blocks walking and stops the player acting; state 4 also stops acting.
        state(6);
        assertFalse(can("canMoveRight"));
        assertFalse(can("playerCanAct"));
        state(4);
        assertFalse(can("playerCanAct"));
    }

    @Test
    public void climbingNeedsALadderInTheCellToGoUpAndBelowToGoDown() throws Exception {
        at(4, 5, 0, 0);
        assertFalse(can("canClimbUp"));
        assertFalse(can("canClimbDown"));
        // Tile 7 in the cell allows climbing up, and tile 4 below allows climbing down; in state 5
        // climbing up is refused.
        h.setTile(4, 5, 7);
        h.setTile(4, 6, 4);
        assertTrue(can("canClimbUp"));
        assertTrue(can("canClimbDown"));
        state(5);
        assertFalse(can("canClimbUp"));
        h.setTile(4, 5, 10);
        state(99);
        // With the ladder gone, a row offset of 6 still allows climbing up.
        at(4, 5, 0, 6);
        assertTrue(can("canClimbUp"));
    }

    @Test
    public void thePlayerFallsThroughEmptyCellsAndLandsOnTheRowBelow() throws Exception {
        h.setTile(2, 5, 15);
        h.setTile(2, 6, 99);
        at(2, 5, 0, 0);
        // Starting on tile 15 above tile 99, the player falls and settles at row 7, in state 99
        // with both offsets at 0, within 40 updates.
        for (int i = 0; i < 40 && !(p[1] == 7 && h.num("GameScreen", "playerState") == 99); i++) {
            h.call(game, "updatePlayer");
        }
        assertArrayEquals(new int[] {2, 7, 0, 0}, p);
        h.setTile(2, 7, 15);
        at(2, 7, 0, 0);
        // Tile 15 on the bottom row does not move the player down across 20 updates.
        for (int i = 0; i < 20; i++) {
            h.call(game, "updatePlayer");
            assertEquals(7, p[1]);
        }
    }

    @Test
    public void aThrowEndsOnTheBottomRow() throws Exception {
        at(6, 2, 0, 0);
        state(97);
        // A throw (state 97) from (6, 2) ends at (6, 7), back in state 99.
        for (int i = 0; i < 60 && h.num("GameScreen", "playerState") == 97; i++) {
            h.call(game, "updatePlayer");
        }
        assertArrayEquals(new int[] {6, 7, 0, 0}, p);
        assertEquals(99, h.num("GameScreen", "playerState"));
    }

    @Test
    public void walkingOffOneEdgeEntersTheOther() throws Exception {
        // Worked example: column 0 with offset -12 wraps to column 8 with offset 10, and column 8
        // with offset 12 wraps to column 0 with offset -10.
        at(0, 3, -12, 0);
        h.call(game, "wrapPlayerPosition");
        assertArrayEquals(new int[] {8, 3, 10, 0}, p);
        at(8, 3, 12, 0);
        h.call(game, "wrapPlayerPosition");
        assertArrayEquals(new int[] {0, 3, -10, 0}, p);
    }
}
