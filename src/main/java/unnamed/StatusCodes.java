/*
 * Lists twelve status names in a fixed order, readable by index.
 */
package unnamed;

public abstract interface StatusCodes {
	public static final String[] statusNames = { "complete", "success",
			"failed", "Xredirect", "Xredresp", "nosession", "dbfailed",
			"invalidpkg", "noplugin", "invalidaction", "unexpectedstate",
			"expired"};
}
