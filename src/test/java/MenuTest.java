/*
 * Walks the main menu on the running MIDlet: its index wraps both ways, each of the four entries
 * opens its own screen, and the help screen's scroll stays within its ends and starts over when
 * reopened. Each test begins by waiting for the menu and ends back on it.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {
	static StackGameCanvas canvas;

	@BeforeClass
	public static void start() {
		canvas = Phone.start();
	}

	@Test
	public void upAndDownWrapAndSelectOpensEachEntry() {
		Phone.waitForState(2);
		Phone.press(Phone.UP);
		assertEquals(3, canvas.menuIndex);
		Phone.press(Phone.DOWN);
		assertEquals(0, canvas.menuIndex);
		// Screen states that entries 0 to 3 open, in order.
		int[] opens = { 20, 12, 13, 15 };
		for (int entry = 0; entry < 4; entry++) {
			while (canvas.menuIndex != entry)
				Phone.press(Phone.DOWN);
			Phone.press(Phone.SELECT);
			Phone.waitForState(opens[entry]);
			Phone.pressFor(Phone.RIGHT_SOFT, 2);
		}
	}

	@Test
	public void helpScrollsWithinItsEndsAndReopensAtTheTop() {
		Phone.waitForState(2);
		while (canvas.menuIndex != 2)
			Phone.press(Phone.DOWN);
		Phone.pressFor(Phone.SELECT, 13);
		Phone.press(Phone.UP);
		assertEquals(0, canvas.creditsScroll);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		assertEquals(2, canvas.creditsScroll);
		Phone.press(Phone.UP);
		assertEquals(1, canvas.creditsScroll);
		// Six lines show at a time, so the last of the 32 lines shows from offset 26 on.
		canvas.creditsScroll = 25;
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		assertEquals(26, canvas.creditsScroll);
		Phone.pressFor(Phone.RIGHT_SOFT, 2);
		// Reopening help from the menu puts the scroll back at 0.
		Phone.pressFor(Phone.SELECT, 13);
		assertEquals(0, canvas.creditsScroll);
		Phone.pressFor(Phone.RIGHT_SOFT, 2);
	}
}
