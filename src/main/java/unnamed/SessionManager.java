/*
 * Process-wide table of stream sources built from XML elements and keyed by id. Each source
 * becomes a StreamInfo with its bitrate and quality lists split by the Utils service. While no
 * source is current, the first one whose audio and video formats are supported becomes current.
 * open and setNext then pick the current or next source by id.
 */
package unnamed;

import java.util.Hashtable;

public final class SessionManager {
	private static SessionManager instance = null;
	private Hashtable sources;
	private StreamInfo current;
	private StreamInfo next;

	public SessionManager() {
		this.sources = new Hashtable();
		this.current = null;
		this.next = null;
	}

	/**
	 * Created on the first call and reused after that.
	 */
	public static SessionManager getInstance() {
		if (instance == null) {
			instance = new SessionManager();
		}

		return instance;
	}

	public final void registerSource(XmlElement xmlObjImage) {
		StreamInfo s = new StreamInfo();
		s.id = xmlObjImage.getAttribute("id").getValue();
		ServiceRegistry r = ServiceRegistry.getInstance();
		Utils m = (Utils) r
				.lookup("UtilsIntf.class.getName()");
		String bitrates = (String) xmlObjImage.getChild(0);
		m.splitInto(bitrates, ",", s.bitrates);
		// Keeps the raw list with a trailing comma, so "100,200" becomes "100,200,".
		s.bitrateList = bitrates + ",";
		String i = xmlObjImage.getAttribute("qlt").getValue();
		m.splitInto(i, ",", s.qualities);
		s.init = xmlObjImage.getAttribute("init").getValue();
		// A repeated id replaces the earlier entry in the table.
		this.sources.put(s.id, s);
		// the first source whose audio and video formats are supported becomes current
		if (this.current == null) {
			String audio = xmlObjImage.getAttribute("a").getValue();
			String video = xmlObjImage.getAttribute("v").getValue();
			// audio and video are recorded only while no source is current, so sources registered
			// later leave them unset.
			s.audio = audio;
			s.video = video;
			m = (Utils) ServiceRegistry.getInstance().lookup(
					"UtilsIntf.class.getName()");

			if (m.supportsContentType("audio", audio)) {
				if (m.supportsContentType("video", video)) {
					this.current = s;
				}
			}
		}
	}

	public final void open(String id) {
		// An unknown id leaves current unchanged.
		if (this.sources.containsKey(id)) {
			this.current = ((StreamInfo) this.sources.get(id));
		}
	}

	public final void setCurrent(StreamInfo s) {
		this.current = s;
	}

	public final StreamInfo getCurrent() {
		return this.current;
	}

	public final StreamInfo getNext() {
		return this.next;
	}

	public final void setNext(String name) {
		// An unknown name sets next to null, unlike open.
		this.next = ((StreamInfo) this.sources.get(name));
	}
}
