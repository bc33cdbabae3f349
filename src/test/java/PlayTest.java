/*
 * Plays level 1 on the first difficulty in one shared game, with methods in name order. a moves
 * and shoots, then lets Play's pilot collect items and fight until an upgrade. b and c pause and
 * resume, through the menu and through the visibility callbacks. d switches the pilot to ramming
 * until game over, then enters a name and finds it in the high scores and in the saved record.
 * Later tests rely on the score, level and music that earlier ones leave behind.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Level 1 on the first difficulty: moving, shooting, items, upgrades, pause, hits, game over. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {

    /**
     * Counts one type among the non-enemy slots, which start at index 15 and run for enemyCount
     * entries; type 50 is checked to see autofire shots appear.
     */
    static int others(int type) {
        LevelEngine b = Play.board();
        byte[] types = Play.field(b, "entryType");
        int n = 0, end = 15 + (int) Play.field(b, "enemyCount");
        for (int i = 15; i < end; i++) if (types[i] == type) n++;
        return n;
    }

    @Test
    public void a_shipMovesFiresKillsCollectsAndUpgrades() throws Exception {
        Play.mainMenu();
        Play.newGame(0, "");
        Play.waitFor("play", () -> GameCanvas.scene == 0, 5);
        int y = LevelEngine.playerY;
        // A raw 300 ms hold of 8, several ticks long, must move the ship down.
        Play.canvas().keyPressed('8');
        Thread.sleep(300);
        Play.canvas().keyReleased('8');
        assertTrue("moved down", LevelEngine.playerY > y);
        Play.waitFor("autofire", () -> others(50) > 0, 2);
        Play.waitFor("enemies from the script", () -> (int) Play.field(Play.board(), "entityCount") > 0, 20);
        Play.playUntil("a kill", () -> GameCanvas.score > 0, 40);
        assertTrue(LevelEngine.kills > 0);
        // An upgrade shows as the first weapon slot rising from 1 to 2.
        Play.playUntil("an item and an upgrade", () -> LevelEngine.itemsCollected > 0 && LevelEngine.playerSlots[0] == 2, 90);
        // Sums the per-kind tally shown in the HUD, which must equal the total of collected items.
        byte[] tally = Play.field(Play.board(), "collectedCounts");
        int sum = 0;
        for (byte t : tally) sum += t;
        assertEquals("the HUD tally", LevelEngine.itemsCollected, sum);
    }

    /**
     * Pauses, flips the music from pause row 2, backs out twice to play, and checks that the
     * level-1 track (10) resumes only when the music is on; it is called off, then on, so the
     * option ends as it began.
     */
    static void pauseWithMusic(boolean on) throws Exception {
        GameCanvas c = Play.canvas();
        Play.pause();
        // Pausing stops the music whatever the option says.
        assertFalse(MusicPlayer.playing);
        Play.choose(2);
        Play.press('5');
        assertEquals(on, GameCanvas.options[0]);
        Play.press(-4);
        assertEquals(4, c.menuId);
        Play.press(-4);
        // Both scene ranges count as play, as Play.playUntil also steers in scene 2 and below and
        // in 9-11.
        Play.waitFor("play again", () -> GameCanvas.scene <= 2 || GameCanvas.scene >= 9, 5);
        assertEquals(10, MusicPlayer.currentTrack);
        assertEquals(on, MusicPlayer.playing);
        // Checks the underlying MMAPI player's state too, not only the flag.
        assertEquals(on, MusicPlayer.player.getState() == javax.microedition.media.Player.STARTED);
    }

    @Test
    public void b_pauseResumesAndMusicOffStopsTracks() throws Exception {
        pauseWithMusic(false);
        pauseWithMusic(true);
    }

    @Test
    public void c_interruptionStopsMusicAndPauses() throws Exception {
        GameCanvas c = Play.canvas();
        // Calls the visibility callbacks directly, as the platform would on an interruption;
        // showing the canvas again leads to the pause menu.
        c.hideNotify();
        assertFalse(MusicPlayer.playing);
        c.showNotify();
        Play.waitFor("the pause menu", () -> GameCanvas.scene == 42, 5);
        Thread.sleep(400);
        Play.press(-4);
        Play.waitFor("play again", () -> GameCanvas.scene <= 2, 5);
    }

    @Test
    public void d_hitsCostShieldsThenLivesThenTheGame() throws Exception {
        // The kills from test a must already beat the fifth score, so game over leads on to name
        // entry.
        assertTrue("the score beats the last place", GameCanvas.score > GameCanvas.scores[4]);
        // Pilot 1 flies into enemies to take hits.
        Play.pilot = 1;
        // Keeps the level's player, so its release can be checked after game over switches tracks.
        javax.microedition.media.Player levelTune = MusicPlayer.player;
        int lives = LevelEngine.lives;
        Play.playUntil("a hit", () -> LevelEngine.shields < 3 || LevelEngine.lives < lives, 60);
        // The first hit must cost a shield point, not a life.
        assertEquals("a shield point first", lives, LevelEngine.lives);
        Play.playUntil("a lost life", () -> LevelEngine.lives < lives, 90);
        Play.playUntil("game over", () -> GameCanvas.scene == 16, 150);
        assertEquals(1, MusicPlayer.currentTrack);
        assertEquals("the level's player released", javax.microedition.media.Player.CLOSED, levelTune.getState());
        Play.waitFor("the name entry", () -> GameCanvas.scene == 43, 10);
        // multi-tap: 2 2 gives B, 3 moves on and gives d, 6 gives m, which is then deleted
        for (int key : new int[] {'2', '2', '3', '6', -4}) {
            Play.canvas().keyPressed(key);
            Thread.sleep(150);
            Play.canvas().keyReleased(key);
            Thread.sleep(80);
        }
        assertEquals("Bd", new String(GameCanvas.nameChars, 0, 2));
        // The deleted third slot reads as (char) -1, that is 0xFFFF.
        assertEquals((char) -1, GameCanvas.nameChars[2]);
        int score = GameCanvas.score;
        // After -1 the game leaves name entry for the main menu.
        Play.press(-1);
        Play.waitFor("the main menu", () -> GameCanvas.scene == 38, 5);
        Thread.sleep(400);
        Play.choose(1);
        int row = 1;
        while (!Play.canvas().rows[row].startsWith("Bd.")) row++;
        assertTrue(Play.canvas().rows[row].endsWith("." + score));
        RecordStore store = RecordStore.openRecordStore("hs", false);
        byte[] r = store.getRecord(1);
        store.closeRecordStore();
        // Bytes 0-4 hold the five names' lengths, so byte row - 1 is 2 for "Bd".
        assertEquals(2, r[row - 1]);
        int at = 55 + 3 * (row - 1);
        // Scores are 3-byte big-endian from byte 55, one per row: row 1 at 55-57, row 2 at 58-60.
        assertEquals(score, (r[at] & 255) << 16 | (r[at + 1] & 255) << 8 | r[at + 2] & 255);
    }
}
