/*
 * Runs each job of the game end to end: a fresh P11 per test, driven by key presses on its real
 * game thread. The current screen is judged by the method names on the game thread's stack. Where
 * reaching a state by play would be slow, a test writes GameScreen statics directly, such as
 * score, elapsedTicks, timers or the enemy position, then waits for the game loop to react.
 * Host.launch stops the game thread left by the previous test. Only relaunch restarts the game on
 * the same host, so its record stores stay.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * One test for each job of the game, run as its users run it: P11 in the MIDP host, driven by keys.
 */
public class JobsTest {
    /**
     * JUnit makes a new instance for each test, so h always refers to the host that test launched.
     */
    private Host h;

    @Test
    public void launchAsksForMusicThenShowsTheSplashAndTheMenu() throws Exception {
        h = Host.launch();
        h.waitFor("GameCanvas.drawTextBox");
        h.press(Host.LEFT_SOFT);
        h.waitFor("GameScreen.showSplash");
        // Answering the first question with the left soft key turns music on.
        assertTrue((Boolean) h.get("GameScreen", "musicOn"));
        h.waitFor("DialogScreen.runList");
        assertEquals("新的游戏", ((String[]) h.get("GameScreen", "menuPanel").getClass().getField("itemTexts")
                .get(h.get("GameScreen", "menuPanel")))[0]);
    }

    @Test
    public void mainMenuMovesTheSelectionAndTheRightSoftKeyShowsItAgain() throws Exception {
        h = Host.launch();
        h.toMenu(false);
        Object panel = h.get("GameScreen", "menuPanel");
        h.press(Host.DOWN);
        h.press(Host.DOWN);
        h.press(Host.UP);
        // Down, down, up from the top leaves index 1.
        assertEquals(1, panel.getClass().getField("selectedIndex").getInt(panel));
        h.press(Host.RIGHT_SOFT);
        // The right soft key puts the selection back at 0 without leaving the list.
        h.until(() -> panel.getClass().getField("selectedIndex").getInt(panel) == 0);
        assertTrue(h.in("DialogScreen.runList"));
        h.choose(2);
        h.waitFor("DialogScreen.typeText");
    }

    @Test
    public void newGameTellsTheStoryThenIntroducesLevelOneAndPlays() throws Exception {
        h = Host.launch();
        h.toMenu(false);
        h.choose(0);
        h.waitFor("GameScreen.showStory");
        // The story shows at least six pages before the level introduction.
        assertTrue(h.turnPages("GameScreen.startLevel") >= 6);
        h.waitFor("GameScreen.slideInBoard");
        assertEquals(0, h.num("GameScreen", "level"));
        assertEquals(3, h.num("GameScreen", "lives"));
        h.until(() -> !h.in("GameScreen.slideInBoard") && h.num("GameScreen", "elapsedTicks") > 0);
        // Level 1 starts as level index 0 with three lives and the player at column 1, row 7.
        assertEquals(1, h.player()[0]);
        assertEquals(7, h.player()[1]);
    }

    @Test
    public void playWalksClimbsAndStrikesTheBombRow() throws Exception {
        h = Host.launch();
        h.toMenu(false);
        h.play();
        // One '6' tap between frames moves the player 2 units inside column 1 without changing
        // column.
        h.down('6');
        h.up('6');
        Thread.sleep(300);
        assertEquals(1, h.player()[0]);
        assertEquals(2, h.player()[2]);
        h.walk(Host.RIGHT, 0, 2);
        h.strike();
        // One strike from column 2 scores 300, and cells (3, 7) and (5, 7) then read 10 and 12.
        h.until(() -> h.num("GameScreen", "score") == 300);
        assertEquals(10, h.tile(3, 7));
        assertEquals(12, h.tile(5, 7));
        h.walk(Host.LEFT, 0, 0);
        h.walk(Host.UP, 1, 6);
        assertEquals(0, h.player()[0]);
    }

    @Test
    public void transformationBreaksAtOneHitAndStunsTheEnemy() throws Exception {
        h = Host.launch();
        h.toMenu(false);
        h.play();
        int[] p = h.player();
        // Striking tile 14 switches mode to 1 and swaps the player's sprite for zhangFeiSprite.
        h.setTile(p[0], p[1], 14);
        h.strike();
        h.until(() -> h.num("GameScreen", "mode") == 1);
        assertSame(h.get("GameScreen", "zhangFeiSprite"), h.get("GameScreen", "playerSprite"));
        h.setTile(p[0], p[1], 1);
        h.strike();
        // In mode 1, one strike turns tile 1 into 10 and adds 200, taking the score from 300 to
        // 500.
        h.until(() -> h.tile(p[0], p[1]) == 10);
        assertEquals(500, h.num("GameScreen", "score"));
        int[] e = (int[]) h.get("GameScreen", "enemyPos");
        // The enemy is placed on the player; in mode 1 this sets invincibleTimer and costs no
        // life.
        e[0] = p[0];
        e[1] = p[1];
        h.until(() -> h.num("GameScreen", "invincibleTimer") > 0);
        assertEquals(3, h.num("GameScreen", "lives"));
        // At 1, bonusTimer runs out on the next tick, so moveSpeed goes back to 2 and the normal
        // sprite returns.
        h.set("GameScreen", "bonusTimer", 1);
        h.until(() -> h.num("GameScreen", "moveSpeed") == 2);
        assertNotSame(h.get("GameScreen", "zhangFeiSprite"), h.get("GameScreen", "playerSprite"));
    }

    @Test
    public void enemyChasesThenPursuesThenSpeedsUpAsTheThresholdsPass() throws Exception {
        h = Host.launch();
        h.toMenu(false);
        h.play();
        assertTrue((Boolean) h.get("GameScreen", "phaseOneDialogPending"));
        // Each tick count is one past a threshold (400, 6000, 12000), so the game passes each
        // stage without waiting for it.
        h.set("GameScreen", "elapsedTicks", 401L);
        h.until(() -> !(Boolean) h.get("GameScreen", "phaseOneDialogPending"));
        assertTrue((Boolean) h.get("GameScreen", "phaseTwoDialogPending"));
        h.set("GameScreen", "elapsedTicks", 6001L);
        h.until(() -> !(Boolean) h.get("GameScreen", "phaseTwoDialogPending"));
        assertEquals(1, h.num("GameScreen", "enemySpeed"));
        h.set("GameScreen", "elapsedTicks", 12001L);
        h.until(() -> h.num("GameScreen", "enemySpeed") == 2);
        int[] e = (int[]) h.get("GameScreen", "enemyPos");
        e[0] = h.player()[0];
        e[1] = h.player()[1];
        // Being caught costs a life; when play resumes, enemySpeed is back at 1.
        h.until(() -> h.num("GameScreen", "lives") == 2);
        h.untilPlaying();
        assertEquals(1, h.num("GameScreen", "enemySpeed"));
    }

    @Test
    public void caughtPlayerLosesALifeAndTheLastLifeShowsTheFailureScreen() throws Exception {
        h = Host.launch();
        h.toMenu(false);
        h.play();
        int[] e = (int[]) h.get("GameScreen", "enemyPos");
        e[0] = h.player()[0];
        e[1] = h.player()[1];
        h.waitFor("GameScreen.playDeath");
        h.until(() -> h.num("GameScreen", "lives") == 2);
        h.untilPlaying();
        assertEquals(0, h.num("GameScreen", "level"));
        // Starting from one life, being caught drops lives to 0.
        h.set("GameScreen", "lives", 1);
        e[0] = h.player()[0];
        e[1] = h.player()[1];
        h.until(() -> h.num("GameScreen", "lives") == 0);
        h.until(() -> !h.in("GameScreen.startLevel"));
        Thread.sleep(300);
        // Even 300 ms after startLevel ends, the menu has not opened: the failure screen waits for
        // a key, and '2' leads back to the menu.
        assertFalse(h.in("DialogScreen.runList"));
        h.press('2');
        h.waitFor("DialogScreen.runList");
    }

    @Test
    public void clearingALevelRecordsTheBestLevelAndStartsTheNext() throws Exception {
        h = Host.launch();
        h.toMenu(false);
        // A stored unlock of 99 lets the payment check after the first level pass without asking.
        h.set("GameScreen", "unlockedLevel", (byte) 99);
        h.play();
        for (int level = 0; level < 2; level++) {
            int[] p = h.player();
            // The score starts 100 short of the target, and one strike on tile 3 reaches it.
            h.set("GameScreen", "score", h.num("GameScreen", "targetScore") - 100);
            h.setTile(p[0], p[1], 3);
            h.strike();
            h.waitFor("GameScreen.showLevelClear");
            int next = level + 1;
            h.until(() -> h.num("GameScreen", "level") == next);
            h.untilPlaying();
        }
        assertEquals(1, h.num("GameScreen", "bestLevel"));
        RecordStore store = RecordStore.openRecordStore("HitIt", false);
        // After clearing two levels, bestLevel is 1, and record 1 in store "HitIt" holds 1 in its
        // first byte.
        assertEquals(1, store.getRecord(1)[0]);
        // Reaching the target on level index 9 ends the game and goes back to the menu.
        h.set("GameScreen", "level", 9);
        h.set("GameScreen", "score", h.num("GameScreen", "targetScore"));
        h.waitFor("DialogScreen.runList");
    }

    @Test
    public void refusedPaymentReturnsToTheMenuAndANewGamePlays() throws Exception {
        h = Host.launch();
        h.toMenu(false);
        h.play();
        int[] p = h.player();
        // From 2900, the strike on tile 3 reaches the target and brings up the payment question
        // for level index 1.
        h.set("GameScreen", "score", 2900);
        h.setTile(p[0], p[1], 3);
        h.strike();
        h.waitFor("GameScreen.checkPayment");
        assertEquals(1, h.num("GameScreen", "level"));
        h.press(Host.RIGHT_SOFT);
        h.waitFor("DialogScreen.runList");
        h.choose(0);
        h.turnPages("GameScreen.startLevel");
        h.untilPlaying();
        // A new game after the refusal resets gameOutcome and level to 0.
        assertEquals(0, h.num("GameScreen", "gameOutcome"));
        assertEquals(0, h.num("GameScreen", "level"));
    }

    @Test
    public void inGameMenuResumesTogglesMusicAndReturnsToTheMainMenu() throws Exception {
        h = Host.launch();
        h.toMenu(false);
        h.play();
        h.press(Host.LEFT_SOFT);
        h.waitFor("GameScreen.showInGameMenu");
        // FIRE on the first in-game item resumes play.
        h.press(Host.FIRE);
        h.until(() -> !h.in("GameScreen.showInGameMenu"));
        h.press(Host.LEFT_SOFT);
        h.waitFor("GameScreen.showInGameMenu");
        // The third item turns music on, since the game was started with it off.
        h.choose(2);
        h.until(() -> (Boolean) h.get("GameScreen", "musicOn"));
        h.until(() -> !h.in("GameScreen.showInGameMenu"));
        h.set("GameScreen", "bonusTimer", 400);
        h.until(() -> h.num("GameScreen", "mode") == 1);
        h.press(Host.LEFT_SOFT);
        h.waitFor("GameScreen.showInGameMenu");
        h.choose(1);
        h.waitFor("DialogScreen.runList");
        // Leaving for the main menu from mode 1 sets lives to -101, mode to 0 and moveSpeed to 2.
        assertEquals(-101, h.num("GameScreen", "lives"));
        assertEquals(0, h.num("GameScreen", "mode"));
        assertEquals(2, h.num("GameScreen", "moveSpeed"));
    }

    @Test
    public void continueOffersTheBestLevelKeptFromAnEarlierLaunch() throws Exception {
        h = Host.launch();
        h.toMenu(false);
        // The saved best level has to survive the relaunch for Continue to offer it.
        h.set("GameScreen", "bestLevel", 2);
        h.call(h.type("GameScreen"), "saveBestLevel");
        h = h.relaunch();
        h.toMenu(false);
        assertEquals(2, h.num("GameScreen", "bestLevel"));
        h.choose(1);
        h.waitFor("GameScreen.startLevel");
        // UP stops at the stored best level, 2, and three DOWN presses stop at 0.
        h.press(Host.UP);
        assertEquals(2, h.num("GameScreen", "level"));
        for (int i = 0; i < 3; i++) {
            h.press(Host.DOWN);
        }
        assertEquals(0, h.num("GameScreen", "level"));
        h.press(Host.LEFT_SOFT);
        h.untilPlaying();
    }

    @Test
    public void helpShowsItsPagesAndReturnsToTheMenu() throws Exception {
        h = Host.launch();
        h.toMenu(false);
        h.choose(2);
        h.waitFor("DialogScreen.typeText");
        // Help runs to at least three pages and About to exactly one before the menu returns.
        assertTrue(h.turnPages("DialogScreen.runList") >= 3);
    }

    @Test
    public void aboutShowsTheStudioPage() throws Exception {
        h = Host.launch();
        h.toMenu(false);
        h.choose(3);
        h.waitFor("DialogScreen.typeText");
        assertEquals(1, h.turnPages("DialogScreen.runList"));
    }

    @Test
    public void exitAsksAboutTheAdvertAndEndsTheMidlet() throws Exception {
        h = Host.launch();
        h.toMenu(false);
        h.choose(4);
        h.waitFor("GameCanvas.drawTextBox");
        // The left soft key on the advert question ends the game thread.
        h.press(Host.LEFT_SOFT);
        h.until(() -> !h.alive());
    }

    @Test
    public void musicPlaysTheMenuAndLevelTracksOnlyWhenOn() throws Exception {
        h = Host.launch();
        h.toMenu(true);
        // soundLevel is 0 at the menu and 1 in a level with music on, and -1 in play with music
        // off.
        assertEquals(0, h.num("GameCanvas", "soundLevel"));
        h.play();
        assertEquals(1, h.num("GameCanvas", "soundLevel"));
        h = Host.launch();
        h.toMenu(false);
        h.play();
        assertEquals(-1, h.num("GameCanvas", "soundLevel"));
    }
}
