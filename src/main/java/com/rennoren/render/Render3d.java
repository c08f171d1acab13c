/*
 * Draws 3D polygons into a pixel image in software. Each vertex is rotated, optionally given
 * perspective, scaled and translated into fixed-point screen coordinates, and each polygon is
 * filled row by row into an int ARGB pixel array, with an int depth buffer, through the
 * Render3dRow row renderers. init must run first: it allocates the buffers, hands them to every
 * row renderer and builds the MemoryImageSource image. Each frame then runs beginDrawing, any
 * number of drawPoly calls, and endDrawing, which pushes the pixels to the image. The setters only
 * change fields, and drawPoly reads those fields on each call, so a change affects only later
 * polygons.
 */
package com.rennoren.render;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ColorModel;
import java.awt.image.MemoryImageSource;

final public class Render3d {

  /**
   * When true, init allocates a second pixel array, and endDrawing hands the finished array to the
   * image source and then swaps the two so the next frame draws into the other array.
   */
  private static boolean bDoubleBuffered = false;
  /**
   * Per instance, so the description is printed by the first init call only.
   */
  private boolean descriptionShown = false;

  private MemoryImageSource memSource;
  private int[] pixels;
  private int[] pixels2;

  private int [] zbuf;

  /**
   * Size of the prefix that beginDrawing fills element by element before it fills the rest by
   * doubling copies; init computes it.
   */
  private int clearIncr;

  private Image myImage;
  private ColorModel myColorModel;

  /**
   * -1 marks the renderer as not yet sized; init compares these against the requested size to skip
   * reallocation.
   */
  private int dx = -1;
  private int dy = -1;

  /**
   * The constructor and setZlimits map znear to depth 1000000000 and zfar to -1000000000 in the
   * int depth buffer.
   */
  private double zfar = -1000;
  private double znear = 1000;
  private double noLightingColorFac = .9;

  /**
   * A named directional light; setLightSource stores dir normalized to unit length and color with
   * components in 0..1.
   */
  private class LightInfo {
    String name;
    double [] dir = new double[3];
    double [] color = new double[3];
  };

  /**
   * Never null: setLightSource replaces it with a new array one longer or one shorter when a light
   * is added or removed.
   */
  private LightInfo [] lights = new LightInfo[0];

  private double ambient [] = {.5, .5, .5};
  /**
   * Multiplies the summed light in applyLighting; setLightFactor keeps it within 0..1.
   */
  private double lightFactor = 1;

  private boolean bDrawEdges = true;
  private boolean bUseLighting = true;
  private boolean bShowBackFaces = false;
  private boolean bUseViewpoint = false;
  private double viewpoint;
  /**
   * Scratch vector reused by cvtToLongVert for each vertex.
   */
  private double [] vtrans = new double[3];

  /**
   * Opaque black in 0xAARRGGBB form; edgeColor starts equal to it.
   */
  private int bgColor = 0xff000000;
  private int edgeColor = bgColor;
  private double [] frontFaceColor = {1,1,1};
  private double [] backFaceColor  = {1,1,1};

  private int vertexOrder = VERTEXORDER_UNK;

  // masked
  private boolean bMasked = false;
  /**
   * Colour mask, low 24 bits only; drawPoly ANDs it into the face and edge colours and uses the
   * masked row renderers.
   */
  private int mask;

  /**
   * Row-major 3x3 matrix applied to each vertex and normal as a column vector; the constructor
   * sets it to identity.
   */
  private double rot3[][] = new double[3][3];

  private double scaleFac = 1;
  private double trans[] = new double[3];

  public Render3d() {
    // initialize rotation matrix
    for (int i=0; i<3; ++i) {
      rot3[i][i] = 1;
    }

    // With the default limits, zconvm is 2e9/2000 = 1e6 and zconva is 0, so a rotated and scaled z
    // of 1000 becomes depth 1e9 and z of -1000 becomes -1e9.
    zconvm = 2000000000/(znear - zfar);
    zconva = 1000000000*(znear + zfar)/(znear - zfar);
  }

  public String getDescription() {
      return
"Pure Java Renderer: Rennoren 3d\n"+
"Copyright (c) 2001-2005 by Jane Doe, all rights reserved\n"+
"http://renderer.example"
;
  };

  /**
   * One row renderer per combination of edges or no edges, front or back face, and masked or
   * unmasked; drawPoly picks two of them per polygon.
   */
  private Render3dRow rrNoEdgesFront = Render3dRow.makeRowRenderer(Render3dRow.TYPE_NOEDGES_FRONT);
  private Render3dRow rrEdgesFront = Render3dRow.makeRowRenderer(Render3dRow.TYPE_EDGES_FRONT);
  private Render3dRow rrNoEdgesBack = Render3dRow.makeRowRenderer(Render3dRow.TYPE_NOEDGES_BACK);
  private Render3dRow rrEdgesBack = Render3dRow.makeRowRenderer(Render3dRow.TYPE_EDGES_BACK);
  private Render3dRow rrNoEdgesFrontMask = Render3dRow.makeRowRenderer(Render3dRow.TYPE_NOEDGES_FRONT_MASK);
  private Render3dRow rrEdgesFrontMask = Render3dRow.makeRowRenderer(Render3dRow.TYPE_EDGES_FRONT_MASK);
  private Render3dRow rrNoEdgesBackMask = Render3dRow.makeRowRenderer(Render3dRow.TYPE_NOEDGES_BACK_MASK);
  private Render3dRow rrEdgesBackMask = Render3dRow.makeRowRenderer(Render3dRow.TYPE_EDGES_BACK_MASK);
  /**
   * Lets init and endDrawing pass the current buffers to every renderer in one loop.
   */
  private Render3dRow rrlist [] = {rrNoEdgesFront, rrEdgesFront, rrNoEdgesBack, rrEdgesBack, rrNoEdgesFrontMask, rrEdgesFrontMask, rrNoEdgesBackMask, rrEdgesBackMask};

  /**
   * Returns the existing image when the size is unchanged. Otherwise it drops the old buffers
   * before allocating new ones of width*height and rebuilds the image source around the new pixel
   * array.
   */
  public Image init(int width, int height) {
    if (!descriptionShown) {
      descriptionShown = true;
      System.out.println("\n"+getDescription());
    }

    if (dx == width && dy == height) return myImage;

    myImage = null;
    pixels = null;
    pixels2 = null;
    zbuf = null;
    memSource = null;
    System.gc();

  	dx = width;
  	dy = height;

    int siz = dx * dy;
    pixels = new int[siz];
    if (bDoubleBuffered) pixels2 = new int[siz];
    zbuf = new int[siz];

    for (int i=0; i<rrlist.length; ++i) {
      rrlist[i].setPixels(pixels, zbuf, dx);
    }

    // Halves the size, rounding up, until it is at most 256. For 1000 pixels: 1000 to 1001 to 500,
    // then 501 to 250, so clearIncr is 250. Sizes up to 256 keep their own value.
    for (clearIncr = siz; clearIncr>256; clearIncr>>=1) {
          ++clearIncr;
    }

    if (bDoubleBuffered) {
      if (myColorModel == null) myColorModel = ColorModel.getRGBdefault();
      memSource = new MemoryImageSource(dx, dy, myColorModel, pixels, 0, dx);
    }
    else {
      memSource = new MemoryImageSource(dx, dy, pixels, 0, dx);
    }
    // Both flags are set before createImage, so each newPixels call resends the whole array as a
    // new animation frame.
    memSource.setFullBufferUpdates(true);
    memSource.setAnimated(true);

    myImage = Toolkit.getDefaultToolkit().createImage(memSource);

    return myImage;
  }

  /**
   * Returns (-1, -1) until init has run.
   */
  public Dimension getSize() { return new Dimension(dx, dy); }

  /**
   * Adds, updates or removes a light by name. Both dir and color null removes a matching light and
   * does nothing if there is none. Otherwise the values are copied into the matching entry or into
   * a new entry appended to the array. A zero-length dir gives NaN components after normalization.
   */
  public void setLightSource(String name, double [] dir, double [] color) {
    if ((dir==null) && (color!=null) || (dir!=null) &&(color==null))
      throw new RuntimeException("dir and color must be both null or both non-null");

    if (color != null) validateColor(color);
    
    int len=lights.length;
    int i = 0;
    for (; i<len; ++i) if (name.equals(lights[i].name)) break;

    if (i<len) {
      if (dir == null) {
        LightInfo newlights[]=new LightInfo[len-1];
        int ix=0;
        for (int k=0; k<len; ++k) if (k!=i) {
          newlights[ix]=lights[k];
          ++ix;
        }
        lights = newlights;
        return;
      }

      LightInfo li = lights[i];
      for (int k=0; k<3; ++k) {
        li.color[k] = color[k];
        li.dir[k] = dir[k];
      }
      normalize3Vec(li.dir);

      return;
    }
    if (dir == null) return;

    LightInfo li = new LightInfo();
    li.name = name;
    for (int k=0; k<3; ++k) {
      li.color[k] = color[k];
      li.dir[k] = dir[k];
    }
    normalize3Vec(li.dir);

    LightInfo newlights[]=new LightInfo[len+1];
    for (int k=0; k<len; ++k) {
      newlights[k]=lights[k];
    }
    newlights[len]=li;
    lights=newlights;
  }

  public void setAmbient(double [] color) {
    validateColor(color);
  	for (int i=0;i<3;++i) ambient[i] = color[i];
  }

  /**
   * A mask of 0 turns masking off. Because the top byte is dropped, masking also clears the alpha
   * byte of the colours drawPoly hands to the row renderers.
   */
  public void setMask(int mask) {
    bMasked = (mask !=0);
    this.mask = mask & 0xffffff;
  }

  private void validateColor(float [] color) {
    if (color.length != 3) throw new RuntimeException("incorrect vector length");
    for (int i=0; i<3; ++i)
      if (color[i] < 0 || color[i] > 1.0) throw new RuntimeException("invalid color componenent "+color[i]);
  }

  /**
   * A NaN component passes these checks, since both comparisons are false for NaN.
   */
  private void validateColor(double [] color) {
    if (color.length != 3) throw new RuntimeException("incorrect vector length");
    for (int i=0; i<3; ++i)
      if (color[i] < 0 || color[i] > 1.0) throw new RuntimeException("invalid color componenent "+color[i]);
  }

  private int colorCvt(float [] color)
  {
    int clr = 0;
    for (int i=0;i<3;++i) {
      clr <<= 8;
      clr |= (int) Math.round(color[i]*255.);
    }
    clr |= 0xff000000;

    return clr;
  }

  /**
   * Packs components of 0..1 into opaque 0xAARRGGBB. For {1, .5, 0} the bytes are 255,
   * round(127.5) = 128 and 0, giving 0xFFFF8000.
   */
  private int colorCvt(double [] color)
  {
    int clr = 0;
    for (int i=0;i<3;++i) {
      clr <<= 8;
      clr |= (int) Math.round(color[i]*255);
    }
    clr |= 0xff000000;

    return clr;
  }


  public void setBothFaceColors(float [] color) {
    validateColor(color);
	for (int i=0;i<3;++i) {
      frontFaceColor[i] = color[i];
      backFaceColor[i] = color[i];
    }
  }

  /**
   * The values are copied, so later changes to the caller's array have no effect.
   */
  public void setBothFaceColors(double [] color) {
    validateColor(color);
	for (int i=0;i<3;++i) {
      frontFaceColor[i] = color[i];
      backFaceColor[i] = color[i];
    }
  }

  public void setFrontFaceColor(float [] color) {
    validateColor(color);
	for (int i=0;i<3;++i) frontFaceColor[i] = color[i];
  }

  public void setFrontFaceColor(double [] color) {
    validateColor(color);
	for (int i=0;i<3;++i) frontFaceColor[i] = color[i];
  }

  public void setBackFaceColor(float [] color) {
    validateColor(color);
	for (int i=0;i<3;++i) backFaceColor[i] = color[i];
  }

  public void setBackFaceColor(double [] color) {
    validateColor(color);
	for (int i=0;i<3;++i) backFaceColor[i] = color[i];
  }

  public void setBackgroundColor(float [] color) {
    validateColor(color);
	bgColor = colorCvt(color);
  }

  /**
   * Takes effect at the next beginDrawing, which fills the pixels with it.
   */
  public void setBackgroundColor(double [] color) {
    validateColor(color);
	bgColor = colorCvt(color);
  }

  public void setEdgeColor(float [] color) {
    validateColor(color);
  	edgeColor = colorCvt(color);
  }

  public void setEdgeColor(double [] color) {
    validateColor(color);
  	edgeColor = colorCvt(color);
  }

  public void setEdges(boolean bDrawEdges) {
  	this.bDrawEdges = bDrawEdges;
  }

  public void setScale(double factor) {
    scaleFac = factor;
  }

  /**
   * Copies the rows; rot must be at least 3x3.
   */
  public void setRotation(double [][] rot) {
  	for (int j=0; j<3; ++j) {
  	  double [] r3 = rot3[j];
  	  double [] r = rot[j];
  	  for (int k=0; k<3; ++k) {
  	    r3[k] = r[k];
      }
  	}
  }

  public void setTranslation(double [] trans) {
    for (int k=0; k<3; ++k) this.trans[k] = trans[k];
  }

  /**
   * The x and y translation is in pixels, because cvtToLongVert adds it before converting to
   * 1/256-pixel units.
   */
  public void setTranslation(double xtrans, double ytrans, double ztrans) {
    trans[0] = xtrans;
    trans[1] = ytrans;
    trans[2] = ztrans;
  }
  
  /**
   * znear equal to zfar divides by zero and makes both constants infinite or NaN.
   */
  public void setZlimits(double znear, double zfar) {
    this.znear = znear;
    this.zfar = zfar;

    zconvm = 2000000000/(znear - zfar);
    zconva = 1000000000*(znear + zfar)/(znear - zfar);
  }

  public void enableLighting(boolean bEnable) {
    bUseLighting = bEnable;
  }

  public void setLightFactor(double lightFactor) {
    if (lightFactor < 0 || lightFactor > 1) throw new IllegalArgumentException("setLightFactor");

    this.lightFactor = lightFactor;
  }

  public void enableBackFaces(boolean bEnable) {
    bShowBackFaces = bEnable;
  }

  /**
   * With VERTEXORDER_UNK, drawPoly works out the winding of each polygon from its signed area.
   */
  public void setVertexOrder(int vertexOrder) {
    switch (vertexOrder) {
      case VERTEXORDER_UNK:
      case VERTEXORDER_CCW:
      case VERTEXORDER_CW:
        this.vertexOrder = vertexOrder;
        break;
      default:  throw new IllegalArgumentException("setVertexOrder");
    }
  }

  /**
   * Fills the first clearIncr entries, then copies the filled prefix onto the next block of the
   * same length, doubling each time. With 1000 pixels and clearIncr 250: [0,250) is copied to
   * [250,500), then [0,500) to [500,1000). The depth -1000000000 equals the zfar level.
   */
  public void beginDrawing() {
    if (pixels == null) throw new RuntimeException("Render3d: not initialized");

    int i=0;
    for (; i<clearIncr; ++i) {
      pixels[i] = bgColor;
      zbuf[i] = -1000000000;
    }
    for (; i<pixels.length;) {
      int i2=i+i;
      if (i2>pixels.length) i2=pixels.length;
      System.arraycopy(pixels, 0, pixels, i, i2-i);
      System.arraycopy(zbuf, 0, zbuf, i, i2-i);
      i=i2;
    }
  }

  /**
   * Same doubling fill as beginDrawing but for depth only, so the pixels stay and later polygons
   * are drawn over everything already there.
   */
  public void resetZbuffer() {
    if (pixels == null) throw new RuntimeException("Render3d: not initialized");

    int i=0;
    for (; i<clearIncr; ++i) {
      zbuf[i] = -1000000000;
    }
    for (; i<pixels.length;) {
      int i2=i+i;
      if (i2>pixels.length) i2=pixels.length;
      System.arraycopy(zbuf, 0, zbuf, i, i2-i);
      i=i2;
    }
  }


  /**
   * In the double-buffered case only the pixel array is swapped; the row renderers keep the same
   * zbuf.
   */
  public void endDrawing() {
    if (bDoubleBuffered) {
      memSource.newPixels(pixels, myColorModel, 0, dx);
      int [] tmp = pixels;
      pixels = pixels2;
      pixels2 = tmp;

      for (int i=0; i<rrlist.length; ++i) {
        rrlist[i].setPixels(pixels);
      }
    }
    else memSource.newPixels();
  }

  private double light[] = new double[3];
  /**
   * Sets each channel to ambient plus, for each light, max(0, dot(dir, rotNormal)) times the light
   * colour, with the dot negated for back faces, then scales it by lightFactor and the face colour
   * and clamps to 0..1. It reads rotNormal, so drawPoly must compute that first. Example: ambient
   * .5, one white light with dot .5, face .8 and factor 1 give 0.8.
   */
  private void applyLighting(double [] faceColor, boolean bBackFace)
  {
    for (int k=0; k<3; ++k) light[k] = ambient[k];

    int len=lights.length;
    for (int i=0; i<len; ++i) {
      LightInfo li = lights[i];
      double dot1 = vecDot(li.dir, rotNormal);
  	  if (bBackFace) dot1 = -dot1;

      if (dot1 > 0) {
  	    for (int k=0; k<3; ++k) {
  	      light[k] += dot1*li.color[k];
        }
      }
    }

    for (int i=0; i<3; ++i) {
      double val = lightFactor*light[i]*faceColor[i];
      if (val<0) val=0;
      else if (val>1) val=1;

      faceColor[i] = val;
    }
  }

  /**
   * Rotates the vertex, applies perspective to x and y when enabled, scales all three, and then
   * writes x and y as 1/256-pixel fixed point and z as an int-range depth. Example: x 10.5 after
   * scaling with no translation gives 2688.
   */
  private void cvtToLongVert(double [] vert, long [] lVert) {
    final double vtrans [] = this.vtrans;
  	for (int j=0; j<3; ++j) {
  	  double [] rotrow = rot3[j];
  	  vtrans[j] = rotrow[0]*vert[0] + rotrow[1]*vert[1] + rotrow[2]*vert[2];
  	}

    double fac;
  	if (bUseViewpoint) {
      // With viewpoint 1000, a point at z 500 gets factor 1000/500 = 2, while z 0 stays the same
      // size; z equal to viewpoint divides by zero.
      fac = viewpoint/(viewpoint-vtrans[2]);
      vtrans[0] *= fac;
      vtrans[1] *= fac;
  	}

    fac = scaleFac;
    vtrans[0] *= fac;
    vtrans[1] *= fac;
    vtrans[2] *= fac;

    // x and y in 1/256 pixel units
    lVert[0] = Math.round((vtrans[0] + trans[0])*256.);
    lVert[1] = Math.round((vtrans[1] + trans[1])*256.);

  	// The depth is z*zconvm - zconva, which gives 1e9 at znear and -1e9 at zfar.
  	double z = (vtrans[2] + trans[2])*zconvm;
  	z -= zconva;

    lVert[2] = Math.round(z);
  }
  
  public void drawLine() {}

  private double rotNormal[] = new double[3];
  /**
   * Reused fixed-point vertex buffer; drawPoly replaces it with vcount+8 rows when a polygon has
   * more vertices than it holds.
   */
  private long verts2d[][] = new long[16][3];

  private double dpcolor [] = new double[3];

  private double zconvm;
  private double zconva;

  public void drawPoly(double [][] verts, double [] normal) {
    drawPoly(verts, normal, verts.length);
  }

  /**
   * Rasterizes a polygon whose left and right outlines each rise steadily in screen y; otherwise
   * it throws "bad polygon". The normal decides front or back face and the lighting. Rows are
   * filled from the bottom up, and each row is drawn one step late so its edge extents can take
   * account of the row above.
   */
  public void drawPoly(double [][] verts, double [] normal, int vcount) {
  	for (int j=0; j<3; ++j) {
  	  double [] rotrow = rot3[j];
  	  rotNormal[j] = rotrow[0]*normal[0] + rotrow[1]*normal[1] + rotrow[2]*normal[2];
  	}

  	boolean bBackFace;
  	// With perspective, the test compares dot(verts[0], normal), using the unrotated vertex and
  	// normal, with viewpoint times the rotated normal's z, and flips the result when viewpoint is
  	// negative. Without perspective, a rotated normal pointing toward negative z marks a back
  	// face.
  	if (bUseViewpoint) {
      double d1 = vecDot(verts[0], normal);
  	  double d2 = viewpoint*rotNormal[2];
      bBackFace = (d2 < d1);
      if (viewpoint < 0) bBackFace = !bBackFace;
  	}
    else {
      bBackFace = (rotNormal[2] < 0);
    }
    if (bBackFace && !bShowBackFaces) return;

    // Works on a copy so lighting never changes the stored face colours.
    System.arraycopy(bBackFace ? backFaceColor : frontFaceColor, 0, dpcolor, 0, 3);

    if (bUseLighting) applyLighting(dpcolor, bBackFace);
    else for (int i=0; i<3; ++i) dpcolor[i] *= noLightingColorFac;

    int faceColor = colorCvt(dpcolor);
    int edgeColor = this.edgeColor;

    if (vcount > verts2d.length) {
      verts2d = new long[vcount+8][3];
    }

    int i;
    for (i=0; i<vcount; ++i) {
  	  cvtToLongVert(verts[i], verts2d[i]);
    }

    // The strict comparisons keep the first vertex found when several share the lowest or highest
    // y.
    int iMiny = 0;
    int iMaxy = 0;

    long miny = verts2d[0][1];
    long maxy = miny;
    long minx = verts2d[0][0];

    for (i=1; i<vcount; ++i) {
      long v = verts2d[i][1];
      if (v<miny) {
        iMiny = i;
        miny = v;
      }
      if (v>maxy) {
        iMaxy = i;
        maxy = v;
      }

      v = verts2d[i][0];
      if (v<minx) {
        minx = v;
      }
    }

    // shift negative coordinates into positive range by whole pixels
    long xshift = 0;
    // Moves x into the non-negative range by whole pixels, so that the later >> 8 rounding works
    // on positive values. The shift in pixels is then subtracted from the column. Example: minx
    // -300 gives (255+300)>>8 = 2 pixels, a shift of 512, and minx becomes 212.
    long xshiftPix = 0;
    if (minx < 0) {
      xshiftPix = (255 - minx) >> 8;
      xshift = xshiftPix << 8;

      minx += xshift;

      for (i=0; i<vcount; ++i) {
        verts2d[i][0] += xshift;
      }
    }

    long yshift = 0;
    long yshiftPix = 0;
    if (miny < 0) {
      yshiftPix = (255 - miny) >> 8;
      yshift = yshiftPix << 8;

      miny += yshift;
      maxy += yshift;

      for (i=0; i<vcount; ++i) {
        verts2d[i][1] += yshift;
      }
    }

    // botRow is the first row whose sample y (row*256) is at least miny, and topRow is the last
    // row whose sample y is below maxy. Example: miny 300 and maxy 768 give (555>>8) = 2 and
    // (1023>>8)-1 = 2, one row.
    int botRow = (int) ((miny+255 >> 8) - yshiftPix);
    if (botRow >= dy) return;

    int topRow = (int) ((maxy+255 >> 8) - yshiftPix - 1);
    if (topRow < 0) return;
    if (botRow > topRow) return;

    // With edges on, the range may extend one row past either end (-1 or dy). That row is used
    // only as a neighbour for edge extents: row -1 is never drawn, and row dy is dropped by the
    // final check.
    if (botRow < 0) botRow = bDrawEdges ? -1 : 0;
    if (topRow >= dy) topRow = bDrawEdges ? dy : dy-1;

    int ixL1, ixR1, ixL2, ixR2;

    // Walks forward and backward from the highest vertex over neighbours at the same y to find
    // both ends of a flat top; the next two loops do the same for a flat bottom.
    int ix = iMaxy;
    int iMaxyL = ix;
    for (i=0; i<vcount; ++i) {
      if (++ix >= vcount) ix -= vcount;
      if (verts2d[ix][1] < maxy) break;
      else iMaxyL = ix;
    }

    ix = iMaxy;
    int iMaxyR = ix;
    for (i=0; i<vcount; ++i) {
      if (--ix < 0) ix += vcount;
      if (verts2d[ix][1] < maxy) break;
      else iMaxyR = ix;
    }

    ix = iMiny;
    int iMinyL = ix;
    for (i=0; i<vcount; ++i) {
      if (--ix < 0) ix += vcount;
      if (verts2d[ix][1] > miny) break;
      else iMinyL = ix;
    }
    ix = iMiny;
    int iMinyR = ix;
    for (i=0; i<vcount; ++i) {
      if (++ix >= vcount) ix -= vcount;
      if (verts2d[ix][1] > miny) break;
      else iMinyR = ix;
    }

    boolean bCW;

    // A known order decides the winding directly, since a back face shows the opposite winding on
    // screen.
    if (vertexOrder == VERTEXORDER_CCW) {
      bCW = bBackFace;
    }
    else if (vertexOrder == VERTEXORDER_CW) {
      bCW = !bBackFace;
    }
    else {
      long area = 0;

      long xLast, yLast, xCur, yCur;
      xLast = verts2d[vcount-1][0];
      yLast = verts2d[vcount-1][1];

      for (i=0; i<vcount; ++i) {
        xCur = verts2d[i][0];
        yCur = verts2d[i][1];

        // Sums (y1+y2)*(x2-x1) over the edges, which is twice the signed area; its sign gives the
        // winding, and zero area means there is nothing to draw.
        area += (yCur + yLast)*(xCur - xLast);

        xLast = xCur;
        yLast = yCur;
      }

      if (area == 0) return;  // degenerate (zero-area) polygon

      bCW = area > 0;
    }

    // Swaps the flat-run ends so that the left chain and the right chain start from the correct
    // bottom and top vertices for this winding.
    if (bCW) {
      int iWrk = iMaxyL;
      iMaxyL = iMaxyR;
      iMaxyR = iWrk;

      iWrk = iMinyL;
      iMinyL = iMinyR;
      iMinyR = iWrk;
    }

    // The left chain starts at its bottom vertex and steps +1 through the vertices when clockwise
    // and -1 otherwise; the right chain steps the other way.
    ixL1 = iMinyL;
    if (bCW) {
      ixL2 = ixL1+1;
      if (ixL2 >= vcount) ixL2 -= vcount;
    }
    else {
      ixL2 = ixL1-1;
      if (ixL2 < 0) ixL2 += vcount;
    }
      
    long xL1 = verts2d[ixL1][0];
    long yL1 = verts2d[ixL1][1];
    long zL1 = verts2d[ixL1][2];

  	long xL2 = verts2d[ixL2][0];
  	long yL2 = verts2d[ixL2][1];
  	long zL2 = verts2d[ixL2][2];

    ixR1 = iMinyR;
    if (bCW) {
      ixR2 = ixR1-1;
      if (ixR2 < 0) ixR2 += vcount;
    }
    else {
      ixR2 = ixR1+1;
      if (ixR2 >= vcount) ixR2 -= vcount;
    }
      
    long xR1 = verts2d[ixR1][0];
    long yR1 = verts2d[ixR1][1];
    long zR1 = verts2d[ixR1][2];
    
    long xR2 = verts2d[ixR2][0];
    long yR2 = verts2d[ixR2][1];
    long zR2 = verts2d[ixR2][2];

    // Edge stepping gives x = x1 + (2*(x2-x1)*dy + (y2-y1)) / (2*(y2-y1)), which is
    // (x2-x1)*dy/(y2-y1) rounded to the nearest. Example: x from 0 to 256 over y from 0 to 768, at
    // dy 256, gives 131840/1536 = 85.
    long xNumerL=0, yDenomL=0, zNumerL=0, yRoundL1=0;
    long xNumerR=0, yDenomR=0, zNumerR=0, yRoundR1=0;

    long lastzL = 0;
    long lastzR = 0;

    long y;
    
    int curRow = 0;
    int curEcolL=0;
    int curEcolR=0;

    int lastColL=0;
    int lastColR=0;
    int lastEcolL=0;
    int lastEcolR=0;

    boolean bNewEdgeL = true;
    boolean bNewEdgeR = true;

    // rrMid draws every row except the last; rrLast draws the top row without edge handling.
    Render3dRow rrLast, rrMid;

    boolean bFirstRow = true;

    // Masked renderers get the mask as well as the masked colours.
    if (bMasked) {
      faceColor &= mask;
      edgeColor &= mask;

      if (bBackFace) {
        rrLast = rrNoEdgesBackMask;
        if (bDrawEdges) rrMid = rrEdgesBackMask;
        else rrMid = rrNoEdgesBackMask;
      }
      else {
        rrLast = rrNoEdgesFrontMask;
        if (bDrawEdges) rrMid = rrEdgesFrontMask;
        else rrMid = rrNoEdgesFrontMask;
      }

      rrMid.setMask(mask);
      rrLast.setMask(mask);
    }
    else {
      if (bBackFace) {
        rrLast = rrNoEdgesBack;
        if (bDrawEdges) rrMid = rrEdgesBack;
        else rrMid = rrNoEdgesBack;
      }
      else {
        rrLast = rrNoEdgesFront;
        if (bDrawEdges) rrMid = rrEdgesFront;
        else rrMid = rrNoEdgesFront;
      }
    }

    rrMid.setColors(faceColor, edgeColor);

    // Sample y of botRow in the shifted fixed-point space.
    y = (botRow * 256L) + yshift;

    // start the y loop

    for (curRow = botRow; curRow<=topRow;
         y += 256) {

      // get new limits

      while (yL2 < y) {
        // Moves to the next vertex of the left chain until the edge reaches y. When it moves, the
        // new edge spans y with yL1 < y, so its denominator is positive; a chain going downward
        // throws instead.
        bNewEdgeL = true;

        xL1 = xL2;
        yL1 = yL2;
        zL1 = zL2;
        ixL1 = ixL2;

        if (bCW) {
          if (++ixL2 >= vcount) ixL2-=vcount;
        }
        else {
          if (--ixL2 < 0) ixL2+=vcount;
        }

        xL2 = verts2d[ixL2][0];
        yL2 = verts2d[ixL2][1];
        zL2 = verts2d[ixL2][2];

        if (yL2 < yL1) throw new RuntimeException("bad polygon(1)");
      }

      // Same stepping for the right chain, in the opposite vertex direction.
      while (yR2 < y) {
        bNewEdgeR = true;

        xR1 = xR2;
        yR1 = yR2;
        zR1 = zR2;
        ixR1 = ixR2;

        if (bCW) {
          if (--ixR2 < 0) ixR2+=vcount;
        }
        else {
          if (++ixR2 >= vcount) ixR2-=vcount;
        }

        xR2 = verts2d[ixR2][0];
        yR2 = verts2d[ixR2][1];
        zR2 = verts2d[ixR2][2];

        if (yR2 < yR1) throw new RuntimeException("bad polygon(2)");
      }

      // calculate constants for new limits

      if (bNewEdgeL) {
        // The edge constants are computed once per edge, not once per row.
        bNewEdgeL = false;

        xNumerL = (xL2 - xL1)*2;
        zNumerL = (zL2 - zL1)*2;

        yRoundL1 = (yL2 - yL1);
        yDenomL = yRoundL1*2;
      }

      if (bNewEdgeR) {
        bNewEdgeR = false;

        xNumerR = (xR2 - xR1)*2;
        zNumerR = (zR2 - zR1)*2;

        yRoundR1 = (yR2 - yR1);
        yDenomR = yRoundR1*2;
      }

      // get the line limits

      y -= yL1;
      // y is made relative to the edge start and then restored, so the same y serves the right
      // edge.
      long xL = xL1 + (xNumerL*y + yRoundL1)/yDenomL;   // rounded to nearest
      long zL = zL1 + (zNumerL*y + yRoundL1)/yDenomL;

      y += yL1;
      y -= yR1;
      long xR = xR1 + (xNumerR*y + yRoundR1)/yDenomR;
      long zR = zR1 + (zNumerR*y + yRoundR1)/yDenomR;
      y += yR1;

      // Covers the columns whose sample x (col*256) lies in [xL, xR), in unshifted pixels, using
      // the same ceiling rule as the rows.
      int curColL = (int) ((xL + 255 >> 8) - xshiftPix);
      int curColR = (int) ((xR + 255 >> 8) - xshiftPix - 1);

      // The first row is only recorded. Its edge extents start at the opposite span ends, curColR
      // and curColL, so they cover the whole first row.
      if (bFirstRow) {
        bFirstRow = false;

        lastColL = curColL;
        lastColR = curColR;
        lastEcolL = curColR;
        lastEcolR = curColL;
        lastzL = zL;
        lastzR = zR;
      }
      else {
        if (bDrawEdges) {
          // edge extents reach toward the neighbouring row's span
          curEcolL = curColL;
          // Stretches this row's edge extent to reach one column past the previous row's span end,
          // or stretches the previous row's extent toward this row, so that steep edges leave no
          // gaps.
          curEcolR = curColR;

          if (curEcolL < lastColL-1) curEcolL = lastColL-1;
          else if (curColL-1 > lastEcolL) lastEcolL = curColL-1;

          if (curEcolR > lastColR+1) curEcolR = lastColR+1;
          else if (curColR+1 < lastEcolR) lastEcolR = curColR+1;
        }

        // The previous row is curRow-1 and is drawn only when it is at least 0.
        if (curRow > 0) {
          // The clipping path is used when the span leaves the columns 0..dx-1 or a depth falls
          // outside ±1e9. Otherwise the depths fit in an int and the cheaper path is used.
          boolean bClip = !((lastColL >= 0) &&
                            (lastColR < dx) &&
                            (lastzL >= -1000000000) &&
                            (lastzL <= 1000000000) &&
                            (lastzR >= -1000000000) &&
                            (lastzR <= 1000000000));

          // Image rows are stored top-down, so row r sits at memory row dy-1-r. With dy 100 and dx
          // 200, row 0 starts at index 19800.
          ix = (dy - curRow)*dx + lastColL;

          if (bClip) rrMid.drawRowClip(ix, lastColL, lastColR, lastEcolL, lastEcolR, lastzL, lastzR);
          else rrMid.drawRowNoClip(ix, lastColL, lastColR, lastEcolL, lastEcolR, (int) lastzL, (int) lastzR);
        }

        lastColL = curColL;
        lastColR = curColR;
        lastEcolL = curEcolL;
        lastEcolR = curEcolR;
        lastzL = zL;
        lastzR = zR;
      }

      ++curRow;
    }

    // No row was recorded, or the last recorded row is the extra row dy beyond the image.
    if (bFirstRow || curRow > dy) return;

    boolean bClip = !((lastColL >= 0) &&
                      (lastColR < dx) &&
                      (lastzL >= -1000000000) &&
                      (lastzL <= 1000000000) &&
                      (lastzR >= -1000000000) &&
                      (lastzR <= 1000000000));

    ix = (dy - curRow)*dx + lastColL;

    // With edges on, the top row is drawn entirely in the edge colour, which closes the outline.
    if (bDrawEdges) rrLast.setColors(edgeColor, edgeColor);
    else rrLast.setColors(faceColor, edgeColor);

    if (bClip) rrLast.drawRowClip(ix, lastColL, lastColR, 0, 0, lastzL, lastzR);
    else rrLast.drawRowNoClip(ix, lastColL, lastColR, 0, 0, (int) lastzL, (int) lastzR);
  }

  /**
   * The viewpoint is the z value that cvtToLongVert divides by (viewpoint - z); it also flips the
   * back-face test when it is negative.
   */
  public void enableViewpoint(double viewpoint) {
    bUseViewpoint = true;
    this.viewpoint = viewpoint;
  }

  public void disableViewpoint() {
    bUseViewpoint = false;
  }


  /**
   * A zero vector makes fac infinite and its components NaN.
   */
  private static void normalize3Vec(double [] vec)
  {
    double fac = 1/Math.sqrt(vecDot(vec, vec));
    for (int i=0; i<3; ++i) vec[i] *= fac;
  }

  /**
   * Uses the length of v1, so v2 must be at least as long.
   */
  private static double vecDot(double [] v1, double[] v2) {
    int len=v1.length;
    double d=0;
    for (int i=0;i<len;++i) d+=(v1[i]*v2[i]);
    return d;
  }

  public static final int VERTEXORDER_UNK = 1;  // vertices could be CW or CCW
  public static final int VERTEXORDER_CCW = 2;  // vertices are counterclockwise as seen from the front face
  public static final int VERTEXORDER_CW  = 3;  // vertices are clockwise as seen from the front face

}
