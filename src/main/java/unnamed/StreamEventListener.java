package unnamed;

/**
 * Receives the stream status codes of a session; MessageDispatcher turns them into StateCallback
 * results.
 */
public interface StreamEventListener {
	void onEvent(int status, Object data);
}
