/*
 * Checks GameCanvas's static key state by calling updateKeys by hand, on a host whose game thread
 * is parked, so only these calls move the state forward. keyPressed and keyReleased arrive through
 * the host's canvas, and each query reads the state as of the last update. Mask 4 is what both the
 * RIGHT key code and the '6' key give here.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Key press, hold and tap handling, the shared key masks and the soft-key swap. */
public class InputRulesTest {
    private static Host h;
    private static Class<?> keys;

    @BeforeClass
    public static void start() throws Exception {
        Host.rules();
        h = Host.current();
        // The key state and its queries are static, so every call goes to the class object.
        keys = h.type("GameCanvas");
    }

    @Before
    public void reset() throws Exception {
        // Two updates with no key down age out any press left by an earlier test, both as pressed
        // and as previously held.
        h.set("GameCanvas", "swapSoftKeys", false);
        update();
        update();
    }

    private void update() throws Exception {
        h.call(keys, "updateKeys");
    }

    /**
     * mask is passed on as varargs, so queries that take no argument are called with an empty
     * array.
     */
    private boolean is(String query, Object... mask) throws Exception {
        return (Boolean) h.call(keys, query, mask);
    }

    @Test
    public void aHeldKeyIsPressedForOneUpdateAndHeldUntilReleased() throws Exception {
        h.down(Host.RIGHT);
        update();
        assertTrue(is("isKeyPressed", 4));
        update();
        assertFalse(is("isKeyPressed", 4));
        assertTrue(is("keyHeld", 4));
        h.up(Host.RIGHT);
        // A release clears the held bit right away, before any update runs.
        assertFalse(is("keyHeld", 4));
    }

    @Test
    public void aTapBetweenTwoUpdatesCountsOnceEveryTime() throws Exception {
        for (int tap = 0; tap < 2; tap++) {
            // Both down and up happen before the next update, and the tap must still show as
            // pressed and held for that one update, on every repeat.
            h.down('6');
            h.up('6');
            update();
            assertTrue(is("isKeyPressed", 4));
            assertTrue(is("keyHeld", 4));
            update();
            assertFalse(is("isKeyPressed", 4));
            assertFalse(is("keyHeld", 4));
        }
    }

    @Test
    public void noPressOrReleaseIsLostWhileTheGameThreadUpdatesTheKeys() throws Exception {
        // Stands in for the game loop by updating the keys nonstop on its own thread, racing the
        // test thread's down and up calls.
        Thread game = Host.background(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                update();
            }
            return true;
        });
        try {
            for (int tap = 0; tap < 20000; tap++) {
                h.down(Host.RIGHT);
                // Until an update has copied the press into keysPreviousHeld, keysHeld must keep
                // it; if a concurrent update drops the press, this assertion fails.
                while ((h.num("GameCanvas", "keysPreviousHeld") & 4) == 0) {
                    assertTrue("press lost at tap " + tap, (h.num("GameCanvas", "keysHeld") & 4) != 0);
                }
                h.up(Host.RIGHT);
                // After the release, both words must lose bit 4 within one second.
                for (long end = System.currentTimeMillis() + 1000; ((h.num("GameCanvas", "keysHeld") | h.num("GameCanvas", "keysPreviousHeld")) & 4) != 0;) {
                    assertTrue("release lost at tap " + tap, System.currentTimeMillis() < end);
                }
            }
        } finally {
            game.interrupt();
            game.join();
        }
    }

    @Test
    public void softKeysAndFireAnswerTheirQueriesAndTheSwapExchangesTheSoftKeys() throws Exception {
        h.down(Host.LEFT_SOFT);
        update();
        // Without the swap, the left soft key counts as left soft and as menu, but not as the soft
        // key or as any key.
        assertTrue(is("isLeftSoftPressed"));
        assertTrue(is("isMenuPressed"));
        assertFalse(is("isSoftKeyPressed"));
        assertFalse(is("isAnyKeyPressed"));
        h.up(Host.LEFT_SOFT);
        h.set("GameCanvas", "swapSoftKeys", true);
        update();
        h.down(Host.LEFT_SOFT);
        update();
        // With the swap on, the same key code answers as the soft key instead of left soft.
        assertTrue(is("isSoftKeyPressed"));
        assertFalse(is("isLeftSoftPressed"));
        h.up(Host.LEFT_SOFT);
        update();
        h.down(Host.FIRE);
        update();
        // FIRE counts as menu and as any key, whether or not the soft keys are swapped.
        assertTrue(is("isMenuPressed"));
        assertTrue(is("isAnyKeyPressed"));
        assertFalse(is("isLeftSoftPressed"));
        h.up(Host.FIRE);
    }
}
