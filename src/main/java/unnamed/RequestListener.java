/*
 * Callbacks for a categorized event, readiness, loaded data and closing.
 */
package unnamed;

public interface RequestListener {
  void onEvent(final Object source, final int category, final String type, final Object context);
  void onReady();
  void onLoaded(final Object data);
  void onClosed(final Object reason);
}
