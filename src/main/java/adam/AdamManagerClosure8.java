package adam;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class AdamManagerClosure8 implements ActionListener {
    private final AdamManager manager;

    AdamManagerClosure8(AdamManager manager) {
        this.manager = manager;
    }

    public void actionPerformed(ActionEvent e) {
        this.manager.memMigrationItem_actionPerformed(e);
    }
}
