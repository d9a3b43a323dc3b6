/*
 * Shows the drawn network scaled by a zoom factor inside a scroll pane, and turns mouse clicks and
 * keys into actions on it. A mouse press only records the point and asks for a repaint. The next
 * paintComponent then asks adn which component lies under that point, acts on it by its runtime
 * class name, and paints the nets at the panel's current size. moreInit must run before any
 * zooming, painting or key handling, because those use adn, agp and jsp. Each zoom change resizes
 * the panel from adn's preferred size and reports the visible area to agp.
 */
package adam;

import adam.AnsibleNet.AnsibleRouterV1;
import adam.AnsibleNet.Wire;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class AdamZoomPanel extends JPanel implements KeyListener, FocusListener
{
    /**
     *  The AdamZoomPanel contains the AdamDrawNet object and is where zooming
     *  is accomplished on the main screen.
     */
    Point point;
    /**
     * Set by the mouse handler and cleared once paintComponent has handled the click at point.
     */
    boolean clickHappened;
    AdamDrawNet adn;
    /**
     * Multiplier applied to adn's preferred size; 1.0 draws the network at its natural size.
     */
    double curZoomLevel = 1.0;
    AdamGlobalPanel agp;
    JScrollPane jsp;

    public AdamZoomPanel()
    {
        setAutoscrolls(true);
        // Record the click; the next paint resolves and handles it.
        addMouseListener(new MouseAdapter()
        {
            public void mousePressed(MouseEvent e)
            {
                int x = e.getX();
                int y = e.getY();
                requestFocusInWindow(); // the keys go to the zoom panel
                // The first press creates the Point, and later presses overwrite its coordinates
                // in place.
                if (point == null)
                {
                    clickHappened = true;
                    point = new Point(x, y);
                }
                else
                {
                    clickHappened = true;
                    point.x = x;
                    point.y = y;
                }
                AdamZoomPanel.this.repaint();
            }
        });
    }

    boolean getAutoScrolls()
    {
        return true;
    }

    /**
     * Stores the collaborators and gives agp its first zoom rectangle.
     */
    public void moreInit(AdamDrawNet adamDrawNet, AdamGlobalPanel adamGlobalPanel, JScrollPane scrollPane)
    {
        adn = adamDrawNet;
        agp = adamGlobalPanel;
        jsp = scrollPane;
        Rectangle r = jsp.getViewportBorderBounds();
        agp.setZoomRect(r, getBounds());
    }

    public void zoomIn()
    {
        // The factors 1.25 and 0.8 are inverses, so zooming in and then out returns 1.0 to 1.0.
        setZoomLevel(curZoomLevel * 1.25);
    }

    public void zoomOut()
    {
        setZoomLevel(curZoomLevel * 0.8);
    }

    public void setZoomLevel(double zoom)
    {
        // For example, a preferred size of 800x600 at zoom 1.25 gives 1000x750, with fractions
        // truncated by the casts. The preferred size is what tells the scroll pane about the new
        // extent.
        Dimension targetSize = adn.getPreferredSize();
        Dimension newSize = new Dimension(
            (int) (targetSize.width * zoom),
            (int) (targetSize.height * zoom));
        setSize(newSize);
        setPreferredSize(newSize);
        curZoomLevel = zoom;
        agp.setZoomRect(jsp.getVisibleRect(), getBounds());
    }

    public void paintComponent(Graphics g)
    {
        super.paintComponent(g);
        
        if (clickHappened)
        {
            // The hit test uses the current scaled size, so it matches what the last paint drew.
            Object o = adn.getClickedComponent(this.getSize(), point);
            if (o != null)
            {
                Dimension screenSize;
                // Names are compared exactly, so a subclass of any of these falls through to the
                // final branch.
                if ( o.getClass().getName().equals("adam.AnsibleNet.AnsibleRouterV1") )
                {
                    AnsibleRouterV1 arv = (AnsibleRouterV1) o;
                    arv.toggleVerbose();
                }
                else if ( o.getClass().getName().equals("adam.ProcNode") )
                {
                    ProcNode pn = (ProcNode) o;
                    ProcNodeMgr pnMgr = new ProcNodeMgr(pn);
                    screenSize = Toolkit.getDefaultToolkit().getScreenSize();
                    // Places the 600x300 window so that its centre lies a third of the way across
                    // and down the screen.
                    pnMgr.setLocation(screenSize.width / 3 - 300,
                        screenSize.height / 3 - 150);
                    pnMgr.setSize(600, 300);
                    pnMgr.show();
                    pnMgr.repaint();
                }
                else if ( o.getClass().getName().equals("adam.AnsibleNet.Wire") )
                {
                    Wire w = (Wire) o;
                    w.toggleVerbose();
                }
                else
                {
                    System.out.println("Unrecognized " +
                        "component type selected: " +
                        o.getClass().getName());
                }
            }
            g.setColor(Color.black);
            clickHappened = false;
        }
        Rectangle bounds = getBounds();
        // Inside a viewport, a scrolled panel has a negative x and y. Taking the absolute value
        // gives the scroll offset, paired with the full panel size.
        Rectangle absBounds = new Rectangle(
            (int) Math.abs((bounds.getX())), (int) Math.abs(bounds.getY()),
            (int) bounds.getWidth(), (int) bounds.getHeight());
        adn.paintNets(g, this.getSize(), true, absBounds);
    }

    public boolean isFocusTraversible()
    {
        return true;
    }

    public void keyTyped(KeyEvent e)
    {
    }

    public void keyPressed(KeyEvent e)
    {
        // Keys: a zooms in, o zooms out, ; scrolls up 100 pixels, q scrolls down, j scrolls left
        // and k scrolls right.
        if (e.getKeyChar() == 'a')
        {
            zoomIn();
        }
        else if (e.getKeyChar() == 'o')
        {
            zoomOut();
        }
        else if (e.getKeyChar() == ';')
        {
            Rectangle r = jsp.getVisibleRect();
            Rectangle b = getBounds();
            int jump = (int) ((b.height / r.height) * (r.height * 0.1));
            // Here -b.x and -b.y give the current view origin in panel coordinates. Shifting y by
            // 100 and calling scrollRectToVisible moves the view by that amount.
            Rectangle nr = new Rectangle(-1 * b.x,
                -1 * b.y - 100, r.width, r.height);
            scrollRectToVisible(nr);
        }
        else if (e.getKeyChar() == 'q')
        {
            Rectangle r = jsp.getVisibleRect();
            Rectangle b = getBounds();
            int jump = (int) ((b.height / r.height) * (r.height * 0.1));
            Rectangle nr = new Rectangle(-1 * b.x,
                -1 * b.y + 100, r.width, r.height);
            scrollRectToVisible(nr);
        }
        else if (e.getKeyChar() == 'j')
        {
            Rectangle r = jsp.getVisibleRect();
            Rectangle b = getBounds();
            Rectangle nr = new Rectangle(-1 * b.x - 100, -1 * b.y,
                r.width, r.height);
            scrollRectToVisible(nr);
        }
        else if (e.getKeyChar() == 'k')
        {
            Rectangle r = jsp.getVisibleRect();
            Rectangle b = getBounds();
            Rectangle nr = new Rectangle(-1 * b.x + 100, -1 * b.y,
                r.width, r.height);
            scrollRectToVisible(nr);
        }
        // Runs after every key, even a scroll key or an unhandled one, so the panel size and agp's
        // zoom rectangle are refreshed each time.
        setZoomLevel(curZoomLevel);
        repaint();
    } // End keyPressed

    public void keyReleased(KeyEvent e)
    {
    }

    public void focusGained(FocusEvent e)
    {
    }

    public void focusLost(FocusEvent e)
    {
    }

} // End AdamZoomPanel
