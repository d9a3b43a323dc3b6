/*
 * Mutable record of one thread migration: source capability, destination id and capability, the
 * flush request, and the current state, which starts at IDLE.
 */
package adam;

public class ThreadMigRec
{
  public AdamData sourceCap;
  public int destID;
  public AdamData destCap;
  public PqfRequest flushReq;

  // migration states
  
  public int state = IDLE;
  /**
   * The numeric values do not follow the listed order, since REQUEST_DISABLE is 5 and PQF_FLUSH is
   * 2, so states must be compared by equality rather than by ordering. The fast states sit apart
   * in the range 100 to 103.
   */
  public static final int IDLE               =   0;
  public static final int ALLOCATE           =   1;
  public static final int REQUEST_DISABLE    =   5;
  public static final int PQF_FLUSH          =   2;
  public static final int LOCAL_DESCHEDULE   =   3;
  public static final int MIGRATE            =   4;
  public static final int REMOTE_SCHEDULE    =   6;
  public static final int REQUEST_ENABLE     =   7;

  // "complex" migration states
  public static final int FAST_DESCHEDULE    = 100;
  public static final int FAST_DESCHEDULE_WAIT = 103;
  public static final int FAST_MIGRATE       = 101;
  public static final int FAST_REQUEST_ENABLE= 102;
}
