/*
 * Lets a done-tree node be given the ancestor it signals.
 */
package adam.AnsibleNet;

public interface DoneInterface {
  public void setAncestor (DoneObject newAncestor); 
}
