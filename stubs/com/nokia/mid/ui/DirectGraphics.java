// Stand-in for the Nokia UI API (com.nokia.mid.ui), which no registry serves: only the members the game calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectGraphics {
	private final Graphics g;

	DirectGraphics(Graphics g) {
		this.g = g;
	}

	// Fills the triangle in the colour argb (its alpha is ignored) through the MIDP Graphics.
	public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argb) {
		int color = g.getColor();
		g.setColor(argb & 0xffffff);
		g.fillTriangle(x1, y1, x2, y2, x3, y3);
		g.setColor(color);
	}
}
