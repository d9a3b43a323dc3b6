package adam;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class AdamManagerClosure6 implements ActionListener {
    private final AdamManager manager;

    AdamManagerClosure6(AdamManager manager) {
        this.manager = manager;
    }

    public void actionPerformed(ActionEvent e) {
        this.manager.genNetlistItem_actionPerformed(e);
    }
}
