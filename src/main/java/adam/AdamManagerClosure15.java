package adam;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class AdamManagerClosure15 implements ActionListener {
    private final AdamManager manager;

    AdamManagerClosure15(AdamManager manager) {
        this.manager = manager;
    }

    public void actionPerformed(ActionEvent e) {
        this.manager.memThreadItem_actionPerformed(e);
    }
}
