package unnamed;

public interface ResultCallback {
	/**
	 * Gets an int code, a ParamMap and one more object for each result.
	 */
	void onResult(int paramInt, ParamMap paramHashtable, Object paramObject);
}
