/*
 * Turns a TransportPacket into a sequence of wire words and drives one word per call onto an
 * AnsibleWire. assertPacket stores the packet, and buildPacketRep expands it through
 * buildPreamble, buildData and buildPostamble into three parallel queues: 64-bit data A, 64-bit
 * data B and a 32-bit sideband. assertToWire then takes one entry from each queue per cycle. The
 * first word's sideband is the route header from computeRouteHeader, whose 0x4000 bit marks the
 * start of a packet. curPacket stays set until the queues drain, and canAcceptPacket reports
 * exactly that.
 */
package adam;

import adam.AnsibleNet.AnsibleWire;

import java.util.LinkedList;
import java.util.Random;

public class PhyDriver{
    /**
     * The seed is fixed, so the random up-route choices in computeRouteHeader repeat the same way
     * on every run. The generator is static and shared by every driver instance.
     */
    static Random rand = new Random(2936982105L);
    AnsibleWire output;
    TransportPacket curPacket;
    /**
     * Entry i of each queue together forms wire word i. All three queues are appended to and
     * removed from together, so they keep equal lengths.
     */
    LinkedList dataAtoSend, dataBtoSend, sideBandToSend;
    /**
     * Sideband for data, length and postamble words: 0x2000 without the 0x4000 start bit.
     */
    Integer frame = new Integer(0x00002000); // all pck types zero

    public int nodeID = -1;
    public int portNumber = -1;

    public AdamManager debugMgr = null;

    private int cycle = 0;

    public PhyDriver(AnsibleWire wire){
        output = wire;
        curPacket = null;
        dataAtoSend = new LinkedList();
        dataBtoSend = new LinkedList();
        sideBandToSend = new LinkedList();
    }

    public boolean canAcceptPacket(){
        // if the PHY interface is currently transmitting a packet, return false
        if (curPacket == null) return true;
        return false;
    }

    /**
     * Reverses the order of the lowest level 2-bit digits of the 12-bit down-route field in bits
     * 15-26 and clears the digits above them. Example with level 2 and field 0x9 (digits 2,1): the
     * loop yields 0x6 (digits 1,2). With level 0 the field becomes zero. All other header bits
     * pass through unchanged.
     */
    private int flipRouteHeader(int header, int level){
        int downRoute = (header & 0x07ff8000) >> 15;
        int flipRoute = 0;
        for(int i=0; i < level; i++){
            flipRoute <<= 2;
            flipRoute |= downRoute & 0x3;
            downRoute >>= 2;
        }
        int restOfHeader = header & 0xf8007fff;
        return restOfHeader | ((flipRoute << 15) & 0x07ff8000);
    }

    /**
     * Only the low 16 bits of each ID count. level is the number of 2-bit digits shifted off
     * before the IDs match, capped at 8. The low byte gets the up-route digits, bits 8-11 a mask
     * of level ones, and bits 15-26 the destination, which flipRouteHeader then reverses. Example:
     * dest 0x9 and me 0x1 give level 2, mask 0x300 and down-route 0x6, plus the constant 0x6000,
     * which includes the start bit.
     */
    public int computeRouteHeader(int destID, int myID){
        int destGoal = destID;
        int myPID = myID;
        // mask
        destGoal &= 0x0000ffff;
        myPID &= 0x0000ffff;

        short level = 0;

        // compute the greatest common ancestor of this node and the destination
        // strip bits until equality, but no more than 8 times
        while((level < 8) && (destGoal != myPID)){
            destGoal >>>= 2;
            myPID >>>= 2;
            // make sure there is no sign extension wackery
            level++;
        }

        // The loop starts at 1 because this digit already covers one level. Even with level 0, a
        // lone 2 or 3 is still written.
        int upRouteHeader = rand.nextInt(2) + 2; // up-route 2 or 3 at the first level
        for(int i=1; i < level; i++){
            upRouteHeader <<= 2;
            upRouteHeader |= rand.nextInt(2);
        }

        int returnDestID = destID;

        int header = 0x6000;
        // Each mask keeps its part inside its own field. The up-route field holds four digits and
        // the level mask four bits, so anything longer is cut off.
        header |= (upRouteHeader << 0) & 0x000000ff; // no shifting for documentation
        header |= (returnDestID << 15) & 0x07ff8000;
        header |= (((1 << level) - 1) << 8) & 0x00000f00;

        return flipRouteHeader(header, level);
    }

    /**
     * Queues the two address words. A carries the raw data and B the 32-bit tag, with the VQN in
     * the upper half. Word one's sideband is the route header. Word two's is 0x2000 with the
     * packet type in the low byte, which is where PhyReceiver reads it.
     */
    private void buildPreamble(int type){
        dataAtoSend.add(new Long(curPacket.destAddr.rawData()));
        dataBtoSend.add(new Long((curPacket.destAddr.rawTag() & 0xffffffffL) | ((long)curPacket.destVQN << 32l)));
        int header = computeRouteHeader(curPacket.destAddr.capPID(), curPacket.sourceAddr.capPID());
        sideBandToSend.add(new Integer(header));

        // second data word
        dataAtoSend.add(new Long(curPacket.sourceAddr.rawData()));
        dataBtoSend.add(new Long((curPacket.sourceAddr.rawTag() & 0xffffffffL) | ((long)curPacket.sourceVQN << 32l)));
        sideBandToSend.add(new Integer(0x00002000 | (((type) & 0x000000ff) << 0)));
    }

    /**
     * The closing word puts the sequence in A and the connection ID in B, and the receiver reads
     * these back into the same fields.
     */
    private void buildPostamble(){
        dataAtoSend.add(new Long(curPacket.connectionSequence));
        dataBtoSend.add(new Long(curPacket.connectionID));
        sideBandToSend.add(frame);
    }

    private void buildData(AdamData d){
        dataAtoSend.add(new Long(d.rawData()));
        long cap = 0l;
        // Bit 32 of B flags a capability, so the receiver can choose between capability and
        // integer decoding.
        if (d.isCap()) cap = 0x0000000100000000l;
        dataBtoSend.add(new Long(d.rawTag() | cap));
        sideBandToSend.add(frame);
    }

    private void buildPacketRep(){
        // Word counts: ack, forget and forget-connection send 3, short data 4, long data 4 plus
        // the payload size, and admin 3 plus the payload size. An unknown type queues nothing.
        switch(curPacket.type){
        case TransportPacket.ACK_TYPE: // ack
            buildPreamble(TransportPacket.ACK_TYPE);
            buildPostamble();
            break;

        case TransportPacket.FORGET_TYPE: // nack
            buildPreamble(TransportPacket.FORGET_TYPE);
            buildPostamble();
            break;

        case TransportPacket.SHORTDATA_TYPE: // request
            // if we have a request for data. the payload will contain requests for it
            buildPreamble(TransportPacket.SHORTDATA_TYPE);
            // Only the first payload element is sent; any later ones are not.
            AdamData d = (AdamData)curPacket.payload.firstElement();
            buildData(d);
            buildPostamble();
            break;

        case TransportPacket.LONGDATA_TYPE: // long data
            buildPreamble(TransportPacket.LONGDATA_TYPE);
            // add the length of the pkt
            dataAtoSend.add(new Long(curPacket.payload.size()));
            dataBtoSend.add(new Long(0l));
            sideBandToSend.add(frame);

            for(int i=0; i < curPacket.payload.size(); i++){
                AdamData ld = (AdamData)curPacket.payload.get(i);
                buildData(ld);
            }
            buildPostamble();
            break;

        case TransportPacket.ADMIN_TYPE: // admin
            buildPreamble(TransportPacket.ADMIN_TYPE);
            // build the admin code
            dataAtoSend.add(new Long(((AdamData)curPacket.payload.firstElement()).wordVal()));
            dataBtoSend.add(new Long(0l));
            sideBandToSend.add(frame);

            Long adminCode = new Long(((AdamData)curPacket.payload.firstElement()).wordVal());
            int ending = curPacket.payload.size();
            for(int i=1; i < ending; i++){
                AdamData ld = (AdamData)curPacket.payload.get(i);
                // this is a hack cuz some lists get built with null elements in them
                if(ld != null)
                    buildData(ld);
                else{
                    // build an empty data item instead
                    AdamData empty = new AdamData(0l, 7);
                    // Null elements are replaced with a filler datum so the word count still
                    // matches the payload size. The packet's details are printed to trace where
                    // the null came from.
                    buildData(empty);
                    System.out.println("\nPhyDriver build data payload element was null");
                    System.out.println("Offending type:" + curPacket.type);
                    System.out.println("Source CID: " + curPacket.sourceAddr.descString() + " VQN: " + curPacket.sourceVQN);
                    System.out.println("Dest CID: " + curPacket.destAddr.descString() + " VQN: " + curPacket.destVQN);
                    System.out.println("payload size: " + curPacket.payload.size() + " creation time: " + curPacket.creationTime);
                    if (curPacket.payload.size() > 0){
                        AdamData debugd = (AdamData)curPacket.payload.firstElement();
                        if (debugd != null)
                            System.out.println("first payload data: " + debugd.descString());
                        else
                            System.out.println("first payload data was null");
                    }
                }
            }
            buildPostamble();
            break;

        case TransportPacket.FORGET_CXN_TYPE: // dying sore
            // dying sores are like acks, in that they have no payload
            buildPreamble(TransportPacket.FORGET_CXN_TYPE);
            buildPostamble();
            break;

        default:
            System.out.println("Unknown packet type encountered in the PHY driver.");
            break;
        }
    }

    /**
     * Precondition: canAcceptPacket is true. Otherwise only a message is printed, and the new
     * packet's words are queued behind whatever words remain in the queues.
     */
    public void assertPacket(TransportPacket tpkt){
        if (curPacket != null)
            System.out.println("FUCK YOU FOOL!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        curPacket = tpkt;
        buildPacketRep();
    }

    /**
     * Called once per cycle. It sends the head of each queue and removes it, and after the last
     * word it clears curPacket so a new packet can be accepted. With nothing in flight it drives
     * all zeros, and that sideband lacks the start bit.
     */
    public void assertToWire(){
        if (curPacket != null){
            if((debugMgr != null) && (debugMgr.debug)){
                // The debug trace pads A and B to 16 hex digits, the sideband to 8 and the cycle
                // to 6 decimal digits. Words with bit 0x4000 set are tagged as driven.
                String dataA = Long.toHexString(((Long)dataAtoSend.get(0)).longValue());
                while(dataA.length() < 16) dataA = "0" + dataA;
                String dataB = Long.toHexString(((Long)dataBtoSend.get(0)).longValue());
                while(dataB.length() < 16) dataB = "0" + dataB;
                String sideBand = Integer.toHexString(((Integer)sideBandToSend.get(0)).intValue());
                while(sideBand.length() < 8) sideBand = "0" + sideBand;
                String cycleCount = Integer.toString(cycle);
                while(cycleCount.length() < 6) cycleCount = "0" + cycleCount;

                if((((Integer)sideBandToSend.get(0)).intValue() & 0x4000) == 0)
                    debugMgr.debugLog(nodeID, portNumber, cycleCount + ": " + dataA + " : " + dataB + " : " + sideBand);
                else
                    debugMgr.debugLog(nodeID, portNumber, cycleCount + ": " + dataA + " : " + dataB + " : "  + sideBand + " << drive");
            }

            output.assertData(true,
                              ((Long)dataAtoSend.get(0)).longValue(),
                              ((Long)dataBtoSend.get(0)).longValue(),
                              ((Integer)sideBandToSend.get(0)).intValue());


            dataAtoSend.remove(0);
            dataBtoSend.remove(0);
            sideBandToSend.remove(0);
            if(dataAtoSend.size() == 0) curPacket = null;
        }else
            output.assertData(true, 0l, 0l, 0x00000000);

        cycle++; // cycle will overflow... oh well. i'm not that worried
    }
}
