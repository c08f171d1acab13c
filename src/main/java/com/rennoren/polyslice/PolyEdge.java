package com.rennoren.polyslice;

/**
 * This represents an edge of a PolyFace inside a PolyCell
 */
public final class PolyEdge {
	
	/**
	 * vert and face pair by index: PolyFace reads vert[1] when it is face[0], and vert[0]
	 * otherwise.
	 */
	PolyVertex[] vert = new PolyVertex [2];
    PolyFace[] face = new PolyFace [2];
    PolyEdge next, prev;
	boolean bVisible;
    double[] v3 = new double [3];
    int ixInner;
    int slicetype;

	/**
	 * Move along to the next edge in the list of edges
	 * @param bHide move only to the next visible edge
	 */
	public PolyEdge getNextEdge (boolean bHide) {
        PolyEdge e = next;
        if (bHide) {
	        while (e != null && ! e.bVisible)
	            e = e.next;
        }
        return e;
    }

	/**
	 * Get one of the two vertexes that describe this edge
	 * @param ix which vertex to get.. must be 0 or 1.
	 */
	public double[] getVertex (int ix) {
		// Checks ix before indexing vert, so a bad index fails with a message naming the index and
		// value.
		if (ix<0||ix>1)
			throw new ArrayIndexOutOfBoundsException ("PolyEdge.getVertex " + ix);
		return vert [ix].x;
	}
}
