/**
 * Runs as a thread that counts a shared second value down by one roughly every second while its
 * volatile flags allow it; other threads read or change the count and the flags through the
 * accessors.
 */
public class CountdownTimer extends Thread
{
    private volatile int seconds = 200;
    public volatile boolean running;
    public volatile boolean ticking;

    public CountdownTimer()
    {
		running = true;
		ticking = true;
	}
	
	public CountdownTimer(int seconds)
	{
		this();
		this.seconds = seconds;
	}
	
	public void run()
	{
		while (running)
		{
			while (ticking) {
			if (seconds == 0) running = false; else seconds--;
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
					return;
				}
			}
		}
	}

	public int getSeconds() {
		return seconds;
	}

	public void setSeconds(int seconds) {
		// Values at or below zero are clamped to zero.
		if (seconds <= 0) this.seconds = 0; else
			this.seconds = seconds;
	}
	
	public void resumeTicking()
	{
		ticking = true;
	}
	
	public String toString()
	{
		return String.valueOf(seconds);
    }

	public boolean isRunning() {
		return running;
	}

	public void setRunning(boolean running) {
		this.running = running;
	}
}
