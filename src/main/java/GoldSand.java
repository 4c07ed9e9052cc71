/*
 * Starts the game only once: the first startApp keeps this MIDlet in instance, shows a new
 * GameScreen and runs that screen's loop on its own thread.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GoldSand extends MIDlet {
	public static GoldSand instance;

	protected void startApp() {
		if (instance == null) {
			instance = this;
			GameScreen screen = new GameScreen(this);
			Display.getDisplay(this).setCurrent(screen);
			new Thread(screen).start();
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}
}
