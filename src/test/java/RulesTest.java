/*
 * Checks the game's rules by calling canvas methods directly, with no key presses and no frame
 * loop. The loop is stopped once for the class, and before each test stageOne restores the level
 * table from a saved copy and puts the canvas back at stage 1 of world 0 in play, with every
 * column at height 4, no bonus and fresh tiles. Rows that a test rewrites, as deal does, therefore
 * affect that test alone.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules under play, on a canvas whose loop has ended, so the test alone moves it. */
public class RulesTest {
	static StackGameCanvas canvas;
	static int[][] levelTable;

	@BeforeClass
	public static void start() {
		canvas = Phone.startStopped();
		// Each row is cloned, because deal and the bonus test write into rows in place, and a copy
		// of the outer array alone would share them.
		levelTable = new int[StackGameCanvas.levelTable.length][];
		for (int i = 0; i < levelTable.length; i++)
			levelTable[i] = StackGameCanvas.levelTable[i].clone();
	}

	@Before
	public void stageOne() {
		for (int i = 0; i < levelTable.length; i++)
			StackGameCanvas.levelTable[i] = levelTable[i].clone();
		StackGameCanvas.levelIndex = 0;
		StackGameCanvas.worldIndex = 0;
		// State 4 is play; advanceColumn and checkLevelGoal set 5 when a game ends.
		StackGameCanvas.screenState = 4;
		canvas.gameMode = 0;
		canvas.score = 0;
		canvas.levelProgress = 0;
		canvas.timer = new CountdownTimer();
		canvas.pieceLocked = false;
		canvas.scrolling = false;
		canvas.won = false;
		for (int col = 0; col < 6; col++) {
			StackGameCanvas.columnHeights[col] = 4;
			canvas.columnBonus[col] = 0;
			// fillColumn lays the column's tiles afresh; the first test checks what it lays in
			// rows 0 to 3.
			canvas.fillColumn(col);
		}
	}

	static Tile tile(int type) {
		return StackGameCanvas.tileTypes[type];
	}

	/** Deals pieces of this many tiles: the stage row's chances become 100 for that count. */
	static Roulette deal(int tiles) {
		// Chances in columns 0 and 1 choose between one and two tiles; with both at 0, as for
		// deal(3), the piece gets three.
		StackGameCanvas.levelTable[0][0] = tiles == 1 ? 100 : 0;
		StackGameCanvas.levelTable[0][1] = tiles == 2 ? 100 : 0;
		canvas.piece.setType(0);
		return canvas.piece;
	}

	static Tile[] topRows(int col) {
		return topRowsOf(canvas.board, col);
	}

	static Tile[] topRowsOf(Tile[][] board, int col) {
		return new Tile[] { board[0][col], board[1][col], board[2][col], board[3][col] };
	}

	static void moveTo(Roulette piece, int index) {
		while (piece.getIndex() != index)
			piece.moveIndex(piece.getIndex() > index ? 1 : 2);
	}

	@Test
	public void plusTileSumsUpToNineAndMinusTileKeepsNonNegativeDifferences() {
		// Tile 21 adds its operands and gives -1 once the sum passes 9, as 4 + 7 = 11 does.
		assertEquals(9, tile(21).combine((byte) 4, (byte) 5));
		assertEquals(-1, tile(21).combine((byte) 4, (byte) 7));
		// Tile 22 takes the first operand from the second and gives -1 when that is negative: 8 -
		// 3 is 5, but 3 - 8 is refused.
		assertEquals(5, tile(22).combine((byte) 3, (byte) 8));
		assertEquals(0, tile(22).combine((byte) 3, (byte) 3));
		assertEquals(-1, tile(22).combine((byte) 8, (byte) 3));
		assertEquals(-1, tile(5).combine((byte) 1, (byte) 2));

		// After fillColumn, each column holds tile 23 in row 0, and the tile in row 2 combines the
		// types in rows 3 and 1 into the column's target.
		for (int col = 0; col < 6; col++) {
			assertSame(tile(23), canvas.board[0][col]);
			assertEquals(StackGameCanvas.columnTargets[col],
					canvas.board[2][col].combine(canvas.board[3][col].getType(), canvas.board[1][col].getType()));
		}
	}

	@Test
	public void rouletteDealsAdjacentTilesMatchingTheirColumnsOrOneSpecialTile() {
		for (int i = 0; i < 30; i++) {
			Roulette piece = deal(3);
			assertEquals(3, piece.getType());
			assertEquals(3, piece.getPieceCount());
			// Three adjacent tiles fit on six columns from index 0 to 3.
			assertTrue(piece.getIndex() >= 0 && piece.getIndex() <= 3);
			int low = 5, high = 0;
			for (int k = 0; k < 3; k++) {
				int col = piece.pieceIndices[k];
				low = Math.min(low, col);
				high = Math.max(high, col);
				assertEquals(StackGameCanvas.columnTargets[col], piece.pieces[k].getType() - 10);
			}
			// A span of 2 with three distinct columns means the tiles sit on adjacent columns.
			assertEquals(2, high - low);
			assertTrue(piece.pieceIndices[0] != piece.pieceIndices[1] && piece.pieceIndices[1] != piece.pieceIndices[2]
					&& piece.pieceIndices[0] != piece.pieceIndices[2]);
		}
		// Kinds 1 to 3 deal a single special tile of piece type kind + 3 and tile 23 + kind, so
		// kind 2 gives type 5 with tile 25.
		for (int kind = 1; kind <= 3; kind++) {
			canvas.piece.setType(kind);
			assertEquals(kind + 3, canvas.piece.getType());
			assertEquals(1, canvas.piece.getPieceCount());
			assertSame(tile(23 + kind), canvas.piece.pieces[0]);
		}
	}

	@Test
	public void rouletteMovesWithinTheEdgesUnlessAColumnStandsTooHigh() {
		Roulette piece = deal(2);
		moveTo(piece, 0);
		assertFalse(piece.canMove(1));
		assertTrue(piece.canMove(2));
		moveTo(piece, 4);
		assertFalse(piece.canMove(2));
		assertTrue(piece.canMove(1));
		// At offset 0 a column may stand up to 17 high: 0 / 6 + 2 + 17 is 19.
		StackGameCanvas.columnHeights[3] = 17;
		// From index 4, a step left puts a tile over column 3, so that column's height decides.
		assertTrue(piece.canMove(1));
		StackGameCanvas.columnHeights[3] = 18;
		assertFalse(piece.canMove(1));
	}

	@Test
	public void rouletteFallsSlowlyFasterOnDownAndLandsOnEachColumn() {
		Roulette piece = deal(2);
		moveTo(piece, 1);
		StackGameCanvas.columnHeights[2] = 6;
		// A slow step moves the tiles by 2, and a Down step by 32 more, so the first offset goes
		// 2, then 34.
		assertFalse(piece.advance(1));
		assertEquals(2, piece.getOffsets()[0]);
		assertFalse(piece.advance(2));
		assertEquals(34, piece.getOffsets()[0]);
		assertFalse(piece.advance(2));
		// Column 2 at height 6 stops its tile at 120 - 9 * 6; column 1 lets its tile go on.
		assertEquals(66, piece.getOffsets()[1]);
		// While the other tile still falls, isAnyMoving holds, and the landed tile blocks sideways
		// steps.
		assertTrue(piece.isAnyMoving());
		assertFalse(piece.canMove(1));
		// advance answers true on this step, with the first tile at 78; the third offset stays 0
		// for a two-tile piece.
		assertTrue(piece.advance(2));
		assertArrayEquals(new int[] { 78, 66, 0 }, piece.getOffsets());

		// Once the tiles have landed, swap leaves them where they are.
		piece.pieces[0] = tile(10);
		piece.pieces[1] = tile(11);
		piece.swap();
		assertSame(tile(10), piece.pieces[0]);
	}

	@Test
	public void swapAlternatesBetweenTheFirstAndTheLastPair() {
		// Swaps alternate between the pairs (0, 1) and (1, 2): 10 11 12 becomes 11 10 12, then 11
		// 12 10, then 12 11 10.
		Roulette piece = deal(3);
		piece.pieces[0] = tile(10);
		piece.pieces[1] = tile(11);
		piece.pieces[2] = tile(12);
		piece.swap();
		assertArrayEquals(new Tile[] { tile(11), tile(10), tile(12) }, piece.pieces);
		piece.swap();
		assertArrayEquals(new Tile[] { tile(11), tile(12), tile(10) }, piece.pieces);
		piece.swap();
		assertArrayEquals(new Tile[] { tile(12), tile(11), tile(10) }, piece.pieces);
	}

	@Test
	public void scoringCountsMatchedTilesAndSpecialPieces() {
		Roulette piece = deal(2);
		moveTo(piece, 2);
		// Tile 0 carries column 2's target and tile 1 a digit one past column 3's, so only the
		// first matches.
		piece.pieces[0] = tile(10 + StackGameCanvas.columnTargets[2]);
		piece.pieces[1] = tile(10 + (StackGameCanvas.columnTargets[3] + 1) % 10);
		// Slot 2 is preset to -1, and scoring this two-tile piece fills the first two slots with
		// its columns.
		canvas.activeColumns[2] = -1;
		canvas.scorePieces();
		assertEquals(1, canvas.score);
		assertEquals(1, canvas.levelProgress);
		assertTrue(canvas.rowScored[0]);
		assertFalse(canvas.rowScored[1]);
		assertArrayEquals(new int[] { 2, 3, -1 }, canvas.activeColumns);

		// Kind 4 scores the column's tiles above the base, plus one.
		StackGameCanvas.columnHeights[2] = 9;
		canvas.piece.setType(1);
		moveTo(canvas.piece, 2);
		canvas.scorePieces();
		// Column 2 at height 9 stands 5 above the base, so type 4 scores 6 and the total goes from
		// 1 to 7; type 5 then adds 1, and type 6 adds 6.
		assertEquals(7, canvas.score);
		canvas.piece.setType(2);
		canvas.scorePieces();
		assertEquals(8, canvas.score);
		canvas.piece.setType(3);
		canvas.scorePieces();
		assertEquals(14, canvas.score);
		assertEquals(14, canvas.levelProgress);
	}

	@Test
	public void scoredColumnsDropAndHandOnTheirBonusWhileMissedOnesGrow() {
		deal(2);
		StackGameCanvas.columnHeights[0] = 6;
		canvas.columnBonus[0] = 2;
		// Dropping a column that holds a bonus lowers it by one and hands its kind to bonusKind,
		// clearing the column's own.
		canvas.dropColumn(0);
		assertEquals(5, StackGameCanvas.columnHeights[0]);
		assertEquals(2, canvas.bonusKind);
		assertEquals(0, canvas.columnBonus[0]);
		canvas.dropColumn(0);
		assertEquals(4, StackGameCanvas.columnHeights[0]);
		assertEquals(2, canvas.bonusKind);
		// A column at the base height of 4 drops no further, and bonusKind keeps the 2 it was
		// given.
		canvas.dropColumn(0);
		assertEquals(4, StackGameCanvas.columnHeights[0]);

		canvas.piece.setType(1);
		StackGameCanvas.columnHeights[1] = 9;
		// With a type 4 piece, the column falls all the way back to 4.
		canvas.dropColumn(1);
		assertEquals(4, StackGameCanvas.columnHeights[1]);

		canvas.piece.setType(3);
		int[] heights = { 4, 6, 5, 4, 8, 4 };
		System.arraycopy(heights, 0, StackGameCanvas.columnHeights, 0, 6);
		// With a type 6 piece, every column above 4 drops by one, whichever column is named.
		canvas.dropColumn(0);
		assertArrayEquals(new int[] { 4, 5, 4, 4, 7, 4 }, StackGameCanvas.columnHeights);
		canvas.dropColumn(1);
		assertArrayEquals(new int[] { 4, 4, 4, 4, 6, 4 }, StackGameCanvas.columnHeights);

		// Columns 3, 4 and 5 of the stage row are the chances of bonus kinds 1, 2 and 3.
		int[] row = StackGameCanvas.levelTable[0];
		// Column 5 is not reset between passes, so it grows by one per call, 5 to 8; the newest
		// tile, at row height - 1, is plain tile 20 or bonus tile 23 + kind, and the tile it
		// covers turns back into tile 20.
		for (int kind = 0; kind <= 3; kind++) {
			row[3] = kind == 1 ? 100 : 0;
			row[4] = kind == 2 ? 100 : 0;
			row[5] = kind == 3 ? 100 : 0;
			canvas.advanceColumn(5);
			int height = StackGameCanvas.columnHeights[5];
			assertEquals(5 + kind, height);
			assertSame(tile(kind == 0 ? 20 : 23 + kind), canvas.board[height - 1][5]);
			assertEquals(kind, canvas.columnBonus[5]);
			if (height > 5)
				assertSame(tile(20), canvas.board[height - 2][5]);
		}
		assertEquals(4, StackGameCanvas.screenState);
	}

	@Test
	public void aColumnOf17OrTheCountdownAtZeroEndsTheGameButNotTheEndlessOne() {
		canvas.timer.setSeconds(5);
		assertFalse(canvas.isGameOver());
		canvas.timer.setSeconds(-3);
		assertEquals(0, canvas.timer.getSeconds());
		assertTrue(canvas.isGameOver());
		canvas.gameMode = 2;
		assertFalse(canvas.isGameOver());
		StackGameCanvas.columnHeights[3] = 16;
		// Reaching 17 ends the game at once, even in endless mode.
		canvas.advanceColumn(3);
		assertEquals(17, StackGameCanvas.columnHeights[3]);
		assertEquals(5, StackGameCanvas.screenState);
		assertTrue(canvas.isGameOver());
	}

	@Test
	public void stageGoalMovesThroughStagesAndWorldsToTheWin() {
		canvas.bestWorld = 0;
		canvas.bestLevel = 0;
		StackGameCanvas.levelIndex = 1;
		// One short of 50 does not advance the stage.
		canvas.levelProgress = 49;
		canvas.checkLevelGoal();
		assertEquals(1, StackGameCanvas.levelIndex);

		// A stage change keeps the old top rows and heights for the sweep, then resets the board.
		StackGameCanvas.columnHeights[2] = 7;
		Tile[] top = topRows(2);
		canvas.levelProgress = 50;
		canvas.score = 50;
		canvas.timer.setSeconds(3);
		canvas.checkLevelGoal();
		assertEquals(2, StackGameCanvas.levelIndex);
		assertTrue(canvas.scrolling);
		assertArrayEquals(top, topRowsOf(canvas.savedBoard, 2));
		assertEquals(7, canvas.previousColumnHeights[2]);
		assertEquals(4, StackGameCanvas.columnHeights[2]);
		assertEquals(0, canvas.levelProgress);
		assertEquals(0, canvas.score);
		assertEquals(StackGameCanvas.levelTable[2][7], canvas.timer.getSeconds());
		assertEquals(2, canvas.bestLevel);
		assertEquals("2", Phone.record(6));

		// After the fifth stage comes the next world, with the same saving of the board.
		StackGameCanvas.levelIndex = 4;
		StackGameCanvas.columnHeights[5] = 6;
		top = topRows(5);
		canvas.levelProgress = 50;
		// From stage index 4, the goal moves on to stage 0 of the next world; the new best world
		// goes to record 7, and the best stage becomes that 0.
		canvas.checkLevelGoal();
		assertEquals(0, StackGameCanvas.levelIndex);
		assertEquals(1, StackGameCanvas.worldIndex);
		assertArrayEquals(top, topRowsOf(canvas.savedBoard, 5));
		assertEquals(6, canvas.previousColumnHeights[5]);
		assertEquals(4, StackGameCanvas.columnHeights[5]);
		assertEquals(1, canvas.bestWorld);
		assertEquals(0, canvas.bestLevel);
		assertEquals("1", Phone.record(7));

		// A lower stage than the best saves nothing.
		StackGameCanvas.worldIndex = 0;
		canvas.levelProgress = 50;
		canvas.checkLevelGoal();
		assertEquals(1, canvas.bestWorld);
		assertEquals(0, canvas.bestLevel);

		// Meeting the goal on stage index 4 of world 2 wins the game rather than moving on.
		StackGameCanvas.worldIndex = 2;
		StackGameCanvas.levelIndex = 4;
		canvas.levelProgress = 50;
		canvas.checkLevelGoal();
		assertTrue(canvas.won);
		assertEquals(5, StackGameCanvas.screenState);
		assertEquals(4, StackGameCanvas.levelIndex);
		assertEquals(2, canvas.bestWorld);
		assertEquals(4, canvas.bestLevel);
	}

	@Test
	public void endlessGameKeepsItsBoardAndCarriesTheSurplusPastTheLastStage() {
		canvas.gameMode = 2;
		StackGameCanvas.columnHeights[0] = 8;
		canvas.score = 53;
		canvas.levelProgress = 53;
		// The endless game keeps its score and board across stages and carries progress past the
		// goal: 53 - 50 leaves 3, and on the last stage 60 leaves 10 with no win.
		canvas.checkLevelGoal();
		assertEquals(1, StackGameCanvas.levelIndex);
		assertEquals(3, canvas.levelProgress);
		assertEquals(53, canvas.score);
		assertEquals(8, StackGameCanvas.columnHeights[0]);
		assertFalse(canvas.scrolling);

		StackGameCanvas.worldIndex = 2;
		StackGameCanvas.levelIndex = 4;
		canvas.levelProgress = 60;
		canvas.checkLevelGoal();
		assertEquals(4, StackGameCanvas.levelIndex);
		assertEquals(2, StackGameCanvas.worldIndex);
		assertEquals(10, canvas.levelProgress);
		assertFalse(canvas.won);
		assertEquals(4, StackGameCanvas.screenState);
	}

	@Test
	public void aNewHighScoreTakesTheFirstSlotItBeatsAndTiesStayBelow() {
		String[] table = { "A,50", "B,40", "C,30", "D,20", "E,10" };
		// loadScore(i) reads record i + 1 into the canvas, so the scores below rank against this
		// table.
		for (int i = 0; i < 5; i++) {
			canvas.recordStore.writeRecord(table[i].getBytes(), "name1", i + 1);
			canvas.loadScore(i);
		}
		canvas.score = 30;
		// A tie goes below the existing 30, and the last entry, E,10, drops off.
		canvas.saveIfHighScore();
		String[] after = { "A,50", "B,40", "C,30", "You,30", "D,20" };
		for (int i = 0; i < 5; i++)
			assertEquals(after[i], Phone.record(i + 1));
		canvas.score = 20;
		// 20 only ties the last entry, D,20, so nothing changes.
		canvas.saveIfHighScore();
		assertEquals("D,20", Phone.record(5));
		canvas.score = 60;
		// insertScore returns the zero-based slot, or -1 when the score beats no entry.
		assertEquals(0, canvas.insertScore());
		canvas.score = 1;
		assertEquals(-1, canvas.insertScore());
	}

	static int[] digits(int value) {
		canvas.splitDigits(value);
		return new int[] { canvas.thousands, canvas.hundreds, canvas.tens, canvas.ones };
	}

	@Test
	public void scoresSplitIntoFourDigits() {
		// Thousands take everything above 999, so 10000 gives 10, and any negative value, such as
		// 50 - 61, shows as four zeros.
		assertArrayEquals(new int[] { 1, 2, 3, 4 }, digits(1234));
		assertArrayEquals(new int[] { 10, 0, 0, 0 }, digits(10000));
		assertArrayEquals(new int[] { 0, 0, 0, 0 }, digits(-3));
		assertArrayEquals(new int[] { 0, 0, 0, 0 }, digits(50 - 61));
	}

	@Test
	public void countdownTicksOncePerSecondAndStopsAtZero() {
		CountdownTimer timer = new CountdownTimer(2);
		// A two-second timer reads 1 half a second in, and 0 at one and a half seconds while still
		// running; a second later it has stopped.
		timer.start();
		Phone.sleep(500);
		assertEquals(1, timer.getSeconds());
		Phone.sleep(1000);
		assertEquals(0, timer.getSeconds());
		assertTrue(timer.isRunning());
		Phone.sleep(1000);
		assertEquals(0, timer.getSeconds());
		assertFalse(timer.isRunning());
	}
}
