/*
 * Endpoint whose update ignores its inputs and on every call puts new ROUTE messages on both
 * output ports: o0 gets the payload up, down and o1 gets down, down.
 */
package adam.MetroNet;

import java.util.Hashtable;
import java.util.Vector;

/*
 * This class is the simple demo memory
 */
public class MetroMemoryV1 extends MetroEndpointV1
{

	private static final int IDLE = 0;
	private static final int REQ = 1;
	private Hashtable memory = new Hashtable(1000);
	private int state;

	public MetroMemoryV1( String name )
	{
		super(name);
	}

	public void update( )
	{

		try
		{
			// New message objects are built on each call, so messages read earlier from the output
			// ports are not changed.
			MetroMessage mm = new MetroMessage(MetroMessage.ROUTE);
			Vector pl = new Vector( );
			pl.addElement("up");
			pl.addElement("down");
			mm.setPayload(pl);
			outputMessages.put("o0",mm);
			Vector pl2 = new Vector( );
			MetroMessage mm2 = new MetroMessage(MetroMessage.ROUTE);
			pl2.addElement("down");
			pl2.addElement("down");
			mm2.setPayload(pl2);
			outputMessages.put("o1",mm2);
		}
		catch(MessageException e)
		{
			System.err.println("Message exception caught");
			System.err.println(e.getClass( ).getName( ) + ": " + e.getMessage( ));
		}
	}
}
