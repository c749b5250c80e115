package unnamed;

/**
 * A PersistHash that also builds a ping body from the events it allows.
 */
public interface Keyed extends PersistHash {
   String getPingBody();

   void setValidEvents(String events);
}
