/*
 * Checks the game's rules directly on a LevelEngine built over the shared canvas. It sets private
 * fields and calls private methods through Play's reflection helpers. The areas covered are
 * collision edges, the packing of 15 enemy and 60 other slots, homing target choice, menu row
 * counts, the save record's byte layout and one glyph of the score font. The methods carry no
 * fixed order, so each builds its own entities on a fresh engine.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on: hit test, entity slots, homing, menu format, saved record, score font. */
public class RulesTest {
    /**
     * Started once in startGame and shared by every method.
     */
    static GameCanvas c;
    LevelEngine e = new LevelEngine(c);

    @BeforeClass
    public static void startGame() throws Exception {
        // the title paints no menu, so the test may set menus itself
        c = Play.start();
        Play.waitFor("the title", () -> GameCanvas.scene == 47, 20);
    }

    /** The first region of a type's frame 0: {x, y, w, h}. */
    int[] region(int type) throws Exception {
        byte[] table = ((byte[][]) Play.field(e, "animFrames"))[type];
        // table[0] + 1 is the index where frame 0's first region begins; the next four bytes are
        // read as x, y, w and h.
        int at = table[0] + 1;
        return new int[] {table[at], table[at + 1], table[at + 2], table[at + 3]};
    }

    /**
     * Puts type 0 at the origin and id 14 at (x2, y2) in the private collision fields, then
     * returns checkCollision's result; slopeOffset and slopeExtra keep whatever the caller set.
     */
    boolean hits(int x2, int y2) throws Exception {
        Play.set(e, "collideType", 0);
        Play.set(e, "collideIndex", 0);
        Play.set(e, "collideX", 0);
        Play.set(e, "collideY", 0);
        Play.set(e, "collideId", 14);
        Play.set(e, "collideFlag", 0);
        Play.set(e, "hitOffsetX", x2);
        Play.set(e, "hitOffsetY", y2);
        return (Boolean) Play.call(e, "checkCollision");
    }

    @Test
    public void hitTestCountsTouchingEdgesAndSlopes() throws Exception {
        int[] a = region(0), b = region(14);
        // This offset puts b's left edge on a's right edge: with a.x 2, a.w 10 and b.x 1 it is 11.
        int touchX = a[0] + a[2] - b[0];
        assertTrue("edges touching", hits(touchX, a[1]));
        assertFalse("one pixel right", hits(touchX + 1, a[1]));
        assertFalse("one pixel below", hits(a[0], a[1] + a[3] - b[1] + 1));
        Play.set(e, "slopeOffset", 1);
        assertTrue("a diving enemy's region reaches 4 pixels further left", hits(touchX + 4, a[1]));
        // slopeOffset is cleared before slopeExtra is tried, so each extension is tested alone.
        Play.set(e, "slopeOffset", 0);
        Play.set(e, "slopeExtra", 5);
        // The y offset puts b's bottom edge 5 pixels above a's top: a.y - b.y - b.h - 5.
        assertTrue("a spring's region reaches down", hits(a[0], a[1] - b[1] - b[3] - 5));
    }

    @Test
    public void addEntityStopsAtFullSlots() throws Exception {
        for (int i = 0; i < 15; i++) assertEquals(i, e.addEntity(14, 100, 10));
        // 75 (15 + 60) is returned when no slot is free.
        assertEquals("fifteen enemies at most", 75, e.addEntity(14, 100, 10));
        // Type 50 goes to the other slots 15-74 in order.
        for (int i = 0; i < 60; i++) assertEquals(15 + i, e.addEntity(50, 10, 10));
        assertEquals("sixty others at most", 75, e.addEntity(50, 10, 10));
        // entityCount counts only the enemy slots.
        assertEquals(15, (int) Play.field(e, "entityCount"));
    }

    @Test
    public void theThiefStaysOutOnTheFirstDifficulty() throws Exception {
        e.addEntity(15, 100, 10);
        assertEquals(0, (int) Play.field(e, "entityCount"));
    }

    @Test
    public void removeAndRestoreKeepSlotsPacked() throws Exception {
        e.addEntity(13, 100, 10);
        e.addEntity(14, 101, 10);
        e.addEntity(16, 102, 10);
        e.addEntity(35, 50, 10);
        e.addEntity(36, 51, 10);
        // Removals wait for restoreEntities, which fills each hole from the end: slot 0 takes type
        // 16 at x 102, and slot 15 takes type 36.
        e.removeEntity(0);
        e.removeEntity(15);
        e.restoreEntities();
        byte[] type = Play.field(e, "entryType");
        short[] x = Play.field(e, "entryX");
        assertEquals(2, (int) Play.field(e, "entityCount"));
        assertEquals(1, (int) Play.field(e, "enemyCount"));
        assertEquals("the last enemy fills the hole", 16, type[0]);
        assertEquals(102, x[0]);
        assertEquals(14, type[1]);
        assertEquals(36, type[15]);
        for (int i = 103; i < 106; i++) e.addEntity(14, i, 10);
        // Slots 2-4 now hold x 103-105; removing 4 and 1 leaves x 104 at slot 3, and that is what
        // fills slot 1, giving a count of 3.
        e.removeEntity(4);
        e.removeEntity(1);
        e.restoreEntities();
        assertEquals(3, (int) Play.field(e, "entityCount"));
        assertEquals("the last live enemy fills the hole, not the removed last slot", 104, x[1]);
        assertEquals(14, type[1]);
        for (int i = 0; i < 12; i++) e.removeEntity(1);
        // Twelve removals in one tick record only ten.
        assertEquals("ten removals at most a tick", 10, (int) Play.field(e, "undoCount"));
    }

    @Test
    public void homingShotTurnsTowardTheNearestTargetAhead() throws Exception {
        int shot = e.addEntity(51, 10, 50);
        e.addEntity(14, 80, 10);
        e.addEntity(14, 40, 80);
        // From the shot at (10, 50), (40, 80) is nearer than (80, 10) and lies below, giving +4;
        // with true, only targets behind x 10 count, and there are none until (0, 10), above,
        // gives -4.
        assertEquals("the nearer one, below", 4, e.findNearestTarget(shot, false));
        assertEquals("nothing behind", 0, e.findNearestTarget(shot, true));
        e.addEntity(14, 0, 10);
        assertEquals("behind, above", -4, e.findNearestTarget(shot, true));
        int ground = e.addEntity(20, 30, 44);
        assertEquals("a grounded riser is no target", 4, e.findNearestTarget(shot, false));
        ((byte[]) Play.field(e, "entryState"))[ground] = 1;
        assertEquals("level with a risen one", 0, e.findNearestTarget(shot, false));
    }

    @Test
    public void menusFollowTheirFormat() throws Exception {
        c.setMenu(6);
        assertEquals("the intro has six steps", 6, c.stepCount);
        for (int i = 1; i <= c.itemCount; i++) {
            assertTrue(c.rows[i], GameCanvas.smallFont.stringWidth(c.rows[i].trim()) <= 132);
        }
        c.setMenu(7);
        assertEquals("the ending has three", 3, c.stepCount);
        Play.set(c, "unlocked", false);
        c.setMenu(5);
        assertEquals("third difficulty hidden", 2, c.itemCount);
        Play.set(c, "unlocked", true);
        c.setMenu(4);
        c.setMenu(5);
        assertEquals(3, c.itemCount);
        // With loaded set, Continue appears at row 2 and the main menu grows from 6 to 7 items.
        Play.set(c, "loaded", true);
        c.setMenu(0);
        assertEquals("continue with a saved game", "Continue", c.rows[2]);
        assertEquals(7, c.itemCount);
        c.setMenu(10);
        // Menu 10's header is the fourth slash-separated part of texts[62].
        assertEquals(GameCanvas.texts[62].split("/")[3], c.rows[0]);
        c.setMenu(0);
    }

    @Test
    public void saveAndLoadKeepTheRecordLayout() throws Exception {
        GameCanvas.savedLevel = 3;
        GameCanvas.savedLives = 2;
        GameCanvas.savedScore = 123456;
        GameCanvas.savedDifficulty = 1;
        GameCanvas.scores[0] = 70000;
        // The live weapon slots are set apart from savedWeapons, so the record shows which of the
        // two is written.
        Play.set(c, "savedWeapons", new byte[] {3, 2, 1});
        LevelEngine.playerSlots[0] = 1;
        LevelEngine.playerSlots[1] = 0;
        LevelEngine.playerSlots[2] = 0;
        Play.set(c, "unlocked", true);
        Play.call(c, "saveGame");
        RecordStore store = RecordStore.openRecordStore("hs", false);
        byte[] r = store.getRecord(1);
        store.closeRecordStore();
        assertEquals(77, r.length);
        // The low 4 bits of byte 70 hold the level; bits 4-6 hold the options.
        assertEquals(3, r[70] & 15);
        // 0x12 holds difficulty 1 in the high nibble and lives 2 in the low one.
        assertEquals(0x12, r[71]);
        // Two bits per weapon: 3 | 8 | 16 = 27.
        assertEquals("the weapons saved with the level, not the live ones", 3 | 2 << 2 | 1 << 4, r[72]);
        // The saved score is 3-byte big-endian at 73-75: 123456 is 0x01E240.
        assertEquals(123456, (r[73] & 255) << 16 | (r[74] & 255) << 8 | r[75] & 255);
        assertEquals(70000, (r[55] & 255) << 16 | (r[56] & 255) << 8 | r[57] & 255);
        assertEquals(GameCanvas.texts[10].length(), r[0]);
        // The first name's characters start at byte 5, after the five length bytes 0-4.
        assertEquals(GameCanvas.texts[10].charAt(0), r[5]);
        GameCanvas.savedLevel = GameCanvas.savedLives = GameCanvas.savedScore = GameCanvas.scores[0] = 0;
        Play.set(c, "savedWeapons", new byte[3]);
        // Zeroing the fields first shows that loadGame really restores each one from the record.
        Play.call(c, "loadGame");
        assertEquals(3, GameCanvas.savedLevel);
        assertEquals(2, GameCanvas.savedLives);
        assertEquals(123456, GameCanvas.savedScore);
        assertEquals(70000, GameCanvas.scores[0]);
        assertArrayEquals(new byte[] {3, 2, 1}, (byte[]) Play.field(c, "savedWeapons"));
    }

    @Test
    public void theScoreFontDrawsTheDigitOne() throws Exception {
        java.awt.image.BufferedImage font = javax.imageio.ImageIO.read(GameCanvas.class.getResource("/font.png"));
        String one = "010110010010111";
        for (int bit = 0; bit < 15; bit++) {
            // Bit b is sampled at x = 6 + (b % 3) * 2 and y = (b / 3) * 2, so each glyph dot is
            // 2x2 image pixels; bit 4 lands on (8, 2), and any nonzero RGB counts as lit, whatever
            // the alpha.
            boolean lit = (font.getRGB(6 + bit % 3 * 2, bit / 3 * 2) & 0xffffff) != 0;
            assertEquals("bit " + bit, one.charAt(bit) == '1', lit);
        }
    }
}
