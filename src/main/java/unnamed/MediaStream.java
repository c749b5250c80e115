package unnamed;

import java.io.IOException;
import java.util.Hashtable;

/**
 * Byte source opened by URL. FileStream reports -1 for both length and position while nothing is
 * open.
 */
public interface MediaStream {
	boolean isReady();

	long getLength();

	long getPosition();

	int read(byte[] paramArrayOfByte, int paramInt1, int paramInt2)
			throws IOException;

	byte[] getBuffer();

	void close();

	void setListener(TransferObserver paramCallbackInfo, Object paramObject);

	void open(String paramString1, int paramInt1, int paramInt2,
			String paramString2, byte[] paramArrayOfByte,
			Hashtable paramHashtable);
}
