/*
 * Plays and draws frame animations from the tables in a SpriteData. setSequence picks a sequence
 * and resets the frame, the pass counter and the per-frame repeat count, and works out the image
 * box and a center point from the current offset. updateFrame then steps through the frames. In
 * sequences flagged in groupIsEmpty, a frame with repeat count 0 is held until centerY reaches
 * landlineY, and updateFrame reports when a bounded number of passes has finished. paintFrame
 * draws each part of the current frame through DirectGraphics and, in debugMode, adds box
 * overlays. Move the sprite through setOffset, which keeps centerX and centerY in step with the
 * offset.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class FrameAnimator {
	/**
	 * Every frame, part, cell and rectangle lookup in this class reads its tables from this
	 * object.
	 */
	public SpriteData sprites;

	public boolean visible = true;
	public int offsetX = 0;
	public int offsetY = 0;

	public boolean onLandline = false; // 是否已经到达地面

	/**
	 * updateFrame sets this when it reaches the last frame's final repeat; setSequence leaves it
	 * unchanged.
	 */
	public boolean sequenceEnded = false;
	/**
	 * This flag gates both the coordinate wrapping in updateFrame and the overlays in paintFrame.
	 */
	public boolean debugMode;
	public boolean wrapping;
	/**
	 * Both sequence and frame stay -1 until setSequence, so frame getters called before it index
	 * partStart with -1 and throw.
	 */
	public int sequence = -1;
	public int frame = -1;
	/**
	 * These are used as divisors when wrapping and debugMode are both set, so they must then be
	 * nonzero.
	 */
	public int wrapWidth;
	public int wrapHeight;

	public int spanX;
	public int spanY;
	public int centerX;
	public int centerY; // 用于落地检测
	public int landlineY;

	/**
	 * playCount numbers the current pass from 1. loopCount holds the requested number of passes,
	 * with 0 meaning endless. While loopCount is negative, updateFrame changes nothing.
	 */
	public int playCount = -1; // 播放次数
	public int loopCount = -1;
	/**
	 * Counts the updateFrame calls left on the current frame, loaded from byte 4 of the frame's
	 * five-byte record.
	 */
	public int curRepeat = -1; // 当前帧重复次数

	// 当前精灵部位的坐标及尺寸
	public int imageX = 0;
	public int imageY = 0;
	public int imageWidth = 0;
	public int imageHeight = 1;

	/**
	 * 动画类
	 * 
	 * @param sprites SpriteData 对象
	 */
	public FrameAnimator(SpriteData sprites) {
		this(sprites, false, true);
	}

	/**
	 * 动画类
	 * 
	 * @param sprites  SpriteData 对象
	 * @param wrapping 是否对坐标做环绕处理
	 * @param visible  是否绘制
	 */
	public FrameAnimator(SpriteData sprites, boolean wrapping, boolean visible) {
		this.sprites = sprites;
		this.wrapping = wrapping;
		this.visible = visible;
	}

	/**
	 * 获取序列帧数
	 * 
	 * @param sequence 序列号
	 * @return 该序列帧数
	 */
	public int getFrameCount(int sequence) {
		// groupPartCount gives the number of frame records in each sequence.
		return sprites.groupPartCount[sequence];
	}

	// 获取当前帧宽度
	public byte getFrameWidth() {
		// partData holds five bytes per frame: hotspot x, hotspot y, width, height and repeat
		// count. partStart[sequence] is the sequence's first record, and these getters read bytes
		// 0 to 3 of record partStart[sequence] + frame.
		return sprites.partData[(sprites.partStart[sequence] + frame) * 5 + 2];
	}

	// 获取当前帧活动区x原点
	public byte getFrameHotspotX() {
		return sprites.partData[(sprites.partStart[sequence] + frame) * 5 + 0];
	}

	// 获取当前帧活动区y原点
	public byte getFrameHotspotY() {
		return sprites.partData[(sprites.partStart[sequence] + frame) * 5 + 1];
	}

	// 获取当前帧活动框
	public int[] getFrameRect() {
		System.out.println("getFrameHotspotX() = " + getFrameHotspotX());
		System.out.println("getFrameHotspotY() = " + getFrameHotspotY());
		// The box uses offsetX and offsetY only, not the extra x and y that paint adds.
		return new int[] { offsetX + getFrameHotspotX(), offsetY + getFrameHotspotY(), getFrameWidth(),
				getFrameHeight() };
	}

	// 获取当前帧高度
	public byte getFrameHeight() {
		return sprites.partData[(sprites.partStart[sequence] + frame) * 5 + 3];
	}

	/**
	 * 设置当前序列
	 * 
	 * @param sequence  序列
	 * @param landlineY 地平线y坐标
	 * @param playCount 播放次数，0为loop播放
	 */
	public void setSequence(int sequence, int landlineY, int playCount) {
		// An out-of-range sequence leaves all state unchanged; the bound is the number of
		// five-byte records in partData.
		if (sequence < 0 || sequence >= sprites.partData.length / 5) {
			return;
		}

		this.sequence = sequence;
		this.loopCount = playCount;
		frame = 0;
		this.playCount = 1;
		curRepeat = sprites.partData[(sprites.partStart[this.sequence] + frame) * 5 + 4];

		// Each sequence has two entries in sprites.offsetX (x, y) and two in sprites.offsetY
		// (width, height).
		imageX = sprites.offsetX[(this.sequence * 2) + 0];
		imageY = sprites.offsetX[(this.sequence * 2) + 1];
		imageWidth = sprites.offsetY[(this.sequence * 2) + 0];
		imageHeight = sprites.offsetY[(this.sequence * 2) + 1];

		spanX = imageX + imageWidth;
		spanY = imageY + imageHeight;

		// centerX and centerY use offsetX and offsetY as they are now; setOffset moves them along.
		centerX = offsetX + imageX + spanX / 2;

		centerY = offsetY + imageY + spanY / 2;

		this.landlineY = landlineY;
	}

	/**
	 * 设置序列并直接推进一定帧
	 * 
	 * @param sequence  序列
	 * @param steps     直接推进帧数
	 * @param landlineY 地平线y坐标
	 * @param playCount 播放次数，0为loop播放
	 */
	public void setSequenceAdvancing(int sequence, int steps, int landlineY, int playCount) {
		setSequence(sequence, landlineY, playCount);

		// Each step is a full updateFrame, so held frames and the end of the final pass stop the
		// frame from moving further.
		for (int i = 0; i < steps; i++) {
			updateFrame();
		}
	}

	private void advanceFrame() {
		// A frame with repeat r ≥ 1 lasts r calls, for example 3 → 2 → 1 → next frame; repeat 0 or
		// 1 lasts one call.
		if (curRepeat > 1) { // 处理停顿
			curRepeat--;
		} else {
			frame++;
			// After the last frame the index wraps back to 0.
			frame %= getFrameCount(sequence);
			curRepeat = sprites.partData[(sprites.partStart[sequence] + frame) * 5 + 4]; // 重复播放帧
		}
	}

	/**
	 * 动画播放
	 * 
	 * @return 是否播放结束
	 */
	public boolean updateFrame() {
		System.out.println("nextYPos = " + this.centerY);
		System.out.println("curLandlineY = " + this.landlineY);
		System.out.println("curRepeat = " + curRepeat);

		// Endless mode: a held frame advances only when the image box lies above its origin or
		// when centerY ≥ landlineY, and the second case also sets onLandline.
		if (this.loopCount == 0) {
			boolean isNextFrameOnLandline = true; // 是否可以进入下一帧
			if (isLandlineFrame()) {
				isNextFrameOnLandline = false;
				if (isAboveGround()) { // 在地面以上的帧随便过
					isNextFrameOnLandline = true;
				}
				if (isBelowLandline()) { // 设置了地平线并已达到地面
					isNextFrameOnLandline = true;
					this.onLandline = true;

				}
			}
			// 在空中停滞
			if (isNextFrameOnLandline) {
				advanceFrame();
				if (isSequenceEnd()) {
					sequenceEnded = true;
				}
			}

			if (wrapping) {

				if (debugMode) {
					if (offsetX > 0) {
						offsetX %= wrapWidth;
					} else {
						// A non-positive offset is brought into range, for example -5 with width
						// 128 becomes (128 - 5) % 128 = 123, and 0 stays 0.
						offsetX = (wrapWidth + offsetX % wrapWidth) % wrapWidth;
					}

					if (offsetY > 0) {
						offsetY %= wrapHeight;
					} else {
						offsetY = (wrapHeight + offsetY % wrapHeight) % wrapHeight;
					}
				}
			}
		}

		if (this.loopCount > 0) {
			if (playCount == this.loopCount) {
				// This is the only place that returns true. A finished final pass returns true on
				// every later call without advancing.
				if (isSequenceEnd()) {
					return true;
				} else {
					boolean isNextFrameOnLandline = true; // 是否可以进入下一帧
					if (isLandlineFrame()) {
						isNextFrameOnLandline = false;
						if (isAboveGround()) { // 在地面以上的帧随便过
							isNextFrameOnLandline = true;
						}
						if (isBelowLandline()) { // 设置了地平线并已达到地面
							System.out.println("isNextFrameOnLandline = true");
							System.out.println("nextYPos = " + this.centerY);
							System.out.println("curLandlineY = " + this.landlineY);
							isNextFrameOnLandline = true;
							this.onLandline = true;

						}
					}
					// 在空中停滞
					if (isNextFrameOnLandline) {
						advanceFrame();
					}
				}
			} else {// 次数还未完成的循环
				// At the end of a pass that is not the final one, the landline check is skipped.
				// For example, with loopCount 2 and three frames of repeat 1, frame 2 moves to
				// frame 0 with playCount 2, and the next frame 2 ends the run.
				if (isSequenceEnd()) { // 针对非地面帧的动画
					playCount++;
					advanceFrame();

					sequenceEnded = true;
				} else {

					boolean isNextFrameOnLandline = true; // 是否可以进入下一帧
					if (isLandlineFrame()) {
						isNextFrameOnLandline = false;
						if (isAboveGround()) { // 在地面以上的帧随便过
							isNextFrameOnLandline = true;
						}
						if (isBelowLandline()) { // 设置了地平线并已达到地面
							isNextFrameOnLandline = true;
							this.onLandline = true;

						}
					}
					if (isNextFrameOnLandline) {
						advanceFrame();
					}
				}
			}

			if (wrapping) {

				if (debugMode) {
					if (offsetX > 0) {
						offsetX %= wrapWidth;
					} else {
						offsetX = (wrapWidth + offsetX % wrapWidth) % wrapWidth;
					}

					if (offsetY > 0) {
						offsetY %= wrapHeight;
					} else {
						offsetY = (wrapHeight + offsetY % wrapHeight) % wrapHeight;
					}
				}
			}
		}

		return false;
	}

	/**
	 * 获取当前序列是否结束
	 */
	public boolean isSequenceEnd() {

		// The repeat count must be exactly 1, so a last frame with repeat 0 never ends a pass.
		return frame == getFrameCount(sequence) - 1 && curRepeat == 1;
	}

	/**
	 * 获取该帧是否为该序列的最后一帧
	 */
	public boolean isLastFrameIndex(int sequence, int frame) {

		return frame == getFrameCount(sequence) - 1;
	}

	/**
	 * 
	 * @param g 画笔
	 * @param x 叠加在 offsetX 上的x偏移
	 * @param y 叠加在 offsetY 上的y偏移
	 */
	public void paint(Graphics g, int x, int y) {
		paintFrame(g, offsetX + x, offsetY + y);
	}

	/**
	 * The clip is narrowed to the destination rectangle, with width and height swapped for odd
	 * rot. The whole image is then drawn transformed, shifted so that the source region lands at
	 * destX, destY. The previous clip is restored afterwards.
	 */
	private void drawRotatedImage(Graphics g, Image imgSrc, int srcX, int srcY, int srcWidth, int srcHeight, int rot,
			int destX, int destY, int anchor) {
		int prevXClip = g.getClipX();
		int prevYClip = g.getClipY();
		int prevWidthClip = g.getClipWidth();
		int prevHeightClip = g.getClipHeight();

		int offX = 0;
		int offY = 0;
		switch (rot) {
		case 0:
			offX = -srcX;
			offY = -srcY;
			g.setClip(destX, destY, srcWidth, srcHeight);
			break;
		case 1:
			offX = -imgSrc.getHeight() + srcY + srcHeight;
			offY = -srcX;
			g.setClip(destX, destY, srcHeight, srcWidth);
			break;
		case 2:
			offX = -imgSrc.getWidth() + srcWidth + srcX;
			offY = -imgSrc.getHeight() + srcHeight + srcY;
			g.setClip(destX, destY, srcWidth, srcHeight);
			break;
		case 3:
			offX = -srcY;
			offY = -imgSrc.getWidth() + srcWidth + srcX;
			g.setClip(destX, destY, srcHeight, srcWidth);
			break;
		case 4:
			offX = srcX + srcWidth - imgSrc.getWidth();
			offY = -srcY;
			g.setClip(destX, destY, srcWidth, srcHeight);
			break;
		case 5:
			offX = srcY + srcHeight - imgSrc.getHeight();
			offY = srcX + srcWidth - imgSrc.getWidth();
			g.setClip(destX, destY, srcHeight, srcWidth);
			break;
		case 6:
			offX -= srcX;
			offY = srcY + srcHeight - imgSrc.getHeight();
			g.setClip(destX, destY, srcWidth, srcHeight);
			break;
		case 7:
			offX = -srcY;
			offY = -srcX;
			g.setClip(destX, destY, srcHeight, srcWidth);
			break;
		}

		DirectGraphics dg = DirectUtils.getDirectGraphics(g);

		// rot must be 0 to 7: any other value matches no case and makes ROTATIONS[rot] throw.
		dg.drawImage(imgSrc, destX + offX, destY + offY, anchor, ROTATIONS[rot]);

		g.setClip(prevXClip, prevYClip, prevWidthClip, prevHeightClip);
	}

	/**
	 * Maps rot to DirectGraphics manipulation values: 90, 180 and 270 are rotations, combined with
	 * the flips by addition.
	 */
	public static final int[] ROTATIONS = { 0, 270, 180, 90, DirectGraphics.FLIP_HORIZONTAL,
			DirectGraphics.FLIP_HORIZONTAL + 90, DirectGraphics.FLIP_VERTICAL, DirectGraphics.FLIP_HORIZONTAL + 270 };

	/**
	 * Draws at xPos, yPos directly; paint adds the stored offset first.
	 */
	public void paintFrame(Graphics g, int xPos, int yPos) {
		System.out.println("curFrame = ==== " + frame);
		if (!visible) {
			return;
		}

		int prevXClip = g.getClipX();
		int prevYClip = g.getClipY();
		int prevWidthClip = g.getClipWidth();
		int prevHeightClip = g.getClipHeight();

		int partCount = 0;
		// frameOffsets gives each frame's first part within frameData[sequence]. For example,
		// offsets {0, 2, 5} with 40 bytes (8 parts) give frames of 2, 3 and 3 parts.
		if (frame == sprites.frameOffsets[sequence].length - 1) {
			if (frame == 0) {
				partCount = sprites.frameData[sequence].length / 5;
			} else {
				partCount = sprites.frameData[sequence].length / 5 - sprites.frameOffsets[sequence][frame];
			}
		} else {
			if (frame == 0) {
				partCount = sprites.frameOffsets[sequence][frame + 1];
			} else {
				partCount = sprites.frameOffsets[sequence][frame + 1] - sprites.frameOffsets[sequence][frame];
			}
		}

		// Each part takes five bytes: image index, cell index, x, y and rotation.
		for (int spriteFrame = 0; spriteFrame < partCount; spriteFrame++) {
			byte spriteIndex = sprites.frameData[sequence][sprites.frameOffsets[sequence][frame] * 5 + (spriteFrame) * 5
					+ 0];
			byte spriteFrameIndex = sprites.frameData[sequence][sprites.frameOffsets[sequence][frame] * 5
					+ (spriteFrame) * 5 + 1];
			byte spriteX = sprites.frameData[sequence][sprites.frameOffsets[sequence][frame] * 5 + (spriteFrame) * 5 + 2];
			byte spriteY = sprites.frameData[sequence][sprites.frameOffsets[sequence][frame] * 5 + (spriteFrame) * 5 + 3];
			byte spriteRot = sprites.frameData[sequence][sprites.frameOffsets[sequence][frame] * 5 + (spriteFrame) * 5
					+ 4];

			// The cell bytes are read as unsigned, for example -56 becomes 200. spriteX and
			// spriteY stay signed so that parts can sit left of or above the origin.
			int xClip = sprites.cellData[(sprites.imageBase[spriteIndex] + spriteFrameIndex) * 4 + 0];
			if (xClip < 0) {
				xClip += 256;
			}
			int yClip = sprites.cellData[(sprites.imageBase[spriteIndex] + spriteFrameIndex) * 4 + 1];
			if (yClip < 0) {
				yClip += 256;
			}
			int widthClip = sprites.cellData[(sprites.imageBase[spriteIndex] + spriteFrameIndex) * 4 + 2];
			int heightClip = sprites.cellData[(sprites.imageBase[spriteIndex] + spriteFrameIndex) * 4 + 3];
			if (widthClip < 0) {
				widthClip += 256;
			}
			if (heightClip < 0) {
				heightClip += 256;
			}

			drawRotatedImage(g, sprites.images[spriteIndex], xClip, yClip, widthClip, heightClip, spriteRot,
					xPos + spriteX, yPos + spriteY, 0);
		}

		if (debugMode) {
			g.setColor(255, 0, 0);
			g.setClip(xPos - 10, yPos - 10, 20, 20);
			g.drawLine(xPos - 10, yPos, xPos + 10, yPos);
			g.drawLine(xPos, yPos - 10, xPos, yPos + 10);

			// This box is placed from offsetX and offsetY, while the green and red boxes are
			// placed from xPos and yPos.
			int[] frameRect = getFrameRect();

			g.setClip(0, 0, 400, 400);

			g.setColor(255, 255, 255);
			g.drawRect(frameRect[0], frameRect[1], frameRect[2], frameRect[3]);

			byte[] greenRects = getGreenRects();
			int gLen = greenRects.length / 4;
			g.setColor(0, 255, 0);
			for (int i = 0; i < gLen; i++) {
				g.drawRect(xPos + greenRects[i * 4 + 0], yPos + greenRects[i * 4 + 1], greenRects[i * 4 + 2],
						greenRects[i * 4 + 3]);
			}

			byte[] redRects = getRedRects();
			int rLen = redRects.length / 4;
			g.setColor(255, 0, 0);
			for (int i = 0; i < rLen; i++) {
				g.drawRect(xPos + redRects[i * 4 + 0], yPos + redRects[i * 4 + 1], redRects[i * 4 + 2],
						redRects[i * 4 + 3]);
			}
		}

		g.setClip(prevXClip, prevYClip, prevWidthClip, prevHeightClip);
	}

	public void setOffset(int x, int y) {
		// Shifts the centers by the same delta so they match what setSequence would compute at the
		// new offset.
		centerX += x - offsetX;
		centerY += y - offsetY;
		offsetX = x;
		offsetY = y;
	}

	public int getOffsetY() {
		return offsetY;
	}

	public byte[] getRedRectsOf(int sequence, int frame) {
		byte[] temp = null;

		// pointStart maps each global frame record to its first four-byte rectangle in pointData.
		// The end is the next frame's start, the next sequence's first start, or the total
		// rectangle count for the last sequence. For example, starts 3 and 5 copy bytes 12 to 19.
		int startIndex = sprites.pointStart[sprites.partStart[sequence] + frame];
		int endIndex = 0;

		if (isLastFrameIndex(sequence, frame)) {
			if (isLastSequence(sequence)) {
				endIndex = sprites.pointData.length / 4;
			} else {
				endIndex = sprites.pointStart[sprites.partStart[sequence + 1]];
			}
		} else {
			endIndex = sprites.pointStart[sprites.partStart[sequence] + frame + 1];
		}

		int length = endIndex - startIndex;
		temp = new byte[length * 4];

		// The caller gets a new array, so changing it leaves pointData unchanged.
		System.arraycopy(sprites.pointData, startIndex * 4, temp, 0, temp.length);

		return temp;
	}

	public byte[] getGreenRects() {
		return getGreenRectsOf(sequence, frame);
	}

	public byte[] getRedRects() {
		return getRedRectsOf(sequence, frame);
	}

	public byte[] getGreenRectsOf(int sequence, int frame) {
		byte[] temp = null;

		// Works like getRedRectsOf, over clipStart and clipData.
		int startIndex = sprites.clipStart[sprites.partStart[sequence] + frame];
		int endIndex = 0;

		if (isLastFrameIndex(sequence, frame)) {
			if (isLastSequence(sequence)) {
				endIndex = sprites.clipData.length / 4;
			} else {
				endIndex = sprites.clipStart[sprites.partStart[sequence + 1]];
			}
		} else {
			endIndex = sprites.clipStart[sprites.partStart[sequence] + frame + 1];
		}

		int length = endIndex - startIndex;
		temp = new byte[length * 4];

		System.arraycopy(sprites.clipData, startIndex * 4, temp, 0, temp.length);

		return temp;
	}

	public boolean isLastSequence(int sequence) {
		return sequence == (sprites.groupCount - 1);
	}

	private boolean isBelowLandline() {
		// 中心y已到达地平线，且当前帧停留次数为0
		return this.centerY >= this.landlineY && curRepeat == 0;
	}

	private boolean hasLandline(int sequence) {
		// Reads groupIsEmpty for the sequence.
		return sprites.groupIsEmpty[sequence];
	}

	private boolean isLandlineFrame() {
		// 有地平线的序列，且当前帧停留次数为0
		return hasLandline(sequence) && curRepeat == 0;
	}

	/**
	 * True when the image box starts above the origin and reaches down to it or below.
	 */
	private boolean isAboveGround() {
		return spanY >= 0 && imageY < 0;
	}
}
