package adam;

import adam.AnsibleNet.AnsibleWire;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Random;

// This is a real transport interface. A transport interface connects
// an Ansible driver to the network nic.
public class TransportInterface {

    /**
     * ACK and forget packets waiting for port1tx, sent first in, first out, at most one per cycle.
     */
    private LinkedList outgoingACKFORGET=new LinkedList();

    /**
     * Keys of incoming connections in arrival order. A key is appended once per accepted data
     * packet, so one connection can appear several times.
     */
    public LinkedList incomingOldestList=new LinkedList();
    /**
     * Keys of outgoing connections, appended once per packet taken from the node card. The head
     * gets the first chance at port 0.
     */
    private LinkedList outgoingOldestList=new LinkedList();
    private HashMap outConnectionTable=new HashMap(32); // some fixed size...
    private HashMap outConnectionTableAck=new HashMap(32); // some fixed size...
    private HashMap inConnectionTable=new HashMap(32); // some fixed size...
    /**
     * Packet the node card refused. It is offered again before any other delivery.
     */
    private TransportPacket stallPacketToPN=null;
    /**
     * Packet parked because the inbound table was full. It is replayed through the port 0 path
     * once a slot frees.
     */
    private TransportPacket stallPacketFromPHY=null;
    /**
     * Counts packets accepted from the node card and drops by one per matching ACK.
     * assertPacketFromPN refuses new packets at MAX_OUT_DATA_SLOTS.
     */
    private int outSlotsInUse=0;
    /**
     * Counts accepted incoming data packets and drops by one per forget for a known connection. It
     * is compared against MAX_IN_CNXNS.
     */
    private int inSlotsInUse=0;
    public static final int MAX_OUT_DATA_SLOTS=32;
    /**
     * Limit on distinct entries in outConnectionTable, separate from the per-packet limit above.
     */
    public static final int MAX_OUT_CNXNS=32;
    public static final int MAX_IN_DATA_SLOTS=64;
    public static final int MAX_IN_CNXNS=64;
    public static final int ACK_PACKET_LENGTH=3;
    public static final int FORGET_PACKET_LENGTH=3;

    /**
     * Every port argument indexes the arrays below, so it must be 0..3 or an
     * ArrayIndexOutOfBoundsException is thrown.
     */
    public static final int NUMPORTS=4;
    private PhyDriver port0tx; // Physical driver for port0
    private PhyDriver port1tx; // Physical driver for port1
    private PhyReceiver port0rx; // Physical receiver for port0
    private PhyReceiver port1rx; // Physical receiver for port1
    private Profiler prof;
    private NiXprtInterface ni;
    public long time=0;
    private int cycle=0;
    /**
     * Fixed seed gives the same sequence on every run.
     */
    private static Random rand=new Random(203471);
    public AdamManager debugMgr=null;
    public int nodeID=-1;
    public boolean debug=false;


    private AnsibleWire [ ]ports;
    private long [ ]dataA;  // this is not the best but who cares...
    private long [ ]dataB;  // for right now.
    private long [ ]sideBand;  // for right now.
    private boolean [ ]portValid;  // for right now.


    /**
     * Only the receivers are built here. The transmit drivers come from assignOutput, and update
     * and assert_ dereference both, so ports 0 and 2 must be assigned first.
     */
    public TransportInterface(Profiler profiler,
                              NiXprtInterface networkInt, int id,
                              AdamManager debugManager) {

        prof = profiler;
        ni = networkInt;
        nodeID = id;
        debugMgr = debugManager;

        // Initialize data.

        ports = new AnsibleWire[NUMPORTS];
        dataA = new long [NUMPORTS];
        dataB = new long [NUMPORTS];
        sideBand = new long[NUMPORTS];
        portValid= new boolean[NUMPORTS];

        for (int i = 0; i < NUMPORTS ; i++) {
            ports[i] = null;
            dataA[i] = 0;
            dataB[i] = 0;
            sideBand[i] = 0;
            portValid[i]= false;
        }

        // create dedicated lines

        port0rx = new PhyReceiver();
        port0rx.nodeID = nodeID;
        port0rx.debugMgr = debugMgr;

        port1rx = new PhyReceiver();
        port1rx.nodeID = nodeID;
        port1rx.debugMgr = debugMgr;

        // determine physical port numbers
            
        if (  (nodeID % 2) ==0 ){
            port0rx.portNumber=1;
            port1rx.portNumber=3;
        } else {
            port0rx.portNumber=5;
            port1rx.portNumber=7;
        }
    }


    // *****************************************************
    // after assignment of ANSIBLE OUTPUTS.  Allow the ports
    // to hook up to ansible lines.
    //*****************************************************

    public boolean assignOutput(AnsibleWire wire, int port) {

        if (ports[port] == null) {
            ports[port] = wire;

            // Wire up the physical devices
            // Odd nodes don't use ports 0,2 but use ports 4, 6
            // because of silly test case override.
            // Basically odd nodes put ace ports on the earlier ANSIBLE lines

            if (port == 0) {
                port0tx = new PhyDriver(wire);
                port0tx.debugMgr = debugMgr;
                port0tx.nodeID = nodeID;

                // determine physical port numbers
                
                if (  (nodeID % 2) ==0 ){
                    port0tx.portNumber=0;
                } else {
                    port0tx.portNumber=4;
                }


            } else if (port == 2) {
                port1tx = new PhyDriver(wire);
                port1tx.debugMgr = debugMgr;
                port1tx.nodeID = nodeID;

                // determine physical port numbers
                
                if (  (nodeID % 2) ==0 ){
                    port1tx.portNumber=2;
                } else {
                    port1tx.portNumber=6;
                }


            }
            return true;
        } else {
            return false;
        }
    }




    // *******************************************
    // New interface assertData.
    // *******************************************

    public boolean assertData(boolean valid, long dataAIn, long dataBIn,
                              int sideBandIn, int port) {

        if (!valid) return true;

        dataA[port] = dataAIn;
        dataB[port] = dataBIn;
        sideBand[port] = sideBandIn;
        portValid[port]=true;

        //New interface, push values directly to receiver.

        if (port == 1) port0rx.inputData(dataAIn, dataBIn, sideBandIn);
        else if (port == 3) port1rx.inputData(dataAIn, dataBIn, sideBandIn);

        return true;
    }




    // *****************************************************
    // Returns true if physical addressed connction has
    // had all packets ACK'd by physical address 
    //*****************************************************

    public  boolean connectionAcked(AdamData destCap, short destVQN) {
        
        XprtConTableKey key=new XprtConTableKey();
        key.destCap=destCap;
        key.q=destVQN;
        if (outConnectionTable.containsKey(key)) {
            XprtConTableValue value=(XprtConTableValue) 
                    outConnectionTable.get(key);
            XprtSeqVector vect=value.sequenceVector;
            return vect.allItemsAckd();
        } else {
            return true;   // no connection in table...
        }

    } 

    // *****************************************************
    // Tries to deliver packets up to network nic
    // *****************************************************

    private void drivePacketsToPN()
    {
        if (incomingOldestList.size()==0 && stallPacketToPN==null) return;
        
           
        // If we said no to the last attempted to the node card
        // then attempt to deliver this packet again
        if (stallPacketToPN != null) {
            if (stallPacketToPN.destAddr.capPID() != nodeID) {
                System.out.println("ASSERT failed: stallPacketToPN "+
                                   "in drivePacketsToPN node IDs do not match");
            }

            if (ni.xportRxReq(stallPacketToPN)) {
                stallPacketToPN=null;
            } else return;

        }

        // Now try each connection, oldest first...
        int i;
        // Oldest connection first. On break, i still points at the entry whose vector produced
        // data, and remove(i) relies on that.
        for (i=0;i < incomingOldestList.size();i++) {
            XprtRxConTableKey key=(XprtRxConTableKey) 
                    incomingOldestList.get(i);
            XprtRxSeqVector vect=(XprtRxSeqVector) 
                    inConnectionTable.get(key);
            stallPacketToPN=vect.getAvailData();
            if (stallPacketToPN != null) break;
        }

        if (stallPacketToPN != null) {
            if (stallPacketToPN.destAddr.capPID()!= nodeID) {
                System.out.println("ASSERT failed: stallPacketToPN "+
                                   "node IDs do not match");
            }
            if (ni.xportRxReq(stallPacketToPN)) {
                // Only this one occurrence is removed; other entries for the same connection stay
                // queued. If refused, the packet stays in stallPacketToPN.
                incomingOldestList.remove(i);
                stallPacketToPN=null;
            }
        }
        
    }

    // *****************************************************
    // Each cycle, send outgoing data, ACKs and forgets
    // to the physical drivers.
    // *****************************************************

    private void driveDataToPHY() {


        // The ACK resend scan below also runs only when at least one driver can take a packet.
        if (port0tx.canAcceptPacket() || port1tx.canAcceptPacket()) {
            // Try port 0
            boolean sentPacket=false;
            // Port 0 carries data packets, port 1 carries ACKs and forgets.
            if (port0tx.canAcceptPacket()) {

                // Check the oldest outgoing connection.
                // Is there any data ready on the head vector?
                // If so send it
                // If not,  check all connections for data.

                // Give oldest connection first shot...
                if (outgoingOldestList.size()!=0) {
                    XprtConTableKey key=(XprtConTableKey) 
                        outgoingOldestList.get(0);
                    XprtConTableValue value=(XprtConTableValue) 
                        outConnectionTable.get(key);
                    TransportPacket tpkt=
                        value.sequenceVector.getItemNeedingAck();
                    if (tpkt != null) {
                        port0tx.assertPacket(tpkt);
                        // The head is dropped only once its connection actually produced a packet.
                        outgoingOldestList.remove(0);
                        sentPacket=true;
                    }
                }
                if (!sentPacket) {
                    // Fallback scan in HashMap order. The first connection with data wins and
                    // outgoingOldestList is left unchanged.
                    for (Iterator i=outConnectionTable.values().iterator();
                         i.hasNext() && sentPacket!=true;) {
                        XprtConTableValue value=(XprtConTableValue) 
                            i.next();
                        TransportPacket tpkt=
                            value.sequenceVector.getItemNeedingAck();
                        if (tpkt != null) {
                            port0tx.assertPacket(tpkt);
                            sentPacket=true;
                        }
                    }
                }
            }

            // Now, handle connections for which we have ACK'd a packet
            // check for transport packets from input connections 
            // that need to be re-acked.
            if (inConnectionTable.size() > 0) {
                // Every input connection is polled each cycle. Each resend request queues a new
                // ACK even when port 1 is busy, so the queue can grow faster than it drains.
                for (Iterator i=inConnectionTable.values().iterator();
                     i.hasNext();) {
                    XprtRxSeqVector vect=(XprtRxSeqVector)  i.next();
                    TransportPacket resend=vect.getAckResendPacket();
                    if (resend != null) {
                        TransportPacket ack=new TransportPacket();
                        ack.type = TransportPacket.ACK_TYPE;
                        ack.connectionID = resend.connectionID;
                        ack.connectionSequence = resend.connectionSequence;
                        ack.creationTime = cycle;
                        ack.destAddr = resend.sourceAddr;
                        ack.destVQN = resend.sourceVQN;
                        ack.sourceAddr = resend.destAddr;
                        ack.sourceVQN = resend.destVQN;
                        outgoingACKFORGET.add(ack);
                    }
                }
                
            }

            // Do we have any ACKs or forgets to send out?
            if (port1tx.canAcceptPacket() && outgoingACKFORGET.size()!=0 ) {
                TransportPacket tpkt=(TransportPacket)outgoingACKFORGET.get(0);
                if (tpkt != null) {
                    port1tx.assertPacket(tpkt);
                    outgoingACKFORGET.remove(0);
                }
            }
        }
    }


    // *****************************************************
    // get data from PHY... Pass off to PhyReceiver...
    // then handle the packets...
    //*****************************************************

    private void getDataFromPHY() {

        TransportPacket tpkt=null;

        // get a Packet from the receiver.
        if (port0rx.packetReady()
            && stallPacketFromPHY== null) {
            tpkt= port0rx.getPacket();
        } else if ( inSlotsInUse < MAX_IN_CNXNS 
                    && stallPacketFromPHY!= null){
            tpkt=stallPacketFromPHY;
        }
        // Forgets are tested before ACKs. Either one consumes the packet, so control packets never
        // enter the inbound tables.
        if (tpkt != null && !testAndHandleForget(tpkt)
            && !testAndHandleAck(tpkt) ) {
            // check if connection for node...
            XprtRxConTableKey key=new XprtRxConTableKey();
            key.cxID=tpkt.connectionID;
            key.q=tpkt.destVQN;
            if (!inConnectionTable.containsKey(key)) {
                // Table full: park the packet and return, which also skips port 1 for this cycle.
                if (inSlotsInUse >= MAX_IN_CNXNS) {
                    stallPacketFromPHY=tpkt;
                    return;
                }
                XprtRxSeqVector seq=new XprtRxSeqVector(this);
                // If the vector rejects the packet, no table entry is made, and the packet is not
                // retained once the stall is cleared below.
                if (seq.addRxSequenceItem(tpkt)) {
                    incomingOldestList.add(key);
                    inConnectionTable.put(key,seq);
                    inSlotsInUse++;
                    fireAckPacket(tpkt);
                }
                if (stallPacketFromPHY != null) stallPacketFromPHY=null;
            } else {
                 // run through connection handling
                XprtRxSeqVector seq=(XprtRxSeqVector)
                        inConnectionTable.get(key);
                if (seq.addRxSequenceItem(tpkt)) {
                    // move this puppy to end o linked list
                    incomingOldestList.add(key);
                    inConnectionTable.put(key,seq);
                    inSlotsInUse++;
                    fireAckPacket(tpkt);
                }
                stallPacketFromPHY=null;
            }
        }

        // repeat all of the above for the second link.
        // slighly different ordering (efficiency)
        tpkt=null;
        if (port1rx.packetReady()) {
            tpkt= port1rx.getPacket();
        }
        if (tpkt != null && !testAndHandleForget(tpkt) 
            && !testAndHandleAck(tpkt) ) {
            // check if connection for node...
            XprtRxConTableKey key=new XprtRxConTableKey();
            key.cxID=tpkt.connectionID;
            key.q=tpkt.destVQN;
            if (!inConnectionTable.containsKey(key)) {
                if (inSlotsInUse >= MAX_IN_CNXNS) {
                    stallPacketFromPHY=tpkt;
                    return;
                }
                XprtRxSeqVector seq=new XprtRxSeqVector(this);
                if (seq.addRxSequenceItem(tpkt)) {
                    inSlotsInUse++;
                    fireAckPacket(tpkt);
                    incomingOldestList.add(key);
                    inConnectionTable.put(key,seq);
                }
                if (stallPacketFromPHY != null  ) stallPacketFromPHY=null;
            } else {
                 // run through connection handling
                XprtRxSeqVector seq=(XprtRxSeqVector)
                        inConnectionTable.get(key);
                if (seq.addRxSequenceItem(tpkt)) {
                    // move this puppy to end o linked list
                    incomingOldestList.add(key);
                    inConnectionTable.put(key,seq);
                    inSlotsInUse++;
                    fireAckPacket(tpkt);
                }
                stallPacketFromPHY=null;
            }
        }



    }


    // *****************************************************
    // called from the network node card interface
    // interface node to try to send a packet.
    // *****************************************************

    public boolean assertPacketFromPN(TransportPacket tpkt) {
        // check for the easy case

        if (outSlotsInUse >= MAX_OUT_DATA_SLOTS) return false;

        // Check if connection for tpkt exists

        XprtConTableKey key=new XprtConTableKey();
        // The lookup key carries no connectionID yet. It is set only when a new connection is
        // created.
        key.destCap=tpkt.destAddr;
        key.q=tpkt.destVQN;


        if(outConnectionTable.containsKey(key)){
            XprtConTableValue value=(XprtConTableValue) 
                    outConnectionTable.get(key);
            value.sequenceVector.addSequenceItem(tpkt);
        } else {

            if (outConnectionTable.size() >= MAX_OUT_CNXNS){
                System.out.println(
                "ran out of connection space in transport"+
                        " interface, node "+nodeID+" cycles "+cycle);
                // stalls should take care of the problem...
                return false;   // yikes!.. do we really want to?
            }
            XprtConTableValue value=new XprtConTableValue();
            value.sequenceVector=new XprtSeqVector(this);
            // The new connection's ID goes to both the sequence vector and the stored key, so ACKs
            // carrying that ID can be matched.
            value.sequenceVector.setCxID(value.connectionID);
            value.sequenceVector.addSequenceItem(tpkt);
            key.connectionID=value.connectionID;
            outConnectionTable.put(key,value);
            // Debug-only duplicate check, quadratic in table size. At 32 connections that is 1024
            // comparisons.
            if (debug) {
                for (Iterator i=outConnectionTable.values().iterator();
                     i.hasNext();) {
                    XprtConTableValue val=(XprtConTableValue) i.next();
                    int matchCount=0;
                    for (Iterator j=outConnectionTable.values().iterator();
                         j.hasNext();) {
                        XprtConTableValue val2=(XprtConTableValue) j.next();
                        if (val.connectionID == val2.connectionID)
                            matchCount++;
                    }
                    if (matchCount > 1) 
                        System.out.println(
                        "Ouch! Multiple identicale connection IDs within the"+
                                " connection table.... *******************");
                    
                }
            }
        }


        // One list entry per packet, matching the one removal per send in driveDataToPHY.
        outgoingOldestList.add(key);
        outSlotsInUse++;
        return true;
    }

    // *****************************************************
    // A packet came in with ACK requested.  Based on the
    // ACK'd packet check for an ACK (SUCCESS) reply
    // *****************************************************


    private boolean testAndHandleAck(TransportPacket tpkt) {

        if (tpkt.type != TransportPacket.ACK_TYPE) return false;



        XprtConTableKey key=new XprtConTableKey();
        key.destCap=tpkt.sourceAddr;
        key.q=tpkt.sourceVQN;
        key.connectionID=tpkt.connectionID;
        if (outConnectionTable.containsKey(key)){
            XprtConTableValue value=(XprtConTableValue)
                    outConnectionTable.get(key);
            // A slot is released only when the vector's ID equals the ACK's ID.
            if (value.sequenceVector.getCxID()==tpkt.connectionID){
                value.sequenceVector.acknowledge(tpkt);
                outSlotsInUse--;
            }

            // Items still outstanding: send a per-packet FORGET and keep the connection. Otherwise
            // fall through to FORGET_CXN and drop the connection.
            if (!value.sequenceVector.canForgetConnection()
                && key.connectionID==tpkt.connectionID) {


                TransportPacket forget=new TransportPacket();
                // Note:  It could be a different connectionID in the packet
                // handle the case when a new connectionID is ack'd but
                // the old connection has still not been fully reclaimed.
                forget.connectionID=tpkt.connectionID;
                forget.connectionSequence=tpkt.connectionSequence;
                forget.creationTime=cycle;
                forget.destAddr=tpkt.sourceAddr;
                forget.destVQN=tpkt.sourceVQN;
                forget.sourceAddr=tpkt.destAddr;
                forget.sourceVQN=tpkt.destVQN;
                forget.type=TransportPacket.FORGET_TYPE;
                outgoingACKFORGET.add(forget);
                return true;

            }
            // Otherwise fall through and forget this connection.
        } else {
            // Received an ACK for an unformed transaction.  
            // Send a forget packet for this connection
        } 

        // send a forget packet for this connection
        TransportPacket forget=new TransportPacket();
        forget.connectionID=tpkt.connectionID;
        forget.connectionSequence=tpkt.connectionSequence;
        forget.creationTime=cycle;
        forget.destAddr=tpkt.sourceAddr;
        forget.destVQN=tpkt.sourceVQN;
        forget.sourceAddr=tpkt.destAddr;
        forget.sourceVQN=tpkt.destVQN;
        // FORGET_CXN tells the receiver that the last packet of this connection has been seen.
        forget.type=TransportPacket.FORGET_CXN_TYPE;
        outgoingACKFORGET.add(forget);
        if  ((outConnectionTable.remove(key)) == null) {
        }

        // Forget about it...
        
        while (outgoingOldestList.contains(key))
            outgoingOldestList.remove(key);
        key.forgotten=true;

        return true;

    }

    // *****************************************************
    // Helper that builds an ACK packet for tpkt.
    // The packet is not queued.
    // *****************************************************

    private void fireAckPacket( TransportPacket tpkt  ) {
        TransportPacket ackPack=new TransportPacket();
        ackPack.type = TransportPacket.ACK_TYPE;
        ackPack.connectionID = tpkt.connectionID;
        ackPack.connectionSequence = tpkt.connectionSequence;
        ackPack.creationTime = cycle;
        ackPack.destAddr = tpkt.sourceAddr;
        ackPack.destVQN = tpkt.sourceVQN;
        ackPack.sourceAddr = tpkt.destAddr;
        ackPack.sourceVQN = tpkt.destVQN;
    }


    // *****************************************************
    // check if we are being ordered to forget the specified 
    // connection.
    // *****************************************************

    private boolean testAndHandleForget(TransportPacket tpkt) {


        if (tpkt.type != TransportPacket.FORGET_TYPE
            && tpkt.type != TransportPacket.FORGET_CXN_TYPE) return false;

        XprtRxConTableKey key=new XprtRxConTableKey();
        key.cxID=tpkt.connectionID;
        key.q=tpkt.destVQN;

        if (inConnectionTable.containsKey(key)){
            XprtRxSeqVector seq=(XprtRxSeqVector) inConnectionTable.get(key);
            seq.forget(tpkt);  
            // One inbound slot is released per forget on a known connection.
            inSlotsInUse--;
            // if this is a FORGET_CXN packet, then the sender KNOWS that
            // we have seen the last packet for this connection
            if (tpkt.type == TransportPacket.FORGET_CXN_TYPE)
                seq.receivedForgetConnection();

            // The connection is dropped only when its vector allows it, and then all of its list
            // entries go too.
            if (seq.canRemoveConnection()){
                inConnectionTable.remove(key);
                while (incomingOldestList.contains(key))
                    incomingOldestList.remove(key);
            } 

        }
        return true;
    }




    // *****************************************************
    // Update the resend list.  Poll every outgoing
    // connection for an item needing an ACK.
    // *****************************************************

    public void updateResendList() {
        for (Iterator i=outConnectionTable.values().iterator();
             i.hasNext() ;) {
            XprtConTableValue value=(XprtConTableValue) i.next();
            value.sequenceVector.getItemNeedingAck();
        }
    }

    // *****************************************************
    // If able, gc a connection from out connection
    // *****************************************************

    private void gcCnxnTable() {
        // Runs on cycles 0, 250, 500 and so on.
        if ( (cycle % 250) == 0 )  {
            for (Iterator i=outConnectionTable.values().iterator();
                 i.hasNext() ;) {
                XprtConTableValue value=(XprtConTableValue) i.next();
                value.sequenceVector.gc();
                if (value.sequenceVector.canForgetConnection()) {
                    // List entries are purged before i.remove(), so get(key) still resolves to
                    // this value during the comparison.
                    for (Iterator j=outgoingOldestList.iterator();
                         j.hasNext();) {
                        XprtConTableKey key=(XprtConTableKey) j.next();
                        XprtConTableValue refV=(XprtConTableValue) 
                                outConnectionTable.get(key);
                        if (refV== value) j.remove();
                    }
                    // Removing through the iterator avoids ConcurrentModificationException.
                    i.remove();
                    
                }
            }
        }
    }

    // *****************************************************
    // Methods to drive ansible lines.
    // - Call all of the drive methods
    // - Clear varaibles for next ansible cycle.
    //*****************************************************

    public void update() {
        // Order: deliver up, then send down, then receive. A packet received this cycle reaches
        // the node card on the next update at the earliest.
        gcCnxnTable();
        drivePacketsToPN();
        driveDataToPHY();
        getDataFromPHY();

        // cycle is incremented last, so packets built during this update carry the pre-increment
        // value in creationTime.
        cycle++; // Get a local cycle count.
        time+=1;     // Hurry up time!...

        // Clear inputs for next cycle.

        for (int i=0; i < NUMPORTS; i++) {
            portValid[i]=false;
        }

    }

    /**
     * Separate phase from update. Both transmit drivers must already exist.
     */
    public void assert_() {
        // Push data out onto PHY
        port0tx.assertToWire();
        port1tx.assertToWire();

    }

}
