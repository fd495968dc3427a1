/*
 * Loads one map's tile grid from the bundled /o.bin resource and renders it into an off-screen
 * buffer that paint blits at the current scroll. load must run first: it creates the
 * tile-sized scratch image used for mirrored tiles, fills tileIds, mirrorX and mirrorY in
 * row-major order, then calls rebuildMapBuffer. That method loads the tile strip title.png once,
 * creates the 128x260 buffer once, and redraws every tile into it. Tile ids index 16-pixel-wide
 * columns of the strip, and mirrored tiles pass through the scratch image before being copied.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
    public Image tileStrip = null;
    public Image mapImage = null;
    public static Graphics tileBufferGraphics = null;
    public Graphics mapGraphics = null;
    public static DirectGraphics directGraphics = null;
    /**
     * Scratch image one tile in size; its Graphics and DirectGraphics live in the static fields so
     * drawTileFlipped can paint mirrored tiles into it.
     */
    private Image tileBuffer;
    public byte[] tileIds;
    public boolean[] mirrorX;
    public boolean[] mirrorY;
    public int offsetX = 0;
    /**
     * Offsets at which paint draws the buffer; setOffset keeps offsetX at 0 and offsetY within
     * -132..0.
     */
    public int offsetY = -132;
    public int rows;
    public int columns;
    private int tileWidth = 16;
    private int tileHeight = 26;

    public final void load(int mapIndex) {
        System.out.println("LoadMap Start.");
        if (this.tileBuffer == null) {
            this.tileBuffer = Image.createImage(this.tileWidth, this.tileHeight);
            tileBufferGraphics = this.tileBuffer.getGraphics();
            directGraphics = DirectUtils.getDirectGraphics(tileBufferGraphics);
        }
        this.tileStrip = null;
        this.tileIds = null;
        this.mirrorX = null;
        this.mirrorY = null;
        this.offsetX = 0;
        this.offsetY = 0;
        this.rows = 0;
        this.columns = 0;
        System.gc();
        System.out.println("Load o.bin.");
        try {
            String path = "/o.bin";
            DataInputStream stream = new DataInputStream(path.getClass().getResourceAsStream(path));
            stream.readInt();
            stream.readInt();
            stream.readInt();
            stream.readShort();
            // The header lists one offset per map; skip ahead to the requested one.
            // The table length is the map count; each entry is read even when only one is needed,
            // so the stream ends up just past the table.
            int count = stream.readUnsignedShort();
            int[] offsets = new int[count];
            for (int i = 0; i < count; ++i) {
                offsets[i] = stream.readInt();
            }
            // Offsets count from the end of the table: map 0 starts right there, and map 2 skips
            // offsets[1] bytes.
            if (mapIndex > 0) {
                stream.skip(offsets[mapIndex - 1]);
            }
            stream.readUnsignedByte();
            this.columns = stream.readUnsignedByte();
            this.rows = stream.readUnsignedByte();
            stream.readUnsignedByte();
            stream.readUnsignedByte();
            // Cell (col, row) lives at row * columns + col, the same index tileAt, setTile and
            // rebuildMapBuffer use.
            this.tileIds = new byte[this.columns * this.rows];
            this.mirrorX = new boolean[this.columns * this.rows];
            this.mirrorY = new boolean[this.columns * this.rows];
            // Bit 6 marks a horizontal mirror, bit 7 a vertical one; the low six bits are the tile id.
            for (int i = 0; i < this.tileIds.length; ++i) {
                this.tileIds[i] = stream.readByte();
                this.mirrorX[i] = false;
                this.mirrorY[i] = false;
                if ((this.tileIds[i] & 64) != 0) {
                    this.mirrorX[i] = true;
                }
                if ((this.tileIds[i] & 128) != 0) {
                    this.mirrorY[i] = true;
                }
                // After masking, ids lie in 0..63; only ids below 20 are drawn by
                // rebuildMapBuffer.
                this.tileIds[i] = (byte)(this.tileIds[i] & 63);
            }
            stream.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        System.out.println("LoadComputed. next MapReBuild().");
        this.rebuildMapBuffer();
    }

    public final void rebuildMapBuffer() {
        try {
            // Both images are created only on the first call; later rebuilds reuse them and only
            // repaint the tiles.
            if (this.tileStrip == null) {
                System.out.println("Load title.png");
                this.tileStrip = Image.createImage("/title.png");
                System.gc();
                Thread.sleep(1000L);
            }
            if (this.mapImage == null) {
                System.out.println("Create imgMapBuff");
                this.mapImage = Image.createImage(128, 260);
                this.mapGraphics = this.mapImage.getGraphics();
                this.mapGraphics.setColor(0);
                this.mapGraphics.fillRect(0, 0, 128, 350);
                System.gc();
                Thread.sleep(1000L);
            }
            this.mapGraphics.setClip(0, 0, 128, 350);
            this.mapGraphics.clipRect(0, 0, 128, 350);
            this.mapGraphics.setColor(0);
            // The top 40 rows of the buffer are not cleared here, so anything drawn there earlier
            // stays.
            this.mapGraphics.fillRect(0, 40, 128, 350);
            for (int row = 0; row < this.rows; ++row) {
                for (int col = 0; col < this.columns; ++col) {
                    int n = row * this.columns + col;
                    // Cells with id 20 or more stay black. Example: id 3 at row 1, column 2 is
                    // drawn at (24, 72) from x 48 of the strip.
                    if (this.tileIds[n] < 20) {
                        this.drawTileFlipped(this.mapGraphics, col * this.tileWidth - 8, row * this.tileHeight + 46, this.mirrorX[n], this.mirrorY[n], this.tileIds[n] * this.tileWidth);
                    }
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Draws an unmirrored tile straight from the strip; tileStrip must already be loaded by
     * rebuildMapBuffer.
     */
    public final void paintTile(Graphics graphics, int x, int y, int tileIndex) {
        this.drawTileFlipped(graphics, x, y, false, false, tileIndex * this.tileWidth);
    }

    private void drawTileFlipped(Graphics graphics, int x, int y, boolean flipX, boolean flipY, int tileOffset) {
        int srcX = tileOffset;
        if (flipX) {
            // Mirroring the whole strip moves tile t to x = width - t - 16; with a 320-wide strip,
            // offset 48 becomes 256. A vertical flip alone leaves x unchanged.
            srcX = this.tileStrip.getWidth() - tileOffset - this.tileWidth;
        }
        if (!flipX && !flipY) {
            GameCanvas.drawImageRegion(graphics, this.tileStrip, tileOffset, 0, this.tileWidth, this.tileHeight, 0, x, y, 0);
            return;
        }
        // Mirrored tiles are rendered into a tile-sized buffer first, then copied.
        directGraphics.drawImage(this.tileStrip, -srcX, 0, Graphics.TOP | Graphics.LEFT, AnimationData.getTransformFlags(flipX, flipY));
        graphics.drawImage(this.tileBuffer, x, y, 0);
    }

    public final void paint(Graphics graphics) {
        graphics.drawImage(this.mapImage, this.offsetX, this.offsetY, 0);
    }

    /**
     * Only x 0..8 and y 0..7 are read; any other position returns 10.
     */
    public final short tileAt(int x, int y) {
        if (x >= 0 && x <= 8 && y >= 0 && y <= 7) {
            return this.tileIds[y * this.columns + x];
        }
        return 10;
    }

    /**
     * Writes outside x 0..8 and y 0..7 are ignored; the buffer shows the change only after
     * rebuildMapBuffer.
     */
    public final void setTile(int x, int y, byte tileId) {
        if (x >= 0 && x <= 8 && y >= 0 && y <= 7) {
            this.tileIds[y * this.columns + x] = tileId;
        }
    }

    /**
     * Example: setOffset(5, -200) stores (0, -132), and setOffset(0, 30) stores (0, 0).
     */
    public final void setOffset(int offsetX, int offsetY) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        if (this.offsetY > 0) {
            this.offsetY = 0;
        }
        if (this.offsetX != 0) {
            this.offsetX = 0;
        }
        if (this.offsetY < -132) {
            this.offsetY = -132;
        }
    }
}
