package adam;

import java.awt.List;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
    listens on the code listing of a Thread State window: selecting a line
    shows its instruction in the status field, double-clicking a line
    toggles a breakpoint on it.
*/
public class CodeListAction implements ActionListener, ItemListener {
    private TstateGUI gui;
    private Code code;
    private TextField codeStat;
    private BreakPointMgr bpMgr;

    public CodeListAction(TstateGUI g, Code c, TextField stat, BreakPointMgr bp) {
        gui = g;
        code = c;
        codeStat = stat;
        bpMgr = bp;
    }

    public void itemStateChanged(ItemEvent e) {
        codeStat.setText(code.get(((Integer)e.getItem()).intValue()).getDesc());
    }

    // double-click: toggle the breakpoint
    public void actionPerformed(ActionEvent e) {
        int i = ((List)e.getSource()).getSelectedIndex();
        AdamExec ae = code.get(i);
        if (ae.bpMgr == null) { ae.setBreakPoint(bpMgr); } else { ae.clrBreakPoint(); }
        gui.updateCodeListItem(i);
        codeStat.setText(ae.getDesc());
    }
}
