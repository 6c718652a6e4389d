// Stand-in for Nokia's UI API (com.nokia.mid.ui), which no registry serves: only the image
// drawing that the game calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
	int FLIP_HORIZONTAL = 8192;
	int FLIP_VERTICAL = 16384;

	/**
	 * Draws img with its top-left at (x, y) for anchor 0, turned counter-clockwise by 0, 90, 180
	 * or 270 degrees plus the flip values in manipulation.
	 */
	void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
