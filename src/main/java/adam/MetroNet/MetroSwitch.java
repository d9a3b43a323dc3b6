/*
 * Models an eight-port switch as a simulation component that can also draw itself. Messages are
 * held in two tables keyed by port name, inputs i0 to i7 and outputs o0 to o7, and every entry
 * starts as IDLE_DROP. Callers write inputs with assertMessage and read outputs with getMessage,
 * and the accessors accept only the port names set up at construction. Ports 0 to 3 sit on the
 * left edge and 4 to 7 on the right, and drawSelf joins the pins of each entry in connectionList.
 * update does nothing here, so any routing behaviour must come from a subclass.
 */
package adam.MetroNet;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class MetroSwitch implements DigitalComponent {
    public static final int DIM_X = 60;
    public static final int DIM_Y=80;
    public static final int PIN_WIDTH = 10;
    public static final int PORT_BUSY=0;
    public static final int PORT_FREE=1;

    public int getAttempts() {
	return attempts;
    }

    public int getBlocks() {
	return blocks;
    }


    /**
     * Holds the current message for each port name. The assert methods replace entries but never
     * add them, so the keys filled in the constructor are the only legal ports.
     */
    protected Hashtable inputMessages;
    protected Hashtable outputMessages;
    protected String name;


    //Graphics thingy...

    protected int gfxOriginX;
    protected int gfxOriginY;
    protected Color gfxColor;
    /**
     * Rebuilt whenever the origin moves, so the stored points follow the drawing.
     */
    protected Hashtable
	gfxPortsByName; //ports are represented by keys (strings) and values (x,y)
    //points.
    //It's up to the application viewer to draw the right line segments from
    //port to port.


    protected Hashtable connectionStateMachs;
    /**
     * Holds one slot per port number. drawSelf draws a line for a slot only when neither of its
     * ports is "none".
     */
    protected Vector connectionList;

    /**
     * This class never assigns it; MetroSwitch2d1 sets it in its constructor.
     */
    protected MetroArbiter arbiter;

    /**
     * These counters stay at zero in this class, because only subclass update code raises them.
     */
    protected int attempts;
    protected int blocks;

    /**
     * Shared by every switch. The update in MetroSwitch2d1 uses it as a Random seed and increments
     * it, so successive updates shuffle ports differently.
     */
    public static int instance=0;

    public  MetroArbiter getArbiter() {
	return arbiter;
    }

    /**
     * An input and an output with the same number share one point. Pins are DIM_Y/5 = 16 pixels
     * apart, so port 1 sits at (originX, originY+32) and port 5 at (originX+60, originY+32).
     */
    public  Hashtable gfxUpdatePorts() {
	//This returns a hash table which has port names as keys and Points as
	//the values.
	Hashtable ht = new Hashtable();
	int i;
	for (i=0; i<4; i++) {
	    ht.put(new String("i".concat(String.valueOf(i))), 
		   new Point(gfxOriginX,
			     gfxOriginY+(i+1)*(DIM_Y/5)));
	    ht.put(new String("o".concat(String.valueOf(i))), 
		   new Point(gfxOriginX,
			     gfxOriginY+(i+1)*(DIM_Y/5)));
	}
	for (i=4; i<8; i++) {
	    ht.put(new String("i".concat(String.valueOf(i))), 
		   new Point(gfxOriginX+DIM_X,
			     gfxOriginY+(i-3)*(DIM_Y/5)));
	    ht.put(new String("o".concat(String.valueOf(i))), 
		   new Point(gfxOriginX+DIM_X,
			     gfxOriginY+(i-3)*(DIM_Y/5)));
	}
	return ht;
    }

    /**
     * Sets up nothing. MetroSwitch2d1 reaches this through its implicit super() call and fills
     * every field in its own constructor.
     */
    public MetroSwitch() { }

    public MetroSwitch(String name) {
	// If creating a MetroMessage throws, the error is printed and construction carries on with the
	// drawing and connection fields.
	try {


	    this.name = name;


	    inputMessages = new Hashtable();
	    outputMessages = new Hashtable();

	    inputMessages.put("i0",new MetroMessage(MetroMessage.IDLE_DROP));
	    inputMessages.put("i1",new MetroMessage(MetroMessage.IDLE_DROP));
	    inputMessages.put("i2",new MetroMessage(MetroMessage.IDLE_DROP));
	    inputMessages.put("i3",new MetroMessage(MetroMessage.IDLE_DROP));
	    inputMessages.put("i4",new MetroMessage(MetroMessage.IDLE_DROP));
	    inputMessages.put("i5",new MetroMessage(MetroMessage.IDLE_DROP));
	    inputMessages.put("i6",new MetroMessage(MetroMessage.IDLE_DROP));
	    inputMessages.put("i7",new MetroMessage(MetroMessage.IDLE_DROP));
	    outputMessages.put("o0",new MetroMessage(MetroMessage.IDLE_DROP));
	    outputMessages.put("o1",new MetroMessage(MetroMessage.IDLE_DROP));
	    outputMessages.put("o2",new MetroMessage(MetroMessage.IDLE_DROP));
	    outputMessages.put("o3",new MetroMessage(MetroMessage.IDLE_DROP));
	    outputMessages.put("o4",new MetroMessage(MetroMessage.IDLE_DROP));
	    outputMessages.put("o5",new MetroMessage(MetroMessage.IDLE_DROP));
	    outputMessages.put("o6",new MetroMessage(MetroMessage.IDLE_DROP));
	    outputMessages.put("o7",new MetroMessage(MetroMessage.IDLE_DROP));
	}
	catch (MessageException e) {
	    System.err.println("Message exception caught");
	    System.err.println("" + e.getClass().getName() +
			       ": " +
			       e.getMessage());
	}
 	gfxOriginX = 0;
 	gfxOriginY = 0;
	gfxColor = new Color(0, 200, 128);
	// Must come after the origin is assigned, because the points are computed from it.
	gfxPortsByName = gfxUpdatePorts();


	connectionStateMachs = new Hashtable();

	connectionList= new Vector();
	// Eight slots let a connection be found from the digits after a port's letter.
	for(int i=0; i<8; i++)
	    connectionList.addElement(new MetroConnection());

    }



    public void setGfxOrigin(int x, int y) {
	gfxOriginX = x;
	gfxOriginY = y;
	// Recomputing the points keeps getPortList in step with the new position.
	gfxPortsByName = gfxUpdatePorts();
    }
    

    public void setGfxColor(int r, int g, int b) {
	Color clr = new Color(r, g, b);
	gfxColor =  clr;
    }


    public int getGfxOriginX() {
	return gfxOriginX;
    }
    
    public int getGfxOriginY() {
	return gfxOriginY;
    }

    public String getColor() {
	return gfxColor.toString();
    }


    /**
     * The body spans the area between the pins, PIN_WIDTH in from each side. The pin stubs sit at
     * the same heights that gfxUpdatePorts uses.
     */
    public void drawSelf (Graphics g) {
	g.setColor(gfxColor);
	g.fillRect(gfxOriginX+PIN_WIDTH, gfxOriginY, 
		   DIM_X-2*PIN_WIDTH, 
		   DIM_Y);
	g.setColor(Color.black);
	g.drawRect(gfxOriginX+PIN_WIDTH, gfxOriginY, 
		   DIM_X-2*PIN_WIDTH, 
		   DIM_Y);
	for(int i = 1; i < 5; i++) {
	    g.drawLine(gfxOriginX+PIN_WIDTH,gfxOriginY+i*(DIM_Y/5), 
		       gfxOriginX,gfxOriginY+i*(DIM_Y/5));
	}
	for(int i = 1; i < 5; i++) {
	    g.drawLine(gfxOriginX-PIN_WIDTH+DIM_X,gfxOriginY+
		       i*(DIM_Y/5),
		       gfxOriginX+DIM_X, gfxOriginY+i*(DIM_Y/5));
	}
	for(Enumeration e=connectionList.elements(); e.hasMoreElements();) {
	    MetroConnection mc = (MetroConnection)e.nextElement();
	    if(!mc.backwardPort.equals("none") && !mc.forwardPort.equals("none")) {
		// A port name is a letter followed by its number, so "o5" gives 5. Numbers below 4 attach
		// at the left pins and the rest at the right pins.
		int fp_num = new Integer(mc.forwardPort.substring(1));
		int bp_num = new Integer(mc.backwardPort.substring(1));
		int fp_x1,bp_x1,bp_y,fp_y;
		if(fp_num<4)  
		    fp_x1 = gfxOriginX+PIN_WIDTH;
		else   
		    fp_x1 = gfxOriginX-PIN_WIDTH+DIM_X;
		if(bp_num<4)
		    bp_x1 = gfxOriginX+PIN_WIDTH;
		else  
		    bp_x1 = gfxOriginX-PIN_WIDTH+DIM_X;
		// The modulo folds right-hand ports onto the left-hand rows. For example, port 5 gives
		// (1+1)*16 = 32 pixels below the origin, which matches its point from gfxUpdatePorts.
		fp_y = gfxOriginY+(fp_num%4+1)*(DIM_Y/5);
		bp_y = gfxOriginY+(bp_num%4+1)*(DIM_Y/5);
		g.setColor(Color.black);
		g.drawLine(fp_x1,fp_y,bp_x1,bp_y);
	    }
	}

	// The baseline is at the top edge, so the label sits just above the body.
	g.drawString(this.name,gfxOriginX+PIN_WIDTH,gfxOriginY);
    }


    public  String getName() {
	return name;
    }

    public Hashtable getPortList()
    {
	return gfxPortsByName;
    }


    /**
     * Reads only the output table, so an input name such as "i0" is rejected with
     * MessageException.
     */
    public MetroMessage getMessage(String port) throws MessageException {
	//we must perform return "no message" (or an exception) for
	//ports that are not present or for ports that are drivers
	
	if (!outputMessages.containsKey(port)) 
	    throw new MessageException("Illegal port requested on getMessage");
	return (MetroMessage)outputMessages.get(port);

    }


    public MetroMessage getInputMessage(String port) 
	throws MessageException {
	//we must perform return "no message" (or an exception) for
	//ports that are not present or for ports that are drivers
	
	if (!inputMessages.containsKey(port)) 
	    throw 
		new MessageException(("Illegal port " + port + 
	       " requested on getInputMessage"));
	// Returns whatever assertMessage last stored for this port, or IDLE_DROP if nothing has been
	// stored.
	return (MetroMessage)inputMessages.get(port);

    }




    /**
     * Replaces the message on an existing input port; the previous message is dropped, not queued.
     */
    public void assertMessage(MetroMessage message, String port) throws MessageException {
	if (!inputMessages.containsKey(port))
	  throw new MessageException("Illegal port requested on assertMessage");
	inputMessages.put(port, message);
    }


    public void assertOutMessage(MetroMessage message, String port) throws MessageException {
	if (!outputMessages.containsKey(port))
	  throw new MessageException("Illegal port requested on assertMessage");
	// The stored message is what getMessage returns for this port until it is replaced.
	outputMessages.put(port, message);
    }


    /**
     * Empty here, so a plain MetroSwitch never changes its outputs.
     */
    public  void update() {
    }

}
