/*
 * Provides a Swing control window for a single ProcNode. It shows snapshots of the node's
 * scheduler queue, halted queue and work queue, and opens a per-thread state window when a list
 * row is double-clicked. Buttons and menu items load code into a new thread context, single-step,
 * run to a cycle target, or open the profiler and memory windows. Step and run requests are handed
 * to the simulation by changing fields under the node's simLock and calling notify; a multi-node
 * manager, when present, receives the same request. A Swing Timer repaints the windows and
 * periodically rebuilds the lists while animation is on.
 */
package adam;

import adam.MetroNet.ParseException;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.Timer;

public class ProcNodeMgr extends JFrame implements ActionListener {
    JMenuBar jMenuBar1 = new JMenuBar();
    JMenu fileMenu = new JMenu();
    JMenuItem exitItem = new JMenuItem();
    JMenu nodeMenu = new JMenu();
    JMenuItem startNewItem = new JMenuItem();
    BorderLayout borderLayout1 = new BorderLayout();
    JPanel buttonPanel = new JPanel();
    JButton newThreadButton = new JButton();
    JButton stepButton = new JButton();
    JButton runButton = new JButton();
    JProgressBar runToProgress = new JProgressBar();
    JTextField statusText = new JTextField();
    JMenuItem startStatusGUI = new JMenuItem();

    /**
     * Set once in the constructor; every handler reads queues, contexts, locks and sibling windows
     * through this node.
     */
    ProcNode pn;        // the processor node I'm managing.
    /**
     * Replaced on each updateThreadList call together with the rebuilt list model, so a row index
     * in threadList lines up with an index into this vector followed by haltedVect.
     */
    Vector threadVect;  // reference to snapshot copy of scheduler queue
    Vector haltedVect;  // reference to snapshot copy of halted thread queue
    /**
     * Replaced by updateWorkList together with workTextList, so workList row i corresponds to
     * element i.
     */
    Vector workVect;    // reference to snapshot copy of exec unit work queue

    // prototype cell value used to size the list cells.
    private static final String PROTO_STRING = "thread value bla bla and more foobaz for us";
        /**
         * Entries are plain strings built from each thread's state at refresh time, so they do not
         * change until the next update call.
         */
        DefaultListModel threadTextList;    // actual text list behind threadList
        DefaultListModel workTextList;    // actual text list behind workList


    /**
     * Null until the first load dialog; it then starts at the user.dir property and afterwards
     * remembers the folder of the last file chosen.
     */
    private String directory;   // current program load directory.

    // memory and network GUI for this node.
    PnodeGUI pgui;

    public Object runToLock;        // "hard" boundary for checking in threads

    /**
     * Target cycle count for Run To; runButton_actionPerformed raises it when it is not already
     * ahead of the node's cycle count.
     */
    public long runToCount = 0;

    /**
     * Starts true in the constructor, so the timer stays stopped until the user turns animation
     * on.
     */
    boolean frozen = false; // true iff GUI frozen during animation.
    Timer timer;        // timer for repainting the GUI every once in a while
    /**
     * Never reset, so the every-10th-tick list refresh keeps a fixed rhythm across stops and
     * restarts of the animation.
     */
    long localCount = 0;    // counts animation timer ticks

    JButton setRunToButton = new JButton();
    JPanel threadPanel = new JPanel();
    GridLayout gridLayout1 = new GridLayout();
    JPanel jPanel1 = new JPanel();
    BorderLayout borderLayout2 = new BorderLayout();
    JPanel jPanel2 = new JPanel();
    BorderLayout borderLayout3 = new BorderLayout();
    JLabel workLabel = new JLabel();
    JLabel schedLabel = new JLabel();
    JMenuItem animatedGUIitem = new JMenuItem();
    JScrollPane jScrollPane1 = new JScrollPane();
    JList threadList = new JList();
    JScrollPane jScrollPane2 = new JScrollPane();
    JList workList = new JList();
    JMenuItem startMemoryGUI = new JMenuItem();
    /**
     * Widgets must be built by jbInit before the list models are attached and filled. The timer is
     * only created here, not started.
     */
    public ProcNodeMgr(ProcNode procnode) {

        try {
            jbInit();
        }
        catch(Exception e) {
            e.printStackTrace();
        }

        pgui = null;
        directory = null;
        runToLock = new Object();
        pn = procnode;

        // pick up thread vectors.
        threadTextList = new DefaultListModel();
        threadList.setModel(threadTextList);     
        updateThreadList();

        statusText.setText("Node Manager for Node "+pn.getNodeID()+" started.");

        // add a mouse listener for double clicks.
        MouseListener mouseListener = new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    int index = threadList.locationToIndex(e.getPoint());
                    // When both vectors are empty, the single row is the "Scheduler Queue Empty."
                    // placeholder, so there is no thread to open.
                    if ((threadVect.size() == 0)&&(haltedVect.size() == 0)) { 
                        return; 
                    }
                    // Scheduler rows come first and halted rows follow. For example, with 3 queued
                    // and 2 halted threads, row 4 is halted entry 4-3 = 1.
                    if (index < threadVect.size()) {
                        AdamData tID = (AdamData)threadVect.get(index);
                        ThreadState myTS = (ThreadState)pn.emem.getInternContext(tID);
                          // create new thread GUI and pass it the monitored thread.
                        createThreadGUI(myTS);
                    } else {
                        AdamData tID = (AdamData)haltedVect.get(index-threadVect.size());
                        ThreadState myTS = (ThreadState)pn.emem.getInternContext(tID);
                          // create new thread GUI and pass it the monitored thread.
                        createThreadGUI(myTS);                        
                    }
                }
            }
        };
        threadList.addMouseListener(mouseListener);

        // pick up work vectors
        workTextList = new DefaultListModel();
        workList.setModel(workTextList);
        updateWorkList();

        // ditto for work queue
        MouseListener mouseListenerW = new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    int index = workList.locationToIndex(e.getPoint());
                    // An empty work vector means the row clicked is the placeholder text.
                    if (workVect.size() == 0) { 
                        return;
                    }
                    AdamData tID = (AdamData)workVect.get(index);
                    ThreadState myTS = (ThreadState)pn.emem.getInternContext(tID);
                    // create new thread GUI and pass it the monitored thread.
                    createThreadGUI(myTS);
                }
            }
        };
        workList.addMouseListener(mouseListenerW);

          // animation timer for repainting GUI
        int fps = 2;
        // At 2 frames per second the delay is 1000/2 = 500 ms; a non-positive fps would fall back
        // to 100 ms.
        int delay = (fps > 0) ? (1000 / fps) : 100;
        timer = new Timer(delay, this);
        // The first tick fires immediately on start, and coalescing merges ticks that pile up
        // while the event thread is busy, so repaints do not queue up.
        timer.setInitialDelay(0);
        timer.setCoalesce(true);
        frozen = true;
    }

    /**
     * Builds a thread-state window for ts, places its corner at one third of the screen size, and
     * passes it to the thread state through attachGUI before showing it.
     */
    public void createThreadGUI(ThreadState ts) {

        TstateGUI tsgui = new TstateGUI();
        tsgui.doMoreInit(ts,pn);

        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        tsgui.setLocation(screenSize.width/3,screenSize.height/3);
        ts.attachGUI(tsgui);
        tsgui.show();
        tsgui.repaint();
    }

    // update the scheduler/halted queue lists.
    public void updateThreadList(){
        // Takes fresh snapshots from the scheduler, then rebuilds the model from scratch, so
        // removed threads disappear and the row order follows the new vectors.
        threadVect = pn.sched.getThreadVector();
        haltedVect = pn.sched.getHaltedVector();
        threadTextList.removeAllElements();
        // A fixed prototype string sets every cell's size, so Swing does not have to measure each
        // debug string.
        threadList.setPrototypeCellValue(PROTO_STRING);
        if ((threadVect.size() == 0)&&(haltedVect.size() == 0)) {
            threadTextList.addElement("Scheduler Queue Empty.");
        } else {
            for (int i = 0; i < threadVect.size(); i++) {
                AdamData tID = (AdamData)threadVect.get(i);
                ThreadMigInterface tmi = (ThreadMigInterface)pn.emem.getInternContext(tID);
                // A migrated thread has a non-null forwarding pointer; only its ID and destination
                // are shown, not its full state.
                if (tmi.forwardingPtr() == null) {
                    ThreadState myTS = (ThreadState)pn.emem.getInternContext(tID);
                    threadTextList.addElement(myTS.debugString());
                } else {
                    threadTextList.addElement(tID.descString()+" was forwarded to "+
                                              tmi.forwardingPtr().descString());  
                }
            }
            // entries for threads halted on misses.
            for (int i = 0; i < haltedVect.size(); i++) {
                AdamData tID = (AdamData)haltedVect.get(i);
                ThreadState myTS = (ThreadState)pn.emem.getInternContext(tID);
                threadTextList.addElement("HALTED: "+myTS.debugString());
            }
            
        }
    }

    // update the work queue list.
    public void updateWorkList(){
        // Same rebuild pattern as updateThreadList, with a single vector and its own placeholder
        // when the queue is empty.
        workVect = pn.getWorkQueue();
        workTextList.removeAllElements();
        workList.setPrototypeCellValue(PROTO_STRING);
        if (workVect.size() == 0) {
            workTextList.addElement("Execution Unit Work Queue Empty.");
        } else {
            for (int i = 0; i < workVect.size(); i++) {
                AdamData tID = (AdamData)workVect.get(i);
                ThreadState myTS = (ThreadState)pn.emem.getInternContext(tID);
                workTextList.addElement(myTS.debugString());
            }
        }
    }

    /**
     * Builds the menus, buttons and layout. The status line sits at the top, the button row at the
     * bottom, and a two-row grid in the center holds the work list above the scheduler list,
     * following the order the panels are added.
     */
    private void jbInit() throws Exception {
        getContentPane().setLayout(borderLayout1);
        fileMenu.setText("File");
        exitItem.setText("Exit");
        exitItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                exitItem_actionPerformed(e);
            }
        });
        nodeMenu.setText("Node");
        startNewItem.setActionCommand("Start New Thread...");
        startNewItem.setText("Start New Thread...");
        startNewItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                startNewItem_actionPerformed(e);
            }
        });
        newThreadButton.setToolTipText("");
        newThreadButton.setActionCommand("newThread");
        newThreadButton.setText("New Thread...");
        newThreadButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                newThreadButton_actionPerformed(e);
            }
        });
        stepButton.setActionCommand("step");
        stepButton.setText("Step");
        stepButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                stepButton_actionPerformed(e);
            }
        });
        runButton.setActionCommand("runTo");
        runButton.setText("Run To...");
        runButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                runButton_actionPerformed(e);
            }
        });
        statusText.setEditable(false);
        statusText.setText("Node Manager Started.");
        startStatusGUI.setText("Start Status GUI");
        startStatusGUI.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                startStatusGUI_actionPerformed(e);
            }
        });
        this.setJMenuBar(jMenuBar1);
        this.setTitle("Node Manager");
        setRunToButton.setActionCommand("setRunToButton");
        setRunToButton.setText("Set Run To Limit...");
        setRunToButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setRunToButton_actionPerformed(e);
            }
        });
        runToProgress.setStringPainted(true);
        threadPanel.setLayout(gridLayout1);
        gridLayout1.setRows(2);
        gridLayout1.setColumns(1);
        jPanel1.setLayout(borderLayout2);
        jPanel2.setLayout(borderLayout3);
        workLabel.setBackground(Color.orange);
        workLabel.setForeground(Color.red);
        workLabel.setOpaque(true);
        workLabel.setHorizontalAlignment(SwingConstants.CENTER);
        workLabel.setText("Work Queue");
        schedLabel.setBackground(Color.orange);
        schedLabel.setForeground(Color.blue);
        schedLabel.setOpaque(true);
        schedLabel.setToolTipText("");
        schedLabel.setHorizontalAlignment(SwingConstants.CENTER);
        schedLabel.setText("Scheduler Queue");
        animatedGUIitem.setText("Animated GUI");
        animatedGUIitem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                animatedGUIitem_actionPerformed(e);
            }
        });
        threadList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // A very large visible row count asks the scroll pane for a tall preferred size for the
        // scheduler list; the work list asks for only 16 rows.
        threadList.setVisibleRowCount(1000);
        threadList.setMinimumSize(new Dimension(300, 200));
        threadList.setToolTipText("");
        threadList.setMaximumSize(new Dimension(1000, 1000));
        threadList.setFont(new java.awt.Font("Monospaced", 0, 12));
        threadList.setBackground(Color.white);
        workList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        workList.setVisibleRowCount(16);
        workList.setMinimumSize(new Dimension(300, 200));
        workList.setMaximumSize(new Dimension(1000, 1000));
        workList.setFont(new java.awt.Font("Monospaced", 0, 12));
        workList.setBackground(Color.white);
        startMemoryGUI.setText("Start Memory GUI");
        startMemoryGUI.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                startMemoryGUI_actionPerformed(e);
            }
        });
        jMenuBar1.add(fileMenu);
        jMenuBar1.add(nodeMenu);
        fileMenu.add(exitItem);
        nodeMenu.add(startNewItem);
        nodeMenu.add(startStatusGUI);
        nodeMenu.add(startMemoryGUI);
        nodeMenu.add(animatedGUIitem);
        buttonPanel.add(newThreadButton, null);
        buttonPanel.add(stepButton, null);
        buttonPanel.add(setRunToButton, null);
        buttonPanel.add(runButton, null);
        buttonPanel.add(runToProgress, null);
        getContentPane().add(threadPanel, BorderLayout.CENTER);
        threadPanel.add(jPanel1, null);
        jPanel1.add(workLabel, BorderLayout.NORTH);
        jPanel1.add(jScrollPane2, BorderLayout.CENTER);
        jScrollPane2.getViewport().add(workList, null);
        threadPanel.add(jPanel2, null);
        getContentPane().add(statusText, BorderLayout.NORTH);
        getContentPane().add(buttonPanel, BorderLayout.SOUTH);
        jPanel2.add(schedLabel, BorderLayout.NORTH);
        jPanel2.add(jScrollPane1, BorderLayout.CENTER);
        jScrollPane1.getViewport().add(threadList, null);
    }

    // user clicked on "New Thread..."
    void newThreadButton_actionPerformed(ActionEvent e) {
        // allocate new context 
        AdamData cID = pn.emem.makeContext();
        ThreadState newTS = (ThreadState)pn.emem.getInternContext(cID);

        // kick off a file load.
        FileDialog f = new FileDialog(this,"Load Code for New Thread",FileDialog.LOAD);
        if (directory == null) { directory = System.getProperty("user.dir"); }
        f.setDirectory(directory);
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        f.setLocation(screenSize.width/3,screenSize.height/3);
        f.show();
        // FileDialog.getFile returns null when the user cancels.
        if (f.getFile() == null) { pn.emem.freeContext(cID); return; }   // cancelled
        directory = f.getDirectory();

        // try to load the file.
        try {
            // A ParseException from loading is printed to standard output only; the context is
            // freed and nothing reaches the scheduler.
            newTS.pcSegment.loadFile(directory,f.getFile());
        }
        catch (ParseException pe) {
            System.out.println(pe.getMessage());
            pn.emem.freeContext(cID);
            return;
        }

        // set initial PC.
        newTS.pcOffset = newTS.pcSegment.getMain();

        // append context to the scheduler.
        pn.sched.spawnThread(cID);

        // force threads and segments to be immortal.
        newTS.immortal = true;
        newTS.pcSegment.immortal = true;

        // create the reference Code for use in the segment ref hash table
        Code refCode = new Code();
        // A separate copy of the loaded code, also marked immortal, is registered with the manager
        // as the reference entry for this segment name.
        newTS.pcSegment.copyCodeTo(refCode);
        refCode.immortal = true;

        // get a hash key, put code in table.
        long hashcode = pn.getManager().registerThread(newTS.pcSegment.name,refCode);
        newTS.pcSegment.nameCode = hashcode;

        // Both lists are refreshed so the new thread shows up at once without waiting for an
        // animation tick.
        updateThreadList(); updateWorkList();
        statusText.setText("Created new thread.");
    }
    
    void exitItem_actionPerformed(ActionEvent e) {
        // Only hides this window; the frame and the node it manages stay in existence.
        this.hide();
    }
    
    void startNewItem_actionPerformed(ActionEvent e) {
        this.newThreadButton_actionPerformed(e);
    }

    /**
     * Reuses the node's existing profiler window, placing it at a quarter of the screen. The title
     * shows the node ID in uppercase hex, so node 26 becomes "0x1A".
     */
    void startStatusGUI_actionPerformed(ActionEvent e) {
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        pn.prof.setLocation(screenSize.width/4,screenSize.height/4);
        pn.prof.attachGUI();
        pn.prof.setTitle("Processor Node 0x"+Integer.toHexString(pn.getNodeID()).toUpperCase()+" Profiler Output");
    }

    // user hit stepButton
    void stepButton_actionPerformed(ActionEvent e) {
        // Step mode is set and runTo is raised by one while holding simLock; notify then wakes one
        // thread waiting on that lock so it can run the single step.
        synchronized(this.pn.simLock) {
            this.pn.stepMode = true;
            this.pn.runTo++;
            this.pn.simLock.notify();
        }
        // With a machine manager present the step is also applied machine-wide before the lists
        // are refreshed.
        if (pn.getManager() != null) pn.getManager().stepButton_actionPerformed(e);  // multi-node: step the machine
        updateThreadList();
        updateWorkList();
        this.repaint();
    }    

    // user hit runButton
    void runButton_actionPerformed(ActionEvent e) {
        synchronized(this.pn.simLock) {
            // Makes sure the target is ahead of the current cycle. For example, with cycles at 500
            // and runToCount at 300, the target becomes 510; a target of 800 is kept as is.
            if (this.runToCount <= pn.cycles) { this.runToCount = pn.cycles+10; }
            // The progress bar is passed to runUntil along with the target, and runTo is set to
            // the same value before the waiting thread is notified.
            this.pn.runUntil(this.runToCount, runToProgress);
            this.pn.runTo = this.runToCount;
            this.pn.simLock.notify();
        }
        // The manager is given this node's target before its go handler runs, so all nodes aim for
        // the same cycle.
        if (pn.getManager() != null) { pn.getManager().runToCount = runToCount; pn.getManager().goButton_actionPerformed(e); }  // multi-node

        updateThreadList();
        updateWorkList();
        this.repaint();
    }    

    // user hit setRunToButton
    void setRunToButton_actionPerformed(ActionEvent e) {
        // The dialog receives this manager through moreInit. Offsets of 150 and 60 are half of its
        // 300 by 120 size, which centers it on the point one third of the way across and down the
        // screen.
        RunToDialog rtd = new RunToDialog();
        rtd.moreInit(this);
        Dimension scrSize = Toolkit.getDefaultToolkit().getScreenSize();
        rtd.setLocation((scrSize.width/3)-150, (scrSize.height/3)-60);
        rtd.setSize(300,120);
        rtd.show();
        rtd.repaint();
        
    }
  
    
    void buildUI() {
    }

      // toggle animation.
    public void toggleAnim() {
        // Flips the frozen flag and starts or stops the timer to match.
        if (frozen) {
            this.frozen = false;
            this.startAnimation();
        } else {
            this.frozen = true;
            this.stopAnimation();
        }
    }

      // set animation to state indicated by parameter, either running or frozen.
    public void setAnimState(boolean freeze) {
        this.frozen = freeze;
        if (this.frozen) { this.stopAnimation(); } else { this.startAnimation(); } 
    }

    /**
     * Synchronized, and it checks both frozen and isRunning, so repeated calls never restart an
     * active timer or start one while frozen.
     */
    public synchronized void startAnimation() {
        if ((!frozen)&&(!timer.isRunning())) { timer.start(); }
    }
    public synchronized void stopAnimation() {
        if (timer.isRunning()) { timer.stop();  }
    }

      // timer-based animation
    public void actionPerformed(java.awt.event.ActionEvent e) {
        // Rebuilding the lists costs more than repainting, so it happens only on ticks 0, 10, 20
        // and so on; at 500 ms per tick that is every 5 seconds. The node's profiler and its
        // network and memory panels are repainted on every tick.
        if ((localCount % 10) == 0) { updateThreadList(); updateWorkList(); }  // only update the lists every 10th tick
        localCount++;
        this.repaint();
        pn.prof.repaint();
        pn.prof.netPanel.repaint();
        pn.prof.memPanel.repaint();
    }  
    
    void animatedGUIitem_actionPerformed(ActionEvent e) {
        this.toggleAnim();
        // The menu label names the action the next click will take, so it reads "Animated GUI"
        // while frozen.
        if (this.frozen) {
            this.animatedGUIitem.setText("Animated GUI");
        } else {
            this.animatedGUIitem.setText("Unanimated GUI");
        }
    }

    void startMemoryGUI_actionPerformed(ActionEvent e) {
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

        // Each use builds a new memory window and stores it in the node's mgui field, replacing
        // any earlier reference held there.
        pn.mgui = new MnodeGUI();
        pn.mgui.moreInit(pn.mn,pn);
        pn.mgui.setLocation((int)(screenSize.width/2.8),(int)(screenSize.height/2.8));
        pn.mgui.show();
    }
    
}
