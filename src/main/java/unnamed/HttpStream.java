/*
 * Runs one HTTP request per open call and hands the reply body to the caller through read, or
 * through getBuffer when open has already read it whole. open starts the watchdog, sends requests
 * through connect and follows redirects, checks the final status, and copies selected reply
 * headers and the total file size into the tx table. The watchdog must be armed by calling
 * setListener before open, and each body read pushes its deadline back. close may come from
 * another thread at any time: it cancels the watchdog, closes the socket and stops any further
 * redirect hop.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * HTTP/1.0 transport of every transfer, spoken over a socket connection so that close() ends a
 * read blocked on another thread (the emulator's HttpConnection holds a lock across a read that
 * its close waits for). A non-2xx status throws TransferException("HTTP " + status); checked
 * exceptions leave open unchecked, as in FileStream. A reply without Content-Length is read whole
 * during open (isReady, getBuffer).
 */
public class HttpStream implements MediaStream {
	/** Milliseconds without a byte before the watchdog fires. */
	private static final int WATCHDOG_MS = 30000;
	/**
	 * Hops 0 to 5 allow up to six requests; a sixth 3xx reply with a Location leaves the loop
	 * unresolved and fails the 2xx check as "HTTP 3xx".
	 */
	private static final int MAX_REDIRECTS = 5;

	private StreamConnection connection;
	private InputStream input;
	private Hashtable headers;
	private byte[] buffer;
	/**
	 * Stays -1 until open succeeds.
	 */
	private long length = -1L;
	/**
	 * Holds the whole file's size, not a read cursor; open reports this value to tx as
	 * http.filelen.
	 */
	private long position = -1L;
	private TransferObserver observer;
	private Object transaction;
	private Scheduler watchdog;
	/**
	 * Volatile, so a close on another thread is seen by connect before it opens the next hop.
	 */
	private volatile boolean closed;

	public void setListener(TransferObserver observer, Object transaction) {
		this.observer = observer;
		this.transaction = transaction;
	}

	public void open(String url, int offset, int length, String method, byte[] body, Hashtable tx) {
		try {
			if (method == null) {
				method = "GET";
			}
			if (!method.equals("GET") && !method.equals("HEAD") && !method.equals("POST")) {
				throw new IOException("Unsupported method " + method);
			}
			// Armed before connecting, so a stalled connect or header read also fires it; only
			// body reads push it back.
			startWatchdog();
			int status = 0;
			for (int hop = 0; hop <= MAX_REDIRECTS; hop++) {
				status = connect(url, offset, length, method, body, tx);
				// connect lowercases header names, so lookups here must use lowercase keys.
				String location = (String) this.headers.get("location");
				if (status < 300 || status >= 400 || location == null) {
					break;
				}
				closeConnection();
				url = location.startsWith("/") ? url.substring(0, url.indexOf('/', url.indexOf("//") + 2)) + location : location;
			}
			if (status < 200 || status >= 300) {
				throw new TransferException("HTTP " + status);
			}
			putHeader(tx, "http.date", "date");
			putHeader(tx, "http.amzreqid", "x-amz-request-id");
			String contentLength = (String) this.headers.get("content-length");
			// HEAD gets an empty buffer, so isReady is true and length and position are both 0.
			if (method.equals("HEAD")) {
				this.buffer = new byte[0];
			} else if (contentLength == null) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] chunk = new byte[4096];
				int n;
				while ((n = this.input.read(chunk, 0, chunk.length)) > 0) {
					out.write(chunk, 0, n);
					kick();
				}
				this.buffer = out.toByteArray();
			}
			if (this.buffer != null) {
				this.length = this.buffer.length;
				this.position = this.length;
			} else {
				// A malformed Content-Length throws NumberFormatException, which passes on through
				// rethrow.
				this.length = Long.parseLong(contentLength.trim());
				// For example, offset 1000 with Content-Length 500 gives 1500; a 206 reply with
				// Content-Range "bytes 1000-1499/8000" then sets it to 8000, and a total of "*"
				// keeps 1500.
				this.position = this.length + (offset > 0 ? offset : 0);
				String range = (String) this.headers.get("content-range");
				if (status == 206 && range != null && range.indexOf('/') >= 0) {
					String total = range.substring(range.indexOf('/') + 1).trim();
					if (!total.equals("*")) {
						this.position = Long.parseLong(total);
					}
				}
			}
			if (tx != null) {
				tx.put("http.filelen", String.valueOf(this.position));
			}
		} catch (Throwable thrown) {
			// rethrow infers T as RuntimeException here, so checked exceptions leave open
			// undeclared and unwrapped.
			throw rethrow(thrown);
		}
	}

	/** Sends the request and reads the status line and headers; returns the status. */
	private int connect(String url, int offset, int length, String method, byte[] body, Hashtable tx) throws IOException {
		if (this.closed) {
			throw new IOException("closed");
		}
		boolean secure = url.startsWith("https://");
		if (!secure && !url.startsWith("http://")) {
			throw new IOException("Not an http URL: " + url);
		}
		int hostStart = url.indexOf("//") + 2;
		int pathStart = url.indexOf('/', hostStart);
		String host = pathStart < 0 ? url.substring(hostStart) : url.substring(hostStart, pathStart);
		String path = pathStart < 0 ? "/" : url.substring(pathStart);
		String address = host.indexOf(':') < 0 ? host + (secure ? ":443" : ":80") : host;
		this.connection = (StreamConnection) Connector.open((secure ? "ssl://" : "socket://") + address, Connector.READ_WRITE, true);
		StringBuffer request = new StringBuffer();
		request.append(method).append(' ').append(path).append(" HTTP/1.0\r\nHost: ").append(host).append("\r\n");
		// tx carries extra headers as nhttpheaders = N and httpheader1..httpheaderN, each "Name:
		// value"; a missing or unparseable count means none, and entries without a name before the
		// colon are skipped.
		if (tx != null) {
			int count = 0;
			try {
				count = Integer.parseInt((String) tx.get("nhttpheaders"));
			} catch (Exception e) {
			}
			for (int i = 1; i <= count; i++) {
				String header = (String) tx.get("httpheader" + i);
				int colon = header == null ? -1 : header.indexOf(':');
				// A Content-Length from tx is dropped when a body is sent, because one is written
				// below.
				if (colon > 0 && !(body != null && header.substring(0, colon).trim().equalsIgnoreCase("Content-Length"))) {
					request.append(header.substring(0, colon).trim()).append(": ").append(header.substring(colon + 1).trim()).append("\r\n");
				}
			}
		}
		// Every GET asks for a range unless tx sets no-range to "true": offset 100 with length 50
		// gives "bytes=100-149", and length 0 or less leaves the end open, as in "bytes=0-".
		if (method.equals("GET") && (tx == null || !"true".equals(tx.get("no-range")))) {
			request.append("Range: bytes=").append(offset).append('-');
			if (length > 0) {
				request.append(offset + length - 1);
			}
			request.append("\r\n");
		}
		// A POST without a body still sends "Content-Length: 0".
		if (body != null || method.equals("POST")) {
			request.append("Content-Length: ").append(body == null ? 0 : body.length).append("\r\n");
		}
		request.append("\r\n");
		OutputStream out = this.connection.openOutputStream();
		out.write(request.toString().getBytes());
		if (body != null) {
			out.write(body);
		}
		out.flush();
		this.input = this.connection.openInputStream();
		String statusLine = readLine();
		int space = statusLine == null ? -1 : statusLine.indexOf(' ');
		if (space < 0) {
			throw new IOException("Bad reply: " + statusLine);
		}
		int end = statusLine.indexOf(' ', space + 1);
		// "HTTP/1.0 206 Partial Content" yields 206; a status line with no space fails above, and
		// a non-numeric code throws NumberFormatException.
		int status = Integer.parseInt(statusLine.substring(space + 1, end < 0 ? statusLine.length() : end).trim());
		this.headers = new Hashtable();
		String line;
		// Headers run until a blank line or the end of the stream; a repeated name keeps only its
		// last value.
		while ((line = readLine()) != null && line.length() > 0) {
			int colon = line.indexOf(':');
			if (colon > 0) {
				this.headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
			}
		}
		return status;
	}

	/** One header line without its CR LF, or null at the end of the stream. */
	private String readLine() throws IOException {
		StringBuffer line = new StringBuffer();
		int c;
		while ((c = this.input.read()) >= 0 && c != '\n') {
			if (c != '\r') {
				line.append((char) c);
			}
		}
		// null only when the stream ends before any byte; a final line without a newline is still
		// returned.
		return c < 0 && line.length() == 0 ? null : line.toString();
	}

	private void putHeader(Hashtable tx, String key, String header) {
		String value = (String) this.headers.get(header);
		if (tx != null && value != null) {
			tx.put(key, value);
		}
	}

	private void startWatchdog() {
		// Without an observer no watchdog runs, and kick does nothing.
		if (this.observer == null) {
			return;
		}
		Utils utils = (Utils) ServiceRegistry.getInstance().lookup("UtilsIntf.class.getName()");
		this.watchdog = utils.createScheduler();
		// The observer is run with the transaction once WATCHDOG_MS pass without a kick.
		this.watchdog.scheduleTask(this.observer, WATCHDOG_MS, this.transaction);
		this.watchdog.start();
	}

	private void kick() {
		if (this.watchdog != null) {
			this.watchdog.delay(WATCHDOG_MS);
		}
	}

	public boolean isReady() {
		return this.buffer != null;
	}

	public byte[] getBuffer() {
		return this.buffer;
	}

	public long getLength() {
		return this.length;
	}

	public long getPosition() {
		return this.position;
	}

	public int read(byte[] b, int off, int len) throws IOException {
		// A local copy, so a concurrent closeConnection that clears the field cannot cause a
		// NullPointerException mid-read.
		InputStream in = this.input;
		if (in == null) {
			throw new IOException("not open");
		}
		int n = in.read(b, off, len);
		kick();
		return n;
	}

	public void close() {
		// The watchdog is cancelled before the socket closes.
		this.closed = true;
		if (this.watchdog != null) {
			this.watchdog.cancelAll();
			this.watchdog = null;
		}
		closeConnection();
	}

	/** Closing the socket ends a read blocked on another thread. */
	private void closeConnection() {
		StreamConnection c = this.connection;
		// Fields are cleared before closing, so later read calls fail with "not open".
		this.connection = null;
		InputStream in = this.input;
		this.input = null;
		try {
			if (c != null) {
				c.close();
			}
		} catch (IOException e) {
		}
		try {
			if (in != null) {
				in.close();
			}
		} catch (IOException e) {
		}
	}

	// passes checked exceptions on without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to T is unchecked, so the original Throwable is thrown as it is.
		throw (T) thrown;
	}
}
