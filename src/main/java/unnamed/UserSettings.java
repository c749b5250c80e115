package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Reports user events through the ping store.
 */
public final class UserSettings {

	/**
	 * Stores "event/user_event/event_type/<kind>/k/v/.../appid/<appid>/" as a pending event and
	 * pings: forced when now, else throttled. Errors are dropped.
	 */
	public void send(int kind, Hashtable data, boolean now) {
		try {
			ServiceRegistry registry = ServiceRegistry.getInstance();
			StringBuffer path = new StringBuffer("event/user_event/event_type/").append(kind);
			for (Enumeration e = data.keys(); e.hasMoreElements();) {
				Object key = e.nextElement();
				path.append('/').append(key).append('/').append(data.get(key));
			}
			String appid = ((PersistHash) registry.lookup("PersistHashIntf")).get("appid");
			path.append("/appid/").append(appid).append('/');
			Utils utils = (Utils) registry.lookup("UtilsIntf.class.getName()");
			EventReporter store = (EventReporter) registry.lookup("PingIntf");
			store.addEvent(utils.newUniqueId(), path.toString());
			if (now) {
				store.pingNow();
			} else {
				store.ping();
			}
		} catch (Exception e) {
		}
	}
}
