package adam;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Random;

/***
 * Model of the environment memory.
 */

public class EnvMemory
{
   /* envMemory:
    * A brute force model of the memory. Context objects are
    * keyed on the hash of the handle.
    */
   private Profiler prof;
   
   /***
    * Timing model for memory access - latency of an access.
    */
   public static final short eMemLatency  = 2;  // time-steps
   
   /***
    * Access ports for PQFs.
    */
   public static final short numRP  = 1;  // read / write
   public static final short numWP  = 1;
   
   /***
    * Queue for PQF Read transactions.
    */
   private LinkedList pqfReadReqs;

   /***
    * Queue for PQF write transactions.
    */
   private LinkedList pqfWriteReqs;

   /***
    * Queue for PQF Read transactions: pending return to interseg
    */
   private LinkedList pqfReadAcks;

   /***
    * Queue for PQF Read transactions: starting up
    */
   private LinkedList pqfPendingReqs;

   /***
    * Model of the memory.
    */
   private HashMap envMemory;
   
   /***
    * Count of the number of intract contexts currently part of the model.
    */
   private int contextCount;

   /***
    * The address of the top-most context object allocated. Since objects are
    * the same size, each new context is allocated from the top to grow the heap.
    */
   private long topOfContextAdr;
   
   /***
    * Reference to the parent node.
    */
   private ProcNode pn;
   
   /***
    * The free list used to hold the addresses of objects that have been
    * deleted.
    */
   private LinkedList freeList = new LinkedList();
   
   /***
    * For accounting - the cycle we are in.
    */
   private long time;

   /**
    * The fixed seed makes the random field given to each new context repeat from run to run. The
    * generator is static, so the sequence is shared by every EnvMemory and depends on the order of
    * makeContext calls across nodes.
    */
   static Random rand = new Random( 2305898234984398L);

      
   /**
    * The read and write request queues start null, and update() treats null as no work. A null
    * pqfReadAcks means no read results.
    */
   public EnvMemory(Profiler p, ProcNode procnode)
   {
      envMemory = new HashMap();
      pqfPendingReqs = new LinkedList();
      pn = procnode;
      pqfReadAcks = null;
      prof = p;
      contextCount = 0;
      topOfContextAdr = 0;
      time = 0;
   }

   /****
    * Get the context stored for this ID.
    * @param cID
    * @return the external context captured in this logical context.
    */
   public ThreadMigInterface getInternContext( AdamData cID )
   {
      // Entries are keyed on the hash code of the cap, so caps with equal hash codes share one
      // entry. Returns null when nothing is stored under that key.
      return ( ThreadMigInterface ) envMemory.get( new Integer( cID.hashCode() ) );
   }
   
   /***
    * Release and delete context object from Env. memory.
    * @param context -- the UD cap
    */
   public void freeContext( AdamData context)
   {
      long base = context.capBase();
      
      // The context must still be stored as a ThreadState. If it is missing or forwarded, the
      // lookup or cast below throws after the count has already dropped.
      contextCount--;
      
      ThreadState ts = ( ThreadState ) envMemory.get( new Integer( context.hashCode() ) );
      ts.freeSelf();
      
      envMemory.remove( new Integer( context.hashCode() ) );
      freeList.add( new Long( base ) );
      
      prof.eMemContextCount( contextCount );
      // Reported memory is the heap top minus the freed words. Example: three contexts made and
      // one freed gives 3*CONTEXT_SIZE_IN_WORDS - 1*CONTEXT_SIZE_IN_WORDS.
      prof.eMemMemoryAllocated( topOfContextAdr - ( freeList.size() * AdamProps.CONTEXT_SIZE_IN_WORDS) );      
   } /* freeContext */


   /***
    * Add a forwarding pointer to a thread state.  This is used in migration.
    * @param context -- the old cap
    * @param forwardingPtr -- the new cap
    */
   public void addForwContext( AdamData context, AdamData forwardingPtr ) {
       ThreadState ts = ( ThreadState ) envMemory.get( new Integer( context.hashCode() ) );
       // Only the pc segment is freed here, and contextCount is unchanged. The entry stays under
       // the old cap's key, now holding the forwarding record instead of the thread state.
       ts.pcSegment.freeSelf();
       ThreadMigInterface forw = new ThreadMigInterface();
       forw.setForwPtr( forwardingPtr );
       
       envMemory.put( new Integer( context.hashCode() ), forw );
   }


   /***
    * Make a "freshly" allocated context object.  
    * @return - a pointer capabability to the context.
    */
   public AdamData makeContext(  ) {
      // grow the heap by one context object (280 bytes each)
      long newContextAdr = topOfContextAdr;
      // The new context takes the old top as its address. Example: top 0 gives address 0, and the
      // top moves to CONTEXT_SIZE_IN_WORDS.
      topOfContextAdr += AdamProps.CONTEXT_SIZE_IN_WORDS;

      // rand.nextDouble() is in [0,1); times 31 and truncated to short, it gives 0..30.
      AdamData newContext = new AdamData((short) 16,
              (short) 256,
              (short) 0,
              437,
              (short)(rand.nextDouble() * 31),
              pn.getNodeID(), // node l.
              newContextAdr); // address
      
      contextCount++;
      
      prof.eMemContextCount( contextCount);
      prof.eMemMemoryAllocated( topOfContextAdr - 
              ( freeList.size() * AdamProps.CONTEXT_SIZE_IN_WORDS) );

      // Stored under the same hashCode key that getInternContext and freeContext look up.
      ThreadState ts = new ThreadState( newContext, true, pn.defaultHandler, pn.
                                        bpMgr);
      
      // register the context in the environment memory
      envMemory.put( new Integer( newContext.hashCode()), ts);

      return newContext;
   } /* makeContext */


   /***
    * Apply the write requests of this step to their contexts, and queue the
    * read requests as pending; assert_() returns them once their latency
    * has elapsed.
    */
   public void update() throws TypeException {
       int bandwidth = 0;
       
       if ( pqfWriteReqs != null) {
           //update the write queue
           Iterator e = pqfWriteReqs.iterator();
           while ( e.hasNext() ) {
               PqfRecord pr = ( PqfRecord) e.next();
               // A written-back queue is no longer resident until a later read brings it back.
               pr.threadState.queueResident[pr.VQN] = false;
               // Bandwidth is the number of values plus one per record. Example: a record with two
               // values costs 3.
               bandwidth += pr.q.size() + 1;
               // Merge appends the written values, in order, behind the queue already in the file.
               // Otherwise the written queue replaces the file entry outright.
               if (pr.eMemMerge) {
                   while ( pr.q.length() > 0 ) {
                       prof.eMemMagicMerge( );
                       pr.threadState.queueFile[pr.VQN].enqueue( pr.q.dequeue() );
                   }
               } else {
                   pr.threadState.queueFile[pr.VQN] = pr.q;
               }
           }
       }
        // Cleared so each accepted write request is applied in only one step.
        pqfWriteReqs = null;
        prof.eMemWriteBW( bandwidth);
        bandwidth = 0;
       if ( pqfReadReqs != null) {
           Iterator e = pqfReadReqs.iterator();
           while ( e.hasNext() ) {
               PqfRequest pr = ( PqfRequest ) e.next();

               // Each read waits eMemLatency steps in the pending list before assert_() can return
               // it.
               PqfPending ep = new PqfPending( EnvMemory.eMemLatency, pr, true);
               pqfPendingReqs.add( ep);
           }
       }
       pqfReadReqs = null;
       //Must be the last thing done in update()
       time++;
   } /* update */

   /***
    * Find all the pending read operations, and ship those out.
    * @throws TypeException
    */
   public void assert_() throws TypeException {
       // A fresh list each call, so results not fetched through pqfGet() before the next call are
       // lost.
       pqfReadAcks = new LinkedList();
       int bandwidth = 0;
       for (int i=0; i < pqfPendingReqs.size(); i++ ) {
           PqfPending ep = ( PqfPending ) pqfPendingReqs.get(i);
           
           if ( ep.update() ) {
               // Removing shifts later entries down, so i is stepped back to avoid skipping the
               // next one.
               pqfPendingReqs.remove( ep);
               i--;
               // An absent queue is created empty, so a returned record always carries a non-null
               // queue.
               if ( ep.request.ts.queueFile[ep.request.VQN] == null) {
                   ep.request.ts.queueFile[ep.request.VQN] = new Queue( );
               }
               ep.request.ts.queueResident[ep.request.VQN] = true;
               PqfRecord returnLine = new PqfRecord( );
               returnLine.threadState = ep.request.ts;
               returnLine.q = ep.request.ts.queueFile[ep.request.VQN];
               returnLine.VQN = ep.request.VQN;
               returnLine.mapTarget = ep.request.ts.queueMapDest[ ep.request.VQN];
               returnLine.time = ep.request.time;
               
               pqfReadAcks.add( returnLine);
               // Same cost rule as writes: queue size plus one per record.
               bandwidth = bandwidth + returnLine.q.size() + 1;
           }
       }
       prof.eMemReadBW( bandwidth );
       // an empty result is reported as null
       if ( pqfReadAcks.size() == 0) {
           pqfReadAcks = null;
       }
   } /* assert */
   
   
   /***
    * Set up the read request for this step. 
    * @param request A list of PqfRequests.
    * 
    * @return true if access will complete in this cycle.
    */
   public boolean pqfRead( LinkedList request ) {
       // With numRP = 1, at most one request is taken per step, and an empty list is accepted. A
       // longer list is dropped whole and false is returned, so the caller must resubmit. Either
       // way, any earlier request from this step not yet consumed by update() is replaced.
       if ( request.size() <= EnvMemory.numRP ) {
           pqfReadReqs = request;
           return true;
       } else {
           pqfReadReqs = null;
           return false;
       }
   } /* pqfRead */
   
   /***
    * Set-up the write request for this step. The request is
    * made up of linked lists of VQs to write back.
    * <PQF Record Data Structure>
    * public LinkedList q;  // values -- may be empty
    * public short VQN; // index from intract
    * public ThreadState ts; // intract context resident on this node
    *
    * @param request
    * @return true if access will complete in this cycle.
    */
   public boolean pqfWrite( LinkedList request) {
       // Same port rule as pqfRead, with numWP = 1.
       if ( request.size() <= EnvMemory.numWP ) {
           pqfWriteReqs = request;
           return true;
       } else {
           pqfWriteReqs = null;
           return false;
       }
   } /* pqfWrite */
   
   /***
    * Access the results of completed pqfRead() requests.
    * @return List of PQF's returned by read operations, or null if none. 
    */
   public LinkedList pqfGet( ) {
       // Returns the list built by the last assert_(), unchanged until the next assert_().
       return pqfReadAcks;
   } /* pqfGet */
   
} /* class */
