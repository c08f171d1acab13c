package com.rennoren.polyslice;

import java.awt.Color;
import java.awt.Graphics;

/**
 * This class represents a solid made of polygonal faces.  
 * It can be drawn as a wireframe or colored version using drawEdges
 * or drawPolys, and its faces and edges can be walked.
 */
public final class PolyCell {

    /**
     * Each field heads a list linked through next; null means the list is empty.
     */
    PolyVertex    verts;
    PolyEdge      edges;
    PolyFace      faces;
    PolyCell      next;
	
	/** Get the number of faces on this cell */
    public int getFaceCount () {
        int count = 0;
        PolyFace f = faces;
        while (f != null) {
            count++;
            f = f.next;
        }
        return count;
    }

	/** 
	 * Get the first visible if bHide==true, or just the first facet on this cell 
	 * @param bHide pick the first one visible from the camera, or just the first
	 */
    public PolyFace getFirstFace (boolean bHide) {
        PolyFace f = faces;
        if (bHide && f != null && ! f.bVisible) {
        	f = f.getNextFace (true);
        }
        return f;
    }

	/**
	 * Get a count of the polygon edges in the cell
	 */
    public int getEdgeCount () {
        int count = 0;
        PolyEdge e = edges;
        while (e != null) {
            count++;
            e = e.next;
        }
        return count;
    }

	/**
	 * Get the first visible or the first edge for the cell
	 * @param bHide first one visible from the camera, or just the first
	 */
    public PolyEdge getFirstEdge (boolean bHide) {
        PolyEdge e = edges;
        if (bHide && e != null && ! e.bVisible) {
        	e = e.getNextEdge (true);
        }
        return e;
    }

    /**
     * Scratch space shared by every cell, so projection must not run on two threads at once.
     */
    static double vrot [] = new double [3];

	// table of 1/sqrt(x) for x in (0,1]
	static float[] sqrts = new float [1001];
	/**
	 * sqrts[m] is 1/sqrt(m/1000); for example, sqrts[250] = 1/sqrt(0.25) = 2.
	 */
	static final double sqrtl = sqrts.length-1;
	
	static {
		int len = sqrts.length;
		for (int m=1;m<len;m++)
			sqrts [m] = (float) (1. / Math.sqrt ((double) m / (len-1)));
		// 1/sqrt(0) is infinite, so index 0 reuses the value at index 1.
		sqrts [0] = sqrts [1];
	}
	

	/**
	 * Work out the screen coordinates for this cell given the camera / viewing parameters.
     * 
     * @param xbase x position on screen to consider the 0 on the x axis
     * @param ybase y position on screen to consider the 0 on the y axis
     * @param pixels scale metric
     * @param myNormal the camera normal
     * @param bHide calc facet visibility at the same time
     * @param scalefac scaling factor
     * @param rot3 rotation matrix
     * @return false if the cell has no vertices
	 */
    public boolean calcScrnVertices (double xbase, double ybase, int pixels, double myNormal [], boolean bHide, double scalefac, double[][] rot3) {
        if (verts == null)
            return false;
        // Integer halving puts the origin at the center and scales unit coordinates to half the
        // size. For example, pixels=400 shifts by 200 and multiplies scalefac by 200.
        pixels /= 2;
        xbase += pixels;
        ybase += pixels;
        scalefac *= pixels;
        // Oblique projection: x is sheared by depth times normal[0]/normal[2], so normal[2] must
        // be nonzero.
        double myTan = myNormal [0] / myNormal [2];
        // Without hiding, every vertex is projected and all visibility flags are left untouched.
        if (! bHide) {
            PolyVertex v = verts;
            while (v != null) {
            	for (int j=0; j<3; j++) {
	                double[] rot3row = rot3 [j];
	                double dval = 0.;
	                for (int k=0; k<3; k++)
	                    dval += rot3row [k] * v.x [k];
	                vrot [j] = dval;
            	}
                v.scrnx = (int) (xbase + (vrot [0] - myTan * vrot [2]) * scalefac);
                v.scrny = (int) (ybase + vrot [1] * scalefac);
                v = v.next;
            }
            return true;
        }
        // Clear everything first, because visible faces only set flags to true. Edges and vertices
        // used only by back faces stay false.
        PolyVertex v = verts;
        while (v != null) {
            v.bVisible = false;
            v = v.next;
        }
        PolyEdge e = edges;
        while (e != null) {
            e.bVisible = false;
            e = e.next;
        }
        PolyFace f = faces;
        while (f != null) {
            double dot = 0.;
            for (int j=0; j<3; j++) {
                double rot3row [] = rot3 [j];
                double dval = 0.;
                for (int k=0; k<3; k++)
                    dval += rot3row [k] * f.normal [k];
                f.rotNormal [j] = dval;
                dot += dval * myNormal [j];
            }
            // A face is visible when its rotated normal points against the camera normal; a dot
            // product of exactly 0 counts as hidden.
            f.bVisible = (dot<0.);
            if (f.bVisible) {
                // This is the raw backing array; only the first edgecount entries are read.
                PolyEdge ea [] = f.edgevec.elementData;
                for (int j=0; j<f.edgecount; j++) {
                    e = ea [j];
                    e.bVisible = true;
                    e.vert [0].bVisible = true;
                    e.vert [1].bVisible = true;
                }
            }
            f = f.next;
        }
        // Only visible vertices are projected, so hidden ones keep the screen coordinates from an
        // earlier call.
        v = verts;
        while (v != null) {
            if (v.bVisible) {
            	for (int j=0; j<3; j++) {
	                double[] rot3row = rot3 [j];
	                double dval = 0.;
	                for (int k=0; k<3; k++)
	                    dval += rot3row [k] * v.x [k];
	                vrot [j] = dval;
            	}
                v.scrnx = (int) (xbase + (vrot [0] - myTan * vrot [2]) * scalefac);
                v.scrny = (int) (ybase + vrot [1] * scalefac);
            }
            v = v.next;
        }
        return true;
    }
	
	/**
	 * Scratch buffers and lighting constants for drawPolys.
	 */
	static int [] xarray = null,yarray = null;
    final static double sqrt3m = 1./Math.sqrt (3.);
	/**
	 * Unit length: each component squared is 1/3, and the three sum to 1.
	 */
	final static double[] lightNormal = {sqrt3m,-sqrt3m,sqrt3m};
	static float [] drawPolysClr = new float [3];
	
	/**
	 * Fills the visible faces onto the Graphics, each in its own color,
	 * optionally shaded by the angle to the light source.
	 */
    public void drawPolys (Graphics g, boolean bShaded) {
        PolyFace f = faces;
        while (f != null) {
            if (f.bVisible) {
                if (xarray == null || f.edgecount > xarray.length)
                    xarray = new int [f.edgecount+10];
                if (yarray == null || f.edgecount > yarray.length)
                    yarray = new int [f.edgecount+10];
                PolyEdge ea [] = f.edgevec.elementData;
                for (int m=0; m<f.edgecount; m++) {
                    PolyEdge e = ea [m];
                    PolyVertex v;
                    // Takes the endpoint of edge m on this face's side, so the polygon follows the
                    // face's edge order.
                    if (e.face [0] == f)
                        v = e.vert [0];
                    else
                        v = e.vert [1];
                    xarray [m] = v.scrnx;
                    yarray [m] = v.scrny;
                }
                float fac1 = 0f;
                if (bShaded) {
                	double dot1 = 0., dot2=0.;
                	for (int k=0; k<3; k++) {
                		dot1 += lightNormal [k] * f.rotNormal [k];
                		dot2 += f.rotNormal [k] * f.rotNormal [k];
                	}
                	// a little visible brightness.. 
                    fac1 = 0.4f;
                    dot1 *= 0.9;
                    if (dot1 > 0.) {
                    	// normalize for the length of the rotated normal
                    	if (dot2 > 1.) {
	                    	dot1 /= dot2;
    	                	dot2 = 1. / dot2;
                    	}
                        int m = (int) (dot2 * sqrtl);
                        fac1 += dot1 * sqrts [m];
                    }
                } else
                	// unshaded: flat, brightened color
                	fac1 = 1.2f;
                for (int k=0; k<3; k++) {
                	drawPolysClr [k] = fac1 * f.clr [k];
                	if (drawPolysClr [k] > 1f) {
                		drawPolysClr [k] = 1f;
                	}
                }
                // Color's float constructor rejects values outside 0 to 1; only the upper bound is
                // clamped here.
                g.setColor (new Color (drawPolysClr [0], drawPolysClr [1],  drawPolysClr [2]));
                g.fillPolygon (xarray, yarray, f.edgecount);
            }
            f = f.next;
        }
    }

	/**
	 * Draws the edges as a wire frame.
	 */
    public void drawEdges (Graphics g, Color clr, boolean bHide) {
        g.setColor (clr);
        PolyEdge e = edges;
        while (e != null) {
            // With bHide, this relies on flags from the last calcScrnVertices call made with bHide
            // true.
            if (! bHide || e.bVisible)
                g.drawLine (e.vert [0].scrnx, e.vert [0].scrny, e.vert [1].scrnx, e.vert [1].scrny);
            e = e.next;
        }
    }

	/**
	 * Returns the largest squared distance of a vertex from the origin.
	 */
    public double getMaxSq () {
        // Starts at 0, so a cell with no vertices returns 0.
        double maxsq = 0.;
        PolyVertex v = verts;
        while (v != null) {
            double sq = 0.;
            for (int j=0; j<3; j++)
                sq += v.x [j] * v.x [j];
            if (sq > maxsq)
                maxsq = sq;
            v = v.next;
        }
        return maxsq;
    }

	/**
	 * Take a vertex and get the screen coordinates for it.
	 */
    public static void vertToScrn (double vert[], 
    		double xbase, double ybase, int pixels, double myNormal [], double scalefac, double[][] rot3, int[] scrnvert) {
        // Same projection as calcScrnVertices, and it also writes the shared vrot scratch array.
        pixels /= 2;
        xbase += pixels;
        ybase += pixels;
        scalefac *= pixels;
        double myTan = myNormal [0] / myNormal [2];
        {
        	for (int j=0; j<3; j++) {
	            double[] rot3row = rot3 [j];
	            double dval = 0.;
	            for (int k=0; k<3; k++)
	                dval += rot3row [k] * vert [k];
	            vrot [j] = dval;
        	}
            scrnvert [0] = (int) (xbase + (vrot [0] - myTan * vrot [2]) * scalefac);
            scrnvert [1] = (int) (ybase + vrot [1] * scalefac);
        }
    }
}
