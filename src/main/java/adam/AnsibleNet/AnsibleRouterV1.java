package adam.AnsibleNet;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.util.Random;

/**
 * Router with 16 ports: 0-7 are inputs and 8-15 are outputs. A word enters rank P1 through
 * assertData. Each netUpdate moves P1 to P2 and P2 to P3, and moves P3 through the crossbar into
 * P4. netAssert drives P4 out, so three updates carry a word from P1 to P4, matching LATENCY.
 */
public class AnsibleRouterV1 implements AnsibleComponent {
    // Routing is random
  private static Random rand = new Random(68615366); 
  
  // Graphics interface stuff 
  boolean paintable = false; 
  String uniqueName; 
  int xLoc;
  int yLoc;
  int orientation;
  int rVal;
  int gVal;
  int bVal;
  int textXorig, textYorig; 
  public static final int WIDTH = 200;
  public static final int HEIGHT = 300;
  
  static final int PORT_LENGTH = 30; 
  private int portX [];
  private int portY [];
  private int portXattach [];
  private int portYattach [];
  private AnsibleWire outputs []; 
  double scaleX = 1.0;
  double scaleY = 1.0;

  private long dataAP1 []; // incoming data on down ports...before assert
  private long dataBP1 [];
  private int sideBandP1 []; 
  public long dataAP2 []; // 2nd rank of flip-flops output (currently registered) data 
  public long dataBP2 [];
  public int sideBandP2 []; 
  private long dataAP3 []; // assert enable calculated/rank of flip-flops output data
  private long dataBP3 [];
  private int sideBandP3 []; 
  private long dataAP4 []; // assert to output, for simulation, NOT graphics
  private long dataBP4 [];
  private int sideBandP4 [];
  /**
   * Indexed by output 0-7, and holds the input port feeding that output, or -1 if free.
   */
  private int crossBarState []; // holds up-port mapping...very simplistic

  private AnsibleRouterV1SM portState [];
  
  private String textAttrs [];
  private static final int NUMATTRS = 9;
  private boolean verbose = false; // do not show word text

  // document latency of this component for big sims 
  public static final int LATENCY = 3; 
  
  /**
   * Port coordinates stay -1 and paintable stays false until setGfxAttributes runs.
   */
  public AnsibleRouterV1 () {
    portX = new int [16];
    portY = new int [16];
    portXattach = new int [16];
    portYattach = new int [16];
    outputs = new AnsibleWire [16];

    for (int i = 0; i < 16; i++) {
      portX [i] = -1; 
      portY [i] = -1;
      portXattach [i] = -1;
      portYattach [i] = -1;
      outputs [i] = null; 
    }
    
    dataAP1 = new long [8];
    dataBP1 = new long [8];
    sideBandP1 = new int [8];
    dataAP2 = new long [8];
    dataBP2 = new long [8];
    sideBandP2 = new int [8];
    dataAP3 = new long [8];
    dataBP3 = new long [8];
    sideBandP3 = new int [8];
    dataAP4 = new long [8];
    dataBP4 = new long [8];
    sideBandP4 = new int [8];    
    
    for (int i = 0; i < 8; i++) {
      dataAP1 [i] = 0;
      dataBP1 [i] = 0;
      dataAP2 [i] = 0;
      dataBP2[i] = 0;
      dataAP3[i] = 0;
      dataBP3[i] = 0;
      dataAP4[i] = 0; 
      dataBP4[i] = 0;
      sideBandP1 [i] = 0; 
      sideBandP2 [i] = 0; 
      sideBandP3 [i] = 0; 
      sideBandP4 [i] = 0; 
    }
    
    crossBarState = new int [8]; 
    portState = new AnsibleRouterV1SM [8]; 
    for (int i = 0; i < 8; i++) {
      crossBarState [i] = -1; // start out unhooked
      portState [i] = new AnsibleRouterV1SM (this, i); // init state machine
    }

    textAttrs = new String [NUMATTRS];
    for (int i = 0; i < NUMATTRS; i++)
      textAttrs [i] = null;
  }

  private Rectangle tempRect = new Rectangle(); 
  private Point zeroPoint = new Point (0, 0); 
  private Point txPoint = new Point (0, 0);

  
  /**
   * Orientation is in degrees. For 45-135 and 225-315 the body is turned, so width and height
   * swap.
   */
  public boolean checkClicked (double scaleX, double scaleY, Point p) {
    this.scaleX = scaleX; this.scaleY = scaleY; // the clicked panel's scale, not the last painted one
    // determine the orientation, return right bounding rectangle accordingly
    if (orientation >= 315 || orientation < 45) 
      return checkRect (0, 0, WIDTH, HEIGHT, p);
    if (orientation >= 45 && orientation < 135) 
      return checkRect (0, 0, HEIGHT, WIDTH, p);
    if (orientation >= 135 && orientation < 225) 
      return checkRect (0, 0, WIDTH, HEIGHT, p);
    return checkRect (0, 0, HEIGHT, WIDTH, p);
  }
  
  private boolean checkRect (int x, int y, int w, int h, Point p) {
    Rectangle r = new Rectangle ((int) ((x + xLoc) * scaleX),
        (int) ((y + yLoc) * scaleY),
        (int) (w * scaleX),
        (int) (h * scaleY));
    return (r.contains (p));
  }

  /**
   * Starts at 1 so the blocked ratio in drawSelf always has a nonzero divisor.
   */
  private long attemptedRoutes = 1; 
  private long blockedRoutes = 0; 
  private Color profColor = new Color (255,255,255);
  public double COLOR_WEIGHT = 0.25; // weight of color effect
  
  public void toggleVerbose () { 
    verbose = !verbose;
  }
  
  /**
   * Scale is stored before the paintable check so checkClicked and fillRect use the latest scale.
   */
  public void drawSelf(Graphics g, double newScaleX, double newScaleY, boolean details, Rectangle viewPort) {
    scaleX = newScaleX;
    scaleY = newScaleY;
    if(!paintable)
      return;
    Graphics2D g2 = (Graphics2D) g;

    // With COLOR_WEIGHT 0.25, a blocked share of 0.1 gives 255 - 0.1*255*4 = 153. A share of 0.25
    // or more gives 0, full red.
    int cVal = (int) (255 - (((double) blockedRoutes) / (double) attemptedRoutes) * 255 * (1.0 / COLOR_WEIGHT)); 
    if (cVal < 0) cVal = 0; 
    if (cVal > 255) cVal = 255; 
    profColor = new Color (255, cVal, cVal);
    g2.setColor (profColor);
    
    if (orientation >= 315 || orientation < 45) 
      fillRect (g2, 0, 0, WIDTH, HEIGHT);
    else if (orientation >= 45 && orientation < 135) 
      fillRect (g2, 0, 0, HEIGHT, WIDTH);
    else if (orientation >= 135 && orientation < 225) 
      fillRect (g2, 0, 0, WIDTH, HEIGHT);
    else
      fillRect (g2, 0, 0, HEIGHT, WIDTH);
    g2.setColor(Color.black);
    
    // draw ports
    for (int i = 0; i < 16; i++)
      g2.drawLine((int) (portX [i] * scaleX), (int) (portY [i] * scaleY),
                  (int) (portXattach [i] * scaleX), (int) (portYattach [i] * scaleY));

    // draw in-port to out-port connections here
    g2.setColor (Color.yellow); 
    // Output i sits at port index i+8 and is joined to its input port.
    for (int i = 0; i < 8; i++) 
      if (crossBarState [i] != -1) 
        g2.drawLine ((int) (portX [i + 8] * scaleX), 
                     (int) (portY [i + 8] * scaleY), 
                     (int) (portX [crossBarState [i]] * scaleX), 
                     (int) (portY [crossBarState [i]] * scaleY)); 
    
    // draw text
    if (verbose && details) {
      // Slot 0 is the name. Slots 1-8 show state machine i-1 and crossbar entry i-1.
      textAttrs [0] = uniqueName;
      for (int i = 1; i < NUMATTRS; i++) // output state machine and value 
        textAttrs [i] = portState [i - 1].getStateString () + " : " + crossBarState [i - 1];
      drawRotatedText (g2, viewPort);
    }
  }
  
  /**
   * Fills, then outlines in black, so the graphics color is left black.
   */
  private void fillRect(Graphics2D g, int x, int y, int w, int h) {
    g.fillRect ((int) ((x + xLoc) * scaleX),
                (int) ((y + yLoc) * scaleY),
                (int) (w * scaleX),
                (int) (h * scaleY));
    g.setColor(Color.black);
    g.drawRect ((int) ((x + xLoc) * scaleX),
                (int) ((y + yLoc) * scaleY),
                (int) (w * scaleX),
                (int) (h * scaleY));
  }

  
  
  /**
   * Skipped below 0.45 scale. Each line steps 24 units along the rotated down direction, and a
   * line is drawn only if its rotated origin lies inside viewPort.
   */
  private void drawRotatedText(Graphics2D g2, Rectangle viewPort) {
    // this is a helper function for generating rotated text for our components
    int yinc = 24; 
    TextLayout textTl; 
    AffineTransform textAt; 

    if (scaleX < 0.45 ||
        scaleY < 0.45)
      return;
    
    for (int i = 0; i < NUMATTRS; i++) {
      if (textAttrs[i] == null)
        continue;
      textTl = new TextLayout(textAttrs[i], new Font("Courier New", Font.BOLD, 20),
                              g2.getFontRenderContext());
      textAt = new AffineTransform(); // new rotation and translation
      if (orientation >= 315 || orientation < 45)
        textAt.translate (textXorig * scaleX, textYorig * scaleY + yinc * i * scaleY);
      else if (orientation >= 45 && orientation < 135)
        textAt.translate (textXorig * scaleX - yinc * i * scaleX, textYorig * scaleY);
      else if (orientation >= 135 && orientation < 225)
        textAt.translate (textXorig * scaleX, textYorig * scaleY - yinc * i * scaleY);
      else 
        textAt.translate (textXorig * scaleX + yinc * i * scaleX, textYorig * scaleY);
      textAt.scale(scaleX, scaleY); 
      textAt.rotate (orientation * (Math.PI / 180));
      g2.setColor(Color.black);
      AffineTransform saveXform = g2.getTransform();
      textAt.transform(zeroPoint, txPoint);
      if (viewPort.contains (txPoint)) {
        g2.fill (textTl.getOutline (textAt));
        g2.setTransform (saveXform);
      }
    }
  }
  
  /**
   * Ports sit at (1 + i + i/2) * 25 along the edge: 25, 50, 100, 125, 175, 200, 250, 275. That
   * pairs them with a gap, and the last, 275, stays below HEIGHT 300.
   */
  public void setGfxAttributes (String newUniqueName, int newXLoc, int newYLoc,
      int newOrientation,
      int newRVal, int newGVal, int newBVal) {
    int i, spacing = 25; // spacing in pixels between routing arrows

    paintable = true; 
    uniqueName = newUniqueName;
    xLoc = newXLoc;
    yLoc = newYLoc;
    orientation = newOrientation;
    rVal = newRVal;
    bVal = newBVal; 
    gVal = newGVal; 

    // calculate x and y points of routing arrows and attachment points to body
    if (orientation >= 45 && 
        orientation < 135) { // rotate to the right 1 time
      // Inputs go on the top edge, outputs on the bottom edge at yLoc + WIDTH.
      for (i = 0; i < 16; i++) {
        if (i < 8) { 
          portX [i] = ((1 + i + i / 2) * spacing + xLoc);
          portXattach [i] = ((1 + i + i / 2) * spacing + xLoc);
          portY [i] = yLoc - PORT_LENGTH;
          portYattach [i] = yLoc;
        } else {
          portX [i] = ((1 + (i - 8) + (i - 8) / 2) * spacing + xLoc);
          portXattach [i] = ((1 + (i - 8) + (i - 8) / 2) * spacing + xLoc);
          portY [i] = yLoc + PORT_LENGTH + WIDTH;
          portYattach [i] = yLoc + WIDTH;            
        }
      }
      
      // Corner where the rotated text starts for this orientation.
      textXorig = xLoc + HEIGHT; // rotated logic for text generation
      textYorig = yLoc;
    }
    
    else if (orientation >= 135 && 
             orientation < 225) { // rotate to the right 2 times
      // Mirrored layout: outputs go on the left edge, inputs on the right.
      for (i = 0; i < 16; i++) {
        if (i < 8) { 
          portY[i + 8] = ((1 + i + i / 2) * spacing + yLoc);
          portYattach[i + 8] = ((1 + i + i / 2) * spacing + yLoc);
          portX[i + 8] = xLoc - PORT_LENGTH;
          portXattach[i + 8] = xLoc;
        } else {
          portY[i - 8] = ((1 + (i - 8) + (i - 8) / 2) * spacing + yLoc);
          portYattach[i - 8] = ((1 + (i - 8) + (i - 8) / 2) * spacing + yLoc);
          portX[i - 8] = xLoc + PORT_LENGTH + WIDTH;
          portXattach[i - 8] = xLoc + WIDTH;            
        }
      }             

      textXorig = xLoc + WIDTH; // rotated logic for text generation
      textYorig = yLoc + HEIGHT;
    }
    
    // rotate to the right 3 times 
    else if (orientation >= 225 && orientation < 315) { 
      // Outputs go on the top edge, inputs on the bottom.
      for (i = 0; i < 16; i++) {
        if (i < 8) { 
          portX [i + 8] = ((1 + i + i / 2) * spacing + xLoc);
          portXattach [i + 8] = ((1 + i + i / 2) * spacing + xLoc);
          portY [i + 8] = yLoc - PORT_LENGTH;
          portYattach [i + 8] = yLoc;
        } else {
          portX [i - 8] = ((1 + (i - 8) + (i - 8) / 2) * spacing + xLoc);
          portXattach [i - 8] = ((1 + (i - 8) + (i - 8) / 2) * spacing + xLoc);
          portY [i - 8] = yLoc + PORT_LENGTH + WIDTH;
          portYattach [i - 8] = yLoc + WIDTH;            
        }
      }
      
      textXorig = xLoc; // rotated logic for text generation
      textYorig = yLoc + WIDTH;
    }
    
    // up is normal
    else { 
      // Inputs go on the left edge, outputs on the right.
      for (i = 0; i < 16; i++) {
        if (i < 8) { 
          portY [i] = ((1 + i + i / 2) * spacing + yLoc);
          portYattach [i] = ((1 + i + i / 2) * spacing + yLoc);
          portX [i] = xLoc - PORT_LENGTH;
          portXattach [i] = xLoc;
        } else {
          portY [i] = ((1 + (i - 8) + (i - 8) / 2) * spacing + yLoc);
          portYattach [i] = ((1 + (i - 8) + (i - 8) / 2) * spacing + yLoc);
          portX [i] = xLoc + PORT_LENGTH + WIDTH;
          portXattach [i] = xLoc + WIDTH;            
        }
      }
      
      textXorig = xLoc; // rotated logic for text generation
      textYorig = yLoc;
    }
  }  
  
  public String getUniqueName () {
    return uniqueName;
  }
  
  public int getWidth() {
    return WIDTH;
  }
  
  public int getHeight() {
    return HEIGHT;
  }
  
  public int getXLoc() {
    return xLoc;
  }

  public int getYLoc() {
    return yLoc;
  }

  public int getPortXLoc(int port) {
    return portX [port];
  }

  public int getPortYLoc(int port) {
    return portY [port];
  }

  /**
   * Wire.assignOutput checks this bound, so wires can feed only input ports 0-7.
   */
  public int maxPorts () {
    return 8;
  }

  /**
   * Ports 8-15 map to outputs 0-7. Each output takes one wire; a second assignment returns false
   * and keeps the first.
   */
  public boolean assignOutput (AnsibleWire wire, int port) {
    if (port < 8 || port > 15) {
      System.out.println ("Attempt to assign to a non-output port on " + uniqueName + " port " + port);
      return false;
    }
    port -= 8;
    if (outputs [port] == null) 
      outputs [port] = wire;

    else
      return false;
    
    return true;
  }

  /////////////////////////////////////
  // handle downward network traffic at time T: drive out onto un-registered
  // data buses, accept status input; if we have network error, assert false
  /////////////////////////////////////

  public boolean assertData (boolean valid, long dataA, long dataB, int sideBand, int port) {
    // An invalid cycle leaves P1 holding the previous word. port indexes the input ranks 0-7.
    if (valid) { // handle incoming network traffic from down port
        dataAP1 [port] = dataA;
        dataBP1 [port] = dataB;
        sideBandP1 [port] = sideBand;
    }
    return true; 
  }

  /**
   * Outputs come in pairs: toDirection d means outputs 2d and 2d+1. One is picked at random and
   * its sibling is the fallback, so d = 1 tries 2 or 3. Every call counts toward the blocked-ratio
   * color.
   */
  public boolean allocate (int fromPort, int toDirection) {
    // direction 0 is down, direction one is up, and so on
    attemptedRoutes++; 
    int direction = rand.nextInt (2);
    
    direction += toDirection * 2; // shift to port direction pairs
    if (crossBarState [direction] == -1) {
      crossBarState [direction] = fromPort; // successful allocation, no contention
      return true; 
    }    
    // try to allocate other port, if there's one left
    if (direction % 2 == 0) {  // oops, collision, see if alternative 'up' 
      if (crossBarState [direction + 1] == -1) { // handle a partially full mini-crossbar
        crossBarState [direction + 1] = fromPort; // successful alternate up allocation
        return true; 
      }
    } else
    if (crossBarState [direction - 1] == -1) { // try alternative down 
      crossBarState [direction - 1] = fromPort; 
      return true; 
    }
    
    blockedRoutes++;
    return false; // everything's taken, man--sorry
  }
  
  /**
   * Frees only the first output held by fromPort. The state machine deallocates before each
   * allocate, so a port holds at most one.
   */
  public boolean deallocate (int fromPort) {
    for (int i = 0; i < 8; i++) {
      if (crossBarState [i] == fromPort) {
        crossBarState [i] = -1;
        return true; // got it, no sweat
      }
    }
    return false; // looks like this port wasn't allocated
  }

  /**
   * Drives P4, which was filled through the crossbar by the last netUpdate.
   */
  public void netAssert () { // drive out values at the right time--use register values
    for (int i = 0; i < 8; i++) 
        if (outputs [i] != null) // skip unconnected ports
          outputs [i].assertData (true, dataAP4 [i], dataBP4 [i], sideBandP4 [i]);
  }

  /**
   * State machines run first, so a route made this cycle already carries this update's P3. They
   * read and may rewrite the P2 header before it moves on.
   */
  public void netUpdate () { // handle all state machines with registered values from previous cycle
    for (int i = 0; i < 8; i++) portState [i].doRoute (); 

    // advance the ranks: P3 through the crossbar to P4, then P2 to P3, then P1 to P2
    for (int i = 0; i < 8; i++) {
      if (crossBarState [i] != -1) {
        dataAP4 [i] = dataAP3 [crossBarState [i]];
        dataBP4 [i] = dataBP3 [crossBarState [i]];
        sideBandP4 [i] = sideBandP3 [crossBarState [i]];
      } else {
        // Unrouted outputs drive zeros, so the valid and frame bits are clear downstream.
        dataAP4 [i] = 0;
        dataBP4 [i] = 0;
        sideBandP4 [i] = 0;
      }
    }
    
    for (int i = 0; i < 8; i++) {
      dataAP3 [i] = dataAP2 [i];
      dataBP3 [i] = dataBP2 [i];
      sideBandP3 [i] = sideBandP2 [i];
    }
    
    for (int i = 0; i < 8; i++) {
      dataAP2 [i] = dataAP1 [i];
      dataBP2 [i] = dataBP1 [i];
      sideBandP2 [i] = sideBandP1 [i];
    }
  } 
}
