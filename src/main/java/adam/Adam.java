/*
 * Reads the program's switches into static settings, then starts the simulator either with a
 * manager window or without any GUI. main runs cmdLine first because the constructor reads those
 * statics. Without a GUI, the manager gets the netlist, the file list and the processor list. The
 * run count is then handed over under the run manager's lock. A splash window is shown while this
 * setup runs and is closed at the end, but only in GUI mode when not quiet.
 */
package adam;

import adam.MetroNet.ParseException;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.util.Enumeration;
import java.util.Vector;

public class Adam
{
    public static final String SYSFONTNAME = "Courier";
    public static final int SYSFONTSIZE = 11;

    public static boolean commandline = false;
    public static int runto = 0;
    public static boolean debug = false;
    public static boolean quiet = false;
    public static Vector fnames;
    public static String fout;
    public static String netlist;
    public static int[] procs;
    public static int netretry = 5;
    public static boolean loadBalance = false;

    ProcNodeMgr pn1mgr;
    ProcNode pn;

    public Adam() {
	SplashWindow sw = null;
	// The splash exists only for GUI mode when not quiet; otherwise sw stays null, which is why
	// the same test guards killSplash at the end.
	if(!commandline && !quiet)
	    sw=new SplashWindow();  //create the initial window

	boolean singleNode = false;
	
	if( singleNode ) {

	    try {
		pn = new ProcNode(0,new BreakPointMgr(),null);
	    } catch (TypeException ex) {
	    } catch (SimStructuralException ex) {
	    }
	    
	    pn.commandline = commandline;
	    pn.debug = debug;
	    pn.quiet = quiet;
	    if( !commandline ) {
		pn1mgr = new ProcNodeMgr(pn);
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		pn1mgr.setLocation((screenSize.width)/3-300,(screenSize.height)/3-150);
		pn1mgr.setSize(600,300);
		pn1mgr.show();
		pn1mgr.repaint();
	    } else {
		// do command line tasks here
		Enumeration e = fnames.elements();
		while( e.hasMoreElements() ) {
		    String fname = (String)e.nextElement();
		    if (!quiet) {
			System.out.println("Starting thread "+fname);
		    }
		    // load the file into the micromemory at the node level
		    AdamData cID = pn.emem.makeContext();
		    
		    ThreadState newTS = (ThreadState) pn.emem.getInternContext(cID);
		    newTS.debug = debug;
		    newTS.quiet = quiet;
		    newTS.pcSegment.debug = debug;
		    newTS.pcSegment.quiet = quiet;
		    
		    String directory = System.getProperty("user.dir");
		    directory=directory.concat("\\");
		    
		    if(debug)
			System.out.println("loading "+directory+fname);
		    
		    try {
			newTS.pcSegment.loadFile(directory,fname);
		    } catch(ParseException pe) {
			System.out.println(pe.getMessage());
		    }
		    
		    newTS.pcOffset = newTS.pcSegment.getMain();
		    newTS = null;
		    pn.sched.spawnThread(cID);
		}
		
		// begin execution
		synchronized (pn.simLock) {
		    pn.runTo = runto;
		    pn.toldToRun = true;
		    pn.simLock.notify();
		}
	    }
	    pn.start();
	} else { // multiple-node case

	    if( !commandline ) {
		AdamManager adamMgr = new AdamManager();
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		// Centers the 1024x1024 window, so x is half the screen width minus half the window width,
		// e.g. 1280/2-512 = 128.
		adamMgr.setLocation((screenSize.width)/2-512,(screenSize.height)/2-512);
		adamMgr.setSize(1024,1024);
		adamMgr.show();
		adamMgr.repaint();
	    } else {
		AdamManager adamMgr = new AdamManager();
		// Loads the netlist and spreads the files over the nodes listed in procs before any cycles
		// are requested.
		adamMgr.commandLineStartup( netlist, fnames, procs );
		// begin execution
		synchronized (adamMgr.aRunMgr.lockObj) {
		    adamMgr.aRunMgr.runToCount = runto;
		    adamMgr.aRunMgr.lockObj.notify();
		}
		// Counts the requested cycles toward the manager's total so it matches the run just
		// released.
		adamMgr.cycles += runto;
	    }
	}
	
	if( !commandline && !quiet) {
	    sw.killSplash();
	}
    }

    public static void main(String[] args) throws TypeException, SimStructuralException {
	// Must come first, since it fills the static fields that the constructor reads.
	cmdLine(args);
	if( commandline && !quiet) {
	    System.out.println("ADAM System Simulator v1.7, 5/3/2002 <author@mail.example>"+
			       " command line mode");
	} else {
	    System.out.println("ADAM System Simulator v1.7, 5/3/2002 <author@mail.example>");
	}
	new Adam();
    }
    public static void cmdLine(String[] args) {
 	// In mode 0 each argument is an option or a file name; mode 1 means the previous argument was
 	// -o, so the current one is the output name.
 	int mode=0;
	// Every static is reset here, so each call starts from the defaults whatever an earlier call
	// set.
	commandline=false;
	runto=0;
	debug = false;
	quiet = false;
	netlist = new String("default.net");
	int tempProcs[] = new int[128]; 
	int tpCount = 0;
	netretry = 5;
	// Load balancing stays on unless -nolb appears.
	loadBalance = true;  // default is to on
	fnames = new Vector();
	fout = null;
	int i;
	for(i=0;i<args.length;i++){
	    if (mode==0){
		if("-quiet".equals(args[i])){
		    quiet=true;
		} else 
		if("-debug".equals(args[i])) {
		    debug=true;
		} else
		if("-commandline".equals(args[i])){
		    commandline=true;
		} else 
		if ("-runto".equals(args[i])) {  // bounded simulation runs
		    // Options that take a value advance i to consume it; if none follows, a message is
		    // printed and the default is kept. A non-numeric value makes Integer.parseInt throw
		    // NumberFormatException.
		    i++;
		    if(i==args.length){
			System.out.println("Expected more arguments after -runto");
		    } else {
			runto= Integer.parseInt(args[i]);
		    }
		} else 
		if ("-netlist".equals(args[i])) {
		    i++;
		    if(i==args.length) {
			System.out.println("Expected more arguments after -netlist");
		    } else {
			netlist = args[i];
		    }
		} else 
		if ("-procs".equals(args[i])) {  // specifies on which node the spawn should happen
		    i++;
		    if(i==args.length) {
			System.out.println("Expected more arguments after -procs");
		    } else {
			// Each -procs appends one node number, e.g. "-procs 2 -procs 5" ends with procs {2,5}.
			tempProcs[tpCount] = Integer.parseInt(args[i]);
			tpCount++;
		    }
		} else
		if ("-nolb".equals(args[i])) {  // turns off load-balancing
		    loadBalance = false;
		} else 
		if("-o".equals(args[i])){
		    mode=1;
		} else
		if("-netretry".equals(args[i])){
		    i++;
		    if(i==args.length){
			System.out.println("Expected more arguments after -netretry");
		    } else {
			netretry = Integer.parseInt(args[i]);
		    }
		} else
 		if(args[i].startsWith("-")){
		    System.out.println("Unrecognized option: "+args[i]);
		} else {
		    // Any argument without a leading dash is a file to load, kept in command-line order.
		    fnames.addElement(args[i]);
		}
	    }
	    else if(mode==1){
		mode=0;
		fout=args[i];
	    }
	}

	// copy temporary processor spawn arrays
	if( tpCount > 0) {
	    procs = new int[ tpCount ];
	    for(int j=0; j<tpCount; j++) {
		procs[j] = tempProcs[j];
	    }
	} else {
	    procs = new int[1];
	    procs[0] = 0;  // use this as a default
	}
		
	// Usage is printed and the program exits only when arguments were given but none named a file;
	// with no arguments at all it goes on with an empty fnames.
	if ((args.length!=0 && fnames.isEmpty())){
	    System.out.println("Usage: java adam.Adam [options] <files>");
	    System.out.println(" -commandline    Don't start any GUIs");
	    System.out.println(" -runto <cycles> Used in conjunction with -commandline");
	    System.out.println(" -netlist  <netlistname> Used in conjunction with -commandline");
	    System.out.println(" -procs <procno> Used in conjunction with -commandline");
	    System.out.println("           Designates which processors get the initial thread");
	    System.out.println("           Argument may be invoked up to 128 times");
	    System.out.println(" -debug    display debug msgs");
	    System.out.println(" -quiet    don't display any excess information");
	    System.out.println(" -netretry <constant> Set quadratic backoff retry constant");
	    System.out.println(" -nolb     turn off dynamic load balancing");
	    System.exit(0);
	    return;
	}
    }
}
