package adam;

/**
 Exception thrown when an attempt is made to illegally convert data from one type to another
*/

public class TypeException extends Exception {

	/**
	 * This form leaves the detail message null.
	 */
	public TypeException() {
		super();
	}

	public TypeException(String s) {
		super(s);
	}

}
