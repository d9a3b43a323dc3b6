/*
 * Drives one connection through a switch as a state machine, advanced one step per call to
 * updateState. Each call reads the inbound message on the side selected by the port field and, by
 * state and message type, forwards it, replies with STATUS or CHECKSUM, or asks the switch's
 * arbiter to open or drop a connection. The caller must pass back the MetroConnection returned by
 * the previous call, since routing replaces it and dropping returns one whose ports are both
 * "none". Illegal messages detected here are printed to standard error without changing state.
 */
package adam.MetroNet;

import java.util.Hashtable;
import java.util.Vector;

/**
 * MetroRtrSM is the router state machine class.
 */

public class MetroRtrSM
{
    public static final int S_IDLE = 0;
    public static final int S_DROP = 1;
    public static final int S_BLOCKED = 2;
    public static final int S_FORWARD = 3;
    public static final int S_NOTURN = 4;
    public static final int S_BACKWARD = 5;
    public static final int S_STATUS = 6;
    public static final int S_SWALLOW = 7;
    public static final int S_BLK_STATUS = 8;

    /**
     * Forward means reading the input named by forwardPort; backward means reading the input
     * paired with backwardPort.
     */
    private static final int PORT_FORWARD = 0;
    private static final int PORT_BACKWARD = 1;

    /**
     * MetroProcessorV1 compares these with equals, so distinct String instances still match.
     */
    public static final String STATUS_BLOCKED = new String("blocked");
    public static final String STATUS_ROUTED  = new String("routed");

    private int port;             // Which port
    private int state = S_IDLE;   // Which state
    private MetroConnection mc = new MetroConnection(); // Current connection
    private MetroSwitch parent;

    /* Attempts and portBlocks are passed to the arbiter for biased routing. */
    private Hashtable portBlocks;
    private long attempts;


    public MetroRtrSM(MetroSwitch pops)
    {
	parent = pops;
	port = 0;
	portBlocks = new Hashtable();
	// Block counts start at 1 for i4 to i7 until setPortBlocks replaces the whole table.
	portBlocks.put("i4", new Integer(1));
	portBlocks.put("i5", new Integer(1));
	portBlocks.put("i6", new Integer(1));
	portBlocks.put("i7", new Integer(1));
	attempts = 1;
    }

    public void setPortBlocks(Hashtable pb) { portBlocks = pb; }
    public void setAttempts(long a) { 
	// Zero or negative counts are raised to 1 before reaching the arbiter.
	if (a < 1) a = 1;
	attempts = a;
    }

    /**
     *  updateState performs the next state based on the messages in
     *  the corresponding input ports.
     */

    public MetroConnection updateState(MetroConnection c)
	throws MessageException
    {
	MetroMessage mm;

	try {
	    // Ports pair by letter: forwardPort is an i-name whose output is found by swapping i for
	    // o, and backwardPort an o-name whose input is found by swapping o for i; e.g. o5 reads
	    // from i5.
	    if (port == PORT_FORWARD)
		mm = parent.getInputMessage(c.forwardPort);
	    else
		mm = parent.getInputMessage(c.backwardPort.replace('o', 'i'));

	    switch(state) {
		case S_IDLE:
		    // ROUTE drops out of this switch to the arbitration below; IDLE_DROP keeps the machine
		    // idle.
		    switch (mm.getType()) {
		    case MetroMessage.ROUTE:
			break;
		    case MetroMessage.IDLE_DROP:
			state = S_IDLE;
			return c;
		    default:
			throw new MessageException("Illegal Message Recieved in idle state\n");
		    }
		    /* Route the connection and pass the message on. */
		    MetroArbiter arb = parent.getArbiter();
		    arb.setAttempts(attempts);
		    arb.setPortBlocks(portBlocks);
		    // A backwardPort of "busy" means no output was granted; the returned connection
		    // replaces c for all later calls.
		    MetroConnection tc = arb.routeConnection(c.forwardPort, parent.getInputMessage(c.forwardPort).getPayload());
		    if (tc.backwardPort.equals("busy"))
		    {
			state = S_BLOCKED;
			return tc;
		    }
		    else
		    {
			state = S_FORWARD;
			// The ROUTE message is copied onto the granted output so the next stage can route in
			// turn.
			parent.assertOutMessage(parent.getInputMessage(c.forwardPort), tc.backwardPort);
			return tc;
		    }
		    
		case S_DROP:
		    // The inbound message is ignored here; a busy connection never got an output, so only
		    // the upstream side is idled.
		    state = S_IDLE;
		    parent.getArbiter().dropConnection(c);
		    /* Signal the backward switch here */
		    if (!c.backwardPort.equals("busy"))
			parent.assertOutMessage(new MetroMessage(MetroMessage.IDLE_DROP), c.backwardPort);

		    /* Send a V_IDLE to next stage. */
		    parent.assertOutMessage(new MetroMessage(MetroMessage.IDLE_DROP),
				            c.forwardPort.replace('i', 'o'));
		    return new MetroConnection("none", "none");

		case S_BLOCKED:
		    switch (mm.getType()) {
			// DATA keeps waiting; only the end of the sender's phase, IDLE_DROP or TURN, triggers
			// the blocked reply upstream.
			case MetroMessage.DATA:
			    break;
			case MetroMessage.IDLE_DROP:
			case MetroMessage.TURN:
			    /* Send out a blocked message. */
			    state = S_BLK_STATUS;
			    MetroMessage mm2 = new MetroMessage(MetroMessage.STATUS);
			    Vector pl2 = new Vector();
			    pl2.addElement(STATUS_BLOCKED);
			    mm2.setPayload(pl2);
			    parent.assertOutMessage(mm2, c.forwardPort.replace('i', 'o'));
			    break;
			default:
			    throw new MessageException("Got illegal message on BLOCKED state\n");
		    }
		    break;


		case S_FORWARD:
		    switch (mm.getType()) {
			case MetroMessage.IDLE_DROP:
			    // IDLE_DROP is forwarded now, and the next call tears the connection down in
			    // S_DROP.
			    state = S_DROP;
			    parent.assertOutMessage(new MetroMessage(MetroMessage.IDLE_DROP),
						c.backwardPort);
			    break;
			case MetroMessage.TURN:
			    /* Swap ports and send out a status. */
			    if (port == PORT_FORWARD)
			    {
				// First TURN from upstream: pass it downstream, listen to the downstream side, and
				// report routed upstream, which MetroProcessorV1 counts as a success.
				port = PORT_BACKWARD;
				state = S_STATUS;
				parent.assertOutMessage(parent.getInputMessage(c.forwardPort),
						    c.backwardPort);
				/* Send out a routed message. */
				MetroMessage mm2 = new MetroMessage(MetroMessage.STATUS);
				Vector pl = new Vector();
				pl.addElement(STATUS_ROUTED);
				mm2.setPayload(pl);
				parent.assertOutMessage(mm2, c.forwardPort.replace('i', 'o'));
				break;
			    }
			    // A TURN while listening downstream flips back to forwarding and relays it
			    // upstream.
			    port = PORT_FORWARD;
			    state = S_FORWARD;
			    parent.assertOutMessage(parent.getInputMessage(c.backwardPort.replace('o', 'i')),
									c.forwardPort.replace('i', 'o'));
			    break;
			case MetroMessage.DATA:
			    // DATA follows the current direction only.
			    if (port == PORT_FORWARD)
				parent.assertOutMessage(parent.getInputMessage(c.forwardPort),
							c.backwardPort);
			    else
				parent.assertOutMessage(parent.getInputMessage(c.backwardPort.replace('o', 'i')), c.forwardPort.replace('i', 'o'));
			    break;
			default:
			    throw new MessageException("Illegal message of type " + mm.getType() + " recieved in forward state on part " + parent.getName() + "\n");
		    }
		    break;

		case S_NOTURN:
		    // One-step state: sends DATA_IDLE downstream and returns to S_FORWARD without checking
		    // the input.
		    state = S_FORWARD;
		    parent.assertOutMessage(new MetroMessage(MetroMessage.DATA_IDLE),
		                            c.backwardPort);
		    break;

		case S_BACKWARD:
		    switch (mm.getType()) {
			case MetroMessage.IDLE_DROP:
			    // IDLE_DROP from either side closes the connection at once, idling both neighbours
			    // and freeing the arbiter's path.
			    state = S_IDLE;
			    // Signal next stage.
			    parent.assertOutMessage(new MetroMessage(MetroMessage.IDLE_DROP),
						    c.backwardPort);
			    parent.assertOutMessage(new MetroMessage(MetroMessage.IDLE_DROP),
						    c.forwardPort.replace('i', 'o'));
			    parent.getArbiter().dropConnection(c);
			    return new MetroConnection("none", "none");

			case MetroMessage.TURN:
			    // TURN flips the listening side and sends DATA_IDLE toward the side now listened
			    // to; the next call, in S_NOTURN, then sends DATA_IDLE downstream whichever side
			    // that was.
			    state = S_NOTURN;
			    if (port == PORT_FORWARD)
			    {
				port = PORT_BACKWARD;
				parent.assertOutMessage(new MetroMessage(MetroMessage.DATA_IDLE),
							c.backwardPort);
			    }
			    else
			    {
				port = PORT_FORWARD;
				parent.assertOutMessage(new MetroMessage(MetroMessage.DATA_IDLE),
							c.forwardPort.replace('i', 'o'));
			    }
			    break;

			case MetroMessage.DATA:
			    /* Pass the messages on in both directions. */
			case MetroMessage.STATUS:
			case MetroMessage.CHECKSUM:
			    // In this phase both inputs are copied across every step, whatever side is being
			    // listened to.
			    state = S_BACKWARD;
			    parent.assertOutMessage(parent.getInputMessage(c.forwardPort),
						    c.backwardPort);
			    parent.assertOutMessage(parent.getInputMessage(
							c.backwardPort.replace('o', 'i')),
						    c.forwardPort.replace('i', 'o'));
			    break;
			default:
			    throw new MessageException("Illegal message of type " + mm.getType() + " recieved in backward state\n");
		    }
		    break;
		case S_STATUS:
		    // Follows the routed reply: upstream input keeps flowing downstream while a CHECKSUM
		    // goes upstream, then both directions run in S_BACKWARD.
		    state = S_BACKWARD;
		    MetroMessage mmStatus = new MetroMessage(MetroMessage.CHECKSUM);
		    parent.assertOutMessage(parent.getInputMessage(c.forwardPort),
					    c.backwardPort);
		    parent.assertOutMessage(mmStatus, c.forwardPort.replace('i', 'o'));
		    break;

		case S_SWALLOW:
		    mm.getType();
		    throw new MessageException("SWALLOW: illegal state in this implementation.\n");


		case S_BLK_STATUS:
		    /* At this point, we have no choice but to 
		     * drop the connection, because we have sent a blocked
		     * message to the previous stage.
		     */
		    state = S_DROP;
		    // A CHECKSUM follows the blocked STATUS sent one step earlier, as S_STATUS follows the
		    // routed reply with one.
		    parent.assertOutMessage(new MetroMessage(MetroMessage.CHECKSUM),
					    c.forwardPort.replace('i', 'o'));
		    break;

		default:
		    throw new MessageException("Default: Illegal state transition: " + state);
	    }
	} catch (MessageException e) {
	    // Errors are printed, not rethrown, so callers see a failed step only on standard error.
	    System.err.println("Message exception caught");
	    System.err.println(e.getClass().getName()
	    	+ ": " + e.getMessage());
	}
	// Branches that break rather than return keep the same connection.
	return c;
	
    }

}
