/*
 * Lists a memory node's context ID cache, one line per cache entry. moreInit must be called after
 * construction to set the nodes, the title and the first contents; updateList refreshes it.
 */
package adam;

import java.awt.Font;
import java.awt.Frame;
import java.awt.List;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Enumeration;

/**
    window showing a memory node's context ID cache
*/
public class MnodeGUI extends Frame {
    private MemNode mn;
    private ProcNode pn;
    private List cacheList = new List();

    public MnodeGUI() {
        cacheList.setFont(new Font("Courier", Font.PLAIN, 11));
        add(cacheList);
        setSize(700, 400);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                // Clears the processor node's mgui field before the window is disposed.
                pn.mgui = null;
                dispose();
            }
        });
    }

    public void moreInit(MemNode m, ProcNode p) {
        mn = m;
        pn = p;
        setTitle("Memory Node 0x" + Integer.toHexString(p.getMemoryID()).toUpperCase() + " Context Cache");
        updateList();
    }

    public void updateList() {
        cacheList.removeAll();
        for (Enumeration e = mn.getCidCache().elements(); e.hasMoreElements();) {
            MemCIDline l = (MemCIDline)e.nextElement();
            // Exchange is tested before load, so an exchange entry reads exch whatever its
            // loadStore flag; the half then shows as data or addr.
            cacheList.add(l.myRecord.sourceCID.descString() + " q" + l.myRecord.sourceVQN
                + (l.exchange ? " exch " : l.loadStore ? " load " : " store ") + (l.dataAddress ? "data" : "addr")
                + "  pending " + l.requestQueue.size()
                + "  cap " + (l.capability == null ? "<null>" : l.capability.descString())
                + (l.forwarded ? "  forwarded" : ""));
        }
        // A placeholder line when the cache has no entries.
        if (cacheList.getItemCount() == 0) cacheList.add("Context cache empty.");
    }
}
