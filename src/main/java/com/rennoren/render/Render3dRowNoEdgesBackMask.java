/*
 * Fills x1 through x2 with faceColor under the mask, keeping each pixel's bits set in notmask. A
 * pixel is written only where the stepped z strictly beats the stored depth. ex1 and ex2 are
 * ignored. The clip variant clamps x2 to dx - 1 after taking the slope, and skips columns below 0
 * and z above 1000000000.
 */
package com.rennoren.render;

final class Render3dRowNoEdgesBackMask extends Render3dRow {
	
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
		// With x1 == x2, xRange is 0, deltaz is 0 and only one pixel is drawn, at z1.
		deltadisc = 2 * (deltaz * xRange - zRange);
		deltaz *= sgn;
		xRange *= 2;

		for (; x1 <= x2; x1++) {
			if (z1 > zbuf[ix]) {
				// The old pixel keeps the bits set in notmask, and faceColor is ORed over them.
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

		// The clamp comes after xRange is used, so clipping does not change the depth slope.
		if (x2 >= dx) x2 = dx-1;
		for (; x1 <= x2; x1++) {
			// Short-circuit order avoids reading zbuf when x1 < 0. The z cap keeps the int cast
			// lossless.
			if (x1 >= 0 && z1 > zbuf[ix] && z1 <= 1000000000) {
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
	}

}
