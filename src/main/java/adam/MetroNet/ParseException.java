/*
 * Checked exception, built with or without a message text.
 */
package adam.MetroNet;

public class ParseException extends Exception {

	public ParseException(String message) {
		super(message);
	}

	public ParseException() {
		super();
	}
}
