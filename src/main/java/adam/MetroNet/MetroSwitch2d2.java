/*
 * Simulates an eight-port network switch: inputs i0–i3 and outputs o0–o3 sit on the left edge, and
 * i4–i7 and o4–o7 sit on the right. Each update call reads the input messages and counts
 * blocked-status replies on the right-hand ports. It then advances every open connection's
 * MetroRtrSM, visits the inputs in shuffled order to start a MetroRtrSM for each new ROUTE, and
 * finally idles outputs that no connection uses. connectionList holds one MetroConnection per
 * input, indexed by that input's number, and connectionStateMachs maps each live connection to its
 * state machine. drawSelf renders the body, per-port counters and live or blocked connections from
 * that same state.
 */
package adam.MetroNet;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

public class MetroSwitch2d2 extends MetroSwitch
{
	/**
	 * Per right-hand input, a count that starts at 1 and rises each time a blocked status arrives
	 * after a TURN; this table object itself is handed to every MetroRtrSM, and drawSelf shows it
	 * less one.
	 */
	public Hashtable portBlocks;
	/**
	 * Per input, 1 plus the number of ROUTE messages that opened a new connection on it; drawSelf
	 * shows the left-hand four less one.
	 */
	public Hashtable portAttempts;
	/**
	 * Per right-hand input, the type of message on the matching output as recorded on the previous
	 * update, so a STATUS reply can be matched to a preceding TURN.
	 */
	public Hashtable lastType;
	
	/**
	 * Body size in pixels; DIM_X is also the horizontal offset of the right-hand ports.
	 */
	public static final int DIM_X=60,DIM_Y=80;
	public static final int PIN_WIDTH=10;
	
	public MetroSwitch2d2 (String newName)
	{
		name = newName;

		// Set up the block count table
		portBlocks = new Hashtable();
		portBlocks.put("i4", new Integer(1));
		portBlocks.put("i5", new Integer(1));
		portBlocks.put("i6", new Integer(1));
		portBlocks.put("i7", new Integer(1));
		
		portAttempts = new Hashtable();
		portAttempts.put("i0", new Integer(1));
		portAttempts.put("i1", new Integer(1));
		portAttempts.put("i2", new Integer(1));
		portAttempts.put("i3", new Integer(1));
		portAttempts.put("i4", new Integer(1));
		portAttempts.put("i5", new Integer(1));
		portAttempts.put("i6", new Integer(1));
		portAttempts.put("i7", new Integer(1));
				
		lastType = new Hashtable();
		lastType.put("i4", new Integer(MetroMessage.IDLE_DROP));
		lastType.put("i5", new Integer(MetroMessage.IDLE_DROP));
		lastType.put("i6", new Integer(MetroMessage.IDLE_DROP));
		lastType.put("i7", new Integer(MetroMessage.IDLE_DROP));

		attempts = 0;
		blocks = 0;
				
		// create the message table. all elements will now be of type 0
		inputMessages = new Hashtable();
		outputMessages = new Hashtable();
		try
		{
			// Every port starts with an idle message so update finds a message on each port before
			// anything has been asserted.
			inputMessages.put("i0", new MetroMessage(MetroMessage.IDLE_DROP));
			inputMessages.put("i1", new MetroMessage(MetroMessage.IDLE_DROP));
			inputMessages.put("i2", new MetroMessage(MetroMessage.IDLE_DROP));
			inputMessages.put("i3", new MetroMessage(MetroMessage.IDLE_DROP));
			inputMessages.put("i4", new MetroMessage(MetroMessage.IDLE_DROP));
			inputMessages.put("i5", new MetroMessage(MetroMessage.IDLE_DROP));
			inputMessages.put("i6", new MetroMessage(MetroMessage.IDLE_DROP));
			inputMessages.put("i7", new MetroMessage(MetroMessage.IDLE_DROP));
			outputMessages.put("o0", new MetroMessage(MetroMessage.IDLE_DROP));
			outputMessages.put("o1", new MetroMessage(MetroMessage.IDLE_DROP));			
			outputMessages.put("o2", new MetroMessage(MetroMessage.IDLE_DROP));
			outputMessages.put("o3", new MetroMessage(MetroMessage.IDLE_DROP));
			outputMessages.put("o4", new MetroMessage(MetroMessage.IDLE_DROP));
			outputMessages.put("o5", new MetroMessage(MetroMessage.IDLE_DROP));
			outputMessages.put("o6", new MetroMessage(MetroMessage.IDLE_DROP));
			outputMessages.put("o7", new MetroMessage(MetroMessage.IDLE_DROP));
		}
		catch (MessageException ex)
		{
			System.err.println("Message exception caught");
			System.err.println(""+ex.getClass().getName()+": "+ex.getMessage());
		}
		
		gfxOriginX = 0;
		gfxOriginY = 0;
		gfxColor = new Color(0,200,128);
		// Computed after the origin is set, since every point in the table is derived from
		// gfxOriginX and gfxOriginY.
		gfxPortsByName = gfxUpdatePorts();
		
		arbiter = new MetroSwitchArbiter2d2();
		connectionStateMachs = new Hashtable();
		
		connectionList = new Vector();

		// Initialize the connection list with one entry per port
		for(int i = 0; i < 8; i++)
		{
			// One slot per input, indexed by the input's number; update only replaces slots with
			// setElementAt and never adds or removes them.
			connectionList.addElement(new MetroConnection());
		}		
	}

	/**
	 * An input and output of the same index share one point: indices 0–3 on the left edge at
	 * gfxOriginX, 4–7 on the right edge at gfxOriginX + DIM_X, spaced 16 pixels down from the
	 * origin. For example i6 maps to (gfxOriginX + 60, gfxOriginY + 48).
	 */
	public Hashtable gfxUpdatePorts()
	{
		Hashtable ht = new Hashtable();
		
		// set up the port offsets from the origin
		for (int i=0;i<4;i++)
		{
			ht.put (new String("i".concat(String.valueOf(i))),
				 	new Point (gfxOriginX, gfxOriginY+(i+1)*16));
		}

		for (int i=0;i<4;i++)
		{
			ht.put (new String("o".concat(String.valueOf(i))),
				 	new Point (gfxOriginX, gfxOriginY+(i+1)*16));
		}

		for (int i=4;i<8;i++)
		{
			ht.put (new String("i".concat(String.valueOf(i))),
					new Point (gfxOriginX+DIM_X, gfxOriginY+(i-3)*16));
		}

		for (int i=4;i<8;i++)
		{
			ht.put (new String("o".concat(String.valueOf(i))),
					new Point (gfxOriginX+DIM_X, gfxOriginY+(i-3)*16));
		}


		return ht;
	}

	/**
	 * The body is inset by PIN_WIDTH on each side so the pins show as short stubs; counters,
	 * connections and two totals above the origin are drawn over it.
	 */
	public void drawSelf (Graphics g)
	{
		g.setColor (gfxColor);
		
		// Draw the switch body
		g.fillRect (gfxOriginX+PIN_WIDTH, gfxOriginY, DIM_X-2*PIN_WIDTH, DIM_Y);

		// Draw the chip outline in black over the implied pins
		g.setColor(Color.black);
		g.drawRect (gfxOriginX+PIN_WIDTH, gfxOriginY, DIM_X-2*PIN_WIDTH, DIM_Y);
		
		// draw the forward port pins and attempt counts
		for (int i=1;i<5;i++)
		{
			// Stored counts start at 1, so subtracting one shows zero for a port with no attempts
			// yet.
			int nat = ((Integer)(portAttempts.get("i".concat(String.valueOf(i - 1))))).intValue() - 1;
			g.drawLine (gfxOriginX+PIN_WIDTH, gfxOriginY+i*16, gfxOriginX, gfxOriginY+i*16);
			g.drawString (new Integer(nat).toString(), gfxOriginX - 5, gfxOriginY + i * 16);
		}

		// draw the backward port pins and block counts
		for (int i=1;i<5;i++)
		{
			int nbk = ((Integer)(portBlocks.get("i" + (i + 3)))).intValue() - 1;
			g.drawLine(gfxOriginX+DIM_X-PIN_WIDTH, gfxOriginY+i*16, gfxOriginX+DIM_X, gfxOriginY+i*16);
			g.drawString(new Integer(nbk).toString(), gfxOriginX - PIN_WIDTH + DIM_X + 2, gfxOriginY + i * 16);
		}
		
		// draw the established connections
		Enumeration e = connectionList.elements();
		while (e.hasMoreElements())
		{
			MetroConnection mc = (MetroConnection) (e.nextElement());
			// Only connections with real ports on both ends get a line; none and busy are markers,
			// not port names, and would fail the number parse below.
			if (!(mc.backwardPort.equals("none"))
				&& !(mc.forwardPort.equals("none")) 
				&& !(mc.backwardPort.equals("busy"))
				&& !(mc.forwardPort.equals("busy")))
			{
				int fp_x1,bp_x1,fp_y,bp_y,fp_num,bp_num;

				// translate the forward index to a location
				fp_num = (new Integer(mc.forwardPort.substring(1)));
				// Ports 0–3 end at the left inner edge and 4–7 at the right inner edge, with row n
				// % 4 + 1. For i1 to o5 the line runs from (x+10, y+32) to (x+50, y+32).
				if(fp_num < 4)
				{
					fp_x1 = gfxOriginX+PIN_WIDTH;
				}
				else
				{
					fp_x1 = gfxOriginX - PIN_WIDTH + DIM_X;
				}
		
				// translate the backward index to a location
				bp_num = (new Integer(mc.backwardPort.substring(1)));
				if(bp_num < 4)
				{
					bp_x1 = gfxOriginX+PIN_WIDTH;
				}
				else
				{
					bp_x1 = gfxOriginX - PIN_WIDTH + DIM_X;
				}
		
				fp_y = gfxOriginY+((fp_num % 4)+1)*16;
				bp_y = gfxOriginY+((bp_num % 4)+1)*16;
				
				g.setColor (Color.black);
				g.drawLine (fp_x1,fp_y,bp_x1,bp_y);
			}
			// mark blocked connections with a red dot at the forward port
			if (mc.backwardPort.equals("busy"))
			{
				int bp_x1, bp_y, bp_num;
				// A blocked connection has no output port, so the dot is placed by the forward
				// port's number.
				bp_num = (new Integer(mc.forwardPort.substring(1)));
				if (bp_num < 4)
				{
					bp_x1 = gfxOriginX + PIN_WIDTH;
				}
				else
				{
					bp_x1 = gfxOriginX - PIN_WIDTH + DIM_X;
				}
				bp_y = gfxOriginY + (bp_num % 4 + 1) * 16;
				g.setColor(Color.red);
				g.fillOval(bp_x1 - 5, bp_y - 5, 10, 10);
			}
		}

		g.drawString("Attempts: ".concat(String.valueOf(attempts)), gfxOriginX + PIN_WIDTH, gfxOriginY);		
		// The blocks total is drawn one font height above the attempts total.
		g.drawString("blocks: ".concat(String.valueOf(blocks)), gfxOriginX + PIN_WIDTH, gfxOriginY - g.getFont().getSize());
	}

	/** This function reads the input messages and updates the 
	 **    internal state of the device, and all of its
	 **    internal connections. */
	public void update()
	{		
		// A MessageException at any step abandons the rest of this cycle; steps already run keep
		// their effects.
		try {
		
		// First, update the blocking port array
		for (int i=4;i<=7;i++)
		{
			String portStr = new String("i".concat(String.valueOf(i)));
			MetroMessage mmB = (MetroMessage)(inputMessages.get(portStr));
			Integer lt = (Integer)(lastType.get(portStr));
			int ltint = lt.intValue();
			
			// A block is counted only when the output recorded last time on this port was a TURN,
			// so a status that does not answer a turn leaves the count unchanged.
			if ( (mmB.getType()==MetroMessage.STATUS) && (ltint==MetroMessage.TURN) )
			{
				if ( ((String)(mmB.getPayload().firstElement()))
						.equals(MetroRtrSM.STATUS_BLOCKED) )
				{
					Integer ct = (Integer)(portBlocks.get(portStr));
					ct = new Integer(ct.intValue() + 1);
					portBlocks.put(portStr, ct);
				}
			}	

			// Recorded after the check, so the next call compares its input against the output
			// this call started with.
			mmB = ((MetroMessage)(outputMessages.get(portStr.replace('i','o'))));
			ltint = mmB.getType();
			lastType.put(portStr, new Integer(ltint));
		}

		// go through and update the states for all of the existing connections
		Enumeration e = (connectionStateMachs.keys());
		while (e.hasMoreElements())
		{
			MetroConnection conn = (MetroConnection)(e.nextElement());
			MetroRtrSM mrsm = (MetroRtrSM)(connectionStateMachs.get(conn));
			// Each state machine gets the current totals and the shared block table before
			// updateState, so its decisions see this cycle's counts.
			mrsm.setAttempts(attempts);
			mrsm.setPortBlocks(portBlocks);
			MetroConnection retval = ((MetroRtrSM)(connectionStateMachs.get(conn))).updateState(conn);
			
			// A none/none result means the connection is finished: its state machine is dropped
			// and the slot for its input is reset.
			if (retval.backwardPort.equals("none") && 
				retval.forwardPort.equals("none"))
			{
				connectionStateMachs.remove(conn);
				/* Clear the connection */
				connectionList.setElementAt(new MetroConnection("none", "none"),new Integer(conn.forwardPort.substring(1)));
			}
		}

		// shuffle the input ports so no port is always served first
		Vector orderedConns = new Vector();
		Vector randomConns = new Vector();

		Enumeration mixup = inputMessages.keys();
		while (mixup.hasMoreElements())
		{
			orderedConns.addElement(mixup.nextElement());
		}

		// Seeding from instance++ gives each call a different seed, so the service order varies
		// from call to call.
		Random rn = new Random(instance++);
		int size = inputMessages.size();
		while(size > 0)
		{
			// Each pass moves one randomly chosen key to the front of randomConns; with 8 ports
			// the loop runs 8 times, drawing from 8, 7, down to 1 remaining keys.
			int index = rn.nextInt();
			if (index<0)
			{
				index = -index;
			}
			int curSize = orderedConns.size();
			index %= curSize;
			randomConns.insertElementAt(orderedConns.elementAt(index), 0);
			orderedConns.removeElementAt(index);
			size--;
		}
		
		// If there's any new connection messages pending...
		int numElems = randomConns.size();
		// Walks randomConns from its end to its start, which is still the shuffled order.
		while (numElems > 0)
		{
			String port = (String)(randomConns.elementAt(numElems - 1));
			MetroMessage mm = (MetroMessage)(inputMessages.get(port));
			// A ROUTE on a port whose slot already holds a connection from that same port belongs
			// to an open connection and is left to its state machine.
			if (( mm.getType() == MetroMessage.ROUTE)
				&&
				!(((MetroConnection)(connectionList.elementAt(new Integer(port.substring(1)))))
				  .forwardPort.equals(port)))
			{
				// The switch total and the port's own counter both rise once per new connection,
				// whether it later succeeds or blocks.
				attempts++;
				Integer pact = (Integer)(portAttempts.get(port));
				portAttempts.put(port,new Integer(pact.intValue() + 1));
				MetroConnection newConn = new MetroConnection(port, "none");
				
				// Stick a fresh MRSM in the table
				connectionList.setElementAt(newConn,new Integer(port.substring(1)));
				// The new machine is first keyed under the placeholder (port, none) connection,
				// then re-keyed under its result below.
				MetroRtrSM mrtrSM = new MetroRtrSM(this);
				mrtrSM.setAttempts(attempts);
				mrtrSM.setPortBlocks(portBlocks);
				connectionStateMachs.put(newConn, mrtrSM);
				
				// give the MRSM its first update()
				MetroConnection retval = ((MetroRtrSM)(connectionStateMachs.get(newConn)))
					.updateState(newConn);

				// A none/none result on the very first step is stored in the slot so the port
				// reads as free.
				if (retval.backwardPort.equals("none") && 
					retval.forwardPort.equals("none"))
				{
					connectionStateMachs.remove(newConn);

					connectionList.setElementAt(retval,new Integer(port.substring(1)));
				}
				else
				{
					if (retval.backwardPort.equals("busy"))
					{
						// Each block makes the body 3 steps redder: from (0,200,128), 10 blocks
						// give red 30, and red stops at 255 after 85 blocks.
						blocks++;
						int red = gfxColor.getRed();
						int green = gfxColor.getGreen();
						int blue = gfxColor.getBlue();
						red += 3;
						if(red > 255)
						{
							red = 255;
						}
						gfxColor = new Color(red, green, blue);
					}
					// Re-keys the state machine under the connection it returned, the same object
					// stored in connectionList, so the next update passes that object to
					// updateState.
					connectionStateMachs.put(retval,connectionStateMachs.get(newConn));
					connectionStateMachs.remove(newConn);
					
					connectionList.setElementAt(retval,new Integer(port.substring(1)));
				}
			}
			numElems--;
		}

		// Clear any ports that aren't currently involved
		// in a connection.
		for (int i = 0; i < 8; i++)
		{
			MetroConnection mc = (MetroConnection) connectionList.elementAt(i);
			// port i is idle when no connection came in on it nor goes out on it
			boolean used = false;
			for (int j = 0; j < 8; j++)
				used |= ((MetroConnection) connectionList.elementAt(j)).backwardPort.equals("o" + i);
			// An output is idled only when the connection entering on the same index has no
			// backward port and no connection routes out through it; a slot marked busy keeps its
			// output.
			if(mc.backwardPort.equals("none") && !used)
			{
				outputMessages.put("o" + i, new MetroMessage(MetroMessage.IDLE_DROP));
			}
		}
		} catch (MessageException ex)
		{
			System.err.println("Message exception caught");
			System.err.println(""+ex.getClass().getName()+": "+ex.getMessage());
		}
		
	}
}
