/*
 * Loads sprite graphics from the "/m" index and per-block sprite resources, then draws them with
 * clipping. The constructor reads the id lists of 9 blocks to mark which of the 99 sprite ids are
 * composite, and gives each id a slot: plain sprites count up from 0, composites from 90.
 * loadBlock fills the slots of one block's ids and unloadBlock frees them. drawSprite draws a
 * plain frame from its sheet image, or a composite frame as a set of other sprites through itself.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class TileMap {

    private short[] spriteFlags;
    private byte[] spriteIndex = new byte[99];
    private byte[] frameCounts;
    private byte[] blockSizes;
    private byte[][] widths = new byte[90][];
    private byte[][] heights = new byte[90][];
    private byte[][] offsetX = new byte[90][];
    private byte[][] offsetY = new byte[90][];
    private byte[][] animFrameCounts;
    private byte[][] blockData = new byte[9][];
    /**
     * Indexed by composite slot minus 90, then by frame: a list of 4-byte parts holding sprite id,
     * frame, x offset and y offset.
     */
    private byte[][][][] animFrames;
    private short[][] anchorX = new short[90][];  
    private Image[] sprites = new Image[90];
    /**
     * When positive, drawSprite trims frames whose bottom would pass this y, measured before the
     * 48-pixel shift.
     */
    public static int clipBottom = 0;

    public TileMap() {
        this.spriteFlags = new short[90];
        this.frameCounts = new byte[99];
        this.blockSizes = new byte[9];
        this.animFrameCounts = new byte[9][];
        this.animFrames = new byte[9][][][];  
        InputStream stream;
        int index = 0;
        int imageCount = 0;
        int animCount = 90;  
        boolean[] isAnimated = new boolean[99];
        int block;
        try {
            stream = this.getClass().getResourceAsStream("/m");
            stream.skip(10);
            // Skips 10 bytes plus a section whose 16-bit little-endian length comes next. That
            // reaches the block lists: each block has a first id, a last id, then ids up to and
            // including the last.
            stream.skip(stream.read() + (stream.read() << 8));
            block = 0;
            do {
                int first = stream.read();
                int last  = stream.read();
                boolean inRange = false;
                int count = 0;
                // ids from the first one onwards are composite sprites
                while (true) {
                    int cur = stream.read();
                    if (!inRange) {
                        // count includes the closing last id, and loadBlock later skips exactly
                        // that many.
                        isAnimated[cur] = inRange = cur == first;
                    }
                    else {
                        isAnimated[cur] = inRange;
                    }
                    ++count;
                    if (cur == last)
                        break;
                }
                this.blockSizes[block] = (byte) count;
            }
            while (++block <= 8);
            stream.close();
            stream = null;
        }
        catch (Exception e) {
        }
        do {
            // Slots are handed out in id order. With ids 5 and 7 composite, ids 0-4 get 0-4, id 5
            // gets 90, id 6 gets 5, id 7 gets 91 and id 8 gets 6.
            this.spriteIndex[index] = isAnimated[index] ? (byte) animCount++ : (byte) imageCount++;
            ++index;
        }
        while (index < 99);
        stream = null;
        System.gc();
        this.loadBlock(0);
    }

	public void loadBlock(int block) {
		int index = block;
		// A negative block uses index 4 - block, so -1 maps to 5 and -4 to 8; the sign still
		// decides the resource name below.
		if(index < 0)
			index = 4 - block;  
		DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/m"));
		try {
			stream.skip(10);
			// The added 2 steps over block 0's first and last ids. Each earlier block then costs
			// its own ids plus the next block's two.
			stream.skip((stream.read() + (stream.read() << 8)) + 2);
			int pos;
			if(index > 0) {
				pos = 0;
				do {
					stream.skip(blockSizes[pos] + 2);
				}
				while(++pos < index);
			}
			int size = blockSizes[index];
			byte[] ids = new byte[size];
			stream.readFully(ids);
			stream.close();
			stream = null;
			System.gc();
			blockData[index] = ids;
			String spriteAsset;
			// Resource name: block 3 gives "30", block 0 gives "gp", and block -2 gives "2".
			if(block > 0)
				spriteAsset = String.valueOf(block) + 0;
			else if (block == 0)
				spriteAsset = "gp";
			else
				spriteAsset = String.valueOf(-block);
			stream = new DataInputStream(getClass().getResourceAsStream(spriteAsset));
			pos = 0;
			byte spriteId;
			do {
				spriteId = ids[pos];
				int idx = spriteIndex[spriteId];
				if (idx >= 90) {
					int frameTypes = stream.read();  
					idx -= 90;
					frameCounts[spriteIndex[spriteId]] = (byte)frameTypes;
					animFrameCounts[idx] = new byte[frameTypes];
					animFrames[idx] = new byte[frameTypes][][];  
					int typeIdx = 0;
					do {
						int frameCount = stream.read();
						animFrameCounts[idx][typeIdx] = (byte)frameCount;
						animFrames[idx][typeIdx] = new byte[frameCount][4];  
						int frameIdx = 0;
						do {
							stream.readFully(animFrames[idx][typeIdx][frameIdx]);
						}
						while(++frameIdx < frameCount);
					}
					while(++typeIdx < frameTypes);
				} else {
					// A plain entry holds a frame count and a 16-bit little-endian sheet x per
					// frame. Then come the x offsets, y offsets, widths and heights as byte
					// arrays, and finally a 16-bit little-endian length and that many bytes of
					// encoded image.
					int frameCount = stream.read();
					frameCounts[spriteIndex[spriteId]] = (byte)frameCount;
					widths[idx] = new byte[frameCount];
					heights[idx] = new byte[frameCount];
					offsetX[idx] = new byte[frameCount];
					offsetY[idx] = new byte[frameCount];
					anchorX[idx] = new short[frameCount];  
					int frameIdx = 0;
					do {
						anchorX[idx][frameIdx] = (short)(stream.read() | stream.read() << 8);
					}
					while(++frameIdx < frameCount);
					stream.readFully(offsetX[idx]);
					stream.readFully(offsetY[idx]);
					stream.readFully(widths[idx]);
					stream.readFully(heights[idx]);
					int imageSize = stream.read() | stream.read() << 8;
					byte[] imageData = new byte[imageSize];
					stream.readFully(imageData);
					sprites[idx] = Image.createImage(imageData, 0, imageSize);
					imageData = null;
					System.gc();
				}

				++pos;
			}
			while(pos < size);

			stream.close();
		} catch (Exception e) {
		}
		stream = null;
		System.gc();
	}

    public void unloadBlock(int block) {
        // Block 0 is loaded by the constructor and is never freed here.
        if (block == 0) {
            return;
        }
        if (block < 0) {
            block = 4 - block;
        }
        int pos = 0;
        byte count = this.blockSizes[block];
        byte[] ids = this.blockData[block];
        do {
            int idx = this.spriteIndex[ids[pos]];
            if (idx < 90) {
                this.widths[idx] = null;
                this.heights[idx] = null;
                this.offsetX[idx] = null;
                this.offsetY[idx] = null;
                this.sprites[idx] = null;
                this.anchorX[idx] = null;  
            } else {
                this.animFrameCounts[idx -= 90] = null;
                this.animFrames[idx] = null;
            }
            ++pos;
        }
        while (pos < count);
        ids = null;
        System.gc();
    }

    public void drawSprite(int spriteType, int frame, int x, int y) {
        if (spriteType >= 99) {
            return;
        }
        int idx = this.spriteIndex[spriteType];
        if (frame >= this.frameCounts[idx]) {
            return;
        }
        if (idx < 90) {
            int w = this.widths[idx][frame] & 0xFF;
            int h = this.heights[idx][frame] & 0xFF;
            byte ox = this.offsetX[idx][frame];
            byte oy = this.offsetY[idx][frame];
            x += ox;
            y += oy;
            // Height is cut so the frame ends at clipBottom. y 100, height 20 and clipBottom 110
            // leave 10 rows, and a frame wholly below it is not drawn.
            if (clipBottom > 0) {
                int overflow = y + h - clipBottom;
                if (overflow > 0) {
                    h -= overflow;
                }
                if (h <= 0) {
                    return;
                }
            }
            y += 48;
            GameCanvas.screenGraphics.setClip(x, y, w, h);
            GameCanvas.screenGraphics.drawImage(this.sprites[idx], x - this.anchorX[idx][frame], y, 0);
        } else {
            // Each part is drawn through drawSprite with its offsets added to x and y, so a part
            // can itself be composite and still gets offsets and trimming.
            byte count = this.animFrameCounts[idx -= 90][frame];  
            int part = 0;
            do {
                byte[] entry = this.animFrames[idx][frame][part];  
                byte asprite = entry[0];
                byte aframe = entry[1];
                this.drawSprite(asprite, aframe, entry[2] + x, entry[3] + y);
            } while (++part < count);
        }
    }

    /**
     * count is a length in pixels, not a number of sprites, since it drops by spacing per sprite.
     * Count 40 with spacing 16 draws three sprites at 0, 16 and 32, the first with frame 0 and the
     * rest with frame 1.
     */
    public void drawSpriteRow(int spriteType, int x, int y, int count, int spacing, boolean vertical) {
        int cx = x;
        int cy = y;
        int remaining = count;
        int frameIdx = 0;
        while (remaining > 0) {
            this.drawSprite(spriteType, frameIdx, cx, cy);
            if (vertical) {
                cy += spacing;
            } else {
                cx += spacing;
            }
            remaining -= spacing;
            frameIdx = 1;
        }
    }
}
