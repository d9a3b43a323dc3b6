package adam.AnsibleNet;

/**
 * Node of a binary completion tree. After TREE_RADIX child signals it signals its ancestor once
 * and resets.
 */
public class DoneObject implements DoneInterface {
  public static final int TREE_RADIX = 2; // i'm a binary done object
  
  private DoneObject ancestor;
  private int semaphore = 0; 
        
  public DoneObject () { 
    ancestor = null; 
  }
  
  public DoneObject (DoneObject newAncestor) { 
    ancestor = newAncestor;
  }
  
  public void setAncestor (DoneObject newAncestor) {
    ancestor = newAncestor;
  }
  
  public synchronized void signal () {
    semaphore++;
    if (semaphore == TREE_RADIX) { // signal the master objects
      // ancestor must be set before the second signal arrives.
      ancestor.signal ();
      semaphore = 0; // zero for next sim tick
    }
  }
}
