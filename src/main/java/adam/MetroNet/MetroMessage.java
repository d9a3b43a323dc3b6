package adam.MetroNet;

import java.util.Vector;

/*
 * This is the message format used to communicate within 
 * the M-Machine system.  It has
 * a predefined set of message types.  (Which may have to
 * be expanded upon?)
 *
 * The payload is a vector of objects.  It can get very
 * confusing, but the typecasts are quite reliable and 
 * performed in the routers and interfaces.
 */


public class MetroMessage
{

	/**
	 * Valid types are the contiguous range 0..6, checked through SMALLEST and LARGEST. A new type
	 * above DATA needs LARGEST moved.
	 */
	public static final int IDLE_DROP = 0;
	public static final int ROUTE = 1;
	public static final int TURN = 2;
	public static final int STATUS = 3;
	public static final int CHECKSUM = 4;
	public static final int DATA_IDLE = 5;
	public static final int DATA = 6;

	/**
	 * Not message types. They reuse the values 0 and 1 and are outside the type check.
	 */
	public static final int EQUV_UP = 0;
	public static final int EQUIV_DOWN = 1;

	private static final int SMALLEST = IDLE_DROP;
	private static final int LARGEST = DATA;

	// This is the type of the message in digital bits or other number scheme.
	int type;

	// This is the container for the messages contents and meaning.
	// The type determines what things are allowed in the payload.
	Vector payload;

	/**
	 * This must be an initialized message.  The constructor enforces 
	 * this condition.
	 */
	public MetroMessage(int initialType)
		throws MessageException
	{
		payload = new Vector( );
		type = initialType;
		// On throw the object is discarded, so the early assignment has no effect.
		if(initialType < SMALLEST || initialType > LARGEST)
			throw new MessageException("Invalid message type in initializer");
	}
                                                                            
   /**
    * This access method returns the message's payload.
    */                  
	public Vector getPayload( )
	{
		// Returns the same Vector, so edits by the caller change this message.
		return payload;
	}


	/**
	 * This method sets the payload to the supplied vector.
	 */
	public void setPayload( Vector pl )
	{
		// Keeps the reference, not a copy. A null is accepted here.
		payload = pl;
	}

	/**
	 * This permits changing the message type.
	 * For example, if a MetroMemory request is to be transformed
	 * into a DATA_IDLE request, and the memory then needs to reply
	 * with data on it's output port, the message's type needs to be
	 * reset at some point.
	 */
	public void setType( int newtype )
		throws MessageException
	{
		// Checked before assignment, so an invalid value leaves the type unchanged.
		if(newtype < SMALLEST || newtype > LARGEST)
			throw new MessageException("Attempt to set invalid message type");
		type = newtype;
	}
                                                                          
   /**
    * This method returns the message type.
    */
	public int getType( )
	{
		return type;
	}
}
