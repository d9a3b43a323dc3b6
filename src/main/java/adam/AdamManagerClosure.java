package adam;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class AdamManagerClosure implements ActionListener {
    private final AdamManager manager;

    AdamManagerClosure(AdamManager manager) {
        this.manager = manager;
    }

    public void actionPerformed(ActionEvent e) {
        this.manager.exitItem_actionPerformed(e);
    }
}
