/*
 * Builds a cube with makeCube, cuts it with doSlice half-spaces, keeping the side where the dot
 * product with the normal is at most the offset, and checks the resulting PolyCell with check. All
 * tests share one slicer, and each starts with makeCube so no earlier cell carries over.
 */
package com.rennoren.polyslice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.IdentityHashMap;
import java.util.Map;

import org.junit.Test;

public class PolySliceTest {

  private final PolySlice slicer = new PolySlice ();

  /**
   * Checks the counts, and that each face is a convex polygon in its plane, run
   * counter-clockwise about its normal, with the whole cell on its inner side.
   * Returns the face with index fi.
   */
  private static PolyFace check (final PolyCell cell, final int faces, final int verts,
                                 final int fi) {
    // The identity map counts a shared vertex array once, so faces must share vertex objects for
    // the count to match.
    Map<double[], Boolean> vs = new IdentityHashMap<> ();
    for (PolyFace f = cell.getFirstFace (false); f != null; f = f.getNextFace (false))
      for (int i=0; i<f.getVertCount (); i++)
        vs.put (f.getVert (i), true);
    assertEquals (verts, vs.size ());
    assertEquals (faces, cell.getFaceCount ());
    // Euler's formula V - E + F = 2 for a convex polyhedron; for example, the cut cube gives 10 -
    // 15 + 7.
    assertEquals (2, verts - cell.getEdgeCount () + faces);
    PolyFace found = null;
    for (PolyFace f = cell.getFirstFace (false); f != null; f = f.getNextFace (false)) {
      double[] n = f.getNormal ();
      int c = f.getVertCount ();
      double d = dot (n, f.getVert (0));
      for (int i=0; i<c; i++) {
        double[] a = f.getVert (i), b = f.getVert ((i+1) % c), p = f.getVert ((i+2) % c);
        double[] u = {b[0]-a[0], b[1]-a[1], b[2]-a[2]}, w = {p[0]-b[0], p[1]-b[1], p[2]-b[2]};
        double[] x = {u[1]*w[2]-u[2]*w[1], u[2]*w[0]-u[0]*w[2], u[0]*w[1]-u[1]*w[0]};
        // The cross product of successive edges points along the normal only at a strict left
        // turn, so the face is convex and counter-clockwise.
        assertTrue (dot (x, n) > 1e-9);
        assertEquals (d, dot (n, a), 1e-9);
      }
      // Every vertex of the cell lies on or below this face's plane.
      for (double[] v : vs.keySet ())
        assertTrue (dot (n, v) <= d + 1e-9);
      if (f.getFaceIndex () == fi)
        found = f;
    }
    // The result is null when no face has index fi; the callers that pass 0 ignore it.
    return found;
  }

  private static double dot (final double[] a, final double[] b) {
    return a[0]*b[0] + a[1]*b[1] + a[2]*b[2];
  }

  @Test
  public void cubeCutByPlanes () throws PSException {
    slicer.makeCube (1, 0);
    slicer.doSlice (new double[] {1, 0, 0, 7}, 0.5, null, 1);
    float[] clr = {0.1f, 0.2f, 0.3f};
    // The corner (0.5,1,1) sums to 2.5 > 1.5, while its neighbours sum to 1, 0.5 and 0.5, so one
    // vertex becomes three: 10 vertices and 7 faces.
    slicer.doSlice (new double[] {1, 1, 1, 7}, 1.5, clr, 2);
    PolyCell cell = slicer.getCell ();
    // The box [-1,0.5]x[-1,1]x[-1,1] with the corner at (0.5,1,1) cut off.
    PolyFace f = check (cell, 7, 10, 2);
    assertArrayEquals (new double[] {1, 1, 1}, f.getNormal (), 0);
    assertArrayEquals (clr, f.getColor (), 0f);
    assertEquals (3, f.getVertCount ());
    f = check (cell, 7, 10, 1);
    assertArrayEquals (new double[] {1, 0, 0}, f.getNormal (), 0);
    // The x=0.5 face loses a corner to the new triangle, so its square becomes a pentagon.
    assertEquals (5, f.getVertCount ());
  }

  @Test
  public void missingPlaneKeepsCellAndCoveringPlaneEmptiesIt () throws PSException {
    slicer.makeCube (1, 0);
    slicer.doSlice (new double[] {0, 1, 0}, 2, null, 1);
    slicer.doSlice (new double[] {0, 1, 0}, 1, null, 1);
    check (slicer.getCell (), 6, 8, 0);
    slicer.makeCube (1, 0);
    // y <= -1 leaves only the flat bottom face, with no volume.
    slicer.doSlice (new double[] {0, 1, 0}, -1, null, 1);
    assertNull (slicer.getCell ());
  }

  @Test
  public void planesThroughVerticesAndEdges () throws PSException {
    slicer.makeCube (1, 0);
    // x+y+z=1 passes through three corners, removing (1,1,1) without adding vertices.
    slicer.doSlice (new double[] {1, 1, 1}, 1, null, 1);
    assertEquals (3, check (slicer.getCell (), 7, 7, 1).getVertCount ());
    slicer.makeCube (1, 0);
    // x+y=0 runs along two opposite vertical edges, leaving a triangular prism with a square cut
    // face.
    slicer.doSlice (new double[] {1, 1, 0}, 0, null, 1);
    assertEquals (4, check (slicer.getCell (), 5, 6, 1).getVertCount ());
  }

  @Test
  public void freedCellIsReused () throws PSException {
    slicer.makeCube (1, 0);
    slicer.doSlice (new double[] {1, 1, 1}, 1.5, null, 1);
    PolyCell cell = slicer.getCell ();
    slicer.freeCell (cell);
    slicer.makeCube (2, 0);
    assertSame (cell, slicer.getCell ());
    check (cell, 6, 8, 0);
    // 12 is 2²+2²+2², the squared distance to a corner such as (2,2,2).
    assertEquals (12., cell.getMaxSq (), 0);
  }
}
