/*
 * Plays a fresh game at level 4 through the Play helpers and checks its ending. It records each
 * boss met, in the order they appear, while the memory answers are wrong. It then switches to
 * right answers and follows the ending, the unlock message, the results and the name entry.
 * Finally it checks the saved score, the saved name and the unlocked difficulty.
 */
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Level 4 with its four bosses, the last memory round, the ending, the unlock, the name entry. */
public class EndingTest {

    @Test
    public void levelFourEndsTheGame() throws Exception {
        GameCanvas c = Play.mainMenu();
        Play.newGame(1, "463" + "76937" + "92774");
        assertEquals(4, GameCanvas.currentLevel);
        List<Integer> bosses = new ArrayList<>();
        Play.answerRight = false;
        Play.playUntil("a wrong answer after the last boss", () -> {
            int slot = Play.field(Play.board(), "bossSlot");
            // bossSlot values of 15 and above mean no current entry, so 0 is recorded and then
            // ignored.
            int boss = slot < 15 ? ((byte[]) Play.field(Play.board(), "entryType"))[slot] : 0;
            if (boss >= 31 && !bosses.contains(boss)) bosses.add(boss);
            return GameCanvas.finished && GameCanvas.scene == 31;
        }, 420);
        assertEquals("four bosses in turn", "[31, 32, 33, 34]", bosses.toString());
        // The wrong answer returns the game to the boss scene, and from there right answers lead
        // on.
        Play.waitFor("the boss again", () -> GameCanvas.scene == 10, 20);
        Play.answerRight = true;
        Play.playUntil("the ending", () -> GameCanvas.scene == 52, 120);
        assertEquals(7, c.menuId);
        assertEquals(3, c.stepCount);
        Play.waitFor("the ending's music", () -> MusicPlayer.currentTrack == 5, 5);
        for (int i = 0; GameCanvas.scene == 52 && i < 200; i++) Play.introKey('5'); // skips the last step
        assertEquals("the unlock message", 53, GameCanvas.scene);
        Play.press('5');
        Play.waitFor("the results", () -> GameCanvas.scene == 55 && c.menuId == 9, 10);
        Thread.sleep(400);
        Play.press('5');
        Play.waitFor("the name entry", () -> GameCanvas.scene == 43, 10);
        int score = GameCanvas.score;
        Play.press(-1);
        Play.mainMenu();
        // A name entry left empty by pressing -1 must still save the top score under the name FDG.
        assertEquals("an empty name is saved as FDG", score, GameCanvas.scores[0]);
        assertEquals("FDG", new String(GameCanvas.nameChars, 0, 3));
        Play.choose(0);
        Play.waitFor("the difficulty menu", () -> GameCanvas.scene == 51, 5);
        assertEquals("the third difficulty unlocked", 3, c.itemCount);
    }
}
