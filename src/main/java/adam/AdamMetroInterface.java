package adam;

import adam.MetroNet.DigitalComponent;
import adam.MetroNet.MessageException;
import adam.MetroNet.MetroMessage;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.util.Hashtable;

/**
 * Has exactly two input ports, i0 and i1, and two outputs, o0 and o1. Any other port name is
 * rejected by assertMessage and getMessage.
 */
public abstract class AdamMetroInterface implements DigitalComponent {
	/** Length of a little box that sticks out from the side of the gfx rep to
	 * to signify where up to where messages can dock */
	public static final int PIN_WIDTH = 10;

	/** A set of port/message pairs.  They should be stored as MetroMessages keyed by
	  * port name */
	protected Hashtable inputMessages;
	/** a set of port/message pairs */
	protected Hashtable outputMessages;

	/** The name of this entity */
	protected String name;

	/** Upper left corner x origin for graphical rep */
	protected int gfxOriginX;
	/** Upper left corner y origin for graphical rep */
	protected int gfxOriginY;

	protected Color gfxColor;

	/** how many messages did this decoder receive? */
	protected int attempts;
	
	/** how many messages did this decoder block? */
	protected int blocks;

	/** Used for naming anonymous hub nodes */
	protected static int anonyCount = 0;

	/** List of ports (strings), and the points they occur at */
	private Hashtable gfxPortsByName; //port names (strings) -> points

	public AdamMetroInterface() {
		// anonyCount is static, so unnamed instances get anonymous0, anonymous1 and so on across
		// all subclasses.
		name = new String("anonymous"+anonyCount);
		anonyCount++;

		initMe();
	}

	public AdamMetroInterface(String name_) {

		name = name_;

		initMe();
	}

	public abstract void update();

	/** Place a metromessage msg into the expected input port
	  *	<b>Ports</b><br>
	  *	<p>
	  *	i0: requesting interface<br>
	  *	i1: requesting interface<br>
	  *	...<br>
	  */
	public void assertMessage(MetroMessage message, String port) throws MessageException {
		// Only ports created in initMe are accepted. put replaces the previous message and never
		// adds a port.
		if(!inputMessages.containsKey(port)) {
			throw new MessageException("Illegal port requested on assertMessage");
		} else {
			inputMessages.put(port,message);
		}
	}

	/** Return the current metromessage on an emitting port
	  * <b>Ports</b><br>
	  * <p>
	  * o0: grant interface<br>
	  * o1: grant interface<br>
	  * ...<br>
	  */
	public MetroMessage getMessage(String port) throws MessageException {

		MetroMessage retval=null;

		if(!outputMessages.containsKey(port)) {
			throw new MessageException("Illegal port requested on getMessage");
		} else {
			retval = (MetroMessage) outputMessages.get(port);
		}

		return retval;
	}

	public int getAttempts() { return attempts; }
	public int getBlocks() { return blocks; }

	private void initMe() {

		inputMessages = new Hashtable();
		outputMessages = new Hashtable();

		// If a message cannot be built, the error is logged and construction carries on with
		// whatever ports were already added.
		try {
			inputMessages.put("i0",new MetroMessage((byte)0));
			inputMessages.put("i1",new MetroMessage((byte)0));
			outputMessages.put("o0",new MetroMessage((byte)0));
			outputMessages.put("o1",new MetroMessage((byte)0));
		} catch(MessageException e) {
			System.err.println("Message exception caught");
			System.err.println(e.getClass().getName()+": "+e.getMessage()+"");
		}

		gfxOriginX = 0;
		gfxOriginY = 0;
		gfxColor = new Color(120, 0, 128);
		gfxPortsByName = gfxUpdatePorts();

	}

	public String getName() { return name; } 

	/** Width and height of the graphical rep, pins included */
	public static final int DIM_X = 30;
	public static final int DIM_Y = 40;

	public void drawSelf(Graphics g) {

		//start at upper left hand corner
		g.setColor(gfxColor);
		// The body is DIM_X - PIN_WIDTH = 20 wide. Pins fill the remaining 10.
		g.fillRect(gfxOriginX,gfxOriginY,DIM_X - PIN_WIDTH, DIM_Y);

		//fill out a box for the purple block
		g.setColor( Color.black );
		g.drawRect(gfxOriginX,gfxOriginY,DIM_X - PIN_WIDTH, DIM_Y);

		// Pins at y+13 and y+26 match the points gfxUpdatePorts computes with (i+1)*13.
		for(int i=1;i<3;i++) {
			g.drawLine(
				gfxOriginX + DIM_X - PIN_WIDTH,	
				gfxOriginY + i * 13,
				gfxOriginX + DIM_X,	
				gfxOriginY + i * 13
				);
		}

		// The baseline is the box's top edge, so the name sits above the block.
		g.drawString(name,gfxOriginX,gfxOriginY);

	}

	/**
	 * Returns the live table. setGfxOrigin replaces it rather than updating it.
	 */
	public Hashtable getPortList() {
		return gfxPortsByName;
	}

	public Hashtable gfxUpdatePorts() {
		Hashtable ht = new Hashtable();
		for(int i=0;i<2;i++) {
			// Input and output with the same index share one point at the right edge.
			ht.put(
				new String("i"+i),
				new Point(gfxOriginX+DIM_X,gfxOriginY+ (i+1) * 13) );
			ht.put(
				new String("o"+i),
				new Point(gfxOriginX+DIM_X,gfxOriginY+ (i+1) * 13) );		
		}
		return ht;
	}

	/**
	 * Ports are recomputed so that getPortList follows the moved origin.
	 */
	public void setGfxOrigin(int x, int y) 
	{
		gfxOriginX = x;
		gfxOriginY = y;
		gfxPortsByName = gfxUpdatePorts();
	}

	public void setGfxColor(int r, int g, int b) {
		Color clr = new Color(r, g, b);
		gfxColor = clr;
	}
       
	public int getGfxOriginX() { return gfxOriginX; }
	public int getGfxOriginY() { return gfxOriginY; }
	public String getColor() { return gfxColor.toString(); }
}
