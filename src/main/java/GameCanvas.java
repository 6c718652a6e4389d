import com.nokia.mid.ui.FullCanvas;

public abstract class GameCanvas extends FullCanvas implements Runnable {
	private int lastKey = 0;

	public int screenWidth = 128;
	public int screenHeight = 128;

	/**
	 * Releasing any key clears lastKey, so only the most recent press is kept.
	 */
	public void keyReleased(int keyCode) {
		lastKey = 0;
	}

	public void keyPressed(int keyCode) {
		lastKey = keyCode;
	}

	public void setLastKey(int keyCode) {
		// -1 is stored as 0, the same as no key.
		lastKey = (keyCode == -1 ? 0 : keyCode);
	}

	public int getLastKey() {
		return lastKey;
	}

	private volatile boolean visible;
	private volatile boolean running;
	public static long frameDelay = 50;

	public void start() {
		visible = true;
		running = true;
		Thread t = new Thread(this);
		t.start();
	}

	public void showNotify() {
		visible = true;
	}

	public void hideNotify() {
		visible = false;
	}

	public void stop() {
		visible = false;
		running = false;
	}

	public abstract void update();

	public abstract void handleInput();

	public abstract void onExit();

	/**
	 * Each tick handles input, updates, blocks in serviceRepaints until painting finishes, then
	 * sleeps the rest of frameDelay. For example, 50 ms with 30 ms of work sleeps 20 ms, and longer
	 * ticks do not sleep. While hidden, the outer loop only calls handleInput(). onExit runs once
	 * stop() clears running.
	 */
	public void run() {
		while (running) {
			while (visible) {
				long beginTimeMillis, timeTakenMillis, timeLeftMillis;
				beginTimeMillis = System.currentTimeMillis();

				handleInput();

				update();

				repaint();
				serviceRepaints();

				timeTakenMillis = System.currentTimeMillis() - beginTimeMillis;
				try {
					timeLeftMillis = frameDelay - timeTakenMillis; // in milliseconds
					if (timeLeftMillis > 0)
						Thread.sleep(frameDelay - timeTakenMillis);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

			}
			handleInput();
		}

		onExit();
	}
}
