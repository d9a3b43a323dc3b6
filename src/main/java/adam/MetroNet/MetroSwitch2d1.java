/*
 * Specialises the switch to four ports, two per side, and moves messages by giving each routing
 * request its own MetroRtrSM state machine. Each update first counts blocked replies on i2 and i3.
 * It then advances every live state machine and drops the finished ones, and handles ROUTE
 * messages on the inputs in a shuffled order, opening a connection for each new request. Finally
 * it resets any output that no connection uses to IDLE_DROP. Attempts and blocks are counted both
 * in total and per port, and drawSelf shows them beside the pins and marks blocked connections
 * with red dots.
 */
package adam.MetroNet;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

public class MetroSwitch2d1 extends MetroSwitch {
    /**
     * These hide the parent's constants, so methods in this class, including gfxUpdatePorts, use
     * the shorter 40-pixel body.
     */
    public static final int DIM_X = 60;
    public static final int DIM_Y=40;
    public static final int PIN_WIDTH = 10;

    /**
     * Block counts exist only for the right-hand inputs i2 and i3. Like portAttempts, they start
     * at 1, and drawSelf subtracts 1 before printing, so a new switch shows 0.
     */
    public Hashtable portBlocks;
    public Hashtable portAttempts;
    /**
     * Holds the type of the message last seen on the output paired with i2 or i3, so the next
     * update can tell whether an incoming STATUS answers a TURN.
     */
    public Hashtable lastType;


    /**
     * Only the empty parent constructor runs first, so every inherited field is filled here.
     */
    public MetroSwitch2d1(String name) {


	this.name = name;


	portBlocks = new Hashtable();
	portBlocks.put("i2",new Integer(1));
	portBlocks.put("i3",new Integer(1));
	portAttempts = new Hashtable();
	portAttempts.put("i0",new Integer(1));
	portAttempts.put("i1",new Integer(1));
	portAttempts.put("i2",new Integer(1));
	portAttempts.put("i3",new Integer(1));

	lastType = new Hashtable();
	lastType.put("i2",new Integer(MetroMessage.IDLE_DROP));
	lastType.put("i3",new Integer(MetroMessage.IDLE_DROP));


	attempts = 0;
	blocks=0;
	
	inputMessages = new Hashtable();
	outputMessages = new Hashtable();
	
	try {
	    inputMessages.put("i0",new MetroMessage(MetroMessage.IDLE_DROP));
	    inputMessages.put("i1",new MetroMessage(MetroMessage.IDLE_DROP));
	    inputMessages.put("i2",new MetroMessage(MetroMessage.IDLE_DROP));
	    inputMessages.put("i3",new MetroMessage(MetroMessage.IDLE_DROP));
	    outputMessages.put("o0",new MetroMessage(MetroMessage.IDLE_DROP));
	    outputMessages.put("o1",new MetroMessage(MetroMessage.IDLE_DROP));
	    outputMessages.put("o2",new MetroMessage(MetroMessage.IDLE_DROP));
	    outputMessages.put("o3",new MetroMessage(MetroMessage.IDLE_DROP));
	}
	    catch (MessageException e) {
		System.err.println("Message exception caught");
		System.err.println("" + e.getClass().getName() +
				   ": " +
				   e.getMessage());
	    }
	    gfxOriginX = 0;
	    gfxOriginY = 0;
	    gfxColor = new Color(128,200,128);
	    gfxPortsByName = gfxUpdatePorts();
	    // Each switch gets its own arbiter instance before any update runs.
	    arbiter = new MetroSwitchArbiter2d1();
	    connectionStateMachs = new Hashtable();
	    connectionList= new Vector();
	    // Four slots, one per port number.
	    for(int i=0; i<4; i++)
		connectionList.addElement(new MetroConnection());

    }


	/**
	 * Rows are DIM_Y/3 = 13 pixels apart. Ports 0 and 2 sit 13 pixels below the origin and ports 1
	 * and 3 sit 26 below, on the left and right respectively.
	 */
	public Hashtable gfxUpdatePorts() {
	//This returns a hash table which has port names as keys and Points as
	//the values.
	Hashtable ht = new Hashtable();
	int i;

	for (i=0; i<2; i++) {
	    ht.put(new String("i".concat(String.valueOf(i))), 
		   new Point(gfxOriginX,
			     gfxOriginY+(i+1)*(DIM_Y/3)));
	    ht.put(new String("o".concat(String.valueOf(i))), 
		   new Point(gfxOriginX,
			     gfxOriginY+(i+1)*(DIM_Y/3)));
	}
	for (i=2; i<4; i++) {
	    ht.put(new String("i".concat(String.valueOf(i))), 
		   new Point(gfxOriginX+DIM_X,
			     gfxOriginY+(i-1)*(DIM_Y/3)));
	    ht.put(new String("o".concat(String.valueOf(i))), 
		   new Point(gfxOriginX+DIM_X,
			     gfxOriginY+(i-1)*(DIM_Y/3)));
	}
	return ht;
    }



    public void drawSelf (Graphics g) {
	g.setColor(gfxColor);
	g.fillRect(gfxOriginX+PIN_WIDTH, gfxOriginY, 
		   DIM_X-2*PIN_WIDTH, 
		   DIM_Y);
	g.setColor(Color.black);
	g.drawRect(gfxOriginX+PIN_WIDTH, gfxOriginY, 
		   DIM_X-2*PIN_WIDTH, 
		   DIM_Y);
	for(int i = 1; i < 3; i++) {
	    g.drawLine(gfxOriginX+PIN_WIDTH,gfxOriginY+i*(DIM_Y/3), 
		       gfxOriginX,gfxOriginY+i*(DIM_Y/3));
	    // Pin row i shows the attempts of port i-1, less the starting 1, printed just left of the
	    // pin.
	    int nat = ((Integer)portAttempts.get(("i".concat(String.valueOf(i-1)))));
	    nat--;
	    g.drawString(new Integer(nat).toString(),gfxOriginX-5,gfxOriginY+i*(DIM_Y/3));
	}
	for(int i = 1; i < 3; i++) {
	    // Right-hand rows 1 and 2 show the blocks of i2 and i3, also less the starting 1.
	    int nbk = ((Integer)portBlocks.get("i"+(i+1)));
	    nbk--;
	    g.drawLine(gfxOriginX-PIN_WIDTH+DIM_X,gfxOriginY+
		       i*(DIM_Y/3),
		       gfxOriginX+DIM_X, gfxOriginY+i*(DIM_Y/3));
	    g.drawString(new Integer(nbk).toString(),gfxOriginX-PIN_WIDTH+DIM_X+2,gfxOriginY+i*(DIM_Y/3));
	}
	for(Enumeration e=connectionList.elements(); e.hasMoreElements();) {
	    MetroConnection mc = (MetroConnection)e.nextElement();
	    // "busy" has no port number to parse, so such slots are left to the red-dot branch below.
	    if(!mc.backwardPort.equals("none") && !mc.forwardPort.equals("none") && !mc.backwardPort.equals("busy") && !mc.forwardPort.equals("busy")) {
		int fp_num = new Integer(mc.forwardPort.substring(1));
		int bp_num = new Integer(mc.backwardPort.substring(1));
		int fp_x1,bp_x1,bp_y,fp_y;
		if(fp_num<2)  
		    fp_x1 = gfxOriginX+PIN_WIDTH;
		else   
		    fp_x1 = gfxOriginX-PIN_WIDTH+DIM_X;
		if(bp_num<2)
		    bp_x1 = gfxOriginX+PIN_WIDTH;
		else  
		    bp_x1 = gfxOriginX-PIN_WIDTH+DIM_X;
		fp_y = gfxOriginY+(fp_num%2+1)*(DIM_Y/3);
		bp_y = gfxOriginY+(bp_num%2+1)*(DIM_Y/3);
		g.setColor(Color.black);
		g.drawLine(fp_x1,fp_y,bp_x1,bp_y);
	    }
	    // A blocked connection has no far end, so only its forward port is marked, with a 10-pixel
	    // red dot centred on the pin.
	    if(mc.backwardPort.equals("busy")) {
		int bp_num = new Integer(mc.forwardPort.substring(1));
		int bp_x1,bp_y;
		if(bp_num<2)
		    bp_x1 = gfxOriginX+PIN_WIDTH;
		else  
		    bp_x1 = gfxOriginX-PIN_WIDTH+DIM_X;
		bp_y = gfxOriginY+(bp_num%2+1)*(DIM_Y/3);
		g.setColor(Color.red);
		g.fillOval(bp_x1-5,bp_y-5,10,10);
	    }
	}
	// Totals are drawn above the body, with blocks one font height above attempts.
	g.drawString("Attempts: "+String.valueOf(attempts),gfxOriginX+PIN_WIDTH,gfxOriginY);
	    g.drawString("blocks: "+String.valueOf(blocks),gfxOriginX+PIN_WIDTH,gfxOriginY-g.getFont().getSize());
    }
    /**
     * The steps run in a fixed order. Block counting compares against output types from the
     * previous call before they are overwritten, and finished machines free their slots before new
     * ROUTE requests are checked.
     */
    public void update() {
	try {
	    for(int i=2; i<=3; i++) {
		String portStr = new String("i".concat(String.valueOf(i)));
		MetroMessage mmB=(MetroMessage)inputMessages.get(portStr);
		Integer lt = (Integer) lastType.get(portStr);
		int ltint = lt;
		// A blocked STATUS counts only if the previous update sent TURN on the paired output. For
		// example, TURN on o2 followed by a blocked STATUS on i2 raises the i2 count from 1 to 2.
		if ((mmB.getType() == MetroMessage.STATUS) && (ltint == MetroMessage.TURN) &&  ((String)mmB.getPayload().firstElement()).equals(MetroRtrSM.STATUS_BLOCKED)) {
		    //this is a blocking message
		    Integer ct = (Integer)portBlocks.get(portStr);
		    ct = new Integer(ct+1);
		    portBlocks.put(portStr,ct);
		}
		
		// The paired output is found by swapping the letter, so i3 maps to o3. Its type is stored
		// only after the test above has used the old value.
		mmB=(MetroMessage)outputMessages.get(portStr.replace('i','o'));
		ltint = mmB.getType();
		lastType.put(portStr,new Integer(ltint));
	    }
	    
	    // Each state machine is keyed by the connection it last returned and is advanced once per
	    // update.
	    for(Enumeration e=connectionStateMachs.keys(); e.hasMoreElements();) {
		MetroConnection conn = (MetroConnection)e.nextElement();
		MetroConnection retval = ((MetroRtrSM)connectionStateMachs.get(conn)).updateState(conn);
		// A connection returned as none/none is finished. Its machine is dropped and the slot
		// numbered by its forward port is cleared, so "i2" clears slot 2.
		if(retval.backwardPort.equals("none") && retval.forwardPort.equals("none")) {
		    connectionStateMachs.remove(conn);
		    connectionList.setElementAt(new MetroConnection("none","none"),
						((new Integer(conn.forwardPort.substring(1)))));
		}
	    }
	    
	    Vector orderedConns= new Vector();
	    Vector randomConns= new Vector();
	    

	    // The copying happens in the loop's update clause, so the body is empty.
	    for(Enumeration mixup = inputMessages.keys();mixup.hasMoreElements(); orderedConns.addElement(mixup.nextElement()));
	    
	    // Seeding from the shared counter gives each update, across all switches, a different but
	    // repeatable order.
	    Random rn = new Random(instance++);
	    

	    // Each pass draws one remaining port. With four names left, nextInt 10 gives index 10 % 4
	    // = 2. Each pick is placed at the front of randomConns, so the first pick ends up last.
	    for(int size = inputMessages.size(); size > 0; size--) {
		int index = rn.nextInt();
		if(index < 0)
		    index=-index;
		index %= orderedConns.size();
		randomConns.insertElementAt(orderedConns.elementAt(index),0);
		orderedConns.removeElementAt(index);
	    }
	    // Walking from the end processes ports in the order they were drawn.
	    for(int numElems=randomConns.size(); numElems>0; numElems--) {
		String port=(String) randomConns.elementAt(numElems-1);
		MetroMessage mm=(MetroMessage)inputMessages.get(port);
		// A ROUTE opens a connection only if the port's slot does not already hold one whose
		// forward port is this port, so a request in progress is not restarted.
		if(mm.getType()==MetroMessage.ROUTE &&
		   !((MetroConnection)connectionList.elementAt((new
								Integer(port.substring(1)))))
		   .forwardPort.equals(port)) {
		    attempts++;
		    Integer pact=(Integer) portAttempts.get(port);
		    portAttempts.put(port,new Integer(pact+1));
		    MetroConnection newConn = new MetroConnection(port,"none");
		    connectionList.setElementAt(newConn,
						(new Integer(port.substring(1))));
		    // The new machine takes its first step immediately instead of waiting for the next
		    // update.
		    connectionStateMachs.put(newConn,new MetroRtrSM(this));
		    MetroConnection retval = 
			((MetroRtrSM)connectionStateMachs.get(newConn)).updateState(newConn);
		    if(retval.backwardPort.equals("none") && retval.forwardPort.equals("none")) {
			System.out.println("I should never have reached this code.\n");
			connectionStateMachs.remove(newConn);
			connectionList.setElementAt(retval,(new Integer(port.substring(1))));
		    }
		    else {
			// A busy reply counts as a block. Each block also makes the body colour 3 steps
			// redder, capped at 255.
			if(retval.backwardPort.equals("busy")) {
			    blocks++;
			    int red = gfxColor.getRed();
			    int green = gfxColor.getGreen();
			    int blue = gfxColor.getBlue();
			    red += 3; 
			    if(red>255) red=255;
			    gfxColor= new Color(red,green,blue);
			    
			}
			// The machine is rekeyed under the returned connection, because later updates look it
			// up by the connection stored in the slot.
			connectionStateMachs.put(retval,connectionStateMachs.get(newConn));
			connectionStateMachs.remove(newConn);
			connectionList.setElementAt(retval,(new Integer(port.substring(1))));
		    }
		}
	    }

	    for(int i=0; i<4; i++) {
		MetroConnection mc = (MetroConnection)connectionList.elementAt(i);
		// port i is idle when no connection came in on it nor goes out on it
		boolean used = false;
		for(int j=0; j<4; j++)
		    used |= ((MetroConnection)connectionList.elementAt(j)).backwardPort.equals("o"+i);
		// Without this reset, the last message written to an unused output would stay what
		// getMessage returns.
		if(mc.backwardPort.equals("none") && !used)
		    outputMessages.put("o"+i,new MetroMessage(MetroMessage.IDLE_DROP));
	    }
	}
	catch (MessageException e) {
	    System.err.println("Message exception caught");
	    System.err.println("" + e.getClass().getName() +
			       ": " + e.getMessage());
	}
    }
}
