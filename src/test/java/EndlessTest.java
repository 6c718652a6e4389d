/*
 * Plays an endless game on the running MIDlet, then reads the high-score screen's painted digits
 * back against the stored table. The tests run in name order, so the second compares the drawn
 * rows with the table the first has just written to.
 */
import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The endless game's score goes into the table that the high-score screen then shows. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EndlessTest {
	static StackGameCanvas canvas;

	@BeforeClass
	public static void start() {
		canvas = Phone.start();
	}

	@Test
	public void endlessGameHasNoTimeLimitAndItsScoreEntersTheTable() {
		Phone.newGame(2);
		Phone.waitForPlay();
		assertEquals(2, canvas.gameMode);
		// With the countdown at zero, the endless game is still in play three frames later.
		canvas.timer.setSeconds(0);
		Phone.sleep(3 * GameCanvas.frameDelay);
		assertEquals(4, StackGameCanvas.screenState);

		// A column at 17 ends the game, whose result screen then gives way to the menu.
		canvas.score = 42;
		StackGameCanvas.columnHeights[0] = 17;
		Phone.waitForState(5);
		Phone.waitForState(2);
		assertEquals("You,42", Phone.record(1));
		assertEquals("Player,0", Phone.record(2));
	}

	@Test
	public void highScoresShowTheFiveStoredEntries() {
		Phone.toMenu();
		while (canvas.menuIndex != 1)
			Phone.press(Phone.DOWN);
		Phone.pressFor(Phone.SELECT, 12);
		Phone.pressFor(Phone.RIGHT_SOFT, 2);
		Phone.pressFor(Phone.SELECT, 12);
		Phone.stopLoop();
		List<int[]> digits = Phone.drawsOf(canvas.scoreDigitsImage);
		assertEquals(20, digits.size());
		for (int row = 0; row < 5; row++) {
			// A row's four digit cells stand at x 45, 51, 57 and 63, 11 px below the row above.
			int shown = 0;
			for (int place = 0; place < 4; place++) {
				int[] at = digits.get(row * 4 + place);
				assertEquals(45 + row * 11, at[1]);
				// A digit's cell is drawn 6 px further left per unit: a 4 in place 2 is drawn at
				// 57 - 24 = 33, and (57 - 33) / 6 gives 4 back.
				shown = shown * 10 + (45 + 6 * place - at[0]) / 6;
			}
			String stored = Phone.record(row + 1);
			assertEquals(Integer.parseInt(stored.substring(stored.indexOf(',') + 1)), shown);
		}
	}
}
