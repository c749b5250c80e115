package unnamed;

import java.io.IOException;

/**
 * The Class XmlParseException.
 */
public class XmlParseException extends IOException {

    /** The cause. */
    private Exception cause;

    /**
     * Instantiates a new xml parse exception.
     * 
     * @param expl the expl
     * @param cause some exception which declares the expl
     * @param lineNumber the row number of parsing error
     * @param columnNumber the column number of parsing error
     */
    public XmlParseException( final String expl, final Exception cause, final int lineNumber,
            final int columnNumber ) {
        // E.g. "Bad tag @12:5". A null explanation gives "ParseException @12:5".
        super((expl == null ? "ParseException" : expl) + " @" + lineNumber + ":" + columnNumber);
        this.cause = cause;
    }

    /**
     * @see java.lang.Throwable#printStackTrace()
     */
    public void printStackTrace() {
        super.printStackTrace();
        // The cause is kept in this class's own field, so its trace is printed after this one.
        if (cause != null) {
            cause.printStackTrace();
        }
    }
}
