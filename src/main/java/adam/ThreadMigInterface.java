/*
 * Stores one AdamData forwarding pointer, which is null until setForwPtr is called. The getter
 * returns whatever value was last set, including null, with no checking.
 */
package adam;

public class ThreadMigInterface
{
  private AdamData forwardingPointer = null;

  //----------------------------------------------------------------------
  //--                                                                  --
  //--                   thread state interface                         --
  //--                                                                  --
  //----------------------------------------------------------------------

  // forwarding pointer, used during migration

  public AdamData forwardingPtr()
    {
      return forwardingPointer;
    }

  public void setForwPtr(AdamData fp)
    {
      forwardingPointer = fp;
    }
}
