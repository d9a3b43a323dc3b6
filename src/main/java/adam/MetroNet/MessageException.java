/*
 * Checked exception thrown for unknown port names and invalid message types.
 */
package adam.MetroNet;

public class MessageException extends Exception
{
	public MessageException( String str )
	{
		super( str );
	}

	public MessageException( ) {}
}
