/*
 * Runs the main window of a network simulator and loads simulated networks into it. A netlist file
 * is parsed by AnsibleNetParser into arrays of wires, components, processors and routers, plus a
 * done object. These are handed to a newly started AdamRunMgr thread and to the AdamDrawNet
 * surface for drawing. The Step and Run buttons change the run manager's runToCount while holding
 * its lockObj, then notify it. Each Debug menu item repeats the load steps with a fixed netlist
 * and starts one assembly program on a single node ID. Thread names are hashed through a shared
 * MD5 digest into 64-bit codes kept in two Hashtables, and a Swing timer repaints the frame while
 * animation is on.
 */
package adam;

import adam.AnsibleNet.AnsibleComponent;
import adam.AnsibleNet.AnsibleNetParser;
import adam.AnsibleNet.AnsibleWire;
import adam.AnsibleNet.DoneTopObject;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.Timer;

public class AdamManager extends JFrame implements ActionListener
{
	 /**
	  * Drawing surface, created in the constructor after jbInit; every load passes it the new
	  * components and wires and the parser's preferred size.
	  */
	 AdamDrawNet adn;
	 /**
	  * Directory last chosen in the load dialog; it stays null until the first Load Nets, which
	  * defaults it to the working directory.
	  */
	 String directory = null;
	 /**
	  * The five network fields below are null until a net is loaded; every load path overwrites
	  * all five together from the same parser.
	  */
	 AnsibleComponent[] components = null;
	 AnsibleComponent[] routers = null;
	 AnsibleWire[] wires = null;
	 ProcNode[] processors = null;
	 DoneTopObject dto = null;
	 /**
	  * Step adds one to this and Run sets it to runToCount; nothing else in this class reads it.
	  */
	 public long cycles = 0;
	 /**
	  * Target count copied into the run manager when Run is pressed.
	  */
	 public long runToCount = 0;
	 /**
	  * Maps a Long hash code to its Code; filled only by registerThread, under the same key as
	  * threadNames.
	  */
	 Hashtable threadRegistry = new Hashtable();
	 Hashtable threadNames = new Hashtable();
	 /**
	  * Static, so it is shared by every instance; it is set in the constructor and reset before
	  * each use inside the synchronized hashing methods.
	  */
	 private static MessageDigest digest;

	 //instance controls
	 public int numNodes = 16;
	 /**
	  * Read with numNodes by generateNetlist when a netlist file is written.
	  */
	 public String netlistName = null;
     public Writer debugStream;
     public boolean debug = false;
     /**
      * Keys are node ID shifted left 8 bits OR port number, and values are Vectors of log strings
      * in the order logged.
      */
     public Hashtable debugTable = new Hashtable();

     /**
      * The constructor leaves this true, so the timer does not tick until animation is switched
      * on.
      */
     boolean frozen = false; //GUI frozen or animated?
     Timer timer;
     /**
      * Null until a net is loaded; Step and Run do nothing while it is null.
      */
     public AdamRunMgr aRunMgr = null;
     
     JSplitPane mainPane = new JSplitPane();
     JScrollPane zoomPane = new JScrollPane();
     AdamZoomPanel zoomPanel = new AdamZoomPanel();
     JMenuBar mainMenu = new JMenuBar();
     JMenu fileMenu = new JMenu();
     JMenuItem exitItem = new JMenuItem();
     JPanel statusPanel = new JPanel();
     JTextArea consoleText = new JTextArea();
     JSplitPane controlPane = new JSplitPane();
     BorderLayout controlPanelLayout = new BorderLayout();
     BorderLayout statusPanelLayout = new BorderLayout();
     JScrollPane globalScrollPane = new JScrollPane();
     JPanel controlPanel = new JPanel();
     JToolBar controlBar = new JToolBar();
     JButton goButton = new JButton();
     JButton runToButton = new JButton();
     JButton stepButton = new JButton();
     JProgressBar adamProgress = new JProgressBar();
     AdamGlobalPanel globalPanel = new AdamGlobalPanel();
     JMenuItem loadNetItem = new JMenuItem();
     JMenuItem genNetlistItem = new JMenuItem();
     JMenu debugMenu = new JMenu();
     JMenuItem vectorReverseItem = new JMenuItem();
     JMenuItem memMigrationItem = new JMenuItem();
     JMenu optionsMenu = new JMenu();
     JMenuItem animatedGUIitem = new JMenuItem();
     JMenuItem threadMigrationItem = new JMenuItem();
     JMenuItem quicksortItem = new JMenuItem();
     JMenuItem simpleThreadItem = new JMenuItem();
     JMenuItem concurrentMemItem = new JMenuItem();
     JMenuItem multiQuicksortItem = new JMenuItem();
     JMenuItem memThreadItem = new JMenuItem();
     JMenuItem twoThreadMem = new JMenuItem();
     JMenuItem jMenucnxnTableDebug = new JMenuItem();
     JMenuItem jMenunbody = new JMenuItem();
     JMenuItem jMenuNbtestItem = new JMenuItem();
     JMenuItem jMenuSaveMemory = new JMenuItem();

     public AdamManager()
     {
         // A failure while building the widgets is only printed, and construction goes on.
         try
         {
             jbInit();
         }
         catch(Exception e)
         {
             e.printStackTrace();
         }
         // Created after jbInit so the panels can be linked to it through moreInit.
         adn = new AdamDrawNet(); //creates the drawing surface
         zoomPanel.moreInit(adn, globalPanel,zoomPane);
         globalPanel.moreInit(adn);
         globalPanel.setPreferredSize(globalScrollPane.getSize());
         zoomPanel.setZoomLevel(1.0);
         //zoom panel handles focus and key events
         zoomPanel.addFocusListener( zoomPanel );
         zoomPanel.addKeyListener  ( zoomPanel );
         // Thread hashing depends on MD5, so the program exits at once if the platform cannot
         // supply it.
         try { digest = MessageDigest.getInstance("MD5"); }
         catch (NoSuchAlgorithmException nsae) {
        	 System.out.println("No MD-5 hash implementation available; quitting");
        	 System.exit(0);
         }
         
         //default debug activity
         if(debug)
         {
        	 OutputStream os;
             try { os = new FileOutputStream("debugStream.txt"); }
             catch (IOException ex) 
             { System.out.println("Can't open debugStream.txt"); return;}
             debugStream = new BufferedWriter(new OutputStreamWriter(os));
         }
         
         //initialize the animation controller
         int fps = 5;
         // 5 fps gives 1000 / 5 = 200 ms between ticks; an fps of 0 or less would fall back to 100
         // ms.
         int delay = (fps > 0) ? (1000 / fps) : 100;
         timer = new Timer(delay, this);
         // Initial delay 0 repaints as soon as the timer starts, and coalescing merges ticks that
         // pile up while the event queue is busy.
         timer.setInitialDelay(0);
         timer.setCoalesce(true);
         frozen = true;
     }
     
     //Component initialization
     private void jbInit() throws Exception  
     {
         // The main split pane holds the zoomable net view on the left and the status panel on the
         // right. The status panel holds a vertical split with the global view on top and the
         // console plus toolbar below.
         mainPane.setPreferredSize(new Dimension(800, 800));
         mainPane.setDividerSize(10);
         setContentPane(mainPane);
         setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
         setJMenuBar(mainMenu);
         setTitle("ADAM Manager");
         fileMenu.setText("File");
         exitItem.setText("Exit");
         // Each menu item and button is wired through its own adapter object built with this
         // frame; the timer is the only listener that calls actionPerformed here.
         exitItem.addActionListener(new AdamManager_exitItem_actionAdapter(this));
         zoomPane.setPreferredSize(new Dimension(1024, 1024));
         zoomPanel.setBackground(SystemColor.activeCaptionBorder);
         zoomPanel.setPreferredSize(new Dimension(2048, 2048));
         statusPanel.setLayout(statusPanelLayout);
         consoleText.setFont(new Font("Monospaced", 0, 9));
         consoleText.setEditable(false);
         consoleText.setText("ADAM System Simulator v1.7, 5/3/2002\n");
         controlPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
         controlPane.setDividerSize(10);
         globalScrollPane.setPreferredSize(new Dimension(300, 300));
         controlPanel.setLayout(controlPanelLayout);
         goButton.setActionCommand("Run");
         goButton.setText("Run");
         goButton.addActionListener(new AdamManager_goButton_actionAdapter(this));
         runToButton.setText("Run To...");
         runToButton.addActionListener(new AdamManager_runToButton_actionAdapter(this));
         stepButton.setText("Step");
         stepButton.addActionListener(new AdamManager_stepButton_actionAdapter(this));
         globalPanel.setBackground(Color.white);
         loadNetItem.setText("Load Nets...");
         loadNetItem.addActionListener(new AdamManager_loadNetItem_actionAdapter(this));
         adamProgress.setStringPainted(true);
         genNetlistItem.setText("Generate Netlist...");
         genNetlistItem.addActionListener(new AdamManager_genNetlistItem_actionAdapter(this));
         debugMenu.setText("Debug");
         vectorReverseItem.setText("Vector Reverse Regression...");
         vectorReverseItem.addActionListener(new AdamManager_vectorReverseItem_actionAdapter(this));
         memMigrationItem.setText("Memory Migration, Exchange Regression...");
         memMigrationItem.addActionListener(new AdamManager_memMigrationItem_actionAdapter(this));
         optionsMenu.setText("Options");
         animatedGUIitem.setText("Animated GUI");
         animatedGUIitem.addActionListener(new AdamManager_animatedGUIitem_actionAdapter(this));
         threadMigrationItem.setText("Thread Migration Regression...");
         threadMigrationItem.addActionListener(new AdamManager_threadMigrationItem_actionAdapter(this));
         quicksortItem.setText("Quicksort (Single Threaded) Regression...");
         quicksortItem.addActionListener(new AdamManager_quicksortItem_actionAdapter(this));
         simpleThreadItem.setText("Simple Thread Test...");
         simpleThreadItem.addActionListener(new AdamManager_simpleThreadItem_actionAdapter(this));
         concurrentMemItem.setText("Concurrent Memory Operation Debug...");
         concurrentMemItem.addActionListener(new AdamManager_concurrentMemItem_actionAdapter(this));
         multiQuicksortItem.setText("Multithreaded Quicksort Regression...");
         multiQuicksortItem.addActionListener(new AdamManager_multiQuicksortItem_actionAdapter(this));
         memThreadItem.setText("Simple Memory Thread Test...");
         memThreadItem.addActionListener(new AdamManager_memThreadItem_actionAdapter(this));
         twoThreadMem.setText("Two Thread-Memory Test...");
         twoThreadMem.addActionListener(new AdamManager_twoThreadMem_actionAdapter(this));
         jMenucnxnTableDebug.setText("outConnectionTable() debug...");
         jMenucnxnTableDebug.addActionListener(new AdamManager_jMenucnxnTableDebug_actionAdapter(this));
         jMenunbody.setText("N-Body Simulation...");
         jMenunbody.addActionListener(new AdamManager_jMenunbody_actionAdapter(this));
         jMenuNbtestItem.setText("nbtest...");
         jMenuNbtestItem.addActionListener(new AdamManager_jMenuNbtestItem_actionAdapter(this));
         jMenuSaveMemory.setText("Save Memory State...");
         jMenuSaveMemory.addActionListener(new AdamManager_jMenuSaveMemory_actionAdapter(this));
         // Children are added to their containers after their properties are set; the divider
         // positions 600 and 300 apply to the 800x800 main pane and the control split.
         mainPane.add(zoomPane, JSplitPane.LEFT);
         zoomPane.getViewport().add(zoomPanel, null);
         mainMenu.add(fileMenu);
         mainMenu.add(debugMenu);
         mainMenu.add(optionsMenu);
         fileMenu.add(loadNetItem);
         fileMenu.add(jMenuSaveMemory);
         fileMenu.add(genNetlistItem);
         fileMenu.addSeparator();
         fileMenu.add(exitItem);
         mainPane.setDividerLocation(600);
         controlPane.setDividerLocation(300);
         controlPane.add(globalScrollPane, JSplitPane.TOP);
         globalScrollPane.getViewport().add(globalPanel, null);
         controlPane.add(controlPanel, JSplitPane.BOTTOM);
         controlPanel.add(consoleText, BorderLayout.CENTER);
         controlPanel.add(controlBar, BorderLayout.SOUTH);
         mainPane.add(statusPanel, JSplitPane.RIGHT);
         statusPanel.add(controlPane, BorderLayout.CENTER);
         controlBar.add(goButton, null);
         controlBar.add(runToButton, null);
         controlBar.add(stepButton, null);
         controlBar.add(adamProgress, null);
         debugMenu.add(vectorReverseItem);
         debugMenu.add(memMigrationItem);
         debugMenu.add(threadMigrationItem);
         debugMenu.add(quicksortItem);
         debugMenu.add(simpleThreadItem);
         debugMenu.add(concurrentMemItem);
         debugMenu.add(multiQuicksortItem);
         debugMenu.add(memThreadItem);
         debugMenu.add(twoThreadMem);
         debugMenu.add(jMenucnxnTableDebug);
         debugMenu.add(jMenunbody);
         debugMenu.add(jMenuNbtestItem);
         optionsMenu.add(animatedGUIitem);
     }

     //Add to console
     public void consoleMsg(String msg)  {consoleText.append(msg);}

     //File | Exit action performed
     void exitItem_actionPerformed(ActionEvent e)
     {
         // The debug table and each processor's logs are flushed before exit so buffered output is
         // written; processors is null before any load, hence the check.
         flushLog();
         if (processors != null) for (int i=0; i<processors.length; i++)
             processors[i].flushLogs();
         System.exit(0);
     }

     //File | Load Netlist... action performed
     void loadNetItem_actionPerformed(ActionEvent e)
     {
    	 FileDialog f = new FileDialog(this, "Load Netlist...",FileDialog.LOAD);
    	 // Before the first load, the dialog opens in the JVM working directory; later loads
    	 // reopen the last directory chosen.
    	 if(directory == null)directory =  System.getProperty("user.dir");
    	 f.setDirectory(directory);
    	 Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    	 f.setLocation(screenSize.width / 3, screenSize.height / 3);
    	 f.show();
    	 if (f.getFile() == null) return; // cancelled: keep the loaded nets
    	 // The chosen directory is remembered for the next load even if parsing fails.
    	 directory = f.getDirectory();
    	 AnsibleNetParser anp = new AnsibleNetParser();
    	 anp.attachGUI(this);
    	 // On an IOException the message goes to the console, and the method still reads whatever
    	 // arrays the parser holds and starts a run manager with them.
    	 try {anp.parseFile(directory, f.getFile());}
    	 catch(IOException ioe)
    	 	{consoleMsg("Error opening file " + f.getFile() + ": " + ioe.getMessage());}
    	 wires = anp.getWireArray();
    	 components = anp.getCompArray();
    	 processors = anp.getProcArray();
    	 routers = anp.getRouterArray();
    	 dto = anp.getDoneObject();
    	 // A fresh run manager thread is built from the new arrays and started; its progress bar
    	 // is attached right after start.
    	 aRunMgr = new AdamRunMgr(components, routers, wires, processors, dto);
    	 aRunMgr.start();
    	 aRunMgr.adamProgress = adamProgress;
    	 // The drawing surface gets the same component and wire arrays the run manager uses, sized
    	 // to the parser's preferred extent.
    	 adn.setNetsAndComps(components, wires);
    	 Dimension prefSize = new Dimension(anp.getPreferredX(),
    			 anp.getPreferredY());
    	 adn.setPreferredSize(prefSize);
    	 repaint();
     }

     //run to ___ action performed
     void runToButton_actionPerformed(ActionEvent e)
     {
    	 // The dialog is given this frame through initOtherWay.
    	 RunToDialog rtd = new RunToDialog();
    	 rtd.initOtherWay(this);
    	 Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    	 // Offsets of 150 and 60 are half of the 300x120 size, so the dialog is centred on the
    	 // point one third across and down the screen. On a 1920x1080 screen, its corner lands at
    	 // 490, 300.
    	 rtd.setLocation(screenSize.width / 3 - 150, 
    			 	screenSize.height / 3 - 60);
    	 rtd.setSize(300, 120);
    	 rtd.show();
    	 rtd.repaint();
     }

     //step action performed
     void stepButton_actionPerformed(ActionEvent e)
     {
    	 // Before any net is loaded there is no run manager to advance.
    	 if (aRunMgr == null) return;
    	 // The target is raised by one while holding lockObj, and notify wakes a thread waiting on
    	 // that lock. Calling notify without holding the monitor would throw
    	 // IllegalMonitorStateException.
    	 synchronized(aRunMgr.lockObj)
    	 {
    		 aRunMgr.runToCount++;
    		 aRunMgr.lockObj.notify();
    	 }
    	 // The local count advances only after the manager has been signalled.
    	 cycles++;
    	 repaint();
     }

     //run action performed
     void goButton_actionPerformed(ActionEvent e)
     {
    	 if (aRunMgr == null) return;
    	 synchronized(aRunMgr.lockObj)
    	 {
    		 // Unlike Step, this sets an absolute target, replacing the manager's count with this
    		 // frame's runToCount.
    		 aRunMgr.runToCount = runToCount;
    		 aRunMgr.lockObj.notify();
    	 }
    	 cycles=runToCount;
     }

     /**
      * Hashes the name and stores both the Code and the name under the resulting key, then returns
      * that key.
      */
     public synchronized long registerThread
     		(String threadName, Code threadCode)
     {
        //derive the HASH value from the 16-byte MD5 of a string
    	digest.reset();
     	// getBytes uses the platform default charset, so names with non-ASCII characters can hash
     	// differently on other platforms.
     	digest.update(threadName.getBytes());
     	byte[] digOut = digest.digest();
     	long hashcode = 0;
     	// Each pass ORs one byte into the low 8 bits and then shifts left 8. After eight passes
     	// byte 0 has moved 64 bits and fallen off the long, bytes 1 to 7 fill the top seven bytes,
     	// and the low byte is zero.
     	for (int i=0; i<8; i++)
     	{
     		hashcode|=digOut[i]&0xFF;
     		hashcode<<=8;
     	}
     	// These bytes are XORed in without masking, so a negative byte sign-extends. For example
     	// 0x80 becomes 0xFFFFFFFFFFFFFF80, which flips all of the upper 56 bits as well as the low
     	// byte.
     	for (int i=8; i<16; i++)	
     		hashcode^=digOut[i];
     	// Registering the same name again replaces the earlier Code and name under the same key.
     	threadRegistry.put(new Long(hashcode), threadCode);
     	threadNames.put(new Long(hashcode), threadName);
     	return hashcode;
     }
     
     /**
      * Same hash as registerThread but without storing anything; the two must stay identical so
      * codes computed here match registered keys.
      */
     public synchronized long computeThreadCode(String threadName)
     {
        //derive the HASH value from the 16-byte MD5 of a string
    	digest.reset();
     	digest.update(threadName.getBytes());
     	byte[] digOut = digest.digest();
     	long hashcode = 0;
     	for (int i=0; i<8; i++)
     	{
     		hashcode|=digOut[i]&0xFF;
     		hashcode<<=8;
     	}
     	for (int i=8; i<16; i++)	
     		hashcode^=digOut[i];
     	return hashcode;
     }

     //find out which thread is it
     public Code resolveThreadCode(long hashcode)
     	{
    	 // Returns null for a hash that was never registered, because Hashtable.get returns null
    	 // for a missing key.
    	 return (Code)threadRegistry.get(new Long(hashcode));
     	}

     public String resolveThreadName(long hashcode)
 		{return (String)threadNames.get(new Long(hashcode));}

     //Generate Netlist...
     void genNetlistItem_actionPerformed(ActionEvent e)
     {
    	 AnsibleNetGenDialog angd = new AnsibleNetGenDialog();
    	 Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    	 angd.setLocation(screenSize.width / 3,
    			 screenSize.height / 3);
    	 angd.moreInit(this);
    	 angd.show();
     }

     /**
      * Writes a netlist through AnsibleNetGen using netlistName and numNodes, which defaults to
      * 16.
      */
     public void generateNetlist()
     {
    	 AnsibleNetGen ang = new AnsibleNetGen();
    	 ang.genFile(netlistName, numNodes);
     }
     
     /* Logs debug strings into debugTable, keyed by node and port */
     public void debugLog(int pNodeID, int portNum, String info)
     	{
    	 // Nothing is recorded unless debug is on.
    	 if (debug)
    	 {
    		 // Shift binds tighter than OR, so node 3, port 2 gives (3 << 8) | 2 = 770. A port
    		 // above 255 would spill into the node bits of the key.
    		 Vector log = (Vector)debugTable.get
    		 		(new Integer(pNodeID << 8 | portNum));
    		 // The first message for a node and port creates its Vector; later messages are
    		 // appended in call order, duplicates included.
    		 if (log == null)
    		 {
    			 log = new Vector();
    			 debugTable.put(new Integer(pNodeID << 8 | portNum), log);
    		 }
    		 log.add(info);
    	 }
     	}
     
     //Writes out Hashtable of logs to debugStream
     public void flushLog()
     {
    	 // Runs only when debug is on; an IOException is swallowed and the table is then left
    	 // unreplaced, so the entries stay for the next flush.
    	 if (debug) try  //continue anyway; this is debug code
    	 {
    		 Enumeration e = debugTable.keys();
    		 Integer code;
    		 Vector log;
    		 while (e.hasMoreElements())
    		 {
    			 code = (Integer)e.nextElement();
    			 log = (Vector)debugTable.get(code);
    			 // The key is split back apart: 770 >> 8 = 3 is the node and 770 & 0xFF = 2 is the
    			 // port. Keys come out in Hashtable order, not sorted.
    			 debugStream.write("\nPID "+(code.intValue() >> 8)+
    					 " prt "+(code.intValue() & 0xFF)+": \n");
    			 for (int i=0; i<log.size(); i++)
    				 debugStream.write("  "+log.get(i)+"\n");
    		 }
    		 debugStream.flush();
    		 // Replacing the table after writing means the next flush writes only messages logged
    		 // since this one.
    		 debugTable = new Hashtable();
    	 } catch (IOException e) {} 
     }
     
     //Vector Reverse Regression...
     public void vectorReverseItem_actionPerformed(ActionEvent e)
     {
    	 // Each regression item follows the Load Nets steps with a fixed netlist read from the
    	 // working directory, then starts one program. Here it is 64node.net with reverseasm2.asm
    	 // on node 0.
    	 AnsibleNetParser anp = new AnsibleNetParser();
    	 anp.attachGUI(this);
    	 String directory = System.getProperty("user.dir");
    	 try { anp.parseFile("", "64node.net");}
    	 catch(IOException ioe)
    	 {consoleMsg("Error opening file 64node.net: "+ioe.getMessage());}
    	 wires = anp.getWireArray();
    	 components = anp.getCompArray();
    	 processors = anp.getProcArray();
    	 routers = anp.getRouterArray();
    	 dto = anp.getDoneObject();
    	 aRunMgr = new AdamRunMgr(components, routers, wires, processors, dto);
    	 aRunMgr.start();
    	 aRunMgr.adamProgress = adamProgress;
    	 adn.setNetsAndComps(components, wires);
    	 Dimension prefSize = new Dimension(anp.getPreferredX(),
    			 anp.getPreferredY());
    	 adn.setPreferredSize(prefSize);
    	 repaint();
    	 // The program starts only after the run manager and display are set up; every processor
    	 // whose ID is 0 gets it.
    	 for (int i=0; i<processors.length; i++)
    	 {
    		 ProcNode pn = processors[i];
    		 if (pn.getNodeID() == 0)
    			 pn.startThreadFromFile("reverseasm2.asm");
    	 }
     }

     //Memory Migration, Exchange Regression...
     void memMigrationItem_actionPerformed(ActionEvent e)
     {
    	 // Loads 16node.net and starts testMigrate.asm on each processor with node ID 10.
    	 AnsibleNetParser anp = new AnsibleNetParser();
    	 anp.attachGUI(this);
    	 String directory = System.getProperty("user.dir");
    	 try { anp.parseFile("", "16node.net");}
    	 catch(IOException ioe)
    	 {consoleMsg("Error opening file 16node.net: "+ioe.getMessage());}
    	 wires = anp.getWireArray();
    	 components = anp.getCompArray();
    	 processors = anp.getProcArray();
    	 routers = anp.getRouterArray();
    	 dto = anp.getDoneObject();
    	 aRunMgr = new AdamRunMgr(components, routers, wires, processors, dto);
    	 aRunMgr.start();
    	 aRunMgr.adamProgress = adamProgress;
    	 adn.setNetsAndComps(components, wires);
    	 Dimension prefSize = new Dimension(anp.getPreferredX(),
    			 anp.getPreferredY());
    	 adn.setPreferredSize(prefSize);
    	 repaint();
    	 for (int i=0; i<processors.length; i++)
    	 {
    		 ProcNode pn = processors[i];
    		 if (pn.getNodeID() == 10)
    			 pn.startThreadFromFile("testMigrate.asm");
    	 }
     }

     /**
      * Flips between frozen and animated and starts or stops the timer to match.
      */
     public void toggleAnim()
     {
    	 if (frozen)
    	 { frozen = false;
    	   startAnimation(); }
    	 else
    	 { frozen = true;
    	   stopAnimation(); }
     }

     public void setAnimState(boolean freeze)
     {
    	 // The flag is set first because startAnimation checks frozen before starting the timer.
    	 frozen = freeze;
    	 if (frozen) stopAnimation(); else startAnimation();
     }
     
     public synchronized void startAnimation()
     {
         // Starts only when not frozen and not already running, so repeated calls do not restart
         // the timer.
         if (!frozen && !timer.isRunning()) timer.start();
     }

     public synchronized void stopAnimation()
     {
         if (timer.isRunning()) timer.stop();
     }

     /**
      * Each timer tick repaints the whole frame.
      */
     public void actionPerformed(ActionEvent e) //catches synchronous animation
     {
     	 repaint();
     }
     
     void animatedGUIitem_actionPerformed(ActionEvent e)
     {
    	 toggleAnim();
    	 // The label names the mode the next click will switch to: "Unanimated GUI" while
    	 // animation is on.
    	 if (frozen)animatedGUIitem.setText("Animated GUI"); else
    	 animatedGUIitem.setText("Unanimated GUI");
     }

     //Thread Migration Regression...
     void threadMigrationItem_actionPerformed(ActionEvent e)
     {
    	 // Loads 16node.net and starts testThreadMig.asm on node 10.
    	 AnsibleNetParser anp = new AnsibleNetParser();
    	 anp.attachGUI(this);
    	 String directory = System.getProperty("user.dir");
    	 try { anp.parseFile("", "16node.net");}
    	 catch(IOException ioe)
    	 {consoleMsg("Error opening file 16node.net: "+ioe.getMessage());}
    	 wires = anp.getWireArray();
    	 components = anp.getCompArray();
    	 processors = anp.getProcArray();
    	 routers = anp.getRouterArray();
    	 dto = anp.getDoneObject();
    	 aRunMgr = new AdamRunMgr(components, routers, wires, processors, dto);
    	 aRunMgr.start();
    	 aRunMgr.adamProgress = adamProgress;
    	 adn.setNetsAndComps(components, wires);
    	 Dimension prefSize = new Dimension(anp.getPreferredX(),
    			 anp.getPreferredY());
    	 adn.setPreferredSize(prefSize);
    	 repaint();
    	 for (int i=0; i<processors.length; i++)
    	 {
    		 ProcNode pn = processors[i];
    		 if (pn.getNodeID() == 10)
    			 pn.startThreadFromFile("testThreadMig.asm");
    	 }
     }

     //Quicksort (Single Threaded) Regression...
     void quicksortItem_actionPerformed(ActionEvent e)
     {
    	 // Loads 16node.net and starts qsort3.asm on node 0.
    	 AnsibleNetParser anp = new AnsibleNetParser();
    	 anp.attachGUI(this);
    	 String directory = System.getProperty("user.dir");
    	 try { anp.parseFile("", "16node.net");}
    	 catch(IOException ioe)
    	 {consoleMsg("Error opening file 16node.net: "+ioe.getMessage());}
    	 wires = anp.getWireArray();
    	 components = anp.getCompArray();
    	 processors = anp.getProcArray();
    	 routers = anp.getRouterArray();
    	 dto = anp.getDoneObject();
    	 aRunMgr = new AdamRunMgr(components, routers, wires, processors, dto);
    	 aRunMgr.start();
    	 aRunMgr.adamProgress = adamProgress;
    	 adn.setNetsAndComps(components, wires);
    	 Dimension prefSize = new Dimension(anp.getPreferredX(),
    			 anp.getPreferredY());
    	 adn.setPreferredSize(prefSize);
    	 repaint();
    	 for (int i=0; i<processors.length; i++)
    	 {
    		 ProcNode pn = processors[i];
    		 if (pn.getNodeID() == 0)
    			 pn.startThreadFromFile("qsort3.asm");
    	 }
     }

     //testThreadMigSimple2.asm
     void simpleThreadItem_actionPerformed(ActionEvent e)
     {
    	 // Loads 16node.net and starts testThreadMigSimple2.asm on node 10.
    	 AnsibleNetParser anp = new AnsibleNetParser();
    	 anp.attachGUI(this);
    	 String directory = System.getProperty("user.dir");
    	 try { anp.parseFile("", "16node.net");}
    	 catch(IOException ioe)
    	 {consoleMsg("Error opening file 16node.net: "+ioe.getMessage());}
    	 wires = anp.getWireArray();
    	 components = anp.getCompArray();
    	 processors = anp.getProcArray();
    	 routers = anp.getRouterArray();
    	 dto = anp.getDoneObject();
    	 aRunMgr = new AdamRunMgr(components, routers, wires, processors, dto);
    	 aRunMgr.start();
    	 aRunMgr.adamProgress = adamProgress;
    	 adn.setNetsAndComps(components, wires);
    	 Dimension prefSize = new Dimension(anp.getPreferredX(),
    			 anp.getPreferredY());
    	 adn.setPreferredSize(prefSize);
    	 repaint();
    	 for (int i=0; i<processors.length; i++)
    	 {
    		 ProcNode pn = processors[i];
    		 if (pn.getNodeID() == 10)
    			 pn.startThreadFromFile("testThreadMigSimple2.asm");
    	 }
     }
     
     //command-line startup
     public void commandLineStartup
     		(String netlist, Vector program, int[] nodes) //file names and net number(s)
     {
    	 // Loads a net without the GUI steps: nothing is given to the drawing surface or
    	 // repainted, and a parse error goes to standard output instead of the console.
    	 AnsibleNetParser anp = new AnsibleNetParser();
    	 anp.attachGUI(this);
    	 String directory = System.getProperty("user.dir");
    	 try { anp.parseFile("", netlist);}
    	 catch(IOException ioe)
    	 {System.out.println
    	 ("Error opening file "+netlist+": "+ioe.getMessage());}
    	 wires = anp.getWireArray();
    	 components = anp.getCompArray();
    	 processors = anp.getProcArray();
    	 routers = anp.getRouterArray();
    	 dto = anp.getDoneObject();
    	 aRunMgr = new AdamRunMgr(components, routers, wires, processors, dto);
    	 aRunMgr.start();
    	 aRunMgr.adamProgress = adamProgress;
    	 // Each processor whose ID appears in nodes gets every program started in list order. With
    	 // nodes {0, 5} and two programs there are four starts, and an ID listed twice starts its
    	 // programs twice.
    	 for (int i=0; i<processors.length; i++)
    	 {
    		 ProcNode pn = processors[i];
    		 for (int j=0; j<nodes.length; j++)
    			 if (pn.getNodeID() == nodes[j])
    				 for (int k=0; k<program.size(); k++)
    					 pn.startThreadFromFile((String)program.get(k));	 
    	 }
     }

     //testMsync.asm - concurrent memory operation debug
     void concurrentMemItem_actionPerformed(ActionEvent e)
     {
    	 // Loads the smaller 4node.net and starts testMsync.asm on node 0.
    	 AnsibleNetParser anp = new AnsibleNetParser();
    	 anp.attachGUI(this);
    	 String directory = System.getProperty("user.dir");
    	 try { anp.parseFile("", "4node.net");}
    	 catch(IOException ioe)
    	 {consoleMsg("Error opening file 4node.net: "+ioe.getMessage());}
    	 wires = anp.getWireArray();
    	 components = anp.getCompArray();
    	 processors = anp.getProcArray();
    	 routers = anp.getRouterArray();
    	 dto = anp.getDoneObject();
    	 aRunMgr = new AdamRunMgr(components, routers, wires, processors, dto);
    	 aRunMgr.start();
    	 aRunMgr.adamProgress = adamProgress;
    	 adn.setNetsAndComps(components, wires);
    	 Dimension prefSize = new Dimension(anp.getPreferredX(),
    			 anp.getPreferredY());
    	 adn.setPreferredSize(prefSize);
    	 repaint();
    	 for (int i=0; i<processors.length; i++)
    	 {
    		 ProcNode pn = processors[i];
    		 if (pn.getNodeID() == 0)
    			 pn.startThreadFromFile("testMsync.asm");
    	 }
     }

     //qsortppl.asm
     void multiQuicksortItem_actionPerformed(ActionEvent e)
     {
    	 // Loads 16node.net and starts qsortppl.asm on node 0.
    	 AnsibleNetParser anp = new AnsibleNetParser();
    	 anp.attachGUI(this);
    	 String directory = System.getProperty("user.dir");
    	 try { anp.parseFile("", "16node.net");}
    	 catch(IOException ioe)
    	 {consoleMsg("Error opening file 16node.net: "+ioe.getMessage());}
    	 wires = anp.getWireArray();
    	 components = anp.getCompArray();
    	 processors = anp.getProcArray();
    	 routers = anp.getRouterArray();
    	 dto = anp.getDoneObject();
    	 aRunMgr = new AdamRunMgr(components, routers, wires, processors, dto);
    	 aRunMgr.start();
    	 aRunMgr.adamProgress = adamProgress;
    	 adn.setNetsAndComps(components, wires);
    	 Dimension prefSize = new Dimension(anp.getPreferredX(),
    			 anp.getPreferredY());
    	 adn.setPreferredSize(prefSize);
    	 repaint();
    	 for (int i=0; i<processors.length; i++)
    	 {
    		 ProcNode pn = processors[i];
    		 if (pn.getNodeID() == 0)
    			 pn.startThreadFromFile("qsortppl.asm");
    	 }
     }
     
     //testMemMigSimple.asm
     void memThreadItem_actionPerformed(ActionEvent e)
     {
    	 // Loads 16node.net and starts testMemMigSimple.asm on node 0.
    	 AnsibleNetParser anp = new AnsibleNetParser();
    	 anp.attachGUI(this);
    	 String directory = System.getProperty("user.dir");
    	 try { anp.parseFile("", "16node.net");}
    	 catch(IOException ioe)
    	 {consoleMsg("Error opening file 16node.net: "+ioe.getMessage());}
    	 wires = anp.getWireArray();
    	 components = anp.getCompArray();
    	 processors = anp.getProcArray();
    	 routers = anp.getRouterArray();
    	 dto = anp.getDoneObject();
    	 aRunMgr = new AdamRunMgr(components, routers, wires, processors, dto);
    	 aRunMgr.start();
    	 aRunMgr.adamProgress = adamProgress;
    	 adn.setNetsAndComps(components, wires);
    	 Dimension prefSize = new Dimension(anp.getPreferredX(),
    			 anp.getPreferredY());
    	 adn.setPreferredSize(prefSize);
    	 repaint();
    	 for (int i=0; i<processors.length; i++)
    	 {
    		 ProcNode pn = processors[i];
    		 if (pn.getNodeID() == 0)
    			 pn.startThreadFromFile("testMemMigSimple.asm");
    	 }
     }

     //test2TM.asm
     void twoThreadMem_actionPerformed(ActionEvent e)
     {
    	 // Loads 16node.net and starts test2TM.asm on node 0.
    	 AnsibleNetParser anp = new AnsibleNetParser();
    	 anp.attachGUI(this);
    	 String directory = System.getProperty("user.dir");
    	 try { anp.parseFile("", "16node.net");}
    	 catch(IOException ioe)
    	 {consoleMsg("Error opening file 16node.net: "+ioe.getMessage());}
    	 wires = anp.getWireArray();
    	 components = anp.getCompArray();
    	 processors = anp.getProcArray();
    	 routers = anp.getRouterArray();
    	 dto = anp.getDoneObject();
    	 aRunMgr = new AdamRunMgr(components, routers, wires, processors, dto);
    	 aRunMgr.start();
    	 aRunMgr.adamProgress = adamProgress;
    	 adn.setNetsAndComps(components, wires);
    	 Dimension prefSize = new Dimension(anp.getPreferredX(),
    			 anp.getPreferredY());
    	 adn.setPreferredSize(prefSize);
    	 repaint();
    	 for (int i=0; i<processors.length; i++)
    	 {
    		 ProcNode pn = processors[i];
    		 if (pn.getNodeID() == 0)
    			 pn.startThreadFromFile("test2TM.asm");
    	 }
     }

     //outConnectionTable() debug
     void jMenucnxnTableDebug_actionPerformed(ActionEvent e)
     {
    	 // Loads 16node.net and starts testMigBug.asm on node 0.
    	 AnsibleNetParser anp = new AnsibleNetParser();
    	 anp.attachGUI(this);
    	 String directory = System.getProperty("user.dir");
    	 try { anp.parseFile("", "16node.net");}
    	 catch(IOException ioe)
    	 {consoleMsg("Error opening file 16node.net: "+ioe.getMessage());}
    	 wires = anp.getWireArray();
    	 components = anp.getCompArray();
    	 processors = anp.getProcArray();
    	 routers = anp.getRouterArray();
    	 dto = anp.getDoneObject();
    	 aRunMgr = new AdamRunMgr(components, routers, wires, processors, dto);
    	 aRunMgr.start();
    	 aRunMgr.adamProgress = adamProgress;
    	 adn.setNetsAndComps(components, wires);
    	 Dimension prefSize = new Dimension(anp.getPreferredX(),
    			 anp.getPreferredY());
    	 adn.setPreferredSize(prefSize);
    	 repaint();
    	 for (int i=0; i<processors.length; i++)
    	 {
    		 ProcNode pn = processors[i];
    		 if (pn.getNodeID() == 0)
    			 pn.startThreadFromFile("testMigBug.asm");
    	 }
     }

     //n-body simulation selection
     void jMenunbody_actionPerformed(ActionEvent e)
     {
    	 // Loads 16node.net and starts nbody2.asm from a path relative to the working directory on
    	 // node 0.
    	 AnsibleNetParser anp = new AnsibleNetParser();
    	 anp.attachGUI(this);
    	 String directory = System.getProperty("user.dir");
    	 try { anp.parseFile("", "16node.net");}
    	 catch(IOException ioe)
    	 {consoleMsg("Error opening file 16node.net: "+ioe.getMessage());}
    	 wires = anp.getWireArray();
    	 components = anp.getCompArray();
    	 processors = anp.getProcArray();
    	 routers = anp.getRouterArray();
    	 dto = anp.getDoneObject();
    	 aRunMgr = new AdamRunMgr(components, routers, wires, processors, dto);
    	 aRunMgr.start();
    	 aRunMgr.adamProgress = adamProgress;
    	 adn.setNetsAndComps(components, wires);
    	 Dimension prefSize = new Dimension(anp.getPreferredX(),
    			 anp.getPreferredY());
    	 adn.setPreferredSize(prefSize);
    	 repaint();
    	 for (int i=0; i<processors.length; i++)
    	 {
    		 ProcNode pn = processors[i];
    		 if (pn.getNodeID() == 0)
    			 pn.startThreadFromFile("../people/nbody2.asm");
    	 }
     }

     //nbtest
     void jMenuNbtestItem_actionPerformed(ActionEvent e)
     {
    	 // Loads 16node.net and starts nbtest.asm from the same relative directory on node 0.
    	 AnsibleNetParser anp = new AnsibleNetParser();
    	 anp.attachGUI(this);
    	 String directory = System.getProperty("user.dir");
    	 try { anp.parseFile("", "16node.net");}
    	 catch(IOException ioe)
    	 {consoleMsg("Error opening file 16node.net: "+ioe.getMessage());}
    	 wires = anp.getWireArray();
    	 components = anp.getCompArray();
    	 processors = anp.getProcArray();
    	 routers = anp.getRouterArray();
    	 dto = anp.getDoneObject();
    	 aRunMgr = new AdamRunMgr(components, routers, wires, processors, dto);
    	 aRunMgr.start();
    	 aRunMgr.adamProgress = adamProgress;
    	 adn.setNetsAndComps(components, wires);
    	 Dimension prefSize = new Dimension(anp.getPreferredX(),
    			 anp.getPreferredY());
    	 adn.setPreferredSize(prefSize);
    	 repaint();
    	 for (int i=0; i<processors.length; i++)
    	 {
    		 ProcNode pn = processors[i];
    		 if (pn.getNodeID() == 0)
    			 pn.startThreadFromFile("../people/nbtest.asm");
    	 }
     }

     /**
      * Writes every processor's memory to memState.txt in the working directory, replacing any
      * earlier file; if it cannot be opened, a message is printed and nothing is written.
      */
     void jMenuSaveMemory_actionPerformed(ActionEvent e)
     {
    	 OutputStream os;
         try { os = new FileOutputStream("memState.txt"); }
         catch (IOException ex) 
         { System.out.println("Can't open memState.txt"); return;}
         Writer out = new BufferedWriter(new OutputStreamWriter(os));
         // Each processor gets a "PID n" header and then its memory dump. An IOException for one
         // processor is printed and the loop goes on to the next.
         for (int i=0; i<processors.length; i++)
         {
        	 ProcNode pn = processors[i];
        	 try {
        	 out.write("\n\nPID "+pn.getNodeID()+"\n");
        	 pn.writeMem(out); out.flush(); } 
        	 catch (IOException ioe)
        	 {System.out.println("error "+ioe.getMessage());}
         }
         // The writer is flushed once more after the loop so any last buffered text reaches the
         // file.
         try { out.flush(); }
         catch (IOException ioe)
         {System.out.println("error "+ioe.getMessage());}
     }
}
