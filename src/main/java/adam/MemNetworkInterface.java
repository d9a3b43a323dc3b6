package adam;

import java.util.LinkedList;

/**
 * The memory node's network interface, the twin of NetworkInterface. Incoming packets (from
 * its transport, by cut-through from its own processor node, or by loopback) go to
 * MemNode.niRxPacket; outgoing ones go by loopback to this memory node, by cut-through to
 * its own processor node, or to the transport interface.
 */
public class MemNetworkInterface implements NiXprtInterface {
    private MemNode mn;

    public TransportInterface xprt;

    private LinkedList outgoingQueue = new LinkedList();

    private LinkedList sendQueue = new LinkedList();

    private LinkedList receiveQueue = new LinkedList();

    private LinkedList cutThroughQueue = new LinkedList();

    private PipeDelay loopBackDelay = new PipeDelay(NetworkInterface.LOOPBACKDELAY, receiveQueue);

    private PipeDelay cutThroughDelay = new PipeDelay(NetworkInterface.CUTTHROUGHDELAY, cutThroughQueue);

    public MemNetworkInterface(MemNode memnode) {
        mn = memnode;
        xprt = new TransportInterface(mn.pn.prof, this, mn.pn.getMemoryID(), mn.pn.getManager());
    }

    public boolean xportRxReq(TransportPacket tpkt) {
        if (receiveQueue.size() > NetworkInterface.RXQUEUETHRESH) return false;
        receiveQueue.add(tpkt);
        return true;
    }

    public boolean cutThroughRxReq(TransportPacket tpkt) {
        return xportRxReq(tpkt);
    }

    public boolean canAcceptOutgoingPackets() {
        return outgoingQueue.size() + sendQueue.size() < NetworkInterface.OUTGOINGTHRESH;
    }

    public boolean xportTxReq(TransportPacket tpkt) {
        outgoingQueue.add(tpkt);
        return true;
    }

    /** Returns loaded data to the requesting context's queue; false when blocked. */
    public boolean memSendReq(AdamData sourceCID, short sourceVQN, AdamData data, AdamData memCID) {
        if (!canAcceptOutgoingPackets()) return false;
        TransportPacket tpkt = new TransportPacket();
        tpkt.type = TransportPacket.SHORTDATA_TYPE;
        tpkt.creationTime = mn.pn.cycles;
        tpkt.payloadTime = mn.pn.cycles;
        tpkt.destAddr = sourceCID;
        tpkt.destVQN = sourceVQN;
        tpkt.sourceAddr = memCID;
        tpkt.sourceVQN = -1;
        tpkt.payload.add(data);
        return xportTxReq(tpkt);
    }

    public boolean memSendAdminReq(TransportPacket tpkt) {
        return canAcceptOutgoingPackets() && xportTxReq(tpkt);
    }

    /** Routes the outgoing packets and hands received ones to the memory node. */
    public void update() {
        loopBackDelay.update();
        cutThroughDelay.update();
        for (int i = 0; i < outgoingQueue.size(); i++) {
            TransportPacket tpkt = (TransportPacket) outgoingQueue.get(i);
            if (tpkt.destAddr.capPID() == mn.pn.getMemoryID()) loopBackDelay.intake(tpkt);
            else if (tpkt.destAddr.capPID() == mn.pn.getNodeID()) cutThroughDelay.intake(tpkt);
            else sendQueue.add(tpkt);
        }
        outgoingQueue.clear();
        while (receiveQueue.size() > 0 && mn.niRxPacket((TransportPacket) receiveQueue.getFirst()))
            receiveQueue.removeFirst();
    }

    public void assert_() {
        loopBackDelay.assert_();
        cutThroughDelay.assert_();
        if (sendQueue.size() > 0 && xprt.assertPacketFromPN((TransportPacket) sendQueue.getFirst()))
            sendQueue.removeFirst();
        if (cutThroughQueue.size() > 0 && mn.pn.ni.cutThroughRxReq((TransportPacket) cutThroughQueue.getFirst()))
            cutThroughQueue.removeFirst();
    }
}
