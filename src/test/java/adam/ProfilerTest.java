/*
 * Opens the profiler window and handles the Net and Mem tabs in turn. For each it selects the tab
 * and waits for AWT to go idle, then on the event thread calls update and repaint. Each chart
 * component in that tab's panel must then have a non-empty dirty region, meaning a repaint is
 * pending for it.
 */
package adam;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.Test;

// The profiler window (needs a display).
class ProfilerTest {

    @Test
    void repaintRefreshesTheNetAndMemCharts() throws Exception {
        Profiler p = new Profiler();
        try {
            p.attachGUI();
            for (int tab = 1; tab <= 2; tab++) {   // Net, Mem
                final int t = tab;
                SwingUtilities.invokeAndWait(() -> p.infoTab.setSelectedIndex(t));
                new java.awt.Robot().waitForIdle();
                SwingUtilities.invokeAndWait(() -> {
                    p.update();
                    p.repaint();
                    Component[] c = (t == 1 ? p.netPanel : p.memPanel).getComponents();
                    for (int i = 0; i < c.length; i++)
                        assertFalse(RepaintManager.currentManager(c[i]).getDirtyRegion((javax.swing.JComponent) c[i]).isEmpty(), t + " " + i);
                });
            }
        } finally {
            p.dispose();
        }
    }
}
