/*
 * Plays level 1 in challenge mode through the Play helpers across three tests, which must run in
 * name order. The name-ascending sort ensures that a_, b_ and c_ share one game in progress and
 * the static level1Ground. a_ plays through to the memory round, b_ fights the boss and checks the
 * results and the saved progress, and c_ restores the saved level with Continue.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Level 1 in challenge mode: all items, the memory round, the boss, results, level 2, continue. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelTest {
    /**
     * Set by a_ and compared in b_, so b_ depends on a_ having run first.
     */
    static byte[] level1Ground;

    @Test
    public void a_allItemsLeadToTheMemoryRound() throws Exception {
        Play.mainMenu();
        Play.newGame(0, "463");
        // Cloned so that later level loads cannot change the snapshot.
        level1Ground = GameCanvas.buffer.clone();
        Play.playUntil("the scroll's end", () -> GameCanvas.scene >= 7, 150);
        assertEquals("every item collected", 0, (int) Play.field(Play.board(), "remainingSpawns"));
        Play.waitFor("the flight to the centre", () -> GameCanvas.scene == 17, 10);
        assertEquals(6, MusicPlayer.currentTrack);
        assertEquals(48, LevelEngine.playerX);
        Play.waitFor("the digits", () -> GameCanvas.scene == 25, 20);
        // The digit count is the level number plus 4, which gives 5 on level 1.
        assertEquals("level + 4 digits", 5, GameCanvas.digitCount);
        Play.playUntil("the right answer", () -> GameCanvas.scene != 25, 10);
        assertTrue(GameCanvas.memoryWon);
        Play.waitFor("the won tune", () -> MusicPlayer.currentTrack == 3, 5);
    }

    @Test
    public void b_bossBarFallsAndResultsFollow() throws Exception {
        GameCanvas c = Play.canvas();
        Play.waitFor("the boss and its music", () -> GameCanvas.scene == 9 && MusicPlayer.currentTrack == 7, 30);
        // After a won memory round the boss starts at 175 power.
        assertEquals("its power halved by the memory round", 175, LevelEngine.bossHealth);
        Play.playUntil("a hit on the boss", () -> LevelEngine.bossHealth < 175, 30);
        Play.playUntil("the boss's defeat", () -> GameCanvas.scene >= 15, 90);
        Play.waitFor("the results and their music", () -> GameCanvas.scene == 55 && c.menuId == 9
            && MusicPlayer.currentTrack == 8 && c.itemCount == 10, 15);
        assertTrue(c.rows[2].endsWith("%)"));
        // Row 5 must end with the collected item count times 100.
        assertTrue(c.rows[5].endsWith(LevelEngine.itemsCollected + "x100"));
        assertTrue(c.rows[6].endsWith(" 1000"));
        assertTrue(c.rows[8].endsWith(" " + 300 * LevelEngine.shields));
        assertTrue(c.rows[10].endsWith(" " + GameCanvas.score));
        Play.press('5');
        Play.waitFor("level 2", () -> GameCanvas.scene <= 1 && GameCanvas.currentLevel == 2, 20);
        assertFalse("its own ground", java.util.Arrays.equals(level1Ground, GameCanvas.buffer));
        assertEquals(9, MusicPlayer.currentTrack);
        assertTrue(MusicPlayer.playing);
        RecordStore store = RecordStore.openRecordStore("hs", false);
        // The low four bits of byte 70 in the first record of store hs must hold level 2.
        assertEquals("progress saved", 2, store.getRecord(1)[70] & 15);
        store.closeRecordStore();
    }

    @Test
    public void c_continueRestoresTheSavedLevel() throws Exception {
        int score = GameCanvas.score, lives = LevelEngine.lives;
        // Cloned before play so the comparison in the restored game uses the values from before
        // the kill.
        byte[] slots = LevelEngine.playerSlots.clone();
        Play.playUntil("a kill on level 2", () -> GameCanvas.score > score, 60);
        Play.pause();
        Play.choose(6);
        Play.mainMenu();
        // Once progress is saved, the third main menu row must read Continue, which option 1 then
        // selects.
        assertEquals("Continue", Play.canvas().rows[2]);
        Play.choose(1);
        Play.waitFor("level 2 again", () -> GameCanvas.scene <= 1, 20);
        assertEquals(2, GameCanvas.currentLevel);
        assertEquals(score, GameCanvas.score);
        assertEquals(lives, LevelEngine.lives);
        assertArrayEquals(slots, LevelEngine.playerSlots);
    }
}
