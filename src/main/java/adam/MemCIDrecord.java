package adam;

/* MemCIDrecord
	A context ID/VQN pair that sends requests to a memory node; the key of the
	memory node's context ID cache, so it compares by value.
*/

public class MemCIDrecord {
    public AdamData sourceCID;

    public short sourceVQN;

    public boolean equals(Object o) {
        MemCIDrecord mcr = (MemCIDrecord)o;
        return sourceCID.equals(mcr.sourceCID) && (sourceVQN == mcr.sourceVQN);
    }

    public int hashCode() {
        return sourceCID.hashCode() ^ sourceVQN;
    }
}
