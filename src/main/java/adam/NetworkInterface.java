/*
 * Simulates a processing node's network interface as two per-cycle phases that share a set of
 * LinkedList queues. assert_ offers the head of the transport send queue and the head of the
 * cut-through queue to their receivers. It then moves up to two data words from the receive queue
 * into the processor's queue file, holding back packets for a frozen context and carrying
 * two-write source-mapped deliveries over several cycles by retrying them. update answers pending
 * steal and load-query work, advances both delay pipes and hands every packet queued during the
 * cycle to its next stage. Incoming admin packets drive thread migration and spawning: they
 * rebuild contexts from migrated queue state, declare memory maps again to the memory node, and
 * redirect data that reached a context after it moved, using a block/unfreeze handshake on the
 * sending queue.
 */
package adam;

import adam.MetroNet.ParseException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

/**
This is the ADAM simulation class implementing a model of
ADAM's network interface. Queue operations are carried as transport
packets that are collected on an outgoing queue and routed once per cycle.
<p>
The network interface routes packets to one of three destinations:
 <ul>
    <li>
    loopback - packets addressed to this processing node pass through
    a fixed delay back into the receive queue.
    <li>
    cutthrough - packets addressed to the memory node pass through a
    fixed delay to the memory node's network interface.
    <li>
    transport - all other packets are handed to the transport interface
    for delivery to remote nodes.
 </ul>
*/

public class NetworkInterface implements NiXprtInterface
    {
        /**
         * Profiler that receives every request count, word count and queue depth reported below.
         */
        private Profiler prof;
        
        private Scheduler sched;
    
        /**
         * Owning processing node; it supplies the node and memory IDs, the cycle count, the
         * context store (emem), the queue file (pqf) and the scheduler used for spawning.
         */
        private ProcNode pn;
        
        /**
         * Memory node's network interface, read from pn.mn.ni; assert_ offers it the head of
         * cutThroughQueue on each call.
         */
        private MemNetworkInterface mn;
        
        public TransportInterface xprt;
        
        /**
         * Packets for remote nodes, filled by update. assert_ offers only the head to the
         * transport on each call, and a refused head stays first, so send order is kept.
         */
        private LinkedList sendQueue;

        /**
         * Collects every packet produced during a cycle: sends, admin replies and resent data.
         * update routes all of them and then clears the queue, so nothing stays here from one
         * cycle to the next.
         */
        private LinkedList outgoingQueue;
        
        /**
         * Inbound packets from the transport, the memory node and the loopback delay, consumed at
         * the head by assert_. A data packet stays here until all of its payload words have been
         * written.
         */
        private LinkedList receiveQueue;
        
        /**
         * Packets bound for the memory node: cut-through output from update plus the map packets
         * that setupMemMaps adds directly.
         */
        private LinkedList cutThroughQueue;
        
        private PipeDelay loopBackDelay;
        
        private PipeDelay cutThroughDelay;
        
        /**
         * Limit checked before adding. A packet is refused only when more than 8 are already
         * queued, so the queue can reach 9: at size 8 a packet is accepted, at size 9 it is
         * refused.
         */
        public static final int RXQUEUETHRESH = 8;
        
        /**
         * niCanAcceptPackets turns false once outgoingQueue holds more than 64 packets. Of the
         * methods here, only handleLoadQueries consults it before queueing.
         */
        public static final int OUTGOINGTHRESH = 64;
        
        public static final int LOOPBACKDELAY = 0;
        
        public static final int CUTTHROUGHDELAY = 0;
        
        /**
         * Local cycle counter, advanced once at the end of each update. It stamps creationTime on
         * sent packets and the time of mapping writes, while received requests are stamped with
         * pn.cycles instead.
         */
        private long time = 0;
        
        /** Set to true if the mapping write of a source-mapped request fails. */
        public boolean retrySourceMapMapping = false;
        
        /** Set to true if the data write of a source-mapped request fails. */
        public boolean retrySourceMapData = false;
        
        /** Set to true once a source-mapped request has been written in this cycle. */
        private boolean didMap = false;
        
        /** Retry request for source mapping. */
        private PqfRequest retryRequest = null;
        
        /**
         * Packet whose source-mapped request is currently held in retryRequest.
         */
        private TransportPacket retryPacket = null;
        
        /** Retry request for memory mapping. */
        private PqfRequest mapping = null;
        
        private int testState = 0;
        
        private static int numapkts = 0;
        
        /** The capability of the context whose incoming packets are held back
            while it is frozen. */
        public AdamData frozenCap;
        
        /** Packets held at the NI while their destination context is frozen. */
        private LinkedList frozenReqs;
        
        /** When VQ of context is blocked during forwarding, VQN and this capability are recorded here. */
        private LinkedList blockedReqs;
        
        /** Packet containing query for thread load. */
        private LinkedList loadQueries;
        
        /** List of steal requests, each holding the thief's ID and its metric. */
        private LinkedList stealList;
        
        /** Last cycle on which the steal list was cleared */
        private long lastStealTime;
        
        /** When cycle count exceeds last clearing by this, the steal list is cleared */
        private static final int STEAL_CLEAR_THRESH = 400;
        
        public boolean debugMigration = false; // migration debug flag
        
        public boolean debugOutstanding = false;
        
        private long memmapCtr = 0;

         public NetworkInterface(Profiler profiler, Scheduler scheduler, ProcNode procnode)
                {
                    prof = profiler;
                    
                    sched = scheduler;
                    
                    pn = procnode;
                    
                    // The processing node's memory node and its interface must already exist when
                    // this constructor runs, because its interface is read only once, here.
                    mn = pn.mn.ni;
                    
                    xprt = new TransportInterface(prof, this, pn.getNodeID(), pn.getManager());
                    
                    sendQueue = new LinkedList();

                    outgoingQueue = new LinkedList();
                
                    receiveQueue = new LinkedList();
                    
                    cutThroughQueue = new LinkedList();
                    
                    // Loopback output lands straight in receiveQueue and cut-through output in
                    // cutThroughQueue, where assert_ picks each of them up.
                    loopBackDelay = new PipeDelay(LOOPBACKDELAY, receiveQueue);
                    
                    cutThroughDelay = new PipeDelay(CUTTHROUGHDELAY, cutThroughQueue);
                    
                    // Both start empty. While blockedReqs holds a matching record, pqfSendReq
                    // refuses sends from that queue.
                    blockedReqs = new LinkedList();
                    frozenReqs = new LinkedList();
                    
                    // The admin handlers fill these lists. update drains loadQueries one packet
                    // per cycle, and handleStealReqs reads stealList.
                    loadQueries = new LinkedList();
                    stealList = new LinkedList();
                }
         
        /**
          * Queues a data packet from the requesting thread to the request's
          * destination capability. Refused while the requesting queue is
          * blocked by forwarding.
          */
         
         public boolean pqfSendReq(PqfRequest pqr, AdamData requestingThread, short requestingVQN)
            {
                // The lookup record carries only the sender's context and queue, so whether a
                // blocked entry matches depends on BlockForwRecord.equals. A match means
                // handleForwPacket redirected this queue and its unfreeze reply has not returned,
                // so the send is refused and nothing is counted.
                BlockForwRecord bfr = new BlockForwRecord();
                bfr.contextID = requestingThread;
                bfr.VQN = requestingVQN;
                
                if (blockedReqs.contains(bfr)) { return false; }
                
                TransportPacket tpkt = new TransportPacket();
                
                tpkt.destAddr = pqr.destCap;
                
                if (pqr.destCap == null) { System.out.println("ASSERT: pqr.destCap != null failed"); }
                
                tpkt.sourceAddr = requestingThread;
                // creationTime comes from this interface's own counter while payloadTime keeps the
                // request's time, so both stamps travel with the packet.
                tpkt.creationTime = time;
                tpkt.payloadTime = pqr.time;
                tpkt.destVQN = pqr.VQN;
                tpkt.sourceVQN = requestingVQN;
                // Only the single word pqr.data is carried, which is why the profiler is told one
                // request of one word.
                tpkt.payload.add(pqr.data);
                tpkt.type = TransportPacket.SHORTDATA_TYPE;
                    
                    outgoingQueue.add(tpkt);
                    
                    prof.niPqfSendReqsTotal(1);
                    
                    prof.niPqfSendReqsTotalWords(1);
                    
                    // Denials are reported as zero because this path never refuses once it is past
                    // the block check; the packet is queued regardless of OUTGOINGTHRESH.
                    prof.niPqfSendReqsDenied(0);
                    
                    prof.niPqfSendReqsDeniedWords(0);
                    
                    return true;
            }
          
            /**
          * Generates a queue operation to map the provided memory CapID to
          * the provided, local queue number.
          */
         
         public boolean pqfMemMapReq(PqfRequest pqr, AdamData requestingThread, short requestingVQN)
            {
                // Builds the same one-word packet as pqfSendReq, but addresses it to the context
                // held in pqr.ts rather than to pqr.destCap, and skips the blocked-queue check.
                TransportPacket tpkt = new TransportPacket();
                
                tpkt.destAddr = pqr.ts.contextID;
                tpkt.sourceAddr = requestingThread;
                tpkt.creationTime = time;
                tpkt.payloadTime = pqr.time;
                tpkt.destVQN = pqr.VQN;
                tpkt.sourceVQN = requestingVQN;
                tpkt.payload.add(pqr.data);
                tpkt.type = TransportPacket.SHORTDATA_TYPE;
                    
                    outgoingQueue.add(tpkt);
                    
                    prof.niPqfSendReqsTotal(1);
                    
                    prof.niPqfSendReqsTotalWords(1);
                    
                    prof.niPqfSendReqsDenied(0);
                    
                    prof.niPqfSendReqsDeniedWords(0);
                    
                    return true;
            }
            
         public boolean pqfSendQueueReq(PqfRecord pqr, AdamData requestingThread)
            {    
                // Only the profiler sees this request: one request and the queue's size in words
                // are recorded, success is reported, and no packet is queued.
                prof.niPqfSendReqsTotal(1);
                
                prof.niPqfSendReqsTotalWords(pqr.q.size());
                
                return true;
            }
         
         public boolean xportRxReq(TransportPacket tpkt)
            {
                // Entry point for packets arriving from the transport. The size check runs before
                // the add, so a full queue returns false and the packet stays with the caller;
                // once a packet is accepted, the rest of the method is bookkeeping and the result
                // is true.
                if (receiveQueue.size() > RXQUEUETHRESH)
                    { return false; }
                else
                    {
                        receiveQueue.add(tpkt);
                        
                        // Only packets whose source capability has an odd capPID clear an
                        // outstanding operation on the destination thread; all other packets are
                        // simply queued.
                        if (tpkt.sourceAddr.capPID() % 2 == 1)
                            {
                            if (debugOutstanding)
                            {
                                System.out.println("removing op destined for "+
                                                    tpkt.destAddr.descString()+
                                                   " VQN: "+tpkt.destVQN);
                                System.out.println("  this op is "+tpkt.sourceAddr.descString());
                            }
                                
                                // A store acknowledgement names the original operation in
                                // payload[1], so that capability identifies the op to clear; any
                                // other packet is matched by its own source capability.
                                if (tpkt.type == TransportPacket.ADMIN_TYPE &&
                                    ((AdamData) tpkt.payload.get(0)).wordVal() == TransportPacket.MEM_STORE_ACK)
                                    {
                                        AdamData origCap = (AdamData) tpkt.payload.get(1);
                                        ThreadState ts = (ThreadState) pn.emem.getInternContext(tpkt.destAddr);
                                        
                                        // A missing destination context is reported, and the
                                        // packet still counts as accepted because it was already
                                        // added above.
                                        if (ts == null)
                                        {
                                        System.out.println("ASSERT: removeOutstandingOp ts not found on storeack "+
                                        	    tpkt.destAddr.descString()+" node "+pn.getNodeID()+
                                        	    " cycle "+pn.cycles);
                                        	System.out.println("  source: "+tpkt.sourceAddr.descString()+" q"+tpkt.sourceVQN);
                                        	System.out.println("  dest: "+tpkt.destAddr.descString()+" q"+tpkt.destVQN);
                                        	System.out.println("  type: "+tpkt.type);
                                        	System.out.println("  payload: "+((AdamData) tpkt.payload.get(0)).descString());
                                    	return true;
                                        }
                                     
                                        // The second argument is derived from the capability: for
                                        // capBase 140 and capBeginning 128 it is 140 - 128 - 2 =
                                        // 10.
                                        ts.removeOutstandingOp(origCap, origCap.capBase()-origCap.capBeginning()-2);
                                    }
                                else
                                    {
                                         ThreadState ts = (ThreadState)
                                         pn.emem.getInternContext(tpkt.destAddr);
                                         
                                         if (ts == null)
                                         {
                                         System.out.println("ASSERT: removeOutstandingOp ts not found "+
                                         	    tpkt.destAddr.descString()+" node "+pn.getNodeID()+
                                         	    " cycle "+pn.cycles);
                                         	System.out.println("  source: "+tpkt.sourceAddr.descString()+" q"+tpkt.sourceVQN);
                                         	System.out.println("  dest: "+tpkt.destAddr.descString()+" q"+tpkt.destVQN);
                                         	System.out.println("  type: "+tpkt.type);
                                         	System.out.println("  payload: "+((AdamData) tpkt.payload.get(0)).descString());
                                     	return true;
                                         }
                                     
                                            ts.removeOutstandingOp(tpkt.sourceAddr,
                                                                   tpkt.sourceAddr.capBase()-tpkt.sourceAddr.capBeginning()-2);
                                    }
                            }
                        
                        return true;
                    }
            }
         
         /**
          * Applies the same acceptance rule and outstanding-op bookkeeping as xportRxReq to
          * packets handed back from the memory node. Here a false result from removeOutstandingOp
          * is reported along with the packet's details.
          */
         public boolean cutThroughRxReq(TransportPacket tpkt)
            {
                if (receiveQueue.size() > RXQUEUETHRESH)
                    { return false; }
                else
                    {
                        receiveQueue.add(tpkt);
                        
                        if (tpkt.sourceAddr.capPID() % 2 == 1)
                            {
                                if (debugOutstanding)
                                {
                                System.out.println("removing op destined for "+
                                                   tpkt.destAddr.descString()+
                                                   " VQN: "+tpkt.destVQN);
                                System.out.println("  this op is "+tpkt.sourceAddr.descString());
                                }
                                
                                if (tpkt.type == TransportPacket.ADMIN_TYPE &&
                                    ((AdamData) tpkt.payload.get(0)).wordVal() == TransportPacket.MEM_STORE_ACK)
                                    {
                                        AdamData origCap = (AdamData) tpkt.payload.get(1);
                                        ThreadState ts = (ThreadState) pn.emem.getInternContext(tpkt.destAddr);
                                        
                                        ts.removeOutstandingOp(origCap, origCap.capBase()-origCap.capBeginning()-2);
                                    }
                                else
                                    {
                                         ThreadState ts = (ThreadState)
                                         pn.emem.getInternContext(tpkt.destAddr);
                                         if (!ts.removeOutstandingOp(tpkt.sourceAddr,
                                                               tpkt.sourceAddr.capBase()-tpkt.sourceAddr.capBeginning()-2))
                                            {
                                             System.out.println("**Packet type was -- "+tpkt.type +
                                                      	" cycle "+pn.cycles+
                                                     " my ID "+pn.getNodeID());
                                       	    System.out.println("**First data was -- "+
                                       			       ((AdamData)tpkt.payload.get(0)).descString());
                                       	    System.out.println("**sourceAddr "+tpkt.sourceAddr.descString()+
                                                    " q"+tpkt.sourceVQN+" / destAddr "+tpkt.destAddr.descString()+
                                                    " q"+tpkt.destVQN);
                                            }
                                    }
                            }
                        
                        return true;
                    }
            }
         
         /**
          * Turns the head word of a data packet into one queue-file write request. The word is
          * removed from the payload here, so a caller whose write is denied must put it back with
          * insertElementAt, and a packet is finished once its payload is empty. Returns null with
          * the word gone both for an empty payload and when the target context has a forwarding
          * pointer.
          */
         public PqfRequest assembleSinglePqfReq(TransportPacket tpkt)
            {
                if (tpkt.payload.size() == 0)
                    {
                        System.out.println("Zero-length payload received for data packet.");
                        System.out.println("Proc Node: "+pn.getNodeID());
                        System.out.println("Cycles: "+pn.cycles);
                        
                        return null;
                    }
                
                PqfRequest pqr = new PqfRequest();

                pqr.copyClobber = false;

                pqr.data = (AdamData) tpkt.payload.firstElement();

                tpkt.payload.removeElementAt(0);

                // The request targets the packet's destination queue number; pqr.ts and pqr.time
                // are filled in only below, on the path where the context has not moved.
                pqr.VQN = tpkt.destVQN;

                ThreadMigInterface tmi = pn.emem.getInternContext(tpkt.destAddr);
                
                if (tmi == null)
                {
                	System.out.println("Attempt to retrieve unknown context.");
                	System.out.println("Proc Node: "+pn.getNodeID());
                	System.out.println("Bad context: "+tpkt.destAddr.descString());
                	System.out.println("Cycles: "+pn.cycles);
                }
                
                if (tmi.forwardingPtr() == null)
                {
                pqr.ts = (ThreadState) tmi;
                
                // Received requests are stamped with the node's cycle count, not with the sender's
                // payloadTime.
                pqr.time = pn.cycles;
                
                return pqr;
                }
                
                // context has migrated: send the data back with the forwarding pointer
                TransportPacket rpkt = new TransportPacket();
                    
                // The bounce swaps source and destination so that it returns to the sending queue.
                // It carries [MIG_THREAD_FORW_UPDATE, forwarding pointer, data word], and
                // handleForwPacket on the other side reads payload[1] and payload[2] in that
                // order.
                rpkt.sourceAddr = tpkt.destAddr;
                rpkt.sourceVQN = tpkt.destVQN;
                rpkt.destAddr = tpkt.sourceAddr;
                rpkt.destVQN = tpkt.sourceVQN;
                rpkt.creationTime = pn.cycles;
                rpkt.type = TransportPacket.ADMIN_TYPE;
                rpkt.payload = new Vector();
                rpkt.payload.add(new AdamData(TransportPacket.MIG_THREAD_FORW_UPDATE, 7));
                rpkt.payload.add(tmi.forwardingPtr());
                rpkt.payload.add(pqr.data);
                
                sendAdminPkt(rpkt);
                
                return null;
            }
         
         /**
          * Queues a packet for routing on the next update without any threshold check, and reports
          * success in every case; the admin replies from every handler here leave this way.
          */
         public boolean sendAdminPkt(TransportPacket tpkt)
            {
                outgoingQueue.add(tpkt);
                
                return true;
            }
            
            /**
             * Reports whether more packets may be queued: false when outgoingQueue holds 65 or
             * more packets, true at 64 or fewer.
             */
            public boolean niCanAcceptPackets()
            {
                if (outgoingQueue.size() > OUTGOINGTHRESH)
                    {
                        System.out.println("You suck! outgoing NI threshold has been"+
                    		       " passed. Rewrite sendAminPkt, pqfSendQueueReq, "+
                    		       "pqfMemMapReq to obey thresholds");
                        
                        return false;
                    }
                else
                    { return true; }
            }
         
        /**
         * Asserts the inputs and reads of this component.
         */
         
        public void assert_()
            {
                // The stages run in a fixed order: the delay pipes, the transport send head, the
                // memory cut-through head, and finally the receive queue. At most one packet
                // leaves sendQueue and at most one leaves cutThroughQueue per call, and a refused
                // head is tried again on the next call.
                loopBackDelay.assert_();
                
                cutThroughDelay.assert_();
                
                prof.niXportWriteQueueDepth(sendQueue.size());
                
                if (sendQueue.size() > 0)
                    {
                        prof.niXportSendReqsTotal(1);
                        
                        // Words are counted as payload size plus 2, so a one-word data packet
                        // counts as 3; the same figure is reported as denied when the transport
                        // refuses the packet.
                        prof.niXportSendReqsTotalWords(((TransportPacket)
                            sendQueue.getFirst()).payload.size()+2);
                        
                        if (xprt.assertPacketFromPN((TransportPacket) sendQueue.getFirst()))
                            {
                                sendQueue.remove(0);
                            }
                        else
                            {
                                prof.niXportSendReqsDenied(1);
                                
                                prof.niXportSendReqsDeniedWords(((TransportPacket)
                                   sendQueue.getFirst()).payload.size()+2);
                            }
                    }
                
                prof.niCutThroughWriteQueueDepth(cutThroughQueue.size());
                                      
                if (cutThroughQueue.size() > 0)
                    {
                        // testPkt is the same head packet, kept only for the debug trace printed
                        // after the memory node accepts it.
                        TransportPacket testPkt = (TransportPacket) cutThroughQueue.getFirst();
                        
                        if (mn.cutThroughRxReq((TransportPacket) cutThroughQueue.getFirst()))
                            {
                                if (!((AdamData) testPkt.payload.firstElement()).isCap() &&
                                    debugOutstanding && ((AdamData) testPkt.payload.firstElement()).wordVal() == 0x54)
                                    {
                                        System.out.println("Sent 84L to memnode: ");
                                        System.out.println("  the source is: "+testPkt.sourceAddr.descString()+
                                                           " VQN: "+testPkt.sourceVQN);
                                        System.out.println("  the dest is: "+testPkt.destAddr.descString()+
                                                           " VQN: "+testPkt.destVQN);
                                    }
                                cutThroughQueue.remove(0);
                            }
                    }
                
                prof.niPqfWriteQueueDepth(receiveQueue.size());
                   
               // check if we need to do source mapping retries.
               boolean firstElemRemoved = false;
               boolean hadSourceMap = false;
               
               // While either half of a source-mapped delivery is pending, this call only retries
               // that half and leaves receiveQueue untouched, so the packets behind it wait. The
               // other branch runs only when both flags are clear.
               if (retrySourceMapMapping || retrySourceMapData)
                   {
                       // retry whichever write of the source-mapped request was denied
                try
                		    {
                		    	if (retrySourceMapData)
                			    {
                			    	// sched.pqfWrite is told of the retried data before writeReq
                			    	// is tried. Each flag is cleared only when its own write
                			    	// succeeds, and the other flag is left as it was.
                			    	sched.pqfWrite(retryRequest);
                			    
                			    	if (!pn.pqf.writeReq(retryRequest, (short) 0x1))
                        			{
                                       			    retrySourceMapData = true;
                              			}
                    		    	else
                       			    {
                           			retrySourceMapData = false;
                    			    }
        			    }
        		
        		    	if (retrySourceMapMapping)
        			    {
        				// The mapping retry reuses the request built in the source-map branch,
        				// which writes the sender's capability into the mapped source queue.
        				sched.pqfWrite(mapping);
			
        				if (!pn.pqf.writeReq(mapping, (short) 0x2))
        				    { retrySourceMapMapping = true; }
        				else
        				    { retrySourceMapMapping = false; }
        			    }
                		    }
             		    catch (SimStructuralException se)
                		    {
                			System.out.println(se.getMessage());
                		    }
                	    catch (TypeException te)
                		    {
                			System.out.println(te.getMessage());
                		    }
                   }
               else
                   {
                       // no map retry, pump as many reqs as possible in, but
                       // watch for mapping
                       
                       if (frozenCap == null)
                    {
                    // Once no context is frozen, every held packet goes back to the tail of
                    // receiveQueue in the order it was held, behind anything that arrived in the
                    // meantime.
                    while (frozenReqs.size() > 0)
                	{
                	receiveQueue.add(frozenReqs.get(0));
                	
                	frozenReqs.remove(0); 
                	}
                    }
                       
                       if (receiveQueue.size() > 0)
                    {
                        boolean passThrough = false;
                        
                    TransportPacket incomingPkt = (TransportPacket)
                				    receiveQueue.getFirst();
                    
                    // A head addressed to the frozen context is parked in frozenReqs and held
                    // until frozenCap is cleared; only the two admin kinds tested just below are
                    // exempt from this.
                    if (frozenCap != null &&
                        incomingPkt.destAddr.equals(frozenCap))
                	{
                    // migration-done and thread-destination packets pass a frozen context
                    if (incomingPkt.type == TransportPacket.ADMIN_TYPE &&
                    ((int) ((AdamData) incomingPkt.payload.get(0)).wordVal() == TransportPacket.MIG_THREAD_DATA_DONE ||
                    (int) ((AdamData) incomingPkt.payload.get(0)).wordVal() == TransportPacket.MIG_SPAWN_MIG_RET))
                        {
                        passThrough = true;
                    }
                    
                if (!passThrough)
                    {
                    receiveQueue.remove(0);

                    frozenReqs.add(incomingPkt);
                    
                    if (incomingPkt.payload.size() == 0)
                        {
                        System.out.println("zero payload size cID: "+incomingPkt.destAddr+
                                		       " cycles: "+pn.cycles);
                    }
                    
                    incomingPkt = null;
                
                    // Keeps parking consecutive packets for the frozen context. The loop ends with
                    // incomingPkt null when the queue runs dry, or pointing at the new head when
                    // that head is for another context or is one of the two exempt admin kinds;
                    // that head is then handled below as if it had been first.
                    while (receiveQueue.size() > 0 && !passThrough)
                        {
                        incomingPkt = (TransportPacket) receiveQueue.getFirst();
                        
                        if (!incomingPkt.destAddr.equals(frozenCap))
                            { break; }
                        
                        if (incomingPkt.type == TransportPacket.ADMIN_TYPE &&
                        ((int) ((AdamData) incomingPkt.payload.get(0)).wordVal() == TransportPacket.MIG_THREAD_DATA_DONE ||
                        (int) ((AdamData) incomingPkt.payload.get(0)).wordVal() == TransportPacket.MIG_SPAWN_MIG_RET))
                            {
                            passThrough = true;
                            break;
                        }
                            
                        receiveQueue.remove(0);
                        
                        frozenReqs.add(incomingPkt);
                        
                        if (incomingPkt.payload.size() == 0)
                            {
                            System.out.println("zero payload size cID: "+incomingPkt.destAddr+
                                		           " cycles: "+pn.cycles);
                    }
                        
                        incomingPkt = null;
                    	}
                    }
                	}
            
            // Data packets write one word per cycle through the first write, with port argument
            // 0x1, while admin packets are handled and removed whole.
            if (incomingPkt != null)
                {
                if (incomingPkt.type == TransportPacket.SHORTDATA_TYPE ||
                    incomingPkt.type == TransportPacket.LONGDATA_TYPE)
                    {
                PqfRequest incoming = assembleSinglePqfReq(incomingPkt);
                
                if (incoming != null)
                {
                    if (incoming.ts == null)
                	{
                	System.out.println("Got request on NI for non-existant context");
                	System.out.println("Dest CID: "+incomingPkt.destAddr.descString()+" VQN: "+
                			   incomingPkt.destVQN);
                	System.out.println("Source CID: "+incomingPkt.sourceAddr.descString()+" VQN: "+
                			   incomingPkt.sourceVQN);
                	System.out.println("My PID: "+pn.getNodeID()+" / my name: "+pn.getName());
                	System.out.println("Cycle count: "+pn.cycles);
                }
                
                // A queue with a source map needs two writes for one word: the data, and the
                // sender's capability into the mapped source queue. didMap limits this to one such
                // delivery per cycle, and it stays set until update finds both retry flags clear.
                if (incoming.ts.queueHasSourceMap[incoming.VQN] && !didMap) // needs mapping, may have lost port
                {
                	didMap = true; // don't do it again for this cycle during a retry
                	
                	prof.niPqfWriteReqsTotal(2);
                    	
                	prof.niPqfWriteReqsTotalWords(2);
                	
                	prof.niWritePortUtil(2);
                    
                	// retryRequest is saved before any write, so the retry branch can resend the
                	// data if writeReq refuses it.
                	retryRequest = incoming;
                	
                	retryPacket = incomingPkt;
                	
                	try
                	    {
                		// try data write
                		
                		if (!pn.pqf.writeReq(incoming, (short) 0x1))
                        	{
                        	    retrySourceMapData = true;
                        	}
                		// The scheduler is told of the data write whether or not writeReq accepted
                		// it.
                		sched.pqfWrite(incoming);
                		
                		// do mapping write
                		mapping = new PqfRequest();
                		
                		// The mapping request writes incomingPkt.sourceAddr into queue
                		// queueMapSourceVQN[VQN] of the same context. For example, data for queue
                		// 5 whose source map points at 9 puts the sender's capability into queue
                		// 9.
                		mapping.data = incomingPkt.sourceAddr;
                		mapping.copyClobber = false;
                		mapping.time = time;
                		mapping.ts = incoming.ts;
                		mapping.VQN = incoming.ts.queueMapSourceVQN[incoming.VQN];
                		
                		if (!pn.pqf.writeReq(mapping, (short) 0x2))
                        	    {
                        		retrySourceMapMapping = true;
                        	    }
                		
                		sched.pqfWrite(mapping);
                		
                		// remove packet
                		if (incomingPkt.payload.size() == 0)
                		    {
                		    	// The packet leaves the queue once its last word is taken, even if
                		    	// one of the writes was refused, because retryRequest and mapping
                		    	// already hold what a retry needs. The return that follows skips
                		    	// the second write for this cycle.
                		    	receiveQueue.remove(0);
                		    }
                	    }
             		    catch (SimStructuralException se)
                		{
                		    System.out.println(se.getMessage());
                		}
                	    catch (TypeException te)
                		{
                		    System.out.println(te.getMessage());
                		}
                	
                	return;
                }
                else
                    {
                        
                    // Ordinary data uses one write slot, so the profiler is told of one request,
                    // one word and one port.
                    prof.niPqfWriteReqsTotal(1);
                    
                    prof.niPqfWriteReqsTotalWords(1);
                    
                    prof.niWritePortUtil(1);
                    
                    try
                        {
                         if (pn.pqf.writeReq(incoming, (short) 0x1))
                            {
                                // On success the packet is dropped only after its last word.
                                // firstElemRemoved then tells the second-write logic that the next
                                // packet now sits at index 0 instead of 1.
                                if (incomingPkt.payload.size() == 0)
                		    {
                		    	receiveQueue.remove(0);
                		    
                		    	firstElemRemoved = true;
                		    }
                            }
                        else
                            {
                                // denied: put the data back into the packet
                                incomingPkt.payload.insertElementAt(incoming.data, 0);
                                
                                prof.niPqfWriteReqsDenied(1);
                                
                                prof.niPqfWriteReqsDeniedWords(1);
                            }
                        }
                    catch (SimStructuralException se)
                        {
                            System.out.println(se.getMessage());
                        }
                    catch (TypeException te)
                        {
                            System.out.println(te.getMessage());
                        }
                    
                    // The scheduler is told of the write whether it succeeded or was denied.
                    sched.pqfWrite(incoming);
                    }
                }
                else
                    {
                        // A null request means assembleSinglePqfReq already dropped the word,
                        // either for an empty payload or by bouncing it to a forwarding pointer,
                        // so the packet is discarded.
                        firstElemRemoved =true;
                	
                    receiveQueue.remove(0);
                    }
                 }
                else if (incomingPkt.type == TransportPacket.ADMIN_TYPE)
                    {
                    // Admin packets are consumed in one step and count as the head having been
                    // removed.
                    handleAdminPkt(incomingPkt);
                    
                    receiveQueue.remove(0);
                    
                    firstElemRemoved = true;
                    }
                    else
                	{
                	System.out.println("unknown packet type on node "+pn.getNodeID());
                }
                }
                    
                // A second write is tried on the next packet: index 0 if the head is gone,
                // otherwise index 1. With [A, B], if A's last word was written then B is now at 0;
                // if A still has words left, B is at 1.
                boolean secondPortWriteOK = true; // check if next dest VQ can be mapped
                	
                if (receiveQueue.size() > (firstElemRemoved ? 0 : 1))
                    {
                    	TransportPacket testPacket = (TransportPacket) receiveQueue.get(firstElemRemoved ? 0 : 1);
                    	ThreadState destContext = null;
                    	
                    	// A packet for the frozen context, a source-mapped queue (which would need
                    	// both writes), an admin packet or an unknown type each cancel the second
                    	// data write.
                    	if (frozenCap != null && testPacket.destAddr.equals(frozenCap))
                    	    { secondPortWriteOK = false; }
                    	else if (testPacket.type == TransportPacket.SHORTDATA_TYPE ||
            		    testPacket.type == TransportPacket.LONGDATA_TYPE)
            		{
                		ThreadMigInterface tmi = pn.emem.getInternContext(testPacket.destAddr);
            			
            			// When the target context has moved, only the first payload word is
            			// bounced with the forwarding pointer; then the whole packet is removed
            			// and this call's receive work ends.
            			if (tmi.forwardingPtr() != null)
                		    {
                			TransportPacket rpkt = new TransportPacket();
                				
                			rpkt.sourceAddr = testPacket.destAddr;
                			rpkt.sourceVQN = testPacket.destVQN;
                			rpkt.destAddr = testPacket.sourceAddr;
                			rpkt.destVQN = testPacket.sourceVQN;
                			rpkt.creationTime = pn.cycles;
                			rpkt.type = TransportPacket.ADMIN_TYPE;
                			rpkt.payload = new Vector();
                			rpkt.payload.add(new AdamData(TransportPacket.MIG_THREAD_FORW_UPDATE, 7));
                			rpkt.payload.add(tmi.forwardingPtr());
                			rpkt.payload.add(testPacket.payload.get(0));
                			
                			sendAdminPkt(rpkt);
                			
                			receiveQueue.remove(testPacket);
                			
                			return;
                		    }
                		
                		destContext = (ThreadState) tmi;
                		
                		if (destContext.queueHasSourceMap[testPacket.destVQN])
                		    { secondPortWriteOK = false; }
            		}
            		else if (testPacket.type == TransportPacket.ADMIN_TYPE)
            		    {
            			// Admin packets in the second position are also handled and removed here,
            			// so up to two admin packets can be consumed per call.
            			handleAdminPkt(testPacket);
            			
            			receiveQueue.remove(testPacket);
            			
            			secondPortWriteOK = false;
            		    }
            		else
            		    {
            			
            			secondPortWriteOK = false;
            			
            			System.out.println
            			    ("unknown packet type on node "+pn.getNodeID());
            		    }
            		    
                
                // The second write follows the same rules as the first on the chosen packet, using
                // writeReq with 0x2: the word is popped, the packet is removed once empty, and a
                // denied word is put back at the front.
                if (!hadSourceMap && receiveQueue.size() > 0 && secondPortWriteOK)
                    {
                        TransportPacket tpkt = null;
                        PqfRequest incoming = null;

                        if (firstElemRemoved)
                            {
                                tpkt = (TransportPacket) receiveQueue.getFirst();
                                incoming = assembleSinglePqfReq(tpkt);
                            }
                        else if (receiveQueue.size() > 1)
                    {
                                tpkt = (TransportPacket) receiveQueue.get(1);
                                incoming = assembleSinglePqfReq(tpkt);
                            }
                        else
                            { return; }
                            
                            if (incoming != null)
                                {
                                    prof.niPqfWriteReqsTotal(1);
                                    
                                    prof.niPqfWriteReqsTotalWords(1);
                                    
                                    prof.niWritePortUtil(1);
                                    
                                    try
                                        {	
                                        if (pn.pqf.writeReq(incoming, (short) 0x2))
                                            {
                                                if (firstElemRemoved)
                		    {			
                		    if (tpkt.payload.size() == 0)
                                	    {
                                		receiveQueue.remove(0);
                                	    }
                		    }
                		else
                		    {
                		if (tpkt.payload.size() == 0)
                                    {
                                        receiveQueue.remove(1);
                                    }
                            }
                                            
            }
            else
            	{
                            	tpkt.payload.insertElementAt(incoming.data, 0);
                		
                                        prof.niPqfWriteReqsDenied(1);
                    
                                        prof.niPqfWriteReqsDeniedWords(1);
                            	}
            		    }
            		catch (SimStructuralException se) 
            	{
            		    System.out.println(se.getMessage());
            		}
            	catch (TypeException te)
            		{
            		    System.out.println(te.getMessage());
            		}
                                    
                                    
                                    sched.pqfWrite(incoming);
                                }
                            else
                                {
                                // A null request means that packet's word was already dropped, so
                                // the packet is removed by identity.
                                receiveQueue.remove(tpkt);
                            }
                        }
                }
            }
        }
            }
        
        /**
         * Dispatches on the admin code in payload[0], and each case reads its own fixed payload
         * positions. Unknown codes are only reported, and the caller still removes the packet.
         */
        private void handleAdminPkt(TransportPacket tpkt)
            {
                Vector payload = tpkt.payload;
                
                int adminCode = (int) ((AdamData) payload.firstElement()).wordVal();
                
                switch(adminCode) {
                case TransportPacket.MEM_STORE_ACK:
                    // store acknowledgement: nothing to do here
                    break;

                case TransportPacket.MIG_SPAWN:
                    handleAdminSpawn(tpkt);
                    break;

                // Migration that carries code: handleMigNow builds and fills a new context and
                // queues its reply first; then the memory maps are declared again and the thread
                // is scheduled.
                case TransportPacket.MIG_THREAD_NOW:
                        {
                        AdamData destCap =
                            handleMigNow(tpkt);
                        
                        setupMemMaps(destCap);

                        pn.sched.spawnThread(destCap);
                        }
                        break;

        case TransportPacket.MIG_THREAD_DATA:
                {
                // Migration into an existing context: payload[2] names the context and payload[3]
                // is its program offset. After its state and maps are restored, the thread is
                // spawned and a done packet goes back to the sender.
                AdamData destCap = (AdamData) tpkt.payload.get(2);

                handleIncomingData(tpkt, destCap);

                setupMemMaps(destCap);

                ThreadState incState = (ThreadState) pn.emem.getInternContext(destCap);

                incState.pcOffset = (int) ((AdamData) tpkt.payload.get(3)).wordVal();

                pn.sched.spawnThread(destCap);
                
                fireMigDonePacket(tpkt);
                }
                break;

                // This is the reply produced by fireMigDonePacket on the other node; assert_ lets
                // it through even to a frozen context.
                case TransportPacket.MIG_THREAD_DATA_DONE:
                 pn.gotMigDone = true;
                break;

        case TransportPacket.MIG_SPAWN_MIG:
                handleMigSpawn(tpkt);
                break;

                case TransportPacket.MIG_SPAWN_MIG_RET:
                    {
                        // Reply from handleMigNow or handleMigSpawn; payload[1] is the new
                        // context, which is stored on the node.
                        AdamData retCap = (AdamData) tpkt.payload.get(1);
                        pn.threadDest = retCap;
                    }
                    break;
        
        case TransportPacket.MIG_THREAD_FORW_UPDATE:
        if (debugMigration)
            { System.out.println("got forwpacket"); }
        
                handleForwPacket(tpkt);
                break;
                
                case TransportPacket.MIG_THREAD_FORW_FROZEN:
                // A frozen notice from handleForwPacket on the sending node is answered at once
                // with an unfreeze packet.
                fireUnfreezePacket(tpkt);
                break;
                
        case TransportPacket.MIG_THREAD_FORW_UNFREEZE:
                    {
                // Closes the handshake. The record is rebuilt from this packet's destination (the
                // blocked queue) and its source (the moved context's old capability); the first
                // matching blocked entry is removed, so pqfSendReq accepts sends from that queue
                // again.
                BlockForwRecord bfr = new BlockForwRecord();
                bfr.contextID = tpkt.destAddr;
                bfr.VQN = tpkt.destVQN;
                bfr.fromContextID = tpkt.sourceAddr;

                boolean found = false;

                for (int i = 0; i < blockedReqs.size(); i++)
                    {
                BlockForwRecord bfr2 = (BlockForwRecord) blockedReqs.get(i);

                if (bfr2.equals(bfr) && bfr2.fromContextID.equals(bfr.fromContextID))
                    {
                    blockedReqs.remove(i);
                    found = true;
                    break;
                }
                    }

                if (!found)
                    {
                        System.out.println("MIG_THREAD_FORW_UNFREEZE: unfreeze record not found");
                        System.out.println("Cycles: "+pn.cycles+"ID: "+pn.getNodeID());
                        System.out.println("Blocked context ID: "+bfr.contextID.descString()+
                               "VQN: "+bfr.VQN);
        }
        }
        break;
        
            case TransportPacket.MIG_LOAD_QUERY:
                {                	
                // Queries are answered later by handleLoadQueries, one per update, so a burst of
                // them is spread over several cycles.
                loadQueries.add(tpkt);
                }
                break;

            case TransportPacket.MIG_LOAD_RESP:
                {
                long load=((AdamData)tpkt.payload.get(1)).wordVal();
                pn.enterRemoteMetric(load,tpkt.sourceAddr);
                }
                break;

            case TransportPacket.MIG_STEAL_REQ:
            {
            // Any older request from the same thief is removed before the new one is appended, so
            // stealList holds at most one record per thief, carrying its latest metric.
            StealRecord sr=new StealRecord();
            sr.theifID=tpkt.sourceAddr;
            sr.metric=(int)((AdamData)tpkt.payload.get(1)).wordVal();
            Iterator it=stealList.listIterator();
            while(it.hasNext()) {
                StealRecord srtest=(StealRecord)it.next();
                if (srtest.theifID.equals(sr.theifID))
                    it.remove();
                    }
                    stealList.add(sr);
                    }
                    break;

                default:
                    System.out.println("NetworkInterface structural error: unknown transport packet type admin sub-type encountered.");
                    
                    System.out.println("Offending type:"+adminCode);
                    System.out.println("Source CID: "+tpkt.sourceAddr.descString()+" VQN: "+tpkt.sourceVQN);
                    System.out.println("Dest CID: "+tpkt.destAddr.descString()+" VQN: "+tpkt.destVQN);
                    System.out.println("payload size: "+tpkt.payload.size()+"creation time: "+tpkt.creationTime);
                    System.out.println("current cycle count: "+pn.cycles);
                    break;
                }
            }
        
        public void handleStealReqs()
        	
        	/** Called once per cycle, we look at the list of (<theifID>,<metric>) pairs
        	    and pick the one with the highest metric, then migrate the last work queue
        	    item to it when the local work queue is deep enough and few migrations
        	    are pending. The list is cleared every STEAL_CLEAR_THRESH cycles.
        	*/
        	
        	{
        	// Acts only when there is a thief, the local workQueueDepth is above 1 and
        	// pn.migrateListLength() is below 3. The first pass finds the highest metric, starting
        	// from 0, and the second takes the earliest record with that metric: metrics 5, 12, 12
        	// pick the second record, which then drops to 2.
        	if (stealList.size()>0 && pn.workQueueDepth>1 && pn.migrateListLength()<3) {
        	    int max=0;
        	    for(int i=0;i<stealList.size();i++) {
        		StealRecord srtest=(StealRecord)stealList.get(i);
        		if (srtest.metric>max) {
        		    max=srtest.metric;
        		    }
        		}
        	    
        	    StealRecord theif=null;
        	    for(int i=0;i<stealList.size();i++) {
        		StealRecord srtest=(StealRecord)stealList.get(i);
        		if (srtest.metric==max) {
        		    theif=srtest;
        		    break;
        		}
        		}

        	    // We add hysterisis here to prevent thrashing between two equal metrics
        	    theif.metric-=10;
        	    if (theif.metric<0) theif.metric=0;

        	    // We have -the theif- now.
        	    AdamData threadToMig=pn.stealLastWorkQueueItem();
        	    // The thread goes to the node given by the thief capability's capPID; nothing is
        	    // migrated when stealLastWorkQueueItem returns null.
        	    if (threadToMig!=null) {
        		if (debugMigration) System.out.println("****** migrate issued: "+threadToMig.descString()+" cycles: "+pn.cycles);
        		pn.migrate(threadToMig, theif.theifID.capPID());
        		}
        	    }
        	// Runs on every call, whichever way the branch above went. Since lastStealTime starts
        	// at 0, the first clear happens once pn.cycles exceeds 400, and later clears come more
        	// than 400 cycles after the previous one.
        	if ((pn.cycles - lastStealTime) > STEAL_CLEAR_THRESH) {
        	    stealList.clear();
        	    lastStealTime=pn.cycles;
        	}
        }
        
        /**
         * Answers at most one queued load query per call, and only while outgoingQueue is within
         * its threshold; unanswered queries wait in loadQueries.
         */
        private void handleLoadQueries() {
            if (niCanAcceptPackets() && loadQueries.size()>0) {
        	// Reply with the local load metric
        	TransportPacket rpkt=new TransportPacket();
        	TransportPacket tpkt=(TransportPacket)loadQueries.get(0); // only LQs in the list
        	loadQueries.remove(0);
        	// The reply returns to the query's source with payload [MIG_LOAD_RESP, local load
        	// metric], and the MIG_LOAD_RESP case reads the metric from payload[1]. Its source VQN
        	// is copied from the query's sourceVQN.
        	rpkt.destAddr=tpkt.sourceAddr;
        	rpkt.destVQN = 0x97;
        	rpkt.sourceAddr=tpkt.destAddr;
        	rpkt.sourceVQN=tpkt.sourceVQN;
        	rpkt.creationTime=pn.cycles;
        	rpkt.type=TransportPacket.ADMIN_TYPE;
        	rpkt.payload=new Vector();
        	rpkt.payload.add(new AdamData(TransportPacket.MIG_LOAD_RESP, 7));
        	rpkt.payload.add(new AdamData(pn.getLoadMetric(), 7));
        	sendAdminPkt(rpkt);
        	}
            }
        
        /**
         * Answers a MIG_THREAD_FORW_FROZEN notice by swapping the packet's endpoints.
         * MIG_THREAD_FORW_UNFREEZE therefore arrives at the blocked queue with this context as its
         * source, which is the pairing the unfreeze case matches on.
         */
        private void fireUnfreezePacket(TransportPacket tpkt)
    	{
    	    TransportPacket rpkt = new TransportPacket();
        
        rpkt.sourceAddr = tpkt.destAddr;
        
        rpkt.sourceVQN = tpkt.destVQN;
    
        rpkt.destAddr = tpkt.sourceAddr;
        rpkt.destVQN = tpkt.sourceVQN;
    
        rpkt.creationTime = pn.cycles;
    
        rpkt.type = TransportPacket.ADMIN_TYPE;
    
        rpkt.payload = new Vector();
        
        rpkt.payload.add(new AdamData(TransportPacket.MIG_THREAD_FORW_UNFREEZE, 7));
            
            sendAdminPkt(rpkt);
    	}
        
        private void handleForwPacket(TransportPacket tpkt)
        
        /** Handles data returned by a context that has migrated. If the sending
            queue is still mapped to the migrated context, the mapping is redirected
            to the forwarding context, the queue is blocked and an unfreeze request
            is sent back. The data itself is resent to the forwarding context.
        */
        
        {
        // The bounce was addressed back to the original sender, so its destination is the local
        // queue that sent the data and its source is the moved context.
        AdamData origSourceID = tpkt.destAddr;
        short origSourceVQN = tpkt.destVQN;
        AdamData origDestID = tpkt.sourceAddr;
        short origDestVQN = tpkt.sourceVQN;
        
        ThreadMigInterface tmi = pn.emem.getInternContext(origSourceID);

        // Only a local context that has not moved itself updates its map; the data is resent below
        // in every case.
        if (tmi.forwardingPtr() == null)
            {
                ThreadState ts = (ThreadState) tmi;
                
                // The map is redirected only if this queue still points at the moved context and
                // queue; a queue that was already remapped, or mapped elsewhere, is left alone.
                if (ts.queueMapDest[origSourceVQN] != null &&
                    ts.queueMapDest[origSourceVQN].equals(tpkt.sourceAddr) &&
                ts.queueMapDestVQN[origSourceVQN] == tpkt.sourceVQN)
                    {
                    ts.queueMapDest[origSourceVQN] = (AdamData) tpkt.payload.get(1);

            // The block record makes pqfSendReq refuse this queue until the unfreeze returns, and
            // a record equal in context, queue and source is not added twice.
            BlockForwRecord bfr = new BlockForwRecord();

            bfr.contextID = origSourceID;
            bfr.VQN = origSourceVQN;
            bfr.fromContextID = origDestID;

            boolean found = false;

            for (int i = 0; i < blockedReqs.size(); i++)
                {
                    BlockForwRecord bfr2 = (BlockForwRecord) blockedReqs.get(i);

                    if (bfr2.equals(bfr) && bfr2.fromContextID.equals(bfr.fromContextID))
                        { found = true; }
                }
                
            if (!found)
                {
                    blockedReqs.add(bfr);
        }

            // The frozen notice goes to the moved context's old capability, and that node's reply
            // through fireUnfreezePacket lifts the block.
            TransportPacket apkt = new TransportPacket();
        
        apkt.destAddr = tpkt.sourceAddr;
        
        apkt.destVQN = tpkt.sourceVQN;
    
        apkt.sourceAddr = tpkt.destAddr;
    
        apkt.sourceVQN = tpkt.destVQN;

        apkt.type = TransportPacket.ADMIN_TYPE;

        apkt.creationTime = pn.cycles;
    
        apkt.payload = new Vector();

        apkt.payload.add(new AdamData(TransportPacket.MIG_THREAD_FORW_FROZEN, 7));

        sendAdminPkt(apkt);
        }
        
        }
        
        if (debugMigration)
            { System.out.println("sending forwarding packet to "+((AdamData) tpkt.payload.get(1)).descString()+" from "+origSourceID.descString()+" destQ "+
                       origDestVQN+" data "+((AdamData) tpkt.payload.get(2)).descString()); }
        // Send forwarding data packet to proper destination.
        
        TransportPacket fpkt = new TransportPacket();
        
        // The resend keeps the original destination queue number but targets the forwarding
        // pointer from payload[1], with payload[2] as its single word; it goes onto outgoingQueue
        // directly.
        fpkt.destAddr = (AdamData) tpkt.payload.get(1);
        
        fpkt.destVQN = origDestVQN;
        
        fpkt.sourceAddr = origSourceID;
        
        fpkt.sourceVQN = origSourceVQN;
        
        fpkt.type = TransportPacket.SHORTDATA_TYPE;
        
        fpkt.creationTime = pn.cycles;
        
        fpkt.payload = new Vector();

        fpkt.payload.add(tpkt.payload.get(2));
        
        outgoingQueue.add(fpkt);
        }
        
        /**
         * Declares to the memory node every queue that a migrated context had mapped to memory.
         * For each flagged queue with a nonzero type code it builds an admin packet, and in some
         * cases a data packet, both addressed to a memory capability. Both go straight into
         * cutThroughQueue, so they skip the routing in update.
         */
        private void setupMemMaps(AdamData cap)
            {
                ThreadState ts = (ThreadState) pn.emem.getInternContext(cap);
                    
                for (int i = 0; i < AdamProps.numQ; i++)
                    {
                        // Needs queueMapToMem and queueMapToMemType already restored, which
                        // handleIncomingData does before either caller reaches this method.
                        if (ts.queueMapToMem[i])
                            {
                        
                                int code = ts.queueMapToMemType[i];
                        
                                if (code == 0)
                                    { continue; }
                        
                                TransportPacket mpkt = new TransportPacket();
                        
                                mpkt.type = TransportPacket.SHORTDATA_TYPE;
                        
                                mpkt.creationTime = pn.cycles;
                         
                                AdamData memID = new AdamData((short) 0, (short) 0,
                                                              (short) 0, 7, (short) 0, 
                            pn.getMemoryID(), memmapCtr);
                        
                                mpkt.destAddr = memID;
                        
                                mpkt.destVQN = -1;
                    
                                mpkt.sequence = -1;
                        
                                mpkt.sourceAddr = ts.contextID;
                        
                                mpkt.payload = new Vector();
                                
                                boolean hasInit = false;
                        
                             TransportPacket tpkt = new TransportPacket();
                        
                             tpkt.type = TransportPacket.ADMIN_TYPE;
                        
                             tpkt.creationTime = pn.cycles;
                        
                             tpkt.destAddr = memID;
                        
                             tpkt.destVQN = -1;
                    
                             tpkt.sequence = -1;
                    
                             tpkt.payloadTime = pn.cycles;
                        
                             tpkt.sourceAddr = ts.contextID;
                        
                             Vector payload = new Vector();
                    
                             // Worked codes: 0x00050301 is kind 1 with qa = 3 and qc = 5, and
                             // 0x07050304 is kind 4 with qa = 3, qb = 5 and qc = 7. Each queue
                             // number is masked to 7 bits.
                             int qa = 0, qb = 0, qc = 0;
                    
                             // low nibble selects the map kind; queue numbers sit in the upper bytes
                             switch (code & 0xf)
                                 {
                                     case 0x1:

                                         qc = ((code >> 16) & 0x7f);
                                         qa = ((code >> 8) & 0x7f);

                                         // Store payload: [MEM_INIT_STORE, context, qa, context,
                                         // qc].
                                         payload.add(new AdamData(TransportPacket.MEM_INIT_STORE, 7));

                                         // set target of context map
                                         payload.add(ts.contextID);

                             // When the current target of qa has capType bit 4 set, that
                             // capability is sent in mpkt from queue qa; otherwise qa is repointed
                             // at a capability built from pn.getMemoryID().
                             if ((ts.queueMapDest[qa].capType() & 4) != 0)
                                         {
                                             hasInit = true;

                                             mpkt.sourceVQN = (short) qa;
                                    
                                             mpkt.payload.add(ts.queueMapDest[qa]);
                                         }
                                         else
                                 {
                                                 ts.queueMapDest[qa] =
                                             new AdamData((short) 0, (short) 0, (short) 0, 
                            0, (short) 0, 
                            pn.getMemoryID(), 0);
                        }
                                         
                                         payload.add(new AdamData(qa, 7));

                                         payload.add(ts.contextID);

                 // In a store map qc is always repointed at a capability built from the memory ID,
                 // as qb is in an exchange; a load map leaves qc as it was.
                 ts.queueMapDest[qc] = new AdamData((short) 0, (short) 0, (short) 0, 
                                                                                    0, 
                            (short) 0, pn.getMemoryID(), 0);

                                         payload.add(new AdamData(qc, 7));

                                         break;
        
                                     case 0x3:

                                         qc = ((code >> 16) & 0x7f);
                                         qa = ((code >> 8) & 0x7f);

                                         // The load payload has the same shape as the store one:
                                         // [MEM_INIT_LOAD, context, qa, context, qc].
                                         payload.add(new AdamData(TransportPacket.MEM_INIT_LOAD, 7));

                                         // set target of context map
                                         payload.add(ts.contextID);

                                         if ((ts.queueMapDest[qa].capType() & 4) != 0)
                                         {
                                             hasInit = true;

                                             mpkt.sourceVQN = (short) qa;
                                    
                                             mpkt.payload.add(ts.queueMapDest[qa]);
                                         }
                                         else
                                 {
                                                 ts.queueMapDest[qa] =
                                             new AdamData((short) 0, (short) 0, (short) 0, 
                            0, (short) 0, 
                            pn.getMemoryID(), 0);
                        }

                                         payload.add(new AdamData(qa, 7));

                                         payload.add(ts.contextID);
                    
                                 payload.add(new AdamData(qc, 7));

                                         break;

                                     case 0x4:

                                         qc = ((code >> 24) & 0x7f);
                                         qb = ((code >> 16) & 0x7f);
                                         qa = ((code >> 8) & 0x7f);

                                         // Exchange payload: [MEM_EXCH_DECL, context, qa, context,
                                         // qb, context, qc].
                                         payload.add(new AdamData(TransportPacket.MEM_EXCH_DECL, 7));

                                         // set target of context map
                                         payload.add(ts.contextID);

                             if ((ts.queueMapDest[qa].capType() & 4) != 0)
                                         {
                                             hasInit = true;

                                             mpkt.sourceVQN = (short) qa;
                                    
                                             mpkt.payload.add(ts.queueMapDest[qa]);
                                         }
                                         else
                                 {
                                                 ts.queueMapDest[qa] =
                                             new AdamData((short) 0, (short) 0, (short) 0, 
                            0, (short) 0, 
                            pn.getMemoryID(), 0);
                        }

                                         payload.add(new AdamData(qa, 7));

                                         payload.add(ts.contextID);

                                         payload.add(new AdamData(qb, 7));

                                         ts.queueMapDest[qb] = new AdamData((short) 0, (short) 0, (short) 0,
                                                                            0, (short) 0, pn.getMemoryID(), 0);

                                         payload.add(ts.contextID);

                                         payload.add(new AdamData(qc, 7));

                                         break;

                                     default:
                                         System.out.println("ouch. unknown memory map code in "+
                    							    "NetworkInterface.setupMemMaps()");
                                         break;
                                 }

                             // The admin packet carries qc as its source queue whatever the map
                             // kind.
                             tpkt.sourceVQN = (short) qc;
                    
                             tpkt.payload = payload;
                    
                             // When an mpkt exists it is added after tpkt, and because assert_
                             // passes the cut-through head on one packet at a time in order, the
                             // declaration reaches the memory node before the capability does.
                             if (hasInit)
                                 {
                                     cutThroughQueue.add(tpkt);
                            cutThroughQueue.add(mpkt);
                         }
                                     else
                                 {
                                     cutThroughQueue.add(tpkt);
                                 }
                            }
                    }
            }
            
            /**
             * Acknowledges MIG_THREAD_DATA to its sender with a single admin word,
             * MIG_THREAD_DATA_DONE, whose handler on that node sets pn.gotMigDone.
             */
            private void fireMigDonePacket(TransportPacket tpkt)
                {
                    TransportPacket rpkt = new TransportPacket();
                    
                    rpkt.type = TransportPacket.ADMIN_TYPE;
                    
                    rpkt.creationTime = pn.cycles;
                    
                    rpkt.destAddr = tpkt.sourceAddr;
                    
                    rpkt.destVQN = 0x69;
                    
                    rpkt.sourceAddr = tpkt.destAddr;
                    rpkt.sourceVQN = tpkt.destVQN;
                    
                    rpkt.payload = new Vector();
                    
                    rpkt.payload.add(new AdamData(TransportPacket.MIG_THREAD_DATA_DONE, 7));
                    
                    sendAdminPkt(rpkt);
                }
    
    /**
     * Restores a migrated context's queue state from the packet. The 4 header entries are followed
     * by five two-word masks (mapped, created, sourceMap, mapdrop, mapToMem), so the variable
     * section starts at index 14. That section is read in the order mapToMem, sourceMap, mapped,
     * created, which the sender must follow; mapdrop is read only to keep the index in step.
     */
    private void handleIncomingData(TransportPacket tpkt, AdamData destCap)
        {
            ThreadState ts = (ThreadState) pn.emem.getInternContext(destCap);

     if (ts == null)
        {
            System.out.println("Network interface error during incoming thread"+ 
                    	   " state data migration; destination capability does not exist");
        
            System.out.println("attempted capability: "+destCap.descString());
        
            System.out.println("cycle: "+pn.cycles+" ID: "+pn.getNodeID());
        }
        
             DoubleLong mapped = new DoubleLong();
        
             DoubleLong created = new DoubleLong();
        
             DoubleLong sourceMap = new DoubleLong();
        
             DoubleLong mapdrop = new DoubleLong();
        
             DoubleLong mapToMem = new DoubleLong();
        
             Vector payload = tpkt.payload;
        
             // entries 0-3 hold the admin code and migration header
             int index = 4;
        
             mapped.low = ((AdamData) payload.get(index++)).wordVal();
             mapped.high = ((AdamData) payload.get(index++)).wordVal();
        
             created.low = ((AdamData) payload.get(index++)).wordVal();
             created.high = ((AdamData) payload.get(index++)).wordVal();
        
             sourceMap.low = ((AdamData) payload.get(index++)).wordVal();
             sourceMap.high = ((AdamData) payload.get(index++)).wordVal();
        
             mapdrop.low = ((AdamData) payload.get(index++)).wordVal();
             mapdrop.high = ((AdamData) payload.get(index++)).wordVal();
        
             mapToMem.low = ((AdamData) payload.get(index++)).wordVal();
             mapToMem.high = ((AdamData) payload.get(index++)).wordVal();

             boolean[] temp = new boolean[AdamProps.numQ];

             // temp is reused for every mask; for each queue it marks, this loop reads one word,
             // the map type code.
             mapToMem.extractDoubleLong(temp);
    
             for (int i = 0; i < AdamProps.numQ; i++)
                 {
                     if (temp[i])
                {
            ts.queueMapToMemType[i] = (int) ((AdamData) payload.get(index++)).wordVal();
            ts.queueMapToMem[i] = true;
        }
                 }

             // Reads one word for each marked queue: the source queue number of its source map.
             sourceMap.extractDoubleLong(temp);
    
             for (int i = 0; i < AdamProps.numQ; i++)
                 {
                     if (temp[i])
                 {
                     ts.queueHasSourceMap[i] = true;
                     ts.queueMapSourceVQN[i] = (short)
                ((AdamData) payload.get(index++)).wordVal();
                }
            }

        // Reads two words for each marked queue, the target capability and then the target queue;
        // marks on queues 2 and 5 use four words.
        mapped.extractDoubleLong(temp);
    
        for (int i = 0; i < AdamProps.numQ; i++)
            {
                if (temp[i])
                    {
                    ts.queueMapped[i] = true;

            ts.queueMapDest[i] = (AdamData) payload.get(index++);
            ts.queueMapDestVQN[i] = (short) ((AdamData) payload.get(index++)).wordVal();
        }
            }
            
        if (debugMigration)
            { System.out.println("receiving migration data into context "+ts.contextID.descString()); }
            
        // Each created queue reads a length and then that many words into a new Queue, in order; a
        // length of 0 gives an empty queue.
        created.extractDoubleLong(temp);
    
        for (int i = 0; i < AdamProps.numQ; i++)
            {
                    if (temp[i])
                    {
			if (debugMigration)
                System.out.print("   q"+i+": ");

            ts.queueCreated[i] = true;
            int length = (int) ((AdamData) payload.get(index++)).wordVal();
                   
            ts.queueFile[i] = new Queue();
    
            for (int j = 0; j < length; j++)
                {
		    if (debugMigration)
                        System.out.print(((AdamData) payload.get(index)).descString()+" ");

                    ts.queueFile[i].enqueue(payload.get(index++));
                }
                	if (debugMigration)
                System.out.println("");
        }
            }
        }
        
        /**
         * Creates a new local context for a thread that moved together with its code; payload[2]
         * is the code hash and payload[3] the start offset. The code is copied from a resolved
         * Code object or, failing that, loaded by name, and an unknown hash returns null before
         * any state is restored.
         */
        private AdamData handleMigNow(TransportPacket tpkt)
            {
                AdamData cID = pn.emem.makeContext();
                
                ThreadState newTS = (ThreadState) pn.emem.getInternContext(cID);
                
                long hashcode = ((AdamData) tpkt.payload.get(2)).wordVal();

        Code threadCode =
            pn.getManager().resolveThreadCode(hashcode);

        if (threadCode == null)
            {
            String threadName = pn.getManager().resolveThreadName(hashcode);

            if (threadName == null)
                {
                System.out.println("Exception: unknown thread hashcode");
                return null;
            }

            try
                {
                newTS.pcSegment.loadFile("", threadName);
            }
            catch (ParseException pe)
                {
                System.out.println(pe.getMessage());
            }
        }
        else
            {
            threadCode.copyCodeTo(newTS.pcSegment);
        }
        
        // The queue state follows the same layout as in MIG_THREAD_DATA and is read into the new
        // context.
        newTS.pcOffset = (int) ((AdamData) tpkt.payload.get(3)).wordVal();
                
                handleIncomingData(tpkt, cID);
                
                // The new capability goes back to the sender as MIG_SPAWN_MIG_RET through
                // outgoingQueue, while the memory-map packets the caller adds next go straight to
                // cutThroughQueue.
                TransportPacket rpkt = new TransportPacket();
                
                rpkt.type = TransportPacket.ADMIN_TYPE;
                rpkt.creationTime = pn.cycles;
                rpkt.destAddr = tpkt.sourceAddr;
                rpkt.destVQN = 0x6a;
                rpkt.sourceAddr = tpkt.destAddr;
                rpkt.sourceVQN = tpkt.destVQN;
                rpkt.payload = new Vector();
                rpkt.payload.add(new AdamData(TransportPacket.MIG_SPAWN_MIG_RET, 7)); // replies to migrate now
                rpkt.payload.add(newTS.contextID); // put new capabilities here
                
                sendAdminPkt(rpkt);
                
                return cID;
            }
            
         /**
          * Works like handleMigNow but carries no queue state: payload[1] is the code hash, a new
          * context is built, and the packet's source is answered with MIG_SPAWN_MIG_RET holding
          * that context.
          */
         private void handleMigSpawn(TransportPacket tpkt)
            {
                Vector payload = tpkt.payload;
                
                long hashcode = ((AdamData) payload.get(1)).wordVal(); // get code hash
                AdamData retCap = (AdamData) payload.get(2); // return cap
                AdamData cID = pn.emem.makeContext(); // make context
                
                ThreadState newTS = (ThreadState) pn.emem.getInternContext(cID);
                
                Code threadCode = pn.getManager().resolveThreadCode(hashcode); // find thread code
                
                if (threadCode == null)
                    {
                        String threadName = pn.getManager().resolveThreadName(hashcode);
                        
                        if (threadName == null)
                            {
                                System.out.println("Exception: unknown thread hashcode");
                                return;
                            }
                        else
                            {
                                try
                                    {
                                        newTS.pcSegment.loadFile("", threadName);
                                    }
                                catch (ParseException pe)
                                    {
                                        System.out.println(pe.getMessage());
                                    }
                            }
                    }
                else
                    {
                        threadCode.copyCodeTo(newTS.pcSegment);
                    }
                    
                    // no entry offset is given
                newTS.pcOffset = -1;
                
                TransportPacket rpkt = new TransportPacket();
                    
                rpkt.type = TransportPacket.ADMIN_TYPE;
                rpkt.creationTime = pn.cycles;
                rpkt.destAddr = tpkt.sourceAddr;
                rpkt.destVQN = 0x6a;
                rpkt.sourceAddr = tpkt.destAddr;
                rpkt.sourceVQN = tpkt.destVQN;
                rpkt.payload = new Vector();
                rpkt.payload.add(new AdamData(TransportPacket.MIG_SPAWN_MIG_RET, 7));
                rpkt.payload.add(newTS.contextID);
                
                sendAdminPkt(rpkt);
            }
        
        /**
         * Starts a thread from a spawn request of at least 6 entries: [code, code hash, start
         * offset, return queue, return context, spawn kind]. For MIG_CODE_SPAWN the thread is
         * scheduled at once and its new capability is sent as a one-word data packet to the return
         * context and queue.
         */
        private void handleAdminSpawn(TransportPacket tpkt)
            {
                Vector payload = tpkt.payload;
                
                // A request with fewer than 6 entries is reported and ignored before any context
                // is created.
                if (payload.size() < 6)
                    {
                        System.out.println("Exception: malformed migration packet");
                        return;
                    }
                    
                long segmentCode = ((AdamData) payload.get(1)).wordVal();
                    
                long offset = ((AdamData) payload.get(2)).wordVal();
                    
                short retQ = (short) ((AdamData) payload.get(3)).wordVal();
                    
                AdamData retcID = (AdamData) payload.get(4);
       
                AdamData cID = pn.emem.makeContext();
       
                ThreadState newTS = (ThreadState) pn.emem.getInternContext(cID);
       
                Code threadCode = pn.getManager().resolveThreadCode(segmentCode);
       
                // Code lookup works as in handleMigNow: a resolved Code object is copied,
                // otherwise the name is loaded from file, and an unknown hash ends the method
                // here.
                if (threadCode == null)
                    {
                        String threadName = pn.getManager().resolveThreadName(segmentCode);
            
                        if (threadName == null)
                            {
                                System.out.println("Exception: unknown thread hashcode");
                                return;
            }
            else
            {
                try
                    {
                        newTS.pcSegment.loadFile("", threadName);
                    }
                catch (ParseException pe)
                    {
                        System.out.println(pe.getMessage());
                    }
            }
        }
        else
            {
            threadCode.copyCodeTo(newTS.pcSegment);
        }
        
        newTS.pcOffset = (int) offset;
        
        TransportPacket retPacket = new TransportPacket();
        
        switch ((int) ((AdamData) payload.get(5)).wordVal())
            {
                case TransportPacket.MIG_CODE_SPAWN: // spawn
            pn.sched.spawnThread(cID);
            
            retPacket.type = TransportPacket.SHORTDATA_TYPE;
            retPacket.sourceAddr = tpkt.destAddr;
            retPacket.sourceVQN = tpkt.destVQN;
            retPacket.destAddr = retcID;
            retPacket.destVQN = retQ;
            retPacket.creationTime = pn.cycles;
            retPacket.payload = new Vector();
            retPacket.payload.add(cID);
            
            outgoingQueue.add(retPacket);
            break;

        default:
            System.out.println("Unknown migrate/spawn code");
            break;
            }
            }
            
        /**
          * Updates the transfer delay containers on each cycle and routes
          * the outgoing packets.
          */
        
       public void update()
            { 
                // Steal handling and load replies run first, so any packet they queue is routed in
                // this same call. Then the delay pipes advance and every queued packet is routed
                // by its destination's capPID.
                handleStealReqs();

                handleLoadQueries();
                
                loopBackDelay.update();
            
                cutThroughDelay.update();
                
                // A capPID equal to this node goes to loopback, one equal to the memory ID goes to
                // cut-through, and anything else goes to sendQueue; within each target the packets
                // keep their order from outgoingQueue.
                for (int i = 0; i < outgoingQueue.size(); i++)
                    {
                        TransportPacket tpkt = (TransportPacket) outgoingQueue.get(i);
                
                        if (tpkt.destAddr.capPID() == pn.getNodeID())
                            {
                                loopBackDelay.intake(tpkt);
                                
                                prof.niLoopBackReqs(1);
                                
                                prof.niLoopbacks(1);
                            }
                        else if (tpkt.destAddr.capPID() == pn.getMemoryID())
                            {
                                cutThroughDelay.intake(tpkt);
                                
                                prof.niCutThroughs(1);
                            }
                        else
                            {
                                sendQueue.add(tpkt);
                            }
                    }
                
                // Every packet has been handed on by this point, so clearing leaves the queue
                // empty for the next cycle.
                outgoingQueue.clear();
                
                // didMap is reset only when neither retry is pending, so a pending source-map
                // retry keeps blocking new source-mapped deliveries into the next cycle.
                if (!retrySourceMapMapping && !retrySourceMapData)
                    { didMap = false; }
                
                
                // Advancing the counter last means every packet created during this cycle carries
                // the same creationTime.
                time++;
            }
    }
