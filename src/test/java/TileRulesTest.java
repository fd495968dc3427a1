/*
 * Tests the game's tile rules through Host's reflective helpers, using the object from
 * Host.rules(). Each test lays out nine-tile rows of tile ids and strikes tiles with activateTile.
 * It lets chained hits run through processQueue, then checks tile ids, score and player fields.
 * The game and Host are fetched once for the class, and reset puts the shared GameScreen fields
 * back before every test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** What a strike does to each tile, in both modes, and the chains that it sets off. */
public class TileRulesTest {
    private static Object game;
    private static Host h;

    @BeforeClass
    public static void start() throws Exception {
        game = Host.rules();
        h = Host.current();
    }

    @Before
    public void reset() throws Exception {
        h.set("GameScreen", "score", 0);
        h.set("GameScreen", "mode", 0);
        h.set("GameScreen", "bonusTimer", 0);
        // Player slot 1 starts at 7 and playerState at 99, so the bomb test can tell when the
        // player is thrown.
        h.player()[1] = 7;
        h.set("GameScreen", "playerState", 99);
    }

    private void row(int y, int... ids) throws Exception {
        for (int x = 0; x < 9; x++) {
            h.setTile(x, y, ids[x]);
        }
    }

    private int[] row(int y) throws Exception {
        int[] ids = new int[9];
        for (int x = 0; x < 9; x++) {
            ids[x] = h.tile(x, y);
        }
        return ids;
    }

    private void hit(int x, int y) throws Exception {
        h.call(game, "activateTile", x, y);
    }

    /**
     * Calls processQueue twenty times so that hits queued by earlier hits are also taken.
     */
    private void drainQueue() throws Exception {
        for (int i = 0; i < 20; i++) {
            h.call(game, "processQueue");
        }
    }

    private int score() throws Exception {
        return h.num("GameScreen", "score");
    }

    @Test
    public void eachTileBreaksAfterItsNumberOfHitsForItsPoints() throws Exception {
        // One hit on 3 gives 100, two on 0 add 200 for 300, and three on 1 add 500 for 800. A hit
        // on 14 sets bonusTimer to 400 and leaves 10, and single hits leave 2, 10, 15, 6 and 7
        // unchanged.
        row(7, 3, 0, 1, 14, 2, 10, 15, 6, 7);
        hit(0, 7);
        assertEquals(100, score());
        hit(1, 7);
        assertEquals(100, score());
        hit(1, 7);
        assertEquals(300, score());
        for (int i = 0; i < 3; i++) {
            hit(2, 7);
        }
        assertEquals(800, score());
        hit(3, 7);
        assertEquals(400, h.num("GameScreen", "bonusTimer"));
        for (int x = 4; x < 9; x++) {
            hit(x, 7);
        }
        assertArrayEquals(new int[] {10, 10, 10, 10, 2, 10, 15, 6, 7}, row(7));
        assertEquals(800, score());
    }

    @Test
    public void transformedOneStrikeFinishesRacksAndTripods() throws Exception {
        h.set("GameScreen", "mode", 1);
        // In mode 1, one strike each on 0 and 1 scores nothing yet. Draining the queue clears both
        // and adds their usual 200 and 500, for 700.
        row(7, 0, 1, 10, 10, 10, 10, 10, 10, 10);
        hit(0, 7);
        hit(1, 7);
        assertEquals(0, score());
        drainQueue();
        assertArrayEquals(new int[] {10, 10, 10, 10, 10, 10, 10, 10, 10}, row(7));
        assertEquals(700, score());
    }

    @Test
    public void ladderFootBreaksThePiecesAboveIt() throws Exception {
        row(4, 10, 10, 10, 10, 10, 10, 10, 10, 10);
        for (int y = 5; y < 8; y++) {
            row(y, 10, 10, 10, 10, y == 7 ? 5 : 4, 10, 10, 10, 4);
        }
        // Striking foot 5 clears it and marks the 4s at rows 6 and 5 with 99, for 300 points. A 4
        // struck on its own becomes 99 but leaves the 4 below it.
        hit(4, 7);
        drainQueue();
        assertEquals(10, h.tile(4, 7));
        assertEquals(99, h.tile(4, 6));
        assertEquals(99, h.tile(4, 5));
        assertEquals(10, h.tile(4, 4));
        assertEquals(300, score());
        hit(8, 6);
        assertEquals(99, h.tile(8, 6));
        assertEquals(4, h.tile(8, 7));
    }

    @Test
    public void crateTakesInTheTileAboveIt() throws Exception {
        row(6, 10, 10, 10, 1, 10, 10, 10, 10, 10);
        row(7, 10, 10, 10, 9, 10, 10, 10, 10, 10);
        hit(3, 7);
        assertEquals(10, h.tile(3, 7));
        assertEquals(99, h.tile(3, 6));
        // After ten drawBoard calls, the 1 that sat above the crate ends up in the crate's cell.
        for (int i = 0; i < 10; i++) {
            h.call(game, "drawBoard");
        }
        assertEquals(1, h.tile(3, 7));
    }

    @Test
    public void aQueuedHitIsTakenOnceAlsoAfterTheQueueWraps() throws Exception {
        drainQueue();
        h.setTile(0, 6, 10);
        for (int i = 0; i < 20; i++) {
            h.call(game, "enqueueTile", 0, 6);
        }
        drainQueue();
        // The tile is reset to 3 after the drain, so if any of the twenty entries for this cell
        // were taken again, the 3 would change.
        h.setTile(0, 6, 3);
        drainQueue();
        assertEquals(3, h.tile(0, 6));
    }

    @Test
    public void bombChainsThroughBreakableTilesToTheRowsEndAndThrowsThePlayer() throws Exception {
        // Bomb 8 clears itself and changes the 0 and 1 to its right to 11 and 12, scoring 200. It
        // clears 5, 9 and 3 through to the row's end, and leaves the 3, 3 and 14 to its left.
        row(7, 3, 3, 14, 8, 0, 1, 5, 9, 3);
        row(6, 10, 10, 10, 10, 10, 10, 10, 3, 10);
        hit(3, 7);
        drainQueue();
        assertArrayEquals(new int[] {3, 3, 14, 10, 11, 12, 10, 10, 10}, row(7));
        assertEquals(200, score());
        assertEquals(99, h.num("GameScreen", "playerState"));
        row(5, 3, 4, 8, 3, 2, 3, 8, 3, 10);
        // With player slot 1 at 4, the bomb at x 2 moves playerState from 99 to 97.
        h.player()[1] = 4;
        hit(2, 5);
        drainQueue();
        assertArrayEquals(new int[] {3, 4, 10, 10, 2, 3, 8, 3, 10}, row(5));
        assertEquals(97, h.num("GameScreen", "playerState"));
    }
}
