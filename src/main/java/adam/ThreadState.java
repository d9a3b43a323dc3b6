package adam;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

//this is to represent a thread's state in the sense of a state machine
/**
 *  ThreadState -- a thread's state flag set and private storage
 */
public class ThreadState extends ThreadMigInterface {
  AdamData contextID;
  Queue queueFile[];
  AdamData queueMapDest[]; //remote queue maps
  short queueMapDestVQN[];
  boolean queueMapped[];
  boolean queueCreated[];
  boolean queueResident[];
  boolean queueHasSourceMap[];
  short queueMapSourceVQN[];
  boolean queueMapDrop[]; //only drop on valid write if this is true
  boolean queueMapToMem[]; //has mem-based side-effect map
  int queueMapToMemType[]; //what type of transformation to use
  boolean scheduled;
  short lastSchedCode;
  boolean primary;
  
  /**
   *  <code>forwardingContext</code> is the true context
   */
  AdamData forwardingContext;
  Code pcSegment;
  int pcOffset;
  AdamData exceptionHandler;
  public long statusWord;

  public int tsRunCycles = 0;
  public int tsStallCycles = 0;
  public int tsLastRunLength = 0;
  public int tsLastStallLength = 0;
  public int tsAvgRunLength = 0;
  public int tsAvgStallLength = 0;

  public boolean lastCycleRan = false;
  public boolean lastCycleStalled = false;
  public int cycleCountAtStall = 0;
  public int cycleCountAtSched = 0;

  public static final short QUEUEMAPMEMSTORE = 0;
  public static final short QUEUEMAPMEMLOAD = 1;
  public static final short QUEUEMAPMEMDATA = 2;

  TstateGUI myGui;

  public BreakPointMgr bpMgr;

  /**
   *  <code>forwardingPtr</code> is an additional indirection layer
   */
  private AdamData forwPtr = null;

  public boolean quiet = false;
  public boolean debug = false;
  public boolean debugMem = false;
  public boolean dead = false;
  public boolean immortal = false;

  HashMap remoteCxIDtable = new HashMap(); //for mem operations
  
  private int waitinterval = 0;

  /**
   *  Gets the forwardingPtr attribute of the ThreadState object
   *
   *@return    The forwardingPtr value
   */
  public AdamData forwardingPtr() {
    return null;
  }


  /**
   *  ThreadState -- constructor
   *
   *@param  contextID        the context ID
   *@param  isPrimary        Flag indicating whether or not the context is primary
   *@param  defaultHandler   the default exception handler
   *@param  bpMgr       The bpMgr of the world
   */
  public ThreadState(AdamData _contextID, boolean isPrimary,
		     AdamData defaultHandler, BreakPointMgr _bpMgr) {

    int i;

    primary = isPrimary;
    forwardingContext = null;

    contextID = _contextID;
    exceptionHandler = defaultHandler;
    bpMgr = _bpMgr; 

    // Every per-queue array is sized from AdamProps.numQ read now; a later change to numQ does not
    // resize them.
    queueMapDest = new AdamData[AdamProps.numQ];
    queueMapDestVQN = new short[AdamProps.numQ];

    queueFile = new Queue[AdamProps.numQ];
    queueMapped = new boolean[AdamProps.numQ];
    queueCreated = new boolean[AdamProps.numQ];
    queueResident = new boolean[AdamProps.numQ];
    queueHasSourceMap = new boolean[AdamProps.numQ];
    queueMapSourceVQN = new short[AdamProps.numQ];
    queueMapDrop = new boolean[AdamProps.numQ];
    queueMapToMem = new boolean[AdamProps.numQ];
    queueMapToMemType = new int[AdamProps.numQ];
   
    pcSegment = new Code();
    for (i = 0; i < AdamProps.numQ; i++) {
      queueFile[i] = null;
      queueMapDest[i] = null;
      queueMapDestVQN[i] = 0;
      queueMapped[i] = false;
      queueCreated[i] = false;
      queueResident[i] = false;
      queueHasSourceMap[i] = false;
      queueMapSourceVQN[i] = 0;
      queueMapDrop[i] = false;
      queueMapToMem[i] = false;
      queueMapToMemType[i] = 0;
    }
    lastSchedCode = Scheduler.NOT_INIT;
  }


  public void freeSelf(){
    // An immortal thread keeps everything; otherwise pcSegment must be non-null here, and execute,
    // debugString or the table methods fail on the nulled fields afterwards.
    if(!immortal){
      contextID = null;
      queueFile = null;
      queueMapDest = null;
      queueMapDestVQN = null;
      queueHasSourceMap = null;
      queueMapSourceVQN = null;
      queueMapped = null;
      queueMapToMem = null;
      queueMapToMemType = null;
      queueCreated = null;
      queueResident = null;
      queueMapDrop = null;

      pcSegment.freeSelf();
      pcSegment = null;

      exceptionHandler = null;
      bpMgr = null;
      remoteCxIDtable = null;

    }
  }


  public void attachGUI(TstateGUI gui){
    if(pcSegment != null){
      pcSegment.attachGUI(gui);
    }
    myGui = gui;
  }

  public void detachGUI(){
    if(pcSegment != null){
      pcSegment.detachGUI();
    }
    myGui = null;
  }

  public void setCode(Code code, int offset){
    // The current GUI is passed to the new segment even when null; the old segment is not
    // detached.
    pcSegment = code;
    pcSegment.attachGUI(myGui);

    pcOffset = offset;
  }


  /**
   *  execute -- runs the thread through one cycle
   *
   *@exception  SimStructuralException  Exception thrown on a structural
   *      problem in the simulation
   *@param pn the PI when this occurs
   */
  public int execute(ProcNode pn) throws SimStructuralException {

    // debugging output
    if (dead) {
      // A dead thread gets only this message; execution still goes ahead.
      System.out.println("Attempt to execute a dead thread "+contextID.descString() );
    }
    
    int returnCode = AdamExec.EXEC_COMPLETE;

    // Only a primary context may execute; the statistics and flags above are left untouched here.
    if (!primary) {
      throw new SimStructuralException("ThreadState.execute() structural exception: Attempted to execute code in a non-primary context!");
    }
    else {
      tsRunCycles++;

      // Computations for statistics
      if (lastCycleRan) {
	tsLastRunLength++;
	// Halving running average: an average of 4 and a current run of 6 give (4 + 6) / 2 = 5. It
	// uses the flags set by the previous call, before this cycle executes.
	tsAvgRunLength = (tsAvgRunLength + tsLastRunLength) /2;
      }
      else {
	tsAvgRunLength = (tsAvgRunLength + tsLastRunLength) /2;
	tsLastRunLength = 0;
      }
      if (lastCycleStalled) {
	tsLastStallLength++;
	tsAvgStallLength = (tsAvgStallLength + tsLastStallLength) /2;
      }
      else {
	tsAvgStallLength = (tsAvgStallLength + tsLastStallLength) /2;
	tsLastStallLength = 0;
      }
      
      // Recorded on every executed cycle, stalled or not, truncated to int.
      cycleCountAtStall = (int)pn.cycles;

      try {
	// Exceptions are only printed; returnCode then stays EXEC_COMPLETE and the cycle counts as a
	// run.
	returnCode = pcSegment.get(pcOffset).exec(this, pn);
      }
      catch (SimStructuralException se) {
	System.out.println(se.getMessage());
      }
      catch (TypeException te) {
	System.out.println(te.getMessage());
      }
      
      if (myGui != null) {
	myGui.repaint();
      }
    }
    

    // A breakpoint return leaves both flags as they were, so a break neither starts nor ends a run
    // or stall.
    if (returnCode != AdamExec.EXEC_BREAKPOINT) {
      if (returnCode == AdamExec.EXEC_COMPLETE) {
	lastCycleRan = true;
      }
      else {
	lastCycleRan = false;
      }
      if (returnCode == AdamExec.EXEC_STALLED) {
	lastCycleStalled = true;
      }
      else {
	lastCycleStalled = false;
      }
    }
    
    return returnCode;
  }

  
  /**
   *  debugString -- prints a string descriptor for the thread state
   *
   *@return    String description of the thread state
   */
  public String debugString() {
    String retval = null;
    
    // Needs contextID and pcSegment, so it cannot be called after freeSelf.
    retval = new String("Thread 0x" + 
			Long.toString(contextID.capBase(), 16) +
			" on proc " + contextID.capPID() +
			" at " + pcSegment.name + "@0x" + 
			Integer.toHexString(pcOffset).toUpperCase());
    return retval;
  }


  public TstateGUI getGUI(){
    return myGui;
  }


  /**
   *  wordsToMigrate - Returns the number of words needed to migrate a thread at any
   *  stage of execution.  This includes queue data as well as memory of the identity
   *  of memory blocks to transfer
   *@return The number of words needed to migrate this thread
   */
  public int wordsToMigrate(){
    // Ten fixed words, then per queue: a created queue costs its length plus one, or one word if
    // null; a map 2; a source map 1; a memory map 1. A created queue of 3 entries that is also
    // mapped adds 4 + 2 = 6.
    int words = 0;
    Queue q;

    /* QD map */
    words += 2;

    /* QD Queue binary */
    words += 2;

    /* QUEUEMAP */
    words += 2;

    /* queue created & queue mapped flags */
    words += 2;

    /* Queue State */
    words += 2;

    /* 128 loops */
    for(int i=0; i<AdamProps.numQ; i++){
      /* Queue length and container */
      if(queueCreated[i] == true){
	q = queueFile[i];
	if(q != null){
	  words += (q.length()+1);
	}
	else{
	  words++;
	}
      }
      /* QUEUEMAPS */
      if(queueMapped[i] == true){
	words += 2;
      }
      /* QUEUE MAPS FROM REMOTE QUEUES */
      if(queueHasSourceMap[i] == true)
	words += 1;
      /* QUEUEMAPS TO SHARED MEMORY */
      if(queueMapToMem[i] == true)
	words += 1;
    }
    return words;
  }

    
  /* checks whether this thread has a queue mapped to memory */
  public boolean hasMemMaps() {
    boolean hasMaps = false;
    for (short i = 0; i < AdamProps.numQ; i++) {
      if(queueMapToMem[i]) {
	hasMaps = true;
      }
    }
    
    return hasMaps;
  }


  public void insertCxIDtoTable(AdamData rCxID, long offset){
    // The key is rCxID shifted by capBeginning minus capBase; hasOutstandingOp and
    // removeOutstandingOp apply the same shift, so all three must change together or lookups miss
    // the list.
    AdamData ref = rCxID.addToCap((rCxID.capBeginning() - rCxID.capBase()));
    if(!remoteCxIDtable.containsKey(ref)){
      remoteCxIDtable.put(ref, new LinkedList());
    }
    LinkedList list = (LinkedList)remoteCxIDtable.get(ref);

    // Offsets are narrowed to int, so two long offsets that differ only above 32 bits share one
    // entry; a duplicate offset is reported and not added again.
    if(list.contains(new Integer((int)offset))) {
      System.out.println("concurrency error in ThreadState.insertCxIDtoTable()");
      return;
    }

    if(debugMem && offset == 84L)
      {
	System.out.println("84L insert at pcoffset "+ pcOffset + " code " + 
			   pcSegment.get(pcOffset).getDesc() );
	System.out.println("  my cxID " + this.contextID.descString());
      }

    list.add(new Integer((int)offset));
  }
  
  
  
  public boolean hasOutstandingOp(AdamData rCxID, long offset){
    AdamData ref = rCxID.addToCap((rCxID.capBeginning() - rCxID.capBase()));
    LinkedList list = (LinkedList)remoteCxIDtable.get(ref);
    if(list == null){
      waitinterval = 0;
      return false;
    }
    else{
      if(list.contains(new Integer((int)offset))){

	// waitinterval counts consecutive true results across all keys and resets on any false result,
	// so the report prints once, on the 91st straight wait.
	if(waitinterval == 90)
	  {
	    
	    System.out.println("waiting long time on: ");
	    System.out.println("  rxCID: " + rCxID.descString());
	    System.out.println("  ref: " + ref.descString());
	    System.out.println("  offset: " + offset);
	    System.out.println("  threadID: " + contextID.descString());
	    AdamExec ae = pcSegment.get(pcOffset);
	    System.out.println("  " + ae.getDesc());

	  }

	waitinterval++;

	return true;
      }
      else{
	waitinterval= 0;
	return false;
      }
    }
  }


  public boolean removeOutstandingOp(AdamData rCxID, long offset){

    AdamData ref = rCxID.addToCap((rCxID.capBeginning() - rCxID.capBase()));
    LinkedList list = (LinkedList)remoteCxIDtable.get(ref);

    if(debugMem && offset == 84L)
      {
	System.out.println("remove 84L at pcoffset "+ pcOffset + " code " + 
			   pcSegment.get(pcOffset).getDesc() );
	System.out.println("  my cxID " + this.contextID.descString());
      }

    // No list for the key counts as success; false only when a list exists without the offset, and
    // every copy of a found offset is removed.
    if(list != null){
      Integer off = new Integer((int)offset);
      
      if(!list.contains(off)){
	System.out.println("removeOutstandingOp offset not found in list.");
	System.out.println("  requested capPID: " + ref.descString());
	System.out.println("  requested offset: " + off.toString());
	System.out.print  ("  list contains: ");
	Iterator i = list.listIterator();
	while(i.hasNext()){
	  System.out.print(Integer.toHexString(((Integer)i.next()).intValue()) + " ");
	}
	System.out.println("");
	return false;
      }
      else{
	while(list.remove(off));
      }
    }

    return true;
  }


  public boolean hasAnyOutstandingOps(){
    Iterator i = remoteCxIDtable.values().iterator();
    while(i.hasNext()){
      LinkedList list = (LinkedList)i.next();
      // Lists emptied by removeOutstandingOp stay in the table, so only non-empty lists count as
      // outstanding.
      if(list.size() > 0){
	return true;
      }
    }
    return false;
  }

}
