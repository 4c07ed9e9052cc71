/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: the calls the game
 * makes, handed on to MIDP 2 Graphics. A manipulation is FLIP_HORIZONTAL (0x2000) and
 * FLIP_VERTICAL (0x4000) with a counter-clockwise turn of 0, 90, 180 or 270 degrees; the flip
 * applies to the turned image.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectGraphics {

	// MIDP 2 transforms for a counter-clockwise turn of 0, 90, 180 and 270 degrees, without and
	// with the horizontal flip.
	private static final int[] TURNED = { 0, 6, 3, 5 };
	private static final int[] FLIPPED = { 2, 7, 1, 4 };

	private final Graphics g;

	DirectGraphics(Graphics g) {
		this.g = g;
	}

	public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
		int turn = manipulation & 0x1ff;
		boolean flip = (manipulation & 0x2000) != 0;
		// A vertical flip is a horizontal flip turned by 180 degrees.
		if ((manipulation & 0x4000) != 0) {
			flip = !flip;
			turn += 180;
		}
		int transform = (flip ? FLIPPED : TURNED)[turn % 360 / 90];
		g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
	}

	public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argb) {
		int color = g.getColor();
		// The alpha byte of argb is dropped, so the triangle is drawn opaque, unlike Nokia's
		// DirectGraphics, which blends by that alpha.
		g.setColor(argb & 0xffffff);
		g.fillTriangle(x1, y1, x2, y2, x3, y3);
		g.setColor(color);
	}
}
