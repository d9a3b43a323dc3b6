package adam;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class AdamManagerClosure14 implements ActionListener {
    private final AdamManager manager;

    AdamManagerClosure14(AdamManager manager) {
        this.manager = manager;
    }

    public void actionPerformed(ActionEvent e) {
        this.manager.multiQuicksortItem_actionPerformed(e);
    }
}
