/*
 * Declares a listener that is attached to an ad entry and reports a label.
 */
package unnamed;

public interface AdListener {
   void attach(AdEntry entry);

   String getLabel();
}
