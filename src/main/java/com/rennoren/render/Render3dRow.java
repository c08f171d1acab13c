/*
 * Abstract base for row fillers that write one horizontal run of a face into a shared pixel array
 * and depth buffer; makeRowRenderer picks the concrete filler from an integer code. Callers set
 * the arrays, the colors and, for masked types, the mask, and each draw call then reads those
 * fields.
 */
package com.rennoren.render;

abstract class Render3dRow {
	
	static final int TYPE_NOEDGES_FRONT = 1;
	static final int TYPE_EDGES_FRONT = 2;
	static final int TYPE_NOEDGES_BACK = 3;
	static final int TYPE_EDGES_BACK = 4;
	static final int TYPE_NOEDGES_FRONT_MASK = 5;
	static final int TYPE_EDGES_FRONT_MASK = 6;
	static final int TYPE_NOEDGES_BACK_MASK = 7;
	static final int TYPE_EDGES_BACK_MASK = 8;
	
	/**
	 * Codes 1 to 8 each map to one subclass; any other code throws RuntimeException.
	 */
	static Render3dRow makeRowRenderer(int type) {
		switch (type) {
		case TYPE_NOEDGES_FRONT: return new Render3dRowNoEdgesFront();
		case TYPE_EDGES_FRONT: return new Render3dRowEdgesFront();
		case TYPE_NOEDGES_BACK: return new Render3dRowNoEdgesBack();
		case TYPE_EDGES_BACK: return new Render3dRowEdgesBack();
		case TYPE_NOEDGES_FRONT_MASK: return new Render3dRowNoEdgesFrontMask();
		case TYPE_EDGES_FRONT_MASK: return new Render3dRowEdgesFrontMask();
		case TYPE_NOEDGES_BACK_MASK: return new Render3dRowNoEdgesBackMask();
		case TYPE_EDGES_BACK_MASK: return new Render3dRowEdgesBackMask();
		default: throw new RuntimeException("Render3dRow.makeRenderer: bad type " + type);
		}
		
	}
	
	/**
	 * Holds ~(mask & 0xffffff), so its top 8 bits are always set and masked fillers keep those
	 * bits of every pixel they write.
	 */
	int notmask;
	int edgeColor;
	int faceColor;
	int[] pixels;
	int[] zbuf;
	/**
	 * Within these classes only drawRowClip reads dx, as the exclusive upper bound on x; the
	 * one-argument setPixels leaves dx and zbuf as they were.
	 */
	int dx;
	
	void setPixels(int[] pixels, int[] zbuf, int dx) {
		this.pixels = pixels;
		this.zbuf = zbuf;
		this.dx = dx;
	}
	
	void setPixels(int[] pixels) {
		this.pixels = pixels;
	}

	void setColors(int faceColor, int edgeColor) {
		this.edgeColor = edgeColor;
		this.faceColor = faceColor;
	}
	
	void setMask(int mask) {
		// only the low 24 bits of a pixel are replaced by masked renderers
		mask = mask & 0xffffff;
		notmask = ~mask;
	}
	
	/**
	 * ix is the array index of x1, and x1 to x2 is drawn inclusive; edge fillers treat x1..ex1 and
	 * ex2..x2 as edge runs.
	 */
	abstract void drawRowNoClip(int ix, int x1, int x2, int ex1, int ex2, int z1, int z2);

	abstract void drawRowClip(int ix, int x1, int x2, int ex1, int ex2, long z1, long z2);

}
