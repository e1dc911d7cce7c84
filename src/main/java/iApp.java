/*
 * Boots the game: startApp builds one GameCanvas on its first call and shows it on each call,
 * while the static fields publish the running instance and a 240 x 320 size.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows one GameCanvas, which runs the whole game.
 */
public class iApp extends MIDlet {
	static iApp instance;
	static int screenWidth = 240;
	static int screenHeight = 320;
	static int width = 240;
	static int height = 320;
	private GameCanvas canvas;

	public iApp() {
		instance = this;
	}

	protected void startApp() {
		if (canvas == null) {
			canvas = new GameCanvas();
		}
		Display.getDisplay(this).setCurrent(canvas);
	}

	protected void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
	}
}
