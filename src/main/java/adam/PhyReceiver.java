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
            curPacket = new TransportPacket();
            rxPosition = 0;
            packetGood = false;
            curPacket.destAddr = new AdamData(0l, 0); // data field will be htier
            curPacket.sourceAddr = new AdamData(0l, 0); // data field will be homenode
            specialLength = false;
        }

        if((rxPosition == 0) || (rxPosition == 1)){
            if(rxPosition == 0){
                // htier in A, hpid in B
                curPacket.destAddr.forceCap(dataAIn, (int)(dataBIn & 0x00000000ffffffffl));
                curPacket.destVQN = (short)(dataBIn >> 32l);
            }else{
                // homenode in A, pid in B
                curPacket.sourceAddr.forceCap(dataAIn, (int)(dataBIn & 0x00000000ffffffffl));
                curPacket.sourceVQN = (short)(dataBIn >> 32l);
                // type on third cycle, etc.
                curPacket.type = (sideBandIn & 0x000000ff);
                type = curPacket.type;

                if((type != 0) && (type != 1))
                    curPacket.payload = new Vector();
                        // we only initialize this vector for the non-ack/nack packets
            }
        }else{
            // they can be different based on the type of the packet
            // ack and nack don't need any more data
            switch(type){
            case 0:
            case 1:
            case 5:
                // build dummy key for the pkt
                curPacket.connectionID = dataBIn;
                curPacket.connectionSequence = (int)dataAIn; // dataA's LSW is less significant than it's MSW
                packetGood = true;
                break;

            case 2:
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

            case 3:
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

            case 4:
                if(rxPosition == 2){
                    long adminCode = dataAIn;
                    AdamData d = new AdamData(adminCode, (int)(dataBIn & 0x00000000ffffffffl));
                    curPacket.payload.add(d);
                    // payload length depends on the admin sub-type
                    switch((int)adminCode){
                    case 4:
                        expectedLength = 4l;
                        break;

                    case 5:
                        expectedLength = 5l;
                        break;

                    case 6:
                        expectedLength = 5l;
                        break;

                    case 7:
                        expectedLength = 6l;
                        break;

                    case 9:
                        expectedLength = 6l;
                        break;

                    case 10:
                        expectedLength = 6l;
                        break;

                    case 11:
                        expectedLength = 2l;
                        break;

                    case 12:
                        expectedLength = 4l;
                        specialLength = true;
                        break;

                    case 13:
                        expectedLength = 1l;
                        break;

                    case 14:
                        expectedLength = 2l;
                        break;

                    case 15:
                        expectedLength = 2l;
                        break;

                    case 100:
                        expectedLength = 6l;
                        // if youre having gc problems troubleshoot here
                        if (nodeID % 2 != 0){
                            System.out.println("oof at the reeiver");
                            System.out.println("src proc ID: " + curPacket.sourceAddr.descString() + " VQN: " + curPacket.sourceVQN);
                            System.out.println("dst proc ID: " + curPacket.destAddr.descString() + " VQN: " + curPacket.destVQN);
                        }
                        break;

                    case 101:
                    case 103:
                        expectedLength = 4l;
                        specialLength = true;
                        break;

                    case 102:
                        expectedLength = 8l;
                        break;

                    case 105:
                        expectedLength = 1l;
                        break;

                    case 106:
                        expectedLength = 3l;
                        break;

                    case 107:
                        expectedLength = 2l;
                        break;

                    case 108:
                        expectedLength = 3l;
                        break;

                    case 109:
                        expectedLength = 1l;
                        break;
                    case 110:
                        expectedLength = 1l;
                        break;
                    case 111:
                        expectedLength = 2l;
                        break;
                    case 112:
                        expectedLength = 2l;
                        break;
                    case 150:
                        expectedLength = 1l;
                        break;
                    case 151:
                        expectedLength = 2l;
                        break;
                    case 152:
                        expectedLength = 2l;
                        break;

                    default:
                        System.out.println("Unknown admin sub-type " + adminCode + " in packet receive on PhyReceiver. Did you remember to add your type in here?");
                        expectedLength = 0l;
                    }
                }else if((rxPosition == 3) && specialLength){
                    // this is the special length, set it up for the first dataword
                    expectedLength = dataAIn;
                    AdamData d = new AdamData(0l, 0);
                    if((dataBIn & 0x100000000l) != 0)
                        d.forceCap(dataAIn, (int)(dataBIn & 0x00000000ffffffffl));
                    else
                        d.forceIntData(dataAIn, (int)(dataBIn & 0x00000000ffffffffl));
                    curPacket.payload.add(d);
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

            default:
                System.out.println("PhyReceiver got unknown packet type. ouch.");
                break;
            }
        }
        rxPosition++;
    }
}
