package adam;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class AdamManagerClosure7 implements ActionListener {
    private final AdamManager manager;

    AdamManagerClosure7(AdamManager manager) {
        this.manager = manager;
    }

    public void actionPerformed(ActionEvent e) {
        this.manager.vectorReverseItem_actionPerformed(e);
    }
}
