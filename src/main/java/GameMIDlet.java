import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the game: the canvas, made current, and its loop, which ends the MIDlet on exit.
 */
public final class GameMIDlet extends MIDlet {
	private GameCanvas canvas;

	protected final void startApp() {
		// Runs again after each pause; the null check keeps one canvas and one loop thread.
		if (this.canvas == null) {
			this.canvas = new GameCanvas(this);
			Display.getDisplay(this).setCurrent(this.canvas);
			new Thread(this.canvas).start();
		}
	}

	protected final void pauseApp() {
	}

	protected final void destroyApp(boolean unconditional) {
		GameCanvas.running = false;
	}
}
