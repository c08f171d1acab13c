package com.rennoren.polyslice;

/**
 * Builds a convex PolyCell: makeCube starts a cube, each doSlice cuts it by a plane, and
 * getCell hands the result over.  Cells given back through freeCell are reused, together with
 * their vertices, edges and faces.
 */
public final class PolySlice {

  /**
   * The cell under construction, and the free lists, linked through next.
   */
  private PolyCell cell;
  private PolyCell freeCells;
  private PolyVertex freeVerts;
  private PolyEdge freeEdges;
  private PolyFace freeFaces;

  /**
   * Distances to a unit-normal plane within eps count as on the plane; set from the cube size.
   */
  private double eps;

  /**
   * Scratch edge list, swapped with a face's own while that face is rebuilt.
   */
  private EdgeVector spare = new EdgeVector (10);

  /**
   * Vertex i of the cube has x, y, z negative or positive as bits 0, 1, 2 of i are clear or set.
   * Each face lists its vertices counter-clockwise seen from outside.
   */
  private static final int[][] cubeFaces = {
    {1, 3, 7, 5}, {0, 4, 6, 2}, {2, 6, 7, 3}, {0, 1, 5, 4}, {4, 5, 7, 6}, {0, 2, 3, 1}};
  private static final double[][] cubeNormals = {
    {1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};
  private PolyVertex[] cubeVerts = new PolyVertex [8];

  /**
   * Starts a new cell, the cube [-rad, rad]^3, whose six faces get face index n and colour 0.
   */
  public void makeCube (final double rad, final int n) {
    if (cell == null) {
      cell = freeCells;
      if (cell == null)
        cell = new PolyCell ();
      else
        freeCells = cell.next;
      cell.next = null;
    }
    else
      emptyCell (cell);
    eps = 1e-9 * rad;
    for (int i=0; i<8; i++) {
      PolyVertex v = newVertex ();
      for (int m=0; m<3; m++)
        v.x [m] = ((i >> m) & 1) == 0 ? -rad : rad;
      cubeVerts [i] = v;
    }
    for (int j=0; j<6; j++) {
      PolyFace f = newFace (cubeNormals [j], null, n);
      int[] c = cubeFaces [j];
      for (int m=0; m<4; m++) {
        PolyVertex a = cubeVerts [c [m]], b = cubeVerts [c [(m+1) % 4]];
        // The face that met this edge first runs it from b to a.
        PolyEdge e = cell.edges;
        while (e != null && (e.vert [0] != b || e.vert [1] != a))
          e = e.next;
        if (e == null)
          e = newEdge (a, b, f);
        else
          e.face [1] = f;
        f.edgevec.addElement (e);
      }
      f.edgecount = 4;
      f.next = cell.faces;
      cell.faces = f;
    }
  }

  /**
   * Cuts the current cell by the plane normal[0..2].x = d, keeping the side where normal.x <= d.
   * The cut face gets outward normal normal[0..2], colour clr (0 when null) and faceIndex.
   * A plane that misses the cell changes nothing, and one that cuts it all away empties it.
   * @throws PSException when the faces no longer fit together; the cell is then left empty
   */
  public void doSlice (final double[] normal, final double d, final float[] clr,
                       final int faceIndex) throws PSException {
    if (cell.faces == null)
      return;
    double tol = eps * Math.sqrt (normal [0] * normal [0] + normal [1] * normal [1]
                                  + normal [2] * normal [2]);
    boolean bIn = false, bOut = false;
    for (PolyVertex v = cell.verts; v != null; v = v.next) {
      v.dist = normal [0] * v.x [0] + normal [1] * v.x [1] + normal [2] * v.x [2] - d;
      if (Math.abs (v.dist) <= tol)
        v.dist = 0.;
      bIn |= v.dist < 0.;
      bOut |= v.dist > 0.;
    }
    if (! bOut)
      return;
    if (! bIn) {
      emptyCell (cell);
      return;
    }
    // A face with no vertex inside goes; edgecount -1 marks it until it is freed.
    for (PolyFace f = cell.faces; f != null; f = f.next) {
      boolean bKeep = false;
      for (int j=0; j<f.edgecount; j++) {
        PolyEdge e = f.edgevec.elementData [j];
        bKeep |= e.vert [0].dist < 0. || e.vert [1].dist < 0.;
      }
      if (! bKeep)
        f.edgecount = -1;
    }
    PolyFace nf = newFace (normal, clr, faceIndex);
    // An edge that crosses the plane is cut short at it.  An edge with an end outside goes.
    // A kept edge whose face went now borders the new face.
    for (PolyEdge e = cell.edges; e != null; e = e.next) {
      if (e.vert [0].dist > 0. || e.vert [1].dist > 0.) {
        if (e.vert [0].dist >= 0. && e.vert [1].dist >= 0.)
          continue;
        int k = e.vert [0].dist > 0. ? 0 : 1;
        PolyVertex o = e.vert [k], i = e.vert [1-k];
        double t = i.dist / (i.dist - o.dist);
        PolyVertex p = newVertex ();
        for (int m=0; m<3; m++)
          p.x [m] = i.x [m] + t * (o.x [m] - i.x [m]);
        p.dist = 0.;
        e.vert [k] = p;
      }
      for (int k=0; k<2; k++)
        if (e.face [k].edgecount < 0)
          e.face [k] = nf;
      if (e.face [0] == e.face [1])
        throw fail (1);
    }
    // Each kept face keeps its kept edges in order, and an edge along the plane closes each gap.
    for (PolyFace f = cell.faces; f != null; f = f.next) {
      if (f.edgecount < 0)
        continue;
      spare.removeAllElements ();
      PolyEdge first = null, last = null;
      for (int j=0; j<f.edgecount; j++) {
        PolyEdge e = f.edgevec.elementData [j];
        if (e.vert [0].dist > 0. || e.vert [1].dist > 0.)
          continue;
        if (last != null)
          closeGap (f, last, e, nf);
        else
          first = e;
        spare.addElement (e);
        last = e;
      }
      closeGap (f, last, first, nf);
      EdgeVector ev = f.edgevec;
      f.edgevec = spare;
      spare = ev;
      f.edgecount = f.edgevec.elementCount;
    }
    // Free the edges that went, and gather those of the new face.
    spare.removeAllElements ();
    PolyEdge e = cell.edges;
    cell.edges = null;
    while (e != null) {
      PolyEdge en = e.next;
      if (e.vert [0].dist > 0. || e.vert [1].dist > 0.) {
        e.next = freeEdges;
        freeEdges = e;
      }
      else {
        e.next = cell.edges;
        cell.edges = e;
        if (e.face [0] == nf || e.face [1] == nf)
          spare.addElement (e);
      }
      e = en;
    }
    // Chain the new face's edges end to start; they must close one cycle through them all.
    int k = spare.elementCount;
    if (k < 3)
      throw fail (2);
    e = spare.elementAt (0);
    for (int n=0; n<k; n++) {
      nf.edgevec.addElement (e);
      PolyVertex v = end (e, nf);
      e = null;
      for (int j=0; j<k && e == null; j++)
        if (start (spare.elementData [j], nf) == v)
          e = spare.elementData [j];
      if (e == null || (e == spare.elementData [0]) != (n == k-1))
        throw fail (3);
    }
    nf.edgecount = k;
    nf.next = cell.faces;
    cell.faces = nf;
    PolyVertex v = cell.verts;
    cell.verts = null;
    while (v != null) {
      PolyVertex vn = v.next;
      if (v.dist > 0.) {
        v.next = freeVerts;
        freeVerts = v;
      }
      else {
        v.next = cell.verts;
        cell.verts = v;
      }
      v = vn;
    }
    PolyFace f = cell.faces;
    cell.faces = null;
    while (f != null) {
      PolyFace fn = f.next;
      if (f.edgecount < 0) {
        f.next = freeFaces;
        freeFaces = f;
      }
      else {
        f.next = cell.faces;
        cell.faces = f;
      }
      f = fn;
    }
  }

  /**
   * Hands over the finished cell, or null when it is empty.
   */
  public PolyCell getCell () {
    PolyCell c = cell;
    cell = null;
    if (c != null && c.faces == null) {
      freeCell (c);
      c = null;
    }
    return c;
  }

  /**
   * Takes back a cell from getCell for reuse; the caller must not touch it afterwards.
   */
  public void freeCell (final PolyCell c) {
    emptyCell (c);
    c.next = freeCells;
    freeCells = c;
  }

  /**
   * Moves the vertices, edges and faces of c to the free lists.
   */
  private void emptyCell (final PolyCell c) {
    while (c.verts != null) {
      PolyVertex v = c.verts;
      c.verts = v.next;
      v.next = freeVerts;
      freeVerts = v;
    }
    while (c.edges != null) {
      PolyEdge e = c.edges;
      c.edges = e.next;
      e.next = freeEdges;
      freeEdges = e;
    }
    while (c.faces != null) {
      PolyFace f = c.faces;
      c.faces = f.next;
      f.next = freeFaces;
      freeFaces = f;
    }
  }

  /**
   * Empties the cell and returns the exception for section sect.
   */
  private PSException fail (final int sect) {
    emptyCell (cell);
    return new PSException (sect);
  }

  /**
   * Adds to spare an edge of f along the plane from the end of a to the start of b, unless they
   * meet.
   */
  private void closeGap (final PolyFace f, final PolyEdge a, final PolyEdge b, final PolyFace nf) {
    if (end (a, f) != start (b, f)) {
      PolyEdge e = newEdge (end (a, f), start (b, f), f);
      e.face [1] = nf;
      spare.addElement (e);
    }
  }

  /**
   * Face f runs edge e from vert[0] to vert[1] when it is face[0], and the other way otherwise.
   */
  private static PolyVertex start (final PolyEdge e, final PolyFace f) {
    return e.face [0] == f ? e.vert [0] : e.vert [1];
  }

  private static PolyVertex end (final PolyEdge e, final PolyFace f) {
    return e.face [0] == f ? e.vert [1] : e.vert [0];
  }

  /**
   * A vertex from the free list, or a new one, added to the cell.
   */
  private PolyVertex newVertex () {
    PolyVertex v = freeVerts;
    if (v == null)
      v = new PolyVertex ();
    else
      freeVerts = v.next;
    v.next = cell.verts;
    cell.verts = v;
    return v;
  }

  /**
   * An edge from a to b with f as face[0], added to the cell; face[1] is left for the caller.
   */
  private PolyEdge newEdge (final PolyVertex a, final PolyVertex b, final PolyFace f) {
    PolyEdge e = freeEdges;
    if (e == null)
      e = new PolyEdge ();
    else
      freeEdges = e.next;
    e.vert [0] = a;
    e.vert [1] = b;
    e.face [0] = f;
    e.face [1] = null;
    e.next = cell.edges;
    cell.edges = e;
    return e;
  }

  /**
   * A face with no edges yet; makeCube adds it to the cell at once, doSlice once it is whole.
   */
  private PolyFace newFace (final double[] normal, final float[] clr, final int faceIndex) {
    PolyFace f = freeFaces;
    if (f == null)
      f = new PolyFace ();
    else
      freeFaces = f.next;
    for (int m=0; m<3; m++) {
      f.normal [m] = normal [m];
      f.clr [m] = clr == null ? 0f : clr [m];
    }
    f.faceIndex = faceIndex;
    f.edgecount = 0;
    f.edgevec.removeAllElements ();
    f.next = null;
    return f;
  }
}
