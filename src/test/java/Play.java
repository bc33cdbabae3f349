import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

/**
 * Starts the real MIDlet once per test JVM in MicroEmulator's headless mode and plays it
 * through its keys, as a player would; a small pilot steers the ship during play.
 */
public class Play {
    static Throwable crash;
    /** The pilot: 0 collects items and lines up with enemies, 1 flies into enemies. */
    static int pilot;
    /** The pilot types the memory round's digits right, or one wrong digit. */
    static boolean answerRight = true;
    private static int heldKey;

    /**
     * Launches only while no instance exists, so every test class in one JVM drives the same
     * running game.
     */
    static synchronized GameCanvas start() throws Exception {
        if (BlazingMagic.instance == null) {
            // Records a crash on any thread so that waitFor and playUntil fail at once with its
            // cause, rather than timing out.
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash = e);
            File jad = File.createTempFile("blazing", ".jad");
            try (FileWriter w = new FileWriter(jad)) {
                // MIDlet-Version is taken from the midlet.version property, which MenuTest checks
                // at the end of the About page.
                w.write("MIDlet-1: Blazing Magic,,BlazingMagic\nMIDlet-Name: Blazing Magic\n"
                    + "MIDlet-Vendor: Blazing Magic\nMIDlet-Version: " + System.getProperty("midlet.version")
                    + "\nMicroEdition-Profile: MIDP-2.0\nMicroEdition-Configuration: CLDC-1.1\n");
            }
            // --usesystemclassloader lets the tests read and set the same GameCanvas statics the
            // running MIDlet uses. --rms memory keeps record stores in memory, so each JVM starts
            // with no saved game.
            org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory",
                "--propertiesjad", jad.getPath(), "BlazingMagic"});
            waitFor("the game", () -> canvas() != null, 20);
        }
        return canvas();
    }

    static GameCanvas canvas() {
        return (GameCanvas) Display.getDisplay(BlazingMagic.instance).getCurrent();
    }

    static void waitFor(String what, BooleanSupplier done, int seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!done.getAsBoolean()) {
            if (crash != null) throw new AssertionError("the game thread died waiting for " + what, crash);
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (scene " + GameCanvas.scene + ")");
            }
            Thread.sleep(15);
        }
    }

    /** Presses a key long enough for the game's 75 ms tick to see it, then lets it go. */
    static void press(int key) throws Exception {
        canvas().keyPressed(key);
        // 160 ms spans two 75 ms ticks. The 400 ms after the release lets a menu finish reacting
        // before the next key.
        Thread.sleep(160);
        canvas().keyReleased(key);
        Thread.sleep(400);
    }

    /** A key on the intro, whose tick is 200 ms. */
    static void introKey(int key) throws Exception {
        canvas().keyPressed(key);
        // 450 ms spans two 200 ms ticks.
        Thread.sleep(450);
        canvas().keyReleased(key);
        Thread.sleep(200);
    }

    static void keys(String digits) throws Exception {
        for (char c : digits.toCharArray()) press(c);
    }

    /** From the start of the MIDlet to the main menu. */
    static GameCanvas mainMenu() throws Exception {
        GameCanvas c = start();
        // Accepts either the title with its music or a menu already showing, so this works
        // whatever scene an earlier test left.
        waitFor("the title", () -> GameCanvas.scene == 47 && MusicPlayer.currentTrack == 5 || GameCanvas.scene == 38, 20);
        if (GameCanvas.scene == 47) press('5');
        waitFor("the main menu", () -> GameCanvas.scene == 38 && c.menuId == 0, 5);
        Thread.sleep(400);
        return c;
    }

    /** Pauses the game into its pause menu. */
    static void pause() throws Exception {
        press('#');
        waitFor("the pause menu", () -> GameCanvas.scene == 42 && canvas().menuId == 4, 5);
        Thread.sleep(400);
    }

    /** Moves the menu cursor to a row and selects it. */
    static void choose(int row) throws Exception {
        GameCanvas c = canvas();
        // A row not reached within ten moves fails the test instead of looping forever.
        for (int n = 0; c.cursor != row; n++) {
            if (n == 10) throw new AssertionError("no row " + row + " in menu " + c.menuId);
            press(c.cursor < row ? '8' : '2');
        }
        press('5');
    }

    /** New game from the main menu: difficulty row, cheats typed on the intro, 5 to skip it. */
    static void newGame(int difficulty, String cheats) throws Exception {
        choose(0);
        waitFor("the difficulty menu", () -> GameCanvas.scene == 51, 5);
        Thread.sleep(400);
        choose(difficulty);
        waitFor("the intro story", () -> GameCanvas.scene == 49, 15);
        for (char c : (cheats + "5").toCharArray()) introKey(c);
        waitFor("the level", () -> GameCanvas.scene <= 2, 20);
    }

    /** Plays (steering, escaping webs, answering the memory round) until done. */
    static void playUntil(String what, BooleanSupplier done, int seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        try {
            while (!done.getAsBoolean()) {
                if (crash != null) throw new AssertionError("the game thread died playing for " + what, crash);
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out playing for " + what + " (scene " + GameCanvas.scene + ")");
                }
                int scene = GameCanvas.scene;
                // The memory round: type the shown digit, or shift it by one for a wrong answer
                // ('9' becomes '0'). Keep the key down until the offset moves on or the scene
                // ends.
                if (scene == 25 && !GameCanvas.anyKey) {
                    hold(0);
                    char digit = GameCanvas.digits[GameCanvas.digitOffset];
                    if (!answerRight) digit = (char) ('0' + (digit - '0' + 1) % 10);
                    int before = GameCanvas.digitOffset;
                    canvas().keyPressed(digit);
                    waitFor("the digit", () -> GameCanvas.digitOffset != before || GameCanvas.scene != 25, 2);
                    canvas().keyReleased(digit);
                } else if (scene == 3) {
                    hold(0);
                    press('5');
                } else {
                    // Steers only in scenes up to 2 and in 9 to 11. Elsewhere it lets go of every
                    // key.
                    hold(scene <= 2 || scene >= 9 && scene <= 11 ? steer() : 0);
                }
                Thread.sleep(30);
            }
        } finally {
            // Lets go of the held key, so the next test starts with no key down.
            hold(0);
        }
    }

    /**
     * At most one key is down at a time. Changing keys releases the old one before pressing the
     * new one.
     */
    private static void hold(int key) {
        if (key == heldKey) return;
        if (heldKey != 0) canvas().keyReleased(heldKey);
        if (key != 0) canvas().keyPressed(key);
        heldKey = key;
    }

    /** The digit key that moves the ship toward the pilot's target, or 0. */
    private static int steer() {
        LevelEngine b = board();
        byte[] type = field(b, "entryType");
        short[] xs = field(b, "entryX");
        short[] ys = field(b, "entryY");
        byte[] state = field(b, "entryState");
        int enemies = field(b, "entityCount");
        int others = field(b, "enemyCount");
        int px = LevelEngine.playerX + 14, py = LevelEngine.playerY + 12;
        int tx = -1, ty = -1, best = Integer.MAX_VALUE;
        // Enemies sit in slots 0 to entityCount-1 and others from 15. With 3 enemies and 2 others
        // this visits 0, 1, 2, 15, 16.
        for (int i = 0; i < 15 + others; i++) {
            if (i == enemies) i = 15;
            // Needed after the jump: with no others, 15 is already past the end.
            if (i >= 15 + others) break;
            int t = type[i];
            boolean wanted = pilot == 1 ? t >= 13 && t < 45 && t != 29 : t >= 1 && t < 9 || t == 9 && state[i] > 0;
            int d = Math.abs(xs[i] - px) + Math.abs(ys[i] - py);
            // x of 132 or more is taken as off the screen.
            if (wanted && xs[i] < 132 && d < best) {
                best = d;
                tx = xs[i] + 4;
                ty = ys[i] + 4;
            }
        }
        if (tx < 0) {
            // line the gun up with the nearest enemy, from the left of the screen
            for (int i = 0; i < enemies; i++) {
                if (type[i] >= 10 && type[i] < 35 && xs[i] < 132 && Math.abs(xs[i] - px) < best) {
                    best = Math.abs(xs[i] - px);
                    tx = 20;
                    ty = ys[i] + (type[i] >= 31 ? 20 : 4);
                }
            }
        }
        if (tx < 0) return 0;
        // A 3-pixel dead zone on each axis keeps the ship from jittering once it is on the target.
        int h = tx > px + 3 ? 1 : tx < px - 3 ? -1 : 0, v = ty > py + 3 ? 1 : ty < py - 3 ? -1 : 0;
        // Keypad layout: right and down gives 9, up and left gives 1. A 5 means stay, so no key is
        // returned.
        int key = 5 + h + 3 * v;
        return key == 5 ? 0 : '0' + key;
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) {
        try {
            // Only fields declared on the object's own class are found, not inherited ones.
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void set(Object owner, String name, Object value) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(owner, value);
    }

    static Object call(Object owner, String name) throws Exception {
        Method m = owner.getClass().getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(owner);
    }

    static LevelEngine board() {
        return field(canvas(), "board");
    }
}
