/*
 * Runs a print instruction: exec sends a fixed string to the thread's GUI console, or to standard
 * output prefixed with the thread's debug string when no GUI exists, then advances the program
 * counter. With a breakpoint manager attached and step-over not allowed, exec stops at a
 * breakpoint before printing. Only the "prints" opcode appends a newline.
 */
package adam;

public class InstPrints extends AdamExec {
  String str;

  public AdamExec deepCopy() {
    return new InstPrints(instNo, opcode, str, comment);
  }
  
  public InstPrints(int instNo_, String inst, String s, String
		    comment)
  {
    super(inst, comment ,instNo_);
    str = s;
  }
  
  /**
   * Nothing to undo, since exec keeps no partial state between calls.
   */
  public void flushState(ProcNode pn, ThreadState ts) {
  }

  //  exec, either print or prints
  public int exec(ThreadState ts, ProcNode pn) throws TypeException,
  SimStructuralException {
    TstateGUI tsgui = ts.getGUI();
    String newLine;

    if (bpMgr != null && !stepOverOK) {
      stepOverOK = false;
      bpMgr.breakEvent(ts, this, pn);
      return EXEC_BREAKPOINT;  // control thread's dispatch loop
    }

    if (opcode.equals("prints")) {
      newLine = new String("\n");	  
    } else {
      newLine = new String("");
    }
    if (tsgui == null) {
      System.out.println(ts.debugString() + " prints: " + str + newLine);
    } else {
      tsgui.consoleMsg(str + newLine);
    }
    ts.pcOffset++;
    return EXEC_COMPLETE;
  } // exec

  public String getDesc() {
    if (bpMgr != null) {
      return addComment(new String("" + " " + BreakPointMgr.bpSymbol + " " + offsetStr +
				   instruction + "  \"" + str + 
				   "\"" + "    "),comment);
    } else {
      return addComment(new String("" + "   " + offsetStr +
				   instruction + "  \"" + str + 
				   "\"" + "    "), comment);
    }
  } // getDesc
} // class InstPrints
