package unnamed;

import java.util.Enumeration;

import javax.microedition.io.file.FileSystemRegistry;

/**
 * Finds the file roots: the memory card, or else the first root of the device.
 */
public final class StorageManager {
	private static StorageManager instance;

	public static synchronized StorageManager getInstance() {
		if (instance == null) {
			instance = new StorageManager();
		}
		return instance;
	}

	/**
	 * True when JSR-75 is present and the device names a memory card folder.
	 */
	public boolean hasMemoryCard() {
		return System.getProperty("microedition.io.file.FileConnection.version") != null
				&& System.getProperty("fileconn.dir.memorycard") != null;
	}

	/**
	 * The root without scheme, ending in "/" (such as "E:/"): the memory card's when card is set
	 * and there is one, else the first root listed.
	 */
	public String getRootPath(boolean card) {
		String root = null;
		if (card && hasMemoryCard()) {
			root = System.getProperty("fileconn.dir.memorycard");
		} else {
			Enumeration roots = FileSystemRegistry.listRoots();
			if (roots.hasMoreElements()) {
				root = (String) roots.nextElement();
			}
		}
		if (root == null) {
			return null;
		}
		if (root.startsWith("file://")) {
			root = root.substring(7);
		}
		while (root.startsWith("/")) {
			root = root.substring(1);
		}
		return root.endsWith("/") ? root : root + "/";
	}
}
