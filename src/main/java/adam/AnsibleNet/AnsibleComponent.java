package adam.AnsibleNet;

// A part of the Ansible network (a router or a processor node): drawn, clicked, wired and stepped.

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

public interface AnsibleComponent {
  public boolean checkClicked(double scaleX, double scaleY, Point p);
  public void drawSelf(Graphics g, double scaleX, double scaleY, boolean details, Rectangle viewPort);
  public void setGfxAttributes(String uniqueName, int xLoc, int yLoc, int orientation,
                               int rVal, int gVal, int bVal);
  public String getUniqueName();
  public int getPortXLoc(int port);
  public int getPortYLoc(int port);
  public int maxPorts();
  public boolean assignOutput(AnsibleWire wire, int port);
  public boolean assertData(boolean valid, long dataA, long dataB, int sideBand, int port);
  public void netAssert();
  public void netUpdate();
}
