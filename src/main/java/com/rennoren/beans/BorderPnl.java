package com.rennoren.beans;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Panel;

/**
 * This class is just a panel with a border. 
 */

public class BorderPnl extends Panel {
	public BorderPnl () {
		super (null);
		setLayout (null);
	}
	
	/**
	 * Our paint consists of painting the rectangle in the
	 * background color and then drawing a rectangular border.
	 */
	public void paint (Graphics g) {
		Dimension dim = getSize ();
		int dx = dim.width;
		int dy = dim.height;
		
		g.setColor (getBackground ());
        g.fillRect (0, 0, dx, dy);
        
        // drawLine includes both end points, so the last column and row are width-1 and height-1.
        // Without this the right and bottom lines would fall outside the panel.
        dx--;
        dy--;
        g.setColor (Color.black);
        g.drawLine (0, 0, dx, 0);
        g.drawLine (0, 0, 0, dy);
        g.drawLine (dx, 0, dx, dy);
        g.drawLine (0, dy, dx, dy);
	}

	/**
	 * Our update just calls paint, without clearing the background first.
	 */
	public void update (Graphics g) {
		// paint already fills the whole area, so the usual background clear before paint would
		// only draw it twice.
		paint (g);
	}
	
}
