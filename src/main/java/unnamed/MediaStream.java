/*
 * Interface for a byte source that is opened by url with offset, length, method, body and
 * transaction table, then read in chunks and closed.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;

public interface MediaStream {
	boolean isReady();

	long getLength();

	long getPosition();

	int read(byte[] buffer, int offset, int length)
			throws IOException;

	byte[] getBuffer();

	void close();

	void setListener(TransferObserver observer, Object transaction);

	void open(String url, int offset, int length,
			String method, byte[] body,
			Hashtable tx);
}
