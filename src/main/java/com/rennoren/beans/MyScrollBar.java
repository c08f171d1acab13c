/*
 * A custom AWT scroll bar that either tracks a long value range with a proportional thumb or, in
 * virtual mode, a three-position state with home and end boxes. A mouse press is hit-tested into a
 * button, page region, box or thumb, which yields a tracked value. With auto-adjust the bar
 * applies that value to its own state, and it reports the value to its AdjustmentListeners.
 * Holding a button or page region starts a repeat thread, and dragging the thumb turns its pixel
 * offset back into a value. A generation counter, bumped on each cancel and each timer start, lets
 * stale threads and events drop out. Painting draws only the regions whose dirty flags are set
 * into an offscreen image, and it computes the size-based measurements that hit testing relies on.
 */
package com.rennoren.beans;

import java.applet.Applet;
import java.awt.Adjustable;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Vector;

/**
 * Tracking, value and drawing state is guarded by this object's monitor; the press path and the
 * repeat thread leave that block before firing events, repainting or starting the thread.
 */
public class MyScrollBar extends Canvas
        implements Adjustable, 
                   FocusListener {

    /**
     * Bit flags for the int constructor, combined with |; horizontal is just the absence of the
     * vertical bit, so MYSB_VERTICAL | MYSB_AUTOADJ (5) gives a vertical bar that applies its own
     * clicks.
     */
    public static final int MYSB_HORIZONTAL = 0;
    public static final int MYSB_VERTICAL = 1;
    public static final int MYSB_VIRTUAL = 2;
    /**
     * With this bit, presses and drags write the tracked value back into the bar's own val or
     * vstate rather than only reporting it.
     */
    public static final int MYSB_AUTOADJ = 4;
    
    /**
     * The three positions a virtual bar can show; setVstate treats any other number as a bad
     * state.
     */
    public static final int VSTATE_LOW = 1;
    public static final int VSTATE_MID = 2;
    public static final int VSTATE_HIGH = 3;
    
    /** Coordinates at time of mouse pressed. */
    private int mouseX0, mouseY0;
    
    /** Most recently observed coordinates inside the component. */
    private int mouseX1, mouseY1;
    
    /**
     * Thickness asked for in layout; thk is the thickness actually drawn, which paint takes from
     * the component's cross-axis size.
     */
    private int preferred_thk;
    private int thk;
    
    /**
     * Regions returned by hitTest, in order along the bar; HOME and END only occur in virtual
     * mode.
     */
    private static final int AREA_NONE = 0,
                             AREA_BUTTON1 = 1,
                             AREA_BUTTON2 = 2,
                             AREA_PAGE1 = 3,
                             AREA_PAGE2 = 4,
                             AREA_HOME = 5,
                             AREA_END = 6,
                             AREA_THUMB = 7;

    /**
     * Arrow directions passed to drawButton.
     */
    private static final int ARROW_NONE = 0,
                             ARROW_UP = 1,
                             ARROW_DOWN = 2,
                             ARROW_RIGHT = 3,
                             ARROW_LEFT = 4;

    /**
     * Auto-repeat delays in milliseconds: the first repeat comes after initialMS, then one every
     * waitMS while held.
     */
    private static final int initialMS = 300,
                             waitMS = 100;
    
    /**
     * max is an inclusive last value: the thumb spans visible out of (1 + max - min) values. A
     * negative visible means no proportional thumb, so the thumb is thk long and val can reach max
     * itself.
     */
    private long min = 0,
                 max = 100,
                 val = 50,
                 visible = -1,
                 unitIncrement = 1,
                 blockIncrement = 1;
    
    private int vstate = VSTATE_MID;
    
    /**
     * bBadState is set when the last stored state failed validation or an unknown vstate was
     * given; with it set, or when disabled, the bar is inactive: no hits, no thumb, greyed arrows.
     */
    private boolean bEnabled,
                    bBadState, 
                    bVertical,
                    bVirtual,
                    bAutoAdj;
    
    private boolean bTooSmall = false;
    
    /**
     * Thumb geometry in pixels along the bar: thumbShift is the thumb's leading edge measured from
     * the component edge, so it includes the first button; thumbRange is how far it can travel;
     * thumbShift0 is thumbShift when a drag began. bGoodThumbBounds says these match the current
     * state.
     */
    private boolean bGoodThumbBounds = false;
    private int thumbShift;
    private int thumbHt;
    private int thumbRange;
    private int thumbShift0;

    /**
     * Off by default, so the bar takes no focus unless setFocusTraversable(true) is called.
     */
    private boolean bFocusTraversable = false;
    private boolean bHasFocus = false;
    
    /**
     * Set by a thumb press in value mode until cancelTracking; while set the pointer, not the
     * value, places the thumb.
     */
    private boolean bDraggingThumb = false;
    
    /**
     * True while the tracked area is drawn pressed, which follows whether the pointer is over it;
     * only toggleTracking and autoadj change it.
     */
    private boolean bTrackingUI; 
    /**
     * Area under the current press, AREA_NONE when no press is tracked.
     */
    private int trackingArea = AREA_NONE;

    /**
     * myThread is the current repeat thread; runseq is a generation counter that each thread and
     * event carries and compares, so out-of-date ones give up.
     */
    private Thread myThread;
    private long runseq = 0;

    /**
     * Value the current press is heading to; this, not val, is what AdjustmentEvents report, and
     * in virtual mode it holds a vstate.
     */
    private long trackingVal;
    
    /**
     * Carries the generation and area the thread was started for, so threadRun can tell when it
     * has been superseded.
     */
    class GSBRunnable implements Runnable {
        long rseq;
        int area;
        GSBRunnable(long rseq, int area) {this.rseq = rseq; this.area = area;}
        public void run() {threadRun(rseq, area);}
    }
    
    /**
     * Registered listeners, notified in registration order.
     */
    private Vector listenerList = new Vector();
    
    /**
     * gsync1 serialises event delivery; gsync2 guards myThread and runseq between the timer start,
     * cancelTracking and the wake-up in handleMouseMoved.
     */
    private Object gsync1 = new Object();
    private Object gsync2 = new Object();
    
    /**
     * Double buffer: regions are drawn into offscreenImg and the whole image is copied out on each
     * paint; offscreensize is the size it was made for.
     */
    private Image offscreenImg;
    private Graphics offscreenG;
    private Dimension offscreensize;
    
    /**
     * Component width and height as of the last paint and the length of each arrow button; hitTest
     * and the thumb arithmetic use these, so they are zero until the first paint.
     */
    private int sm_dx;
    private int sm_dy;
    private int sm_btnht;
    
    /**
     * Per-region dirty flags read and cleared by paint, where broader ones imply narrower ones:
     * All sets both buttons and BG, and BG sets the thumb and both page regions.
     */
    private boolean bInvalidAll, 
                    bInvalidBG, 
                    bInvalidBG1, 
                    bInvalidBG2, 
                    bInvalidDB1, 
                    bInvalidDB2,
                    bInvalidBtn1,
                    bInvalidBtn2,
                    bInvalidThumb;
    /**
     * Whether the last paint drew the bar active; setters compare against it to decide that a full
     * redraw is due.
     */
    private boolean bWasActive;

   
    private Color clrBGsel;
    private Color clrShadeBlack;
    private Color clrShadeDark;
    private Color clrShadeFace;
    private Color clrShadeLight;
    private Color clrOrnament;
    private Color clrOrnamentDis;
    private Color clrOrnamentHi;
    private Color clrDashedBox;
    private Color clrFeatureless;    
    private Color clrNixThumb;    
    private Color clrEdgeFocus;    
    private Color clrEdge;    
    
    {
        // Fixed palette for bevels, arrows, dashed boxes and focus edges; the track itself uses
        // the component background.
        clrBGsel = Color.darkGray;
        clrShadeBlack = Color.black;
        clrShadeDark = new Color(128, 128, 128);
        clrShadeFace = new Color(192, 192, 192);
        clrShadeLight = new Color(221, 221, 221);
        clrOrnament = Color.black;
        clrOrnamentDis = clrShadeDark;
        clrOrnamentHi = Color.white;
        clrDashedBox = Color.black;
        clrFeatureless = Color.white;
        clrNixThumb = Color.black;
        clrEdgeFocus = Color.black;
        clrEdge = new Color(128, 128, 128);
    }
    
    /**
     * Bean constructor: a horizontal, auto-adjusting bar that listens for its own focus so the
     * page edges can show it.
     */
    public MyScrollBar() {
        preferred_thk = 15;
        constructSB(MYSB_AUTOADJ);
        
        // Every property gets the same marker; with min equal to max the state fails validation,
        // so the bar stays inactive until the caller supplies a consistent range.
        long unset = -4611686018427387904L;
        
        setBlockIncrementL(unset);
        setMaximumL(unset);
        setMinimumL(unset);
        setValueL(unset);
        setVisibleAmountL(unset);
        setUnitIncrementL(unset);
        
        addFocusListener(this);
    }
        
    /**
     * Keeps the field defaults (range 0..100, value 50) and registers no focus listener.
     */
    public MyScrollBar(int flags) {
        preferred_thk = 15;
        constructSB(flags);
    }
    
    /**
     * Shared setup: decodes the flags, records enablement and hooks up the mouse handlers.
     */
    private void constructSB(int flags) {

        thk = preferred_thk;
        
        bVertical = (flags & MYSB_VERTICAL) != 0;
        bVirtual = (flags & MYSB_VIRTUAL) != 0;
        bAutoAdj = (flags & MYSB_AUTOADJ) != 0;
        
        // Read once here; afterwards handleEnable keeps it current.
        bEnabled = isEnabled();
        
        addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {handleMousePressed(e);}
            public void mouseReleased(MouseEvent e) {handleMouseReleased(e);}
            public void mouseEntered(MouseEvent e) {handleMouseEntered(true, e);}
            public void mouseExited(MouseEvent e) {handleMouseEntered(false, e);}
        });
        addMouseMotionListener(new MouseMotionListener() {
            public void mouseDragged(MouseEvent e) {handleMouseMoved(e);}
            public void mouseMoved(MouseEvent e) {handleMouseMoved(e);}
        });
        
        // enable/disable.
        getAccessibleContext().addPropertyChangeListener(new PropertyChangeListener() {
            // Any accessible property change re-reads isEnabled, so enabling or disabling reaches
            // handleEnable.
            public void propertyChange(PropertyChangeEvent e) {handleEnable(isEnabled());} 
        });
    }
    
    /**
     * The flag drives both focus queries below, so the bar is focusable only when set; presses
     * then request focus.
     */
    public void setFocusTraversable(boolean bTraversable) {
        bFocusTraversable = bTraversable;
    }
    
    public boolean isFocusTraversable() {
        return bFocusTraversable;
    }
    
    public boolean isFocusable() {
        return bFocusTraversable;
    }
    
    private void handleEnable(boolean bEnable) {

        // Active needs a valid state and enablement; comparing with what was last painted avoids a
        // redraw when the bar was already inactive for the other reason.
        boolean bActive = (!bBadState) && bEnable;
        
        bEnabled = bEnable;
        
        // Any press is dropped so no repeat or drag carries on across a change of activity.
        if (bActive != bWasActive) {
            cancelTracking();
            bGoodThumbBounds = false;
            repaint();
        }
    }
    
    public void setPreferredThickness(int pix) {
        preferred_thk = pix;
    }
    
    public int getPreferredThickness() {
        return preferred_thk;
    }
    
    public Dimension getPreferredSize() {return getMinSize(preferred_thk);}
    public Dimension getMinimumSize() {return getMinSize(preferred_thk);}

    private Dimension getMinSize(int thickness) {
        
        // Room for two buttons, one thickness of track and one pixel: thickness 15 gives buttons
        // of 20 and a length of 56, or 86 when virtual, which adds a home and an end box of 15
        // each.
        int btnht = thickness * 4 / 3;
        int ht = 2 * btnht + thickness + 1;
        
        if (bVirtual)
            ht += 2 * thickness;
        
        if (bVertical)
            return new Dimension(thickness, ht);
        else
            return new Dimension(ht, thickness);
    }

    /**
     * Ignored on non-virtual bars.
     */
    public synchronized void setVstate(int vstate) {
        if (handleSetVstate(vstate))
            repaint();
    }
    
    /**
     * Returns whether a repaint is needed. The new vstate is stored even when invalid, so
     * getVstate returns it while the bar stays inactive.
     */
    private boolean handleSetVstate(int vstate) {
        
        if (!bVirtual)
            return false;
        
        switch (vstate) {
            case VSTATE_LOW :
            case VSTATE_MID :
            case VSTATE_HIGH :
                bBadState = false;
                break;
            default :
                bBadState = true;
                break;
        }
        
        boolean bChanged = vstate != this.vstate;
        boolean bRepaint = false;
        
        // An invalid state ends any press and forces the thumb to be recomputed.
        if (bBadState) {
            if (cancelTracking())
                bRepaint = true;
            bGoodThumbBounds = false;
        }

        // A disabled bar is not redrawn for the change; its thumb is recomputed when next needed.
        if (bChanged) {
            if (bEnabled) {
                bInvalidBG = true;
                bRepaint = true;
            }
            bGoodThumbBounds = false;
        }
        
        boolean bActive = (!bBadState) && bEnabled;
        
        if (bActive != bWasActive)
            bRepaint = true;
        
        this.vstate = vstate;
        
        // The thumb may have moved, so the last known pointer position is hit-tested again to see
        // whether the press still looks pressed.
        if (bChanged && trackingArea != AREA_NONE) {
            boolean bStillTracking = hitTest(mouseX1, mouseY1) == trackingArea;
            if (toggleTracking(bStillTracking))
                bRepaint = true;
        }

        return bRepaint;
    }
    
    private long getMaxVal() { return getMaxVal(max, visible); }
    
    /**
     * With a visible amount the top value is the last one at which a whole page still fits: max 99
     * and visible 10 give 90; with visible negative it is max.
     */
    private long getMaxVal(long max, long visible) {
        long maxval = max;            
        if (visible > 0)
            maxval = 1 + max - visible;
        return maxval;
    }
    
    
    /**
     * Sets the whole range in one validated step, so the intermediate combinations of separate
     * setters are never checked.
     */
    public synchronized void setState(long min, long max, long val, long visible) {
        if (handleSetState(min, max, val, visible))
            repaint();
    }
    
    public synchronized void setValue(long val) {
        if (handleSetState(min, max, val, visible))
            repaint();
    }
    
    /**
     * Validates and stores a value-mode state, returning whether a repaint is needed. The values
     * are stored even when they fail, with bBadState set, so a later setter that makes them agree
     * reactivates the bar. E.g. min 0, max 99, visible 10 allows val 0..90; 95 is bad.
     */
    private boolean handleSetState(long min, long max, long val, long visible) {
        
        if (bVirtual)
            return false;
            
        long maxval = getMaxVal(max, visible);
        
        bBadState = false;

        // A zero visible amount is rejected; a negative one means none.
        if (visible == 0)
            bBadState = true;
        if (max <= min)
            bBadState = true;
        if (maxval <= min)
            bBadState = true;
        if (val < min)
            bBadState = true;
        if (val > maxval)
            bBadState = true;

        boolean bChanged = false;
        boolean bChangedCfg = false;
    
        // Only a valid state counts as a change; a change of min, max or visible also ends any
        // press below.
        if (!bBadState) {
            
            if (min != this.min)
                bChangedCfg = true;
            if (max != this.max)
                bChangedCfg = true;
            if (visible != this.visible)
                bChangedCfg = true;
            
            if (bChangedCfg)
                bChanged = true;
            
            if (val != this.val)
                bChanged = true;

            if (bChanged)
                if (bEnabled)
                    bInvalidBG = true;
            }

       boolean bRepaint = false;
        
        if (bBadState || bChangedCfg) {
            if (cancelTracking())
                bRepaint = true;
            bGoodThumbBounds = false;
        }

        // During a thumb drag the value comes from the pointer, so its echo through here neither
        // moves the thumb nor redraws.
        if (bChanged && !bDraggingThumb) {
            if (bEnabled) {
                bInvalidBG = true;
                bRepaint = true;
            }
            bGoodThumbBounds = false;
        }
        
        boolean bActive = (!bBadState) && bEnabled;
        
        if (bActive != bWasActive)
            bRepaint = true;
        
        this.min = min;
        this.max = max;
        this.val = val;
        this.visible = visible;
        
        if (bChanged && trackingArea != AREA_NONE && !bDraggingThumb) {
            boolean bStillTracking = hitTest(mouseX1, mouseY1) == trackingArea;
            if (toggleTracking(bStillTracking))
                bRepaint = true;
        }

        return bRepaint;

    }
    
    /**
     * Maps a point to the AREA_ under it. An inactive, too-small or not-yet-painted bar gives
     * AREA_NONE for every point, as do points beyond the thickness. E.g. vertical, height 200,
     * buttons 20: y 5 is BUTTON1, y 190 is BUTTON2, and the rest depends on the thumb.
     */
    private int hitTest(int x, int y) {
        
        boolean bActive = (!bBadState) && bEnabled;
        
        if (!bActive)
            return AREA_NONE;
        
        if (bTooSmall)
            return AREA_NONE;
        
        if (x < 0 || x >= sm_dx || y < 0 || y >= sm_dy)
            return AREA_NONE;
        
        if (bVertical) {
            if (x >= thk)
                return AREA_NONE;
        } else {
            if (y >= thk)
                return AREA_NONE;
        }
            
        int pos = bVertical ? y : x;
        int siz = bVertical ? sm_dy : sm_dx;
           
        if (pos < sm_btnht) 
            return AREA_BUTTON1;
        
        if (pos >= siz - sm_btnht)
            return AREA_BUTTON2;
        
        if (!bGoodThumbBounds)
            calcThumbBounds();

        // The thumb is tested before the boxes, so in virtual LOW or HIGH, where the thumb sits
        // exactly on the home or end box, that square reports AREA_THUMB.
        if (pos >= thumbShift && pos < (thumbShift + thumbHt))
            return AREA_THUMB;
            
        if (bVirtual) {
            if (pos < (sm_btnht + thk))
                return AREA_HOME;
            if (pos >= (siz - sm_btnht - thk))
                return AREA_END;
        }
        
        // Between the first button and the thumb is PAGE1, between the thumb and the second button
        // PAGE2; in virtual mode both exclude the boxes.
        if (pos < thumbShift)
            return AREA_PAGE1;
            
        if (pos >= (thumbShift + thumbHt))
            return AREA_PAGE2;
        
        return AREA_NONE;
    }
        
    /**
     * Applies one button or page step for the area and clamps to min..getMaxVal; other areas only
     * clamp. E.g. range 0..100 with no visible amount, val 98 and block 5 on PAGE2 gives 103,
     * clamped to 100.
     */
    private long stepVal(long val, int area) {

        switch (area) {
            
            case AREA_BUTTON1 :
                val -= unitIncrement;
                break;
                
            case AREA_BUTTON2 :
                val += unitIncrement;
                break;
                
            case AREA_PAGE1 :
                val -= blockIncrement;                
                break;
                
            case AREA_PAGE2 :
                val += blockIncrement;                
                break;
                
            default :
                break;
                
        }
            
        if (val < min)
            val = min;
        
        long maxval = getMaxVal();
        
        if (val > maxval)
            val = maxval;

        return val;
    }

    /**
     * Ends any press: bumps runseq so the repeat thread and pending events lapse, finishes a thumb
     * drag and clears the pressed look. Returns whether a repaint is needed.
     */
    private synchronized boolean cancelTracking() {
        // gsync2 is taken either on its own or inside the lock on this, never the other way round,
        // so the two locks are never acquired in opposite orders. The timer start bumps runseq
        // under gsync2 too, so neither increment is lost.
        synchronized (gsync2) {
            runseq++;
            myThread = null;
        }
        
        // With no press there is nothing to undo, though the generation was still bumped.
        if (trackingArea == AREA_NONE)
            return false;
        
        boolean bRepaint = false;

        // The drag flag is cleared first because calcThumbBounds does nothing during a drag; the
        // thumb then snaps to where the stored val puts it, which can differ from where the
        // pointer left it.
        if (bDraggingThumb) {
            bDraggingThumb = false;
            int origThumbHt = thumbHt, origThumbShift = thumbShift;
            bGoodThumbBounds = false;
            calcThumbBounds();
            if (thumbHt != origThumbHt || thumbShift != origThumbShift) {
                bInvalidBG = true;
                bRepaint = true;
            }
        }
        
        if (toggleTracking(false))
            bRepaint = true;
        trackingArea = AREA_NONE;
                
        return bRepaint;
    }
    
    /**
     * Entry for mouse presses; the bar takes focus first if it is traversable.
     */
    void handleMousePressed(MouseEvent e) {
        
        if (bFocusTraversable)
            requestFocus();
        
        handleMousePressedHelper(e);
        
        // Hand focus back to the designated component so it keeps receiving keyboard input.
        if (focusComponent != null)
            focusComponent.requestFocus();
        
    }
    
    /**
     * Works in two phases: under the lock it ends the old press, hit-tests and computes the
     * tracked value and state; after the lock it fires the event, repaints and starts the repeat
     * thread.
     */
    private void handleMousePressedHelper(MouseEvent e) {
        
        int newArea = AREA_NONE;
        long newSeq = runseq;
        boolean bRepaint = false, bStartTimer = false, bMakeEvent = false;
        
        synchronized (this) {
            
            // Any earlier press is ended first, so only one is tracked at a time and its timer
            // lapses.
            if (cancelTracking())
                bRepaint = true;
            
            mouseX0 = mouseX1 = e.getX();
            mouseY0 = mouseY1 = e.getY();
            
            newArea = hitTest(mouseX1, mouseY1);
            
            // A virtual bar tracks vstate; button and page presses leave it as it is here, and
            // autoadj decides any move.
            long newVal = bVirtual ? vstate : val;
            
            switch (newArea) {
            
                case AREA_BUTTON1 :
                case AREA_BUTTON2 :
                case AREA_PAGE1 :
                case AREA_PAGE2 :
                    bMakeEvent = true; 
                    bStartTimer = true;
                    if (!bVirtual)
                        newVal = stepVal(newVal, newArea);
                    break;
                
                case AREA_HOME :
                    bMakeEvent = true; 
                    bRepaint = true;
                    bInvalidBG = true;
                    // Home and end jump straight to the extreme state and start no repeat.
                    newVal = VSTATE_LOW;
                    break;
                
                case AREA_END :
                    bMakeEvent = true;
                    bRepaint = true;
                    bInvalidBG = true;
                    newVal = VSTATE_HIGH;
                    break;
                
                // A thumb press gives a TRACK event only in value mode; in virtual mode it only
                // shows the pressed thumb.
                case AREA_THUMB :
                    if (!bVirtual)
                        bMakeEvent = true; 
                    break;
                    
                default :
                    // Nothing pressable here, so only the repaint owed to the cancelled press
                    // remains.
                    if (bRepaint)
                        repaint();
                    return;
            }
            
            trackingVal = newVal;
            trackingArea = newArea;
            
            // Auto-adjust applies trackingVal to the bar before listeners get the event, so a
            // listener calling getValue already sees it.
            if (bMakeEvent)
                if (bAutoAdj)
                    if (autoadj())
                        bRepaint = true;

            // Rechecked after autoadj, since a state change can move the thumb onto or off the
            // pointer.
            boolean bNowTracking = hitTest(mouseX1, mouseY1) == trackingArea;
            
            if (toggleTracking(bNowTracking))
                bRepaint = true;

            // Records the thumb's start so handleMouseMoved can offset it by the pointer's travel.
            if (trackingArea == AREA_THUMB)
                if (!bVirtual) {
                    if (!bGoodThumbBounds)
                        calcThumbBounds();
                    thumbShift0 = thumbShift;
                    bDraggingThumb = true;
                }
            
            // Generation after the cancel above; the event is dropped if another cancel runs
            // before it is delivered.
            newSeq = runseq;
        } // synchronized (this)

        if (bMakeEvent)
            makeAreaEvent(newSeq, newArea);
        
        if (bRepaint) // Repaint after event handling.
            repaint();

        if (bStartTimer) { // Start the auto-repeat timer thread.
            synchronized (gsync2) {
                runseq++;
                // The thread gets the bumped generation, so any later cancel ends it.
                myThread = new Thread(new GSBRunnable(runseq, newArea), "MyScrollbar");
                myThread.start();
            }
        }
        
    }
    
    /**
     * Applies trackingVal to the bar and returns whether a repaint is needed. In value mode that
     * is a normal validated set. In virtual mode buttons and page areas only step back to MID from
     * the opposite extreme (up or left from HIGH, down or right from LOW); home and end set their
     * extreme directly.
     */
    private synchronized boolean autoadj() {
        
        if (!bVirtual)
            return handleSetState(min, max, trackingVal, visible);

        boolean bRepaint = false;

        switch (trackingArea) {
            case AREA_BUTTON1 : 
            case AREA_PAGE1 : 
                if (vstate == VSTATE_HIGH) {
                    bRepaint = handleSetVstate(VSTATE_MID);
                }
                break;
            case AREA_BUTTON2 :
            case AREA_PAGE2 :
                if (vstate == VSTATE_LOW) {
                    bRepaint = handleSetVstate(VSTATE_MID);
                }
                break;
            case AREA_HOME :
            case AREA_END :
                if (vstate != trackingVal) {
                    bRepaint = handleSetVstate((int) trackingVal);
                    // After the jump the thumb covers the pressed box, so hitTest reports
                    // AREA_THUMB there; the pressed look is dropped here and the background redraw
                    // set by the caller repaints the box.
                    bTrackingUI = false;
                }
                break;
            
            default :
                break;
        }
        
        return bRepaint;
    }

    /**
     * Builds one AdjustmentEvent of the given type carrying trackingVal cut to int and passes it
     * to each listener in turn. gsync1 is held so deliveries from the press path and the repeat
     * thread do not interleave; entries that are not AdjustmentListeners are skipped.
     */
    private void plopAdjustmentEvent(int type) {
        synchronized (gsync1) {
            int len = listenerList.size();
            if (len < 1)
                return;
            AdjustmentEvent e = new AdjustmentEvent(
                    this,
                    AdjustmentEvent.ADJUSTMENT_VALUE_CHANGED,
                    type,  
                    (int)trackingVal);
            for (int m = 0; m < len; m++) {
                Object o = listenerList.elementAt(m);
                if (o instanceof AdjustmentListener)
                    ((AdjustmentListener)o).adjustmentValueChanged(e);
            }
        }
        if (focusComponent != null)
            focusComponent.requestFocus();
    }
    
    /**
     * Turns an area into its event type and fires it unless rseq is stale; home, end and thumb all
     * report TRACK.
     */
    private void makeAreaEvent(long rseq, int area) {
        
        if (rseq != runseq)
            return;
        
        switch (area) {

            case AREA_BUTTON1 :
                plopAdjustmentEvent(AdjustmentEvent.UNIT_DECREMENT);
                break;
            case AREA_BUTTON2 :
                plopAdjustmentEvent(AdjustmentEvent.UNIT_INCREMENT);
                break;
            case AREA_PAGE1 :
                plopAdjustmentEvent(AdjustmentEvent.BLOCK_DECREMENT);
                break;
            case AREA_PAGE2 :
                plopAdjustmentEvent(AdjustmentEvent.BLOCK_INCREMENT);
                break;
            case AREA_HOME :
            case AREA_END : 
            case AREA_THUMB :
                plopAdjustmentEvent(AdjustmentEvent.TRACK);
                break;
            default :
                break;
        }
    }
    
    /**
     * Release ends the press wherever the pointer is.
     */
    void handleMouseReleased(MouseEvent e) {
        if (cancelTracking())
            repaint();
    }
    
    /**
     * Only matters during a press. Leaving sets the last position to -1,-1, which hitTest reports
     * as AREA_NONE, so the repeat thread stops firing and stepping until the pointer returns;
     * entering is handled as a move.
     */
    synchronized void handleMouseEntered(boolean bEntered, MouseEvent e) {
        
        if (trackingArea == AREA_NONE)
            return;
        
        if (bEntered)
            handleMouseMoved(e);
        else {
            mouseY1 = -1;
            mouseX1 = -1;
            if (toggleTracking(false))
                repaint();
        }
    }
    
    /**
     * Switches the pressed look of the tracked area, marks only that area dirty and returns
     * whether anything changed. A value-mode thumb has no pressed look, so it never changes the
     * flag.
     */
    private boolean toggleTracking(boolean bNowTracking) {
        
        if (bTrackingUI == bNowTracking)
            return false;
        
        switch (trackingArea) {
            case AREA_BUTTON1 :
                bInvalidBtn1 = true;
                break;
            case AREA_BUTTON2 :
                bInvalidBtn2 = true;
                break;
            case AREA_PAGE1 :
                bInvalidBG1 = true;
                break;
            case AREA_PAGE2 :
                bInvalidBG2 = true;
                break;
            case AREA_HOME :
                bInvalidDB1 = true;
                break;
            case AREA_END :
                bInvalidDB2 = true;
                break;
            case AREA_THUMB :
                if (!bVirtual)
                    return false;
                bInvalidThumb = true;
                 break;
            default :
                return false;
        }
        
        bTrackingUI = bNowTracking;

        return true;
    }
    
    /**
     * Inverse of the thumb position formula, rounded. E.g. buttons 20, thumbRange 144, thumbShift
     * 92, range 0..90: 72 × 90 / 144 = 45. A thumb with no room to travel maps to min.
     */
    private long thumbToVal() {
        if (thumbRange < 1)
            return min;
        long val = Math.round((double)(thumbShift - sm_btnht) * (getMaxVal() - min) / thumbRange); 
        val += min;
        return val;
    }
    
    /**
     * A thumb drag repositions the thumb from the pointer and derives a value from it; any other
     * press only updates its pressed look and may wake the timer.
     */
    void handleMouseMoved(MouseEvent e) {
        
        boolean bMakeEvent = false, bRepaint = false;
        long newSeq = runseq;
        int newArea = trackingArea;
        
        synchronized (this) {
            
            if (trackingArea == AREA_NONE)
                return;
            
            mouseX1 = e.getX();
            mouseY1 = e.getY();
            
            if (bDraggingThumb) {
                
                // Offset from the drag start, clamped to the track: e.g. thumbShift0 92, pointer
                // moved 70, buttons 20, thumbRange 144: 162 − 20 = 142, within 0..144, so 162.
                int newThumbShift = thumbShift0 + (bVertical ? mouseY1 - mouseY0 : mouseX1 - mouseX0);
                newThumbShift -= sm_btnht;
                if (newThumbShift < 0)
                    newThumbShift = 0;
                if (newThumbShift > thumbRange)
                    newThumbShift = thumbRange;
                newThumbShift += sm_btnht;
             
                boolean bThumbChanged = newThumbShift != thumbShift;
                thumbShift = newThumbShift;
                // The thumb now follows the pointer; marking the bounds good keeps paint from
                // moving it back to where val would put it.
                bGoodThumbBounds = true;
                
                long newVal = thumbToVal();
                boolean bValChanged = newVal != trackingVal;
                trackingVal = newVal;

                if (bThumbChanged) {
                    bRepaint = true;
                    bInvalidBG = true;
                }
                
                // Auto-adjust assigns val directly, bypassing handleSetState, so no validation or
                // extra redraw happens mid-drag.
                if (bValChanged) {
                    if (bAutoAdj)
                        val = trackingVal;
                    bMakeEvent = true;
                }
                    
                
            } else {
                boolean bNowTracking = hitTest(mouseX1, mouseY1) == trackingArea;
                
                // Wake the timer thread when the pointer comes back over the tracked area.
                synchronized (gsync2) {
                    if (myThread != null)
                        if (!bTrackingUI)
                            if (bNowTracking)
                                    myThread.interrupt();
                }

                if (toggleTracking(bNowTracking))
                    bRepaint = true;
            }
            
            // Captured under the lock so the event below is dropped if a cancel has happened
            // since.
            newSeq = runseq;
            newArea = trackingArea;
            
        } // synchronized (this)
    
        if (bMakeEvent)
            makeAreaEvent(newSeq, newArea);

        if (bRepaint) 
            repaint();
    }
    
    /**
     * Body of the repeat thread. It ends when its generation is stale, when the press is on
     * another area, or when an enclosing applet is inactive. Each tick it fires an event only
     * while the pointer is over the area, and steps the value only in value mode while the area
     * looks pressed.
     */
    void threadRun(long rseq, int myArea) {
        
        int ms = initialMS;
        
        while (true) {
            try {
                // An interrupt only cuts the wait short, so the pointer coming back over the area
                // gets a repeat at once.
                Thread.sleep(ms);
            } catch (InterruptedException e) {
            }
            // Every tick after the first waits the shorter interval.
            ms = waitMS;
            {
                Container c = getParent();
                while (c != null) {
                    // Stop the timer once the enclosing applet is no longer active.
                    if (c instanceof Applet)
                        if (!((Applet)c).isActive()) {
                                return;
                        }
                    c = c.getParent();
                }
            }
            boolean bMakeEvent, bRepaint;
            synchronized (this) {
                // A cancel or a new press makes the generation stale; a different area also ends
                // this thread.
                if (rseq != runseq)
                    return;

                if (trackingArea != myArea)
                    return;

                boolean bNowTracking = hitTest(mouseX1, mouseY1) == trackingArea;
                bMakeEvent = bNowTracking;
                bRepaint = toggleTracking(bNowTracking);

                // A virtual bar repeats events without stepping.
                if (bTrackingUI && !bVirtual) {
                    trackingVal = stepVal(trackingVal, trackingArea);
                    if (bAutoAdj) {

                        if (autoadj()) {
                            bRepaint = true;
                        }

                        // Auto-adjust may have moved the thumb under the pointer, so the pressed
                        // look is rechecked.
                        bNowTracking = hitTest(mouseX1, mouseY1) == trackingArea;

                        if (toggleTracking(bNowTracking))
                            bRepaint = true;
                    }
                }

            } // synchronized (this)
            // Fired with the thread's own generation, so a cancel between the lock and this call
            // suppresses it.
            if (bMakeEvent)
                makeAreaEvent(rseq, myArea);
            if (bRepaint)
                repaint();
        }
    } // threadRun()


    
    /**
     * Skips AWT's background clear; paint covers the whole area from the offscreen image.
     */
    public void update(Graphics g) {
        paint(g);
    }

    /**
     * Derives thumb size and position from the state. Does nothing during a drag, where the
     * pointer owns thumbShift. Only an active value-mode bar marks the result good; virtual and
     * inactive results are recomputed each time they are needed.
     */
    private void calcThumbBounds() {
        
        if (bDraggingThumb)
            return;
        
        if (!(bBadState || !bEnabled)) {
            
            // A virtual thumb is one square: on the home box, centred, or on the end box, by
            // vstate.
            if (bVirtual) {
                thumbHt = thk;
                if (bVertical) {
                    switch (vstate) {
                        case VSTATE_LOW :
                            thumbShift = sm_btnht;
                            break;
                        case VSTATE_MID :
                            thumbShift = (sm_dy - thumbHt) / 2;
                            break;
                        case VSTATE_HIGH :
                            thumbShift = sm_dy - sm_btnht - thumbHt;
                            break;
                    }
                } else {
                    switch (vstate) {
                        case VSTATE_LOW :
                            thumbShift = sm_btnht;
                            break;
                        case VSTATE_MID :
                            thumbShift = (sm_dx - thumbHt) / 2;
                            break;
                        case VSTATE_HIGH :
                            thumbShift = sm_dx - sm_btnht - thumbHt;
                            break;
                    }
                }
                return;
            }

            thumbRange = bVertical ? sm_dy : sm_dx;
            thumbRange -= 2 * sm_btnht;
            
            // Proportional length: e.g. height 200 and buttons 20 leave 160; visible 10 of 100
            // values gives 16, never less than a third of the thickness.
            if (visible < 0)
                thumbHt = thk;
            else {
                thumbHt = (int) Math.round(thumbRange * (double)visible / (1 + max - min));
                if (thumbHt < (thk / 3))
                    thumbHt = thk / 3;
            }
            thumbRange -= thumbHt;
            
            // Validation keeps getMaxVal above min, so the divisor is positive. Continuing with
            // thumb 16: room 144, val 45 of 0..90 gives 72, plus 20 for the button, so 92.
            thumbShift = (int) Math.round((double)thumbRange * (val - min) / (getMaxVal() - min));
            thumbShift += sm_btnht;

            bGoodThumbBounds = true;
                            
        } else {
            // Inactive placeholder used to lay out the page areas; no thumb is drawn.
            thumbShift = sm_btnht;
            thumbHt = bVirtual ? thk : thk / 3;
            thumbRange = 1;
        }
        
    }
    
    /**
     * Recomputes measurements when the size changed, widens the dirty flags, redraws only dirty
     * regions into the offscreen image and copies it out. It holds the same lock as the mouse
     * paths that read those measurements.
     */
    public synchronized void paint(Graphics g) {

        Dimension dim = getSize();
        Color clrBG = getBackground();
        
        sm_dx = dim.width;
        sm_dy = dim.height;
        
        // A zero-sized bar draws nothing and hit-tests as empty.
        if (sm_dx < 1 || sm_dy < 1) {
            bTooSmall = true;
            return;
        }
        
        // The first paint, a resize, or setVertical or setVirtual (which null the image) lands
        // here; any press is dropped because its geometry no longer holds.
        if (offscreenImg == null || sm_dx != offscreensize.width || sm_dy != offscreensize.height) {
            cancelTracking();
            offscreenImg = createImage(sm_dx, sm_dy);
            offscreensize = new Dimension(dim);
            offscreenG = offscreenImg.getGraphics();

            // Thickness follows the real size, not preferred_thk, and sets the minimum length:
            // e.g. a vertical bar 15 wide needs 56 pixels.
            thk = bVertical ? sm_dx : sm_dy;
            
            Dimension ms = getMinSize(thk);

            if (bVertical)
                bTooSmall = sm_dy < ms.height;
            else 
                bTooSmall = sm_dx < ms.width;
            
            if (bTooSmall) {
                offscreenG.setColor(clrFeatureless);
                offscreenG.fillRect(0, 0, sm_dx, sm_dy);
            } else {
                // Buttons are a third longer than the thickness: 15 gives 20.
                sm_btnht = thk * 4 / 3;

                bGoodThumbBounds = false;
                bInvalidAll = true;
            }
                
        } // Calculate measurements when size has changed.

        if (bTooSmall) {
            g.drawImage(offscreenImg, 0, 0, this);
            return;
        }

        // Activity is recorded here, where the bar is actually drawn, and a change redraws
        // everything.
        boolean bActive = (! (bBadState || !bEnabled));
        boolean bHaveDB = bActive && bVirtual;

        if (bActive != bWasActive) {
            bWasActive = bActive;
            bInvalidAll = true;
        }

        if (bInvalidAll) {
            bInvalidBtn2 = true;
            bInvalidBtn1 = true;
            bInvalidBG = true;
        }
            
        if (bInvalidBG) {
            bInvalidThumb = true;
            bInvalidBG2 = true;
            bInvalidBG1 = true;
        }
            
        // Dashed boxes exist only on an active virtual bar; otherwise their flags are dropped and
        // the plain background covers that space.
        if (bHaveDB) {
            if (bInvalidBG)
                bInvalidDB1 = true;
            if (bInvalidBG)
                bInvalidDB2 = true;
        } else {
            bInvalidDB2 = false;
            bInvalidDB1 = false;
        }
            
        // An inactive bar draws no thumb, leaving the track empty.
        if (!bActive)
            bInvalidThumb = false;

        // Draw button 1
        if (bInvalidBtn1) {
            boolean bDown = bTrackingUI && trackingArea == AREA_BUTTON1;
            if (bVertical)
                drawButton(0, 0, thk, sm_btnht, ARROW_UP, bActive, bDown);
            else
                drawButton(0, 0, sm_btnht, thk, ARROW_LEFT, bActive, bDown);
        }
    
        // Draw BG under area 1 thru 2
        if (bInvalidBG) {
            offscreenG.setColor(clrBG);
            if (bVertical)
                offscreenG.fillRect(0, sm_btnht, thk, sm_dy - 2 * sm_btnht);
            else
                offscreenG.fillRect(sm_btnht, 0, sm_dx - 2 * sm_btnht, thk);
        }
            
        // Draw upper dashed box / home button area.
        if (bInvalidDB1) {
            boolean bSel = bTrackingUI && trackingArea == AREA_HOME;
            offscreenG.setColor(bSel ? clrBGsel : clrBG);
            int y, x;
            if (bVertical) {
                x = 0;
                y = sm_btnht;
            } else {
                y = 0;
                x = sm_btnht;
            }
            offscreenG.fillRect(x, y, thk, thk);
            drawDashedBox(x, y);
        }
    
        // Draw region 1 thru area
        if (bInvalidBG1) {
            boolean bSel = bTrackingUI && trackingArea == AREA_PAGE1;
            offscreenG.setColor(bSel ? clrBGsel : clrBG);
            // The region's extent depends on the thumb, so the bounds are brought up to date
            // first.
            if (!bGoodThumbBounds)
                calcThumbBounds();
        
            if (bVertical) {
                int y = sm_btnht;
                // In virtual mode page 1 starts after the home box; nothing is drawn when the
                // thumb touches that start.
                if (bHaveDB)
                    y += thk;
                int dy = thumbShift - y;
                if (dy > 0) {
                    offscreenG.fillRect(0, y, thk, dy);
                    offscreenG.setColor(bHasFocus ? clrEdgeFocus : clrEdge);
                    offscreenG.drawLine(0, y, 0, y + dy - 1);
                    offscreenG.drawLine(thk - 1, y, thk - 1, y + dy - 1);
                }
            } else {
                int x = sm_btnht;
                if (bHaveDB)
                    x += thk;
                int dx = thumbShift - x;
                if (dx > 0) {
                    offscreenG.fillRect(x, 0, dx, thk);
                    offscreenG.setColor(bHasFocus ? clrEdgeFocus : clrEdge);
                    offscreenG.drawLine(x, 0, x + dx - 1, 0);
                    offscreenG.drawLine(x, thk - 1, x + dx - 1, thk - 1);
                }
            }
        }
        
        // Draw area from thumb to area 2.
        if (bInvalidBG2) {
            boolean bSel = bTrackingUI && trackingArea == AREA_PAGE2;
            offscreenG.setColor(bSel ? clrBGsel : clrBG);
            if (!bGoodThumbBounds)
                calcThumbBounds();
            
            if (bVertical) {
                int y = thumbShift;
                // An inactive bar has no thumb, so the region starts at the placeholder position.
                if (bActive)
                    y += thumbHt;
                int dy = sm_dy - y - sm_btnht;
                if (bHaveDB)
                    dy -= thk;
                if (dy > 0) {
                    offscreenG.fillRect(0, y, thk, dy);
                    offscreenG.setColor(bHasFocus ? clrEdgeFocus : clrEdge);
                    offscreenG.drawLine(0, y, 0, y + dy - 1);
                    offscreenG.drawLine(thk - 1, y, thk - 1, y + dy - 1);
                }
            } else {
                int x = thumbShift;
                if (bActive)
                    x += thumbHt;
                int dx = sm_dx - x - sm_btnht;
                if (bHaveDB)
                    dx -= thk;
                if (dx > 0) {
                    offscreenG.fillRect(x, 0, dx, thk);
                    offscreenG.setColor(bHasFocus ? clrEdgeFocus : clrEdge);
                    offscreenG.drawLine(x, 0, x + dx - 1, 0);
                    offscreenG.drawLine(x, thk - 1, x + dx - 1, thk - 1);
                }
            }
        }
        
        // Draw lower dashed box / end button area.
        if (bInvalidDB2) {
            boolean bSel = bTrackingUI && trackingArea == AREA_END;
            offscreenG.setColor(bSel ? clrBGsel : clrBG);
            int y, x;
            if (bVertical) {
                x = 0;
                y = sm_dy - sm_btnht - thk;
            } else {
                y = 0;
                x = sm_dx - sm_btnht - thk;
            }
            offscreenG.fillRect(x, y, thk, thk);
            drawDashedBox(x, y);
        }
        
        // Draw thumb.
        if (bInvalidThumb) {
            if (!bGoodThumbBounds)
                calcThumbBounds();
            // A pressed thumb, which only happens in virtual mode, is drawn crossed out.
            boolean bNix = bTrackingUI && trackingArea == AREA_THUMB;
            if (bVertical)
                drawThumb(0, thumbShift, thk, thumbHt, bNix);
            else
                drawThumb(thumbShift, 0, thumbHt, thk, bNix);
        }

        if (bInvalidBtn2) {
            boolean bDown = bTrackingUI && trackingArea == AREA_BUTTON2;
            if (bVertical)
                drawButton(0, sm_dy - sm_btnht, thk, sm_btnht, ARROW_DOWN, bActive, bDown);
            else
                drawButton(sm_dx - sm_btnht, 0, sm_btnht, thk, ARROW_RIGHT, bActive, bDown);
        }
    
        // All flags are cleared after drawing, so later changes start a fresh set.
        bInvalidAll = false;
        bInvalidBG = false;
        bInvalidBG1 = false;
        bInvalidBG2 = false;
        bInvalidDB1 = false;
        bInvalidDB2 = false;
        bInvalidBtn1 = false;
        bInvalidBtn2 = false;
        bInvalidThumb = false;
        g.drawImage(offscreenImg, 0, 0, this);
    }
    
    /**
     * Draws a raised bevelled button at (x, y), or a flat outlined one when pressed, then its
     * arrow inset by 3 pixels; the translation is undone in finally so later drawing keeps its
     * origin.
     */
    private void drawButton(int x, int y, int dx, int dy, int arrow, 
                            boolean bActive, boolean bDown) {

        offscreenG.translate(x, y);

        try {

            offscreenG.setColor(clrShadeFace);
            offscreenG.fillRect(0, 0, dx, dy);

            if (bDown) {
                offscreenG.setColor(clrShadeDark);
                offscreenG.drawRect(0, 0, dx - 1, dy - 1);
            }
            else {
                offscreenG.setColor(clrShadeLight);
                offscreenG.fillRect(0, 0, dx, 1);
                offscreenG.fillRect(0, 0, 1, dy);

                offscreenG.setColor(clrShadeBlack);
                offscreenG.fillRect(dx - 1, 0, 1, dy);
                offscreenG.fillRect(0, dy - 1, dx, 1);

                offscreenG.setColor(clrShadeDark);
                offscreenG.fillRect(dx - 2, 1, 1, dy - 2);
                offscreenG.fillRect(1, dy - 2, dx - 2, 1);
            }
            
            drawButtonArrow(3, 3, dx - 6, dy - 6, arrow, bActive, bDown);
        } finally {
            offscreenG.translate(-x, -y);
        } 
    }

    /**
     * A pressed button shifts the arrow one pixel down and right. A disabled one is drawn twice, a
     * light copy one pixel lower-right under the grey arrow, for an engraved look. xshift and
     * yshift hold the total translation so finally can undo it.
     */
    private void drawButtonArrow(int x, int y, int dx, int dy, int arrow, 
                boolean bActive, boolean bDown) {
        
        int xshift = x;
        int yshift = y;
        
        if (bDown) {
            ++xshift;
            ++yshift;
        }
        
        offscreenG.translate(xshift, yshift);
        
        try {
            
            if (!bActive) {
                offscreenG.setColor(clrOrnamentHi);
                offscreenG.translate(1, 1);
                ++xshift;
                ++yshift;
                drawButtonArrowHelper(dx, dy, arrow);
                offscreenG.translate(-1, -1);
                --xshift;
                --yshift;
            }
            
            offscreenG.setColor(bActive ? clrOrnament : clrOrnamentDis);
            drawButtonArrowHelper(dx, dy, arrow);

        } finally {
            offscreenG.translate(-xshift, -yshift);
        } 
    }
        
    /**
     * Fills a triangle as lines that lose one pixel at each end per step, with the base centred.
     * The base length is made odd so the tip is one pixel. E.g. a left arrow in 14×9: lines of 9,
     * 7, 5, 3, 1 pixels at x 8 down to 4.
     */
    private void drawButtonArrowHelper(int dx, int dy, int arrow) {

        switch (arrow) {
            
            case ARROW_LEFT : 
            case ARROW_RIGHT : {
                
                    boolean bRightArrow = arrow == ARROW_RIGHT;
                    
                    if (dy % 2 == 0)
                        --dy;
                    
                    int h = (dy + 1) / 2;
                    int y1 = 0;
                    int y2 = y1 + dy - 1;
                
                    // Column of the base, offset so the arrow's depth h is centred: (14 + 5) / 2 =
                    // 9, minus one for left gives 8; right uses 14 − 9 = 5 and steps outward to 9.
                    int x1 = (dx + h) / 2;
                    if (bRightArrow)
                        x1 = dx - x1;
                    else
                        --x1;
                    
                    while (y2 >= y1) {
                        offscreenG.drawLine(x1, y1, x1, y2);
                        ++y1;
                        --y2;
                        if (bRightArrow)
                            ++x1;
                        else
                            --x1;
                    }
                }
                break;
                
            case ARROW_UP :
            case ARROW_DOWN : {
                    boolean bDownArrow = arrow == ARROW_DOWN;
                    
                    if (dx % 2 == 0)
                        --dx;
                    
                    int h = (dx + 1) / 2;
                    int x1 = 0;
                    int x2 = x1 + dx - 1;
                    
                    int y1 = (dy + h) / 2;
                    if (bDownArrow)
                        y1 = dy - y1;
                    else
                        --y1;
                        
                    while (x2 >= x1) {
                        offscreenG.drawLine(x1, y1, x2, y1);
                        ++x1;
                        --x2;
                        if (bDownArrow)
                            ++y1;
                        else
                            --y1;
                    }
                }
                break;
        }
    }
    
    /**
     * Draws a dotted square of side thk at (x, y), going clockwise from the top-left with every
     * other pixel on; the on/off phase carries over each corner, and each later side starts one
     * pixel in from the corner already drawn.
     */
    private void drawDashedBox(int x, int y) {
            
        offscreenG.translate(x, y);
        
        boolean bOn = true;
        int px = 0;
        int py = 0;
        
        try {
            offscreenG.setColor(clrDashedBox);
        
            int m;
            
            for (m = 0; m < thk; m++) {
                if (bOn)
                    offscreenG.fillRect(px, py, 1, 1);
                bOn = !bOn;
                ++px;
            }
            
            --px;
            ++py;
            
            for (m = 1; m < thk; m++) {
                if (bOn)
                    offscreenG.fillRect(px, py, 1, 1);
                bOn = !bOn;
                ++py;
            }
            
            --px;
            --py;
            
            for (m = 1; m < thk; m++) {
                if (bOn)
                    offscreenG.fillRect(px, py, 1, 1);
                bOn = !bOn;
                --px;
            }
            
            ++px;
            --py;
            
            for (m = 2; m < thk; m++) {
                if (bOn)
                    offscreenG.fillRect(px, py, 1, 1);
                bOn = !bOn;
                --py;
            }
            
        } finally {
            offscreenG.translate(-x, -y);
        }
    }
    
    /**
     * Draws the thumb as a raised bevel; bNix adds an X inset by 4 pixels.
     */
    private void drawThumb(int x, int y, int dx, int dy, boolean bNix) {
        
        offscreenG.translate(x, y);

        try {

            offscreenG.setColor(clrShadeFace);
            offscreenG.fillRect(0, 0, dx, dy);

            offscreenG.setColor(clrShadeBlack);
            offscreenG.fillRect(dx - 1, 0, 1, dy);
            offscreenG.fillRect(0, dy - 1, dx, 1);

            offscreenG.setColor(clrShadeLight);
            offscreenG.fillRect(1, 1, dx - 3, 1);
            offscreenG.fillRect(1, 1, 1, dy - 3);

            offscreenG.setColor(clrShadeDark);
            offscreenG.fillRect(dx - 2, 1, 1,  dy - 2);
            offscreenG.fillRect(1, dy - 2, dx -2, 1);
            
            if (bNix) {
                offscreenG.setColor(clrNixThumb);
                offscreenG.drawLine(4, 4, dx - 5, dy - 5);
                offscreenG.drawLine(dx - 5, 4, 4, dy - 5);
            }
            
                    
        } finally {
            offscreenG.translate(-x, -y);
        }        
    }

    /**
     * Component given focus back after each press and each event; null leaves focus where it is.
     */
    private Component focusComponent;
    
    public void setFocusComponent(Component focusComponent) {
        this.focusComponent = focusComponent;
    }
    
    public Component getFocusComponent() {
        return focusComponent;
    }
    
    /**
     * Sets both step sizes without validation or redraw; they apply from the next step.
     */
    public synchronized void setIncrements(long unitIncrement, long blockIncrement) {
        this.unitIncrement = unitIncrement;
        this.blockIncrement = blockIncrement;
    }
    
    // Bean property accessors.

    public int getVstate() {
        return vstate;
    }
    
    /**
     * Each L setter feeds one changed field through handleSetState, so it is validated against the
     * other current values and may leave the bar inactive until they agree.
     */
    public synchronized void setMinimumL(long minimumL) {
        if (handleSetState(minimumL, max, val, visible))
            repaint();
    }

    public long getMinimumL() {
        return min;
    }

    public synchronized void setMaximumL(long maximumL) {
        if (handleSetState(min, maximumL, val, visible))
            repaint();
    }

    public long getMaximumL() {
        return max;
    }
 
    public synchronized void setValueL(long valueL) {
        if (handleSetState(min, max, valueL, visible))
            repaint();
    }
    
    public long getValueL() {
        return val;
    }    
    
    public synchronized void setVisibleAmountL(long visibleAmountL) {
        if (handleSetState(min, max, val, visibleAmountL))
            repaint();
    }    
    
    public long getVisibleAmountL() {
        return visible;
    }
    
    /**
     * Increments are stored as given; they do not change the drawing, so no repaint is requested.
     */
    public synchronized void setUnitIncrementL(long unitIncrementL) {
        unitIncrement = unitIncrementL;
    }
    
    public long getUnitIncrementL() {
        return unitIncrement;
    }
    public synchronized void setBlockIncrementL(long blockIncrementL) {
        blockIncrement = blockIncrementL;
    }
    
    public long getBlockIncrementL() {
        return blockIncrement;
    }
    
    public synchronized void setVertical(boolean bVertical) {
         if (this.bVertical == bVertical)
             return;
        this.bVertical = bVertical;
        // paint then retakes the thickness and button size and redraws every part.
        offscreenImg = null;
        repaint();
    }
    
    public boolean getVertical() {
        return bVertical;
    }
    
    /**
     * Switching mode keeps val and vstate; while virtual the value setters are ignored, and
     * otherwise setVstate is.
     */
    public synchronized void setVirtual(boolean bVirtual) {
         if (this.bVirtual == bVirtual)
             return;
        this.bVirtual = bVirtual;
        offscreenImg = null;
        repaint();
    }
    
    public boolean getVirtual() {
        return bVirtual;
    }
    
    
    // Adjustable methods.
    
    public int getOrientation() {
        return bVertical ? Adjustable.VERTICAL : Adjustable.HORIZONTAL;
    }
    
    /**
     * Adjustable view of the long state; the casts keep only the low 32 bits of values outside int
     * range.
     */
    public int getMinimum() {
        return (int) min;
    }
    
    public int getMaximum() {
        return (int) max;
    }
    
    public synchronized void setUnitIncrement(int u) {
        unitIncrement = u;
    }
    
    public int getUnitIncrement() {
        return (int) unitIncrement;
    }
    
    public synchronized void setBlockIncrement(int b) {
        blockIncrement = b;
    }
    
    public int getBlockIncrement() {
        return (int) blockIncrement;
    }
    
    public int getVisibleAmount() {
        return (int) visible;
    }
    
    public int getValue() {
        return (int) val;
    }
    
    /**
     * Duplicates are kept, so a listener added twice is notified twice; removal drops the first
     * match.
     */
    public void addAdjustmentListener(AdjustmentListener l) {
        listenerList.addElement(l);
    }
    
    public void removeAdjustmentListener(AdjustmentListener l) {
        listenerList.removeElement(l);
    }
    
    public void setMinimum(int min) {
    }
    
    public void setMaximum(int max) {
    }
	
    public void setVisibleAmount(int v) {
    }
	
    /**
     * Validated the same way as setValueL.
     */
    public synchronized void setValue(int val) {
        if (handleSetState(min, max, val, visible))
            repaint();
    }
    
    // Focus listener methods.
    
    public void focusGained(FocusEvent e) {
        // Only the page regions are redrawn, since their side lines are the parts drawn in the
        // focus colour.
        bHasFocus = true;
        bInvalidBG2 = true;
        bInvalidBG1 = true;
        
        repaint();
    }
    
    public void focusLost(FocusEvent e) {
        bHasFocus = false;
        bInvalidBG2 = true;
        bInvalidBG1 = true;
        repaint();
    }
    
}
