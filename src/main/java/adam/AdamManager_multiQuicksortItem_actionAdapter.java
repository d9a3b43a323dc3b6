/*
 * Passes every action event it receives straight to the manager's
 * multiQuicksortItem_actionPerformed handler, so a Swing component can reach that manager method.
 */
package adam;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class AdamManager_multiQuicksortItem_actionAdapter implements ActionListener {
    private final AdamManager manager;

    AdamManager_multiQuicksortItem_actionAdapter(AdamManager manager) {
        this.manager = manager;
    }

    public void actionPerformed(ActionEvent e) {
        this.manager.multiQuicksortItem_actionPerformed(e);
    }
}
