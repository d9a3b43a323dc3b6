/*
 * Checked exception for simulator structural errors, with or without a message.
 */
package adam;

public class SimStructuralException extends Exception
{
	public SimStructuralException()
	{
		super();
	}

	public SimStructuralException(String message)
	{
		super(message);
	}
}
