package adam;

import adam.MetroNet.ParseException;
import adam.AnsibleNet.AnsibleComponent;
import adam.AnsibleNet.AnsibleWire;
import adam.AnsibleNet.DoneInterface;
import adam.AnsibleNet.DoneObject;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.JProgressBar;

/**
 * ProcNode
 * Contains all components that are required to support local execution.
 *
 * ProcNode contains algorithms necessary for thread manipulation on a local ProcNode level, such as start / flush.
 * ProcNode also keeps a list of ready threads (the work queue).  Components within ProcNode will operate on thread
 * objects stored in EnvMemory.
 *
 */

public class ProcNode extends Thread implements AnsibleComponent, DoneInterface{
   private AdamManager adamMgr;

   public Profiler prof;
   public Scheduler sched;
   public EnvMemory emem;
   public NetworkInterface ni;
   public MemNode mn;
   public MnodeGUI mgui;
   public Pqf pqf;
   public AdamExceptionComm exceptionInfo;  // could put this in ThreadState
   public AdamData defaultHandler;
   private int nodeID, memoryID;
   public final static int WORKWINDOW_DEPTH = 8;
   public long cycles;
   public long stallCycles;
   public long realStallCycles  = 0;
   /**
    * run() executes cycles while cycles is below runTo. runTo and the wait/notify handshake are
    * guarded by simLock.
    */
   public long runTo;
   public Object simLock;
   public BreakPointMgr bpMgr;
   public boolean stepMode;
   /**
    * The front element is the thread that runs. spawn() prepends, swap() rotates the front to the
    * back, and retire() moves the front to outgoingThreads.
    */
   private Vector workQueue;          // need to replace with LinkedList Q.
   private Vector outgoingThreads;    // need to replace with LinkedList Q.
   public Vector updatedIncomingThreads;  // need to replace with LinkedList Q.
   public Vector assertedOutgoingThreads; // need to replace with LinkedList Q.
   public int workQueueDepth = 0;               // add for Vector access
   private short lastCompletionCode = 0;
   private PnodeGUI drawMe;
   private JProgressBar runProgressBar = null;
   private int progressModulus = 1;
   boolean paintable = false;
   String uniqueName;
   int xLoc, yLoc, orientation, rVal, gVal, bVal, textXorig, textYorig;
   final static int WIDTH = 200;
   final static int HEIGHT = 300;
   final static int PORT_LENGTH = 30;
   private int [] portX, portY, portXattach, portYattach;
   double scaleX = 1.0, scaleY = 1.0;    // Makes gui work
   private String [] textAttrs;
   private final static int NUMATTRS = 9;

   private Rectangle tempRect = new Rectangle();
   private Point zeroPoint = new Point(0,0);
   private Point txPoint = new Point(0,0);
   public int THREAD_OVERLOAD_THRESH = 10;


   // used in run() to terminate when running from the command line
   public boolean commandline;
   public boolean debug = Adam.debug, quiet = Adam.quiet;
   public boolean toldToRun = false;
   public boolean verboseProfile = false;     // flag to print a lot of profile time
   public boolean testLoadMetricProf = false;  // set to true to start logging trace at cycle 0

   public DoneObject doneObj = null;
   public Vector threadInQueue;

   /**
    * ThreadMigRec entries waiting to start; only the one in curMig is advanced each cycle.
    */
   private LinkedList migrateList;
   public int numProcsInSystem = 1;             // total procs in system, including this one. -- updated by manager

   private ThreadMigRec curMig = null;
   /**
    * updateMigration() waits for this to become non-null in ALLOCATE and FAST_REQUEST_ENABLE.
    */
   public AdamData threadDest = null;
   public boolean gotMigDone = false;
   public final static int FAST_MIGRATE_THRESHOLD = 20;
   private int ememTimer = 0;
   private final static int EMEM_TIMEOUT = 10;
   public static boolean optimizeMigration = false;

   // default time quanta to allow thread to run (to periodically preempt to allow other threads not to starve)
   public static final int PREEMPTION_INTERVAL = 2000;
   private int continuousRunCycles = 0;        // number of cycles a thread has run unpreempted
   private AdamData lastContextRun = null;    // last thread executed -- used to keep track of number of unpreempted cycles

   private int runs = 0;

   // micro-speculative load balancing stuff
   private int neighbor1Load = 0;
   private HashMap neighbor2Load = new HashMap();
   private HashMap neighbor3Load = new HashMap();
   private HashMap neighbor4Load = new HashMap();
   private HashMap neighbor5Load = new HashMap();
   private static final int MAX_PROFILED_NEIGHBORS = 1024;
   /**
    * Intervals in calls to updateLoadTable(), counted by lastFullUpdate.
    */
   private static final int LEVEL_1_UPDATE_INTERVAL = 200;
   private static final int LEVEL_2_UPDATE_INTERVAL = 10000;
   private static final int LEVEL_3_UPDATE_INTERVAL = 250000;
   private static final int LEVEL_4_UPDATE_INTERVAL = 1000000;
   private static final int LEVEL_5_UPDATE_INTERVAL = 5000000;
   private static final int STEAL_THREADCOUNT_THRESH = 4;
   private static final int STEAL_LOADMETRIC_THRESH = 400;
   private static final int STEAL_INTERVAL = 200;
   private static final int STEAL_NEIGHBOR1_THRESH = 200;
   private static final int STEAL_NEIGHBOR2_THRESH = 320;
   private static final int STEAL_NEIGHBOR3_THRESH = 800;
   private static final int STEAL_NEIGHBOR4_THRESH = 1000;
   private static final int STEAL_NEIGHBOR5_THRESH = 2000;
   public static final int PUSH_LB_THRESH = 2500000;
   private static final int REMOTE_SPAWN_OVERHEAD = 80;
   /**
    * 2500000 - 80 = 2499920.
    */
   public static final int PUSH_NEIGHBOR_LOAD_THRESH = PUSH_LB_THRESH - REMOTE_SPAWN_OVERHEAD;
   public static final int PUSH_NEIGHBOR_LOAD_DIFF = 100;

   // load balancing derating metrics
   public static final int THEIF_DERATING_METRIC = 10;
   public static final int THEIF_1_METRIC = 20;
   public static final int THEIF_2_METRIC = 10;
   public static final int THEIF_3_METRIC = 5;
   public static final int THEIF_4_METRIC = 2;


   public boolean loadBalancing = Adam.loadBalance;       // flag to enable or disable actual load balancing algorithms

   private LinkedList updateReqs;
   private LinkedList stealReqs;
   private int lastFullUpdate;

   /**
    * Contexts here are never migrated or stolen.
    */
   public LinkedList anchoredList;            // list of items that are anchored to this ProcNode
   /**
    * Contexts queued, in progress, or stolen for migration; these are never stolen again. An entry
    * is removed when its migration completes.
    */
   private LinkedList pendingMigList;

   public static boolean debugFlushReq = false;
   public static boolean debugMigrate = false;
   private static final int LOAD_METRIC_WINDOW_SIZE = 20;
   private LinkedList loadMetricWindow;

   private ByteArrayOutputStream logBuf;

   /**
    * Used as the last field of node-addressed migration packets.
    */
   private long migrateCtr = 432075719L;

   private long stealCtr = 999413L;
   private static final int STEAL_SLOTS = 3;   // number of slots to 'reserve' threads for a thieving neighbor



   public int getNodeID() {
      return nodeID;
   }

   public int getMemoryID() {
      return memoryID;
   }

   /**
    * nodeID must be even; the memory node takes the odd ID nodeID + 1.
    */
   public ProcNode(int newNodeID, BreakPointMgr newBpMgr, AdamManager newAdamMgr) throws TypeException, SimStructuralException {
      migrateList = new LinkedList();
      threadInQueue = new Vector();
      updateReqs = new LinkedList();
      stealReqs = new LinkedList();
      lastFullUpdate = 0;
      anchoredList = new LinkedList();
      pendingMigList = new LinkedList();
      loadMetricWindow = new LinkedList();
      adamMgr = newAdamMgr;

      if (newNodeID % 2 == 1) {
         throw new SimStructuralException("Processor node ID should always be even; odd IDs reserved for memory nodes");
      }

      workQueue = new Vector();
      nodeID = newNodeID;
      memoryID = nodeID + 1;
      bpMgr = newBpMgr;
      cycles = 0;
      stallCycles = 0;
      simLock = new Object();
      prof = new Profiler();
      // Order matters: ni takes sched, and pqf takes sched and emem, so those have to exist first.
      sched = new Scheduler(prof,this);
      emem = new EnvMemory(prof,this);
      mn = new MemNode(prof,this);
      ni = new NetworkInterface(prof,sched,this);
      pqf = new Pqf(prof,sched,emem,this);

      exceptionInfo = new AdamExceptionComm();

      // The default exception handler is loaded from defaultException.asm. A parse error is only
      // printed, and construction continues with getMain() on that segment.
      defaultHandler = emem.makeContext();
      ThreadState defaultTS = (ThreadState)emem.getInternContext(defaultHandler);
      defaultTS.quiet = quiet;
      defaultTS.debug = debug;
      defaultTS.pcSegment.quiet = quiet;
      defaultTS.pcSegment.debug = debug;
      try {
         defaultTS.pcSegment.loadFile(null,"defaultException.asm");
      } catch (ParseException pe) {
         System.out.println(pe.getMessage());
      }
      defaultTS.pcOffset = defaultTS.pcSegment.getMain();
      defaultTS = null;
      sched.spawnThread(defaultHandler);
      // Anchoring keeps migrate() and stealLastWorkQueueItem() from ever moving the exception
      // handler off this node.
      anchoredList.add(defaultHandler);   // exception handler in this proc node, so anchor it

      outgoingThreads = new Vector();
      updatedIncomingThreads = new Vector();
      assertedOutgoingThreads = new Vector();

      stepMode = false;

      // port locations used for drawing
      portX = new int [WORKWINDOW_DEPTH];
      portY = new int [WORKWINDOW_DEPTH];
      portXattach = new int [WORKWINDOW_DEPTH];
      portYattach = new int [WORKWINDOW_DEPTH];

      for (int i=0; i < WORKWINDOW_DEPTH; i++) {
         // -1 marks a port as unplaced until setGfxAttributes() runs.
         portX[i] = -1;
         portY[i] = -1;
         portXattach[i] = -1;
         portYattach[i] = -1;
      }

      // ditto text attributes
      textAttrs = new String [NUMATTRS];
      for (int i=0; i < NUMATTRS; i++) {
         textAttrs[i] = null;
      }

      // Must run before any call to getLoadMetric(), which reads exactly LOAD_METRIC_WINDOW_SIZE
      // entries.
      initLoadBalance();

      if (testLoadMetricProf) {
         logBuf = new ByteArrayOutputStream(100000);    // 100 K buffer
      }
   }

   public void flushLogs() {
      // Does nothing unless testLoadMetricProf is set. The path is relative to the working
      // directory.
      if (!testLoadMetricProf) return;
      OutputStream os;
      try {
         os = new FileOutputStream("../benchmarks/loadLog" + nodeID + ".txt");
      } catch (IOException ex) {
         System.out.println("Can't open loadLog" + nodeID + ".txt");
         return;
      }

      try {
         logBuf.writeTo(os);
         os.close();
      } catch (IOException e) {
         System.out.println("Can't write loadLog" + nodeID + ".txt");
      }
   }

   public void didPushSpawn() {
      // hardcode 'max load'
      if (!testLoadMetricProf) return;
      try {
         // The fixed 1000 is written as the load value for push events.
         String logString = new String("push : " + cycles + " : " + 1000 + " " + "\n");
         logBuf.write(logString.getBytes());
      } catch (IOException e) {
         // ignored
      }
   }

   public void setManager(AdamManager aMgr) {
      adamMgr = aMgr;
   }

   public AdamManager getManager() {
      return adamMgr;
   }

   /**
    * Returns a new Vector with the same element references; changing it does not change the work
    * queue.
    */
   public Vector getWorkQueue() {
      Vector v = new Vector();
      for (int i = 0; i < workQueue.size(); i++) {
         v.add(workQueue.get(i));
      }
      return v;
   }

   /**
    * Only sets up the progress bar; runTo is not changed here. Example: cycles 0 and stop 50000
    * give a modulus of 500, so the bar updates every 500 cycles. Under 100 remaining cycles the
    * modulus would be 0, so it is clamped to 1.
    */
   public void runUntil(long stop, JProgressBar runToMeter) {
      runProgressBar = runToMeter;
      runToMeter.setMaximum((int)stop);
      runToMeter.setMinimum((int)cycles);
      progressModulus = (int)((stop - cycles)/100);
      if (progressModulus == 0) progressModulus = 1;
   }

   /**
    * Allows run() to execute exactly one more cycle.
    */
   public void threadStep() {
      synchronized(simLock) {
         runTo++;
         simLock.notify();
      }
   }

   /**
    * Runs cycles for as long as runTo is ahead of cycles. step() is called outside the lock so
    * threadStep() can raise runTo meanwhile. An exception from step() is reported and the loop
    * continues; if it was thrown before coreLoop(), the cycle did not advance.
    */
   public void run() {
      while(true) {
         synchronized(simLock) {
            while(runTo == cycles) {
               // From the command line, the process exits the first time the node catches up with
               // runTo after toldToRun is set.
               if (commandline && toldToRun) {
                  System.out.println("Terminating execution at "+cycles+" cycles\n");
                  System.exit(0);
               }
               if (runProgressBar != null) {
                  // The bar gets its final value once and is then dropped, so later stops leave it
                  // alone.
                  runProgressBar.setValue((int)cycles);
                  runProgressBar = null;
               }
               try {
                  simLock.wait();
               } catch (InterruptedException ie) {
               }
            }
         }
         try {
            if ((runProgressBar != null) && (cycles % progressModulus) == 0) {
                  runProgressBar.setValue((int)cycles);
            }
            step();
         } catch (SimStructuralException se) {
            if (drawMe != null) {
               JOptionPane.showMessageDialog(drawMe,se.getMessage());
            }
            System.out.println(se.getMessage());
         } catch (TypeException te) {
            if (drawMe != null) {
               JOptionPane.showMessageDialog(drawMe,te.getMessage());
            }
            System.out.println(te.getMessage());
         }
      }
   }

   void printExpectedLoad() {
      // Prints on every 50th call: the sum of tsAvgRunLength over all queued threads.
      if (runs % 50 == 0) {
         int avgRuns = 0;
         for (int i=0; i < workQueue.size(); i++) {
            AdamData tsCid = (AdamData)workQueue.get(i);
            ThreadState ts = (ThreadState)emem.getInternContext(tsCid);
            avgRuns += ts.tsAvgRunLength;
            ts = null;
         }
         System.out.println("expected runtime of workqueue: " + avgRuns + ": queueLen: " + workQueue.size() + ": at cycle : " + cycles);
      }
      runs++;
   }

   void printScheduleDifferential(ThreadState ts) {
      int diff = (int)cycles - ts.cycleCountAtSched;
      int stall = ts.cycleCountAtSched - ts.cycleCountAtStall;   // show time stalled for actual stall
      if (ts.cycleCountAtSched == 0) {
         diff = 0;
      }
      if (stall != 0) {
         System.out.println("time from schedule to run: " + diff + ": for thread :" + ts.contextID.descString() + ": cycle : " + cycles);
      } else {
         System.out.println("time from schedule to run: " + stall + ": for thread :" + ts.contextID.descString() + ": cycle : " + cycles);
      }
   }

   public void printStallTime(ThreadState ts) {
      int diff = (int)cycles - ts.cycleCountAtSched;
      int stall = ts.cycleCountAtSched - ts.cycleCountAtStall;  // show time stalled for actual stall
      if (stall != 0) {
         System.out.println("time stalled: " + stall + ": for thread: " + ts.contextID.descString() + ": cycle : " + cycles);
      } else {
         System.out.println("time stalled: " + diff + ": for thread: " + ts.contextID.descString() + ": cycle : " + cycles);
      }
   }


  /**
   * Simulates one cycle. It runs one step of the thread at the front of the work queue, handles
   * its return code, then advances every unit through coreLoop(). With an empty queue the cycle
   * counts as a stall, but coreLoop() still runs.
   */
  public void step() throws TypeException,SimStructuralException {

      boolean doThreadProf = false;
      AdamData runContext;
      if (workQueue.size() > 0) {
         runContext = (AdamData)workQueue.firstElement();   // use front of work queue (allows function calls)
         // Threads are compared by reference, not by equals().
         if (runContext == lastContextRun) {
            // same thread as last; preempt it if it has run too long and another thread is waiting
            if (workQueue.size() > 1 && continuousRunCycles > PREEMPTION_INTERVAL) {
               workQueue.removeElementAt(0);
               System.out.println("Pre-empted context " + runContext.descString());
               workQueue.add(runContext);
               runContext = (AdamData)workQueue.firstElement();  // use front of work queue (allows function calls)
               continuousRunCycles=0;
               lastContextRun = runContext;
               doThreadProf = true;
            }
            // After a preemption the counter is reset to 0 and then incremented here, so the new
            // thread starts at 1.
            continuousRunCycles++;
         } else {
            doThreadProf = true;
            lastContextRun = runContext;    // different thread ready-to-run, so set continuousRunCycles back to zero
            continuousRunCycles = 0;
         }
      } else {
         runContext = null;
      }

      if (runContext == null) {
         stallCycles ++;
      } else {
         ThreadMigInterface runInterface = emem.getInternContext(runContext);
         // A forwarded context here only produces a warning; the thread is still executed.
         if (runInterface.forwardingPtr() != null) {
            System.out.println("work queue had migrated context " + runContext.descString());
         }
         ThreadState runThread = (ThreadState)runInterface;
         if (verboseProfile && doThreadProf == true) {
            printScheduleDifferential(runThread);        // print time from  schedule to run
         }

         // Sampled only when a different thread reaches the front (or after a preemption), so the
         // load window gets one entry per switch, not one per cycle.
         if (doThreadProf == true) {
            int diff = (int)cycles - runThread.cycleCountAtSched;
            int stall = runThread.cycleCountAtSched - runThread.cycleCountAtStall;
            // A thread never scheduled has cycleCountAtSched 0, so its delay would otherwise be
            // the whole cycle count.
            if (runThread.cycleCountAtSched == 0) {
               diff = 0;
            }
            if (stall != 0) {
               updateLoadMetricWindow(diff);    // share thread ready to run time
            } else {
               updateLoadMetricWindow(stall);   // share stall time
            }
            if (testLoadMetricProf) {
               try {
                  if (nodeID == 0) {
                     String logString = new String(cycles + " : " + getLoadMetric() + " : " + "\n");
                     logBuf.write(logString.getBytes());
                  } else {
                     String logString = new String(cycles + " : : " + getLoadMetric() +"\n");
                     logBuf.write(logString.getBytes());
                  }
               } catch (IOException ioe) {
                  System.out.println(ioe.getMessage());
               }
            }
         }
         AdamExec stepInst = null;
         // stepMode lets exactly one instruction past its breakpoint check and is cleared once it
         // has executed.
         if (stepMode == true) {
            stepInst = runThread.pcSegment.get(runThread.pcOffset);
            stepInst.setStepOK();
         }
         int retCode = runThread.execute(this);   // run with a handle to me

         if (stepMode == true) {
            stepInst.clrStepOK();
            stepMode = false;
         }
         // The stall type has to be read before retire() or swap() below, since those change the
         // queue but not the scheduler's value; it is also copied to lastCompletionCode for the
         // rest of the cycle.
         short stallType = sched.lastStallType;    // this must be read immediately, during the same cycle as the execute
                                                   // it remains valid until the next nonstall retire, and thus must not
                                                   // be read after calling a nonswap thread.
         lastCompletionCode = stallType;
         if (runThread.lastSchedCode != Scheduler.HALT) {    // don't record if dying
            runThread.lastSchedCode = stallType;
         }

         switch (retCode) {
            case AdamExec.EXEC_COMPLETE:
               break;
            case AdamExec.EXEC_STALLED:     // stalled
               // A data stall moves the thread off the work queue into outgoingThreads. Structural
               // and other stalls only rotate it to the back.
               if (stallType == Scheduler.DATASTALL) {
                  runThread.tsStallCycles++;
                  realStallCycles ++;
                  retire();
               } else if (stallType == Scheduler.STRUCTURALSTALL) {
                  runThread.tsStallCycles++;
                  realStallCycles ++;
                  swap();
               } else {        // default case
                  runThread.tsStallCycles++;
                  realStallCycles ++;
                  swap();
               }
               break;
            // The diagnostics are printed before the thread is retired, while pcOffset still
            // points at the faulting instruction.
            case AdamExec.EXEC_EXCEPTION:     // unhandled exception
               System.out.println("cycle "+cycles+": unhandled exception in "+runThread.contextID.descString());
               AdamExec aex = runThread.pcSegment.get(runThread.pcOffset);
               System.out.println("   " + aex.getDesc());
               System.out.println("   " + "type: " + exceptionInfo.exceptionType);
               if (exceptionInfo.qa != null) {
                  System.out.println("   " + "qa: " + exceptionInfo.qa.descString());
                  System.out.println("   " + "rawdata: " + Long.toHexString(exceptionInfo.qa.rawData()));
                  System.out.println("   " + "rawtags: " + Integer.toHexString(exceptionInfo.qa.rawTag()));
               }
               if (exceptionInfo.qb != null) {
                  System.out.println("   " + "qb: " + exceptionInfo.qb.descString());
                  System.out.println("   " + "rawdata: " + Long.toHexString(exceptionInfo.qb.rawData()));
                  System.out.println("   " + "rawtags: " + Integer.toHexString(exceptionInfo.qb.rawTag()));
               }
               retire();
               break;
            case AdamExec.EXEC_BREAKPOINT:
               if (doneObj != null) break;   // multi-node: end the cycle, or AdamRunMgr waits forever
               // Returning here skips coreLoop(), the profiler update and doneObj.signal(), so
               // cycles does not advance and a single-node run stays on the same cycle.
               return;
            case AdamExec.EXEC_HALT:
               retire();
               break;
            default:
               System.out.println("Unknown execute return code in ProcNode.step().");
         }
      }  // end if

      coreLoop();

      prof.pNodeRunCycles(cycles);
      prof.pNodeStallCycles(stallCycles);
      prof.pNodeRealStallCycles(realStallCycles);

      // Signalled after every completed cycle so a multi-node coordinator can wait on each node.
      if (doneObj != null) {
         doneObj.signal();
      }

   }

   private void retire() {
      // Precondition: the work queue is not empty. Vector.firstElement() throws on an empty
      // vector.
      AdamData retireThread = (AdamData)workQueue.firstElement();
      workQueue.removeElementAt(0);
      outgoingThreads.add(retireThread);
   }

/*************************************************************************************************
 * Move the thread at the front of the work queue to the back.
 */

   private void swap() {
      AdamData retireThread = (AdamData)workQueue.firstElement();
      workQueue.removeElementAt(0);
      workQueue.add(retireThread);
   }

/*************************************************************************************************
 * Add a thread to the front of the work queue.
 */

   public void spawn(AdamData thread) {
      // A prepended thread is picked by step() on the next cycle, ahead of the thread that was
      // running.
      workQueue.insertElementAt(thread,0);	// Prepend
   }

/*************************************************************************************************
 * Copy threads from 'outgoing' to 'asserted outgoing' to prepare them to be propagated.
 */

   private void assert_() {
      while (outgoingThreads.size() > 0) {
         assertedOutgoingThreads.add(outgoingThreads.firstElement());
         outgoingThreads.removeElementAt(0);
      }
   }

/*************************************************************************************************
 * Remove threads that have been destroyed.
 */

   private void gcThreads() {
      sched.gcThreads();
   }

/*************************************************************************************************
 * Insert any network-supplied thread's into the working queue.
 */

   private void update() {
         // At most one incoming thread is admitted per cycle, and only while the work queue holds
         // fewer than WORKWINDOW_DEPTH (8).
         if (workQueue.size() < WORKWINDOW_DEPTH) {
            if (updatedIncomingThreads.size() > 0) {
               workQueue.add(updatedIncomingThreads.firstElement());
               updatedIncomingThreads.removeElementAt(0);
            }
         }
      workQueueDepth = workQueue.size();        // put in for Vector access
      // Thread garbage collection runs on cycles 0, 100, 200 and so on.
      if (cycles % 100 == 0) {
         gcThreads();               // don't call this every cycle
      }
    }

/*************************************************************************************************
 * The core loop has three steps.
 * 1. Calls all unit assert_() methods, which asserts (copies to an output location) data for
 *    further processing.
 * 2. Calls all unit update() methods, which perform an action to the asserted data (i.e., a fixed
 *    computational amount of work).
 * 3. Increments cycles by one.
 * The sequential nature of the call block hides the interdependency dependencies introduced
 * by one unit requiring data from another.  NOTE: always care when modifying this function,
 * as incautious modifications will violate these assumptions and produce incorrect results.
 */

   public void coreLoop() throws TypeException,SimStructuralException {

      // Every unit asserts before any unit updates, so each update() reads only values asserted in
      // this same cycle. Moving an update above an assert would let a unit see state that is one
      // cycle ahead.
      pqf.assert_();
      sched.assert_();
      emem.assert_();
      prof.assert_();
      ni.assert_();
      mn.assert_();
      assert_();

      pqf.update();
      sched.update();
      emem.update();
      prof.update();
      updateMigration();
      if (loadBalancing) updateLoadTable();
      if (loadBalancing) updateStealRequest();

      ni.update();
      mn.update();
      update();

      // cycles is incremented last, so every assert and update in this pass sees the same cycle
      // number.
      cycles ++;
   }

/*************************************************************************************************
 * Test the PQF
 */

   void testBenchPQF() throws TypeException,SimStructuralException {
      // Stand-alone harness. Each test phase is selected by a range of cycle numbers, and the
      // method never returns.
      int i = 0;
      AdamData retVal = null;

      AdamData cID = new AdamData((short)0x0000,(short)0x0005,(short)0x0003,0,(short)0x0000,42,1010L);
      AdamData cID2 = new AdamData((short)0x0000,(short)0x0006,(short)0x0002,2,(short)0x0000,12,0L);
      AdamData cID3 = new AdamData((short)0x0001,(short)0x0004,(short)0x0002,0,(short)0x0000,5,22L);

      ThreadState tsA = new ThreadState(cID,true,null,new BreakPointMgr());
      ThreadState tsB = new ThreadState(cID2,true,null,new BreakPointMgr());
      ThreadState tsC = new ThreadState(cID3,true,null,new BreakPointMgr());
      Code code = new Code();

      tsA.setCode(code,10);
      tsB.setCode(code,12);
      tsC.setCode(code,8);

      PqfRequest RPApqr = new PqfRequest();     //  Read PQF Request
      RPApqr.VQN = 0;
      RPApqr.ts = tsA;

      PqfRequest RPBpqr = new PqfRequest();     //  Read PQF Request
      RPBpqr.VQN = 10;
      RPBpqr.ts = tsB;

      PqfRequest RPNIpqr = new PqfRequest();     //  Read PQF Request
      RPNIpqr.VQN = 0;
      RPNIpqr.ts = tsC;

      PqfRequest WPApqr = new PqfRequest();     //  Write PQF Request
      WPApqr.VQN = 0;
      WPApqr.data = new AdamData(42L,0);
      WPApqr.ts = tsA;

      PqfRequest WPNIApqr = new PqfRequest();     //  Write PQF Request, destined for internal network request
      WPNIApqr.VQN = 10;
      WPNIApqr.data = new AdamData(12,3,0);
      WPNIApqr.ts = tsB;

      PqfRequest WPNIBpqr = new PqfRequest();     //  Write PQF Request
      WPNIBpqr.VQN = 0;
      WPNIBpqr.data = new AdamData(6.3,0);
      WPNIBpqr.ts = tsC;

      while(true) {
         synchronized(simLock) {
            while(runTo == cycles) {
               try {
                  simLock.wait();
               } catch (InterruptedException ie) {
               }
            }
         }
         // simulation is now within core loop


// TEST 1
         if (cycles == 0) {
            System.out.println("Read from empty test.");
         }
         if (cycles>0 && cycles<20) {
            if (pqf.readReq(RPApqr,(short)0) != null) {
               System.out.println("  -->Read from empty did not block");
            }
         }

// TEST 2
         if (cycles == 20) {
            System.out.println("Write entry, cycle, read, cycle loopback test.");
            pqf.writeReq(WPApqr,(short)0);
         }
         // The loopback read is retried each cycle until it returns a value or cycle 24 is
         // reached.
         if (cycles>=21 && retVal == null && cycles < 24) {
            System.out.print('.');
            retVal = pqf.readReq(RPApqr,(short)1);
         }
         if (cycles >= 21 && retVal != null && cycles < 24) {
            System.out.println("Simulation finished, retval is " + retVal.wordVal());
            if (retVal.wordVal() != WPApqr.data.wordVal()) {
               System.out.println("  Wrote 42 (word), got back " + retVal.wordVal());
               System.out.println("  --> failed basic write/read test");
            }
         }

// first series of basic PQF tests (not for out-of-PQF)
         if (cycles == 24) {
            System.out.println("Fill PQF halfway full with writes");
         }
         if (cycles >=24 && cycles < 56) {
            i++;   //  from 1
            WPNIApqr = new PqfRequest();
            WPNIApqr.ts = tsB;
            WPNIApqr.VQN = (short)i;
            WPNIApqr.data = new AdamData((long)i + 23,0);
            pqf.writeReq(WPNIApqr,(short)1);
            WPNIApqr = new PqfRequest();
            WPNIApqr.ts = tsB;
            WPNIApqr.VQN = (short)i;
            WPNIApqr.data = new AdamData((long)i + 1245,0);
            pqf.writeReq(WPNIApqr,(short)0);
         }
         if (cycles == 56) {
            System.out.println("Read back PQF values");
            i=1;
         }

         if (cycles >= 56 && cycles <88) {
            RPBpqr = new PqfRequest();     //  Read PQF Request
            RPBpqr.VQN = (short)i;
            RPBpqr.ts = tsB;
            retVal = pqf.readReq(RPBpqr,(short)1);
            // Cycles 24 to 55 wrote 24..55 to VQNs 1..32, so VQN i should read back 23 + i.
            if (retVal.wordVal() != 23+i) {
               System.out.println("Read back of PQF values failed...got " + retVal.wordVal());
            }
            i++;
         }

// test allocate pointer rollover and PQF spill over
         if (cycles == 88) {
            System.out.println("Fill up the PQF so it starts spilling over...");
            i=1;
         }
         // i is set to 1 at cycle 88 and incremented before use, so these writes go to VQNs
         // 2..112.
         if (cycles > 88 && cycles <200) {
            i++;   //  from 1
            WPNIApqr = new PqfRequest();
            WPNIApqr.ts = tsC;
            WPNIApqr.VQN = (short)i;
            WPNIApqr.data = new AdamData((long)i + 23,0);
            if (!pqf.writeReq(WPNIApqr,(short)2)) {
               System.out.println("write request failed on WPNIA");
            }
            WPNIApqr = new PqfRequest();
            WPNIApqr.ts = tsC;
            WPNIApqr.VQN = (short)i;
            WPNIApqr.data = new AdamData((long)i + 62,0);
            if (!pqf.writeReq(WPNIApqr,(short)0)) {
               System.out.println("write request failed on WPA");
            }
         }
         if (cycles == 200) {
            System.out.println("Request some old data");
            i=1;
         }
         if (cycles >= 201 && cycles <600) {
            RPBpqr = new PqfRequest();     //  Read PQF Request
            RPBpqr.VQN = (short)i;
            RPBpqr.ts = tsB;
            retVal = pqf.readReq(RPBpqr,(short)1);
            // i advances only when a read returns data, so a blocked read is retried on the next
            // cycle.
            if (retVal != null) {
               System.out.print(".");
               if (retVal.wordVal() != 1245+i) {
                  System.out.println("Read back of PQF values failed...got " + retVal.wordVal());
               }
               i++;
            }
         }
         if (cycles == 600) {
            System.out.println("Sim done");
         }

         coreLoop();
      }
   }

   // request a thread migration
   public void migrate(AdamData cIDtoMig, int destNode) {
      // A request is ignored if the context is the one currently migrating, is anchored, is
      // already queued, is unknown to emem, or has already been forwarded.
      if (curMig != null && curMig.sourceCap.equals(cIDtoMig)) return;   // if current one in progress, do nothing
      if (anchoredList.contains(cIDtoMig)) return;  // if it's on the do not migrate list, do nothing
      for (int i=0; i<migrateList.size(); i++) {   // if it's in the migrate queue, do nothing
         if (((ThreadMigRec)migrateList.get(i)).sourceCap.equals(cIDtoMig)) return;
      }
      ThreadMigInterface tfs = emem.getInternContext(cIDtoMig);
      if (tfs == null || tfs.forwardingPtr() != null) {
         System.out.println("Request to migrate an already migrated context; ignored");
         return;
      }

      ThreadMigRec tmr = new ThreadMigRec();
      tmr.sourceCap = cIDtoMig;
      tmr.destID = destNode;
      migrateList.add(tmr);
      // pendingMigList holds each context at most once, even when it is queued again after a
      // steal.
      if (!pendingMigList.contains(cIDtoMig)) pendingMigList.add(cIDtoMig);
   }

   public int migrateListLength() {
      return migrateList.size();
   }

   /**
    * Scans from the back, skipping anchored threads and ones already pending migration. A stolen
    * thread also goes on outgoingThreads and pendingMigList. Returns null when nothing can be
    * taken.
    */
   public AdamData stealLastWorkQueueItem() {
      for (int i = workQueue.size() - 1; i >= 0; i--) {
         AdamData retDat = (AdamData)workQueue.elementAt(i);
         if (anchoredList.contains(retDat) || pendingMigList.contains(retDat)) {
            // can't steal this off the back of our workQueue, continue onward
         } else {
            // remove this from workQueue and return it
            workQueue.remove(retDat);
            outgoingThreads.add(retDat);      // put this on the outgoingThreads list as well to avoid updateQ dup
            pendingMigList.add(retDat);
            return retDat;
         }
      }
      // do nothing if we couldn't steal anything
      return null;
   }

   // remove work from the migration queue
   public boolean removeMigrateItem(AdamData haltedThread) {
      // Only queued records are removed, never curMig. Returns false if the thread is not pending
      // or not queued.
      if (pendingMigList.contains(haltedThread)) {
         for (int i=0; i<migrateList.size(); i++) {   // assumption - this is NOT the current migration in-progress
            ThreadMigRec tmr = (ThreadMigRec)migrateList.get(i);
            if (tmr.sourceCap.equals(haltedThread)) {
               migrateList.remove(i);
               return true;
            }
         }
      }
      return false;
   }

   public boolean migrationFinished(AdamData testCap) {
      // Matches by reference, unlike migrate(), which uses equals(), so an equal but distinct
      // AdamData counts as finished.
      boolean finished = true;
      for (int i=0; i<migrateList.size(); i++) {
         if (testCap == ((ThreadMigRec)migrateList.get(i)).sourceCap) {
            finished = false;   // still queued, and thus not finished
         }
      }
      if (curMig != null && testCap == curMig.sourceCap) {
         finished = false;       // still in progress
      }
      return finished;
   }

   public boolean isCurrentMigration(AdamData testCap) {
      if (curMig == null || curMig.sourceCap == null) {
         return false;
      }
      return (testCap == curMig.sourceCap);     // is this thread in current migration
   }

   // go through and check migration status and kick tables as needed
   public void updateMigration() {
      // A new migration starts with threadDest and gotMigDone cleared, so a reply left over from
      // the previous migration cannot advance this one.
      if (curMig == null) {
         if (migrateList.size() == 0) return;
         curMig = (ThreadMigRec)migrateList.get(0);
         migrateList.remove(0);
         threadDest = null;
         gotMigDone = false;
      }

      ThreadState ts;
      AdamExec aex;
      boolean removed;
      PqfRequest flushReq;
      // One state transition per cycle at most. The slow path goes IDLE, ALLOCATE,
      // LOCAL_DESCHEDULE, PQF_FLUSH, MIGRATE, REQUEST_ENABLE. The fast path goes IDLE,
      // FAST_DESCHEDULE, FAST_DESCHEDULE_WAIT, FAST_MIGRATE, FAST_REQUEST_ENABLE.
      switch (curMig.state) {
         case ThreadMigRec.IDLE:     // start of a migration
            if (ni.niCanAcceptPackets()) {
               ts = (ThreadState)emem.getInternContext(curMig.sourceCap);
               // small threads take the fast path
               if (ts.wordsToMigrate() < FAST_MIGRATE_THRESHOLD) {
                  curMig.state = ThreadMigRec.FAST_DESCHEDULE;
                  if (debugMigrate) System.out.println("fast migrate of " + curMig.sourceCap.descString() + " cycles: " + cycles);
                  if (testLoadMetricProf) {
                     try {
                        String logString = new String("fastmig : " + cycles + " : " + 1500 + "\n");
                        logBuf.write(logString.getBytes());
                     } catch (IOException e) {
                        // ignored
                     }
                  }
               } else {
                  allocateRemoteThread(false,curMig);
                  curMig.state = ThreadMigRec.ALLOCATE;
                  if (debugMigrate) System.out.println("slow migrate of " + curMig.sourceCap.descString() + " cycles: " + cycles);
                  if (testLoadMetricProf) {
                     try {
                        String logString = new String("slowmig : " + cycles + " : " + 1200 + "\n");
                        logBuf.write(logString.getBytes());
                     } catch (IOException e) {
                        // ignored
                     }
                  }
               }
            }
            break;
         case ThreadMigRec.ALLOCATE:     // wait for the remote thread to be allocated
            if (threadDest == null) {
               break;
            }
            // we now have the destination address
            curMig.destCap = threadDest;
            curMig.state = ThreadMigRec.LOCAL_DESCHEDULE;
            break;
         case ThreadMigRec.PQF_FLUSH:     // wait for the flush to be acknowledged, then flush the thread state
            try {
               if (pqf.flushAck(curMig.flushReq)) {
                  ts = (ThreadState)emem.getInternContext(curMig.sourceCap);
                  aex = ts.pcSegment.get(ts.pcOffset);
                  if (debugMigrate) {
                     System.out.println("  > " + aex.getDesc() + "@0x" + Integer.toHexString(ts.pcOffset));
                  }
                  aex.flushState(this,ts);
                  curMig.state = ThreadMigRec.MIGRATE;
                  ememTimer = 0;
               }
            } catch (SimStructuralException se) {
               System.out.println(se.getMessage());
            }
            break;
         case ThreadMigRec.LOCAL_DESCHEDULE:     // slow path: deschedule locally and start the flush
            if (ni.retrySourceMapData || ni.retrySourceMapMapping) break;

            // wait for outstanding operations to finish
            ts = (ThreadState)emem.getInternContext(curMig.sourceCap);
            // The thread is not descheduled while it has outstanding operations or any network
            // queue mapping whose connection is not yet acknowledged.
            if (ts.hasAnyOutstandingOps() || hasOutstandingQueueOps(ts)) {
               break;
            }

            ts.dead = true;

            // find the thread and destroy local existence, as it is no longer needed
            removed = false;
            // The capability is removed from every local queue it might be in, so the thread
            // cannot be run or forwarded again after descheduling.
            if (workQueue.remove(curMig.sourceCap)) {
               removed = true;
            }
            if (sched.destroyThread(curMig.sourceCap)) {
               removed = true;
            }
            if (outgoingThreads.remove(curMig.sourceCap)) {
               removed = true;
            }
            if (updatedIncomingThreads.remove(curMig.sourceCap)) {
               removed = true;
            }
            if (assertedOutgoingThreads.remove(curMig.sourceCap)) {
               removed = true;
            }
            if (!removed) {
               System.out.println("Check code--migrated thread capability not found anywhere. ProcNode.updateMigration()/LOCAL_DESCHEDULE");
            }

            curMig.state = ThreadMigRec.PQF_FLUSH;
            flushReq = new PqfRequest();
            flushReq.destCap = curMig.sourceCap;
            flushReq.ts = (ThreadState)emem.getInternContext(curMig.sourceCap);
            pqf.flushReq(flushReq);
            curMig.flushReq = flushReq;

            // shutdown NI input
            ni.frozenCap = curMig.sourceCap;
            break;
         case ThreadMigRec.MIGRATE:     // slow path: send the migration record
            // ememTimer is reset to 0 when the flush is acknowledged. The first 10 calls only
            // count, so the record is sent on the 11th cycle at the earliest, and only if there
            // are no outstanding ops and the NI can accept packets.
            if (ememTimer < EMEM_TIMEOUT) {
               ememTimer++;
               break;
            }

            ts = (ThreadState)emem.getInternContext(curMig.sourceCap);
            if (ts.hasAnyOutstandingOps() || hasOutstandingQueueOps(ts)) {
               break;
            }

            if (!ni.niCanAcceptPackets())  {
               break;
            }

            sendMigrateRecord();
            curMig.state = ThreadMigRec.REQUEST_ENABLE;
            break;
         case ThreadMigRec.REQUEST_ENABLE:     // slow path: wait for the remote node to finish
            if (gotMigDone) {
               ni.frozenCap = null;
               // After this, references to the source capability are forwarded to the destination
               // capability.
               emem.addForwContext(curMig.sourceCap,curMig.destCap);
               if (debugMigrate) {
                  System.out.println("finished mig: " + curMig.sourceCap.descString() + " to " + curMig.destCap.descString() + " cycles " + cycles);
               }
               if (testLoadMetricProf) {
                  try {
                     String logString = new String("slowmig* : " + cycles  + " : " + 1200 + "\n");
                     logBuf.write(logString.getBytes());
                  } catch (IOException e) {
                     // ignored
                  }
               }

               if (!pendingMigList.remove(curMig.sourceCap)) {
                  System.out.println("migration item stuck: " + curMig.sourceCap.descString());
               }
               curMig.flushReq.ts = null;   // kill it for garbage collection
               curMig.flushReq = null;
               // Clearing curMig lets the next call take the next queued migration.
               curMig = null;
            }
            break;
         case ThreadMigRec.FAST_DESCHEDULE:   // fast path: deschedule locally and start the flush
            if (ni.retrySourceMapData || ni.retrySourceMapMapping) break;

            ts = (ThreadState)emem.getInternContext(curMig.sourceCap);
            if (ts.hasAnyOutstandingOps() || hasOutstandingQueueOps(ts)) {
               break;
            }

            removed = false;
            if (workQueue.remove(curMig.sourceCap)) {
               removed = true;
            }
            if (sched.destroyThread(curMig.sourceCap)) {
               removed = true;
            }
            if (outgoingThreads.remove(curMig.sourceCap)) {
               removed = true;
            }
            if (updatedIncomingThreads.remove(curMig.sourceCap)) {
               removed = true;
            }
            if (assertedOutgoingThreads.remove(curMig.sourceCap)) {
               removed = true;
            }
            if (!removed) {
               System.out.println("Check code--migrated thread capability not found anywhere. ProcNode.updateMigration()/LOCAL_DESCHEDULE");
            }

            curMig.state = ThreadMigRec.FAST_DESCHEDULE_WAIT;
            flushReq = new PqfRequest();
            flushReq.destCap = curMig.sourceCap;
            flushReq.ts = (ThreadState)emem.getInternContext(curMig.sourceCap);
            pqf.flushReq(flushReq);
            curMig.flushReq = flushReq;
            ni.frozenCap = curMig.sourceCap;
            break;
         case ThreadMigRec.FAST_MIGRATE:   // fast path: send the migration record
            if (ememTimer < EMEM_TIMEOUT) {
               ememTimer++;
               break;
            }

            ts = (ThreadState)emem.getInternContext(curMig.sourceCap);
            if (ts.hasAnyOutstandingOps() || hasOutstandingQueueOps(ts)) {
               break;
            }

            if (!ni.niCanAcceptPackets())  {
               break;
            }

            sendFastMigrateRecord();
            curMig.state = ThreadMigRec.FAST_REQUEST_ENABLE;
            break;
         case ThreadMigRec.FAST_REQUEST_ENABLE:   // fast path: wait for the destination capability
            if (threadDest != null) {
               curMig.destCap = threadDest;
               ni.frozenCap = null;
               emem.addForwContext(curMig.sourceCap,curMig.destCap);
               if (debugMigrate) {
                  System.out.println("finished mig: " + curMig.sourceCap.descString() + " to " + curMig.destCap.descString() + " cycles: " + cycles);
               }
               if (testLoadMetricProf) {
                  try {
                     String logString = new String("fastmig* : " + cycles + " : " + 1500 + "\n");
                     logBuf.write(logString.getBytes());
                  } catch (IOException e) {
                     // ignored
                  }
               }
               if (!pendingMigList.remove(curMig.sourceCap)) {
                  System.out.println("migration item stuck: " + curMig.sourceCap.descString());
               }
               curMig.flushReq.ts = null;
               curMig.flushReq = null;
               curMig = null;
            }
            break;
         case ThreadMigRec.FAST_DESCHEDULE_WAIT:   // fast path: wait for the flush to be acknowledged, then flush the thread state
            try {
               if (pqf.flushAck(curMig.flushReq)) {
                  ts = (ThreadState)emem.getInternContext(curMig.sourceCap);
                  aex = ts.pcSegment.get(ts.pcOffset);
                  if (debugMigrate) {
                     System.out.println("  > " + aex.getDesc() + "@0x" + Integer.toHexString(ts.pcOffset));
                  }
                  aex.flushState(this,ts);
                  curMig.state = ThreadMigRec.FAST_MIGRATE;
                  ememTimer = 0;
               }
            } catch (SimStructuralException se) {
               System.out.println(se.getMessage());
            }
            break;
         default:
            System.out.println("You're fux0r3d, unknown state in ProcNode.updateMigration()");
      }
   }

   /**
    * True if any queue mapped to the network (not to memory) still has an unacknowledged
    * connection.
    */
   private boolean hasOutstandingQueueOps(ThreadState ts) {
      boolean hasOutstanding = false;
      for (int i=0; i<AdamProps.numQ; i++) {
         if (ts.queueMapped[i] && !ts.queueMapToMem[i]) {
            if (!ni.xprt.connectionAcked(ts.queueMapDest[i],ts.queueMapDestVQN[i])) {
               hasOutstanding = true;   // outstanding queue operations, unresolved queue map
            }
         }
      }
      return hasOutstanding;
   }


   /**
    * Builds the migration payload in a fixed order: a size word (wordsToMigrate + 4, e.g. 16
    * becomes 20), the destination cap or the thread code, pcOffset, five queue bitmasks each as a
    * low/high word pair, then the per-queue data. The receiver has to parse in exactly this order.
    */
   private void assemThreadState(Vector payload, ThreadMigRec record) {
      ThreadState ts = (ThreadState)emem.getInternContext(record.sourceCap);
      int wordsToMig = ts.wordsToMigrate();
      payload.add(new AdamData((long)wordsToMig + 4,7));   // add size in words

      // On the slow path destCap is the remotely allocated context. On the fast path it is still
      // null, so the thread code is sent in its place.
      if (record.destCap != null) {
         payload.add(record.destCap);
      } else {
         payload.add(new AdamData(getManager().computeThreadCode(ts.pcSegment.name),7));
      }

      payload.add(new AdamData(ts.pcOffset,7));

      // drop empty, unmapped queues before sending
      if (ProcNode.optimizeMigration) {
         for (int i=0; i<AdamProps.numQ; i++) {
            if (ts.queueCreated[i] && ts.queueFile[i].length() == 0) {
               if (!ts.queueMapped[i] && !ts.queueMapToMem[i]) {
                  if (!ts.queueHasSourceMap[i] && !ts.queueMapDrop[i]) {
                     ts.queueCreated[i] = false;
                     ts.queueFile[i] = null;
                  }
               }
            }
         }
      }

      DoubleLong mapped = new DoubleLong();
      mapped.buildDoubleLong(ts.queueMapped);
      DoubleLong created = new DoubleLong();
      created.buildDoubleLong(ts.queueCreated);
      DoubleLong sourceMap = new DoubleLong();
      sourceMap.buildDoubleLong(ts.queueHasSourceMap);
      DoubleLong mapdrop = new DoubleLong();
      mapdrop.buildDoubleLong(ts.queueMapDrop);
      DoubleLong mapToMem = new DoubleLong();
      mapToMem.buildDoubleLong(ts.queueMapToMem);

      payload.add(new AdamData(mapped.low,7));
      payload.add(new AdamData(mapped.high,7));
      payload.add(new AdamData(created.low,7));
      payload.add(new AdamData(created.high,7));
      payload.add(new AdamData(sourceMap.low,7));
      payload.add(new AdamData(sourceMap.high,7));
      payload.add(new AdamData(mapdrop.low,7));
      payload.add(new AdamData(mapdrop.high,7));

      // and the list of queues to map to memory
      payload.add(new AdamData(mapToMem.low,7));
      payload.add(new AdamData(mapToMem.high,7));

      // and also send along emem mapping types
      for (int i=0; i<AdamProps.numQ; i++) {
         if (ts.queueMapToMem[i]) {
            payload.add(new AdamData(ts.queueMapToMemType[i],7));
         }
      }

      // source mappings
      for (int i=0; i<AdamProps.numQ; i++) {
         if (ts.queueHasSourceMap[i]) {
            payload.add(new AdamData(ts.queueMapSourceVQN[i],7));
         }
      }

      // destination maps
      for (int i=0; i<AdamProps.numQ; i++) {
         if (ts.queueMapped[i]) {
            payload.add(ts.queueMapDest[i]);
            payload.add(new AdamData(ts.queueMapDestVQN[i],7));
         }
      }

      if (debugFlushReq) {
         System.out.println("migrate queues: " );
      }


      for (int i=0; i<AdamProps.numQ; i++) {
         if (ts.queueCreated[i]) {
            if (debugFlushReq) {
               System.out.print("  q" + i + " ");
            }
            // A created queue with no queue file still sends a length word of 0.
            if (ts.queueFile[i] != null) {
               payload.add(new AdamData(ts.queueFile[i].length(),7));    // queue length
               // Draining the queue empties the source thread's queues as they are copied into the
               // payload.
               while (ts.queueFile[i].length() > 0) {
                  if (debugFlushReq) {
                     AdamData ad = null;
                     try {
                        ad = (AdamData)ts.queueFile[i].copy();
                     } catch (SimStructuralException sse) {

                     }
                     System.out.print(" " + ad.descString());
                  }
                  payload.add(ts.queueFile[i].dequeue());
               }
            } else {
               payload.add(new AdamData(0L,7));
            }
            if (debugFlushReq) {
               System.out.println("");
            }
         }
      }
   }

   // send the end point a fast migration record
   private void sendFastMigrateRecord() {
      TransportPacket tpkt = new TransportPacket();
      // The fast record is addressed by destination node ID with migrateCtr and goes to driver VQN
      // 101.
      tpkt.destAddr = new AdamData((short)0,(short)0,(short)0,0,(short)0,curMig.destID,migrateCtr);
      tpkt.destVQN = 101;   // magic driver number
      tpkt.sourceAddr = curMig.sourceCap;
      tpkt.sourceVQN = 101;
      tpkt.type = TransportPacket.ADMIN_TYPE;
      tpkt.creationTime = cycles;
      tpkt.payload = new Vector();
      tpkt.payload.add(new AdamData(TransportPacket.MIG_THREAD_NOW,7));
      assemThreadState(tpkt.payload, curMig);
      ni.sendAdminPkt(tpkt);
   }

   // send the end point a slow migration record
   private void sendMigrateRecord() {
      TransportPacket tpkt = new TransportPacket();
      // The slow record is addressed to the context already allocated on the destination and uses
      // VQN 103.
      tpkt.destAddr = curMig.destCap;
      tpkt.destVQN = 103;   // magic driver number
      tpkt.sourceAddr = curMig.sourceCap;
      tpkt.sourceVQN = 103;
      tpkt.type = TransportPacket.ADMIN_TYPE;
      tpkt.creationTime = cycles;
      tpkt.payload = new Vector();
      tpkt.payload.add(new AdamData(TransportPacket.MIG_THREAD_DATA,7));
      assemThreadState(tpkt.payload, curMig);
      ni.sendAdminPkt(tpkt);
   }

   // either send the full thread state (fast), or ask the remote node to allocate a thread (slow)
   private void allocateRemoteThread(boolean fast, ThreadMigRec fastRec) {
      TransportPacket tpkt = new TransportPacket();
      // updateMigration() only calls this with fast set to false.
      if (fast) {
         tpkt.destAddr = new AdamData((short)0,(short)0,(short)0,0,(short)0,fastRec.destID,migrateCtr);
         tpkt.destVQN = 101;   // magic driver number
         tpkt.sourceAddr = fastRec.sourceCap;
         tpkt.sourceVQN = 101;
         tpkt.type = TransportPacket.ADMIN_TYPE;
         tpkt.creationTime = cycles;
         tpkt.payload = new Vector();
         tpkt.payload.add(new AdamData(TransportPacket.MIG_THREAD_NOW,7));
         assemThreadState(tpkt.payload, curMig);
         ni.sendAdminPkt(tpkt);
      } else {
         // routed to driver 101 with an allocate request code of 106
         tpkt.destAddr = new AdamData((short)0,(short)0,(short)0,0,(short)0,fastRec.destID,migrateCtr);
         tpkt.destVQN = 101;
         tpkt.sourceAddr = fastRec.sourceCap;
         tpkt.sourceVQN = 101;
         tpkt.type = TransportPacket.ADMIN_TYPE;
         tpkt.creationTime = cycles;
         tpkt.payload = new Vector();

         tpkt.payload.add(new AdamData(TransportPacket.MIG_SPAWN_MIG,7));
         ThreadState ts = (ThreadState)emem.getInternContext(fastRec.sourceCap);

         tpkt.payload.add(new AdamData(getManager().computeThreadCode(ts.pcSegment.name),7));
         tpkt.payload.add(fastRec.sourceCap);
         ni.sendAdminPkt(tpkt);
      }
   }

   // Initialize the load balancing algorithms
   private void initLoadBalance() {
      // The window is preloaded with 20 zeros, so getLoadMetric() returns 0 until samples arrive,
      // and updateLoadMetricWindow() always keeps the size at 20.
      for (int i = 0; i < LOAD_METRIC_WINDOW_SIZE; i++) {
         loadMetricWindow.add(new Integer(0));
      }
   }

   public int getNeighbor1Load() {
      return neighbor1Load;
   }

   private void updateStealRequest() {
      // stealDebug is a local constant. When true, normal stealing is skipped and node 0 forces
      // migrations to node 2 at fixed cycles.
      boolean stealDebug = false;
      // Targets are chosen only every STEAL_INTERVAL (200) cycles, and only if this node has at
      // most 4 threads and a load metric of at most 400. Queued requests are sent on any cycle
      // below.
      if (cycles % STEAL_INTERVAL == 0 && !stealDebug) {
         int numThreads = workQueue.size();
         if (numThreads > STEAL_THREADCOUNT_THRESH) {
            // we have enough threads, forget it
            return;
         }

         int load = getLoadMetric();
         if (load > STEAL_LOADMETRIC_THRESH) {
            return;
         }

         // we are below both the above thresholds, so submit to the first neighbor where this is true
         // go from nearest to farthest
         if (neighbor1Load > STEAL_NEIGHBOR1_THRESH) {      // this is the AVERAGE load metric
            // nearest neighbor; slot picked by stealCtr + cycles % STEAL_SLOTS
            int pid;
            // The nearest neighbour is the paired ID with bit 1 flipped: 4 pairs with 6 and 6 with
            // 4.
            if ((nodeID & 2) == 0) {
               pid = nodeID + 2;
            } else {
               pid = nodeID - 2;
            }
            // stealCtr + cycles % STEAL_SLOTS picks one of three addresses per node; e.g. at cycle
            // 200 it is stealCtr + 2.
            stealReqs.add(new AdamData((short)0,(short)0,(short)0,0,(short)0,pid,stealCtr + cycles % STEAL_SLOTS));
            return;
         }
         // go through neighbor2 list and pick an entry with appropriate metric of interest
         Iterator neighbor2It = neighbor2Load.keySet().iterator();
         while (neighbor2It.hasNext()) {
            AdamData nid = (AdamData)neighbor2It.next();
            Long ngLoad = (Long)neighbor2Load.get(nid);
            if (ngLoad > STEAL_NEIGHBOR2_THRESH) {
               stealReqs.add(nid);
               return;
            }
         }
         // go through neighbor3 list and pick an entry with appropriate metric of interest
         Iterator neighbor3It = neighbor3Load.keySet().iterator();
         while (neighbor3It.hasNext()) {
            AdamData nid = (AdamData)neighbor3It.next();
            Long ngLoad = (Long)neighbor3Load.get(nid);
            if (ngLoad > STEAL_NEIGHBOR3_THRESH) {
               stealReqs.add(nid);
               return;
            }
         }
         // go through neighbor4 list and pick an entry with appropriate metric of interest
         Iterator neighbor4It = neighbor4Load.keySet().iterator();
         while (neighbor4It.hasNext()) {
            AdamData nid = (AdamData)neighbor4It.next();
            Long ngLoad = (Long)neighbor4Load.get(nid);
            if (ngLoad > STEAL_NEIGHBOR4_THRESH) {
               stealReqs.add(nid);
               return;
            }
         }
         // last attempt to grab someone whining for work
         Iterator neighbor5It = neighbor5Load.keySet().iterator();
         while (neighbor5It.hasNext()) {
            AdamData nid = (AdamData)neighbor5It.next();
            Long ngLoad = (Long)neighbor5Load.get(nid);
            if (ngLoad > STEAL_NEIGHBOR5_THRESH) {
               stealReqs.add(nid);
               return;
            }
         }
      }

      if (stealReqs.size() > 0 && ni.niCanAcceptPackets() && !stealDebug) {
         // send the steal request to a network interface
         int metric = 1;
         AdamData dest = (AdamData)stealReqs.getFirst();
         int did = dest.capPID();
         // establish the load metric for distance, based on the distance between the
         // destination and source nodeID; smaller values = more derating
         if ((did & ~3) == (nodeID & ~3)) {
            metric = THEIF_1_METRIC;
         } else if ((did & ~15) == (nodeID & ~15)) {
            metric = THEIF_2_METRIC;
         } else if ((did & ~63) == (nodeID & ~63)) {
            metric = THEIF_3_METRIC;
         } else if ((did & ~255) == (nodeID & ~255)) {
            metric = THEIF_4_METRIC;
         }
         TransportPacket tpkt = new TransportPacket();
         tpkt.sourceAddr = new AdamData((short)0,(short)0,(short)0,0,(short)0,nodeID,stealCtr + cycles % STEAL_SLOTS);   // 3 outstanding aq/wrq/NI slots per node
         tpkt.sourceVQN = -44;   // magic VQN
         tpkt.destAddr = (AdamData)stealReqs.getFirst();
         stealReqs.remove(0);
         tpkt.destVQN = -44; // magic VQN
         tpkt.creationTime = cycles;
         tpkt.type = TransportPacket.ADMIN_TYPE;
         tpkt.payload = new Vector();
         tpkt.payload.add(new AdamData(TransportPacket.MIG_STEAL_REQ,7));
         tpkt.payload.add(new AdamData(metric,7));
         ni.sendAdminPkt(tpkt);
      } else if (stealDebug){
         if ((nodeID == 0 && cycles == 9600) ||
               (nodeID == 0 && cycles == 9601) ||
               (nodeID == 0 && cycles == 9602) ||
               (nodeID == 0 && cycles == 9603) ||
               (nodeID == 0 && cycles == 12000) ||
               (nodeID == 0 && cycles == 12001) ||
               (nodeID == 0 && cycles == 12002) ||
               (nodeID == 0 && cycles == 12003)) {
            if (workQueue.size() > 0) {
               AdamData threadToMig = stealLastWorkQueueItem();
               if (threadToMig != null) {
                  System.out.println("forced mig");
                  migrate(threadToMig, 2);
               }
            }
         }
      }
   }

   // record a load metric reported by a remote node
   public void enterRemoteMetric(long load, AdamData remoteID) {
      // Classified by the smallest ID group both nodes share. Level 1 keeps a single value; levels
      // 2 to 5 keep the latest value per remote ID. IDs outside the same 1024 group are ignored.
      int pid = remoteID.capPID();
      if ((pid & ~3) == (nodeID & ~3)) {
         neighbor1Load = (int)load;
      } else if ((pid & ~15) == (nodeID & ~15)) {
         // level 2
         neighbor2Load.put(remoteID,new Long(load));
      } else if ((pid & ~63) == (nodeID & ~63)) {
         // level 3
         neighbor3Load.put(remoteID,new Long(load));
      } else if ((pid & ~255) == (nodeID & ~255)) {
         // level 4
         neighbor4Load.put(remoteID,new Long(load));
      } else if ((pid & ~1023) == (nodeID & ~1023)) {
         // level 5
         neighbor5Load.put(remoteID,new Long(load));
      }
   }

   // queue load queries to neighbors at each level and send them as the NI allows
   private void updateLoadTable() {
      // lastFullUpdate counts calls, one per cycle while load balancing is on. Levels 3 to 5 are
      // offset by 1000, 2000 and 3000 so they do not fire on the same call as level 2; e.g. level
      // 3 first fires at 249000.
      if (lastFullUpdate % LEVEL_1_UPDATE_INTERVAL == 0 && numProcsInSystem > 1) {
         int pid;
         if ((nodeID & 0x2) == 0) {
            pid = nodeID + 2;
         } else {
            pid = nodeID - 2;
         }
         updateReqs.add(new AdamData((short)0,(short)0,(short)0,0,(short)0,pid,stealCtr + cycles % STEAL_SLOTS));
      }

      // query the level 2 neigbors
      if (lastFullUpdate % LEVEL_2_UPDATE_INTERVAL == 0 && numProcsInSystem > 2) {
         // Queries the even IDs in this node's 16-ID block, excluding its own group of 4. Example:
         // node 6 queries 0, 2, 8, 10, 12 and 14.
         int rootpid = nodeID & ~0xf;
         for (int i=0; i<8; i++) {  // 8 neighbors
            if (((rootpid + i * 2) & 0xc) != (nodeID & 0xc)) {
               updateReqs.add(new AdamData((short)0,(short)0,(short)0,0,(short)0,rootpid + i * 2,stealCtr + cycles % STEAL_SLOTS));
            }
         }
      }

      // query the level 3 neigbors
      if ((lastFullUpdate + 1000) % LEVEL_3_UPDATE_INTERVAL == 0 && numProcsInSystem > 8) {
         int rootpid = nodeID & ~0x3f;
         for (int i=0; i<32; i++) {  // 32 neighbors
            if (((rootpid + i * 2) & 0x30) != (nodeID & 0x30)) {
               updateReqs.add(new AdamData((short)0,(short)0,(short)0,0,(short)0,rootpid + i * 2,stealCtr + cycles % STEAL_SLOTS));
            }
         }
      }

      // query the level 4 neigbors
      if ((lastFullUpdate + 2000) % LEVEL_4_UPDATE_INTERVAL == 0 && numProcsInSystem > 32) {
         int rootpid = nodeID & ~0xff;
         for (int i=0; i<128; i++) {  // 128 neighbors
            if (((rootpid + i * 2) & 0xc0) != (nodeID & 0xc0)) {
               updateReqs.add(new AdamData((short)0,(short)0,(short)0,0,(short)0,rootpid + i * 2,stealCtr + cycles % STEAL_SLOTS));
            }
         }
      }

      // query the remaining neigbors
      if ((lastFullUpdate + 3000) % LEVEL_5_UPDATE_INTERVAL == 0 && numProcsInSystem > 128) {
         int rootpid = nodeID & ~0x3ff;
         for (int i=0; i<512; i++) {  // 512 neighbors
            if (((rootpid + i * 2) & 0x300) != (nodeID & 0x300)) {
               updateReqs.add(new AdamData((short)0,(short)0,(short)0,0,(short)0,rootpid + i * 2,stealCtr + cycles % STEAL_SLOTS));
            }
         }
      }

      // send an update request if we have one queued up and the NI can accept packets
      if (ni.niCanAcceptPackets() && updateReqs.size() > 0) {
         sendLoadQuery();
      }
      lastFullUpdate ++;
   }

   // enter the latest measured time for the current thread
   public void updateLoadMetricWindow(int num) {
      // Sliding window: add the newest sample, drop the oldest.
      loadMetricWindow.add(new Integer(num));
      loadMetricWindow.removeFirst();
   }

   // average of the load metric window
   public int getLoadMetric() {
      // Integer average over the 20 entries; e.g. a sum of 250 gives 12.
      int avgVal = 0;
      for (int i = 0; i < LOAD_METRIC_WINDOW_SIZE; i++) {
         avgVal += ((Integer)loadMetricWindow.get(i)).intValue();
      }
      return avgVal / LOAD_METRIC_WINDOW_SIZE;
   }

   // send an update request to a remote processor NI
   private void sendLoadQuery() {
      AdamData queryDest = (AdamData)updateReqs.get(0);
      updateReqs.remove(0);
      TransportPacket tpkt = new TransportPacket();
      tpkt.destAddr = queryDest;
      tpkt.destVQN = -42; // magic VQN
      tpkt.sourceAddr = new AdamData((short)0,(short)0,(short)0,0,(short)0,nodeID,stealCtr + cycles % STEAL_SLOTS);    // 3 outstanding aq/wrq/NI slots per node
      tpkt.sourceVQN = -42; // magic VQN
      tpkt.creationTime = cycles;
      tpkt.payload = new Vector();
      tpkt.type = TransportPacket.ADMIN_TYPE;
      tpkt.payload.add(new AdamData(TransportPacket.MIG_LOAD_QUERY,7));
      ni.sendAdminPkt(tpkt);
   }

   // add graphic attributes so we can paint and move this processor around
   public void setGfxAttributes(String newUniqueName, int newXLoc, int newYLoc, int newOrientation, int newRVal, int newGVal, int newBVal) {
      paintable = true;
      uniqueName = newUniqueName;
      xLoc = newXLoc;
      yLoc = newYLoc;
      orientation = newOrientation;
      rVal = newRVal;
      bVal = newBVal;
      gVal = newGVal;

      int spacing = 25;
      // we are only really going to rotate to 4 orientations, so draw conditionally on that
      if (orientation < 315 && orientation >= 45) {
         if (orientation >= 45 && orientation < 135) {           // east side, 8 across top
            for (int i=0; i<WORKWINDOW_DEPTH; i++) {
               // Ports are spaced 25 apart with one gap after every pair: offsets 25, 50, 100,
               // 125, 175, 200, 250, 275.
               portX[i] = (i + 1 + i / 2) * spacing + xLoc;
               portXattach[i] = (i + 1 + i / 2) * spacing + xLoc;
               portY[i] = yLoc + PORT_LENGTH + WIDTH;
               portYattach[i] = yLoc + WIDTH ;
            }
            textXorig = xLoc + 300;
            textYorig = yLoc;
         }
         else if (orientation >= 135 && orientation < 225) {    // south side, 8 across bottom
            for (int i=0; i<WORKWINDOW_DEPTH; i++) {
               portY[i] = (i + 1 + i / 2) * spacing + yLoc;
               portYattach[i] = (i + 1 + i / 2) * spacing + yLoc;
               portX[i] = xLoc + PORT_LENGTH + WIDTH;
               portXattach[i] = xLoc + WIDTH;
            }
            textXorig = xLoc + 200;
            textYorig = yLoc + 300;
         }
         else {                                                   // default to  west side, 8 across top
            for (int i=0; i<WORKWINDOW_DEPTH; i++) {
               portX[i] = (i + 1 + i / 2) * spacing + xLoc;
               portXattach[i] = (i + 1 + i / 2) * spacing + xLoc;
               portY[i] = yLoc + PORT_LENGTH + WIDTH;
               portYattach[i] = yLoc + WIDTH ;
            }
            textXorig = xLoc;
            textYorig = yLoc + 200;
         }

      }
      else {   // north side, 8 across bottom
         for (int i=0; i<WORKWINDOW_DEPTH; i++) {
            portY[i] = (i + 1 + i / 2) * spacing + yLoc;
            portYattach[i] = (i + 1 + i / 2) * spacing + yLoc;
            portX[i] = xLoc + PORT_LENGTH + WIDTH;
            portXattach[i] = xLoc + WIDTH;
         }
         textXorig = xLoc;
         textYorig = yLoc;
      }
   }

   public int getPortXLoc(int port) {
      return portX[port];
   }

   public int getPortYLoc(int port) {
      return portY[port];
   }

   public String getUniqueName() {
      return uniqueName;
   }

   public int getWidth() {
      return WIDTH;
   }

   public int getHeight() {
      return HEIGHT;
   }

   public int getXLoc() {
      return xLoc;
   }

   public int getYLoc() {
      return yLoc;
   }

   public boolean checkClicked(double scaleX, double scaleY, Point p) {
      // checkRect() uses these fields, so they must be set before the test.
      this.scaleX = scaleX; this.scaleY = scaleY; // the clicked panel's scale, not the last painted one
      if (orientation < 315 && orientation >= 45) {
         if (orientation >= 45 && orientation < 135) {           // east side, 8 across top
            return checkRect(0,0,3*WIDTH / 2,WIDTH,p);
         }
         else if (orientation >= 135 && orientation < 225) {    // south side, 8 across bottom
            return checkRect(0,0,WIDTH,HEIGHT,p);
         }
         else {                                                   // default to  west side, 8 across top
            return checkRect(0,0,3*WIDTH / 2,WIDTH,p);
         }
      }
      else {   // north side, 8 across bottom
         return checkRect(0,0,WIDTH,HEIGHT,p);
      }
   }

   public void drawSelf(Graphics g, double scaleX_, double scaleY_, boolean details, Rectangle viewPort) {
      scaleX = scaleX_;
      scaleY = scaleY_;
      if (paintable == false) return;
      Graphics2D g2 = (Graphics2D)g;

      // set load metric value
      int cVal = 255 - getLoadMetric();
      if (cVal > 255) cVal = 255;
      if (cVal < 0) cVal = 0;

      Color c = new Color(rVal,cVal,cVal);
      g2.setColor(c);
      if (orientation < 315 && orientation >= 45) {
         if (orientation >= 45 && orientation < 135) {           // east side, 8 across top
            fillRect(g2,0,0,3*WIDTH / 2,WIDTH);
         }
         else if (orientation >= 135 && orientation < 225) {    // south side, 8 across bottom
            fillRect(g2,0,0,WIDTH,HEIGHT);
         }
         else {                                                   // default to  west side, 8 across top
            fillRect(g2,0,0,3*WIDTH / 2,WIDTH);
         }
      }
      else {   // north side, 8 across bottom
         fillRect(g2,0,0,WIDTH,HEIGHT);
      }
      g2.setColor(Color.black);
      for (int i=0; i<WORKWINDOW_DEPTH; i++) {
         g2.drawLine((int)(portX[i]*scaleX),(int)(portY[i]*scaleY),(int)(portXattach[i]*scaleX),(int)(portYattach[i]*scaleY));
      }
      textAttrs[0] = uniqueName;
      textAttrs[1] = "Cycles " + Long.toString(cycles);
      textAttrs[2] = "Stall  " + Long.toString(stallCycles);
      textAttrs[3] = "rStall " + Long.toString(realStallCycles);
      textAttrs[4] = "workQ  " + Integer.toString(workQueue.size());
      drawRotatedText(g2,viewPort);
   }

   private void drawRotatedText(Graphics2D g2, Rectangle viewPort) {
      int yinc = 24;
      // Below 0.45 scale no text is drawn. Each line is offset by 24 units along the orientation,
      // and a line is drawn only if its origin falls inside the viewport.
      if (scaleX < 0.45 || scaleY < 0.45) return;
      for (int i=0; i<NUMATTRS; i++) {
         if (textAttrs[i] != null) {
            TextLayout textTl = new TextLayout(textAttrs[i],new Font("Courier New",Font.BOLD,20),g2.getFontRenderContext());
            AffineTransform textAt = new AffineTransform();
            if (orientation < 315 && orientation >= 45) {
               if (orientation >= 45 && orientation < 135) {           // east side, 8 across top
                  textAt.translate(textXorig * scaleX - yinc * i * scaleX,textYorig * scaleY);
               }
               else if (orientation >= 135 && orientation < 225) {    // south side, 8 across bottom
                  textAt.translate(textXorig * scaleX,textYorig * scaleY - yinc * i * scaleY);
               }
               else {                                                   // default to  west side, 8 across top
                  textAt.translate(textXorig * scaleX + yinc * i * scaleX,textYorig * scaleY);
               }
            }
            else {   // north side, 8 across bottom
               textAt.translate(textXorig * scaleX,textYorig * scaleY + yinc * i * scaleY);
            }
            textAt.scale(scaleX,scaleY);
            textAt.rotate(Math.toRadians(orientation));
            g2.setColor(Color.black);
            AffineTransform saveXform = g2.getTransform();

            // optimize -- only draw if on screen
            textAt.transform(zeroPoint,txPoint);
            if (viewPort.contains(txPoint)) {
               g2.fill(textTl.getOutline(textAt));
               g2.setTransform(saveXform);
            }
         }
      }
   }

   public int maxPorts() {
      return WORKWINDOW_DEPTH;
   }

   public boolean assignOutput(AnsibleWire wire, int port) {
      // Even ports are outputs. Ports 0 and 2 go to this node's transport, and ports 4 and 6 go to
      // the memory node's transport as its ports 0 and 2.
      if (port < 4) {  // assign output ports to internal elements
         if (port == 0) {
            return ni.xprt.assignOutput(wire,0);
         } else if (port == 2) {
            return ni.xprt.assignOutput(wire,2);
         } else {
            System.out.println("Illegal output port assignment, " + uniqueName + " attempted port " + port);
            return false;
         }
      } else { // assign output ports to external elements
         if (port == 4) {
            return mn.ni.xprt.assignOutput(wire,0);
         } else if (port == 6) {
            return mn.ni.xprt.assignOutput(wire,2);
         } else {
            System.out.println("Illegal output port assignment, " + uniqueName + " attempted port " + port);
            return false;
         }
      }
   }

   public boolean assertData(boolean valid, long dataA, long dataB, int sideBand, int port) {
      // Odd ports are inputs. Ports 1 and 3 go to this node's transport, and ports 5 and 7 go to
      // the memory node's transport as its ports 1 and 3.
      if (port < 4) {  // assign input ports to internal elements
         if (port == 1) {
            return ni.xprt.assertData(valid,dataA,dataB,sideBand,1);
         } else if (port == 3) {
            return ni.xprt.assertData(valid,dataA,dataB,sideBand,3);
         } else {
            System.out.println("Illegal input port assignment, " + uniqueName + " attempted port " + port);
            return false;
         }
      } else { // assign input ports to external elements
         if (port == 5) {
            return mn.ni.xprt.assertData(valid,dataA,dataB,sideBand,1);
         } else if (port == 7) {
            return mn.ni.xprt.assertData(valid,dataA,dataB,sideBand,3);
         } else {
            System.out.println("Illegal input port assignment, " + uniqueName + " attempted port " + port);
            return false;
         }
      }
   }

   public void attachGUI(PnodeGUI pgui) {
      drawMe = pgui;
      prof.attachGUI();
   }

   public void detachGUI() {
      drawMe = null;
      prof.detachGUI();
   }

    /*************************************************************************************************
     * This is a series of convenience functions that execute simple logic on what they are
     * passed.
     */

   private boolean checkRect(int x, int y, int w, int h, Point p){
      Rectangle r = new Rectangle((int) ((x+xLoc)*scaleX),(int) ((y+yLoc)*scaleY),(int) (w*scaleX), (int) (h*scaleY));
      return r.contains(p);
   }

   private void fillRect(Graphics2D g, int x, int y, int w, int h){
      g.fillRect((int) ((x+xLoc)*scaleX),(int) ((y+yLoc)*scaleY),(int) (w*scaleX), (int) (h*scaleY));
      g.setColor(Color.black);
      g.drawRect((int) ((x+xLoc)*scaleX),(int) ((y+yLoc)*scaleY),(int) (w*scaleX), (int) (h*scaleY));
   }

   private void drawLine(Graphics2D g, int x1, int y1, int x2, int y2){
      g.drawLine((int)((x1+xLoc)*scaleX), (int)((y1+yLoc)*scaleY),(int) ((x2+xLoc)*scaleX),(int) ((y2+yLoc)*scaleY));
   }


   /*************************************************************************************************
    * Process the asserted state for all components in the network -- i.e. call the network assert().
    */

   public void netAssert() {
         // Processor transport asserts first. netUpdate() updates the memory node's transport
         // first.
         ni.xprt.assert_();
         mn.ni.xprt.assert_();
   }

    /*************************************************************************************************
     * Calls net update
     */

   public void netUpdate() {
         mn.ni.xprt.update();
         ni.xprt.update();
   }

    /*************************************************************************************************
     * Sets an object which is to receive a signal upon simulation completion
     */

   public void setAncestor(DoneObject done) {
      doneObj = done;
   }

   public void startThreadFromFile(String fname) {
      // On a parse error the context is freed and nothing is spawned.
      AdamData cID = emem.makeContext();
      ThreadState newTS = (ThreadState)emem.getInternContext(cID);
      newTS.debug = newTS.pcSegment.debug = debug;
      newTS.quiet = newTS.pcSegment.quiet = quiet;
      try {
         newTS.pcSegment.loadFile(null,fname);
      } catch (ParseException pe) {
         System.out.println(pe.getMessage());
         emem.freeContext(cID);
         return;
      }
      newTS.pcOffset = newTS.pcSegment.getMain();
      sched.spawnThread(cID);
      newTS.immortal = true;
      newTS.pcSegment.immortal = true;

      // set the class code
      Code refCode = new Code();
      newTS.pcSegment.copyCodeTo(refCode);
      refCode.immortal = true;
      // A copy of the code is registered with the manager, and the returned hash becomes the
      // segment's nameCode.
      long hashcode = getManager().registerThread(newTS.pcSegment.name,refCode);
      newTS.pcSegment.nameCode = hashcode;

      newTS = null;
   }

   public void writeMem(Writer out) throws IOException {
      mn.writeMem(out);
   }
}
