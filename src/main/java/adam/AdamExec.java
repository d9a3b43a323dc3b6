package adam;

import java.util.Vector;

/**
 * Base for executable instructions. Formats the opcode and instruction offset once at
 * construction, and holds the step-over and breakpoint state.
 */
public abstract class AdamExec {

	protected static final int MAXOPNAMEWIDTH = 10;
	protected static final int NUMWIDTH = 4;
	/** How many spaces in from the leftmost column does the comment start? */
	protected static final int COMMENTCOLUMN = 40;
	
	// Return codes for exec
	/** Instruction executed successfully */
	public static final int EXEC_COMPLETE = 0;
	/** Instruction is attempting to guard on a false condition */
	public static final int EXEC_STALLED = 1;
	/** The instruction has caused an exception */
	public static final int EXEC_EXCEPTION = 2;
	/** The breakpoint in this instruction was hit while advancing */ 
	public static final int EXEC_BREAKPOINT = 3;
	/** The processor should stop immediately */
	public static final int EXEC_HALT = 4;

	// Return codes for opexec
	/** Operation completed successfully */
	public static final int OPEXEC_COMPLETE = 0;
	/** Operation caused input types to be incorrect */
	public static final int OPEXEC_TYPE_EXCEPTION = 5;
	/** Operation called on immutable object */
	public static final int OPEXEC_IMMUTABLE_EXCEPTION = 6;
	
	// Map operation types
	public static final int MAP_STORE_TYPE = 1;
	public static final int MAP_LOAD_TYPE = 3;
	public static final int MAP_EXCH_TYPE = 4;

	
	protected BreakPointMgr bpMgr;
	protected boolean stepOverOK;

	protected String instruction;
	// The actual opcode (without the comment of all that good stuff).
	protected String opcode;
	protected String comment;
	// Paired with spawns, it's nice to be able to see what's the offset.
	protected int instNo;
	protected String offsetStr;

	private long spawnctr = 120520L;

	public abstract int exec( ThreadState ts, ProcNode pn ) 
					throws TypeException, SimStructuralException;
	/**
	 * Return a machine readable descrition of the instruction and operands.
	 * (The descrirption should be able to be reparsed and loaded again.)
	 */
	public abstract String getDesc();

	public abstract AdamExec deepCopy();
	
	/**
	 * Precomputes display strings. The opcode is upper-cased and padded to MAXOPNAMEWIDTH. Names
	 * of that width or longer are kept whole with no padding.
	 */
	public AdamExec( String inst, String comment_, int instNo_ ) {
		opcode = inst;
		// Let's do some formatting.
		int opLen = inst.length();
		String opNamePad = new String();
		for( int i = opLen; i < MAXOPNAMEWIDTH; i++ ){
			opNamePad = opNamePad.concat(" ");
		}
		instruction = inst.toUpperCase();
		instruction = instruction.concat( opNamePad );
		comment = comment_;

		instNo = instNo_;
		// Take an int, put it in a string, prepend with 0's until four hex digits.
		String tempStr = Integer.toHexString( instNo );
		int instLen = tempStr.length();

		String zeroStr = new String();
		for( int i = instLen; i < NUMWIDTH; i++ ){
			zeroStr = zeroStr.concat("0");
		}
		offsetStr = new String(zeroStr+tempStr);
		offsetStr = offsetStr.toUpperCase();
		offsetStr = ("0x".concat(offsetStr));
		offsetStr = (offsetStr.concat(" "));
		
		stepOverOK = false;
		bpMgr = null;
		
	}

	/**
	 * Pads op out to COMMENTCOLUMN so comments line up. An op of 40 or more characters is joined
	 * to the comment with no space between.
	 */
	protected String addComment( String op, String comment ){
		int opLen = op.length();
		String pad = new String();
		for( int i = opLen; i < COMMENTCOLUMN; i++ ){
			pad = pad.concat(" ");
		}
		return (op+pad+comment);
	}

	/**
	 * Creates a local thread in a fresh context running the caller's code from offset, and hands
	 * it to the scheduler. Returns the new context's ID.
	 */
	protected AdamData spawnThread( ThreadState ts, ProcNode pn, long offset ) {
		AdamData cID = pn.emem.makeContext( );
		ThreadState newTS = (ThreadState) pn.emem.getInternContext( cID );

		ts.pcSegment.copyCodeTo( newTS.pcSegment );

		// The cast keeps only the low 32 bits of offset.
		newTS.pcOffset = (int) offset;
		newTS = null;
		pn.sched.spawnThread( cID );
		
		return cID;
		
	}
	// Sends a spawn packet for a regular thread or for a migration that could not
	// be fully assembled; nothing is sent for a fully assembled migration.
	protected void spawnRemoteThread( 
				AdamData caller, short retQ, ProcNode pn, 
				long threadCode, long offset, int remoteID, 
				MigThreadState migration ) {
				
		TransportPacket spawnPkt;

		spawnPkt  = new TransportPacket();
		spawnPkt.creationTime = pn.cycles;
		spawnPkt.type = TransportPacket.ADMIN_TYPE;
		// Only concern is the remote tracker.
		spawnPkt.destAddr = new AdamData(
			(short) 0,
			(short) 0,
			(short) 0,
			0,
			(short) 0,
			remoteID, 
			spawnctr ); 
		spawnPkt.destVQN = 100;
		spawnPkt.sourceAddr = caller; 
		spawnPkt.sourceVQN = retQ;

		spawnPkt.payload = new Vector();
		// Payload is built in a fixed order: command, thread code, offset, return queue, caller,
		// then a spawn-mode code.
		spawnPkt.payload.add( new AdamData( 
			TransportPacket.MIG_SPAWN, 7 ) );
		spawnPkt.payload.add( new AdamData( 
			threadCode, 7 ) );
		spawnPkt.payload.add( new AdamData( 
			offset, 7 ) );
		// Return q
		spawnPkt.payload.add( new AdamData( 
			retQ, 7 ) );
		// Caller (for return only).  
		spawnPkt.payload.add( caller );

		if( migration == null ) {
			// Just a regular thread.
			spawnPkt.payload.add( new AdamData( 
				TransportPacket.MIG_CODE_SPAWN, 7 ) );
			pn.ni.sendAdminPkt( spawnPkt );
		} else {
			// A fully assembled migration sends no packet from here.
			if( !migration.fullyAssembled ) {
				// We've run out of memory.
				spawnPkt.payload.add( new AdamData( 
					TransportPacket.MIG_CODE_MIG_LATER, 7 ) );
				pn.ni.sendAdminPkt( spawnPkt );
			}
		}
	}	
	
	/**
	 * Keeps myPID above its low latency*2 bits, fills those bits from random, then makes sure the
	 * top 2-bit digit of that field differs from myPID's. E.g. latency 1, myPID 5, random 1: 5 &
	 * ~3 = 4, | 1 = 5. The digit matches, so ^2 gives 7.
	 */
	int computeRemoteID(
		int children, int memory, int compute, int latency, int myPID, int random ) {
	
		random = Math.abs( random );
	
		int remoteID;

		if( latency != 0 ) {
			// Zero out all bits that might be continuously changed.
			remoteID = myPID & (0xffffffff << (latency*2) );
			// Put in a random number in the space necessary for computing
			// the ID based on this function.
			remoteID |= ( random & ( (1 << (latency*2)) - 1 ));
			//
			// We could choose to test the remoteID and see if it's the same
			// as myPID.  We could also choose to leave this and allow
			// the trackers or processors to do our job for us.
			//
			if( (remoteID & (0x3 << ((latency-1)*2) )) 
				== (myPID & (0x3 << ((latency-1)*2) )) ) {
				// OK, how about helping out with some trivial fixes?
				if( latency == 1 ) {
					// Just go "one over":
					remoteID ^= 2;
				} else {
					// Pick one of three options (one of which is the same as our ID)
					// We don't want to use 0 of course (because that's the same as
					// doing nothing.)
					int factor = (random >> 3) % 3 + 1;
					// factor is 1..3, so XOR always changes a digit that matched myPID's, e.g.
					// latency 2, factor 2 flips bit 3.
					remoteID = remoteID ^ ( factor << ((latency-1)*2) );
				}
			}
		} else {
			// Latency == 0. Invalid
			remoteID = myPID;
		}
	
	
		// Only a warning; the value is still returned.
		if( remoteID > 15 ) {
			System.out.println("RID too big");
		}
		
		
		return remoteID;
	}
	
	public void setStepOK() {
		stepOverOK = true;
	}
	
	public void clrStepOK() {
		stepOverOK = false;
	}
	
	public void setBreakPoint( BreakPointMgr bp ) {
		bpMgr = bp;
	}
	
	public void clrBreakPoint() {
		bpMgr = null;
	}
	
	public abstract void flushState( ProcNode pn, ThreadState ts );

}
