package adam;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class AdamManagerClosure13 implements ActionListener {
    private final AdamManager manager;

    AdamManagerClosure13(AdamManager manager) {
        this.manager = manager;
    }

    public void actionPerformed(ActionEvent e) {
        this.manager.concurrentMemItem_actionPerformed(e);
    }
}
