package adam;

import java.util.LinkedList;

/**
 * A LinkedList used as a FIFO: items go in at the back and come out at the front. dqPtr is read by
 * length() and saved or restored through QueueState.
 */
public class Queue extends LinkedList
{
  public static final boolean transactionMode = false;
  
  // dequeue pointer
  // rather than set actual pointers to nodes in the Queue, we can
  // set the differing state of transactional queues by keeping a
  // "dequeue" pointer and an "enqueue" pointer here. This keeps
  // getState() and setState() in constant time rather than something
  // which grows with the queue size.
  private int dqPtr = 0;
  
  //----------------------------------------------------------------------
  //--                                                                  --
  //--                     PN D.  data interface                        --
  //--                                                                  --
  //----------------------------------------------------------------------
  
  public void enqueue(Object o)
  {
    addLast(o);
  }  
  
  /**
   * Puts the item at the front, so the next dequeue returns it.
   */
  public void pushback(Object o)
  {
    addFirst(o);
  }
  
  public void clobber(Object o) throws SimStructuralException
  {
      // Replaces the last item, or just appends when the queue is empty, so size grows only in the
      // empty case.
      if(this.size() == 0) addLast(o);
      else { 
	removeLast();
	addLast(o);
      }
  }
  
  // cursor management, and real acts
  
  // retrieve the item at the first position in the sequence
  public Object dequeue()
  {
    // Returns null when empty, so a stored null element can't be told apart from an empty queue.
    if(size() > 0) {
      return removeFirst();
    } else return null;
  }

  // get the first element without removing it
  public Object copy() throws SimStructuralException
  {
    if(size() == 0) return null;
    else return getFirst();
  }
  
  // simulator interface:
  
  // get the length of the queue
  public int length()
  {
    // Length leaves out the first dqPtr items. dqPtr changes only in setState and retire.
    return size() - dqPtr;
  }
  
  // get the state of the queue
  public int getState(QueueState state)
  {
    if(size() >= 0) {
      state.enqueueOffset = size();
      state.dequeueOffset = dqPtr;
    } else {
      state.enqueueOffset = 0;
      state.dequeueOffset = dqPtr;
    }
    return 0;
  }
  
  // set the state of the queue
  public void setState(QueueState state)
  {
    dqPtr = state.dequeueOffset;
    // This only warns. The trim loop below then starts at or below zero, so nothing is removed and
    // the queue stays shorter than the snapshot.
    if(size() < state.enqueueOffset)
      System.out.println("ouch: queue.setState() size < enqueueOffset");
    // delete excess elements from the back of the queue
    for(int i=size() - state.enqueueOffset; i>0; --i) {
      // Trims back to the snapshot size, e.g. size 7 with enqueueOffset 4 removes three items from
      // the back.
      removeLast();
    }
  }
  
  // drop the dequeued elements and reset the state
  public void retire(QueueState state)
  {
    dqPtr = 0;
    // Assumes at least dequeueOffset items remain; removeFirst on an empty list throws
    // NoSuchElementException.
    for(int i=state.dequeueOffset; i > 0; --i) {
      removeFirst();
    }
    if(size() > 0) {
      state.enqueueOffset = size();
      state.dequeueOffset = dqPtr;
    } else {
      state.enqueueOffset = 0;
      state.dequeueOffset = dqPtr;
    }
  }
  
}
