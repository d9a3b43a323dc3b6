package adam.MetroNet;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.util.Hashtable;
import java.util.Vector;

/**

This handles the wiring up of 2 different components.
They are unidirectional. They have a fixed size. And
a length variable to specify propagation delays.
Propagation delays are simulated via a vector queue

*/

public class MetroWire implements DigitalComponent
{
	public static final int WIRE_WIDTH_BITS = 32;
	
	Vector messages = new Vector ();

	private DigitalComponent 	source;
	private DigitalComponent 	destination;
	private String				sourcePort;
	private String				destPort;
	private String 				name;
	private int		 	  		length;
	
	/**
	 * Wires keep no counts, so -1 is returned.
	 */
	public int getAttempts()
	{
		return (-1);
	}

	public int getBlocks()
	{
		return (-1);
	}	

	public MetroWire (DigitalComponent source, String sp,
								DigitalComponent destination, String dp,
								int length, String name)
	{
		this.length = length;
		this.source = source;
		this.destination = destination;
		this.name = name;
		sourcePort = sp;
		destPort = dp;
		
		// Put idles on the end of the wire
		for (int i=0;i<length;i++)
		{
			try
			{
				messages.addElement (new MetroMessage (MetroMessage.IDLE_DROP));
			}
			catch (MessageException ex)
			{
				System.err.println("Message exception caught");
				System.err.println(""+ex.getClass().getName()+": "+ex.getMessage());
			}
		}
	}
		
	public MetroWire (DigitalComponent source, String sp,
								DigitalComponent destination, String dp, int length)
	{
		this.length = length;
		this.source = source;
		this.destination = destination;
		sourcePort = sp;
		destPort = dp;
		// String.valueOf turns a null component name into "null" rather than failing.
		name = new String (String.valueOf(source.getName())
					+String.valueOf(destination.getName()));

		// Put idles on the end of the wire
		for (int i=0;i<length;i++)
		{
			try
			{
				messages.addElement (new MetroMessage (MetroMessage.IDLE_DROP));
			}
			catch (MessageException ex)
			{
				System.err.println("Message exception caught");
				System.err.println(""+ex.getClass().getName()+": "+ex.getMessage());
			}
		}
	}
	
	public MetroWire (DigitalComponent source, String sp,
								DigitalComponent destination, String dp, String name)
	{
		this.source = source;
		// A zero-length wire starts with an empty queue, and update passes each message straight
		// through in the same tick.
		this.destination = destination;
		this.name = name;
		sourcePort = sp;
		destPort = dp;
		length = 0;
	}

	
	public MetroWire (DigitalComponent source, String sp,
								DigitalComponent destination, String dp)
	{
		this.source = source;
		this.destination = destination;
		sourcePort = sp;
		destPort = dp;
		name = new String (String.valueOf(source.getName())
					+String.valueOf(destination.getName()));
		length = 0;
	}

	public String getName ()
	{
		return name;
	}
	
	public DigitalComponent getSource ()
	{
		return source;
	}
	
	public DigitalComponent getDestination ()
	{
		return destination;
	}

	/**
	 * Colours by what the source drives now, not by the queue head. Both ports must exist in the
	 * components' port tables, or the end points are null.
	 */
	public void drawSelf (Graphics g)
	{
		Color wireColor = Color.black;
		Hashtable sp = source.getPortList();
		Hashtable dp = destination.getPortList();

		// colour the wire by the type of message the source is driving
		try {
		if (source.getMessage (sourcePort).getType() == MetroMessage.ROUTE)
		{
		    wireColor = Color.magenta;
		}
		else if (source.getMessage (sourcePort).getType() == MetroMessage.DATA)
		{
		    wireColor = Color.green;
		}
		else if (source.getMessage (sourcePort).getType() == MetroMessage.TURN)
		{
			wireColor = Color.blue;
		}
		else if (source.getMessage (sourcePort).getType() == MetroMessage.STATUS)
	    	{
			wireColor = Color.cyan;
		}
		else if (source.getMessage (sourcePort).getType() == MetroMessage.IDLE_DROP)
	    	{
			wireColor = Color.orange;
		}
		else if (source.getMessage (sourcePort).getType() == MetroMessage.CHECKSUM)
		{
		    wireColor = Color.gray;
		}
		else
		{
			wireColor = Color.black;
		}
		} catch (MessageException ex)
			{
				System.err.println("Bizarre message exception detected.");
				System.err.println(""+ex.getClass().getName()+": "+ex.getMessage());
			}
		g.setColor(wireColor);
		Point p1 = (Point)(sp.get (sourcePort));
		Point p2 = (Point)(dp.get (destPort));
		g.drawLine (p1.x, p1.y, p2.x, p2.y);
	}

	public String getSourcePort()
	{
		return sourcePort;
	}
	
	public String getDestPort()
	{
		return destPort;
	}

	/** Returns an empty list. */
	public Hashtable getPortList()
	{
		// A new empty table on every call; wires have no pins of their own.
		return new Hashtable();
	}

	/** Returns the message at the head of the queue. */
	public MetroMessage getMessage (String port)
	{
		// The port argument is ignored. On a zero-length wire the queue is empty between updates,
		// and firstElement throws.
		MetroMessage mm = (MetroMessage)(messages.firstElement());
		return mm;
	}

	/*--- update the control path and read the inputs */
	public void update ()
	{
		try {
		// go grab the output data from the source
		MetroMessage mm2 = source.getMessage (sourcePort);
		MetroMessage mm;

		// stuff it down the list, and push everything down
		// by one
		messages.addElement (mm2);
		mm = (MetroMessage)(messages.firstElement());
		destination.assertMessage (mm, destPort);

		messages.removeElementAt (0);
		} catch (MessageException ex)
		{
			System.err.println("Message exception caught");
			System.err.println(""+ex.getClass().getName()+": "+ex.getMessage());
		}
			
	}

	/** Adds the message into the tail of the queue */
	public void assertMessage (MetroMessage message, String port)
	{
		// The port is ignored. Each call lengthens the queue by one, adding a tick of delay to
		// every later message.
		messages.addElement (message);
	}

}
