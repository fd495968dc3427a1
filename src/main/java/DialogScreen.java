/**
 * Runs the modal text and list screens, drawing through GameCanvas's static Graphics and polling
 * its key state in busy loops until menu/fire or the soft key is pressed. showText fills the
 * UiPanel's box with text page by page, each character drawn twice for a shadow, and returns true
 * only when menu/fire ended the last page. Text must fit the 200-character buffer, or getChars
 * throws. choose moves the selection with the 16 and 1 key masks, clamps it to the items,
 * scrolls one line height at a time to keep it visible, and redraws every 50 ms. It returns the
 * selected itemValues entry, -1 on the soft key, or 0 after an exception. Both draw their background
 * image, when there is one, over the cleared screen on every page or frame.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DialogScreen {
    private char[] textChars = new char[200];
    private GameCanvas gameCanvas;

    public DialogScreen(GameCanvas gameCanvas) {
        this.gameCanvas = gameCanvas;
    }

    public final boolean showText(UiPanel list, String text, Image background) {
        return typeText(list, text, background, false);
    }

    public final int choose(UiPanel list, Image background) {
        try {
            return runList(list, background);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return 0;
        }
    }

    private int runList(UiPanel list, Image background) {
        GameCanvas.updateKeys();
        int scrollOffset = 0;
        list.selectedIndex = 0;
        int height = GameCanvas.graphics.getFont().getHeight();
        GameCanvas.graphics.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
        GameCanvas.graphics.setClip(list.x - 1, list.y, list.width, list.height);
        while (!GameCanvas.isMenuPressed() && !GameCanvas.isSoftKeyPressed()) {
            GameCanvas.beginFrame();
            GameCanvas.updateKeys();
            this.gameCanvas.clearScreen(0);
            GameCanvas.graphics.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
            if (GameCanvas.isKeyPressed(16)) {
                ++list.selectedIndex;
            } else if (GameCanvas.isKeyPressed(1)) {
                --list.selectedIndex;
            }
            if (list.selectedIndex < 0) {
                list.selectedIndex = 0;
            }
            if (list.selectedIndex > list.itemCount - 1) {
                list.selectedIndex = list.itemCount - 1;
            }
            if (list.selectedIndex * height + scrollOffset > list.height - height) {
                scrollOffset -= height;
            }
            if (list.selectedIndex * height + scrollOffset < 0) {
                scrollOffset += height;
            }
            int itemY = scrollOffset;
            for (int itemIndex = 0; itemIndex < list.itemCount; ++itemIndex) {
                GameCanvas.graphics.setColor(list.shadowColor);
                if (list.selectedIndex == itemIndex) {
                    GameCanvas.graphics.setColor(254, 253, 173);
                    GameCanvas.graphics.fillRect(list.x - 1, list.y + itemY, 66, 17);
                    GameCanvas.graphics.setColor(220, 155, 37);
                    GameCanvas.graphics.drawRect(list.x - 2, list.y + itemY - 1, 66, 18);
                    GameCanvas.graphics.setColor(124, 20, 5);
                }
                GameCanvas.graphics.drawString(list.itemTexts[itemIndex], list.x, list.y + itemY, 0);
                itemY += height;
            }
            this.gameCanvas.flushFrame();
            GameCanvas.sleep(50);
        }
        GameCanvas.graphics.setClip(0, 0, GameCanvas.width, GameCanvas.height);
        GameCanvas.graphics.setColor(list.shadowColor);
        if (GameCanvas.isSoftKeyPressed()) {
            return -1;
        }
        return list.itemValues[list.selectedIndex];
    }

    // Control characters: '|' new line, '<' back to the left edge, '>' right-align the rest,
    // '_' jump to the bottom line, '~' end the page.
    private boolean typeText(UiPanel list, String text, Image background, boolean showArrows) {
        int x = list.x;
        int y = list.y;
        int width = list.width;
        int boxHeight = list.height;
        text.getChars(0, text.length(), this.textChars, 0);
        int charIndex = 0;
        int charWidth = GameCanvas.graphics.getFont().charWidth(this.textChars[0]);
        int height = GameCanvas.graphics.getFont().getHeight();
        while (charIndex < text.length()) {
            this.gameCanvas.clearScreen(0);
            if (background != null) {
                GameCanvas.graphics.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
            for (int lineY = y + 3; lineY < boxHeight + y - 3 - height; lineY += height) {
                int lineX = x + 3;
                while (lineX < width + x - 3 - charWidth && charIndex < text.length()) {
                    if (this.textChars[charIndex] == '|') {
                        lineX = x + 2;
                        lineY += height;
                        ++charIndex;
                        continue;
                    }
                    if (this.textChars[charIndex] == '<') {
                        lineX = x + 2;
                        ++charIndex;
                        continue;
                    }
                    if (this.textChars[charIndex] == '>') {
                        lineX = x + width - 2;
                        for (int k = charIndex + 1; k < text.length(); ++k) {
                            lineX -= GameCanvas.graphics.getFont().charWidth(this.textChars[k]);
                        }
                        ++charIndex;
                        continue;
                    }
                    if (this.textChars[charIndex] == '_') {
                        lineY = y + boxHeight - 2 - height;
                        ++charIndex;
                        continue;
                    }
                    if (this.textChars[charIndex] == '~') {
                        lineY = y + boxHeight;
                        ++charIndex;
                        break;
                    }
                    charWidth = GameCanvas.graphics.getFont().charWidth(this.textChars[charIndex]);
                    GameCanvas.graphics.setColor(list.shadowColor);
                    GameCanvas.graphics.drawChar(this.textChars[charIndex], lineX + 1, lineY + 1, 0);
                    GameCanvas.graphics.setColor(list.textColor);
                    GameCanvas.graphics.drawChar(this.textChars[charIndex], lineX, lineY, 0);
                    lineX += charWidth;
                    ++charIndex;
                }
            }
            if (showArrows) {
                GameCanvas.drawImageRegion(GameCanvas.graphics, UiPanel.sharedImage, 0, 0, 16, 16, 0, 151, 153, 0);
                GameCanvas.drawImageRegion(GameCanvas.graphics, UiPanel.sharedImage, 15, 0, 16, 16, 0, 0, 153, 0);
            }
            this.gameCanvas.flushFrame();
            GameCanvas.updateKeys();
            try {
                Thread.sleep(200L);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            while (!GameCanvas.isMenuPressed() && !GameCanvas.isSoftKeyPressed()) {
                GameCanvas.updateKeys();
                try {
                    Thread.sleep(50L);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        return GameCanvas.isMenuPressed();
    }
}
