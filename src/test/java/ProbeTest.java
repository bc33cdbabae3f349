import org.junit.Test;

public class ProbeTest {
    @Test
    public void level() throws Exception {
        GameCanvas c = Play.start();
        Play.press('5');
        Play.waitFor("menu", () -> GameCanvas.scene == 38, 5);
        Thread.sleep(500);
        Play.press('5');
        Play.waitFor("difficulty", () -> GameCanvas.scene == 51, 5);
        Thread.sleep(500);
        Play.press('5');
        Play.waitFor("intro", () -> GameCanvas.scene == 49, 15);
        Play.pressHold = 260;
        Play.keys(System.getProperty("cheat", "463"));
        Play.press('5');
        Play.waitFor("level", () -> GameCanvas.scene <= 2, 15);
        LevelEngine b = Play.board();
        int last = -1;
        long end = System.currentTimeMillis() + Integer.getInteger("secs", 150) * 1000L;
        while (System.currentTimeMillis() < end && Play.crash == null) {
            int ec = Play.field(b, "entityCount"), oc = Play.field(b, "enemyCount");
            byte[] types = Play.field(b, "entryType");
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < ec; i++) sb.append(types[i]).append(' ');
            System.out.println("scene " + GameCanvas.scene + " scroll " + GameCanvas.music.scrollOffset + " score " + GameCanvas.score
                + " ents " + ec + " others " + oc + " items " + LevelEngine.itemsCollected + " kills " + LevelEngine.kills
                + " combo " + LevelEngine.comboCount + " slots " + LevelEngine.playerSlots[0] + LevelEngine.playerSlots[1] + LevelEngine.playerSlots[2]
                + " boss " + LevelEngine.bonusValue + " [" + sb + "] track " + MusicPlayer.currentTrack + " " + MusicPlayer.playing);
            Thread.sleep(1000);
        }
        if (Play.crash != null) throw new AssertionError(Play.crash);
    }
}
