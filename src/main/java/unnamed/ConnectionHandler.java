package unnamed;

/**
 * Marker of the UI listener registered as "UiIntf.class.getName()".
 */
public interface ConnectionHandler {
}
