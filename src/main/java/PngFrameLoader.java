import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class PngFrameLoader
{
	public Image[][] frames = null;
	private int currentIndex = -1;
	public short[][] transforms;
	
	public PngFrameLoader()
	{
	}
	public int getCurrentIndex(){return currentIndex;}
	public void setCurrentIndex(int index){currentIndex = index;}
	public PngFrameLoader(MIDlet midlet, String file, boolean[] frameListIn, boolean[] imageListIn, boolean doubleSize, boolean pngReuseDup)
	{
		reuseDuplicates = false;
		loadFrames(midlet, file, frameListIn, imageListIn, doubleSize);
	}
	public PngFrameLoader(MIDlet midlet, String file, int frameNum, boolean[] imageListIn, boolean doubleSize, boolean pngReuseDup)
	{
		reuseDuplicates = pngReuseDup;
		// Only frame frameNum is selected. When frameNum is not below the resource's frame count,
		// no frame is loaded.
		boolean[] frameListIn = new boolean[frameNum+1];
		frameListIn[frameNum] = true;
		loadFrames(midlet, file, frameListIn, imageListIn, doubleSize);
		currentIndex = frameNum;		
	}
	
	private boolean reuseDuplicates = true;
	private static int[] crcTable;
	static
	{
		// Lookup table for the reflected CRC-32 polynomial 0xEDB88320, one entry for each byte
		// value.
		crcTable = new int[256];
		int t;
		for (int n = 0; n < 256; ++n)
		{
			t = n;
			for (int k = 8; --k >= 0;)
			{
				if ((t  & 1) != 0)
				{
					t = 0xedb88320 ^ (t >>> 1);
				}
				else
				{
					t >>>= 1;
				}
			}
			crcTable[n] = t;
		}
	}
	private static int outPos, chunkStart, pngLength;
	private static byte[] outBuffer;
	private static final byte[] pngHeader = {
			(byte)0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A,
			0x0, 0x0, 0x0, 0x0D, 0x49, 0x48, 0x44, 0x52,
			0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0,
			0x8, 0x3, 0x0, 0x0, 0x0 };
	private static final byte[] pngTrailer = {
			0x0, 0x0, 0x0, 0x0, 0x49, 0x45, 0x4E, 0x44,
			(byte)0xAE, 0x42, 0x60, (byte)0x82 };
	private static byte[] emptyBlockHeader = { 0x0, 0x0, 0x0, 0x0, 0x0 };
	private static byte[] finalBlockHeader = { 0x1, 0x0, 0x0, 0x0, 0x0 };
	private static int fullBlockCount = 0;
	private static int blockCount = 0;
	private static int[] flagTransforms =
			{ 0, 5, 3, 6, 2, 4, 1, 7 };
				
	/**
	 * Parses the resource and fills frames and transforms for the selected frames. On any exception
	 * frames becomes null, and both streams are always closed.
	 */
	private
	void loadFrames(MIDlet midlet, String file, boolean[] frameListIn, boolean[] imageListIn, boolean doubleSize)
	{
		InputStream is = null;
		DataInputStream dis = null;
		try
		{
			is = midlet.getClass().getResourceAsStream(file);
			dis = new DataInputStream(is);
			// Of the seven header bytes only the format version (fourth byte) is used
			dis.readByte();
			dis.readByte();
			dis.readByte();
			int version = dis.readByte();
			dis.readByte();
			dis.readByte();
			dis.readByte();
			int frameCount = dis.readUnsignedByte();
			// The frame count read here sizes frameList. Entries of frameListIn beyond that count
			// are ignored, and currentIndex ends at the last selected frame.
			boolean[] frameList = new boolean[frameCount];
			if(frameListIn == null)
			{
				for(int i = 0; i < frameList.length; i++)
				{
					frameList[i] = true;
				}
				currentIndex = frameList.length-1;
			}
			else
			{
				for(int i = 0; i < frameListIn.length; i++)
				{
					if(i < frameList.length)
					{
						frameList[i] = frameListIn[i];
					}
					// Entries of frameListIn past the frame count select nothing.
					if(i < frameList.length && frameList[i])
					{
						currentIndex = i;
					}
				}
			}
			int paletteSlots = dis.readUnsignedByte();
			short[][] framePalettes = new short[frameList.length][];
			int maxID = 0;
			for(int i = 0; i < frameList.length; i++)
			{
				if(frameList[i])
				{
					framePalettes[i] = new short[paletteSlots];
					for(int j = 0; j < paletteSlots; j++)
					{
						// Each selected frame lists paletteSlots palette ids, one byte each.
						// maxID+1 sizes the palette arrays.
						framePalettes[i][j] = (short)dis.readUnsignedByte();
						if(framePalettes[i][j] > maxID)
						{
							maxID = framePalettes[i][j];
						}
					}
				}
				else
				{
					dis.skipBytes(paletteSlots);
				}
			}
			maxID+=1;
			dis.readByte();
			dis.readByte();
			dis.readByte();
			byte[][] color = new byte[maxID][];
			byte[][] alpha = new byte[maxID][];
			int paletteCount = dis.readUnsignedByte();
			for(int i = 0; i < paletteCount; i++)
			{
				boolean paletteUsed = false;
				for(int j = 0; j < frameList.length; j++)
				{
					if(frameList[j])
					{
						for(int k = 0; k < paletteSlots; k++)
						{
							if(framePalettes[j][k] == (short)i)
							{
								// A palette is stored only for ids used by a selected frame. Its
								// colour count is stored minus one, at 3 bytes per colour.
								color[i] = new byte[(dis.readUnsignedByte()+1)*3];
								dis.readFully(color[i]);
								alpha[i] = new byte[dis.readUnsignedByte()+1];
								dis.readFully(alpha[i]);
								paletteUsed = true;
								break;
							}
						}
					}
					if(paletteUsed){ break; }
				}
				// Unused palettes are skipped by reading their length bytes, which keeps the
				// stream aligned.
				if(!paletteUsed)
				{
					dis.skipBytes((dis.readUnsignedByte()+1)*3);
					dis.skipBytes(dis.readUnsignedByte()+1);
				}
			}
			dis.readByte();
			dis.readByte();
			dis.readByte();
			short imageCount = (short)dis.readUnsignedByte();
			frames = new Image[frameList.length][imageCount];
			transforms = new short[frameList.length][imageCount];
			byte[] imageFlags = new byte[imageCount];
			short[] paletteSlot = new short[imageCount];
			short[] bitmapIndex = new short[imageCount];
			byte[] maskBits = new byte[imageCount];
			
			for(int i = 0; i <imageCount; i++)
			{
				imageFlags[i] = dis.readByte();
				paletteSlot[i] = (short)dis.readUnsignedByte();
				bitmapIndex[i] = (short)dis.readUnsignedByte();
				maskBits[i] = dis.readByte();
			}
			// An unselected entry of type 0 is switched on when a selected entry shares its bitmap
			// (bitmapIndex). This modifies the caller's imageListIn array.
			if(imageListIn != null)
			{
				for(int i = 0; i < bitmapIndex.length; i++)
				{
					if(!imageListIn[i] && imageFlags[i] == 0)
					{
						for(int j = 0; j < bitmapIndex.length; j++)
						{
							if(imageListIn[j] && bitmapIndex[j] == bitmapIndex[i])
							{
								imageListIn[i] = true;
								break;
							}
						}
					}
				}
			}
			dis.readByte();
			dis.readByte();
			dis.readByte();
			int bitmapCount = dis.readUnsignedByte();
			// Create arrays
			short[] width = new short[bitmapCount]; // Width of each bitmap
			short[] height = new short[bitmapCount]; // Height of each bitmap
			byte[] bitmapFlags = new byte[bitmapCount]; // 0 = palette indices, 1 = RGB, else RGBA
			for(int i = 0; i < bitmapCount; i++)
			{
				width[i] = (short)dis.readUnsignedShort();
				height[i] = (short)dis.readUnsignedShort();
				bitmapFlags[i] = dis.readByte();
			}
			for(int i = 0; i < bitmapCount; i++)
			{
				int bytesPerPixel = 1;
				if( bitmapFlags[i] == 0 ) bytesPerPixel = 1;
				else if( bitmapFlags[i] == 1 ) bytesPerPixel = 3;
				else bytesPerPixel = 4;
				// Bitmap data is read only once for all entries sharing it. If no entry wanted it,
				// rawsize bytes are skipped.
				int rawsize = width[i] * height[i] * bytesPerPixel;
				boolean bitmapRead = false;
				byte[] raw = null;
				int[] pixels = null;
				int firstEntry = 0;
				for(int j = 0; j < imageCount; j++)
				{
					if(imageListIn != null && !imageListIn[j])
					{
						continue;
					}
					if(bitmapIndex[j] != (short)i )
					{
						continue;
					}
					if(!bitmapRead)
					{
						firstEntry = j;
						// first item read image.
						switch (bytesPerPixel)
						{
						case 1:
							raw = new byte[rawsize];
							dis.readFully(raw);
							break;
							
						case 3:
							// RGB
							pixels = new int[width[i] * height[i]];
							raw = new byte[rawsize];
							dis.readFully( raw );
							int p = 0;
							for(int k=0;k<pixels.length;k++)
							{
								pixels[k] = -0x1000000; // is equal 0xff000000
								pixels[k] |= ( ((raw[p])&0xff)<<16) & 0xff0000;
								p++;
								pixels[k] |= ( ((raw[p])&0xff)<<8) & 0xff00;
								p++;
								pixels[k] |= ( ((byte)(0xff)&raw[p]) & 0xff);
								p++;
							}
							raw = null;
							break;
							
						case 4:
							// RGBA
							pixels = new int[width[i] * height[i]];
							for (int k = 0 ; k < pixels.length ; k++)
							{
								pixels[k] = dis.readInt();
							}
							break;
						}
						bitmapRead = true;
					}
					//start_creating_image.
					switch (bytesPerPixel) 
					{
					case 1:
						for(int k = 0; k < frameList.length; k++)
						{
							if(!frameList[k])
							{
								continue;
							}
							// When reuse is on, a nonzero flagTransforms value makes the entry share
							// the Image built for the first entry (firstEntry) of this bitmap.
							if(reuseDuplicates)
							{
								transforms[k][j] = (short)flagTransforms[imageFlags[j]];
								if(transforms[k][j]!=0)
								{
									frames[k][j] = frames[k][firstEntry];
									continue;
								}
							}
							boolean mask = false;
							// For version 2 and later, maskBits holds one transparency bit per frame.
							// Frames from index 8 on, where the shifted bit falls outside the
							// byte, always get false.
							int bitFlag = 1<<k;
							short maskFlag = (short)bitFlag;
							if(version >= 2)
							{
								mask = ((maskBits[j]&0xff)&maskFlag)!=0;
							}
							else{ mask = true; }
							frames[k][j] = buildImage(width[i], height[i],	imageFlags[j], raw,	color[framePalettes[k][paletteSlot[j]]], alpha[framePalettes[k][paletteSlot[j]]], mask, doubleSize);
						}
						break;
						
					case 3:
						// RGB data is read but not converted
						break;
						
					case 4:
						// RGBA data is read but not converted
						break;    				
					}
				}
				if(!bitmapRead)
				{
					dis.skipBytes(rawsize);
				}
			}
		}
		catch(Exception ex)
		{
			frames = null;
		}
		finally
		{
			if (is != null){ try{ is.close(); }catch(Exception ex){} }
			if (dis != null){ try{ dis.close(); }catch(Exception ex){} }
		}
		
    }
    // Builds an indexed-colour PNG whose image data is stored in uncompressed deflate blocks
    private
	static Image buildImage(int width, int height, byte flags, byte[] data, byte[] palette, byte[] alpha, boolean mask, boolean doubleSize)
	{
    	// Assembles a complete indexed-colour PNG in memory from palette indices and hands it to
    	// Image.createImage. It shares static buffers and counters with writeBlockHeader and
    	// writeInt, so two calls must never run at once.
    	int k;
    	boolean keepTrans = false;
    	int palLen = palette.length;
    	if (doubleSize)
    	{
    		width <<= 1;
    		height <<= 1;
    	}
        // Create uncompressed image-stream buffer
        int uncompW = 0;
        int uncompH = 0;
        int sliceRows = 1;
        fullBlockCount = 0;
        blockCount = 0;
        int imgLen;
        int lastBlockLen;
        if ((flags & 0x1) == 0)
        {
            // X is the fastest coordinate
            uncompW = width + 1;
            uncompH = height;
            imgLen = uncompW * uncompH;
            if (imgLen > 32768)
            {
                // The slice row count is rounded down to an even number so the doubled paths,
                // which emit two output rows per source row, always reach a block boundary between
                // row pairs. With uncompW 201 this gives 32768/402 = 81, and then (81>>1)<<1 = 80
                // rows, a slice of 16080 bytes.
                sliceRows = (32768 / (uncompW << 1)) << 1;
                int sliceSize = sliceRows * uncompW;
                // Calculate how many full uncompressed blocks we need
                // besides the final one, which takes the rest and is never empty
                fullBlockCount = (imgLen - 1) / sliceSize;
                lastBlockLen = imgLen - fullBlockCount * sliceSize;
                // Set blocksize - 2 bytes
                emptyBlockHeader[1] = (byte) sliceSize;
                emptyBlockHeader[2] = (byte) (sliceSize >>> 8);
                // A stored deflate block header carries LEN in little-endian order, followed by
                // NLEN, which is its one's complement.
                emptyBlockHeader[3] = (byte)~emptyBlockHeader[1];
                emptyBlockHeader[4] = (byte)~emptyBlockHeader[2];
            }
            else
            {
                lastBlockLen = imgLen;
            }
        }
        else
        {
            // Y is the fastest coordinate
            uncompW = width;
            uncompH = height + 1;
            imgLen = uncompW * uncompH;
            if (imgLen > 32768)
            {
                sliceRows = (32768 / (uncompH << 1)) << 1;
                int sliceSize = sliceRows * uncompH;
                // Calculate how many full uncompressed blocks we need
                // besides the final one, which takes the rest and is never empty
                fullBlockCount = (imgLen - 1) / sliceSize;
                lastBlockLen = imgLen - fullBlockCount * sliceSize;
                // Set blocksize - 2 bytes
                emptyBlockHeader[1] = (byte) sliceSize;
                emptyBlockHeader[2] = (byte) (sliceSize >>> 8);
                emptyBlockHeader[3] = (byte)~emptyBlockHeader[1];
                emptyBlockHeader[4] = (byte)~emptyBlockHeader[2];
            }
            else
            {
                lastBlockLen = imgLen;
            }
        }
        // Set final block - 2 bytes
        finalBlockHeader[1] = (byte) lastBlockLen;
        finalBlockHeader[2] = (byte) (lastBlockLen >>> 8);
        finalBlockHeader[3] = (byte)~finalBlockHeader[1];
        finalBlockHeader[4] = (byte)~finalBlockHeader[2];
        // Create output buffer
        pngLength =
            33 // PNG signature and IHDR chunk, incl. CRC
            + 12 // PLTE chunk (excl. palette data), incl. CRC
            + palLen // Palette data
            + 12 // IDAT chunk (excl. data), incl. CRC
            + 11 // zlib header, final block header and Adler-32
            + 12 // IEND chunk
            + imgLen + (fullBlockCount * 5); // Image data and further block headers
        if(alpha != null && alpha.length > 0)
        {
        	// The alpha bytes are compared as signed bytes, so an entry of 0xFF reads as -1 and
        	// never equals 255. A single alpha entry therefore always sets keepTrans.
        	if(alpha.length == 1) { keepTrans = alpha[0] != 255; }
        	else
        	{
        		keepTrans = mask;
        	}
        }
        else
        {
        	keepTrans = mask;
        }
        if (keepTrans)
        {
            // This branch dereferences alpha, so alpha must not be null whenever mask can be true.
            pngLength += 12 + alpha.length;
        }
        outBuffer = new byte[pngLength];
        for (k = 0; k < pngHeader.length; k++)
        {
        	outBuffer[k] = pngHeader[k];
        }
        // Set image size in IHDR
        outPos = 16;
        if ((flags & 0x1) == 0)
        {
        	writeInt(width);
        	writeInt(height);
        }
        else
        {
        	writeInt(height);
        	writeInt(width);
        }
        // Include color and alpha palette data
        outPos = 29;
        // The IHDR CRC covers the chunk type and the 13 data bytes, which is offset 12 for 17
        // bytes.
        writeInt(crc32(outBuffer, 12, 17));
        writeInt(palLen);
        chunkStart = outPos;
        writeInt(0x504c5445); // Include PLTE chunk type
        for (k = 0; k < palLen;)
        {
        	outBuffer[outPos++] = palette[k++];
        }
        writeInt(crc32(outBuffer, chunkStart, outPos - chunkStart));
        if (keepTrans)
        {
        	writeInt(alpha.length); // Additional length
        	chunkStart = outPos;
        	writeInt(0x74524e53); // Include tRNS chunk type
	        
        	for (k = 0; k < alpha.length;)
        	{
        		outBuffer[outPos++] = alpha[k++];
        	}
        	writeInt(crc32(outBuffer, chunkStart, outPos - chunkStart));
        }
        // 6 counts the zlib header and the Adler-32. Every block, the final one included, adds a
        // 5-byte header.
        writeInt(imgLen + 6 + ((fullBlockCount + 1) * 5)); // IDAT data length
        chunkStart = outPos;
        writeInt(0x49444154); //include IDAT chunk type
        outBuffer[outPos++] = 0x78; //compressed data signature
        outBuffer[outPos++] = (byte)0xDA ; // -38
        // Write the final block header if it is the only block
        if(fullBlockCount==0)
        {
	        outBuffer[outPos++] = finalBlockHeader[0];
	        outBuffer[outPos++] = finalBlockHeader[1];
	        outBuffer[outPos++] = finalBlockHeader[2];
	        outBuffer[outPos++] = finalBlockHeader[3];
	        outBuffer[outPos++] = finalBlockHeader[4];
        }
        else
        {
        	blockCount = 1;
        }
        // Adler-32 sums of the uncompressed data
        int adlerA = 1;
        int adlerB = 0;
        int adlerHigh;
        int sum;
        int j;
        if (doubleSize)
        {
        	// width and height were doubled above for doubleSize. Each source pixel is emitted
        	// twice in a row, and each row is then copied once, giving 2x scaling.
        	int halfHeight = height >> 1; // Width and height must be halved for a doubled image
        	int halfWidth = width >> 1;
        	switch (flags & 0x3) // Switch by orientation  
        	{
        	case 0x0:
        		// Top->Bottom (row by row)  
        		for (k = 0; k < halfHeight;)
        		{
        			// The doubled-row count k<<1 is compared with sliceRows, so block boundaries
        			// land on the same output-row multiples as in the slice calculation.
        			if (blockCount > 0 && ((k << 1) % sliceRows == 0))
        			{
        				writeBlockHeader();
        			}
        			// Bit 0x4 mirrors along the scan direction by starting at the far end of the
        			// source row and walking backwards.
        			imgLen = ((flags & 0x4) == 0) ? k * halfWidth : ((k + 1) * halfWidth) - 1;
        			// Each PNG scanline begins with filter type 0, and that byte also enters the
        			// Adler-32 sum with value 0.
        			outBuffer[outPos++] = 0;
        			adlerB += adlerA;
        			adlerA %= 65521;
        			adlerB %= 65521;
        			for (j = 0; j < halfWidth;)
        			{
        				outBuffer[outPos++] = data[imgLen];
        				adlerA += (data[imgLen] & 0xff);
        				adlerB += adlerA;
        				adlerA %= 65521;
        				adlerB %= 65521;
        				outBuffer[outPos++] = data[imgLen];  //Second "pixel" on the row
        				adlerA += (data[imgLen] & 0xff);
        				adlerB += adlerA;
        				adlerA %= 65521;
        				adlerB %= 65521;
        				j++;
        				if ((flags & 0x4) == 0)
        				{
        					imgLen++;
        				}
        				else
        				{
        					imgLen--;
        				}
        			}
        			outBuffer[outPos++] = 0;
        			adlerB += adlerA;
        			adlerA %= 65521;
        			adlerB %= 65521;
        			// The duplicated row is copied from the row just written. Its start lies width
        			// bytes back from the current position, skipping its filter byte.
        			imgLen = (outPos - width) - 1;
        			for (j = 0; j < width; j++)
        			{
        				outBuffer[outPos++] = outBuffer[imgLen];
        				adlerA += (outBuffer[imgLen++] & 0xff);
        				adlerB += adlerA;
        				adlerA %= 65521;
        				adlerB %= 65521;
        			}
                    k++;
        		}
        		break;
        	case 0x1:
        		// Left->Right (column by column)
        		for (k = halfWidth; k > 0;)
        		{
        			if (blockCount > 0 && (((halfWidth - k) << 1) % sliceRows == 0))
        			{
        				writeBlockHeader();
        			}
        			// The column paths index data as halfHeight rows of halfWidth. Bit 0x4 chooses
        			// whether a column is read from the top row or the bottom row.
        			imgLen = ((flags & 0x4) == 0) ? (halfHeight * halfWidth) - k : halfWidth - k;
        			outBuffer[outPos++] = 0;
        			adlerB += adlerA;
        			adlerA %= 65521;
        			adlerB %= 65521;
        			for (j = 0; j < halfHeight;)
        			{
        				outBuffer[outPos++] = data[imgLen];
        				adlerA += (data[imgLen] & 0xff);
        				adlerB += adlerA;
        				adlerA %= 65521;
        				adlerB %= 65521;
        				outBuffer[outPos++] = data[imgLen];  //Second "pixel" on the row
        				adlerA += (data[imgLen] & 0xff);
        				adlerB += adlerA;
        				adlerA %= 65521;
        				adlerB %= 65521;
        				j++;
        				if ((flags & 0x4) == 0)
        				{
        					imgLen -= halfWidth;
        				}
        				else
        				{
        					imgLen += halfWidth;
        				}
        			}
        			outBuffer[outPos++] = 0;
        			adlerB += adlerA;
        			adlerA %= 65521;
        			adlerB %= 65521;
        			// Here the output row length is height, because the image is transposed and
        			// IHDR was written with width and height swapped.
        			imgLen = (outPos - height) - 1;
        			for (j = 0; j < height; j++)
        			{
        				outBuffer[outPos++] = outBuffer[imgLen];
        				adlerA += (outBuffer[imgLen++] & 0xff);
        				adlerB += adlerA;
        				adlerA %= 65521;
        				adlerB %= 65521;
        			}
                    k--;
        		}
        		break;
        	case 0x2:
        		// Bottom->Top (row by row)
        		for (k = halfHeight; k > 0;)
        		{
        			if (blockCount > 0 && (((halfHeight - k) << 1) % sliceRows == 0))
        			{
        				writeBlockHeader();
        			}        			
        			imgLen = ((flags & 0x4) == 0) ? (k * halfWidth) - 1 : ((k - 1) * halfWidth);
        			outBuffer[outPos++] = 0;
        			adlerB += adlerA;
        			adlerA %= 65521;
        			adlerB %= 65521;
        			for (j = 0; j < halfWidth;)
        			{
        				outBuffer[outPos++] = data[imgLen];
        				adlerA += (data[imgLen] & 0xff);
        				adlerB += adlerA;
        				adlerA %= 65521;
        				adlerB %= 65521;
        				outBuffer[outPos++] = data[imgLen];  //Second "pixel" on the row
        				adlerA += (data[imgLen] & 0xff);
        				adlerB += adlerA;
        				adlerA %= 65521;
        				adlerB %= 65521;
        				j++;
        				if ((flags & 0x4) == 0)
        				{
        					imgLen--;
        				}
        				else
        				{
        					imgLen++;
        				}
        			}
        			outBuffer[outPos++] = 0;
        			adlerB += adlerA;
        			adlerA %= 65521;
        			adlerB %= 65521;
        			imgLen = (outPos - width) - 1;
        			for (j = 0; j < width; j++)
        			{
        				outBuffer[outPos++] = outBuffer[imgLen];
        				adlerA += (outBuffer[imgLen++] & 0xff);
        				adlerB += adlerA;
        				adlerA %= 65521;
        				adlerB %= 65521;
        			}
                    k--;
        		}
        		break;
        	case 0x3:
        		// Right->Left (column by column)
        		for (k = halfWidth; k > 0;)
        		{
        			if (blockCount > 0 && (((halfWidth - k) << 1) % sliceRows == 0))
        			{
        				writeBlockHeader();
        			}
        			imgLen = ((flags & 0x4) == 0)
        			? k - 1
        					: (k + (halfWidth * (halfHeight - 1))) - 1;
        			outBuffer[outPos++] = 0;
        			adlerB += adlerA;
        			adlerA %= 65521;
        			adlerB %= 65521;
        			for (j = 0; j < halfHeight;)
        			{
        				outBuffer[outPos++] = data[imgLen];
        				adlerA += (data[imgLen] & 0xff);
        				adlerB += adlerA;
        				adlerA %= 65521;
        				adlerB %= 65521;
        				outBuffer[outPos++] = data[imgLen];  //Second "pixel" on the row
        				adlerA += (data[imgLen] & 0xff);
        				adlerB += adlerA;
        				adlerA %= 65521;
        				adlerB %= 65521;
        				j++;
        				if ((flags & 0x4) == 0)
        				{
        					imgLen += halfWidth;
        				}
        				else
        				{
        					imgLen -= halfWidth;
        				}
        			}
        			outBuffer[outPos++] = 0;
        			adlerB += adlerA;
        			adlerA %= 65521;
        			adlerB %= 65521;
        			imgLen = (outPos - height) - 1;
        			for (j = 0; j < height; j++)
        			{
        				outBuffer[outPos++] = outBuffer[imgLen];
        				adlerA += (outBuffer[imgLen++] & 0xff);
        				adlerB += adlerA;
        				adlerA %= 65521;
        				adlerB %= 65521;
        			}
                    k--;
        		}
        		break;
        	}
        }
        else
        {
        	// Not doubled
        	switch (flags & 0x3) // Switch by orientation
        	{
        	case 0x0:
        		// Top->Bottom (row by row)
        		for (k = 0; k < height;)
        		{
        			if (blockCount > 0 && (k % sliceRows == 0))
        			{
        				writeBlockHeader();
        			}
        			imgLen = ((flags & 0x4) == 0) ? k * width : ((k + 1) * width) - 1;
        			outBuffer[outPos++] = 0;
        			// Adding the filter byte 0 leaves adlerA unchanged, so only adlerB grows, by adlerA.
        			sum = adlerA + adlerB;
        			adlerA %= 65521;
        			adlerB = sum % 65521;
        			for (j = 0; j < width; j++)
        			{
        				outBuffer[outPos++] = data[imgLen];
        				sum = adlerA + (data[imgLen] & 0xff);
        				adlerB += sum;
        				adlerA = sum % 65521;
        				adlerB %= 65521;
        				if ((flags & 0x4) == 0)
        				{
        					imgLen++;
        				}
        				else
        				{
        					imgLen--;
        				}
        			}
                    k++;
        		}
        		break;
        	case 0x1:
        		// Left->Right (column by column)
        		for (k = width; k > 0;)
        		{
        			if (blockCount > 0 && ((width - k) % sliceRows == 0))
        			{
        				writeBlockHeader();
        			}
        			// Without bit 0x4, a column starts in the last source row and walks upward by
        			// width each step.
        			imgLen = ((flags & 0x4) == 0) ? (height * width) - k : width - k;
        			outBuffer[outPos++] = 0;
        			sum = adlerA + adlerB;
        			adlerA %= 65521;
        			adlerB = sum % 65521;
        			for (j = 0; j < height; j++)
        			{
        				outBuffer[outPos++] = data[imgLen];
        				sum = adlerA + (data[imgLen] & 0xff);
        				adlerB += sum;
        				adlerA = sum % 65521;
        				adlerB %= 65521;
        				if ((flags & 0x4) == 0)
        				{
        					imgLen -= width;
        				}
        				else
        				{
        					imgLen += width;
        				}
        			}
                    k--;
        		}
        		break;
        	case 0x2:
        		// Bottom->Top (row by row)
        		for (k = height; k > 0;)
        		{
        			if (blockCount > 0 && ((height - k) % sliceRows == 0))
        			{
        				writeBlockHeader();
        			}        			
        			imgLen = ((flags & 0x4) == 0) ? (k * width) - 1 : ((k - 1) * width);
        			outBuffer[outPos++] = 0;
        			sum = adlerA + adlerB;
        			adlerA %= 65521;
        			adlerB = sum % 65521;
        			for (j = 0; j < width; j++)
        			{
        				outBuffer[outPos++] = data[imgLen];
        				sum = adlerA + (data[imgLen] & 0xff);
        				adlerB += sum;
        				adlerA = sum % 65521;
        				adlerB %= 65521;
        				if ((flags & 0x4) == 0)
        				{
        					imgLen--;
        				}
        				else
        				{
        					imgLen++;
        				}
        			}
                    k--;
        		}
        		break;
        	case 0x3:
        		// Right->Left (column by column)
        		for (k = width; k > 0;)
        		{
        			if (blockCount > 0 && ((width - k) % sliceRows == 0))
        			{
        				writeBlockHeader();
        			}
        			imgLen = ((flags & 0x4) == 0)
        					? k - 1
        							: (k + (width * (height - 1))) -1;
        			outBuffer[outPos++] = 0;
        			sum = adlerA + adlerB;
        			adlerA %= 65521;
        			adlerB = sum % 65521;
        			for (j = 0; j < height; j++)
        			{
        				outBuffer[outPos++] = data[imgLen];
        				sum = adlerA + (data[imgLen] & 0xff);
        				adlerB += sum;
        				adlerA = sum % 65521;
        				adlerB %= 65521;
        				if ((flags & 0x4) == 0)
        				{
        					imgLen += width;
        				}
        				else
        				{
        					imgLen -= width;
        				}
        			}
                    k--;
        		}
        		break;
        	}
        }
        // The Adler-32 value is adlerB in the high 16 bits and adlerA in the low 16 bits, written
        // big-endian at the end of the zlib stream.
        adlerHigh = adlerB;
        adlerHigh <<= 16;
        writeInt(adlerHigh | adlerA);
        // write CRC for IDAT
        writeInt(crc32(outBuffer, chunkStart, outPos - chunkStart));
        for (k = 0; k < pngTrailer.length;)
        {
        	outBuffer[outPos++] = pngTrailer[k++];
        }
		// Only outPos bytes are passed. It matches pngLength only when the size calculation
		// above agrees with what was written.
		Image image = Image.createImage(outBuffer, 0, outPos);
		outBuffer = null;
		return image;
	}
    /**
     * This writes the next stored-block header: non-final headers until fullBlockCount of them
     * exist, then the final header carrying lastBlockLen.
     */
    private static void writeBlockHeader()
    {
    	if(blockCount<=fullBlockCount)
    	{
        	outBuffer[outPos++] = emptyBlockHeader[0];
        	outBuffer[outPos++] = emptyBlockHeader[1];
        	outBuffer[outPos++] = emptyBlockHeader[2];
        	outBuffer[outPos++] = emptyBlockHeader[3];
        	outBuffer[outPos++] = emptyBlockHeader[4];
        	blockCount++;
    	}
    	else
    	{
        	outBuffer[outPos++] = finalBlockHeader[0];
        	outBuffer[outPos++] = finalBlockHeader[1];
        	outBuffer[outPos++] = finalBlockHeader[2];
        	outBuffer[outPos++] = finalBlockHeader[3];
        	outBuffer[outPos++] = finalBlockHeader[4];   		
    	}
    }
    private static void writeInt(long i)
    {
        outBuffer[outPos++] = (byte)((i >>>  24) & 0xff);
        outBuffer[outPos++] = (byte)((i >>>  16) & 0xff);
        outBuffer[outPos++] = (byte)((i >>>   8) & 0xff);
        outBuffer[outPos++] = (byte)((i        ) & 0xff);
    }
    // Calculate CRC checksums
    private static long crc32(byte[] buf, int offset, int len)
    {
        // This is the standard reflected CRC-32 with an all-ones preset and a final inversion,
        // masked to an unsigned 32-bit value in a long.
        int crc = 0xffffffff;
        while (--len >= 0)
        {
            crc = crcTable[(crc ^ buf[offset++]) & 0xff] ^ (crc >>> 8);
        }    	
        return ~crc & 0xffffffffL;
    }
}
