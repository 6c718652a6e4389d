// Stand-in for Nokia's UI API (com.nokia.mid.ui), which no registry serves: hands out a
// DirectGraphics that draws through the given MIDP 2.0 Graphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {

	/**
	 * MIDP transforms mirror first, then turn clockwise: index [mirror][clockwise quarter turns].
	 */
	private static final int[][] TRANSFORMS = {
		{ Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180, Sprite.TRANS_ROT270 },
		{ Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270 }
	};

	public static DirectGraphics getDirectGraphics(final Graphics g) {
		return new DirectGraphics() {
			public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
				g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform(manipulation), x, y,
						anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
			}
		};
	}

	/**
	 * The image is turned counter-clockwise by the degrees in manipulation, then flipped
	 * horizontally (FLIP_HORIZONTAL), then vertically (FLIP_VERTICAL).
	 */
	static int transform(int manipulation) {
		int turns = (4 - (manipulation % DirectGraphics.FLIP_HORIZONTAL) / 90) % 4;
		int mirror = 0;
		if ((manipulation & DirectGraphics.FLIP_HORIZONTAL) != 0) {
			// A flip after a turn equals the opposite turn after a flip.
			turns = (4 - turns) % 4;
			mirror ^= 1;
		}
		if ((manipulation & DirectGraphics.FLIP_VERTICAL) != 0) {
			// A vertical flip is a horizontal flip and a half turn.
			turns = (6 - turns) % 4;
			mirror ^= 1;
		}
		return TRANSFORMS[mirror][turns];
	}
}
