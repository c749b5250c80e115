package unnamed;

/**
 * A PersistHash that also carries a string key.
 */
public interface Keyed extends PersistHash {
   String getKey();

   void setKey(String key);
}
