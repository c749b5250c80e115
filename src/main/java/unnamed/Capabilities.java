package unnamed;

/**
 * Three independent boolean status checks.
 */
public interface Capabilities {
   boolean isReady();

   boolean isValid();

   boolean isActive();
}
