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
		Phone.press(Phone.SELECT);
		Phone.waitForState(15);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitForState(2);
		Phone.press(Phone.SELECT);
		Phone.waitForState(15);
		assertNotNull(MIDletBridge.getMIDletContext(Main.instance));
		Phone.press(Phone.SELECT);
		Phone.waitFor(() -> MIDletBridge.getMIDletContext(Main.instance) == null);
		assertNull(MIDletBridge.getMIDletContext(Main.instance));
	}
}
