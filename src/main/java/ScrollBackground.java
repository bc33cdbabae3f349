/*
 * Builds a side-scrolling background from the "/tbg" resource and shows it through a 160×112 ring
 * buffer. loadBackground decodes a mirrored base image, a tile atlas for the rear layer, a front
 * image and two 192×14 cell grids. resetToColumn then fills 19 buffer columns starting at a given
 * map column. Each advance call scrolls one pixel and draws a share of the next column's 14 cells,
 * so a whole column is ready every 8 calls. paintLayers copies the ring to the screen in two
 * clipped pieces, so the four methods must run in that order.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ScrollBackground {

    private short[][] paletteLookup = null;
    private byte[] tileBits;
    private byte[] tileIndex;
    /**
     * Two grids of 192 columns by 14 rows with two bytes per cell: index 1 is the rear tile layer
     * and index 0 the front layer.
     */
    public static byte[][] frameBuffers = new byte[2][5790];
    /**
     * Per-layer tables of 8-byte blocks; each byte of a block map selects one block at its index
     * times 8.
     */
    public static byte[][] frameData = new byte[2][];
    private int frameCount;
    private int queueIndex;
    private int bufferWidth;
    private int bufferHeight;
    /**
     * How many cells of the incoming column each of the 8 ticks draws; the counts sum to 14.
     */
    private byte[] tickSteps = new byte[8];
    static Image[] bgImages = new Image[2];
    static Image scrollImage;
    static Image backBuffer = null;
    static Graphics backGraphics;
    /**
     * Left edge, within scrollImage, of the next 8-pixel base column to copy; it wraps at
     * bufferWidth.
     */
    private int scrollPixels;
    /**
     * Set when scene 38 wraps back to column 0. It blocks the switch to scene 7, and new columns
     * are then read without the 19-column lead.
     */
    private boolean ended;
    public int scrollOffset;
    public int scrollRow;
    public int position;
    public int offsetRow;
    private int columnIndex;
    private int rowIndex;
    private int stepCounter;
    private int clipLeft;
    private int scrollLeftX;
    private int scrollShift;
    private int clipWidthR;
    private int clipRightW;
    private int lineIndex;
    private int clipX;
    private int nextCol;
    private int nextRow;
    public byte cellIndex;
    int cellX;
    int cellY;
    public byte lineRow;

    public void loadBackground(int bgNumber) {
        this.ended = false;
        DataInputStream s = null;

        try {
            s = new DataInputStream(this.getClass().getResourceAsStream("/tbg"));
            scrollImage = null;
            bgImages[0] = null;
            bgImages[1] = null;
            System.gc();
            // The resource starts with 16-bit little-endian offsets, one per background, each
            // counted from just after its own entry. For bgNumber 3, the first 4 bytes are
            // skipped, bytes 4 and 5 give the offset, and that many more bytes are skipped.
            s.skip((bgNumber - 1) << 1);
            s.skip(s.read() + (s.read() << 8));
            System.gc();

            // базовый слой фона
            s.readFully(GameCanvas.buffer);
            s.read();
            int vTLMapWidth = s.read() << 8 | s.read();     //Ширина карты фона
            int vTLMapHeight = s.read() << 8 | s.read();    //Высота карты фона
            s.read();
            int vTLPalSize = s.read() << 8 | s.read();      //Количество палитр
            s.read();
            int vNumTiles = s.read() << 8 | s.read();       //Количество тайлов
            s.read();
            int palIdx = 0;
            short[][] vTLPal = new short[vTLPalSize][4];
            do {
                int colIdx = 0;
                do {
                    // Colours are 12-bit 0xRGB values. Scene 37 keeps only the red nibble, which
                    // ends up shown as blue. Scene 36 shows green as red and blue as green, with
                    // no blue.
                    int vColor = s.read() << 8 | s.read();
                    if (GameCanvas.scene == 37) vColor >>= 8;
                    if (GameCanvas.scene == 36) vColor <<= 4;
                    // Scene 41 turns every colour except 0xFFF into grey by summing the nibbles,
                    // dividing by four and copying the result to all three places; 0x48C gives
                    // (4+8+12)>>2 = 6, so 0x666.
                    if (GameCanvas.scene == 41 && vColor != 4095) {
                        vColor = ((((vColor >> 8) & 0xF) + ((vColor >> 4) & 0xF) + (vColor & 0xF)) >> 2);
                        vColor = (vColor << 8) | (vColor << 4) | vColor;
                    }
                    vTLPal[palIdx][colIdx] = (short) vColor;
                } while (++colIdx < 4);
            } while (++palIdx < vTLPalSize);
            // One palette number per tile, then 16 bytes per tile: 8 rows of 2 bytes, each byte
            // holding four 2-bit pixels with the leftmost in the top bits.
            byte[] vTLTilePal = new byte[vNumTiles];
            s.readFully(vTLTilePal);
            byte[] vTilesData = new byte[vNumTiles << 4];
            s.readFully(vTilesData);
            // Shifted by 3 for 8-pixel tiles, then once more because the image holds the map and
            // its mirror side by side; a 20-tile-wide map gives 320 pixels.
            int vMapWidth = vTLMapWidth << 3;
            vMapWidth <<= 1;
            int vMapHeight = vTLMapHeight << 3;
            // Background 4 gets an extra 8-pixel strip, which is filled below at y 96 with a fixed
            // colour.
            boolean vLastFrame = bgNumber == 4;
            if (vLastFrame) {
                vMapHeight += 8;
            }
            this.bufferWidth = vMapWidth;
            this.bufferHeight = vMapHeight;
            scrollImage = Image.createImage(vMapWidth, vMapHeight);
            Graphics vFBGFX = scrollImage.getGraphics();
            //Создание карты фона.
            byte[] vTLMap = new byte[vTLMapWidth * vTLMapHeight];
            s.readFully(vTLMap);
            int vOffLine = 0;
            int vTLCnt = 0;
            int vTLNum;
            int vTLOffColor;
            do {
                int vOffCol = 0;
                do {
                    vTLNum = vTLMap[vTLCnt] & 255;
                    vTLOffColor = vTLNum << 4;
                    short[] cPalOffset = vTLPal[vTLTilePal[vTLNum]];
                    int cColOff = vOffCol * 8;
                    int cLineOff = vOffLine * 8;
                    int line = 0;
                    do {
                        int half = 0;
                        do {
                            byte pixelByte = vTilesData[vTLOffColor];
                            int pixelShift = 3;
                            do {
                                // Shifts 3, 2, 1 and 0 take bit pairs 7-6, 5-4, 3-2 and 1-0. The
                                // 4-bit nibbles are then scaled by 16 to the range 0-240.
                                short vColor = cPalOffset[pixelByte >> (pixelShift << 1) & 3];
                                int blue = (vColor & 0xF) << 4;
                                int redGreen = vColor >> 4;
                                vFBGFX.setColor(((redGreen >> 4) & 0xF) << 4, (redGreen & 0xF) << 4, blue);
                                // each tile is drawn mirrored into both halves of the image
                                vFBGFX.fillRect(vMapWidth - cColOff - 1, cLineOff, 1, 1);
                                vFBGFX.fillRect(cColOff++, cLineOff, 1, 1);
                            } while (--pixelShift >= 0);
                            vTLOffColor++;
                        } while (++half < 2);
                        // cColOff moved 8 across the row's two bytes, so stepping back returns it
                        // to the tile's left edge for the next line.
                        cColOff -= 8;
                        ++cLineOff;
                    } while (++line < 8);
                    ++vTLCnt;
                } while (++vOffCol < vTLMapWidth);
            } while (++vOffLine < vTLMapHeight);
            if (vLastFrame) {
                vFBGFX.setColor(0x302010);
                vFBGFX.fillRect(0, 96, vMapWidth, 8);
            }
            vFBGFX = null;
            vTLMap = null;
            vTilesData = null;
            vTLTilePal = null;
            vTLPal = null;
            System.gc();

            // тайловый слой (фоновый)
            s.read();
            int vTLRefWidth = (s.read() << 8) + s.read();        //Ширина карты (фоновый слой)
            int vTLRefHeight = (s.read() << 8) + s.read();       //Высота карты (фоновый слой)
            frameData[1] = new byte[vTLRefWidth * vTLRefHeight * 2];
            s.read();
            int vRCount = (s.read() << 8) + s.read();    //Количество палитр (фоновый слой)
            s.read();
            int vRCols = (s.read() << 8) + s.read();     //Количество тайлов (фоновый слой)
            // 4 bits per pixel gives 32 bytes per 8×8 tile, plus one palette number per tile and
            // 16 colours per palette.
            this.tileBits = new byte[vRCols << 5];
            tileIndex = new byte[vRCols];
            s.read();
            this.paletteLookup = new short[vRCount][16];
            for (int pal = 0; pal < vRCount; pal++) {
                for (int col = 0; col < 16; col++) {
                    this.paletteLookup[pal][col] = (short) ((s.read() << 8) + s.read());
                }
            }
            System.gc();
            s.readFully(tileIndex, 0, vRCols);
            s.readFully(this.tileBits, 0, vRCols << 5);
            s.readFully(frameData[1]);
            System.gc();
            this.scrollOffset = 0;
            this.scrollRow = 0;
            this.position = 0;
            this.offsetRow = 0;
            System.gc();
            // An atlas 256 pixels wide holding 32 tiles per row, with tile t at ((t & 31) * 8, (t
            // / 32) * 8). Its height allows (tiles >> 5) + 1 rows; 70 tiles give 3 rows, 24
            // pixels.
            bgImages[1] = Image.createImage(256, ((vRCols >> 5) + 1) << 3);
            int[][] tilePixels = new int[8][8];
            int[] rowBytes = new int[4];
            Graphics tileGraphics = bgImages[1].getGraphics();

            for (int tile = 0; tile < vRCols; ++tile) {
                int bitOffset = tile << 5;
                int tileX = (tile & 31) << 3;
                int tileY = tile / 32 << 3;
                for (int row = 0; row < 8; row++) {
                    for (int b = 0; b < 4; b++) {
                        rowBytes[b] = this.tileBits[bitOffset + b] & 255;
                    }
                    bitOffset += 4;
                    // Each row is 4 bytes of two pixels each, high nibble first, so byte 1 gives
                    // columns 2 and 3.
                    for (int nibble = 0; nibble < 2; nibble++) {
                        int shift = 4 - (nibble << 2);
                        tilePixels[row][0 + nibble] = rowBytes[0] >> shift & 15;
                        tilePixels[row][2 + nibble] = rowBytes[1] >> shift & 15;
                        tilePixels[row][4 + nibble] = rowBytes[2] >> shift & 15;
                        tilePixels[row][6 + nibble] = rowBytes[3] >> shift & 15;
                    }
                }

                byte palette = tileIndex[tile];

                for (int row = 0; row < 8; row++) {
                    for (int col = 0; col < 8; col++) {
                        short color = this.paletteLookup[palette][tilePixels[row][col]];
                        int blue = (color & 0xF) << 4;
                        int redGreen = color >> 4;
                        int green = (redGreen & 0xF) << 4;
                        int red = (redGreen >> 4 & 0xF) << 4;
                        if (GameCanvas.scene == 41) {
                            int gray = (blue + green + red) >> 2;
                            red = gray;
                            green = gray;
                            blue = gray;
                        }

                        tileGraphics.setColor(red, green, blue);
                        tileGraphics.fillRect(col + tileX, row + tileY, 1, 1);
                    }
                }
            }
            tilePixels = null;
            rowBytes = null;
            tileGraphics = null;
            this.tileBits = null;
            tileIndex = null;
            this.paletteLookup = null;

            // передний слой
            int imageSize = s.read() + (s.read() << 8); //Размер изображения
            s.read();
            int frontWidth = (s.read() << 8) + s.read();       //Ширина карты (передний слой)
            int frontHeight = (s.read() << 8) + s.read();      //Высота карты (передний слой)
            frameData[0] = new byte[frontWidth * frontHeight * 2];
            s.skip(7);
            s.readFully(frameData[0]);
            // Scene 41 uses a separate bundled image but still skips the embedded one, keeping the
            // stream aligned for the block maps.
            if (GameCanvas.scene == 41) {
                bgImages[0] = Image.createImage("/bw.png");
                s.skip(imageSize);
            } else {
                byte[] imageData = new byte[imageSize];
                s.readFully(imageData);
                bgImages[0] = Image.createImage(imageData, 0, imageSize);
                imageData = null;
            }
            // Block maps follow, rear layer first, with 7 × 96 bytes per layer; each byte picks an
            // 8-byte block that fills a 2×2 group of cells.
            for(int layer = 1; layer >= 0; --layer) {
                for(int row = 0; row < 14; row += 2) {
                    for(int col = 0; col < 192; col += 2) {
                        // By operator precedence this is (col + row * 192) * 2, the byte offset of
                        // the group's top-left cell; col 4, row 2 gives 776.
                        int dst = col + row * 192 << 1;
                        int src = s.read() << 3;
                        frameBuffers[layer][dst] = frameData[layer][src];
                        frameBuffers[layer][++dst] = frameData[layer][++src];
                        frameBuffers[layer][++dst] = frameData[layer][++src];
                        frameBuffers[layer][++dst] = frameData[layer][++src];
                        // After three increments dst is 3 past the group start, so adding 381
                        // reaches start + 384: the same column one row down, because a row is 192
                        // cells of 2 bytes.
                        frameBuffers[layer][dst += 381] = frameData[layer][++src];
                        frameBuffers[layer][++dst] = frameData[layer][++src];
                        frameBuffers[layer][++dst] = frameData[layer][++src];
                        frameBuffers[layer][++dst] = frameData[layer][++src];
                    }
                }
            }
            s.close();
            s = null;
            System.gc();

        } catch (Exception e) {
        }
        // Read failures are swallowed and leave whatever was decoded so far; the base column
        // cursor restarts either way.
        this.scrollPixels = 0;
    }

    // Установить значения переменных для столбца position
    public void resetToColumn(int column) {
        // scrollLeftX stays at -8, so paintLayers draws the main piece of the ring starting 8
        // pixels left of the screen.
        this.scrollLeftX = -8;
        this.clipLeft = -8;
        this.queueIndex = this.stepCounter = this.columnIndex = this.rowIndex = 0;
        this.position = column;
        this.offsetRow = 0;
        this.lineRow = 0;
        // Draws map columns column to column + 18 over 14 rows into buffer columns 0 to 18;
        // advance fills the 20th slot, nextCol 19.
        do {
            this.cellIndex = 0;
            do {
                this.cellX = this.cellIndex;
                this.cellY = this.lineRow;
                this.drawCell();
            } while (++this.cellIndex < 19);
        } while (++this.lineRow < 14);
        this.nextCol = 19;
        this.nextRow = 0;
        this.clipRightW = 152;
        this.clipLeft = 151;
        this.clipWidthR = 0;
        this.scrollShift = 0;
        // Pixel counters start one past the column and row in pixels; column 10 gives scrollOffset
        // 81.
        this.scrollOffset = this.position << 3;
        this.scrollRow = this.offsetRow << 3;
        ++this.scrollRow;
        ++this.scrollOffset;
    }

    public ScrollBackground() {
        backBuffer = Image.createImage(160, 112);
        backGraphics = backBuffer.getGraphics();
        this.clipX = 1;
        // clipX and queueIndex stand for the base step 1 and 6 extra steps: 8 ticks × 1 + 6 = 14
        // cells, one full column.
        this.queueIndex = 6;
        for (int i = 0; i < 8; i++) {
            this.tickSteps[i] = (byte)this.clipX;
        }

        // spread the extra steps over the eight ticks
        int i = 0;
        // While extras remain, i visits 0, 4, 1, 5, 2, 6, which gives {2,2,2,1,2,2,2,1};
        // queueIndex ends at 0, ready for advance.
        do {
            if(this.queueIndex > 0) {
                this.tickSteps[i] += 1;
                --this.queueIndex;
            }

            i += 4;
            if(i > 7) {
                if(this.queueIndex > 0)
                    i -= 7;
            }
        } while(i < 8);
    }

    /**
     * Draws one 8×8 cell at buffer slot (cellX, cellY), given in cells, from grid row lineRow and
     * map column position + cellIndex. cellX and cellY are scaled to pixels in place, so callers
     * must set them fresh for each call.
     */
    public void drawCell() {
        // By precedence this is (lineRow * 192 + cellIndex + position) * 2; row 2, cellIndex 5,
        // position 10 gives 798.
        int cellOffset = this.lineRow * 192 + (this.cellIndex + this.position) << 1;
        int layer = 1;
        this.cellX <<= 3;
        this.cellY <<= 3;
        // On the top row, the next 8 pixels of scrollImage are copied first for the full column
        // height. The base therefore moves one step per drawn column, independent of the map
        // position.
        if(this.cellY == 0) {
            backGraphics.setClip(this.cellX, 0, 8, bufferHeight);
            backGraphics.drawImage(scrollImage, this.cellX - this.scrollPixels, 0, 0);
            this.scrollPixels += 8;
            if (this.scrollPixels >= bufferWidth)
                this.scrollPixels = 0;
        }
        backGraphics.setClip(this.cellX, this.cellY, 8, 8);

        do {
            // A 10-bit tile number: the low two bits of the first byte sit above all 8 bits of the
            // second.
            int vTileRef = ((frameBuffers[layer][cellOffset + 1] & 255) + ((frameBuffers[layer][cellOffset] & 3) << 8));

            // Scene 37 draws neither tile layer, and the rear layer also skips tile 0. continue
            // jumps to the loop test, so the other layer is still tried.
            if (GameCanvas.scene == 37 || layer != 0 && vTileRef <= 0)
                continue;

            // The rear atlas is 32 tiles wide and the front image 16, so tile 37 sits at tile (5,
            // 1) in the rear atlas and at (5, 2) in the front one.
            int xOffset = 31;
            int yOffset = 5;
            if (layer == 0) {
                xOffset = 15;
                yOffset = 4;
            }
            backGraphics.drawImage(ScrollBackground.bgImages[layer], this.cellX - ((vTileRef & xOffset) << 3),
                    this.cellY - (vTileRef >> yOffset << 3), 0);

        } while (--layer >= 0);
    }

    /**
     * Scrolls one pixel per call. While position < 174, it also draws tickSteps[queueIndex] cells
     * of the incoming column into ring slot nextCol, top to bottom, so all 14 are done by the 8th
     * call when offsetRow is 0.
     */
    public void advance() {
        if(this.position < 174 && this.stepCounter > -1 && this.rowIndex < 14)
        {
            // The incoming column is normally 19 ahead of position. Once ended is set, cellIndex
            // stays 0 and columns are read from position itself.
            if(!this.ended)
                this.cellIndex = 19;

            this.lineIndex = this.offsetRow + this.rowIndex - 1;
            this.clipX = this.rowIndex;
            this.lineRow = (byte)this.rowIndex;
            int step = 0;
            while(step < this.tickSteps[this.queueIndex]) {
                if(this.rowIndex < 14 && this.lineIndex < 14) {
                    if(this.clipX > 16)
                        this.clipX -= 17;

                    this.cellX = this.nextCol;
                    this.cellY = this.clipX;
                    this.drawCell();
                    ++this.rowIndex;
                    ++this.lineIndex;
                    ++this.lineRow;
                    ++this.clipX;
                }
                ++step;
            }

            this.queueIndex++;
        }

        ++this.scrollOffset;
        ++this.stepCounter;
        if(this.stepCounter == 0) {
            this.queueIndex = 0;
            this.columnIndex = 0;
            this.rowIndex = 0;
        }

        // After 8 calls the column is complete: position moves on one map column, and nextCol
        // cycles through the 20 ring slots 0 to 19.
        if(this.stepCounter > 7) {
            this.queueIndex = 0;
            ++this.position;
            // Scene 38 loops its background: at column 172 it restarts from 0 and sets ended.
            if(GameCanvas.scene == 38 && this.position == 172) {
                this.cellIndex = 0;
                this.position = 0;
                this.ended = true;
            }

            this.columnIndex = 0;
            this.rowIndex = 0;
            this.stepCounter = 0;
            ++this.nextCol;
            if(this.nextCol > 19)
                this.nextCol = 0;

            ++this.nextRow;
            if(this.nextRow > 19)
                this.nextRow = 0;

        }

        // The ring's wrap point moves one pixel left. After 160 calls all four values are back
        // where they started, with scrollShift at 0 and clipWidthR at 0.
        this.clipLeft--;
        ++this.clipWidthR;
        --this.clipRightW;
        ++this.scrollShift;
        if(this.scrollShift >= 160) {
            this.clipLeft += 160;
            this.clipWidthR -= 160;
            this.clipRightW += 160;
            this.scrollShift -= 160;
        }

        // 1392 is 174 columns of 8 pixels, the same limit that stops column drawing. Reaching it
        // switches GameCanvas.scene to 7 unless ended is set.
        if(this.ended || this.scrollOffset < 1392)
            return;

        GameCanvas.scene = 7;
    }

    /**
     * Copies the ring to the screen at row y. The first draw puts the clipWidthR pixels from the
     * buffer's start, which have passed the wrap point, at clipLeft; the second draws the rest
     * shifted left by scrollShift from scrollLeftX. A piece of zero width is skipped.
     */
    public void paintLayers(int y) {
        if(this.clipWidthR > 0) {
            GameCanvas.screenGraphics.setClip(this.clipLeft, y, this.clipWidthR, 112);
            GameCanvas.screenGraphics.drawImage(backBuffer, this.clipLeft, y, 0);
        }

        if(this.clipRightW > 0) {
            GameCanvas.screenGraphics.setClip(this.scrollLeftX, y, this.clipRightW + 8, 112);
            GameCanvas.screenGraphics.drawImage(backBuffer, this.scrollLeftX - this.scrollShift, y, 0);
        }
    }

}
