/*
 * Plays numbered MIDI resources through one shared MMAPI player and switches the Siemens backlight
 * on or off. The constructor preloads track 0. playTrack reuses the loaded player when asked for
 * the last track; otherwise it closes that player and builds a new one from the resource named
 * after the track number. The listener clears the playing flag when a track ends.
 */
import com.siemens.mp.game.Light;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class MusicPlayer implements PlayerListener {
	static Player player;
    static int  trackCount = 12;
    boolean[] loopTracks;
    static int  currentTrack;
    static int  lastTrack;
    static boolean playing = false;

    public void playerUpdate(Player player, String event, Object data) {
        if (event == PlayerListener.END_OF_MEDIA) {
            playing = false;
        }
    }

    public void playTrack(int track) {
    	// If the track number is above 11 or GameCanvas.options[0] is false, only currentTrack is
    	// recorded and nothing plays.
    	if (track <= trackCount - 1 && GameCanvas.options[0]) {
    		try {
    			if(playing) {
    				try {
    					player.stop();
    				} catch (Exception e1) {
    				}
    			}
    			if (track != lastTrack) {
    				if (player != null) player.close();
    				StringBuffer path = new StringBuffer("/");
    				path.append(track);
    				path.append(".mid");
    				InputStream stream = this.getClass().getResourceAsStream(path.toString());
    				player = Manager.createPlayer(stream, "audio/midi");
    				player.realize();
    				player.prefetch();
    				player.addPlayerListener(this);
    				// Only tracks 6, 7, 9 and 10 are marked to loop, and they are set to play 255
    				// times.
    				if (loopTracks[track]) {
    					player.setLoopCount(255);
    				}
    			}
    			// If any step above throws, the catch skips the updates below, so currentTrack,
    			// lastTrack and playing keep their old values.
    			player.start();
    			currentTrack = track;
    			lastTrack = track;
    			playing = true;
    		} catch (Exception e) {
    		}
    	}
    	else {
    		currentTrack = track;
    	}
    }

    MusicPlayer() {
        loopTracks = new boolean[] {false, false, false, false, false, false, true, true, false, true, true, false};
        try {
	        InputStream stream = this.getClass().getResourceAsStream("/0.mid");
	        player = Manager.createPlayer(stream, "audio/midi");
	        lastTrack = 0;
	        player.realize();
	        player.prefetch();
	        player.addPlayerListener(this);
	    } catch (Exception e) {
        }
    }

    static public void stopMusic() {
        try {
            player.stop();
            playing = false;
        }
        catch (Exception ex) {
        }
    }

    public void setLight(boolean on) {
        if(on) {
        	Light.setLightOn();
        }
        else {
        	Light.setLightOff();
        }
    }
}
