import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import org.junit.Test;

/**
 * HyperStarPnl's object and shell selection, with the drawing thread's steps (doAllSlices on
 * renderCfg4) called in turn, as the viewer set up in DataFilesTest.viewer.
 */
public class HyperStarPnlTest {

  static void slice (final HyperStarPnl pnl, final int objix, final int shellix) throws Exception {
    final Object cfg = DataFilesTest.field(pnl, "renderCfg4");
    DataFilesTest.setField(cfg, "objix", objix);
    DataFilesTest.setField(cfg, "shellix", shellix);
    DataFilesTest.call(pnl, "doAllSlices", new Class<?>[0]);
  }

  static int selectedShell (final HyperStarPnl pnl) throws Exception {
    return (Integer) DataFilesTest.field(DataFilesTest.field(pnl, "selCfg4"), "shellix");
  }

  /** The Shell slider is bounded by the selected object's shells, not those drawn last. */
  @Test
  public void setShellTakesAnyShellOfTheSelectedObject () throws Exception {
    final HyperStarPnl pnl = DataFilesTest.viewer(DataFilesTest.class.getResource("/hyperstar/").toString());
    pnl.setShell(27);   // before the first picture
    assertEquals(27, selectedShell(pnl));
    slice(pnl, 5, 26);  // FC-24-cell, shells 0-45
    slice(pnl, 4, 0);   // 24-cell, shells 0-8, drawn last
    pnl.setCurrentObject(5, 26, 0);
    pnl.setShell(27);
    assertEquals(27, selectedShell(pnl));
    try {
      pnl.setShell(46);
      fail();
    } catch (final RuntimeException e) {
      assertEquals("HyperStarPnl.setShell invalid shellix: 46", e.getMessage());
    }
    assertEquals(27, selectedShell(pnl));
  }

  /** After an object fails to load, the next object that loads is drawn again. */
  @Test
  public void anObjectThatLoadsIsDrawnAfterOneThatDidNot () throws Exception {
    final HyperStarPnl pnl = DataFilesTest.viewer(new File("target/no-such-folder").toURI() + "/");
    slice(pnl, 1, 0);   // FC-120, its file is in the missing folder
    assertFalse((Boolean) DataFilesTest.field(pnl, "bLoadedOK"));
    slice(pnl, 0, 0);   // 120-cell, read from the jar
    assertTrue((Boolean) DataFilesTest.field(pnl, "bLoadedOK"));
  }
}
