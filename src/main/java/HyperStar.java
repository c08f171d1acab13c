/*
 * Builds an applet around a HyperStarPnl drawing panel: a drawing area with a status bar above a
 * block of sliders, choice boxes, checkboxes and buttons. init lays out every component and then
 * calls myInit, which attaches one shared listener per event kind, reads applet parameters,
 * registers the symmetry and hyperplane tables with the panel and pushes each control's starting
 * value into it. After that, each handler turns a control change into calls on hspanel and
 * refreshes the read-out fields and the status bar. The section value flows both ways: the slider
 * sets it, and the animation thread reports it back through an AnimationListener, with the
 * applet's own lock guarding the sign state and gsync1 guarding the status text. Detach and attach
 * move the drawing and control panels into two frames and back, leaving placeholder panels that
 * raise the frames when clicked.
 */
import com.rennoren.beans.BorderPnl;
import com.rennoren.beans.MyScrollBar;
import com.rennoren.beans.MyTextField;
import com.rennoren.gridbag.GridBagConstraintsD;

import java.applet.Applet;
import java.applet.AppletContext;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.net.MalformedURLException;
import java.net.URL;

/****************************************************************************
Class: HyperStar
Purpose: Create controls and hook up stuff for an individual HyperStar picture.
*****************************************************************************/
public class HyperStar extends Applet
{
// CONSTANT DATA MEMBER DECLARATIONS
//----------------------------------------------------------------------------

	private static final String appletInfoString =
		"HyperStar Java Applet version 2.4\n" +
		"Copyright (c) 2001-2005 by Sam Author\n" +
		"All rights reserved.\n" +
		"http://hyperstar-author.example\n";


// MEMBER DATA DECLARATIONS
//----------------------------------------------------------------------------

	private WindowListener myWindowListener;
	/**
	 * Each listener is built once in myInit and shared by every component of its kind, so the
	 * handlers tell sources apart only by comparing getSource() against the component fields.
	 */
	private MouseListener myMouseListener;
	private ActionListener myActionListener;
	private ItemListener myItemListener;
	private AdjustmentListener myAdjustmentListener;
	private HyperStarHandler hshandler;
	private AnimationListener myAnimationListener;
	private FocusListener myFocusListener;
	/**
	 * Non-null exactly while the panels are detached; detach creates both frames together and
	 * attach disposes both, so handleActionPerformed tests only myFrame1 to decide which way to
	 * toggle.
	 */
	private Frame myFrame1;
	private Frame myFrame2;
	/**
	 * Holds the drawing area in the center and the controls at the bottom; attach throws it away
	 * and builds a fresh one with the same layout.
	 */
	private Panel bigPanel;
	private Panel myFramePanel1;
	private Panel myFramePanel2;
	/**
	 * Placeholders that stand in for pnlDraw and pnlCtls while they live in frames; clicks on them
	 * go to findFrames.
	 */
	private Panel dummyPanel1;
	private Panel dummyPanel2;
	/**
	 * Frame bounds saved by attach and reused by the next detach, so a second detach reopens the
	 * frames where the user left them.
	 */
	private Rectangle myBounds1;
	private Rectangle myBounds2;
	/**
	 * True until the first detach finishes; together with null saved bounds it selects the
	 * computed first-time placement.
	 */
	private boolean bFirstDetach = true;
	/**
	 * Used as an index into the five-entry sepSlider arrays, so every STEREOMODE constant chosen
	 * in choiceToStereoMode must be a valid index there.
	 */
	private int stereoMode;
	private int colorMode;
	/**
	 * Signed separation sent to the panel, computed by sliderToSeparation from the separation
	 * slider and the current stereo mode.
	 */
	private double separation = 0.0;
	/**
	 * Lighting checkbox state saved while handleLightingEnable forces the box on and disabled; it
	 * is restored when the box is enabled again.
	 */
	private boolean bLighting;
	/**
	 * Copy of the normal color-scheme list taken in myInit, used to rebuild choiceColor when
	 * leaving anaglyph mode.
	 */
	private String[] colorItems;
	private String[] anaColorItems = { "Red-Blue-Cyan", "Red-Blue-Black" };
	/**
	 * Selection in the normal color list remembered while the anaglyph list is shown;
	 * anaColorIndex plays the same role for the anaglyph list.
	 */
	private int colorIndex;
	private int anaColorIndex = 0;
	private AboutBox aboutbox;
	/**
	 * Per-stereo-mode separation slider maximum, the slider value that means zero separation, and
	 * the last value the user left there. For an entry of 400/200/200 the slider spans -2.0 to
	 * +2.0 and starts at 0; for 200/0/100 it spans 0 to 2.0 and starts at 1.0.
	 */
	static private long[] sepSliderMax = { 400L, 400L, 400L, 200L, 200L };
	static private long[] sepSliderZero = { 200L, 200L, 200L, 0L, 0L };
	private long[] sepSliderVal = { 200L, 200L, 200L, 100L, 100L };
	/**
	 * Stereo mode whose values are loaded in the separation slider; -1 means none yet, so the
	 * first stereoModeToSepSlider call loads without saving.
	 */
	private int sepSliderStereoMode = -1;
	/**
	 * Inputs of the last status bar text, kept so updateStatusBar can skip rebuilding; the -1
	 * starting values cannot match a real selection, which forces the first build.
	 */
	private long usbObj = -1;
	private long usbShell = -1;
	private String usbOrient;
	private float usbWshift;
	/**
	 * Normal status text, kept even while an overlay message is shown so handleStatusInfo can put
	 * it back.
	 */
	private String statusBarText = "";
	private boolean bStatusBarOverlaid = false;
	/**
	 * True while the mouse is held on the section slider; handleNotifyWshift ignores animation
	 * updates then, so they do not fight the drag.
	 */
	private boolean bMouseDownWshift = false;
	/**
	 * Cleared by the animation parameter or a failed hspanel.init; when false the rotation and
	 * animation checkboxes stay off and disabled.
	 */
	private boolean bAllowAnimation = true;
	/**
	 * Sign of the section, which the slider cannot show since it only covers 0 to its maximum.
	 */
	private boolean bNegWshift = false;
	/**
	 * Last section slider value seen, used to detect the thumb leaving 0 and flip the sign.
	 */
	private long lastwval;
	/**
	 * With maxPerspec 180 this gives a numerator of 200 in handlePerspective, so a slider value v
	 * shows a read-out of v / 200.
	 */
	private double perspecFactor = 10.0 / 9.0;
	/**
	 * Viewpoint slider range; setNegPerspective switches the minimum between 0 and -maxPerspec,
	 * and myInit sets it to 0 at start-up.
	 */
	private long minPerspec = -180L;
	private long maxPerspec = 180L;
    /**
     * Components are created with the applet object and placed by init; the detach code later
     * moves pnlDraw and pnlCtls between the applet and frames.
     */
    private Panel pnlDraw = new Panel();
    private HyperStarPnl hspanel = new HyperStarPnl();
    private BorderPnl pnlStatusBar = new BorderPnl();
    private MyTextField txtStatusBar = new MyTextField();
    private Button btnDetach1 = new Button();
    private Panel pnlCtls = new Panel();
    private BorderPnl pnlCtls1 = new BorderPnl();
    private Label lblWshift = new Label();
    private MyScrollBar sbWshift = new MyScrollBar();
    private MyTextField txtWshift = new MyTextField();
    private Label lblShell = new Label();
    private MyScrollBar sbShell = new MyScrollBar();
    private MyTextField txtShell = new MyTextField();
    private Label lblSize = new Label();
    private MyScrollBar sbSize = new MyScrollBar();
    private MyTextField txtSize = new MyTextField();
    private Label lblSep = new Label();
    private MyScrollBar sbSep = new MyScrollBar();
    private MyTextField txtSep = new MyTextField();
    private Label lblPerspec = new Label();
    private MyScrollBar sbPerspec = new MyScrollBar();
    private MyTextField txtPerspec = new MyTextField();
    private Label lblSpeed = new Label();
    private MyScrollBar sbSpeed = new MyScrollBar();
    private MyTextField txtSpeed = new MyTextField();
    private Label lblRoundness = new Label();
    private MyScrollBar sbRoundness = new MyScrollBar();
    private MyTextField txtRoundness = new MyTextField();
    private BorderPnl pnlCtls2 = new BorderPnl();
    private Label lblObject = new Label();
    private Choice choiceObject = new Choice();
    private Label lblOrient = new Label();
    private Choice choiceOrient = new Choice();
    private Label lblStereoMode = new Label();
    private Choice choiceStereoMode = new Choice();
    private Label lblColor = new Label();
    private Choice choiceColor = new Choice();
    private Checkbox cbRotate = new Checkbox();
    private Checkbox cbAnimate = new Checkbox();
    private Checkbox cbLighting = new Checkbox();
    private Checkbox cbEdges = new Checkbox();
    private Panel pnlButtons = new Panel();
    private Button btnDetach2 = new Button();
    private Button btnAbout = new Button();
    private Button btnNewColors = new Button();

// EXPORTED FUNCTIONS
//----------------------------------------------------------------------------

	//--------------------------------------------------------------------------
	//	Method: init
	//	Purpose: Place all components in a cozy little panel
	//--------------------------------------------------------------------------
	public void init ()
	{
		// Persistent panel set-up...
		setLayout( new BorderLayout() );
		// Center region takes all space left over by the controls block at the bottom.
		setBackground( Color.lightGray );
		bigPanel = new Panel( new BorderLayout() );
		add( bigPanel, "Center" );
		bigPanel.add( pnlDraw, "Center" );
		bigPanel.add( pnlCtls, "South" );

		// Drawing Panel
		pnlDraw.setLayout( new GridBagLayout() );
		// The drawing panel gets all extra space in both directions, while the status bar row
		// below has zero weight and stays at its preferred height.
		pnlDraw.add( hspanel, new GridBagConstraintsD( 0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
		pnlStatusBar.setLayout( new GridBagLayout() );
		pnlDraw.add( pnlStatusBar, new GridBagConstraintsD( 0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
		// Read-only; handleFocusGained also hands focus straight back to the drawing panel
		// whenever this field gains it.
		txtStatusBar.setEditable( false );
		txtStatusBar.setCursor( Cursor.getPredefinedCursor( Cursor.TEXT_CURSOR ) );
		// The text field in column 1 stretches across the row, with the detach button fixed in
		// column 0 to its left.
		pnlStatusBar.add( txtStatusBar, new GridBagConstraintsD( 1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.SOUTHWEST, GridBagConstraints.HORIZONTAL, new Insets( 3, 3, 3, 5 ), 0, 0 ) );
		txtStatusBar.setBackground( Color.orange );
		btnDetach1.setLabel( " Detach " );
		pnlStatusBar.add( btnDetach1, new GridBagConstraintsD( 0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.SOUTHEAST, GridBagConstraints.NONE, new Insets( 3, 5, 3, 0 ), 0, 0 ) );

		// Controls Panel
		pnlCtls.setLayout( new GridBagLayout() );
		// Each row of pnlCtls1 is label, slider and read-out field in columns 0, 1 and 2; only the
		// slider column has full horizontal weight.
		pnlCtls1.setLayout( new GridBagLayout() );
		pnlCtls.add( pnlCtls1, new GridBagConstraintsD( 0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
		lblWshift.setText( "Section:" );
		lblWshift.setAlignment( Label.RIGHT );
		pnlCtls1.add( lblWshift, new GridBagConstraintsD( 0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets( 5, 5, 0, 0 ), 0, 0 ) );
		lblWshift.setFont( new Font( "Dialog", Font.PLAIN, 12 ) );
		// Section slider over 0 to 20000, read as 0.0 to 1.0; handleObjectSelection later replaces
		// the unit and block increments per object, and myInit may move it to the maximum.
		sbWshift.setBlockIncrementL( 200 );
		sbWshift.setMaximumL( 20000 );
		sbWshift.setPreferredThickness( 20 );
		sbWshift.setVstate( MyScrollBar.VSTATE_MID );
		sbWshift.setMinimumL( 0 );
		sbWshift.setFocusTraversable( true );
		sbWshift.setValueL( 10 );
		sbWshift.setVisibleAmountL( -1 );
		sbWshift.setUnitIncrementL( 10 );
		pnlCtls1.add( sbWshift, new GridBagConstraintsD( 1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 5, 5, 0, 0 ), 0, 0 ) );
		sbWshift.setBackground( Color.white );
		txtWshift.setEditable( false );
		txtWshift.setCursor( Cursor.getPredefinedCursor( Cursor.TEXT_CURSOR ) );
		pnlCtls1.add( txtWshift, new GridBagConstraintsD( 2, 0, 1, 1, 0.1, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 5, 5, 0, 5 ), 0, 0 ) );
		txtWshift.setBackground( Color.white );
		lblShell.setText( "Shell:" );
		lblShell.setAlignment( Label.RIGHT );
		pnlCtls1.add( lblShell, new GridBagConstraintsD( 0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets( 5, 5, 0, 0 ), 0, 0 ) );
		// Shell range set here is only a start; handleObjectSelection resets the range to the
		// selected object's shell limits.
		sbShell.setBlockIncrementL( 1 );
		sbShell.setMaximumL( 100 );
		sbShell.setPreferredThickness( 20 );
		sbShell.setVstate( MyScrollBar.VSTATE_MID );
		sbShell.setMinimumL( 0 );
		sbShell.setFocusTraversable( true );
		sbShell.setValueL( 50 );
		sbShell.setVisibleAmountL( -1 );
		sbShell.setUnitIncrementL( 1 );
		pnlCtls1.add( sbShell, new GridBagConstraintsD( 1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 5, 5, 0, 0 ), 0, 0 ) );
		sbShell.setBackground( Color.white );
		txtShell.setEditable( false );
		txtShell.setCursor( Cursor.getPredefinedCursor( Cursor.TEXT_CURSOR ) );
		pnlCtls1.add( txtShell, new GridBagConstraintsD( 2, 1, 1, 1, 0.1, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 5, 5, 0, 5 ), 0, 0 ) );
		txtShell.setBackground( Color.white );
		lblSize.setText( "Size:" );
		lblSize.setAlignment( Label.RIGHT );
		pnlCtls1.add( lblSize, new GridBagConstraintsD( 0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets( 5, 5, 0, 0 ), 0, 0 ) );
		// Size slider value v gives a scale of 2 to the power (v - 64) / 64, so 64 is scale 1.0, 0
		// is 0.5 and 448 is 64.
		sbSize.setBlockIncrementL( 4 );
		sbSize.setMaximumL( 448 );
		sbSize.setPreferredThickness( 20 );
		sbSize.setVstate( MyScrollBar.VSTATE_MID );
		sbSize.setMinimumL( 0 );
		sbSize.setFocusTraversable( true );
		sbSize.setValueL( 64 );
		sbSize.setVisibleAmountL( -1 );
		sbSize.setUnitIncrementL( 1 );
		pnlCtls1.add( sbSize, new GridBagConstraintsD( 1, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 5, 5, 0, 0 ), 0, 0 ) );
		sbSize.setBackground( Color.white );
		txtSize.setEditable( false );
		txtSize.setCursor( Cursor.getPredefinedCursor( Cursor.TEXT_CURSOR ) );
		pnlCtls1.add( txtSize, new GridBagConstraintsD( 2, 2, 1, 1, 0.1, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 5, 5, 0, 5 ), 0, 0 ) );
		txtSize.setBackground( Color.white );
		lblSep.setText( "Separation:" );
		lblSep.setAlignment( Label.RIGHT );
		pnlCtls1.add( lblSep, new GridBagConstraintsD( 0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets( 5, 5, 0, 0 ), 0, 0 ) );
		// Range and value are replaced per stereo mode by stereoModeToSepSlider, which draws them
		// from the sepSlider arrays.
		sbSep.setBlockIncrementL( 10 );
		sbSep.setMaximumL( 400 );
		sbSep.setPreferredThickness( 20 );
		sbSep.setVstate( MyScrollBar.VSTATE_MID );
		sbSep.setMinimumL( 0 );
		sbSep.setFocusTraversable( true );
		sbSep.setValueL( 200 );
		sbSep.setVisibleAmountL( -1 );
		sbSep.setUnitIncrementL( 1 );
		pnlCtls1.add( sbSep, new GridBagConstraintsD( 1, 3, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 5, 5, 0, 0 ), 0, 0 ) );
		sbSep.setBackground( Color.white );
		txtSep.setEditable( false );
		txtSep.setCursor( Cursor.getPredefinedCursor( Cursor.TEXT_CURSOR ) );
		pnlCtls1.add( txtSep, new GridBagConstraintsD( 2, 3, 1, 1, 0.1, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 5, 5, 0, 5 ), 0, 0 ) );
		txtSep.setBackground( Color.white );
		lblRoundness.setText( "Roundness:" );
		lblRoundness.setAlignment( Label.RIGHT );
		pnlCtls1.add( lblRoundness, new GridBagConstraintsD( 0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets( 5, 5, 5, 0 ), 0, 0 ) );
		// Roundness runs 0 to 200 starting at 100 and is greyed out together with separation in
		// Single mode.
		sbRoundness.setBlockIncrementL( 10 );
		sbRoundness.setMaximumL( 200 );
		sbRoundness.setPreferredThickness( 20 );
		sbRoundness.setVstate( MyScrollBar.VSTATE_MID );
		sbRoundness.setMinimumL( 0 );
		sbRoundness.setFocusTraversable( true );
		sbRoundness.setValueL( 100 );
		sbRoundness.setVisibleAmountL( -1 );
		sbRoundness.setUnitIncrementL( 1 );
		pnlCtls1.add( sbRoundness, new GridBagConstraintsD( 1, 4, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 5, 5, 5, 0 ), 0, 0 ) );
		sbRoundness.setBackground( Color.white );
		txtRoundness.setEditable( false );
		txtRoundness.setCursor( Cursor.getPredefinedCursor( Cursor.TEXT_CURSOR ) );
		pnlCtls1.add( txtRoundness, new GridBagConstraintsD( 2, 4, 1, 1, 0.1, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 5, 5, 5, 5 ), 0, 0 ) );
		txtRoundness.setBackground( Color.white );
		lblPerspec.setText( "Viewpoint:" );
		lblPerspec.setAlignment( Label.RIGHT );
		pnlCtls1.add( lblPerspec, new GridBagConstraintsD( 0, 5, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets( 5, 5, 0, 0 ), 0, 0 ) );
		// Range set here is replaced in myInit by setNegPerspective, which gives 0 to 180.
		sbPerspec.setBlockIncrementL( 1 );
		sbPerspec.setMaximumL( 100 );
		sbPerspec.setPreferredThickness( 20 );
		sbPerspec.setVstate( MyScrollBar.VSTATE_MID );
		sbPerspec.setMinimumL( 0 );
		sbPerspec.setFocusTraversable( true );
		sbPerspec.setValueL( 0 );
		sbPerspec.setVisibleAmountL( -1 );
		sbPerspec.setUnitIncrementL( 1 );
		pnlCtls1.add( sbPerspec, new GridBagConstraintsD( 1, 5, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 5, 5, 0, 0 ), 0, 0 ) );
		sbPerspec.setBackground( Color.white );
		txtPerspec.setCursor( Cursor.getPredefinedCursor( Cursor.TEXT_CURSOR ) );
		pnlCtls1.add( txtPerspec, new GridBagConstraintsD( 2, 5, 1, 1, 0.1, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 5, 5, 0, 5 ), 0, 0 ) );
		txtPerspec.setBackground( Color.white );
		lblSpeed.setText( "Max Speed:" );
		lblSpeed.setAlignment( Label.RIGHT );
		pnlCtls1.add( lblSpeed, new GridBagConstraintsD( 0, 6, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets( 5, 5, 0, 0 ), 0, 0 ) );
		// Speed is kept in tenths of a frame per second: the minimum 5 shows as 0.5 FPS, the start
		// 80 as 8.0 and the maximum 200 as 20.0.
		sbSpeed.setBlockIncrementL( 10 );
		sbSpeed.setMaximumL( 200 );
		sbSpeed.setPreferredThickness( 20 );
		sbSpeed.setVstate( MyScrollBar.VSTATE_MID );
		sbSpeed.setMinimumL( 5 );
		sbSpeed.setFocusTraversable( true );
		sbSpeed.setValueL( 80 );
		sbSpeed.setVisibleAmountL( -1 );
		sbSpeed.setUnitIncrementL( 1 );
		pnlCtls1.add( sbSpeed, new GridBagConstraintsD( 1, 6, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 5, 5, 0, 0 ), 0, 0 ) );
		sbSpeed.setBackground( Color.white );
		txtSpeed.setEditable( false );
		txtSpeed.setCursor( Cursor.getPredefinedCursor( Cursor.TEXT_CURSOR ) );
		pnlCtls1.add( txtSpeed, new GridBagConstraintsD( 2, 6, 1, 1, 0.1, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 5, 5, 0, 5 ), 0, 0 ) );
		txtSpeed.setBackground( Color.white );
		// Second control block: choice boxes with labels in columns 0 and 1, checkboxes in column
		// 2 and a button column in column 3.
		pnlCtls2.setLayout( new GridBagLayout() );
		pnlCtls.add( pnlCtls2, new GridBagConstraintsD( 0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
		lblObject.setText( "Hyperplanes:" );
		lblObject.setAlignment( Label.RIGHT );
		pnlCtls2.add( lblObject, new GridBagConstraintsD( 0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets( 5, 5, 0, 0 ), 0, 0 ) );
		lblObject.setFont( new Font( "Dialog", Font.PLAIN, 12 ) );
		// Left empty here; myInit fills it from hsobjs in table order, so its index doubles as an
		// index into hsobjs.
		pnlCtls2.add( choiceObject, new GridBagConstraintsD( 1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 5, 5, 0, 0 ), 0, 0 ) );
		choiceObject.setBackground( Color.white );
		lblOrient.setText( "3-Symmetry:" );
		lblOrient.setAlignment( Label.RIGHT );
		pnlCtls2.add( lblOrient, new GridBagConstraintsD( 0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets( 5, 5, 0, 0 ), 0, 0 ) );
		// Filled per symmetry group by handleObjectSelection from the group's orientation names.
		pnlCtls2.add( choiceOrient, new GridBagConstraintsD( 1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 5, 5, 0, 0 ), 0, 0 ) );
		choiceOrient.setBackground( Color.white );
		lblStereoMode.setText( "Stereo Mode:" );
		lblStereoMode.setAlignment( Label.RIGHT );
		pnlCtls2.add( lblStereoMode, new GridBagConstraintsD( 0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets( 5, 5, 0, 0 ), 0, 0 ) );
		// Item order must match the index switch in choiceToStereoMode.
		choiceStereoMode.addItem( "Anaglyph" );
		choiceStereoMode.addItem( "ColorCode" );
		choiceStereoMode.addItem( "Single" );
		choiceStereoMode.addItem( "Cross-Eyed" );
		choiceStereoMode.addItem( "Parallel" );
		// Starts in Single mode; the empty catch covers the IllegalArgumentException that select
		// documents for a bad index.
		try{ choiceStereoMode.select( 2 ); }catch( IllegalArgumentException iae ){}
		pnlCtls2.add( choiceStereoMode, new GridBagConstraintsD( 1, 2, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 5, 5, 0, 0 ), 0, 0 ) );
		choiceStereoMode.setBackground( Color.white );
		lblColor.setText( "Color Scheme:" );
		lblColor.setAlignment( Label.RIGHT );
		pnlCtls2.add( lblColor, new GridBagConstraintsD( 0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets( 5, 5, 5, 0 ), 0, 0 ) );
		// Item order must match the non-anaglyph switch in choiceToColorMode; myInit copies this
		// list into colorItems so it can be restored after the anaglyph list.
		choiceColor.addItem( "By Chunk" );
		choiceColor.addItem( "By Plane" );
		choiceColor.addItem( "MMA" );
		choiceColor.addItem( "Mono" );
		choiceColor.addItem( "White" );
		try{ choiceColor.select( 0 ); }catch( IllegalArgumentException iae ){}
		pnlCtls2.add( choiceColor, new GridBagConstraintsD( 1, 3, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 5, 5, 5, 0 ), 0, 0 ) );
		choiceColor.setBackground( Color.white );
		// Starting states: rotation, animation and lighting on, edges off; myInit pushes these
		// into the panel and may force the first two off.
		cbRotate.setState( true );
		cbRotate.setLabel( "3-Rotation" );
		pnlCtls2.add( cbRotate, new GridBagConstraintsD( 2, 0, 1, 1, 0.3, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 5, 0, 0, 0 ), 0, 0 ) );
		cbAnimate.setState( true );
		cbAnimate.setLabel( "4-Animation" );
		pnlCtls2.add( cbAnimate, new GridBagConstraintsD( 2, 1, 1, 1, 0.3, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 5, 0, 0, 0 ), 0, 0 ) );
		cbLighting.setState( true );
		cbLighting.setLabel( "Lighting" );
		pnlCtls2.add( cbLighting, new GridBagConstraintsD( 2, 2, 1, 1, 0.3, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 5, 0, 0, 0 ), 0, 0 ) );
		cbEdges.setLabel( "Edges" );
		pnlCtls2.add( cbEdges, new GridBagConstraintsD( 2, 3, 1, 1, 0.3, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 5, 0, 5, 0 ), 0, 0 ) );
		pnlButtons.setLayout( new GridBagLayout() );
		// The button column spans three rows beside the checkboxes and stretches vertically.
		pnlCtls2.add( pnlButtons, new GridBagConstraintsD( 3, 0, 1, 3, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.VERTICAL, new Insets( 5, 0, 5, 5 ), 0, 0 ) );
		btnDetach2.setLabel( " Detach " );
		pnlButtons.add( btnDetach2, new GridBagConstraintsD( 0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.SOUTH, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
		btnAbout.setLabel( "About" );
		pnlButtons.add( btnAbout, new GridBagConstraintsD( 0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.SOUTHEAST, GridBagConstraints.HORIZONTAL, new Insets( 5, 0, 0, 0 ), 0, 0 ) );
		btnNewColors.setLabel( "New Colors" );
		pnlButtons.add( btnNewColors, new GridBagConstraintsD( 0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 5, 0, 0, 0 ), 0, 0 ) );

		// Runs last because it reads and sets values on the components placed above and registers
		// listeners on them.
		myInit();
	}


// MEMBER FUNCTIONS
//----------------------------------------------------------------------------

	//--------------------------------------------------------------------------
	//	Method: myInit
	//	Purpose: Connect component listeners and go
	//--------------------------------------------------------------------------
	private void myInit ()
	{
		// Seeding with the starting value 10, which is not 0, keeps the first handleWshift from
		// treating it as leaving 0 and flipping the section negative.
		lastwval = sbWshift.getValueL();

		// Set up Listeners
		myWindowListener = new WindowAdapter() {
			public void windowClosing( WindowEvent evt ) {
				handleWindowClosing( evt );
			}
		};
		// Attached to the section slider here and to each placeholder panel in detach.
		myMouseListener = new MouseAdapter() {
			public void mousePressed( MouseEvent evt ) {
				handleMousePressed( evt );
			}
			public void mouseReleased( MouseEvent evt ) {
				handleMouseReleased( evt );
			}
		};
		sbWshift.addMouseListener( myMouseListener );
		// Shared by the four buttons and, once created, the two About box buttons.
		myActionListener = new ActionListener() {
			public void actionPerformed( ActionEvent evt ) {
				handleActionPerformed( evt );
			}
		};
		btnDetach1.addActionListener( myActionListener );
		btnDetach2.addActionListener( myActionListener );
		btnAbout.addActionListener( myActionListener );
		btnNewColors.addActionListener( myActionListener );
		myItemListener = new ItemListener() {
			public void itemStateChanged( ItemEvent evt ) {
				handleItemStateChanged( evt );
			}
		};
		cbRotate.addItemListener( myItemListener );
		cbAnimate.addItemListener( myItemListener );
		cbLighting.addItemListener( myItemListener );
		cbEdges.addItemListener( myItemListener );
		choiceObject.addItemListener( myItemListener );
		choiceOrient.addItemListener( myItemListener );
		choiceStereoMode.addItemListener( myItemListener );
		choiceColor.addItemListener( myItemListener );
		myAdjustmentListener = new AdjustmentListener() {
			public void adjustmentValueChanged( AdjustmentEvent evt ) {
				handleAdjustmentValueChanged( evt );
			}
		};
	    sbWshift.addAdjustmentListener( myAdjustmentListener );
	    sbShell.addAdjustmentListener( myAdjustmentListener );
	    sbSize.addAdjustmentListener( myAdjustmentListener );
	    sbRoundness.addAdjustmentListener( myAdjustmentListener );
	    sbSep.addAdjustmentListener( myAdjustmentListener );
	    sbPerspec.addAdjustmentListener( myAdjustmentListener );
	    sbSpeed.addAdjustmentListener( myAdjustmentListener );
		// Handed to hspanel.init; its two callbacks come from the animation thread, which is why
		// the handlers they reach take locks.
		myAnimationListener = new AnimationListener() {
			public void notifyWshift( double wshift ) {
				handleNotifyWshift( wshift );
			}
			public void postStatusInfo( String info ) {
				handleStatusInfo( info );
			}
		};

		// See if user has specified a background color
		String s = getParameter( "background" );
		if( s != null ){
			int r = Integer.parseInt( s, 16 );
			int b = r % 0x100;
			r /= 0x100;
			int g = r % 0x100;
			r /= 0x100;
			hspanel.setBGColor( r, g, b );
		}

		// Set animation stuff
		s = getParameter( "animation" );
		// Animation is turned off by a parameter of 'n' in either case, or when the panel reports
		// failure from its own init.
		if( s != null && s.equalsIgnoreCase( "n" ) ){
			bAllowAnimation = false;
		}
		if( !hspanel.init( myAnimationListener ) )
			bAllowAnimation = false;
		// With animation available the section starts at its maximum, so handleWshift later sends
		// 1.0.
		if( bAllowAnimation )
			sbWshift.setValueL( sbWshift.getMaximumL() );

		// Figure out where data files are
		String urlString = null;
		URL url = getCodeBase();
		if( url != null ){
			s = url.toString();
			if( s.startsWith( "file" ) ){
				if( !s.endsWith( "/" ) )
					s += "/";
				urlString = s;
			}
		}
		if( urlString != null ){
			s = getParameter( "datadir" );
			if( s != null ){
				if( !s.endsWith( "/" ) )
					s += "/";
				urlString += s;
			}
		}
		if( urlString != null )
			hspanel.setDataURL( urlString );

		// Set up symmetry info
		hspanel.setSymmCount( hssymms.length );
		for( int m = 0; m < hssymms.length; m++ ){
			HSSymm sym = hssymms[m];
			hspanel.setSymm( m, sym.name, sym.filename, sym.bZipped );
		}

		// Set up hyperplanes info
		hspanel.setObjCount( hsobjs.length );
		// Objects whose bComplete is false get their shell range appended to the display name,
		// giving for example 'FC-120 (0-36)'.
		for( int m = 0; m < hsobjs.length; m++ ){
			HSObject o = hsobjs[m];
			o.xname = o.name;
			if( !o.bComplete )
				o.xname += " (" + o.shell1 + "-" + o.shell2 + ")";
			hspanel.setObj( m, o.xname, o.filename, o.bZipped, o.symm, o.hpalign, o.shell1 );
		}

		// Populate Hyperplanes choice
		choiceObject.removeAll();
		for( int m = 0; m < hsobjs.length; m++ )
			choiceObject.addItem( hsobjs[m].xname );
		choiceObject.select( 0 );

		// Disable 4-animation stuff if no animation data
		if( !bAllowAnimation ){
			cbRotate.setState( false );
			cbRotate.setEnabled( false );
			cbAnimate.setState( false );
			cbAnimate.setEnabled( false );
		}

		// Set up Focus Listener
		myFocusListener = new FocusListener() {
			public void focusGained( FocusEvent evt ) {
				handleFocusGained( evt );
			}
			public void focusLost( FocusEvent evt ) {}
		};
		txtStatusBar.addFocusListener( myFocusListener );

		// Save current colorItems list for later, if necessary
		int n = choiceColor.getItemCount();
		colorItems = new String[n];
		for( int m = 0; m < n; m++ )
			colorItems[m] = choiceColor.getItem( m );

		// More stuff to hold in the least obtrusive place
		bLighting = cbLighting.getState();
		colorIndex = choiceColor.getSelectedIndex();
		hshandler = new HyperStarHandler();
		// The handler receives the applet, the drawing panel and the keycommands parameter, which
		// may be null if the page omits it.
		hshandler.init( this, hspanel, getParameter( "keycommands" ) );

		// Now the other subsystems started, set up control inits
		hspanel.setRotating3( cbRotate.getState() );
		hspanel.setAnimating4( cbAnimate.getState() );
		hspanel.setLighting( cbLighting.getState() );
		hspanel.setEdges( cbEdges.getState() );
		handleWshift();
		handleObjectSelection();
		handleSize();
		handleSpeed();
		handleRoundness();
		// Called with false while minPerspec is still -180, so it does run: the viewpoint slider
		// becomes 0 to 180 at 0 and the viewpoint is disabled.
		setNegPerspective( false );
		choiceToStereoMode();
		choiceToColorMode();
		stereoModeToSepSlider();
		sliderToSeparation();
		// Stereo mode, color mode and separation reach the panel in one call once all three are
		// settled.
		hspanel.setGraphicsMode( stereoMode, colorMode, separation );
		updateStatusBar();
		// Ends start-up with keyboard focus on the drawing panel rather than a control.
		hspanel.requestFocus();
	}

	//--------------------------------------------------------------------------
	//	Method: handleActionPerformed
	//	Purpose: Handles component messages.
	//--------------------------------------------------------------------------
	void handleActionPerformed( ActionEvent evt )
	{
		Object src = evt.getSource();
		// Either detach button toggles; a null myFrame1 means the panels are attached.
		if( src == btnDetach1 || src == btnDetach2 )
		{
			if( myFrame1 == null )
			{
				detach();
			}
			else
			{
				attach();
			}
		}
		else
		if( src == btnAbout )
			showAboutBox();
		else
		if( src == btnNewColors )
			hspanel.newColors();
		else
		if( aboutbox != null )
		{
			if( src == aboutbox.btnClose )
			{
				// Closing the box also raises any detached frames; showFrames ignores null frames.
				aboutbox.dispose();
				aboutbox = null;
				showFrames( myFrame1, myFrame2 );
			}
			else
			if( src == aboutbox.btnURL )
			{
				aboutbox.dispose();
				AppletContext cx = getAppletContext();
				// Without an applet context there is no browser to show the page, so nothing
				// happens.
				if( cx == null ) return;
				try
				{
					URL url = new URL( "http://hyperstar-author.example" );
					// The '_blank' target asks the browser for a new window.
					cx.showDocument( url, "_blank" );
				}
				catch ( MalformedURLException exc )
				{
					System.out.println( "bad URL" );
				}
			}
		}
	}


	//--------------------------------------------------------------------------
	//	Method: handleItemStateChanged
	//	Purpose: Handles component messages.
	//--------------------------------------------------------------------------
	void handleItemStateChanged( ItemEvent evt )
	{
		Object src = evt.getSource();
		// Checkboxes forward their new state straight to the panel.
		if( src == cbRotate )
		{
			hspanel.setRotating3( cbRotate.getState() );
		}
		else
		if( src == cbAnimate )
		{
			hspanel.setAnimating4( cbAnimate.getState() );
		}
		else
		if( src == cbLighting )
		{
			hspanel.setLighting( cbLighting.getState() );
		}
		else
		if( src == cbEdges )
		{
			hspanel.setEdges( cbEdges.getState() );
		}
		else
		if( src == choiceObject )
		{
			handleObjectSelection();
		}
		else
		if( src == choiceOrient )
		{
			// Orientation index goes to the panel and into the status bar text.
			hspanel.setAlignment4( choiceOrient.getSelectedIndex() );
			updateStatusBar();
		}
		else
		if( src == choiceStereoMode )
		{
			// Same order as in myInit: mode, then color against the list that mode selects, then
			// slider range, then separation, then one update to the panel.
			choiceToStereoMode();
			choiceToColorMode();
			stereoModeToSepSlider();
			sliderToSeparation();
			hspanel.setGraphicsMode( stereoMode, colorMode, separation );
		}
		else
		if( src == choiceColor )
		{
			// Only the color mapping changes; stereo mode and separation are passed unchanged.
			choiceToColorMode();
			hspanel.setGraphicsMode( stereoMode, colorMode, separation );
		}
	}


	//--------------------------------------------------------------------------
	//	Method: choiceToStereoMode
	//	Purpose: Map the "Stereo Mode" choice setting into a value
	//				that can be passed directly to the HyperStarPnl class...
	//--------------------------------------------------------------------------
	private void choiceToStereoMode ()
	{
		// Old value is kept to detect entering or leaving anaglyph, the only switch that swaps the
		// color list.
		int oldStereoMode = stereoMode;

		// Indices follow the item order added in init; the default covers -1, which
		// getSelectedIndex returns with nothing selected.
		switch( choiceStereoMode.getSelectedIndex() )
		{
			case 0: stereoMode = HyperStarPnl.STEREOMODE_ANAGLYPH; break;   // Anaglyph
			case 1: stereoMode = HyperStarPnl.STEREOMODE_SPACESPEX; break;   // ColorCode
			case 2: stereoMode = HyperStarPnl.STEREOMODE_SINGLE; break;   // Single
			case 3: stereoMode = HyperStarPnl.STEREOMODE_CROSSEYE; break;   // Cross-Eyed
			case 4: stereoMode = HyperStarPnl.STEREOMODE_PARALLEL; break;   // Parallel
			default: stereoMode = HyperStarPnl.STEREOMODE_SPACESPEX; break;
		}

		// Also adjust colorItems[] list if necessary...
		if( stereoMode == HyperStarPnl.STEREOMODE_ANAGLYPH )
		{
			// Entering anaglyph saves the normal selection and shows the two anaglyph schemes. If
			// MMA (index 2) was chosen, colorIndex becomes 2; leaving anaglyph later reselects
			// MMA.
			if( oldStereoMode != HyperStarPnl.STEREOMODE_ANAGLYPH )
			{
				colorIndex = choiceColor.getSelectedIndex();
				choiceColor.removeAll();
				for( int m = 0; m < anaColorItems.length; m++ )
					choiceColor.addItem( anaColorItems[m] );
				choiceColor.select( anaColorIndex );
				// Invalidating the choice and validating its panel lets the layout resize the box
				// for the new item widths.
				choiceColor.invalidate();
				pnlCtls2.validate();
			}
		}
		else
		{
			if( oldStereoMode == HyperStarPnl.STEREOMODE_ANAGLYPH )
			{
				// Leaving anaglyph saves the anaglyph selection and restores the normal list and
				// its saved index.
				anaColorIndex = choiceColor.getSelectedIndex();
				choiceColor.removeAll();
				for( int m = 0; m < colorItems.length; m++ )
					choiceColor.addItem( colorItems[m] );
				choiceColor.select( colorIndex );
				choiceColor.invalidate();
				pnlCtls2.validate();
			}
		}

		// colorMode still holds its old value here; callers run choiceToColorMode next, which
		// repeats this check with the new color mode.
		handleLightingEnable();
	}


	//--------------------------------------------------------------------------
	//	Method: choiceToColorMode
	//	Purpose: Map the "Color Scheme" choice setting into a value
	//				that can be passed directly to the HyperStarPnl class...
	//--------------------------------------------------------------------------
	private void choiceToColorMode ()
	{
		// The index is read against whichever list is shown, so stereoMode must already be updated
		// for the right switch to be chosen.
		int ix = choiceColor.getSelectedIndex();
		if( stereoMode == HyperStarPnl.STEREOMODE_ANAGLYPH )
		{
			switch( ix )
			{
				case 0: colorMode = HyperStarPnl.COLORMODE_ANACYAN; break;  // Red-Blue-Cyan
				case 1: colorMode = HyperStarPnl.COLORMODE_ANABLACK; break;  // Red-Blue-Black
				default: colorMode = HyperStarPnl.COLORMODE_ANACYAN; break;
			}
		}
		else
		{
			switch( ix )
			{
				case 0: colorMode = HyperStarPnl.COLORMODE_CHUNK; break;  // By Chunk
				case 1: colorMode = HyperStarPnl.COLORMODE_WRANDOM; break;  // By Plane
				case 2: colorMode = HyperStarPnl.COLORMODE_MMA; break;  // MMA
				case 3: colorMode = HyperStarPnl.COLORMODE_MONO; break;  // Mono
				case 4: colorMode = HyperStarPnl.COLORMODE_WHITE; break;  // White
				default: colorMode = HyperStarPnl.COLORMODE_CHUNK; break;
			}
		}

		handleLightingEnable();
	}


	//--------------------------------------------------------------------------
	//	Method: handleLightingEnable
	//	Purpose: Adjusts "New Colors" button and "Lighting" checkbox to accurately
	//				reflect what the user should be seeing.
	//--------------------------------------------------------------------------
	private void handleLightingEnable ()
	{
		// New Colors is enabled only for Mono, By Plane and By Chunk outside anaglyph; Lighting is
		// locked only for MMA outside anaglyph. Every other combination leaves the button disabled
		// and Lighting free.
		boolean bEnableBtn = false;
		boolean bEnableLighting = true;
		switch( colorMode )
		{
			case HyperStarPnl.COLORMODE_MONO:
			case HyperStarPnl.COLORMODE_WRANDOM:
			case HyperStarPnl.COLORMODE_CHUNK:
				if( stereoMode != HyperStarPnl.STEREOMODE_ANAGLYPH )
					// If not anaglyph...
					bEnableBtn = true;
				break;

			// MMA
			case HyperStarPnl.COLORMODE_MMA:
				if( stereoMode != HyperStarPnl.STEREOMODE_ANAGLYPH )
					// If MMA but not anaglyph...
					bEnableLighting = false;
				break;

			// Anything else...
			default: break;
		}

		// The isEnabled checks below make each lock and unlock happen once, so repeated calls
		// never overwrite the saved bLighting with the forced true state.
		btnNewColors.setEnabled( bEnableBtn );

		// Set up lighting checkbox
		if( bEnableLighting ){
			// Re-enable Lighting if necessary...
			if( !cbLighting.isEnabled() ){
				// Restore lighting checkbox to what it was before
				cbLighting.setState( bLighting );
				cbLighting.setEnabled( true );
			}
		}else{
			// Disable Lighting if necessary...
			if( cbLighting.isEnabled() ){
				// Save current lighting checkbox setting...
				bLighting = cbLighting.getState();
				// And now force on...
				if( !bLighting )
					cbLighting.setState( true );
				// Disable
				cbLighting.setEnabled( false );
			}
		}
	}


	//--------------------------------------------------------------------------
	//	Method: handleWindowClosing
	//	Purpose: Handles window closing event.
	//--------------------------------------------------------------------------
	public void handleWindowClosing( WindowEvent evt )
	{
		Object src = evt.getSource();
		if( src == null )
			return;
		// Closing either detached frame reattaches both panels.
		if( src == myFrame1 || src == myFrame2 )
		{
			attach();
		}
		else
		if( src == aboutbox )
		{
			// Frames are raised before the box is disposed; the box reference is then cleared so
			// showAboutBox builds a new one.
			showFrames( myFrame1, myFrame2 );
			aboutbox.dispose();
			aboutbox = null;
		}
	}


	//--------------------------------------------------------------------------
	//	Method: handleMousePressed
	//	Purpose: Handles mouse events.
	//--------------------------------------------------------------------------
	private void handleMousePressed( MouseEvent evt )
	{
		Object src = evt.getSource();
		if( src == null )
			return;
		// Grabbing the section slider turns 4D animation off so it does not move the slider under
		// the mouse, and greys the checkbox until release.
		if( src == sbWshift )
		{
			bMouseDownWshift = true;
			if( cbAnimate.getState() )
			{
				cbAnimate.setState( false );
				if( bAllowAnimation )
					cbAnimate.setEnabled( false );
				hspanel.setAnimating4( false );
			}
		}
	}


	//--------------------------------------------------------------------------
	//	Method: handleMouseReleased
	//	Purpose: Handles mouse events.
	//--------------------------------------------------------------------------
	private void handleMouseReleased( MouseEvent evt )
	{
		Object src = evt.getSource();
		if( src == null )
			return;
		if( src == sbWshift )
		{
			// Releasing re-enables the animation checkbox but leaves it unchecked; the user must
			// turn animation back on.
			bMouseDownWshift = false;
			if( bAllowAnimation )
				cbAnimate.setEnabled( true );
		}
		else
		{
			// Any other source here is a placeholder panel, the only other component this listener
			// is attached to.
			findFrames( src );
		}
	}


	//--------------------------------------------------------------------------
	//	Method: findFrames
	//	Purpose: Handles click on dummy panels.
	//--------------------------------------------------------------------------
	private void findFrames( Object src )
	{
		// The clicked placeholder's own frame is passed second so it is raised last and ends in
		// front. Clicking dummyPanel1 with both frames open raises myFrame2, then myFrame1. A
		// click with neither frame matching leaves both null and does nothing.
		Frame frm1 = null;
		Frame frm2 = null;
		if( src == dummyPanel1 && myFrame1 != null )
		{
			if( myFrame2 != null )
				frm1 = myFrame2;
			frm2 = myFrame1;
		}
		if( src == dummyPanel2 && myFrame2 != null )
		{
			if( myFrame1 != null )
				frm1 = myFrame1;
			frm2 = myFrame2;
		}
		showFrames( frm1, frm2 );
	}


	//--------------------------------------------------------------------------
	//	Method: showFrames
	//	Purpose: Gets frames to the front if they exist.
	//--------------------------------------------------------------------------
	private void showFrames( Frame frm1, Frame frm2 )
	{
		// Each frame is hidden, raised and shown again before taking focus; the second argument is
		// handled last, so it ends frontmost.
		if( frm1 != null )
		{
			frm1.setVisible( false );
			frm1.toFront();
			frm1.show();
			frm1.requestFocus();
		}
		if( frm2 != null )
		{
			frm2.setVisible( false );
			frm2.toFront();
			frm2.show();
			frm2.requestFocus();
		}
	}


	//--------------------------------------------------------------------------
	//	Method: detach
	//	Purpose: Detaches two panels into frames
	//--------------------------------------------------------------------------
	private void detach ()
	{
		// Set up params for detached panels
		int inset = 32;
		// inset is the gap from the screen edges; extraPix widens the controls frame beyond its
		// preferred width.
		int extraPix = 100;
		int x1 = 0;
		// Size is read while the drawing panel is still laid out in the applet, before it moves.
		Dimension hsiz = hspanel.getSize();

		// Make display area fixed
		// Create dummy panel to remember original size of display area
		dummyPanel1 = new DummyPanel( "(Detached -- click here to find)",
			pnlDraw.getMinimumSize(), pnlDraw.getMaximumSize(), pnlDraw.getPreferredSize() );
		dummyPanel1.addMouseListener( myMouseListener );
		bigPanel.remove( pnlDraw );
		bigPanel.add( dummyPanel1, "Center" );
		myFramePanel1 = new Panel( new BorderLayout() );
		myFramePanel1.add( pnlDraw, "Center" );

		// Create new frame and add watchers and detached panel
		myFrame1 = new Frame( "HyperStar" );
		// Creates the native peer so preferred sizes are available when the frame is sized below.
		myFrame1.addNotify();
		myFrame1.addWindowListener( myWindowListener );
		myFrame1.add( myFramePanel1, "Center" );
		myFrame1.show();

		// Set bounds...
		if( bFirstDetach && myBounds1 == null )
		{
			// Keep HSPanel square if it's never been detached before
			int side = hsiz.width < hsiz.height ? hsiz.width : hsiz.height;
			hspanel.setPreferredSize( new Dimension( side, side ) );

			// Top-left placement
			Dimension dim = myFrame1.getPreferredSize();
			myFrame1.setBounds( inset, inset, dim.width, dim.height );

			// Remember for stretching Frame2...
			x1 = inset + dim.width;
		}
		else
		{
			// Later detaches reuse the bounds saved by attach, which always runs before any second
			// detach.
			myFrame1.setBounds( myBounds1 );

			// Remember for stretching Frame2...
			x1 = myBounds1.x + myBounds1.width;
		}
        btnDetach1.setLabel( " Attach " );
		myFrame1.validate();

		// Relocate controls
		// Create dummy panel to remember original size of controls
		remove( pnlCtls );
		// Placeholder keeps the controls block's sizes, as dummyPanel1 does for the drawing area.
		dummyPanel2 = new DummyPanel( "(Detached -- click here to find)",
			pnlCtls.getMinimumSize(), pnlCtls.getMaximumSize(), pnlCtls.getPreferredSize() );
		dummyPanel2.addMouseListener( myMouseListener );
		bigPanel.remove( pnlCtls );
		bigPanel.add( dummyPanel2, "South" );
		myFramePanel2 = new Panel( new BorderLayout() );
		myFramePanel2.add( pnlCtls, "Center" );

		// Create new frame and add watchers and detached panel
		myFrame2 = new Frame( "HyperStar" );
		myFrame2.addNotify();
		myFrame2.addWindowListener( myWindowListener );
		myFrame2.show();
		myFrame2.add( myFramePanel2, "Center" );
        btnDetach2.setLabel( " Attach " );

		// Set bounds...
		if( bFirstDetach && myBounds2 == null )
		{
			// Bottom justified
			Dimension dim = myFrame2.getPreferredSize();
			Dimension ss = Toolkit.getDefaultToolkit().getScreenSize();
			int wid = dim.width + extraPix;
			int ht = dim.height;
			int x = ss.width - wid - inset;
			int y = ss.height - ht - inset;

			// Stretch if it fits
			int stretch = x - x1;
			if( stretch > 0 )
			{
				// Cap the stretch factor...
				if( stretch > wid / 2 )
					stretch = wid / 2;
				x -= stretch;
				wid += stretch;
			}
			myFrame2.setBounds( x, y, wid, ht );
		}
		else
		{
			myFrame2.setBounds( myBounds2 );
		}
		myFrame2.validate();
		validate();

		// From now on placement always comes from the bounds saved by attach.
		bFirstDetach = false;
	}


	//--------------------------------------------------------------------------
	//	Method: attach
	//	Purpose: Moves the two panels from their frames back into the applet
	//--------------------------------------------------------------------------
	private void attach ()
	{
		// Reattach drawing panel
		remove( dummyPanel1 );
		remove( dummyPanel2 );
		dummyPanel1 = null;
		dummyPanel2 = null;
		// Bounds are saved before dispose so the next detach can restore them.
		myBounds1 = myFrame1.getBounds();
		myFramePanel1.remove( pnlDraw );
		myFrame1.dispose();
		myFrame1 = null;
		myFramePanel1 = null;

		// Reattach controls
		myBounds2 = myFrame2.getBounds();
		myFramePanel2.remove( pnlCtls );
		myFrame2.dispose();
		myFrame2 = null;
		myFramePanel2 = null;

		// Reset outer panel...
		remove( bigPanel );
		// A fresh outer panel is built with the same layout as init, holding the drawing panel in
		// the center and the controls at the bottom again.
		bigPanel = new Panel( new BorderLayout() );
		add( bigPanel, "Center" );
		bigPanel.add( pnlDraw, "Center" );
        btnDetach1.setLabel( " Detach " );
		bigPanel.add( pnlCtls, "South" );
        btnDetach2.setLabel( " Detach " );

		validate();
		repaint();
	}


	//--------------------------------------------------------------------------
	//	Method: showAboutBox
	//	Purpose: Pops up applet info on top of everything.
	//--------------------------------------------------------------------------
	private void showAboutBox()
	{
		// With a box already open it is only raised and focused, so at most one box exists.
		if( aboutbox != null )
		{
			aboutbox.setVisible( false );
			aboutbox.toFront();
			aboutbox.show();
			aboutbox.requestFocus();
			return;
		}
		aboutbox = new AboutBox();
		aboutbox.addWindowListener( myWindowListener );
		aboutbox.label1.setText( "HyperStar Java Applet" );
		aboutbox.label2.setText( "Copyright (c) 2001-2005 by Sam Author" );
		aboutbox.label3.setText( "All rights reserved." );
		aboutbox.btnURL.setLabel( "http://hyperstar-author.example" );
		aboutbox.btnClose.setLabel( "Close" );
		aboutbox.btnURL.addActionListener( myActionListener );
		aboutbox.btnClose.addActionListener( myActionListener );
		// The peer is created so the preferred size is known; the box is then centered, e.g. 300
		// by 200 on a 1024 by 768 screen lands at (362, 284).
		aboutbox.addNotify();
		Dimension ps = aboutbox.getPreferredSize();
		Dimension ss = Toolkit.getDefaultToolkit().getScreenSize();
		aboutbox.setSize( ps );
		aboutbox.setLocation( ( ss.width - ps.width ) / 2, ( ss.height - ps.height ) / 2 );
		aboutbox.show();
	}


	//--------------------------------------------------------------------------
	//	Method: start
	//	Purpose: Called by Browser to start.
	//--------------------------------------------------------------------------
	public void start ()
	{
		// Lifecycle calls from the browser are passed on to the drawing panel.
		hspanel.start();
	}


	//--------------------------------------------------------------------------
	//	Method: stop
	//	Purpose: Called by Browser when no longer visible.
	//--------------------------------------------------------------------------
	public void stop ()
	{
		hspanel.stop();
	}


	//--------------------------------------------------------------------------
	//	Method: destroy
	//	Purpose: Called by Browser when shutting down.
	//--------------------------------------------------------------------------
	public void destroy ()
	{
		// Panel shutdown comes first, then any frames and the About box are closed.
		hspanel.destroy();
		// Detached frames and the About box would outlive the applet.
		if( myFrame1 != null ) attach();
		if( aboutbox != null ) aboutbox.dispose();
	}


	//--------------------------------------------------------------------------
	//	Method: getAppletInfo
	//	Purpose: Returns any info about the applet.
	//--------------------------------------------------------------------------
	public String getAppletInfo()
	{
		return appletInfoString;
	}


	//--------------------------------------------------------------------------
	//	Method: handleAdjustmentValueChanged
	//	Purpose: Handles component messages.
	//--------------------------------------------------------------------------
	void handleAdjustmentValueChanged( AdjustmentEvent evt )
	{
		Object src = evt.getSource();
		if( src == sbWshift )
		{
			handleWshift();
		}
		else
		if( src == sbShell )
		{
			handleShell();
		}
		else
		if( src == sbSize )
		{
			handleSize();
		}
		else
		if( src == sbSep )
		{
			// Separation only changes the value; the mode and color are sent again because the
			// panel takes all three together.
			sliderToSeparation();
			hspanel.setGraphicsMode( stereoMode, colorMode, separation );
		}
		else
		if( src == sbPerspec )
		{
			handlePerspective();
		}
		else
		if( src == sbSpeed )
		{
			handleSpeed();
		}
		else
		if( src == sbRoundness )
		{
			handleRoundness();
		}
	}


	//--------------------------------------------------------------------------
	//	Method: handleFocusGained
	//	Purpose: Handles component messages.
	//--------------------------------------------------------------------------
	void handleFocusGained( FocusEvent evt )
	{
		Object src = evt.getSource();
		if( src == txtStatusBar )
		{
			// Keeps the read-only status field from holding keyboard focus.
			hspanel.requestFocus();
		}
	}


	//--------------------------------------------------------------------------
	//	Method: handleWshift
	//	Purpose: Adjust to the Wshift slider as it moves.
	//--------------------------------------------------------------------------
	private void handleWshift ()
	{
		long wval = sbWshift.getValueL();
		// Slider value is normalized by the maximum, so 10000 of 20000 gives 0.5 before the sign
		// is applied.
		double wshift = (double) wval / sbWshift.getMaximumL();
		// The slider shows only the size of the section, and its sign is kept in bNegWshift. Each
		// time the thumb leaves 0 after resting there, the sign flips. So dragging down to 0 and
		// back up crosses to the other side: at 10 of 20000 the section goes from +0.0005 to
		// -0.0005.
		// The sign and lastwval are also written by the animation thread in handleNotifyWshift.
		synchronized( this ){
			if( wval != 0 && lastwval == 0 ) bNegWshift = !bNegWshift;
			lastwval = wval;
			if( bNegWshift ) wshift = -wshift;
		}
		hspanel.setWshift( wshift );
		txtWshift.setText( "" + (float) wshift );
		updateStatusBar();
	}


	//--------------------------------------------------------------------------
	//	Method: handleShell
	//	Purpose: Adjust to the Shell slider as it moves.
	//--------------------------------------------------------------------------
	private void handleShell ()
	{
		long shell = sbShell.getValueL();
		hspanel.setShell( (int) shell );
		// Shell read-out shows the raw slider value after a '#'.
		txtShell.setText( "#" + shell );
		updateStatusBar();
	}


	//--------------------------------------------------------------------------
	//	Method: handleSize
	//	Purpose: Adjust to the Size slider as it moves.
	//--------------------------------------------------------------------------
	private void handleSize ()
	{
		// 2 to the power (v - 64) / 64: 64 gives 1.0, 128 gives 2.0, 0 gives 0.5.
		double scale = Math.exp( Math.log( 2.0 ) * ( sbSize.getValueL() - 64 ) / 64.0 );
		hspanel.setScaleFactor( scale );
		txtSize.setText( "" + (float) scale );
	}


	//--------------------------------------------------------------------------
	//	Method: handleSpeed
	//	Purpose: Adjust to the Speed slider as it moves.
	//--------------------------------------------------------------------------
	private void handleSpeed ()
	{
		long speed = sbSpeed.getValueL();
		hspanel.setSpeed( (int) speed );
		// The slider value goes to the panel as is and is shown divided by 10, so 80 reads '8.0
		// FPS'.
		txtSpeed.setText( speed / 10.0F + " FPS" );
	}


	//--------------------------------------------------------------------------
	//	Method: handleRoundness
	//	Purpose: Adjust to the Roundness slider as it moves.
	//--------------------------------------------------------------------------
	private void handleRoundness ()
	{
		long roundness = sbRoundness.getValueL();
		hspanel.setRoundness( (int) roundness );
		// Roundness goes to the panel unscaled and is shown as the bare number.
		txtRoundness.setText( "" + roundness );
	}


	//--------------------------------------------------------------------------
	//	Method: sliderToSeparation
	//	Purpose: Adjust to the Separation slider as it moves.
	//--------------------------------------------------------------------------
	private void sliderToSeparation ()
	{
		// Depends on stereoModeToSepSlider having loaded this mode's range first. With zero 200
		// and maximum 400, value 300 gives 2 * 100 / 200 = 1.0 and value 0 gives -2.0; with zero 0
		// and maximum 200, value 100 gives 1.0 and separation cannot go negative.
		double zeroVal = sepSliderZero[stereoMode];
		double range = sepSliderMax[stereoMode] - zeroVal;
		separation = 2.0 * ( sbSep.getValueL() - zeroVal ) / range;
		txtSep.setText( "" + (float) separation );
	}


	//--------------------------------------------------------------------------
	//	Method: handlePerspective
	//	Purpose: Adjust to the Perspective slider as it moves.
	//--------------------------------------------------------------------------
	private void handlePerspective ()
	{
		long v = sbPerspec.getValueL();
		String txt = null;
		// Zero turns the viewpoint off rather than dividing by zero.
		if( v == 0 )
		{
			hspanel.disableViewpoint();
			txt = "0.0";
		}
		else
		{
			// The panel gets p = 200 / v, and the read-out shows 1 / p = v / 200: v = 180 gives p
			// near 1.11 and shows 0.9; v = -90 gives p near -2.22 and shows -0.45.
			double p = ( perspecFactor * maxPerspec ) / v;
			hspanel.enableViewpoint( p );
			txt = "" + (float) ( 1.0 / p );
		}
		txtPerspec.setText( txt );
	}


	//--------------------------------------------------------------------------
	//	Method: getNegPerspective
	//	Purpose: Returns whether negative perspective is part of viewpoint params.
	//--------------------------------------------------------------------------
	public boolean getNegPerspective ()
	{
		// Negative viewpoint is on exactly when the slider range extends below zero.
		return minPerspec < 0;
	}


	//--------------------------------------------------------------------------
	//	Method: setNegPerspective
	//	Purpose: Disables or enables negative perspective in viewing.
	//--------------------------------------------------------------------------
	public void setNegPerspective ( boolean bEnabled )
	{
		// Returns early when the slider is already in the requested state, so repeated calls
		// change nothing.
		if( bEnabled )
		{
			if( minPerspec < 0 ) return;
		}
		else
		{
			if( minPerspec == 0 ) return;
		}

		// Enabling gives -180 to 180 and keeps the value; disabling gives 0 to 180 and clamps a
		// negative value to 0. The viewpoint is then sent again for the kept or clamped value.
		long oldValue = sbPerspec.getValueL();
		minPerspec = bEnabled ? -maxPerspec : 0;
		if( oldValue < minPerspec ) oldValue = minPerspec;
		sbPerspec.setState( minPerspec, maxPerspec, oldValue, -1 );
		handlePerspective();
	}


	//--------------------------------------------------------------------------
	//	Method: stereoModeToSepSlider
	//	Purpose: Adjust scrollbar parameters when stereo mode changes, so that
	//			 previous settings are restored.
	//--------------------------------------------------------------------------
	private void stereoModeToSepSlider ()
	{
		// If no change in stereo mode, leave things as they are...
		if( stereoMode == sepSliderStereoMode ) return;

		// If not very first time at least, save old settings...
		if( sepSliderStereoMode != -1 )
			sepSliderVal[sepSliderStereoMode] = sbSep.getValueL();

		// Set new state of slider
		sbSep.setState( 0, sepSliderMax[stereoMode], sepSliderVal[stereoMode], -1 );

		// Grey-out things that shouldn't be messed with in no-stereo mode
		sbSep.setEnabled( stereoMode != HyperStarPnl.STEREOMODE_SINGLE );
		// Separation and roundness have no effect without stereo, so both are greyed in Single
		// mode.
		sbRoundness.setEnabled( stereoMode != HyperStarPnl.STEREOMODE_SINGLE );

		sepSliderStereoMode = stereoMode;
	}


	//--------------------------------------------------------------------------
	//	Method: updateStatusBar
	//	Purpose: Update status bar.
	//--------------------------------------------------------------------------
	private synchronized void updateStatusBar ()
	{
		// If any of these items has changed, regenerate the
		// whole status-bar string...
		int obj = choiceObject.getSelectedIndex();
		// Synchronized because both the event thread and the animation thread, through
		// handleNotifyWshift, call this method and share the usb cache fields.
		long shell = sbShell.getValueL();
		String orient = choiceOrient.getSelectedItem();
		// The section is rebuilt from the slider and bNegWshift as a float so it compares exactly
		// with the cached usbWshift.
		float wshift = (float)( (double) sbWshift.getValueL() / sbWshift.getMaximumL() );
		if( bNegWshift ) wshift = -wshift;

		// If nothing's changed since the last update, we're Okay...
		if( obj == usbObj && shell == usbShell && orient.equals( usbOrient ) && wshift == usbWshift )
			return;

		// Create status bar string
		StringBuffer sb = new StringBuffer();
		// Uses the object's plain name, not the xname with the shell range.
		sb.append( hsobjs[obj].name );
		sb.append( ", Shell #" );
		sb.append( shell );
		sb.append( ", " );
		sb.append( orient );
		sb.append( ", Section " );
		sb.append( wshift );

		// Used to decide next time if status bar has to be recalculated
		usbObj = obj;
		usbShell = shell;
		usbOrient = orient;
		usbWshift = wshift;

		// gsync1 pairs this with handleStatusInfo: while an overlay message is shown the new text
		// is only stored, and it appears when the overlay is erased.
		synchronized( gsync1 ){
			statusBarText = sb.toString();
			if( !bStatusBarOverlaid )
				txtStatusBar.setText( statusBarText );
		}
	}


	//--------------------------------------------------------------------------
	//	Method: handleNotifyWshift
	//	Purpose: Called by animation thread to inform application of
	//				normalized-W-section is being passed down.
	//--------------------------------------------------------------------------
	private void handleNotifyWshift ( double wshift )
	{
		// If user is dragging slider out there, ignore...
		if( bMouseDownWshift ) return;

		// The slider shows the magnitude and bNegWshift keeps the sign: -0.25 gives slider 5000 of
		// 20000 with the sign negative. Setting lastwval to the same value means a handleWshift
		// that follows sees no move off 0 and keeps this sign.
		long wval = Math.round( Math.abs( wshift ) * sbWshift.getMaximumL() );
		synchronized( this ){
			bNegWshift = wshift < 0;
			lastwval = wval;
		}
		sbWshift.setValueL( wval );
		txtWshift.setText( "" + (float) wshift );
		updateStatusBar();
	}


	//--------------------------------------------------------------------------
	//	Method: handleStatusInfo
	//	Purpose: Called by animation thread to inform application of
	//				changes to status bar.
	//--------------------------------------------------------------------------
	private void handleStatusInfo ( String info )
	{
		synchronized( gsync1 ){
			// A null message erases the overlay, restoring the orange background and the latest
			// normal text; any other message switches to cyan and replaces the text. The color
			// change happens only on the switch itself.
			if( info == null ){
				// Erase
				if( bStatusBarOverlaid ){
					// Reset original colors
					bStatusBarOverlaid = false;
					txtStatusBar.setBackground( Color.orange );
					txtStatusBar.setForeground( Color.black );
				}
				// Restore text
				txtStatusBar.setText( statusBarText );
			}else{
				// Change colors and print error info...
				if( !bStatusBarOverlaid ){
					bStatusBarOverlaid = true;
					txtStatusBar.setBackground( Color.cyan );
					txtStatusBar.setForeground( Color.black );
				}
				txtStatusBar.setText( info );
			}
		}
	}


	//--------------------------------------------------------------------------
	//	Method: handleObjectSelection
	//	Purpose: Adjust stuff when object selection changes...
	//--------------------------------------------------------------------------
	private void handleObjectSelection ()
	{
		// Find what has just been selected.  If it is unchanged, return now...
		int obj = choiceObject.getSelectedIndex();
		// currObj starts at -1, so the first call always goes through and the save step below is
		// skipped.
		if( obj == currObj ) return;

		// Save current values...
		if( currObj >= 0 )
		{
			// The outgoing object's shell and orientation are stored in its table entry, so
			// returning to it restores them.
			HSObject o = hsobjs[currObj];
			o.currShell = (int) sbShell.getValueL();
			o.currOrient = choiceOrient.getSelectedIndex();
		}

		// Get new values...
		currObj = obj;
		HSObject o = hsobjs[obj];

		// Set corresponding shell slider
		sbShell.setState( o.shell1, o.shell2, o.currShell, -1 );
		txtShell.setText( "#" + o.currShell );

		// If new symmetry group, set choice box for orientation
		// and flag that the layout needs refreshing.
		boolean bNewLayout = false;
		// The orientation list is rebuilt only when the symmetry group changes; currSymm starts at
		// -1, so the first object always builds it.
		if( o.symm != currSymm )
		{
			currSymm = o.symm;
			HSSymm symm = hssymms[o.symm];
			choiceOrient.removeAll();
			for( int m = 0; m < symm.oNames.length; m++ )
				choiceOrient.addItem( symm.oNames[m] );
			bNewLayout = true;
		}
		// Remembered orientation indices in the table are 0 or 3, within the four names each
		// symmetry entry holds.
		choiceOrient.select( o.currOrient );
		hspanel.setCurrentObject( currObj, o.currShell, o.currOrient );
		if( bNewLayout )
		{
			choiceOrient.invalidate();
			pnlCtls2.validate();
		}

		// Adjust Wshift amount for hyperplanes...
		sbWshift.setUnitIncrementL( o.unitIncrement );
		sbWshift.setBlockIncrementL( o.blockIncrement );
		updateStatusBar();
	}


// INNER CLASSES
//----------------------------------------------------------------------------

	//--------------------------------------------------------------------------
	//    Class: DummyPanel
	//----------------------------------------------------------------------------
	private class DummyPanel extends BorderPnl
	{
		/**
		 * Placeholder panel that reports fixed sizes taken at detach and, when given text, paints
		 * it in 16-point monospaced type at (50, 50).
		 */
		private String text;
		private Dimension minSize;
		private Dimension maxSize;
		private Dimension prefSize;
		private Font font;

		DummyPanel ( String text, Dimension minSize, Dimension maxSize, Dimension prefSize )
		{
			this.text = text;
			this.minSize = minSize;
			this.maxSize = maxSize;
			this.prefSize = prefSize;
			// The font is created only for non-null text; paint returns before using it when text
			// is null.
			if( text != null )
				font = new Font( "MonoSpaced", Font.PLAIN, 16 );
		}
		public Dimension getPreferredSize(){ return prefSize; }
		public Dimension getMinimumSize(){ return minSize; }
		public Dimension getMaximumSize(){ return maxSize; }
		public void paint ( Graphics g )
		{
			// The superclass paint runs first, so a null text still paints like a plain BorderPnl.
			super.paint( g ); // For text == null case
			if( text == null ) return;
			g.setFont( font );
			g.drawString( text, 50, 50 );
		}
	};


	//--------------------------------------------------------------------------
	//    Class: HSSymm
	//----------------------------------------------------------------------------
	private class HSSymm
	{
		/**
		 * One symmetry group: display name, data file, whether that file is zipped, and exactly
		 * four orientation names for the 3-Symmetry choice.
		 */
		String name;
		String filename;
		boolean bZipped;
		String[] oNames;

		HSSymm ( String name, String filename, boolean bZipped,
				 String oname0, String oname1, String oname2, String oname3 )
		{
			this.name = name;
			this.filename = filename;
			this.bZipped = bZipped;
			oNames = new String[4];
			oNames[0] = oname0;
			oNames[1] = oname1;
			oNames[2] = oname2;
			oNames[3] = oname3;
		}
	};


	//--------------------------------------------------------------------------
	//    Class: HSObject
	//----------------------------------------------------------------------------
	private class HSObject
	{
		/**
		 * One hyperplane object: display name, data file and zipped flag, inclusive shell range,
		 * completeness flag (incomplete ones get the range in xname), symmetry index into hssymms
		 * and hpalign value passed to the panel.
		 */
		String name;
		String filename;
		boolean bZipped;
		int shell1;
		int shell2;
		boolean bComplete;
		int symm;
		int hpalign;
		/**
		 * currShell and currOrient start as the table's initial choices and are overwritten by
		 * handleObjectSelection each time the user leaves the object.
		 */
		int currShell;
		int currOrient;
		/**
		 * Section slider unit and block increments applied when this object is selected.
		 */
		int unitIncrement;
		int blockIncrement;
		/**
		 * Display name set in myInit; it is the text shown in the Hyperplanes choice.
		 */
		String xname;

		HSObject ( String name, String filename, boolean bZipped,
				  int shell1, int shell2, boolean bComplete, int symm,
				  int hpalign, int currShell, int currOrient,
				  int unitIncrement, int blockIncrement )
		{
			this.name = name;
			this.filename = filename;
			this.bZipped = bZipped;
			this.shell1 = shell1;
			this.shell2 = shell2;
			this.bComplete = bComplete;
			this.symm = symm;
			this.hpalign = hpalign;
			this.currShell = currShell;
			this.currOrient = currOrient;
			this.unitIncrement = unitIncrement;
			this.blockIncrement = blockIncrement;
		}
	};


// DATA DECLARATIONS
//----------------------------------------------------------------------------

	// Hyperplanes static data
	private HSSymm[] hssymms = new HSSymm[] {
		new HSSymm( "120-cell Symmetry Info", "120symm.ser", false,
			"Tetrahedral", "Dihedral-3", "Dihedral-5", "Icosahedral" ),
		new HSSymm( "24-cell Symmetry Info",  "24symm.gif",  true,
			"Octahedral(0)", "Dihedral-3(1)", "Dihedral-3(2)", "Octahedral(3)" ),
		new HSSymm( "16-cell Symmetry Info",  "16symm.gif",  true,
			"Octahedral", "Dihedral-4", "Dihedral-3", "Tetrahedral" ),
		new HSSymm( "5-cell Symmetry Info",   "5symm.gif",   true,
			"Tetrahedral(3)", "Dihedral-3(2)", "Dihedral-3(1)", "Tetrahedral(0)" )
	};
	/**
	 * Row order is the Hyperplanes choice order. Columns follow the constructor: name, file,
	 * zipped, shell range, complete, symmetry index, hpalign, starting shell and orientation, then
	 * increments. The symmetry column indexes hssymms above, so 24-cell's 1 selects the 24-cell
	 * symmetry entry.
	 */
	private HSObject[] hsobjs = new HSObject[] {
		new HSObject( "120-cell",       "120shells.ser", false,  0,  56, true,  0, 3, 17, 3, 10, 200 ),
		new HSObject( "FC-120",         "FC120shells.gif", true, 0,  36, false, 0, 2,  0, 3,  5,  50 ),
		new HSObject( "600-cell",       "600shells.gif", true,   0,  35, false, 0, 0,  0, 3,  5,  50 ),
		new HSObject( "FC-600",         "FC600shells.gif", true, 0,  30, false, 0, 1,  0, 3,  5,  50 ),
		new HSObject( "24-cell",        "24shells.gif", true,    0,  8,  true,  1, 3,  0, 3, 10, 200 ),
		new HSObject( "FC-24-cell",     "FC24shells.gif", true,  0,  45, true,  1, 2,  0, 3, 10, 200 ),
		new HSObject( "Hypercube",      "8shells.gif", true,     0,  0,  true,  2, 0,  0, 3, 10, 200 ),
		new HSObject( "CrossPoly",      "16shells.gif", true,    0,  4,  true,  2, 3,  0, 0, 10, 200 ),
		new HSObject( "FC-CrossPoly",   "FC16shells.gif", true,  0,  12, true,  2, 2,  0, 0, 10, 200 ),
		new HSObject( "Simplex",        "5shells.gif", true,     0,  0,  true,  3, 0,  0, 3, 10, 200 ),
		new HSObject( "FC-Simplex",     "FC5shells.gif", true,   0,  2,  true,  3, 1,  0, 3, 10, 200 )
	};
	/**
	 * Index of the shown object and its symmetry group; -1 until handleObjectSelection first runs.
	 */
	private int currObj = -1;
	private int currSymm = -1;

	/**
	 * Lock guarding statusBarText, bStatusBarOverlaid and the status field's text and colors
	 * across the event and animation threads.
	 */
	private final Object gsync1 = new Object();

}

// End HyperStar.java
