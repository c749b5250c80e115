/*
 * Interface for a string key-value store that can be loaded and saved, with putIfAbsent, take, key
 * enumeration and a Hashtable view.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

public interface PersistHash {
	void remove(String key);

	void clear();

	void put(String key, String value);

	String getString(String key);

	String take(String key);

	void save();

	Enumeration keys();

	String get(String key);

	void putIfAbsent(String key, String value);

	int size();

	void load();

	Hashtable asHashtable();
}
