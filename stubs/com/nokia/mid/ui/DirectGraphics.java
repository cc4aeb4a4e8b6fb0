// Stand-in for the handset's Nokia UI API (not served by any registry): image flips and rotation through
// MIDP 2.0 drawRegion, and alpha colours through the emulator's AWT graphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import org.microemu.device.j2se.J2SEDisplayGraphics;

public class DirectGraphics {

	public static final int FLIP_HORIZONTAL = 8192;
	public static final int FLIP_VERTICAL = 16384;
	public static final int ROTATE_180 = 180;

	private final Graphics g;

	DirectGraphics(Graphics g) {
		this.g = g;
	}

	public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
		int transform = Sprite.TRANS_NONE;
		// Only these three exact values are mapped; combined flags fall through to no transform,
		// unlike Nokia's DirectGraphics, which combines them.
		if (manipulation == FLIP_HORIZONTAL) {
			transform = Sprite.TRANS_MIRROR;
		} else if (manipulation == FLIP_VERTICAL) {
			transform = Sprite.TRANS_MIRROR_ROT180;
		} else if (manipulation == ROTATE_180) {
			transform = Sprite.TRANS_ROT180;
		}
		g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
	}

	/** Sets the colour with its alpha byte, so later fills blend with what is below. */
	public void setARGBColor(int argb) {
		g.setColor(argb & 0xffffff);
		if (g instanceof J2SEDisplayGraphics) {
			((J2SEDisplayGraphics) g).getGraphics().setColor(new java.awt.Color(argb, true));
		}
	}

	public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argb) {
		setARGBColor(argb);
		g.fillTriangle(x1, y1, x2, y2, x3, y3);
	}
}
