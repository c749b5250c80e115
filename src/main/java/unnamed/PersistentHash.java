package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * String table kept in one record of an RMS record store. Every change is written through, so
 * the values survive a restart. Keys keep their insertion order.
 */
public class PersistentHash implements PersistHash {
	protected final Hashtable table = new Hashtable();
	protected final Vector order = new Vector();
	private String name = "jigdefault";

	public PersistentHash() {
		load();
	}

	/**
	 * Binds the record store of that name and loads it.
	 */
	public void setNamespace(String name) {
		this.name = name;
		load();
	}

	public synchronized String get(String key) {
		return (String) this.table.get(key);
	}

	public String getString(String key) {
		return get(key);
	}

	/**
	 * A null value removes the key.
	 */
	public synchronized void put(String key, String value) {
		if (value == null) {
			remove(key);
			return;
		}
		if (this.table.put(key, value) == null) {
			this.order.addElement(key);
		}
		save();
	}

	public synchronized void putIfAbsent(String key, String value) {
		if (!this.table.containsKey(key)) {
			put(key, value);
		}
	}

	public synchronized void remove(String key) {
		if (this.table.remove(key) != null) {
			this.order.removeElement(key);
			save();
		}
	}

	/**
	 * Removes the key and returns the value it had.
	 */
	public synchronized String take(String key) {
		String value = get(key);
		remove(key);
		return value;
	}

	public synchronized void clear() {
		this.table.clear();
		this.order.removeAllElements();
		save();
	}

	public synchronized Enumeration keys() {
		return copyOrder().elements();
	}

	public synchronized int size() {
		return this.table.size();
	}

	public synchronized Hashtable asHashtable() {
		Hashtable copy = new Hashtable();
		for (Enumeration e = this.table.keys(); e.hasMoreElements();) {
			Object key = e.nextElement();
			copy.put(key, this.table.get(key));
		}
		return copy;
	}

	/**
	 * Rereads the record store; a missing or unreadable store gives an empty table.
	 */
	public synchronized void load() {
		this.table.clear();
		this.order.removeAllElements();
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(this.name, false);
			RecordEnumeration re = rs.enumerateRecords(null, null, false);
			if (re.hasNextElement()) {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(re.nextRecord()));
				for (int n = in.readInt(); n > 0; n--) {
					String key = in.readUTF();
					this.table.put(key, in.readUTF());
					this.order.addElement(key);
				}
			}
			re.destroy();
		} catch (Exception e) {
		} finally {
			close(rs);
		}
	}

	/**
	 * Writes the whole table into the store's one record.
	 */
	public synchronized void save() {
		RecordStore rs = null;
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(this.order.size());
			for (int i = 0; i < this.order.size(); i++) {
				String key = (String) this.order.elementAt(i);
				out.writeUTF(key);
				out.writeUTF((String) this.table.get(key));
			}
			byte[] data = bytes.toByteArray();
			rs = RecordStore.openRecordStore(this.name, true);
			RecordEnumeration re = rs.enumerateRecords(null, null, false);
			if (re.hasNextElement()) {
				rs.setRecord(re.nextRecordId(), data, 0, data.length);
			} else {
				rs.addRecord(data, 0, data.length);
			}
			re.destroy();
		} catch (Exception e) {
		} finally {
			close(rs);
		}
	}

	private Vector copyOrder() {
		Vector copy = new Vector(this.order.size());
		for (int i = 0; i < this.order.size(); i++) {
			copy.addElement(this.order.elementAt(i));
		}
		return copy;
	}

	private static void close(RecordStore rs) {
		if (rs != null) {
			try {
				rs.closeRecordStore();
			} catch (Exception e) {
			}
		}
	}
}
