/*
 * Checks the bundled data files against the viewer's own code, reaching HyperStarPnl's private
 * methods and fields by reflection. Vectors are rows multiplied on the left of 4x4 matrices, so
 * times(c, mult(a, b)) turns c by a and then by b. key rounds points so HashSets can spot repeats.
 * stabiliser counts the elements g1·g2 that fix a point, and the group order divided by that count
 * is the orbit size the tests expect.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

/**
 * The data files, read as the viewer reads them: DataLoader, then HyperStarPnl's
 * makeHyperplanes and buildAllXforms.
 */
public class DataFilesTest {

  static final String[] SYMMFILES = {"120symm.ser", "24symm.gif", "16symm.gif", "5symm.gif"};

  /** File, symmetry, hpalign, top shell, plane count, as in HyperStar.hsobjs. */
  static final Object[][] OBJECTS = {
    {"120shells.ser", 0, 3, 56, 120}, {"FC120shells.gif", 0, 2, 36, 720},
    {"600shells.gif", 0, 0, 35, 600}, {"FC600shells.gif", 0, 1, 30, 1200},
    {"24shells.gif", 1, 3, 8, 24}, {"FC24shells.gif", 1, 2, 45, 96},
    {"8shells.gif", 2, 0, 0, 8}, {"16shells.gif", 2, 3, 4, 16}, {"FC16shells.gif", 2, 2, 12, 32},
    {"5shells.gif", 3, 0, 0, 5}, {"FC5shells.gif", 3, 1, 2, 10}
  };

  /**
   * Negates the first coordinate, so times(p, CHIRAL) is the mirror image of p; it is used to
   * check that each plane set is closed under reflection.
   */
  static final double[][] CHIRAL = {{-1, 0, 0, 0}, {0, 1, 0, 0}, {0, 0, 1, 0}, {0, 0, 0, 1}};

  static String path (final String name) {
    return name.endsWith(".ser") ? "/hyperstar/" + name
                                 : DataFilesTest.class.getResource("/hyperstar/" + name).toString();
  }

  static SymmInfo symm (final int s) {
    return new DataLoader().readSymmInfo(path(SYMMFILES[s]), SYMMFILES[s].endsWith(".gif"), true);
  }

  static StellaChunk[][] shells (final Object[] o) {
    final String name = (String) o[0];
    return new DataLoader().readShells(path(name), name.endsWith(".gif"), true);
  }

  /** A panel holding one symmetry, as doAllSlices leaves it after moveSymmInfo. */
  static HyperStarPnl panel (final SymmInfo si) throws Exception {
    final HyperStarPnl pnl = new HyperStarPnl();
    call(pnl, "moveSymmInfo", new Class<?>[] {SymmInfo.class}, si);
    return pnl;
  }

  static Object call (final HyperStarPnl pnl, final String name, final Class<?>[] types,
                      final Object... args) throws Exception {
    // Methods are matched by exact parameter types, so primitives need int.class; setAccessible
    // opens private methods, and an exception one of them throws comes back wrapped in
    // InvocationTargetException.
    final Method m = HyperStarPnl.class.getDeclaredMethod(name, types);
    m.setAccessible(true);
    return m.invoke(pnl, args);
  }

  static double[][] planes (final HyperStarPnl pnl, final int hpalign) throws Exception {
    // Gives one row per plane; the shell test takes plane p as the points x with dot(x, p) = 1,
    // inside where the product is below 1.
    return (double[][]) call(pnl, "makeHyperplanes", new Class<?>[] {int.class}, hpalign);
  }

  static double[] times (final double[] v, final double[][] m) {
    final double[] r = new double[4];
    for (int j=0; j<4; ++j) for (int k=0; k<4; ++k) r[k] += v[j]*m[j][k];
    return r;
  }

  static double[][] mult (final double[][] a, final double[][] b) {
    final double[][] r = new double[4][];
    // Row i of the result is row i of a times b, so r = a·b and a vector is turned by a first.
    for (int i=0; i<4; ++i) r[i] = times(a[i], b);
    return r;
  }

  static double dot (final double[] a, final double[] b) {
    return a[0]*b[0] + a[1]*b[1] + a[2]*b[2] + a[3]*b[3];
  }

  static String key (final double[] v) {
    final StringBuilder sb = new StringBuilder();
    // Each coordinate is rounded to millionths, so (0.5, -0.25, 0, 1) gives
    // 500000,-250000,0,1000000, and points this close share a key; two points either side of a
    // rounding boundary still get different keys.
    for (final double d : v) sb.append(Math.round(d*1e6) + 0L).append(',');
    return sb.toString().replace("-0,", "0,");
  }

  /** The elements of G that fix c. */
  static int stabiliser (final SymmInfo si, final double[] c) {
    int n = 0;
    // Every g1 is paired with every g2, and c·g1·g2 is compared with c by summed absolute
    // difference below 1e-9; the tests divide |g1|·|g2| by this count to get the number of
    // distinct images.
    for (final double[][] g1 : si.g1xform) {
      for (final double[][] g2 : si.g2xform) {
        final double[] d = times(c, mult(g1, g2));
        if (Math.abs(d[0] - c[0]) + Math.abs(d[1] - c[1]) + Math.abs(d[2] - c[2])
            + Math.abs(d[3] - c[3]) < 1e-9) ++n;
      }
    }
    return n;
  }

  static Object field (final Object o, final String name) throws Exception {
    final Field f = o.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return f.get(o);
  }

  static void setField (final Object o, final String name, final Object v) throws Exception {
    final Field f = o.getClass().getDeclaredField(name);
    f.setAccessible(true);
    f.set(o, v);
  }

  /**
   * The centroids of the polygons that doAllSlices leaves for drawCurrentObject, each turned by
   * the g2 transforms it is drawn with.
   */
  static List<double[]> picture (final HyperStarPnl pnl) throws Exception {
    final int[][] c3 = (int[][]) field(pnl, "currCosets3");
    final double[][][] x2 = (double[][][]) field(pnl, "currxform2");
    final List<double[]> l = new ArrayList<>();
    // polyUsedList is a chain linked through each polygon's next field; every polygon is drawn
    // once per g2 index in its currCosets3 row.
    for (Object poly = field(pnl, "polyUsedList"); poly != null; poly = field(poly, "next")) {
      final double[][] v = (double[][]) field(poly, "verts");
      final int nv = (Integer) field(poly, "nverts");
      for (final int g : c3[(Integer) field(poly, "sg3")]) {
        final double[] c = new double[4];
        // This is the centroid of the first nv vertices, each turned by the upper-left 3x3 block
        // of currxform2[g] as row vector times matrix; c[3] stays 0 and covers never reads it.
        for (int i=0; i<nv; ++i) for (int k=0; k<3; ++k) for (int j=0; j<3; ++j) c[k] += v[i][j]*x2[g][j][k]/nv;
        l.add(c);
      }
    }
    return l;
  }

  /** Whether every point of a lies within 1e-6 of a point of b. */
  static boolean covers (final List<double[]> b, final List<double[]> a) {
    outer:
    for (final double[] p : a) {
      // Distance is the summed absolute difference of x, y and z. How often a point appears does
      // not matter, which is why the picture test calls covers in both directions.
      for (final double[] q : b) if (Math.abs(p[0] - q[0]) + Math.abs(p[1] - q[1]) + Math.abs(p[2] - q[2]) < 1e-6) continue outer;
      return false;
    }
    return true;
  }

  /** A panel set up with the symmetries and objects as HyperStar.init does, data read from dataURL. */
  static HyperStarPnl viewer (final String dataURL) throws Exception {
    final HyperStarPnl pnl = new HyperStarPnl();
    pnl.setDataURL(dataURL);
    pnl.setSymmCount(4);
    for (int s=0; s<4; ++s) pnl.setSymm(s, SYMMFILES[s], SYMMFILES[s], SYMMFILES[s].endsWith(".gif"));
    pnl.setObjCount(OBJECTS.length);
    for (int i=0; i<OBJECTS.length; ++i) {
      final Object[] o = OBJECTS[i];
      // Each object gets its file name twice, its .gif flag, its symmetry index from column 1 and
      // its hpalign from column 2.
      pnl.setObj(i, (String) o[0], (String) o[0], ((String) o[0]).endsWith(".gif"), (Integer) o[1], (Integer) o[2], 0);
    }
    setField(pnl, "alistener", new AnimationListener() {
      public void postStatusInfo (final String s) { }
      public void notifyWshift (final double wshift) { }
    });
    return pnl;
  }

  /**
   * Every shell of the CrossPoly and the FC-Simplex slices in every orientation without an
   * exception, and switching symmetry use off (Ctrl+Alt+S) leaves the picture as it was.
   */
  @Test
  public void slicesDrawTheSamePictureWithoutSymmetryUse () throws Exception {
    final HyperStarPnl pnl = viewer(DataFilesTest.class.getResource("/hyperstar/").toString());
    // renderCfg4 holds what doAllSlices draws; each setting is written into it by reflection
    // before each call.
    final Object cfg = field(pnl, "renderCfg4");
    final Method slice = HyperStarPnl.class.getDeclaredMethod("doAllSlices");
    slice.setAccessible(true);
    // Indices 7 and 10 are 16shells.gif and FC5shells.gif; each shell, alignment and w shift is
    // run, so 16shells.gif gives 5 × 4 × 4 = 80 cases and FC5shells.gif 3 × 4 × 4 = 48, each
    // sliced twice.
    for (final int obj : new int[] {7, 10}) {
      for (int shell=0; shell<=(Integer) OBJECTS[obj][3]; ++shell) {
        for (int align=0; align<4; ++align) {
          for (final double w : new double[] {-0.9137, -0.4721, 0.0005, 0.6113}) {
            setField(cfg, "objix", obj);
            setField(cfg, "shellix", shell);
            setField(cfg, "align", align);
            setField(cfg, "wshift", w);
            setField(cfg, "bUseSymm", true);
            slice.invoke(pnl);
            final List<double[]> on = picture(pnl);
            setField(cfg, "bUseSymm", false);
            slice.invoke(pnl);
            final List<double[]> off = picture(pnl);
            final String where = OBJECTS[obj][0] + " shell " + shell + " align " + align + " w " + w;
            assertTrue(where, (Boolean) field(pnl, "bLoadedOK"));
            assertTrue(where, covers(on, off) && covers(off, on));
          }
        }
      }
    }
  }

  @Test
  public void symmetryFilesGiveEachObjectItsDistinctMirrorClosedPlanes () throws Exception {
    for (final Object[] o : OBJECTS) {
      // Each object reads the symmetry file named by its column 1, and makeHyperplanes with its
      // hpalign must give exactly the plane count in column 4.
      final SymmInfo si = symm((Integer) o[1]);
      assertNotNull(o[0] + " symmetry", si);
      final double[][] hp = planes(panel(si), (Integer) o[2]);
      assertEquals(o[0] + " planes", o[4], hp.length);
      final Set<String> keys = new HashSet<>();
      for (final double[] p : hp) keys.add(key(p));
      assertEquals(o[0] + " distinct planes", hp.length, keys.size());
      for (final double[] p : hp) assertTrue(o[0] + " mirror", keys.contains(key(times(p, CHIRAL))));
    }
  }

  @Test
  public void xforms2LeaveWAlone () throws Exception {
    for (int s=0; s<4; ++s) {
      // buildAllXforms fills these caller-made arrays with one entry per alignment, and the code
      // below reads x2 after the call.
      final double[][][][] x1 = new double[4][][][];
      final double[][][][] x2 = new double[4][][][];
      call(panel(symm(s)), "buildAllXforms", new Class<?>[] {double[][][][].class, double[][][][].class},
           x1, x2);
      for (final double[][][] xm : x2) {
        for (final double[][] x : xm) {
          for (int k=0; k<4; ++k) {
            // Row 3 and column 3 must both be (0, 0, 0, 1): a g2 transform keeps w and never mixes
            // it into x, y or z, nor them into w.
            assertEquals(k == 3 ? 1 : 0, x[3][k], 1e-9);
            assertEquals(k == 3 ? 1 : 0, x[k][3], 1e-9);
          }
        }
      }
    }
  }

  /**
   * For every alignment and sgInfo entry, the copies the viewer draws of a chunk whose
   * stabiliser is that entry's subgroup (and of a point that nothing fixes, for the trivial
   * entry) are the whole orbit, each once; G's own entry gives one copy.
   */
  @Test
  public void sgInfoCopiesMeetEachCosetOnce () throws Exception {
    for (int s=0; s<4; ++s) {
      final SymmInfo si = symm(s);
      final int order = si.g1xform.length*si.g2xform.length;
      final int entries = si.sgInfo[0].length;
      final double[][] centers = new double[entries][];
      // The second to last entry is taken as the trivial one and is given a point that nothing
      // fixes, so stabiliser gives 1 and its copies must number order.
      centers[entries - 2] = new double[] {0.1, 0.23, 0.37, 0.91};
      for (final Object[] o : OBJECTS) {
        if ((Integer) o[1] != s) continue;
        for (final StellaChunk[] shell : shells(o)) {
          // Each other entry takes the center of the first chunk, from any object of this
          // symmetry, whose subgrp names it; entries that no chunk names are skipped below.
          for (final StellaChunk c : shell) if (centers[c.subgrp] == null) centers[c.subgrp] = c.bsCenter;
        }
      }
      final double[][][][] x1 = new double[4][][][];
      final double[][][][] x2 = new double[4][][][];
      call(panel(si), "buildAllXforms", new Class<?>[] {double[][][][].class, double[][][][].class},
           x1, x2);
      for (int m=0; m<4; ++m) {
        assertEquals(entries, si.sgInfo[m].length);
        // G's own entry, the last, holds one triple whose coset list has a single g2, so it gives
        // one copy.
        assertEquals(1, si.sgInfo[m][entries - 1].length);
        assertEquals(1, si.cosets3[m][si.sgInfo[m][entries - 1][0][2]].length);
        for (int h=0; h<entries; ++h) {
          if (centers[h] == null) continue;
          final Set<String> images = new HashSet<>();
          int copies = 0;
          for (final int[] t : si.sgInfo[m][h]) {
            for (final int g2 : si.cosets3[m][t[2]]) {
              // t holds a g1 index, a g2 index and a coset index; the center is turned by
              // x1[m][t[0]], then x2[m][t[1]], then each g2 of that coset.
              images.add(key(times(centers[h], mult(mult(x1[m][t[0]], x2[m][t[1]]), x2[m][g2]))));
              ++copies;
            }
          }
          assertEquals(SYMMFILES[s] + " alignment " + m + " entry " + h, copies, images.size());
          assertEquals(order/stabiliser(si, centers[h]), copies);
        }
      }
    }
  }

  /**
   * Every file has its object's shells; shell 0 is the polytope; each chunk's planes exist and
   * its center lies inside its iplanes and outside its oplanes.
   */
  @Test
  public void shellFilesHoldTheirObjectsCells () throws Exception {
    for (final Object[] o : OBJECTS) {
      final StellaChunk[][] sh = shells(o);
      assertNotNull(o[0] + " shells", sh);
      assertEquals(o[0] + " shell count", (Integer) o[3] + 1, sh.length);
      final double[][] hp = planes(panel(symm((Integer) o[1])), (Integer) o[2]);
      assertEquals(1, sh[0].length);
      assertEquals(hp.length, sh[0][0].iplanes.length);
      assertEquals(0, sh[0][0].oplanes.length);
      for (final StellaChunk[] shell : sh) {
        assertTrue(o[0] + " empty shell", shell.length > 0);
        for (final StellaChunk c : shell) {
          for (final int p : c.iplanes) assertTrue(o[0] + " inner", dot(c.bsCenter, hp[p]) < 1);
          for (final int p : c.oplanes) assertTrue(o[0] + " outer", dot(c.bsCenter, hp[p]) > 1);
        }
      }
    }
  }

  @Test
  public void shellsCountTheCellsOfEachLevel () {
    // There is one row per object in the order of objects, and one count per shell; index 10 is
    // FC5shells.gif, 7 is 16shells.gif and 4 is 24shells.gif.
    final int[][] expected = {{1, 10, 30}, {1, 16, 32, 96, 64}, {1, 24, 96, 96, 288, 240, 576, 288, 192}};
    final int[] objects = {10, 7, 4};
    for (int i=0; i<objects.length; ++i) {
      final Object[] o = OBJECTS[objects[i]];
      final SymmInfo si = symm((Integer) o[1]);
      final StellaChunk[][] sh = shells(o);
      final int order = si.g1xform.length*si.g2xform.length;
      final int[] cells = new int[sh.length];
      for (int lev=0; lev<sh.length; ++lev) {
        for (final StellaChunk c : sh[lev]) {
          // A chunk stands for its whole orbit, and a chiral chunk also for its mirror image, so
          // it counts twice; shell 0 can give 1 only if its chunk is not chiral and every element
          // fixes its center.
          cells[lev] += order/stabiliser(si, c.bsCenter)*(c.bChiral ? 2 : 1);
        }
      }
      assertArrayEquals((String) o[0], expected[i], cells);
    }
  }

  /**
   * The generator remakes the committed files of the four groups and the complete objects byte
   * for byte; it throws where a complete object had a bounded cell above its top shell.
   */
  @Test
  public void generatorRemakesTheCommittedFiles () throws Exception {
    final File dir = Files.createTempDirectory("hyperstar").toFile();
    // The names are the four symmetry files plus each object with at most 120 planes, eight of
    // them, twelve files in all.
    final List<String> names = new ArrayList<>(List.of(SYMMFILES));
    // The complete objects: the partial ones have 600 planes or more.
    for (final Object[] o : OBJECTS) if ((Integer) o[4] <= 120) names.add((String) o[0]);
    final List<String> args = new ArrayList<>(names);
    args.add(0, dir.getPath());
    DataGenerator.main(args.toArray(new String[0]));
    for (final String name : names) {
      final File made = new File(dir, name);
      final File committed = new File(DataFilesTest.class.getResource("/hyperstar/" + name).toURI());
      assertArrayEquals(name, Files.readAllBytes(committed.toPath()), Files.readAllBytes(made.toPath()));
      made.delete();
    }
    // File.delete leaves a folder that is not empty, so one left by a failed comparison or by
    // extra generator output stays behind.
    dir.delete();
  }
}
