/*
 * Supplies the full-screen canvas plus the static drawing, timing, random and input services the
 * rest of the game uses. paint only records the platform's Graphics and a DirectGraphics wrapper
 * in static fields; game code draws straight into that object, then calls flushFrame, which
 * repaints and blocks until paint has run. Key events set bits in keysHeld, and updateKeys turns
 * bits newly set since its previous call into keysPressed, so one press is reported for one update
 * only. Loops pace themselves with beginFrame at the start and sleep at the end.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class GameCanvas extends FullCanvas {
    /**
     * Set by hideNotify and cleared by showNotify; flushFrame spins while it is true.
     */
    public static boolean hidden = false;
    private static GameCanvas instance = null;
    /**
     * Replaced in paint whenever the platform passes a different Graphics, so it is unset until
     * the first paint.
     */
    public static Graphics graphics;
    public static DirectGraphics directGraphics = null;
    public static Random random = new Random();
    public static int width = 0;
    public static int height = 0;
    private static long frameStartTime = 0L;
    /**
     * Bit sets of keyCodeToMask values: keysHeld follows key events, keysPreviousHeld is the
     * snapshot from the last updateKeys, and keysPressed is the difference between them.
     */
    private static int keysHeld = 0;
    private static int keysPressed = 0;
    private static int keysPreviousHeld = 0;
    private static int keysReleased = 0;
    /**
     * Exchanges which soft key, mask 4096 or 8192, counts as menu and which as the soft key in the
     * two query methods.
     */
    public static boolean swapSoftKeys = false;
    /**
     * The music track last asked for, -1 before any; player plays it.
     */
    public static int soundLevel = -1;
    private static Player player = null;

    public static final void beginFrame() {
        GameCanvas.frameStartTime = System.currentTimeMillis();
    }

    /**
     * Advances the start time by ms and yields until the clock passes it, so a pass bracketed by
     * beginFrame and sleep(50) lasts at least 50 ms; repeated calls without a reset add
     * up.
     */
    public static final void sleep(int ms) {
        for (GameCanvas.frameStartTime += ms; GameCanvas.frameStartTime > System.currentTimeMillis(); Thread.yield()) {
        }
    }

    public final void clearScreen(int color) {
        GameCanvas.graphics.setColor(color);
        GameCanvas.graphics.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
    }

    /**
     * Uses the same control characters as DialogScreen, except '~', and draws no shadow; style 0 first
     * paints a grey panel. Text is copied into a 40-character buffer, so longer strings throw.
     * Returns true when menu/fire, rather than the soft key, closes the box.
     */
    public final boolean drawTextBox(int x, int y, int width, int height, int style, String text) {
        char[] chars = new char[40];
        text.getChars(0, text.length(), chars, 0);
        int charIndex = 0;
        if (style == 0) {
            GameCanvas.graphics.setColor(100, 100, 100);
            GameCanvas.graphics.fillRect(x, y, width, height);
            GameCanvas.graphics.setColor(200, 200, 200);
            GameCanvas.graphics.fillRect(x + 1, y + 1, width, height);
            GameCanvas.graphics.setColor(0);
        }
        int lineHeight = GameCanvas.graphics.getFont().getHeight();
        for (int lineY = y + 2; lineY < y + height - 2; lineY += lineHeight) {
            int lineX = x + 2;
            while (lineX < x + width - 2 && charIndex < text.length()) {
                if (chars[charIndex] == '|') {
                    lineX = x + 2;
                    lineY += lineHeight;
                    ++charIndex;
                    continue;
                }
                if (chars[charIndex] == '<') {
                    lineX = x + 2;
                    ++charIndex;
                    continue;
                }
                if (chars[charIndex] == '>') {
                    lineX = x + width - 2;
                    for (int k = charIndex + 1; k < text.length(); ++k) {
                        lineX -= GameCanvas.graphics.getFont().charWidth(chars[k]);
                    }
                    ++charIndex;
                    continue;
                }
                if (chars[charIndex] == '_') {
                    lineY = y + height - 2 - lineHeight;
                    ++charIndex;
                    continue;
                }
                int charWidth = GameCanvas.graphics.getFont().charWidth(chars[charIndex]);
                GameCanvas.graphics.drawChar(chars[charIndex], lineX, lineY, 0);
                lineX += charWidth;
                ++charIndex;
            }
        }
        this.flushFrame();
        try {
            Thread.sleep(200L);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        updateKeys();
        while (!GameCanvas.isMenuPressed() && !GameCanvas.isSoftKeyPressed()) {
            updateKeys();
            Thread.yield();
        }
        return GameCanvas.isMenuPressed();
    }

    /**
     * Ignores the two trailing arguments; only create calls it.
     */
    private GameCanvas(int width, int height, int unused1, int unused2) {
        GameCanvas.height = height;
        GameCanvas.width = width;
    }

    /**
     * After the first call the stored instance is returned and the new size is ignored.
     */
    public static final GameCanvas create(int width, int height, int unused1, int unused2) {
        if (instance != null) {
            return instance;
        }
        instance = new GameCanvas(width, height, unused1, unused2);
        return instance;
    }

    /**
     * serviceRepaints waits for paint to finish, so when this returns the frame drawn into
     * graphics has been handed to the display.
     */
    public final void flushFrame() {
        while (hidden) {
            Thread.yield();
        }
        repaint();
        serviceRepaints();
    }

    /**
     * graphics is set by the first paint, which comes a little after the canvas is made current.
     */
    public static final void prepareScreen() {
        while (GameCanvas.graphics == null) {
            instance.repaint();
            Thread.yield();
        }
    }

    protected final void paint(Graphics graphics) {
        if (GameCanvas.graphics != graphics) {
            GameCanvas.graphics = graphics;
            directGraphics = DirectUtils.getDirectGraphics(GameCanvas.graphics);
        }
    }

    // Keys that went down since the previous call become "pressed".
    // Key events come on the host's thread, so the key bits change under the canvas's lock.
    public static final void updateKeys() {
        synchronized (instance) {
            // A release that keyReleased deferred takes effect once an update has reported the press.
            keysHeld &= ~(keysReleased & keysPreviousHeld);
            keysReleased &= ~keysPreviousHeld;
            // Example: previous 0b0001 and held 0b0101 give pressed 0b0100; a key kept down stops
            // counting as pressed on the next call.
            keysPressed = ~keysPreviousHeld & keysHeld;
            keysPreviousHeld = keysHeld;
        }
    }

    protected final synchronized void keyPressed(int keyCode) {
        keysHeld |= keyCodeToMask(keyCode);
    }

    protected final synchronized void keyReleased(int keyCode) {
        // A key released before any updateKeys saw it stays set in keysHeld until the next update
        // has reported the press.
        if ((keysPreviousHeld & keyCodeToMask(keyCode)) != 0) {
            keysHeld &= ~keyCodeToMask(keyCode);
        } else {
            keysReleased |= keyCodeToMask(keyCode);
        }
    }

    public static final boolean keyHeld(int mask) {
        if ((keysHeld & mask) != 0) {
            return true;
        }
        return false;
    }

    public static final boolean isKeyPressed(int mask) {
        if ((keysPressed & mask) != 0) {
            return true;
        }
        return false;
    }

    /**
     * The final update folds the triggering key into keysPreviousHeld, so the press is not
     * reported again to the caller.
     */
    public final void waitForInput() {
        updateKeys();
        while (!isAnyKeyPressed() && !isSoftKeyPressed() && !isMenuPressed()) {
            updateKeys();
            Thread.yield();
        }
        updateKeys();
    }

    public static final boolean isAnyKeyPressed() {
        // 4095 covers every mask keyCodeToMask returns from 1 to 2048, leaving out only the
        // soft-key masks 4096 and 8192.
        return isKeyPressed(4095);
    }

    // Maps soft keys, the d-pad and keypad digits to input bit masks.
    private static int keyCodeToMask(int keyCode) {
        // Codes 50, 54, 52, 56 and 53 share masks with -1, -4, -3, -2 and -5, so either key gives
        // the same input; unknown codes map to 0 and change nothing.
        switch (keyCode) {
            case -1: 
            case 50: {
                return 1;
            }
            case -4: 
            case 54: {
                return 4;
            }
            case -3: 
            case 52: {
                return 64;
            }
            case -2: 
            case 56: {
                return 16;
            }
            case -5: 
            case 53: {
                return 256;
            }
            case -6: {
                return 4096;
            }
            case -7: {
                return 8192;
            }
            case 49: {
                return 128;
            }
            case 51: {
                return 2;
            }
            case 55: {
                return 32;
            }
            case 57: {
                return 8;
            }
            case 35: {
                return 512;
            }
            case 42: {
                return 2048;
            }
            case 48: {
                return 1024;
            }
        }
        return 0;
    }

    public static final boolean isSoftKeyPressed() {
        if (swapSoftKeys) {
            return isKeyPressed(4096);
        }
        return isKeyPressed(8192);
    }

    public static final boolean isLeftSoftPressed() {
        if (swapSoftKeys) {
            return isKeyPressed(8192);
        }
        return isKeyPressed(4096);
    }

    /**
     * Menu is the soft key not used by isSoftKeyPressed, combined with mask 256 so the -5 or 53
     * key confirms too.
     */
    public static final boolean isMenuPressed() {
        int mask;
        if (swapSoftKeys) {
            mask = 8192;
        } else {
            mask = 4096;
        }
        return isKeyPressed(mask | 256);
    }

    /**
     * Arguments may come in either order. Example: min 3 and max 5 take a non-negative random
     * modulo 3 and add 3, giving 3, 4 or 5.
     */
    public static final int randomInt(int min, int max) {
        if (max == min) {
            return min;
        }
        if (max < min) {
            int temp = min;
            min = max;
            max = temp;
        }
        return Math.abs(GameCanvas.random.nextInt()) % (max - min + 1) + min;
    }

    /**
     * Clips to the destination rectangle and draws the whole image shifted so the source region
     * lands there. Example: srcX 32 and destX 10 place the image at -22, showing only columns
     * 32..47. Flags 36, BOTTOM|LEFT in MIDP, treat destY as the bottom edge. The clip is reset to
     * the full screen afterwards.
     */
    public static final void drawImageRegion(Graphics graphics, Image image, int srcX, int srcY, int width, int height, int unused1, int destX, int destY, int flags) {
        if (flags == (Graphics.BOTTOM | Graphics.LEFT)) {
            destY -= height;
        }
        graphics.setClip(destX, destY, width, height);
        graphics.clipRect(destX, destY, width, height);
        graphics.drawImage(image, destX - srcX, destY - srcY, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, 0, GameCanvas.width, GameCanvas.height);
        graphics.clipRect(0, 0, GameCanvas.width, GameCanvas.height);
    }

    /**
     * Stops the track playing and plays track 0 menu, 1 level, 2 transformation or 3 death once.
     */
    public static final void playMusic(int track) {
        try {
            if (player != null) {
                player.close();
            }
            soundLevel = track;
            String path = "/music" + track + ".wav";
            player = Manager.createPlayer(path.getClass().getResourceAsStream(path), "audio/x-wav");
            player.start();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Clearing held keys stops a key that was down when the canvas was hidden from staying held
     * after it returns.
     */
    protected final synchronized void hideNotify() {
        GameCanvas.hidden = true;
        GameCanvas.keysHeld = 0;
    }

    protected final void showNotify() {
        GameCanvas.hidden = false;
    }
}
