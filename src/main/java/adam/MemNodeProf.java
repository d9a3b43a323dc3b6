package adam;

import java.util.Enumeration;
import java.util.Hashtable;

/* MemNodeProf
	Memory reference profiler of a memory node: while migration is on, counts the
	accesses to each segment of this node's memory by requesting processor node.
	getMostActiveCap() names the most counted segment/node pair as the next data
	migration and starts a new count.
*/

public class MemNodeProf {
    private MemNode mn;

    // segment (capability at its beginning) -> Hashtable of node ID -> int[1] count
    private Hashtable counts = new Hashtable();

    public MemNodeProf(MemNode memnode) {
        mn = memnode;
    }

    // the count runs from one migration pass to the next: nothing to do per cycle
    public void update() {
    }

    public void recordCapAccess(AdamData cap, AdamData requesterCID) {
        if (!mn.doMigration || (cap.capPID() != mn.pn.getMemoryID()))
            return;
        AdamData seg = cap.addToCap(cap.capBeginning() - cap.capBase());
        Hashtable byNode = (Hashtable)counts.get(seg);
        if (byNode == null)
            counts.put(seg, byNode = new Hashtable());
        Integer node = new Integer(requesterCID.capPID());
        int[] n = (int[])byNode.get(node);
        if (n == null)
            byNode.put(node, n = new int[1]);
        n[0]++;
    }

    // the segment accessed most (sourceCap at its beginning, as issueMigration
    // expects) and the node accessing it most (destID); null if none was accessed
    public MemDataMigrationRec getMostActiveCap() {
        MemDataMigrationRec mdmr = null;
        int max = 0;
        for (Enumeration e = counts.keys(); e.hasMoreElements();) {
            AdamData seg = (AdamData)e.nextElement();
            Hashtable byNode = (Hashtable)counts.get(seg);
            for (Enumeration f = byNode.keys(); f.hasMoreElements();) {
                Integer node = (Integer)f.nextElement();
                int n = ((int[])byNode.get(node))[0];
                if (n > max) {
                    max = n;
                    mdmr = new MemDataMigrationRec();
                    mdmr.sourceCap = seg;
                    mdmr.destID = node.intValue();
                }
            }
        }
        counts.clear();
        return mdmr;
    }
}
