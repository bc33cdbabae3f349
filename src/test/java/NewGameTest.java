/*
 * Starts new games from the main menu and follows the scenes from the difficulty menu through the
 * intro story into a level, checking the music track, the level number and the weapon slots. The
 * methods run in name order on one game: a plays into level 1, and b pauses out of it, goes back
 * to the main menu and types cheat codes on the intro before skipping it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** New game: difficulty, intro, its cheats, and the level that starts. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewGameTest {

    @Test
    public void a_newGameRunsTheIntroIntoLevelOne() throws Exception {
        GameCanvas c = Play.mainMenu();
        Play.choose(0);
        Play.waitFor("the difficulty menu", () -> GameCanvas.scene == 51, 5);
        assertEquals(5, c.menuId);
        // With the third difficulty locked, only two rows are shown.
        assertEquals("two rows until the third is unlocked", 2, c.itemCount);
        // Waits 400 ms after the scene change, as Play does after reaching each menu, before the
        // selecting key.
        Thread.sleep(400);
        Play.choose(0);
        Play.waitFor("the lines before the intro", () -> GameCanvas.scene == 48, 5);
        assertEquals(4, MusicPlayer.currentTrack);
        Play.waitFor("the intro story", () -> GameCanvas.scene == 49, 10);
        assertEquals(6, c.menuId);
        // The first intro row is compared with the fifth slash-separated part of texts[58], on the
        // first 10 characters only.
        assertEquals(GameCanvas.texts[58].split("/")[4].substring(0, 10), c.rows[1].substring(0, 10));
        // introKey holds the key 450 ms because the intro ticks every 200 ms.
        Play.introKey('5');
        Play.waitFor("the lines after the intro", () -> GameCanvas.scene == 50, 5);
        // Any scene up to 1 counts as the level having started; play itself is scene 0.
        Play.waitFor("level 1", () -> GameCanvas.scene <= 1, 10);
        assertEquals(1, GameCanvas.currentLevel);
        assertEquals("odd levels' music", 10, MusicPlayer.currentTrack);
        assertTrue(MusicPlayer.playing);
        assertTrue("its ground", GameCanvas.buffer[0] > 0);
        Play.waitFor("play", () -> GameCanvas.scene == 0, 5);
        assertFalse(GameCanvas.challengeMode || GameCanvas.hardMode);
        // A plain new game starts with weapon levels 1, 0 and 0.
        assertArrayEquals(new byte[] {1, 0, 0}, LevelEngine.playerSlots);
    }

    /**
     * Types a code one intro key at a time, then reads the canvas's private message field by
     * reflection.
     */
    void cheat(String keys, String message) throws Exception {
        for (char k : keys.toCharArray()) Play.introKey(k);
        assertEquals(message, Play.field(Play.canvas(), "message"));
    }

    @Test
    public void b_introCheats() throws Exception {
        GameCanvas c = Play.canvas();
        Play.pause();
        // Row 5 of the pause menu leaves the level; mainMenu then passes the title if it appears.
        Play.choose(5);
        Play.mainMenu();
        Play.choose(0);
        Play.waitFor("the difficulty menu", () -> GameCanvas.scene == 51, 5);
        Thread.sleep(400);
        Play.choose(0);
        Play.waitFor("the intro story", () -> GameCanvas.scene == 49, 15);
        // Challenge mode and hard mode are each checked right after their own code.
        cheat("463", GameCanvas.texts[69]);
        assertTrue(GameCanvas.challengeMode);
        cheat("92772", GameCanvas.texts[70] + "2");
        cheat("76937", GameCanvas.texts[71]);
        assertTrue(GameCanvas.hardMode);
        Play.introKey('5');
        Play.waitFor("level 2", () -> GameCanvas.scene == 0, 20);
        assertEquals(2, GameCanvas.currentLevel);
        // Track 9 plays on level 2, where level 1 had 10.
        assertEquals(9, MusicPlayer.currentTrack);
        assertArrayEquals("hard mode: every weapon at its top", new byte[] {3, 3, 3}, LevelEngine.playerSlots);
        // 0 and the left soft key switch the weapon row
        Play.press('0');
        assertEquals(1, Play.board().selectedRow);
        Play.press('0');
        Play.press(-1);
        // From row 0 the first 0 selects row 1; the next 0 and then -1 each switch again, ending
        // back on row 1.
        assertEquals(1, Play.board().selectedRow);
    }
}
