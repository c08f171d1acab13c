package com.rennoren.polyslice;

/**
 * A corner of a PolyCell, shared by every edge and face that meets there.
 */
final class PolyVertex {
  /**
   * The position; PolyFace and PolyEdge hand this array out, so it is never replaced.
   */
  double[] x = new double [3];
  /**
   * Screen position and visibility, set by PolyCell.calcScrnVertices.
   */
  int scrnx, scrny;
  boolean bVisible;
  /**
   * Signed distance to the plane of the cut under way; 0 within PolySlice's tolerance.
   */
  double dist;
  PolyVertex next;
}
