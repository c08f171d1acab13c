/*
 * Fills one row in three runs: edge color from x1 through ex1, face color up to ex2, and edge
 * color from ex2 through x2. Depth is stepped by an integer error term, and a pixel is written
 * only where its z is strictly greater than the stored one, so a tie keeps the earlier pixel.
 * drawRowClip also skips columns below 0 and stops at dx - 1.
 */
package com.rennoren.render;

final class Render3dRowEdgesBack extends Render3dRow {
	
	void drawRowNoClip(int ix, int x1, int x2, int ex1, int ex2, int z1, int z2) {
		// Setting ex2 to x2 + 1 empties the right edge run; setting ex1 to x2 makes the left edge
		// run cover the whole row.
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
		// deltadisc is minus twice the remainder of zRange / xRange. For x 0..4 and z 0..10,
		// deltaz is 2, deltadisc is -4 and disc starts at 4, so z steps 0, 2, 5, 7, 10 and lands
		// on z2.
		deltadisc = 2 * (deltaz * xRange - zRange);
		deltaz *= sgn;
		xRange *= 2;

		for (; x1 <= ex1; x1++) {
			if (z1 > zbuf[ix]) {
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
			if (z1 > zbuf[ix]) {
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
			if (z1 > zbuf[ix]) {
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
		// This clamp runs before the ex clamps, so the edge runs are also cut off at dx - 1.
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

		// The cast loses nothing, because the difference is minus the remainder of zRange / xRange
		// and is smaller in size than xRange.
		deltadisc = 2 * (int)(deltaz * xRange - zRange);
		deltaz *= sgn;
		xRange *= 2; 

		for (; x1 <= ex1; x1++) {
			// x1 >= 0 is tested first, so zbuf is not read for columns left of 0, although ix
			// still advances. The upper bound keeps every stored z within int range for the cast.
			if (x1 >= 0 && z1 > zbuf[ix] && z1 <= 1000000000L) {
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
			if (x1 >= 0 && z1 > zbuf[ix] && z1 <= 1000000000L) {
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
			if (x1 >= 0 && z1 > zbuf[ix] && z1 <= 1000000000L) {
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
