/*
 * Builds one group of tiles and moves it along. setType chooses either one special tile or a run
 * of one to three tiles taken from neighbouring entries of columnTargets, then a start index that
 * leaves room for the group. advance adds a speed to each piece's offset and clamps it at a limit
 * from StackGameCanvas.columnHeights. swap reorders the pieces, and canMove followed by moveIndex
 * shifts the group. swap, canMove and the fastSpeed step act only while every active done flag is
 * still set.
 */
import java.util.Random;

public class Roulette {
	public Tile[] pieces = null;
	private int index = 0;
	private int[] offsets = new int[] { 0, 0, 0 };
	private Random random = new Random();

	// 1-3: number of pieces, 4-6: a single special tile
	private int type = 1;
	/**
	 * The number of active slots, 1 for special types, which bounds every loop and the index
	 * range.
	 */
	private int count = 1;

	public int fastSpeed = 2;
	public int maxPieces = 3;
	public int speed = 32;
	public int[] pieceIndices = new int[] { -1, -1, -1 };
	/**
	 * Set for each used slot in generate and cleared when that piece reaches its limit in advance.
	 */
	public boolean[] done = new boolean[] { false, false, false };

	public boolean flipped = false;

	public Roulette() {
		pieces = new Tile[3];
	}

	public void setType(int type) {
		if (type == 1) {
			this.type = 4;
		} else if (type == 2) {
			this.type = 5;
		} else if (type == 3) {
			this.type = 6;
		} else {
			// With a table row of {50, 30}, rolls 0 to 49 give one piece, 50 to 79 give two and 80
			// to 99 give three.
			int probability = (random.nextInt() & 0x7FFFFFFF) % 100;
			if (probability < StackGameCanvas.levelTable[StackGameCanvas.levelIndex
					+ 5 * StackGameCanvas.worldIndex][0]) {
				this.type = 1;
			} else if (probability < StackGameCanvas.levelTable[StackGameCanvas.levelIndex
					+ 5 * StackGameCanvas.worldIndex][0]
					+ StackGameCanvas.levelTable[StackGameCanvas.levelIndex + 5 * StackGameCanvas.worldIndex][1]) {
				this.type = 2;
			} else {
				this.type = 3;
			}
		}
		generate();
		offsets[0] = 0;
		offsets[1] = 0;
		offsets[2] = 0;
	}

	private void generate() {
		for (int i = 0; i <= 2; i++) {
			pieces[i] = null;
			pieceIndices[i] = -1;
			done[i] = false;
		}
		count = 1;

		done[0] = true;

		switch (type) {
		case 1:
		case 2:
		case 3:
			int a = 0, b = 5;
			for (int i = 0; i < type; i++) {
				if (i == 0) { // First random piece
					pickRandomPiece(i);
					// a and b bracket the run so far, so each new piece is next to it. For
					// example, first index 5 gives a = 4 and b = 6; b is out of range, so a is
					// taken.
					a = pieceIndices[i] - 1;
					b = pieceIndices[i] + 1;
				} else if (i == 1) { // Second piece is a neighbour of the first piece
					pickPieceAvoiding(i, a, b);
					if (pieceIndices[0] > pieceIndices[1]) {
						a = pieceIndices[1] - 1;
						b = pieceIndices[0] + 1;
					} else {
						a = pieceIndices[0] - 1;
						b = pieceIndices[1] + 1;
					}
					count = 2;
					done[i] = true;
				} else {
					pickPieceAvoiding(i, a, b);
					count = 3;
					done[i] = true;
				}
			}
			break;
		case 4:
			pieces[0] = StackGameCanvas.tileTypes[24];
			break;
		case 5:
			pieces[0] = StackGameCanvas.tileTypes[25];
			break;
		case 6:
			pieces[0] = StackGameCanvas.tileTypes[26];
			break;
		}

		flipped = true;

		pickPosition();
	}

	private void pickRandomPiece(int i) {
		int randPiece = (random.nextInt() & 0x7FFFFFFF) % 6;
		pieces[i] = StackGameCanvas.tileTypes[StackGameCanvas.columnTargets[randPiece] + 10];
		pieceIndices[i] = randPiece;
	}

	private void pickPieceAvoiding(int i, int a, int b) {
		if ((random.nextInt() & 0x7FFFFFFF) % 2 == 0) {
			if (a >= 0) {
				pieces[i] = StackGameCanvas.tileTypes[StackGameCanvas.columnTargets[a] + 10];
				pieceIndices[i] = a;
			} else {
				pieces[i] = StackGameCanvas.tileTypes[StackGameCanvas.columnTargets[b] + 10];
				pieceIndices[i] = b;
			}
		} else {
			if (b <= 5) {
				pieces[i] = StackGameCanvas.tileTypes[StackGameCanvas.columnTargets[b] + 10];
				pieceIndices[i] = b;
			} else {
				pieces[i] = StackGameCanvas.tileTypes[StackGameCanvas.columnTargets[a] + 10];
				pieceIndices[i] = a;
			}
		}
	}

	private void pickPosition() {
		// The start index ranges over 0 to 6 - count, so index + count - 1 ≤ 5.
		index = (random.nextInt() & 0x7FFFFFFF) % (7 - count);
	}

	public void swap() {
		if (!isAnyMoving()) {
			Tile tile = null;
			// With three pieces, calls alternate between swapping slots 0/1 and slots 1/2, for
			// example ABC → BAC → BCA.
			if (flipped) {
				tile = pieces[0];
				pieces[0] = pieces[1];
				pieces[1] = tile;
			} else {
				tile = pieces[count - 1];
				pieces[count - 1] = pieces[count - 2];
				pieces[count - 2] = tile;
			}

			flipped = !flipped;
		}
	}

	public boolean advance(int event) {
		int i = 0;
		if (event == 1 && !isAnyMoving()) {
			for (i = 0; i < count; i++) {
				offsets[i] += fastSpeed;
			}
		} else {
			for (i = 0; i < count; i++) {
				offsets[i] += speed;
			}
		}

		int processed = 0;
		for (i = 0; i < count; i++) {
			// For example, a column height of 2 gives a limit of 120 - 30 = 90, so an offset of
			// 112 is clamped to 90.
			if (120 <= (3 + StackGameCanvas.columnHeights[i + index]) * 6 + offsets[i]) {
				offsets[i] = 120 - (3 + StackGameCanvas.columnHeights[i + index]) * 6;
				done[i] = false;
				processed++;
			}
		}

		// Pieces already clamped are clamped again and counted, so this is true once all of them
		// sit at their limit.
		return processed == count;
	}

	public boolean isAnyMoving() {
		boolean result = false;
		int i = 0;
		for (i = 0; i < count; i++) {
			if (!done[i]) {
				result = true;
				break;
			}
		}

		return result;
	}

	public boolean canMove(int event) {
		if (!isAnyMoving()) {
			if (event != 1) {
				if (index < 5 - count + 1) {
					// An offset of 60 counts as 10 rows, so 10 + 2 plus a height of 8 is 20 > 19
					// and the move is blocked.
					if (offsets[count - 1] / 6 + 2 + StackGameCanvas.columnHeights[index + count] > 19) {
						return false;
					}
				} else {
					return false;
				}
			} else {
				if (index > 0) {
					if (offsets[0] / 6 + 2 + StackGameCanvas.columnHeights[index - 1] > 19) {
						return false;
					}
				} else {
					return false;
				}
			}

			return true;
		}

		return false;
	}

	/**
	 * There is no bounds check here; canMove supplies it.
	 */
	public void moveIndex(int event) {
		if (event == 1) {
			index--;
		} else {
			index++;
		}
	}

	public int getPieceCount() {
		return count;
	}

	public int getIndex() {
		return index;
	}

	public int[] getOffsets() {
		// This returns the live array, so callers see later updates.
		return offsets;
	}

	public int getType() {
		return type;
	}
}
