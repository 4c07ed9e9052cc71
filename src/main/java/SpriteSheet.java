/*
 * Loads sprite sheets from a binary stream and draws their frames from a shared image table. The
 * sheets array must be sized before the first load, because that load sizes the image array to it
 * and each sheet stores its image under its own id. draw then takes that image and the frame's
 * cell, so a sheet must be loaded before it is drawn.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteSheet {

	public static SpriteSheet[] sheets;
	// Kinds in the order the sprites entry first names them, -1 for a free slot.
	public static int[] sheetIndex;
	// Each sheet's image, under its id.
	public static Image[] sheetImages;

	public int id;
	// Per frame: x, y, width and height in the image, then the offset of its top-left corner
	// from the sprite's position.
	public short[][] cells;
	// Per animation, its entries: frame number in the low 10 bits, hold in ticks in bits 10-15.
	public short[][] frames;

	/**
	 * Sheet layout: the image name as UTF; an unsigned byte frame count and six shorts per frame
	 * (x, y, width, height, offset x, offset y); an unsigned byte animation count, and per
	 * animation an unsigned byte entry count and that many short entries.
	 */
	public void load(DataInputStream data) throws Exception {
		// The array is made once, so every later load writes into it; an id at or past its length
		// throws ArrayIndexOutOfBoundsException.
		if (sheetImages == null) {
			sheetImages = new Image[sheets.length];
		}
		sheetImages[this.id] = Image.createImage(data.readUTF());
		this.cells = new short[data.readUnsignedByte()][6];
		for (int i = 0; i < this.cells.length; i++) {
			for (int j = 0; j < 6; j++) {
				this.cells[i][j] = data.readShort();
			}
		}
		this.frames = new short[data.readUnsignedByte()][];
		for (int i = 0; i < this.frames.length; i++) {
			this.frames[i] = new short[data.readUnsignedByte()];
			for (int j = 0; j < this.frames[i].length; j++) {
				this.frames[i][j] = data.readShort();
			}
		}
	}

	/**
	 * A flip mirrors the frame about the sprite's position, offset included.
	 */
	public void draw(Graphics g, int x, int y, boolean flipH, boolean flipV, int frame) {
		short[] c = this.cells[frame];
		// Example: offset 2 and width 6 at x 10 give a left edge of 12 unflipped and 10 - 2 - 6 =
		// 2 flipped, as ScreenRulesTest checks.
		int dx = flipH ? x - c[4] - c[2] : x + c[4];
		int dy = flipV ? y - c[5] - c[3] : y + c[5];
		// MIDP 2 transforms: 2 mirrors left to right, 1 top to bottom, 3 turns by 180 degrees.
		int transform = (flipH ? 2 : 0) | (flipV ? 1 : 0);
		g.drawRegion(sheetImages[this.id], c[0], c[1], c[2], c[3], transform, dx, dy, Graphics.TOP | Graphics.LEFT);
	}
}
