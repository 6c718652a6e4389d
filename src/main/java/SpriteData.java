/*
 * Loads sprite definitions from a bundled resource into flat byte tables: image names and
 * per-image cells first, then groups of parts, each part carrying its own clips, points and
 * frames. The constructor picks one of two loaders by format; both call loadImages first and
 * buildTables last, and the mirrored loader also needs the cell table that loadImages fills.
 * buildTables flattens the nested per-group arrays into shared arrays plus start-offset tables, so
 * a part's clips, points or frames are found by index arithmetic. Decoded images are shared across
 * all instances through a static cache keyed by file name.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public class SpriteData
{
	/**
	 * Static, so an image file used by several sprite definitions is created once and reused by
	 * every later instance.
	 */
	public static Hashtable imageCache = new Hashtable();

	/**
	 * Four bytes per cell across all images; a cell's bytes begin at (imageBase[image] + cell) *
	 * 4.
	 */
	public byte[] cellData;
	/**
	 * Five bytes per part for all groups in order; the first part of group g is at index
	 * partStart[g].
	 */
	public byte[] partData;
	/**
	 * Per group, the five-byte frames of all its parts joined; frameOffsets[group][part] gives a
	 * part's first frame in frame units, not bytes.
	 */
	public byte[] frameData[];
	public short[][] frameOffsets;
	/**
	 * Four-byte clip records for all parts in global part order, located through clipStart; parts
	 * with no clips add nothing.
	 */
	public byte[] clipData;
	public byte[] pointData;
	/**
	 * Two bytes per group each; the mirrored loader negates the first byte for the mirror group
	 * and copies the second.
	 */
	public byte[] offsetX, offsetY;
	public short[] clipStart;
	public short[] pointStart;
	public short[] partStart;
	public byte[] imageBase;
	/**
	 * Part count, total part duration and an empty flag per group, all filled by buildTables.
	 */
	public byte[] groupPartCount;
	public boolean[] groupIsEmpty;
	public byte[] groupDuration;
	public byte groupCount;
	public Image[] images;
	public byte imageCount;
	/**
	 * Maps the image id read from the stream to its position in images; ids must be 0 to 9 because
	 * the table has ten slots.
	 */
	public int[] imageIndexById;
	public int format;

//*******************************************************************

	public SpriteData(int format, String fileName)
    {
		try {
			InputStream is = null;

			is = getClass().getResourceAsStream("/" + fileName);
			// Format 1 reads each group as stored; any other value also builds a mirrored copy of
			// each group, doubling the group count. Both loaders catch and print their own
			// IOExceptions, so the catch below only sees failures from closing the stream.
			if (format == 1)
				loadDefinitions(is);
			else
				loadMirrored(is);
			this.format = format;
			is.close();
			is = null;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

//*******************************************************************

	public void loadImages(InputStream is) throws IOException
	{
		try {
			DataInputStream dis;

			dis = new DataInputStream(is);

//read images and cell data

			imageCount = (byte)is.read();
			// This local cellData shadows the field and holds each image's cells until they are
			// merged below.
			byte[][] cellData = new byte[imageCount][];
			images = new Image[imageCount];
			imageBase = new byte[imageCount];

			imageIndexById = new int[10];

			byte baseCell = 0;

            for (int i = 0; i < imageCount; i++)
            {
				int imageIndex;

				imageIndex = dis.read();
				// The id byte is not the array position; frames refer to images by id, and
				// loadMirrored translates through this table.
				imageIndexById[imageIndex] = i;

				String fileName = dis.readUTF();
				
				// Look up by file name first so an image already decoded by another SpriteData is
				// reused instead of loaded again.
				images[i] = (Image)imageCache.get(fileName);
		if (images[i] == null) {
					images[i] = Image.createImage("/" + fileName);
					imageCache.put(fileName, images[i]);
				}

//read cell count

				int numCells;

				// The cell count byte is followed by numCells four-byte records, read in one
				// readFully.
				numCells = is.read();
				cellData[i] = new byte[numCells * 4];

				byte b[] = new byte[numCells * 4];

				dis.readFully(b, 0, b.length);

//copy 4 bytes from aux array to main array

				for (int j = 0; j < numCells; j++)
				{
					cellData[i][j * 4 + 0] = b[j * 4 + 0];
					cellData[i][j * 4 + 1] = b[j * 4 + 1];
					cellData[i][j * 4 + 2] = b[j * 4 + 2];
					cellData[i][j * 4 + 3] = b[j * 4 + 3];
				}
				b = null;

//setup cell base index array

				imageBase[i] = baseCell;
				// imageBase holds how many cells precede this image, e.g. images with 3 and 5
				// cells get bases 0 and 3 and baseCell ends at 8; it is a byte, so the running
				// total wraps past 127.
				baseCell+= numCells;
			}

//dump cell data so all images are in one array

			this.cellData = new byte[4 * baseCell];

			int pos = 0;

			for (int i = 0; i < imageCount; i++)
			{
				// Images are appended in stream order, which keeps each image's cells at the
				// offset imageBase predicts.
				System.arraycopy(cellData[i], 0, this.cellData, pos, cellData[i].length);
				pos += cellData[i].length;
			}
			cellData = null;

		} catch (IOException e) {
			e.printStackTrace();
			// Rethrown so the calling loader skips reading groups; that loader then prints the
			// exception again.
			throw e;
		}
	}

//*******************************************************************

	public void loadDefinitions(InputStream is)
	{
		// is and dis wrap the same stream and are read interleaved; DataInputStream adds no
		// buffering, so both advance one shared position.
		DataInputStream dis = new DataInputStream(is);

		try {
			loadImages(is);

// read groups count

			groupCount = (byte)is.read();
			// Each group is two offsetX bytes, two offsetY bytes, a part count, then per part five
			// bytes, a clip count with four bytes per clip, a point count with four bytes per
			// point, and a frame count with five bytes per frame.
			offsetX = new byte[groupCount * 2];
			offsetY = new byte[groupCount * 2];
			byte[][] partData = new byte[groupCount][];
			byte[][][] clipData = new byte[groupCount][][];
			byte[][][] pointData = new byte[groupCount][][];

			byte[][][] frameData = new byte[groupCount][][];

//read parts, clips, points and frames
        
            for (int i = 0; i < groupCount; i++)
			{
//read offsets

				offsetX[i * 2 + 0] = (byte) is.read();
				offsetX[i * 2 + 1] = (byte) is.read();

				offsetY[i * 2 + 0] = (byte) is.read();
				offsetY[i * 2 + 1] = (byte) is.read();
		
				int numParts;
				
				numParts = is.read();
				partData[i] = new byte[numParts * 5];

				frameData[i] = new byte[numParts][];
				pointData[i] = new byte[numParts][];
				clipData[i] = new byte[numParts][];

				for (int j = 0; j < numParts; j++)
				{
					byte b[] = new byte[5];
					
					dis.readFully(b, 0, b.length);
					partData[i][j * 5 + 0] = b[0];
					partData[i][j * 5 + 1] = b[1];
					partData[i][j * 5 + 2] = b[2];
					partData[i][j * 5 + 3] = b[3];
					partData[i][j * 5 + 4] = b[4];
					b = null;

					int numClips;

					numClips = is.read();
					// A zero count leaves the slot null, which buildTables counts as a part with
					// no clips; points below follow the same rule.
					if (numClips > 0)
					{
						clipData[i][j] = new byte[numClips * 4];
						for (int k = 0; k < numClips; k++)
						{
							clipData[i][j][k * 4 + 0] = (byte) is.read();
							clipData[i][j][k * 4 + 1] = (byte) is.read();
							clipData[i][j][k * 4 + 2] = (byte) is.read();
							clipData[i][j][k * 4 + 3] = (byte) is.read();
						}
					}

					int numPoints;
					
					numPoints = is.read();
					if (numPoints > 0)
					{
						pointData[i][j] = new byte[numPoints * 4];
						for (int k = 0; k < numPoints; k++)
						{
							pointData[i][j][k * 4 + 0] = (byte) is.read();
							pointData[i][j][k * 4 + 1] = (byte) is.read();
							pointData[i][j][k * 4 + 2] = (byte) is.read();
							pointData[i][j][k * 4 + 3] = (byte) is.read();
						}
					}

					int numFrames;

					numFrames = is.read();
					// Unlike clips and points, frames always get an array, possibly empty; frame
					// bytes are kept as read, with no imageIndexById translation.
					frameData[i][j] = new byte[numFrames * 5];

					for (int k = 0; k < numFrames; k++)
					{
						frameData[i][j][k * 5 + 0] = (byte) is.read();
						frameData[i][j][k * 5 + 1] = (byte) is.read();
						frameData[i][j][k * 5 + 2] = (byte) is.read();
						frameData[i][j][k * 5 + 3] = (byte) is.read();
						frameData[i][j][k * 5 + 4] = (byte) is.read();
					}
				}
			}
			// The nested arrays are handed to buildTables, which fills the public flat tables.
			buildTables(partData, frameData, clipData, pointData);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

//*******************************************************************

	public void buildTables(byte[][] partData, byte[][][] frameData, byte[][][] clipData, byte[][][] pointData)
	{
//create table of part offsets

		int partCount;

		partCount = 0;
		// partStart[g] is the number of parts in earlier groups, e.g. groups with 2, 0 and 3 parts
		// give 0, 2, 2.
		partStart = new short[groupCount];

		for (int i = 0; i < groupCount; i++)
		{
			partStart[i] = (short)partCount;
			partCount += partData[i].length / 5;
		}

//create is empty table

		groupDuration = new byte[groupCount];
		groupPartCount = new byte[groupCount];
		groupIsEmpty = new boolean[groupCount];

		for (int i = 0; i < groupCount; i++)
		{
			byte duration = 0;

			// Part byte 4 is summed as the group duration, but one zero byte forces the whole
			// group to 0, e.g. 3 and 4 give 7 while 3 and 0 give 0. A group with no parts also
			// ends at 0, and every zero-duration group is flagged empty.
			for (int j = 0; j < partData[i].length; j += 5)
			{
//if one of the parts has duration = 0, set group duration to zero

				if (partData[i][j + 4] == 0)
				{
					duration = 0;
					break;
				}
				duration += partData[i][j + 4];
			}
			groupPartCount[i] = (byte)(partData[i].length / 5);
			groupDuration[i] = duration;
			if (duration == 0)
				groupIsEmpty[i] = true;
		}

//create table of all parts

		this.partData = new byte[partCount * 5];

		int pos = 0;
		
// Concatenating in group order matches the partStart offsets computed above.
for (int i = 0; i < groupCount; i++)
{
	System.arraycopy(partData[i], 0, this.partData, pos, partData[i].length);
	pos += partData[i].length;
}
partData = null;

//create table of frame offsets

		short frameCount;
		frameOffsets = new short[groupCount][];
		this.frameData = new byte[groupCount][];

		// Offsets restart at 0 for each group: parts with 2 and 3 frames give frameOffsets {0, 2}
		// and a 25-byte frame array for that group.
		for (int i = 0; i < frameData.length; i++)
		{
			frameCount = 0;
			frameOffsets[i] = new short[frameData[i].length];
			for (int j = 0 ; j < frameData[i].length; j++)
			{
				frameOffsets[i][j] = (short)frameCount;
				frameCount+= frameData[i][j].length / 5;
			}
			this.frameData[i] = new byte[frameCount * 5];
		}

// Second pass copies each part's frames into its group's array at the positions counted above.
for (int i = 0; i < frameData.length; i++)
{
	int pos1 = 0;

	for (int j = 0 ; j < frameData[i].length; j++)
	{
		System.arraycopy(frameData[i][j], 0, this.frameData[i], pos1, frameData[i][j].length);
		pos1 += frameData[i][j].length;
	}
}
frameData = null;

//create table of clip offsets

		short offs;
   
		offs = 0;
		// clipStart is indexed by global part position, walking groups then parts in the same
		// order as partData, so clipStart[partStart[g] + p] locates part p of group g. Values are
		// clip counts: parts with 2, none and 1 clips give 0, 2, 2.
		clipStart = new short[partCount];

		pos = 0;

		for (int i = 0; i < clipData.length; i++)
			for (int j = 0; j < clipData[i].length; j++, pos++)
			{
				clipStart[pos] = (short)offs;

				if (clipData[i][j] == null)
					offs += 0;
				else
					offs += clipData[i][j].length / 4;
			}
   
//create table of all clip data

		this.clipData = new byte[offs * 4];

        // Non-null clip arrays are appended in the same order, so a part's clip bytes start at
        // clipStart times 4.
        pos = 0;

		for (int i = 0; i < clipData.length; i++)
			for (int j = 0; j < clipData[i].length; j++)
				if (null != clipData[i][j])
				{
					System.arraycopy(clipData[i][j], 0, this.clipData, pos, clipData[i][j].length);
					pos += clipData[i][j].length;
				}
		clipData = null;

//create table of point offsets

		offs = 0;
   
		// Points get the same start table and concatenation as clips, four bytes each.
		pointStart = new short[partCount];
		pos = 0;
		for (int i = 0; i < pointData.length; i++)
			for (int j = 0; j < pointData[i].length; j++, pos++)
			{
				pointStart[pos] = (short)offs;

				if (pointData[i][j] == null)
					offs += 0;
				else
					offs += pointData[i][j].length / 4;
			}

//create table of point data
		this.pointData = new byte[offs * 4];

        pos = 0;

		for (int i = 0; i < pointData.length; i++)
			for (int j = 0; j < pointData[i].length; j++)
				if (null != pointData[i][j])
				{
					System.arraycopy(pointData[i][j], 0, this.pointData, pos, pointData[i][j].length);
					pos+= pointData[i][j].length;
				}
		pointData = null;

	}

//*******************************************************************

	public void loadMirrored(InputStream is)
	{
		int i;
		DataInputStream dis = new DataInputStream(is);

		try {
			loadImages(is);

// read groups count

			i = is.read();
			// The stream stores only the source groups; doubling leaves room for a mirror after
			// each one. groupCount is a byte, so more than 63 source groups wrap.
			groupCount = (byte)(i * 2);

			offsetX = new byte[groupCount * 2];
			offsetY = new byte[groupCount * 2];

			byte[][] partData = new byte[groupCount][];
			byte[][][] frameData = new byte[groupCount][][];
			byte[][][] clipData = new byte[groupCount][][];
			byte[][][] pointData = new byte[groupCount][][];

//read groups
        
            for (i = 0; i < groupCount / 2; i++)
			{
//even index holds the original group, the next index its mirror
				int j = i * 2;

				// Source group j = 2i reads its offsets; group j + 1 gets the first byte negated
				// and the second copied, e.g. offsetX {5, 9} becomes {-5, 9}.
				offsetX[j * 2 + 0] = (byte) is.read();
				offsetX[j * 2 + 1] = (byte) is.read();

				offsetY[j * 2 + 0] = (byte) is.read();
				offsetY[j * 2 + 1] = (byte) is.read();

//create mirrored offsets
				offsetX[(j + 1) * 2 + 0] = (byte) (-offsetX[j * 2 + 0]) ;
				offsetX[(j + 1) * 2 + 1] = offsetX[j * 2 + 1];
				offsetY[(j + 1) * 2 + 0] = (byte) (-offsetY[j * 2 + 0]) ;
				offsetY[(j + 1) * 2 + 1] = offsetY[j * 2 + 1];

				int numParts;
				
				numParts = is.read();
				partData[j] = new byte[numParts * 5];
				frameData[j] = new byte[numParts][];
				clipData[j] = new byte[numParts][];                
				pointData[j] = new byte[numParts][];                
	
				// The mirror gets arrays of the same sizes, so both groups hold numParts parts and
				// buildTables counts them alike.
				partData[j + 1] = new byte[numParts * 5];                
				frameData[j + 1] = new byte[numParts][];
				clipData[j + 1] = new byte[numParts][];                
				pointData[j + 1] = new byte[numParts][];                

//read parts
				
				for (int k = 0; k < numParts; k++)
				{
					byte b[] = new byte[5];
					
					dis.readFully(b, 0, b.length);

					// Bytes 1 to 4 are copied to the mirror part; byte 0 is then mirrored as 1 -
					// byte 2 - byte 0, using the copied byte 2, e.g. byte 0 of 3 and byte 2 of 10
					// give -12.
					partData[j][k * 5 + 0] = b[0];
					partData[j][k * 5 + 1] = b[1];
					partData[j + 1][k * 5 + 1] = partData[j][k * 5 + 1];
					partData[j][k * 5 + 2] = b[2];
					partData[j + 1][k * 5 + 2] = partData[j][k * 5 + 2];
					partData[j][k * 5 + 3] = b[3];
					partData[j + 1][k * 5 + 3] = partData[j][k * 5 + 3];
					partData[j][k * 5 + 4] = b[4];
					partData[j + 1][k * 5 + 4] = partData[j][k * 5 + 4];
					b = null;                    

//create mirrored X coordinates
					partData[j + 1][k * 5 + 0] = (byte) (1 - partData[j + 1][k * 5 + 2] - partData[j][k * 5 + 0]);
//read clips

					int numClips;

					numClips = is.read();
					if (numClips > 0)
					{
						clipData[j][k] = new byte[numClips * 4];
						clipData[j + 1][k] = new byte[numClips * 4];
						
						// The mirror clip x is computed after the record is read, as -(x + byte
						// 2): x of 2 with byte 2 of 5 becomes -7; bytes 1 to 3 are copied
						// unchanged.
						for (int l = 0; l < numClips; l++)
						{
//read x and y coords as copy
							clipData[j][k][l * 4 + 0] = (byte) is.read();
							clipData[j][k][l * 4 + 1] = (byte) is.read();
							clipData[j + 1][k][l * 4 + 1] = clipData[j][k][l * 4 + 1];

							clipData[j][k][l * 4 + 2] = (byte) is.read();
							clipData[j + 1][k][l * 4 + 2] = clipData[j][k][l * 4 + 2];
							clipData[j][k][l * 4 + 3] = (byte) is.read();
							clipData[j + 1][k][l * 4 + 3] = clipData[j][k][l * 4 + 3];

//calculate mirrored X offset
							clipData[j + 1][k][l * 4 + 0] = (byte)(-(clipData[j][k][l * 4 + 0] + clipData[j][k][l * 4 + 2]));
						}
					}

//read points

					int numPoints;
					
					numPoints = is.read();
					if (numPoints > 0)
					{
						pointData[j][k] = new byte[numPoints * 4];
						pointData[j + 1][k] = new byte[numPoints * 4];
						// Points use the same mirroring rule as clips.
						for (int l = 0; l < numPoints; l++)
						{
//read x and y coords as copy
							pointData[j][k][l * 4 + 0] = (byte) is.read();
							pointData[j][k][l * 4 + 1] = (byte) is.read();
							pointData[j + 1][k][l * 4 + 1] = pointData[j][k][l * 4 + 1];

							pointData[j][k][l * 4 + 2] = (byte) is.read();
							pointData[j + 1][k][l * 4 + 2] = pointData[j][k][l * 4 + 2];
							pointData[j][k][l * 4 + 3] = (byte) is.read();
							pointData[j + 1][k][l * 4 + 3] = pointData[j][k][l * 4 + 3];

//calculate mirrored X offset

							pointData[j + 1][k][l * 4 + 0] = (byte)(-(pointData[j][k][l * 4 + 0] + pointData[j][k][l * 4 + 2]));
						}
					}

//read frames

					int numFrames;

					numFrames = is.read();
					frameData[j][k] = new byte[numFrames * 5];
					frameData[j + 1][k] = new byte[numFrames * 5];

					byte[] aux;
                    
					// Frames are read in one block; unlike loadDefinitions, byte 0 is translated
					// from image id to image index so it can index imageBase below.
					aux = new byte[numFrames * 5];
					dis.readFully(aux, 0, aux.length);
					for (int l = 0; l < numFrames; l++)
					{
						frameData[j][k][l * 5 + 0] = (byte)imageIndexById[aux[l * 5]];
						frameData[j + 1][k][l * 5 + 0] = frameData[j][k][l * 5 + 0];

						frameData[j][k][l * 5 + 1] = aux[l * 5 + 1];
						frameData[j + 1][k][l * 5 + 1] = frameData[j][k][l * 5 + 1];
      
						frameData[j][k][l * 5 + 2] = aux[l * 5 + 2];
      					frameData[j][k][l * 5 + 3] = aux[l * 5 + 3];
      					frameData[j + 1][k][l * 5 + 3] = frameData[j][k][l * 5 + 3];
                        
						frameData[j][k][l * 5 + 4] = aux[l * 5 + 4];
						// Byte 4 is a code from 0 to 7 swapped in pairs for the mirror: 0 with 4,
						// 1 with 7, 2 with 6, 3 with 5. Mirror byte 2 becomes -(x - 1 + d), where
						// d is the cell's byte 2 for even codes and byte 3 for odd codes, so x of
						// 4 with d of 16 gives -19. Other codes leave both mirror bytes at 0. This
						// relies on loadImages having filled cellData and imageBase first.
						switch (frameData[j][k][l * 5 + 4]) {
						case 0:
							frameData[j + 1][k][l * 5 + 4] = 4;
							frameData[j + 1][k][l * 5 + 2] = (byte)(-(frameData[j][k][l * 5 + 2] - 1 + cellData[(imageBase[frameData[j + 1][k][l * 5 + 0]] + frameData[j + 1][k][l * 5 + 1]) * 4 + 2]));
							break;
						case 1:
							frameData[j + 1][k][l * 5 + 4] = 7;
							frameData[j + 1][k][l * 5 + 2] = (byte)(-(frameData[j][k][l * 5 + 2] - 1 + cellData[(imageBase[frameData[j + 1][k][l * 5 + 0]] + frameData[j + 1][k][l * 5 + 1]) * 4 + 3]));
							break;
						case 2:
							frameData[j + 1][k][l * 5 + 4] = 6;
							frameData[j + 1][k][l * 5 + 2] = (byte)(-(frameData[j][k][l * 5 + 2] - 1 + cellData[(imageBase[frameData[j + 1][k][l * 5 + 0]] + frameData[j + 1][k][l * 5 + 1]) * 4 + 2]));
							break;
						case 3:
							frameData[j + 1][k][l * 5 + 4] = 5;
							frameData[j + 1][k][l * 5 + 2] = (byte)(-(frameData[j][k][l * 5 + 2] - 1 + cellData[(imageBase[frameData[j + 1][k][l * 5 + 0]] + frameData[j + 1][k][l * 5 + 1]) * 4 + 3]));
							break;
						case 4:
							frameData[j + 1][k][l * 5 + 4] = 0;
							frameData[j + 1][k][l * 5 + 2] = (byte)(-(frameData[j][k][l * 5 + 2] - 1 + cellData[(imageBase[frameData[j + 1][k][l * 5 + 0]] + frameData[j + 1][k][l * 5 + 1]) * 4 + 2]));
							break;
						case 5:
							frameData[j + 1][k][l * 5 + 4] = 3;
							frameData[j + 1][k][l * 5 + 2] = (byte)(-(frameData[j][k][l * 5 + 2] - 1 + cellData[(imageBase[frameData[j + 1][k][l * 5 + 0]] + frameData[j + 1][k][l * 5 + 1]) * 4 + 3]));
							break;
						case 6:
							frameData[j + 1][k][l * 5 + 4] = 2;
							frameData[j + 1][k][l * 5 + 2] = (byte)(-(frameData[j][k][l * 5 + 2] - 1 + cellData[(imageBase[frameData[j + 1][k][l * 5 + 0]] + frameData[j + 1][k][l * 5 + 1]) * 4 + 2]));
							break;
						case 7:
							frameData[j + 1][k][l * 5 + 4] = 1;
							frameData[j + 1][k][l * 5 + 2] = (byte)(-(frameData[j][k][l * 5 + 2] - 1 + cellData[(imageBase[frameData[j + 1][k][l * 5 + 0]] + frameData[j + 1][k][l * 5 + 1]) * 4 + 3]));
							break;
						}
					}
				}
			}
			// Source and mirror groups are interleaved, so buildTables sees twice the stored group
			// count in that order.
			buildTables(partData, frameData, clipData, pointData);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

//*******************************************************************

}
