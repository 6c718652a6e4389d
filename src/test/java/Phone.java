import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game's Main MIDlet in MicroEmulator with no screen and an in-memory record store, and
 * presses keys on its canvas as the phone's keypad would.
 */
public class Phone {
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6,
			RIGHT_SOFT = -7;

	public interface Condition {
		boolean holds();
	}

	public static StackGameCanvas canvas;

	/** Launches the MIDlet and returns once its canvas exists, still on the first splash. */
	public static StackGameCanvas launch() {
		Headless.main(new String[] { "--appclassloader", "system", "Main" });
		waitFor(() -> Main.instance != null && Main.instance.canvas != null);
		canvas = Main.instance.canvas;
		// Lets the test's own thread use the record store and display as the MIDlet does.
		MIDletBridge.setThreadMIDletContext(MIDletBridge.getMIDletContext(Main.instance));
		return canvas;
	}

	/** Launches the MIDlet and waits for the main menu. */
	public static StackGameCanvas start() {
		launch();
		waitForState(2);
		return canvas;
	}

	/** Launches the MIDlet, waits for the menu and ends the game loop, so a test alone drives it. */
	public static StackGameCanvas startStopped() {
		start();
		stopLoop();
		return canvas;
	}

	/** Ends the game loop where it is, which ends the MIDlet too. */
	public static void stopLoop() {
		canvas.stop();
		waitFor(() -> MIDletBridge.getMIDletContext(Main.instance) == null);
	}

	/** Leaves a game in progress through the pause menu. */
	public static void toMenu() {
		if (StackGameCanvas.screenState == 4) {
			waitForPlay();
			pressFor(LEFT_SOFT, 16);
			while (canvas.submenuIndex != 1)
				press(DOWN);
			press(SELECT);
		}
		waitForState(2);
	}

	/** From the main menu, picks mode 0, 1 or 2 in the mode choice. */
	public static void newGame(int mode) {
		waitForState(2);
		while (canvas.menuIndex != 0)
			press(UP);
		pressFor(SELECT, 20);
		for (int i = 0; i < mode; i++)
			press(DOWN);
		press(SELECT);
	}

	/** Waits until the piece takes keys: no intro, sweep or clearing runs. */
	public static void waitForPlay() {
		waitFor(() -> StackGameCanvas.screenState == 4 && canvas.menuReady && !canvas.animating
				&& !canvas.scrolling && !canvas.clearingRows && canvas.timer != null && !canvas.keyHeld);
	}

	public static void waitFor(Condition condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end)
				fail("timed out");
			sleep(5);
		}
	}

	public static void waitForState(int state) {
		waitFor(() -> StackGameCanvas.screenState == state);
	}

	/** Holds the key until the game has read it, or for one tick when it keeps the key. */
	public static void press(int key) {
		hold(key, () -> canvas.getLastKey() == 0);
	}

	/** Presses the key, then waits for the screen that it opens. */
	public static void pressFor(int key, int state) {
		press(key);
		waitForState(state);
	}

	/** Holds the key until the condition holds, or for one tick at most. */
	public static void hold(int key, Condition until) {
		canvas.keyPressed(key);
		long end = System.currentTimeMillis() + GameCanvas.frameDelay + 100;
		while (!until.holds() && System.currentTimeMillis() < end)
			sleep(5);
		canvas.keyReleased(key);
	}

	/** Paints the current screen once the loop has ended, and returns where image was drawn. */
	public static List<int[]> drawsOf(final Image image) {
		final List<int[]> draws = new ArrayList<int[]>();
		final Graphics g = Image.createImage(canvas.getWidth(), canvas.getHeight()).getGraphics();
		canvas.paint(new Graphics() {
			public void drawImage(Image img, int x, int y, int anchor) {
				if (img == image)
					draws.add(new int[] { x, y });
				g.drawImage(img, x, y, anchor);
			}
			public void drawRegion(Image img, int x, int y, int w, int h, int t, int dx, int dy, int a) {
				g.drawRegion(img, x, y, w, h, t, dx, dy, a);
			}
			public void drawString(String s, int x, int y, int anchor) {
				g.drawString(s, x, y, anchor);
			}
			public void fillRect(int x, int y, int w, int h) {
				g.fillRect(x, y, w, h);
			}
			public void setColor(int rgb) {
				g.setColor(rgb);
			}
			public void setColor(int r, int gr, int b) {
				g.setColor(r, gr, b);
			}
			public void setClip(int x, int y, int w, int h) {
				g.setClip(x, y, w, h);
			}
			public int getClipX() {
				return g.getClipX();
			}
			public int getClipY() {
				return g.getClipY();
			}
			public int getClipWidth() {
				return g.getClipWidth();
			}
			public int getClipHeight() {
				return g.getClipHeight();
			}
		});
		return draws;
	}

	/** A record of the game's store, as text. */
	public static String record(int id) {
		return new String(canvas.recordStore.readRecord("name1", id));
	}

	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
