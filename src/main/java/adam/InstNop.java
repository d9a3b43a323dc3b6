/*
 * Runs nop and several operand-free control opcodes, each of which decides whether the thread
 * moves past the instruction. halt and a stalled msync return without incrementing pcOffset, while
 * throw and unknown opcodes raise SimStructuralException.
 */
package adam;

public class InstNop extends AdamExec{

    public AdamExec deepCopy() {
        return new InstNop(instNo, opcode, comment);
    }

    public InstNop(int in, String opc, String com){
        super(opc, com, in);
    }

    public String  getDesc() {
        if( bpMgr != null ) return addComment(new String(
                " "+BreakPointMgr.bpSymbol+" "+offsetStr+instruction), comment);
        else return addComment(new String(
                "   "+offsetStr+instruction), comment);
    }


    public void flushState(ProcNode pn, ThreadState ts) {

    }

    public int exec(ThreadState ts, ProcNode pn) throws SimStructuralException, TypeException {

        if (!opcode.equals("nop")) {
			if (opcode.equals("halt")) {
				// halt records HALT as the thread's last scheduling code and removes its context
				// from the node's migrate items before yielding.
				ts.lastSchedCode = Scheduler.HALT;
				pn.sched.yieldThread(Scheduler.HALT);
            	pn.removeMigrateItem(ts.contextID);
            	return EXEC_HALT;
			}
			else if (opcode.equals("throw")) {
				throw new SimStructuralException("THROW not yet implemented");
			}
			else if( opcode.equals("cycles") ) {
            	TstateGUI tsgui = ts.getGUI();
            	if( tsgui == null )
                	System.out.println("Current cycle count: "+pn.cycles);
            	else tsgui.consoleMsg("Current cycle count: "+pn.cycles);
        	}
            else if (opcode.equals("yield")) {
                // pcOffset is advanced before stalling, so the thread resumes at the next
                // instruction rather than repeating the yield.
                ts.pcOffset++;
                return EXEC_STALLED;
            }

            else if (opcode.equals("msync")) {
                // msync leaves pcOffset unchanged while any operation is outstanding, so it runs
                // again on resume and completes only once none remain.
                if (ts.hasAnyOutstandingOps()) {
                    pn.sched.yieldThread(Scheduler.STRUCTURALSTALL);
                    return EXEC_STALLED;
                }
            }

            else if (opcode.equals("anchor")) {
                // The contains check keeps a context from being listed twice in anchoredList.
                if (!pn.anchoredList.contains(ts.contextID))
                    pn.anchoredList.add(ts.contextID);
            } else throw new SimStructuralException("Unknown NOP template instruction " +
                    opcode);
        }

        ts.pcOffset++;
        return EXEC_COMPLETE;
    }
}
