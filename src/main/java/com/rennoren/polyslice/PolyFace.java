package com.rennoren.polyslice;

/**
 *  A class which describes one of the polygons which make up 
 *  a PolyCell.  You can walk them by getting one off a 
 *  PolyCell using PolyCell.getFirstFace, and then just keep going 
 *  using the {@link #getNextFace} method.  <tt>bHide</tt> 
 *  essentially says "don't show me anything which I can't 
 *  see from the camera"
 */

public final class PolyFace {
	
	/**
	 * Initial capacity 10. edgecount, not the vector's size, bounds reads of elementData.
	 */
	EdgeVector edgevec = new EdgeVector (10);
    double[] normal = new double [3];
    double[] rotNormal = new double [3];
    int edgecount;
    float clr [] = new float [3];
    boolean bVisible;
	int faceIndex;
    PolyFace next, prev;

	/**
	 * Drill forward to the next surface which you are allowed to see
	 * @param bHide if true then skip faces marked invisible by
	 * PolyCell.calcScrnVertices
	 */
	public PolyFace getNextFace (boolean bHide) {
        PolyFace f = next;
        if (bHide) {
	        while (f != null && ! f.bVisible)
	            f = f.next;
        }
        return f;
    }

	/**
	 * How many vertices does this face have?
	 * @return they are numbered from 0 to vertCount-1
	 */
	public int getVertCount () {
		// A closed polygon has as many vertices as edges.
		return edgecount;
	}

	/**
	 * @param norm a length of 3+ double array into which the normal will be copied
	 * @see #getNormal()
	 */
	public void getNormal (double[] norm) {
		for (int m=0; m<3; m++)
			norm [m] = normal [m];
	}

	/**
	 * This getNormal method returns the 
	 * class' own internal array.
	 * @return do <u>not</u> modify the returned array
	 * @see #getNormal(double[])
	 */
	public double[] getNormal () {
		// This is the live array that calcScrnVertices rotates for visibility and shading, so
		// changing it alters both.
		return normal;
	}

	/**
	 * Copies a vertex of this face.
	 * @param vi which vert from the list you want
	 * @param vert a length 3 or more double array into which the first three
	 * coordinates of the vertex are copied
	 * @see #getVert(int)
	 */
	public void getVert (int vi, double[] vert) {
		// Vertex vi is the endpoint of edge vi on this face's side; vi must be below edgecount.
		PolyEdge e = edgevec.elementAt (vi);
		PolyVertex v;
		if (e.face [0] == this)
			v = e.vert [1];
		else
			v = e.vert [0];
		for (int m=0;m<3;m++)
			vert [m] = v.x [m];
		
	}
	/**
	 * Returns the vertex's own internal array, not a copy.  Don't modify it.
	 * @param vi vertex number in the range 0 to vertCount-1
	 * @return three or more doubles in an array 
	 * @see #getVert(int, double[])
	 */
	public double[] getVert (int vi) {
		// Picks the same endpoint as getVert(int, double[]) but returns the vertex's own array.
		PolyEdge e = edgevec.elementAt (vi);
		if (e.face [0] == this)
			return e.vert [1].x;
		return e.vert [0].x;
	}

	
	/**
	 * Copies three floats, so clr needs a length of at least 3.
	 */
	public void getColor (float[] clr) {
		for (int m=0; m<3; m++)
			clr [m] = this.clr [m];
	}

	/**
	 * Returns the internal color array; do not modify it.
	 */
	public float[] getColor () {
		return clr;
	}

	public int getFaceIndex () {
		return faceIndex;
	}
}
