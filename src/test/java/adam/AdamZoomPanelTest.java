package adam;

import static org.junit.jupiter.api.Assertions.*;

import adam.AnsibleNet.AnsibleRouterV1;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import org.junit.jupiter.api.Test;

// The ADAM Manager's zoom panel (needs a display: AdamManager is a window).
class AdamZoomPanelTest {

    @Test
    void keysZoomAfterAClickInThePanel() throws Exception {
        AdamManager mgr = new AdamManager();
        try {
            // A large window, so the zoom panel is on screen with room for the click below.
            mgr.setSize(1024, 1024);
            mgr.show();
            Robot r = new Robot();
            // A short pause after each robot event, so every event reaches the window in turn.
            r.setAutoDelay(20);
            r.waitForIdle();
            Point p = mgr.zoomPanel.getLocationOnScreen();
            // The click inside the panel comes first; the key press is expected to zoom only after
            // it.
            r.mouseMove(p.x + 20, p.y + 20);
            r.mousePress(InputEvent.BUTTON1_DOWN_MASK);
            r.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
            r.waitForIdle();
            r.keyPress(KeyEvent.VK_A);
            r.keyRelease(KeyEvent.VK_A);
            r.waitForIdle();
            // A single press of A must leave the zoom level at exactly 1.25.
            assertEquals(1.25, mgr.zoomPanel.curZoomLevel, 1e-9);
        } finally {
            mgr.dispose();
        }
    }

    // the overview paints the same components at its own scale; a click in the zoom panel
    // still finds what is drawn there
    @Test
    void clickFindsComponentAtTheZoomPanelsScale() {
        AdamManager mgr = new AdamManager();
        try {
            mgr.concurrentMemItem_actionPerformed(null); // a Debug menu item: the 4-node net
            BufferedImage img = new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB);
            Rectangle all = new Rectangle(0, 0, 10, 10);
            Dimension zoom = mgr.adn.getPreferredSize(); // scale 1
            mgr.adn.paintNets(img.getGraphics(), zoom, true, all);
            // A second paint at another size must not change what the lookup at the zoom scale
            // finds.
            mgr.adn.paintNets(img.getGraphics(), new Dimension(300, 300), false, all);
            Object o = mgr.adn.getClickedComponent(zoom, new Point(850, 100)); // rtr0UP at 750,0
            assertEquals("rtr0UP", ((AnsibleRouterV1) o).getUniqueName());
            o = mgr.adn.getClickedComponent(zoom, new Point(100, 100)); // proc0.0 at 50,0
            assertEquals(0, ((ProcNode) o).getNodeID());
        } finally {
            mgr.dispose();
        }
    }

    // cancelling File | Load Nets... keeps the loaded nets
    @Test
    void cancelledLoadKeepsTheNets() {
        AdamManager mgr = new AdamManager();
        try {
            mgr.concurrentMemItem_actionPerformed(null); // the 4-node net
            // With both answers null, the load below behaves as if the file dialog was cancelled.
            ProcNodeMgrTest.answer(null, null);
            mgr.loadNetItem_actionPerformed(null);
            // The 4-node net's two processors are still there, so nothing was cleared.
            assertEquals(2, mgr.processors.length);
        } finally {
            mgr.dispose();
        }
    }
}
