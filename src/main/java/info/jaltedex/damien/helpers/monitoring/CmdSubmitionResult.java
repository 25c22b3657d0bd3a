package info.jaltedex.damien.helpers.monitoring;

/**
 * Outcome of a command sent to a monitoring server, shown as a dialog or a toast.
 */
public class CmdSubmitionResult {
	public boolean status;
	public String title;
	public String message;

	public CmdSubmitionResult(boolean status, String title, String message) {
		this.status = status;
		this.title = title;
		this.message = message;
	}

	// The title follows the status, the way the CGI answers are judged
	public CmdSubmitionResult(boolean status, String message) {
		// Example: (true, "Done") gives the title "Success"; (false, "Done") gives "Failed".
		this(status, status ? "Success" : "Failed", message);
	}

	@Override
	public String toString() {
		return String.format("%s: %s", title, message);
	}
}
