package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: 16-bit pixel arrays
 * and filled triangles, drawn through MIDP 2.0 Graphics.
 */
public class DirectGraphics {
    public static final int FLIP_HORIZONTAL = 8192;
    public static final int TYPE_USHORT_4444_ARGB = 4444;

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    /**
     * Format 444 is 0x0RGB, always opaque; 4444 is 0xARGB with 4-bit alpha, used when
     * transparency is on. FLIP_HORIZONTAL mirrors each row.
     */
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
            int width, int height, int manipulation, int format) {
        // Only the part inside the clip is drawn: the host's drawRGB does not clip.
        int left = Math.max(x, g.getClipX());
        int top = Math.max(y, g.getClipY());
        int w = Math.min(x + width, g.getClipX() + g.getClipWidth()) - left;
        int h = Math.min(y + height, g.getClipY() + g.getClipHeight()) - top;
        if (w <= 0 || h <= 0) {
            return;
        }
        // Only horizontal flipping is applied; rotations and other manipulations, which Nokia's
        // drawPixels honours, are ignored.
        boolean flip = (manipulation & FLIP_HORIZONTAL) != 0;
        int[] rgb = new int[w * h];
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                int dx = left + col - x;
                int p = pixels[offset + (top + row - y) * scanlength + (flip ? width - 1 - dx : dx)];
                int alpha = (format == TYPE_USHORT_4444_ARGB && transparency) ? (p >> 12) & 0xF : 0xF;
                rgb[row * w + col] = (alpha * 17) << 24 | ((p >> 8) & 0xF) * 17 << 16 | ((p >> 4) & 0xF) * 17 << 8 | (p & 0xF) * 17;
            }
        }
        g.drawRGB(rgb, 0, w, left, top, w, h, true);
    }

    public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor) {
        int color = g.getColor();
        // Alpha is dropped, so translucent colours draw opaque here, unlike Nokia's fillTriangle.
        g.setColor(argbColor & 0xFFFFFF);
        g.fillTriangle(x1, y1, x2, y2, x3, y3);
        g.setColor(color);
    }
}
