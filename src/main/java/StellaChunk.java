/**
 * Plain holder for one chunk of a stellation shell, filled in file order by
 * DataLoader.readShellsFromStream; HyperStarPnl.prepShell copies chiral ones.
 */
class StellaChunk {
  int[] iplanes;
  int[] oplanes;
  int subgrp;
  int seq;
  int nbits;
  boolean bChiral;
  double[] bsCenter;
  double bsRadius;
  double circumradius;
}
