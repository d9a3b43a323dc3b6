package adam;

/* BlockForwRecord
	A requesting context ID/VQN whose outgoing data is blocked while its
	destination thread is being forwarded (from fromContextID); equal on
	contextID and VQN only.
*/

public class BlockForwRecord {
    public AdamData contextID, fromContextID;

    public short VQN;

    public boolean equals(Object o) {
        BlockForwRecord bfr = (BlockForwRecord)o;
        return contextID.equals(bfr.contextID) && (VQN == bfr.VQN);
    }

    public int hashCode() {
        return contextID.hashCode() ^ VQN;
    }
}
