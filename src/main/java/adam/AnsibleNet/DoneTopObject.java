package adam.AnsibleNet;

/**
 * Root of the completion tree. It counts finalValue signals, then wakes a thread waiting on this
 * object.
 */
public class DoneTopObject extends DoneObject {
  private int finalValue = 0; // how many done events are at the top of the tree
  private boolean gotFinalValue; // this prevents the top of the tree from progressing
                                 // before the master knows that it's done with this tick
  private int semaphore = 0; 
  
  public DoneTopObject (int finalVal) { 
    finalValue = finalVal;
  }
  
  public synchronized void signal () {
    // Signals after the count is reached are refused until resetSemaphore.
    if (gotFinalValue) {
      System.out.println ("Semaphore violation in DoneTopObject: " +
                          "someone signalled me before my master knew I was done.");
      return;
    }
    semaphore++; 
    if (semaphore == finalValue) {
      gotFinalValue = true;
      // Wakes one thread, which must be waiting on this object's monitor.
      notify ();
    }
  }
  
  public synchronized boolean gotFinalValue () {
    return gotFinalValue; // drive the master
  }
  
  public synchronized void resetSemaphore () {
    semaphore = 0;
    gotFinalValue = false;
  }
  
}
