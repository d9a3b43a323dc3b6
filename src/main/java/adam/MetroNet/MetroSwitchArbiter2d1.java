package adam.MetroNet;

import java.util.Hashtable;
import java.util.Vector;

// Routing arbiter for switches in a 2d network
public class MetroSwitchArbiter2d1 implements MetroArbiter
{
	private Vector forwardList = new Vector ();
	private Vector backwardList = new Vector ();

	/**
	 * Static, so one value is shared by every instance.
	 */
	private static int seed = 0;
	
	public MetroSwitchArbiter2d1 ()
	{
		int i;
		
		// Initialize the forward port list
		for (i=0;i<4;i++)
		{
			forwardList.addElement ("free");
		}
		
		// Initialize the backward port list.
		for (i=0;i<4;i++)
		{
			backwardList.addElement ("free");
		}
	}

	public void setPortBlocks(Hashtable pb)
	{
		// Don't do anything -- we don't care
	}

	public void setAttempts(long atps)
	{
		// Don't do anything -- we don't care
	}
	
	public void setRnSeed(int s)
	{
		seed = s;
	}
	
	// routeConnection(forwardPort, payload)
	// Called when a new connection first puts its payload
	// out to the router.
	// Returns: When successful, returns a connection object with
	//		    fields filled in locking in the actual route it
	//		    takes. If the connection is denied, it returns 
	// 			"busy" as the backward port.
	// NOTE: The payload contains the route data for the message
	// It is specially extracted and cut away from the payload
	public MetroConnection routeConnection (String forwardPort, Vector payload)
	{
		// Extract the integer from the forward port
		String sTemp = forwardPort.substring(1);
		Integer iTemp = new Integer(sTemp);
		int fp = iTemp.intValue();
		int p1;
		
		// The first payload element is the direction and is removed from the caller's vector. Any
		// value other than "up" is treated as down.
		String direction = (String)payload.firstElement();
		payload.removeElementAt(0);
		
		// pick the backward port from the route direction
		p1 = -1;
		
		// Forward ports 0..1 go out on backward port 2 or 3, and ports 2..3 go out on 0 or 1.
		if (fp>=0 && fp<=1)
		{
			if (direction.equals("up"))
			{
				p1=2;
			}
			else
			{
				p1=3;
			}
		}

		if (fp>=2 && fp<=3)
		{
			if (direction.equals("up"))
			{
				p1=0;
			}
			else
			{
				p1=1;
			}
		}

		// if the port is free now, forward to it.
		if ((backwardList.elementAt(p1)).equals("free"))
			{
				 forwardList.setElementAt("busy",fp);
				 backwardList.setElementAt("busy",p1);
				 return new MetroConnection(forwardPort,new String("o".concat(String.valueOf(p1))));
			}
			else
			{
				return new MetroConnection(forwardPort, new String("busy"));
			}
		}
	
	// dropConnection (connection)
	// Terminates an existing connection that borrows our
	// hardware.
	public void dropConnection (MetroConnection c)
	{
		// The forward slot is always freed. The backward slot is freed only if it holds a port
		// number.
		forwardList.setElementAt("free",new Integer(c.forwardPort.substring(1)));
		// a busy backward port was never claimed
		if (!(c.backwardPort.equals("busy")))
		{
			backwardList.setElementAt("free",new Integer(c.backwardPort.substring(1)));
		}
	}
};
