package adam;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class AdamManagerClosure17 implements ActionListener {
    private final AdamManager manager;

    AdamManagerClosure17(AdamManager manager) {
        this.manager = manager;
    }

    public void actionPerformed(ActionEvent e) {
        this.manager.jMenucnxnTableDebug_actionPerformed(e);
    }
}
