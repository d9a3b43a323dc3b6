/*
 * Models an unconditional branch: executing it sets the thread's pcOffset to the stored label. An
 * armed breakpoint is reported first, and the branch is not taken. deepCopy() and getDesc()
 * rebuild and print the instruction from the same fields.
 */
package adam;

public class InstBra extends AdamExec {
    private int label;
    private int instNo;
    
    public AdamExec deepCopy( ) {
        return new InstBra(instNo, opcode, label, comment);
    }
    
    public InstBra( int instNumber, String inst, int labelNumber, String comment )
    {
        super(inst, comment, instNumber);
        
        label = labelNumber;
        instNo = instNumber;
    }
    
    public void flushState( ProcNode pn, ThreadState ts) {
        return;
    }
    
    public int exec( ThreadState ts, ProcNode pn) throws TypeException, SimStructuralException {
        // With a manager attached and no step-over granted, the caller gets EXEC_BREAKPOINT and
        // pcOffset is left unchanged.
        if ( ( bpMgr != null ) && !stepOverOK ) {
            stepOverOK = false;
            bpMgr.breakEvent( ts, this, pn) ;
            return EXEC_BREAKPOINT; // breakpoint hit
        }
        
        if ( opcode.equals("br") ) {
            ts.pcOffset = label;
            return EXEC_COMPLETE;
        }
        throw new SimStructuralException("Unknown BRA template instruction " + instruction);
    } /* exec */

    
    public String getDesc() {
        

            // The label prints in uppercase hex, so label 26 shows as 0x1A, prefixed by the
            // breakpoint symbol when a manager is attached.
            if ( bpMgr != null) {
                return addComment(new String( " " + BreakPointMgr.bpSymbol + " " + offsetStr + instruction +
                               " 0x" + Integer.toHexString( label).toUpperCase() +
                               "    "), comment);
            }
            else return addComment(new String( "   " + offsetStr +
                               instruction + " 0x" + Integer.toHexString( label).toUpperCase() +
                               "    "), comment);
        

    } /* getDesc */

}
