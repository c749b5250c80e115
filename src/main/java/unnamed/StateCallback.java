/*
 * Single callback that receives a result object together with a numeric code.
 */
package unnamed;

public interface StateCallback {
  void onResult(final Object result, final int code);
}
