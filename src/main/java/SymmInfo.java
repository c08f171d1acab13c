/**
 * Holds the symmetry tables DataLoader reads, filled field by field in stream order.
 */
class SymmInfo {
  double[][] simplex;
  double[][][] g1xform;
  double[][][] g2xform;
  int[][] subgroups;
  int[][] cosets;
  int[][][] cosets3;
  int[][][][] sgInfo;
  double[][][] alignXforms;
}
