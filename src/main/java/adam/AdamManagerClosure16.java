package adam;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class AdamManagerClosure16 implements ActionListener {
    private final AdamManager manager;

    AdamManagerClosure16(AdamManager manager) {
        this.manager = manager;
    }

    public void actionPerformed(ActionEvent e) {
        this.manager.twoThreadMem_actionPerformed(e);
    }
}
