package adam;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class AdamManagerClosure12 implements ActionListener {
    private final AdamManager manager;

    AdamManagerClosure12(AdamManager manager) {
        this.manager = manager;
    }

    public void actionPerformed(ActionEvent e) {
        this.manager.simpleThreadItem_actionPerformed(e);
    }
}
