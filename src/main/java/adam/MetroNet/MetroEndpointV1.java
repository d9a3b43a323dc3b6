package adam.MetroNet;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Endpoint with fixed ports i0, i1 and o0, o1. Any other port name makes assertMessage and
 * getMessage throw.
 */
public class MetroEndpointV1 implements DigitalComponent
{
	public static final int DIM_X = 30;
	public static final int DIM_Y = 40;
	public static final int PIN_WIDTH = 10;

	/* This is the memory describing the inputs to the device stored by its port names. */
	protected Hashtable inputMessages;

	/* This is the memory describing the outputs from the device stored by its port names. */
	protected Hashtable outputMessages;

	/* Name of the object */
	protected String name;

	/* Position of top-left corner when drawn */
	protected int gfxOriginX;
	protected int gfxOriginY;

	/* Color of the fill displays object characteristics */
	protected Color gfxColor;

	/* Number of arbitrations attempted */
	protected int attempts;

	/* Number of blocked attempts */
	protected int blocks;

	public int getAttempts() {return attempts;}

	public int getBlocks() {return blocks;}
	/* Memory storing the port names and their coordinates.
	 * This is used for assigning wires to the component.
	 * It is updated to reflect the position of the component's ports
	 * in the drawing.
	 */
	private Hashtable gfxPortsByName;

	/* Empty constructor. */
	public MetroEndpointV1( )
	{
	}

	/* Constructor when only the name of the component is supplied (typical). */
	public MetroEndpointV1( String name )
	{
		// The port tables exist only through this constructor. The no-arg constructor leaves them
		// null.
		this.name = name;

		inputMessages = new Hashtable( );
		outputMessages = new Hashtable( );
		try
		{
			// IDLE_DROP is inside the valid type range, so this catch is not reached from these
			// calls.
			inputMessages.put("i0",new MetroMessage(MetroMessage.IDLE_DROP));
			inputMessages.put("i1",new MetroMessage(MetroMessage.IDLE_DROP));
			outputMessages.put("o0",new MetroMessage(MetroMessage.IDLE_DROP));
			outputMessages.put("o1",new MetroMessage(MetroMessage.IDLE_DROP));
		}
		catch(MessageException e)
		{
			System.err.println("Message exception caught");
			System.err.println(e.getClass( ).getName( ) + ": " + e.getMessage( ));
		}
                                                                               
		gfxOriginX = 0;
		gfxOriginY = 0;
		gfxColor = new Color(120, 0, 128);
		// Computed after the origin is set, because port points depend on it.
		gfxPortsByName = gfxUpdatePorts( );
	}

	/* Port {name, coordinate} data is updated. */
	public Hashtable gfxUpdatePorts( )
	{
		Hashtable ht = new Hashtable( );

		// (1 << 1) gives two ports of each kind. With origin (0,0), i0 and o0 both sit at (30,13),
		// and i1 and o1 at (30,26).
		for(int i = 0; i < (1 << 1); i++)
		{
			ht.put(new String("i".concat(String.valueOf(i))), new Point(gfxOriginX + DIM_X, gfxOriginY + (i + 1) * 13));
			ht.put(new String("o".concat(String.valueOf(i))), new Point(gfxOriginX + DIM_X, gfxOriginY + (i + 1) * 13));
		}

		return ht;
	}

	/* Draws the object. */
	public void drawSelf( Graphics g )
	{
		g.setColor(gfxColor);
		// The body is DIM_X - PIN_WIDTH = 20 wide. Pins fill the last 10 pixels, so they end at
		// the port points.
		g.fillRect(gfxOriginX, gfxOriginY, DIM_X-PIN_WIDTH, DIM_Y);
		g.setColor(Color.black);
		g.drawRect(gfxOriginX, gfxOriginY, DIM_X-PIN_WIDTH, DIM_Y);
         	for(int i=1; i<(1<<1)+1; i++) {
                       g.drawLine(gfxOriginX - PIN_WIDTH + DIM_X, gfxOriginY + i * 13, gfxOriginX + DIM_X, gfxOriginY + i * 13);
                 }
		// The baseline is at the top edge, so the name is drawn above the box.
		g.drawString(name,gfxOriginX,gfxOriginY);
	}

	/* sets the origin which is the geometric parameter containing the top-left of the object */
	public void setGfxOrigin( int x, int y )
	{
		gfxOriginX = x;
		gfxOriginY = y;
		// Rebuilt so that port points, and the wires drawn from them, follow the move.
		gfxPortsByName = gfxUpdatePorts( );
	}

	/* sets RGB value according to 0 <= r,g,b <= 255. */
	public void setGfxColor( int r, int g, int b )
	{
		// java.awt.Color throws IllegalArgumentException outside 0..255. The old color is kept in
		// that case.
		Color clr = new Color(r, g, b);
		gfxColor = clr;
	}

	/* returns public data below */

	public int getGfxOriginX( )
	{
		return gfxOriginX;
	}

	public int getGfxOriginY( )
	{
		return gfxOriginY;
	}

	public String getColor( )
	{
	    // Gives the java.awt.Color text form, e.g. "java.awt.Color[r=120,g=0,b=128]".
	    return gfxColor.toString( );
	}
	
	public String getName( )
	{
		return name;
	}

	/* used as a clue to the port that needs to have its connections drawn for viewing
	 * the new component.
	 */
	public Hashtable getPortList( )
	{
		// Returns the live table. setGfxOrigin replaces it, so a held reference stops tracking the
		// component.
		return gfxPortsByName;
	}


	/* Returns the message asserted on the named output port.
	 *
	 * The port must exist or a MessageException is thrown.
	 */
	public MetroMessage getMessage(String port)
        throws MessageException
	{
		if(!outputMessages.containsKey(port))
			throw new MessageException("Illegal port requested on getMessage");
		// Returns the stored instance, not a copy, so changes by the caller alter the output.
		return (MetroMessage)outputMessages.get(port);
       }
                                                                
	public void update( )
	{
		try
		{
			// Inputs are ignored. Each update puts fresh IDLE_DROP messages on both outputs, each
			// with its own empty payload Vector, so the outputs never share state.
			MetroMessage mm = new MetroMessage(MetroMessage.IDLE_DROP);
			Vector pl = new Vector( );
			mm.setPayload(pl);
			outputMessages.put("o0",mm);
			Vector pl2 = new Vector( );
			MetroMessage mm2 = new MetroMessage(MetroMessage.IDLE_DROP);
			mm2.setPayload(pl2);
			outputMessages.put("o1",mm2);
		}
		catch(MessageException e)
		{
			System.err.println("Message exception caught");
			System.err.println(e.getClass( ).getName( ) + ": " + e.getMessage( ));
		}
	}


	/* External components use assertMessage to pass messages to specific input ports
	 * of the object.  No action occurs (other than an exception) if the port is not found.
	 */

	public void assertMessage(MetroMessage message, String port) 
		throws MessageException
	{
		if(!inputMessages.containsKey(port))
			throw new MessageException("Illegal port requested on assertMessage");
		// Replaces the previous message, so only the latest assertion per port is kept.
		inputMessages.put(port,message);
       }

}
