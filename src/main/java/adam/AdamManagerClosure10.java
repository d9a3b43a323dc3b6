package adam;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class AdamManagerClosure10 implements ActionListener {
    private final AdamManager manager;

    AdamManagerClosure10(AdamManager manager) {
        this.manager = manager;
    }

    public void actionPerformed(ActionEvent e) {
        this.manager.threadMigrationItem_actionPerformed(e);
    }
}
