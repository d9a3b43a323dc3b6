package adam.MetroNet;

import java.awt.Graphics;
import java.util.Hashtable;

	/**
	 * All discrete-event components of the SystemBuilder software system implement this interface.
	 * This includes all the basic M-Machine system components like the M-NetEndpoints, M-NetRouter,
	 * and Program Controller.
	 */
public interface DigitalComponent
{
 	/**
 	 * A message is asserted on one of the component's input ports. 
 	 */
	void assertMessage(MetroMessage message, String port) throws MessageException;

	/**
	 * Returns the message present on the named output port.
	 */
	MetroMessage getMessage(String port) throws MessageException;

	/**
	 * The component does whatever it does in response to updateEvents, transitting messages
	 * from input ports to the appropriate output ports at the appropriate times.
	 */
	void update();

	/**
	 * Returns the name of the component
	 */
	String getName();

	/**
	 * draws the object to the supplied graphics context
	 */
	void drawSelf( Graphics g );

	/**
	 * returns a hash table of the port names and their drawing locations.
	 */
	Hashtable getPortList();

	/** 
	 * returns the number of arbitrations attempted
	 */
	int getAttempts();

	/**
	 * returns the number of blocked attempts
	 */
	int getBlocks();

}
