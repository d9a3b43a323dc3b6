package adam;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class AdamManagerClosure18 implements ActionListener {
    private final AdamManager manager;

    AdamManagerClosure18(AdamManager manager) {
        this.manager = manager;
    }

    public void actionPerformed(ActionEvent e) {
        this.manager.jMenunbody_actionPerformed(e);
    }
}
