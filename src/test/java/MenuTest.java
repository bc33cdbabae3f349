/*
 * Drives the main menu with simulated key presses on one running MIDlet. The test methods run in
 * name order, so each starts where the previous one left off: a starts the game and reaches the
 * menu, b to f open submenus and leave them, and g ends the MIDlet, so it must stay last. The
 * tests share the canvas's static state and the "hs" record store, and each submenu test returns
 * with the back key (-4) so that the next choose() starts from menu 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The title and the main menu's items, through the keys (one fresh game for the class). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    @Test
    public void a_startShowsFadeTitleAndMenu() throws Exception {
        // Play.start launches the emulator only on its first call in the JVM, so the fade is seen
        // only if no earlier test class has started the game.
        GameCanvas c = Play.start();
        assertTrue("opening fade", GameCanvas.scene == 45 || GameCanvas.scene == 46);
        assertNotNull("the logo", Play.field(c, "titleImage"));
        Play.waitFor("the title", () -> GameCanvas.scene == 47, 10);
        // Track 5 is also what Play.mainMenu waits for to recognise the title.
        Play.waitFor("the title music", () -> MusicPlayer.currentTrack == 5 && MusicPlayer.playing, 5);
        Play.mainMenu();
        // The cursor is zero-based while the items start at rows[1], so choose(0) is New game.
        assertEquals("New game", c.rows[1]);
        assertEquals("no saved game: continue is dropped", "High scores", c.rows[2]);
        assertEquals(6, c.itemCount);
    }

    @Test
    public void b_cursorMovesAndSelectOpens() throws Exception {
        GameCanvas c = Play.canvas();
        Play.press('8');
        Play.press('8');
        // Each press is held 160 ms, so the 75 ms tick sees it: two 8s move from 0 to 2, and 2
        // moves back up.
        assertEquals(2, c.cursor);
        Play.press('2');
        assertEquals(1, c.cursor);
        Play.press('8');
        Play.press('5');
        // Cursor 2 is rows[3], which opens menu 1.
        assertEquals("options", 1, c.menuId);
        // -4 is the back key and returns to menu 0.
        Play.press(-4);
        assertEquals(0, c.menuId);
    }

    @Test
    public void c_optionsFlipAndAreKept() throws Exception {
        GameCanvas c = Play.canvas();
        PrintStream out = System.out;
        // System.out is swapped for a buffer because the backlight calls print their new state;
        // the finally restores it even when an assertion fails.
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            // choose(2) opens the options; the new menu's cursor starts on row 0, so 5 flips the
            // music.
            Play.choose(2);
            Play.press('5');
            assertFalse("music off", GameCanvas.options[0]);
            Play.choose(1);
            assertFalse("backlight off", GameCanvas.options[1]);
            Play.choose(2);
            assertFalse("autofire off", GameCanvas.options[2]);
        } finally {
            System.setOut(out);
        }
        assertTrue("the backlight reaches the phone", printed.toString().contains("backlight off"));
        assertEquals(" off", GameCanvas.texts[20]);
        Play.press(-4);
        assertEquals(0, c.menuId);
        RecordStore store = RecordStore.openRecordStore("hs", false);
        // Record 1 of "hs" keeps the three options in bits 4-6 of byte 70 (mask 0x70), all zero
        // once each is off.
        assertEquals("options saved as bits 4-6", 0, store.getRecord(1)[70] & 0x70);
        store.closeRecordStore();
        // a restart reads them back over the defaults
        GameCanvas.options = new boolean[] {true, true, true};
        // loadGame is private and is called by reflection; the saved bits must overwrite the
        // all-true values set just before.
        Play.call(c, "loadGame");
        assertFalse(GameCanvas.options[0] || GameCanvas.options[1] || GameCanvas.options[2]);
        // Switches all three back on, so later test classes start with music, backlight and
        // autofire enabled.
        Play.choose(2);
        Play.keys("5");
        Play.choose(1);
        Play.choose(2);
        assertTrue(GameCanvas.options[0] && GameCanvas.options[1] && GameCanvas.options[2]);
        Play.press(-4);
    }

    @Test
    public void d_helpIsAWrappedScrollingPage() throws Exception {
        GameCanvas c = Play.canvas();
        Play.choose(3);
        assertEquals(2, c.menuId);
        assertEquals("a page", 2, c.menuType);
        assertTrue(c.itemCount > 10);
        for (int i = 1; i <= c.itemCount; i++) {
            // Each wrapped row must fit 132 pixels in the small font, and no ^ or | marker may be
            // left in the text.
            assertTrue(c.rows[i], GameCanvas.smallFont.stringWidth(c.rows[i].trim()) <= 132);
            assertFalse(c.rows[i].contains("^") || c.rows[i].contains("|"));
        }
        Play.press('8');
        // On a page a down press scrolls instead of moving a cursor, so the target scroll goes
        // negative.
        assertTrue("scrolled", c.targetScroll < 0);
        Play.press(-4);
        assertEquals(0, c.menuId);
    }

    @Test
    public void e_aboutEndsWithTheVersion() throws Exception {
        GameCanvas c = Play.canvas();
        Play.choose(4);
        assertEquals(3, c.menuId);
        // The last row must end with the same midlet.version property that Play writes into the
        // jad.
        assertTrue(c.rows[c.itemCount].endsWith(" " + System.getProperty("midlet.version")));
        Play.press(-4);
    }

    @Test
    public void f_leaderboardPadsNamesAndScores() throws Exception {
        GameCanvas c = Play.canvas();
        Play.choose(1);
        assertEquals(8, c.menuId);
        assertEquals(GameCanvas.texts[16], c.rows[0]);
        for (int i = 1; i <= 5; i++) {
            // Row i is the default name texts[9 + i], dots, then 100 * (6 - i): row 1 ends in 500
            // and row 5 in 100.
            assertTrue(c.rows[i], c.rows[i].matches(GameCanvas.texts[9 + i] + "\\.+" + 100 * (6 - i)));
        }
        Play.press(-4);
        assertEquals(0, c.menuId);
    }

    @Test
    public void g_exitEndsTheMidlet() throws Exception {
        GameCanvas c = Play.canvas();
        while (c.cursor < 5) Play.press('8');
        // Row 5 exits; the key is sent straight to the canvas because no release is needed once
        // the MIDlet ends.
        c.keyPressed('5');
        // MicroEmulator drops the MIDlet's context once it has ended, and that is what the wait
        // polls.
        Play.waitFor("the MIDlet to end", () -> MIDletBridge.getMIDletContext(BlazingMagic.instance) == null, 5);
    }
}
