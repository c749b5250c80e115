/*
 * init registers this object as the transport factory, depending on the persistent hash, and
 * stores "10" for "maxretries" unless a value already exists. createStream maps type 1 to HTTP, 2
 * to socket and 3 to FileStream. Any other type gives null.
 */
package unnamed;

public class StreamFactory {
	public void init() {
		ServiceRegistry s = ServiceRegistry.getInstance();
		s.register("TransportFactoryIntf", this,
				new String[] { "PersistHashIntf" });
		s = ServiceRegistry.getInstance();
		PersistHash r = (PersistHash) s.lookup("PersistHashIntf");
		r.putIfAbsent("maxretries", "10");
	}

	public MediaStream createStream(int type) {
		switch (type) {
		case 1:
			return new HttpStream();
		case 2:
			return new SocketStream();
		case 3:
			return new unnamed.FileStream();
		}
		return null;
	}
}
