/*
 * Callback that receives a result code, the item it concerns and extra data.
 */
package unnamed;

public interface ResultCallback {
	void onResult(int code, ParamMap item, Object data);
}
