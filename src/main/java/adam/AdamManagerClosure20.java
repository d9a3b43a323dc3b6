package adam;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class AdamManagerClosure20 implements ActionListener {
    private final AdamManager manager;

    AdamManagerClosure20(AdamManager manager) {
        this.manager = manager;
    }

    public void actionPerformed(ActionEvent e) {
        this.manager.jMenuSaveMemory_actionPerformed(e);
    }
}
