package com.rennoren.beans;

import static org.junit.Assert.assertArrayEquals;

import java.awt.Frame;
import java.awt.image.BufferedImage;
import org.junit.After;
import org.junit.Test;

/** Needs a display (Xvfb): the bars draw through an offscreen image made by their peer. */
public class MyScrollBarTest {
  private final Frame frame = new Frame ();

  @After
  public void disposeFrame () {
    frame.dispose ();
  }

  /**
   * A bar whose orientation or virtual mode changes after it has been painted at its size draws
   * as a bar built that way.
   */
  @Test
  public void changedOrientationAndVirtualModeRedrawTheBarAsBuiltThatWay () {
    final MyScrollBar bar = bar (MyScrollBar.MYSB_HORIZONTAL);
    bar.setMaximumL (100);
    bar.setVisibleAmountL (10);
    bar.setValueL (50);
    picture (bar);
    bar.setVirtual (true);
    assertArrayEquals (picture (bar (MyScrollBar.MYSB_VIRTUAL)), picture (bar));
    bar.setVertical (true);
    assertArrayEquals (picture (bar (MyScrollBar.MYSB_VIRTUAL | MyScrollBar.MYSB_VERTICAL)),
        picture (bar));
  }

  private MyScrollBar bar (final int flags) {
    final MyScrollBar bar = new MyScrollBar (flags);
    frame.add (bar);
    frame.addNotify ();
    bar.setSize (200, 20);
    return bar;
  }

  private static int[] picture (final MyScrollBar bar) {
    final BufferedImage img = new BufferedImage (200, 20, BufferedImage.TYPE_INT_RGB);
    bar.paint (img.getGraphics ());
    return img.getRGB (0, 0, 200, 20, null, 0, 200);
  }
}
