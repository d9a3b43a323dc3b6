/*
 * Executes conditional branches that test an operand read from queue qa through pn.pqf. brne
 * branches to label when the read returns data. It falls through when the read yields nothing and
 * the scheduler recorded no structural stall. brz and brnz read a word and branch on whether it is
 * zero, stalling until data arrives. stallRetry and da carry state between attempts, and
 * flushState hands a still-held operand back to the queue when ccQa is off.
 */
package adam;

public class InstBrc extends AdamExec {

    private int label;
    private int instNo;
    private boolean ccQa;
    private int qa;
    private boolean stallRetry;
    private AdamData da;

    public AdamExec deepCopy() {
        return new InstBrc(instNo, opcode, ccQa, qa, label, comment);
    }

    public InstBrc(int instNoIn, String inst, boolean ccQaIn, int qaIn, 
			int labelIn, String comment) {
	super(inst, comment, instNoIn);
	label = labelIn;
	instNo = instNoIn;
	ccQa = ccQaIn;
	qa = qaIn;
	stallRetry = false;
	da = null;

	// Forcing ccQa on for brne means flushState never pushes a brne operand back.
	if (opcode.equals("brne")) {
	    ccQa = true;
	}
    }

    public void flushState(ProcNode pn, ThreadState ts) {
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
    
    public int exec(ThreadState ts, ProcNode pn) throws TypeException, SimStructuralException {
	if (bpMgr != null && !stepOverOK) {
	    stepOverOK = false;

	    bpMgr.breakEvent(ts, this, pn);
	    return EXEC_BREAKPOINT;
	}

	if (opcode.equals("brne")) {
	    PqfRequest pqrA = new PqfRequest();
	    pqrA.ts = ts;
	    pqrA.copyClobber = ccQa;
	    pqrA.time = pn.cycles;
	    pqrA.VQN = (short)qa;
	    
	    // lastStallType separates the two null cases: a structural stall retries, and anything
	    // else counts as no data and falls through.
	    da = pn.pqf.readReq(pqrA, (short)0);
	
	    // No data; the stall reason will be set.
	    if (da == null) {
		if (pn.sched.lastStallType == Scheduler.STRUCTURALSTALL) {
		    stallRetry = true;
		    return EXEC_STALLED;
		}
		else {
		    stallRetry = false;
		    da = null;

		    ts.pcOffset++;
		    return EXEC_COMPLETE;
		}
	    }
	    else {
		stallRetry = false;
		da = null;
		ts.pcOffset = label;

		return EXEC_COMPLETE;
	    }
	}
	else {
	    // A new read happens only when no operand is held, so a value already taken is not read
	    // twice.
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
	    
	    if (opcode.equals("brz")) {
		if (da.wordVal() == 0) {
		    ts.pcOffset = label;
		}
		else {
		    // A branch that is not taken falls through, e.g. pcOffset 7 becomes 8.
		    ts.pcOffset = ts.pcOffset + 1;
		}
	    }
	    else if (opcode.equals("brnz")) {
		if (da.wordVal() != 0) {
		    ts.pcOffset = label;
		}
		else {
		    ts.pcOffset = ts.pcOffset + 1;
		}
	    }
	    else {
		throw new SimStructuralException("Unknown BRA template instruction " + 
						  instruction);
	    }
	}
	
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
		 .append(",0x").append(Integer.toHexString(label).toUpperCase())
		 .append("    ").toString(), comment);
	}
	else {
	    return addComment
		(new StringBuffer("   ").append(offsetStr)
		 .append(instruction)
		 .append(" ").append(qaCC).append("q").append(qa)
		 .append(",0x").append(Integer.toHexString(label).toUpperCase())
		 .append("    ").toString(), comment);
	}
    }
}
