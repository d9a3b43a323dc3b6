/*
 * Carries one word, two longs plus a sideband int, from a driver to a single port of another
 * component, and draws itself as a line coloured by sideband state. A driver stores the word with
 * assertData; netAssert forwards it with destPort to the destination's assertData, and netUpdate
 * does nothing, so the wire adds no clock stage of its own.
 */
package adam.AnsibleNet;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;

public class Wire implements AnsibleWire {
  /**
   * Sideband layout: bit 14 valid, bit 13 frame, bits 8 to 11 up-route position, bits 0 to 7
   * up-route destination, bits 15 to 26 down route (0xFFF shifted by 15 is 0x7FF8000); typeMask
   * shares bits 0 to 7 with the up-route destination.
   */
  public static final int validMask =           0x00004000;
  public static final int upRoutePosMask =      0x00000F00;
  public static final int upRouteDestmask =     0x000000FF;

  public static final int validPos =   14;
  public static final int upRoutePosPos = 8;
  public static final int upRouteDestPos = 0;
  
  public static final int framePos = 13;
  public static final int frameMask = 0x0000002000;
  
  public static final int downRoutePos = 15;
  public static final int downRouteMask = 0x000FFF <<  downRoutePos;

  public static final int typePos =             0;
  public static final int typeMask =            0x000000FF;
  
  int xLocSrc; 
  int yLocSrc;
  int xLocDst; 
  int yLocDst;
	String uniqueName;
  boolean valid;
  long dataA, dataB;
  int sideBand;
  AnsibleComponent destComponent; 
  int destPort; 
  boolean verbose = false; 
  
  public boolean checkClicked(double scaleX, double scaleY, Point p) {
    Line2D l2 = new Line2D.Double (xLocSrc * scaleX, 
        yLocSrc * scaleY, 
        xLocDst * scaleX, 
        yLocDst * scaleY);
    // Only the segment ends are scaled, so p is compared as given; a hit is any point less than
    // CLICK_RANGE, 2 pixels, from the segment.
    Point2D p2 = new Point2D.Double (p.x, p.y); 
    
    if (l2.ptSegDist (p2) < CLICK_RANGE)
      return true;
    
    return false;
  }
  
  public void toggleVerbose () {
    verbose = !verbose;
  }
  
  public void drawSelf(Graphics g, double newScaleX, double newScaleY, boolean details) {
  	Graphics2D g2 = (Graphics2D) g;
  	
  	// Valid takes priority over frame: a header word draws red, other in-frame words blue, idle
  	// wires light grey.
  	if ((sideBand & Wire.validMask) != 0) 
  	  g2.setColor(Color.red);
  	else if ((sideBand & Wire.frameMask) != 0) 
  	  g2.setColor(Color.blue);
  	else 
  	  g2.setColor(Color.lightGray);
  	
    g2.drawLine((int)(xLocSrc * newScaleX), 
                (int)(yLocSrc * newScaleY),
                (int)(xLocDst * newScaleX),
                (int)(yLocDst * newScaleY));
    
    if (details && verbose) { // draw some state data
      g2.setColor (Color.black);
      if ((sideBand & Wire.frameMask) == 0)
        g2.drawString ("XXXX", (int) (xLocSrc * newScaleX), (int) (yLocSrc * newScaleY));
      else {
        String hexSideBand = Integer.toHexString (sideBand);
        g2.drawString (hexSideBand + ", " + Long.toHexString (dataA) + ", " + Long.toHexString (dataB)
                       , (int) (xLocSrc * newScaleX), (int) (yLocSrc * newScaleY));
      }
    }
  }

  public void setGfxAttributes(String newUniqueName, 
		  int newXLocSrc, int newYLocSrc, 
		  int newXLocDst, int newYLocDst) {
  	uniqueName = newUniqueName;
    xLocSrc = newXLocSrc;
    yLocSrc = newYLocSrc;
    xLocDst = newXLocDst;
    yLocDst = newYLocDst;
  }
  
  public String getUniqueName() {
  	return uniqueName;
  }
  
  public void assignOutput (AnsibleComponent comp, int port) {
    // A port at or beyond maxPorts is reported and any earlier destination is kept.
    if (comp.maxPorts () <= port)
      System.out.println ("Error assigning wire " + uniqueName + " to input port " + port
                          + " on component " + comp.getUniqueName ());
    else {
      destComponent = comp;
      destPort = port;
    }
  }

  public boolean assertData(boolean newValid, long newDataA, long newDataB, int newSideBand) {
    if (newValid) {
      dataA = newDataA;
      dataB = newDataB;
      sideBand = newSideBand;
      valid = newValid;
      return true;
    } 
    // An invalid assert clears only the flag; the last word stays, so the wire keeps its colour
    // and netAssert forwards that word marked invalid.
    valid = newValid;
    return false;
  }

  public void netAssert () {
    if (destComponent != null) 
      destComponent.assertData (valid, dataA, dataB, sideBand, destPort);
  }
  
  public void netUpdate () {
  }
}
