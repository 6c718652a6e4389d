import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

	@Test
	public void twoSplashScreensThenTheMainMenu() {
		long launched = System.currentTimeMillis();
		StackGameCanvas canvas = Phone.launch();
		assertEquals(1, StackGameCanvas.screenState);
		Phone.waitForState(2);
		// Each splash screen stays for a 1.5 s tick.
		assertTrue(System.currentTimeMillis() - launched >= 3000);
		assertEquals(3, canvas.splashStep);
		assertEquals(0, canvas.menuIndex);

		// Pausing the MIDlet, as a call does, hides the canvas; the game goes on once it is back.
		Main.instance.pauseApp();
		Phone.sleep(2000);
		Main.instance.startApp();
		Phone.press(Phone.DOWN);
		Phone.waitFor(() -> canvas.menuIndex == 1);
	}
}
