/*
 * MIDlet entry point: the first start stores this instance and the version property in static
 * fields and shows a new GameCanvas. The static quit ends the application through that stored
 * instance.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class BlazingMagic extends MIDlet {
	static BlazingMagic instance = null;
	private GameCanvas canvas;
	static String appVersion;

	public void startApp() {
		// Resuming after a pause calls startApp again, and this check stops a second canvas from
		// being built.
		if (instance == null) {
			instance = this;
			appVersion = getAppProperty("MIDlet-Version");
			canvas = new GameCanvas();
			Display.getDisplay(this).setCurrent(canvas);
		}
	}

	public void pauseApp() {
		notifyPaused();
	}

	public void destroyApp(boolean unconditional) {
	}

	public static void quit() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
	}
}
