package adam;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Random;
import java.util.Vector;

public class MemNode {

    // Memory node ID. This doubles as the PID of this node's own virtual memory.
    private int mID;

    // Network interface from the perspective of the memory node.
    public MemNetworkInterface ni;

    // Context ID->VQN lookup table cache
    private Hashtable/*<MemCIDrecord,MemCIDline>*/ contextIDcache;
    /**
     * @return the contextIDcache
     */
    public Hashtable getCidCache() {
        // Returns the live table itself, so a caller that edits it changes the same (record, line)
        // entries that handleRequests and update() look up.
        return contextIDcache;
    }

    // Vector of pending local requests
    private Vector/*<MemCIDrecord>*/ activeRequests;
    
    // List of requests for forwarded capabilities
    private LinkedList/*<MemCIDrecord>*/ forwActiveRequests;
    
    // Virtual memories. Each virtual memory is an ArrayList. The LinkedList
    // virtualMemory is indexed by capability ID (retrieved by cap.capPID()).
    private LinkedList/*<ArrayList<AdamData>>*/ virtualMemory;

    // Current incoming network requests.
    private Vector/*<TransportPacket>*/ curNiIncoming;
    
    // Fan-in limit on number of incoming network packets
    private static final int curNiIncomingThreshold = 2;

    // Processing delay per channel.
    private int processingDelayChan1 = 0;
    /**
     * Both channel delays start at zero and are read only in update(). While both are zero,
     * update() takes up to curNiIncomingThreshold packets per call; if exactly one is nonzero it
     * takes one fewer; if both are nonzero it takes none.
     */
    private int processingDelayChan2 = 0;

    // Response queues: data, destination CID, destination VQN and memory capability.
    // Each of the linked lists should be kept in sync through all editing operations.
    private LinkedList/*<AdamData>*/ responses;
    /**
     * Index i of responses, responsesCID, responsesVQN and responsesMemCID together forms one
     * reply: the word, the context to send it to, that context's VQN and the memory capability it
     * came from. assert_ sends and removes the four heads together, so any code that adds to one
     * list must add to all four in the same order.
     */
    private LinkedList/*<AdamData>*/ responsesCID;
    /**
     * Holds Integer objects, and assert_ narrows each one back with shortValue() before sending; a
     * value of 40000, for example, would come out as -25536.
     */
    private LinkedList/*<Integer>*/ responsesVQN;
    private LinkedList/*<AdamData>*/ responsesMemCID;
    
    // Pipeline delays
    private PipeDelay responseDelay;
    /**
     * Each delay is built in the constructor over its matching list with the same LOADDELAY. Every
     * intake site in this class feeds all four in the same order, and update() ticks all four
     * together. The LD_RET/EXCH_RET handler appends to the lists directly instead of going through
     * these delays.
     */
    private PipeDelay responseDelayCID;
    private PipeDelay responseDelayVQN;
    private PipeDelay responseDelayMemCID;

    // Pending store ACKs.
    private LinkedList/*<TransportPacket>*/ storeResponses = new LinkedList();

    // Memory load delay counter
    private static final int LOADDELAY = 1;

    // Memory words in a node.
    public static final int MEM_SIZE = 131000;

    // Locational size of forwarding pointer
    public static final int FORW_OFFSET= 2;

    // Migration size factor
    public static final int MIGRATION_OVERHEAD = 2;

    // Allocation pointer for the current node.
    private long allocationPointer = 0;

    // Total number of words allocated by this memory node.
    private long totalAllocationReq = 0;

    // sequence number for non-local allocation requests
    private long nonlocalAllocCtr = 2000;

    // sequence number for store acks
    private long storeAckCtr = 100000;

    // sequence count for forwarding pointers
    private long forwupdatectr = 4462882;

    // migrations from *this* node
    private LinkedList/*<MemDataMigrationRec>*/ migrationRequestQueue = new LinkedList();

    // currently active migration from *this* node; null when no migration is in progress
    private MemDataMigrationRec curMig = null;
    
    // remote capability that has been allocated for our current active migration
    private AdamData remoteCap = null;
    
    // cap we are sending data for
    private AdamData frozenCap = null;
    
    // flag that migration is done
    private boolean migrationDone = false;
    
    // active requests waiting for a migration of our source data to finish
    private LinkedList/*<MemCIDrecord>*/ frozenReqs = new LinkedList();
    /**
     * Local counterpart of frozenReqs: update() moves records here from activeRequests while their
     * capability equals frozenCap, and moves them back once frozenCap is null again.
     */
    private LinkedList/*<MemCIDrecord>*/ frozenLocalReqs = new LinkedList();
    
    // capabilities waiting for forwarding pointer update ack
    private LinkedList/*<AdamData>*/ capWaitingForwAck = new LinkedList();
    
    // list of requests waiting on forwarding pointer update
    private LinkedList/*<MemCIDrecord>*/ capWaitingList = new LinkedList();
    /**
     * Local counterpart of capWaitingList: update() parks activeRequests records here while their
     * capability's beginning and PID match an entry of capWaitingForwAck. The MIG_FORW_UNFREEZE
     * handler returns them to activeRequests.
     */
    private LinkedList/*<MemCIDrecord>*/ capLocalWaitingList = new LinkedList();
    
    // list of incoming packets temporarily not handled as we finish migration
    private LinkedList/*<TransportPacket>*/ nonLocalReqWaitingList = new LinkedList();

    // memory reference profiler
    public MemNodeProf memProfiler = new MemNodeProf(this);

    // flag for whether we should do migration
    public boolean doMigration = false;

    // flag for whether we should do migrate debugging printouts
    public boolean debugMigration = false;

    // flag that a forwarding pointer was received
    private boolean didForw = false;

    // Timer for how long in the simulator we should wait between migration passes
    public static final int MIGRATION_INTERVAL = 8000;

    // Cycle counter timing migration passes
    private int timeout = 0;
    
    // Random number generator
    private Random rand = new Random(659225618);

    // Boolean to enable debugging output streams
    public boolean debug = false;
    
    // Reference to processor
    public ProcNode pn;

    // Reference to the profiler.
    private Profiler prof;

    /**
     * Default constructor
     */
    public MemNode(Profiler profiler, ProcNode procnode) {
        prof = profiler;
        pn = procnode;
        // mID has to be known before the virtual memory table is built, because the node's own
        // memory is stored at index mID of virtualMemory.
        mID = pn.getMemoryID();
        ni = new MemNetworkInterface(this);
        contextIDcache = new Hashtable();
        activeRequests = new Vector();
        forwActiveRequests = new LinkedList();
        // The capacity argument only reserves room; the list starts empty and handleAllocate
        // appends words, so address k exists only once the allocation pointer has passed k.
        ArrayList memory = new ArrayList(MemNode.MEM_SIZE);
        virtualMemory = new LinkedList();
        // LinkedList.set needs an existing index, so the table is padded with nulls up to mID; mID
        // 3 gives [null, null, null, memory]. A null slot stands for a PID this node has not seen
        // yet.
        while(virtualMemory.size() <= mID)
            virtualMemory.add(null);
        virtualMemory.set(mID,memory);
        curNiIncoming = new Vector();
        responses = new LinkedList();
        responsesCID = new LinkedList();
        responsesVQN = new LinkedList();
        responsesMemCID = new LinkedList();
        // Each delay wraps the list that assert_ later drains, and all four use LOADDELAY.
        responseDelay = new PipeDelay(LOADDELAY,responses);
        responseDelayCID = new PipeDelay(LOADDELAY,responsesCID);
        responseDelayVQN = new PipeDelay(LOADDELAY,responsesVQN);
        responseDelayMemCID = new PipeDelay(LOADDELAY,responsesMemCID);
    }

    /**
     * Queue a migration of a capability's segment to a different node.
     * Returns null if the capability is already forwarded.
     *
     * @param destNode The destination node to migrate this capability to.
     * @param sourceCap This capability is what we're moving.
     */
    public MemDataMigrationRec migrate(AdamData sourceCap, int destNode) {
        // The record is built first but queued only after the segment's first word has been
        // checked; a rejected record is discarded and null is returned.
        MemDataMigrationRec mdmr = new MemDataMigrationRec();
        mdmr.sourceCap = sourceCap;
        mdmr.destID = destNode;

        // Precondition: the memory for the capability's PID exists and reaches capBeginning. The
        // word read from there is the slot where a forwarding pointer is stored.
        ArrayList memory = (ArrayList)virtualMemory.get(sourceCap.capPID());
        AdamData pointer = ((AdamData)memory.get((int)sourceCap.capBeginning())).deepCopy();
        // This class treats bit 4 of that word's capability type as the mark of an existing
        // forwarding pointer, so a segment that has already been moved is not queued a second
        // time.
        if((pointer.capType() & 4) != 0) {
            if(debugMigration) System.out.println("Attempt to forward an already forwarded capability. Request ignored.");
            return null;
        }

        // Queued in FIFO order. update() moves the head into curMig only when no migration is
        // active, so migrations from this node run one after another.
        migrationRequestQueue.add(mdmr);
        return mdmr;
    }

    /**
     * Global migration policy: once MIGRATION_INTERVAL cycles have passed with no
     * migration pending or in progress, migrate the capability reported as most
     * active by the memory profiler.
     */
    private void issueMigration() {
        // snag a migration for the memory profiler
        if((migrationRequestQueue.size() == 0) && (curMig == null) && (timeout > MemNode.MIGRATION_INTERVAL)) {
            // Re-arms the interval with a start value of 0 to 3999 from the seeded rand, so the
            // next pass comes 8001 minus that value calls later (4002 to 8001) instead of a fixed
            // 8001, while a given seed still repeats the same sequence.
            timeout = rand.nextInt(MemNode.MIGRATION_INTERVAL/2);
            // getMostActiveCap may return null; in that case nothing is queued, but the interval
            // has already been re-armed.
            MemDataMigrationRec mdmr = memProfiler.getMostActiveCap();

            // Don't bother migrating if the cap is being moved towards its next
            // proximate node.
            if((mdmr != null) && ((mdmr.sourceCap.capPID()-1) != mdmr.destID)) {
                // Example of the filter: a capability with PID 6 and destID 5 is skipped, while
                // PID 6 with destID 3 is migrated.
                if(debugMigration) System.out.println("Migrating data " +
                    mdmr.sourceCap.descString() + " of size " +
                    mdmr.sourceCap.capSegmentSize() + " to node " +
                        mdmr.destID + " cycle " + pn.cycles);
                // Shifts the capability FORW_OFFSET words forward before queueing it. State 2 of
                // updateMigration checks that capBase is exactly 2 past capBeginning, and it
                // copies data starting at capBase.
                mdmr.sourceCap = mdmr.sourceCap.addToCap(MemNode.FORW_OFFSET);
                // The returned record is dropped. If the segment's first word already has bit 4
                // set, migrate returns null and nothing is queued.
                migrate(mdmr.sourceCap, mdmr.destID);
            }
        }

        // Counts every call, including calls made while a migration is queued or running, so a
        // pass can fire as soon as the node goes idle after a long migration.
        timeout++;
    }

    /**
     * Migration status polling function. Returns true if the migration has been
     * finished.
     *
     * @param mdmr The migration which we're polling to see if it's done
     * @return Whether the migration is done
     */
    public boolean migrationDone(MemDataMigrationRec mdmr) {
        // if the migration hasn't been started
        for(int i = 0; i < migrationRequestQueue.size(); i++) {
            // Matches by destID plus sourceCap.equals rather than by object identity, so any
            // record with the same destination and capability counts as pending. A record that was
            // never queued, such as one that migrate() refused, is reported as done.
            MemDataMigrationRec mdmr2 = (MemDataMigrationRec)migrationRequestQueue.get(i);
            if((mdmr2.destID == mdmr.destID) && (mdmr2.sourceCap.equals(mdmr.sourceCap)))
                return false;
        }

        // if the migration is in progress
        if((curMig != null) && (curMig.destID == mdmr.destID) && (curMig.sourceCap.equals(mdmr.sourceCap)))
            return false;

        // if it's not pending and it's not in progress, then it's done
        return true;
    }
    
    /**
     * FSM-style state machine for migration processing per node
     */
    private void updateMigration() {
        // we currently don't have a migration, just return
        if(curMig == null) return;

        // look at the current migration state
        switch(curMig.state) {
            // States run 0, 1, 3, 2, 4: request space, wait for it, freeze, copy out, then wait
            // for the acknowledgement. Each call performs at most one transition, so a migration
            // takes at least five update() calls.
            case 0: // request remote allocation
                // rate-limited by the congestion control module in the network
                // interface
                if(ni.canAcceptOutgoingPackets()) {
                    
                    // reset our migration state
                    remoteCap = null;
                    // Both fields are filled in later by packet handlers
                    // (MEM_NONLOCAL_ALLOCATE_RET and MEM_MIGRATE_DONE). Clearing them here keeps
                    // states 1 and 4 from advancing on values left over from the previous
                    // migration.
                    migrationDone = false;
                    
                    // build the packet we use to request allocation
                    TransportPacket tpkt = new TransportPacket();
                    tpkt.type = TransportPacket.ADMIN_TYPE;
                    tpkt.creationTime = pn.cycles;
                    AdamData memID = null;
                    // An even destination ID is addressed as the next odd ID and an odd one as
                    // itself, so destID 4 and destID 5 both go to 5. The data packet in state 2
                    // uses the same rule.
                    if((curMig.destID % 2) == 0)
                        memID = new AdamData((short)0,(short)0,(short)0,7,(short)0,curMig.destID+1,0);
                    else
                        memID = new AdamData((short)0,(short)0,(short)0,7,(short)0,curMig.destID,0);
                    tpkt.destAddr = memID;
                    tpkt.destVQN = 11;
                    tpkt.sequence = -1;
                    tpkt.payloadTime = pn.cycles;
                    tpkt.sourceAddr = new AdamData((short)0,(short)0,(short)0,7,(short)0,mID,0);
                    tpkt.sourceVQN = 11;
                    Vector/*<AdamData>*/ payload = new Vector();
                    payload.add(new AdamData(TransportPacket.MEM_NONLOCAL_ALLOCATE,7));
                    // The receiver's MEM_NONLOCAL_ALLOCATE handler passes this count to
                    // handleAllocate, which adds FORW_OFFSET back. A segment size of 16 therefore
                    // asks for 14, and the far node reserves 16.
                    payload.add(new AdamData(curMig.sourceCap.capSegmentSize()-FORW_OFFSET,7));
                    tpkt.payload = payload;
                    // This send happens only when canAcceptOutgoingPackets() was true; otherwise
                    // the state stays 0 and the request is retried on the next call.
                    ni.xportTxReq(tpkt);

                    if(debugMigration)
                        System.out.println("  initiating allocation " + pn.cycles);

                    // next migration state
                    curMig.state = 1;
                }
                break;

            case 1: // wait for the remote allocation
                // remoteCap is set by the MEM_NONLOCAL_ALLOCATE_RET handler in update(); until
                // then the migration waits in this state.
                if(remoteCap != null) {
                    curMig.destCap = remoteCap;
                    if(debugMigration)
                        System.out.println("  remote cap allocated " +
                            curMig.destCap.descString() + " cycles " + pn.cycles);
                    curMig.state = 3;
                }
                break;
            
            case 3: // freeze the source capability
                // From here until state 4 finishes, the following are held back. Local and
                // forwarded requests whose capability equals frozenCap are parked in
                // frozenLocalReqs or frozenReqs. Incoming nonlocal load, store and exchange
                // packets with the same beginning and PID wait in nonLocalReqWaitingList. update()
                // runs this method before serving requests, so the freeze already applies in the
                // same cycle.
                frozenCap = curMig.sourceCap;
                curMig.state = 2;
                break;
            
            case 2: // send the data
                // This state finishes in one call: it writes the forwarding pointer, sends the
                // segment's words in a single packet and strips the local tags.
                ArrayList memory = (ArrayList)virtualMemory.get(curMig.sourceCap.capPID());

                // store the forwarding pointer in the original location
                memory.set((int)curMig.sourceCap.capBeginning(),
                    curMig.destCap.deepCopy());
                
                // send the moved data
                if(debugMigration)
                    System.out.println("  local cap frozen and moving " + pn.cycles);
                TransportPacket tpkt = new TransportPacket();
                tpkt.type = TransportPacket.ADMIN_TYPE;
                tpkt.creationTime = pn.cycles;
                AdamData memID = null;
                if((curMig.destID % 2) == 0)
                    memID = new AdamData((short)0,(short)0,(short)0,7,(short)0,curMig.destID+1,0);
                else
                    memID = new AdamData((short)0,(short)0,(short)0,7,(short)0,curMig.destID,0);
                tpkt.destAddr = memID;
                tpkt.destVQN = 12;
                tpkt.sequence = -1;
                tpkt.payloadTime = pn.cycles;
                tpkt.sourceAddr = new AdamData((short)0,(short)0,(short)0,7,(short)0,mID,0);
                tpkt.sourceVQN = 12;
                tpkt.payload = new Vector();
                tpkt.payload.add(new AdamData(TransportPacket.MEM_MIGRATE_IN,7));
                // The length entry counts the three header entries (code, length, destination
                // capability) plus the data words: segment size minus FORW_OFFSET plus 3. A
                // 16-word segment gives 17, and MEM_MIGRATE_IN reads 17 - 3 = 14 words starting at
                // payload index 3.
                tpkt.payload.add(new AdamData(curMig.sourceCap.capSegmentSize()+3-FORW_OFFSET,7));
                tpkt.payload.add(curMig.destCap.deepCopy());
                // This only prints when the offset is not 2. Execution continues either way, and
                // the copy loop below starts from capBase.
                if((curMig.sourceCap.capBase()-curMig.sourceCap.capBeginning()) != 2)
                    System.out.println("ASSERT (curMig.sourceCap.capBase() - curMig.sourceCap.capBeginning()) == 2 failed.");
               
                if(debugMigration)
                    System.out.println("----- doing migrate out of " + curMig.sourceCap.descString());
                // Copies segment size minus FORW_OFFSET words starting at capBase. With base 102
                // and segment size 16, that is indices 102 to 115, 14 words, appended after the
                // three header entries.
                for(int i = (int)curMig.sourceCap.capBase(); i < curMig.sourceCap.capBase()+curMig.sourceCap.capSegmentSize()-FORW_OFFSET; i++) {
                    if(debugMigration)
                        System.out.println("  data " + i + ": " +
                            ((AdamData)memory.get(i)).descString());
                    tpkt.payload.add(((AdamData)memory.get(i)).deepCopy());
                }
                if(debugMigration)
                    System.out.println("-----");
                // The packet is handed to the network interface before the loop below strips tags
                // over the same index range.
                ni.xportTxReq(tpkt);
                
                // now clear tag bits on the moved words
                for(int i = (int)curMig.sourceCap.capBase(); i < curMig.sourceCap.capBase()+curMig.sourceCap.capSegmentSize()-FORW_OFFSET; i++) {
                    if(debugMigration)
                        System.out.println("-bashing " +
                        curMig.sourceCap.capPID() + " : " +
                        Integer.toHexString(i).toUpperCase());
                    AdamData tempD = (AdamData) memory.get(i);
                    if (tempD.isCap()) {
                        // A capability word loses cPRIMARY and bit 4 from its type. A data word
                        // loses dPRIMARY, and a mutable one also loses dVALID. The local paths in
                        // update() treat a word without its primary mark as moved and reroute the
                        // request to forwActiveRequests. Immutable data words keep dVALID, so the
                        // load path in handleNonlocalRequests can still accept them as a cached
                        // copy.
                        int tag = (tempD.capType() & ~AdamData.cPRIMARY) & ~4;
                        tempD.capSetType(tag);
                    } else {
                        if (!tempD.dTagMutable()) {
                            int tag = tempD.tagVal() & ~AdamData.dPRIMARY;
                            tempD.dSetTag(tag);
                        } else {
                            int tag = (tempD.tagVal() & ~AdamData.dPRIMARY) & ~AdamData.dVALID;
                            tempD.dSetTag(tag);
                        }
                    }
                    memory.set(i, tempD);
                }
                
                // store the forwarding pointer
                memory.set((int)curMig.sourceCap.capBeginning(),
                    curMig.destCap.deepCopy());
                
                // next state
                curMig.state = 4;
                break;
            
            case 4: // wait for the migration to finish
                // migrationDone is set by the MEM_MIGRATE_DONE handler when the destination
                // acknowledges the data. Until then frozenCap stays set and matching requests stay
                // parked.
                if(migrationDone) {
                    if(debugMigration)
                        System.out.println("  migration of " +
                            curMig.sourceCap.descString() + " to " +
                                curMig.destCap.descString() + " complete on " +
                                    pn.cycles);
                    // Clearing frozenCap lets update() and handleNonlocalRequests move
                    // frozenLocalReqs and frozenReqs back into their active lists on their next
                    // passes.
                    frozenCap = null;
                    // now traverse the list of processing requests that were put on hold
                    while(nonLocalReqWaitingList.size() > 0) {
                        if(debugMigration) {
                        System.out.println("Re-issuing nonlocal requests: ");
                        TransportPacket temppkt = (TransportPacket)nonLocalReqWaitingList.getFirst();
                        System.out.println("  from source " +
                            temppkt.sourceAddr.descString() + " q" +
                                temppkt.sourceVQN);
                        System.out.println("  to dest " + temppkt.destAddr.descString());
                        AdamData type = (AdamData)temppkt.payload.firstElement();
                        System.out.println("  packet type " + type.descString());
                        }
                        // Parked packets rejoin curNiIncoming behind whatever is already queued
                        // and keep their relative order. niRxPacket's limit is not applied here,
                        // so the queue may hold more than curNiIncomingThreshold entries for a
                        // while.
                        curNiIncoming.add(nonLocalReqWaitingList.getFirst());
                        nonLocalReqWaitingList.removeFirst();
                   }
                    // With curMig null, update() can start the next queued migration, and
                    // issueMigration may pick a new one once its interval expires.
                    curMig = null;
                }
                break;
            default:
                break;
        }
    }
    
    /**
     * Packet reception handler
     */
    public boolean niRxPacket(TransportPacket tpkt) {
        // Accepts while at most curNiIncomingThreshold (2) packets are waiting, so the queue can
        // reach three. A refused packet is not stored, and the method returns false.
        if(curNiIncoming.size() > MemNode.curNiIncomingThreshold)
            return false;
        curNiIncoming.add(tpkt);
        return true;
    }
    
    /**
     * Forwarding pointer return command
     */
    private void returnForwardingPointer(int requestType, AdamData forwCap, AdamData requestCap,
        AdamData retCID, AdamData retVQN, AdamData storeData,
            AdamData refCap,TransportPacket tpkt) {
        
        // construct the packet
        TransportPacket rpkt = new TransportPacket();
        // The reply reverses the request's addressing: it goes to the request's source address and
        // VQN, and it names the request's destination as its own source.
        rpkt.creationTime = pn.cycles;
        rpkt.destAddr = tpkt.sourceAddr;
        rpkt.destVQN = tpkt.sourceVQN;
        rpkt.sourceAddr = tpkt.destAddr;
        rpkt.sourceVQN = tpkt.destVQN;
        rpkt.payload = new Vector();
        rpkt.type = TransportPacket.ADMIN_TYPE;
        // The MIG_FORW_UPDATE handler in update() reads entries 1 to 7 back in this order: request
        // type, forwarding capability, requested capability, return CID, return VQN, data to
        // store, and the requester's reference capability.
        rpkt.payload.add(new AdamData(TransportPacket.MIG_FORW_UPDATE,7));
        rpkt.payload.add(new AdamData(requestType,7));
        rpkt.payload.add(forwCap);
        rpkt.payload.add(requestCap);
        rpkt.payload.add(retCID);
        rpkt.payload.add(retVQN);
        rpkt.payload.add(storeData);
        rpkt.payload.add(refCap);
        
        // send the packet
        ni.xportTxReq(rpkt);
    }
    
    /**
     * Resolve an incoming virtual memory reference from another node
     */
    public void handleVirtualPointer(AdamData pointer) {
        // expand the virtual memory table as needed
        while(virtualMemory.size() <= pointer.capPID()) {
            // LinkedList.set needs an existing index, so the PID table is padded with nulls; PID 9
            // with a table of size 4 adds six nulls, for indices 4 to 9.
            virtualMemory.add(null);
        }
        
        // expand the virtual memory as needed
        ArrayList memory = (ArrayList)virtualMemory.get(pointer.capPID());
        // First sight of this PID gives it an empty word list; the capacity argument reserves room
        // but creates no elements.
        if(memory == null) {
            memory = new ArrayList(MemNode.MEM_SIZE);
            virtualMemory.set(pointer.capPID(), memory);
        }
        // Pads with nulls until the list holds capBeginning + capSegmentSize entries. Beginning
        // 100, size 16 and a 50-entry list add 66 nulls, giving 116 entries. A list that is
        // already long enough is left alone.
        if((pointer.capBeginning() + pointer.capSegmentSize() + 1) > memory.size()) {
            while((pointer.capBeginning() + (pointer.capSegmentSize())) > memory.size()) {
                memory.add(null);
            }
        }

        // add the virtual pointer
        if(pointer.capBeginning() < 0) System.out.println("negative pointer beginning");
        // The slot at capBeginning is overwritten with a newly built zero-field capability word,
        // replacing whatever was there; the other padded slots stay null.
        memory.set((int)(pointer.capBeginning()), new AdamData((short)0,(short)0,(short)0,0,(short)0,0,0));
    }

    /**
     * Process incoming remote load/store requests. Built to handle both request types.
     */
    public void handleRequests(MemCIDrecord mcr, AdamData word) {

        // context ID lookup and add
        if(contextIDcache.get(mcr) == null) {
            // A word for a record that no load, store or exchange init has registered is reported
            // and dropped; nothing is queued.
            System.out.println("Memory node received request from unknown context ID/VQN set, code not yet written to handle this gracefully...ignoring request");
            System.out.println("Request CID: " +
                mcr.sourceCID.descString() + " VQN: " +
                    mcr.sourceVQN);
            System.out.println("Requested data: " + word.descString());
            System.out.println("My node ID: " + pn.getNodeID());
            System.out.println("My cycle count: " + pn.cycles);
        }
        else {
            // mcl is reached from its partner through coordinatePair, so changes made to it here
            // are seen when the serving code follows the pair from the other half.
            MemCIDline mcl = (MemCIDline)contextIDcache.get(mcr);

            // A capability arriving on an address half becomes the capability that this half's
            // later offsets index. Anything else, including a capability arriving on a data half,
            // falls through and is queued as a request word.
            if(word.isCap() && !mcl.dataAddress) {
                // This case is only reported; the capability is still stored below.
                if(word.capBase() == 0) {
                    System.out.println("ASSERT failed: mcl.capability.capBase() != 0 failed.");
                    System.out.println("  source: " +
                            mcr.sourceCID.descString() + " q" + mcr.sourceVQN);
                    System.out.println("  failed: " + word.descString() + " cycles " + pn.cycles);
                    System.out.println("  old cap: " + mcl.capability.descString());
                }
                // add in the new capability
                mcl.capability = word;

                // expand the virtual memory table as needed
                while(virtualMemory.size() <= mcl.capability.capPID()) {
                    // Same padding as in handleVirtualPointer, so that the capability's PID has a
                    // slot in the table.
                    virtualMemory.add(null);
                }

                // expand the virtual memory as needed
                ArrayList  memory = (ArrayList )virtualMemory.get(mcl.capability.capPID());
                // A PID seen for the first time gets an empty word list before the beginning word
                // is read.
                if(memory == null) {
                    memory = new ArrayList (MemNode.MEM_SIZE);
                    virtualMemory.set(mcl.capability.capPID(), memory);
                }

                // check for forwarding pointer
                if(mcl.capability.capPID() != mID) handleVirtualPointer(mcl.capability);
                
                // Reads the beginning word of this capability's segment in its PID's memory. For
                // another node's capability, this is the slot that handleVirtualPointer has just
                // written.
                AdamData pointer = ((AdamData)memory.get((int)mcl.capability.capBeginning())).deepCopy();
                // Decides where this record's requests will be served. A non-local capability
                // whose beginning word lacks the bit-4 mark gets its own copy stored there, and
                // handleNonlocalRequests later reads that copy to find the node holding the data.
                // A word with bit 4 set also makes the record forwarded. Only a local capability
                // without the mark is served by update().
                if((pointer.capType() & 4) == 0) {
                    if(mcl.capability.capPID() != mID) { // setup a forwarding pointer if it doesn't exist
                        memory.set((int)mcl.capability.capBeginning(), mcl.capability.deepCopy());
                        
                        // mark this as a forwarded capability
                        mcl.forwarded = true;
                    }
                    else {
                        // mark this as a local capability
                        mcl.forwarded = false;
                    }
                }
                else {
                    // mark this as a forwarded capability
                    mcl.forwarded = true;
                }
            }

            // add the request to the queue
            else {
                // Check for negative load offsets
                if(!mcl.dataAddress) {
                    // A negative offset is reported, but the word is still queued and used as the
                    // offset.
                    if(word.wordVal() < 0) {
                        System.out.println("negative offset received in memnode...offset: " +
                            word.wordVal());
                        System.out.println("cycle " + pn.cycles);
                        if(mcl.capability != null) {
                            System.out.println("to capability " + mcl.capability.descString());
                        }
                        if((mcl.coordinatePair != null) && (mcl.coordinatePair.sourceCID != null)) {
                            System.out.println("from " +
                                mcl.coordinatePair.sourceCID.descString() + " q " +
                                    mcl.coordinatePair.sourceVQN);
                        }
                    }
                }
                // Words are queued in arrival order, and the serving code takes the first element,
                // so offsets and values are consumed first in, first out.
                mcl.requestQueue.add(word);
                
                // keep a history of accesses for migration debugging
                if(mcl.requestHistory != null)
                    mcl.requestHistory.add(word);

                // Add the instruction to the active requests...load is easy
                if(mcl.loadStore) {
                    // Each arriving load word adds the record to the chosen list once more. The
                    // serving code takes one offset per pass and removes the record from the list
                    // only when its queue is empty.
                    if(!mcl.forwarded) {
                        activeRequests.add(mcr);
                        prof.memLoadReqs(1);
                    }
                    else {
                        forwActiveRequests.add(mcr);
                        prof.memLoadReqs(1);
                    }
                }
                else { // store: only activated once both halves of the pair have a queued request
                    // increment the store counter
                    prof.memStoreReqs(1);

                    // mclSister is the other half of the pair; a store or exchange needs both an
                    // address offset and a value before it can run.
                    MemCIDline mclSister = (MemCIDline)contextIDcache.get(mcl.coordinatePair);
                    // The record is activated when the arriving word completes a pair. The
                    // address-half record is the one queued in both cases, since the serving code
                    // reads the offset from the active record and the value from its
                    // coordinatePair. The address half's forwarded flag picks the list. Example:
                    // an address word followed by a data word activates on the data word's
                    // arrival.
                    if(mclSister.requestQueue.size() > 0) {
                        if(!mcl.dataAddress) {
                            if(!mcl.forwarded) {
                                activeRequests.add(mcr);
                            }
                            else {
                                forwActiveRequests.add(mcr);
                            }
                        }
                        else {
                            if(!mclSister.forwarded) {
                                activeRequests.add(mcl.coordinatePair);
                            }
                            else {
                                forwActiveRequests.add(mcl.coordinatePair);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Called to initialize a store pair. Since this is called "store init", we should expect that
     * the previous record is an address, and the following record is a piece of data. We'll
     * create this pair as specified, but we won't complete the pair until we have the opposite
     * half of the pair processed.
     */
    public void handleStoreInit(AdamData addrCID, short addrVQN, AdamData dataCID, short dataVQN) {
        // create the first store coordinate
        MemCIDrecord stoAdr = new MemCIDrecord();
        // The key is the (CID, VQN) pair that the address stream arrives from. handleRequests
        // builds records the same way from each incoming short-data packet to look up lines.
        stoAdr.sourceCID = addrCID;
        stoAdr.sourceVQN = addrVQN;
        MemCIDline stoAdrLine = new MemCIDline();
        // loadStore false marks a store. dataAddress false marks the half that receives the
        // capability and the offsets.
        stoAdrLine.loadStore = false;
        stoAdrLine.dataAddress = false;
        stoAdrLine.requestQueue = new Vector();
        stoAdrLine.myRecord = stoAdr;
        
        // create the second store coordinate
        MemCIDrecord stoDat = new MemCIDrecord();
        stoDat.sourceCID = dataCID;
        stoDat.sourceVQN = dataVQN;
        MemCIDline stoDatLine = new MemCIDline();
        stoDatLine.loadStore = false;
        // With dataAddress true, this half only supplies values; when one arrives, handleRequests
        // activates the address half instead.
        stoDatLine.dataAddress = true;
        stoDatLine.requestQueue = new Vector();
        stoDatLine.myRecord = stoDat;
        
        // inline pair them
        stoDatLine.coordinatePair = stoAdr;
        // Each half names the other's record, so either side can find its partner in
        // contextIDcache.
        stoAdrLine.coordinatePair = stoDat;
        
        // done, insert the results in the init map
        contextIDcache.put(stoAdr, stoAdrLine);
        // Hashtable.put replaces a line whose key is equal under MemCIDrecord's equals, so after
        // re-initialising a stream the old line and its queued words can no longer be reached
        // through the table.
        contextIDcache.put(stoDat, stoDatLine);

        // and update the GUI
        if(pn.mgui != null) pn.mgui.updateList();
    }
    
    /**
     * Called to initialize a load pair. Since this is called "load init", we should expect that
     * the previous record is an address, and the following record is a piece of data. We'll
     * create this pair as specified, but we won't complete the pair until we have the opposite
     * half of the pair processed.
     */
    public void handleLoadInit(AdamData addrCID, short addrVQN, AdamData dataCID, short dataVQN) {
        // create the first load coordinate
        MemCIDrecord loadAdr = new MemCIDrecord();
        loadAdr.sourceCID = addrCID;
        loadAdr.sourceVQN = addrVQN;
        MemCIDline loadAdrLine = new MemCIDline();
        // loadStore true routes this pair to the load branches. The reply for each offset goes to
        // coordinatePair.sourceCID and sourceVQN of the address half, which is this data half's
        // CID and VQN.
        loadAdrLine.loadStore = true;
        loadAdrLine.dataAddress = false;
        loadAdrLine.requestQueue = new Vector();
        loadAdrLine.myRecord = loadAdr;
        
        // create the second load coordinate
        MemCIDrecord loadDat = new MemCIDrecord();
        loadDat.sourceCID = dataCID;
        loadDat.sourceVQN = dataVQN;
        MemCIDline loadDatLine = new MemCIDline();
        loadDatLine.loadStore = true;
        // The serving code uses the load's data half for its CID and VQN as the reply target.
        loadDatLine.dataAddress = true;
        loadDatLine.requestQueue = new Vector();
        loadDatLine.myRecord = loadDat;
        
        // inline pair them
        loadDatLine.coordinatePair = loadAdr;
        loadAdrLine.coordinatePair = loadDat;
        
        // done, insert the results in the init map
        contextIDcache.put(loadAdr, loadAdrLine);
        contextIDcache.put(loadDat, loadDatLine);

        // and update the GUI
        if(pn.mgui != null) pn.mgui.updateList();
    }
    
    /**
     * Called to initialize an exchange pair. The first record is an address, and the second
     * record is a piece of data; the exchanged-out data is returned to the destination
     * CID and VQN.
     */
    public void handleExchInit(AdamData sourceAddrCID, short sourceAddrVQN, AdamData sourceDataCID, short sourceDataVQN, AdamData destDataCID, short destDataVQN) {
        // create the first exchange coordinate
        MemCIDrecord stoAdr = new MemCIDrecord();
        stoAdr.sourceCID = sourceAddrCID;
        stoAdr.sourceVQN = sourceAddrVQN;
        MemCIDline stoAdrLine = new MemCIDline();
        stoAdrLine.loadStore = false;
        stoAdrLine.dataAddress = false;
        stoAdrLine.requestQueue = new Vector();
        stoAdrLine.myRecord = stoAdr;
        // Exchange lines carry a third destination: the old word that is swapped out goes to
        // destDataCID/destDataVQN, not to either source stream.
        stoAdrLine.exchCapability = destDataCID;
        stoAdrLine.exchQueue = destDataVQN;
        // loadStore stays false, so handleRequests activates an exchange like a store, waiting for
        // both halves. The exchange flag is tested first when serving, so the store branch is not
        // taken.
        stoAdrLine.exchange = true;
        
        // create the second exchange coordinate
        MemCIDrecord stoDat = new MemCIDrecord();
        stoDat.sourceCID = sourceDataCID;
        stoDat.sourceVQN = sourceDataVQN;
        MemCIDline stoDatLine = new MemCIDline();
        stoDatLine.loadStore = false;
        stoDatLine.dataAddress = true;
        stoDatLine.requestQueue = new Vector();
        stoDatLine.myRecord = stoDat;
        stoDatLine.exchCapability = destDataCID;
        stoDatLine.exchQueue = destDataVQN;
        stoDatLine.exchange = true;
        
        // inline pair them
        stoDatLine.coordinatePair = stoAdr;
        stoAdrLine.coordinatePair = stoDat;
        
        // done, insert the results in the init map
        contextIDcache.put(stoAdr, stoAdrLine);
        contextIDcache.put(stoDat, stoDatLine);

        // and update the GUI
        if(pn.mgui != null) pn.mgui.updateList();
    }
    
    /**
     * Process one incoming forwarded request
     */
    private void handleNonlocalRequests() {
        // there is a migration waiting on us
        if((frozenCap == null) && (frozenReqs.size() > 0)) {
            // Once no capability is frozen, records parked in frozenReqs are moved from its head
            // back onto forwActiveRequests.
            for(int i = 0; i < frozenReqs.size(); i++) {
                if(debugMigration) {
                    MemCIDrecord tmcr = (MemCIDrecord)frozenReqs.getFirst();
                    MemCIDline tmcl = (MemCIDline)contextIDcache.get(tmcr);
                    System.out.println("Unfreezing access capability " +
                        tmcl.capability.descString() + " on node " +
                            mID + " cycle " + pn.cycles);
                    System.out.println("  from source " +
                        tmcr.sourceCID.descString() + " q" + tmcr.sourceVQN);
                }
                forwActiveRequests.add(frozenReqs.getFirst());
                frozenReqs.removeFirst();
            }
        }
        
        // quit if nothing is waiting or we don't have bandwidth available
        if((forwActiveRequests.size() > 0) && ni.canAcceptOutgoingPackets()) {
            // At most one record is served per call, taken from the head, and only while the
            // network interface can accept an outgoing packet. This applies even to branches that
            // answer locally.
            MemCIDrecord mcr = (MemCIDrecord)forwActiveRequests.getFirst();
            MemCIDline mcl = (MemCIDline)contextIDcache.get(mcr);
            
            // if we're frozen
            if(frozenCap != null) {
                // if we're frozen on this capability
                if(mcl.capability.equals(frozenCap)) {
                    // A head record on the frozen capability moves to frozenReqs and the next
                    // record, if there is one, becomes the candidate; the method returns when the
                    // list runs dry.
                    forwActiveRequests.removeFirst();
                    frozenReqs.add(mcr);
                    if(forwActiveRequests.size() <= 0)
                        return;
                    mcr = (MemCIDrecord)forwActiveRequests.getFirst();
                    mcl = (MemCIDline)contextIDcache.get(mcr);
                }
            }
            
            // if the capability is waiting for an ack on its forwarding
            // pointer update
            if(capWaitingForwAck.size() > 0) {
                // Matches on capBeginning and PID only, so a capability with any offset into the
                // same segment waits for the MIG_FORW_UNFREEZE that names that segment.
                for(int i = 0; i < capWaitingForwAck.size(); i++) {
                    AdamData frCap = (AdamData)capWaitingForwAck.get(i);
                    if((mcl.capability.capBeginning() == frCap.capBeginning())
                        && (mcl.capability.capPID() == frCap.capPID())) {
                        forwActiveRequests.removeFirst();
                        capWaitingList.add(mcr);
                        if(forwActiveRequests.size() <= 0)
                            return;
                        mcr = (MemCIDrecord)forwActiveRequests.getFirst();
                        mcl = (MemCIDline)contextIDcache.get(mcr);
                    }
                }
            }
            
            // The request word's value is the offset within the capability; it is read before the
            // branch, so all three request kinds use it.
            long offset = ((AdamData)mcl.requestQueue.firstElement()).wordVal();
            if(mcl.exchange) {
                // Exchange the data at the target location for whatever was stored in this
                // perspective of this capability.
                ArrayList memory = (ArrayList)virtualMemory.get(mcl.capability.capPID());
                // The word at the capability's beginning, in the memory for its PID, is the
                // current pointer to the data. It is either the capability itself, as set up by
                // handleRequests, or a newer location written by a MIG_FORW_UPDATE.
                AdamData pointer = ((AdamData)memory.get((int)mcl.capability.capBeginning())).deepCopy();
                if(pointer == null) {
                    System.out.println("Unexpected null pointer in resolving remote load forwarding pointer");
                    System.out.println("Cycles: " + pn.cycles +
                            " node: " + mID);
                }
                // A pointer into this node's own PID means the segment was migrated here, so the
                // exchange is done in place instead of over the network.
                if(pointer.capPID() == mID) {
                    // The beginning word of the migrated-in copy is checked as well. If it carries
                    // bit 4, the data has moved on, so the local pointer is replaced and the
                    // record is rotated to the tail to be retried.
                    AdamData fpointer = ((AdamData)((ArrayList)virtualMemory.get(mID)).get((int)pointer.capBeginning()));
                    if((fpointer != null) && fpointer.isCap() && ((fpointer.capType() & 4) != 0)) {
                        // The data was migrated on again. Update the local capability,
                        // then reissue the request.
                        handleVirtualPointer(fpointer);
                        memory.set((int)mcl.capability.capBeginning(), fpointer.deepCopy());
                        forwActiveRequests.remove(0);
                        // Rotating the record to the tail instead of serving it lets the retry
                        // read the updated pointer on a later call.
                        forwActiveRequests.add(mcr);
                        System.out.println("****************************** migrated out of a migrated in (exch)***********");
                        return;
                    }
                    
                    MemCIDrecord myDataRec = mcl.coordinatePair;
                    MemCIDline myData = (MemCIDline)contextIDcache.get(myDataRec);
                    AdamData toStore = (AdamData)myData.requestQueue.firstElement();

                    // The request offset is added to the pointer, not to the requester's
                    // capability; a pointer base of 302 with offset 3 gives index 305.
                    AdamData storeoff = pointer.addToCap(offset);
                    if(storeoff == null) System.out.println("Exchange capability bounds violation, need to figure out how to deal with this...");
                    long index = storeoff.capBase();
                    memory = (ArrayList)virtualMemory.get(mID);
                    AdamData exchanged = (((AdamData)memory.get((int)index)).deepCopy());

                    // setup the return and store destinations of the exchanged data
                    memory.set((int)index,toStore.deepCopy());
                    // The old word goes to the exchange destination. The reply's memory capability
                    // is the requester's own capability plus the offset, not the relocated
                    // address.
                    responseDelay.intake(exchanged);
                    responseDelayCID.intake(mcl.exchCapability);
                    responseDelayVQN.intake(new Integer(mcl.exchQueue));
                    responseDelayMemCID.intake(mcl.capability.addToCap(offset));

                    // clear these out so we don't spin on just this instruction
                    myData.requestQueue.remove(0);
                    mcl.requestQueue.remove(0);
                    // An exchange consumes one word from each half, and the record leaves the list
                    // after a single word, unlike a load.
                    forwActiveRequests.remove(0);
                }
                else {
                    MemCIDrecord myDataRec = mcl.coordinatePair;
                    MemCIDline myData = (MemCIDline)contextIDcache.get(myDataRec);
                    AdamData toStore = (AdamData)myData.requestQueue.firstElement();
                    
                    // construct the packet
                    TransportPacket tpkt = new TransportPacket();
                    tpkt.creationTime = pn.cycles;
                    // Sent to the node named by the pointer's PID, whose MEM_NONLOCAL_EXCH handler
                    // performs the swap and replies with MEM_NONLOCAL_EXCH_RET.
                    tpkt.destAddr = new AdamData((short)0,(short)0,(short)0,0,(short)0,pointer.capPID(),mcl.coordinatePair.sourceCID.capBase());
                    tpkt.destVQN = 0;
                    tpkt.sourceAddr = new AdamData((short)0,(short)0,(short)0,mcl.exchCapability.capPID(),(short)0,mID,mcl.exchCapability.capBase());
                    tpkt.sourceVQN = 9;
                    tpkt.type = TransportPacket.ADMIN_TYPE;
                    tpkt.payload = new Vector();
                    tpkt.payload.add(new AdamData(TransportPacket.MEM_NONLOCAL_EXCH,7));
                    AdamData storeoff = pointer.addToCap(offset);
                    if(storeoff == null) {
                        System.out.println("Null ptr exception in build MEM_NONLOCAL_EXCH packet.");
                        System.out.println("cycles: " + pn.cycles +
                                " id: " + mID);
                    }
                    // The MEM_NONLOCAL_EXCH handler reads payload entries 1 to 5 in this order:
                    // target, value, reply CID, reply VQN and reference capability.
                    tpkt.payload.add(storeoff);
                    tpkt.payload.add(toStore);
                    tpkt.payload.add(mcl.exchCapability);
                    tpkt.payload.add(new AdamData(mcl.exchQueue,7));
                    tpkt.payload.add(mcl.capability);
                    ni.xportTxReq(tpkt);

                    // clear these out so we don't spin on just this instruction
                    mcl.requestQueue.remove(0);
                    myData.requestQueue.remove(0);
                    forwActiveRequests.remove(0);
                }
            }
            else if(mcl.loadStore) { // load
                // Load branch: the same pointer lookup as the exchange branch, but a local cached
                // copy is tried first.
                ArrayList memory = (ArrayList)virtualMemory.get(mcl.capability.capPID());
                AdamData pointer = ((AdamData)memory.get((int)mcl.capability.capBeginning())).deepCopy();
                if(pointer == null) {
                    System.out.println("Unexpected null pointer in resolving remote load forwarding pointer");
                    System.out.println("Cycles: " + pn.cycles +
                            " node: " + mID);
                }
                
                // check the cache prior to handling the request. The check uses the translated version of
                // the in-node capability
                AdamData cOffset = mcl.capability.addToCap(offset);
                // The cache slot is the requester-side position, capability plus offset, in the
                // same PID memory. The MEM_NONLOCAL_LD_RET handler writes immutable returned words
                // there, and immutable words stripped at migration keep dVALID, so both kinds can
                // be reused.
                AdamData cached = (AdamData)memory.get((int)cOffset.capBase());
                // The slot is used only if it holds a non-capability word that is immutable and
                // valid. A null, a capability, a mutable word or an invalid one sends the load on.
                if((cached == null) || (cached.isCap()) || (cached.isCap()) || (cached.dTagMutable()) || !(cached.dTagValid())) {
                    // A pointer into this node's PID means the data was migrated in, so it is read
                    // straight from local memory after checking that it has not moved on.
                    if(pointer.capPID() == mID) {
                        AdamData loadoff = pointer.addToCap(offset);
                        if(loadoff == null) System.out.println("Load capability bounds violation, need to figure out how to deal with this...");
                        long index = loadoff.capBase();
                        memory = (ArrayList)virtualMemory.get(mID);
                        AdamData fpointer = ((AdamData)memory.get((int)pointer.capBeginning()));
                        if((fpointer != null) && fpointer.isCap() && ((fpointer.capType() & 4) != 0)) {
                            // The data was migrated on again. Update the local capability,
                            // then reissue the request.
                            handleVirtualPointer(fpointer);
                            memory.set((int)mcl.capability.capBeginning(), fpointer.deepCopy());
                            forwActiveRequests.remove(0);
                            forwActiveRequests.add(mcr);
                            return;
                        }
                        // The reply goes to the data half named by coordinatePair and is tagged
                        // with the requester's capability plus offset.
                        responseDelay.intake(((AdamData)memory.get((int)index)).deepCopy());
                        responseDelayCID.intake(mcl.coordinatePair.sourceCID);
                        responseDelayVQN.intake(new Integer(mcl.coordinatePair.sourceVQN));
                        responseDelayMemCID.intake(mcl.capability.addToCap(offset));

                        // clear this out so we don't spin on just this instruction
                        mcl.requestQueue.remove(0);
                        // A load record stays at the head until every queued offset is served, so
                        // one record can produce several replies over successive calls.
                        if(mcl.requestQueue.size() == 0)
                            forwActiveRequests.remove(0);
                    }
                    else {
                        // construct the packet.
                        TransportPacket tpkt = new TransportPacket();
                        tpkt.creationTime = pn.cycles;
                        // The request goes to the node in the pointer's PID. Its MEM_NONLOCAL_LD
                        // handler answers with MEM_NONLOCAL_LD_RET or, if the data has moved, with
                        // MIG_FORW_UPDATE.
                        tpkt.destAddr = new AdamData((short)0,(short)0,(short)0,0,(short)0,pointer.capPID(),mcl.coordinatePair.sourceCID.capBase());
                        tpkt.destVQN = 0;
                        tpkt.sourceAddr = new AdamData((short)0,(short)0,(short)0,mcl.coordinatePair.sourceCID.capPID(),(short)0,mID,mcl.coordinatePair.sourceCID.capBase());
                        tpkt.sourceVQN = -1;
                        tpkt.type = TransportPacket.ADMIN_TYPE;
                        tpkt.payload = new Vector();
                        tpkt.payload.add(new AdamData(TransportPacket.MEM_NONLOCAL_LD,7));
                        AdamData loadoff = pointer.addToCap(offset);
                        if(loadoff == null) {
                            System.out.println("Capability bounds violation in remote load request");
                            System.out.println("Original capability: " + mcl.capability.descString());
                            System.out.println("Original capability segment size: " + mcl.capability.capSegmentSize());
                            System.out.println("Requested offset: " + offset);
                            System.out.println("Source ID: " + mID);
                            System.out.println("Current cycle count: " + pn.cycles);
                        }
                        // The MEM_NONLOCAL_LD handler reads payload entries 1 to 4: load target,
                        // reply CID, reply VQN and reference capability.
                        tpkt.payload.add(loadoff);
                        tpkt.payload.add(mcl.coordinatePair.sourceCID);
                        tpkt.payload.add(new AdamData(mcl.coordinatePair.sourceVQN,7));
                        tpkt.payload.add(mcl.capability);
                        ni.xportTxReq(tpkt);
                        
                        // clear these out so we don't spin on just this instruction
                        mcl.requestQueue.remove(0);
                        if(mcl.requestQueue.size() == 0)
                            forwActiveRequests.remove(0);
                    }
                }
                else {
                    // return the cached value
                    System.out.println("cached data was used...");
                    // Cache hit: no packet is sent; the copy is replied through the usual delays
                    // and the offset is consumed as if it had been served.
                    responseDelay.intake(cached.deepCopy());
                    responseDelayCID.intake(mcl.coordinatePair.sourceCID);
                    responseDelayVQN.intake(new Integer(mcl.coordinatePair.sourceVQN));
                    responseDelayMemCID.intake(mcl.capability.addToCap(offset));

                    // clear this out so we don't spin on just this instruction
                    mcl.requestQueue.remove(0);
                    if(mcl.requestQueue.size() == 0)
                        forwActiveRequests.remove(0);
                }
            }
            else { // store
                // Store branch: it needs the address half's offset and the data half's first
                // queued value.
                ArrayList memory = (ArrayList)virtualMemory.get(mcl.capability.capPID());
                AdamData pointer = ((AdamData)memory.get((int)mcl.capability.capBeginning())).deepCopy();
                if(pointer == null) {
                    System.out.println("Unexpected null pointer in resolving remote load forwarding pointer");
                    System.out.println("Cycles: " + pn.cycles +
                            " node: " + mID);
                }
                // The migrated-in case is handled like the exchange branch: check for a further
                // move, then write locally and acknowledge.
                if(pointer.capPID() == mID) {
                    AdamData fpointer = ((AdamData)((ArrayList)virtualMemory.get(mID)).get((int)pointer.capBeginning()));
                    if((fpointer != null) && fpointer.isCap() && ((fpointer.capType() & 4) != 0)) {
                        // The data was migrated on again. Update the local capability,
                        // then reissue the request.
                        handleVirtualPointer(fpointer);
                        memory.set((int)mcl.capability.capBeginning(), fpointer.deepCopy());
                        forwActiveRequests.remove(0);
                        forwActiveRequests.add(mcr);
                        System.out.println("****************************** migrated out of a migrated in (store)***********");
                        return;
                    }
                    
                    MemCIDrecord myDataRec = mcl.coordinatePair;
                    MemCIDline myData = (MemCIDline)contextIDcache.get(myDataRec);
                    AdamData toStore = (AdamData)myData.requestQueue.firstElement();

                    AdamData storeoff = pointer.addToCap(offset);
                    if(storeoff == null) System.out.println("Store capability bounds violation, need to figure out how to deal with this...");
                    long index = storeoff.capBase();
                    memory = (ArrayList)virtualMemory.get(mID);

                    memory.set((int)index,toStore.deepCopy());
                    // The ack names the requester's capability plus the offset, so the requester
                    // can match it with the store it issued.
                    fireStoreAck(mcl.capability.addToCap(offset), mcl.coordinatePair.sourceCID, mcl.coordinatePair.sourceVQN);

                    // clear these out so we don't spin on just this instruction
                    myData.requestQueue.remove(0);
                    mcl.requestQueue.remove(0);
                    forwActiveRequests.remove(0);
                }
                else {
                    MemCIDrecord myDataRec = mcl.coordinatePair;
                    MemCIDline myData = (MemCIDline)contextIDcache.get(myDataRec);
                    AdamData toStore = (AdamData)myData.requestQueue.firstElement();
                    
                    // construct the packet.
                    TransportPacket tpkt = new TransportPacket();
                    tpkt.creationTime = pn.cycles;
                    // Sent to the node in the pointer's PID; its MEM_NONLOCAL_ST handler reads
                    // entries 1 to 4 as target, value, reference capability and ack destination.
                    tpkt.destAddr = new AdamData((short)0,(short)0,(short)0,0,(short)0,pointer.capPID(),mcl.coordinatePair.sourceCID.capBase());
                    tpkt.destVQN = 0;
                    tpkt.sourceAddr = new AdamData((short)0,(short)0,(short)0,mcl.coordinatePair.sourceCID.capPID(),(short)0,mID,mcl.coordinatePair.sourceCID.capBase());
                    tpkt.sourceVQN = -1;
                    tpkt.type = TransportPacket.ADMIN_TYPE;
                    tpkt.payload = new Vector();
                    tpkt.payload.add(new AdamData(TransportPacket.MEM_NONLOCAL_ST,7));
                    AdamData storeoff = pointer.addToCap(offset);
                    tpkt.payload.add(storeoff);
                    tpkt.payload.add(toStore);
                    tpkt.payload.add(mcl.capability);
                    tpkt.payload.add(mcl.coordinatePair.sourceCID);
                    ni.xportTxReq(tpkt);
                    
                    // clear these out so we don't spin on just this instruction
                    myData.requestQueue.remove(0);
                    mcl.requestQueue.remove(0);
                    // The store counts as issued once sent. The far node later sends the ack
                    // straight to the data half's CID carried in entry 4.
                    forwActiveRequests.remove(0);
                }
            }
        }
    }
    
    /**
     * Memory segment allocation function. Allocates a segment of numWords words (plus the
     * forwarding pointer words) on this node. If the request is for this node and a return
     * CID is given, the capability is queued as a response and null is returned; otherwise
     * the capability is returned.
     */
    public AdamData handleAllocate(int numWords, AdamData retCID, short retVQN, int memID) {
        // add the forwarding pointer words to each segment
        numWords += FORW_OFFSET;

        // The padded size is counted, so totalAllocationReq includes the FORW_OFFSET header words.
        totalAllocationReq += numWords;
        
        // generated capability information
        short block = 0;
        short length = 0;

        // determine the block size and the segment length
        long oldAllocPtr = allocationPointer;
        // After padding, a request under 16 words uses block 63 with length numWords - 1 and no
        // alignment; a 5-word request becomes 7 words with length 6.
        if(numWords < 16) { // special case for small segments
            block = 63;
            length = (short)(numWords-1);
        } 
        else if(numWords > 0) {
            // Computes one more than the index of the highest set bit by shifting left until the
            // sign bit is set. For 100 (highest bit 6), the loop runs 25 times and leaves count at
            // 7.
            int count = 32;
            int test = numWords;
            while(test >= 0) {
                test = test << 1;
                count--;
            }
            // An exact power of two uses one block of that size: 16 gives count 5, block 4 and
            // length 0, and 16 words are reserved.
            if((1 << (count-1)) == numWords) {
                block = (short)(count-1);
                length = 0;
            }
            else {
                // Otherwise the block is chosen so that numWords >> block is between 8 and 15, and
                // length + 1 blocks are reserved. For 100, that gives block 3, length 12, and 13
                // blocks of 8, which is 104 words.
                block = (short)(count-4);
                length = (short)(numWords >> block);
            }
        }
        else {
            System.out.println("Allocate violation, zero-length capability requested");
        }

        // align the allocation pointer to the block size
        if(block != 63) { // block 63 marks a small segment, which is not aligned
            // Rounds down to a block multiple and then adds one block, so the base is the next
            // multiple strictly above the pointer. 100 with block 3 becomes 104, and an already
            // aligned 96 also becomes 104.
            allocationPointer = allocationPointer - allocationPointer % (1L << block);
            allocationPointer = allocationPointer + (1L << block);
        }
        
        // create the capability and increment the allocation counter
        short squid = (short)(Math.random() * 32);
        // The capability starts at the aligned pointer, before the pointer is advanced past the
        // segment. Before it is handed out, it is shifted by FORW_OFFSET, so its base lies two
        // words past the segment start, where a forwarding pointer goes; updateMigration relies on
        // base minus beginning being 2.
        AdamData retVal = new AdamData(block,length,(short)0,438,squid,mID,allocationPointer);
            // default permission of 110 110 110 = 438 is set above
        ArrayList memory = (ArrayList)virtualMemory.get(mID);
        if(block == 63) {
            // A small segment advances the pointer by exactly numWords, with no alignment gap.
            allocationPointer += length + 1;
            // Appends from the old pointer onward, gap included, so each call extends the node's
            // own list by the distance the pointer moved, and list index i stays equal to address
            // i.
            for(long i = oldAllocPtr; i < allocationPointer; i++) {
                // Addresses 0 and 1 are reached only by an allocation that starts there; they get
                // a zero-field capability word instead of a data word.
                if(i < 2) // the first two words of the memory
                    memory.add(new AdamData((short)0,(short)0,(short)0,0,(short)0,0,0));
                else {
                    // When memID is this node, each new word is a data word built from 0 and 4;
                    // for another memID, the slot is left null.
                    if(memID == mID)
                        memory.add(new AdamData((long)0,4));
                    else
                        memory.add(null);
                }
            }
        }
        else {
            // An aligned segment advances the pointer by (length + 1) blocks; block 3 with length
            // 12 reserves 104 words.
            allocationPointer += (1L << block)*(length+1);
            for(long i = oldAllocPtr; i < allocationPointer; i++) {
                if(i < 2) // the first two words of the memory
                    memory.add(new AdamData((short)0,(short)0,(short)0,0,(short)0,0,0));
                else {
                    if(memID == mID)
                        memory.add(new AdamData((long)0,4));
                    else
                        memory.add(null);
                }
            }
        }
        prof.memAllocPtr(allocationPointer);
        prof.memWordsAllocated(totalAllocationReq);

        // add in the forwarding pointer offset in the capability itself
        retVal = retVal.addToCap(MemNode.FORW_OFFSET);

        // return the capability
        if((memID == mID) && (retCID != null)) {
            // queue the capability as a response to the requester
            responseDelay.intake(retVal);
            responseDelayCID.intake(retCID);
            responseDelayVQN.intake(new Integer(retVQN));
            responseDelayMemCID.intake(retVal);
            // A request from the network that carries a return CID is answered through the
            // response queues, and the caller receives null. The migration allocation path passes
            // null as retCID and gets the capability back to send itself.
            return null;
        }
        else
            return retVal;
    }
    
    /**
     * Fire an ack back to a store
     */
    public void fireStoreAck(AdamData refCapPlusOffset, AdamData requestorCID, short requestorVQN) {
        // fire a return for delivery
        TransportPacket spkt = new TransportPacket();
        spkt.type = TransportPacket.ADMIN_TYPE;
        spkt.creationTime = pn.cycles;
        // The source is this node's memory address with a zero field. The destination is a copy of
        // the requester's CID and its VQN.
        spkt.sourceAddr = new AdamData((short)0,(short)0,(short)0,0,(short)0,mID,0);
        spkt.sourceVQN = -1;
        spkt.destAddr = requestorCID.deepCopy();
        spkt.destVQN = requestorVQN;
        spkt.payload = new Vector();
        spkt.payload.add(new AdamData(TransportPacket.MEM_STORE_ACK,7));
        spkt.payload.add(refCapPlusOffset.deepCopy());

        // The ack is not sent here: assert_ sends queued acks only after every pending reply has
        // gone out in that call.
        storeResponses.add(spkt);
    }
    
    /**
     * Update loop for the memory node
     */
    public void update() {

        // update the memory profiler and issue migrations
        memProfiler.update();
        // The profiler is updated on every call whether or not migration is enabled;
        // issueMigration runs only when doMigration is set.
        if(doMigration) issueMigration();
        
        // update the network interface
        ni.update();
        
        // update the counter delays
        responseDelay.update();
        // The four delays are ticked together, before any new intake in this call.
        responseDelayCID.update();
        responseDelayVQN.update();
        responseDelayMemCID.update();
        
        // condition the current migration
        if((curMig == null) && (migrationRequestQueue.size() > 0)) {
            // A new migration starts only when none is active. updateMigration then runs in the
            // same call, so state 0 can send its allocation request at once.
            curMig = (MemDataMigrationRec)migrationRequestQueue.getFirst();
            migrationRequestQueue.remove(0);
        }
        
        // advance the current migration
        updateMigration();
        
        int numActiveReqsProcessed = 0;

        // Profiler update
        prof.memPeakPendingReqs(activeRequests.size());
        // Both profiler calls receive the list size before this call serves anything.
        prof.memPendingReqs(activeRequests.size());

        // condition the frozen regions
        if((frozenCap == null) && (frozenLocalReqs.size() > 0)) {
            // Once no capability is frozen, parked local records return to activeRequests from the
            // head of frozenLocalReqs.
            for(int i = 0; i < frozenLocalReqs.size(); i++) {
                activeRequests.add(frozenLocalReqs.getFirst());
                frozenLocalReqs.removeFirst(); // it's "unfrozen"
            }
        }
        
        // now process.
        local:
        while((numActiveReqsProcessed < MemNode.curNiIncomingThreshold) && (activeRequests.size() > 0)) {
            // Up to curNiIncomingThreshold (2) records are served from the head per call. Records
            // handed to forwActiveRequests through continue do not count toward that limit.
            MemCIDrecord mcr = (MemCIDrecord)activeRequests.firstElement();
            MemCIDline mcl = (MemCIDline)contextIDcache.get(mcr);
            if(frozenCap != null) {
                // Only the head is tested against frozenCap. A match is parked and the next record
                // becomes the candidate, or the loop exits if none is left.
                if(mcl.capability.equals(frozenCap)) {
                    activeRequests.remove(0);
                    frozenLocalReqs.add(mcr);
                    if(activeRequests.size() <= 0)
                        break; // fall out to nonlocal req handler
                    mcr = (MemCIDrecord)activeRequests.firstElement();
                    mcl = (MemCIDline)contextIDcache.get(mcr);
                }
            }
            
            // if the capability is waiting for an ack on its forwarding
            // pointer update
            if(capWaitingForwAck.size() > 0) {
                // Same beginning-and-PID match as in handleNonlocalRequests; a matching record
                // waits in capLocalWaitingList for MIG_FORW_UNFREEZE.
                for(int i = 0; i < capWaitingForwAck.size(); i++) {
                    AdamData frCap = (AdamData)capWaitingForwAck.get(i);
                    if((mcl.capability.capBeginning() == frCap.capBeginning())
                        && (mcl.capability.capPID() == frCap.capPID())) {
                        activeRequests.remove(0);
                        capLocalWaitingList.add(mcr);
                        if(activeRequests.size() <= 0)
                            break local; // fall out to nonlocal req handler
                        mcr = (MemCIDrecord)activeRequests.firstElement();
                        mcl = (MemCIDline)contextIDcache.get(mcr);
                    }
                }
            }
            
            // FIXME: This is a distance-blind memory model.
            long offset = ((AdamData)mcl.requestQueue.firstElement()).wordVal();
            
            // notify the memory profiler of this access
            memProfiler.recordCapAccess(mcl.capability, mcl.coordinatePair.sourceCID);

            // Exchange is tested before loadStore, because exchange lines are registered with
            // loadStore false and would otherwise be served as stores.
            if(mcl.exchange) {
                // Exchange the data at the target location for whatever was stored in this
                // perspective of this capability.
                MemCIDrecord myDataRec = mcl.coordinatePair;
                MemCIDline myData = (MemCIDline)contextIDcache.get(myDataRec);
                AdamData toStore = (AdamData)myData.requestQueue.firstElement();

                // A local request adds the offset to the record's own capability and reads that
                // word from this node's memory.
                AdamData storeoff = mcl.capability.addToCap(offset);
                if(storeoff == null) System.out.println("Exchange capability bounds violation, need to figure out how to deal with this...");
                long index = storeoff.capBase();
                ArrayList memory = (ArrayList)virtualMemory.get(mID);
                AdamData exchanged = (((AdamData)memory.get((int)index)).deepCopy());

                // A word whose primary mark has been cleared was moved away by a migration from
                // this node. The record is therefore marked forwarded and handed to
                // forwActiveRequests, where the beginning word supplies the new location.
                if(exchanged.isCap()) {
                    if (((exchanged.capType() & AdamData.cPRIMARY) == 0) || (!exchanged.dTagPrimary())) {
                        // It turns out the location was marked as a forwarding location.
                        mcl.forwarded = true;

                        // Mark the request as forwarded to double-check that if a request is
                        // forwarded and a new capability is added, it gets added in.
                        forwActiveRequests.add(mcr);
                        activeRequests.remove(0);
                        continue;
                    }
                } else {
                    if (!exchanged.dTagPrimary()) {
                        // It turns out the location was marked as a forwarding location.
                        mcl.forwarded = true;

                        // Mark the request as forwarded to double-check that if a request is
                        // forwarded and a new capability is added, it gets added in.
                        forwActiveRequests.add(mcr);
                        activeRequests.remove(0);
                        continue;
                    }
                }

                // The old word goes to the exchange destination, and the new value comes from the
                // data half's first queued word.
                memory.set((int)index,toStore.deepCopy());
                responseDelay.intake(exchanged);
                responseDelayCID.intake(mcl.exchCapability);
                responseDelayVQN.intake(new Integer(mcl.exchQueue));
                responseDelayMemCID.intake(storeoff);

                // clear these out so we don't spin on just this instruction
                myData.requestQueue.remove(0);
                mcl.requestQueue.remove(0);
                activeRequests.remove(0);
            }
            else if(mcl.loadStore) {
                // The load target is the capability plus the offset, read from this node's own
                // memory.
                AdamData loadoff = mcl.capability.addToCap(offset);
                if(loadoff == null) System.out.println("Load capability bounds violation, need to figure out how to deal with this...");
                long index = loadoff.capBase();
                ArrayList memory = (ArrayList)virtualMemory.get(mID);
                AdamData loadData = (((AdamData)memory.get((int)index)).deepCopy());

                // A capability word is tested for cPRIMARY in its type and a data word with
                // dTagPrimary; if either mark is cleared, the word has been migrated away.
                if(loadData.isCap()) {
                    if(((loadData.capType() & AdamData.cPRIMARY) == 0)) {
                        // It turns out the location was marked as a forwarding location.
                        mcl.forwarded = true;

                        // Mark the request as forwarded to double-check that if a request is
                        // forwarded and a new capability is added, it gets added in.
                        forwActiveRequests.add(mcr);
                        activeRequests.remove(0);
                        continue;
                    }
                } else { // data case
                    if(!loadData.dTagPrimary()) {
                        // It turns out the location was marked as a forwarding location.
                        mcl.forwarded = true;

                        // Mark the request as forwarded to double-check that if a request is
                        // forwarded and a new capability is added, it gets added in.
                        forwActiveRequests.add(mcr);
                        activeRequests.remove(0);
                        continue;
                    }
                }
                
                // The reply goes to the load's data half, and its memory capability is the
                // capability plus the offset.
                responseDelay.intake(loadData);
                responseDelayCID.intake(mcl.coordinatePair.sourceCID);
                responseDelayVQN.intake(new Integer(mcl.coordinatePair.sourceVQN));
                responseDelayMemCID.intake(loadoff);

                // clear these out so we don't spin on just this instruction
                mcl.requestQueue.remove(0);
                // The record stays at the head while more offsets are queued, so the next loop
                // pass serves the next offset.
                if(mcl.requestQueue.size() == 0) {
                    activeRequests.remove(0);
                }
            }
            else {
                // Store branch: the value comes from the data half's first queued word, and the
                // target is the address capability plus the offset.
                MemCIDrecord myDataRec = mcl.coordinatePair;
                MemCIDline myData = (MemCIDline)contextIDcache.get(myDataRec);
                AdamData toStore = (AdamData)myData.requestQueue.firstElement();

                AdamData storeoff = mcl.capability.addToCap(offset);
                if(storeoff == null) System.out.println("Store capability bounds violation, need to figure out how to deal with this...");
                long index = storeoff.capBase();
                ArrayList memory = (ArrayList)virtualMemory.get(mID);
                // displaced is read only to test its tags; it is then overwritten and not
                // returned.
                AdamData displaced = (((AdamData)memory.get((int)index)).deepCopy());

                if(displaced.isCap()) {
                    if(((displaced.capType() & AdamData.cPRIMARY) == 0) || (!displaced.dTagPrimary())) {
                        // It turns out the location was marked as a forwarding location.
                        mcl.forwarded = true;
                        
                        // Mark the request as forwarded to double-check that if a request is
                        // forwarded and a new capability is added, it gets added in.
                        forwActiveRequests.add(mcr);
                        activeRequests.remove(0);
                        continue;
                    }
                } else {
                    if(!displaced.dTagPrimary()) {
                        // It turns out the location was marked as a forwarding location.
                        mcl.forwarded = true;

                        // Mark the request as forwarded to double-check that if a request is
                        // forwarded and a new capability is added, it gets added in.
                        forwActiveRequests.add(mcr);
                        activeRequests.remove(0);
                        continue;
                    }
                }

                // The value is written before the ack is queued, and the ack names the capability
                // plus the offset as its memory address.
                memory.set((int)index,toStore.deepCopy());
                
                if (debug) {
                    if (offset == 84L) {
                        System.out.println("Memnode got 84L store ");
                        System.out.println("   sending ack to " + mcl.coordinatePair.sourceCID.descString() + " VQN: " + mcl.coordinatePair.sourceVQN);
                        System.out.println("   memcap is :" + storeoff.descString());
                    }
                }

                // send the store ack back to the requester
                fireStoreAck(storeoff, mcl.coordinatePair.sourceCID, mcl.coordinatePair.sourceVQN);

                // clear these out so we don't spin on just this instruction
                myData.requestQueue.remove(0);
                mcl.requestQueue.remove(0);
                activeRequests.remove(0);
            }
            // Only requests that were actually served count toward the per-call limit.
            numActiveReqsProcessed++;
        } 
        
        // handle forwarded requests
        handleNonlocalRequests();
        
        // process incoming network packets
        if((processingDelayChan1 == 0) || (processingDelayChan2 == 0)) {
            // With both channel delays at zero, up to two packets are handled per call; with
            // exactly one of them nonzero, the count starts at 1, leaving room for one.
            int numIncomingProcessed = 0;
            if((processingDelayChan1 != 0) || (processingDelayChan2 != 0))
                numIncomingProcessed = 1;
            for(; (numIncomingProcessed < MemNode.curNiIncomingThreshold) && (curNiIncoming.size() > 0); numIncomingProcessed++) {
                // The packet is taken from the head but removed only after its case has run,
                // including packets that were parked in nonLocalReqWaitingList.
                TransportPacket tpkt = (TransportPacket)curNiIncoming.firstElement();
                switch(tpkt.type) {
                    case TransportPacket.SHORTDATA_TYPE: {
                        // request word for a context ID/VQN pair
                        Vector/*<AdamData>*/ payload = tpkt.payload;
                        // The first payload word is the request word. The key record is rebuilt
                        // from the packet's source address and VQN, the same pair the init
                        // handlers registered.
                        AdamData ad = (AdamData)payload.firstElement();
                        payload.remove(0);
                        MemCIDrecord mcr = new MemCIDrecord();
                        mcr.sourceCID = tpkt.sourceAddr;
                        mcr.sourceVQN = tpkt.sourceVQN;
                        handleRequests(mcr, ad);
                        break;
                    }
                    case TransportPacket.ADMIN_TYPE: {
                        // administrative packet
                        Vector/*<AdamData>*/ payload = tpkt.payload;
                        // The first payload word of an admin packet is its sub-code; each case
                        // reads the remaining entries by position.
                        int adminCode = (int)((AdamData)payload.firstElement()).wordVal();
                        switch(adminCode) {
                            case TransportPacket.MEM_INIT_STORE: { // store init
                                if(payload.size() < 4)
                                    System.out.println("need to insert a memory error handler HERE.");
                                // Entries 1 to 4 are the address stream's CID and VQN and the data
                                // stream's CID and VQN; the VQNs are narrowed to short.
                                AdamData sourceAddrCID = (AdamData)payload.get(1);
                                short sourceAddrVQN = (short)((AdamData)payload.get(2)).wordVal();
                                AdamData sourceDataCID = (AdamData)payload.get(3);
                                short sourceDataVQN = (short)((AdamData)payload.get(4)).wordVal();
                                handleStoreInit(sourceAddrCID, sourceAddrVQN, sourceDataCID, sourceDataVQN);
                                break;
                            }
                            case TransportPacket.MEM_INIT_LOAD: { // load init
                                if(payload.size() < 4)
                                    System.out.println("need to insert a memory error handler HERE.");
                                AdamData sourceAddrCID = (AdamData)payload.get(1);
                                short sourceAddrVQN = (short)((AdamData)payload.get(2)).wordVal();
                                AdamData sourceDataCID = (AdamData)payload.get(3);
                                short sourceDataVQN = (short)((AdamData)payload.get(4)).wordVal();
                                handleLoadInit(sourceAddrCID, sourceAddrVQN, sourceDataCID, sourceDataVQN);
                                break;
                            }
                            case TransportPacket.MEM_ALLOCATE: { // allocate
                                // Entries 1 to 3 are the word count, reply CID and reply VQN;
                                // handleAllocate queues the capability as a response.
                                int numWords = (int)((AdamData)payload.get(1)).wordVal();
                                AdamData retCID = (AdamData)payload.get(2);
                                short retVQN = (short)((AdamData)payload.get(3)).wordVal();
                                handleAllocate(numWords, retCID, retVQN, mID);
                                break;
                            }
                            case TransportPacket.MEM_NONLOCAL_LD: { // non-local load
                                // Entries 1 to 4 are the target capability, reply CID, reply VQN
                                // and the requester's reference capability.
                                AdamData loadOff = (AdamData)payload.get(1);
                                AdamData sourceCID = (AdamData)payload.get(2);
                                AdamData sourceVQN = (AdamData)payload.get(3);

                                // hold the request while its capability is frozen for migration
                                if((frozenCap != null) && (loadOff.capBeginning() == frozenCap.capBeginning())
                                    && (loadOff.capPID() == frozenCap.capPID())) {
                                    // The whole packet is parked while its segment is frozen and
                                    // returns to curNiIncoming when updateMigration finishes.
                                    nonLocalReqWaitingList.add(tpkt);
                                    break;
                                }
                                // By default, the target's own base is the index to read.
                                long index = loadOff.capBase();
                                ArrayList memory = (ArrayList)virtualMemory.get(loadOff.capPID());
                                // The beginning word of the target segment tells whether the data
                                // is here, has been migrated in, or has been forwarded.
                                AdamData pointer = ((AdamData)memory.get((int)loadOff.capBeginning())).deepCopy();
                                if(pointer == null) {
                                    System.out.println("Null pointer in non-local memory load request handler");
                                    System.out.println("Request CID: " +
                                        sourceCID.descString() + " VQN: " + sourceVQN.descString());
                                    System.out.println("Requested data: " + loadOff.descString());
                                    System.out.println("Calculated beginning: " + loadOff.capBeginning());
                                    System.out.println("My node ID: " + pn.getNodeID());
                                    System.out.println("My cycle count: " + pn.cycles);
                                    throw new NullPointerException();
                                }
                                memProfiler.recordCapAccess(loadOff, sourceCID);
                                int tags = pointer.capType();
                                AdamData loaded = null;
                                if(didForw && debugMigration) {
                                    System.out.println(">>request cap is " + loadOff.descString());
                                    System.out.println("  forw pointer is " +
                                        pointer.descString() + " with tags " + Integer.toHexString(tags));
                                    if((loadOff.capPID() == 11) && (loadOff.capBase() == 2)) {
                                        System.out.println(">>>>test data printout");
                                        for(int j = 0; j < 6; j++)
                                            System.out.println("  0x" + Integer.toHexString(j) +
                                                ": " + ((AdamData)memory.get(j)).descString());
                                    }
                                }
                                // Bit 4 on the beginning word marks a forwarding pointer.
                                if((tags & 4) != 0) {
                                    // forwarded elsewhere: return the forwarding pointer
                                    if(pointer.capPID() != mID) {
                                        // For a pointer to another node, the requester gets a
                                        // MIG_FORW_UPDATE carrying the pointer and its own
                                        // reference capability, and it reissues the load itself.
                                        returnForwardingPointer(TransportPacket.MEM_NONLOCAL_LD, pointer, loadOff, sourceCID, sourceVQN,
                                            new AdamData(0L,7), (AdamData)payload.get(4), tpkt);
                                        break;
                                    }
                                    // For a pointer into this node, its beginning word is checked
                                    // in case the migrated-in copy has been forwarded again.
                                    AdamData fpointer = (AdamData)memory.get((int)pointer.capBeginning());
                                    if((fpointer != null) && fpointer.isCap() && ((fpointer.capType() & 4) != 0)) {
                                        handleVirtualPointer(fpointer);
                                        memory.set((int)loadOff.capBeginning(), fpointer.deepCopy());
                                        System.out.println("****************************** migrated out of a migrated in (nnl)***********");
                                        returnForwardingPointer(TransportPacket.MEM_NONLOCAL_LD, fpointer, loadOff, sourceCID, sourceVQN,
                                            new AdamData(0L,7), (AdamData)payload.get(4), tpkt);
                                        break;
                                    }
                                    // migrated into this node
                                    index = pointer.capBeginning() + (loadOff.capBase() - loadOff.capBeginning());
                                    // Migrated in: the in-segment offset (base minus beginning) is
                                    // applied to the new beginning. Beginning 100, base 105 and
                                    // pointer beginning 300 give index 305.
                                    loaded = ((AdamData)memory.get((int)index)).deepCopy();
                                }
                                loaded = ((AdamData)memory.get((int)index)).deepCopy();

                                // return the loaded data
                                TransportPacket rpkt = new TransportPacket();
                                rpkt.creationTime = pn.cycles;
                                rpkt.destAddr = tpkt.sourceAddr;
                                rpkt.destVQN = tpkt.sourceVQN;
                                rpkt.sourceAddr = tpkt.destAddr;
                                rpkt.sourceVQN = tpkt.destVQN;
                                rpkt.type = TransportPacket.ADMIN_TYPE;
                                rpkt.payload = new Vector();
                                rpkt.payload.add(new AdamData(TransportPacket.MEM_NONLOCAL_LD_RET,7));
                                rpkt.payload.add(loaded);
                                rpkt.payload.add(sourceCID);
                                rpkt.payload.add(sourceVQN);
                                rpkt.payload.add(loadOff);
                                AdamData refCap = (AdamData)payload.get(4);
                                // The reference position is the requester's capability plus (base
                                // - beginning - FORW_OFFSET). Base 105 and beginning 100 add 3,
                                // the offset the requester asked for, and the LD_RET handler uses
                                // that position as its cache slot.
                                refCap = refCap.addToCap(loadOff.capBase() - loadOff.capBeginning() - FORW_OFFSET);
                                rpkt.payload.add(refCap);
                                ni.xportTxReq(rpkt);
                                break;
                            }
                            case TransportPacket.MEM_NONLOCAL_ST: { // non-local store
                                // Entries 1 to 4 are the target, the value, the requester's
                                // reference capability and the ack destination.
                                AdamData storeOff = (AdamData)payload.get(1);
                                AdamData storeData = (AdamData)payload.get(2);
                                AdamData storeAckDest = (AdamData)payload.get(4);

                                // hold the request while its capability is frozen for migration
                                if((frozenCap != null) && (storeOff.capBeginning() == frozenCap.capBeginning())
                                    && (storeOff.capPID() == frozenCap.capPID())) {
                                    nonLocalReqWaitingList.add(tpkt);
                                    break;
                                }
                                long index = storeOff.capBase();
                                ArrayList memory = (ArrayList)virtualMemory.get(storeOff.capPID());
                                AdamData pointer = ((AdamData)memory.get((int)storeOff.capBeginning())).deepCopy();
                                if(pointer == null) {
                                    System.out.println("Null pointer in non-local memory load request handler");
                                    System.out.println("Request CID: " +
                                        tpkt.sourceAddr.descString() + " VQN: " + tpkt.sourceVQN);
                                    System.out.println("Requested data: " + storeOff.descString());
                                    System.out.println("Calculated base: " + storeOff.capBase());
                                    System.out.println("My node ID: " + pn.getNodeID());
                                    System.out.println("My cycle count: " + pn.cycles);
                                    throw new NullPointerException();
                                }
                                memProfiler.recordCapAccess(storeOff, storeAckDest);
                                int tags = pointer.capType();
                                // For a forwarded segment, there are two cases. If the data was
                                // migrated in here, the value is written at the relocated index
                                // and acknowledged. If the pointer names another node, it is sent
                                // back to the requester as a MIG_FORW_UPDATE.
                                if((tags & 4) != 0) {
                                    if(pointer.capPID() == mID) {
                                        AdamData fpointer = (AdamData)memory.get((int)pointer.capBeginning());
                                        if((fpointer != null) && fpointer.isCap() && ((fpointer.capType() & 4) != 0))
                                            System.out.println("****************************** migrated out of a migrated in (nonlocalst--fucked)***********");
                                        // Same relocation as in the load case: new beginning plus
                                        // (base - beginning).
                                        index = pointer.capBeginning() + (storeOff.capBase() - storeOff.capBeginning());
                                        memory.set((int)index, storeData.deepCopy());
                                        // The ack names the requester's capability plus its offset
                                        // and goes to the ack destination taken from the packet.
                                        fireStoreAck(((AdamData)payload.get(3)).addToCap(storeOff.capBase() - storeOff.capBeginning() - FORW_OFFSET), storeAckDest, (short)-3);
                                        break;
                                    }
                                    // forwarded elsewhere: return the forwarding pointer
                                    returnForwardingPointer(TransportPacket.MEM_NONLOCAL_ST, pointer, storeOff, storeAckDest,
                                        new AdamData(-1L,7), storeData, (AdamData)payload.get(3), tpkt);
                                    break;
                                }
                                // Plain case: the segment is still here, so the value is written
                                // at the target base.
                                memory.set((int)index, storeData.deepCopy());
                                AdamData refCap = (AdamData)payload.get(3);
                                fireStoreAck(refCap.addToCap(storeOff.capBase() - storeOff.capBeginning() - FORW_OFFSET),
                                    storeAckDest, (short)-3);
                                break;
                            }
                            case TransportPacket.MEM_NONLOCAL_LD_RET:
                            case TransportPacket.MEM_NONLOCAL_EXCH_RET: { // non-local load or exchange return
                                // The reply is appended straight to the response lists instead of
                                // going through the four delay intakes, with all four lists
                                // extended together. Entries 1, 2, 3 and 5 become the word, CID,
                                // VQN and memory capability.
                                responses.add(payload.get(1));
                                responsesCID.add(payload.get(2));
                                responsesVQN.add(new Integer((int)((AdamData)payload.get(3)).wordVal()));
                                responsesMemCID.add(payload.get(5));

                                // keep a local copy of the returned data
                                AdamData refCap = (AdamData)payload.get(5);
                                AdamData retDat = (AdamData)payload.get(1);
                                // Immutable words are also copied into local memory at the
                                // reference capability's base, the slot handleNonlocalRequests
                                // checks before sending another load.
                                if((retDat.tagVal() & AdamData.dMUTABLE) == 0) {
                                    ArrayList memory = (ArrayList)virtualMemory.get(refCap.capPID());
                                    memory.set((int)refCap.capBase(), retDat.deepCopy());
                                }
                                break;
                            }
                            case TransportPacket.MEM_EXCH_DECL: { // exchange init
                                // Entries 1 to 6 are the address stream, the data stream and the
                                // exchange destination, each given as a CID followed by a VQN.
                                AdamData sourceAddrCID = (AdamData)payload.get(1);
                                short sourceAddrVQN = (short)((AdamData)payload.get(2)).wordVal();
                                AdamData sourceDataCID = (AdamData)payload.get(3);
                                short sourceDataVQN = (short)((AdamData)payload.get(4)).wordVal();
                                AdamData destDataCID = (AdamData)payload.get(5);
                                short destDataVQN = (short)((AdamData)payload.get(6)).wordVal();
                                handleExchInit(sourceAddrCID, sourceAddrVQN, sourceDataCID, sourceDataVQN,
                                    destDataCID, destDataVQN);
                                break;
                            }
                            case TransportPacket.MEM_NONLOCAL_EXCH: { // non-local exchange
                                // Entries 1 to 5 are the target, the value to write, the reply
                                // CID, the reply VQN and the requester's reference capability.
                                AdamData exchCap = (AdamData)payload.get(1);
                                AdamData toStore = (AdamData)payload.get(2);
                                AdamData sourceCID = (AdamData)payload.get(3);
                                AdamData sourceVQN = (AdamData)payload.get(4);

                                // hold the request while its capability is frozen for migration
                                if((frozenCap != null) && (exchCap.capBeginning() == frozenCap.capBeginning())
                                    && (exchCap.capPID() == frozenCap.capPID())) {
                                    nonLocalReqWaitingList.add(tpkt);
                                    break;
                                }
                                // Set when the segment was migrated here, so that the reply
                                // reports the relocated address.
                                boolean internalMigration = false;
                                long index = exchCap.capBase();
                                ArrayList memory = (ArrayList)virtualMemory.get(exchCap.capPID());
                                AdamData pointer = ((AdamData)memory.get((int)exchCap.capBeginning())).deepCopy();
                                if(pointer == null) {
                                    System.out.println("Null pointer in non-local memory load request handler");
                                    System.out.println("Request CID: " +
                                        tpkt.sourceAddr.descString() + " VQN: " + tpkt.sourceVQN);
                                    System.out.println("Requested data: " + exchCap.descString());
                                    System.out.println("Calculated base: " + exchCap.capBase());
                                    System.out.println("My node ID: " + pn.getNodeID());
                                    System.out.println("My cycle count: " + pn.cycles);
                                    throw new NullPointerException();
                                }
                                memProfiler.recordCapAccess(exchCap, sourceCID);
                                int tags = pointer.capType();
                                if((tags & 4) != 0) {
                                    // forwarded elsewhere: return the forwarding pointer
                                    if(pointer.capPID() != mID) {
                                        // Forwarded elsewhere: the value to store travels in the
                                        // MIG_FORW_UPDATE, so the requester can resend the whole
                                        // exchange.
                                        returnForwardingPointer(TransportPacket.MEM_NONLOCAL_EXCH, pointer, exchCap, sourceCID, sourceVQN,
                                            toStore, (AdamData)payload.get(5), tpkt);
                                        break;
                                    }
                                    AdamData fpointer = (AdamData)memory.get((int)pointer.capBeginning());
                                    if((fpointer != null) && fpointer.isCap() && ((fpointer.capType() & 4) != 0))
                                        System.out.println("****************************** migrated out of a migrated in (nonlocalexch--fucked)***********");
                                    // migrated into this node
                                    index = pointer.capBeginning() + (exchCap.capBase() - exchCap.capBeginning());
                                    internalMigration = true;
                                }
                                // The old word is read before the write, so it is the word the
                                // requester receives.
                                AdamData exchanged = ((AdamData)memory.get((int)index)).deepCopy();
                                memory.set((int)index, toStore.deepCopy());

                                // return the exchanged data
                                TransportPacket rpkt = new TransportPacket();
                                rpkt.creationTime = pn.cycles;
                                rpkt.destAddr = tpkt.sourceAddr;
                                rpkt.destVQN = tpkt.sourceVQN;
                                rpkt.sourceAddr = tpkt.destAddr;
                                rpkt.sourceVQN = tpkt.destVQN;
                                rpkt.type = TransportPacket.ADMIN_TYPE;
                                rpkt.payload = new Vector();
                                rpkt.payload.add(new AdamData(TransportPacket.MEM_NONLOCAL_EXCH_RET,7));
                                rpkt.payload.add(exchanged);
                                rpkt.payload.add(sourceCID);
                                rpkt.payload.add(sourceVQN);
                                if(internalMigration)
                                    rpkt.payload.add(pointer.addToCap(exchCap.capBase() - exchCap.capBeginning()));
                                else
                                    rpkt.payload.add(exchCap);
                                // Entry 4 is the address actually touched: the pointer plus the
                                // in-segment offset when the data was migrated in, otherwise the
                                // target. Entry 5 is the requester's capability plus the offset,
                                // which the return handler uses as the reply's memory capability
                                // and cache slot.
                                AdamData refCap = (AdamData)payload.get(5);
                                refCap = refCap.addToCap(exchCap.capBase() - exchCap.capBeginning() - FORW_OFFSET);
                                rpkt.payload.add(refCap);
                                ni.xportTxReq(rpkt);
                                break;
                            }
                            case TransportPacket.MEM_NONLOCAL_ALLOCATE: { // allocation request for a migration
                                AdamData numWds = (AdamData)payload.get(1);
                                // retCID null makes handleAllocate return the capability instead
                                // of queueing it, so it can be sent back as
                                // MEM_NONLOCAL_ALLOCATE_RET.
                                AdamData retCap = handleAllocate((int)numWds.wordVal(), null, (short)-1, mID);
                                TransportPacket rpkt = new TransportPacket();
                                rpkt.creationTime = pn.cycles;
                                rpkt.destAddr = tpkt.sourceAddr;
                                rpkt.destVQN = tpkt.sourceVQN;
                                // The source is this node's memory address with a zero field; the
                                // reply returns to the sender's address and VQN.
                                rpkt.sourceAddr = new AdamData((short)0,(short)0,(short)0,0,(short)0,mID,0);
                                rpkt.sourceVQN = tpkt.destVQN;
                                rpkt.payload = new Vector();
                                rpkt.type = TransportPacket.ADMIN_TYPE;
                                rpkt.payload.add(new AdamData(TransportPacket.MEM_NONLOCAL_ALLOCATE_RET,7));
                                rpkt.payload.add(retCap);
                                ni.xportTxReq(rpkt);
                                break;
                            }
                            case TransportPacket.MEM_MIGRATE_IN: { // migrated data coming in
                                // Entry 1 is the header count plus the data count, entry 2 is the
                                // capability allocated here, and the words follow from entry 3,
                                // written starting at destIn's base. With entry 1 = 17, 14 words
                                // go to base through base + 13, indices that the preceding
                                // allocation on this node already appended.
                                long datLength = ((AdamData)payload.get(1)).wordVal();
                                AdamData destIn = (AdamData)payload.get(2);
                                if(debugMigration) {
                                    System.out.println("+++++ doing migrate in");
                                    System.out.println("  my ID " +
                                        mID + " destIn: " + destIn.descString());
                                    System.out.println("  destIn base: " + destIn.capBase());
                                }
                                ArrayList memory = (ArrayList)virtualMemory.get(destIn.capPID());
                                for(int i = 0; i < (int)datLength - 3; i++) {
                                    if(debugMigration)
                                        System.out.println("  data " + i + ": " +
                                            ((AdamData)payload.get(i + 3)).descString());
                                    memory.set((int)(i + destIn.capBase()), ((AdamData)payload.get(i + 3)).deepCopy());
                                }
                                if(debugMigration)
                                    System.out.println("+++++ ");

                                // acknowledge the migration
                                TransportPacket rpkt = new TransportPacket();
                                rpkt.creationTime = pn.cycles;
                                rpkt.destAddr = tpkt.sourceAddr;
                                rpkt.destVQN = tpkt.sourceVQN;
                                rpkt.sourceAddr = new AdamData((short)0,(short)0,(short)0,0,(short)0,mID,0);
                                rpkt.sourceVQN = tpkt.destVQN;
                                rpkt.payload = new Vector();
                                rpkt.type = TransportPacket.ADMIN_TYPE;
                                rpkt.payload.add(new AdamData(TransportPacket.MEM_MIGRATE_DONE,7));
                                // MEM_MIGRATE_DONE goes back to the migrating node and lets its
                                // state 4 release the frozen capability.
                                ni.xportTxReq(rpkt);
                                break;
                            }
                            case TransportPacket.MEM_MIGRATE_DONE: // migration done
                                if(curMig == null) {
                                    System.out.println("Received MIGRATE_DONE without migration!");
                                    System.out.println("cycles: " +
                                        pn.cycles + " node: " + mID);
                                }
                                // Sets the flag that state 4 of updateMigration waits on; the
                                // packet is not matched against a particular migration.
                                migrationDone = true;
                                break;
                            case TransportPacket.MEM_NONLOCAL_ALLOCATE_RET: // remote allocation return
                                if(remoteCap != null) {
                                    System.out.println("Invariant missed: remoteCap != null on allocate return in Memnode");
                                    System.out.println("cycles: " +
                                        pn.cycles + " node: " + mID);
                                }
                                // Stored for state 1 of updateMigration to pick up as the
                                // destination capability.
                                remoteCap = (AdamData)payload.get(1);
                                break;
                            case TransportPacket.MIG_FORW_UPDATE: { // forwarding pointer update
                                // Entries 1 to 7 are read in the order returnForwardingPointer
                                // wrote them.
                                int subType = (int)((AdamData)payload.get(1)).wordVal();
                                AdamData forwCap = (AdamData)payload.get(2);
                                AdamData origCap = (AdamData)payload.get(3);
                                AdamData sourceCID = (AdamData)payload.get(4);
                                AdamData sourceVQN = (AdamData)payload.get(5);
                                AdamData toStore = (AdamData)payload.get(6);
                                AdamData refCap = (AdamData)payload.get(7);

                                // store the new forwarding pointer
                                ArrayList memory = (ArrayList)virtualMemory.get(refCap.capPID());
                                // The requester's local beginning word now points at the new
                                // location, so handleNonlocalRequests sends later requests on this
                                // capability straight there.
                                memory.set((int)refCap.capBeginning(), forwCap.deepCopy());
                                // Requests on this segment are held in capWaitingList and
                                // capLocalWaitingList until the MIG_FORW_UNFREEZE for it arrives;
                                // the contains test keeps duplicates out.
                                if(!capWaitingForwAck.contains(refCap))
                                    capWaitingForwAck.add(refCap);

                                // acknowledge the update
                                TransportPacket apkt = new TransportPacket();
                                apkt.sourceAddr = tpkt.destAddr;
                                apkt.sourceVQN = tpkt.destVQN;
                                apkt.destAddr = tpkt.sourceAddr;
                                apkt.destVQN = tpkt.sourceVQN;
                                apkt.creationTime = pn.cycles;
                                apkt.type = TransportPacket.ADMIN_TYPE;
                                apkt.payload = new Vector();
                                // Handshake: this MIG_FORW_FROZEN goes to the node that sent the
                                // update, which answers with MIG_FORW_UNFREEZE carrying the same
                                // reference capability.
                                apkt.payload.add(new AdamData(TransportPacket.MIG_FORW_FROZEN,7));
                                apkt.payload.add(refCap);
                                ni.xportTxReq(apkt);

                                // newCap is the forwarding capability plus (base - beginning -
                                // FORW_OFFSET) of the original request; base 105 and beginning 100
                                // add 3.
                                AdamData newCap = forwCap.addToCap(origCap.capBase() - origCap.capBeginning() - FORW_OFFSET);
                                if(newCap == null) {
                                    System.out.println("Migration forwarding capability is invalid.");
                                    System.out.println("Cycles: " +
                                        pn.cycles + " mID: " + mID);
                                    System.out.println("forwCap base " +
                                        forwCap.capBase() + " forwCap segment " + forwCap.capSegmentSize());
                                    System.out.println("origCap base " +
                                        origCap.capBase() + " origCap segment " + origCap.capSegmentSize());
                                    System.out.println("origCap beginning " + origCap.capBeginning());
                                }
                                if((frozenCap != null) && (forwCap.capBeginning() == frozenCap.capBeginning())
                                    && (forwCap.capPID() == frozenCap.capPID()))
                                    System.out.println("forwarded cap access to a frozen cap.");

                                // the data was migrated to this node: handle the request locally
                                if(forwCap.capPID() == mID) {
                                    if(debugMigration)
                                        System.out.println("**** doing locally migrated action");
                                    // The new location is on this node, so the request is carried
                                    // out here instead of being reissued over the network,
                                    // provided the copy has not moved on.
                                    memory = (ArrayList)virtualMemory.get(newCap.capPID());
                                    AdamData fpointer = (AdamData)memory.get((int)newCap.capBeginning());
                                    // If the new location's beginning word carries no forwarding
                                    // mark, the data is here and the request is finished locally.
                                    if((fpointer == null) || !fpointer.isCap() || ((fpointer.capType() & 4) == 0)) {
                                        switch(subType) {
                                            case TransportPacket.MEM_NONLOCAL_LD:
                                                if(debugMigration) {
                                                    System.out.println("  my PID: " +
                                                        mID + " forwCap " + forwCap.descString());
                                                    System.out.println("  origcap: " + origCap.descString());
                                                    System.out.println("  newcap: " +
                                                        newCap.descString() + " base: " + newCap.capBase());
                                                    System.out.println("**** locally migrated action says: " +
                                                        ((AdamData)memory.get((int)newCap.capBase())).descString());
                                                }
                                                // Load: the reply goes to the original requester's
                                                // CID and VQN, with the requester's capability plus
                                                // the offset.
                                                responseDelay.intake(((AdamData)memory.get((int)newCap.capBase())).deepCopy());
                                                responseDelayCID.intake(sourceCID);
                                                responseDelayVQN.intake(new Integer((int)sourceVQN.wordVal()));
                                                responseDelayMemCID.intake(refCap.addToCap(origCap.capBase() - origCap.capBeginning() - FORW_OFFSET));
                                                break;
                                            case TransportPacket.MEM_NONLOCAL_ST:
                                                // Store: the value is written here and the ack goes
                                                // to the original requester.
                                                memory.set((int)newCap.capBase(), toStore.deepCopy());
                                                fireStoreAck(refCap.addToCap(newCap.capBase() - newCap.capBeginning() - FORW_OFFSET),
                                                    sourceCID, (short)127);
                                                break;
                                            case TransportPacket.MEM_NONLOCAL_EXCH:
                                                // Exchange: the old word is queued as the reply
                                                // before the new value overwrites it.
                                                responseDelay.intake(((AdamData)memory.get((int)newCap.capBase())).deepCopy());
                                                responseDelayCID.intake(sourceCID);
                                                responseDelayVQN.intake(new Integer((int)sourceVQN.wordVal()));
                                                responseDelayMemCID.intake(refCap.addToCap(origCap.capBase() - origCap.capBeginning() - FORW_OFFSET));
                                                memory.set((int)newCap.capBase(), toStore.deepCopy());
                                                break;
                                            default:
                                                System.out.println("In MIG_FORW_UPDATE within update() loop of MemNode: unrecognized admin subtype!");
                                                System.out.println("Cycles: " +
                                                    pn.cycles + " node: " + mID);
                                                break;
                                        }
                                        // Leaves the admin switch; no reissue packet is built for
                                        // a request that was finished here.
                                        break;
                                    }

                                    // the data was migrated on again: follow the new forwarding pointer
                                    if(fpointer.capPID() == mID)
                                        System.out.println("******************you're fucked, write a loop to resolve this........................");
                                    // The migrated-in copy has moved on, so its forwarding pointer
                                    // is adopted and the request is reissued below to that node.
                                    handleVirtualPointer(fpointer);
                                    memory.set((int)refCap.capBeginning(), fpointer.deepCopy());
                                    System.out.println("****************************** migrated out of a migrated in (ptrupdate)***********");
                                    forwCap = fpointer;
                                    newCap = forwCap.addToCap(origCap.capBase() - origCap.capBeginning() - FORW_OFFSET);
                                }

                                // reissue the request to the node holding the data
                                tpkt = new TransportPacket();
                                // The reissued packet goes to the node holding the data and uses
                                // the same layout as the original request, so that node's handlers
                                // read it unchanged.
                                tpkt.creationTime = pn.cycles;
                                tpkt.destAddr = new AdamData((short)0,(short)0,(short)0,0,(short)0,forwCap.capPID(),forwupdatectr);
                                tpkt.destVQN = 0;
                                tpkt.sourceAddr = new AdamData((short)0,(short)0,(short)0,0,(short)0,mID,0);
                                tpkt.sourceVQN = -1;
                                tpkt.payload = new Vector();
                                tpkt.type = TransportPacket.ADMIN_TYPE;
                                switch(subType) {
                                    case TransportPacket.MEM_NONLOCAL_LD:
                                        tpkt.payload.add(new AdamData(TransportPacket.MEM_NONLOCAL_LD,7));
                                        tpkt.payload.add(newCap);
                                        tpkt.payload.add(sourceCID);
                                        tpkt.payload.add(sourceVQN);
                                        tpkt.payload.add(refCap);
                                        break;
                                    case TransportPacket.MEM_NONLOCAL_ST:
                                        tpkt.payload.add(new AdamData(TransportPacket.MEM_NONLOCAL_ST,7));
                                        tpkt.payload.add(newCap);
                                        tpkt.payload.add(toStore);
                                        tpkt.payload.add(refCap);
                                        tpkt.payload.add(sourceCID);
                                        break;
                                    case TransportPacket.MEM_NONLOCAL_EXCH:
                                        tpkt.payload.add(new AdamData(TransportPacket.MEM_NONLOCAL_EXCH,7));
                                        tpkt.payload.add(newCap);
                                        tpkt.payload.add(toStore);
                                        tpkt.payload.add(sourceCID);
                                        tpkt.payload.add(sourceVQN);
                                        tpkt.payload.add(refCap);
                                        break;
                                    default:
                                        System.out.println("In MIG_FORW_UPDATE within update() loop of MemNode: unrecognized admin subtype!");
                                        System.out.println("Cycles: " +
                                            pn.cycles + " node: " + mID);
                                        break;
                                }
                                // Reassigning tpkt only names the new packet; the incoming packet
                                // is still removed from curNiIncoming by index at the end of the
                                // loop.
                                ni.xportTxReq(tpkt);
                                break;
                            }
                            case TransportPacket.MIG_THREAD_FORW_UPDATE: { // forward a request word to another context
                                // Swaps the addressing: this packet's destination becomes the new
                                // source, and its source VQN becomes the destination VQN. Entry 1
                                // names the new destination context, and entry 2 is the word
                                // re-sent as short data.
                                AdamData origSourceID = tpkt.destAddr;
                                short origSourceVQN = tpkt.destVQN;
                                AdamData origDestID = tpkt.sourceAddr;
                                short origDestVQN = tpkt.sourceVQN;
                                AdamData forwContext = (AdamData)tpkt.payload.get(1);
                                TransportPacket fpkt = new TransportPacket();
                                fpkt.destAddr = forwContext;
                                fpkt.destVQN = origDestVQN;
                                fpkt.sourceAddr = origSourceID;
                                fpkt.sourceVQN = origSourceVQN;
                                fpkt.type = TransportPacket.SHORTDATA_TYPE;
                                fpkt.creationTime = pn.cycles;
                                fpkt.payload = new Vector();
                                fpkt.payload.add(tpkt.payload.get(2));
                                ni.xportTxReq(fpkt);
                                break;
                            }
                            case TransportPacket.MIG_FORW_FROZEN: { // forwarding pointer update ack, answered with a release
                                // Answers the acknowledgement with MIG_FORW_UNFREEZE, naming the
                                // same reference capability, back to the acknowledging node.
                                TransportPacket apkt = new TransportPacket();
                                apkt.sourceAddr = tpkt.destAddr;
                                apkt.sourceVQN = tpkt.destVQN;
                                apkt.destAddr = tpkt.sourceAddr;
                                apkt.destVQN = tpkt.sourceVQN;
                                apkt.creationTime = pn.cycles;
                                apkt.payload = new Vector();
                                apkt.type = TransportPacket.ADMIN_TYPE;
                                apkt.payload.add(new AdamData(TransportPacket.MIG_FORW_UNFREEZE,7));
                                apkt.payload.add(tpkt.payload.get(1));
                                ni.xportTxReq(apkt);
                                break;
                            }
                            case TransportPacket.MIG_FORW_UNFREEZE: { // release requests waiting on a forwarding pointer update
                                // Entries are matched by beginning and PID only, so every offset
                                // into the segment is released together.
                                AdamData refToRemove = (AdamData)payload.get(1);
                                Iterator ackIt = capWaitingForwAck.listIterator();
                                while(ackIt.hasNext()) {
                                    AdamData testCap = (AdamData)ackIt.next();
                                    if((testCap.capBeginning() == refToRemove.capBeginning())
                                        && (testCap.capPID() == refToRemove.capPID()))
                                        ackIt.remove();
                                }
                                // Held forwarded records for the segment return to
                                // forwActiveRequests.
                                Iterator waitIt = capWaitingList.listIterator();
                                while(waitIt.hasNext()) {
                                    MemCIDrecord mcr = (MemCIDrecord)waitIt.next();
                                    MemCIDline mcl = (MemCIDline)contextIDcache.get(mcr);
                                    if((mcl.capability.capBeginning() == refToRemove.capBeginning())
                                        && (mcl.capability.capPID() == refToRemove.capPID())) {
                                        forwActiveRequests.add(mcr);
                                        waitIt.remove();
                                    }
                                }
                                // Held local records for the segment return to activeRequests.
                                Iterator localWaitIt = capLocalWaitingList.listIterator();
                                while(localWaitIt.hasNext()) {
                                    MemCIDrecord mcr = (MemCIDrecord)localWaitIt.next();
                                    MemCIDline mcl = (MemCIDline)contextIDcache.get(mcr);
                                    if((mcl.capability.capBeginning() == refToRemove.capBeginning())
                                        && (mcl.capability.capPID() == refToRemove.capPID())) {
                                        activeRequests.add(mcr);
                                        localWaitIt.remove();
                                    }
                                }
                                break;
                            }
                            default:
                                // An unknown admin code is reported, and the packet is then
                                // removed like any other.
                                System.out.println("MemNetworkInterface.update() structural error: unknown transport packet type admin sub-type encountered.");
                                System.out.println("Unknown type: " + adminCode);
                                System.out.println("Dest cap: " +
                                    tpkt.destAddr.descString() + " VQN: " + tpkt.destVQN);
                                System.out.println("Source cap: " +
                                    tpkt.sourceAddr.descString() + " VQN: " + tpkt.sourceVQN);
                                System.out.println("Payload first elem: " +
                                    ((AdamData)tpkt.payload.firstElement()).descString());
                                System.out.println("cycles: " + pn.cycles);
                                break;
                        }
                        break;
                    }
                    default:
                        // An unknown packet type is reported and removed without further handling.
                        System.out.println("MemNetworkInterface.update() structural error: unknown transport packet type encountered.");
                        break;
                }
                // The head is removed only after handling, so the loop count and the queue stay in
                // step.
                curNiIncoming.remove(0);
            }
        }
    }
    
    /**
     * Assert and stack back up again from memory.
     */
    public void assert_() {
        // The network interface and the four delays are ticked before draining, in the same order
        // on every call.
        ni.assert_();
        responseDelay.assert_();
        responseDelayCID.assert_();
        responseDelayVQN.assert_();
        responseDelayMemCID.assert_();

        // Send the queued responses first, then the store acks.
        // Use a stall boolean so we don't try to insert when blocked.
        boolean stalled = false;
        // Replies are drained from the head while the interface accepts them. The first refusal
        // stops this loop and also the store-ack loop, so the order is preserved.
        while((responses.size() > 0) && !stalled) {
            // get the inserted item
            AdamData loaddata = (AdamData)responses.getFirst();
            AdamData sourceCID = (AdamData)responsesCID.getFirst();
            short sourceVQN = ((Integer)responsesVQN.getFirst()).shortValue();
            AdamData memCID = (AdamData)responsesMemCID.getFirst();

            // figure out if we can send this memory response
            if(ni.memSendReq(sourceCID, sourceVQN, loaddata, memCID)) {
                responses.remove(0);
                responsesCID.remove(0);
                responsesVQN.remove(0);
                responsesMemCID.remove(0);
            }
            else
                stalled = true;
        }
        // Store acks go out only after every queued reply has been accepted, so an ack does not
        // overtake a reply that is still waiting.
        while((storeResponses.size() > 0) && !stalled) {
            if(ni.memSendAdminReq((TransportPacket)storeResponses.get(0)))
                storeResponses.remove(0);
            else
                stalled = true;
        }
    }

    /**
     * Writes out a memory dump to a buffered file writer with appropriately
     * processed metadata
     */
    public void writeMem(Writer out)
        throws IOException
    {
        // write the memory dump out to the writer
        for(int i = 0; i < virtualMemory.size(); i++) {
            // A null PID slot, for a PID this node has not seen, prints nothing.
            ArrayList memory = (ArrayList)virtualMemory.get(i);
            // Each line is prefixed with the node ID + 1 and the PID, both in upper-case hex; node
            // 0 and PID 3 give 1:3.
            String header = Integer.toHexString(pn.getNodeID()+1).toUpperCase() + ":" + Integer.toHexString(i).toUpperCase();

            if(memory != null) {

                // print out the virtual memory space contents
                for(int j = 0; j < memory.size(); j++) {
                    // Each word shows its index in hex, its descString and its raw tag in hex; a
                    // padded null slot prints as <null>.
                    AdamData dat = (AdamData)memory.get(j);
                    if(dat != null)
                        out.write("  " + header + " | " + Integer.toHexString(j).toUpperCase() + ": " +
                            dat.descString() + ", " + Integer.toHexString(dat.rawTag()).toUpperCase() + "\n");
                    else
                        out.write("  " + header + " | " + Integer.toHexString(j).toUpperCase() + ": <null>\n");
                }
            }
        }
    }
}
