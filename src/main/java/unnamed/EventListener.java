/*
 * Declares a callback that receives an integer event code, the item it concerns and extra data.
 */
package unnamed;

public interface EventListener {
   void onEvent(int code, ParamMap item, Object data);
}
