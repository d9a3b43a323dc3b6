/*
 * Executes branch-and-link and thread-spawn instructions that write one value into output queue qc
 * through the processor's queue file pn.pqf. exec picks the action from the opcode string. brl
 * writes a return offset and then jumps to label; spawn and spawnc create a local thread and write
 * the result; movecl writes label itself as data. spawnlbc spreads spawns across nodes using a
 * static counter shared by every instance. When the queue write fails, exec returns EXEC_STALLED,
 * and stallRetry together with the saved dc let the retry reuse a thread that was already spawned.
 */
package adam;

import java.util.Random;

public class InstBrac extends AdamExec {
    private int label;
    private int instNo;
    private boolean ccQc;
    private int qc;
    private AdamData dc;
    private boolean stallRetry;

    /**
     * Rebuilds the instruction from its constructor arguments only, so the copy starts with
     * stallRetry false and no saved dc.
     */
    public AdamExec deepCopy() {
        return new InstBrac(instNo, opcode, label, ccQc, qc, comment);
    }

    public InstBrac(int instNoIn, String inst,
		    int labelIn, boolean ccQcIn, int qcIn, 
		    String comment) {
	super(inst, comment, instNoIn);
	label = labelIn;
	instNo = instNoIn;
	ccQc = ccQcIn;
	qc = qcIn;
    }

    public void flushState(ProcNode pn, ThreadState ts) {
	// Nothing to do.
    }

    public int exec(ThreadState ts, ProcNode pn) throws TypeException, SimStructuralException {
	// When a breakpoint manager is attached and step-over is not granted, the break is reported
	// and exec returns before any work, leaving pcOffset unchanged.
	if (bpMgr != null && !stepOverOK) {
	    stepOverOK = false;

	    bpMgr.breakEvent(ts, this, pn);
	    return EXEC_BREAKPOINT;
	}
	
	if (opcode.equals("brl")) {
	    // The value written is the offset of the next instruction, e.g. pcOffset 12 writes 13,
	    // while label becomes the new pcOffset.
	    AdamData ad = new AdamData((long)(ts.pcOffset + 1), 5);
	    PqfRequest pqrW = new PqfRequest();
	    pqrW.data = ad;
	    pqrW.ts = ts;
	    pqrW.copyClobber = ccQc;
	    pqrW.time = pn.cycles;
	    pqrW.VQN = (short)qc;
	    boolean result = pn.pqf.writeReq(pqrW, (short)0);

	    // Didn't get written.
	    if (result == false) {
		// pcOffset is left alone, so the next exec retries the whole brl and builds the request
		// again.
		return EXEC_STALLED;
	    }

	    // It was written.
	    ts.pcOffset = label;
	    return EXEC_COMPLETE;
	}
	else if (opcode.equals("spawnc") || opcode.equals("spawn")) {
	    // So that we don't re-spawn this if the qc write fails.
	    if (!stallRetry) {
		// dc keeps the spawn result across stalled attempts, so the retried write sends the same
		// value.
		dc = spawnThread(ts, pn, label);
	    }
	    PqfRequest pqrC = new PqfRequest();
	    pqrC.ts = ts;
	    pqrC.copyClobber = ccQc;
	    pqrC.time = pn.cycles;
	    pqrC.VQN = (short)qc;
	    pqrC.data = dc;
	    if (!pn.pqf.writeReq(pqrC, (short)0)) {
			stallRetry = true;
			return EXEC_STALLED;
	    }

	    stallRetry = false;
	    ts.pcOffset++;
	    return EXEC_COMPLETE;
	}
    else if (opcode.equals("movecl")) {
        AdamData dc = new AdamData((long)label, 7);
        PqfRequest pqrC = new PqfRequest();
        pqrC.ts = ts;
        pqrC.copyClobber = ccQc;
        pqrC.time = pn.cycles;
        pqrC.VQN = (short)qc;
        pqrC.data = dc;
        if (!pn.pqf.writeReq(pqrC, (short)0)) {
            stallRetry = true;
            return EXEC_STALLED;
        }
        ts.pcOffset++;
        return EXEC_COMPLETE;
    }
    else if (opcode.equals("spawnlbc")) {
        long threadCode = pn.getManager().computeThreadCode(ts.pcSegment.name);
	
        // count steps by 2 and wraps once it reaches twice the processor count; with 4 processors
        // it cycles 0, 2, 4, 6, 0.
        if (count >= pn.numProcsInSystem*2) {
            count = 0;
        }
       
        // a retried write is for the thread already spawned here
        int remoteID = stallRetry ? pn.getNodeID() : count;

        // A remote target gets the spawn through spawnRemoteThread with no local queue write, so
        // this path never stalls.
        if (remoteID != pn.getNodeID()) {
            spawnRemoteThread(ts.contextID, (short)qc, pn, threadCode, label, remoteID, null);
            count += 2;
            stallRetry = false;
            ts.pcOffset++;
            return EXEC_COMPLETE;
        } else {
            // So that we don't re-spawn this if the qc write fails.
            if (!stallRetry) {
                dc = spawnThread(ts, pn, label);
            }
            PqfRequest pqrC = new PqfRequest();
            pqrC.ts = ts;
            pqrC.copyClobber = ccQc;
            pqrC.time = pn.cycles;
            pqrC.VQN = (short)qc;
            pqrC.data = dc;
            if (!pn.pqf.writeReq(pqrC, (short)0)) {
                stallRetry = true;
                return EXEC_STALLED;
            }

            stallRetry = false;
            ts.pcOffset++;

            // count advances only after the local write succeeds, so a stalled local spawn keeps
            // its slot.
            count += 2;
             
            return EXEC_COMPLETE;
        }
    }
    else {
	    throw new SimStructuralException("Unknown BRAC template instruction " + 
					      instruction);
    }
    }

    private static Random rand = new Random(342351);
    private static int count = 0;

    public String getDesc() {
	String qcCC;

	if (ccQc == true) {
	    qcCC = "@";
	}
	else {
	    qcCC = "";
	}
	    
	if (bpMgr != null) {
	    return addComment
		(new StringBuffer(" ").append(BreakPointMgr.bpSymbol)
		 .append(" ").append(offsetStr)
		 .append(instruction).append(" 0x").
		 append(Integer.toHexString(label).toUpperCase())
		 .append(",").append(qcCC).append("q").append(qc)
		 .append("    ").toString(), comment);
	}
	else {
	    return addComment
		(new StringBuffer("   ").append(offsetStr)
		 .append(instruction).append(" 0x").
		 append(Integer.toHexString(label).toUpperCase())
		 .append(",").append(qcCC).append("q").append(qc)
		 .append("    ").toString(), comment);
	}
    }
}
