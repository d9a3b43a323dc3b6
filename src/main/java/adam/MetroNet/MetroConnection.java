package adam.MetroNet;

/*
 * This class is used to pass information about two opposing ends of 
 * connections across routers.  A non-initialized connection will have
 * the names of the ports set to "none".  This is used as a flag when
 * checking is performed to verify a connection that it is not idle 
 * as well.
 */

public class MetroConnection
{

	public String forwardPort;
	public String backwardPort;

	public MetroConnection()
	{
		// new String makes a distinct object, so test for "none" with equals, not ==.
		forwardPort = new String("none");
		backwardPort = new String("none");
	}

	public MetroConnection(String fp, String bp)
	{
		forwardPort = fp;
		backwardPort = bp;
	}
}
