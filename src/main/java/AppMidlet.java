import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The MIDlet the host starts: it creates the one GameScreen, makes it current and starts its thread.
public class AppMidlet extends MIDlet {
	private GameScreen screen;

	protected void startApp() {
		// startApp runs again after a pause; the null check keeps a second screen and game thread
		// from being made.
		if (screen == null) {
			screen = new GameScreen(this);
			Display.getDisplay(this).setCurrent(screen);
			GameScreen.gameThread = new Thread(screen);
			GameScreen.gameThread.start();
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		GameScreen.shutdown();
		notifyDestroyed();
	}
}
