/*
 * From the menu, Up wraps to the last entry, whose quit screen Right Soft leaves and Select
 * confirms; the MIDlet has ended once MIDletBridge holds no context for it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class QuitTest {

	@Test
	public void backReturnsToTheMenuAndConfirmingEndsTheMidlet() {
		StackGameCanvas canvas = Phone.start();
		Phone.press(Phone.UP);
		assertEquals(3, canvas.menuIndex);
		Phone.pressFor(Phone.SELECT, 15);
		Phone.pressFor(Phone.RIGHT_SOFT, 2);
		Phone.pressFor(Phone.SELECT, 15);
		assertNotNull(MIDletBridge.getMIDletContext(Main.instance));
		Phone.press(Phone.SELECT);
		Phone.waitFor(() -> MIDletBridge.getMIDletContext(Main.instance) == null);
		assertNull(MIDletBridge.getMIDletContext(Main.instance));
	}
}
