/*
 * Copies key=value defaults from a bundled resource into the PersistHash settings store. It reads
 * the whole UTF-8 text first, then parses it line by line.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Seeds the settings store with the defaults shipped in /settings.txt (key=value lines, '#'
 * comments, UTF-8). Values already stored are kept.
 */
public final class ConfigLoader {

	public void load() {
		PersistHash settings = (PersistHash) ServiceRegistry.getInstance().lookup("PersistHashIntf");
		InputStream in = getClass().getResourceAsStream("/settings.txt");
		if (in == null) {
			return;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[512];
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			// The appended newline lets the last line be parsed even when the resource has no
			// trailing newline.
			String text = new String(out.toByteArray(), "UTF-8") + "\n";
			for (int start = 0, end; (end = text.indexOf('\n', start)) >= 0; start = end + 1) {
				String line = text.substring(start, end).trim();
				int eq = line.indexOf('=');
				// eq > 0 skips lines with no '=' and lines with an empty key; only the first '='
				// splits, so a value may itself contain '='.
				if (!line.startsWith("#") && eq > 0) {
					settings.putIfAbsent(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
				}
			}
		} catch (Exception e) {
		} finally {
			try {
				in.close();
			} catch (Exception e) {
			}
		}
	}
}
