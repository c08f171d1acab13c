package com.rennoren.render;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import org.junit.Test;

public class Render3dRowTest {
  /**
   * A row from column 0 to 19 on a 10-column image, with depth 0 to 19000: each visible column
   * gets the depth of the whole row's slope, 1000 per column, in every renderer with edges.
   */
  @Test
  public void clippedRowsKeepTheDepthSlopeOfTheWholeRow () {
    for (final int type : new int[] { Render3dRow.TYPE_EDGES_FRONT, Render3dRow.TYPE_EDGES_BACK,
        Render3dRow.TYPE_EDGES_FRONT_MASK, Render3dRow.TYPE_EDGES_BACK_MASK }) {
      final Render3dRow row = Render3dRow.makeRowRenderer (type);
      final int[] zbuf = new int[10];
      Arrays.fill (zbuf, -1000000000);
      row.setPixels (new int[10], zbuf, 10);
      row.drawRowClip (0, 0, 19, 0, 19, 0, 19000);
      for (int x = 0; x < 10; ++x) assertEquals ("type " + type + " column " + x, 1000 * x, zbuf[x]);
    }
  }
}
