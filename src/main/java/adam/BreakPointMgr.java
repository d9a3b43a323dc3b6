/*
 * Handles a thread hitting a breakpoint: halts its processor node and, when a manager exists, the
 * whole machine after the next cycle, then reports the thread and node.
 */
package adam;

public class BreakPointMgr
{
    public static final String bpSymbol = "¤";

    public void breakEvent(ThreadState ts, 
			   AdamExec inst,
			   ProcNode pn)
    {
	// Put the pnode into stop mode.
	synchronized(pn.simLock)
	{
	    // A run target equal to the current cycle count makes the node stop; notify wakes its
	    // waiting simulation thread.
	    pn.runTo = pn.cycles;
	    AdamManager am = pn.getManager();  // multi-node: stop the machine after this cycle
	    if (am != null) am.cycles = am.aRunMgr.runToCount = am.aRunMgr.cycles + 1;
	    pn.simLock.notify();
	}
	
	TstateGUI tgui = ts.getGUI();

	if (tgui == null)
	{
	    System.out.println("Breakpoint in thread " + ts.debugString() + 
			       " on processor node " + pn.getNodeID());
	}
	else
	{
	    tgui.consoleMsg("\nBreakpoint in thread " + ts.debugString() + 
			    " on processor node " + pn.getNodeID() + "\n");
	}
    }
}
