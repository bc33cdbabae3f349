import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

/** Starts the real MIDlet once in MicroEmulator's headless mode and plays it through its keys. */
public class Play {
    static Throwable crash;
    static int pressHold = 160;

    static synchronized GameCanvas start() throws Exception {
        if (BlazingMagic.instance == null) {
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
                crash = e;
                e.printStackTrace();
            });
            File jad = File.createTempFile("blazing", ".jad");
            try (FileWriter w = new FileWriter(jad)) {
                w.write("MIDlet-1: Blazing Magic,,BlazingMagic\nMIDlet-Name: Blazing Magic\n"
                    + "MIDlet-Vendor: Blazing Magic\nMIDlet-Version: " + System.getProperty("midlet.version")
                    + "\nMicroEdition-Profile: MIDP-2.0\nMicroEdition-Configuration: CLDC-1.1\n");
            }
            org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory",
                "--propertiesjad", jad.getPath(), "BlazingMagic"});
            waitFor("the title", () -> GameCanvas.scene == 47, 20);
        }
        return canvas();
    }

    static GameCanvas canvas() {
        return (GameCanvas) Display.getDisplay(BlazingMagic.instance).getCurrent();
    }

    static void waitFor(String what, BooleanSupplier done, int seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!done.getAsBoolean()) {
            if (crash != null) throw new AssertionError("the game crashed waiting for " + what, crash);
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (scene " + GameCanvas.scene + ")");
            }
            Thread.sleep(20);
        }
    }

    static void press(int key) throws Exception {
        hold(key);
        Thread.sleep(pressHold);
        canvas().keyReleased(key);
        Thread.sleep(260);
    }

    static void hold(int key) {
        canvas().keyPressed(key);
    }

    static void keys(String digits) throws Exception {
        for (char c : digits.toCharArray()) press(c);
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) throws Exception {
        Field f = (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(owner instanceof Class ? null : owner);
    }

    static LevelEngine board() throws Exception {
        return field(canvas(), "board");
    }
}
