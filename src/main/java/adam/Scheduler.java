package adam;

import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

/**
 * Each thread capability can sit in several lists at once: threadVector plus the stalled,
 * runnable, halted and written lists.
 */
public class Scheduler
{
  /**
   * Stall codes are stored in lastStallType and compared with ThreadState.lastSchedCode. HALT
   * sends a thread towards the halted list.
   */
  public static final short DATASTALL       = 0;
  public static final short STRUCTURALSTALL = 1;
  public static final short EXCEPTION       = 2;
  public static final short HALT            = 3;
  public static final short NOT_INIT        = -1;
    
  private static final int SCHED_CHEESY = 0;
  private static final int SCHED_BETTER = 1; // Unimplemented
  private static final int SCHED_REVA   = 2; // Rev. A scheduler algorithm
    
  /**
   * Only SCHED_CHEESY and SCHED_REVA are handled; any other value makes assert_ and update exit
   * the process.
   */
  private static int schedulerAlgorithm = SCHED_REVA;
    
  public short lastStallType = STRUCTURALSTALL;
    
  private Profiler prof;
    
  private Vector threadVector;
  private Vector stalledThreads;
  private Vector runnableThreads;
  private Vector haltedThreads;
  private List   writtenThreads;        // REV-A scheduler work
  private List   writtenThreadsPromoted;
    
  private ProcNode pn;

  // deallocation state machine stuff
  private boolean gcInProgress;
  /**
   * gcThreads frees one halted thread at a time. gcRequest is reused, so only one flush can be
   * outstanding.
   */
  private AdamData gcThreadInProgress;
  private PqfRequest gcRequest;
  private int ememTimer;
  private static final int EMEM_TIMEOUT = 10;

		      
  public Scheduler(Profiler profiler, ProcNode procnode)
    {
      gcInProgress = false;
      gcThreadInProgress = null;
      gcRequest = new PqfRequest();
      ememTimer = 0;
	  
      prof = profiler;
      pn = procnode;
	  
      threadVector       = new Vector();
      stalledThreads     = new Vector();
      runnableThreads    = new Vector();
      haltedThreads      = new Vector();
      writtenThreads     = new LinkedList();
      writtenThreadsPromoted = new LinkedList();
    }

  public void spawnThread(AdamData threadCapability)
    {
      // New threads go to the front of threadVector. This does not add them to the stalled or
      // runnable lists.
      threadVector.insertElementAt(threadCapability,0);
      prof.schedNumThreads(threadVector.size()); // performance profiler data
	  
      pn.spawn(threadCapability); // register the new thread with the proc node
    }

  public void addHaltedThread(AdamData thread)
    {
      haltedThreads.add(thread);
    }

  // explicitly remove a thread according to its resume capability
  public boolean destroyThread(AdamData threadCapability)
    {
      // A capability can sit in several lists, so every list is checked. The result is true if any
      // of them held it.
      boolean removed = false;

      if(stalledThreads.remove(threadCapability))  
        removed = true;
      if(runnableThreads.remove(threadCapability))
        removed = true;
      if(haltedThreads.remove(threadCapability))
        removed = true;
      if(writtenThreads.remove(threadCapability))
        removed = true;
      if(writtenThreadsPromoted.remove(threadCapability))
        removed = true;
      if(threadVector.remove(threadCapability))  
        removed = true;

      return removed;
    }

  //----------------------------------------------------------------------
  //--                                                                  --
  //--                 PN D.  query interface                           --
  //--                                                                  --
  //----------------------------------------------------------------------

  public Vector getThreadVector()
    {
      // returns a copy, not the live Vector

      Vector dupVec = new Vector();

      // The copy is shallow: the Vector is new, but the AdamData elements are shared.
      for(int i=0; i<threadVector.size(); ++i)
        dupVec.add(threadVector.get(i));

      return dupVec;
    }

  public Vector getHaltedVector()
    {
      // returns a copy, not the live Vector

      Vector dupVec = new Vector();

      for(int i=0; i<haltedThreads.size(); ++i)
        dupVec.add(haltedThreads.get(i));

      return dupVec;
    }

  public int getRunnableLength()
    {
      return runnableThreads.size();
    }

  public int getRunnableTime()
    {
      // this is kinda expensive, oh well
		
      AdamData tsCid;
      ThreadState ts;
      int retval=0;
		
      // Cost is linear in the runnable count, with one context lookup per thread.
      for(int i=0; i<runnableThreads.size(); ++i)
        {
          tsCid = (AdamData)runnableThreads.get(i);
          ts = (ThreadState)pn.emem.getInternContext(tsCid);
          retval += ts.tsAvgRunLength;
        }
		
      return retval;
    }

  //----------------------------------------------------------------------
  //--                                                                  --
  //--                 PN scheduler interface                           --
  //--                                                                  --
  //----------------------------------------------------------------------

  // frees one halted thread at a time: first flushes its queues,
  // then frees its context once the flush is acknowledged
  public void gcThreads()
    {
      // The first call with a halted thread sends the flush request. Later calls poll for the
      // acknowledgement and only then free the context.
      if(!gcInProgress)
        {
          if(haltedThreads.size() > 0)
            {
              gcThreadInProgress = (AdamData)haltedThreads.get(0);
              gcRequest.destCap = gcThreadInProgress;
              gcRequest.ts = (ThreadState)pn.emem.getInternContext(gcThreadInProgress);
              pn.pqf.flushReq(gcRequest);
              gcInProgress = true;
              ememTimer = 0;
            }
        }
      else
        {
          try
            {
              if(pn.pqf.flushAck(gcRequest))
                {
                  pn.emem.freeContext(gcThreadInProgress);
                  haltedThreads.remove(gcThreadInProgress);
                  gcThreadInProgress = null;
                  gcInProgress = false;
                }
            }
          catch(SimStructuralException se)
            {
              // The error is only printed. gcInProgress stays true, so the next call polls again.
              System.out.println(se.getMessage());
            }
        }
    }

  public void yieldThread(short conditionCode)
    {
      lastStallType = conditionCode;
    }

  // record threads that received data through the PQF
  public void pqfWrite(PqfRequest pqr)
    {
      // contains() keeps each thread listed once per pass. The list is cleared at the end of
      // schedRevA, and nothing is recorded under SCHED_CHEESY.
      if(schedulerAlgorithm == SCHED_REVA && !writtenThreads.contains(pqr.ts.contextID))
        writtenThreads.add(pqr.ts.contextID);
    }

  public void doCheesyScheduling()
    {
      AdamData ad;
      ThreadState ts;

      // this is the cheesy scheduler which moves stalled threads with incoming data to a runnable state

      stalled:
      while(stalledThreads.size() > 0)
        {
          // Every branch removes the head of stalledThreads, so the loop ends with stalledThreads
          // empty.
          ad = (AdamData)stalledThreads.firstElement();
          ts = (ThreadState)pn.emem.getInternContext(ad);
		
          // Non-halted threads become runnable and move to the front of threadVector.
          if(ts.lastSchedCode != HALT) // don't try to remove threads with halt states
            {
              threadVector.removeElement(ad);
              threadVector.insertElementAt(ad,0);
              runnableThreads.add(stalledThreads.firstElement());
              stalledThreads.removeElementAt(0);
            }
          else
            {
              // check if the queues are mapped
              for(int i=0; i<AdamProps.numQ; ++i)
                {		       
                  if(ts.queueMapped[i] == true)
                    {
                      Queue q = pn.pqf.getInternQueue(ts, (short)i);
                      // Any mapped queue holding data revives a halted thread. The labeled
                      // continue skips the move to the halted list.
                      if(q != null && q.size() > 0)
                        {
                          // remove thread, speedy return to active production
                          threadVector.removeElement(ad);
                          threadVector.insertElementAt(ad,0);
                          runnableThreads.add(stalledThreads.firstElement());
                          stalledThreads.removeElementAt(0);		  
                          continue stalled;
                        }
                    }
                }
              // didn't find a mapped queue on the thread which has received incoming data
              // move it to the halted state really quick...

              threadVector.removeElement(ad);
              // A halted thread with no pending input leaves threadVector and moves to
              // haltedThreads.
              stalledThreads.removeElementAt(0);
              haltedThreads.add(ad);
            }
        }

      prof.schedNumThreads(threadVector.size()); // performance profiler data
    }

  public void schedRevA()
    {
      // Every 20 cycles, move halted threads from the stalled list to the halted list.
		
      if(pn.cycles % 20 == 0)
        {
          // Runs when the cycle count is a multiple of 20, e.g. cycles 0, 20 and 40.
          for(int i=0; i<stalledThreads.size(); ++i)
            {
              AdamData ad = (AdamData)stalledThreads.get(i);
              ThreadState ts = (ThreadState)pn.emem.getInternContext(ad);
			
              if(ts.lastSchedCode == HALT)
                {
                  threadVector.removeElement(ad);
                  runnableThreads.removeElement(ad);
                  stalledThreads.removeElementAt(i);
                  haltedThreads.add(ad);
                  // removeElementAt shifts later entries down, so the index steps back to avoid
                  // skipping one.
                  --i;
                }
            }
        }
		
        
      // threads that received data become runnable
      for(int i=0; i<writtenThreads.size(); ++i)
        {
          AdamData thread = (AdamData)writtenThreads.get(i);
		  
          // testing against a stall vector... a possible optimization would fuze these vectors into one big scheduler vector... 
          if(stalledThreads.contains(thread))
            {
              ThreadState ts = (ThreadState)pn.emem.getInternContext(thread);
              // The cast to int truncates cycle counts past Integer.MAX_VALUE.
              ts.cycleCountAtSched = (int)pn.cycles;
			
              stalledThreads.remove(thread);
              runnableThreads.add(thread);
            }
        }


      // next, if no work was picked up, promote a new thread
      // to the runnable state for execution.				

      if(pn.workQueueDepth == 0)
        {
          // With no work queued, one more thread is promoted from the head of stalledThreads even
          // without incoming data.
          if(stalledThreads.size() > 0)
            {
              AdamData thread = (AdamData)stalledThreads.firstElement();
              stalledThreads.remove(0);
              ThreadState ts = (ThreadState)pn.emem.getInternContext(thread);
              ts.cycleCountAtSched = (int)pn.cycles; 
              runnableThreads.add(thread);
            }
        }
	

      // reset the written thread record
		
      writtenThreads.clear();
      prof.schedNumThreads(threadVector.size()); // performance profiler data
    }


  // interface called from the ProcNode
  // Assert():
  //   hands the runnable threads over to the ProcNode's
  //   list of incoming threads
  //
  // Update():
  //   takes the threads the ProcNode handed back
  //   and stalls them

  public void assert_()
    {
      // Both algorithms drain runnableThreads into the ProcNode in list order, leaving it empty.
      if(schedulerAlgorithm == SCHED_CHEESY)
        {
          // here we move everything back to the active set
          while(runnableThreads.size() > 0)
            {
              pn.updatedIncomingThreads.add(runnableThreads.firstElement());
              runnableThreads.removeElementAt(0);
            }
        }                
      else if(schedulerAlgorithm == SCHED_REVA) // copy the list forward as wanted 
        {

          while(runnableThreads.size() > 0)
            {
              pn.updatedIncomingThreads.add(runnableThreads.firstElement());
              runnableThreads.removeElementAt(0);
            }

        }
      else 
        {
          System.out.println("unknown scheduler algorithm attempted");
          System.exit(0);
        }
    }

  public void update()
    {
      AdamData adCid;
      ThreadState ts;

      if(schedulerAlgorithm == SCHED_CHEESY)
        {
          // move the returned threads to the stalled set
		  
          while(pn.assertedOutgoingThreads.size() > 0)
            {
              stalledThreads.add(pn.assertedOutgoingThreads.firstElement());
              pn.assertedOutgoingThreads.removeElementAt(0);
            }

          doCheesyScheduling();
        }
      else if(schedulerAlgorithm == SCHED_REVA) // "normal" pickup
        {
          // schedRevA runs before the returned threads are collected. Threads handed back in this
          // call are stalled now and only considered on the next update.
          schedRevA();
		  
          // grab up all the threads that were removed
		  
          while(pn.assertedOutgoingThreads.size() > 0)
            {
              adCid = (AdamData)pn.assertedOutgoingThreads.firstElement();
              ts = (ThreadState)pn.emem.getInternContext(adCid);
			
              stalledThreads.add(pn.assertedOutgoingThreads.firstElement());
              pn.assertedOutgoingThreads.removeElementAt(0);
            }
        }
      else 
        {
          System.out.println("unknown scheduler algorithm attempted");
          System.exit(0);
        }

      // Reset after each update, so a code from yieldThread lasts only until the next update.
      lastStallType = NOT_INIT;
    }

}
