/*
 * Console self-check of Queue's transactional interface: the constructor runs every step, and main
 * only creates the object. It drives one Queue through enqueue, dequeue, getState, setState and
 * retire, reusing a single QueueState. After each step it compares length() and size() with fixed
 * expected values and prints a line starting with "-->" on each mismatch. qdump prints the
 * contents when the phase 2 value differs and again at the end.
 */
package adam;

import java.util.ListIterator;

public class QueueTest
{

  /**
   * Prints each element as "index: value"; because of the cast, any non-Integer element throws
   * ClassCastException.
   */
  private void qdump(Queue q)
  {
    int i=0;
    ListIterator li = q.listIterator();
    while(li.hasNext()) {
      System.out.println((new Integer(i)).toString() + ": " +
                         ((Integer)li.next()).toString());
      ++i;
    }
  }

  public QueueTest()
  {
    Queue q = new Queue();
    QueueState state;
    Object item;
    int i, check1, check2;
    
    System.out.println("\ntransaction mode tests...");
    System.out.println("allocate new queue...");
    if(q.length() != 0) 
      System.out.println("-->new queue has non-zero length, failure!");
    if(q.size() != 0)
      System.out.println("-->new queue has non-zero absolute length, failure!");
      
    System.out.println("dequeue from empty test....");
    item = q.dequeue();
    if(item != null)
      System.out.println("-->dequeue from empty did not return null, failure!");
    
    System.out.println("enqueue one, dequeue two test...");
    q.enqueue(new Integer(96));
    item = q.dequeue();
    if( ((Integer)item).intValue() != 96)
      System.out.println("-->dequeue gave wrong value, failure!");
    item = q.dequeue();
    if(item !=  null)
      System.out.println("-->dequeue of empty did not give null pointer, failure!");
    if(q.length() != 0)
      System.out.println("-->relative length did not match expected value of 0 "); 
    if(q.size() != 1)
      System.out.println("-->absolute length did not match expected value of 1 "); 
    
    // retire consumes the offsets that getState has just captured: it drops state.dequeueOffset
    // items from the front, then rewrites state from the new size, so these two calls must stay in
    // this order.
    System.out.println("doing a retire on what should be an empty queue...");
    state = new QueueState();
    q.getState(state);
    q.retire(state);
    System.out.println("checking that that retire actually worked...");
    if(q.length() != 0)
      System.out.println("-->relative length did not match expected value of 0 "); 
    if(q.size() != 0)
      System.out.println("-->absolute length did not match expected value of 0 "); 
    q.enqueue(new Integer(4432));
    item = q.dequeue();
    if(q.length() != 0)
      System.out.println("-->relative length did not match expected value of 0 "); 
    if(q.size() != 1)
      System.out.println("-->absolute length did not match expected value of 1 "); 
        
    System.out.println("rollback test...");
    
    
    // The expected numbers assume that dequeue moves a read position while items stay stored, so
    // size() counts everything kept and length() counts only what is unread. Here 4432 and 0 have
    // been read, giving size 2 and length 0; after enqueuing 1 and 2 and reading 1, the size is 4
    // and the length is 1.
    System.out.println("phase 1: enqueue some items, try to dequeue some items to setup queue state");
    i=0;
    q.enqueue(new Integer(i++));
    q.dequeue();
    if(q.length() != 0)
      System.out.println("-->relative length did not match expected value of 0 "); 
    if(q.size() != 2)
      System.out.println("-->absolute length did not match expected value of 2 "); 
    q.enqueue(new Integer(i++));
    q.enqueue(new Integer(i++));
    q.dequeue();
    if(q.length() != 1)
      System.out.println("-->relative length did not match expected value of 1 "); 
    if(q.size() != 4)
      System.out.println("-->absolute length did not match expected value of 4 "); 

    System.out.println("phase 2: get the state, enqueue some more state");
    q.getState(state);
    // check1 is 2 because 0 and 1 were already read, which leaves 2 as the oldest unread value at
    // the snapshot taken just above.
    check1 = 2; // next element expected to dequeue on first run
    q.enqueue(new Integer(i++));
    q.dequeue();
    q.enqueue(new Integer(i++));
    q.enqueue(new Integer(i++));    
    item = q.dequeue();  
    if(q.length() != 2)
      System.out.println("-->relative length did not match expected value of 2 "); 
    if(q.size() != 7)
      System.out.println("-->absolute length did not match expected value of 7 "); 
    if( ((Integer)item).intValue() != 3) {
      System.out.println("-->expected dequeue value 3 is actually" + ((Integer)item).toString() + "after first getState");
      System.out.println("-->absolute length of queue: " + q.size());
      qdump(q);
    }
    
    // Rolling back to the phase 2 snapshot is expected to cut the three later items from the back,
    // taking size from 7 back to 4, and to restore the read position, so the next dequeue yields
    // check1.
    System.out.println("phase 3: rollback and check!");
    q.setState(state);
    item = q.dequeue();
    if(((Integer)item).intValue()!=check1)
      System.out.println("-->expected dequeue value is wrong after first setState");
    if(q.length() != 0)
      System.out.println("-->relative length did not match expected value of 0 "); 
    if(q.size() != 4)
      System.out.println("-->absolute length did not match expected value of 4 "); 
    
    System.out.println("phase 4: create some more state");
    q.enqueue(new Integer(i++));
    q.dequeue();
    q.enqueue(new Integer(i++));
    q.enqueue(new Integer(i++));
    q.dequeue();
    if(q.length() != 1)
      System.out.println("-->relative length did not match expected value of 1 "); 
    if(q.size() != 7)
      System.out.println("-->absolute length did not match expected value of 7 "); 
    
    System.out.println("phase 5: get the current state, then make some more state");
    q.getState(state);
    // check2 is 8 because phase 4 enqueued 6, 7 and 8 and read 6 and 7 before this snapshot.
    check2 = 8; // value expected to dequeue on second run
    q.enqueue(new Integer(i++));
    q.dequeue();
    q.enqueue(new Integer(i++));
    q.enqueue(new Integer(i++));    
    item = q.dequeue();
    if( ((Integer)item).intValue() != 9)
      System.out.println("-->expected dequeue value is wrong after second getState");
    if(q.length() != 2)
      System.out.println("-->relative length did not match expected value of 2 "); 
    if(q.size() != 10)
      System.out.println("-->absolute length did not match expected value of 10 "); 
    
    // After this rollback, size is expected to go from 10 back to 7 and dequeue to yield 8 again.
    System.out.println("phase 6: rollback again and check!");
    q.setState(state);
    item = q.dequeue();   
    if( ((Integer)item).intValue() != check2)
      System.out.println("-->expected dequeue value is wrong after second setState");
    if(q.length() != 0)
      System.out.println("-->relative length did not match expected value of 0 "); 
    if(q.size() != 7)
      System.out.println("-->absolute length did not match expected value of 7 "); 
    
    System.out.println("Info: queue state dump after transaction test...");
    qdump(q);
    
    // Refreshes state so that the printed dequeue offset reflects the position after the last
    // rollback and read.
    q.getState(state);
    System.out.println(" enqPos element: " + q.size() + " deqPos element: " + 
      state.dequeueOffset);

    System.out.println("all tests finished running, if no lines begin with -->, then test passed.");
    
  }

  /**
   * Running the checks needs only construction; the instance is not used afterwards.
   */
  public static void main(String [] args)
  {
    QueueTest t = new QueueTest();
  }

}
