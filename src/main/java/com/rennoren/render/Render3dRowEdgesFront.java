/*
 * Draws a row as edge, face and edge runs with the same stepped depth as the back filler, but it
 * writes wherever the new z is greater than or equal to the stored one. As a result, a later row
 * at equal depth replaces what is there. The clip variant adds the bounds x >= 0, x < dx and z <=
 * 1000000000.
 */
package com.rennoren.render;

final class Render3dRowEdgesFront extends Render3dRow {
	
	void drawRowNoClip(int ix, int x1, int x2, int ex1, int ex2, int z1, int z2) {
		// An ex2 past the row leaves no right edge run, and an ex1 past the row turns the whole
		// row into edge color.
		if (ex2 > x2) ex2 = x2 + 1;
		if (ex1 > x2) ex1 = x2;
		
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
		// When x1 equals x2, xRange is 0 and deltaz is 0, so the single pixel gets z1 unchanged.
		deltadisc = 2 * (deltaz * xRange - zRange);
		deltaz *= sgn;
		xRange *= 2;

		for (; x1 <= ex1; x1++) {
			// >= rather than > lets equal depths overwrite.
			if (z1 >= zbuf[ix]) {
				pixels[ix] = edgeColor;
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
		for (; x1 < ex2; x1++) {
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
		for (; x1 <= x2; x1++) {
			if (z1 >= zbuf[ix]) {
				pixels[ix] = edgeColor;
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
		// Taken before the clamp, so z keeps the unclipped rate.
		int xRange = x2 - x1;
		// The clamp comes after xRange is fixed, which keeps the interpolation rate of the full
		// row.
		if (x2 >= dx) x2 = dx-1;
		if (ex2 > x2) ex2 = x2 + 1;
		if (ex1 > x2) ex1 = x2;

		int disc;
		int sgn = 1;
		long zRange = z2 - z1;
		if (zRange < 0) {
			zRange = -zRange;
			sgn = -1;
		}
		int deltadisc;
		disc = xRange;
		
		// step z across the row with an integer error term
		long deltaz = xRange > 0 ? zRange / xRange : 0;
		// Narrowing to int is exact, because the value is minus the remainder of zRange / xRange.
		deltadisc = 2 * (int)(deltaz * xRange - zRange);
		deltaz *= sgn;
		xRange *= 2; 

		for (; x1 <= ex1; x1++) {
			// The x1 >= 0 test comes first, so zbuf is not read for columns left of 0 while ix
			// keeps pace. The z cap keeps the int cast lossless.
			if (x1 >= 0 && z1 >= zbuf[ix] && z1 <= 1000000000L) {
				pixels[ix] = edgeColor;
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
		for (; x1 < ex2; x1++) {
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
		for (; x1 <= x2; x1++) {
			if (x1 >= 0 && z1 >= zbuf[ix] && z1 <= 1000000000L) {
				pixels[ix] = edgeColor;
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
