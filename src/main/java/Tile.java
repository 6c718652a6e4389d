import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * This class represents an individual tile within the game.
 */
public class Tile {

	// The tile type and its image
	private byte type = -1;
	/**
	 * Stays null for a tile of type -1.
	 */
	private Image image = null;

	//The table of image paths.
	public static Hashtable pathTable = new Hashtable();

	// Filling up the table
	static {
		// Keys are Byte objects, so lookups must wrap the type in a Byte to match by value.
		pathTable.put(new Byte((byte) 0), "/00.png");
		pathTable.put(new Byte((byte) 1), "/01.png");
		pathTable.put(new Byte((byte) 2), "/02.png");
		pathTable.put(new Byte((byte) 3), "/03.png");
		pathTable.put(new Byte((byte) 4), "/04.png");
		pathTable.put(new Byte((byte) 5), "/05.png");
		pathTable.put(new Byte((byte) 6), "/06.png");
		pathTable.put(new Byte((byte) 7), "/07.png");
		pathTable.put(new Byte((byte) 8), "/08.png");
		pathTable.put(new Byte((byte) 9), "/09.png");
		pathTable.put(new Byte((byte) 10), "/10.png");
		pathTable.put(new Byte((byte) 11), "/11.png");
		pathTable.put(new Byte((byte) 12), "/12.png");
		pathTable.put(new Byte((byte) 13), "/13.png");
		pathTable.put(new Byte((byte) 14), "/14.png");
		pathTable.put(new Byte((byte) 15), "/15.png");
		pathTable.put(new Byte((byte) 16), "/16.png");
		pathTable.put(new Byte((byte) 17), "/17.png");
		pathTable.put(new Byte((byte) 18), "/18.png");
		pathTable.put(new Byte((byte) 19), "/19.png");
		pathTable.put(new Byte((byte) 20), "/20.png");
		pathTable.put(new Byte((byte) 21), "/21.png");
		pathTable.put(new Byte((byte) 22), "/22.png");
		pathTable.put(new Byte((byte) 23), "/23.png");
		pathTable.put(new Byte((byte) 24), "/24.png");
		pathTable.put(new Byte((byte) 25), "/25.png");
		pathTable.put(new Byte((byte) 26), "/26.png");
	}


	/**
	 * Constructor. Loads the image for the given tile type.
	 * @param tileType
	 */
	public Tile(byte tileType) {
		// Set-up
		type = tileType;

		// Type -1 marks an empty tile that loads no image.
		if (type != -1) {
			// Load the image
			loadImage(type);
		}
	}
	/**
	 * Method to return the image for the tile.
	 * @return			The image.
	 */
	public Image getImage() {
		return image;
	}


	/**
	 * Method to load the image for the tile.
	 * @param tileType
	 */
	private void loadImage(byte tileType) {
		// Load the image
		image = StackGameCanvas.loadImage((String) pathTable.get(new Byte(
				tileType)));
	}


	/**
	 * Method to retrieve the tile's type.
	 */
	public byte getType() {
		return type;
	}


	/**
	 * See if the two tiles can be combined to make a new tile.
	 * Returns the new tile type (if any) or -1 if no new tile can be created.
	 */
	public byte combine(byte tileType1, byte tileType2) {
		// Only a tile of type 21 or 22 combines anything; every other type returns -1.
		byte newTile = -1;

		// First, check for a '+' tile
		if (type == 21) {
			// The sum is only a valid tile up to 9
			newTile = (byte) (tileType1 + tileType2);
			// For example 4 + 7 = 11 is over 9, so no tile results.
			if (newTile > 9) {
				newTile = -1;
			}
		} else
			// Check for a '-' tile
			if (type == 22) {
				// A negative difference is not a valid tile
				newTile = (byte) (tileType2 - tileType1);
				// The order matters: (3, 8) gives 5, while (8, 3) gives -5 and so -1.
				if (newTile < 0) {
					newTile = -1;
				}
			}
		return newTile;
	}
}
