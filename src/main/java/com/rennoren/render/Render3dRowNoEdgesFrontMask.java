/*
 * Draws one horizontal span of a face into pixels and zbuf, stepping the depth from z1 to z2 in
 * whole numbers with a running error term so that no division happens per pixel. A pixel is
 * written only where its depth is at least the stored one. drawRowClip does the same with long
 * depths and also keeps writes inside the row.
 */
package com.rennoren.render;

// a Render3dRow that fills face pixels through a mask, without drawing edges.
final class Render3dRowNoEdgesFrontMask extends Render3dRow {
	
	void drawRowNoClip(int ix, int x1, int x2, int ex1, int ex2, int z1, int z2) {
	
		int xRange = x2 - x1;
		int zRange = z2 - z1;
		int sgn = 1;
		if (zRange < 0) {
			zRange = -zRange;
			sgn = -1;
		}
		int disc = xRange;
		int zIncr = xRange > 0 ? zRange/xRange : 0;
		// Example: x 0 to 4 with z 0 to 10 gives zIncr 2 and deltadisc -4, so the depths drawn are
		// 0, 2, 5, 7 and 10.
		int deltadisc =  2*(zIncr*xRange - zRange);
		zIncr *= sgn;
		
		xRange *= 2;
		
		int x = x1;
		while (x <= x2) {
			
		    if (z1 >= zbuf[ix]) {
		        // Only the notmask bits of the old pixel survive before faceColor is ORed in.
		        pixels[ix] = (pixels[ix] & notmask) | faceColor;
		        zbuf[ix] = z1;
			}
			
			z1 += zIncr;
			disc += deltadisc;
			if (disc < 0) {
				disc += xRange;
				z1 += sgn;
			}
			
			ix += 1;
			x += 1;
		}
	}
	
	void drawRowClip(int ix, int x1, int x2, int ex1, int ex2, long z1, long z2) {
	
		int xRange = x2 - x1;
		long zRange = z2 - z1;
		int sgn = 1;
		if (zRange < 0) {
			zRange = -zRange;
			sgn = -1;
		}
		int disc = xRange;
		long zIncr = xRange > 0 ? zRange/xRange : 0;
		int deltadisc =  2*(int)(zIncr*xRange - zRange);
		zIncr *= sgn;
		
		xRange *= 2;
		
		// Only the right end is clamped; pixels left of 0 still advance ix and z1 but are skipped
		// below.
		if (x2 >= dx) {
			x2 = dx - 1;
		}
		
		int x = x1;
		while (x <= x2) {
			
		    // The upper depth bound keeps the int cast on the next write in range.
		    if ((x >= 0) && (z1 >= zbuf[ix]) && (z1 <= 1000000000)) {
		        pixels[ix] = (pixels[ix] & notmask) | faceColor;
		        zbuf[ix] = (int)(z1);
			}
			
			z1 += zIncr;
			disc += deltadisc;
			if (disc < 0) {
				disc += xRange;
				z1 += sgn;
			}
			
			ix += 1;
			x += 1;
		}
	}
	
}
