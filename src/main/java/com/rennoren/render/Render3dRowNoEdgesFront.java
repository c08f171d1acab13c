/*
 * Fills x1 through x2 with the face color and ignores ex1 and ex2. Depth is stepped by an integer
 * error term, and a pixel is written wherever the new z is greater than or equal to the stored z,
 * so equal depths overwrite. The clip variant also skips columns below 0 or at dx and beyond, and
 * any z over 1000000000.
 */
package com.rennoren.render;

final class Render3dRowNoEdgesFront extends Render3dRow {
	
	void drawRowNoClip(int ix, int x1, int x2, int ex1, int ex2, int z1, int z2) {
		
		int disc;
		int sgn = 1;
	    int xRange = x2 - x1;
		int zRange = z2 - z1;
		if (zRange < 0) {
			zRange = -zRange;
			sgn = -1;
		}
		int deltadisc;
		disc = xRange;

		// step z across the row with an integer error term
		int deltaz = xRange > 0 ? zRange / xRange : 0;
		// For x 0..4 and z 8..2: sgn is -1, deltaz is 1 and deltadisc is -4, so z runs 8, 7, 5, 4,
		// 2 and ends at z2.
		deltadisc = 2 * (deltaz * xRange - zRange);
		deltaz *= sgn;
		xRange *= 2;

		for (; x1 <= x2; x1++) {
			if (z1 >= zbuf[ix]) {
				pixels[ix] = faceColor;
				zbuf[ix] = z1;
			}
			ix++;
			z1 += deltaz;
			disc += deltadisc;
			if (disc < 0) {
				disc += xRange;
				z1 += sgn;
			}
		}
	}
	
	void drawRowClip(int ix, int x1, int x2, int ex1, int ex2, long z1, long z2) {
		
		int disc;
		int sgn = 1;
	    int xRange = x2 - x1;
		long zRange = z2 - z1;
		if (zRange < 0) {
			zRange = -zRange;
			sgn = -1;
		}
		int deltadisc;
		disc = xRange;
		
		// step z across the row with an integer error term
		long deltaz = xRange > 0 ? zRange / xRange : 0;

		deltadisc = 2 * (int)(deltaz * xRange - zRange);
		deltaz *= sgn;
		xRange *= 2;

		// Clamping after the step sizes are fixed keeps the full row's slope.
		if (x2 >= dx) x2 = dx-1;
		for (; x1 <= x2; x1++) {
			// Columns left of 0 are skipped before zbuf is read. The z cap keeps the int cast from
			// truncating.
			if (x1 >= 0 && z1 >= zbuf[ix] && z1 <= 1000000000L) {
				pixels[ix] = faceColor;
				zbuf[ix] = (int)z1;
			}
			ix++;
			z1 += deltaz;
			disc += deltadisc;
			if (disc < 0) {
				disc += xRange;
				z1 += sgn;
			}
		}
	}

}
