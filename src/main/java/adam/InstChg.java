/*
 * Executes instructions that each act on a single queue, qa. The constructor splits them into
 * consumers, which first read an operand from qa, and producers, which compute a value and write
 * it to qa. Consumers cover relative and absolute jumps, setting status and exception handler,
 * printing and queue eviction. Producers cover context ID, random numbers, tree depth and status
 * and handler reads. flushq, eeq, unmapq and mapdrop instead act on queue state directly and
 * return without writing. A stalled read, write or eviction returns EXEC_STALLED, keeping
 * stallRetry and da so the next exec resumes.
 */
package adam;

import java.util.Random;

public class InstChg extends AdamExec {

    private boolean ccQa;
    private int qa;
    private boolean stallRetry;
    private AdamData da;
    private boolean producer;
    
    /**
     * The generator is shared by every instance, so random and frandom draw from one sequence
     * across all contexts.
     */
    private static Random rndm = new Random(1136316057);
    private static long seed = 1136316057;
    /**
     * Limits the eeq debug message to one print per instruction instance.
     */
    private boolean debugEvent = false;
    /**
     * Holds the eviction request in progress, so later exec calls poll flushAck with the same
     * request.
     */
    private PqfRequest evictPqr = null;


    public AdamExec deepCopy() {
        return new InstChg(instNo, opcode, ccQa, qa, comment);
    }

    public InstChg(int instNoIn, String inst, 
		   boolean ccQaIn, int qaIn, 
		   String comment) {
	super(inst, comment, instNoIn);

	ccQa = ccQaIn;
	qa = qaIn;
	da = null;
	stallRetry = false;

	if (opcode.equals("random") || opcode.equals("frandom")) {
	    seed += 792853450;
	}

	// Only the opcodes listed here consume an operand; every other opcode, mapdrop included, takes
	// the producer path.
	if (opcode.equals("jmp")   || 
	    opcode.equals("brel")  || 
	    opcode.equals("consume")   ||
	    opcode.equals("setstat") || 
	    opcode.equals("setex") ||
	    opcode.equals("printq") ||
	    opcode.equals("printqnnl") ||
        opcode.equals("printqx") ||
        opcode.equals("printqnnlx") ||
	    opcode.equals("evictq")) {

	    producer = false;
	}
	else {
	    producer = true;
	}
    }

    public void flushState(ProcNode pn, ThreadState ts) {
	// Only consumers can hold an operand; it is pushed back into qa unless ccQa is set.
	if (!producer) {
	    if (da != null) {
		if (!ccQa) {
		    PqfRequest pqrA = new PqfRequest();
		    pqrA.ts = ts;
		    pqrA.copyClobber = ccQa;
		    pqrA.time = pn.cycles;
		    pqrA.VQN = (short)qa;
		    
		    pn.pqf.pushback(pqrA, da);
		}
	    }
	}
    }

    public int exec(ThreadState ts, ProcNode pn) throws TypeException,
					      SimStructuralException {
	if (bpMgr != null && !stepOverOK) {
	    stepOverOK = false;
	    
	    bpMgr.breakEvent(ts, this, pn);
	    return EXEC_BREAKPOINT;
	}

	if (!producer) {
	    // The read is skipped when an earlier stalled attempt already holds its operand.
	    if (!stallRetry || (stallRetry && da == null)) {
		PqfRequest pqrA = new PqfRequest();
		pqrA.ts = ts;
		pqrA.copyClobber = ccQa;
		pqrA.time = pn.cycles;
		pqrA.VQN = (short)qa;
		
		da = pn.pqf.readReq(pqrA, (short)0);
		if (da == null) {
		    stallRetry = true;

		    return EXEC_STALLED;
		}    
	    }
	}

	TstateGUI tsgui = ts.getGUI();


	// Producer values are computed afresh on every exec, including a retry after a stalled write.
	if (producer) {
	    if (opcode.equals("procid")) {
		da = ts.contextID;
	    }
	    else if (opcode.equals("flushq")) {
		// flushing a mapped queue is refused: the thread yields with an EX_MAP exception and
		// pcOffset does not advance.
		if (ts.queueMapped[qa]) {
		    pn.sched.yieldThread(Scheduler.EXCEPTION);
		    pn.exceptionInfo.exceptionType = AdamExceptionComm.EX_MAP;
		    pn.exceptionInfo.ts = ts;
		    System.out.println("flushq exception");
		    return EXEC_EXCEPTION;
		}
		else {
		    // The thread's own queue-file entry and the queue file's internal queue for qa are
		    // each drained one dequeue at a time.
		    if (ts.queueFile[qa] != null) {
			while (ts.queueFile[qa].length() > 0) {
			    ts.queueFile[qa].dequeue();
			}
		    }
		    Queue pqfQ = pn.pqf.getInternQueue(ts, (short)qa);
		    if (pqfQ != null) {
			while (pqfQ.length() > 0) {
			    pqfQ.dequeue();
			}
		    }
		}

		ts.pcOffset++;
		stallRetry = false;
		da = null;
		
		return EXEC_COMPLETE;
	    }
	    else if (opcode.equals("eeq")) {
		if (ts.contextID.capBase() == 0x93000  && !debugEvent) {
		    System.out.println("debug at " + pn.cycles);
		    debugEvent = true;
		}

		boolean wasEmpty = false;
		PqfRequest pqrA = new PqfRequest();
		pqrA.ts = ts;
		pqrA.copyClobber = true;
		pqrA.time = pn.cycles;
		pqrA.VQN = (short)qa;
		pqrA.emptyQuery = true;
		
		// The read is an empty query; a null result means empty unless the scheduler recorded a
		// structural stall.
		da = pn.pqf.readReq(pqrA, (short)0);
		// A null result means either a stall or an empty queue.
		if (da == null) {
		    if (pn.sched.lastStallType == Scheduler.STRUCTURALSTALL) {
			return EXEC_STALLED;
		    }
		    else { // Empty.
			wasEmpty = true;
		    }
		}
		
		// Only an empty queue advances pcOffset; with data present the same eeq executes again on
		// the next exec.
		if (wasEmpty) {
		    ts.pcOffset++;

		    return EXEC_COMPLETE;
		}
		return EXEC_COMPLETE;
	    }
	    else if (opcode.equals("random")) {
		// Centers the draw on zero, e.g. nextDouble 0.75 gives 0.25 * Integer.MAX_VALUE, truncated
		// to 536870911.
		da = new AdamData((long)((rndm.nextDouble() - 0.5) * Integer.MAX_VALUE), 
				  7);
	    } 
	    else if (opcode.equals("frandom")) {
		da = new AdamData((rndm.nextDouble()), 7);
	    }
	    else if (opcode.equals("radius")) {
		// Takes the base-4 log of twice the processor count, truncated; e.g. 16 processors give
		// log4(32) = 2.5, so 2.
		double treeDepthd = Math.log(pn.numProcsInSystem * 2.0) / Math.log(4.0);
		long tree_depth = (long)treeDepthd;

		da = new AdamData(tree_depth,7);
	    }
		else if (opcode.equals("unmapq")) {
		// The mapping is cleared in both the queue-file record, when one exists, and the thread's
		// own map arrays.
		PqfRecord chgRecord = pn.pqf.getInternRecord(ts, (short)qa);
		if (chgRecord != null) {
		    chgRecord.mapTarget = null;
		}
		ts.queueMapDest[qa] = null;
		ts.queueMapDestVQN[qa] = 0;
		ts.queueMapped[qa] = false;
		ts.queueMapToMem[qa] = false;

		ts.pcOffset++;
		stallRetry = false;
		da = null;
		return EXEC_COMPLETE;
	    }
	    else if (opcode.equals("getstat")) {
		da = new AdamData(ts.statusWord, 7);
	    }
	    else if (opcode.equals("getex")) {
		da = ts.exceptionHandler;
	    }
	    else if (opcode.equals("mapdrop")) {
		ts.queueMapDrop[qa] = true;
		
		ts.pcOffset++;
		stallRetry = false;
		da = null;
		
		return EXEC_COMPLETE;
	    }
	    else {
		throw new SimStructuralException("Unknown CHG template instruction " + instruction);
	    }

	    PqfRequest pqrC = new PqfRequest();
	    pqrC.ts = ts;
	    pqrC.copyClobber = ccQa;
	    pqrC.time = pn.cycles;
	    pqrC.VQN = (short)qa;
	    pqrC.data = da;

	    // On a failed write stallRetry is set and pcOffset stays, so the next exec repeats this
	    // producer.
	    if (!pn.pqf.writeReq(pqrC, (short)0)) {
		stallRetry = true;

		return EXEC_STALLED;
	    }
	}
	else {
	    if (opcode.equals("brel")) {
		// A non-word operand raises an EX_TYPE exception carrying the operand, and the thread
		// yields without advancing.
		if (!da.isWordType()) {
		    pn.sched.yieldThread(Scheduler.EXCEPTION);
		    pn.exceptionInfo.exceptionType = AdamExceptionComm.EX_TYPE;
		    pn.exceptionInfo.qa = da;
		    pn.exceptionInfo.ts = ts;
			
		    return EXEC_EXCEPTION;
		}

		// The offset is relative to the next instruction, e.g. pcOffset 10 with operand -3 gives
		// 8.
		ts.pcOffset = ts.pcOffset + 1 + (int)da.wordVal();
		stallRetry = false;
		da = null;
		
		return EXEC_COMPLETE;
	    }
	    else if (opcode.equals("jmp")) {
		if (!da.isWordType()) {
		    pn.sched.yieldThread(Scheduler.EXCEPTION);
		    pn.exceptionInfo.exceptionType = AdamExceptionComm.EX_TYPE;
		    pn.exceptionInfo.qa = da;
		    pn.exceptionInfo.ts = ts;
			
		    return EXEC_EXCEPTION;
		}

		// jmp uses the operand as an absolute offset rather than a relative one.
		ts.pcOffset = (int)da.wordVal();
		stallRetry = false;
		da = null;
		
		return EXEC_COMPLETE;
	    } 
	    else if (opcode.equals("consume")) {
		// No action to take.
	    }
	    else if (opcode.equals("mapdrop")) {
		System.out.println("mapdrop not yet implemented");
	    }
	    else if (opcode.equals("setstat")) {
		if (!da.isWordType()) {
		    pn.sched.yieldThread(Scheduler.EXCEPTION);
		    pn.exceptionInfo.exceptionType = AdamExceptionComm.EX_TYPE;
		    pn.exceptionInfo.qa = da;
		    pn.exceptionInfo.ts = ts;
			
		    return EXEC_EXCEPTION;
		}
		ts.statusWord = da.wordVal();
	    }
	    else if (opcode.equals("setex")) {
		// setex accepts only a capability operand; any other type raises EX_TYPE.
		if (!da.isCap()) {
		    pn.sched.yieldThread(Scheduler.EXCEPTION);
		    pn.exceptionInfo.exceptionType = AdamExceptionComm.EX_TYPE;
		    pn.exceptionInfo.qa = da;
		    pn.exceptionInfo.ts = ts;
			
		    return EXEC_EXCEPTION;
		}

		ts.exceptionHandler = da;
	    }
	    else if (opcode.equals("printq") || opcode.equals("printqnnl") || opcode.equals("printqnnlx") || opcode.equals("printqx")) {
		String newLine;

		// The nnl variants drop the trailing newline and the x variants select hexadecimal; both
		// affect GUI output only.
		if (opcode.equals("printqnnl") || opcode.equals("printqnnlx")) {
		    newLine = new String("");
		}
		else {
		    newLine = new String("\n");
		}
		int radix = 10 ;
		if (opcode.equals("printqx") || opcode.equals("printqnnlx"))
			radix = 16;

		// Without a GUI the value goes to standard output with the context and cycle count,
		// ignoring radix and newline choice.
		if (tsgui == null) {
		    if (!da.isFloatType()) {
			System.out.println("Context " + 
					   ts.debugString() + ": " +
					   da.descString() + ", " +
					   pn.cycles);
		    }
		    else {
			System.out.println("Context " + 
					   ts.debugString() + ": " +
					   da.floatVal() + ", " +
					   pn.cycles);
		    }
		}
		else {
		    if (da.isWordType()) {
			if (radix == 10)
				tsgui.consoleMsg(Long.toString(da.wordVal()) + newLine);
			else
				tsgui.consoleMsg("0x" +  Long.toHexString(da.wordVal()).toUpperCase() + newLine);
		    } 
		    else if (da.isPintType()) {
		    if (radix == 10)
			tsgui.consoleMsg("(" + 
					 da.pintHiVal() + " : " +
					 da.pintLoVal() + ")" + newLine);
		    else
			tsgui.consoleMsg("(0x" + 
					 Integer.toHexString(da.pintHiVal()).toUpperCase() + " : 0x" +
					 Integer.toHexString(da.pintLoVal()).toUpperCase() + ")" + newLine);
		    } 
		    else if (da.isPshortType()) {
			if (radix == 10)
			    tsgui.consoleMsg("(0x" + 
					 da.pshortHiHiVal() + " : 0x" +
					 da.pshortHiLoVal() + " : 0x" +
					 da.pshortLoHiVal() + " : 0x" +
					 da.pshortLoLoVal() + ")" + newLine);
			else
			tsgui.consoleMsg("(0x" + 
					 Integer.toHexString(da.pshortHiHiVal()&0xFFFF).toUpperCase() + " : 0x" +
					 Integer.toHexString(da.pshortHiLoVal()&0xFFFF).toUpperCase() + " : 0x" +
					 Integer.toHexString(da.pshortLoHiVal()&0xFFFF).toUpperCase() + " : 0x" +
					 Integer.toHexString(da.pshortLoLoVal()&0xFFFF).toUpperCase() + ")" + newLine);
		    } 
		    else if (da.isPcharType()) {
			// The four packed character values are printed high to low as one four-character
			// string.
			char[] dVal = new char[4];

			dVal[0] = (char)da.pcharHiHiVal();
			dVal[1] = (char)da.pcharHiLoVal();
			dVal[2] = (char)da.pcharLoHiVal();
			dVal[3] = (char)da.pcharLoLoVal();
			tsgui.consoleMsg(new String(dVal) + newLine);
		    }
		    else if (da.isFloatType()) {
			tsgui.consoleMsg(Double.toString(da.floatVal()) + newLine);
		    }
		    else {
			tsgui.consoleMsg(da.descString() + newLine);
		    }
		}
	    } 
	    else if (opcode.equals("evictq")) {
		// flushReq is issued once; stallRetry then marks the eviction as outstanding so retries
		// only poll for the acknowledgement.
		if (!stallRetry) {
		    evictPqr = new PqfRequest();
		    evictPqr.destCap = ts.contextID;
		    evictPqr.VQN = (short)da.wordVal();
		    evictPqr.ts = ts;
		    evictPqr.time = pn.cycles;
		    
		    pn.pqf.flushReq(evictPqr);
		    stallRetry = true;
		}
	
		// The instruction completes only once the queue file acknowledges the flush; until then
		// each exec stalls.
		if (pn.pqf.flushAck(evictPqr)) {
		    stallRetry = false;
		    ts.pcOffset++;

		    return EXEC_COMPLETE;
		}
		else {
		    return EXEC_STALLED;
		}
	    }
	    else {
		throw new SimStructuralException("Unknown CHG template instruction " + opcode);
	    } 
	}

	// Shared completion for producers that wrote successfully and for consumers that fell through
	// their branch.
	ts.pcOffset++;
	stallRetry = false;
	da = null;

	return EXEC_COMPLETE;
    }

    public String getDesc() {
	String qaCC;

	if (ccQa == true) {
	    qaCC = "@";
	}
	else {
	    qaCC = "";
	}

	if (bpMgr != null) {
	    return addComment
		(new StringBuffer(" ").append(BreakPointMgr.bpSymbol)
		 .append(" ").append(offsetStr)
		 .append(instruction)
		 .append(" ").append(qaCC).append("q").append(qa)
		 .append("    ").toString(), comment);
	}
	else {
	    return addComment
		(new StringBuffer("   ").append(offsetStr)
		 .append(instruction)
		 .append(" ").append(qaCC).append("q").append(qa)
		 .append("    ").toString(), comment);
	}
    }
}
