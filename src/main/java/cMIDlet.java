/*
 * Starts the game once: it creates the single GameCanvas, shows it and runs it on a new thread,
 * and keeps the static instance through which other code reaches the canvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// Starts the game: one GameCanvas shown on the display and run by its own thread.
public final class cMIDlet extends MIDlet {
	public static cMIDlet instance;

	public GameCanvas canvas;

	public final void startApp() {
		// startApp can be called again after a pause, and this keeps one canvas and one loop
		// thread.
		if (canvas != null) {
			return;
		}
		instance = this;
		canvas = new GameCanvas();
		Display.getDisplay(this).setCurrent(canvas);
		new Thread(canvas).start();
	}

	public final void pauseApp() {
	}

	public final void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}
}
