package adam;

import java.util.Iterator;
import java.util.Random;
import java.util.Vector;

/**
 * The XprtSeqVector is the transmit twin of XprtRxSeqVector: it numbers the packets sent on one
 * transport connection and resends each, with quadratic backoff, until it is acknowledged.
 */
public class XprtSeqVector {
    private static Random rand = new Random(7302214L);

    Vector vector = new Vector();

    TransportInterface xprt;

    private long cxID = 0;

    private int nextSeq = 0;

    public int A = Adam.netretry;

    public XprtSeqVector(TransportInterface xprt_) {
        xprt = xprt_;
    }

    public void setCxID(long id) {
        cxID = id;
    }

    public long getCxID() {
        return cxID;
    }

    public void addSequenceItem(TransportPacket tpkt) {
        tpkt.connectionID = cxID;
        tpkt.connectionSequence = nextSeq++;
        SVitem item = new SVitem();
        item.packet = tpkt;
        item.resendTime = xprt.time;
        vector.add(item);
    }

    /** The oldest un-acked packet due for (re)sending, or null; its next resend is scheduled. */
    public TransportPacket getItemNeedingAck() {
        for (int i = 0; i < vector.size(); i++) {
            SVitem item = (SVitem) vector.get(i);
            if (!item.acked && item.resendTime <= xprt.time) {
                item.tries++;
                item.resendTime = xprt.time + roundTrip(item.packet)
                        + rand.nextInt(A * item.tries * item.tries);
                return item.packet;
            }
        }
        return null;
    }

    public void acknowledge(TransportPacket ack) {
        for (int i = 0; i < vector.size(); i++) {
            SVitem item = (SVitem) vector.get(i);
            if (item.packet.connectionSequence == ack.connectionSequence) item.acked = true;
        }
    }

    public boolean allItemsAckd() {
        for (int i = 0; i < vector.size(); i++) {
            if (!((SVitem) vector.get(i)).acked) return false;
        }
        return true;
    }

    public boolean canForgetConnection() {
        return allItemsAckd();
    }

    public void gc() {
        for (Iterator it = vector.iterator(); it.hasNext();) {
            if (((SVitem) it.next()).acked) it.remove();
        }
    }

    // data out and ACK back through the common ancestor of the two nodes, as XprtRxSeqVector.oneWayTime
    private long roundTrip(TransportPacket tpkt) {
        int d = tpkt.destAddr.capPID() & 0xffff, s = tpkt.sourceAddr.capPID() & 0xffff, level = 0;
        for (; level < 8 && d != s; level++) {
            d >>>= 2;
            s >>>= 2;
        }
        return 2 * (level * 3 * 2 * 2 + 3 + 4) + tpkt.payload.size() + 3 + TransportInterface.ACK_PACKET_LENGTH;
    }

    private class SVitem {
        public TransportPacket packet;

        public boolean acked = false;

        public long resendTime;

        public int tries = 0;
    }
}
