/*
 * Slices a four-dimensional object into three-dimensional cells and draws them on an AWT canvas,
 * in one view or as a stereo pair. Public setters write the requested settings into selCfg3 (view)
 * and selCfg4 (slice) under gsync1. An animation thread steps any running rotation or w motion,
 * copies changed settings into renderCfg3 and renderCfg4, and signals a render thread through the
 * bSlicing and bRendering flags under gsync5. The render thread cuts every chunk copy with its
 * hyperplanes into a pooled list of Poly faces, draws them through Render3d into an image under
 * gsync3, and paint copies that image to the screen. Each start and stop bumps runseq, so threads
 * from an earlier start see the change and return.
 */
import com.rennoren.polyslice.PSException;
import com.rennoren.polyslice.PolyCell;
import com.rennoren.polyslice.PolyFace;
import com.rennoren.polyslice.PolySlice;
import com.rennoren.render.Render3d;
import com.rennoren.util.RandomColors;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.util.Date;
import java.util.Vector;

final class HyperStarPnl extends Canvas {

    /**
     * Files flagged as zipped are read with dataURL as the prefix, all others with jarPath; the
     * filename is appended directly, so each prefix must end with a separator.
     */
    private String dataURL            = "http://hyperstar-data.example/java/hyperstar/";
    private String jarPath            = "/hyperstar/";

    /**
     * STEREOMODE_PARALLEL is kept internally as crosseye-style drawing with a negated separation
     * (see setGraphicsMode and getSeparation).
     */
    public static final int STEREOMODE_ANAGLYPH = 0;
    public static final int STEREOMODE_SPACESPEX = 1;
    public static final int STEREOMODE_SINGLE = 2;
    public static final int STEREOMODE_CROSSEYE = 3;
    public static final int STEREOMODE_PARALLEL = 4;

    public static final int COLORMODE_WHITE = 0;
    public static final int COLORMODE_MONO = 1;
    public static final int COLORMODE_MMA = 2;
    public static final int COLORMODE_WRANDOM = 3;
    public static final int COLORMODE_CHUNK = 4;

    /**
     * These reuse the values 0 and 1 of the ordinary colour modes; doRender reads
     * COLORMODE_ANABLACK only when the stereo mode is anaglyph.
     */
    public static final int COLORMODE_ANACYAN = 0;
    public static final int COLORMODE_ANABLACK = 1;

    /**
     * Passed to drawCurrentObject to choose how each polygon's face colour is picked from
     * colorArray; NONE leaves the colour already set on the renderer.
     */
    private static final int DCO_COLOR_NONE = 0;
    private static final int DCO_COLOR_WRANDOM = 1;
    private static final int DCO_COLOR_CHUNK = 2;
    private static final int DCO_COLOR_MONO = 3;

    /**
     * Left-eye red and right-eye blue for anaglyph drawing; the 0.8 variants are used when
     * lighting is off.
     */
    private static final double[] red1 = {1, 0, 0};
    private static final double[] blue1 = {0, 0, 1};
    private static final double[] red2 = {0.8, 0, 0};
    private static final double[] blue2 = {0, 0, 0.8};
    private static final double[] bgColorAnaglyph = {1, 0, 1};
    private static final double[] black = {0, 0, 0};
    /**
     * These two are not final because setBGColor replaces both with the same new array.
     */
    private static double[] bgColorMMA = {0.5, 0.5, 0.5};
    private static double[] bgColorOther = {1, 1, 1};
    private static final double[] edgeColor = {0.25, 0.25, 0.25};
    private static float[] faceColorWhite = {1, 1, 1};

    private boolean bShowDimensions           = false;
    private boolean bShowTics                 = false;
    /**
     * panelScaleFac stays negative until centerPanel records a scale; goPanel refuses to tile
     * until then.
     */
    private int     currPanel                 = 0;
    private double  panelScaleFac             = -1;

    private Dimension preferredSize          = new Dimension(300, 300);

    private DataLoader dlloader = new DataLoader();

    private AnimationListener alistener;

    private HSSymm[] hssymms;
    private HSObject[] hsobjs;

    /**
     * Maps any w value to the index of the nearest entry in an ascending array of distinct w
     * values, using a table of len slots spaced 1/factor apart. Example: wvals {0, 0.5, 1}:
     * mindelta 0.5, len = 2 + ceil(1/0.5) = 4, factor 3, tolerance 0.499/6 ≈ 0.083. Entry 0 claims
     * slot 0, entry 1 claims slots round(1.75)=2 and round(1.25)=1, entry 2 claims slot 3, giving
     * {0,1,1,2}. getIndex(0.3) rounds 0.9 to slot 1 and returns 1.
     */
    private class HPDistrib {
	HPDistrib(double[] wvals) {
	    count = wvals.length;
	    if (count < 1)
		throw new RuntimeException("HPDistrib count " + count);

	    // With one value the table has a single zero slot and factor 0, so every w maps to index
	    // 0.
	    if (count == 1) {
		indexes = new int[1];
		factor = 0;
		return;
	    }

	    minw = wvals[0];
	    maxw = wvals[count-1];

	    // find the smallest gap between adjacent w values
	    double mindelta = maxw - minw;
	    // Input must be strictly ascending: a gap under 0.000001, including any negative gap from
	    // unsorted input, throws.
	    for (int m=1; m<count; m++) {
		double delta = wvals[m] - wvals[m-1];
		if (delta < 0.000001)
		    throw new RuntimeException("HPDistrib values not distinct");
		if (delta < mindelta)
		    mindelta = delta;
	    }

	    int len = 2 + (int)Math.round(Math.ceil((maxw - minw)/mindelta));
	    factor = (len-1)/(maxw - minw);

	    // make a table to map w vals to indexes into wvals array;
	    // each w value claims the table slots just above and below it
	    double tolerance = 0.499 * (maxw - minw)/((len-1)*(len-2));
	    // Slots start at -1 so a collision between two values, or a lookup landing on an unclaimed
	    // slot, can be detected.
	    indexes = new int[len];
	    for (int m=len; m-->0; )
		indexes[m] = -1;

	    for (int m=0; m<count; m++) {
		int ix1 = (int)Math.round((wvals[m] + tolerance - minw)*factor);
		if (indexes[ix1] != -1)
		    throw new RuntimeException("HPDistrib error1");
		indexes[ix1] = m;
		ix1 = (int)Math.round((wvals[m] - tolerance - minw)*factor);
		// When both offsets round to the same slot the value claims only that one slot.
		if (indexes[ix1] == m)
		    continue;
		if (indexes[ix1] != -1)
		    throw new RuntimeException("HPDistrib error2");
		indexes[ix1] = m;
	    }
	}

	// return the distinct w-value count
	int getCount()
	{
	    return count;
	}

	/**
	 * w outside [minw, maxw] is clamped first, so the rounded slot always falls inside the table.
	 */
	int getIndex(double w) {
	    if (w < minw)
		w = minw;
	    if (w > maxw)
		w = maxw;
	    int ix = (int)Math.round((w-minw)*factor);
	    int ix2 = indexes[ix];
	    if (ix2 == -1)
		throw new RuntimeException("HPDistrib.getIndex bad w-value");
	    return ix2;
	}

	private int    count;
	private double minw;
	private double maxw;
	private int[] indexes;
	private double factor;
    }

    /**
     * Carries the runseq value that was current when the thread was started; its loop compares it
     * with the shared copies and returns once they differ.
     */
    private class MyThread extends Thread {

	public MyThread(Runnable target, String name) {
	    super(target, name);
	}
	long runseq;
    }

    /**
     * One face of a sliced cell, kept in a pool; next links it into either the used list or the
     * free list. sg3 is the row of currCosets3 that lists its copies, wIndex is the face index set
     * by the slicer, and chunkIndex is the ordinal of its chunk, used for colouring.
     */
    private class Poly {
	double[][] verts;
	double[] normal = new double[3];
	int nverts;
	Poly next;
	int sg3;
	int seq;
	int wIndex;

	int chunkIndex;

	/**
	 * Stores the given array reference and grows the array by five slots when full, so a face with
	 * 7 vertices ends with room for 10.
	 */
	void addVert(double[] vert) {
	    if (verts == null || nverts == verts.length) {
		double[][] newVerts = new double[nverts+5][];
		if (nverts > 0)
		    System.arraycopy(verts, 0, newVerts, 0, nverts);
		verts = newVerts;
	    }	    
	    verts[nverts] = vert;
	    nverts++;
	}

	/**
	 * Nulls the vertex references so they can be collected but keeps the array itself for reuse by
	 * the next allocation.
	 */
	void clear() {
	    for (int m=0; m<nverts; m++)
		verts[m] = null;
	    nverts = 0;
	    next = null;
	}
    }

    /**
     * Symmetry data loaded on first use; bTriedToLoad stops a failed load from being retried, and
     * xforms1/xforms2 are built once and then shared by every object using this symmetry.
     */
    private class HSSymm {
	String name;
	String filename;
	boolean bZipped;

	boolean bTriedToLoad = false;

	SymmInfo symminfo = null;

	double[][][][] xforms1;
	double[][][][] xforms2;

	HSSymm(String name, String filename, boolean bZipped) {
	    this.name = name;
	    this.filename = filename;
	    this.bZipped = bZipped;
	}
    }

    private class HSShell {
	StellaChunk[] chunks;
	double circumradius;
    }

    /**
     * hpd holds one lazily built HPDistrib per alignment 0 to 3; shells and hyperplanes are filled
     * by the first successful load.
     */
    private class HSObject {
	String name;
	String filename;
	boolean bZipped = false;
	int symm;
	int hpalign;
	int shell1;
	HSShell[][] shells;
	double[][] hyperplanes;
	HPDistrib[] hpd = new HPDistrib[4];

	boolean bTriedToLoad = false;
	boolean bLoadedOK = false;

	HSObject(String name, String filename, boolean bZipped, 
	         int symm, int hpalign, int shell1) {
	    this.name = name;
	    this.filename = filename;
	    this.bZipped = bZipped;
	    this.symm = symm;
	    this.hpalign = hpalign;
	    this.shell1 = shell1;
	}
    }

    /**
     * Cells produced by the last slicing pass; they are handed back to the slicer at the start of
     * the next pass.
     */
    private Vector cellVec = new Vector();

    /**
     * Polys move from the free list to the used list in allocPoly and back in freeAllPolys, so
     * steady animation reuses objects instead of allocating.
     */
    private Poly polyUsedList;
    private Poly polyFreeList;

    /**
     * Read by paint to choose between drawing the image and the "did not load" message.
     */
    private boolean bLoadedOK = true;

    private int chunkCount;

    /**
     * New polys are pushed at the head of the used list, so drawCurrentObject visits faces in
     * reverse order of creation.
     */
    private Poly allocPoly()
    {
	Poly poly;
	if (polyFreeList != null) {
	    poly = polyFreeList;
	    polyFreeList = poly.next;
	} else {
	    poly = new Poly();
	}
	poly.next = polyUsedList;
	polyUsedList = poly;
	return poly;
    }

    private void freeAllPolys()
    {
	while (polyUsedList != null) {
	    Poly poly = polyUsedList;
	    polyUsedList = poly.next;
	    poly.clear();
	    poly.next = polyFreeList;
	    polyFreeList = poly;
	}
    }

    /**
     * Settings whose change requires slicing again; wshift is a fraction of the object radius and
     * align, from 0 to 3, selects a coset table, with 3 meaning the full group transforms.
     */
    private class Config4d {
	double[][] rot4 = {{1, 0, 0, 0}, {0, 1, 0, 0}, {0, 0, 1, 0}, {0, 0, 0, 1}};
	int objix = 0;
	int shellix = 1;
	double wshift = wMinimum;
	int align = 3;
	boolean bUseBs = true;
	boolean bUseSymm = true;
	boolean bScalingEnabled = true;

	/**
	 * Copies the rotation element by element so the two configs never share a matrix between
	 * threads.
	 */
	void copyFrom(Config4d c) {
	    objix = c.objix;
	    shellix = c.shellix;
	    wshift = c.wshift;
	    align = c.align;
	    bUseBs = c.bUseBs;
	    bUseSymm = c.bUseSymm;
	    bScalingEnabled = c.bScalingEnabled;
	    for (int j=4; j-->0; ) {
		double[] r1 = rot4[j];
		double[] r2 = c.rot4[j];
		for (int k=4; k-->0; )
		    r1[k] = r2[k];
	    }
	}

	/**
	 * Uses exact comparison, so any change in wshift or rot4, however small, causes a fresh slice.
	 */
	boolean sameAs(Config4d c)
	{
	    if (objix != c.objix)
		return false;
	    if (shellix != c.shellix)
		return false;
	    if (wshift != c.wshift)
		return false;
	    if (align != c.align)
		return false;
	    if (bUseBs != c.bUseBs)
		return false;
	    if (bUseSymm != c.bUseSymm)
		return false;
	    if (bScalingEnabled != c.bScalingEnabled)
		return false;
	    for (int j=4; j-->0; ) {
		double[] r1 = rot4[j];
		double[] r2 = c.rot4[j];
		for (int k=4; k-->0; ) {
		    if (r1[k] != r2[k])
			return false;
		}
	    }
	    return true;
	}

    }

    /**
     * Settings that need only a redraw; dx and dy stay at -1 until paint records the canvas size,
     * and runAnimation does nothing until dx is positive.
     */
    private class Config3d {
	int stereoMode = STEREOMODE_ANAGLYPH;
	int colorMode = COLORMODE_WHITE;
	int colorSeq = 0;
	double separation = 0.0;
	double scalefac = 1;
	boolean bUseViewpoint = false;
	double viewpoint = 0;
	boolean bUseLighting = true;
	boolean bEdges = true;
	double[][] rot3 = {{1, 0, 0}, {0, 1, 0}, {0, 0, 1}};

	int dx                            = -1;
	int dy                            = -1;

	int xtrans = 0;
	int ytrans = 0;
	int roundness = 0;

	/**
	 * Copies rot3 into this config's own matrix, which matters because add3rotation swaps
	 * selCfg3.rot3 for another array.
	 */
	void copyFrom(Config3d c)
	{
	    stereoMode = c.stereoMode;
	    colorMode = c.colorMode;
	    colorSeq = c.colorSeq;
	    separation = c.separation;
	    scalefac = c.scalefac;
	    bUseViewpoint = c.bUseViewpoint;
	    viewpoint = c.viewpoint;
	    bUseLighting = c.bUseLighting;
	    bEdges = c.bEdges;
	    for (int j=3; j-->0; ) {
		double[] r1 = rot3[j];
		double[] r2 = c.rot3[j];
		for (int k=3; k-->0; )
		    r1[k] = r2[k];
	    }
	    dx = c.dx;
	    dy = c.dy;
	    xtrans = c.xtrans;
	    ytrans = c.ytrans;
	    roundness = c.roundness;
	}

	/**
	 * viewpoint is compared only while it is enabled, so its value while disabled causes no
	 * redraw.
	 */
	boolean sameAs(Config3d c)
	{
	    if (stereoMode != c.stereoMode)
		return false;
	    if (colorMode != c.colorMode)
		return false;
	    if (colorSeq != c.colorSeq)
		return false;
	    if (separation != c.separation)
		return false;
	    if (scalefac != c.scalefac)
		return false;
	    if (bUseViewpoint != c.bUseViewpoint)
		return false;
	    if (bUseViewpoint && viewpoint != c.viewpoint)
		return false;
	    if (bUseLighting != c.bUseLighting)
		return false;
	    if (bEdges != c.bEdges)
		return false;
	    for (int j=3; j-->0; ) {
		double[] r1 = rot3[j];
		double[] r2 = c.rot3[j];
		for (int k=3; k-->0; ) {
		    if (r1[k] != r2[k])
			return false;
		}
	    }
	    if (dx != c.dx)
		return false;
	    if (dy != c.dy)
		return false;
	    if (xtrans != c.xtrans)
		return false;
	    if (ytrans != c.ytrans)
		return false;
	    if (roundness != c.roundness)
		return false;
	    return true;
	}

	/**
	 * The three-coloured light set is used only in the white-face mode outside anaglyph stereo.
	 */
	boolean useMmaLighting() {
	    return colorMode == COLORMODE_MMA && stereoMode != STEREOMODE_ANAGLYPH;
	}
    }

    /**
     * The sel configs are written by UI calls under gsync1; the render configs are copies taken by
     * the animation thread and read by the render thread.
     */
    private Config3d selCfg3 = new Config3d();
    private Config3d renderCfg3 = new Config3d();
    private Config4d selCfg4 = new Config4d();
    private Config4d renderCfg4 = new Config4d();

    private PolySlice slicer = new PolySlice();

    private RandomColors colorPicker = new RandomColors();

    private Render3d rend;

    /**
     * Remember which light set and stereo rotation are current so doRender rebuilds the light
     * directions only when one of them changes.
     */
    private boolean bRendMmaLighting;
    private int rendRoundness;

    /**
     * myImage and its size fields are guarded by gsync3 so paint never copies an image while
     * doRender is drawing into it.
     */
    private Image myImage;
    private int imagewidth;
    private int imageheight;
    private double diameter1;
    private double diameter2;
    /**
     * Frame delay is 10^10/speed nanoseconds, so speed counts frames per ten seconds: 100 gives
     * 100 ms per frame.
     */
    private long speed;
    private boolean bRunning = false;
    /**
     * runseq changes under gsync2; gs1runseq and gs5runseq are copies published under gsync1 and
     * gsync5 so threads waiting on those locks see a stop.
     */
    private long runseq = 0;
    private long gs1runseq = 0;
    private long gs5runseq = 0;

    /**
     * Added to both screen translations in doRender.
     */
    private double fudge = 3.1415926535897932/1000.0;

    /**
     * lsdir1L to lsdir3R are the light directions rotated for the left and right views; the third
     * light arrays are null when the two-light set is active.
     */
    private double[] lsclr1;
    private double[] lsclr2;
    private double[] lsclr3;
    private double[] lsdir1;
    private double[] lsdir2;
    private double[] lsdir3;
    private double[] lsdir1L = new double[3];
    private double[] lsdir2L = new double[3];
    private double[] lsdir3L;
    private double[] lsdir1R = new double[3];
    private double[] lsdir2R = new double[3];
    private double[] lsdir3R;
    private double[] ambient;

    /**
     * gsync1 guards the sel configs and wakes the animation thread; gsync2 guards bRunning and
     * runseq; gsync3 guards the image; gsync4 is the timed sleep between animation frames,
     * notified to cut it short; gsync5 guards the slicing and rendering handshake.
     */
    private Object gsync1 = new Object();
    private Object gsync2 = new Object();
    private Object gsync3 = new Object();
    private Object gsync4 = new Object();
    private Object gsync5 = new Object();

    /**
     * Set by init to a rotation of 0.03 radians about y, applied once per animation frame while
     * bRotating3 is set.
     */
    private double[][] roty;

    private double[][] rot3a = new double[3][3];
    private double[][] anarot3L;
    private double[][] anarot3R;

    private boolean bRotating3 = false;
    private boolean bAnimating4 = false;
    private boolean bFastMode = false;
    private boolean bPosW = true;

    /**
     * Animated w moves in steps of 0.01 between -1 and 1 and jumps across the band |w| <= 0.0005.
     */
    private static final double wIncrement = 0.01;
    private static final double wMinimum = 0.0005;
    private static final double wMaximum = 1.0;

    private boolean bSlicing = false;
    private boolean bRendering = false;

    private MyThread animThread;
    private MyThread renderThread;

    /**
     * Spare matrix that add3rotation fills and then swaps with selCfg3.rot3, so rotating allocates
     * nothing.
     */
    private double[][] rot3wrk = new double[3][3];
    private double[][] hyperplanes;
    private HPDistrib hpd;
    private float[][] colorArray;
    private int colorSeq = -1;
    private int currSymm = -1;

    private double[][] simplex;
    private double[][][] g1xform;
    private double[][][] g2xform;
    private int[][] subgroups;
    private int[][] cosets;
    private int[][][] cosets3;
    private int[][][][] sgInfo;
    private double[][][] alignXforms;
    private double[][][][] xforms1;
    private double[][][][] xforms2;
    private int[][] currCosets3;
    private int[][][] currSgInfo;
    private double[][][] currxform1;
    private double[][][] currxform2;
    private HSShell[][] shells;

    /**
     * Negates the x coordinate; it mirrors chiral chunks for the second shell entry.
     */
    private double[][] chiralXform = {{-1, 0, 0, 0}, {0, 1, 0, 0}, 
				 {0, 0, 1, 0}, {0, 0, 0, 1}};

    /**
     * Work arrays used only by the render thread during slicing.
     */
    private double[][] xform0 = new double[4][4];
    private double[][] xformc = new double[4][4];
    private double[] xvec = new double[4];
    private double[] hnrot = new double[4];

    private double[][] dcoRot3 = new double[3][3];
    
    private double objectRadius;

    /**
     * Chooses three coloured lights with no ambient term, or two grey lights with 0.4 ambient. The
     * third direction arrays for the two views are allocated or set to null here, which tells
     * rotateLightSources whether to fill them.
     */
    private void setLightSources(boolean bMMA)
    {
	if (bMMA) {

	    final double[] lsdir1 = {1, 0, 1};
	    final double[] lsdir2 = {1, 1, 1};
	    final double[] lsdir3 = {0, 1, 1};
	    final double[] lsclr1 = {1, 0, 0};
	    final double[] lsclr2 = {0, 1, 0};
	    final double[] lsclr3 = {0, 0, 1};
	    final double[] ambient = {0, 0, 0};

	    this.lsdir1 = lsdir1;
	    this.lsdir2 = lsdir2;
	    this.lsdir3 = lsdir3;
	    this.lsdir3L = new double[3];
	    this.lsdir3R = new double[3];
	    this.lsclr1 = lsclr1;
	    this.lsclr2 = lsclr2;
	    this.lsclr3 = lsclr3;
	    this.ambient = ambient;
	}
	else {

	    final double[] lsdir1 = {1, 1, 1};
	    final double[] lsdir2 = {-1, -1, 1};
	    final double[] lsclr1 = {0.6, 0.6, 0.6};
	    final double[] lsclr2 = {0.2, 0.2, 0.2};
	    final double[] ambient = {0.4, 0.4, 0.4};

	    this.lsdir1 = lsdir1;
	    this.lsdir2 = lsdir2;
	    this.lsdir3 = null;
	    this.lsdir3L = null;
	    this.lsdir3R = null;
	    this.lsclr1 = lsclr1;
	    this.lsclr2 = lsclr2;
	    this.lsclr3 = null;
	    this.ambient = ambient;
	}
    }

    /**
     * Rotates about y by plus and minus 0.075*roundness/100 radians; roundness 100 gives 0.075 rad
     * per eye, and 0 gives the identity so both views match.
     */
    private void calcAnarot3(int roundness)
    {
	double qsin = Math.sin(0.075*roundness/100.0);
	double qcos = Math.cos(0.075*roundness/100.0);

	anarot3L = new double[][] {{qcos, 0, qsin}, {0, 1, 0}, {-qsin, 0, qcos}};
	anarot3R = new double[][] {{qcos, 0, -qsin}, {0, 1, 0}, {qsin, 0, qcos}};
    }

    /**
     * Applies the left and right stereo rotations to each light direction so the lighting turns
     * with each eye's view; it must follow setLightSources and calcAnarot3, since it reads their
     * results.
     */
    private void rotateLightSources()
    {
	for (int j=3; j-->0; ) {
	    double[] anarot3row = anarot3L[j];
	    double d1 = 0;
	    double d2 = 0;
	    double d3 = 0;
	    for (int s=0; s<3; s++) {
		d1 += anarot3row[s] * lsdir1[s];
		d2 += anarot3row[s] * lsdir2[s];
		if (lsdir3 != null)
		    d3 += anarot3row[s] * lsdir3[s];
	    }
	    lsdir1L[j] = d1;
	    lsdir2L[j] = d2;
	    if (lsdir3L != null)
		lsdir3L[j] = d3;
	}
	for (int j=3; j-->0; ) {
	    double[] anarot3row = anarot3R[j];
	    double d1 = 0;
	    double d2 = 0;
	    double d3 = 0;
	    for (int s=0; s<3; s++) {
		d1 += anarot3row[s] * lsdir1[s];
		d2 += anarot3row[s] * lsdir2[s];
		if (lsdir3 != null)
		    d3 += anarot3row[s] * lsdir3[s];
	    }
	    lsdir1R[j] = d1;
	    lsdir2R[j] = d2;
	    if (lsdir3R != null)
		lsdir3R[j] = d3;
	}   
    }

    /**
     * Needs alistener and the symmetry and object tables set before the first slice runs. Returns
     * false if threads were already running or a thread priority could not be applied.
     */
    public boolean init(AnimationListener alistener)
    {
	this.alistener = alistener;

	double qsin = Math.sin(0.03);
	double qcos = Math.cos(0.03);

	roty = new double[][] {{qcos, 0, -qsin}, {0, 1, 0}, {qsin, 0, qcos}};

	renderCfg3.copyFrom(selCfg3);
	renderCfg4.copyFrom(selCfg4);
	// An objix of -1 can never equal selCfg4.objix, so the first animation pass always requests a
	// slice.
	renderCfg4.objix = -1;

	bRendMmaLighting = renderCfg3.useMmaLighting();
	setLightSources(bRendMmaLighting);
	rendRoundness = renderCfg3.roundness;
	calcAnarot3(rendRoundness);
	rotateLightSources();

	rend = new Render3d();
	rend.setVertexOrder(Render3d.VERTEXORDER_CCW);

	return startThreads();
    }

    /**
     * setSymmCount must run before setSymm, and ix must lie within the count.
     */
    public void setSymmCount(int count)
    {
	hssymms = new HSSymm[count];
    }

    public void setSymm(int ix, String name, String filename, boolean bZipped)
    {
	hssymms[ix] = new HSSymm(name, filename, bZipped);
    }

    public void setObjCount(int count)
    {
	hsobjs = new HSObject[count];
    }

    /**
     * symm indexes hssymms and hpalign selects the simplex vertex used to build the hyperplanes;
     * setObjCount must run first.
     */
    public void setObj(int ix, String name, String filename, boolean bZipped,
		  int symm, int hpalign, int shell1)
    {
	hsobjs[ix] = new HSObject(name, filename, bZipped, symm, hpalign, shell1);
    }

    /**
     * Keeps references to the loaded arrays without copying, so the SymmInfo and this panel share
     * them.
     */
    private void moveSymmInfo(SymmInfo si)
    {
	this.simplex = si.simplex;
	this.g1xform = si.g1xform;
	this.g2xform = si.g2xform;
	this.subgroups = si.subgroups;
	this.cosets = si.cosets;
	this.cosets3 = si.cosets3;
	this.sgInfo = si.sgInfo;
	this.alignXforms = si.alignXforms;
    }

    /**
     * Publishes the new runseq under each wait lock and notifies, so any thread still waiting
     * wakes, sees the change and returns. Threads are started even when a priority request is not
     * applied; only the return value reports it.
     */
    private boolean startThreads() {

	long runseq;
	synchronized (gsync2) {
	    if (bRunning)
		return false;
	    bRunning = true;
	    this.runseq++;
	    runseq = this.runseq;
	}
	synchronized (gsync1) {
	    gs1runseq = runseq;
	    gsync1.notify();
	}
	synchronized (gsync5) {
	    gs5runseq = runseq;
	    gsync5.notify();
	}

	synchronized (gsync4) {
	    gsync4.notify();
	}

	boolean bAnimationOK = true;

	Runnable r = new Runnable() {
		public void run() {
		    runAnimation();
		}
	    };
	animThread = new MyThread(r, "animation");
	animThread.runseq = runseq;
	animThread.setPriority(2);
	if (animThread.getPriority() != 2)
	    bAnimationOK = false;

	animThread.start();

	r = new Runnable() {
		public void run() {
		    runRenderer();
		}
	    };
	renderThread = new MyThread(r, "render");
	renderThread.runseq = runseq;
	renderThread.setPriority(1);
	if (renderThread.getPriority() != 1)
	    bAnimationOK = false;

	renderThread.start();

	return bAnimationOK;
    }

    /**
     * Clearing bRunning and bumping runseq is enough to end both threads; they notice at their
     * next check or wake-up.
     */
    private void stopThreads()
    {
	synchronized (gsync2) {
	    if (!bRunning)
		return;
	    bRunning = false;
	    runseq++;
	}
	animThread = null;
	renderThread = null;
	synchronized (gsync1) {
	    gs1runseq = runseq;
	    gsync1.notify();
	}
	synchronized (gsync5) {
	    gs5runseq = runseq;
	    gsync5.notify();
	}
	synchronized (gsync4) {
	    gsync4.notify();
	}
    }

    /**
     * For alignments 0 to 2, each coset entry ix is split into group indices ix/mod and ix%mod,
     * e.g. mod 24 and ix 50 give g1xform[2] and g2xform[2]. xforms1 holds g1*g2*alignXform, and
     * xforms2 holds each subgroup element conjugated by the alignment matrix and its transpose.
     * Alignment 3 uses the two raw transform sets unchanged.
     */
    private void buildAllXforms(double[][][][] xforms1, double[][][][] xforms2) {

	int mod = g2xform.length;

	for (int m=0; m<3; m++) {
	    int[] cs = cosets[m];
	    double[][][] xf1 = new double[cs.length][4][4];
	    xforms1[m] = xf1;

	    double[][] ax1 = alignXforms[m];

	    double[][] ax2 = new double[4][4];
	    double[][] xwork1 = new double[4][4];
	    double[][] xwork2 = new double[4][4];

	    // calculate the transpose of the alignXform matrix
	    for (int j=4; j-->0; ) {
		for (int k=4; k-->0; )
		    ax2[j][k] = ax1[k][j];
	    }

	    for (int k=0; k<cs.length; k++) {
		int ix = cs[k];
		int m1 = ix/mod;
		int m2 = ix%mod;
		matrixMult4(g1xform[m1],g2xform[m2],xwork1);
		matrixMult4(xwork1,ax1,xf1[k]);
	    }

	    int[] sg = subgroups[m];
	    double[][][] sg1 = new double[sg.length][4][4];
	    xforms2[m] = sg1;
	    for (int k=0; k<sg.length; k++) {
		int ix = sg[k];
		int m1 = ix/mod;
		int m2 = ix%mod;
		matrixMult4(g1xform[m1],g2xform[m2],xwork1);
		matrixMult4(ax2,xwork1,xwork2);
		matrixMult4(xwork2,ax1,sg1[k]);
	    }
	}

	xforms1[3] = g1xform;
	xforms2[3] = g2xform;
    }

    /**
     * Entry 0 holds every chunk with the largest chunk circumradius; entry 1 stays null unless
     * some chunk is chiral, in which case it holds mirrored copies of those chunks. The copies
     * share the plane arrays with the originals and get only a new bsCenter.
     */
    private HSShell[] prepShell(StellaChunk[] chunks) {

	int chiralCount = 0;

	HSShell[] shs = new HSShell[2];

	HSShell sh = new HSShell();
	shs[0] = sh;
	sh.chunks = chunks;
	sh.circumradius = 0;

	for (int m=0; m<chunks.length; m++) {
	    StellaChunk chunk = chunks[m];
	    if (chunk.bChiral)
		chiralCount++;
	    if (chunk.circumradius > sh.circumradius)
		sh.circumradius = chunk.circumradius;
	}

	if (chiralCount == 0)
	    return shs;

	shs[1] = sh = new HSShell();

	sh.chunks = new StellaChunk[chiralCount];
	sh.circumradius = shs[0].circumradius;

	for (int m=0, ix=0; m<chunks.length; m++) {
	    StellaChunk chunk = chunks[m];
	    if (chunk.bChiral) {
		StellaChunk newChunk = new StellaChunk();
		newChunk.iplanes = chunk.iplanes;
		newChunk.oplanes = chunk.oplanes;
		newChunk.subgrp = chunk.subgrp;
		newChunk.seq = chunk.seq;
		newChunk.nbits = chunk.nbits;
		newChunk.bChiral = true;
		newChunk.circumradius = chunk.circumradius;
		newChunk.bsRadius = chunk.bsRadius;
		newChunk.bsCenter = new double[4];
		vecTransform4(chiralXform, chunk.bsCenter, newChunk.bsCenter);
		sh.chunks[ix++] = newChunk;
	    }
	}
	return shs;
    }

    // create an array of hyperplanes corresponding to the symmetry group
    // used for the specified object rendering.
    private double[][] makeHyperplanes(int hpalign) {

	// Alignment 3 uses every g1xform; the others use the products listed by that alignment's
	// cosets.
	double[][][] xforms1;
	if (hpalign == 3) {
	    xforms1 = g1xform;
	}
	else {
	    int mod = g2xform.length;
	    int[] cs = cosets[hpalign];
	    xforms1 = new double[cs.length][4][4];
	    for (int k=0; k<cs.length; k++) {
		int ix = cs[k];
		int m1 = ix/mod;
		int m2 = ix%mod;
		matrixMult4(g1xform[m1],g2xform[m2],xforms1[k]);
	    }
	}

	// Each hyperplane is the transform matrix applied to the simplex vector for hpalign.
	double[][] hyperplanes = new double[xforms1.length][4];
	double[] sim = simplex[hpalign];

	for (int m=0; m<xforms1.length; m++) {
	    double[][] xf1 = xforms1[m];
	    double[] hp = hyperplanes[m];
	    for (int r=0; r<4; r++) {
		double[] xfrow = xf1[r];
		double d = 0;
		for (int c=0; c<4; c++) {
		    d += xfrow[c] * sim[c];
		}
		hp[r] = d;
	    }
	}
	return hyperplanes;
    }

    /**
     * The w value is the fourth coordinate for alignment 3, otherwise the dot product with the
     * alignment's simplex vector; an empty hp array fails at ar[0].
     */
    private HPDistrib makeHPDistrib(double[][] hp, int hpalign) {
	// compute the w value of each hyperplane

	int len = hp.length;
	// ar holds hyperplane indices, sorted by insertion so the original w array stays untouched.
	double[] w = new double[len];
	int[] ar = new int[len];

	if (hpalign == 3) {
	    for (int m=0; m<len; m++)
		w[m] = hp[m][3];
	} else {
	    double[] sim = simplex[hpalign];
	    for (int m=0; m<len; m++) {
		double[] p = hp[m];
		double d = 0;
		for (int k=0; k<4; k++)
		    d += sim[k] * p[k];
		w[m] = d;
	    }
	}

	// sort the w values in decreasing order
	for (int m=0; m<len; m++)
	    ar[m] = m;
	// A stable insertion sort into decreasing w; equal values keep their original order.
	for (int m=1; m<len; m++) {
	    int v = ar[m];
	    int k;
	    for (k=m; k-->0; ) {
		int ix = ar[k];
		if (w[ix] >= w[v])
		    break;
		ar[k+1] = ar[k];
	    }
	    ar[k+1] = v;
	}

	// scan the sorted-in-decreasing-order w array and build a new array
	// of unique w-values

	// first, compute the count of unique w-values 
	int ix = ar[0];
	// A value counts as new only if it lies more than 0.0001 below the last new value, so w {1.0,
	// 0.99995, 0.5} yields two distinct values.
	double lastw = w[ix] - 0.0001;
	int count = 1;
	for (int m=1; m<len; m++) {
	    ix = ar[m];
	    if (w[ix] < lastw) {
		lastw = w[ix] - 0.0001;
		count++;
	    }
	}

	// now allocate the array and fill it with unique w-values
	double[] wvals = new double[count];
	// The array is filled from its end, so the descending scan produces the ascending order
	// HPDistrib requires.
	ix = ar[0];
	lastw = w[ix] - 0.0001;
	count--;
	wvals[count] = w[ix];
	for (int m=1; m<len; m++) {
	    ix = ar[m];
	    if (w[ix] < lastw) {
		count--;
		wvals[count] = w[ix];
		lastw = w[ix] - 0.0001;
	    }
	}

	return new HPDistrib(wvals);
    }

    /**
     * Loops until runseq changes: takes changes under gsync1, signals the renderer, sleeps for one
     * frame while animating, then waits for the renderer to finish so frames never overlap.
     * rot3wrk here is a thread-local spare, separate from the field of the same name.
     */
    void runAnimation() {

	long starttime = 0;
	int count = 0;
	boolean bResetCount = true;
	double[][] rot3wrk = new double[3][3];
	long runseq = ((MyThread)Thread.currentThread()).runseq;


	while (true) {

	    // In fast mode an fps line is printed every 100 frames; the count restarts whenever fast
	    // mode is left or the loop goes idle.
	    if (!bFastMode)
		bResetCount = true;
	    else {
		if (bResetCount) {
		    bResetCount = false;
		    count = 0;
		    starttime = 0;
		}
		if (++count == 100) {
		    long tm = new Date().getTime();
		    if (starttime != 0)
			System.out.println("fps: " + 
				(1000.0*count)/(tm - starttime));
		    starttime = tm;
		    count = 0;
		}
	    }
	    
	    boolean bAnimationRunning = false;
	    boolean bChanged4 = false;
	    boolean bChanged3 = false;
	    synchronized (gsync1) {
		// Nothing is compared until paint has recorded a positive canvas width.
		if (selCfg3.dx > 0) {


		    bChanged4 = !selCfg4.sameAs(renderCfg4);

		    bChanged3 = !selCfg3.sameAs(renderCfg3);

		    // The per-frame rotation is applied on the left of the current one, and the matrices
		    // are swapped to avoid allocation.
		    if (bRotating3) {
			bChanged3 = true;
			bAnimationRunning = true;
			matrixMult3(roty, selCfg3.rot3, rot3wrk);
			double[][] swap = selCfg3.rot3;
			selCfg3.rot3 = rot3wrk;
			rot3wrk = swap;
		    }

		    if (bAnimating4) {
	    
			bChanged4 = true;
			bAnimationRunning = true;

			// Example: wshift 0.995 rises to 1.005 and is clamped to 1.0; next frame it becomes
			// 0.99 and direction flips. Going down from 0.0105 it reaches 0.0005, inside the band,
			// and becomes -0.0005; the frame after, it jumps to -0.0105, so w never stops at zero.
			if (bPosW) {
			    if (selCfg4.wshift >= wMaximum) {
				selCfg4.wshift = wMaximum - wIncrement;
				bPosW = false;
			    }
			    else
			    if (selCfg4.wshift <= wMinimum && 
			        selCfg4.wshift >= -wMinimum) {
				selCfg4.wshift = wMinimum + wIncrement;
			    }
			    else {
				selCfg4.wshift += wIncrement;
				if (selCfg4.wshift <= wMinimum && 
				    selCfg4.wshift >= -wMinimum)
				    selCfg4.wshift = wMinimum;
				else
				if (selCfg4.wshift > wMaximum)
				    selCfg4.wshift = wMaximum;
			    }
			}
			else {
			    if (selCfg4.wshift <= -wMaximum) {
				selCfg4.wshift = -(wMaximum - wIncrement);
				bPosW = true;
			    }
			    else
			    if (selCfg4.wshift <= wMinimum && 
			        selCfg4.wshift >= -wMinimum) {
				selCfg4.wshift = -(wMinimum + wIncrement);
			    }
			    else {
				selCfg4.wshift -= wIncrement;
				if (selCfg4.wshift <= wMinimum && 
				    selCfg4.wshift >= -wMinimum)
				    selCfg4.wshift = -wMinimum;
				else
				if (selCfg4.wshift < -wMaximum)
				    selCfg4.wshift = -wMaximum;
			    }
			}

			if (alistener != null)
			    alistener.notifyWshift(selCfg4.wshift);
		    }
		}

		// Checked while still holding gsync1, where gs1runseq is written, before the thread can
		// block on it.
		if (runseq != gs1runseq)
		    return;

		// With nothing to do the thread sleeps until a setter or paint notifies gsync1.
		if (!bChanged3 && !bChanged4) {
		    bResetCount = true;
		    try {
			gsync1.wait();
		    } catch (InterruptedException e) { }
		    if (runseq != gs1runseq)
			return;
		    continue;
		}

		// Copies are taken inside gsync1 so each render config reflects one consistent set of
		// requested values.
		if (bChanged3)
		    renderCfg3.copyFrom(selCfg3);

		if (bChanged4)
		    renderCfg4.copyFrom(selCfg4);
	    }

	    // A 4D change sets both flags, since new slices always need a redraw.
	    synchronized (gsync5) {

		// tell the renderer thread about the changes
		if (bChanged4) {
		    bRendering = true;
		    bSlicing = true;
		}
		if (bChanged3)
		    bRendering = true;

		gsync5.notify();
	    }

	    // speed must be positive here; the wait is split into milliseconds and leftover
	    // nanoseconds.
	    if (!bFastMode && bAnimationRunning) {
		synchronized (gsync4) {
		    // calculate number of nanoseconds to wait
		    long nanos = 10000000000L/speed;
		    try {
			gsync4.wait(nanos/1000000, (int)(nanos%1000000));
		    } catch (InterruptedException e) { }
		}
	    }

	    // The renderer clears both flags when done, so this loop is the pacing point between
	    // frames.
	    if (runseq != gs5runseq)
		return;

	    // wait for the renderer thread to finish this frame
	    synchronized (gsync5) {
		while (bSlicing || bRendering) {
		    if (runseq != gs5runseq)
			return;
		    try {
			gsync5.wait();
		    } catch (InterruptedException e) { }
		    if (runseq != gs5runseq)
			return;
		}
	    }
	}
    }

    /**
     * Slices only when asked, draws only when asked, then clears both flags and notifies the
     * animation thread waiting for the frame.
     */
    void runRenderer() {

	long runseq = ((MyThread)Thread.currentThread()).runseq;

	while (runseq == gs5runseq) {
	
	    synchronized (gsync5) {
		// Flags are tested in a loop so a wake-up without work, or a notify meant for the stop
		// path, goes back to waiting.
		while (!bSlicing && !bRendering) {
		    if (runseq != gs5runseq)
			return;
		    try {
			gsync5.wait();
		    } catch (InterruptedException e) { }
		    if (runseq != gs5runseq)
			return;
		}
	    }

	    // Slicing must come first, since doRender colours and draws the polys it produces.
	    if (bSlicing)
		doAllSlices();

	    if (bRendering) {
		doRender();
		repaint();
	    }

	    synchronized (gsync5) {
		bRendering = false;
		bSlicing = false;
		gsync5.notify();
	    }
	}
    }

    /**
     * Rebuilds the used poly list for renderCfg4. Symmetry and object data are loaded lazily and
     * cached, so failures set bLoadedOK false and return before any slicing.
     */
    private void doAllSlices() {

	// Polys and cells from the previous pass go back to their pools before anything new is built.
	freeAllPolys();
	int cellVecLen = cellVec.size();
	for (int c=0; c<cellVecLen; c++) {
	   slicer.freeCell((PolyCell)cellVec.elementAt(c));
	}
	cellVec.removeAllElements();

	HSObject hsobj = hsobjs[renderCfg4.objix];

	// object symmetry may have changed, set up new symmetry info
	if (hsobj.symm != currSymm) {

	    // currSymm remembers the active symmetry so switching between objects that share one skips
	    // this block.
	    HSSymm hssymm = hssymms[hsobj.symm];

	    // A failed load is attempted once; later passes just see a null symminfo and fail at once.
	    if (!hssymm.bTriedToLoad) {
		hssymm.bTriedToLoad = true;
		if (hssymm.bZipped)
		    alistener.postStatusInfo("loading " + hssymm.name);
		try {
		    String path = (hssymm.bZipped ? dataURL : jarPath);
		    hssymm.symminfo = dlloader.readSymmInfo(
						 path + hssymm.filename,
						 hssymm.bZipped, true);
		} catch(Exception e) {
		    System.out.println("Exception: " + e);
		}
		if (hssymm.bZipped)
		    alistener.postStatusInfo(null);
		if (hssymm.symminfo == null)
		    System.out.println("failed to load " + hssymm.name);
	    }
	    if (hssymm.symminfo == null) {
		bLoadedOK = false;
		return;
	    }
	    moveSymmInfo(hssymm.symminfo);
	    // The transform tables are built once per symmetry and then reused.
	    if (hssymm.xforms1 == null) {
		hssymm.xforms1 = new double[4][][][];
		hssymm.xforms2 = new double[4][][][];
		buildAllXforms(hssymm.xforms1, hssymm.xforms2);
	    }
	    xforms1 = hssymm.xforms1;
	    xforms2 = hssymm.xforms2;
	    currSymm = hsobj.symm;
	}

	// object may have changed, load the new object data
	if (!hsobj.bTriedToLoad) {
	    // bLoadedOK on the object is cleared first so any early return leaves it marked as failed.
	    hsobj.bTriedToLoad = true;
	    hsobj.bLoadedOK = false;

	    StellaChunk[][] rawChunks = null;

	    if (hsobj.bZipped)
		alistener.postStatusInfo("loading " + hsobj.name);
	    try {
		String path = (hsobj.bZipped ? dataURL : jarPath);
		rawChunks = dlloader.readShells(
					     path + hsobj.filename,
					     hsobj.bZipped, true);
	    } catch(Exception e) {
		System.out.println("Exception: " + e);
	    }

	    if (hsobj.bZipped)
		alistener.postStatusInfo(null);

	    if (rawChunks == null) {
		System.out.println("failed to load " + hsobj.name);
		bLoadedOK = false;
		return;
	    }

	    // Each raw shell becomes a two-entry array: normal chunks and mirrored chiral chunks.
	    HSShell[][] shells = new HSShell[rawChunks.length][];
	    for (int m=0; m<rawChunks.length; m++)
		shells[m] = prepShell(rawChunks[m]);

	    hsobj.shells = shells;
	    rawChunks = null;

	    hsobj.hyperplanes = makeHyperplanes(hsobj.hpalign);

	    hsobj.bLoadedOK = true;
	}

	if (!hsobj.bLoadedOK) {
	    bLoadedOK = false;
	    return;
	}
	bLoadedOK = true;

	this.shells = hsobj.shells;
	hyperplanes = hsobj.hyperplanes;
	// The distribution depends on the alignment, so it is built on first use for each one.
	if (hsobj.hpd[renderCfg4.align] == null)
	    hsobj.hpd[renderCfg4.align] = makeHPDistrib(hsobj.hyperplanes,
	                                                renderCfg4.align);
	hpd = hsobj.hpd[renderCfg4.align];

	HSShell[] shells2 = this.shells[renderCfg4.shellix];

	double[][] xform0 = this.xform0;
	double[][] xformc = this.xformc;
	double[] xvec = this.xvec;
	double[] hnrot = this.hnrot;
	// With scaling off a fixed radius of 10 is used; with it on, e.g. circumradius 2 and wshift
	// 0.5 slice at w = 1.0.
	objectRadius = (renderCfg4.bScalingEnabled ? shells2[0].circumradius : 10);
	double wshift = renderCfg4.wshift * objectRadius;
	// A w of exactly zero is replaced by 0.00001 with the sign kept, so the slice never sits at w
	// = 0.
	if (Math.abs(wshift) < 0.00001) {
	    if (wshift < 0)
		wshift = -0.00001;
	    else
		wshift = 0.00001;
	}

	// These selections stay valid for drawCurrentObject until the next slice.
	currCosets3 = cosets3[renderCfg4.align];
	currSgInfo = sgInfo[renderCfg4.align];
	currxform1 = xforms1[renderCfg4.align];
	currxform2 = xforms2[renderCfg4.align];

	int chunkCount = 0;

	// do slicing for the ordinary chunks and then repeat for the chiral chunks
	for (int r=0; r<2; r++) {

	    // Entry 1 is null when the shell has no chiral chunks.
	    HSShell shell = shells2[r];
	    if (shell == null)
		continue;

	    StellaChunk[] chunks = shell.chunks;
	    for (int c=0; c<chunks.length; c++) {
		StellaChunk chunk = chunks[c];

		int subgrp;
		// With symmetry off every chunk uses the second-to-last subgroup entry.
		if (renderCfg4.bUseSymm)
		    subgrp = chunk.subgrp;
		else
		    subgrp = currSgInfo.length - 2;

		int[][] chunkInfo = currSgInfo[subgrp];

		// Each entry holds a g1 index, a g2 index and the currCosets3 row used later to draw the
		// copies.
		for (int cosetix=0; cosetix<chunkInfo.length; cosetix++) {
		    int ixg1 = chunkInfo[cosetix][0];
		    int ixg2 = chunkInfo[cosetix][1];
		    int ixc3 = chunkInfo[cosetix][2];

		    matrixMult4(currxform1[ixg1],currxform2[ixg2],xform0);

		    double rad;

		    // A copy is skipped when its transformed bsCenter lies more than bsRadius from the
		    // slicing w in either direction, since it cannot meet the slice.
		    if (renderCfg4.bUseBs) {

			vecTransform4(xform0,chunk.bsCenter,xvec);

			if (xvec[3] + chunk.bsRadius < wshift ||
			    xvec[3] - chunk.bsRadius > wshift)
			    continue;

			rad = chunk.circumradius * 1.1;
		    }
		    else {
			// Without that test each cell starts from a cube of 10000, large enough to enclose any
			// chunk.
			rad = 10000;
		    }

		    double[][] myxform;

		    // Chiral copies are mirrored after placement by applying chiralXform on the left.
		    if (r == 1) {
			matrixMult4(chiralXform, xform0, xformc);
			myxform = xformc;
		    }
		    else
			myxform = xform0;

		    // Each cell starts as the slicer's cube of size rad and is then cut down plane by
		    // plane.
		    slicer.makeCube(rad, 0);

		    int[] planes = chunk.iplanes;
		    for (int p=0; p<planes.length; p++) {
			int pi = planes[p];
			// The 4D hyperplane is moved into place, and its w component sets the 3D offset 1 -
			// wshift*hnrot[3], so the cut follows the slicing depth.
			vecTransform4(myxform,hyperplanes[pi],hnrot);
			try {
			    // The face index is the HPDistrib index of the plane's w component, so faces from
			    // hyperplanes with equal w share one colour slot in the random colour mode.
			    slicer.doSlice(hnrot, 1-wshift*hnrot[3],
			                   null, hpd.getIndex(hnrot[3]));
			} catch (PSException e) {
			    System.out.println(e);
			    break;
			}
		    }

		    // Outer planes are cut with the normal negated and offset -1 - wshift*w; the face
		    // index uses the w before negation.
		    planes = chunk.oplanes;
		    for (int p=0; p<planes.length; p++) {
			int pi = planes[p];
			vecTransform4(myxform,hyperplanes[pi],hnrot);
			for (int i=0; i<4; i++)
			    hnrot[i] = -hnrot[i];
			try {
			    // On a slicing error the remaining planes of that list are skipped, but the partly
			    // cut cell is still collected below.
			    slicer.doSlice(hnrot, -1-wshift*hnrot[3],
			                   null, hpd.getIndex(-hnrot[3]));
			} catch (PSException e) {
			    System.out.println(e);
			    break;
			}
		    }

		    // Each face becomes a Poly holding the slicer's normal, normalized to unit length, and
		    // its vertex arrays.
		    PolyCell cell = slicer.getCell();

		    if (cell != null) {

			cellVec.addElement(cell);
			PolyFace face;
			int vertCount;

			for (face=cell.getFirstFace(false);face!=null; 
			     face=face.getNextFace(false)) {

			    Poly poly = allocPoly();
			    poly.sg3 = ixc3;

			    System.arraycopy(face.getNormal(), 0,
					     poly.normal, 0, 3);
			    normalize3Vec(poly.normal);

			    poly.seq = chunk.seq;

			    poly.wIndex = face.getFaceIndex();
			    poly.chunkIndex = chunkCount;

			    vertCount = face.getVertCount();
			    for (int v=0; v<vertCount; v++) {
				poly.addVert(face.getVert(v));
			    }
			}
		    }
		}

		// Incremented for every chunk, drawn or not, so chunk colour indices depend only on chunk
		// order.
		chunkCount++;
	    }
	}

	// makeColors reads this count to size the per-chunk colour table.
	this.chunkCount = chunkCount;

	// when animating and the slice came out empty, pick the
	// w direction from the current w shift
	if (bAnimating4 && polyUsedList == null) {
	    // Uses 0.05 of the object radius as the threshold between the two directions.
	    if (renderCfg4.wshift > 0.05)
		bPosW = false;
	    else
		bPosW = true;
	}
    }

    /**
     * Runs entirely under gsync3 so paint sees either the previous finished image or the new one,
     * never a partial frame.
     */
    private void doRender() {

	synchronized (gsync3) {

	    // For a 600x400 canvas diameter1 is 400 and diameter2 is min(300, 400) = 300, the space
	    // for one of two side-by-side views.
	    if (myImage == null || renderCfg3.dx != imagewidth 
	                        || renderCfg3.dy != imageheight) {

		imagewidth = renderCfg3.dx;
		imageheight = renderCfg3.dy;

		diameter1 = renderCfg3.dx;
		if (diameter1 > renderCfg3.dy)
		    diameter1 = renderCfg3.dy;

		diameter2 = renderCfg3.dx * 0.5;
		if (diameter2 > renderCfg3.dy)
		    diameter2 = renderCfg3.dy;

		myImage = rend.init(renderCfg3.dx, renderCfg3.dy);
	    }

	    // Colours must be ready before drawCurrentObject indexes colorArray.
	    makeColors();

	    boolean bMmaLighting = renderCfg3.useMmaLighting();

	    boolean bRotateLightSources = false;

	    rend.enableLighting(renderCfg3.bUseLighting || bMmaLighting);

	    // Light directions are recomputed only when the light set or the stereo angle actually
	    // changed.
	    if (bMmaLighting != bRendMmaLighting) {
		bRendMmaLighting = bMmaLighting;
		setLightSources(bRendMmaLighting);
		bRotateLightSources = true;
	    }

	    if (rendRoundness != renderCfg3.roundness) {
		rendRoundness = renderCfg3.roundness;
		calcAnarot3(rendRoundness);
		bRotateLightSources = true;
	    }

	    if (bRotateLightSources)
		rotateLightSources();

	    rend.setEdges(renderCfg3.bEdges);

	    int dcoColorOpt = DCO_COLOR_NONE;

	    // Anaglyph uses fixed face colours per eye, set in the view sections below; other modes
	    // set the face colour here or per polygon.
	    if (renderCfg3.stereoMode == STEREOMODE_ANAGLYPH) {
		rend.setEdgeColor(black);
		if (renderCfg3.colorMode == COLORMODE_ANABLACK) {
		    rend.setBackgroundColor(black);
		}
		else {
		    rend.setBackgroundColor(bgColorAnaglyph);
		}
	    } else {
		if (renderCfg3.colorMode == COLORMODE_WHITE
		 || renderCfg3.colorMode == COLORMODE_MMA) {
		    rend.setBothFaceColors(faceColorWhite);
		}
		else
		if (renderCfg3.colorMode == COLORMODE_WRANDOM) {
		    dcoColorOpt = DCO_COLOR_WRANDOM;
		}
		else
		if (renderCfg3.colorMode == COLORMODE_CHUNK) {
		    dcoColorOpt = DCO_COLOR_CHUNK;
		}
		else
		if (renderCfg3.colorMode == COLORMODE_MONO) {
		    dcoColorOpt = DCO_COLOR_MONO;
		}
		
		rend.setEdgeColor(edgeColor);
		double[] bgColor;
		// An unrecognized colour mode leaves dcoColorOpt at NONE and so gets bgColorMMA.
		if (renderCfg3.stereoMode == STEREOMODE_SPACESPEX)
		    bgColor = black;
		else
		if (dcoColorOpt == DCO_COLOR_NONE)
		    bgColor = bgColorMMA;
		else
		    bgColor = bgColorOther;
		rend.setBackgroundColor(bgColor);
	    }

	    // Single-image modes use the full short side; the side-by-side modes use diameter2.
	    double dia;
	    if (renderCfg3.stereoMode == STEREOMODE_SINGLE
	     || renderCfg3.stereoMode == STEREOMODE_ANAGLYPH
	     || renderCfg3.stereoMode == STEREOMODE_SPACESPEX)
		dia = diameter1;
	    else
		dia = diameter2;

	    // Maps object units to pixels: dia 400, scalefac 1 and radius 2 give 100 pixels per unit.
	    double scalefac = 0.5 * renderCfg3.scalefac * dia / objectRadius;

	    if (renderCfg3.bUseViewpoint) {
		rend.enableViewpoint(renderCfg3.viewpoint * objectRadius);
	    }
	    else {
		rend.disableViewpoint();
	    }

	    // Depth is limited to 0.51 of the scaled diameter in front and behind.
	    dia *= 0.51;
	    dia *= renderCfg3.scalefac;

	    rend.setZlimits(dia, -dia);
	    rend.setAmbient(ambient);

	    double xtrans = fudge + renderCfg3.xtrans;
	    double ytrans = fudge + renderCfg3.ytrans;
    
	    // A single view uses the unrotated light directions and returns after one draw.
	    if (renderCfg3.stereoMode == STEREOMODE_SINGLE) {

		rend.beginDrawing();
		rend.setMask(0);

		rend.setLightSource("LIGHT1", lsdir1, lsclr1);
		rend.setLightSource("LIGHT2", lsdir2, lsclr2);
		rend.setLightSource("LIGHT3", lsdir3, lsclr3);

		rend.setTranslation(xtrans, ytrans, 0);

		drawCurrentObject(renderCfg3.rot3, scalefac, dcoColorOpt);
		rend.endDrawing();
		return;
	    }

	    rend.beginDrawing();

	    // Each view is shifted half of separation*diameter2 sideways; a negated separation, as in
	    // parallel mode, swaps the sides.
	    double anashift = renderCfg3.separation * diameter2 * 0.5;


	    // ***** Left view *****

	    if (renderCfg3.stereoMode == STEREOMODE_ANAGLYPH) {
		// The mask limits the left view to the red channel, or to red and green for SPACESPEX.
		rend.setMask(0xff << 16);
		rend.setBothFaceColors(renderCfg3.bUseLighting ? red1 : red2);
	    } else
	    if (renderCfg3.stereoMode == STEREOMODE_SPACESPEX) {
		rend.setMask(0xffff00);
	    } else {
		rend.setMask(0);
	    }

	    rend.setLightSource("LIGHT1", lsdir1L, lsclr1);
	    rend.setLightSource("LIGHT2", lsdir2L, lsclr2);
	    rend.setLightSource("LIGHT3", lsdir3L, lsclr3);

	    // Each eye's view is the user rotation preceded by that eye's small y rotation.
	    matrixMult3(anarot3L,renderCfg3.rot3,rot3a);
	    rend.setTranslation(xtrans + anashift, ytrans, 0);

	    drawCurrentObject(rot3a, scalefac, dcoColorOpt);

	    // ***** Right view *****

	    if (renderCfg3.stereoMode == STEREOMODE_ANAGLYPH) {
		// The depth buffer is cleared so the second view, drawn over the same area in another
		// channel, is not hidden by the first; side-by-side modes do not clear it.
		rend.resetZbuffer();
		rend.setMask(0xff);
		rend.setBothFaceColors(renderCfg3.bUseLighting ? blue1 : blue2);
	    } else
	    if (renderCfg3.stereoMode == STEREOMODE_SPACESPEX) {
		rend.resetZbuffer();
		rend.setMask(0x0000ff);
	    }

	    rend.setTranslation(xtrans - anashift, ytrans, 0);
	    matrixMult3(anarot3R,renderCfg3.rot3,rot3a);
	    rend.setLightSource("LIGHT1", lsdir1R, lsclr1);
	    rend.setLightSource("LIGHT2", lsdir2R, lsclr2);
	    rend.setLightSource("LIGHT3", lsdir3R, lsclr3);

	    drawCurrentObject(rot3a, scalefac, dcoColorOpt);
	    rend.endDrawing();
	}
    }

    /**
     * Calls paint directly instead of the default update, which clears the canvas first, so
     * redraws do not flash.
     */
    public void update(Graphics g)
    {
	paint(g);
    }

    /**
     * A size change is only recorded, and the method returns without drawing; the animation thread
     * then sees a changed config and the renderer's repaint draws the new image.
     */
    public void paint(Graphics g)
    {
	Dimension dim = getSize();
	int dx = dim.width;
	int dy = dim.height;

	// Translations are re-centred on every resize, discarding any panning.
	if (dx != selCfg3.dx || dy != selCfg3.dy) {

	    if (bShowDimensions)
		System.out.println(dx + " x " + dy);

	    synchronized (gsync1) {
		selCfg3.dx = dx;
		selCfg3.dy = dy;
		selCfg3.xtrans = dx/2;
		selCfg3.ytrans = dy/2;
		gsync1.notify();
	    }
	    return;
	}

	// The image is read under gsync3 so it cannot change while being copied.
	synchronized (gsync3) {
	    if (bLoadedOK) {
		if (myImage != null)
		    g.drawImage(myImage, 0, 0, this);
	    }
	    else {
		g.setColor(Color.white);
		g.fillRect(0, 0, dx, dy);
		g.setColor(Color.black);
		g.drawString("Object did not load", 10, dy/2);
	    }
	}

	if (bShowTics) {	// show small tics in the four corners
	    g.setColor(new Color(0, 0, 127));
	    g.drawLine(0, 2, 10, 2);
	    g.drawLine(2, 0, 2, 10);
	    g.setColor(new Color(0, 127, 0));
	    g.drawLine(dx-1-10, 2, dx-1, 2);
	    g.drawLine(dx-1-2, 0, dx-1-2, 10);
	    g.drawLine(0, dy-1-2, 10, dy-1-2);
	    g.drawLine(2, dy-1-10, 2, dy-1);
	    g.drawLine(dx-1-10, dy-1-2, dx-1, dy-1-2);
	    g.drawLine(dx-1-2, dy-1-10, dx-1-2, dy-1);
	}
    }

    /**
     * Returns the original length; a zero vector yields NaN components.
     */
    private static double normalize3Vec(double[] vec)
    {
	double len = 0;
	for (int m=0; m<3; m++)
	    len += vec[m]*vec[m];

	len = Math.sqrt(len);

	for (int m=3; m-->0; )
	    vec[m] /= len;

	return len;
    }

    /**
     * Row-major product r1*r2; prod must be a separate array because it is written while r1 and r2
     * are still being read.
     */
    private void matrixMult4(double[][] r1, double[][] r2, double[][] prod) {
	for (int j=4; j-->0; ) {
	    double[] prodrow = prod[j];
	    double[] r1row = r1[j];
	    for (int k=4; k-->0; ) {
		double val = 0;
		for (int m=0; m<4; m++) {
		    val += r1row[m] * r2[m][k];
		}
		prodrow[k] = val;
	    }
	}
    }

    /**
     * The same product for 3x3 matrices, with the same rule that prod must be a separate array.
     */
    private void matrixMult3(double[][] r1, double[][] r2, double[][] prod) {
	for (int j=3; j-->0; ) {
	    double[] prodrow = prod[j];
	    double[] r1row = r1[j];
	    for (int k=3; k-->0; ) {
		double val = 0;
		for (int m=0; m<3; m++) {
		    val += r1row[m] * r2[m][k];
		}
		prodrow[k] = val;
	    }
	}
    }

    /**
     * Multiplies the row vector by T, so result[c] is the sum of vec[r]*T[r][c]; result must be a
     * different array from vec.
     */
    private void vecTransform4(double[][] T, double[] vec, double[] result) {
	for (int c=0; c<4; c++)
	    result[c] = 0;
	for (int r=0; r<4; r++) {
	    double[] TRow = T[r];
	    double vecR = vec[r];
	    for (int c=0; c<4; c++)
		result[c] += vecR * TRow[c];
	}
    }

    /**
     * The table size is the distinct w count, the chunk count or 1 by mode. It is rebuilt only
     * when that size or the colour sequence changes, so a redraw keeps the same colours.
     */
    private void makeColors()
    {
	if (renderCfg3.stereoMode == STEREOMODE_ANAGLYPH)
	    return;

	int ncolors;

        if (renderCfg3.colorMode == COLORMODE_WRANDOM) {
	    ncolors = hpd.getCount();
	}
	else
	if (renderCfg3.colorMode == COLORMODE_CHUNK) {
	    ncolors = chunkCount;
	}
	else
	if (renderCfg3.colorMode == COLORMODE_MONO) {
	    ncolors = 1;
	}
	else
	    return;

	if (colorArray != null && colorArray.length == ncolors
	 && renderCfg3.colorSeq == colorSeq) {
	    return;
	}

	// Example: 4 colours draw 2 + 6 = 8 candidates, score each by (r+g)*b, then keep the 4 best,
	// setting each winner's score to -1 so it is not picked again.
	if (renderCfg3.stereoMode == STEREOMODE_SPACESPEX) {

	    // pick extra candidate colors and score each one
	    int ncolors2 = 2 + 3 * ncolors / 2;
	    float[][] colorArray2 = colorPicker.pickColors(ncolors2, RandomColors.PRIMARY_RANDOM);
	    float[] scores = new float[ncolors2];

	    for (int m=0; m<ncolors2; m++) {
		scores[m] = (colorArray2[m][0] + colorArray2[m][1]) *
		             colorArray2[m][2];
	    }

	    // keep the highest-scoring candidates

	    colorArray = new float[ncolors][3];

	    for (int m=0; m<ncolors; m++) {
		int bestix = 0;
		for (int k=1; k<ncolors2; k++) {
		    if (scores[k] > scores[bestix])
			bestix = k;
		}
		colorArray[m] = colorArray2[bestix];
		scores[bestix] = -1;
	    }
	    
	} else {
	    // random colors
	    colorArray = colorPicker.pickColors(ncolors, RandomColors.PRIMARY_RANDOM);
	}
	// Recording the sequence marks the table current until newColors or a SPACESPEX switch bumps
	// it.
	colorSeq = renderCfg3.colorSeq;
    }

    /**
     * start, stop and destroy map the component's lifecycle onto the thread controls.
     */
    public void start() {
	startThreads();
    }

    public void stop() {
	stopThreads();
    }

    public void destroy() {
	stopThreads();
    }

    public String getRendDescription() {
	return rend.getDescription();
    }

    /**
     * Draws every Poly once per entry of its currCosets3 row. Each copy's rotation is rot3 times
     * the transpose of the upper-left 3x3 of that entry's xforms2 matrix.
     */
    private void drawCurrentObject(double[][] rot3, double scalefac, 
				   int colorOpt) {

	rend.setScale(scalefac);
	
	double[][] dcoRot3 = this.dcoRot3;

	for (Poly poly = polyUsedList; poly != null; poly = poly.next) {

	    int[] g2indexes = currCosets3[poly.sg3];

	    for (int ix2=0; ix2<g2indexes.length; ix2++) {
		int g2i = g2indexes[ix2];

		double[][] xform = currxform2[g2i];

		for (int j=3; j-->0; ) {
		    double[] rot3row = rot3[j];
		    for (int k=3; k-->0; ) {
			double d = 0;
			double[] xformrow = xform[k];
			for (int i=0; i<3; i++)
			    d += rot3row[i] * xformrow[i];
			dcoRot3[j][k] = d;
		    }
		}

		// Face indices and chunk indices must lie inside colorArray, which makeColors sized from
		// the same counts.
		if (colorOpt == DCO_COLOR_WRANDOM) {
		    rend.setBothFaceColors(colorArray[poly.wIndex]);
		}
		else
		if (colorOpt == DCO_COLOR_CHUNK) {
		    rend.setBothFaceColors(colorArray[poly.chunkIndex]);
		}
		else
		if (colorOpt == DCO_COLOR_MONO) {
		    rend.setBothFaceColors(colorArray[0]);
		}

		rend.setRotation(dcoRot3);
		rend.drawPoly(poly.verts, poly.normal, poly.nverts);
	    }
	}
    }

    /**
     * The increment is applied on the left of the current rotation; rot3wrk is swapped in under
     * gsync1, the same lock under which the animation thread reads selCfg3.rot3.
     */
    public void add3rotation(double[][] incRot)
    {
	synchronized (gsync1) {
	    
	    for (int i=3; i-->0; ) {

		double[] rot3wrkRow = rot3wrk[i];
		double[] incRotRow = incRot[i];

		for (int j=3; j-->0; ) {
		    double dval = 0;
		    for (int k=0; k<3; k++)
			dval += incRotRow[k]*selCfg3.rot3[k][j];
		    rot3wrkRow[j] = dval;
		}
	    }

	    double[][] swapwrk3 = selCfg3.rot3;
	    selCfg3.rot3 = rot3wrk;
	    rot3wrk = swapwrk3;

	    gsync1.notify();
	}
    }

    /**
     * Offsets are in pixels and accumulate on the current translation.
     */
    public void add3translation(double xshift, double yshift)
    {
	synchronized (gsync1) {
	    selCfg3.xtrans += xshift;
	    selCfg3.ytrans += yshift;
	    gsync1.notify();
	}

	synchronized (gsync4) {
	    gsync4.notify();
	}
    }

    /**
     * Both locks are notified so the animation thread wakes whether it is idle or sleeping between
     * frames.
     */
    public void setRotating3(boolean bRotating3)
    {
	this.bRotating3 = bRotating3;
	if (bRotating3) {
	    synchronized (gsync1) {
		gsync1.notify();
	    }

	    synchronized (gsync4) {
		gsync4.notify();
	    }
	}
    }

    public boolean getRotating3()
    {
        return bRotating3;
    }

    public void setAnimating4(boolean bAnimating4)
    {
	this.bAnimating4 = bAnimating4;
	if (bAnimating4) {
	    synchronized (gsync1) {
		gsync1.notify();
	    }

	    synchronized (gsync4) {
		gsync4.notify();
	    }
	}
    }

    public boolean getAnimating4()
    {
        return bAnimating4;
    }

    public boolean getLighting()
    {
        return selCfg3.bUseLighting;
    }

    public void setLighting(boolean bUseLighting)
    {
        synchronized (gsync1) {
	    if (selCfg3.bUseLighting == bUseLighting)
		return;
	    selCfg3.bUseLighting = bUseLighting;
	    gsync1.notify();
	}

	synchronized (gsync4) {
	    gsync4.notify();
	}
    }

    public boolean getEdges()
    {
        return selCfg3.bEdges;
    }

    public void setEdges(boolean bEdges)
    {
        synchronized (gsync1) {
	    if (selCfg3.bEdges == bEdges)
		return;
	    selCfg3.bEdges = bEdges;
	    gsync1.notify();
	}

	synchronized (gsync4) {
	    gsync4.notify();
	}
    }

    public boolean getFastMode() {
	return bFastMode;
    }

    /**
     * Fast mode skips the sleep between frames and prints the frame rate.
     */
    public void setFastMode(boolean bFastMode) {
	this.bFastMode = bFastMode;
    }

    /**
     * No range checks here; doAllSlices indexes the tables directly with these values.
     */
    public void setCurrentObject(int objix, int shellix, int align) {
        synchronized (gsync1) {
	    selCfg4.objix = objix;
	    selCfg4.shellix = shellix;
	    selCfg4.align = align;
	    gsync1.notify();
	}
    }

    public void setShell(int shellix) {

        // Bounds come from the selected object's shells once it has loaded.
        HSShell[][] shells = hsobjs[selCfg4.objix].shells;
        // Before the object loads its shells are null, so only a negative index is rejected.
        if (shellix < 0 || shells != null && shellix > shells.length - 1)
	    throw new RuntimeException(
	         "HyperStarPnl.setShell invalid shellix: " + shellix);

        synchronized (gsync1) {
	    if (selCfg4.shellix == shellix)
		return;
	    selCfg4.shellix = shellix;
	    gsync1.notify();
        }

	synchronized (gsync4) {
	    gsync4.notify();
	}
    }

    public double getScaleFactor() {
        return selCfg3.scalefac;
    }

    public void setScaleFactor(double scalefac){
        synchronized (gsync1) {
	    if (selCfg3.scalefac == scalefac)
		return;
	    selCfg3.scalefac = scalefac;
	    gsync1.notify();
	}

	synchronized (gsync4) {
	    gsync4.notify();
	}
    }

    public boolean getBsMode() {
        return selCfg4.bUseBs;
    }

    public void setBsMode(boolean bUseBs) {
        synchronized (gsync1) {
	    if (selCfg4.bUseBs == bUseBs)
		return;
	    selCfg4.bUseBs = bUseBs;
	    gsync1.notify();
	}

	synchronized (gsync4) {
	    gsync4.notify();
	}
    }

    public boolean getSymmMode() {
        return selCfg4.bUseSymm;
    }

    public void setSymmMode(boolean bUseSymm) {
        synchronized (gsync1) {
	    if (selCfg4.bUseSymm == bUseSymm)
		return;
	    selCfg4.bUseSymm = bUseSymm;
	    gsync1.notify();
	}

	synchronized (gsync4) {
	    gsync4.notify();
	}
    }

    public double getWshift() {
	return selCfg4.wshift;
    }

    public void setWshift(double wshift) {
	synchronized (gsync1) {
	    if (selCfg4.wshift == wshift)
		return;
	    selCfg4.wshift = wshift;
	    gsync1.notify();
	}

	synchronized (gsync4) {
	    gsync4.notify();
	}
    }

    /**
     * The accepted range 0 to 3 matches the four entries of HSObject.hpd and the transform tables.
     */
    public void setAlignment4(int align) {
        if (align < 0 || align > 3)
	    throw new RuntimeException(
	        "HyperStarPnl setAlignment4 invalid alignment: " + align);

        synchronized (gsync1) {
	    if (selCfg4.align == align)
		return;
	    selCfg4.align = align;
	    gsync1.notify();
	}

	synchronized (gsync4) {
	    gsync4.notify();
	}
    }

    /**
     * Parallel mode is stored as a negated separation, which places the two views on the opposite
     * sides.
     */
    public void setGraphicsMode(int stereoMode, int colorMode, double separation) {

	if (stereoMode == STEREOMODE_PARALLEL)
	    separation = -separation;

        synchronized (gsync1) {
	    if (selCfg3.stereoMode == stereoMode 
	     && selCfg3.colorMode == colorMode
	     && selCfg3.separation == separation)
		return;

	    // Entering SPACESPEX bumps colorSeq so makeColors picks a new table scored for that mode.
	    if (selCfg3.stereoMode != STEREOMODE_SPACESPEX
	     && stereoMode == STEREOMODE_SPACESPEX)
		selCfg3.colorSeq++;

	    selCfg3.stereoMode = stereoMode;
	    selCfg3.colorMode = colorMode;
	    selCfg3.separation = separation;
	    gsync1.notify();
	}

	synchronized (gsync4) {
	    gsync4.notify();
	}
    }

    public int getStereoMode() {
        return selCfg3.stereoMode;
    }

    public int getColorMode() {
        return selCfg3.colorMode;
    }

    /**
     * Undoes the negation applied by setGraphicsMode, so callers get back the value they set.
     */
    public double getSeparation() {
	synchronized (gsync1) {
	    if (selCfg3.stereoMode == STEREOMODE_PARALLEL)
		return -selCfg3.separation;
	    return selCfg3.separation;
	}
    }

    /**
     * Read on each animating frame; it must be positive before animation starts, since it divides
     * the delay.
     */
    public void setSpeed(int speed) {
	this.speed = speed;
    }

    public void setRoundness(int roundness)
    {
	synchronized (gsync1) {
	    if (selCfg3.roundness == roundness)
		return;
	    selCfg3.roundness = roundness;
	    gsync1.notify();
	}

	synchronized (gsync4) {
	    gsync4.notify();
	}
    }

    public int getSpeed() {
	return (int)speed;
    }

    /**
     * Turns the view half a turn about z through the normal rotation path.
     */
    public void rotate180()
    {
	double[][] rot180 = {{-1, 0, 0}, {0, -1, 0}, {0, 0, 1}};
	add3rotation(rot180);
    }

    public void enableTics(boolean bEnabled)
    {
	if (bShowTics == bEnabled)
	    return;
	bShowTics = bEnabled;
	repaint();
    }

    public boolean getTicState()
    {
	return bShowTics;
    }

    /**
     * Records the current scale as the single-panel scale that goPanel tiles against.
     */
    public void centerPanel() {
	synchronized (gsync1) {
	    Dimension siz = getSize();
	    selCfg3.xtrans = siz.width/2;
	    selCfg3.ytrans = siz.height/2;

	    panelScaleFac = selCfg3.scalefac;
	    gsync1.notify();
	}
    }

    public void firstPanel() {
	goPanel(0);
    }

    public void nextPanel() {
        goPanel(currPanel + 1);
    }

    public void showDimensions()
    {
	bShowDimensions = true;
	Dimension d = getSize();
	System.out.println(d.width + " x " + d.height);
    }

    /**
     * Example: scalefac 3 with panelScaleFac 1 gives a 3x3 grid; panel 5 is row 1, column 2, the
     * row is flipped to 1, and with width 300 xtrans = 600 - 150 = 450. An out-of-range panel
     * wraps to 0.
     */
    private void goPanel(int panel) {

	synchronized (gsync1) {
	    if (panelScaleFac < 0) {
		System.out.println("HyperStarPnl: panelScaleFac was not set");
		return;
	    }

	    int npanels = (int)Math.round(Math.ceil(selCfg3.scalefac/panelScaleFac));
	    if (npanels < 1)
		npanels = 1;
	    int npanelsq = npanels * npanels;

	    if (panel < 0 || panel >= npanelsq)
		panel = 0;
		
	    int row = panel / npanels;
	    int col = panel % npanels;

System.out.println("row " + row + ", col " + col + " of " + npanels);

	    row = npanels - row - 1;

	    Dimension siz = getSize();
	    selCfg3.xtrans = col * siz.width - siz.width*(npanels - 2)/2;
	    selCfg3.ytrans = row * siz.height - siz.height*(npanels - 2)/2;
	    currPanel = panel;
	    gsync1.notify();
	}
    }

    /**
     * Each channel must lie in 0 to 255 and is scaled to 0 to 1; the new colour shows when
     * doRender next runs, since repaint only copies the existing image.
     */
    public void setBGColor(int red, int green, int blue)
    {
	if (red >= 0 && red <= 255 &&
	    green >= 0 && green <= 255 &&
	    blue >= 0 && blue <= 255) {

	    final double[] bg = new double[3];
	    bg[0] = red/255.0;
	    bg[1] = green/255.0;
	    bg[2] = blue/255.0;
	    bgColorOther = bg;
	    bgColorMMA = bg;
	    repaint();
	}
	else {
	    throw new IllegalArgumentException();
	}
    }

    /**
     * The distance is in object-radius units; doRender multiplies it by objectRadius.
     */
    public void enableViewpoint(double viewpoint) {
        synchronized (gsync1) {
	    selCfg3.bUseViewpoint = true;
	    selCfg3.viewpoint = viewpoint;
	    gsync1.notify();
	}
    }

    public void disableViewpoint() {
        synchronized (gsync1) {
	    selCfg3.bUseViewpoint = false;
	    selCfg3.viewpoint = 0;
	    gsync1.notify();
	}
    }

    /**
     * Only colour modes that use colorArray get new colours; the sequence bump makes makeColors
     * rebuild the table.
     */
    public void newColors() {
        synchronized (gsync1) {
            if (selCfg3.stereoMode == STEREOMODE_ANAGLYPH)
		return;

            if (selCfg3.colorMode != COLORMODE_WRANDOM
	     && selCfg3.colorMode != COLORMODE_CHUNK
	     && selCfg3.colorMode != COLORMODE_MONO)
		return;

	    selCfg3.colorSeq++;
	    gsync1.notify();
	}

	synchronized (gsync4) {
	    gsync4.notify();
	}
    }

    public boolean isScalingEnabled() {
        return selCfg4.bScalingEnabled;
    }

    /**
     * When disabled, slicing uses a fixed radius of 10 instead of the shell circumradius.
     */
    public void enableScaling(boolean bEnable) {
	synchronized (gsync1) {
	    if (selCfg4.bScalingEnabled == bEnable)
		return;
	    selCfg4.bScalingEnabled = bEnable;
	    gsync1.notify();
	}
	synchronized (gsync4) {
	    gsync4.notify();
	}
    }

    public boolean isFocusTraversable() {
        return true;
    }

    public Dimension getPreferredSize() {
        return preferredSize;
    }

    /**
     * Keeps a copy, so later changes to the caller's Dimension have no effect.
     */
    public void setPreferredSize(Dimension siz) {
        preferredSize = new Dimension(siz);
    }

    /**
     * The URL is joined directly with filenames, so it needs a trailing separator.
     */
    public void setDataURL(String url)
    {
	dataURL = url;
    }
}
