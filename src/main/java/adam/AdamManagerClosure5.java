package adam;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class AdamManagerClosure5 implements ActionListener {
    private final AdamManager manager;

    AdamManagerClosure5(AdamManager manager) {
        this.manager = manager;
    }

    public void actionPerformed(ActionEvent e) {
        this.manager.loadNetItem_actionPerformed(e);
    }
}
