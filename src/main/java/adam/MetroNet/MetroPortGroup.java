/*
 * Holds one component's port names and the components already wired from it, with a copy that
 * duplicates each string into a new object.
 */
package adam.MetroNet;

import java.util.Vector;

public class MetroPortGroup {

	public String component = new String();
	public Vector ports = new Vector();
	public Vector routedTo = new Vector();

	public MetroPortGroup valueClone() {
		MetroPortGroup newMPG = new MetroPortGroup();
		newMPG.component = new String(component.toCharArray());
		
		// The loops run backward, so the copy lists ports and routedTo in reverse order.
		for (int i = ports.size(); i > 0; i--) {
			newMPG.ports.addElement(new String(((String)ports.elementAt(i-1)).toCharArray()));
		}
		for (int i = routedTo.size(); i > 0; i--) {
			newMPG.routedTo.addElement(new String(((String)routedTo.elementAt(i-1)).toCharArray()));
		}

		return newMPG;
	}
}
