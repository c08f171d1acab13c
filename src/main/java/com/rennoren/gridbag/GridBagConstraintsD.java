package com.rennoren.gridbag;

import java.awt.GridBagConstraints;
import java.awt.Insets;

/**
 * GridBagConstraints built in one call; the arguments are those of the full
 * java.awt.GridBagConstraints constructor, in the same order.
 */
public class GridBagConstraintsD extends GridBagConstraints {
  public GridBagConstraintsD (final int gridx, final int gridy, final int gridwidth,
      final int gridheight, final double weightx, final double weighty, final int anchor,
      final int fill, final Insets insets, final int ipadx, final int ipady) {
    super (gridx, gridy, gridwidth, gridheight, weightx, weighty, anchor, fill, insets, ipadx,
        ipady);
  }
}
