/*
 * Reads a clip slice from the device's memory card rather than the network. open builds a path
 * under the card's lib directory from the clip id and the last segment of the url. It then keys
 * the LocalFile with the clip id bytes, opens its input and skips offset bytes. read passes
 * straight through to that input. getLength and getPosition both return the file length found at
 * open, and -1 before open or after close.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

public final class FileStream implements MediaStream {
	private DataInputStream stream;
	private String url;
	private long position = -1L;
	/**
	 * close sets this to null, so calling open again after close fails on the null buffer.
	 */
	private LocalFile buffer = new LocalFile(null);

	public void setListener(TransferObserver observer, Object transaction) {
	}

	public void close() {
		this.buffer.close();
		this.buffer = null;
		this.position = -1L;
		this.url = null;
	}

	public long getLength() {
		return this.position;
	}

	public long getPosition() {
		return this.position;
	}

	public void open(String url, int offset, int length, String method,
			byte[] body, Hashtable tx) {
		try {
			StorageManager card = StorageManager.getInstance();
			if (!card.hasMemoryCard()) {
				throw new Exception("No memcard found");
			}

			String basePath = "file:///" + card.getRootPath(true) + "lib/";
			ClipData clip = (ClipData) tx.get("clip");
			// The substring keeps the slash. For example, url ".../seg/5.ts" with clip id "abc"
			// gives basePath + "abc/5.ts".
			this.url = (basePath + clip.get("id") + url.substring(url
					.lastIndexOf('/')));
			this.buffer.setKey(((String) clip.get("id")).getBytes());
			this.buffer.selectInput(this.url, true);
			this.stream = new DataInputStream(this.buffer.openInput());
			// offset is the number of bytes skipped before reading starts.
			if (offset > 0) {
				this.stream.skip(offset);
			}
			// position holds the file's total length, not the number of bytes skipped.
			this.position = this.buffer.length(this.url);
		} catch (Throwable thrown) {
			// passes checked exceptions on without declaring them
			throw rethrow(thrown);
		}
	}

	public boolean isReady() {
		return false;
	}

	public int read(byte[] buffer, int offset, int length) throws IOException {
		return this.stream.read(buffer, offset, length);
	}

	public byte[] getBuffer() {
		return null;
	}

	/**
	 * The unchecked cast to T lets the original throwable escape unchanged. The RuntimeException
	 * return type only lets callers write "throw".
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
