package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * String key-value store. StreamFactory seeds defaults with putIfAbsent, so values already stored
 * win over those defaults.
 */
public interface PersistHash {
	void remove(String paramString);

	void clear();

	void put(String paramString1, String paramString2);

	String getString(String paramString);

	String getAlternate(String paramString);

	void save();

	Enumeration keys();

	String get(String paramString);

	void putIfAbsent(String paramString1, String paramString2);

	int size();

	void load();

	Hashtable asHashtable();
}
