/*
 * Executes two control opcodes. halt yields the thread to the scheduler with HALT and returns
 * EXEC_HALT without moving pcOffset. cycles prints the node's cycle count to the thread's GUI
 * console, or to standard output when there is no GUI, and then steps past.
 */
package adam;

public class InstHalt extends AdamExec{
    /**
     * n and m are used only to print the listing line and to build copies.
     */
    private int n;
    private int m;

    public AdamExec deepCopy() {
        return new InstHalt(instNo, opcode, n, m, comment);
    }

    public InstHalt(int in, String opc, int reg1, int reg2, String com){
        super(opc, com, in);
        n = reg1;
        m = reg2;
    }

    public void flushState(ProcNode pn, ThreadState ts) {

    }

    public int exec(ThreadState ts, ProcNode pn) throws TypeException, SimStructuralException {
        // A set breakpoint stops the instruction before it acts unless stepOverOK allows stepping
        // over it.
        if( bpMgr != null && !stepOverOK ) {
            stepOverOK = false;
            bpMgr.breakEvent(ts, this, pn);
            return EXEC_BREAKPOINT;
        }

        if (opcode.equals("halt")) {
            pn.sched.yieldThread(Scheduler.HALT);
            return EXEC_HALT;
        } else if( opcode.equals("cycles") ) {
            TstateGUI tsgui = ts.getGUI();
            if( tsgui == null )
                System.out.println("Current cycle count: "+pn.cycles);
            else tsgui.consoleMsg("Current cycle count: "+pn.cycles);
            ts.pcOffset++;
        }

        return EXEC_COMPLETE;
    }

    public String getDesc() {
        if( bpMgr != null ) return addComment(new String(
                " "+BreakPointMgr.bpSymbol+" "+offsetStr+instruction+" "+n+","+m+"    "), comment);
        else return addComment(new String(
                "   "+offsetStr+instruction+" "+n+","+m+"    "), comment);
    }

}
