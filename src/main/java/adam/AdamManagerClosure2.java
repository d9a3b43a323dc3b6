package adam;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class AdamManagerClosure2 implements ActionListener {
    private final AdamManager manager;

    AdamManagerClosure2(AdamManager manager) {
        this.manager = manager;
    }

    public void actionPerformed(ActionEvent e) {
        this.manager.goButton_actionPerformed(e);
    }
}
