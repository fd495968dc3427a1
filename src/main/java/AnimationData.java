/*
 * Loads a sprite sheet described by a binary stream plus an image named by the caller, and draws
 * frames composed of rectangular parts cut from that image. load fills a flat rectangle table,
 * per-frame part lists, animation frame sequences and per-animation anchor pairs. drawFrame
 * mirrors each part's offset and orientation when the frame is flipped, skips parts off screen,
 * and clips to the part's area before drawing the whole sheet shifted into place. Flipped parts go
 * through GameCanvas.directGraphics, so paint must have run before drawFrame.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimationData {
    private Image sheetImage;
    /**
     * Set in load to the sheet image's width and height; drawFrame uses them to clamp rectangles
     * and to find a rectangle's position in the mirrored image.
     */
    private short sheetWidth;
    private short sheetHeight;
    /**
     * Flat table, four shorts per rectangle: x, y, width and height.
     */
    private short[] rects;
    /**
     * One array per frame, four shorts per part: rectangle index, flip bits, x offset and y
     * offset.
     */
    private short[][] frames;
    public short[][] sequences;
    public short[] anchors;

    public final void load(DataInputStream stream, String name) throws Exception {
        stream.skipBytes(2);
        stream.skipBytes(2);
        // The image is loaded only on the first call; later loads reuse it even if name differs.
        if (this.sheetImage == null) {
            this.sheetImage = Image.createImage(new StringBuffer().append("/").append(name).append(".png").toString());
        }
        this.sheetWidth = (short)this.sheetImage.getWidth();
        this.sheetHeight = (short)this.sheetImage.getHeight();
        int rectCount = stream.readInt();
        this.rects = new short[rectCount * 4];
        for (int i = 0; i < rectCount; ++i) {
            this.rects[i * 4] = (short)stream.readInt();
            this.rects[i * 4 + 1] = (short)stream.readInt();
            this.rects[i * 4 + 2] = (short)stream.readInt();
            this.rects[i * 4 + 3] = (short)stream.readInt();
        }
        int frameCount = stream.readUnsignedByte();
        this.frames = new short[frameCount][];
        for (int i = 0; i < frameCount; ++i) {
            stream.skipBytes(2);
            int partCount = stream.readUnsignedByte();
            this.frames[i] = new short[partCount * 4];
            for (int j = 0; j < partCount * 4; ++j) {
                this.frames[i][j] = (short)stream.readUnsignedShort();
            }
        }
        int animationCount = stream.readUnsignedByte();
        this.sequences = new short[animationCount][];
        this.anchors = new short[animationCount * 2];
        for (int i = 0; i < animationCount; ++i) {
            stream.skipBytes(1);
            int sequenceLength = stream.readUnsignedByte();
            this.sequences[i] = new short[sequenceLength];
            for (int j = 0; j < sequenceLength; ++j) {
                // Little-endian 16-bit frame index.
                int lo = stream.readUnsignedByte();
                int hi = stream.readUnsignedByte();
                this.sequences[i][j] = (short)((hi << 8) + lo);
            }
            // Keeping only the high byte with sign: a stored 0x0500 gives 5 and 0xFB00 gives -5.
            this.anchors[i * 2] = (short)(stream.readShort() >> 8);
            this.anchors[i * 2 + 1] = (short)(stream.readShort() >> 8);
        }
    }

    public final void drawFrame(Graphics graphics, int x, int y, boolean flipX, boolean flipY, int frameIndex) {
        short[] parts = this.frames[frameIndex];
        for (int p = 0; p < parts.length; p += 4) {
            // Shifting by two turns a rectangle index into its table position; rectangle 3 starts
            // at rects[12].
            int rectBase = (parts[p] & 65535) << 2;
            int partFlags = parts[p + 1] & 65535;
            short rx = this.rects[rectBase];
            short ry = this.rects[rectBase + 1];
            short rw = this.rects[rectBase + 2];
            short rh = this.rects[rectBase + 3];
            // Rectangles reaching past the image are trimmed, and any left with no area are
            // skipped.
            if (rx + rw > this.sheetWidth) {
                rw = (short)(this.sheetWidth - rx);
            }
            if (ry + rh > this.sheetHeight) {
                rh = (short)(this.sheetHeight - ry);
            }
            if (rw <= 0 || rh <= 0) continue;
            // Bits 1 and 2 of the part flags XOR with the frame's flip, so a part stored mirrored
            // appears unmirrored when its frame is flipped.
            boolean partFlipX = flipX ^ (partFlags & 1) != 0;
            boolean partFlipY = flipY ^ (partFlags & 2) != 0;
            int px;
            // A flipped frame mirrors each part's offset about the draw point.
            if (flipX) {
                px = x - parts[p + 2];
            } else {
                px = x + parts[p + 2];
            }
            int py;
            if (flipY) {
                py = y - parts[p + 3];
            } else {
                py = y + parts[p + 3];
            }
            // A mirrored part is placed by its far edge, so it is moved back by its own size.
            if (partFlipX) {
                px -= rw;
            }
            if (partFlipY) {
                py -= rh;
            }
            int transform = AnimationData.getTransformFlags(partFlipX, partFlipY);
            // Parts wholly outside the screen are dropped before any clip is set.
            if (px + rw < 0 || px >= GameCanvas.width || py + rh < 0 || py >= GameCanvas.height) continue;
            int clipX = px;
            int clipY = py;
            int clipW = rw;
            int clipH = rh;
            // The clip is the part's rectangle intersected with the screen.
            if (clipY < 0) {
                clipH += clipY;
                clipY = 0;
            }
            if (clipY + clipH > GameCanvas.height) {
                clipH = GameCanvas.height - clipY;
            }
            if (clipX < 0) {
                clipW += clipX;
                clipX = 0;
            }
            if (clipX + clipW > GameCanvas.width) {
                clipW = GameCanvas.width - clipX;
            }
            graphics.setClip(clipX, clipY, clipW, clipH);
            graphics.clipRect(clipX, clipY, clipW, clipH);
            // The whole sheet is drawn, mirrored when the part is, so the rectangle's source x in
            // the mirrored image is sheetWidth - rx - rw. Example: width 100, rx 10 and rw 20 give
            // 70.
            int drawX = px - (partFlipX ? this.sheetWidth - rx - rw : rx);
            int drawY = py - (partFlipY ? this.sheetHeight - ry - rh : ry);
            if (transform == 0) {
                graphics.drawImage(this.sheetImage, drawX, drawY, Graphics.TOP | Graphics.LEFT);
                continue;
            }
            GameCanvas.directGraphics.drawImage(this.sheetImage, drawX, drawY, Graphics.TOP | Graphics.LEFT, transform);
        }
        // Restores the full-screen clip that other drawing code expects.
        graphics.setClip(0, 0, GameCanvas.width, GameCanvas.height);
        graphics.clipRect(0, 0, GameCanvas.width, GameCanvas.height);
    }

    // Nokia DirectGraphics transform for the requested mirroring; both axes become a 180 degree rotation.
    public static final int getTransformFlags(boolean flipX, boolean flipY) {
        int transform;
        if (flipX && flipY) {
            transform = 180;
        } else {
            // With one axis, the value is just that axis's flip bit; with neither it is 0, which
            // drawFrame draws through plain Graphics.
            transform = (flipX ? 8192 : 0) | (flipY ? 16384 : 0);
        }
        return transform;
    }
}
