/*
 * Declares what every wire offers: hit testing, drawing and naming for the display, plus
 * simulation hooks where assignOutput binds the destination port, assertData stores a driven word,
 * and netAssert and netUpdate run in each cycle's two phases.
 */
package adam.AnsibleNet;

import java.awt.Graphics;
import java.awt.Point;

public interface AnsibleWire {
  final static int CLICK_RANGE = 2; // don't get obscene with the intersect

  abstract public void toggleVerbose (); 
  
  // Graphics interface stuff
  abstract public boolean checkClicked(double scaleX, double scaleY, Point p);
  abstract public void drawSelf(Graphics g, double scaleX, double scaleY, boolean details);
  abstract public void setGfxAttributes(String uniqueName,
  		                                  int xLocSrc, int yLocSrc,
  		                                  int xLocDst, int yLocDst);
  
  abstract public String getUniqueName();

  // class private stuff
  abstract public void assignOutput(AnsibleComponent comp, int port);
  abstract public boolean assertData (boolean valid, long dataA, long dataB, int sideBand);
  abstract public void netAssert();
  abstract public void netUpdate();
}
