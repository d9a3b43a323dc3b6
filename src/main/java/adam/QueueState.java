package adam;

// internal state of a Queue object
public class QueueState
{
  /**
   * Snapshot filled by Queue.getState and read back by setState and retire.
   */
  public int enqueueOffset=0;
  public int dequeueOffset=0;
  
  public QueueState()
  {
    enqueueOffset=0;
    dequeueOffset=0;
  }
}
