package info.jaltedex.damien.helpers.monitoring;

/**
 * A server answer that could not be read as expected.
 */
public class ParseException extends Exception {
	/**
	 * Checked, unlike org.apache.http.ParseException; a file using both must qualify one.
	 */
	public ParseException(String message) {
		super(message);
	}
}
