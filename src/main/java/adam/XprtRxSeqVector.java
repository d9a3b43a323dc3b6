package adam;

import java.util.Iterator;
import java.util.Random;
import java.util.Vector;

/**
 * The XprtRxSeqVector keeps the sequence numbers received on a transport connection in order and schedules the
 * resending of their acknowledgements.
 */
public class XprtRxSeqVector {
    /**
     * The fixed seed makes the random part of each acknowledgement backoff repeat from run to run.
     */
    private static Random rand = new Random(5882105L);

    Vector vector;

    TransportInterface xprt;

    private int waitTime = 0;
    boolean receivedForgetCxID = false;
    int minSeqSentToProc = 0;
    public boolean debug = false;
    private long forgetRxTime = Long.MAX_VALUE;
    /**
     * Both values stay at MAX_VALUE until a packet is added and a forget-connection is received.
     */
    private int oneWayCxTime = Integer.MAX_VALUE;

    // Computation parameters for A and C

    //	 Adam/Ni defaults
    public int A = Adam.netretry;
    
    public static final int C = 5;
    public int MIN = 10;
    public static final int NI_OVERHEAD = 2;

    public static final int FORGET_RETENTION_CONSTANT = 20;

    public XprtRxSeqVector(TransportInterface xprt_) {
        vector = new Vector();
        xprt = xprt_;
    }

    /**
     * The addRxSequenceItem function keeps track of a sorted ordering of sequence numbers received by the transport
     * layer. This function first performs a search and never allows duplicates in the list. If the sequence item
     * corresponding to the sequence number of the passed-in TransportPacket does not exist in the vector, a new one is
     * inserted in the proper position.
     * 
     * @param tpkt
     *            contains the sequenceNumber to be added to the vector.
     * @return false if the sequence number was already present, true if it was added.
     */
    public boolean addRxSequenceItem(TransportPacket tpkt) {
        // Check for duplicate
        if (debug) {
            // This loop runs only in debug mode. It reports a reused sequence number with a
            // different payload, but it returns false either way, just like the plain check below.
            for (int i = 0; i < vector.size(); i++) {
                RxSVitem item = (RxSVitem) vector.get(i);
                if (tpkt.connectionSequence == item.sequenceNumber) {

                    if (item.packet.payload.size() == 0 || tpkt.payload.size() == 0) {
                        return false;
                    } else {
                        if ((tpkt.payload.firstElement() != null) && (item.packet.payload.firstElement() != null)) {
                            if (!(tpkt.payload.firstElement().equals(item.packet.payload.firstElement()))) {
                                System.out.println("same seq number, different payloads!**************************");
                            }
                            return false;
                        } else {
                            if ((tpkt.payload.firstElement() == null) && (item.packet.payload.firstElement() == null))
                                return false;
                            else
                                System.out.println("same seq number, different payloads!*******************null null*******");
                            return false;
                        }
                    }
                }
            }
        }

        // Check for duplicate
        for (int i = 0; i < vector.size(); i++) {
            RxSVitem item = (RxSVitem) vector.get(i);
            if (tpkt.connectionSequence == item.sequenceNumber) {
                return false;
            }
        }

        RxSVitem rsvp = new RxSVitem();
        rsvp.sequenceNumber = tpkt.connectionSequence;
        rsvp.packet = tpkt;
        // With one try, backoff returns the current time, so the first acknowledgement is due at
        // once.
        rsvp.ackSendTries = 1;
        rsvp.creationTime = (int) xprt.time;
        rsvp.ackResendTime = backoff(rsvp.ackSendTries, xprt.time, rsvp.packet.sourceAddr.capPID(),
                        rsvp.packet.destAddr.capPID(), 3);
        // This is recomputed from the newest packet's endpoints and is used as the retention unit
        // in canRemoveConnection.
        oneWayCxTime = (int) oneWayTime(rsvp.packet.sourceAddr.capPID(), rsvp.packet.destAddr.capPID(), 3);
        // Determine insertion point
        if (vector.size() == 0) {
            vector.add(rsvp);
            return true;
        }
        int prevSeq = -1;
        boolean inserted = false;
        // Keeps the vector in ascending sequence order by inserting before the first larger
        // number. Duplicates were already rejected above.
        for (int i = 0; i < vector.size(); i++) {
            RxSVitem item = (RxSVitem) vector.get(i);
            if ((rsvp.sequenceNumber < item.sequenceNumber) && (rsvp.sequenceNumber > prevSeq)) {
                vector.insertElementAt(rsvp, i);
                inserted = true;
                break;
            } else {
                prevSeq = item.sequenceNumber;
            }
        }
        if (!inserted) {
            vector.add(rsvp);
        }
        return true;
    }

    /**
     * Hands out packets strictly in order, starting from sequence 0, and at most one per call.
     * Delivered items stay in the vector for acknowledgement and forget handling. For example,
     * with 0, 1 and 3 present, the calls return 0, then 1, then null until 2 arrives.
     */
    public TransportPacket getAvailData() {
        if (vector.size() == 0) {
            return null;
        }
        for (int i = 0; i < vector.size(); i++) {
            RxSVitem item = (RxSVitem) vector.get(i);
            if (item.sequenceNumber == minSeqSentToProc) {
                minSeqSentToProc++;
                return item.packet;
            } else if (item.sequenceNumber > minSeqSentToProc) {
                return null;
            }
        }
        return null;
    }

    /**
     * trimList removes every item for which a forget has been received and whose sequence number has already been
     * handed to the processor.
     */
    public void trimList() {
        if (vector.size() == 0) {
            return;
        } else {
            Iterator it = vector.iterator();
            while (it.hasNext()) {
                RxSVitem item = (RxSVitem) it.next();
                // An item is dropped only when it is both forgotten and already delivered.
                if (item.forgetReceived && (item.sequenceNumber < minSeqSentToProc)) {
                    it.remove();
                }
            }
        }
        return;
    }

    /**
     * The getAckResendPacket function scans the ordered vector looking for any elements with ackResendTime less than or
     * equal to the current time.
     * 
     * This is a function for the periodic tick
     * 
     */
    public TransportPacket getAckResendPacket() {
        // Returns at most one packet per call: the lowest-numbered one that is due and not
        // forgotten. Each return raises its try count and reschedules it.
        if (vector.size() == 0) {
            return null;
        }

        for (int i = 0; i < vector.size(); i++) {
            RxSVitem item = (RxSVitem) vector.get(i);
            if ((item.ackResendTime <= xprt.time) && !item.forgetReceived) {
                item.ackSendTries++;
                item.ackResendTime = backoff(item.ackSendTries, xprt.time, item.packet.sourceAddr.capPID(),
                                item.packet.destAddr.capPID(), 3);
                return item.packet;
            }
        }
        return null;

    }

    /**
     * The getWaitMetric function returns a measure of the time required for a remote transport to receive an
     * OK_to_forget and the local transport to receive the subsequent forget
     * 
     * @return int metric: time in cycles for whole wait process.
     */
    public int getWaitMetric() {
        return waitTime;
    }

    public void forget(TransportPacket fp) {
        for (int i = 0; i < vector.size(); i++) {
            RxSVitem item = (RxSVitem) vector.get(i);
            if (item.sequenceNumber == fp.connectionSequence) {
                // This is a running average of the new and the old time. For example, an old 40
                // and a new 60 give 50. A second forget for the same sequence averages again.
                if (waitTime == 0) {
                    waitTime = (int) (xprt.time - item.creationTime);
                } else { // average the previous wait time with the new one
                    waitTime = (int) (waitTime + (xprt.time - item.creationTime)) / 2;
                }
                item.forgetReceived = true;
                return;
            }
        }
    }

    /**
     * Removal needs three things: a forget-connection was received, every item is forgotten and
     * delivered, and 20 one-way times have passed since that forget. trimList runs even when the
     * time check then returns false.
     */
    public boolean canRemoveConnection() {
        if (!receivedForgetCxID) {
            return false;
        }
        for (int i = 0; i < vector.size(); i++) {
            RxSVitem item = (RxSVitem) vector.get(i);
            if (((item.forgetReceived == false) || (minSeqSentToProc <= item.sequenceNumber))) {
                return false;
            }
        }
        // drop the items that are already delivered and forgotten
        trimList();
        // For example, with forgetRxTime 1000 and oneWayCxTime 19, this returns true once time
        // reaches 1380.
        if ((forgetRxTime + FORGET_RETENTION_CONSTANT * oneWayCxTime) > xprt.time) {
            return false;
        }

        return true;
    }

    public void receivedForgetConnection() {
        receivedForgetCxID = true;
        forgetRxTime = xprt.time;
    }

    /**
     * level counts how many 2-bit shifts of the low 16 bits pass before the two IDs match. For
     * example, IDs 1 and 2 match after one shift, which gives level 1 and 1*12 + 3 + 7 = 22. From
     * the second try on, a random delay below A*tries*tries is added, so A must be positive. If A
     * were 10, tries 2 would give a random part below 40.
     */
    private long backoff(int tries, long curTime, int myID, int destID, int packetLength) {
        int throwAwayDest = destID & 0xffff;
        int throwAwaySrc = myID & 0xffff;
        short level = 0;
        // After 8 shifts all 16 bits are gone and the IDs always match. So level stays between 0
        // and 8, and the one-way time for length 3 stays between 10 and 106.
        while (level < 8) {
            if (throwAwayDest == throwAwaySrc) {
                break;
            } else {
                throwAwayDest >>>= 2;
                throwAwaySrc >>>= 2;
                level++;
            }
        }

        int oneWayTime = level * 3 * 2 * 2 + packetLength + 3 + 4;
        if (tries == 1) {
            return curTime;
        }
        return (rand.nextInt(A * tries * tries) + oneWayTime + curTime);

    }

    /**
     * Uses the same distance formula as backoff, without the random part.
     */
    private long oneWayTime(int myID, int destID, int packetLength) {

        int throwAwayDest = destID & 0xffff;
        int throwAwaySrc = myID & 0xffff;
        short level = 0;
        while (level < 8) {
            if (throwAwayDest == throwAwaySrc) {
                break;
            } else {
                throwAwayDest >>>= 2;
                throwAwaySrc >>>= 2;
                level++;
            }
        }
        long compOneWayTime = level * 3 * 2 * 2 + packetLength + 3 + 4;
        return compOneWayTime;
    }

    /**
     * One received sequence number, with its packet and acknowledgement schedule. creationTime is
     * the basis for waitTime.
     */
    private class RxSVitem {
        public int sequenceNumber;

        public TransportPacket packet;

        public boolean forgetReceived;

        public long ackResendTime;

        public int ackSendTries;

        public int creationTime;

        RxSVitem() {
            sequenceNumber = -1;
            packet = null;
            forgetReceived = false;
            ackResendTime = -1;
            ackSendTries = 0;
            creationTime = 0;
        }
    }
}
