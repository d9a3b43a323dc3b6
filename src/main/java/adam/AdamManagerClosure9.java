package adam;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class AdamManagerClosure9 implements ActionListener {
    private final AdamManager manager;

    AdamManagerClosure9(AdamManager manager) {
        this.manager = manager;
    }

    public void actionPerformed(ActionEvent e) {
        this.manager.animatedGUIitem_actionPerformed(e);
    }
}
