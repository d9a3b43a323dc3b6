package adam;

// Key of a transport interface's incoming connection table: connection ID and destination queue.
public class XprtRxConTableKey {
    public long cxID;

    public short q;

    public boolean equals(Object o) {
        XprtRxConTableKey k = (XprtRxConTableKey)o;
        return cxID == k.cxID && q == k.q;
    }

    public int hashCode() {
        return (int)(cxID ^ (cxID >>> 32)) ^ (q << 16);
    }
}
