package adam.MetroNet;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.util.Hashtable;
import java.util.Vector;

/**
 *  This is a dummy MetroEndpoint with inbound ports i0 and i1 and
 *  outbound ports o0 and o1.  Inbound messages are only stored;
 *  every update puts idle messages with empty payloads on both
 *  outbound ports.
 */

public class MetroProcessorDummyFlip extends MetroEndpointV1
{
    public static final int DIM_X = 30;
    public static final int DIM_Y = 40;
    public static final int PIN_WIDTH = 10;
    
    private Hashtable inputMessages;
    private Hashtable outputMessages;
    private String name;

    private int  gfxOriginX;
    private int  gfxOriginY;
    private Color gfxColor;          // For drawing this block.
    private Hashtable gfxPortsByName;   // Table of gfxPorts by name: reconstruct on every move.

    public MetroProcessorDummyFlip(String name)
    {
	this.name = name;

	inputMessages = new Hashtable();
	outputMessages = new Hashtable();

	// These four puts define the legal port set: getMessage and assertMessage reject any port that
	// is not already a key.
	try {
	    inputMessages.put("i0", new MetroMessage(MetroMessage.IDLE_DROP));
	    inputMessages.put("i1", new MetroMessage(MetroMessage.IDLE_DROP));
	    outputMessages.put("o0", new MetroMessage(MetroMessage.IDLE_DROP));
	    outputMessages.put("o1", new MetroMessage(MetroMessage.IDLE_DROP));
	} catch (adam.MetroNet.MessageException e)
	{
	    // Construction goes on after a failure, and a port whose put did not run is later rejected
	    // as illegal.
	    System.err.println("Message exception caught");
	    System.err.println(e.getClass().getName()
					 + ": " + e.getMessage());
	}

	gfxOriginX = 0;
	gfxOriginY = 0;
	gfxColor = new Color(80,80,80);
	// Pin points are absolute coordinates, so they are built only after the origin is set.
	gfxPortsByName = gfxUpdatePorts();
    }

    /** gfxUpdatePorts finds all of the ports that represent pins on
     *  this gfx.  This is run whenever the gfx is moved.
     */
    public Hashtable gfxUpdatePorts()
    {
	Hashtable ht = new Hashtable();
	int i;
	for (i=0; i<2; i++)
	{
	    // DIM_Y/3 is integer division: 40/3 is 13, so pins sit at y offsets 13 and 26 for i = 0
	    // and 1.
	    ht.put(new String("i".concat(String.valueOf(i))),
		    new Point(gfxOriginX, gfxOriginY+((i+1)*(DIM_Y/3))));
	    ht.put(new String("o".concat(String.valueOf(i))),
		    new Point(gfxOriginX, gfxOriginY+((i+1)*(DIM_Y/3))));
	}

	return ht;
    }

    /**
     * drawSelf draws the body, the pin lines and the label of this block.
     */

    public void drawSelf(Graphics g)
    {
	/* Draw body */
	g.setColor(gfxColor);
	g.fillRect(gfxOriginX+PIN_WIDTH, gfxOriginY, DIM_X-PIN_WIDTH, DIM_Y);
	g.setColor(Color.black);
	g.drawRect(gfxOriginX+PIN_WIDTH, gfxOriginY, DIM_X-PIN_WIDTH, DIM_Y);
	int i;

	/* Draw I/O lines */
	for (i=1; i<3; i++)
	{
	    // This uses the same spacing as gfxUpdatePorts: i = 1 and 2 give y offsets 13 and 26.
	    g.drawLine(gfxOriginX, gfxOriginY+i*(DIM_Y/3), 
	               gfxOriginX+PIN_WIDTH, gfxOriginY+i*(DIM_Y/3));
	}


	/* Draw label */
	g.drawString(name, gfxOriginX, gfxOriginY);



    }

    public void setGfxOrigin(int x, int y) 
    { 
	gfxOriginX = x; 
	gfxOriginY = y;
	// Ports hold absolute points, so every move must rebuild the table.
	gfxPortsByName = gfxUpdatePorts();
    }
    public void setGfxColor(int r, int g, int b) 
    {
	Color clr = new Color(r,g,b);
	gfxColor = clr; 
    }
    public int getGfxOriginX() { return gfxOriginX; }
    public int getGfxOriginY() { return gfxOriginY; }
    public String getColor()   { return gfxColor.toString(); }
    public String getName()    { return name; }
    public Hashtable getPortList() { return gfxPortsByName; }

    public MetroMessage getMessage(String port)
	throws MessageException
    {
	// Only o0 and o1 exist. A null port makes Hashtable throw NullPointerException instead of
	// MessageException.
	if (! outputMessages.containsKey(port))
	    throw new MessageException("Illegal port requested on getMessage");
	else 
	    return (MetroMessage) outputMessages.get(port);
    }


    public void update()
    {
	try {
	    MetroMessage mm = new MetroMessage(MetroMessage.IDLE_DROP);
	    Vector pl = new Vector();
	    mm.setPayload(pl);
	    // Each update stores new message objects on both outbound ports, replacing whatever was
	    // there.
	    outputMessages.put("o0", mm);
	    MetroMessage mm2 = new MetroMessage(MetroMessage.IDLE_DROP);
	    pl.removeAllElements();
	    mm2.setPayload(pl);
	    outputMessages.put("o1", mm2);
	} catch (MessageException e) {
	    System.err.println("Message exception caught");
	    System.err.println(e.getClass().getName()
					 + ": " + e.getMessage());
	}

    }

    /* Stores an inbound message; ports other than the known inbound
     * ports are rejected with an exception.
     */
    public void assertMessage(MetroMessage message, String port)
	throws MessageException
    {
	// A stored message replaces the previous one on that port. Nothing here reads inputMessages
	// back.
	if (! inputMessages.containsKey(port))
	    throw new MessageException("Illegal port requested on assertMessage");
	else 
	    inputMessages.put(port, message);
    }

}
