/*
 * Exercises the game's own classes directly on one shared host whose game thread is parked at the
 * menu: sprite animation timing, tile map loading and scroll limits, the list and paged-text
 * dialogs, the best-level record and the payment question. Host.rules runs once for the whole
 * class, so GameScreen statics written by one test are still set in the next. Calls that block
 * waiting for keys run on a background thread. Before any key is pressed, the test waits until
 * that thread's stack shows it sleeping inside the dialog loop, so no press arrives before the
 * dialog reads keys.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Animation timing, map data, the list, the record stores and the payment refusal. */
public class DataRulesTest {
    private static Host h;

    @BeforeClass
    public static void start() throws Exception {
        // Only the host is kept; the GameScreen that rules returns is not needed here, since every
        // object under test is built fresh.
        Host.rules();
        h = Host.current();
    }

    /**
     * getDeclaredField only looks at the target's own class, so the field must be declared there
     * and not inherited.
     */
    private static Object field(Object target, String name) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    @Test
    public void animationsFinishAfterTheirTicksThenLoopOrHoldTheLastFrame() throws Exception {
        Object sprite = h.type("Sprite").getConstructor(String.class).newInstance("player");
        h.call(sprite, "setSequence", 6, true);
        // Three updates are not enough to finish sequence 6 with the sprite as constructed; the
        // fourth finishes it and leaves frameIndex back at 0.
        for (int i = 0; i < 3; i++) {
            h.call(sprite, "update");
        }
        assertFalse((Boolean) field(sprite, "finished"));
        h.call(sprite, "update");
        assertTrue((Boolean) field(sprite, "finished"));
        assertEquals(0, field(sprite, "frameIndex"));
        Field loop = sprite.getClass().getDeclaredField("loop");
        loop.setAccessible(true);
        // There is no setter in use, so loop is cleared by reflection before the same sequence is
        // started again.
        loop.setBoolean(sprite, false);
        h.call(sprite, "setSequence", 6, true);
        // With loop off, six updates leave the sequence finished at frameIndex 1 rather than back
        // at 0.
        for (int i = 0; i < 6; i++) {
            h.call(sprite, "update");
        }
        assertTrue((Boolean) field(sprite, "finished"));
        assertEquals(1, field(sprite, "frameIndex"));
    }

    @Test
    public void aLaterMapLoadsItsTilesAndMirrorBitsWithinTheGridsBounds() throws Exception {
        Object map = h.type("TileMap").newInstance();
        h.call(map, "load", 2);
        // The grid is read row-major with nine columns, so cell (5, 4) is flag index 4 * 9 + 5 =
        // 41; that cell has only the vertical mirror bit.
        assertEquals((short) 0, h.call(map, "tileAt", 5, 0));
        assertTrue(((boolean[]) field(map, "mirrorX"))[5]);
        assertEquals((short) 2, h.call(map, "tileAt", 5, 4));
        assertTrue(((boolean[]) field(map, "mirrorY"))[4 * 9 + 5]);
        assertFalse(((boolean[]) field(map, "mirrorX"))[4 * 9 + 5]);
        // Column 9 is one past the last column and row -1 is above the first, and both read back
        // as 10.
        assertEquals((short) 10, h.call(map, "tileAt", 9, 0));
        assertEquals((short) 10, h.call(map, "tileAt", 0, -1));
        // Row 8 lies outside the eight rows the other tests use; the test only needs this call to
        // return normally.
        h.call(map, "setTile", 0, 8, (byte) 3);
        // Worked example: (5, -200) stores offsetX 0 and offsetY -132, and a later offsetY of 30
        // is stored as 0, so both axes are held within range.
        h.call(map, "setOffset", 5, -200);
        assertEquals(0, field(map, "offsetX"));
        assertEquals(-132, field(map, "offsetY"));
        h.call(map, "setOffset", 0, 30);
        assertEquals(0, field(map, "offsetY"));
    }

    @Test
    public void theListKeepsItsSelectionWithinItsItemsAndReturnsTheChosenValue() throws Exception {
        Object panel = h.type("UiPanel").getConstructors()[0].newInstance(40, 66, 100, 100, 0, 0, 1, 5);
        // After this call x is 10 and height is 80, taken from the second and fifth arguments.
        h.call(panel, "setRegion", 3, 10, 20, 90, 80);
        assertEquals(10, field(panel, "x"));
        assertEquals(80, field(panel, "height"));
        for (int i = 0; i < 3; i++) {
            // Items 0, 1 and 2 carry the values 10, 11 and 12; choose returns the value, not the
            // index.
            h.call(panel, "addItem", i, "item", 10 + i);
        }
        Object dialog = h.type("DialogScreen").getConstructors()[0].newInstance(h.get("GameScreen", "canvas"));
        Image background = Image.createImage(176, 208);
        // The array lets the lambda write its result; 99 shows whether a write never happened.
        int[] chosen = {99};
        Thread list = Host.background(() -> (chosen[0] = (Integer) h.call(dialog, "choose", panel, background)) > 0);
        h.until(() -> Host.stackOf(list).contains("GameCanvas.sleep DialogScreen.runList"));
        // Four presses over three items stop at index 2 and four presses back stop at 0: the
        // selection is held at the ends instead of wrapping.
        for (int i = 0; i < 4; i++) {
            h.press(Host.DOWN);
        }
        assertEquals(2, field(panel, "selectedIndex"));
        for (int i = 0; i < 4; i++) {
            h.press(Host.UP);
        }
        assertEquals(0, field(panel, "selectedIndex"));
        h.press(Host.DOWN);
        h.press(Host.FIRE);
        list.join(5000);
        // One press down and FIRE picks item 1, whose value is 11.
        assertEquals(11, chosen[0]);
        Thread again = Host.background(() -> (chosen[0] = (Integer) h.call(dialog, "choose", panel, background)) > 0);
        h.until(() -> Host.stackOf(again).contains("GameCanvas.sleep DialogScreen.runList"));
        h.press(Host.RIGHT_SOFT);
        again.join(5000);
        // The right soft key leaves the list with -1.
        assertEquals(-1, chosen[0]);
    }

    @Test
    public void thePageEndCharacterStartsANewPage() throws Exception {
        Object panel = h.type("UiPanel").getConstructors()[0].newInstance(4, 54, 160, 100, 0xffffff, 0, 0, 0);
        Object dialog = h.type("DialogScreen").getConstructors()[0].newInstance(h.get("GameScreen", "canvas"));
        // The '~' in "a~b" splits the text into two pages, and each one waits for the left soft
        // key while typeText sleeps.
        Thread text = Host.background(() -> (Boolean) h.call(dialog, "showText", panel, "a~b", null));
        for (int page = 0; page < 2; page++) {
            h.until(() -> Host.stackOf(text).contains("Thread.sleep DialogScreen.typeText"));
            h.press(Host.LEFT_SOFT);
        }
        text.join(5000);
        // The thread has ended after exactly two presses, so the text showed two pages.
        assertFalse(text.isAlive());
    }

    @Test
    public void theBestLevelIsWrittenAndReadBack() throws Exception {
        // Write 4, clear the field, then load: getting 4 back shows the value went through the
        // record store.
        h.set("GameScreen", "bestLevel", 4);
        h.call(h.type("GameScreen"), "saveBestLevel");
        h.set("GameScreen", "bestLevel", 0);
        h.call(h.type("GameScreen"), "loadBestLevel");
        assertEquals(4, h.num("GameScreen", "bestLevel"));
    }

    @Test
    public void bothAnswersToThePaymentQuestionRefuseAndAStoredUnlockPasses() throws Exception {
        h.set("GameScreen", "level", 1);
        for (int key : new int[] {Host.LEFT_SOFT, Host.RIGHT_SOFT}) {
            // paid starts true, so a refusal only passes if checkPayment really returned false.
            boolean[] paid = {true};
            Thread question = Host.background(() -> paid[0] = (Boolean) h.call(h.type("GameScreen"), "checkPayment"));
            // The question is waiting for its answer while the thread yields inside checkPayment.
            h.until(() -> Host.stackOf(question).contains("Thread.yield GameScreen.checkPayment"));
            h.press(key);
            question.join(5000);
            assertFalse(paid[0]);
            assertEquals(0, h.num("GameScreen", "unlockedLevel"));
        }
        h.set("GameScreen", "unlockedLevel", (byte) 99);
        h.call(h.type("GameScreen"), "saveUnlock");
        h.set("GameScreen", "unlockedLevel", (byte) 0);
        h.set("GameScreen", "level", 9);
        // This call runs on the test thread with no key pressed, so it must return straight away
        // once the stored unlock is loaded; it also restores unlockedLevel to 99.
        assertTrue((Boolean) h.call(h.type("GameScreen"), "checkPayment"));
        assertEquals(99, h.num("GameScreen", "unlockedLevel"));
    }
}
