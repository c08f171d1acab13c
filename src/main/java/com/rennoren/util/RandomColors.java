package com.rennoren.util;

import java.util.Date;
import java.util.Random;
import java.util.Vector;

public class RandomColors {
	
	// Picks well separated random colors.  The faces of a randomly
	// rotated octahedron on the unit sphere are repeatedly subdivided,
	// and the projected centroids that fall in the first octant are
	// used as candidate colors.  The colors are then chosen greedily
	// so that each one is as far as possible from those already chosen.
	
	public static final int PRIMARY_OK = 0;
	public static final int PRIMARY_NO = 1;
	public static final int PRIMARY_RANDOM = 2;
	private static final int minColors = 1;
	private Random rand;
	
	private Vector triVec = new Vector();
	private Vector wrkVec = new Vector();
	
	private Vector goodVerts = new Vector();
	
	private double[] vwrk = new double[3];
	
	private int mode = PRIMARY_RANDOM;
	private boolean bAvoidWhite = true;
	
	public RandomColors(){
		this(PRIMARY_RANDOM, true, -1L);
	}
	
	public RandomColors(long seed){
		this(PRIMARY_RANDOM, true, seed);
	}
	
	public RandomColors(int mode, boolean bAvoidWhite) {
		this(mode, bAvoidWhite, -1L);
	}
	
	/**
	 * A negative seed means a time-based seed. Zero or positive seeds repeat the same colors.
	 */
	public RandomColors(int mode, boolean bAvoidWhite, long seed) {
		if (seed < 0) {
			seed = new Date().getTime();
		}
		
		rand = new Random(seed);
		
		setMode(mode);
		setAvoidWhite(bAvoidWhite);
	}
	
	public void setAvoidWhite(boolean bAvoidWhite) {
		this.bAvoidWhite = bAvoidWhite;
	}
	
	public void setMode(int mode) {
		switch (mode) {
			case PRIMARY_OK:
			case PRIMARY_NO:
			case PRIMARY_RANDOM:
				this.mode = mode;
				break;
			default:
				throw new IllegalArgumentException("mode");
				
		}
	}
	
	public float[][] pickColors(int count, int mode) {
		setMode(mode);
		return pickColors(count);
	}
	
	/**
	 * Returns count colors with r, g, b in 0..1 and the largest component scaled to 1. count 0
	 * returns an empty array.
	 */
	public float[][] pickColors(int count) {
		if (count == 0) {
			return new float[0][];
		}
		
		// nskip is the number of the most separated
		// colors that are skipped before choosing.
		
		int nskip = 0;
		
		if (mode == PRIMARY_RANDOM) {
			// Skip a random number (0 to 3) of the leading colors.
			
			nskip = nextPositiveInt() % 4;
			
		} else if (mode == PRIMARY_NO) {
			nskip = 3; // Skip the first three.
		}
		
		goodVerts.removeAllElements();
		
		// Put 6 starting vertices at the ends of the unit axes.
		
		double[][] verts = new double[6][3];
		verts[0][0] = 1.0;
		verts[1][0] = -1.0;
		verts[2][1] = 1.0;
		verts[3][1] = -1.0;
		verts[4][2] = 1.0;
		verts[5][2] = -1.0;
		
		// Now rotate the verts randomly and keep those
		// that land in the first octant.

		double[][] R = makeRandomRotation();
		// vwrk is needed because vecTransform must not write into its own input.
		for (int m=0; m<verts.length; m++) {
			vecTransform(R, verts[m], vwrk);
			System.arraycopy(vwrk, 0, verts[m], 0, 3);
			if (vertInFirstOctant(verts[m])) {
				goodVerts.addElement(verts[m]);
			}
		}
		
		// Make the eight initial triangles,
		// the faces of the rotated octahedron.
		
		double[][][] tri = new double[8][3][];
		int ix = 0;
		// Each face takes one vertex from each axis pair: 2*2*2 = 8 faces.
		for (int m=0; m<2; m++) {
			double[] v1 = m==0 ? verts[0] : verts[1];
			for (int k=0; k<2; k++) {
				double[] v2 = k==0 ? verts[2] : verts[3];
				for (int j=0; j<2; j++) {
					double[] v3 = j==0 ? verts[4] : verts[5];
					
					tri[ix][0] = v1;
					tri[ix][1] = v2;
					tri[ix][2] = v3;
					ix++;
				}
			}
		}
		
		// Start the subdivision from the eight faces.
		
		triVec.removeAllElements();
		for (int m=0; m<8; m++) {
			triVec.addElement(tri[m]);
		}
		tri = null; // to save space.
		
		// Generate ten candidates per color for up to 20 colors,
		// and two per color beyond that.
		
		int targetSize = count;
		if (targetSize < minColors) {
			targetSize = minColors;
		}
		if (targetSize <= 20) {
			targetSize *= 10;
		}
		else {
			targetSize = 200 + 2*(targetSize - 20);
		}
		// For example, count 5 with nskip 2 needs 52 candidates.
		targetSize += nskip;
		
		boolean bFirst = true;

		// Each pass splits every triangle into three and collects the centroids inside the octant.
		// The loop ends when there are enough of them, and throws if a pass finds none.
		while (true) {
			
			wrkVec.removeAllElements();
			int len = triVec.size();
			
			for (int m=0; m<len; m++) {
				
				double[][] t = (double[][])triVec.elementAt(m);
				
				// Sample centroid of each triangle
				
				double[] vmid = new double[3];
				vecAverage(t, vmid);
				if (vertInFirstOctant(vmid)) {
					goodVerts.addElement(vmid);
				}
				
				// Now split each triangle into three
				// around its centroid.  After the first
				// pass only triangles touching the first
				// octant are kept.
				
				for (int k=0; k<3; k++) {
					double[][] tnew = new double[3][];
					tnew[0] = t[k];
					ix = (k+1)%3;
					tnew[1] = t[ix];
					tnew[2] = vmid;
					
					// The first pass keeps every triangle, because after rotation the starting
					// faces may have no vertex in the first octant.
					if (bFirst || triInFirstOctant(tnew)) {
						wrkVec.addElement(tnew);
					}
				}
			}
			
			// Swap so the new triangles become triVec.
			
			Vector vswap = triVec;
			triVec = wrkVec;
			wrkVec = vswap;
			
			// Loop until we have enough points.
			
			ix = goodVerts.size();
			
			// Fail if no point lies in the first octant.
			
			if (ix == 0) {
				throw new RuntimeException("RandomColors failed");
			}
			
			if (ix >= targetSize) {
				break;
			}
			
			bFirst = false;
		}
		wrkVec.removeAllElements();
		triVec.removeAllElements();
		
		return selectVerts(count, nskip);
	}
	
	private double[][] adjustVerts() {
		
		// Each row holds r, g, b and the distance
		// to the nearest chosen color.

		int len = goodVerts.size();
		// With bAvoidWhite, white sits at slot 0 as a color already chosen, so picks are pushed
		// away from it. It is never returned.
		int arLen = bAvoidWhite ? len+1 : len;
		double[][] verts = new double[arLen][4];
		
		// Slot 0 holds white, which is to be avoided.
		
		if (bAvoidWhite) {
			for (int m=0; m<3; m++) {
				verts[0][m] = 1.0;
			}
		}

		int ix = bAvoidWhite ? 1 : 0;
		for (int m=0; m<len; m++) {
			double[] v = (double[])goodVerts.elementAt(m);
			adjustColor(v);
			System.arraycopy(v, 0, verts[ix], 0, 3);
			ix++;
		}
		
		return verts;
	}
	
	private float[][] selectVerts(int count, int nskip){
		double[][] verts = adjustVerts();
		goodVerts.removeAllElements();
		
		int lim = Math.max(count, 1);
		lim += nskip;
		if (bAvoidWhite) {
			lim++;
		}
		int len = verts.length;
		
		// Initial distance of each vertex from the first one.
		
		vwrk = verts[0];
		for (int k=1; k<len; k++) {
			verts[k][3] = colorDist(vwrk, verts[k]);
		}

		// Greedily order the vertices so that each next one
		// is the farthest from those already chosen.

		for (int ct=bAvoidWhite ? 1 : 0; ct<lim; ct++) {
			
			// Find the index of the highest distance color,
			// and swap it into the position at ct.

			double bestDist = -1;
			int ix = -1;
			for (int k=ct; k<len; k++) {
				if (verts[k][3] > bestDist) {
					bestDist = verts[k][3];
					ix = k;
				}
			}
			
			double[] wk = verts[ix];
			verts[ix] = verts[ct];
			verts[ct] = wk;
			
			// Update each remaining vertex's distance to its nearest chosen one.
			
			for (int k=ct+1; k<len; k++) {
				// Column 3 holds each candidate's distance to its nearest chosen color.
				double d = colorDist(wk, verts[k]);
				if (d < verts[k][3]) {
					verts[k][3] = d;
				}
			}
		}
		
		// Return the chosen colors in random order.
		
		int[] ri = randomIntegers(Math.max(1, count));
		float[][] fret = new float[count][3];
		
		int offset = nskip;
		if (bAvoidWhite) {
			offset++;
		}
		
		for (int m=0; m<count; m++) {
			
			int ix = ri[m];
			float[] f = fret[m];
			double[] v = verts[ix+offset];
			for (int k=0; k<3; k++) {
				f[k] = (float)v[k];
			}
		}
		
		return fret;
	}	
	
	private int[] randomIntegers(int count) {

		if (count <= 0) {
			return new int[0];
		}
		
		// Random permutation of 0..count-1: each value is
		// removed from src as it gets picked into dest.
		
		int[] src = new int[count];
		for (int m=0; m<count; m++) {
			src[m] = m;
		}
		int nsrc = count;
		
		int[] dest = new int[count];
		
		for (int m=0; m<count; m++) {
			// Picked values are shifted out of src, so src[0..nsrc) stays distinct and dest is a
			// permutation.
			int ix = nextPositiveInt();
			ix = ix % nsrc;
			
			dest[m] = src[ix];
			
			if (ix < nsrc-1) {
				System.arraycopy(src, ix+1, src, ix, nsrc-ix-1);
			}
			nsrc--;
		}
		
		return dest;
	}
	
	/**
	 * Scales the color so its largest component is 1. This changes the goodVerts array in place.
	 * Unit vectors with no negative components have max at least 1/sqrt(3). For example, (0.6,
	 * 0.8, 0) becomes (0.75, 1, 0).
	 */
	private void adjustColor(double[] v) {
		
		double max = v[0];
		for (int m=1; m<3; m++) {
			max = Math.max(max, v[m]);
		}
		
		for (int m=0; m<3; m++) {
			v[m] /= max;
		}
	}
	
	private double colorDist(double[] v1, double[] v2) {
		
		double d = 0;
		for (int m=0; m<3; m++) {
			// Components are cubed before differencing, so differences near 1 count more than
			// those near 0: 1 vs 0.9 gives 0.271, while 0.1 vs 0 gives 0.001.
			double x = (v1[m]*v1[m]*v1[m]) - (v2[m]*v2[m]*v2[m]);
			d += x*x;
		}
		
		return d;
	}
	
	private boolean triInFirstOctant(double[][] tri) {
		for (int k=0; k<3; k++) {
			if (vertInFirstOctant(tri[k])) {
				return true;
			}
		}
		
		return false;
	}
	
	private boolean vertInFirstOctant(double[] vert) {
		for (int m=0; m<3;m++) {
			if (vert[m] < 0) {
				return false;
			}
		}
		// Also reject points with every component at least 0.85.
		for (int m=0; m<3;) {
			if (vert[m++] < 0.85) {
				break;
			}
			if (m == 3) {
				return false;
			}
		}
		return true;
	}
	
	private static void vecNormalize(double[] v) {
		
		double ssq = 0;
		for (int k=0; k<3; k++) {
			double d = v[k];
			ssq += d*d;
		}
		double factor = 1 / Math.sqrt(ssq);
		
		for (int k=0; k<3; k++) {
			v[k] *= factor;
		}
	}
	
	private static void vecAverage(double[][] v, double[] avg) {
		
		for (int k=0; k<3; k++) {
			avg[k] = 0;
		}
		
        double[] v2;
		
		for (int m=v.length-1; m >= 0; m--) {
			v2 = v[m];
			for (int k=0; k<3; k++) {
				avg[k] += v2[k];
			}
		}
		vecNormalize(avg);
	}
	
	/**
	 * prod must differ from vec, because later rows read vec after earlier rows write prod.
	 */
	private void vecTransform(double[][] M, double[] vec, double[] prod) {
		
		for (int j=0; j<3; j++) {
			double[] MRow = M[j];
			double d = 0;
			for (int k=0; k<3; k++) {
				d += MRow[k]*vec[k];
			}
			prod[j] = d;
		}
	}

	/**
	 * Returns 0..Integer.MAX_VALUE. MIN_VALUE maps to 0 because its negation overflows.
	 */
	private int nextPositiveInt() {
		
		int ix = rand.nextInt();
		if (ix >= 0) {
			;
		} else {
			if (ix != Integer.MIN_VALUE) {
				ix = -ix;
			} else {
				ix = 0;
			}
		}
		
		return ix;
	}
	
	private double[][] makeRandomRotation() {

		double[][] rot3 = new double[3][3];

		// choose a random, uniformly distributed vector on the unit sphere
		double z = 2.0 * rand.nextDouble() - 1.0;
		double r = Math.sqrt(1.0 - z * z);
		double t = rand.nextDouble() * 2.0 * Math.PI;
		double x = r * Math.cos(t);
		double y = r * Math.sin(t);
		
		// now we have a vector on the sphere, rotate around that vector
		// with a random angle
		
		t = rand.nextDouble() * Math.PI; // random rotation around the new axis
		
		double s = Math.sin(t);
		double c = Math.cos(t);
		double ct = 1.0 - c;
		
		// construct a rotation matrix from axis and angle
		
		rot3[0][0] = (ct * x * x) + c;
		rot3[0][1] = (ct * x * y) - (s * z);
		rot3[0][2] = (ct * x * z) + (s * y);
		
		rot3[1][0] = (ct * x * y) + (s * z);
		rot3[1][1] = (ct * y * y) + c;
		rot3[1][2] = (ct * y * z) - (s * x);
		
		rot3[2][0] = (ct * x * z) - (s * y);
		rot3[2][1] = (ct * y * z) + (s * x);
		rot3[2][2] = (ct * z * z) + c;

		return rot3;
	}
}
