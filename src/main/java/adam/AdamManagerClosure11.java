package adam;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class AdamManagerClosure11 implements ActionListener {
    private final AdamManager manager;

    AdamManagerClosure11(AdamManager manager) {
        this.manager = manager;
    }

    public void actionPerformed(ActionEvent e) {
        this.manager.quicksortItem_actionPerformed(e);
    }
}
