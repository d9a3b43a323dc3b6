/*
 * Holds the network's component and wire arrays, draws them and finds which one a click hits.
 * Drawing and hit-testing both scale from a natural size (256x256 unless set) to the given display
 * size, as display size divided by natural size. Callers should therefore pass the same dimension
 * to both methods.
 */
package adam;

import adam.AnsibleNet.AnsibleComponent;
import adam.AnsibleNet.AnsibleWire;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

public class AdamDrawNet {
  private int naturalX = 256;
  private int naturalY = 256;

  private AnsibleComponent components[] = null;
  private AnsibleWire wires[] = null;

  public AdamDrawNet() {
  }

  public Dimension getPreferredSize() {
    return (new Dimension(naturalX,naturalY));
  }

  public void setPreferredSize(Dimension d) {
    naturalX = d.width;
    naturalY = d.height;
  }

  public void setNetsAndComps(
      AnsibleComponent comps[], AnsibleWire wire[]) {
    // Stores the callers' array references; later changes to those arrays show up on the next
    // paint.
    components = comps;
    wires = wire;
  }

  Object getClickedComponent( Dimension d, Point p ) {
    double scaleX = d.getWidth()/naturalX;
    double scaleY = d.getHeight()/naturalY;
    // return only a single clicked component
    // even if it's holding a clock wire.
    if( components != null ) {
      for( int i = 0; i < components.length; i++ ) {
        // Components are tested before wires and the first hit wins, e.g. a 512-wide display gives
        // scaleX 2.0 for every check; null means nothing was hit or nothing is loaded.
        if( components[i].checkClicked (scaleX, scaleY, p) )
          return components[i];
      }
    }

    if( wires != null) {
      for( int i = 0; i < wires.length; i++ ) {
        if( wires[i].checkClicked (scaleX, scaleY, p) )
          return wires[i];
      }
    }

    return null;
  }

  void paintNets(Graphics g, Dimension d, boolean details, Rectangle bounds) {
     double scaleX = d.getWidth()/naturalX;
     double scaleY = d.getHeight()/naturalY;

     g.setColor(Color.white);
     // Clears the whole scaled area to white first so earlier frames do not show through.
     g.fillRect(0,0,(int)(naturalX*scaleX),(int)(naturalY*scaleY));

     if( components == null && wires == null ) {
       g.setColor(Color.black);
       g.drawString("No components or wires loaded.",10,20);
     }

     if( components!= null ) {
       for( int i = 0; i < components.length; i++ ) {
         components[i].drawSelf(g,scaleX,scaleY,details,bounds);
       }
     }

     // Wires are drawn after the components, so they paint on top; only the components receive the
     // bounds rectangle.
     if( wires != null ) {
       for( int i = 0; i < wires.length; i++ ) {
         wires[i].drawSelf(g,scaleX,scaleY,details);
       }
     }
  }
}
