/*
 * Keeps its own AdamData forwarding pointer, which is null until setForwPtr is called, and
 * overrides both ThreadMigInterface accessors. As a result, the superclass's private field of the
 * same name is never read or written through these methods on an instance of this class.
 */
package adam;

public class ThreadForwState extends ThreadMigInterface
{
  private AdamData forwardingPointer = null; 

  //----------------------------------------------------------------------
  //--                                                                  --
  //--                   thread state interface                         --
  //--                                                                  --
  //----------------------------------------------------------------------
  
  //-----------------------------------
  // forwarding pointer related stuff.
  //   (used during migration)
  //-----------------------------------
  
  public AdamData forwardingPtr() { 
    return forwardingPointer; 
  }
  
  public void setForwPtr(AdamData fp) { 
    forwardingPointer = fp; 
  }
}
