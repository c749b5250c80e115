package unnamed;

/**
 * Accepts an AdEntry and exposes a label string.
 */
public interface MediaSource {
   void attach(AdEntry entry);

   String getLabel();
}
