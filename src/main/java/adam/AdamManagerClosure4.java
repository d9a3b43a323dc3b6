package adam;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class AdamManagerClosure4 implements ActionListener {
    private final AdamManager manager;

    AdamManagerClosure4(AdamManager manager) {
        this.manager = manager;
    }

    public void actionPerformed(ActionEvent e) {
        this.manager.stepButton_actionPerformed(e);
    }
}
