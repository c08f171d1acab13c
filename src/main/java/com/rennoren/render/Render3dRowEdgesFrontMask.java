/*
 * Masked version of the edge, face, edge row filler that accepts ties. A written pixel keeps its
 * bits under notmask and has the run's color ORed on. Depth is stepped by an integer error term so
 * that the last column reaches z2. drawRowClip applies the column bounds 0..dx-1 and the z cap
 * before each write.
 */
package com.rennoren.render;

final class Render3dRowEdgesFrontMask extends Render3dRow {
	
	void drawRowNoClip(int ix, int x1, int x2, int ex1, int ex2, int z1, int z2) {
		// These clamps bound ex1 to x2 and ex2 to x2 + 1, so the edge and face loops stop inside
		// the row.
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
		// For x 0..3 and z 10..3: zRange is 7, sgn is -1, deltaz is 2 and deltadisc is -2. disc
		// goes 3, 1, then -1 becomes 5, so z runs 10, 8, 5, 3.
		deltadisc = 2 * (deltaz * xRange - zRange);
		deltaz *= sgn;
		xRange *= 2;

		for (; x1 <= ex1; x1++) {
			if (z1 >= zbuf[ix]) {
				// Bits cleared in notmask are replaced, and edgeColor is ORed in unchanged.
				pixels[ix] = (pixels[ix] & notmask) | edgeColor;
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
				pixels[ix] = (pixels[ix] & notmask) | faceColor;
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
				pixels[ix] = (pixels[ix] & notmask) | edgeColor;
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
		// Clamping after xRange is taken keeps the unclipped slope.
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
		// The int cast is exact, because the value is minus the remainder of zRange / xRange.
		deltadisc = 2 * (int)(deltaz * xRange - zRange);
		deltaz *= sgn;
		xRange *= 2; 

		for (; x1 <= ex1; x1++) {
			// Columns left of 0 are skipped before zbuf is read. z above 1000000000 is never
			// stored, so the int cast cannot truncate.
			if (x1 >= 0 && z1 >= zbuf[ix] && z1 <= 1000000000L) {
				pixels[ix] = (pixels[ix] & notmask) | edgeColor;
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
				pixels[ix] = (pixels[ix] & notmask) | faceColor;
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
				pixels[ix] = (pixels[ix] & notmask) | edgeColor;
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
