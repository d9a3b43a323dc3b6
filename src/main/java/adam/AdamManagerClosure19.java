package adam;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class AdamManagerClosure19 implements ActionListener {
    private final AdamManager manager;

    AdamManagerClosure19(AdamManager manager) {
        this.manager = manager;
    }

    public void actionPerformed(ActionEvent e) {
        this.manager.jMenuNbtestItem_actionPerformed(e);
    }
}
