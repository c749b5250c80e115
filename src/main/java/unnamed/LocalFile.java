package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * FileStore over JSR-75 files (file://). With a key, every byte is XORed with
 * key[pos % key.length], pos being its absolute offset in the file (the offline file format).
 */
public final class LocalFile implements FileStore {
	private byte[] key;
	private String selected;
	private FileConnection connection;
	private InputStream input;
	private OutputStream output;

	public LocalFile(byte[] key) {
		this.key = key;
	}

	public void setKey(byte[] key) {
		this.key = key;
	}

	private static String url(String path) {
		if (path.startsWith("file://")) {
			return path;
		}
		while (path.startsWith("/")) {
			path = path.substring(1);
		}
		return "file:///" + path;
	}

	private static FileConnection open(String path) throws IOException {
		return (FileConnection) Connector.open(url(path), Connector.READ_WRITE);
	}

	private static void close(FileConnection fc) {
		try {
			if (fc != null) {
				fc.close();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Creates the folders above the path, then the file itself (a path ending in "/" is a folder).
	 */
	private static FileConnection create(String path) throws IOException {
		String u = url(path);
		for (int i = u.indexOf('/', 8) + 1; i > 0 && i < u.length(); i = u.indexOf('/', i) + 1) {
			FileConnection dir = (FileConnection) Connector.open(u.substring(0, i), Connector.READ_WRITE);
			try {
				if (!dir.exists()) {
					dir.mkdir();
				}
			} finally {
				close(dir);
			}
		}
		FileConnection fc = open(path);
		if (!fc.exists()) {
			if (u.endsWith("/")) {
				fc.mkdir();
			} else {
				fc.create();
			}
		}
		return fc;
	}

	public boolean exists(String path) {
		FileConnection fc = null;
		try {
			fc = open(path);
			return fc.exists();
		} catch (Exception e) {
			return false;
		} finally {
			close(fc);
		}
	}

	/**
	 * Creates the file and any missing folders, or truncates an existing file.
	 */
	public void createEmpty(String path) {
		FileConnection fc = null;
		try {
			fc = create(path);
			if (!fc.isDirectory()) {
				fc.truncate(0);
			}
		} catch (IOException e) {
			throw new RuntimeException(e.toString());
		} finally {
			close(fc);
		}
	}

	/**
	 * Selects the path as the target of openOutput, creating it when missing.
	 */
	public void selectOutput(String path) {
		close();
		try {
			this.connection = create(path);
			this.selected = path;
		} catch (IOException e) {
			throw new RuntimeException(e.toString());
		}
	}

	/**
	 * Selects the path for openInput; a missing file is not an error here.
	 */
	public void selectInput(String path, boolean readOnly) {
		close();
		this.selected = path;
	}

	/**
	 * Appends to the end of the file selectOutput selected.
	 */
	public OutputStream openOutput() {
		try {
			if (this.connection == null) {
				this.connection = create(this.selected);
			}
			final long start = this.connection.fileSize();
			final OutputStream out = this.connection.openOutputStream(start);
			this.output = new OutputStream() {
				private long pos = start;

				public void write(int b) throws IOException {
					out.write(b ^ mask(this.pos++));
				}

				public void write(byte[] b, int off, int len) throws IOException {
					byte[] x = new byte[len];
					for (int i = 0; i < len; i++) {
						x[i] = (byte) (b[off + i] ^ mask(this.pos++));
					}
					out.write(x, 0, len);
				}

				public void flush() throws IOException {
					out.flush();
				}

				public void close() throws IOException {
					out.close();
				}
			};
			return this.output;
		} catch (IOException e) {
			throw new RuntimeException(e.toString());
		}
	}

	/**
	 * The selected file's plain bytes, or null when it is missing.
	 */
	public InputStream openInput() {
		try {
			if (this.connection == null) {
				this.connection = open(this.selected);
			}
			if (!this.connection.exists()) {
				return null;
			}
			final InputStream in = this.connection.openInputStream();
			this.input = new InputStream() {
				private long pos;

				public int read() throws IOException {
					int b = in.read();
					return b < 0 ? b : (b ^ mask(this.pos++)) & 0xff;
				}

				public int read(byte[] b, int off, int len) throws IOException {
					int n = in.read(b, off, len);
					for (int i = 0; i < n; i++) {
						b[off + i] ^= mask(this.pos++);
					}
					return n;
				}

				public long skip(long n) throws IOException {
					long skipped = in.skip(n);
					this.pos += skipped;
					return skipped;
				}

				public int available() throws IOException {
					return in.available();
				}

				public void close() throws IOException {
					in.close();
				}
			};
			return this.input;
		} catch (IOException e) {
			return null;
		}
	}

	private int mask(long pos) {
		return this.key == null || this.key.length == 0 ? 0 : this.key[(int) (pos % this.key.length)];
	}

	/**
	 * Whole plain content; an exception when the file is missing.
	 */
	public byte[] readBytes(String path) {
		LocalFile reader = new LocalFile(this.key);
		try {
			reader.selectInput(path, true);
			InputStream in = reader.openInput();
			if (in == null) {
				throw new RuntimeException("not found: " + path);
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf, 0, buf.length)) > 0;) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} catch (IOException e) {
			throw new RuntimeException(e.toString());
		} finally {
			reader.close();
		}
	}

	public String readString(String path) {
		return new String(readBytes(path));
	}

	public String getMimeType(String path) {
		return DataStore.mimeType(path);
	}

	/**
	 * Size in bytes, 0 when missing.
	 */
	public long length(String path) {
		FileConnection fc = null;
		try {
			fc = open(path);
			return fc.exists() ? fc.fileSize() : 0L;
		} catch (Exception e) {
			return 0L;
		} finally {
			close(fc);
		}
	}

	/**
	 * Full URLs of the entries in the folder.
	 */
	public Vector list(String path) {
		Vector out = new Vector();
		FileConnection fc = null;
		try {
			String u = url(path);
			if (!u.endsWith("/")) {
				u = u + "/";
			}
			fc = (FileConnection) Connector.open(u, Connector.READ);
			for (Enumeration e = fc.list(); e.hasMoreElements();) {
				out.addElement(u + e.nextElement());
			}
		} catch (Exception e) {
		} finally {
			close(fc);
		}
		return out;
	}

	/**
	 * Deletes the file or empty folder; nothing happens when it is missing.
	 */
	public void delete(String path) {
		FileConnection fc = null;
		try {
			fc = open(path);
			if (fc.exists()) {
				fc.delete();
			}
		} catch (IOException e) {
			throw new RuntimeException(e.toString());
		} finally {
			close(fc);
		}
	}

	public void close() {
		try {
			if (this.input != null) {
				this.input.close();
			}
		} catch (Exception e) {
		}
		try {
			if (this.output != null) {
				this.output.close();
			}
		} catch (Exception e) {
		}
		close(this.connection);
		this.input = null;
		this.output = null;
		this.connection = null;
	}
}
