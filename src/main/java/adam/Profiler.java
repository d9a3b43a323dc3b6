/*
 * Builds a profiler window and collects simulator statistics for it. The simulator calls the hook
 * methods at any time to add into per-cycle counters or to write running totals and snapshots
 * straight into the shared VariableBox. Once per cycle it calls update(), which pushes each
 * per-cycle counter into its Histogram and HistoryGraph while the window is visible, records peaks
 * in the VariableBox, and zeroes the counter for the next cycle. repaint() then redraws every
 * chart and the VariableBox. The window itself is built once by the constructor through jbInit(),
 * and attachGUI() and detachGUI() only show or hide it.
 */
package adam;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;

// This class holds the histograms and graphs for a profiler.

/*
  The center of the window is a tab container with tabs Core, Net, and Mem,
  holding respectively histograms & charts for core performance,
  network issues, and memory performance.  Each tab is a JScrollPane
  whose panel has a grid layout.

  The left of the window is a VariableBox, which holds value fields
  updated through the hook methods.
*/

public class Profiler
    extends JFrame {

    //------------------------------------------------------------------------
    // Histograms
    //------------------------------------------------------------------------

    // Pqf entropy
    private Histogram histPqfPendingReqs;
    private HistoryGraph graphPqfPendingReqs;
    /**
     * Per-cycle accumulator for this metric. Hook calls add into it, and update() sends its value
     * to the histogram and graph above, compares it with the peak in vBox, and then sets it back
     * to 0.
     */
    private int cyclePqfPendingReqs;
    private Histogram histPqfActiveLines;
    private HistoryGraph graphPqfActiveLines;
    private int cyclePqfActiveLines;

    // Environmental Memory usage and bw
    private Histogram histEMemWriteBW;
    private HistoryGraph graphEMemWriteBW;
    private int cycleEMemWriteBW;
    private Histogram histEMemReadBW;
    private HistoryGraph graphEMemReadBW;
    private int cycleEMemReadBW;

    // Network entropy
    private Histogram histNiSendReqsFromPqf;
    private HistoryGraph graphNiSendReqsFromPqf;
    private int cycleNiSendReqsFromPqf = 0;
    private Histogram histNiWritePortUtil;
    private HistoryGraph graphNiWritePortUtil;
    private int cycleNiWritePortUtil = 0;
    private Histogram histNiLoopbacks;
    private HistoryGraph graphNiLoopbacks;
    private int cycleNiLoopbacks = 0;
    private Histogram histNiPqfWriteQueueDepth;
    private HistoryGraph graphNiPqfWriteQueueDepth;
    private int cycleNiPqfWriteQueueDepth = 0;
    private Histogram histNiXportWriteQueueDepth;
    private HistoryGraph graphNiXportWriteQueueDepth;
    private int cycleNiXportWriteQueueDepth = 0;
    private Histogram histNiCutThroughWriteQueueDepth;
    private HistoryGraph graphNiCutThroughWriteQueueDepth;
    private int cycleNiCutThroughWriteQueueDepth = 0;

    // Memory interface entropy
    private Histogram histMemPendingReqs;
    private HistoryGraph graphMemPendingReqs;
    private int cycleMemPendingReqs;

    private ProcNode pn;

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
    VariableBox vBoxPanel = new VariableBox();

    /**
     * Refers to the same VariableBox object as vBoxPanel, so every field a hook writes through
     * vBox is shown in the panel on the west side. It is public, so callers can also read or set
     * those fields directly.
     */
    public VariableBox vBox = vBoxPanel;

    public static final int DefaultTotalProfPanelWidth = 1100;
    public static final int DefaultTotalProfPanelHeight = 800;
    public static final int DefaultInfoPanelWidth = 650;
    public static final int DefaultInfoPanelHeight = 800;
    public static final int DefaultNiInfoPanelWidth = 650;
    public static final int DefaultNiInfoPanelHeight = 800;
    /**
     * jbInit() sets the grid rows and columns with its own literal values, so changing these
     * constants alone does not change any grid.
     */
    public static final int INFOPANELCOLS = 2;
    public static final int INFOPANELROWS = 4;
    public static final int NIPANELCOLS = 2;
    public static final int NIPANELROWS = 5;
    GridLayout gridLayout1 = new GridLayout();
    GridLayout gridLayout2 = new GridLayout();
    TitledBorder titledBorder1;
    JScrollPane memInfoPanel = new JScrollPane();
    JPanel memPanel = new JPanel();
    GridLayout gridLayout3 = new GridLayout();

    /**
     * Creates every chart before calling jbInit(), because jbInit() adds them to the tab panels.
     */
    public Profiler() {

        // Initialize histograms

        histPqfPendingReqs = new Histogram(1, 16);
        histPqfPendingReqs.setTitle("PQF Pending Reqs");
        graphPqfPendingReqs = new HistoryGraph(128);
        graphPqfPendingReqs.setTitle("PQF Pending Reqs");
        histPqfActiveLines = new Histogram(1, 64);
        histPqfActiveLines.setTitle("PQF Active Lines");
        graphPqfActiveLines = new HistoryGraph(128);
        graphPqfActiveLines.setTitle("PQF Active Lines");
        histEMemWriteBW = new Histogram(1, 64);
        histEMemWriteBW.setTitle("Env Mem Write BW");
        graphEMemWriteBW = new HistoryGraph(128);
        graphEMemWriteBW.setTitle("Env Mem Write BW");
        histEMemReadBW = new Histogram(1, 64);
        histEMemReadBW.setTitle("Env Mem Read BW");
        graphEMemReadBW = new HistoryGraph(128);
        graphEMemReadBW.setTitle("Env Mem Read BW");

        histNiSendReqsFromPqf = new Histogram(1, 3);
        histNiSendReqsFromPqf.setTitle("PQF->NI send reqs/cycle");
        graphNiSendReqsFromPqf = new HistoryGraph(128);
        graphNiSendReqsFromPqf.setTitle("PQF->NI send reqs/cycle");
        histNiWritePortUtil = new Histogram(1, 2);
        histNiWritePortUtil.setTitle("# of NI->PQF write ports used");
        graphNiWritePortUtil = new HistoryGraph(128);
        graphNiWritePortUtil.setTitle("# of NI->PQF write ports used");
        histNiLoopbacks = new Histogram(1, 4);
        histNiLoopbacks.setTitle("# of requests looped back/cycle");
        graphNiLoopbacks = new HistoryGraph(128);
        graphNiLoopbacks.setTitle("# of requests looped back/cycle");
        histNiPqfWriteQueueDepth = new Histogram(1, 4);
        histNiPqfWriteQueueDepth.setTitle("Depth of PQF->NI write queue");
        graphNiPqfWriteQueueDepth = new HistoryGraph(128);
        graphNiPqfWriteQueueDepth.setTitle("Depth of PQF->NI write queue");
        histNiXportWriteQueueDepth = new Histogram(1, 8);
        histNiXportWriteQueueDepth.setTitle("Depth of NI->Xport write queue");
        graphNiXportWriteQueueDepth = new HistoryGraph(128);
        graphNiXportWriteQueueDepth.setTitle("Depth of NI->Xport write queue");

        histNiCutThroughWriteQueueDepth = new Histogram(1, 8);
        histNiCutThroughWriteQueueDepth.setTitle("Depth of PN->Mem write queue");
        graphNiCutThroughWriteQueueDepth = new HistoryGraph(128);
        graphNiCutThroughWriteQueueDepth.setTitle("Depth of PN->Mem write queue");
        histMemPendingReqs = new Histogram(1, 12);
        histMemPendingReqs.setTitle("Concurrent Memory Requests");
        graphMemPendingReqs = new HistoryGraph(128);
        graphMemPendingReqs.setTitle("Concurrent Memory Requests");

        // Any exception from building the layout is only printed, and the constructor goes on with
        // the window only partly built.
        try {
            jbInit();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // These four counters are zeroed after the layout is built. The network counters get their
        // zero in their declarations instead, and the result is the same because int fields
        // already start at 0.
        cyclePqfPendingReqs = 0;
        cyclePqfActiveLines = 0;
        cycleEMemWriteBW = 0;
        cycleEMemReadBW = 0;

    }

    /**
     * Lays out the frame with the tab container in the center and the scrollable VariableBox on
     * the west. It then puts one scroll pane per tab, Core, Net and Mem in that order, and fills
     * each tab's grid panel with its charts.
     */
    private void jbInit() throws Exception {
        titledBorder1 = new TitledBorder("");
        this.getContentPane().setLayout(borderLayout1);
        infoTab.setTabPlacement(SwingConstants.BOTTOM);
        infoTab.setMinimumSize(new Dimension(300, 600));
        infoTab.setPreferredSize(new Dimension(900, 900));
        infoPanel.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        infoPanel.setPreferredSize(new Dimension(900, 900));
        fileMenu.setText("File");
        exitItem.setText("Exit");
        exitItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                exitItem_actionPerformed(e);
            }
        });
        corePanel.setMinimumSize(new Dimension(50, 50));
        corePanel.setPreferredSize(new Dimension(600, 800));
        corePanel.setLayout(gridLayout1);
        netPanel.setMinimumSize(new Dimension(50, 50));
        netPanel.setPreferredSize(new Dimension(600, 1000));
        netPanel.setLayout(gridLayout2);
        this.setSize(new Dimension(1000, 900));
        vBoxPanel.setMinimumSize(new Dimension(50, 50));
        vBoxPanel.setPreferredSize(new Dimension(380, 1200));
        this.setJMenuBar(jMenuBar1);
        vBoxPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
        vBoxPane.setViewportBorder(BorderFactory.createEtchedBorder());
        vBoxPane.setFont(new Font("Monospaced", 0, 11));
        vBoxPane.setPreferredSize(new Dimension(380, 600));
        // A GridLayout with a nonzero row count works out its column count from the number of
        // components. Eight Core charts in 4 rows gives (8 + 4 - 1) / 4 = 2 columns.
        gridLayout1.setRows(4);
        gridLayout1.setColumns(2);
        gridLayout1.setHgap(2);
        gridLayout1.setVgap(2);
        // Ten Net charts in 5 rows gives (10 + 5 - 1) / 5 = 2 columns.
        gridLayout2.setRows(5);
        gridLayout2.setColumns(2);
        gridLayout2.setHgap(2);
        gridLayout2.setVgap(2);
        niInfoPanel.setPreferredSize(new Dimension(800, 1002));
        memPanel.setLayout(gridLayout3);
        memInfoPanel.setPreferredSize(new Dimension(800, 1000));
        memPanel.setPreferredSize(new Dimension(600, 800));
        // Only four charts go into memPanel, so 4 rows gives (4 + 4 - 1) / 4 = 1 column and the
        // charts are stacked in a single column.
        gridLayout3.setRows(4);
        gridLayout3.setColumns(2);
        gridLayout3.setHgap(2);
        gridLayout3.setVgap(2);
        // The order in which the tabs are added sets their order along the bottom: Core, Net, then
        // Mem.
        this.getContentPane().add(infoTab, BorderLayout.CENTER);
        infoTab.add(infoPanel, "Core");
        infoPanel.getViewport().add(corePanel, null);
        infoTab.add(niInfoPanel, "Net");
        this.getContentPane().add(vBoxPane, BorderLayout.WEST);
        niInfoPanel.getViewport().add(netPanel, null);
        jMenuBar1.add(fileMenu);
        fileMenu.add(exitItem);
        vBoxPane.getViewport().add(vBoxPanel, null);

        infoTab.add(memInfoPanel, "Mem");
        memInfoPanel.getViewport().add(memPanel, null);
        // The grid fills row by row, so adding each histogram right before its graph puts them
        // side by side in the same row. Changing this order changes the pairing on screen.
        corePanel.add(histPqfPendingReqs);
        corePanel.add(graphPqfPendingReqs);
        corePanel.add(histPqfActiveLines);
        corePanel.add(graphPqfActiveLines);
        corePanel.add(histEMemWriteBW);
        corePanel.add(graphEMemWriteBW);
        corePanel.add(histEMemReadBW);
        corePanel.add(graphEMemReadBW);
        netPanel.add(histNiSendReqsFromPqf);
        netPanel.add(graphNiSendReqsFromPqf);
        netPanel.add(histNiWritePortUtil);
        netPanel.add(graphNiWritePortUtil);
        netPanel.add(histNiLoopbacks);
        netPanel.add(graphNiLoopbacks);
        netPanel.add(histNiPqfWriteQueueDepth);
        netPanel.add(graphNiPqfWriteQueueDepth);
        netPanel.add(histNiXportWriteQueueDepth);
        netPanel.add(graphNiXportWriteQueueDepth);
        // The cut-through write queue charts are shown on the Mem tab, but update() feeds and
        // resets their counter together with the network counters.
        memPanel.add(histNiCutThroughWriteQueueDepth);
        memPanel.add(graphNiCutThroughWriteQueueDepth);
        memPanel.add(histMemPendingReqs);
        memPanel.add(graphMemPendingReqs);
    }

    /**
     * Only hides the frame, so attachGUI() can show it again. While it is hidden, update() stops
     * feeding the charts but still counts cycles and records peaks.
     */
    void exitItem_actionPerformed(ActionEvent e) {
        setVisible(false);
    }

    public void attachGUI() {
        setVisible(true);
    }

    public void detachGUI() {
        setVisible(false);
    }

    /**
     * Asks each of the 22 charts and the VariableBox to repaint. Any new chart must be added here
     * as well, or it will not redraw.
     */
    public void repaint() {
        histPqfPendingReqs.repaint();
        graphPqfPendingReqs.repaint();
        histPqfActiveLines.repaint();
        graphPqfActiveLines.repaint();
        histEMemWriteBW.repaint();
        graphEMemWriteBW.repaint();
        histEMemReadBW.repaint();
        graphEMemReadBW.repaint();
        histNiSendReqsFromPqf.repaint();
        graphNiSendReqsFromPqf.repaint();
        histNiWritePortUtil.repaint();
        graphNiWritePortUtil.repaint();
        histNiLoopbacks.repaint();
        graphNiLoopbacks.repaint();
        histNiPqfWriteQueueDepth.repaint();
        graphNiPqfWriteQueueDepth.repaint();
        histNiXportWriteQueueDepth.repaint();
        graphNiXportWriteQueueDepth.repaint();
        histNiCutThroughWriteQueueDepth.repaint();
        graphNiCutThroughWriteQueueDepth.repaint();
        histMemPendingReqs.repaint();
        graphMemPendingReqs.repaint();

        vBox.repaint();
    }

    // Called once per cycle: feeds the graphs while visible, records peaks
    // and resets the per-cycle counters.
    public void update() {

        // Counts every call, whether the window is visible or not.
        vBox.cycles++;

        // The charts only receive cycles that pass while the window is shown, so cycles that pass
        // while it is hidden never appear in them.
        if (isVisible()) {
            histPqfPendingReqs.put(cyclePqfPendingReqs);
            graphPqfPendingReqs.put(cyclePqfPendingReqs);
            histPqfActiveLines.put(cyclePqfActiveLines);
            graphPqfActiveLines.put(cyclePqfActiveLines);
            histEMemWriteBW.put(cycleEMemWriteBW);
            graphEMemWriteBW.put(cycleEMemWriteBW);
            histEMemReadBW.put(cycleEMemReadBW);
            graphEMemReadBW.put(cycleEMemReadBW);
        }
        // Peaks are checked whether the window is visible or not, and this must happen before the
        // reset below. For example, if pqfPendingReqs(3) and then pqfPendingReqs(2) are called in
        // one cycle, the counter holds 5, and the peak becomes 5 if the stored peak was lower.
        if (cyclePqfPendingReqs > vBox.pqfPendingReqsPeak) {
            vBox.pqfPendingReqsPeak = cyclePqfPendingReqs;
        }
        if (cyclePqfActiveLines > vBox.pqfActiveLinesPeak) {
            vBox.pqfActiveLinesPeak = cyclePqfActiveLines;
        }
        if (cycleEMemWriteBW > vBox.eMemWriteBWPeak) {
            vBox.eMemWriteBWPeak = cycleEMemWriteBW;
        }
        if (cycleEMemReadBW > vBox.eMemReadBWPeak) {
            vBox.eMemReadBWPeak = cycleEMemReadBW;
        }

        // Resetting here starts the next cycle from zero. Without it, sums from earlier cycles
        // would carry over into the next values sent to the charts and the peaks.
        cyclePqfPendingReqs = 0;
        cyclePqfActiveLines = 0;
        cycleEMemWriteBW = 0;
        cycleEMemReadBW = 0;

        // The network counters go through the same steps: feed the charts when visible, then
        // record peaks, then reset.
        if (isVisible()) {
            histNiSendReqsFromPqf.put(cycleNiSendReqsFromPqf);
            graphNiSendReqsFromPqf.put(cycleNiSendReqsFromPqf);
            histNiWritePortUtil.put(cycleNiWritePortUtil);
            graphNiWritePortUtil.put(cycleNiWritePortUtil);
            histNiLoopbacks.put(cycleNiLoopbacks);
            graphNiLoopbacks.put(cycleNiLoopbacks);
            histNiPqfWriteQueueDepth.put(cycleNiPqfWriteQueueDepth);
            graphNiPqfWriteQueueDepth.put(cycleNiPqfWriteQueueDepth);
            histNiXportWriteQueueDepth.put(cycleNiXportWriteQueueDepth);
            graphNiXportWriteQueueDepth.put(cycleNiXportWriteQueueDepth);
            histNiCutThroughWriteQueueDepth.put(cycleNiCutThroughWriteQueueDepth);
            graphNiCutThroughWriteQueueDepth.put(cycleNiCutThroughWriteQueueDepth);
        }

        if (cycleNiSendReqsFromPqf > vBox.niSendReqsFromPqfPeak) {
            vBox.niSendReqsFromPqfPeak = cycleNiSendReqsFromPqf;
        }
        if (cycleNiWritePortUtil > vBox.niWritePortUtilPeak) {
            vBox.niWritePortUtilPeak = cycleNiWritePortUtil;
        }
        if (cycleNiLoopbacks > vBox.niLoopBacksPeak) {
            vBox.niLoopBacksPeak = cycleNiLoopbacks;
        }
        if (cycleNiPqfWriteQueueDepth > vBox.niPqfWriteQueueDepthPeak) {
            vBox.niPqfWriteQueueDepthPeak = cycleNiPqfWriteQueueDepth;
        }
        if (cycleNiXportWriteQueueDepth > vBox.niXportWriteQueueDepthPeak) {
            vBox.niXportWriteQueueDepthPeak = cycleNiXportWriteQueueDepth;
        }
        if (cycleNiCutThroughWriteQueueDepth >
            vBox.niCutThroughWriteQueueDepthPeak) {
            vBox.niCutThroughWriteQueueDepthPeak =
                cycleNiCutThroughWriteQueueDepth;
        }

        cycleNiSendReqsFromPqf = 0;
        cycleNiWritePortUtil = 0;
        cycleNiLoopbacks = 0;
        cycleNiPqfWriteQueueDepth = 0;
        cycleNiXportWriteQueueDepth = 0;
        cycleNiCutThroughWriteQueueDepth = 0;

        // Concurrent memory requests get no peak check here. A separate peak is kept through
        // memPeakPendingReqs() from whatever value its caller passes in.
        if (isVisible()) {
            histMemPendingReqs.put(cycleMemPendingReqs);
            graphMemPendingReqs.put(cycleMemPendingReqs);
        }
        cycleMemPendingReqs = 0;

    }

    public void assert_() {
    }

    //------------------------------------------------------------------------
    //------------------------------------------------------------------------
    // Hook methods
    //------------------------------------------------------------------------
    //------------------------------------------------------------------------

    public void memWordsAllocated(long num) {
        // Hooks that assign, like this one, store the latest snapshot, so each call replaces the
        // earlier value instead of adding to it.
        vBox.memWordsAllocated = num;
    }

    public void memAllocPtr(long num) {
        vBox.memAllocPtr = num;
    }

    /**
     * Hooks that add, like this one, keep a running total since the VariableBox was created, and
     * update() never clears it.
     */
    public void memLoadReqs(long num) {
        vBox.memLoadReqs += num;
    }

    public void memStoreReqs(long num) {
        vBox.memStoreReqs += num;
    }

    /**
     * Keeps only the largest value passed in. Values less than or equal to the stored peak are
     * ignored.
     */
    public void memPeakPendingReqs(long num) {
        if (num > vBox.memPeakPendingReqs) {
            vBox.memPeakPendingReqs = num;
        }
    }

    /**
     * Adds to the current cycle only. update() sends the sum to the memory charts and then clears
     * it.
     */
    public void memPendingReqs(int numReqs) {
        cycleMemPendingReqs += numReqs;
    }

    public void niCutThroughs(long num) {
        vBox.niCutThroughs += num;
    }

    /**
     * Several calls in one cycle add together, so a caller that reports a queue depth more than
     * once per cycle inflates the value sent to the charts.
     */
    public void niCutThroughWriteQueueDepth(int numElems) {
        cycleNiCutThroughWriteQueueDepth += numElems;
    }

    public void niSendReqsFromPqf(int reqs) {
        cycleNiSendReqsFromPqf += reqs;
    }

    public void niWritePortUtil(int numPorts) {
        cycleNiWritePortUtil += numPorts;
    }

    public void niLoopbacks(int numLoops) {
        cycleNiLoopbacks += numLoops;
    }

    public void niPqfWriteQueueDepth(int numElems) {
        cycleNiPqfWriteQueueDepth += numElems;
    }

    public void niXportWriteQueueDepth(int numElems) {
        cycleNiXportWriteQueueDepth += numElems;
    }

    public void niPqfSendReqsTotalWords(long num) {
        vBox.niPqfSendReqsTotalWords += num;
    }

    public void niPqfSendReqsTotal(long num) {
        vBox.niPqfSendReqsTotal += num;
    }

    public void niPqfSendReqsDeniedWords(long num) {
        vBox.niPqfSendReqsDeniedWords += num;
    }

    public void niPqfSendReqsDenied(long num) {
        vBox.niPqfSendReqsDenied += num;
    }

    public void niPqfWriteReqsTotalWords(long num) {
        vBox.niPqfWriteReqsTotalWords += num;
    }

    public void niPqfWriteReqsTotal(long num) {
        vBox.niPqfWriteReqsTotal += num;
    }

    public void niPqfWriteReqsDeniedWords(long num) {
        vBox.niPqfWriteReqsDeniedWords += num;
    }

    public void niPqfWriteReqsDenied(long num) {
        vBox.niPqfWriteReqsDenied += num;
    }

    public void niXportSendReqsTotalWords(long num) {
        vBox.niXportSendReqsTotalWords += num;
    }

    public void niXportSendReqsTotal(long num) {
        vBox.niXportSendReqsTotal += num;
    }

    public void niXportSendReqsDeniedWords(long num) {
        vBox.niXportSendReqsDeniedWords += num;
    }

    public void niXportSendReqsDenied(long num) {
        vBox.niXportSendReqsDenied += num;
    }

    public void niLoopBackReqs(long num) {
        vBox.niLoopBackReqs += num;
    }

    public void pNodeWoMapCheats(long num) {
        vBox.pNodeWoMapCheats += num;
    }

    public void pNodeRunCycles(long num) {
        // The run, stall and real-stall cycle counts are overwritten on each call, so callers must
        // pass their full count so far and not just the change since the last call.
        vBox.pNodeRunCycles = num;
    }

    public void pNodeStallCycles(long num) {
        vBox.pNodeStallCycles = num;
    }

    public void pNodeRealStallCycles(long num) {
        vBox.pNodeRealStallCycles = num;
    }

    public void eMemMemoryAllocated(long num) {
        vBox.eMemMemoryAllocated = num;
    }

    public void eMemContextCount(int num) {
        vBox.eMemContextCount = num;
    }

    public void schedNumThreads(int num) {
        vBox.schedNumThreads = num;
    }

    /**
     * Counters with no argument go up by exactly one per call.
     */
    public void eMemMagicMerge() {
        vBox.eMemMagicMerge++;
    }

    public void pqfWasted() {
        vBox.pqfWasted++;
    }

    /**
     * Every read adds to the total, and only stalled reads also add to the stalled count, so the
     * stalled count never goes above the total.
     */
    public void pqfRead(boolean stalled) {
        vBox.pqfProgrammedReadTotal++;
        if (stalled) {
            vBox.pqfProgrammedReadStalled++;
        }
    }

    /**
     * A miss is counted as a stalled read request, and a hit only adds to the total.
     */
    public void pqfReadReq(boolean hit) {
        vBox.pqfTotalReadReqs++;
        if (!hit) {
            vBox.pqfStalledReadReqs++;
        }
    }

    public void pqfReadReqWO() {
        vBox.pqfReadReqWO++;
    }

    /**
     * A write request works the same way: a miss adds to both the total and the stalled count.
     */
    public void pqfWriteReq(boolean hit) {
        vBox.pqfTotalWriteReqs++;
        if (!hit) {
            vBox.pqfTotalStalledWriteReqs++;
        }
    }

    public void pqfWrite(boolean stalled) {
        vBox.pqfProgrammedWriteTotal++;
        if (stalled) {
            vBox.pqfProgrammedWriteStalled++;
        }
    }

    /**
     * This hook and the three below it add into the Core tab's per-cycle counters, which update()
     * reads and then clears.
     */
    public void pqfPendingReqs(int size) {
        cyclePqfPendingReqs += size;
    }

    public void pqfActiveLines(int lines) {
        cyclePqfActiveLines += lines;
    }

    public void eMemWriteBW(int bw) {
        cycleEMemWriteBW += bw;
    }

    public void eMemReadBW(int bw) {
        cycleEMemReadBW += bw;
    }

}
