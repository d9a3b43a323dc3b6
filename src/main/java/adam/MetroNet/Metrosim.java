/*
 * Drives a netlist-based simulation in an AWT window: components and wires are parsed into two
 * name-keyed hashtables shared with the display, and each step updates every wire and then every
 * component. The main thread sits in mainloop, blocked on lockobj until a button handler sets
 * running, so Go, Go Until and Stop control it from the event thread. When goLimit is set,
 * mainloop watches the attempt count of proc0_0, clears running at theLimit and notifies idleObj.
 * Auto Run uses that handshake from its own thread to reload, reseed and run nine times across
 * three netlists, writing a CSV of processor and switch statistics after each run, in the same
 * layout that Write Statistics produces on demand.
 */
package adam.MetroNet;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

/**
 * Registered as the ActionListener of every button and menu item, so actionPerformed dispatches on
 * the action command string, which for these AWT items is their label.
 */
public class Metrosim extends Frame implements ActionListener {
	
	/**
	 * Used only to centre the window on screen; the frame's real size is set separately in the
	 * constructor.
	 */
	final int HEIGHT = 480;
	final int WIDTH = 640;
	
	private MenuBar mb;
	private Menu fileMenu;
	private MenuItem exitItem;
	private MenuItem openItem; 
	private MenuItem genCompsItem; 
	private MenuItem writeStatsItem; 
	private MenuItem autoRunItem; 
	private Panel controlPanel;
	private SimDisplay simdisplay;
	private Button magicButton;
	private TextArea consoleText;
	
	private Panel outerPanel;
	private Panel lowerPanel;
	private Button stepButton;
	private Button goButton;
	private Button stopButton;
	private Button goTillButton; 
	
	/**
	 * Last directory chosen in a file dialog, shared by the Open, Generate and Write Statistics
	 * dialogs; while null, each dialog falls back to the user.dir property.
	 */
	private String directory;
	private FileParser fileParser;
	/**
	 * The same table instances are handed to the FileParser and to SimDisplay, so a parse fills
	 * exactly what the display draws and mainloop updates. Auto Run replaces both with new tables
	 * on each iteration.
	 */
	private Hashtable componentsByName;
	private Hashtable wiresByName;
	
	/**
	 * lockobj guards the running handshake: handlers set running and notify, while mainloop waits
	 * as long as it is false. idleObj is notified when a limited run ends or Stop is pressed,
	 * waking an Auto Run thread that waits for its run to finish.
	 */
	private Object lockobj = new Object();
	private Object idleObj = new Object(); 
	private boolean running = false;
	private boolean autorun = false; 
	/**
	 * A goLimit above zero turns on attempt monitoring in mainloop; theLimit is the attempt count
	 * of proc0_0 at which a limited run stops.
	 */
	private int goLimit = 0;
	private int theLimit = 200; 
	/**
	 * mainloop repaints once per redrawEvery steps, counting with drawNum; limited runs raise it
	 * to 100, and Stop and Auto Run put it back to 1.
	 */
	private int redrawEvery = 1;
	private int drawNum = 0; 
	
	/**
	 * Shown in the console at startup and written as the first row of every statistics file.
	 */
	private String DESC_STRING = new String("Saturation routed 1/2 capacity with retry on block\n");
	
	/**
	 * The main thread shows the frame and then stays inside mainloop for good, so stepping runs
	 * off the AWT event thread.
	 */
	public static void main(String[] args) {
		Metrosim metrosim = new Metrosim(args); 
		metrosim.setVisible(true);
		metrosim.repaint();
		
		metrosim.mainloop();
	}
	
	/**
	 * Never returns. Each pass waits on lockobj until running is true, then advances one step:
	 * every wire updates before any component, so components see this step's wire values. Both
	 * tables are read from the fields on every pass, so tables swapped in by Auto Run take effect
	 * on the next step.
	 */
	public void mainloop() {
		long iterator = 0;
		while (true) {
			// wait until the simulation is set running
			synchronized(lockobj) {
				while (!running) {
					try { lockobj.wait(); } catch (InterruptedException e) { System.out.println("Interrupt expection " + e.getMessage()); }
				}
			}
				
			// loop over all wires & update() them 
			Enumeration en = wiresByName.elements();
			while (en.hasMoreElements()) {
				MetroWire w = (MetroWire)en.nextElement();
				w.update();
			}
			
			// loop over all components & update them
			Enumeration componentEnum = componentsByName.elements();
			while (componentEnum.hasMoreElements()) {
				DigitalComponent dc = (DigitalComponent)componentEnum.nextElement();
				dc.update();
			}
			
			// Monitoring needs a component named proc0_0 and casts it to MetroProcessorV1, so any
			// other type there throws ClassCastException. When its attempts reach theLimit,
			// running is cleared before idleObj is notified; a waiting Auto Run loop therefore
			// sees false and leaves its wait, and the next pass here blocks on lockobj.
			if (goLimit > 0 && componentsByName.get("proc0_0") != null) {
				// need to monitor sim time here
				MetroProcessorV1 mpv1 = (MetroProcessorV1)componentsByName.get("proc0_0");
				
				// iterator only counts steps while monitoring is on, so this progress line prints
				// once every 100 monitored steps.
				if (iterator % 100 == 0) System.out.println("Attempts: " + mpv1.attempts);
				iterator++;
				
				if (mpv1.attempts == theLimit) {
					running = false;
					// reset this one
					if (autorun) {
						autorun = false;
					}
					synchronized(idleObj) {
						idleObj.notify();
					}
				}
			}
			
			// only redraw every so many steps
			if (drawNum >= redrawEvery - 1) {
				simRepaint();
				drawNum = 0;
			}
			else 
				drawNum++;
			
		}
		
	}
	
	// constructor
	public Metrosim(String[] args) {
		super("metrosim");
		
		// sets delegate to handle window events
		addWindowListener(new CloseHandler(this));
		MakeMenus();

		// A GridLayout with one row puts the display and the console side by side, each taking
		// half of the width.
		controlPanel = new Panel(new GridLayout(1,1));
		simdisplay = new SimDisplay();
		controlPanel.add(simdisplay);
		
		consoleText = new TextArea("", 40, 80, TextArea.SCROLLBARS_BOTH);
		controlPanel.add(consoleText);
		
		consoleText.append(DESC_STRING);
		
		outerPanel = new Panel(new BorderLayout());
		outerPanel.add("Center",controlPanel);
		
		
		lowerPanel = new Panel(new FlowLayout());
		stepButton = new Button("Step");
		stepButton.addActionListener(this);
		lowerPanel.add(stepButton);
		
		goButton = new Button("Go");
		goButton.addActionListener(this);
		lowerPanel.add(goButton);
		
		goTillButton = new Button("Go Until");
		goTillButton.addActionListener(this);
		lowerPanel.add(goTillButton);
		
		stopButton = new Button("Stop");
		stopButton.addActionListener(this);
		stopButton.setEnabled(false);
		lowerPanel.add(stopButton);
		
		outerPanel.add("South", lowerPanel);
		
		// and now it's time to add it to the frame
		add(outerPanel);
		
		// place relative to the screen centre
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		// Centres a WIDTH by HEIGHT area on the screen; the following setSize then gives the frame
		// its actual 1400 by 1100 size, which grows out from that corner.
		setLocation((screenSize.width / 2 - WIDTH / 2), (screenSize.height / 2 - HEIGHT / 2));
		setSize(1400,1100);
		
		componentsByName = new Hashtable();
		wiresByName = new Hashtable();
		
		// The parser gets the same tables and console, so loading a netlist fills the tables that
		// the display and mainloop already hold.
		fileParser = new FileParser(this,componentsByName,wiresByName,consoleText);
		simdisplay.setComponentList(componentsByName);
		simdisplay.setWireList(wiresByName);
		
	}
	
	private void MakeMenus() {
		mb = new MenuBar();
		fileMenu = new Menu("File");
		
		openItem = new MenuItem("Open Netlist...");
		openItem.addActionListener(this);
		fileMenu.add(openItem);
		
		genCompsItem = new MenuItem("Generate Components...");
		genCompsItem.addActionListener(this);
		fileMenu.add(genCompsItem);
		
		writeStatsItem = new MenuItem("Write Statistics...");
		writeStatsItem.addActionListener(this);
		fileMenu.add(writeStatsItem);
		
		fileMenu.addSeparator(); 
		
		autoRunItem = new MenuItem("Auto Run...");
		autoRunItem.addActionListener(this);
		fileMenu.add(autoRunItem);
		
		fileMenu.addSeparator();
		
		exitItem = new MenuItem("Exit");
		exitItem.addActionListener(this);
		fileMenu.add(exitItem);
		
		mb.add(fileMenu);
		setMenuBar(mb);
	}
	
	/**
	 * Runs on the AWT event thread and tests the command against each label in turn. Labels are
	 * compared exactly, so renaming a menu item or button means changing the matching string here
	 * too.
	 */
	public void actionPerformed(ActionEvent e) {
		String cmd = e.getActionCommand();
		if (cmd.equals("Open Netlist...")) {
			FileDialog f = new FileDialog(this,"Open File",FileDialog.LOAD);
			if (directory == null) directory = System.getProperty("user.dir");
			f.setDirectory(directory);
			// A FileDialog is modal, so show blocks until the dialog closes; getDirectory and
			// getFile then return the user's choice.
			f.show();

			// now load and parse file here
			directory = f.getDirectory();
			fileParser.loadFile(directory,f.getFile());
			f.dispose();
			
			try {
			// A DRC failure is only printed; the loaded components stay in the tables and setup
			// goes on.
			fileParser.performDRC();
			}
			catch (ParseException ex) {
				System.err.println("Wire DRC exception caught");
				System.err.println(ex.getClass().getName() + ": " + ex.getMessage());
			}
			
			// give every processor the shared permutation master
			PermutationMaster pm = new PermutationMaster(); 
			Enumeration enumeration = componentsByName.elements();
			while (enumeration.hasMoreElements()) {
				Object o = enumeration.nextElement();
				if (o.getClass().getSimpleName().equals("MetroProcessorV1")) {
					MetroProcessorV1 mpv1 = (MetroProcessorV1)o;
					mpv1.setPM(pm);
				}
			}
			simRepaint();
		}
		
		if (cmd.equals("Exit")) {
			System.exit(0);
		}
		
		// Advances one step on the event thread, in the same wire-then-component order as
		// mainloop. Step is disabled while Go, Go Until or Auto Run set the loop running.
		if (cmd.equals("Step")) {
			// delegate updates to the model
			System.out.println("Updating simulation by one time step");
			// loop over all wires & update() them 
			Enumeration en = wiresByName.elements();
			while (en.hasMoreElements()) {
				MetroWire w = (MetroWire)en.nextElement();
				w.update();
			}
			
			// loop over all components & update them
			Enumeration componentEnum = componentsByName.elements();
			while (componentEnum.hasMoreElements()) {
				DigitalComponent dc = (DigitalComponent)componentEnum.nextElement();
				dc.update();
			}
			simRepaint();
		}
		
		if (cmd.equals("Go")) {
			System.out.println("Free-running simulation...");
			stepButton.setEnabled(false);
			stopButton.setEnabled(true);
			goButton.setEnabled(false);
			
			// Setting running under lockobj and notifying wakes mainloop from its wait.
			synchronized (lockobj) {
				running = true;
				lockobj.notify();	
			}
			simRepaint();
		}
		
		if (cmd.equals("Go Until")) {
			System.out.println("Free-running simulation...");
			stepButton.setEnabled(false);
			stopButton.setEnabled(true);
			goButton.setEnabled(false);
			
			// Arms attempt monitoring and thins repaints to one per 100 steps. When mainloop stops
			// at the limit the buttons stay as set here, so Stop is what restores Step and Go.
			goLimit = theLimit;
			redrawEvery = 100;
			synchronized (lockobj) {
				running = true;
				lockobj.notify();	
			}
			
			simRepaint();
		}
		
		if (cmd.equals("Stop")) {
			System.out.println("Stopping free run mode...");
			stepButton.setEnabled(true);
			goButton.setEnabled(true);
			// Clearing goLimit turns off monitoring and also signals a Stop to the Auto Run
			// thread, which checks for zero after its wait.
			redrawEvery = 1;
			goLimit = 0;
			
			synchronized (lockobj) {
				running = false;
				lockobj.notify();
			}
			// and wake an auto run waiting for its run to end
			synchronized (idleObj) {
				idleObj.notify();
			}
			
			stopButton.setEnabled(false);
		}
		
		if (cmd.equals("Generate Components...")) {
			// launch dialog
			FileDialog f = new FileDialog(this,"Open File",FileDialog.LOAD);
			if (directory == null) directory = System.getProperty("user.dir");
			f.setDirectory(directory);
			f.show();

			// now generate the components file
			directory = f.getDirectory();
			// The chosen directory and file go to MetroNetGen.genFile; nothing here loads the
			// result.
			MetroNetGen mng = new MetroNetGen(this);
			mng.genFile(directory,f.getFile());
			f.dispose();
		}
		
		if (cmd.equals("Auto Run...")) {
			System.out.println("Auto-running simulation...");
			
			// the nine runs go on off the event thread, so the window repaints and Stop can be clicked
			new Thread(() -> {
			// seed is set once per Auto Run and keeps rising across all nine iterations, so no two
			// processors or arbiters in one Auto Run get the same seed value.
			int seed = 58757;
			int iterations = 0;
			do {
				consoleText.append("Starting iteration " + iterations + "...\n");
			
				// reset all sim state
				consoleText.append("  Re-initializing all sim state.\n");
				// A new parser and empty tables are built on every iteration and handed to the
				// display, so each netlist is parsed into empty tables.
				componentsByName = null;
				wiresByName = null;
				componentsByName = new Hashtable();
				wiresByName = new Hashtable();
				fileParser = null;
				fileParser = new FileParser(this,componentsByName,wiresByName,consoleText);
				simdisplay.setComponentList(componentsByName);
				simdisplay.setWireList(wiresByName);
			
				consoleText.append("  Opening netlist file.\n");
				// Iterations 0 to 2 load golden1c.txt, 3 to 5 golden58c.txt and 6 to 8
				// golden72c.txt, giving three runs per netlist, each read from the working
				// directory.
				switch (iterations) {
					case 0:
					case 1:
					case 2:
						fileParser.loadFile(".","golden1c.txt");
						break;
					case 3:
					case 4:
					case 5:
						fileParser.loadFile(".","golden58c.txt");
						break;
					case 6:
					case 7:
					case 8:
						fileParser.loadFile(".","golden72c.txt");
						break;
					default:
						fileParser.loadFile(".","golden1c.txt");
				}
				try {
					fileParser.performDRC();
				}
				catch (ParseException ex) {
					System.err.println("Wire DRC exception caught");
					System.err.println(ex.getClass().getName() + ": " + ex.getMessage());
				}
			
				// give every processor the shared permutation master
				PermutationMaster pm = new PermutationMaster(); 	
				Enumeration enumeration = componentsByName.elements();
				while (enumeration.hasMoreElements()) {
					Object o = enumeration.nextElement();
					if (o.getClass().getSimpleName().equals("MetroProcessorV1")) {
						MetroProcessorV1 mpv1 = (MetroProcessorV1)o;
						mpv1.setPM(pm);
					}
				}
				simRepaint();
			
				// re-seed the processors and the switch arbiters
				consoleText.append("  Re-seeding random number generators...\n");
				// Seeds are handed out in Hashtable enumeration order, not name order. Each
				// processor takes one value, and each MetroSwitch2d1 or MetroSwitch2d2 takes two:
				// one stored in the static MetroSwitch.instance and the next given to its arbiter.
				// Example: a processor followed by a switch gets 58757, then the switch gets 58758
				// and 58759.
				Enumeration compEnum = componentsByName.elements();
				while (compEnum.hasMoreElements()) {
					Object o = compEnum.nextElement();
					if (o.getClass().getSimpleName().equals("MetroProcessorV1")) {
						MetroProcessorV1 mpv1 = (MetroProcessorV1)o;
						mpv1.setSeed(seed++);
					}
					if (o.getClass().getSimpleName().equals("MetroSwitch2d1")) {
						MetroSwitch2d1 ms2d1 = (MetroSwitch2d1)o;
						MetroSwitch.instance = seed++;
						MetroArbiter ma = ms2d1.getArbiter();
						ma.setRnSeed(seed++);
					}
					if (o.getClass().getSimpleName().equals("MetroSwitch2d2")) {
						MetroSwitch2d2 ms2d2 = (MetroSwitch2d2)o;
						MetroSwitch.instance = seed++;
						MetroArbiter ma = ms2d2.getArbiter();
						ma.setRnSeed(seed++);
					}
				}
			
				consoleText.append("  Starting sim of " + theLimit + " timesteps.\n");
				stepButton.setEnabled(false);
				stopButton.setEnabled(true);
				goButton.setEnabled(false);
				goTillButton.setEnabled(false);
			
				goLimit = theLimit;
				redrawEvery = 100;
			
				// autorun is set here and is cleared again by mainloop when the limit is reached.
				autorun = true;
				synchronized (lockobj) {
					running = true;
					lockobj.notify();
				}
			
				simRepaint();

				// mainloop clears running and notifies once the limit is reached
				synchronized (idleObj) {
					// The loop re-checks running, so a wake-up from Stop, or a spurious one, ends
					// the wait only once running is false.
					while (running) {
						try { 
							idleObj.wait(); 
						} 
						catch (InterruptedException ex) { 
							System.out.println("Interrupt exception " + ex.getMessage()); 
						}
					}
				}
			
				stepButton.setEnabled(true);
				stopButton.setEnabled(false);
				goButton.setEnabled(true);
				goTillButton.setEnabled(true);
				redrawEvery = 1;
				simRepaint();
				// Stop ends the auto run
				if (goLimit == 0) break;
			
				// write out stats here
				try {
					consoleText.append("  Writing out statistics...\n");
					File fl = null;
					// File names follow the netlist choice: stat_g1_r0 to r2, stat_g58_r0 to r2
					// and stat_g72_r0 to r2, with the run index restarted per netlist by
					// subtracting 3 or 6.
					switch (iterations) {
						case 0:
						case 1:
						case 2:
							fl = new File(".","stat_g1_r" + iterations + ".csv");
							break;
						case 3:
						case 4:
						case 5:
							fl = new File(".","stat_g58_r" + (iterations - 3) + ".csv");
							break;
						case 6:
						case 7:
						case 8:
							fl = new File(".","stat_g72_r" + (iterations - 6) + ".csv");
							break;
						default:
							fl = new File(".",new String(new Random().nextInt() + "_" + iterations + "_" + ".txt"));
					}
					// FileWriter overwrites any file of the same name left by an earlier Auto Run.
					FileWriter ofw = new FileWriter(fl);
				
					Hashtable leftProcs = new Hashtable();
					Hashtable switches = new Hashtable();
					Enumeration en = componentsByName.elements();
					while (en.hasMoreElements()) {
						DigitalComponent dc = (DigitalComponent)en.nextElement();
						if (dc.getName().startsWith("proc0", 0)) 
							leftProcs.put(dc.getName(), dc.getName());
						if (dc.getName().startsWith("switch", 0)) 
							switches.put(dc.getName(),dc.getName());
					}
				
					// part 1
					ofw.write(",,," + DESC_STRING);
					ofw.write("\nProcessor,Attempts,Blocks,8,16,32,64,128,256,4096,8192,32768,65536\n");
					int total = 0;
					int lastAttempt = 0;
					// Writes rows for proc0_0 through proc0_15, and each of these keys must be
					// present: a null entry makes dc.getName throw NullPointerException, which the
					// IOException handler does not catch. Every histogram key read from getMLH
					// must likewise hold an Integer.
					for (int i = 0; i < 16; i++) {
						String compKey = new String("proc0_".concat(String.valueOf(i)));
						DigitalComponent dc = (DigitalComponent)componentsByName.get(compKey);
						ofw.write(dc.getName() + "," + dc.getAttempts() + "," + dc.getBlocks());
						Object o = componentsByName.get(compKey);
						if (o.getClass().getSimpleName().equals("MetroProcessorV1")) {
							MetroProcessorV1 mpv1 = (MetroProcessorV1)o;
							Hashtable mlh = mpv1.getMLH();
							// order is 8, 16, 32, 64, 128, 256, 4K, 8K, 32K, 64K
							ofw.write("," + 
								((Integer)mlh.get("8")).toString() + "," + 
								((Integer)mlh.get("16")).toString() + "," + 
								((Integer)mlh.get("32")).toString() + "," + 
								((Integer)mlh.get("64")).toString() + "," + 
								((Integer)mlh.get("128")).toString() + "," + 
								((Integer)mlh.get("256")).toString() + "," + 
								((Integer)mlh.get("4096")).toString() + "," + 
								((Integer)mlh.get("8192")).toString() + "," + 
								((Integer)mlh.get("32768")).toString() + "," + 
								((Integer)mlh.get("65536")).toString() + 
								"\n");
							
							Vector retryVect = mpv1.retryVect;
							for (int ri = retryVect.size(); ri > 0; ri--) {
							}
						}
						else {
							ofw.write("\n");
						}
						
						total += dc.getBlocks();
						lastAttempt = dc.getAttempts();
					}
					// total sums blocks over the 16 processors, while lastAttempt keeps only the
					// attempts of proc0_15. Example: total 320 and lastAttempt 200 give 320 / 16.0
					// = 20, then 20 / 200 * 100 = 10, so pctRtd is 90. The avg column uses integer
					// division, so 325 blocks print avg 20. A zero lastAttempt gives a non-finite
					// double, not an exception.
					double pctRtd = 100.0 - (total / 16.0) / lastAttempt * 100.0;
					ofw.write(",,,avg " + (total / 16) + ",pct_rtd " + pctRtd);
				
					// part 1.b - retry counts per processor
					ofw.write("\nProcessor,0,1,2,3,4,5,6,7,8,9,10,11,12\n");
					for (int i = 0; i < 16; i++) {
						String compKey = new String("proc0_".concat(String.valueOf(i)));
						DigitalComponent dc = (DigitalComponent)componentsByName.get(compKey);
						ofw.write(dc.getName());
						Object o = componentsByName.get(compKey);
						if (o.getClass().getSimpleName().equals("MetroProcessorV1")) {
							MetroProcessorV1 mpv1 = (MetroProcessorV1)o;
						
							Vector retryVect = mpv1.retryVect;
							// ri counts down from the size while rindex counts up, so every
							// element is written once in index order; null slots print as 0.
							for (int ri = retryVect.size(), rindex = 0; ri > 0; ri--, rindex++) {
								Integer rints = (Integer)retryVect.elementAt(rindex);
								if (rints == null) rints = new Integer(0);
								ofw.write("," + rints.toString());
							}
						
							ofw.write("\n");
						}
					}
				
					// part 2
					ofw.write("\nSwitch,RouteAttempts,Blocks\n");
					int totalAttempts = 0;
					// Levels 0 to 2 each read switch0_i through switch7_i; level 3 below reads
					// sixteen switches, switch0_3 through switch15_3.
					for (int i = 0; i < 3; i++) {
						total = 0;
						totalAttempts = 0;
						String minComp = new String();
						String maxComp = new String();
						// minCompVal starts at Integer.MAX_VALUE so the first switch always sets
						// the minimum. maxCompVal starts at 0, so if no switch has blocked,
						// maxComp stays empty. The strict comparisons keep the first switch on
						// ties.
						int minCompVal = Integer.MAX_VALUE;
						int maxCompVal = 0;
						int minCompAVal = 0;
						int maxCompAVal = 0;
						for (int j = 0; j < 8; j++) {
							String compKey = new String("switch" + j + "_" + i);
							DigitalComponent dc = (DigitalComponent)componentsByName.get(compKey);
							ofw.write(dc.getName() + "," + dc.getAttempts() + "," + dc.getBlocks() + "\n");
							totalAttempts += dc.getAttempts();
							total += dc.getBlocks();
							if (dc.getBlocks() < minCompVal) {
								minCompVal = dc.getBlocks();
								minComp = dc.getName();
								minCompAVal = dc.getAttempts();
							}
							if (dc.getBlocks() > maxCompVal) {
								maxCompVal = dc.getBlocks();
								maxComp = dc.getName();
								maxCompAVal = dc.getAttempts();
							}
						}
					
						// The routed percentage is 100 minus blocks over attempts. Example: 40
						// blocks over 400 attempts gives 90. With zero attempts the double
						// division yields NaN or infinity rather than throwing.
						pctRtd = 100.0 - ((double)total / (double)totalAttempts) * 100.0;
						ofw.write(",,,avg_attempts " + (totalAttempts / 8) + ",avg_blocks " + (total / 8) + ",pct_routed " + pctRtd + "\n");
						ofw.write(",,,min_blocks " + minCompVal + ",comp " + minComp + ",max_blocks " + maxCompVal + ",comp " + maxComp + "\n");
						ofw.write(",,,min_attempts " + minCompAVal + ",,max_attempts " + maxCompAVal + "\n");
					}
				
					// level 3
					total = 0;
					totalAttempts = 0;
					String minComp = new String();
					String maxComp = new String();
					int minCompVal = Integer.MAX_VALUE;
					int maxCompVal = 0;
					int minCompAVal = 0;
					int maxCompAVal = 0;
					for (int j = 0; j < 16; j++) {
						String compKey = new String("switch" + j + "_3");
						DigitalComponent dc = (DigitalComponent)componentsByName.get(compKey);
						ofw.write(dc.getName() + "," + dc.getAttempts() + "," + dc.getBlocks() + "\n");
						totalAttempts += dc.getAttempts();
						total += dc.getBlocks();
						if (dc.getBlocks() < minCompVal) {
							minCompVal = dc.getBlocks();
							minComp = dc.getName();
							minCompAVal = dc.getAttempts();
						}
						if (dc.getBlocks() > maxCompVal) {
							maxCompVal = dc.getBlocks();
							maxComp = dc.getName();
							maxCompAVal = dc.getAttempts();
						}
					}
				
					// Level 3 has sixteen switches, so its averages divide by 16 instead of 8.
					pctRtd = 100.0 - ( (double)total / (double)totalAttempts ) * 100.0;
					ofw.write(",,,avg_attempts " + (totalAttempts / 16) + ",avg_blocks " + (total / 16) + ",pct_routed " + pctRtd + "\n");
					ofw.write(",,,min_blocks " + minCompVal + ",comp " + minComp + ",max_blocks " + maxCompVal + ",comp " + maxComp + "\n");
					ofw.write(",,,min_attempts " + minCompAVal + ",,max_attempts " + maxCompAVal + "\n");
				
					ofw.flush();
					ofw.close();
					System.out.println("Statistics write complete for iteration " + iterations + ".\n");	
				}
				catch (IOException eio) {
					// A write error is reported, and the loop still goes on to the next iteration.
					new AlertDialog(this,"IO Error!","IO Error Recieved:",eio.getClass().getName() + ": ", eio.getMessage());
					System.err.println("IO Error Recieved:");
					System.err.println(eio.getClass().getName() + ": " + eio.getMessage());
				}
					
				consoleText.append("  Ending iteration " + iterations + ".\n");
			} while (++iterations < 9);
			}).start();
			
		} // end auto run
		
		// write out all the statistics
		if (cmd.equals("Write Statistics...")) {
			FileDialog f = new FileDialog(this,"Select File",FileDialog.SAVE);
			if (directory == null) directory = System.getProperty("user.dir");
			f.setDirectory(directory);
			f.show();

			// get our stats written out
			directory = f.getDirectory();
			String filename = f.getFile();
			// A cancelled dialog returns a null or empty name, which ends the handler before any
			// file is created.
			if (filename == null || filename.length() == 0) return;
			FileWriter ofw = null;
			try {
				File fl = new File(directory, filename);
				ofw = new FileWriter(fl);
				// output in Comma Separated Value format
				
				Hashtable leftProcs = new Hashtable();
				Hashtable switches = new Hashtable();
				Enumeration en = componentsByName.elements();
				while (en.hasMoreElements()) {
					DigitalComponent dc = (DigitalComponent)en.nextElement();
					if (dc.getName().startsWith("proc0", 0)) 
						leftProcs.put(dc.getName(), dc.getName());
					if (dc.getName().startsWith("switch", 0)) 
						switches.put(dc.getName(),dc.getName());
				}
				
				// part 1
				ofw.write(",,," + DESC_STRING);
				ofw.write("\nProcessor,Attempts,Blocks,8,16,32,64,128,256,4096,8192,32768,65536\n");
				int total = 0;
				int lastAttempt = 0;
				for (int i = 0; i < 16; i++) {
					String compKey = new String("proc0_".concat(String.valueOf(i)));
					DigitalComponent dc = (DigitalComponent)componentsByName.get(compKey);
					ofw.write(dc.getName() + "," + dc.getAttempts() + "," + dc.getBlocks());
					Object o = componentsByName.get(compKey);
					if (o.getClass().getSimpleName().equals("MetroProcessorV1")) {
						MetroProcessorV1 mpv1 = (MetroProcessorV1)o;
						Hashtable mlh = mpv1.getMLH();
						// order is 8, 16, 32, 64, 128, 256, 4K, 8K, 32K, 64K
						ofw.write("," + 
							((Integer)mlh.get("8")).toString() + "," + 
							((Integer)mlh.get("16")).toString() + "," + 
							((Integer)mlh.get("32")).toString() + "," + 
							((Integer)mlh.get("64")).toString() + "," + 
							((Integer)mlh.get("128")).toString() + "," + 
							((Integer)mlh.get("256")).toString() + "," + 
							((Integer)mlh.get("4096")).toString() + "," + 
							((Integer)mlh.get("8192")).toString() + "," + 
							((Integer)mlh.get("32768")).toString() + "," +
							((Integer)mlh.get("65536")).toString() +
							"\n");
					}
					else {
						ofw.write("\n");
					}
						
					total += dc.getBlocks();
					lastAttempt = dc.getAttempts();
				}
				double pctRtd = 100.0 - (total / 16.0) / lastAttempt * 100.0;
				ofw.write(",,,avg " + (total / 16) + ",pct_rtd " + pctRtd);
				
				// part 1.b - retry counts per processor
				ofw.write("\nProcessor,0,1,2,3,4,5,6,7,8,9,10,11,12\n");
				for (int i = 0; i < 16; i++) {
					String compKey = new String("proc0_".concat(String.valueOf(i)));
					DigitalComponent dc = (DigitalComponent)componentsByName.get(compKey);
					ofw.write(dc.getName());
					Object o = componentsByName.get(compKey);
					if (o.getClass().getSimpleName().equals("MetroProcessorV1")) {
						MetroProcessorV1 mpv1 = (MetroProcessorV1)o;
						
						Vector retryVect = mpv1.retryVect;
						for (int ri = retryVect.size(), rindex = 0; ri > 0; ri--, rindex++) {
							Integer rints = (Integer)retryVect.elementAt(rindex);
							if (rints == null) rints = new Integer(0);
							ofw.write("," + rints.toString());
						}
						
						ofw.write("\n");
					}
				}
				
				
				// part 2
				ofw.write("\nSwitch,RouteAttempts,Blocks\n");
				// level 0,1,2
				int totalAttempts = 0;
				for (int i = 0; i < 3; i++) {
					total = 0;
					totalAttempts = 0;
					String minComp = new String();
					String maxComp = new String();
					int minCompVal = Integer.MAX_VALUE;
					int maxCompVal = 0;
					int minCompAVal = 0;
					int maxCompAVal = 0;
					for (int j = 0; j < 8; j++) {
						String compKey = new String("switch" + j + "_" + i);
						DigitalComponent dc = (DigitalComponent)componentsByName.get(compKey);
						ofw.write(dc.getName() + "," + dc.getAttempts() + "," + dc.getBlocks() + "\n");
						totalAttempts += dc.getAttempts();
						total += dc.getBlocks();
						if (dc.getBlocks() < minCompVal) {
							minCompVal = dc.getBlocks();
							minComp = dc.getName();
							minCompAVal = dc.getAttempts();
						}
						if (dc.getBlocks() > maxCompVal) {
							maxCompVal = dc.getBlocks();
							maxComp = dc.getName();
							maxCompAVal = dc.getAttempts();
						}
					}
					
					pctRtd = 100.0 - ((double)total / (double)totalAttempts) * 100.0;
					ofw.write(",,,avg_attempts " + (totalAttempts / 8) + ",avg_blocks " + (total / 8) + ",pct_routed " + pctRtd + "\n");
					ofw.write(",,,min_blocks " + minCompVal + ",comp " + minComp + ",max_blocks " + maxCompVal + ",comp " + maxComp + "\n");
					ofw.write(",,,min_attempts " + minCompAVal + ",,max_attempts " + maxCompAVal + "\n");
				}
				
				// level 3
				total = 0;
				totalAttempts = 0;
				String minComp = new String();
				String maxComp = new String();
				int minCompVal = Integer.MAX_VALUE;
				int maxCompVal = 0;
				int minCompAVal = 0;
				int maxCompAVal = 0;
				for (int j = 0; j < 16; j++) {
					String compKey = new String("switch" + j + "_3");
					DigitalComponent dc = (DigitalComponent)componentsByName.get(compKey);
					ofw.write(dc.getName() + "," + dc.getAttempts() + "," + dc.getBlocks() + "\n");
					totalAttempts += dc.getAttempts();
					total += dc.getBlocks();
					if (dc.getBlocks() < minCompVal) {
						minCompVal = dc.getBlocks();
						minComp = dc.getName();
						minCompAVal = dc.getAttempts();
					}
					if (dc.getBlocks() > maxCompVal) {
						maxCompVal = dc.getBlocks();
						maxComp = dc.getName();
						maxCompAVal = dc.getAttempts();
					}
				}
				
				pctRtd = 100.0 - ( (double)total / (double)totalAttempts ) * 100.0;
				ofw.write(",,,avg_attempts " + (totalAttempts / 16) + ",avg_blocks " + (total / 16) + ",pct_routed " + pctRtd + "\n");
				ofw.write(",,,min_blocks " + minCompVal + ",comp " + minComp + ",max_blocks " + maxCompVal + ",comp " + maxComp + "\n");
				ofw.write(",,,min_attempts " + minCompAVal + ",,max_attempts " + maxCompAVal + "\n");
				
				ofw.flush();
				ofw.close();
				f.dispose();
				new AlertDialog(this,"Info","","Statistics write complete.","");
			}
			catch (IOException eio) {
				new AlertDialog(this,"IO Error!","IO Error Recieved:",eio.getClass().getName() + ": ", eio.getMessage());
				System.err.println("IO Error Recieved:");
				System.err.println(eio.getClass().getName() + ": " + eio.getMessage());
			}
		}
	}
	
	/**
	 * Closing the window exits the JVM at once, whatever state the simulation is in.
	 */
	class CloseHandler extends WindowAdapter {
		Metrosim msim;
		
		public CloseHandler(Metrosim msim) {
			this.msim = msim;
		}

		public void windowClosing(WindowEvent e) {
			System.exit(0);
		}
		
	}
	
	/**
	 * Requests an asynchronous repaint of the display; it is called from mainloop, from the event
	 * thread and from the Auto Run thread.
	 */
	public void simRepaint() {
		simdisplay.repaint();
	}
}
