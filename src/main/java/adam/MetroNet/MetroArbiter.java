package adam.MetroNet;

import java.util.Hashtable;
import java.util.Vector;

/*
 * This interface is used to abstract the arbitration function 
 * in MetroRouters.  It provides the required functionality
 * but says nothing about implementation.
 */

public interface MetroArbiter
{

	/*
	 * This method takes a destination port name and a list of possible paths which
	 * could be taken and attempts to arbitrate them so an unambiguous route is chosen
	 * and returned as a MetroConnection.  If no route is possible the value "none" is
	 * returned in the MetroConnection object.
	 */
	MetroConnection routeConnection(String destination, Vector possiblePaths);


	/*
	 * A complement method which is used to drop an ongoing connection when it has 
	 * had its tail dropped from the controller.
	 */

	void dropConnection(MetroConnection cancelledConnection);

	/*
	 * This sets the random number generator seed so that repeats can be performed.
	 */
	void setRnSeed( int newSeed );

	/*
	 * Sends a hashtable of port numbers indexed by port name from the
	 * router having the arbiter to the arbiter for use in line statistics.
	 */
	void setPortBlocks( Hashtable count );

	/**
	 * Replaces the arbiter's attempt count. It takes a long, while DigitalComponent.getAttempts
	 * returns an int, so a count copied between them needs a narrowing cast.
	 */
	void setAttempts(long newVal);

}
