/*
 * Starts the applet from the build's JNLP before each test and tears it down after. The codebase
 * and param elements are parsed into codeBase and params, a proxy AppletContext records
 * showDocument calls in shown, and the applet runs init and start inside a visible Frame. Tests
 * find components by walking the container tree and drive them with events delivered on the test
 * thread.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.rennoren.beans.MyScrollBarBeanInfo;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Label;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.beans.BeanInfo;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.swing.ImageIcon;
import javax.xml.parsers.DocumentBuilderFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Runs HyperStar the way javaws does with the JNLP the build writes (target/hyperstar.jnlp):
 * its code base and params reach the applet through an AppletStub. Needs a display (Xvfb).
 */
public class HyperStarAppletTest {
  /**
   * Filled from the JNLP's param elements; getParameter returns null for any name the JNLP does
   * not list.
   */
  private final Map<String, String> params = new HashMap<> ();
  /**
   * Holds one "url target" string per showDocument call.
   */
  private final List<String> shown = new ArrayList<> ();
  private URL codeBase;
  private HyperStar applet;
  private Frame frame;

  @Before
  public void startAppletFromJnlp () throws Exception {
    final Element jnlp = DocumentBuilderFactory.newInstance ().newDocumentBuilder ()
        .parse (new File ("target/hyperstar.jnlp")).getDocumentElement ();
    codeBase = new URL (jnlp.getAttribute ("codebase"));
    final NodeList ps = jnlp.getElementsByTagName ("param");
    for (int m = 0; m < ps.getLength (); ++m) {
      final Element p = (Element) ps.item (m);
      params.put (p.getAttribute ("name"), p.getAttribute ("value"));
    }
    // Each call on this context returns null; showDocument calls also leave their URL and target
    // window in shown.
    final AppletContext context = (AppletContext) Proxy.newProxyInstance (
        getClass ().getClassLoader (), new Class<?>[] { AppletContext.class },
        (proxy, method, args) -> {
          if (method.getName ().equals ("showDocument")) shown.add (args[0] + " " + args[1]);
          return null;
        });
    applet = new HyperStar ();
    applet.setStub (new AppletStub () {
      public boolean isActive () { return true; }
      public URL getDocumentBase () { return codeBase; }
      public URL getCodeBase () { return codeBase; }
      public String getParameter (final String name) { return params.get (name); }
      public AppletContext getAppletContext () { return context; }
      public void appletResize (final int width, final int height) { }
    });
    frame = new Frame ("HyperStar");
    frame.add (applet);
    applet.init ();
    frame.setSize (600, 760);
    frame.setVisible (true);
    applet.start ();
  }

  @After
  public void stopApplet () {
    // Calls stop, then destroy, the reverse of start and init, before the frame goes.
    applet.stop ();
    applet.destroy ();
    frame.dispose ();
  }

  @Test
  public void initAndStartBuildTheControlsAndHandThemToThePanel () throws Exception {
    // Takes the first HyperStarPnl found depth first in the applet's tree.
    final HyperStarPnl pnl = find (applet, HyperStarPnl.class).get (0);
    assertTrue (pnl.isShowing ());
    // The defaults set in init: Size 1.0, Max Speed 80, Single, By Chunk, 3-Rotation, Lighting.
    assertEquals (1.0, pnl.getScaleFactor (), 1e-12);
    assertEquals (80, pnl.getSpeed ());
    assertEquals (HyperStarPnl.STEREOMODE_SINGLE, pnl.getStereoMode ());
    assertEquals (HyperStarPnl.COLORMODE_CHUNK, pnl.getColorMode ());
    assertTrue (pnl.getRotating3 ());
    assertTrue (pnl.getLighting ());
    // keycommands is on, so Ctrl+Alt+F reaches the panel through HyperStarHandler.
    pnl.getKeyListeners ()[0].keyPressed (new KeyEvent (pnl, KeyEvent.KEY_PRESSED, 0,
        KeyEvent.CTRL_DOWN_MASK | KeyEvent.ALT_DOWN_MASK, KeyEvent.VK_F, KeyEvent.CHAR_UNDEFINED));
    assertTrue (pnl.getFastMode ());
    // The JNLP's code base plus datadir names the data files' folder in the build.
    final Field dataURL = HyperStarPnl.class.getDeclaredField ("dataURL");
    dataURL.setAccessible (true);
    assertEquals (new File ("target/classes").getAbsoluteFile ().toURI () + "hyperstar/",
        dataURL.get (pnl));
  }

  @Test
  public void aboutBoxShowsTheTextsAndItsUrlButtonAsksTheHostToShowThePage () {
    // The about box is its own window, not inside the applet, so it is looked for among all
    // frames.
    click (button (applet, "About"));
    AboutBox box = null;
    for (final Frame f : Frame.getFrames ()) {
      if (f instanceof AboutBox && f.isShowing ()) box = (AboutBox) f;
    }
    assertNotNull (box);
    assertEquals ("Copyright (c) 2001-2005 by Sam Author", box.label2.getText ());
    box.validate ();
    // After validate, no component may be narrower than it asks to be, so no text is cut short.
    for (final Component c : box.getComponents ()) {
      assertTrue (c.getWidth () >= c.getPreferredSize ().width);
    }
    click (box.btnURL);
    // The button closes the box, which is then no longer displayable, and makes exactly one
    // showDocument call.
    assertFalse (box.isDisplayable ());
    assertEquals (List.of ("http://hyperstar-author.example _blank"), shown);
  }

  @Test
  public void scrollBarBeanIconsLoad () {
    final MyScrollBarBeanInfo info = new MyScrollBarBeanInfo ();
    final Image i16 = info.getIcon (BeanInfo.ICON_COLOR_16x16);
    final Image i32 = info.getIcon (BeanInfo.ICON_COLOR_32x32);
    // ImageIcon waits for the image to load, so its size is known; a failed load would give -1.
    assertEquals (16, new ImageIcon (i16).getIconWidth ());
    assertEquals (32, new ImageIcon (i32).getIconHeight ());
  }

  private static void click (final Button b) {
    // dispatchEvent runs the button's action listeners at once on this thread, with the label as
    // action command.
    b.dispatchEvent (new ActionEvent (b, ActionEvent.ACTION_PERFORMED, b.getLabel ()));
  }

  private static Button button (final Container c, final String label) {
    // Returns the first button, depth first, whose label matches exactly; when none matches, an
    // AssertionError is thrown.
    for (final Button b : find (c, Button.class)) {
      if (b.getLabel ().equals (label)) return b;
    }
    throw new AssertionError ("no button " + label);
  }

  /**
   * Searches depth first, so a component is listed before those inside it; windows opened
   * separately are not children and are not searched.
   */
  private static <T> List<T> find (final Container c, final Class<T> type) {
    final List<T> found = new ArrayList<> ();
    for (final Component k : c.getComponents ()) {
      if (type.isInstance (k)) found.add (type.cast (k));
      if (k instanceof Container) found.addAll (find ((Container) k, type));
    }
    return found;
  }
}
