/*
 * Drives one shared game canvas through a phone harness to check stage progress: reaching a
 * stage's goal, choosing a stage up to the saved best one, and moving into the next world. The
 * canvas starts once for all tests. Each test goes back to the menu with a chosen best stage
 * before starting a game, since the static stage indices and the best values carry over between
 * tests.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class StageTest {
	static StackGameCanvas canvas;

	@BeforeClass
	public static void start() {
		canvas = Phone.start();
	}

	/** The keys 1, 7, 1, 9 set the progress to the goal; the next piece to land ends the stage. */
	static void reachTheGoal() {
		Phone.waitForPlay();
		for (int key : new int[] { '1', '7', '1', '9' }) {
			Phone.waitForPlay();
			Phone.press(key);
		}
		assertEquals(50, canvas.levelProgress);
		// Holds down until scrolling starts, and holds again if a hold ends before then.
		while (!canvas.scrolling)
			Phone.hold(Phone.DOWN, () -> canvas.scrolling);
		// The sweep, then the next stage's intro.
		Phone.waitForPlay();
	}

	/** Sets the best stage reached, as an earlier game would have. */
	static void fromTheMenuWithBest(int bestLevel) {
		Phone.toMenu();
		// Zeroing bestWorld keeps the world change of an earlier test from carrying into this one.
		canvas.bestWorld = 0;
		canvas.bestLevel = bestLevel;
	}

	static void toStageSelect(int bestLevel) {
		fromTheMenuWithBest(bestLevel);
		Phone.newGame(1);
		Phone.waitForState(17);
		assertEquals(1, canvas.gameMode);
	}

	@Test
	public void goalMovesToTheNextStageAndSavesTheBest() {
		fromTheMenuWithBest(0);
		Phone.newGame(0);
		reachTheGoal();
		assertEquals(1, StackGameCanvas.levelIndex);
		assertEquals(0, canvas.levelProgress);
		assertEquals(0, canvas.score);
		assertEquals(1, canvas.bestLevel);
		// Records 6 and 7 match bestLevel 1 and bestWorld 0.
		assertEquals("1", Phone.record(6));
		assertEquals("0", Phone.record(7));
	}

	@Test
	public void stageSelectGoesUpToTheBestStageAndBackReturnsToTheModes() {
		toStageSelect(2);
		// With best stage 2, three presses still stop at stage 2.
		for (int i = 0; i < 3; i++)
			Phone.press(Phone.RIGHT);
		assertEquals(2, StackGameCanvas.levelIndex);
		Phone.press(Phone.LEFT);
		assertEquals(1, StackGameCanvas.levelIndex);
		Phone.press(Phone.LEFT);
		Phone.press(Phone.LEFT);
		assertEquals(0, StackGameCanvas.levelIndex);
		assertEquals(0, StackGameCanvas.worldIndex);
		Phone.pressFor(Phone.RIGHT_SOFT, 20);
		Phone.pressFor(Phone.RIGHT_SOFT, 2);
	}

	@Test
	public void worldChangeFromAStageSelectedGameSweepsAndPlaysOn() {
		toStageSelect(4);
		for (int i = 0; i < 4; i++)
			Phone.press(Phone.RIGHT);
		assertEquals(4, StackGameCanvas.levelIndex);
		Phone.press(Phone.SELECT);
		reachTheGoal();
		// The goal of stage 4 leads to stage 0 of world 1 and raises bestWorld to 1.
		assertEquals(1, StackGameCanvas.worldIndex);
		assertEquals(0, StackGameCanvas.levelIndex);
		assertEquals(1, canvas.bestWorld);
	}
}
