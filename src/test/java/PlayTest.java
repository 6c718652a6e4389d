/*
 * Plays normal games on the running MIDlet through key presses, with stage 1's row of the level
 * table replaced before launch. The tests share one game: newPiece starts a game only when none is
 * in play and waits for a fresh piece, moveTo steps it one column per hold, dropAndClear holds
 * Down until rows clear and play resumes, and matches compares a tile's digit with its column's
 * target. Each test begins from whatever screen the one before left.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

public class PlayTest {
	static StackGameCanvas canvas;

	@BeforeClass
	public static void start() {
		// Every piece of stage 1 has two tiles, and no bonus tile grows.
		StackGameCanvas.levelTable[0] = new int[] { 0, 100, 0, 0, 0, 0, 1, 170 };
		canvas = Phone.start();
	}

	/** Waits for a normal game's new piece, starting the game from the menu when none runs. */
	static Roulette newPiece() {
		if (StackGameCanvas.screenState != 4)
			Phone.newGame(0);
		Phone.waitForPlay();
		// An offset of 4 or less means the piece has only just been dealt.
		Phone.waitFor(() -> canvas.piece.getOffsets()[0] <= 4);
		return canvas.piece;
	}

	static void moveTo(Roulette piece, int index) {
		// Six tries are more than the four steps between positions 0 and 4; the assert below
		// catches a piece that stopped short.
		for (int i = 0; i < 6 && piece.getIndex() != index; i++) {
			int from = piece.getIndex();
			Phone.hold(from > index ? Phone.LEFT : Phone.RIGHT, () -> piece.getIndex() != from);
		}
		assertEquals(index, piece.getIndex());
	}

	static void dropAndClear() {
		while (!canvas.clearingRows)
			Phone.hold(Phone.DOWN, () -> canvas.clearingRows);
		Phone.waitForPlay();
	}

	static boolean matches(Roulette piece, int index, int tile) {
		// Digit tiles have types 10 to 19, so the type minus 10 is the digit compared with the
		// column's target.
		return StackGameCanvas.columnTargets[index + tile] == piece.pieces[tile].getType() - 10;
	}

	@Test
	public void normalGameLoadsShowsTheStageIntroThenPlaysWithTheCountdown() {
		Phone.toMenu();
		Phone.newGame(0);
		Phone.waitFor(() -> StackGameCanvas.screenState == 4 && canvas.animating);
		assertEquals(0, canvas.gameMode);
		assertNotNull(canvas.pupAnim);
		assertNotNull(canvas.ballAnim);
		// Tile 20, the plain tile of a grown column, has an image of its own.
		assertNotNull(StackGameCanvas.tileTypes[20].getImage());
		Phone.waitForPlay();
		assertEquals(0, StackGameCanvas.levelIndex);
		assertEquals(0, StackGameCanvas.worldIndex);
		int seconds = canvas.timer.getSeconds();
		// Stage 1's countdown starts at the 170 set in its row, which leaves up to ten seconds for
		// the intro.
		assertTrue(seconds > 160 && seconds <= 170);
		Phone.waitFor(() -> canvas.timer.getSeconds() < seconds);
	}

	@Test
	public void pieceMovesWithinTheEdgesSwapsAndFallsFasterWithDown() {
		Roulette piece = newPiece();
		moveTo(piece, 0);
		Phone.hold(Phone.LEFT, () -> false);
		assertEquals(0, piece.getIndex());
		moveTo(piece, 4);
		Phone.hold(Phone.RIGHT, () -> false);
		assertEquals(4, piece.getIndex());

		Tile first = piece.pieces[0];
		Tile second = piece.pieces[1];
		boolean flipped = piece.flipped;
		Phone.press(Phone.SELECT);
		assertSame(second, piece.pieces[0]);
		assertSame(first, piece.pieces[1]);
		assertTrue(flipped != piece.flipped);

		int offset = piece.getOffsets()[0];
		Phone.hold(Phone.DOWN, () -> piece.getOffsets()[0] != offset);
		// One tick with Down held moves the piece at least 32 further.
		assertTrue(piece.getOffsets()[0] >= offset + 32);
	}

	@Test
	public void aMatchingTileScoresAndAMissRaisesItsColumn() {
		Roulette piece = newPiece();
		// pieceIndices hold the column each tile matches, and the smaller of the two is where the
		// pair must stand.
		int index = Math.min(piece.pieceIndices[0], piece.pieceIndices[1]);
		moveTo(piece, index);
		// A swap puts the tiles in the order their columns need.
		if (!matches(piece, index, 0))
			Phone.press(Phone.SELECT);
		assertTrue(matches(piece, index, 0) && matches(piece, index, 1));
		int score = canvas.score;
		dropAndClear();
		assertEquals(score + 2, canvas.score);
		assertEquals(score + 2, canvas.levelProgress);
		// A column at its base height of 4 has nothing left to lower.
		assertEquals(4, StackGameCanvas.columnHeights[index]);
		assertEquals(4, StackGameCanvas.columnHeights[index + 1]);

		Roulette next = newPiece();
		int miss = -1;
		// Looks for a position where neither tile matches; with none, the test is skipped rather
		// than failed.
		for (int i = 0; i <= 4; i++)
			if (!matches(next, i, 0) && !matches(next, i, 1))
				miss = i;
		Assume.assumeTrue(miss >= 0);
		moveTo(next, miss);
		dropAndClear();
		assertEquals(score + 2, canvas.score);
		// Both missed columns grew by one from the base of 4.
		assertEquals(5, StackGameCanvas.columnHeights[miss]);
		assertEquals(5, StackGameCanvas.columnHeights[miss + 1]);
	}

	@Test
	public void pauseMenuContinuesWithTheSavedCountdownAndOpensHelpQuitAndTheMenu() {
		newPiece();
		int seconds = canvas.timer.getSeconds();
		Phone.pressFor(Phone.LEFT_SOFT, 16);
		assertEquals(0, canvas.submenuIndex);
		// The countdown goes on behind the pause menu.
		Phone.waitFor(() -> canvas.timer.getSeconds() <= seconds - 3);
		// Though three seconds passed in the pause menu, continuing brings back a countdown within
		// two of the paused value.
		Phone.pressFor(Phone.SELECT, 4);
		assertTrue(canvas.timer.getSeconds() >= seconds - 2);

		Phone.waitForPlay();
		Phone.pressFor(Phone.LEFT_SOFT, 16);
		// Pause entries 2 and 3 open help (13) and the quit screen (15), and Right Soft returns
		// from each to the pause menu.
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.pressFor(Phone.SELECT, 13);
		Phone.pressFor(Phone.RIGHT_SOFT, 16);
		Phone.press(Phone.DOWN);
		Phone.pressFor(Phone.SELECT, 15);
		Phone.pressFor(Phone.RIGHT_SOFT, 16);
		// Two presses up from entry 3 reach entry 1, which leaves for the main menu.
		Phone.press(Phone.UP);
		Phone.press(Phone.UP);
		assertEquals(1, canvas.submenuIndex);
		Phone.pressFor(Phone.SELECT, 2);
	}

	@Test
	public void gameOverShowsTheResultThenTheMenuAndKey5Restarts() {
		newPiece();
		canvas.timer.setSeconds(1);
		Phone.waitForState(5);
		// Key 5 on the result screen starts a new game at once, back at stage 1 with base heights
		// and a new countdown.
		Phone.pressFor('5', 4);
		assertEquals(0, canvas.score);
		assertEquals(0, StackGameCanvas.levelIndex);
		for (int col = 0; col < 6; col++)
			assertEquals(4, StackGameCanvas.columnHeights[col]);
		Phone.waitForPlay();
		assertTrue(canvas.timer.getSeconds() > 100);

		// A column of 17 ends this game too, and the result screen gives way to the menu on its
		// own.
		StackGameCanvas.columnHeights[2] = 17;
		Phone.waitForState(5);
		Phone.waitForState(2);
	}
}
