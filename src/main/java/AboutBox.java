import com.rennoren.gridbag.GridBagConstraintsD;

import java.awt.Button;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;

/**
 * Top-level About window. HyperStar.showAboutBox fills the texts, listens to the window and both
 * buttons, then sizes it to its preferred size and centres it.
 */
class AboutBox extends Frame {
  Label label1 = new Label ("", Label.CENTER);
  Label label2 = new Label ("", Label.CENTER);
  Label label3 = new Label ("", Label.CENTER);
  Button btnURL = new Button ();
  Button btnClose = new Button ();

  AboutBox () {
    super ("About HyperStar");
    setLayout (new GridBagLayout ());
    add (label1, gbc (0, 20, 0));
    add (label2, gbc (1, 0, 0));
    add (label3, gbc (2, 0, 0));
    add (btnURL, gbc (3, 10, 0));
    add (btnClose, gbc (4, 10, 15));
  }

  /**
   * One centred row with the given gaps above and below it.
   */
  private static GridBagConstraintsD gbc (final int row, final int top, final int bottom) {
    return new GridBagConstraintsD (0, row, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.NONE, new Insets (top, 20, bottom, 20), 0, 0);
  }
}
