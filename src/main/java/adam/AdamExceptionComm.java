package adam;

/**
 * Information necessary to respond to an exception
 */

public class AdamExceptionComm {
  public AdamData qa, qb;
  public ThreadState ts;
  public int exceptionType;

  // Acceptable exception types
  public static final int EX_TYPE = 0;
  public static final int EX_MAP = 1;
  public static final int EX_OVF = 2;
  public static final int EX_DIV = 3;
  public static final int EX_INVALID = 4;
}
