/*
 * Lazily created singleton that maps string keys to service objects under one lock. A String[]
 * passed as required is stored beside the service, and any other value drops the list kept earlier
 * for that key.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Process-wide table of services by key. A later registration of a key replaces the earlier one;
 * the keys a service requires are kept for toString only.
 */
public final class ServiceRegistry {
	private static ServiceRegistry instance;
	private final Hashtable services = new Hashtable();
	private final Hashtable requires = new Hashtable();

	public static synchronized ServiceRegistry getInstance() {
		if (instance == null) {
			instance = new ServiceRegistry();
		}
		return instance;
	}

	public void register(String key, Object service) {
		register(key, service, null);
	}

	public synchronized void register(String key, Object service, Object required) {
		// Hashtable rejects nulls, so a null key or service throws NullPointerException here.
		this.services.put(key, service);
		if (required instanceof String[]) {
			this.requires.put(key, required);
		} else {
			this.requires.remove(key);
		}
	}

	public void registerService(String key, Object service, Object required) {
		register(key, service, required);
	}

	public synchronized Object lookup(String key) {
		// A null key gives null instead of the NullPointerException that Hashtable would throw.
		return key == null ? null : this.services.get(key);
	}

	public Object getService(String key) {
		return lookup(key);
	}

	public synchronized String toString() {
		StringBuffer sb = new StringBuffer();
		// Hashtable key order is unspecified, so the entries come out in no fixed order. Example
		// output: "a;b(x,y);".
		for (Enumeration e = this.services.keys(); e.hasMoreElements();) {
			String key = (String) e.nextElement();
			sb.append(key);
			String[] req = (String[]) this.requires.get(key);
			if (req != null) {
				sb.append('(');
				for (int i = 0; i < req.length; i++) {
					sb.append(i > 0 ? "," : "").append(req[i]);
				}
				sb.append(')');
			}
			sb.append(';');
		}
		return sb.toString();
	}
}
