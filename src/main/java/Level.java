/*
 * Holds one level's tile map, its collision grid and a 64-slot sprite table, and draws them
 * through the Nokia DirectGraphics API. The tile bitmap is decoded once from resource 0 into
 * static pixelData and shared by every Level. loadLevel then fills the per-level map, and tileAt
 * reads both the map and the collision data. update and paint walk the sprite slots in index order
 * with the same visibility filter; paint also eases the camera toward scrollX/scrollY within a 96
 * x 65 px view. handleEvent turns numbered script events into sprite changes, alarms or a game
 * state switch.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

class Level extends Entity {
    /**
     * Fixed 64 slots where null means free; index order is both update order and draw order.
     */
    Entity[] sprites;
    int scrollX;
    int scrollY;
    int mode;
    int tileWidth;
    int tileHeight;
    int mapCols;
    int mapRows;
    int cellCount;
    /**
     * Two bytes per map cell: the column and row of the tile inside the bitmap.
     */
    byte[] tiles;
    /**
     * One byte per 8 px block of the bitmap, filled only when the level type byte is 15.
     */
    byte[] collision;
    /**
     * Shared decoded bitmap, which paint reads as consecutive tile blocks of tileWidth x
     * tileHeight pixels.
     */
    static short[] pixelData = null;
    static short bitmapWidth = 0;
    static short bitmapHeight = 0;
    int checkpointFlags = 0;
    int checkpointX = -1;
    int checkpointY = -1;
    int checkpointDifficulty = -1;
    short[] slots;

    Level() {
        this.sprites = new Entity[64];
        this.slots = new short[12];
        for (int i = 0; i < 12; i++) {
            this.slots[i] = -1;
        }
        this.collision = null;
        this.tileWidth = 0;
        this.tileHeight = 0;
        this.mapCols = 0;
        this.mapRows = 0;
        this.cellCount = 0;
        this.mode = 0;
        // The header fields are little-endian 16-bit values: run-data length, bitmap width, bitmap
        // height and palette count, followed by the palette entries.
        if (pixelData == null) {
            byte[] data = SplinterCellCanvas.readResource(0);
            int pos = 0;
            int len = (short) (data[pos++] & 0xFF);
            len += (short) ((data[pos++] & 0xFF) << 8);
            bitmapWidth = (short) (data[pos++] & 0xFF);
            bitmapWidth = (short) (bitmapWidth + ((data[pos++] & 0xFF) << 8));
            bitmapHeight = (short) (data[pos++] & 0xFF);
            bitmapHeight = (short) (bitmapHeight + ((data[pos++] & 0xFF) << 8));
            int paletteCount = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
            short[] palette = new short[paletteCount];
            for (int i = 0; i < paletteCount; i++) {
                palette[i] = (short) (data[pos++] & 0xFF);
                palette[i] = (short) (palette[i] + ((data[pos++] & 0xFF) << 8));
            }
            pixelData = new short[bitmapWidth * bitmapHeight];
            int pixelPos = 0;
            // Run-length encoded palette indices: values above 127 start a run of the following index
            for (int endPos = pos + len; pos < endPos; ) {
                int b = data[pos++] & 0xFF;
                if (b <= 127) {
                    pixelData[pixelPos++] = palette[b];
                    continue;
                }
                // A run byte b repeats the next palette index b - 128 times, so 131 gives three
                // pixels and 128 gives none.
                int pb = data[pos++] & 0xFF;
                while (--b >= 128) {
                    pixelData[pixelPos++] = palette[pb];
                }
            }
            // The raw resource and the palette are released before collecting; only pixelData is
            // kept.
            palette = null;
            data = null;
            System.gc();
        }
    }

    final boolean loadLevel(byte[] data) {
        int pos = 0;
        DeviceControl.stopVibra();
        pos += 6;
        // Skips a 6-byte header plus a variable-length block whose size is stored in byte 5.
        pos = pos + data[5];
        tileWidth = data[pos] & 0xFF;
        tileHeight = data[pos + 1] & 0xFF;
        mapCols = data[pos + 2] & 0xFF;
        mapRows = data[pos + 3] & 0xFF;
        cellCount = mapCols * mapRows;
        tiles = new byte[cellCount * 2];
        pos = pos + 4;
        for (int i = 0; i < cellCount * 2; i++) {
            // Masking with 127 keeps tile coordinates in the range 0 to 127.
            tiles[i] = (byte) (data[pos + i] & 127);
        }
        pos += cellCount * 2;
        if (data[4] == 15) {
            // Sized from the shared bitmap, not the map; for example, a 240 x 160 bitmap gives 30
            // x 20 = 600 bytes.
            int size = (bitmapWidth / 8) * (bitmapHeight / 8);
            collision = new byte[size];
            for (short i = 0; i < size; i = (short) (i + 1)) {
                collision[i] = data[pos + i];
            }
        }
        return true;
    }

    /**
     * With onTop the search runs down from slot 63, so the sprite is drawn after lower slots;
     * otherwise it runs up from slot 0. Returns false when all 64 slots are taken.
     */
    final boolean addSprite(Entity sprite, boolean onTop) {
        int i;
        if (onTop) {
            for (i = 63; i >= 0; i--) {
                if (this.sprites[i] == null) {
                    this.sprites[i] = sprite;
                    return true;
                }
            }
        } else {
            for (i = 0; i < 64; i++) {  // 0x40 - 64
                if (this.sprites[i] == null) {
                    this.sprites[i] = sprite;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Clears every slot holding this reference, so duplicate entries are removed too.
     */
    final void removeSprite(Entity sprite) {
        for (int i = 0; i < 64; i++) {  // 0x40=64
            if (this.sprites[i] == sprite) {
                this.sprites[i] = null;
            }
        }
        System.gc();
    }

    final void update() {
        for (int q = 0; q < 64; q++) { // 0x40=64
            // A sprite runs if it is active, carries flag 32, or has kind 4; Enemy uses flag 32 to
            // keep running through timed states.
            if (this.sprites[q] != null
                    && (this.sprites[q].isActive(true) || (this.sprites[q].flags & 32) != 0 || this.sprites[q].kind == 4)) {
                this.sprites[q].update();
            }
        }
    }


    final void paint(Graphics g) {
        // The target camera taken from scrollX/scrollY is clamped to 0 .. -(map width px - 96) <<
        // 8 horizontally and 0 .. -(map height px - 65) << 8 vertically.
        int targetX = this.scrollX;
        int targetY = this.scrollY;
        if (targetX > 0) {
            targetX = 0;
        }
        if (targetX < (-((this.mapCols * this.tileWidth) - 96 /*0x60=96*/) << 8)) {
            targetX = -((this.mapCols * this.tileWidth) - 96 /*0x60=96*/) << 8;
        }
        if (targetY > 0) {
            targetY = 0;
        }
        if (targetY < (-((this.mapRows * this.tileHeight) - 65 /*0x41=65*/) << 8)) {
            targetY = -((this.mapRows * this.tileHeight) - 65 /*0x41=65*/) << 8;
        }
        // The camera moves halfway to the target each frame, then is clamped again. Example: from
        // 0 toward -2560 it goes to -1280, then -1920, then -2240.
        this.posX = (this.posX + targetX) / 2;
        this.posY = (this.posY + targetY) / 2;
        if (this.posX > 0) {
            this.posX = 0;
        }
        if (this.posX < (-((this.mapCols * this.tileWidth) - 96 /*0x60=96*/) << 8)) {
            this.posX = -((this.mapCols * this.tileWidth) - 96 /*0x60=96*/) << 8;
        }
        if (this.posY > 0) {
            this.posY = 0;
        }
        if (this.posY < (-((this.mapRows * this.tileHeight) - 65 /*0x41=65*/) << 8)) {
            this.posY = -((this.mapRows * this.tileHeight) - 65 /*0x41=65*/) << 8;
        }
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        int startCellX = -(this.posX >> 8);
        int startCellY = -(this.posY >> 8);
        // yOfs is the negative pixel offset of the first visible tile row, so a partly scrolled
        // row starts above the screen.
        int yOfs = -(startCellY % this.tileHeight);
        startCellY /= this.tileHeight;
        while (startCellY < this.mapRows && yOfs <= 65/*0x41=65*/) {
            int xOfs = -(startCellX % this.tileWidth);
            int startCellX1 = startCellX / this.tileWidth;
            while (true) {
                if (startCellX1 >= this.mapCols || xOfs > 96/*0x60=96*/) {
                    yOfs += this.tileHeight;
                    startCellY++;
                    break;
                } else {
                    // The tile's offset in pixelData is (column + row * tiles per bitmap row) *
                    // pixels per tile, with tileWidth as the scanline stride.
                    int ofs = (this.tiles[(startCellX1 + (this.mapCols * startCellY)) * 2]
                            + (this.tiles[((startCellX1 + (this.mapCols * startCellY)) * 2) + 1]
                            * (bitmapWidth / this.tileWidth)))
                            * (this.tileWidth * this.tileHeight);
                    int drawXOfs = xOfs;
                    int drawYOfs = yOfs;
                    int drawWidth = this.tileWidth;
                    int drawHeight = this.tileHeight;
                    // A tile cut off at the left or top edge starts drawing further into its pixel
                    // block, and its drawn size shrinks by the same amount.
                    if (drawXOfs < 0) {
                        ofs -= drawXOfs;
                        drawWidth += drawXOfs;
                        drawXOfs = 0;
                    }
                    if (drawYOfs < 0) {
                        ofs -= drawYOfs * this.tileWidth;
                        drawHeight += drawYOfs;
                        drawYOfs = 0;
                    }
                    dg.drawPixels(pixelData, false, ofs, this.tileWidth, drawXOfs, drawYOfs, drawWidth, drawHeight, 0, 444);
                    xOfs += this.tileWidth;
                    startCellX1++;
                }
            }
        }

        // Sprites are drawn after the tiles, in slot order, with the same filter as update.
        for (int i = 0; i < 64; i++) { // 0x40=64
            if (this.sprites[i] != null
                    && (this.sprites[i].isActive(true) || (this.sprites[i].flags & 32) != 0 || this.sprites[i].kind == 4)) {
                this.sprites[i].paint(g);
            }
        }
    }

    /**
     * Cells are 8 px, two per tile in each direction, and cells outside the map return -1. The map
     * cell gives the tile's place in the bitmap, and the parity of the cell selects the 8 px block
     * within that tile.
     */
    final int tileAt(int cellX, int cellY) {
        if (cellX < 0 || cellX >= (this.mapCols * 2) || cellY < 0 || cellY >= (this.mapRows * 2)) {
            return -1;
        }
        int tileX = this.tiles[(cellX / 2 + ((cellY / 2) * this.mapCols)) * 2];
        int tileY = this.tiles[((cellX / 2 + ((cellY / 2) * this.mapCols)) * 2) + 1];
        return this.collision[((tileX * 2) + (cellX & 1)) + (((tileY * 2) + (cellY & 1)) * 240) / 8];
    }

    /**
     * Converts pixel coordinates to 8 px cells before the lookup.
     */
    final int tileAtPixel(int cellX, int cellY) {
        return tileAt(cellX >> 3, cellY >> 3);
    }

    public final void dispose() {
        for (int i = 0; i < 64; i++) { // 0x40=64
            if (this.sprites[i] != null) {
                this.sprites[i].dispose();
                this.sprites[i] = null;
            }
        }
        System.gc();
    }


    final void handleEvent(int event) {
        if (event == 200 && event <= 299) {
            return;
        }
        // Events 300 to 399 target the first sprite of kind 33554432 whose int prop 2 equals the
        // event. That sprite gets flag 32, and its int prop 3 moves from 0 or 5 to 1, or from 2 or
        // 3 to 4; the first match ends the search.
        if (event >= 300 && event <= 399) {
            for (int i = 0; i < 64; i++) {  // 0x40=64
                if ((SplinterCellCanvas.level.sprites[i] != null) && (SplinterCellCanvas.level.sprites[i].kind == 33554432)) {
                    Sprite sprite = (Sprite) SplinterCellCanvas.level.sprites[i];
                    if (sprite.getIntProp(2) == event) {
                        sprite.flags |= 32;
                        switch (sprite.getIntProp(3)) {
                            case 0:
                            case 5:
                                sprite.setIntProp(3, 1);
                                return;
                            case 2:
                            case 3:
                                sprite.setIntProp(3, 4);
                                return;
                        }
                        return;
                    }
                }
            }
            return;
        }
        // Event 400 raises the shared enemy alarm; event 500 plays sound 9 and switches the game
        // to state 16 at phase 0.
        if (event == 400) {
            Enemy.tickCooldown();
        } else if (event == 500) {
            SplinterCellCanvas.playSound(9);
            SplinterCellCanvas.state = 16;
            SplinterCellCanvas.phase = 0;
        }
    }
}
