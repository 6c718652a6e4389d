/*
 * Builds a small sprite file with DataOutputStream, writes it beside the compiled test classes,
 * and reads it back through SpriteData as stored (argument 1) and with a mirror added after each
 * group (argument 2), checking the arrays it fills. FrameAnimator is then run over the stored
 * data, and TileSheet is checked on an image the test paints itself. The MIDlet is started and
 * stopped first, so the emulator behind the lcdui Image calls is running.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class SpriteTest {
	static final String FILE = "sprite-test.bin";

	/**
	 * Writes a sprite file beside the test classes: image id 1 is ball.png with one cell, id 0 is
	 * pup.png with two; group 0 has two parts, group 1 one part that holds for landing.
	 */
	@BeforeClass
	public static void writeSpriteFile() throws Exception {
		Phone.startStopped();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.write(2);
		out.write(1);
		// writeUTF puts a two-byte length before the name's bytes.
		out.writeUTF("ball.png");
		out.write(new byte[] { 1, 0, 0, 12, 12 });
		out.write(0);
		out.writeUTF("pup.png");
		out.write(new byte[] { 2, 0, 0, 20, 12, 0, 12, 20, 12 });
		out.write(new byte[] { 2, 1, 2, 3, 4, 2 });
		out.write(new byte[] { -5, 6, 10, 12, 2, 1, 1, 2, 3, 4, 0 });
		out.write(new byte[] { 2, 1, 0, -5, 6, 0, 0, 1, 7, 0, 1 });
		out.write(new byte[] { -3, 0, 8, 4, 3, 0, 1, 5, 6, 7, 8 });
		out.write(new byte[] { 1, 0, 0, 2, 3, 2 });
		out.write(new byte[] { 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0 });
		// The file goes where the test classes were loaded from, and SpriteData is given only its
		// name.
		File dir = new File(SpriteTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		FileOutputStream file = new FileOutputStream(new File(dir, FILE));
		file.write(bytes.toByteArray());
		file.close();
	}

	@Test
	public void storedFormatReadsGroupsPartsClipsPointsAndFrames() {
		SpriteData data = new SpriteData(1, FILE);
		// images follow the order of the file, not the ids, so index 0 is ball.png, the same
		// object as the one held in the shared imageCache.
		assertSame(SpriteData.imageCache.get("ball.png"), data.images[0]);
		assertEquals(20, data.images[1].getWidth());
		// imageBase gives each image's first cell in cellData: the first image has one cell, so
		// the second starts at 1.
		assertArrayEquals(new byte[] { 0, 1 }, data.imageBase);
		assertArrayEquals(new byte[] { 0, 0, 12, 12, 0, 0, 20, 12, 0, 12, 20, 12 }, data.cellData);
		assertEquals(2, data.groupCount);
		// Group 1's parts start at 2, after group 0's two.
		assertArrayEquals(new short[] { 0, 2 }, data.partStart);
		assertArrayEquals(new byte[] { 2, 1 }, data.groupPartCount);
		assertArrayEquals(new byte[] { 5, 0 }, data.groupDuration);
		assertArrayEquals(new boolean[] { false, true }, data.groupIsEmpty);
		assertArrayEquals(new byte[] { 1, 2, 0, 0 }, data.offsetX);
		assertArrayEquals(new short[] { 0, 2 }, data.frameOffsets[0]);
		assertArrayEquals(new byte[] { 1, 0, -5, 6, 0, 0, 1, 7, 0, 1, 0, 0, 2, 3, 2 }, data.frameData[0]);
		// Group 1, marked empty, has no frame data.
		assertEquals(0, data.frameData[1].length);
		// clipStart and pointStart hold one entry per part, three in all, indexing into clipData
		// and pointData.
		assertArrayEquals(new short[] { 0, 1, 1 }, data.clipStart);
		assertArrayEquals(new byte[] { 1, 2, 3, 4 }, data.clipData);
		assertArrayEquals(new short[] { 0, 0, 1 }, data.pointStart);
		assertArrayEquals(new byte[] { 5, 6, 7, 8 }, data.pointData);
	}

	@Test
	public void mirroredFormatAddsAMirrorAfterEachGroup() {
		SpriteData data = new SpriteData(2, FILE);
		// Each group is followed by its mirror, so 2 groups become 4.
		assertEquals(4, data.groupCount);
		// A mirror repeats its group's offsets with the first value negated: x 1, 2 becomes -1, 2,
		// and y 3, 4 becomes -3, 4.
		assertArrayEquals(new byte[] { 1, 2, -1, 2, 0, 0, 0, 0 }, data.offsetX);
		assertArrayEquals(new byte[] { 3, 4, -3, 4, 0, 0, 0, 0 }, data.offsetY);
		// A part's x becomes 1 - width - x.
		assertArrayEquals(new byte[] { -4, 6, 10, 12, 2 }, Arrays.copyOfRange(data.partData, 10, 15));
		assertArrayEquals(new byte[] { 1, 2, 3, 4, -4, 2, 3, 4 }, data.clipData);
		assertArrayEquals(new byte[] { 5, 6, 7, 8, -12, 6, 7, 8 }, data.pointData);
		// Image ids map to their index, and the mirror turns each rotation and shifts x by the
		// cell's width, or its height for a quarter turn.
		assertArrayEquals(new byte[] { 0, 0, -5, 6, 0, 1, 1, 7, 0, 1, 1, 0, 2, 3, 2 }, data.frameData[0]);
		assertArrayEquals(new byte[] { 0, 0, -6, 6, 4, 1, 1, -18, 0, 7, 1, 0, -21, 3, 6 }, data.frameData[1]);
		assertArrayEquals(new boolean[] { false, false, true, true }, data.groupIsEmpty);
	}

	@Test
	public void animatorHoldsEachPartForItsRepeatsAndLoopsOrEnds() {
		FrameAnimator animator = new FrameAnimator(new SpriteData(1, FILE));
		animator.setSequence(0, 0, 0);
		int[] frames = new int[7];
		// The recorded frames show part 0 held for two updates and part 1 for three, after which
		// the looping sequence starts over.
		for (int i = 0; i < frames.length; i++) {
			frames[i] = animator.frame;
			assertFalse(animator.updateFrame());
		}
		assertArrayEquals(new int[] { 0, 0, 1, 1, 1, 0, 0 }, frames);

		// With a third argument of 1 the sequence plays once: after four updates it is at its end,
		// and the next update reports that while the frame stays on the last part.
		animator.setSequence(0, 0, 1);
		for (int i = 0; i < 4; i++)
			assertFalse(animator.updateFrame());
		assertTrue(animator.isSequenceEnd());
		assertTrue(animator.updateFrame());
		assertEquals(1, animator.frame);

		// Sequences past the last part are refused and leave the animator as it was.
		animator.setSequence(3, 0, 0);
		assertEquals(0, animator.sequence);

		// A part with no repeats holds until the sprite, moved by setOffset, reaches the landline.
		animator.setSequence(1, 40, 0);
		animator.updateFrame();
		assertFalse(animator.onLandline);
		// Moving the sprite to y 40, the value passed to setSequence, lets the next update set
		// onLandline.
		animator.setOffset(0, 40);
		animator.updateFrame();
		assertTrue(animator.onLandline);
	}

	@Test
	public void tileSheetCutsCellsRowByRowAndDrawsOnlyTheChosenOne() {
		Image sheet = Image.createImage(64, 32);
		Graphics g = sheet.getGraphics();
		g.setColor(0x0000ff);
		g.fillRect(16, 16, 16, 16);
		TileSheet tiles = new TileSheet(sheet, 16, 16);
		// A 64 by 32 sheet cut into 16 by 16 cells gives four per row over two rows; frame 5 is
		// the second cell of row 1, at (16, 16), and frame 3 the last cell of row 0, at (48, 0).
		assertEquals(8, tiles.frameCount);
		assertEquals(16, tiles.frameX[5]);
		assertEquals(16, tiles.frameY[5]);
		assertEquals(48, tiles.frameX[3]);
		assertEquals(0, tiles.frameY[3]);

		Image screen = Image.createImage(40, 40);
		Graphics sg = screen.getGraphics();
		sg.setColor(0xff0000);
		sg.fillRect(0, 0, 40, 40);
		tiles.setFrame(5);
		tiles.setOffset(8, 8);
		// Painted at (8, 8), frame 5's blue cell covers screen pixels 8 to 23 on each axis; pixels
		// are indexed as y * 40 + x, and the red around the cell stays.
		tiles.paint(sg);
		int[] pixels = new int[40 * 40];
		screen.getRGB(pixels, 0, 40, 0, 0, 40, 40);
		assertEquals(0x0000ff, pixels[8 * 40 + 8] & 0xffffff);
		assertEquals(0x0000ff, pixels[23 * 40 + 23] & 0xffffff);
		assertEquals(0xff0000, pixels[24 * 40 + 24] & 0xffffff);
		assertEquals(0xff0000, pixels[7 * 40 + 7] & 0xffffff);

		try {
			// Frame 8 is one past the last of the eight.
			tiles.setFrame(8);
			fail();
		} catch (IndexOutOfBoundsException e) {
		}
		try {
			// A cell width of 15, which does not divide 64, and a width of 0 are both refused.
			new TileSheet(sheet, 15, 16);
			fail();
		} catch (IllegalArgumentException e) {
		}
		try {
			new TileSheet(sheet, 0, 16);
			fail();
		} catch (IllegalArgumentException e) {
		}
	}
}
