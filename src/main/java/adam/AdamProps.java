package adam;

/** Sticking properties which pretty much should never change at runtime
* here instead of as command line arguments. */
public class AdamProps {

	/** Number of Q's available in the machine.  This is currently
statically configured: */
	public static final short numQ = 128;

	/** Size of a context, in words */
	public static final int CONTEXT_SIZE_IN_WORDS = 280;

	/** Version string */
	public static final String VERSION_STRING =
	  "ADAM System Simulator v1.7, 5/3/2002";

}
