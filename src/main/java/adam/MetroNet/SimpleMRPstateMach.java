/*
 * Per-port sending state machine, advanced one step by each call to doState. Messages wait in a
 * FIFO queue filled by enqueueMsg. A message starts only while idle and when the matching input
 * port currently carries IDLE_DROP. Then the steps run ROUTE, one or more DATA, TURN, DROP, DROP_2
 * and back to IDLE. Each step writes exactly one MetroMessage into outputMessages under this
 * port's name.
 */
package adam.MetroNet;

import java.util.Hashtable;
import java.util.Vector;

public class SimpleMRPstateMach {

	//states
	public static final int IDLE = 0;
	public static final int ROUTE = 1;
	public static final int DATA = 2;
	public static final int TURN = 3;
	public static final int DROP = 4;
	public static final int DROP_2 = 5;

	/**
	 * Static, so it counts constructions across all instances.
	 */
	private static int instance = 0;
	private int state = IDLE;

	private int dataTimer = 0;

	private Vector outMsgQ;

	private String thisPort;
	private MsgQElem curMesg;
	private int netDepth;

	public int getState() {
		return state;
	}

	public int getQueueSize() {
		return outMsgQ.size();
	}

	public SimpleMRPstateMach(String port, int networkDepth) {
		instance++;
		outMsgQ = new Vector();
		netDepth = networkDepth;
		thisPort = port;

	}

	public int doState(Hashtable inputMessages, Hashtable outputMessages, int attempts) {

		try {
			switch(state) {
			case IDLE:
				MetroMessage mm = new MetroMessage(MetroMessage.IDLE_DROP);
				Vector pl = new Vector();
				mm.setPayload(pl);
				outputMessages.put(thisPort, mm);

				// The input port name replaces every 'o' in this port's name with 'i', e.g. "o2"
				// gives "i2", and a message must be present under that name.
				if ((outMsgQ.size() != 0) &&
					(((MetroMessage) inputMessages.get(thisPort.replace('o', 'i'))).getType() == MetroMessage.IDLE_DROP)) {
					// The count is only a local copy, so it reaches the caller only through the
					// return value.
					attempts ++;
					curMesg = (MsgQElem) outMsgQ.firstElement();
					outMsgQ.removeElementAt(0);
					state = ROUTE;
				} else state = IDLE;

				break;

			case ROUTE:	//one "up"/"down" hop per network level, most significant destination bit first
				mm = new MetroMessage(MetroMessage.ROUTE);
				pl = new Vector();

				// The destination bits are read from most significant to least, and a 0 bit gives
				// "up". E.g. with netDepth 3 and dest 5 (binary 101) the route is down, up, down.
				for (int i = netDepth - 1; i >= 0; i--) {
					int upDown = 1;
					upDown = upDown << i;
					upDown = curMesg.dest & upDown;
					if (upDown == 0) {
						pl.addElement("up");
					} else {
						pl.addElement("down");
					}
				}

				mm.setPayload(pl);
				outputMessages.put(thisPort, mm);

				// Resets the DATA counter so every message starts its data phase from zero.
				dataTimer = 0;
				state = DATA;
				break;

			case DATA:	//string of data bytes at proportional length
				// One DATA step per four bytes, at least one. E.g. 10 bytes give 2 steps, and 3
				// bytes give 1.
				int lengthcount = curMesg.length / 4;
				if (lengthcount < 1) lengthcount = 1;

				mm = new MetroMessage(MetroMessage.DATA);
				// Clones the vector so each emitted message has its own vector, while the elements
				// themselves are shared.
				mm.setPayload((Vector) curMesg.payload.clone());
				outputMessages.put(thisPort, mm);
				if (dataTimer < lengthcount - 1) {
					state = DATA;
					dataTimer++;
				} else {
					state = TURN;
				}
				break;

			case TURN:
				mm = new MetroMessage(MetroMessage.TURN);
				pl = new Vector();
				mm.setPayload(pl);
				outputMessages.put(thisPort, mm);
				state = DROP;
				break;

			case DROP:
				mm = new MetroMessage(MetroMessage.IDLE_DROP);
				pl = new Vector();
				mm.setPayload(pl);
				outputMessages.put(thisPort, mm);
				state = DROP_2;
				break;

			case DROP_2:
				mm = new MetroMessage(MetroMessage.IDLE_DROP);
				pl = new Vector();
				mm.setPayload(pl);
				outputMessages.put(thisPort, mm);
				state = IDLE;
				break;
			}
		} catch (MessageException e) {
			System.err.println("Message exception caught");
			System.err.println(e.getClass().getName() + ": " + e.getMessage());
		}
		// Returns the incoming count, plus one if a message left the queue in this step.
		return attempts;
	}

	public void enqueueMsg(Vector payload, int lengthBytes, int destination) {
		MsgQElem mqe = new MsgQElem();
		// The caller's vector is queued as is, not copied.
		mqe.payload = payload;
		mqe.length = lengthBytes;
		mqe.dest = destination;
		outMsgQ.addElement(mqe);
	}
}
