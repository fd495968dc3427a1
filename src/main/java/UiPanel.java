/*
 * Holds the position, size, colours and entries of one on-screen list or text box, which DialogScreen
 * reads to place text and run item selection. Entries sit in two parallel arrays, labels in
 * itemTexts and result values in itemValues, sharing one index. These arrays exist only when
 * hasItems is 1; with any other value the entry methods do nothing.
 */
import javax.microedition.lcdui.Image;

public final class UiPanel {
    public static Image sharedImage = null;
    public int textColor = 0;
    public int shadowColor = 0;
    public int x = 0;
    public int y = 0;
    public int width = 0;
    public int height = 0;
    /**
     * When 1, the constructor allocates both entry arrays with itemCount slots; otherwise they
     * stay null and itemCount stays 0.
     */
    public int hasItems = 0;
    public int itemCount = 0;
    public int selectedIndex = 0;
    public String[] itemTexts = null;
    public int[] itemValues = null;

    public UiPanel(int x, int y, int width, int height, int textColor, int shadowColor, int hasItems, int itemCount) {
        this.hasItems = hasItems;
        if (this.hasItems == 1) {
            this.itemCount = itemCount;
            this.itemTexts = new String[itemCount];
            this.itemValues = new int[itemCount];
        }
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.textColor = textColor;
        this.shadowColor = shadowColor;
    }

    /**
     * Out-of-range writes at or past itemCount are silently dropped, but a negative index still
     * throws.
     */
    public final void addItem(int index, String text, int value) {
        if (this.hasItems == 0) {
            return;
        }
        if (index >= this.itemCount) {
            return;
        }
        this.itemTexts[index] = text;
        this.itemValues[index] = value;
    }

    /**
     * Drops all current entries and allocates empty arrays of the new size, so callers must refill
     * every slot with addItem before the list is shown. The box moves to the new position and size.
     */
    public final void setRegion(int count, int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        if (this.hasItems == 0) {
            return;
        }
        for (int i = 0; i < this.itemCount; i++) {
            this.itemTexts[i] = null;
        }
        this.itemValues = null;
        this.itemTexts = null;
        this.itemCount = count;
        this.itemTexts = new String[this.itemCount];
        this.itemValues = new int[this.itemCount];
    }
}
