/*
 * Turns mouse and keyboard input on a HyperStarPnl into view changes. init must run first: it
 * stores the panel and parent and registers listeners that forward press, release, drag and key
 * events to the handle methods. A press records the pointer position, saves and pauses the panel's
 * rotating3 state and decides whether this drag translates; each drag then sends either a pixel
 * translation or a 3x3 rotation to the panel and updates the stored position, and release restores
 * the saved rotating3 state. Key commands, when enabled, need Alt and Ctrl held and toggle panel
 * or parent modes.
 */
import java.awt.Dimension;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

final class HyperStarHandler {
  private HyperStarPnl pnl;
  private HyperStar parent;

  /**
   * Set only by init when keyParam is y in any letter case; otherwise handleKeyPressed ignores
   * every key.
   */
  private boolean bAllowKeyCommands = false;

  /**
   * True between press and release; drags outside that window are ignored.
   */
  private boolean bTracking;
  /**
   * The panel's rotating3 state saved at press so release can restore it.
   */
  private boolean bRotating3;
  private int mouseX;
  private int mouseY;

  private double[] vec1 = new double[3];  // vectors for computing mouse-related rotations
  private double[] vec2 = new double[3];
  private double[] vec3 = new double[3];
  /**
   * Drags write only the upper-left 3x3 block; the other entries keep their initial zeros.
   */
  private double[][] mouseRot4 = new double[4][4];

  /**
   * Toggled by Ctrl+Alt+T; also gates the centering and panel-stepping key commands.
   */
  private boolean bAllowTranslation = false;
  private boolean bTranslation;
  private int xtrans = 0;
  private int ytrans = 0;

  public void init (final HyperStar parent, final HyperStarPnl pnl, final String keyParam) {
    this.parent = parent;
    this.pnl = pnl;
    if ((keyParam != null) && keyParam.equalsIgnoreCase("y")) {
      bAllowKeyCommands = true;
    }

    pnl.addMouseListener (
      new MouseAdapter() {
        @Override
        public void mousePressed (final MouseEvent e) { handleMousePressed (e); }        
        @Override
        public void mouseReleased (final MouseEvent e) { handleMouseReleased (e); }        
      }      
      );
    pnl.addMouseMotionListener (
      new MouseMotionAdapter() {
        @Override
        public void mouseDragged (final MouseEvent e) { handleMouseDragged (e); }
      }      
      );
    pnl.addKeyListener (
      new KeyAdapter() {
        @Override
        public void keyPressed (final KeyEvent e) { handleKeyPressed (e); }
      }
      );
  }

  void handleMousePressed (final MouseEvent evt) {
      pnl.requestFocus();      // needed to allow key events to be handled
      bTracking = true;
      bRotating3 = pnl.getRotating3();
      // Rotation stays paused for the whole drag and is restored on release.
      pnl.setRotating3 (false);
      // The translate-or-rotate choice is fixed at press time, so pressing or releasing Alt
      // mid-drag has no effect.
      bTranslation = bAllowTranslation && evt.isAltDown();
      mouseX = evt.getX();
      mouseY = evt.getY();
  }

  void handleMouseReleased (final MouseEvent evt) {
      bTracking = false;
      pnl.setRotating3 (bRotating3);
  }

  void handleMouseDragged (final MouseEvent evt) {
        if (!bTracking) return;
        final int x = evt.getX();
        final int y = evt.getY();
        // Skipping an unchanged point also keeps vec1 and vec2 from coinciding, which would make
        // the cross product zero and its normalization divide by zero.
        if ((x == mouseX) && (y == mouseY)) return;

        if (bTranslation) {
          // Screen y grows downward, so mouseY - y makes an upward drag positive.
          pnl.add3translation (x-mouseX, mouseY-y);
          mouseX = x;
          mouseY = y;
          return;
        }

        final Dimension dim = pnl.getSize();
        final int xbase = dim.width / 2;
        final int ybase = dim.height / 2;
        // Each point is lifted onto a virtual sphere as its offset from the panel center plus a
        // fixed depth of half the panel height, then normalized; for a 200x200 panel, a drag from
        // (100,100) to (200,100) gives vec1 (0,0,1) and vec2 (0.707,0,0.707).
        final double sphereDepth = dim.height / 2.0;
        vec1[0] = mouseX - xbase;
        vec1[1] = -(mouseY - ybase);
        vec1[2] = sphereDepth;
        vec2[0] = x - xbase;
        vec2[1] = -(y - ybase);
        vec2[2] = sphereDepth;
        mouseX = x;
        mouseY = y;

        normalize3Vec (vec1);
        normalize3Vec (vec2);
        double c = 0;
        int k;
        // c is the cosine of the angle between the two directions, 0.707 in the example.
        for (k=0; k<3; ++k) c += vec1[k] * vec2[k];

        // vec3 = vec1 x vec2
        vec3[0] = vec1[1] * vec2[2] - vec1[2] * vec2[1];
        vec3[1] = vec1[2] * vec2[0] - vec1[0] * vec2[2];
        vec3[2] = vec1[0] * vec2[1] - vec1[1] * vec2[0];
        // The cross product's length before normalizing is the sine of that angle, and vec3
        // becomes the unit rotation axis; in the example the axis is (0,1,0) and s is 0.707.
        double s = normalize3Vec (vec3);

        // now make vec2 normal to vec1 (not really necessary) and normalize it
        for (k=0; k<3; ++k) vec2[k] -= c * vec1[k];
        normalize3Vec (vec2);

        // now build the matrix
        for (int i=0; i<3; ++i) {
          for (int j=0; j<3; ++j) {
            // The axis term plus cosine and sine terms in the plane of vec1 and vec2 form the
            // rotation that carries vec1 onto the new direction; the example yields a 45-degree
            // turn about y.
            mouseRot4[i][j] = vec3[i] * vec3[j] + 
              c * (vec1[i] * vec1[j] + vec2[i] * vec2[j]) +
              s * (vec2[i] * vec1[j] - vec1[i] * vec2[j]);
          }
        }
        pnl.add3rotation (mouseRot4);
  }

  void handleKeyPressed (final KeyEvent e) {
      // Each command returns after handling, so one key press triggers one action.
      if (!bAllowKeyCommands) return;
      if (!e.isAltDown()) return;
      if (!e.isControlDown()) return;

      final int kc = e.getKeyCode();

      if (kc == KeyEvent.VK_B) {
        boolean bUseBs = pnl.getBsMode();
        bUseBs = !bUseBs;
        pnl.setBsMode (bUseBs);
        if (bUseBs) System.out.println ("bounding spheres on");
        else System.out.println ("bounding spheres off");
        return;
      }

      if (kc == KeyEvent.VK_S) {
        boolean bUseSymm = pnl.getSymmMode();
        bUseSymm = !bUseSymm;
        pnl.setSymmMode (bUseSymm);
        if (bUseSymm) System.out.println ("symmetry-use on");
        else System.out.println ("symmetry-use off");
        return;
      }

      if (kc == KeyEvent.VK_F) {
        boolean bFast = pnl.getFastMode();
        bFast = !bFast;
        pnl.setFastMode (bFast);
        if (bFast) System.out.println ("fast mode on");
        else System.out.println ("fast mode off");
        return;
      }

      if (kc == KeyEvent.VK_T) {
        bAllowTranslation = !bAllowTranslation;
        if (bAllowTranslation) System.out.println ("allowing ALT-DRAG translation");
        else System.out.println ("disallowing translation");
        return;
      }

      if (kc == KeyEvent.VK_R) {
        pnl.rotate180();
        return;
      }

      if (kc == KeyEvent.VK_D) {
        pnl.showDimensions();
        return;
      }

      if (kc == KeyEvent.VK_X) {
        boolean bEnabled = !pnl.getTicState();
        pnl.enableTics (bEnabled);
        if (bEnabled) System.out.println ("tics on");
        else System.out.println ("tics off");
        return;
      }

      if (kc == KeyEvent.VK_C) {
        // C, 1 and N act only while translation is allowed.
        if (bAllowTranslation) {
          pnl.centerPanel();
          System.out.println ("Panel centered, scalefactor captured");
        }
        return;
      }

      if (kc == KeyEvent.VK_1) {
        if (bAllowTranslation) pnl.firstPanel();
        return;
      }

      if (kc == KeyEvent.VK_N) {
        if (bAllowTranslation) pnl.nextPanel();
        return;
      }

      if (kc == KeyEvent.VK_P) {
        // P toggles a setting on the parent rather than the panel.
        boolean bEnabled = !parent.getNegPerspective();
        parent.setNegPerspective (bEnabled);
        if (bEnabled) System.out.println ("Enabling negative perspective");
        else System.out.println ("Disabling negative perspective");
        return;
      }

      if (kc == KeyEvent.VK_Z) {
        boolean bEnabled = !pnl.isScalingEnabled();
        pnl.enableScaling (bEnabled);
        if (bEnabled) System.out.println ("Enabling object scaling");
        else System.out.println ("Disabling object scaling");
        return;
      }
  }

  /**
   * Scales vec to unit length in place and returns its original length; a zero vector would
   * produce NaN components.
   */
  private static double normalize3Vec (final double[] vec) {
    double len = 0;
    for (int m=0; m<3; ++m) len += vec[m] * vec[m];
    len = Math.sqrt (len);
    for (int m=0; m<3; ++m) vec[m] /= len;
    return len;
  }

}
