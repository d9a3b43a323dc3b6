package adam;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

/**
 * This is the descriptor/implementation of the combined register-file, 
 * memory pool structure used to store all thread states for the
 * architecture.  This object is responsible for gradually moving messages
 * in and out of environment memory and notifying threads when all thread-local
 * messages have been flushed (but not the messages within them.)
 * 
 */
public class Pqf {
    // the pqf hashmap should index to a list of queues... each hashmap
    // line can have up to Q queues... the Q length decides the total
    // number of queues that Adam can simultaneously service.  Each
    // fascimile page table entry should also have a per-queue dirty-bit.
    
    // the main pqf data entries
    private HashMap pqf;
    private HashMap pqfTags;
    
    public static final short pqfLines = 128;  // main PQF data lines
    /**
     * This width has to match the 0x7f masks in makeTag and vqnFromTag. 2^7 = 128 = pqfLines, so
     * every legal VQN fits.
     */
    public static final short VQNFsize = 7; // #bits for VQN field size
    
    // if we have this many merges or more in progress, we are going to 
    // need to start writing someone back.
    public static final short pqfThreshold = 124;
    public static final short pqfRPA = 0;   // read port usable only by w
    public static final short pqfRPB = 1;   // read port usable by read or w
    public static final short pqfRPni = 2;  // read port usable by ni
    public static final short pqfNumRP = 3;
    public static final short pqfWPA = 0;   // write port usable by w
    public static final short pqfWPniA = 1; // write port usable by ni
    public static final short pqfWPniB = 2; // write port usable by ni
    public static final short pqfNumWP = 3;
    
    private long time;
    private Profiler prof;
    private Scheduler sched;
    private EnvMemory eMem;
    private ProcNode pNode;
    
    // outstanding parallel read/write queries are kept in these structures
    // at most one read and one write is allowed on any given port at any
    // time (from the avoidance of data hazards.)
    // we identify whether a request has been acknowledged, but not granted
    // at given cycle by reading readAck and writeAck.
    private PqfRequest[] readReq = new PqfRequest[pqfNumRP];
    /**
     * true means readReq already handled the request, on a hit or a write-only line, so update()
     * does not queue it again.
     */
    private boolean[] readAck = new boolean[pqfNumRP];
    private PqfRequest[] writeReq = new PqfRequest[pqfNumWP];
    private boolean[] writeAck = new boolean[pqfNumWP];
    
    // sometimes a thread might write without reading; this is because we
    // cannot move a queue into FT symmetric with the general opcode...we
    // have to copy the queue data and then zero out the queue! As such,
    // the internal PQF ops should complete *after* any new writes.  if
    // a write happens, and *then* a read gets presented, then we have an
    // error -- readers are thus required to present their reads *before*
    // any new writes.
    private boolean writeHappened;
    
    // any writes into the queue that missed will be remembered here.
    private LinkedList pending;
    
    // timing values for various operations.
    private static final short defaultReadReqLatency = 1;
    private static final short defaultWriteReqLatency = 1;
    private static final short defaultFlushReqLatency = 1;
    private static final short PqfNullFlushOverhead = 1; // 1 cycle on idle
    
    // what we are to request from eMem this cycle, and what it rejects
    private PqfRequest[] eMemReadReq = new PqfRequest[1];
    /**
     * These reads have been sent to eMem and are awaiting a response. They are matched and removed
     * in update().
     */
    private Vector eMemPendingReads;  // pending reads to Environment mem.
    /**
     * Length 1 limits traffic to one eMem write per cycle.
     */
    private PqfRecord[] eMemWriteReq = new PqfRecord[1];
    
    // flush requests and flush data (if they are done)
    private LinkedList flushContextReq;
    /**
     * This stays false until no pending writeback for the context remains in pending.
     */
    private java.util.HashMap flushContextDone;  // a pqfRequest to bool map
    
    // debug is off
    public boolean debugOutstanding = false;
    public boolean debugFlushReq = false;
    
    // if this is on, then flush requests to EnvMemory rather than filtering
    // through the NI.
    public static boolean magicFlush = false;
  
    /**
     * constructor for a new PQF.  This initializes read/write ports to null
     *
     */  
    public Pqf(Profiler p, Scheduler s, EnvMemory e, ProcNode pn) {
        // A capacity of 256 keeps 128 entries under HashMap's default 0.75 load factor, so the
        // maps do not rehash at full occupancy.
        pqf = new HashMap(pqfLines*2);
        pqfTags = new HashMap(pqfLines*2);
        pending = new LinkedList();
        eMemPendingReads = new Vector();
        flushContextReq = new LinkedList();
        flushContextDone = new java.util.HashMap();
        
        prof = p;
        sched = s;
        eMem = e;
        pNode = pn;
        int i;
        
        for(i=0;i<pqfNumRP;i++) {
            readReq[i] = null;
            readAck[i] = false;
        }
        for(i=0;i<pqfNumWP;i++) {
            writeReq[i] = null;
            writeAck[i] = false;
        }
        writeHappened = false;
        for(i=0;i<1;i++)
            eMemReadReq[i] = null;
        for(i=0;i<1;i++)
            eMemWriteReq[i] = null;
    }
  
    /**
     * this method should be called once aster every asynchronous set
     * of reads and writes.  This method iterates through all of the
     * read and write requests and acknowledges them.  it also deals
     * with extricating lines out of the PQF into Environment memory
     * so that we have free space when we need to write into the PQF.
     *
     */
    public void update() throws TypeException, SimStructuralException {
        // hopefully, at most one read and one write will happen at any
        // given port in one cycle.  The pending list should keep track
        // of any blocked writes and wake them up when a place for them
        // has opened up.
        int i;

        prof.pqfActiveLines(pqfTags.size());
        // Tags can outnumber data entries, because placeholders have a tag but no line. Data
        // entries without tags are never allowed.
        if(pqfTags.size() < pqf.size())
            throw(new SimStructuralException("More data entries in the PQF than tag entries"));
            
        // deal with outstanding reads...if we do not have a line for this
        // thread in the PqfTags hash, then add a pending eMem load from
        // the current $FP for the given VQN.
        for(i=0;i<pqfNumRP;i++)
            if(readReq[i] != null && !readAck[i]) {
                PqfPending pp = new PqfPending(defaultReadReqLatency,
                                               readReq[i], true);
                boolean repeatReq = false;
                PqfPending ppcheck = null;
                for(Iterator e = pending.iterator(); e.hasNext(); ) {
                    ppcheck = (PqfPending)e.next();
                    if(ppcheck.request.equals(pp.request)) {
                        repeatReq = true;
                    }
                }
                for(Enumeration e = eMemPendingReads.elements();
                                               e.hasMoreElements();) {
                    PqfRequest pr = (PqfRequest)e.nextElement();
                    if(pr.equals(pp.request)) {
                        repeatReq = true;
                    }
                }
                if(repeatReq == false)
                    pending.add(pp);   // null on eMem load
            }
        
        // deal with (new) write requests, again state is implicitly maintained
        // in the PQF.
        for(i=0;i<pqfNumWP;i++)
            if(writeReq[i] != null && !writeAck[i]) {
                PqfPending pp = new PqfPending(defaultWriteReqLatency,
                                               writeReq[i], true);
                boolean repeatReq = false;
                PqfPending ppcheck = null;
                for(Iterator e = pending.iterator(); e.hasNext(); ) {
                    ppcheck = (PqfPending)e.next();
                    if(ppcheck.request.equals(pp.request)) {
                        repeatReq = true;
                    }
                }
                if(repeatReq == false)
                    pending.add(pp);
            }
            
        // service explicit pending flush requests, this does not require us
        // to write back any data into eMem at this time.

        if(flushContextReq.size() != 0) {
            // get all of the cache lines that can get claimed by this
            // context and remove them from the PQF (or, in the case of
            // WO, just free the line up, don't write it back.)
            PqfRequest flushReq = (PqfRequest)flushContextReq.getFirst();
            // Only one flush request is serviced per call. Others wait for later cycles.
            flushContextReq.remove(flushReq);
            Long key;
            PqfTags pt;
            PqfRecord line;
            PqfPending pp2;
            boolean didNullFlush = false;
            
            if(debugFlushReq)
                System.out.println("Context: " + flushReq.ts.contextID.descString());
            
            // Every created queue of the context is visited. queueCreated is indexed by VQN from 0
            // to pqfLines-1.
            for(i=0;i<pqfLines;i++)
                if(flushReq.ts.queueCreated[i] == true) {
                    key = makeTag(flushReq.ts, (short)i);
                    pt = (PqfTags)pqfTags.get(key);
                    
                    // if there is a corresponding PQF data entry that exists
                    // then we need to mark it for writeback or at least make
                    // room for it.
                    if(pt != null) {
                       // Marking the tag keeps the line out of LRU selection while the flush runs.
                       pt.marked = true;
                       line = (PqfRecord)pqf.get(key);

                       // A tag with no line, such as a placeholder awaiting eMem, has no data to
                       // write back. The tag alone is dropped.
                       if(line == null) {
                           System.out.println("flushing a reserved key " + 
                                              "with no line.");
                           pqfTags.remove(key);
                           flushReq.ts.queueResident[i] = false;
                       }
                       else {
                           // is there any data in the queue, and do we care?
                           if(line.q.length() == 0 || pt.dirty == false) {
                               // if there is no data, then we need not write
                               // back anything to memory.  Instead, go ahead
                               // and zero out our tags and resident bits.
                               pqf.remove(key);
                               pqfTags.remove(key);
                               didNullFlush = true;
                               flushReq.ts.queueResident[i] = false;
                               flushReq.ts.queueFile[i] = line.q;
                           }
                           else {
                               if(debugFlushReq)
                                   System.out.println("  q" + i + ": " +
                                     ((AdamData)line.q.copy()).descString());
                              
                              // With magicFlush, data moves straight into the thread's queueFile
                              // with no eMem traffic. A write-only line is appended after any
                              // existing queueFile contents, so the older data stays first.
                              if(magicFlush) {
                                  flushReq.ts.queueResident[i] = false;
                                  if(pt.writeOnly == true) {
                                      if(flushReq.ts.queueFile[i] != null)
                                         while(line.q.length()>0)
                                           flushReq.ts.queueFile[i].enqueue(line.q.dequeue());
                                      else
                                         flushReq.ts.queueFile[i]= line.q;
                                  }
                                  else
                                      flushReq.ts.queueFile[i] = line.q;
                                  pqf.remove(key);
                                  pqfTags.remove(key);
                              }
                              else {
                                 // Without magicFlush, a pending writeback is queued instead.
                                 // flushAck stays false until no writeback for this context
                                 // remains in pending.
                                 PqfRequest pr = new PqfRequest();
                                 pr.ts = flushReq.ts;
                                 pr.VQN = (short)i;
                                 pr.time = time;   // to mimic our context
                                 pp2 = new PqfPending(defaultFlushReqLatency,
                                                      pr, false);
                                 pending.add(pp2);
                              }
                           }
                       }
                    }
                }
                
            // The null-flush overhead is charged once per flush request, however many lines were
            // dropped.
            if(didNullFlush == true) {
                // if we did a null flush or two, then move the eMem
                // time ahead by just one cycle.
                prof.eMemWriteBW(PqfNullFlushOverhead);
            }
        }
        
        // if we have too many lines with tags that belong to existing thread
        // context IDs, then write someone back to eMem so that we can put
        // a new request for writing in.  This relies on the pqf and pqfTags
        // hashmaps staying consistent.
        if(pqfTags.size() > pqfThreshold) {
            Long lru = LRU();
            PqfTags lruTag = (PqfTags)pqfTags.get(lru);
            if(lruTag != null) {
                // if it is not dirty, then just update the tags to free up
                // space... we don't need to put any data back in eMem memory.
                lruTag.marked = true;
                PqfRecord line = (PqfRecord)pqf.get(lru);
                // A clean line is dropped without any eMem write.
                if(lruTag.dirty == false) {
                   pqf.remove(lru);
                   pqfTags.remove(lru);
                   line.threadState.queueResident[vqnFromTag(lru)] = false;
                }
                else {
                  PqfRequest myPr = new PqfRequest();
                  myPr.ts = lruTag.ts;
                  myPr.VQN = vqnFromTag(lru);
                  myPr.time = time;   // to mimic our context
                  PqfPending pp = new PqfPending(defaultFlushReqLatency,
                                                 myPr, false);
                  // avoid stuffing the pending queue with duplicate requests
                  boolean found = false;
                  // Duplicate writebacks for the same line are suppressed by comparing requests
                  // with equals.
                  for(int n=0;n<pending.size();n++) {
                      if(((PqfPending)pending.get(n)).request.equals(pp.request))
                          found = true;
                  }
                  if(found == false)
                     pending.add(pp);
                }
            }
            else {
              // This is reached only when the threshold is exceeded and every line is excluded
              // from eviction. The tags are dumped and the process exits.
              printPqfDebug();
              System.exit(0);
            }
        }
        
        prof.pqfPendingReqs(pending.size());
        
        // consider eMem responses to read requests, move these into our
        // main PQF to complete the pending operations.
        LinkedList responses = eMem.pqfGet();
        if(responses != null) {
            // go through the eMemResponses and update the main PQF.
            for(i=responses.size()-1;i>=0;i--) {
                PqfRecord ememResp = (PqfRecord)responses.get(i);
                responses.remove(i);
                
                boolean sanity = false;   // asserted if we could find it
                boolean validWrite = true;
                for(Enumeration e = eMemPendingReads.elements();
                    e.hasMoreElements();) {
                    PqfRequest pr = (PqfRequest)e.nextElement();
                    // if this guy matches the pr that we were servicing, then...
                    if(ememResp.time == pr.time &&
                       ememResp.threadState.equals(pr.ts) &&
                       ememResp.VQN == pr.VQN) {
                       
                        sanity = true;
                        eMemPendingReads.remove(pr);
                        Long keyValue = makeTag(ememResp.threadState,
                                               ememResp.VQN);
                        PqfTags retTag = (PqfTags)pqfTags.get(keyValue);
                        
                        // If a primary thread is already scheduled, the fetched data is dropped as
                        // wasted. The continue also skips sched.pqfWrite and the tag update.
                        if(ememResp.threadState.primary) {
                          if(ememResp.threadState.scheduled) {
                             // there was a wasted fetch
                             prof.pqfWasted();
                             continue;
                          }
                          else {
                             // we will move the thread data down.
                             // we do this by just continuing down and
                             // merging the EMEM($FP) with the data in place.
                          }
                        }
                        
                        // A response with no tag is discarded, but the scheduler is still notified
                        // below.
                        if(retTag == null) {
                           if(pNode.isCurrentMigration(
                                            ememResp.threadState.contextID)) {
                              // stale response to a migrating thread
                              System.out.println("Got rogue emem response to a migrating thread: ");
                              System.out.println("  thread: " + ememResp.threadState.contextID.descString() +
                                          " q" + ememResp.VQN);
                              if(ememResp.q != null && ememResp.q.length() > 0)
                                 System.out.println("  data: " + ((AdamData)ememResp.q.copy()).descString());
                              else
                                 System.out.println("  data: null");
                              System.out.println("ouch!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                              validWrite = false;
                           }
                           else {
                              // otherwise something went wrong.
                              validWrite = false;
                              System.out.println("ouch!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!2");
                           }
                        }

                        // The scheduler is notified for every matched response that reaches this
                        // point, whether the data is kept or discarded.
                        sched.pqfWrite(pr);
                        
                        // we have a valid or invalid eMem response to go
                        // along with a dirty/clean pqfTag entry.  we
                        // can see if our line is write only or not.
                        if(validWrite) {
                           // A placeholder reserved by a pending read turns into a clean, valid
                           // line that holds the eMem data.
                           if(retTag.placeholder == true &&
                              retTag.writeOnly == false) {
                              // the placeholder tag becomes a PQF data entry.
                              pqf.put(keyValue, ememResp);
                              retTag.placeholder = false;
                              retTag.valid = true;
                              retTag.LRU = time;
                              retTag.writeOnly = false;
                              retTag.dirty = false;
                           } 
                           else if(retTag.placeholder == true &&
                                   retTag.writeOnly == true) {
                              // This is an error state.
                              throw new SimStructuralException("placeholder" +
                               " tags cannot also be write-only...double" +
                               " check writeReq routine.");
                           }
                           else {
                              retTag.writeOnly = false;
                              retTag.LRU = time;
                              retTag.dirty = true;
                              retTag.valid = true;
                              // merge the two sills, then set the tag data
                              PqfRecord toMerge = 
                                    (PqfRecord)pqf.remove(keyValue);
                              // A write-only line was filled while the eMem read was outstanding.
                              // Its local items are appended after the eMem data, so older memory
                              // contents stay at the head of the merged queue, and the line
                              // becomes dirty.
                              Queue merged = ememResp.q;
                              // If both records share one queue object, draining it into itself
                              // would loop. This check skips the merge in that case.
                              if(toMerge.q != merged) {
                                  while(toMerge.q.isEmpty() == false)
                                      merged.enqueue(toMerge.q.dequeue());
                              }
                              pqf.put(keyValue, ememResp);
                              retTag.ts.queueResident[ememResp.VQN] = true;
                           }
                        }
                    }
                }
                // Every eMem response must match an outstanding read. An unmatched one means the
                // two sides disagree.
                if(!sanity)   // make sure that this response was legitimate
                    throw(new SimStructuralException("response from eMem was unmatched to anything in PQF's pending response queue"));
            }
        }
        
        // hold some values until we finish servicing 'pending' requests
        int numWrites = 0;   // can be 1 per cycle
        int numReads = 0;    // can be 1 per cycle
        // go through the pending list of requests, and introduce them into
        // the main PQF!
        for(i=0;i<pending.size();i++) {
            PqfPending pp = (PqfPending)pending.get(i);
            if( pp.update() ) {   // countdown timer is done
                if(pp.readRequest == false) {
                    // pending write... insert request if we have not
                    // already done 1 write PQF op this cycle
                    if(numWrites < 1) {
                        Long key = makeTag(pp.request.ts, pp.request.VQN);
                        PqfRecord writeRec = (PqfRecord)pqf.remove(key);
                        PqfTags writeTags = (PqfTags)pqfTags.remove(key);
                        // If the line is already gone, the pending entry is dropped with no eMem
                        // write. The tag is removed either way.
                        if(writeRec != null) {
                            writeRec.time = time;
                            // Write-only lines carry eMemMerge so that eMem can tell them apart
                            // from full lines when the data is written back.
                            writeRec.eMemMerge = writeTags.writeOnly;
                            eMemWriteReq[numWrites++] = writeRec;
                            if(!pending.remove(pp))
                                throw(new SimStructuralException("a pending operation entry was not found while trying to remove it."));
                        }
                        else {
                            pending.remove(pp);
                        }
                    }
                }
                else {
                    if(numReads < 1) {
                        // if the line exists, request its data from eMem;
                        // otherwise reserve a line in the PQF for it.
                        PqfTags pt = (PqfTags)pqfTags.get(
                                         makeTag(pp.request.ts,
                                                 pp.request.VQN));
                        // A tag already exists, such as a placeholder, so the read goes straight
                        // to eMem.
                        if(pt != null) {
                            pp.request.time = time;
                            eMemReadReq[numReads++] = pp.request;
                            if(!pending.remove(pp))
                                throw new SimStructuralException
                                ("a pending operation entry was " +
                                 "not found while trying to remove it.");
                        }
                        else {
                            // if we have room to spare then we will
                            // put in a reservation for this request (and 
                            // not merge anything).  We will ask the eMemory
                            // to send some data for us.
                           if(pqfTags.size() < pqfLines) {
                               PqfTags resvdRead = new PqfTags(pp.request.ts);
                               resvdRead.valid = false;
                               resvdRead.placeholder = true;
                               resvdRead.writeOnly = false;
                               resvdRead.LRU = time;
                               resvdRead.dirty = false;
                               pqfTags.put(
                                          makeTag(pp.request.ts, 
                                                  pp.request.VQN), 
                                          resvdRead);
                                          
                               pp.request.time = time;
                               pp.request.ts.queueCreated[pp.request.VQN] = true;
                               eMemReadReq[numReads++] = pp.request;
                               
                               if(!pending.remove(pp))
                                  throw new SimStructuralException("a pending operation entry was not found while trying to remove it.");
                           }
                           else if(pqfTags.size() > pqfLines)
                               throw new SimStructuralException("more cache line entries than there are cache lines");
                           else if(numWrites < 1 && LRU() != null) {
                               // evict the least recently used line to
                               // make room.
                               Long lru = LRU();
                               PqfTags lruTag = (PqfTags)pqfTags.get(lru);
                               lruTag.marked = true;
                               PqfRequest myPr = new PqfRequest();
                               myPr.ts = lruTag.ts;
                               myPr.VQN = vqnFromTag(lru);
                               myPr.time = time;   // to mimic our context
                               PqfPending ppf = new PqfPending(defaultFlushReqLatency, myPr, false);
                               // avoid writing back a line already pending
                               boolean found = false;
                               for(int n=0;n<pending.size();n++) {
                                   if(((PqfPending)pending.get(n)).request.equals(ppf.request))
                                       found = true;
                               }
                               if(found == false) {
                                  PqfRecord writeRec = (PqfRecord)pqf.remove(makeTag(ppf.request.ts, ppf.request.VQN));
                                  PqfTags writeTags = (PqfTags)pqfTags.remove(makeTag(ppf.request.ts, ppf.request.VQN));
                                  writeRec.time = time;
                                  writeRec.eMemMerge = writeTags.writeOnly;
                                  eMemWriteReq[numWrites++] = writeRec;
                               }
                           }
                        }
                    }
                }
            }
        }
        
        // see if any of the flush operations still have pending
        // write-backs in the pending queue.
        // if we ever find someone in either status, then they are not done
        Iterator e = flushContextDone.keySet().iterator();
        while(e.hasNext()) {
            PqfRequest pr = (PqfRequest)e.next();
            boolean done = true;  // reset to true during this cycle
            if(((Boolean)flushContextDone.get(pr)).booleanValue()==false) {
                for(i=0;i<pending.size();i++) {
                    PqfPending pp3 = (PqfPending)pending.get(i);
                    if(pp3.readRequest == false &&
                       pp3.request.ts.contextID.equals(pr.ts.contextID))
                        done = false;
                }
            }
            flushContextDone.put(pr, new Boolean(done));
        }
        
        // the final issue that we have to address on this cycle is to see
        // if we can push any data off the NI via queue maps.
        e = pqf.keySet().iterator();
        while(e.hasNext()) {
            Object hashTag = e.next();
            PqfRecord pqfLine = (PqfRecord)pqf.get(hashTag);
            
            if(pqfLine.threadState.queueMapped[pqfLine.VQN] &&
               pqfLine.q.size() > 0) {
                
                PqfTags pqfTag = (PqfTags)pqfTags.get(hashTag);
                if(pqfTag.writeOnly==true)
                    prof.pNodeWoMapCheats(1L);
                
                PqfRequest pqrC = new PqfRequest();
                pqrC.ts = pqfLine.threadState;
                pqrC.copyClobber = false;
                pqrC.destCap = pqfLine.threadState.queueMapDest[pqfLine.VQN];
                pqrC.time = pNode.cycles;
                pqrC.VQN = pqfLine.VQN;
                pqrC.data = (AdamData)pqfLine.q.copy();
                if(pqrC.ts == null) {
                    System.out.println("ASSERT failed: pqrC.ts == null");
                    System.out.println("Forwarded queue maps to a null thread state...");
                    System.out.println("Thread state: " + pqfLine.threadState.contextID.descString());
                    System.out.println("Attempted retrieve key: " + pqfLine.threadState.queueMapDest[pqfLine.VQN].descString());
                }
                
                // only dequeue once the data was handed off to the NI
                if(niSendHelper(pqrC) == true) {
                    pqfLine.q.dequeue();
                }
            }
        }

        // next cycle...
        time += 1;
        
        // reset read/write request ports/acks...
        for(i=0;i<pqfNumRP;i++) {
            readReq[i] = null;
            readAck[i] = false;
        }
        for(i=0;i<pqfNumWP;i++) {
            writeReq[i] = null;
            writeAck[i] = false;
        }
        writeHappened = false;
    }
  
    /**
     * This must run after update(). It sends at most one read and one write to eMem per cycle.
     * Each read is remembered in eMemPendingReads so its response can be matched later.
     */
    public void assert_()
      throws SimStructuralException {
      // present the outstanding read requests to env mem, and remember
      // them so that we can match the responses when environment memory
      // sends them back.
      int i = 0;
      LinkedList emrr = new LinkedList();
      for(i=0;i<eMemReadReq.length;i++) {
          if(eMemReadReq[i]!=null) {
              // The response is matched against this exact time in update().
              eMemReadReq[i].time = time;
              emrr.add(eMemReadReq[i]);
              eMemPendingReads.add(eMemReadReq[i]);
              eMemReadReq[i] = null;
          }   // clear this out for next time
      }
      // send the read requests to eMem
      if(eMem.pqfRead(emrr) == false)
          throw(new SimStructuralException("environment memory rejected a read request that should have worked"));
      
      // now send off the write requests to eMem
      // note that we either 0 or 1 write request per cycle to eMem.
      LinkedList emwr = new LinkedList();
      for(i=0;i<eMemWriteReq.length;i++) {
          if(eMemWriteReq[i]!=null) {
              eMemWriteReq[i].time = time;
              emwr.add(eMemWriteReq[i]);
              eMemWriteReq[i] = null;
          }   // clear this for next time.
      }
      // send it to EnvMemory
      if(eMem.pqfWrite(emwr) == false)
          throw(new SimStructuralException("environment memory rejected a write request that should have worked"));
  }
  
  /**
   * heard from the ni side that the network has seen every kind of message
   * available for the target context ID.
   */
  public void flushReq(PqfRequest context) {
      flushContextReq.add(context);
      // The entry starts false. flushAck removes it once it reads true, so a second flushAck on
      // the same context throws.
      flushContextDone.put(context, new Boolean(false));
  }
  
  /**
   * checks to see if a given flushReq entry has been finished by the
   * PQF or not.
   */
  public boolean flushAck(PqfRequest context)
    throws SimStructuralException {
      Boolean done;
      if((done = (Boolean)flushContextDone.get(context)) == null) {
          throw new SimStructuralException("Attempt to get flush acknowledge on a context that never was requested to flush.");
      }
      else {
          // we are done...
          if(done.booleanValue() == true) {
              // Both structures are cleared so a finished context leaves no state behind.
              flushContextDone.remove(context);
              flushContextReq.remove(context);
          }
          return(done.booleanValue());
      }
  }
  
  /**
   * pulls an entire cache line out of the currently attached PQF.
   */
  public PqfRecord migrateLine(ThreadState ts, short VQN) {
      return(null);
  }
  
  /**
   * places an entire cache line inside of this PQF.
   * @returns true if insertion into this PQF was successful
   */
  public boolean insertLine(PqfRecord line) {
      return(false);
  }
  
  /**
   * generate a read request.  This will either hit a line already resident
   * in the PQF, or will yield the thread until the line is paged in. If a
   * write has already happened during this asynchronous cycle, then this
   * method will throw a SimStructuralException. Writes must happen after
   * reads within the same cycle.
   */
  public AdamData readReq(PqfRequest pqr, short port)
    throws TypeException, SimStructuralException {
      ThreadState ts = pqr.ts;
      AdamData retDat;
        
      // Within one cycle, reads must be presented before writes. Internal PQF ops copy a queue out
      // and then zero it, so a read after a write would see the wrong state.
      if(writeHappened)
          throw(new SimStructuralException("write happened before reads " +
            "within an asynchronous cycle--invariant violated\n" +
            pqr.ts.debugString()));
      
      // VQN must be in 0..pqfLines-1 to fit the 7-bit tag field and the per-queue arrays.
      if(ts.contextID.isCap() == true && pqr.VQN < pqfLines && pqr.VQN >= 0) {
          if(readReq[port] == null) {
              readReq[port] = pqr;
              
              // we don't want to do anything until the update() method
              // has been called to establish 0 or 1-cycle latency.
              Long hashTag = makeTag(ts, pqr.VQN);
              
              PqfRecord retQ = (PqfRecord)pqf.get(hashTag);
              PqfTags retTag = (PqfTags)pqfTags.get(hashTag);
              // On a miss, readAck stays false, so update() queues a pending eMem read.
              // queueCreated is set so that the retry finds a real queue.
              if(retQ == null) {
                  // miss: yield and retry later
                  prof.pqfReadReq(false);
                  readAck[port] = false;
                  sched.yieldThread((short)1);
                  
                  // make sure that this became officially a queue before
                  // we retry the operation...
                  ts.queueCreated[pqr.VQN] = true;
                  return(null);
              }
              else {   
                  readAck[port] = true;  // our read request is successful
                  retTag.LRU = time;
                  
                  // write-only queues remain resident in the PQF, but
                  // are not valid yet.
                  if(retTag.writeOnly == true) {
                      prof.pqfReadReqWO();
                      prof.pqfReadReq(false);
                      readAck[port] = true;
                      sched.yieldThread((short)1);
                      // try again later
                      return(null);
                  }
                  
                  prof.pqfReadReq(true);
                  
                  // reading a mapped queue raises an exception on the node
                  if(retQ.mapTarget != null && pqr.emptyQuery == false) {
                      sched.yieldThread((short)2);
                      pNode.exceptionInfo.ts = ts;
                      pNode.exceptionInfo.exceptionType = 1;
                      return(null);
                  }
                  else {
                      // copyClobber reads the head without removing it. Otherwise the head is
                      // dequeued.
                      if(pqr.copyClobber == true)
                          retDat = (AdamData)retQ.q.copy();
                      else
                          retDat = (AdamData)retQ.q.dequeue();
                      pqr.data = retDat; // for profiling hindsight
                      // An empty queue yields the thread and returns null rather than blocking the
                      // port.
                      if(retDat == null) {
                          prof.pqfRead(true);
                          sched.yieldThread((short)0);
                          return(null);
                      }
                      else {
                          prof.pqfRead(false);
                          return(retDat);
                      }
                  }
              }
          }
          else {
              throw(new SimStructuralException("double-request on PQF read port\n" + pqr.ts.debugString()));
          }
      }
      else
          throw(new SimStructuralException("read request to PQF with malformed request structure\n" + pqr.ts.debugString()));
  }
  
  /**
   * tries to send a PqfRequest off to the network interface along the
   * queue map of its queue.
   */
  public boolean niSendHelper(PqfRequest pqr) {
      // we make a new pqf request and send it to the ni to
      // send out.
      PqfRequest pqrC = new PqfRequest();
      pqrC.ts = null;
      pqrC.copyClobber = false;
      pqrC.destCap = pqr.ts.queueMapDest[pqr.VQN];
      
      if(pqrC.destCap == null)
         System.out.println("ASSERT: pqrC.destCap != null failed in niSendHelper");
      
      pqrC.time = pNode.cycles;
      pqrC.VQN = pqr.ts.queueMapDestVQN[pqr.VQN];
      pqrC.data = pqr.data;
      
      // queues mapped to memory send their ops through the op table
      if(pqr.ts.queueMapToMem[pqr.VQN] == true &&
         pqr.ts.queueMapToMemType[pqr.VQN] != 0) {
         if(pqrC.data.isCap()) {
             pqr.ts.queueMapDest[pqr.VQN] = pqrC.data;
         }
         else {
           // is this guy op-table reserved because of a multi-operation
           if(pqr.ts.queueMapDest[pqr.VQN].equals(new AdamData((short)0, (short)0, (short)0, 7, (short)0, pNode.getMemoryID(), (long)0)) == false &&
              pqrC.data.isCap() == false && 
              pqr.ts.hasOutstandingOp(pqr.ts.queueMapDest[pqr.VQN], pqrC.data.wordVal()) == true)
              // yes, it is... we need not take any more ops now.
              return(false);
              
           if(debugOutstanding) {
              System.out.println("Inserting op to table from " +
                                  pqr.ts.contextID.descString() +
                                  " VQN: " + pqr.VQN);
              System.out.println("   this op is " +
                                  pqr.ts.queueMapDest[pqr.VQN].addToCap(pqrC.data.wordVal()).descString());
           }
           pqr.ts.insertCxIDtoTable(pqr.ts.queueMapDest[pqr.VQN],
                                     pqrC.data.wordVal());
         }
         pqrC.destCap = new AdamData((short)0, (short)0, (short)0, 
           7, 
           (short)0, pNode.getMemoryID(), (long)0);
      }
      
      // otherwise, we try to forward the message off to the network interface.
      if(pNode.ni.pqfSendReq(pqrC, pqr.ts.contextID, pqr.VQN)==true)
          return(true);
      else {
          // If the NI rejects the send, the op-table entry inserted above is removed again, so a
          // retry can insert it afresh.
          if(pqr.ts.queueMapToMem[pqr.VQN] == true &&
             pqr.ts.queueMapToMemType[pqr.VQN] != 0) {
              pqr.ts.removeOutstandingOp(pqr.ts.queueMapDest[pqr.VQN],
                                          pqrC.data.wordVal());
          }
          return(false);
      }
  }
  
  /**
   * generate a write request using an asynchronous version of the PQF and
   * the corresponding requestor's $FP value.
   * A read happening after a write in the same cycle will cause readReq
   * to throw a SimStructuralException.
   */
  public boolean writeReq(PqfRequest pqr, short port)
    throws TypeException, SimStructuralException {
      ThreadState ts = pqr.ts;
      // This flag is set before any validation, so even a rejected or throwing write makes a later
      // read in the same cycle throw.
      writeHappened = true;
      // Writes need a capability context, a VQN within 0..pqfLines-1 and non-null data. Anything
      // else throws.
      if(ts.contextID.isCap() == true && pqr.VQN < pqfLines && pqr.VQN >= 0 && pqr.data != null) {
          if(writeReq[port] == null) {
              writeReq[port] = pqr;
              
              Long keyValue = makeTag(ts, pqr.VQN);
              PqfRecord retQ = (PqfRecord)pqf.get(keyValue);
              boolean mappedReq = false;
              
              // see if the thing is mapped right now...
              if(pqr.ts.queueMapped[pqr.VQN] == true)
                  mappedReq = true;
              
              if(retQ == null) {
                  PqfTags retTag = (PqfTags)pqfTags.get(keyValue);
              
                  // a reserved tag without data: fill it with a write-only
                  // line.
                  if(retTag != null && pqr.copyClobber == false) {
                      if(retTag.placeholder == true) {
                          // we already told someone to put this here, but
                          // they haven't sent/gotten-the-data-for-us-yet.
                          retTag.placeholder = false;
                          retTag.writeOnly = true;
                          retTag.LRU = time;
                          
                          prof.pqfWriteReq(true);
                          prof.pqfWrite(false);
                          
                          PqfRecord woRec = new PqfRecord();
                          woRec.q = new Queue();
                          woRec.q.enqueue(pqr.data);
                          woRec.threadState = ts;
                          woRec.VQN = pqr.VQN;
                          pqf.put(keyValue, woRec);
                            
                          ts.queueCreated[pqr.VQN] = true;
                          writeAck[port] = true;
                            
                          // A mapped queue forwards the data to the NI rather than keeping it, so
                          // the just-enqueued item is removed.
                          if(mappedReq==true) {
                              // do the sending of whatever we had
                              woRec.q.dequeue();  // don't need it anymore
                              
                              if (niSendHelper(pqr)==false) {
                                  sched.yieldThread((short)1);
                                  return(false);
                               }
                          }
                          return(true);
                      }
                      else {
                          throw(new SimStructuralException("non-placeholder tag exists but no data in PQF; check PQF line retirement function.\n" + pqr.ts.debugString()));
                      }
                  }
                  else if(pqfTags.size() < pqfLines && pqr.copyClobber == false) {
                       prof.pqfWriteReq(true);
                       prof.pqfWrite(false);
                       
                       // The queue has never existed, so there is nothing in eMem to fetch. The
                       // new line is complete, valid and dirty at once.
                       if(pqr.ts.queueCreated[pqr.VQN] == false) {
                           PqfRecord qRec = new PqfRecord();
                           qRec.q = new Queue();
                           qRec.q.enqueue(pqr.data);
                           qRec.threadState = ts;
                           qRec.VQN = pqr.VQN;
                           pqf.put(keyValue, qRec);

                           // the thread who wants the data is
                           // a first-time user of the given cache line entry
                           PqfTags qTags = new PqfTags(ts);
                           qTags.valid = true;
                           qTags.dirty = true;
                           qTags.writeOnly = false;
                           qTags.placeholder = false;
                           qTags.LRU = time;
                           pqfTags.put(keyValue, qTags);
                           ts.queueCreated[pqr.VQN] = true;
                           ts.queueResident[pqr.VQN] = true;
                           writeAck[port] = true;
                           
                           if(mappedReq == true) {
                             if(pqr.ts.queueMapDest[pqr.VQN].isCap() == false) {
                                 System.out.println("ASSERT: mapdest is not a capability");
                                 System.out.println("  context: " + qRec.threadState.contextID.descString() + " q" + pqr.VQN);
                                 System.out.println("  erronous dest: " + qRec.mapTarget.descString());
                                 System.out.println("  data to send: " + ((AdamData)qRec.q.copy()).descString());
                                 
                             }
                             // The forwarded item is not kept, so the line has nothing new to
                             // write back.
                             qTags.dirty = false;
                             qRec.q.dequeue();
                                 
                             if (niSendHelper(pqr)!=true) {
                                 sched.yieldThread((short)1);
                                 return(false);
                             }
                          }
                          return(true);
                       }
                       else {
                          // the queue already exists elsewhere, so make a
                          // write-only line for it.
                          PqfRecord woRec = new PqfRecord();
                          woRec.q = new Queue();
                          woRec.q.enqueue(pqr.data);
                          woRec.threadState = ts;
                          woRec.VQN = pqr.VQN;
                          woRec.mapTarget = ts.queueMapDest[pqr.VQN];
                          pqf.put(keyValue, woRec);

                          PqfTags woT = new PqfTags(ts);
                          woT.valid = true;
                          woT.dirty = true;
                          woT.writeOnly = true;
                          woT.placeholder = false;
                          woT.LRU = time;
                          pqfTags.put(keyValue, woT);
                          
                          ts.queueCreated[pqr.VQN] = true;
                          // Unlike the other write paths, this one does not acknowledge the
                          // request. update() therefore picks it up on this cycle.
                          writeAck[port] = false;
                          
                          if(mappedReq == true) {
                             if(woRec.mapTarget.isCap() == false) {
                                 System.out.println("ASSERT: mapdest is not a capability");
                                 System.out.println("  context: " + ts.contextID.descString() + " q" + pqr.VQN);
                                 System.out.println("  erronous dest: " + woRec.mapTarget.descString());
                                 System.out.println("  data to send: " + ((AdamData)woRec.q.copy()).descString());
                                 
                             }

                             woT.dirty = false;
                             woRec.q.dequeue();
                                                      
                             if (niSendHelper(pqr)!=true) {
                                 return(false);
                             }
                          }
                          return(true);
                       }
                  }
                  else {
                     // we are already running over our max number of
                     // pqf tag entries, so the thread has to retry.
                     prof.pqfWriteReq(false);
                     writeAck[port] = false;
                     ts.queueCreated[pqr.VQN] = true;
                     sched.yieldThread((short)1);
                     return(false);
                  }
              }
              else {  // there is a queue here and we are OK to write into it.
                  prof.pqfWriteReq(true);
                  prof.pqfWrite(false);

                  PqfRecord writeQ = (PqfRecord)pqf.get(keyValue);
                  // add the data onto queue 'pqr.VQN
                  if(pqr.copyClobber == true)
                      writeQ.q.clobber(pqr.data);
                  else
                      writeQ.q.enqueue(pqr.data);
                  int queueLen = ((PqfRecord)pqf.get(keyValue)).q.length();
                  
                  writeAck[port] = true;
                  PqfTags tempTag = (PqfTags)pqfTags.get(keyValue);
                  tempTag.dirty = true;
                  tempTag.LRU = time;  // update for lru
                  
                  if(mappedReq==true) {
                      if(pqr.ts.queueMapDest[pqr.VQN].isCap() == false) {
                          System.out.println("ASSERT: mapdest is not a capability");
                          System.out.println("  context: " + writeQ.threadState.contextID.descString() + " q" + writeQ.VQN);
                          System.out.println("  erronous dest: " + writeQ.mapTarget.descString());
                          System.out.println("  data to send: " + ((AdamData)writeQ.q.copy()).descString());
                      }

                      // The item goes to the NI rather than staying in the queue, so the dirty bit
                      // is cleared.
                      tempTag.dirty = false;
                      writeQ.q.dequeue();
                                  
                      if (niSendHelper(pqr) != true) {
                         sched.yieldThread((short)1);
                         return(false);
                      }
                  }
                  
                  return(true);
              }
          }
          else {
              throw(new SimStructuralException("double-request on PQF write port\n" + pqr.ts.debugString()));
          }
      }
      else
          throw(new SimStructuralException("write request to PQF with malformed request structure\n" + pqr.ts.debugString()));
  }
   
  /**
   * returns the key value of the LRU of all ThreadState-indexed entries
   */
  public synchronized Long LRU(){
      // LRU returns null when no line is eligible. Ties keep the first key seen, and HashMap
      // iteration order is unspecified.
      long shortest = Long.MAX_VALUE;
      PqfTags shortestTag;
      Long shortestKey = null;
      for(Iterator e = pqfTags.keySet().iterator(); e.hasNext(); ) {
          Long tempKey = (Long)e.next();
          PqfTags tempTag = (PqfTags)pqfTags.get(tempKey);
                    
          // do not push out any marked, write-only, placeholder or
          // mapped line.
                    
          // mapped lines with data waiting (or no line) are skipped
          boolean isMapped = false;
          if(tempTag.ts.queueMapped[vqnFromTag(tempKey)] == true) {
              PqfRecord line = (PqfRecord)pqf.get(tempKey);
              if(line != null) {
                  if(line.q.size()>0)
                      isMapped = true;
              }
              else
                  isMapped = true;
          }
          
          // Marked, write-only, placeholder and mapped-with-data lines are never chosen. Evicting
          // them would lose in-flight merges, reserved reads or data still waiting to go to the
          // NI.
          if(tempTag.marked == false && tempTag.writeOnly == false && 
             isMapped == false && tempTag.placeholder == false &&
             tempTag.LRU < shortest) {
              shortest = tempTag.LRU;
              shortestTag = tempTag;
              shortestKey = tempKey;
          }
      }
      return(shortestKey);
  }
  
  /**
   * key generator based on system ID and capability base address. doesn't
   * validate that we have a legal-but-non-ROM address.
   */
  public static Long makeTag(ThreadState ts, short VQN) {
      int procID = ts.contextID.capPID();
      long base = ts.contextID.capBase();
      // The tag packs three fields into one long: the low 7 bits hold the VQN, bits 7 to 40 hold
      // the low 34 bits of the capability base, and bits 41 to 56 hold the low 16 bits of the
      // processor ID. For example, procID 1, base 2 and VQN 3 give (1<<41) | (2<<7) | 3 =
      // 2199023255811. Bases that differ only above bit 33 map to the same tag.
      return(new Long(((long)(procID & 0xffff)) << 41 |                      
                      (base & 0x03ffffffffL) << VQNFsize |
                      ((long)(VQN & 0x7f))));  // 7 is the number of bits
  }
  
  /**
   * extracts the VQN of the tag so that we can verify it or
   * know it when we lru a bunch of data out.
   */
   public static short vqnFromTag(Long tag) {
       // This must stay in step with the 0x7f mask and VQNFsize in makeTag. A 7-bit field covers
       // VQN 0 to 127, which is exactly pqfLines.
       short VQN = (short)(tag.longValue() & 0x7fL);
       // throw out all but the low 7 bits of the tag.
       return(VQN);
   }

  /**
   * For use by our debugging code...let's us have access to the current
   * context's internal queue.  Most queue/cap combinations will
   * no longer be in the PQF by the time that you go here.
   */
  public Queue getInternQueue(ThreadState ts, short VQN) {
      Long hashTag = makeTag(ts, VQN);
      PqfRecord retQ = (PqfRecord)pqf.get(hashTag);
      if(retQ == null)
          return(null);
      else
          return(retQ.q);
  }
  
  /**
   * from a 'head-of-line' position, push the given data back onto
   * this queue so that it can be read out again later.
   */
  public void pushback(PqfRequest pqr, AdamData ad) {
      // Null data and copyClobber requests are ignored. A clobbering read removed nothing, so
      // there is nothing to put back.
      if(ad != null && pqr.copyClobber == false) {
          ThreadState ts = pqr.ts;
          Long key = makeTag(ts, pqr.VQN);
          PqfRecord line = (PqfRecord)pqf.get(key);
    
          // not resident: push back onto the thread's queue file
          if(line == null) {
              if(ts.queueFile[pqr.VQN] == null) {
                  ts.queueCreated[pqr.VQN] = true;
                  ts.queueFile[pqr.VQN] = new Queue();
                  ts.queueFile[pqr.VQN].pushback(ad);
              }
              else
                  ts.queueFile[pqr.VQN].pushback(ad);
          }
          else {
              if(line.q ==null) 
                  ts.queueFile[pqr.VQN].pushback(ad);
              else
                  line.q.pushback(ad);
          }
      }
  }
  
  /**
   * returns the internal PQF record for the given queue, or null
   */
  public PqfRecord getInternRecord(ThreadState ts, short VQN) {
      Long hashTag = makeTag(ts, VQN);
      PqfRecord retQ = (PqfRecord)pqf.get(hashTag);
      return(retQ);
  }
  
  /**
   * little debug output statement.
   */
  public void printPqfDebug() {
    for(Iterator it = pqfTags.keySet().iterator(); it.hasNext(); ) {
        Long key = (Long)it.next();
        PqfTags tag = (PqfTags)pqfTags.get(key);
        PqfRecord line = (PqfRecord)pqf.get(key);
        
        // Only the capability base and the VQN are printed, not the full tag.
        System.out.println("key cID " + tag.ts.contextID.capBase() + " / vqn " + vqnFromTag(key));
        System.out.println("   d:" + tag.dirty + " mk:" + tag.marked + " pl:" + tag.placeholder + " wo:" + tag.writeOnly + " lru:" + tag.LRU);
        if(line == null)
            System.out.println("   no line value");
        else {
            System.out.println("   qdepth: " + line.q.size() + " emm: " + line.eMemMerge + " map: " + line.threadState.queueMapped[line.VQN] + " t: " + line.time);
            if(line.mapTarget != null && line.threadState.queueMapDest[line.VQN] != null)
                System.out.println("   mapDest: " + line.mapTarget.descString() + " tsMapdest: " + line.threadState.queueMapDest[line.VQN].descString());
            else if(line.mapTarget == null && line.threadState.queueMapDest[line.VQN] == null)
                ;
            else
                System.out.println("   incoherent maptarget states");
        }
    }
  }
}
