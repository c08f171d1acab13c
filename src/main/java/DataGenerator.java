/*
 * Builds, for each of four linear Coxeter diagrams, the reflection group W and its rotation
 * subgroup G with a fixed element numbering, plus coset and double-coset tables, and writes them
 * as a symmetry file. For each listed object it then walks the cells of a plane arrangement level
 * by level and writes the bounded ones as a shell file. main builds each Group at most once and
 * shares it between its symmetry file and every object that names it. Both kinds of file are
 * serialised with the little-endian Out writer and end with the bytes of Math.PI. write then
 * stores them raw, or gzipped and wrapped by DataToGif.
 */
import com.rennoren.util.DataToGif;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.zip.GZIPOutputStream;

/**
 * Computes the symmetry and shell files in the layout that DataLoader reads, and writes them into
 * the folder given as the first argument. Further arguments name the files to make; without them
 * every file is made. The output is the same bytes on every run.
 */
final class DataGenerator {

  /**
   * Coxeter labels r0-r1, r1-r2, r2-r3 of the four groups, in the order of HyperStar.hssymms.
   */
  static final int[][] LABELS = {{5, 3, 3}, {3, 4, 3}, {3, 3, 4}, {3, 3, 3}};
  /**
   * Indexed like LABELS; only the first name ends in .ser, so write stores that file raw and gzips
   * the other three.
   */
  static final String[] SYMMFILES = {"120symm.ser", "24symm.gif", "16symm.gif", "5symm.gif"};

  /**
   * One entry per object of HyperStar.hsobjs: file, symmetry, hpalign, top shell, complete.
   */
  static final Object[][] OBJECTS = {
    {"120shells.ser", 0, 3, 56, true},
    {"FC120shells.gif", 0, 2, 36, false},
    {"600shells.gif", 0, 0, 35, false},
    {"FC600shells.gif", 0, 1, 30, false},
    {"24shells.gif", 1, 3, 8, true},
    {"FC24shells.gif", 1, 2, 45, true},
    {"8shells.gif", 2, 0, 0, true},
    {"16shells.gif", 2, 3, 4, true},
    {"FC16shells.gif", 2, 2, 12, true},
    {"5shells.gif", 3, 0, 0, true},
    {"FC5shells.gif", 3, 1, 2, true}
  };

  public static void main (final String[] args) throws IOException {
    // The folder argument is required; with no arguments at all, args[0] throws.
    final String dir = args[0];
    // When only the folder is given this list is empty, and the empty list means every file is
    // made.
    final List<String> wanted = Arrays.asList(args).subList(1, args.length);
    final Group[] groups = new Group[4];
    // Symmetry files come first; the objects below reuse any group already built here through the
    // same cache array.
    for (int s=0; s<4; ++s) {
      if (wanted.isEmpty() || wanted.contains(SYMMFILES[s])) {
        group(groups, s).writeTo(dir + "/" + SYMMFILES[s]);
      }
    }
    for (final Object[] o : OBJECTS) {
      // A named object is made only when it is listed; naming only symmetry files skips every
      // object.
      if (!wanted.isEmpty() && !wanted.contains(o[0])) continue;
      final long t0 = System.currentTimeMillis();
      // o[1] picks the group, o[2] the alignment whose left cosets give one plane each, o[3] the
      // top shell kept, and o[4] whether one extra level is checked for bounded cells.
      final Group g = group(groups, (Integer) o[1]);
      final Shells sh = new Shells(g, g.hyperplanes((Integer) o[2]), (Integer) o[3], (Boolean) o[4]);
      sh.run();
      write(dir + "/" + o[0], sh.toBytes());
      // Wall-clock time for one object's walk and file write, in seconds.
      System.out.println(o[0] + ": " + (System.currentTimeMillis() - t0)/1000.0 + " s");
    }
  }

  /**
   * Lazily fills the shared cache so each of the four groups is constructed once per run.
   */
  private static Group group (final Group[] groups, final int s) {
    if (groups[s] == null) groups[s] = new Group(LABELS[s]);
    return groups[s];
  }

  /**
   * .ser files are written raw; the others are gzipped and wrapped as a GIF by DataToGif.
   */
  static void write (final String path, final byte[] data) throws IOException {
    // try-with-resources closes the file even when gzip or GIF encoding throws.
    try (OutputStream os = new FileOutputStream(path)) {
      if (path.endsWith(".ser")) {
        os.write(data);
        return;
      }
      final ByteArrayOutputStream zb = new ByteArrayOutputStream();
      // The gzip stream must be closed before zb is read, because closing writes the gzip trailer;
      // reading inside this block would leave the data cut short.
      try (GZIPOutputStream gz = new GZIPOutputStream(zb)) {
        gz.write(data);
      }
      final byte[] z = zb.toByteArray();
      // The compressed length is passed along with the stream holding those same bytes.
      new DataToGif().encode(new ByteArrayInputStream(z), os, z.length);
    }
  }

  /**
   * Little-endian writer for DataLoader's numbers; out-of-range values throw.
   */
  static final class Out {
    /**
     * Accumulates the whole file in memory; write receives it in one piece through toByteArray.
     */
    final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

    void writeShort (final int v) {
      // The range is signed: 40000 throws although it fits two unsigned bytes, while -1 is written
      // as ff ff.
      if (v < Short.MIN_VALUE || v > Short.MAX_VALUE) throw new IllegalStateException("short " + v);
      bytes.write(v & 0xff);
      bytes.write((v >> 8) & 0xff);
    }

    void writeHword (final int v) {
      // One signed byte: counts and positions must lie in -128..127, so a subgroup with 128
      // positions would throw here.
      if (v < Byte.MIN_VALUE || v > Byte.MAX_VALUE) throw new IllegalStateException("byte " + v);
      bytes.write(v & 0xff);
    }

    void writeDouble (final double d) {
      // Raw IEEE bits, low byte first, so -0.0 keeps its sign bit.
      final long b = Double.doubleToLongBits(d);
      for (int k=0; k<8; ++k) bytes.write((int) (b >> (8*k)) & 0xff);
    }

    void writeMatrix (final double[][] m) {
      // Row-major: a 4x4 matrix becomes 16 doubles, 128 bytes.
      for (final double[] row : m) for (final double d : row) writeDouble(d);
    }

    void writeShorts (final int[] a) {
      // Length prefix, so an array longer than 32767 also throws.
      writeShort(a.length);
      for (final int v : a) writeShort(v);
    }
  }

  /**
   * Uses only the first four components; every vector here is 4-dimensional.
   */
  static double dot (final double[] a, final double[] b) {
    double d = 0;
    for (int k=0; k<4; ++k) d += a[k]*b[k];
    return d;
  }

  /**
   * Row vector times matrix, the convention of HyperStarPnl.vecTransform4.
   */
  static double[] times (final double[] v, final double[][] m) {
    final double[] r = new double[4];
    // r[k] sums v[j]*m[j][k], so v is a row vector on the left of m.
    for (int j=0; j<4; ++j) for (int k=0; k<4; ++k) r[k] += v[j]*m[j][k];
    return r;
  }

  /**
   * Solves m x = b by Gaussian elimination with partial pivoting; m and b are left alone.
   */
  static double[] solve (final double[][] m, final double[] b) {
    final int n = b.length;
    final double[][] a = new double[n][];
    for (int i=0; i<n; ++i) {
      // Works on an augmented copy with b as column n, which is why the caller's m and b survive.
      a[i] = Arrays.copyOf(m[i], n + 1);
      a[i][n] = b[i];
    }
    for (int c=0; c<n; ++c) {
      int p = c;
      // Partial pivoting: the row with the largest entry in column c is swapped up to limit
      // rounding error.
      for (int r=c+1; r<n; ++r) if (Math.abs(a[r][c]) > Math.abs(a[p][c])) p = r;
      final double[] t = a[p]; a[p] = a[c]; a[c] = t;
      // Eliminates column c both above and below the pivot, so the matrix ends diagonal and no
      // back substitution is needed.
      for (int r=0; r<n; ++r) {
        if (r == c) continue;
        final double f = a[r][c]/a[c][c];
        for (int k=c; k<=n; ++k) a[r][k] -= f*a[c][k];
      }
    }
    final double[] x = new double[n];
    // A singular matrix leaves a zero pivot, and this division then gives infinite or NaN entries
    // instead of throwing.
    for (int i=0; i<n; ++i) x[i] = a[i][n]/a[i][i];
    return x;
  }

  /**
   * Adds v to the orthonormal basis when it is independent of it; returns whether it was.
   */
  static boolean extend (final List<double[]> basis, final double[] v, final double tol) {
    final double[] r = v.clone();
    // The tolerance is relative to |v|: with tol 1e-6 and |v| = 2, a residual of at most 2e-6
    // counts as dependent. A zero v gives 0 <= 0 and is rejected.
    final double len = Math.sqrt(dot(v, v));
    for (final double[] b : basis) {
      final double d = dot(r, b);
      // Classical Gram-Schmidt; it assumes every basis vector is unit length, which holds because
      // each one is normalised before it is added.
      for (int k=0; k<4; ++k) r[k] -= d*b[k];
    }
    final double n = Math.sqrt(dot(r, r));
    if (n <= tol*len) return false;
    for (int k=0; k<4; ++k) r[k] /= n;
    basis.add(r);
    return true;
  }

  /**
   * A reflection group W from its linear Coxeter diagram, with G, its rotation subgroup, numbered
   * as the symmetry file requires.
   */
  static final class Group {
    /**
     * Rows of the lower-triangular Cholesky factor, each of unit length.
     */
    final double[][] roots = new double[4][];
    /**
     * simplex[m] is a unit vector orthogonal to every simple root but roots[m].
     */
    final double[][] simplex = new double[4][];
    /** All roots of W, the simple ones first; elements act on them as permutations. */
    final List<double[]> allRoots = new ArrayList<>();
    /** Element number i*n2 + k is g1[i]*g2[k]. */
    double[][][] mats;
    /**
     * perms[x] maps each index in allRoots to the index of its image under element x.
     */
    int[][] perms;
    /**
     * Size of g2, the rotations fixing the w axis; elements 0..n2-1 are exactly g2.
     */
    int n2;
    /**
     * Order of the full W, reflections included, used by Shells.chunk for orbit sizes.
     */
    int orderW;
    /**
     * Maps key(perm) to element number; mul and inverse look up their results here.
     */
    final HashMap<Integer, Integer> index = new HashMap<>();
    /**
     * sub[m] lists the rotations fixing simplex[m], in element order.
     */
    final int[][] sub = new int[4][];
    /**
     * reps[m] holds the lowest-numbered element of each left coset x*Sub_m.
     */
    final int[][] reps = new int[4][];
    /** For each alignment and element, the position in reps of its left coset. */
    final int[][] cosetOf = new int[4][];
    /** The chunk stabilisers: W_J ∩ G for |J| >= 2 by size, then the trivial group, then G. */
    final List<int[]> subsets = new ArrayList<>();
    /**
     * Parallel to subsets for the first subsets.size() entries; the last two have no subset.
     */
    final List<int[]> stabilisers = new ArrayList<>();

    Group (final int[] labels) {
      // Simple roots from the Cholesky factor of the Gram matrix: r0 lies along x, and r0, r1, r2
      // have no w component, so v3 is the w axis and diag(-1,1,1,1) is the reflection r0.
      final double[][] gram = new double[4][4];
      // Off-diagonal entries are -cos(pi/label): label 3 gives -0.5 and label 5 gives about
      // -0.809; unit diagonals make the roots unit vectors.
      for (int i=0; i<4; ++i) {
        gram[i][i] = 1;
        if (i < 3) gram[i][i+1] = gram[i+1][i] = -Math.cos(Math.PI/labels[i]);
      }
      for (int i=0; i<4; ++i) {
        roots[i] = new double[4];
        // Cholesky step: roots[i] uses components 0..i only, so roots[i]·roots[j] equals
        // gram[i][j].
        for (int j=0; j<=i; ++j) {
          double s = gram[i][j];
          for (int k=0; k<j; ++k) s -= roots[i][k]*roots[j][k];
          roots[i][j] = (i == j) ? Math.sqrt(s) : s/roots[j][j];
        }
      }
      for (int m=0; m<4; ++m) {
        final double[] e = new double[4];
        e[m] = 1;
        // Solving roots·v = e_m gives v·roots[m] = 1 and v orthogonal to the other three roots; v
        // is then normalised.
        final double[] v = solve(roots, e);
        final double n = Math.sqrt(dot(v, v));
        for (int k=0; k<4; ++k) v[k] /= n;
        simplex[m] = v;
      }
      // Roots 0-2 have no w component, so the computed simplex[3] already points along w; this
      // sets it exactly.
      simplex[3] = new double[] {0, 0, 0, 1};
      // buildRoots must run first: buildElements permutes allRoots, and the permutation keys
      // depend on its size.
      buildRoots();
      buildElements();
      for (int m=0; m<3; ++m) {
        final List<Integer> s = new ArrayList<>();
        for (int x=0; x<mats.length; ++x) if (fixes(x, simplex[m])) s.add(x);
        sub[m] = toArray(s);
      }
      // Valid because element 0 is the identity, so the first coset of g2 numbered in
      // buildElements is g2 itself, in order.
      sub[3] = new int[n2];
      for (int k=0; k<n2; ++k) sub[3][k] = k;
      for (int m=0; m<4; ++m) {
        cosetOf[m] = new int[mats.length];
        Arrays.fill(cosetOf[m], -1);
        final List<Integer> r = new ArrayList<>();
        for (int x=0; x<mats.length; ++x) {
          if (cosetOf[m][x] >= 0) continue;
          // Marks every element of the left coset x*Sub_m with the next coset number; x is the
          // lowest-numbered member, since lower ones were covered earlier.
          for (final int s : sub[m]) cosetOf[m][mul(x, s)] = r.size();
          r.add(x);
        }
        reps[m] = toArray(r);
      }
      // Masks are taken in ascending order within each size: the size-2 order is 3, 5, 6, 9, 10,
      // 12, so J = {0,2} (mask 5) has index 1, and the four size-3 masks follow.
      for (int size=2; size<4; ++size) {
        for (int mask=0; mask<16; ++mask) {
          if (Integer.bitCount(mask) != size) continue;
          final List<Integer> j = new ArrayList<>();
          for (int k=0; k<4; ++k) if ((mask & (1 << k)) != 0) j.add(k);
          subsets.add(toArray(j));
          stabilisers.add(parabolic(mask));
        }
      }
      // Element 0 is the identity, so this is the trivial group.
      stabilisers.add(new int[] {0});
      // Mask 15 imposes no fixed-vector test, so every element of G qualifies.
      stabilisers.add(parabolic(15));
    }

    private void buildRoots () {
      for (final double[] r : roots) allRoots.add(r);
      // The loop bound grows as roots are added, so it stops only when reflecting every known root
      // in every simple root gives nothing new.
      for (int i=0; i<allRoots.size(); ++i) {
        for (final double[] a : roots) {
          final double[] r = reflect(allRoots.get(i), a);
          if (rootIndex(r) < 0) allRoots.add(r);
        }
      }
    }

    int rootIndex (final double[] r) {
      for (int i=0; i<allRoots.size(); ++i) {
        final double[] q = allRoots.get(i);
        double d = 0;
        // Roots match when the L1 distance is under 1e-6, which absorbs rounding from repeated
        // reflections.
        for (int k=0; k<4; ++k) d += Math.abs(q[k] - r[k]);
        if (d < 1e-6) return i;
      }
      return -1;
    }

    static double[] reflect (final double[] x, final double[] a) {
      // x - 2(x·a)a; this is a reflection only because every root passed in here has unit length.
      final double d = 2*dot(x, a);
      final double[] r = new double[4];
      for (int k=0; k<4; ++k) r[k] = x[k] - d*a[k];
      return r;
    }

    private int key (final int[] perm) {
      final int n = allRoots.size();
      // Base-n number of the images of the four simple roots, which span the space and so fix the
      // element. It stays below n^4, which fits an int for n up to 215 (215^4 = 2,136,750,625).
      return perm[0] + n*(perm[1] + n*(perm[2] + n*perm[3]));
    }

    /**
     * Walks W breadth first from the identity, keeps the rotations, and numbers them: g2 fixes the
     * w axis, g1 holds the first element met of each left coset of g2.
     */
    private void buildElements () {
      final int n = allRoots.size();
      final int[][] gens = new int[4][n];
      for (int j=0; j<4; ++j) {
        // gens[j] is reflection j written as a permutation of all root indices.
        for (int i=0; i<n; ++i) gens[j][i] = rootIndex(reflect(allRoots.get(i), roots[j]));
      }
      final List<int[]> w = new ArrayList<>();
      final HashMap<Integer, Integer> seen = new HashMap<>();
      final int[] id = new int[n];
      for (int i=0; i<n; ++i) id[i] = i;
      w.add(id);
      seen.put(key(id), 0);
      for (int i=0; i<w.size(); ++i) {
        for (final int[] g : gens) {
          final int[] p = new int[n];
          // p applies w[i] first and then generator g, matching compose's order.
          for (int k=0; k<n; ++k) p[k] = g[w.get(i)[k]];
          // The value stored is the index p would get; it is added to w only when its key was new,
          // so each element is kept once.
          if (seen.putIfAbsent(key(p), w.size()) == null) w.add(p);
        }
      }
      orderW = w.size();
      final List<int[]> rot = new ArrayList<>();
      final List<double[][]> rotm = new ArrayList<>();
      for (final int[] p : w) {
        final double[][] m = matrix(p);
        // A positive determinant keeps the rotations; reflections and odd products give -1.
        if (det(m) > 0) {
          rot.add(p);
          rotm.add(m);
        }
      }
      final List<Integer> g2 = new ArrayList<>();
      for (int x=0; x<rot.size(); ++x) {
        // Row 3 is the image of the w axis as a row vector; with orthogonal matrices a w component
        // of 1 means the axis is fixed.
        final double[] r = rotm.get(x)[3];
        if (Math.abs(r[3] - 1) < 1e-9) g2.add(x);
      }
      n2 = g2.size();
      mats = new double[rot.size()][][];
      perms = new int[rot.size()][];
      final boolean[] done = new boolean[rot.size()];
      final HashMap<Integer, Integer> byKey = new HashMap<>();
      for (int x=0; x<rot.size(); ++x) byKey.put(key(rot.get(x)), x);
      int count = 0;
      // The identity is rot[0] and g2[0], so element 0 is the identity. Each unnumbered x starts a
      // block of n2 elements x*y, and the whole coset is marked done.
      for (int x=0; x<rot.size(); ++x) {
        if (done[x]) continue;
        for (final int y : g2) {
          final int[] p = compose(rot.get(x), rot.get(y));
          // The lookup succeeds because G is closed under products; compose(x, y) is always a
          // rotation.
          done[byKey.get(key(p))] = true;
          perms[count] = p;
          mats[count] = matrix(p);
          index.put(key(p), count);
          ++count;
        }
      }
    }

    /**
     * Row vectors: r*X for root r; product X*Y acts as X first.
     */
    private static int[] compose (final int[] x, final int[] y) {
      final int[] p = new int[x.length];
      // Applies x first and then y to root indices.
      for (int k=0; k<x.length; ++k) p[k] = y[x[k]];
      return p;
    }

    /**
     * The matrix X with roots[j]*X = allRoots[p[j]].
     */
    private double[][] matrix (final int[] p) {
      final double[][] img = new double[4][];
      for (int j=0; j<4; ++j) img[j] = allRoots.get(p[j]);
      final double[][] m = new double[4][4];
      for (int c=0; c<4; ++c) {
        final double[] col = new double[4];
        for (int j=0; j<4; ++j) col[j] = img[j][c];
        // Column c of X solves roots * col = column c of the image rows, so roots * X equals the
        // matrix of images.
        final double[] x = solve(roots, col);
        for (int r=0; r<4; ++r) m[r][c] = x[r];
      }
      return m;
    }

    static double det (final double[][] m) {
      double d = 0;
      for (int c=0; c<4; ++c) {
        final double[][] minor = new double[3][];
        for (int r=1; r<4; ++r) {
          final double[] row = new double[3];
          for (int k=0, j=0; k<4; ++k) if (k != c) row[j++] = m[r][k];
          minor[r-1] = row;
        }
        final double d3 = minor[0][0]*(minor[1][1]*minor[2][2] - minor[1][2]*minor[2][1])
                        - minor[0][1]*(minor[1][0]*minor[2][2] - minor[1][2]*minor[2][0])
                        + minor[0][2]*(minor[1][0]*minor[2][1] - minor[1][1]*minor[2][0]);
        // Cofactor expansion along row 0, with alternating signs.
        d += ((c % 2 == 0) ? 1 : -1)*m[0][c]*d3;
      }
      return d;
    }

    int mul (final int x, final int y) {
      // Composes the permutations and finds the element number through index.
      return index.get(key(compose(perms[x], perms[y])));
    }

    int inverse (final int x) {
      final int[] p = perms[x];
      final int[] q = new int[p.length];
      // Inverts the permutation: if x sends k to p[k], the inverse sends p[k] back to k.
      for (int k=0; k<p.length; ++k) q[p[k]] = k;
      return index.get(key(q));
    }

    boolean fixes (final int x, final double[] v) {
      final double[] r = times(v, mats[x]);
      double d = 0;
      for (int k=0; k<4; ++k) d += Math.abs(r[k] - v[k]);
      // L1 tolerance 1e-9 on the image of v as a row vector.
      return d < 1e-9;
    }

    private int[] parabolic (final int mask) {
      final List<Integer> h = new ArrayList<>();
      for (int x=0; x<mats.length; ++x) {
        boolean b = true;
        // An element belongs when it fixes every simplex vector whose bit is clear in mask.
        for (int m=0; m<4; ++m) if ((mask & (1 << m)) == 0 && !fixes(x, simplex[m])) b = false;
        if (b) h.add(x);
      }
      return toArray(h);
    }

    /**
     * The index in stabilisers of W_J ∩ G, J given as a bit mask.
     */
    int stabiliserIndex (final int mask) {
      final int size = Integer.bitCount(mask);
      // |J| = 4 maps to G itself, and |J| < 2 to the trivial group, since a single reflection
      // contains no rotation but the identity.
      if (size == 4) return stabilisers.size() - 1;
      if (size < 2) return stabilisers.size() - 2;
      for (int i=0; i<subsets.size(); ++i) {
        int m = 0;
        for (final int j : subsets.get(i)) m |= 1 << j;
        // Rebuilds each subset's mask and compares it; a size-2 or size-3 mask always finds its
        // entry, so the throw is not reached for valid masks.
        if (m == mask) return i;
      }
      throw new IllegalStateException();
    }

    /**
     * Plane k = reps[hpalign][k] times simplex[hpalign] as a column, as HyperStarPnl's
     * makeHyperplanes computes it.
     */
    double[][] hyperplanes (final int hpalign) {
      final int[] r = reps[hpalign];
      // One plane per left coset of Sub_hpalign, so the plane count equals reps[hpalign].length.
      final double[][] hp = new double[r.length][4];
      for (int k=0; k<r.length; ++k) {
        // hp[k][i] is row i of the matrix dotted with simplex, that is, the matrix times simplex
        // as a column.
        for (int i=0; i<4; ++i) hp[k][i] = dot(mats[r[k]][i], simplex[hpalign]);
      }
      return hp;
    }

    /**
     * An orthogonal matrix whose column 3 is simplex[m]; for m = 3 that gives the identity.
     */
    double[][] alignXform (final int m) {
      final List<double[]> basis = new ArrayList<>();
      basis.add(simplex[m]);
      for (int k=0; k<4; ++k) {
        final double[] e = new double[4];
        e[k] = 1;
        // The standard axes span the space, so exactly three of the four are kept and the basis
        // reaches four vectors.
        extend(basis, e, 1e-6);
      }
      final double[][] a = new double[4][4];
      // Column c takes basis[(c+1)%4], putting simplex[m] in column 3. For m = 3 the kept axes are
      // e0, e1 and e2, with e3 rejected as dependent, so the result is the identity.
      for (int c=0; c<4; ++c) for (int r=0; r<4; ++r) a[r][c] = basis.get((c + 1) % 4)[r];
      return a;
    }

    /**
     * For alignment m and stabiliser H: one triple per double coset H x Sub_m, with x chosen so
     * that Sub_m ∩ x^-1 H x is a subgroup already listed in k3 (conjugated within Sub_m to reach
     * it), or a new entry of k3.
     */
    private int[][] sgInfo (final int m, final int[] h, final List<int[]> k3) {
      final boolean[] inH = new boolean[mats.length];
      for (final int x : h) inH[x] = true;
      final boolean[] covered = new boolean[mats.length];
      final List<int[]> triples = new ArrayList<>();
      final int[] s = sub[m];
      for (int x=0; x<mats.length; ++x) {
        if (covered[x]) continue;
        final int xi = inverse(x);
        final List<Integer> kl = new ArrayList<>();
        // k collects the t in Sub_m with x t x^-1 in H, which is Sub_m ∩ x^-1 H x.
        for (final int t : s) if (inH[mul(mul(x, t), xi)]) kl.add(t);
        final int[] k = toArray(kl);
        Arrays.sort(k);
        int ix3 = -1;
        int conj = 0;
        // Searches earlier subgroups of the same size for one equal to t^-1 k t with t in Sub_m;
        // the sorted arrays make the comparison order-free.
        for (int i=0; i<k3.size() && ix3 < 0; ++i) {
          if (k3.get(i).length != k.length) continue;
          for (final int t : s) {
            final int ti = inverse(t);
            final int[] c = new int[k.length];
            for (int j=0; j<k.length; ++j) c[j] = mul(mul(ti, k[j]), t);
            Arrays.sort(c);
            if (Arrays.equals(c, k3.get(i))) {
              ix3 = i;
              conj = t;
              break;
            }
          }
        }
        if (ix3 < 0) {
          // Not found: k becomes a new entry, and conj stays 0, the identity, so y equals x.
          ix3 = k3.size();
          k3.add(k);
        }
        final int y = mul(x, conj);
        final int c = reps[m][cosetOf[m][y]];
        // Splits y as c*sy, with c the representative of y's left coset and sy in Sub_m.
        final int sy = mul(inverse(c), y);
        triples.add(new int[] {cosetOf[m][y], position(s, sy), ix3});
        // Marks the whole double coset H x Sub_m so that later x from the same double coset are
        // skipped.
        for (final int a : h) for (final int b : s) covered[mul(mul(a, x), b)] = true;
      }
      return triples.toArray(new int[0][]);
    }

    /**
     * Right coset representatives s of K in Sub_m, Sub_m = union K*s, as positions in Sub_m.
     */
    private int[] rightCosets (final int m, final int[] k) {
      final int[] s = sub[m];
      final boolean[] covered = new boolean[mats.length];
      final List<Integer> r = new ArrayList<>();
      for (final int t : s) {
        if (covered[t]) continue;
        r.add(position(s, t));
        // Marks the right coset K*t so only one representative per coset is kept.
        for (final int a : k) covered[mul(a, t)] = true;
      }
      return toArray(r);
    }

    void writeTo (final String path) throws IOException {
      final Out out = new Out();
      for (final double[] v : simplex) for (final double d : v) out.writeDouble(d);
      final int n1 = mats.length/n2;
      // n1 is the number of g2-cosets; element i*n2 is g1[i]*identity, so g1 is written by picking
      // those elements.
      out.writeShort(n1);
      for (int i=0; i<n1; ++i) out.writeMatrix(mats[i*n2]);
      out.writeShort(n2);
      for (int k=0; k<n2; ++k) out.writeMatrix(mats[k]);
      out.writeShort(3);
      // Only the first three subgroups and coset lists are written; Sub_3 equals g2, which is
      // already written as elements 0..n2-1.
      for (int m=0; m<3; ++m) out.writeShorts(sub[m]);
      out.writeShort(3);
      for (int m=0; m<3; ++m) out.writeShorts(reps[m]);
      final int[][][][] info = new int[4][stabilisers.size()][][];
      final List<List<int[]>> k3 = new ArrayList<>();
      for (int m=0; m<4; ++m) {
        k3.add(new ArrayList<>());
        // info must be built before the k3 section is written, because sgInfo fills k3; one k3
        // list per alignment is shared by all its stabilisers.
        for (int h=0; h<stabilisers.size(); ++h) info[m][h] = sgInfo(m, stabilisers.get(h), k3.get(m));
      }
      out.writeShort(4);
      for (int m=0; m<4; ++m) {
        // A single byte, so an alignment with more than 127 subgroups in k3 throws.
        out.writeHword(k3.get(m).size());
        for (final int[] k : k3.get(m)) {
          final int[] rc = rightCosets(m, k);
          out.writeHword(rc.length);
          for (final int v : rc) out.writeHword(v);
        }
      }
      out.writeShort(4);
      for (int m=0; m<4; ++m) {
        // Twelve stabilisers per alignment: six pairs, four triples, the trivial group and G.
        out.writeHword(info[m].length);
        for (final int[][] t : info[m]) {
          out.writeShort(t.length);
          for (final int[] e : t) {
            out.writeShort(e[0]);
            out.writeHword(e[1]);
            out.writeHword(e[2]);
          }
        }
      }
      for (int m=0; m<4; ++m) out.writeMatrix(alignXform(m));
      // Trailing Math.PI marks the end of the data.
      out.writeDouble(Math.PI);
      write(path, out.bytes.toByteArray());
    }
  }

  /**
   * The cells of the arrangement of planes x·n_k = 1, walked breadth first by level over one
   * representative of each W-orbit: the cell whose vertex centroid lies in the fundamental
   * chamber. Shell L keeps the bounded cells that lie outside exactly L planes.
   */
  static final class Shells {
    /** Tolerance of a plane value at a vertex. */
    static final double EPS = 1e-8;
    /** The walls x·n_k = WALL clip unbounded cells; the box only starts the clipping. */
    static final double WALL = 1000;
    /**
     * The box is 20 times the walls, so the box faces only bound the first clips and are cut away
     * wherever the walls reach.
     */
    static final double BOX = 20*WALL;

    final Group g;
    final double[][] planes;
    final int n;
    final int top;
    final boolean bComplete;
    /**
     * One list per level 0..top; the check level top+1 is never stored.
     */
    final List<List<Chunk>> shells = new ArrayList<>();

    Shells (final Group g, final double[][] planes, final int top, final boolean bComplete) {
      this.g = g;
      this.planes = planes;
      this.n = planes.length;
      this.top = top;
      this.bComplete = bComplete;
    }

    /**
     * Filled by chunk() and written by toBytes; orbit counts the cells in the W-orbit of this
     * cell.
     */
    static final class Chunk {
      int[] iplanes;
      int[] oplanes;
      int subgrp;
      boolean bChiral;
      double[] center;
      double bsRadius;
      double circumradius;
      int orbit;
    }

    /**
     * One clipped cell: its vertices, the constraints tight at each, and the side of each plane
     * it keeps (+1 for x·n <= 1).
     */
    final class Cell {
      /**
       * Vertex positions, parallel to tight.
       */
      final List<double[]> pos = new ArrayList<>();
      /**
       * Sorted constraint numbers tight at each vertex; bounded and on depend on the sorting.
       */
      final List<int[]> tight = new ArrayList<>();
      /**
       * +1 keeps x·n_k <= 1 and -1 keeps x·n_k >= 1.
       */
      final int[] sign = new int[n];

      /** Constraint c: plane c < n, wall c - n, or box face c - 2n; the cell keeps u·x <= b. */
      double[] normal (final int c) {
        // With n = 10, c = 13 is the wall of plane 3 (x·n_3 <= WALL, never sign-flipped), and c =
        // 25 is axis (25-20)/2 = 2 with odd parity, giving -x2 <= BOX.
        if (c < 2*n) {
          final double[] u = planes[c % n].clone();
          if (c < n && sign[c] < 0) for (int k=0; k<4; ++k) u[k] = -u[k];
          return u;
        }
        final double[] u = new double[4];
        u[(c - 2*n)/2] = ((c - 2*n) % 2 == 0) ? 1 : -1;
        return u;
      }

      double offset (final int c) {
        // A flipped plane -n·x <= -1 uses the sign itself as its offset.
        return (c < n) ? sign[c] : (c < 2*n) ? WALL : BOX;
      }

      boolean bounded () {
        // Since tight is sorted, the last entry is the largest; an entry of n or more means a
        // vertex on a wall or box face.
        for (final int[] t : tight) if (t[t.length - 1] >= n) return false;
        return true;
      }

      double[] centroid () {
        final double[] c = new double[4];
        // Mean of the vertices, not the volume centroid; it still lies inside the convex cell.
        for (final double[] v : pos) for (int k=0; k<4; ++k) c[k] += v[k]/pos.size();
        return c;
      }

      /** Vertices tight on constraint c. */
      List<double[]> on (final int c) {
        final List<double[]> l = new ArrayList<>();
        for (int i=0; i<pos.size(); ++i) if (Arrays.binarySearch(tight.get(i), c) >= 0) l.add(pos.get(i));
        return l;
      }

      /** The planes that carry a 3-dimensional face, ascending. */
      int[] facets () {
        final List<Integer> f = new ArrayList<>();
        final boolean[] seen = new boolean[n];
        for (final int[] t : tight) {
          for (final int c : t) {
            if (c >= n || seen[c]) continue;
            seen[c] = true;
            final List<double[]> vs = on(c);
            final List<double[]> basis = new ArrayList<>();
            for (final double[] v : vs) {
              final double[] d = new double[4];
              for (int k=0; k<4; ++k) d[k] = v[k] - vs.get(0)[k];
              if (dot(d, d) > 0) extend(basis, d, 1e-6);
            }
            // The plane carries a facet when the differences of its vertices span three
            // independent directions.
            if (basis.size() == 3) f.add(c);
          }
        }
        final int[] a = toArray(f);
        Arrays.sort(a);
        return a;
      }

      void clip (final int c) {
        final double[] u = normal(c);
        final double b = offset(c);
        final int nv = pos.size();
        final double[] val = new double[nv];
        boolean bOut = false;
        for (int i=0; i<nv; ++i) {
          val[i] = dot(u, pos.get(i)) - b;
          // Vertices within EPS of the plane gain c as a tight constraint even when nothing is
          // cut.
          if (val[i] > EPS) bOut = true;
          if (Math.abs(val[i]) <= EPS) tight.set(i, insert(tight.get(i), c));
        }
        // Nothing lies outside, so the cell is unchanged apart from the new tight marks.
        if (!bOut) return;
        final List<double[]> npos = new ArrayList<>();
        final List<int[]> ntight = new ArrayList<>();
        for (int i=0; i<nv; ++i) {
          // Keeps inside vertices and vertices on the plane; new vertices come only from strictly
          // inside ones.
          if (val[i] > EPS) continue;
          npos.add(pos.get(i));
          ntight.add(tight.get(i));
          if (val[i] >= -EPS) continue;
          for (int j=0; j<nv; ++j) {
            if (val[j] <= EPS) continue;
            final int[] common = intersect(tight.get(i), tight.get(j));
            // Two vertices sharing three independent tight constraints span an edge; fewer means
            // no edge between them.
            if (common.length < 3) continue;
            final List<double[]> basis = new ArrayList<>();
            final double[][] rows = new double[4][];
            final double[] rhs = new double[4];
            for (final int t : common) {
              if (basis.size() < 3 && extend(basis, normal(t), 1e-9)) {
                rows[basis.size() - 1] = normal(t);
                rhs[basis.size() - 1] = offset(t);
              }
            }
            // Needs three independent edge constraints plus the cutting plane independent of them,
            // or the four equations would not pin one point.
            if (basis.size() != 3 || !extend(basis, u, 1e-9)) continue;
            rows[3] = u;
            rhs[3] = b;
            // The edge meets the plane where the three edge equations and u·x = b all hold.
            npos.add(solve(rows, rhs));
            ntight.add(insert(common, c));
          }
        }
        pos.clear();
        pos.addAll(npos);
        tight.clear();
        tight.addAll(ntight);
      }
    }

    static int[] insert (final int[] a, final int c) {
      // Already present returns the same array, so duplicates never enter and the result stays
      // sorted.
      if (Arrays.binarySearch(a, c) >= 0) return a;
      final int[] r = Arrays.copyOf(a, a.length + 1);
      r[a.length] = c;
      Arrays.sort(r);
      return r;
    }

    static int[] intersect (final int[] a, final int[] b) {
      // Sorted merge; both inputs must be ascending, as every tight array is.
      final int[] r = new int[Math.min(a.length, b.length)];
      int k = 0;
      for (int i=0, j=0; i<a.length && j<b.length; ) {
        if (a[i] < b[j]) ++i;
        else if (a[i] > b[j]) ++j;
        else { r[k++] = a[i]; ++i; ++j; }
      }
      return Arrays.copyOf(r, k);
    }

    /**
     * The cell on p's side of every plane, except the plane crossed (when not -1), whose outer
     * side it takes. A big box is clipped by the constraints nearest p first, until the next one
     * lies farther from p than every vertex.
     */
    Cell cell (final double[] p, final int crossed) {
      final Cell cell = new Cell();
      // A point with p·n_k below 1 takes the inside; a point exactly on a plane takes the outside.
      for (int k=0; k<n; ++k) cell.sign[k] = (dot(p, planes[k]) < 1) ? 1 : -1;
      // The crossed plane's outside is forced, because p lies on that plane when run calls this.
      if (crossed >= 0) cell.sign[crossed] = -1;
      for (int v=0; v<16; ++v) {
        final double[] x = new double[4];
        final int[] t = new int[4];
        for (int k=0; k<4; ++k) {
          final int bit = (v >> k) & 1;
          x[k] = (bit == 0) ? BOX : -BOX;
          // Each box vertex is tight on one face per axis: face 2n+2k for +BOX and 2n+2k+1 for
          // -BOX.
          t[k] = 2*n + 2*k + bit;
        }
        cell.pos.add(x);
        cell.tight.add(t);
      }
      final double[] dist = new double[2*n];
      final Integer[] order = new Integer[2*n];
      for (int c=0; c<2*n; ++c) {
        final double d = dot(p, planes[c % n]);
        // Planes use |p·n - 1| and walls use WALL - p·n; both are distances along the unit normal.
        dist[c] = (c < n) ? Math.abs(d - 1) : WALL - d;
        order[c] = c;
      }
      Arrays.sort(order, (a, b) -> Double.compare(dist[a], dist[b]));
      for (final int c : order) {
        double far = 0;
        for (final double[] v : cell.pos) {
          double d = 0;
          for (int k=0; k<4; ++k) d += (v[k] - p[k])*(v[k] - p[k]);
          far = Math.max(far, Math.sqrt(d));
        }
        // Constraints are sorted by distance, so once one lies beyond every vertex all later ones
        // do too, and the loop stops instead of continuing.
        if (dist[c] > far + EPS) break;
        cell.clip(c);
      }
      return cell;
    }

    /**
     * Reflects x into the fundamental chamber x·a_j >= 0.
     */
    double[] reduce (final double[] x) {
      final double[] r = x.clone();
      for (boolean bChanged = true; bChanged; ) {
        bChanged = false;
        for (final double[] a : g.roots) {
          final double d = dot(r, a);
          // Reflects in any root whose dot product is below -1e-9 and repeats the sweep until none
          // is, so the result lies in the chamber.
          if (d < -1e-9) {
            for (int k=0; k<4; ++k) r[k] -= 2*d*a[k];
            bChanged = true;
          }
        }
      }
      return r;
    }

    /**
     * Orbit representatives met so far on one level, found again within a small distance.
     */
    static final class OrbitSet {
      /**
       * Grid cell side; DELTA is far smaller, so a near-duplicate lies in the same cell or an
       * adjacent one.
       */
      static final double H = 1e-5;
      static final double DELTA = 1e-7;
      final HashMap<List<Long>, List<double[]>> grid = new HashMap<>();
      final List<double[]> list = new ArrayList<>();

      boolean add (final double[] x) {
        for (int combo=0; combo<16; ++combo) {
          final List<Long> key = new ArrayList<>();
          // Each of the 16 combinations shifts every coordinate by ±DELTA, so a stored point just
          // across a cell boundary is still found.
          for (int k=0; k<4; ++k) key.add((long) Math.floor((x[k] + (((combo >> k) & 1) == 0 ? -DELTA : DELTA))/H));
          final List<double[]> l = grid.get(key);
          if (l == null) continue;
          for (final double[] y : l) {
            double d = 0;
            for (int k=0; k<4; ++k) d += Math.abs(x[k] - y[k]);
            // An L1 distance under DELTA counts as the same orbit representative, and the point is
            // not added.
            if (d < DELTA) return false;
          }
        }
        final List<Long> key = new ArrayList<>();
        // The point is stored under its unshifted cell.
        for (int k=0; k<4; ++k) key.add((long) Math.floor(x[k]/H));
        grid.computeIfAbsent(key, z -> new ArrayList<>()).add(x);
        list.add(x);
        return true;
      }
    }

    void run () {
      List<double[]> level = new ArrayList<>();
      // Level 0 starts from the origin, which lies inside every plane since 0 < 1.
      level.add(new double[4]);
      // With bComplete one more level is walked only to check that it holds no bounded cell.
      final int last = bComplete ? top + 1 : top;
      for (int lev=0; lev<=last; ++lev) {
        final List<Chunk> shell = new ArrayList<>();
        final OrbitSet next = new OrbitSet();
        long cells = 0;
        int unbounded = 0;
        for (final double[] p : level) {
          final Cell c = cell(p, -1);
          if (!c.bounded()) {
            ++unbounded;
          }
          else {
            final Chunk ch = chunk(c);
            // A bounded cell above top would be missing from the file, so it stops the run.
            if (lev > top) throw new IllegalStateException("bounded cell at level " + lev);
            shell.add(ch);
            cells += ch.orbit;
          }
          // The last level is not expanded, since its neighbours would never be examined.
          if (lev == last) continue;
          for (final int f : c.facets()) {
            // Crossing only from inside to outside, so each step reaches cells outside one more
            // plane, which is the next level.
            if (c.sign[f] < 0) continue;
            final double[] q = new double[4];
            final List<double[]> vs = c.on(f);
            for (final double[] v : vs) for (int k=0; k<4; ++k) q[k] += v[k]/vs.size();
            // The neighbour's centroid is reduced into the chamber so each W-orbit is kept once.
            next.add(reduce(cell(q, f).centroid()));
          }
        }
        System.out.println("level " + lev + ": " + shell.size() + " chunks, " + cells + " cells, "
                           + unbounded + " unbounded orbits");
        if (lev <= top) shells.add(shell);
        level = next.list;
      }
    }

    Chunk chunk (final Cell c) {
      final Chunk ch = new Chunk();
      ch.center = c.centroid();
      int mask = 0;
      // Bit j is set when the centre lies on mirror j.
      for (int j=0; j<4; ++j) if (Math.abs(dot(ch.center, g.roots[j])) < 1e-7) mask |= 1 << j;
      ch.subgrp = g.stabiliserIndex(mask);
      // Off every mirror, the cell's stabiliser in W has no reflection, and the cell is chiral.
      ch.bChiral = (mask == 0);
      // Worked example: a centre on one mirror has the trivial rotation stabiliser and is not
      // chiral, so orbit = orderW/2. A chiral cell with the trivial stabiliser gets orderW.
      ch.orbit = g.orderW/(g.stabilisers.get(ch.subgrp).length*(ch.bChiral ? 1 : 2));
      final int[] f = c.facets();
      final List<Integer> in = new ArrayList<>();
      final List<Integer> out = new ArrayList<>();
      // Facets with sign +1 go to iplanes, the others to oplanes, both ascending.
      for (final int k : f) (c.sign[k] > 0 ? in : out).add(k);
      ch.iplanes = toArray(in);
      ch.oplanes = toArray(out);
      for (final double[] v : c.pos) {
        double d = 0;
        double r = 0;
        for (int k=0; k<4; ++k) {
          d += (v[k] - ch.center[k])*(v[k] - ch.center[k]);
          r += v[k]*v[k];
        }
        // bsRadius is the largest distance from the centre; circumradius the largest distance from
        // the origin.
        ch.bsRadius = Math.max(ch.bsRadius, Math.sqrt(d));
        ch.circumradius = Math.max(ch.circumradius, Math.sqrt(r));
      }
      return ch;
    }

    byte[] toBytes () {
      final Out out = new Out();
      out.writeShort(shells.size());
      for (final List<Chunk> shell : shells) {
        out.writeShort(shell.size());
        for (int seq=0; seq<shell.size(); ++seq) {
          final Chunk ch = shell.get(seq);
          out.writeShorts(ch.iplanes);
          out.writeShorts(ch.oplanes);
          out.writeHword(ch.subgrp);
          // seq is the chunk's position in its shell.
          out.writeShort(seq);
          out.writeHword(0);
          out.writeHword(ch.bChiral ? 1 : 0);
          for (final double d : ch.center) out.writeDouble(d);
          out.writeDouble(ch.bsRadius);
          out.writeDouble(ch.circumradius);
        }
      }
      // Trailing Math.PI, as in the symmetry file.
      out.writeDouble(Math.PI);
      return out.bytes.toByteArray();
    }
  }

  static int position (final int[] a, final int v) {
    // Linear search for the first match; throws when v is absent.
    for (int i=0; i<a.length; ++i) if (a[i] == v) return i;
    throw new IllegalStateException("not found: " + v);
  }

  static int[] toArray (final List<Integer> l) {
    final int[] a = new int[l.size()];
    for (int i=0; i<a.length; ++i) a[i] = l.get(i);
    return a;
  }
}
