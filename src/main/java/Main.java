import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Holds the single running MIDlet in instance, which the constructor sets so other classes can
 * reach it.
 */
public class Main extends MIDlet {

	public StackGameCanvas canvas;
	public static Main instance = null;

	/**
	 * Constructor.
	 */
	public Main() {
		instance =this;
	}

	/**
	 * Start-up method for the midlet.
	 */
	public void startApp() {
		// startApp runs again after every pause, so the canvas is built and the menu started only
		// on the first call.
		if (canvas == null) {
			canvas = new StackGameCanvas(Display.getDisplay(this));
			canvas.startMenu();
		}
		canvas.showNotify();
	}

	/**
	 * Pause method.
	 */
	public void pauseApp() {
		// Assumes startApp has already run, since canvas is null until then.
		canvas.hideNotify();
	}

	/**
	 * Destroy method.
	 * @param unconditional
	 */
	public void destroyApp(boolean unconditional) {
		// Nothing needs to be done in this method.
	}
}
