/*
 * Draws the same three-run row as the unmasked edge filler, but each written pixel keeps the bits
 * set in notmask and has the edge or face color ORed over them. Depth must be strictly greater
 * than the stored value to win. drawRowClip clamps x2 to dx - 1 after taking the slope from the
 * full row, and skips columns below 0 and z above the cap.
 */
package com.rennoren.render;

final class Render3dRowEdgesBackMask extends Render3dRow {
	
	void drawRowNoClip(int ix, int x1, int x2, int ex1, int ex2, int z1, int z2) {
		// After these clamps, ex1 <= x2 and ex2 <= x2 + 1, so none of the three loops runs past
		// x2.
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
		// For x 0..2 and z 0..3, deltaz is 1, deltadisc is -2 and disc is 2, which gives z values
		// 0, 1, 3.
		deltadisc = 2 * (deltaz * xRange - zRange);
		deltaz *= sgn;
		xRange *= 2;

		for (; x1 <= ex1; x1++) {
			if (z1 > zbuf[ix]) {
				// The old pixel keeps only the bits set in notmask; edgeColor is ORed in as given,
				// so any color bits outside the mask also end up set.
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
			if (z1 > zbuf[ix]) {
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
			if (z1 > zbuf[ix]) {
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
		// xRange was taken from the unclamped x2, so cutting the row here does not change the
		// depth step per column.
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

		// The cast is exact, since this is minus the remainder of zRange / xRange.
		deltadisc = 2 * (int)(deltaz * xRange - zRange);
		deltaz *= sgn;
		xRange *= 2; 

		for (; x1 <= ex1; x1++) {
			// Short-circuit order keeps zbuf unread when x1 < 0. Capping z1 at 1000000000 means
			// the int cast never truncates a stored depth.
			if (x1 >= 0 && z1 > zbuf[ix] && z1 <= 1000000000L) {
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
			if (x1 >= 0 && z1 > zbuf[ix] && z1 <= 1000000000L) {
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
			if (x1 >= 0 && z1 > zbuf[ix] && z1 <= 1000000000L) {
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
