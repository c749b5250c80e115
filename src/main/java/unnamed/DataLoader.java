package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * The app's own preferences (terms accepted, volume steps) in the record store "jigprefs", and
 * the user's location as the server reported it (read from the settings store at call time).
 */
public final class DataLoader {
	private static final String STORE = "jigprefs";
	private static DataLoader instance;
	private boolean termsAccepted;
	private int steps;

	private DataLoader() {
	}

	/** The one instance; app may be null. */
	public static synchronized DataLoader getInstance(AppCore app) {
		if (instance == null)
			instance = new DataLoader();
		return instance;
	}

	/** Defaults: terms not accepted, volume 4 steps. */
	public void load() {
		termsAccepted = false;
		steps = 4;
	}

	/** Reads the saved record, if any, over the defaults. */
	public void restore() {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(STORE, false);
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
			termsAccepted = in.readBoolean();
			steps = in.readInt();
		} catch (Exception e) {
		} finally {
			close(rs);
		}
	}

	private void save() {
		RecordStore rs = null;
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeBoolean(termsAccepted);
			out.writeInt(steps);
			byte[] data = bytes.toByteArray();
			rs = RecordStore.openRecordStore(STORE, true);
			if (rs.getNumRecords() == 0)
				rs.addRecord(data, 0, data.length);
			else
				rs.setRecord(1, data, 0, data.length);
		} catch (Exception e) {
		} finally {
			close(rs);
		}
	}

	private static void close(RecordStore rs) {
		if (rs != null) {
			try {
				rs.closeRecordStore();
			} catch (Exception e) {
			}
		}
	}

	public boolean isTermsAccepted() {
		return termsAccepted;
	}

	/** Marks the terms accepted (or not) and saves at once. */
	public void setInitialized(boolean accepted) {
		termsAccepted = accepted;
		save();
	}

	/** Volume in steps of 15. */
	public int getSteps() {
		return steps;
	}

	public void setSteps(int steps) {
		this.steps = steps;
		save();
	}

	private static String setting(String key) {
		try {
			return ((PersistHash) ServiceRegistry.getInstance().lookup("PersistHashIntf")).getString(key);
		} catch (Exception e) {
			return null;
		}
	}

	public String getCountry() {
		return setting("country");
	}

	public String getLocation() {
		return getCountry();
	}

	public String getCountryCode() {
		return setting("ccode");
	}

	public String getCity() {
		return setting("city");
	}

	public long getServerTime() {
		return System.currentTimeMillis();
	}
}
