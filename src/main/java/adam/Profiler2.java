/*
 * Builds a frame with a Core and Net tab container in the center and a scrollable side panel on
 * the west, using the same layout steps as the main profiler window. Its panels get no charts and
 * it has no hook or update methods, so it shows an empty layout.
 */
package adam;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;

// Alternative profiler window layout with Core and Net tabs and a side panel.

public class Profiler2 extends JFrame {
    BorderLayout borderLayout1 = new BorderLayout();
    JTabbedPane infoTab = new JTabbedPane();
    JScrollPane infoPanel = new JScrollPane();
    JScrollPane niInfoPanel = new JScrollPane();
    JPanel corePanel = new JPanel();
    JPanel netPanel = new JPanel();
    JMenuBar jMenuBar1 = new JMenuBar();
    JMenu fileMenu = new JMenu();
    JMenuItem exitItem = new JMenuItem();
    JScrollPane vBoxPane = new JScrollPane();
    JPanel vBoxPanel = new JPanel();
    /**
     * Any exception from building the layout is printed and the frame is left as far as it got.
     */
    public Profiler2() {
        try {
            jbInit();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The Core and Net panels have fixed minimum and preferred sizes, so their scroll panes show
     * scroll bars once the window is smaller than that.
     */
    private void jbInit() throws Exception {
        this.getContentPane().setLayout(borderLayout1);
        infoTab.setTabPlacement(SwingConstants.BOTTOM);
        infoPanel.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        fileMenu.setText("File");
        exitItem.setText("Exit");
        exitItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                exitItem_actionPerformed(e);
            }
        });
        corePanel.setMinimumSize(new Dimension(600, 1000));
        corePanel.setPreferredSize(new Dimension(600, 1000));
        netPanel.setMinimumSize(new Dimension(600, 1200));
        netPanel.setPreferredSize(new Dimension(600, 1200));
        // The minimum width (200) is larger than the preferred width (150).
        vBoxPanel.setMinimumSize(new Dimension(200, 300));
        vBoxPanel.setPreferredSize(new Dimension(150, 300));
        this.setJMenuBar(jMenuBar1);
        this.getContentPane().add(infoTab, BorderLayout.CENTER);
        infoTab.add(infoPanel, "Core");
        infoPanel.getViewport().add(corePanel, null);
        infoTab.add(niInfoPanel, "Net");
        this.getContentPane().add(vBoxPane, BorderLayout.WEST);
        niInfoPanel.getViewport().add(netPanel, null);
        jMenuBar1.add(fileMenu);
        fileMenu.add(exitItem);
        vBoxPane.getViewport().add(vBoxPanel, null);
    }
    // The Exit item has no effect in this layout.
    void exitItem_actionPerformed(ActionEvent e) {

    }
}
