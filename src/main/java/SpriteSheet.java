/*
 * Loads a binary animation table from a resource and draws frames that are built from positioned
 * image pieces. The part table lists, for each part, image indices with x/y offsets. The frame
 * table lists, for each frame, part numbers with their own offsets. loadParts must run first
 * because it fills the image-usage mask that PngFrameLoader receives. computeBounds and
 * computeCenters run after the images load, since they read image sizes. Drawing resolves a frame
 * entry to a part and then to its pieces, and draws each piece at x + piece offset + frame-entry
 * offset. The current* scratch fields are overwritten by every draw and query call.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class SpriteSheet {
	private short viewWidth;
	private short viewHeight;
	/**
	 * Indexed [part][piece]: the image index each piece draws, read as an unsigned byte, so
	 * 0..255.
	 */
	private short[][] partIndices;
	/**
	 * Per-piece offsets, parallel to partIndices and already doubled when doubleSize is set.
	 */
	private short[][] partOffsetX;
	private short[][] partOffsetY;
	/**
	 * Indexed [frame][entry]: the part number drawn for that entry.
	 */
	public short[][] frames;
	/**
	 * Per-entry offsets, parallel to frames and added on top of the piece offsets.
	 */
	private short[][] frameOffsetX;
	private short[][] frameOffsetY;
	/**
	 * Per-part bounding box of all pieces relative to the part origin, filled by computeBounds.
	 */
	private short[] boundsMinX;
	private short[] boundsMaxX;
	private short[] boundsMinY;
	private short[] boundsMaxY;
	/**
	 * Per-part average of piece centers, filled by computeCenters.
	 */
	private short[] centerX;
	private short[] centerY;
	/**
	 * Indexed by part number, not frame: max minus min of the part bounds.
	 */
	private int[] frameWidth;
	private int[] frameHeight;
	/**
	 * Holds image sets and per-image transforms, both indexed [set][imageIndex].
	 */
	public PngFrameLoader images = null;
	/**
	 * Read from the last three bytes of the resource and returned unchanged by the getters.
	 */
	private int columns = 0;
	private int depth = 0;
	private int rows = 0;
	// 临时变量
	private short currentPart;
	/**
	 * Scratch values, valid only within the call that set them.
	 */
	private short currentOffsetX;
	private short currentOffsetY;
	private int currentPartCount;
	private short currentPartIndex;
	private short currentPartX;
	private short currentPartY;
	private int currentSet;

	public SpriteSheet(MIDlet midlet, String resourcePath, String imagePath, int viewWidth, int viewHeight,
			int scaleFactor, boolean[] frameMapping, boolean doubleSize) {
		this.viewWidth = (short) viewWidth;
		this.viewHeight = (short) viewHeight;

		// Size 256 covers every image index, because indices are stored as unsigned bytes.
		boolean[] usedImageIndex = new boolean[256];
		loadParts(midlet, resourcePath, frameMapping, usedImageIndex, doubleSize);

		images = new PngFrameLoader(midlet, imagePath, 0, usedImageIndex, doubleSize, false);
		// Bounds must come after the images load, because empty or missing images count as size 0.
		computeBounds();
		computeCenters();
	}

	public SpriteSheet(MIDlet midlet, String resourcePath, String imagePath, int viewWidth, int viewHeight,
			int scaleFactor, boolean[] frameMapping, boolean doubleSize, boolean reuseDuplicates) {
		this.viewWidth = (short) viewWidth;
		this.viewHeight = (short) viewHeight;

		boolean[] usedImageIndex = new boolean[256];
		loadParts(midlet, resourcePath, frameMapping, usedImageIndex, doubleSize);
		// reuseDuplicates is passed through to PngFrameLoader; everything else matches the
		// constructor above.
		images = new PngFrameLoader(midlet, imagePath, 0, usedImageIndex, doubleSize, reuseDuplicates);
		computeBounds();
		computeCenters();
	}

	public SpriteSheet(MIDlet midlet, String resourcePath, String imagePath, int viewWidth, int viewHeight,
			boolean[] partMapping, boolean[] frameMapping, boolean doubleSize) {
		this.viewWidth = (short) viewWidth;
		this.viewHeight = (short) viewHeight;
		boolean[] usedImageIndex = new boolean[256];
		// A null mapping marks every frame's parts as used, so every referenced image index is
		// loaded.
		loadParts(midlet, resourcePath, null, usedImageIndex, doubleSize);
		images = new PngFrameLoader(midlet, imagePath, null, usedImageIndex, doubleSize, false);

		computeBounds();
		computeCenters();
	}

	/**
	 * Draws every piece of one frame entry with no clipping. The image is taken from imageSet,
	 * while the transform and the drawRegion source come from currentSet as left by the last call
	 * that set it.
	 */
	public final void drawFrame(Graphics graphics, int frameIndex, int partIndex, int imageSet, int x, int y,
			int ignored) {
		// An out-of-range frame index is reset to 0 (x ^ x == 0). A negative index is not
		// adjusted.
		if (frameIndex >= frames.length) {
			frameIndex ^= frameIndex;
		}
		if (frames[frameIndex].length == 0) {
			return;
		}
		// Wraps the entry index; for example, entry 7 in a 3-entry frame becomes 1.
		if (partIndex >= frames[frameIndex].length) {
			partIndex %= frames[frameIndex].length;
		}

		currentPart = frames[frameIndex][partIndex];
		currentOffsetX = frameOffsetX[frameIndex][partIndex];
		currentOffsetY = frameOffsetY[frameIndex][partIndex];

		currentPartCount = partIndices[currentPart].length;
		for (int i = 0; i < currentPartCount; i++) {
			currentPartIndex = partIndices[currentPart][i];
			currentPartX = partOffsetX[currentPart][i];
			currentPartY = partOffsetY[currentPart][i];

			// Transform 0 draws the image directly; any other value goes through drawRegion with
			// that transform.
			if (images.transforms[currentSet][currentPartIndex] == 0) {
				graphics.drawImage(images.frames[imageSet][currentPartIndex],
						x + currentPartX + currentOffsetX,
						y + currentPartY + currentOffsetY, Graphics.TOP | Graphics.LEFT);
			} else {
				graphics.drawRegion(images.frames[currentSet][currentPartIndex], 0,
						0, images.frames[currentSet][currentPartIndex].getWidth(),
						images.frames[currentSet][currentPartIndex].getHeight(),
						images.transforms[currentSet][currentPartIndex],
						x + currentPartX + currentOffsetX,
						y + currentPartY + currentOffsetY, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	/**
	 * Like drawFrame, but always uses the loader's current image set. It can skip work when
	 * clipMode is 1 (whole-part test) or 2 (whole-part test plus a per-piece test).
	 */
	public final void drawFrameClipped(Graphics graphics, int frameIndex, int partIndex, int x, int y, int clipMode) {
		if (frameIndex >= frames.length) {
			frameIndex ^= frameIndex;
		}
		if (frames[frameIndex].length == 0) {
			return;
		}
		if (partIndex >= frames[frameIndex].length) {
			partIndex %= frames[frameIndex].length;
		}

		currentPart = frames[frameIndex][partIndex];
		currentOffsetX = frameOffsetX[frameIndex][partIndex];
		currentOffsetY = frameOffsetY[frameIndex][partIndex];

		// Skips the part when its bounds box at (x + offset) lies wholly outside 0..viewWidth by
		// 0..viewHeight. For example, x = -50, offset 0 and boundsMaxX 40 give -10 < 0, so nothing
		// is drawn.
		if (clipMode == 1 || clipMode == 2) {
			if (!(x + currentOffsetX
					+ (boundsMinX[currentPart] - viewWidth) <= 0
					&& x + currentOffsetX + boundsMaxX[currentPart] >= 0
					&& y + currentOffsetY
							+ (boundsMinY[currentPart] - viewHeight) <= 0
					&& y + currentOffsetY + boundsMaxY[currentPart] >= 0)) {
				return;
			}
		}
		currentPartCount = partIndices[currentPart].length;
		currentSet = images.getCurrentIndex();

		for (int i = 0; i < currentPartCount; i++) {
			currentPartIndex = partIndices[currentPart][i];
			currentPartX = partOffsetX[currentPart][i];
			currentPartY = partOffsetY[currentPart][i];

			// Mode 2 tests each piece against the view using its untransformed image width and
			// height. Pieces that touch the edge, with a sum exactly 0, are still drawn.
			if (clipMode != 2
					|| (x + currentPartX + currentOffsetX - viewWidth <= 0
					&& x + currentPartX + currentOffsetX
							+ images.frames[currentSet][currentPartIndex].getWidth() >= 0
					&& y + currentPartY + currentOffsetY - viewHeight <= 0 && y + currentPartY + currentOffsetY
					+ images.frames[currentSet][currentPartIndex].getHeight() >= 0)) {
				if (images.transforms[currentSet][currentPartIndex] == 0) {
					graphics.drawImage(images.frames[currentSet][currentPartIndex],
							x + currentPartX + currentOffsetX,
							y + currentPartY + currentOffsetY,
							Graphics.TOP | Graphics.LEFT);
				} else {
					graphics.drawRegion(images.frames[currentSet][currentPartIndex],
							0, 0,
							images.frames[currentSet][currentPartIndex].getWidth(),
							images.frames[currentSet][currentPartIndex].getHeight(),
							images.transforms[currentSet][currentPartIndex],
							x + currentPartX + currentOffsetX,
							y + currentPartY + currentOffsetY,
							Graphics.TOP | Graphics.LEFT);
				}
			}
		}
	}

	/**
	 * Returns the width of the part that the entry refers to, with the same index adjustment as
	 * drawing, and returns 0 when there are no frames or the frame is empty.
	 */
	public final int getFrameWidth(int frameIndex, int partIndex) {
		if (frames.length == 0) {
			return 0;
		}
		if (frameIndex >= frames.length) {
			frameIndex ^= frameIndex;
		}
		if (frames[frameIndex].length == 0) {
			return 0;
		}
		if (partIndex >= frames[frameIndex].length) {
			partIndex %= frames[frameIndex].length;
		}
		return frameWidth[frames[frameIndex][partIndex]];
	}

	public final int getFrameHeight(int frameIndex, int partIndex) {
		if (frames.length == 0) {
			return 0;
		}
		if (frameIndex >= frames.length) {
			frameIndex ^= frameIndex;
		}
		if (frames[frameIndex].length == 0) {
			return 0;
		}
		if (partIndex >= frames[frameIndex].length) {
			partIndex %= frames[frameIndex].length;
		}
		return frameHeight[frames[frameIndex][partIndex]];
	}

	/**
	 * Does no index adjustment: the frame-entry offset plus the part's average piece center.
	 */
	public final int getFrameCenterX(int frameIndex, int partIndex) {
		return frameOffsetX[frameIndex][partIndex] + centerX[frames[frameIndex][partIndex]];
	}

	public final int getFrameCenterY(int frameIndex, int partIndex) {
		return frameOffsetY[frameIndex][partIndex] + centerY[frames[frameIndex][partIndex]];
	}

	public final int getColumns() {
		return this.columns;
	}

	public final int getRows() {
		return this.rows;
	}

	public final int getDepth() {
		return this.depth;
	}

	/**
	 * Scans the pieces of the first part in a fixed frame and returns the widest image in set 0,
	 * or -1 when that part has no pieces.
	 */
	public final int getMaxPartWidth(int frameIndex, int partIndex) {
		int maxWidth = -1;
		this.currentPart = this.frames[29][0];
		int partCount = this.partIndices[this.currentPart].length;
		for (int i = 0; i < partCount; i++) {
			this.currentPartIndex = this.partIndices[this.currentPart][i];

			int width = 0;
			if ((width = this.images.frames[0][this.currentPartIndex].getWidth()) > maxWidth) {
				maxWidth = width;
			}
		}
		return maxWidth;
	}

	/**
	 * Returns the x offset of the first piece of the first part in the frame, without the frame
	 * offset.
	 */
	public final int getFirstPartX(int frameIndex, int partIndex, int ignored) {
		this.currentPart = this.frames[frameIndex][0];
		this.currentPartIndex = this.partIndices[this.currentPart][0];
		return this.partOffsetX[this.currentPart][0];
	}

	/**
	 * Returns the smallest piece x offset of the frame's first part plus that entry's offset. For
	 * example, piece offsets {4, -2, 7} with frame offset 10 give 8.
	 */
	public final int getMinX(int frameIndex, int partIndex) {
		this.currentPart = this.frames[frameIndex][0];
		this.currentOffsetX = this.frameOffsetX[frameIndex][0];
		this.currentPartX = this.partOffsetX[this.currentPart][0];
		for (int i = 1; i < this.partOffsetX[this.currentPart].length; i++) {
			if (this.partOffsetX[this.currentPart][i] < this.currentPartX) {
				this.currentPartX = this.partOffsetX[this.currentPart][i];
			}
		}
		return this.currentPartX + this.currentOffsetX;
	}

	/**
	 * Same as getMinX but on the y axis.
	 */
	public final int getMinY(int frameIndex, int partIndex) {
		this.currentPart = this.frames[frameIndex][0];
		this.currentOffsetY = this.frameOffsetY[frameIndex][0];
		this.currentPartY = this.partOffsetY[this.currentPart][0];
		for (int i = 1; i < this.partOffsetY[this.currentPart].length; i++) {
			if (this.partOffsetY[this.currentPart][i] < this.currentPartY) {
				this.currentPartY = this.partOffsetY[this.currentPart][i];
			}
		}
		return this.currentPartY + this.currentOffsetY;
	}

	public final int getFirstPartY(int frameIndex, int partIndex, int ignored) {
		this.currentPart = this.frames[frameIndex][0];
		this.currentPartIndex = this.partIndices[this.currentPart][0];
		return this.partOffsetY[this.currentPart][0];
	}

	/**
	 * Parses the resource in order: skipped header, part table, three skipped bytes, frame table,
	 * three skipped bytes, then columns, rows and depth. It also marks which image indices the
	 * selected frames reach.
	 */
	private void loadParts(MIDlet midlet, String resourcePath, boolean[] frameMapping, boolean[] usedImageIndex,
			boolean doubleSize) {
		boolean itemModeXWord = false;
		boolean itemModeYWord = false;
		boolean hitboxXWord = false;
		boolean hitboxYWord = false;
		InputStream resource = null;
		DataInputStream in = null;
		// Indexed by part number, so part numbers must be 0..511.
		boolean[] usedParts = new boolean[256 * 2];
		try {
			resource = midlet.getClass().getResourceAsStream(resourcePath);
			in = new DataInputStream(resource);
			// Seven header bytes are read and discarded.
			in.readByte();
			in.readByte();
			in.readByte();
			in.readByte();
			in.readByte();
			in.readByte();
			in.readByte();
			short partCount = in.readShort(); // 读 partCount
			byte itemModeIndex = in.readByte(); // itemModeIndex
			// Offset encoding: 1 uses signed bytes, 2 uses shorts, 3 picks byte or short per axis
			// from flag bits 0 and 1, and 4 packs 12 bits per axis. Any other value reads only the
			// index and leaves the offsets at 0.
			if (itemModeIndex == 3) {
				byte wordFlags = in.readByte();
				itemModeXWord = (wordFlags & 0x1) == 1;
				itemModeYWord = (wordFlags >> 0x1 & 0x1) == 1;
				hitboxXWord = (wordFlags >> 0x2 & 0x1) == 1;
				hitboxYWord = (wordFlags >> 0x3 & 0x1) == 1;
			}

			partIndices = new short[partCount][];
			partOffsetX = new short[partCount][];
			partOffsetY = new short[partCount][];
			for (int i = 0; i < partCount; i++) {
				// Piece count is an unsigned byte, so a part has 0..255 pieces.
				short partItemCount = (short) in.readUnsignedByte(); // partItemCount
				partIndices[i] = new short[partItemCount];
				partOffsetX[i] = new short[partItemCount];
				partOffsetY[i] = new short[partItemCount];
				for (int j = 0; j < partItemCount; j++) {
					partIndices[i][j] = (short) in.readUnsignedByte(); // index
					if (itemModeIndex == 1) {
						partOffsetX[i][j] = in.readByte();
						partOffsetY[i][j] = in.readByte();
					} else if (itemModeIndex == 2) {
						partOffsetX[i][j] = in.readShort();
						partOffsetY[i][j] = in.readShort();
					} else if (itemModeIndex == 3) {
						partOffsetX[i][j] = itemModeXWord ? in.readShort() : in.readByte();
						partOffsetY[i][j] = itemModeYWord ? in.readShort() : in.readByte();
					} else if (itemModeIndex == 4) {
						// 12-bit signed X/Y packed into three bytes
						int highNibbles = in.readByte();
						int lowX = in.readUnsignedByte();
						int lowY = in.readUnsignedByte();
						// X takes the high nibble of the first byte and Y the low nibble, each
						// above 8 low bits. Values over 2048 wrap negative; for example, bytes F0,
						// FF, 05 give X 4095 - 4096 = -1 and Y 5.
						partOffsetX[i][j] = (short) ((highNibbles >> 4 & 0xF) << 8 | lowX);
						partOffsetX[i][j] = (short) (partOffsetX[i][j] > 2048 ? partOffsetX[i][j] - 4096
								: partOffsetX[i][j]);
						partOffsetY[i][j] = (short) ((highNibbles & 0xF) << 8 | lowY);
						partOffsetY[i][j] = (short) (partOffsetY[i][j] > 2048 ? partOffsetY[i][j] - 4096
								: partOffsetY[i][j]);
					}
					// When doubleSize is set, every offset is doubled by a left shift. For example, 10
					// becomes 20 and -3 becomes -6.
					if (doubleSize) {
						partOffsetX[i][j] = (short) (partOffsetX[i][j] << 1);
						partOffsetY[i][j] = (short) (partOffsetY[i][j] << 1);
					}
				}
			}

			// Three separator bytes are discarded before the frame table.
			in.readByte();
			in.readByte();
			in.readByte();
			short frameCount = in.readShort(); // 读 frameCount
			byte hitboxMode = in.readByte();
			// In mode 3, flag bits 2 and 3 here replace the frame-offset widths taken from the
			// part header.
			if (hitboxMode == 3) {
				byte wordFlags = in.readByte();
				hitboxXWord = (wordFlags >> 2 & 0x1) == 1;
				hitboxYWord = (wordFlags >> 3 & 0x1) == 1;
			}

			frames = new short[frameCount][];
			frameOffsetX = new short[frameCount][];
			frameOffsetY = new short[frameCount][];
			for (int i = 0; i < frameCount; i++) {
				// Entry count is an unsigned byte, so 0..255 entries per frame.
				short frameItemCount = (short) in.readUnsignedByte();
				frames[i] = new short[frameItemCount];
				frameOffsetX[i] = new short[frameItemCount];
				frameOffsetY[i] = new short[frameItemCount];
				for (int j = 0; j < frameItemCount; j++) {
					frames[i][j] = in.readShort();
					// Only frames selected by frameMapping, or all frames when it is null, mark
					// their parts as used. frameMapping needs at least frameCount elements.
					if (frameMapping == null || frameMapping[i]) {
						usedParts[frames[i][j]] = true;
					}

					// Frame offsets are decoded with the same itemModeIndex as the part table.
					if (itemModeIndex == 1) {
						frameOffsetX[i][j] = in.readByte();
						frameOffsetY[i][j] = in.readByte();
					} else if (itemModeIndex == 2) {
						frameOffsetX[i][j] = in.readShort();
						frameOffsetY[i][j] = in.readShort();
					} else if (itemModeIndex == 3) {
						frameOffsetX[i][j] = hitboxXWord ? in.readShort() : in.readByte();
						frameOffsetY[i][j] = hitboxYWord ? in.readShort() : in.readByte();
					} else if (itemModeIndex == 4) {
						int highNibbles = in.readByte();
						int lowX = in.readUnsignedByte();
						int lowY = in.readUnsignedByte();
						frameOffsetX[i][j] = (short) ((highNibbles >> 4 & 0xF) << 8 | lowX);
						frameOffsetX[i][j] = (short) (frameOffsetX[i][j] > 2048 ? frameOffsetX[i][j] - 4096
								: frameOffsetX[i][j]);
						frameOffsetY[i][j] = (short) ((highNibbles & 0xF) << 8 | lowY);
						frameOffsetY[i][j] = (short) (frameOffsetY[i][j] > 2048 ? frameOffsetY[i][j] - 4096
								: frameOffsetY[i][j]);
					}
					if (doubleSize) {
						frameOffsetX[i][j] = (short) (frameOffsetX[i][j] << 1);
						frameOffsetY[i][j] = (short) (frameOffsetY[i][j] << 1);
					}
				}
			}

			// Three more discarded bytes, then three signed bytes for the grid values.
			in.readByte();
			in.readByte();
			in.readByte();
			columns = in.readByte(); // columns
			rows = in.readByte(); // rows
			depth = in.readByte(); // depth
			in.close();
			in = null;
		} catch (Exception e) {
			// Read errors are swallowed after the streams are closed. Tables built before the
			// failure remain as they are.
			if (resource != null) {
				try {
					resource.close();
				} catch (Exception e2) {
				}
			}
			if (in != null) {
				try {
					in.close();
				} catch (Exception e2) {
				}
			}
		}

		// Only parts that are referenced by at least one selected frame mark their image indices
		// as used. The usedParts array is indexed by part number, so a part number of 512 or more,
		// or a negative one, throws here.
		for (int i = 0; i < this.partIndices.length; i++) {
			if (usedParts[i]) {
				for (int k = 0; k < this.partIndices[i].length; k++) {
					usedImageIndex[this.partIndices[i][k]] = true;
				}
			}
		}
	}

	/**
	 * For each part, averages the centers of its pieces, where a center is offset + half the image
	 * size in set 0. The sum is divided by the full piece count, including pieces whose image is
	 * null. For example, pieces at x 0 (width 10) and x 20 (width 6) give (5 + 23) / 2 = 14.
	 */
	private void computeCenters() {
		int partCount = partIndices.length;
		centerX = new short[partCount];
		centerY = new short[partCount];
		int zeroX = 0;
		int zeroY = 0;
		for (int i = 0; i < partCount; i++) {
			// Both sums start at 0 (v ^ v).
			int sumX = zeroX ^ zeroX;
			int sumY = zeroY ^ zeroY;

			for (int j = 0; j < this.partIndices[i].length; j++) {
				if (this.images.frames[0][this.partIndices[i][j]] != null) {
					sumX += this.partOffsetX[i][j] + (this.images.frames[0][this.partIndices[i][j]].getWidth() >> 1);
					sumY += this.partOffsetY[i][j] + (this.images.frames[0][this.partIndices[i][j]].getHeight() >> 1);
				}
			}
			// An empty part keeps center 0 and avoids dividing by zero; integer division truncates
			// toward zero.
			if (this.partIndices[i].length > 0) {
				sumX /= this.partIndices[i].length;
				sumY /= this.partIndices[i].length;
			}
			centerX[i] = (short) sumX;
			centerY[i] = (short) sumY;
		}
	}

	/**
	 * Builds each part's bounding box over all its pieces from the current image set, then derives
	 * frameWidth and frameHeight. For example, pieces at x -5 (width 10) and x 3 (width 4) give
	 * min -5, max 7 and width 12.
	 */
	private void computeBounds() {
		int partCount = this.partIndices.length;
		int currentSet = this.images.getCurrentIndex();
		int partWidth = 0;
		int partHeight = 0;
		this.boundsMinX = new short[partCount];
		this.boundsMaxX = new short[partCount];
		this.boundsMinY = new short[partCount];
		this.boundsMaxY = new short[partCount];
		this.frameWidth = new int[partCount];
		this.frameHeight = new int[partCount];
		for (int i = 0; i < partCount; i++) {
			int itemCount = this.partIndices[i].length;
			// Bounds stay all-zero when no image set is current or the part is empty.
			this.boundsMinX[i] = (this.boundsMaxX[i] = this.boundsMinY[i] = this.boundsMaxY[i] = 0);
			// The first piece seeds min and max; a null image still contributes its offset with
			// size 0.
			if (currentSet > -1 && itemCount > 0) {
				partWidth ^= partWidth;
				partHeight ^= partHeight;

				// transforms 4..7 rotate the image, swapping width and height
				this.boundsMinX[i] = this.partOffsetX[i][0];
				if (this.images.frames[currentSet][this.partIndices[i][0]] != null) {
					if (this.images.transforms[currentSet][this.partIndices[i][0]] == 5
							|| this.images.transforms[currentSet][this.partIndices[i][0]] == 6
							|| this.images.transforms[currentSet][this.partIndices[i][0]] == 7
							|| this.images.transforms[currentSet][this.partIndices[i][0]] == 4) {
						partWidth = this.images.frames[currentSet][this.partIndices[i][0]].getHeight();
					} else {
						partWidth = this.images.frames[currentSet][this.partIndices[i][0]].getWidth();
					}
				}
				this.boundsMaxX[i] = (short) (this.partOffsetX[i][0] + partWidth);
				this.boundsMinY[i] = this.partOffsetY[i][0];

				if (this.images.frames[currentSet][this.partIndices[i][0]] != null) {
					if (this.images.transforms[currentSet][this.partIndices[i][0]] == 5
							|| this.images.transforms[currentSet][this.partIndices[i][0]] == 6
							|| this.images.transforms[currentSet][this.partIndices[i][0]] == 7
							|| this.images.transforms[currentSet][this.partIndices[i][0]] == 4) {
						partHeight = this.images.frames[currentSet][this.partIndices[i][0]].getWidth();
					} else {
						partHeight = this.images.frames[currentSet][this.partIndices[i][0]].getHeight();
					}
				}
				this.boundsMaxY[i] = (short) (this.partOffsetY[i][0] + partHeight);
				// Later pieces only widen the box; each resets its size so that a null image
				// counts as 0.
				for (int j = 1; j < itemCount; j++) {
					partWidth ^= partWidth;
					partHeight ^= partHeight;

					if (this.partOffsetX[i][j] < this.boundsMinX[i]) {
						this.boundsMinX[i] = this.partOffsetX[i][j];
					}
					if (this.images.frames[currentSet][this.partIndices[i][j]] != null) {
						if (this.images.transforms[currentSet][this.partIndices[i][j]] == 5
								|| this.images.transforms[currentSet][this.partIndices[i][j]] == 6
								|| this.images.transforms[currentSet][this.partIndices[i][j]] == 7
								|| this.images.transforms[currentSet][this.partIndices[i][j]] == 4) {
							partWidth = this.images.frames[currentSet][this.partIndices[i][j]].getHeight();
						} else {
							partWidth = this.images.frames[currentSet][this.partIndices[i][j]].getWidth();
						}
					}

					if (this.partOffsetX[i][j] + partWidth > this.boundsMaxX[i]) {
						this.boundsMaxX[i] = (short) (this.partOffsetX[i][j] + partWidth);
					}

					if (this.partOffsetY[i][j] < this.boundsMinY[i]) {
						this.boundsMinY[i] = this.partOffsetY[i][j];
					}

					if (this.images.frames[currentSet][this.partIndices[i][j]] != null) {
						if (this.images.transforms[currentSet][this.partIndices[i][j]] == 5
								|| this.images.transforms[currentSet][this.partIndices[i][j]] == 6
								|| this.images.transforms[currentSet][this.partIndices[i][j]] == 7
								|| this.images.transforms[currentSet][this.partIndices[i][j]] == 4) {
							partHeight = this.images.frames[currentSet][this.partIndices[i][j]].getWidth();
						} else {
							partHeight = this.images.frames[currentSet][this.partIndices[i][j]].getHeight();
						}
					}
					if (this.partOffsetY[i][j] + partHeight > this.boundsMaxY[i]) {
						this.boundsMaxY[i] = (short) (this.partOffsetY[i][j] + partHeight);
					}
				}
			}

			// Narrowing to short happens in the bounds arrays, so very large offsets wrap before
			// this subtraction.
			this.frameWidth[i] = this.boundsMaxX[i] - this.boundsMinX[i];
			this.frameHeight[i] = this.boundsMaxY[i] - this.boundsMinY[i];
		}
	}

	/**
	 * Returns the offset of the frame's first entry; an empty frame throws.
	 */
	public final int getFrameOffsetX(int frameIndex, int ignored) {
		return this.frameOffsetX[frameIndex][0];
	}

	/**
	 * Same as getFrameOffsetX on the y axis.
	 */
	public final int getFrameOffsetY(int frameIndex, int ignored) {
		return this.frameOffsetY[frameIndex][0];
	}
}
