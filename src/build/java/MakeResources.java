/*
 * Writes the game's resource files into one output directory: the data pack, nine sprite files,
 * the ground backgrounds, the screen images and twelve MIDI tunes. main sets the static out
 * directory first, then runs five independent writers, and each ends in write(), which stores one
 * byte array under out. The data pack and the background file share one layout from withOffsets: a
 * table of 16-bit little-endian distances, then the sections. Every image is built from flat
 * rectangles with fill, or from 3×5 glyphs with text, and is stored as PNG bytes from png().
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

/**
 * Build-time program, not part of the MIDlet: writes the game's resources (the data pack /m,
 * the sprite files, the backgrounds /tbg, the screen images and the music) into the directory
 * named by its argument, the build output, so that the jar holds them. The art is placeholder:
 * flat-coloured rectangles, with plain pixel text only for digits and the game's name.
 */
public class MakeResources {

    /**
     * Target directory for every write() call; main sets it before any writer runs.
     */
    static File out;

    public static void main(String[] args) throws Exception {
        // The first argument is required; with no arguments, the array access throws before
        // anything is written.
        out = new File(args[0]);
        // Creates the directory and any missing parents; an existing directory is left as it is.
        out.mkdirs();
        writeDataPack();
        writeSpriteFiles();
        writeBackgrounds();
        writeImages();
        writeMusic();
    }

    // ---------------------------------------------------------------- entity tables

    /** vx, vy of entity types 0-58 (signed pixels a tick). */
    static final int[][] MOTION = {
        {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0},   // 0-9
        {-2, 0}, {-2, 0}, {-2, 0},                                                       // 10-12 weapon carriers
        {0, 0}, {-2, 0}, {-1, 10}, {-1, 30}, {0, 0}, {-3, 0}, {0, 0}, {0, 0}, {0, -2},   // 13-21
        {0, 0}, {0, 0}, {-1, 30}, {-2, 0}, {-2, 10}, {-2, 0}, {-1, 30}, {0, 0}, {0, 3},  // 22-30
        {0, 0}, {0, -2}, {-2, 0}, {-4, 0},                                               // 31-34 bosses
        {-4, 0}, {-4, 0}, {-3, -2}, {-2, -5}, {-3, 0}, {-5, 0}, {-4, -4}, {-3, 2}, {-5, 0}, {-4, 0}, // 35-44 shots
        {0, -6}, {0, -6}, {0, -2}, {-3, -4}, {-5, 0},                                    // 45-49
        {8, 0}, {6, 0}, {7, 0},                                                          // 50-52 player shots
        {0, 0}, {0, 0}, {0, 0}, {0, 0}, {-3, 0}, {0, 0}                                  // 53-58 effects, cannon
    };
    /** score and hit points of types 13-30, score of the bosses 31-34. */
    static final int[][] SCORE = {
        {100, 2}, {100, 1}, {200, 4}, {150, 3}, {150, 5}, {100, 2}, {150, 5}, {200, 4}, {50, 1},
        {150, 5}, {200, 7}, {150, 4}, {150, 4}, {100, 2}, {200, 6}, {250, 9}, {100, 3}, {100, 2},
        {5000}, {6000}, {7000}, {10000}
    };
    /** width, height of types 0-58. */
    static final int[][] SIZE = {
        {28, 24}, {8, 8}, {8, 8}, {8, 8}, {8, 8}, {8, 8}, {12, 12}, {12, 12}, {12, 12}, {8, 4},
        {16, 12}, {16, 12}, {16, 12}, {16, 14}, {16, 12}, {14, 14}, {16, 16}, {16, 14}, {14, 12}, {16, 16},
        {16, 16}, {10, 10}, {16, 16}, {20, 16}, {18, 14}, {16, 14}, {14, 14}, {18, 14}, {20, 20}, {16, 16},
        {10, 12}, {77, 55}, {36, 56}, {72, 66}, {73, 43},
        {6, 6}, {8, 4}, {6, 6}, {6, 6}, {6, 4}, {8, 4}, {6, 6}, {6, 6}, {8, 4}, {6, 4},
        {12, 16}, {12, 16}, {12, 15}, {6, 6}, {8, 4}, {8, 3}, {6, 3}, {5, 3},
        {12, 12}, {14, 14}, {16, 16}, {16, 15}, {10, 10}, {16, 20}
    };
    /** frames that LevelEngine.update can give types 0-52 (and the boss tables below). */
    static final int[] FRAMES = {
        14, 1, 1, 1, 1, 1, 1, 1, 1, 1, 3, 3, 3, 3, 2, 1, 3, 3, 2, 2,
        5, 1, 3, 3, 2, 2, 1, 2, 6, 1, 1, 5, 3, 4, 4,
        1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 1, 1, 1, 1, 1, 1,
        2, 2, 2, 3, 2, 3
    };

    /**
     * Written to section 0 as four single bytes, right after the per-type records.
     */
    static final int[] ROW_MAX = {50, 45, 40, 35};
    /**
     * Written row by row to section 0 as 20 bytes.
     */
    static final int[][] SPAWN_TABLE = {{1, 1, 1, 1, 1}, {2, 1, 1, 1, 1}, {2, 2, 1, 1, 1}, {2, 2, 2, 1, 1}};
    /**
     * Written row by row to section 0 as 9 bytes, after the 20 bytes of SPAWN_TABLE.
     */
    static final int[][] DAMAGE = {{3, 5, 8}, {2, 3, 5}, {2, 3, 4}};
    /**
     * Written row by row to section 0 as the last 9 bytes of the fixed tables.
     */
    static final int[][] SHOT_TICKS = {{4, 3, 2}, {3, 3, 2}, {5, 4, 3}};

    // ---------------------------------------------------------------- level scripts

    /**
     * Per level: start delay, then groups of {delay after, type, row, type, row, ...}. The
     * delays run past the 1391 ticks of scrolling; the last group's 0 would end the script.
     */
    static final int[][][] LEVELS = {
        {{40}, {12, 14, 3}, {12, 18, 2, 18, 6}, {14, 13, 14}, {12, 10, 4}, {14, 16, 3},
            {12, 17, 2}, {10, 9, 5}, {14, 14, 2, 14, 6}, {14, 15, 4}, {12, 13, 14, 18, 3},
            {14, 16, 5}, {12, 17, 2, 14, 4}, {14, 10, 3}, {12, 18, 2, 18, 7}, {14, 13, 14},
            {12, 16, 3}, {14, 14, 5, 17, 2}, {12, 18, 4}, {14, 16, 2}, {14, 14, 3, 14, 6},
            {12, 17, 2}, {12, 18, 4}, {14, 14, 5}, {14, 18, 3}, {14, 16, 4}, {14, 17, 2},
            {14, 18, 5}, {0, 14, 3}},
        {{40}, {12, 25, 3}, {12, 19, 2}, {14, 26, 4, 26, 7}, {12, 20, 2}, {14, 24, 3},
            {12, 11, 4}, {12, 9, 5}, {14, 25, 2, 19, 2}, {12, 26, 5}, {14, 20, 2, 24, 4},
            {12, 14, 3}, {14, 25, 6}, {12, 19, 2, 26, 3}, {14, 11, 5}, {12, 24, 2},
            {14, 20, 2}, {12, 25, 4, 26, 7}, {14, 19, 2}, {12, 24, 5}, {14, 14, 3, 25, 6},
            {12, 20, 2}, {12, 26, 4}, {14, 25, 3}, {14, 26, 5}, {14, 24, 3}, {14, 19, 2},
            {14, 25, 4}, {0, 26, 3}},
        {{40}, {12, 27, 3}, {14, 58, 2}, {12, 22, 2}, {14, 23, 2, 14, 5}, {12, 12, 4},
            {14, 21, 6}, {12, 27, 2}, {12, 9, 5}, {14, 22, 2}, {14, 27, 5, 14, 3},
            {12, 23, 2}, {14, 58, 2}, {12, 12, 3}, {14, 27, 4}, {12, 22, 2, 21, 7},
            {14, 14, 5}, {12, 23, 2}, {14, 27, 3}, {12, 22, 2}, {14, 14, 2, 27, 6},
            {12, 23, 2}, {12, 27, 4}, {14, 14, 5}, {14, 27, 3}, {14, 22, 2}, {14, 21, 6},
            {14, 27, 4}, {0, 14, 3}},
        {{40}, {12, 28, 3}, {14, 47, 2}, {12, 29, 4}, {14, 10, 3}, {12, 28, 5},
            {14, 30, 0}, {12, 11, 4}, {12, 9, 5}, {14, 29, 3, 14, 6}, {14, 47, 2},
            {12, 28, 2}, {14, 12, 4}, {12, 29, 5}, {14, 28, 3}, {12, 47, 2, 14, 6},
            {14, 29, 2}, {12, 28, 5}, {14, 14, 3}, {12, 47, 2}, {14, 28, 4},
            {12, 29, 3}, {12, 14, 5}, {14, 28, 3}, {14, 29, 4}, {14, 14, 2}, {14, 47, 2},
            {14, 14, 5}, {0, 29, 3}}
    };

    // ---------------------------------------------------------------- texts

    static final String[] TEXTS = {
        "WEAPON", "UPGRADE!",
        "Gem stolen!", "Star stolen!", "Coin stolen!", "Key stolen!", "Orb stolen!", "Catch the thief!",
        "GAME OVER",
        "All items found! The memory bonus waits at the end of the level!",
        "BLAZE", "EMBER", "SPARK", "FLAME", "ASH",
        "NEW RECORD", "HIGH SCORES", "Back", "Select", " on", " off", "EXTRA LIFE!",
        "BONUS ROUND", "Type the", "digits below", "QUICKLY!", "Before the", "bar runs out",
        "WELL DONE", "Boss power", "halved!", "+1000", "points", "TOO BAD", "No bonus", "this time",
        "OK", "Delete", "EXPERT LEVEL", "UNLOCKED!",
        "LEVEL CLEAR", "Score", "Kills", "", "Bonuses", "Items", "Memory", "Lives", "Shield", "", "Total",
        "Next",
        "0/8/0/MAIN MENU/New game/Continue/High scores/Options/Help/About/Exit/",
        "1/4/0/OPTIONS/Music:/Light:/Autofire:/",
        "4/2/1/HELP/Fly right through four lands and shoot all that comes.|"
            + "Keys: 2 4 6 8 move, 5 fires, 0 and the left soft key switch the weapon, # pauses.^"
            + "Shot enemies drop items: collect all five kinds of a level for the memory bonus round. "
            + "Carriers drop weapon upgrades, shields refill when hit. "
            + "Each level ends with its boss.^Type the digits in the bonus round before the bar runs out "
            + "to halve the boss power. /",
        "2/5/1/ABOUT/Blazing Magic/A shooter for/Siemens phones/Version /",
        "1/8/0/PAUSED/New game/Continue/High scores/Options/Help/About/Exit/",
        "1/4/0/DIFFICULTY/Easy/Normal/Expert/",
        "4/2/1/INTRO/Long ago the four lands lived in peace.^The dark mages came and stole the five "
            + "treasures.^One young mage took up the blazing staff.^Over hills and seas she flew.^"
            + "Four bosses guard the way.^Now the fight begins. /",
        "4/2/1/ENDING/The last boss falls and the treasures return.^Peace comes back to the four "
            + "lands.^Thank you for playing Blazing Magic. /",
        "Loading...", "",
        "2/3/1/BLAZING MAGIC/Fly, shoot and/remember!/",
        "Press any key",
        "Four lands", "lost their", "treasures...",
        "Get ready", "to fly!",
        "Challenge mode!", "Start at level ", "Hard mode!"
    };

    // ---------------------------------------------------------------- /m

    static void writeDataPack() throws IOException {
        // Section order fixes each section's slot in the offset table: 0 holds the entity tables,
        // 1-4 the level scripts, 5 the block lists and 6 the texts.
        byte[][] sections = new byte[7][];
        // ByteArrayOutputStream.write(int) keeps only the low 8 bits, so negative velocities
        // become two's-complement bytes (-2 is 0xFE) and any value above 255 needs its high byte
        // written explicitly.
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // Records differ in length by type. Types 0-12 and 35-58 take 2 bytes, 13-30 take 5 and
        // 31-34 take 4. For example, type 13 gives 0, 0, 100, 0, 2, and boss 31 gives 0, 0, 136,
        // 19, because 5000 is 19×256+136.
        for (int t = 0; t < 59; t++) {
            b.write(MOTION[t][0]);
            b.write(MOTION[t][1]);
            // SCORE is indexed from type 13. Boss rows hold only a score, so s[1] is read only
            // below 31.
            if (t >= 13 && t < 35) {
                int[] s = SCORE[t - 13];
                b.write(s[0]);
                b.write(s[0] >> 8);
                if (t < 31) b.write(s[1]);
            }
        }
        for (int v : ROW_MAX) b.write(v);
        for (int[] row : SPAWN_TABLE) for (int v : row) b.write(v);
        for (int[] row : DAMAGE) for (int v : row) b.write(v);
        for (int[] row : SHOT_TICKS) for (int v : row) b.write(v);
        // Only types 0-52 get a frame and hit-region record. Types 53-58 get just width and height
        // at the next loop.
        for (int t = 0; t < 53; t++) {
            // one region list shared by every frame: the whole body, a little inset
            int w = SIZE[t][0], h = SIZE[t][1], f = FRAMES[t];
            b.write(0);
            b.write(w);
            b.write(h);
            // The value stored here is the frame count plus five, followed by three zero bytes.
            b.write(f + 5);
            b.write(new byte[3]);
            // One byte per frame, each holding the frame count, so a type with 3 frames writes 3,
            // 3, 3.
            for (int i = 0; i < f; i++) b.write(f);
            // Sprites wider than 12 lose 2 pixels on each side, and sprites taller than 12 lose 2
            // at the top and 4 in height. Type 10 (16×12) gives region x 2, y 0, width 12, height
            // 12.
            int inset = w > 12 ? 2 : 0;
            b.write(1);
            b.write(inset);
            b.write(h > 12 ? 2 : 0);
            b.write(w - 2 * inset);
            // Types 45 and 46 get a region height of 100 instead of their sprite height.
            b.write(t == 45 || t == 46 ? 100 : h - (h > 12 ? 4 : 0));
        }
        for (int t = 53; t < 59; t++) {
            b.write(SIZE[t][0]);
            b.write(SIZE[t][1]);
        }
        // boss frames: 31 idle, walk, shoot, summon, jump; 32 idle, shot, throw; 33 idle, move, dash, shoot
        byte[] jump = new byte[36], fire = new byte[36], ufo = new byte[44];
        // Maps each step to a frame number. Entry 0 stays 0, steps 1-8 give 1, 9-22 give 2, 23-34
        // give 3 and 35 gives 4. The largest value, 4, is one below FRAMES[31] = 5.
        for (int s = 1; s < 36; s++) jump[s] = (byte) (s < 9 ? 1 : s < 23 ? 2 : s < 35 ? 3 : 4);
        // Steps 0 and 1 stay 0, steps 2-12 give frame 1 and steps 13-35 give frame 2, within
        // FRAMES[32] = 3.
        for (int s = 2; s < 36; s++) fire[s] = (byte) (s < 13 ? 1 : 2);
        // Step 0 stays 0, steps 1-8 give 1, 9-28 give 2 and 29-43 give 3, within FRAMES[33] = 4.
        for (int s = 1; s < 44; s++) ufo[s] = (byte) (s < 9 ? 1 : s < 29 ? 2 : 3);
        b.write(jump);
        b.write(fire);
        b.write(ufo);
        b.write(new byte[] {0, 1, 1, 0, 1, 1, 0, 0});
        // HUD: weapon icons 13-15, then item icons 41-45
        b.write(new byte[] {94, 2, 106, 2, 118, 2, 34, 0, 45, 0, 56, 0, 67, 0, 78, 0});
        sections[0] = b.toByteArray();

        // Each script becomes its start delay byte, then one record per group: the pair count, the
        // type and row pairs, and then the group's delay. The delay moves from the front of the
        // group to its end, so {12, 18, 2, 18, 6} is written as 2, 18, 2, 18, 6, 12.
        for (int level = 0; level < 4; level++) {
            ByteArrayOutputStream s = new ByteArrayOutputStream();
            int[][] script = LEVELS[level];
            s.write(script[0][0]);
            for (int g = 1; g < script.length; g++) {
                int[] group = script[g];
                // Groups have odd length (a delay plus whole pairs), so this gives the number of
                // type and row pairs.
                s.write((group.length - 1) / 2);
                for (int i = 1; i < group.length; i++) s.write(group[i]);
                s.write(group[0]);
            }
            byte[] body = s.toByteArray();
            // Each script section starts with its body length as two little-endian bytes.
            sections[1 + level] = concat(new byte[] {(byte) body.length, (byte) (body.length >> 8)}, body);
        }

        // For each block this writes the first composite id, or 255 when the block has none, then
        // the last id, then every id. Composites come last in BLOCKS, so the first composite marks
        // where they begin. Block 0 gives 46, 48, …, and block 1 gives 255, 96, ….
        ByteArrayOutputStream lists = new ByteArrayOutputStream();
        for (int[] block : BLOCKS) {
            int firstComposite = 255;
            // The 255 check keeps the first composite found and ignores later ones.
            for (int id : block) if (isComposite(id) && firstComposite == 255) firstComposite = id;
            lists.write(firstComposite);
            lists.write(block[block.length - 1]);
            for (int id : block) lists.write(id);
        }
        sections[5] = lists.toByteArray();

        ByteArrayOutputStream t = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(t);
        // Only the low byte of the text count is stored. writeUTF then gives each text a 2-byte
        // big-endian length and modified UTF-8, so an empty text takes two zero bytes.
        d.write(TEXTS.length);
        for (String text : TEXTS) d.writeUTF(text);
        sections[6] = t.toByteArray();

        write("m", withOffsets(sections));
    }

    /** Entries of u16le distances, each from the end of its entry to its section, then the sections. */
    static byte[] withOffsets(byte[][] sections) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // start counts each section's position from the beginning of the output, starting after
        // the 2-byte table entries.
        int start = sections.length * 2;
        for (int k = 0; k < sections.length; k++) {
            // Each distance is measured from the end of entry k, at byte 2k+2. With sections of
            // lengths 10, 20 and 5, the table is 6 bytes and the distances are 6−2=4, 16−4=12 and
            // 36−6=30.
            int distance = start - (2 * k + 2);
            b.write(distance);
            b.write(distance >> 8);
            start += sections[k].length;
        }
        for (byte[] s : sections) b.write(s, 0, s.length);
        return b.toByteArray();
    }

    // ---------------------------------------------------------------- sprites

    /** Sprite ids of blocks 0-8 (files gp, 10, 20, 30, 40, 1, 2, 3, 4); composites last. */
    static final int[][] BLOCKS = {
        {9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 39, 40, 41, 42, 43, 44, 45, 49, 50, 51, 52, 54,
            75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 88, 89, 90, 91, 92, 93, 94, 95, 97, 46, 47, 48},
        {8, 53, 55, 56, 57, 58, 96},
        {59, 60, 64, 65, 66},
        {61, 62, 63, 67, 98},
        {22, 68, 69, 70, 87},
        {23, 24, 25, 26, 71, 85, 86},
        {27, 28, 72},
        {29, 30, 73},
        {31, 32, 38, 74}
    };
    /**
     * The file name for each BLOCKS index, in the same order.
     */
    static final String[] FILES = {"gp", "10", "20", "30", "40", "1", "2", "3", "4"};

    /**
     * Must agree with composite(): these nine ids are the only ones it can build, and every other
     * id goes through plain().
     */
    static boolean isComposite(int id) {
        return id == 46 || id == 47 || id == 48 || id == 71 || id == 72 || id == 73 || id == 74
            || id == 85 || id == 86;
    }

    /** Parts of the nine composites: per frame, {sprite, frame, dx, dy} ... */
    static int[][][] composite(int id) {
        // Ids 46-48 have one frame with two parts: sprite 18 at the origin, and sprite 13, 14 or
        // 15 offset by (2, 1).
        if (id >= 46 && id <= 48) return new int[][][] {{{18, 0, 0, 0}, {13 + id - 46, 0, 2, 1}}};
        // Ids 85 and 86 have two frames, each with a single part: sprite 25, then sprite 26.
        if (id == 85 || id == 86) return new int[][][] {{{25, 0, 0, 0}}, {{26, 0, 0, 0}}};
        // Only ids 71-74 reach this point and map to bosses 0-3. Id 71 uses body sprite 23 and
        // pose sprite 24, has FRAMES[31] = 5 frames, and draws the pose at dx 77/4 = 19, dy 4.
        int boss = id - 71, body = BOSS_PARTS[boss];
        int frames = FRAMES[31 + boss];
        int[][][] parts = new int[frames][][];
        for (int f = 0; f < frames; f++) {
            parts[f] = new int[][] {{body, 0, 0, 0}, {body + 1, f, SIZE[31 + boss][0] / 4, 4}};
        }
        return parts;
    }

    /** First of the two parts (body, then pose) of bosses 31-34. */
    static final int[] BOSS_PARTS = {23, 27, 29, 31};

    /** Frame count, width and height of a plain sprite. */
    static int[] plain(int id) {
        // Ids from 40 up are entity types shifted by 40, so id 54 is type 14 with 2 frames of
        // 16×12. The largest id in BLOCKS, 98, is type 58.
        if (id >= 40) return new int[] {FRAMES[id - 40], SIZE[id - 40][0], SIZE[id - 40][1]};
        switch (id) {
            case 8: return new int[] {2, 4, 2};
            case 9: return new int[] {1, 8, 4};
            case 10: return new int[] {10, 4, 6};
            case 11: return new int[] {10, 6, 8};
            case 12: return new int[] {1, 132, 21};
            case 13: case 14: case 15: return new int[] {1, 8, 8};
            case 16: return new int[] {1, 52, 6};
            case 17: return new int[] {1, 10, 6};
            case 18: return new int[] {1, 12, 12};
            case 22: return new int[] {2, 12, 7};
            case 25: return new int[] {1, 12, 16};
            case 26: return new int[] {1, 8, 16};
            case 38: return new int[] {2, 18, 8};
            case 39: return new int[] {1, 6, 6};
            // Reached in BLOCKS only by the boss sprites 23, 24 and 27-32. An id below 23 would
            // push boss to −1 and throw.
            default: {
                int boss = 3;
                while (BOSS_PARTS[boss] > id) boss--;
                int[] size = SIZE[31 + boss];
                // A boss body is a single frame at full size. The pose sprite that follows it has
                // the boss's frame count at half width and a third of the height, so id 24 gives 5
                // frames of 38×18.
                if (id == BOSS_PARTS[boss]) return new int[] {1, size[0], size[1]};
                return new int[] {FRAMES[31 + boss], size[0] / 2, size[1] / 3};
            }
        }
    }

    static void writeSpriteFiles() throws IOException {
        for (int block = 0; block < 9; block++) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            for (int id : BLOCKS[block]) {
                // A composite record holds the frame count, then for each frame its part count and
                // four bytes per part. It has no image data.
                if (isComposite(id)) {
                    int[][][] parts = composite(id);
                    b.write(parts.length);
                    for (int[][] frame : parts) {
                        b.write(frame.length);
                        for (int[] part : frame) for (int v : part) b.write(v);
                    }
                    continue;
                }
                int[] p = plain(id);
                int frames = p[0], w = p[1], h = p[2];
                // A plain record holds the frame count, then 16-bit little-endian x offsets. Four
                // runs of one byte per frame follow: y (zero), a second zero, width and height.
                // Then come the PNG length and the PNG bytes.
                b.write(frames);
                for (int f = 0; f < frames; f++) {
                    // Frames sit side by side in one strip, so frame f starts at f×w. Id 10, with
                    // w = 4, gives 0, 4, …, 36.
                    b.write(f * w);
                    b.write((f * w) >> 8);
                }
                for (int f = 0; f < frames; f++) b.write(0);
                for (int f = 0; f < frames; f++) b.write(0);
                for (int f = 0; f < frames; f++) b.write(w);
                for (int f = 0; f < frames; f++) b.write(h);
                // A TYPE_INT_ARGB image starts fully transparent, so any pixels left undrawn stay
                // see-through.
                BufferedImage img = new BufferedImage(w * frames, h, BufferedImage.TYPE_INT_ARGB);
                for (int f = 0; f < frames; f++) {
                    // Ids 10 and 11 draw the digits 0-9, one per frame, centred with 3×5 glyphs.
                    // For id 11 (6×8), each digit starts at x+1, y 1.
                    if (id == 10 || id == 11) {
                        text(img, String.valueOf(f), f * w + (w - 3) / 2, (h - 5) / 2, 1, 0xffffffff);
                    } else {
                        // Every other id fills each frame solid, darkening with the frame number,
                        // so frames can be told apart.
                        fill(img, f * w, 0, w, h, shade(colour(id), f));
                    }
                }
                byte[] png = png(img);
                // The PNG length is written as two little-endian bytes just before the PNG data.
                b.write(png.length);
                b.write(png.length >> 8);
                b.write(png);
            }
            write(FILES[block], b.toByteArray());
        }
    }

    /** A flat colour for each sprite id, told apart by hue. */
    static int colour(int id) {
        // Most ids get one of eight hues by id mod 8, so id 13 gets 0x40c0c0. Ids 40 and 12 get
        // fixed colours instead.
        int[] base = {0xff4040, 0x40c040, 0x4060ff, 0xffc020, 0xc040c0, 0x40c0c0, 0xff8040, 0xa0a0a0};
        if (id == 40) return 0xff30c0ff;
        if (id == 12) return 0xff202040;
        return 0xff000000 | base[id % 8];
    }

    static int shade(int argb, int frame) {
        // Brightness falls by 12% per frame and is clamped at 0. Frame 1 of 0xff4040 gives red
        // 255×88/100 = 224 and green or blue 64×88/100 = 56, and frame 9 or later is black. Alpha
        // is always opaque.
        int k = Math.max(0, 100 - 12 * frame);
        int r = (argb >> 16 & 255) * k / 100, g = (argb >> 8 & 255) * k / 100, b = (argb & 255) * k / 100;
        return 0xff000000 | r << 16 | g << 8 | b;
    }

    // ---------------------------------------------------------------- /tbg

    static final int[][] LAND = {
        // far layer (4 sky bands), ground, ground top, as 0x0RGB
        {0x48f, 0x59f, 0x6af, 0x8cf, 0x360, 0x6c3},
        {0xa52, 0xc73, 0xd94, 0xfb6, 0x963, 0xcb6},
        {0x214, 0x326, 0x438, 0x649, 0x556, 0x889},
        {0x200, 0x301, 0x502, 0x713, 0x421, 0x843}
    };

    static int groundHeight(int level, int column) {
        int[] steps = {0, 1, 2, 1};
        // The height pattern 16, 32, 48, 32 advances every 12 columns, and each level starts three
        // bands later, wrapping with & 3. Level 0 at column 30 is band 2, giving 48; level 1 at
        // column 0 is band 3, giving 32.
        return 16 * (1 + steps[(column / 12 + level * 3) & 3]);
    }

    static void writeBackgrounds() throws IOException {
        byte[][] grounds = new byte[4][];
        for (int level = 0; level < 4; level++) {
            int[] c = LAND[level];
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            // One height byte for each of the 192 columns, ahead of the layer data.
            for (int col = 0; col < 192; col++) b.write(groundHeight(level, col));
            // far layer: 4 × 14 tiles, four sky bands of one solid tile each
            b.write(0);
            u16be(b, 4);
            u16be(b, 14);
            b.write(0);
            u16be(b, 1);
            b.write(0);
            u16be(b, 4);
            b.write(0);
            // The four sky colours are stored as 12-bit 0x0RGB values, big-endian.
            for (int i = 0; i < 4; i++) u16be(b, c[i]);
            b.write(new byte[4]);
            // Tile t repeats t in all four 2-bit fields of each byte (0x00, 0x55, 0xAA, 0xFF), so
            // each tile is a single solid value.
            for (int t = 0; t < 4; t++) for (int i = 0; i < 16; i++) b.write(t * 0x55);
            // row×4/14 assigns the 14 map rows to bands of 4, 3, 4 and 3 rows: rows 0-3 use tile
            // 0, 4-6 tile 1, 7-10 tile 2 and 11-13 tile 3.
            for (int row = 0; row < 14; row++) for (int col = 0; col < 4; col++) b.write(row * 4 / 14);
            // tile layer: tiles 0 (never drawn) and 1 (ground); blocks 0 (empty) and 1 (ground)
            b.write(0);
            u16be(b, 4);
            u16be(b, 2);
            b.write(0);
            u16be(b, 1);
            b.write(0);
            u16be(b, 2);
            b.write(0);
            // A 16-entry colour list: entry 0 is zero, entry 1 is the level's ground colour and
            // the other fourteen are zero.
            u16be(b, 0);
            u16be(b, c[4]);
            for (int i = 2; i < 16; i++) u16be(b, 0);
            b.write(new byte[2]);
            b.write(new byte[32]);
            // Tile 0 is all zero bytes. Every nibble of tile 1 is 1, which matches the ground
            // colour's place as entry 1.
            for (int i = 0; i < 32; i++) b.write(0x11);
            b.write(new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 1, 0, 1, 0, 1});
            // front layer: tile 0 transparent, tile 1 the ground's top edge; block 1 = edge on top
            byte[] front = png(frontTiles(0xff000000 | rgb12(c[5])));
            // This layer's PNG length comes first, as two little-endian bytes, and the PNG itself
            // follows its header and block bytes.
            b.write(front.length);
            b.write(front.length >> 8);
            b.write(0);
            u16be(b, 4);
            u16be(b, 2);
            b.write(new byte[7]);
            b.write(new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 1, 0, 0, 0, 0});
            b.write(front);
            // Writes two 7×96 maps, layer 1 and then layer 0, each sampling every other height
            // column. Heights are multiples of 16 and 112 is 7×16, so groundY always falls exactly
            // on a row top. With height 32, groundY is 80: layer 1 marks rows 5-6, and layer 0
            // marks only row 5, one edge per column.
            for (int layer = 1; layer >= 0; layer--) {
                for (int row = 0; row < 7; row++) {
                    for (int col = 0; col < 96; col++) {
                        int groundY = 112 - groundHeight(level, col * 2);
                        int top = row * 16;
                        b.write(layer == 1 ? (top >= groundY ? 1 : 0) : (top == groundY ? 1 : 0));
                    }
                }
            }
            grounds[level] = b.toByteArray();
        }
        // The four level grounds use the same distance table as the data pack.
        byte[] all = withOffsets(grounds);
        write("tbg", all);
        // A grey copy of the edge tiles, not tied to any level.
        write("bw.png", png(frontTiles(0xff909090)));
    }

    static BufferedImage frontTiles(int edge) {
        BufferedImage img = new BufferedImage(16, 8, BufferedImage.TYPE_INT_ARGB);
        // The image is two 8×8 tiles. The left one stays transparent, and the right one has the
        // edge colour in its top 3 rows.
        fill(img, 8, 0, 8, 3, edge);
        return img;
    }

    static int rgb12(int c) {
        // Multiplying a 4-bit channel by 17 spreads 0-15 over 0-255, so 0x6c3 becomes red 102,
        // green 204 and blue 51. Alpha is left for the caller to add.
        return (c >> 8 & 15) * 17 << 16 | (c >> 4 & 15) * 17 << 8 | (c & 15) * 17;
    }

    static void u16be(ByteArrayOutputStream b, int v) {
        // Writes the high byte first; write() keeps only the low 8 bits of each.
        b.write(v >> 8);
        b.write(v);
    }

    // ---------------------------------------------------------------- screen images

    static void writeImages() throws IOException {
        BufferedImage logo = image(104, 20, 0xffc04010);
        // At scale 2 each character advances 8 pixels. The thirteenth character starts at 2+12×8 =
        // 98 and ends at 104, the full logo width.
        text(logo, "BLAZING MAGIC", 2, 5, 2, 0xffffff00);
        write("logo.png", png(logo));
        BufferedImage title = image(132, 72, 0xff401060);
        text(title, "BLAZING", 24, 14, 3, 0xffffc000);
        text(title, "MAGIC", 36, 40, 3, 0xffffc000);
        write("title.png", png(title));
        write("top.png", png(image(132, 48, 0xff203050)));
        BufferedImage font = image(60, 10, 0xff000000);
        // Each digit is 6×10 at scale 2 and placed every 6 pixels. The ten digits fill the 60×10
        // strip exactly, with no gap between them.
        for (int d = 0; d < 10; d++) text(font, String.valueOf(d), 6 * d, 0, 2, 0xffffff00);
        write("font.png", png(font));
        int[] panels = {0xff305080, 0xff306040, 0xff604030, 0xff503060};
        for (int i = 0; i < 4; i++) write("i" + (i + 1) + ".png", png(image(95, 100, panels[i])));
        write("i5.png", png(image(132, 74, 0xff405070)));
        write("i6.png", png(image(132, 74, 0xff704050)));
        BufferedImage s = image(96, 27, 0xffe0a020);
        // The right half gets a second colour, so s.png is two 48×27 halves.
        fill(s, 48, 0, 48, 27, 0xffe06020);
        write("s.png", png(s));
        write("o1.png", png(image(132, 100, 0xff206080)));
        write("o2.png", png(image(132, 100, 0xff802060)));
        write("ws.png", png(image(40, 30, 0xfff0f0f0)));
    }

    static BufferedImage image(int w, int h, int argb) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        fill(img, 0, 0, w, h, argb);
        return img;
    }

    static void fill(BufferedImage img, int x, int y, int w, int h, int argb) {
        // Sets pixel by pixel; callers keep the rectangle inside the image, because setRGB throws
        // outside it.
        for (int j = y; j < y + h; j++) for (int i = x; i < x + w; i++) img.setRGB(i, j, argb);
    }

    /** 3×5 pixel glyphs, rows top to bottom, for the digits and the game's name. */
    static final String GLYPHS = "0111101101101111 1010110010010111 2111001111100111 3111001111001111 "
        + "4101101111001001 5111100111001111 6111100111101111 7111001001001001 8111101111101111 "
        + "9111101111001111 A010101111101101 B110101110101110 C011100100100011 G011100101101011 "
        + "I111010010010111 L100100100100111 M101111111101101 N110101101101101 Z111001010100111";

    static void text(BufferedImage img, String s, int x, int y, int scale, int argb) {
        for (char ch : s.toCharArray()) {
            // GLYPHS entries are separated by single spaces and the bit strings hold no spaces.
            // With a space added in front of both, " "+ch can match only at an entry start, and
            // the match index lands on ch's position in GLYPHS.
            int at = (" " + GLYPHS).indexOf(" " + ch);
            // Characters without a glyph, such as lowercase letters, draw nothing but still take
            // up their advance.
            if (ch != ' ' && at >= 0) {
                for (int bit = 0; bit < 15; bit++) {
                    if (GLYPHS.charAt(at + 1 + bit) == '1') {
                        // Bit b sits in column b%3 and row b/3, and each set bit fills a
                        // scale×scale square.
                        fill(img, x + bit % 3 * scale, y + bit / 3 * scale, scale, scale, argb);
                    }
                }
            }
            // A 3-pixel glyph plus a 1-pixel gap gives a 4-unit advance per character.
            x += 4 * scale;
        }
    }

    /**
     * Encodes the whole image as PNG in memory, for callers to store or embed with a length
     * prefix.
     */
    static byte[] png(BufferedImage img) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(img, "png", b);
        return b.toByteArray();
    }

    // ---------------------------------------------------------------- music

    /** A few notes per track (MIDI note numbers); tracks 6, 7, 9 and 10 are looped by the player. */
    static final int[][] TUNES = {
        {72, 67, 64, 60}, {67, 63, 60, 55, 48}, {64, 60, 57}, {60, 64, 67, 72},
        {60, 62, 64, 67, 72}, {67, 72, 76, 79, 76, 72}, {60, 64, 67, 64},
        {48, 51, 48, 53, 48, 51}, {72, 74, 76, 77, 79}, {57, 60, 64, 60, 62, 65},
        {60, 62, 64, 65, 67, 65, 64, 62}, {76, 79}
    };

    static void writeMusic() throws Exception {
        for (int n = 0; n < TUNES.length; n++) {
            // Uses 4 ticks per quarter note, so a 2-tick note lasts an eighth.
            Sequence seq = new Sequence(Sequence.PPQ, 4);
            Track track = seq.createTrack();
            // Sets program 80 on channel 0 at tick 0, before any note.
            track.add(new MidiEvent(new ShortMessage(ShortMessage.PROGRAM_CHANGE, 0, 80, 0), 0));
            int tick = 0;
            // Each note ends on the tick where the next one starts, so the notes run back to back.
            // Tune 11 plays 76 from tick 0 to 2, then 79 from tick 2 to 4.
            for (int note : TUNES[n]) {
                track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, note, 90), tick));
                tick += 2;
                track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, note, 0), tick));
            }
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            // File type 0 allows only one track, and the sequence has exactly one.
            MidiSystem.write(seq, 0, b);
            // Files are named by tune index, 0.mid to 11.mid.
            write(n + ".mid", b.toByteArray());
        }
    }

    // ---------------------------------------------------------------- helpers

    static byte[] concat(byte[] a, byte[] b) {
        // Used to put a 2-byte length in front of a level script body.
        byte[] all = new byte[a.length + b.length];
        System.arraycopy(a, 0, all, 0, a.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    static void write(String name, byte[] data) throws IOException {
        // Replaces any existing file with the same name, and try-with-resources closes the stream
        // even if the write fails.
        try (FileOutputStream f = new FileOutputStream(new File(out, name))) {
            f.write(data);
        }
    }
}
