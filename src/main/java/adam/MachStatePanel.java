/*
 * Fills a list with one text line per field of a thread's state, for the Thread State window.
 * assignThreadState must be called before updateList, which rebuilds the list on each call.
 */
package adam;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Label;
import java.awt.List;
import java.awt.Panel;

/**
    panel of the Thread State window showing the thread's machine state
*/
public class MachStatePanel extends Panel {
    private ThreadState ts;
    private List stateList = new List();

    public MachStatePanel() {
        setLayout(new BorderLayout());
        Label l = new Label("Machine State", Label.CENTER);
        l.setBackground(Color.yellow);
        add(l, BorderLayout.NORTH);
        // A fixed-width font keeps the padded labels lined up in a column.
        stateList.setFont(new Font("Monospaced", Font.PLAIN, 11));
        add(stateList, BorderLayout.CENTER);
    }

    public void assignThreadState(ThreadState t) {
        ts = t;
    }

    public void updateList() {
        // Clearing first means each call shows only the current values instead of adding to the
        // old ones.
        stateList.removeAll();
        stateList.add("Context:      " + ts.contextID.descString() + (ts.primary ? " primary" : ""));
        stateList.add("Code:         " + ts.pcSegment.name);
        // The PC and status word print as uppercase hex; for example a pcOffset of 26 shows as
        // 0x1A.
        stateList.add("PC:           0x" + Integer.toHexString(ts.pcOffset).toUpperCase());
        stateList.add("Status word:  0x" + Long.toHexString(ts.statusWord).toUpperCase());
        stateList.add("Handler:      " + (ts.exceptionHandler == null ? "<null>" : ts.exceptionHandler.descString()));
        stateList.add("Forwarding:   " + (ts.forwardingContext == null ? "<null>" : ts.forwardingContext.descString()));
        stateList.add("Scheduled:    " + ts.scheduled + ", last code " + ts.lastSchedCode);
        stateList.add("Run/stall:    " + ts.tsRunCycles + "/" + ts.tsStallCycles + " cycles");
        stateList.add("Avg run/stall: " + ts.tsAvgRunLength + "/" + ts.tsAvgStallLength);
        stateList.add("Dead/immortal: " + ts.dead + "/" + ts.immortal);
    }
}
