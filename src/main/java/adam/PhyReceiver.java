/*
 * Rebuilds TransportPackets from wire words fed in one per cycle through inputData. A word whose
 * sideband has bit 0x4000 set starts a fresh packet. rxPosition then counts words: positions 0 and
 * 1 carry the destination and source addresses plus the type, and later positions are decoded by
 * type until a postamble word sets packetGood. The owner polls packetReady, and once it returns
 * true takes the packet with getPacket, which resets the receiver. expectedLength and
 * specialLength carry the payload length between calls for long-data and admin packets.
 */
package adam;

import java.util.Vector;

public class PhyReceiver{
    // the current packet being assembled
    TransportPacket curPacket = null;

    // is the packet assembled good?
    boolean packetGood = false;

    // how far through the packet assembly are we?
    int rxPosition = 0;

    // what type is the packet we're currently assembling?
    int type = -1;

    // how long is the payload we're waiting on?
    long expectedLength = 0l;

    public int nodeID = -1;
    public int portNumber = -1;

    // added to allow debugging output
    public AdamManager debugMgr = null;
    /**
     * Cycle stamp for the debug log. Only packetReady advances it, so it counts polls, not
     * inputData calls.
     */
    int cycle = 0;

    // for packet types where the length of payload varies enough to need a special number obtaining mechanism
    boolean specialLength = false;

    public PhyReceiver(){
        curPacket = null;
    }

    // is there a packet ready for use?
    public boolean packetReady(){
        cycle++;
        return packetGood;
    }

    // retrieve the packet from the PHY
    public TransportPacket getPacket(){
        // Hands the packet over and clears all state. Because curPacket is now null, words without
        // the start bit are dropped until a new start word arrives.
        TransportPacket retPacket = curPacket;
        curPacket = null;
        packetGood = false;
        rxPosition = 0;
        return retPacket;
    }

    // inputs the current wire input to the receiver
    public void inputData(long dataAIn, long dataBIn, int sideBandIn){
        // if curPacket is null and there is no new packet coming in, return
        if(curPacket == null && ((sideBandIn & 0x00004000) == 0)) return;

        // Same trace format as PhyDriver, with start words tagged as received.
        if((debugMgr != null) && (debugMgr.debug)){
            String dataA = Long.toHexString(dataAIn);
            while(dataA.length() < 16) dataA = "0" + dataA;
            String dataB = Long.toHexString(dataBIn);
            while(dataB.length() < 16) dataB = "0" + dataB;
            String sideBand = Integer.toHexString(sideBandIn);
            while(sideBand.length() < 8) sideBand = "0" + sideBand;
            String cycleCount = Integer.toString(cycle);
            while(cycleCount.length() < 6) cycleCount = "0" + cycleCount;

            if((sideBandIn & 0x00004000) == 0)
                debugMgr.debugLog(nodeID, portNumber, cycleCount + ": " + dataA + " : " + dataB + " : " + sideBand);
            else
                debugMgr.debugLog(nodeID, portNumber, cycleCount + ": " + dataA + " : " + dataB + " : "  + sideBand + " << receieve");
        }

        // check if it's time to make a new packet
        if((sideBandIn & 0x00004000) != 0){
            // A start bit always begins a new packet and discards any half-built one. Both
            // addresses are created first so forceCap can fill them in place.
            curPacket = new TransportPacket();
            rxPosition = 0;
            packetGood = false;
            curPacket.destAddr = new AdamData(0l, 0); // data field will be htier
            curPacket.sourceAddr = new AdamData(0l, 0); // data field will be homenode
            specialLength = false;
        }

        // Positions 0 and 1 have the same layout for every type. Position 1 is the word that tells
        // which type follows.
        if((rxPosition == 0) || (rxPosition == 1)){
            if(rxPosition == 0){
                // htier in A, hpid in B
                curPacket.destAddr.forceCap(dataAIn, (int)(dataBIn & 0x00000000ffffffffl));
                // The upper 32 bits of B hold the VQN, truncated to a short; the low 32 bits are
                // the tag.
                curPacket.destVQN = (short)(dataBIn >> 32l);
            }else{
                // homenode in A, pid in B
                curPacket.sourceAddr.forceCap(dataAIn, (int)(dataBIn & 0x00000000ffffffffl));
                curPacket.sourceVQN = (short)(dataBIn >> 32l);
                // type on third cycle, etc.
                curPacket.type = (sideBandIn & 0x000000ff);
                type = curPacket.type;

                // Ack and forget packets get no payload vector. Forget-connection packets still
                // get an empty one.
                if((type != TransportPacket.ACK_TYPE) && (type != TransportPacket.FORGET_TYPE))
                    curPacket.payload = new Vector();
                        // we only initialize this vector for the non-ack/nack packets
            }
        }else{
            // they can be different based on the type of the packet
            // ack and nack don't need any more data
            switch(type){
            // For these types, any word after position 1 is the postamble: the ID comes from B,
            // the sequence from the low 32 bits of A, and the packet is marked ready.
            case TransportPacket.ACK_TYPE:
            case TransportPacket.FORGET_TYPE:
            case TransportPacket.FORGET_CXN_TYPE:
                // build dummy key for the pkt
                curPacket.connectionID = dataBIn;
                curPacket.connectionSequence = (int)dataAIn; // dataA's LSW is less significant than it's MSW
                packetGood = true;
                break;

            case TransportPacket.SHORTDATA_TYPE:
                // Position 2 is the single datum, and bit 32 of B selects capability over integer
                // decoding. Position 3 closes the packet.
                if(rxPosition == 2){
                    AdamData d = new AdamData(0l, 0);
                    if((dataBIn & 0x100000000l) != 0)
                        d.forceCap(dataAIn, (int)(dataBIn & 0x00000000ffffffffl));
                    else
                        d.forceIntData(dataAIn, (int)(dataBIn & 0x00000000ffffffffl));
                    curPacket.payload.add(d);
                }else{
                    curPacket.connectionID = dataBIn;
                    curPacket.connectionSequence = (int)dataAIn; // dataA's LSW is less significant than it's MSW
                    packetGood = true;
                }
                break;

            case TransportPacket.LONGDATA_TYPE:
                // The length arrives at position 2. Positions 3 through 1+expectedLength are
                // stored as data and the next word closes the packet. Example: a length of 3
                // stores positions 3 and 4 and closes at 5. A close at any other position only
                // prints a message, and the packet is still marked good.
                if(rxPosition == 2){
                    // this is the length, set it up for the first dataword
                    expectedLength = dataAIn;
                }else if((rxPosition > 2) && (rxPosition < (2 + expectedLength))){
                    AdamData d = new AdamData(0l, 0);
                    if((dataBIn & 0x100000000l) != 0)
                        d.forceCap(dataAIn, (int)(dataBIn & 0x00000000ffffffffl));
                    else
                        d.forceIntData(dataAIn, (int)(dataBIn & 0x00000000ffffffffl));
                    curPacket.payload.add(d);
                }else{
                    if(rxPosition != (2 + expectedLength))
                        System.out.println("PhyReceiver got unexpected longdata packet length");
                    curPacket.connectionID = dataBIn;
                    curPacket.connectionSequence = (int)dataAIn; // dataA's LSW is less significant than it's MSW
                    packetGood = true;
                }
                break;

            case TransportPacket.ADMIN_TYPE:
                if(rxPosition == 2){
                    // The sub-type code is kept as payload element 0, the same place PhyDriver
                    // reads it from when sending.
                    long adminCode = dataAIn;
                    AdamData d = new AdamData(adminCode, (int)(dataBIn & 0x00000000ffffffffl));
                    curPacket.payload.add(d);
                    // payload length depends on the admin sub-type
                    switch((int)adminCode){
                    case TransportPacket.MEM_ALLOCATE:
                        expectedLength = TransportPacket.MEM_ALLOCATE_LENGTH;
                        break;

                    case TransportPacket.MEM_NONLOCAL_LD:
                        expectedLength = TransportPacket.MEM_NONLOCAL_LD_LENGTH;
                        break;

                    case TransportPacket.MEM_NONLOCAL_ST:
                        expectedLength = TransportPacket.MEM_NONLOCAL_ST_LENGTH;
                        break;

                    case TransportPacket.MEM_NONLOCAL_LD_RET:
                        expectedLength = TransportPacket.MEM_NONLOCAL_LD_RET_LENGTH;
                        break;

                    case TransportPacket.MEM_NONLOCAL_EXCH:
                        expectedLength = TransportPacket.MEM_NONLOCAL_EXCH_LENGTH;
                        break;

                    case TransportPacket.MEM_NONLOCAL_EXCH_RET:
                        expectedLength = TransportPacket.MEM_NONLOCAL_EXCH_RET_LENGTH;
                        break;

                    case TransportPacket.MEM_NONLOCAL_ALLOCATE:
                        expectedLength = TransportPacket.MEM_NONLOCAL_ALLOCATE_LENGTH;
                        break;

                    case TransportPacket.MEM_MIGRATE_IN:
                        // 4 is only a placeholder. specialLength makes position 3 supply the real
                        // length.
                        expectedLength = 4l;
                        specialLength = true;
                        break;

                    case TransportPacket.MEM_MIGRATE_DONE:
                        expectedLength = TransportPacket.MEM_MIGRATE_DONE_LENGTH;
                        break;

                    case TransportPacket.MEM_NONLOCAL_ALLOCATE_RET:
                        expectedLength = TransportPacket.MEM_NONLOCAL_ALLOCATE_RET_LENGTH;
                        break;

                    case TransportPacket.MEM_STORE_ACK:
                        expectedLength = TransportPacket.MEM_STORE_ACK_LENGTH;
                        break;

                    case TransportPacket.MIG_SPAWN:
                        expectedLength = TransportPacket.MIG_SPAWN_LENGTH;
                        // if youre having gc problems troubleshoot here
                        if (nodeID % 2 != 0){
                            System.out.println("oof at the reeiver");
                            System.out.println("src proc ID: " + curPacket.sourceAddr.descString() + " VQN: " + curPacket.sourceVQN);
                            System.out.println("dst proc ID: " + curPacket.destAddr.descString() + " VQN: " + curPacket.destVQN);
                        }
                        break;

                    case TransportPacket.MIG_THREAD_NOW:
                    case TransportPacket.MIG_THREAD_DATA:
                        expectedLength = 4l;
                        specialLength = true;
                        break;

                    case TransportPacket.MIG_FORW_UPDATE:
                        expectedLength = TransportPacket.MIG_FORW_UPDATE_LENGTH;
                        break;

                    case TransportPacket.MIG_THREAD_DATA_DONE:
                        expectedLength = TransportPacket.MIG_THREAD_DATA_DONE_LENGTH;
                        break;

                    case TransportPacket.MIG_SPAWN_MIG:
                        expectedLength = TransportPacket.MIG_SPAWN_MIG_LENGTH;
                        break;

                    case TransportPacket.MIG_SPAWN_MIG_RET:
                        expectedLength = TransportPacket.MIG_SPAWN_MIG_RET_LENGTH;
                        break;

                    case TransportPacket.MIG_THREAD_FORW_UPDATE:
                        expectedLength = TransportPacket.MIG_THREAD_FORW_UPDATE_LENGTH;
                        break;

                    case TransportPacket.MIG_THREAD_FORW_FROZEN:
                        expectedLength = TransportPacket.MIG_THREAD_FORW_FROZEN_LENGTH;
                        break;
                    case TransportPacket.MIG_THREAD_FORW_UNFREEZE:
                        expectedLength = TransportPacket.MIG_THREAD_FORW_UNFREEZE_LENGTH;
                        break;
                    case TransportPacket.MIG_FORW_FROZEN:
                        expectedLength = TransportPacket.MIG_FORW_FROZEN_LENGTH;
                        break;
                    case TransportPacket.MIG_FORW_UNFREEZE:
                        expectedLength = TransportPacket.MIG_FORW_UNFREEZE_LENGTH;
                        break;
                    case TransportPacket.MIG_LOAD_QUERY:
                        expectedLength = TransportPacket.MIG_LOAD_QUERY_LENGTH;
                        break;
                    case TransportPacket.MIG_LOAD_RESP:
                        expectedLength = TransportPacket.MIG_LOAD_RESP_LENGTH;
                        break;
                    case TransportPacket.MIG_STEAL_REQ:
                        expectedLength = TransportPacket.MIG_STEAL_REQ_LENGTH;
                        break;

                    default:
                        System.out.println("Unknown admin sub-type " + adminCode + " in packet receive on PhyReceiver. Did you remember to add your type in here?");
                        // A zero length makes the next word close the packet, and that close also
                        // prints the length message.
                        expectedLength = 0l;
                    }
                }else if((rxPosition == 3) && specialLength){
                    // this is the special length, set it up for the first dataword
                    expectedLength = dataAIn;
                    // For the variable-length sub-types, the word at position 3 is both the real
                    // length and the first stored datum. This branch is tested before the general
                    // one, so the placeholder is never used. Example: a length of 6 stores
                    // positions 3 to 7 and closes at 8.
                    AdamData d = new AdamData(0l, 0);
                    if((dataBIn & 0x100000000l) != 0)
                        d.forceCap(dataAIn, (int)(dataBIn & 0x00000000ffffffffl));
                    else
                        d.forceIntData(dataAIn, (int)(dataBIn & 0x00000000ffffffffl));
                    curPacket.payload.add(d);
                }else if((rxPosition > 2) && (rxPosition < (2 + expectedLength))){
                    // Fixed-length admin payload words, decoded like long-data words.
                    AdamData d = new AdamData(0l, 0);
                    if((dataBIn & 0x100000000l) != 0)
                        d.forceCap(dataAIn, (int)(dataBIn & 0x00000000ffffffffl));
                    else
                        d.forceIntData(dataAIn, (int)(dataBIn & 0x00000000ffffffffl));
                    curPacket.payload.add(d);
                }else{
                    if(rxPosition != (2 + expectedLength))
                        System.out.println("PhyReceiver got unexpected longdata packet length");
                    // Closing word for admin packets, read the same way as for the other types.
                    curPacket.connectionID = dataBIn;
                    curPacket.connectionSequence = (int)dataAIn; // dataA's LSW is less significant than it's MSW
                    packetGood = true;
                }
                break;

            default:
                // An unrecognized type prints on every later word and never sets packetGood until
                // the next start word.
                System.out.println("PhyReceiver got unknown packet type. ouch.");
                break;
            }
        }
        // The start word is also counted, so after the reset it is handled as position 0 and the
        // next word becomes position 1.
        rxPosition++;
    }
}
