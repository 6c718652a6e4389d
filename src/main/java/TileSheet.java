/*
 * Draws one cell of an image sheet by clipping to a cell-sized rectangle at the offset and
 * shifting the whole sheet so the chosen cell lands inside it. The constructor checks the sizes,
 * initTiles records each cell's top-left corner, setFrame picks the cell, and paint draws it and
 * then restores the caller's clip.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws a single frame of an image sheet that is cut
 * into cells of equal size.
 */
public class TileSheet {
	
	public int offsetX;
	public int offsetY;
	
	public Image sheet;
	public boolean visible = true;
	public int cellWidth;
	public int cellHeight;
	public int frameCount;
	public int[] frameX;
	public int[] frameY;
	public byte[] frameMap;
	private int currentFrame;

	private boolean fixedFrames;
	
	public TileSheet(Image sheet, int cellWidth, int cellHeight) {
		// Each cell size must be at least 1 and divide the sheet exactly, or an
		// IllegalArgumentException is thrown.
		if ((cellWidth >= 1) &&
		(cellHeight >= 1) &&
		((sheet.getWidth() % cellWidth) == 0) &&
		((sheet.getHeight() % cellHeight) == 0)) {


			initTiles(sheet, cellWidth, cellHeight, false);

		} else
			throw new IllegalArgumentException();
		}

	
	private void initTiles(Image sheet, int cellWidth, int cellHeight, boolean sheetChange) {
		int w = sheet.getWidth();
		int h = sheet.getHeight();
		
		int cols = w / cellWidth;
		int rows = h / cellHeight;

		this.sheet = sheet;
		this.cellWidth = cellWidth;
		this.cellHeight = cellHeight;
		// Cells are numbered left to right, then top to bottom; for example, a 64x32 sheet with
		// 16x16 cells gives 8 frames, and frame 5 sits at (16,16).
		frameCount = cols * rows;
		frameX = new int[frameCount];
		frameY = new int[frameCount];

		if (sheetChange == false) {
			currentFrame = 0;
		}

		// While fixedFrames is false, frameMap is rebuilt so that each frame maps to its own cell.
		if (fixedFrames == false)
			frameMap = new byte[frameCount];
		int n = 0;

		for (int y = 0; y < h; y += cellHeight) {
			for (int x = 0; x < w; x += cellWidth) {
				frameX[n] = x;
				frameY[n] = y;
				if (fixedFrames == false)
					frameMap[n] = (byte)n;

				n++;
			}
		}
	}

	
	public void setOffset(int x, int y){
	offsetX = x;
	offsetY = y;
	}
	
	public void setFrame(int frame) {

		if ((frame >= 0) && (frame < frameMap.length)) {
			currentFrame = frame;
		} else {
			throw new IndexOutOfBoundsException();
		}
	}

	
	public void paint(Graphics g) {
		if (g == null)
			throw new NullPointerException();

		if (visible) {
			int oldClipX = g.getClipX();
			int oldClipY = g.getClipY();
			int oldClipWidth = g.getClipWidth();
			int oldClipHeight = g.getClipHeight();
			
			g.setClip(offsetX, offsetY, cellWidth, cellHeight);
			// Drawing the sheet at the offset minus the cell's corner places that cell at the
			// offset, and the clip hides every other cell.
			g.drawImage(sheet, offsetX - frameX[frameMap[currentFrame]] , offsetY - frameY[frameMap[currentFrame]] , Graphics.LEFT | Graphics.TOP);
			g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
		}

	}


}
