package unnamed;

import com.ixtatec.streetgolf.GolfMidlet;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One class backs several kinds of object (archive root, image, glyph buffer, token table, font),
 * each giving its own meaning to the entries of slots[].
 */
public final class Sprite {

	public Object[] slots;
	// ---- Sprite internals layered on slots[] ----
	public static short[] shortPool; // archive data shared by all sprites
	private static int dataTop; // write position in shortPool
	private static Vector fontRegistry; // fonts added by registerFont

	private Sprite(int size) {
		slots = new Object[size];
	}

	public final Object getSlot(int index) {
		return slots[index];
	}

	private void setSlot(int index, Object value) {
		slots[index] = value;
	}

	/** The root sprite's info block. */
	public final int[] getInfo() {
		return (int[]) getSlot(0);
	}

	/** The root sprite's child sprites. */
	private Sprite[] getChildren() {
		return (Sprite[]) getSlot(3);
	}

	/** Per-child names; indexed alongside the lazily-loaded children. */
	private String[] getNames() {
		return (String[]) getSlot(1);
	}

	/** The per-child value passed when a child is loaded lazily. */
	private int getChildTransformMask(int index) {
		return getChildTransformMasks()[index];
	}

	/** The root sprite's per-child int table. */
	private int[] getChildTransformMasks() {
		return (int[]) getSlot(2);
	}

	/**
	 * Draws one sequence of this archive at (x, y); a frame index of -1 means the sequence itself.
	 * Returns bit 1 when a child was drawn and bit 2 when a child could not be loaded.
	 */
	public final int drawSequence(Graphics graphics, int sequence, int frameIndex, int x, int y) {
		// Offsets into the pool are absolute, so one archive's shorts are read with no base other
		// than info[0] and info[2].
		short[] pool = shortPool;
		int visibility = 0;
		if (frameIndex == -1) {
			frameIndex = sequence;
		}
		int[] info = getInfo();
		// each sequence takes 7 shorts starting at info[2]
		int slot = info[2] + sequence * 7;
		short imageRef;
		// A sequence can name another sequence to draw first, so the recursion draws the linked
		// one under this one with the same frame index.
		if ((imageRef = pool[slot + 4]) != -1) {
			visibility |= drawSequence(graphics, imageRef, frameIndex, x, y);
		}
		short line0 = pool[slot + 5];
		short span = pool[slot + 6];
		Sprite[] children = getChildren();
		String[] names = getNames();
		int info0 = info[0];
		for (int i = 0; i < span; i++) {

			// Each placed tile takes 4 shorts: range index, x offset, y offset and transform.
			int r = line0 + i * 4;
			short tileIndex = pool[r + 3];
			// Each range takes 5 shorts: child index, source x, source y, width and height.
			int line = info0 + pool[r + 0] * 5;
			short tx = pool[line + 1];
			short ty = pool[line + 2];
			short cellW = pool[line + 3];
			short cellH = pool[line + 4];
			short childIndex = pool[line + 0];
			Sprite child;

			// Lazy load happens only when names were kept; a failed load leaves the slot null and
			// is retried on the next draw.
			if ((child = children[childIndex]) == null && names != null) {
				int childFrame = getChildTransformMask(childIndex);
				try {
					child = children[childIndex] = new Sprite(names[childIndex], childFrame);
				} catch (Exception e) {}
			}
			// With a null Graphics this still loads children and reports status, so it can serve
			// as a preload pass.
			visibility |= (child == null) ? 2 : 1;
			int drawX = pool[r + 1] + x;
			int drawY = pool[r + 2] + y;
			if (graphics != null && child != null) {
				child.drawImageRegion(graphics, tx, ty, cellW, cellH, tileIndex, drawX, drawY);
			}
		}
		return visibility;
	}

	// ---- Packed static data: every archive's shorts live in one flat array ----

	public static int getDataTop() {
		return dataTop;
	}

	public static void setDataTop(int value) {
		dataTop = value;
	}

	/**
	 * Parses an archive into the shared short pool and builds its root sprite. Children named in
	 * the comma-separated list are loaded now, or on first draw when lazyChildren is set.
	 * Returns null when reading fails.
	 */
	public static Sprite load(String name, String childNames, int[] flagSink, int[] indexValues, boolean lazyChildren, boolean keepTransformMasks) {
		Sprite result = null;
		try {
			int childCount = 0;
			// This is a reference comparison, so only the literal empty string skips the count;
			// any other empty string counts as one child.
			if (childNames != "") {
				childCount = 1;
				int from = -1;
				while ((from = childNames.indexOf(',', from + 1)) != -1) {
					childCount++;
				}
			}
			// With no children the children array is null, and drawSequence would then fail on any
			// tile that is drawn.
			Sprite[] children = childCount != 0 ? new Sprite[childCount] : null;
			// Names are kept only when they may be needed later, for a lazy load or alongside the
			// kept int table.
			String[] names = (keepTransformMasks | lazyChildren) ? new String[childCount] : null;
			int rangeStart = 0;
			for (int i = 0; i < childCount; i++) {
				int rangeEnd;
				if ((rangeEnd = childNames.indexOf(',', rangeStart)) == -1) {
					rangeEnd = childNames.length();
				}
				String childName = childNames.substring(rangeStart, rangeEnd).trim();
				rangeStart = rangeEnd + 1;
				if (names != null) {
					names[i] = childName;
				}
				if (!lazyChildren) {
					try {
						System.gc(); // headroom for the next child's image
						// A child that fails to load stays null and is not retried, because no
						// names are kept in this mode.
						children[i] = new Sprite(childName, 255);
					} catch (Exception e) {}
				}
			}
			DataInputStream in = GolfMidlet.openResource(name);
			try {
				short header = GolfMidlet.readPacked(in, 1);
				GolfMidlet.readPacked(in, 0);
				int[] childFlags = childCount != 0 ? new int[childCount] : null;
				// the header holds the field width codes of the following tables
				int rangeCount = header >>> 0 & 3;
				short rangeTotal = GolfMidlet.readPacked(in, rangeCount);
				int seqCount = header >>> 6 & 3;
				short seqTotal = GolfMidlet.readPacked(in, seqCount);
				int indexCount = in.readUnsignedShort();
				// Tables are written straight into the shared pool from dataTop; the pool must
				// already be large enough, or the write throws and returns null.
				int shortBase = dataTop;
				int tx0 = header >>> 2 & 3;
				int ty0 = header >>> 4 & 3;
				short[] pool = shortPool;
				int rangePos = dataTop;
				for (int i = 0; i < rangeTotal; i++) {
					pool[rangePos++] = GolfMidlet.readPacked(in, 0);
					pool[rangePos++] = GolfMidlet.readPacked(in, tx0);
					pool[rangePos++] = GolfMidlet.readPacked(in, tx0);
					pool[rangePos++] = GolfMidlet.readPacked(in, ty0);
					pool[rangePos++] = GolfMidlet.readPacked(in, ty0);
				}
				int gw0 = header >>> 12 & 3;
				int tile0 = header >>> 8 & 3;
				int hot0 = header >>> 10 & 3;
				int tic0 = header >>> 14 & 3;
				int seqPos = rangePos;
				int seqCursor = rangePos;
				// Tile records follow all sequence records, so the tile area starts 7 * seqTotal
				// shorts past the sequence table.
				int tileCursor = rangePos + 7 * seqTotal;
				for (int i = 0; i < seqTotal; i++) {
					short value = GolfMidlet.readPacked(in, gw0);
					pool[seqCursor++] = GolfMidlet.readPacked(in, tile0);
					pool[seqCursor++] = GolfMidlet.readPacked(in, tile0);
					pool[seqCursor++] = GolfMidlet.readPacked(in, hot0);
					pool[seqCursor++] = GolfMidlet.readPacked(in, hot0);
					pool[seqCursor++] = GolfMidlet.readPacked(in, seqCount);
					pool[seqCursor++] = (short) tileCursor;
					pool[seqCursor++] = value;
					for (short j = 0; j < value; j++) {
						short rangeIndex;
						pool[tileCursor++] = rangeIndex = GolfMidlet.readPacked(in, rangeCount);
						pool[tileCursor++] = GolfMidlet.readPacked(in, tic0);
						pool[tileCursor++] = GolfMidlet.readPacked(in, tic0);
						short tileSpec = GolfMidlet.readPacked(in, 0);
						// The range table is read first, so a range's child index is already in
						// the pool when its tiles are read.
						short rangeBase = pool[shortBase + rangeIndex * 5 + 0];
						if (childFlags != null) {
							// Each child's int entry collects the OR of every tile spec that uses
							// it.
							childFlags[rangeBase] |= tileSpec;
						}
						pool[tileCursor++] = (short) GolfMidlet.rotationCode(tileSpec);
					}
				}
				int lineCursor = tileCursor;
				int lineStart = tileCursor;
				// Index headers take 2 shorts each, {start, count}, and their 3-short entries
				// follow all headers; for 4 indices the entries begin 8 shorts in.
				int lineBase = tileCursor + 2 * indexCount;
				for (int i = 0; i < indexCount; i++) {
					short valueCount = GolfMidlet.readPacked(in, 1);
					pool[lineCursor++] = (short) lineBase;
					pool[lineCursor++] = valueCount;
					for (short j = 0; j < valueCount; j++) {
						pool[lineBase++] = GolfMidlet.readPacked(in, seqCount);
						pool[lineBase++] = GolfMidlet.readPacked(in, 1);
						pool[lineBase++] = (short) GolfMidlet.rotationCode(GolfMidlet.readPacked(in, 0));
					}
				}
				if (!keepTransformMasks && !lazyChildren) {
					childFlags = null;
				}
				result = new Sprite(new int[] { shortBase, rangeTotal, seqPos, seqTotal, lineStart, indexCount }, names, childFlags, children);
				// dataTop moves only after a full parse, so a failed load leaves the pool position
				// where it was.
				dataTop = lineBase;
			} finally {
				in.close();
			}
		} catch (Exception e) {}
		return result;
	}

	/** Wraps packed info, child names, the per-child transform masks and the children. */
	private Sprite(int[] info, String[] names, int[] transformMasks, Sprite[] children) {
		this(4);
		setSlot(0, info);
		setSlot(1, names);
		setSlot(2, transformMasks);
		setSlot(3, children);
	}

	public final void allocateItems(int itemCount) {
		// Item slots start empty, and every target starts at -1 until set.
		setSlot(1, new char[itemCount][0][0]);
		setSlot(2, new int[itemCount]);
		int[] targets = new int[itemCount];
		for (int i = 0; i < itemCount; i++) {
			targets[i] = -1;
		}
		setSlot(3, targets);
	}

	public final void setItemTarget(int item, int targetMenu) {
		((int[]) getSlot(3))[item] = targetMenu;
	}

	public final void setItem(int item, char[][] lines, int itemId) {
		((char[][][]) getSlot(1))[item] = lines;
		((int[]) getSlot(2))[item] = itemId;
	}

	public final char[][] getTitleLines() {
		return (char[][]) getSlot(6);
	}

	public final void setLeftSoftKey(Object label, int action) {
		((int[]) getSlot(0))[3] = action;
		setSlot(4, label);
	}

	public final void setRightSoftKey(Object label, int action) {
		((int[]) getSlot(0))[4] = action;
		setSlot(5, label);
	}

	public final int getSoftKeyAction(Object label) {
		int[] s = (int[]) getSlot(0);
		Object first = getSlot(4);
		Object second = getSlot(5);
		int out = -1;
		if (first == label) {
			out = s[3];
		} else if (second == label) {
			out = s[4];
		}
		return out;
	}

	public final void setPageTimeout(int v) {
		((int[]) getSlot(0))[5] = v;
	}

	public final void setRepeatInterval(int v) {
		((int[]) getSlot(0))[6] = v;
	}

	public final int getPageType() {
		return ((int[]) getSlot(0))[1];
	}

	public final int getCurrentIndex() {
		return ((int[]) getSlot(0))[2];
	}

	public final void setCurrentIndex(int index) {
		((int[]) getSlot(0))[2] = index;
	}

	public final int getCurrentItemId() {
		return ((int[]) getSlot(2))[getCurrentIndex()];
	}

	public final char[][][] getItemLines() {
		return (char[][][]) getSlot(1);
	}

	public final int getLinesThroughCurrent() {
		return ((int[]) getSlot(0))[7];
	}

	/**
	 * The count covers every item, from 0 through the last.
	 */
	public final int getItemLineCount() {
		return lineCountUpTo(getItemLines().length - 1);
	}

	/** Total line count from frame 0 through {@code last} inclusive. */
	private int lineCountUpTo(int last) {
		char[][][] frames = getItemLines();
		int length = 0;
		for (int i = 0; i <= last; i++) {
			length += frames[i].length;
		}
		return length;
	}

	public final void nextIndex() {
		char[][][] frames = getItemLines();
		int[] info = (int[]) getSlot(0);
		int x = info[2];
		x++;
		if (x >= frames.length) {
			x = 0;
		}
		info[2] = x;
		// info[7] holds the number of lines up to and including the current frame.
		info[7] = lineCountUpTo(info[2]);
	}

	public final void prevIndex() {
		char[][][] frames = getItemLines();
		int[] info = (int[]) getSlot(0);
		int x = info[2];
		x--;
		if (x < 0) {
			x = frames.length - 1;
		}
		info[2] = x;
		info[7] = lineCountUpTo(info[2]);
	}

	public final void reset() {
		((int[]) getSlot(0))[2] = (0);
		((int[]) getSlot(0))[7] = (0);
	}

	/** A menu page of the given type with its wrapped title. */
	public Sprite(int type, char[][] title) {
		this(7);
		int[] info = new int[9];
		info[1] = type;
		info[2] = 0;
		// -2 is a value no soft key holds, so getSoftKeyAction can tell an unset key from a match.
		info[3] = -2;
		info[4] = -2;
		info[5] = -1;
		info[6] = -1;
		setSlot(0, info);
		setSlot(6, title);
	}

	public final void drawImageRegion(Graphics g, int srcX, int srcY, int w, int h, int transform, int x, int y) {
		int x0 = g.getClipX();
		int y0 = g.getClipY();
		int w0 = g.getClipWidth();
		int h0 = g.getClipHeight();
		// the quarter-turn transforms swap the region's width and height
		int cw;
		int ch;
		// 90, 16474, 24666 and 8282 are the quarter-turn transform values this method handles.
		if (transform == 90 || transform == 16474 || transform == 24666 || transform == 8282) {
			cw = h;
			ch = w;
		} else {
			cw = w;
			ch = h;
		}
		// Clipping to the destination cell keeps the rest of the atlas from being drawn.
		g.clipRect(x, y, cw, ch);
		Image markImage = (Image) getSlot(0);
		if (transform != 0) {
			// map the source offset into the transformed image's coordinates
			long m = GolfMidlet.transformOffset(transform, srcX, srcY);
			srcX = (int) (m >>> 32);
			srcY = (int) m;
			// After a flip or turn the region sits at the opposite edge of the image, so the
			// offset is measured from that edge.
			switch (transform) {
				case 90 :
					srcY += markImage.getWidth() - w;
					break;
				case 8192 :
					srcX += markImage.getWidth() - w;
					break;
				case 8282 :
					srcX += markImage.getHeight() - h;
					srcY += markImage.getWidth() - w;
					break;
				case 16384 :
					srcY += markImage.getHeight() - h;
					break;
				case 24576 :
					srcX += markImage.getWidth() - w;
					srcY += markImage.getHeight() - h;
					break;
				case 24666 :
					srcX += markImage.getHeight() - h;
					break;
				default :
					break;
			}
		}
		DirectUtils.getDirectGraphics(g).drawImage(markImage, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT, transform);
		// The caller's clip is restored so the cell clip does not carry over to later drawing.
		g.setClip(x0, y0, w0, h0);
	}

	private Sprite(String name, int palette) throws Exception {
		this(GolfMidlet.loadImage(name));
	}

	/** Buffer for one sprite image. */
	public Sprite(Image image) {
		this(1);
		setSlot(0, image);
	}

	/** Reads a token definition; returns its entry count, or -1 on I/O failure. */
	public final int readFrom(DataInputStream in) {
		int buttonId = 0;
		try {
			setSlot(1, in.readUTF());
			int cellW = in.readInt();
			int cellH = in.readInt();
			int spacing = in.readInt();
			int[] codes = null;
			int[] actions = null;
			String[] labels = null;
			String[] keys = null;
			buttonId = in.readInt();
			// The arrays are made only when the count is above the old info[3]; otherwise the
			// old ones are big enough and are filled again.
			if (buttonId > ((int[]) getSlot(0))[3]) {
				codes = new int[buttonId];
				labels = new String[buttonId];
				actions = new int[buttonId];
				keys = new String[buttonId];
			} else {
				codes = (int[]) getSlot(4);
				labels = (String[]) getSlot(2);
				actions = (int[]) getSlot(3);
				keys = (String[]) getSlot(5);
			}
			int count = buttonId;
			// The new info block is in place before the loop, so the count is saved even if a read
			// fails midway.
			setSlot(0, new int[] { cellH, spacing, cellW, count });
			for (int i = 0; i < count; ++i) {
				codes[i] = in.readInt();
				labels[i] = in.readUTF();
				actions[i] = in.readInt();
				keys[i] = null;
				keys[i] = in.readUTF();
			}
			setSlot(4, codes);
			setSlot(2, labels);
			setSlot(3, actions);
			setSlot(5, keys);
		} catch (IOException e) {
			try {
				buttonId = -1;
				in.close();
			} catch (IOException e2) {}
		} finally {
			try {
				in.close();
			} catch (IOException e2) {}
		}
		return buttonId;
	}

	public final int getEntryCount() {
		return ((int[]) getSlot(0))[3];
	}

	public final String[] getLabels() {
		return (String[]) getSlot(2);
	}

	public final int[] getScores() {
		return ((int[]) getSlot(3));
	}

	public Sprite() {
		this(6);
		setSlot(0, new int[4]);
	}

	/** Loads a bitmap font and registers it for the given font codes. */
	public static void registerFont(int[] encodings, String name) {
		if (fontRegistry == null) {
			fontRegistry = new Vector();
		}
		Object[] font;
		(font = readFontFile(name))[3] = encodings; // encoding list
		fontRegistry.addElement(font);
	}

	/**
	 * Parses name.font and name.png into a 5-slot font record {info, chars, widths, codes, image};
	 * returns {@code null} on read failure.
	 */
	private static Object[] readFontFile(String name) {
		String fontFile = (name + ".font");
		String fontImage = name + ".png";
		Object[] font = null;
		try {
			DataInputStream in = GolfMidlet.openResource(fontFile);
			int address;
			int cellW;
			int cellH;
			int width;
			int pad;
			String charsStr;
			byte[] widths;
			try {
				address = in.readUnsignedByte();
				cellW = in.readUnsignedByte();
				cellH = in.readUnsignedByte();
				width = in.readUnsignedByte();
				pad = in.readUnsignedByte();
				charsStr = in.readUTF();
				widths = new byte[charsStr.length()];
				in.readFully(widths);
			} finally {
				in.close();
			}
			font = new Object[5];
			font[0] = new int[] { address, cellW, cellH, pad, width };
			font[1] = charsStr;
			font[2] = widths;
			font[4] = GolfMidlet.loadImage(fontImage);
		} catch (Exception ignored) {}
		return font;
	}

	/** Glyph cell height of the font record = [0][1]. */
	public final int getGlyphHeight() {
		return ((int[]) ((Object[]) slots[0])[0])[1];
	}

	/** Pixel width of text in this sprite's font. */
	public final int stringWidth(char[] text, int fromIndex, int textLen) {
		return drawString(null, text, fromIndex, textLen, 0, 0, 0);
	}

	/** Font record info [0][2]. */
	private int getBaseline() {
		return ((int[]) ((Object[]) slots[0])[0])[2];
	}

	/**
	 * Draws text[fromIndex..fromIndex+textLen) with this sprite's font; returns the rendered
	 * width. A null Graphics only measures.
	 */
	public final int drawString(Graphics g, char[] text, int fromIndex, int textLen, int x, int y, int align) {
		// 128 underlines, 256 adds an inverted shadow to the underline
		boolean bold = (align & 128) != 0;
		boolean skew = (align & 256) != 0;
		align &= ~(128 + 256);
		Object[] font = (Object[]) slots[0];
		int[] info = (int[]) font[0];
		int cellW = info[3]; // spacing added after each glyph
		int cellH = info[4]; // advance of a character without glyph
		String map = (String) font[1];
		byte[] widths = (byte[]) font[2];
		// 512 sends characters above 0xff to the game's wide-character renderer
		boolean horizontalAnch = (align & 512) != 0;
		align &= ~512;
		Image image = (Image) font[4];
		int preCellsPerRow = 0;
		int savedX = 0;
		int savedY = 0;
		int savedW = 0;
		int savedH = 0;
		int preGlyphWidth = 0;
		int preGlyphHeight = 0;
		int outWidth = 0;
		anchoring : if (g != null) {
			savedX = g.getClipX();
			savedY = g.getClipY();
			savedW = g.getClipWidth();
			savedH = g.getClipHeight();

			preGlyphWidth = info[0];
			preGlyphHeight = info[1];
			// Glyphs lie in a grid in the atlas, so a character at index idx sits at column idx %
			// cells per row and row idx / cells per row.
			preCellsPerRow = image.getWidth() / preGlyphWidth;
			switch (align & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE)) {
				case Graphics.BOTTOM :
					y -= preGlyphHeight;
					break;
				case Graphics.BASELINE :
					y -= getBaseline();
					break;
				default :
					break;
			}
			int factor = 2;
			// HCENTER centres the text and RIGHT aligns it right; any other value leaves x as it is.
			switch (align & (Graphics.HCENTER | Graphics.LEFT | Graphics.RIGHT)) {
				case Graphics.HCENTER :
					factor = 1;
					break;
				case Graphics.RIGHT :
					break;
				default :
					break anchoring;
			}
			// The measuring call runs with g null, so it finds the width without drawing.
			x -= factor * drawString(null, text, fromIndex, textLen, x, y, align | (horizontalAnch ? 512 : 0)) / 2;
		}
		int glyphEnd = fromIndex + textLen;

		int sj = fromIndex;
		while (sj < glyphEnd) {
			char ch = text[sj];
			int glyphWidth = 0;
			int advance;
			if (horizontalAnch && ch > '\u00ff') {
				if (g != null) {
					GolfMidlet.getGame().drawSymbol(g, this, ch, x + outWidth, y);
				}
				advance = WideFont.getCharWidth();
			} else {
				int idx;
				if ((idx = map.indexOf(ch, 0)) >= 0) {
					glyphWidth = widths[idx] & 255;
				}
				// A character with no glyph, or a zero width, advances by the fallback width and
				// draws nothing.
				if (glyphWidth == 0) {
					glyphWidth = cellH;
				} else if (g != null) {
					int gx = x + outWidth;
					int gy = y;
					g.setClip(savedX, savedY, savedW, savedH); // restore the clip before each glyph
					g.clipRect(gx, gy, glyphWidth, preGlyphHeight);
					g.drawImage(image, gx - idx % preCellsPerRow * preGlyphWidth,
							gy - idx / preCellsPerRow * preGlyphHeight,
							Graphics.TOP | Graphics.LEFT);
				}
				advance = glyphWidth;
			}
			outWidth += (advance + cellW);

			sj++;
		}
		if (g != null) {
			// The clip gets one more row so the underline below the glyph cells still shows.
			g.setClip(savedX, savedY, savedW, savedH + 1); // need to draw under line
			if (bold) {
				int fontColor = g.getColor();
				if (skew) {
					// The shadow is the font color with all 24 RGB bits inverted, offset one pixel
					// down and right.
					g.setColor(fontColor ^ 16777215);
					g.fillRect(x + 1, y + preGlyphHeight + 1, outWidth, 1);
					g.setColor(fontColor);
				}
				g.fillRect(x, y + preGlyphHeight, outWidth, 1);
			}
			g.setClip(savedX, savedY, savedW, savedH);
		}
		return outWidth;
	}

	/**
	 * Selects the registered bitmap font whose code list contains {@code palette}, else the
	 * system font built from the face, style and size bits of the code.
	 */
	private void loadFont(int fontCode) {
		Object font = null;

		int fontNr = fontRegistry.size();
		for (int i = 0; i < fontNr; ++i) {
			Object[] entry = (Object[]) fontRegistry.elementAt(i);
			int[] enc = (int[]) entry[3];
			boolean match = false;
			for (int j = 0; j < enc.length; ++j) {
				if (enc[j] == fontCode) {
					match = true;
					break;
				}
			}
			if (match) {
				font = entry;
				break;
			}
		}
		if (font == null) {
			// With no match, the code's bits are read as the system font's style, face and size.
			font = Font.getFont(fontCode & 0x60, fontCode & 7, fontCode & 0x18);
		}
		setSlot(0, font);
	}

	public Sprite(int fontCode, Object cacheKey) {
		this(1);
		loadFont(fontCode);
	}

}
