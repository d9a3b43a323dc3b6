/*
 * Holds one queued outgoing message: its payload, its length in bytes and its destination number.
 */
package adam.MetroNet;

import java.util.Vector;

public class MsgQElem {
	public MsgQElem() {
		payload = new Vector();
	}
	public Vector payload;
	public int length;
	public int dest;
}
