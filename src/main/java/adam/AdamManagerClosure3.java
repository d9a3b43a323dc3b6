package adam;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class AdamManagerClosure3 implements ActionListener {
    private final AdamManager manager;

    AdamManagerClosure3(AdamManager manager) {
        this.manager = manager;
    }

    public void actionPerformed(ActionEvent e) {
        this.manager.runToButton_actionPerformed(e);
    }
}
