/*
 * Parses one product record from a Hashtable of strings into typed fields and answers a price for
 * a price type. Missing or bad values fall back to defaults instead of failing: revision 0,
 * expiryDays -1, and type 0 unless the type is "alc". The enforce and relax strings are split on
 * spaces into arrays. getPrice looks in multiPriceInfo when it is present and otherwise returns
 * the plain price.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public class ProductInfo {
	private String id;
	private String label;
	private String description;
	private int revision;
	/**
	 * type is 1 for "alc" and 0 for anything else, including a missing or empty value.
	 */
	private int type;
	/**
	 * Holds -1 when expiry is missing or has no 'd'.
	 */
	private int expiryDays;
	private String price;
	private String currency;
	private String[] enforce;
	private String[] relax;
	private boolean multiPrice;
	private Hashtable multiPriceInfo;

	public ProductInfo(Hashtable item) {
		this.id = ((String) item.get("id"));
		this.label = ((String) item.get("label"));
		this.description = ((String) item.get("des"));
		this.price = ((String) item.get("price"));
		this.currency = ((String) item.get("cur"));
		String rev = (String) item.get("rev");
		// A missing or non-numeric "rev" leaves revision at 0.
		try {
			this.revision = Integer.parseInt(rev);
		} catch (Exception ex) {
			this.revision = 0;
		}
		String t = (String) item.get("type");
		if ((t == null) || (t.length() <= 0)) {
			this.type = 0;
		} else {
			if (t.equals("alc"))
				this.type = 1;
			else {
				this.type = 0;
			}
		}
		// expiry values end in 'd'; the number before it is kept
		String expiry = (String) item.get("expiry");
		try {
			// For example, "30d" gives 30. Without a 'd', indexOf returns -1, substring throws,
			// and expiryDays becomes -1; a missing key fails the same way.
			int idx = expiry.indexOf(100);
			expiry = expiry.substring(0, idx);
			this.expiryDays = Integer.parseInt(expiry);
		} catch (Exception ex) {
			this.expiryDays = -1;
		}
		if (item.containsKey("nstream")) {
			String nstream = (String) item.get("nstream");
			try {
				Integer.parseInt(nstream);
			} catch (Exception localException1) {
			}
		}
		if (item.containsKey("nsnw")) {
			String nsnw = (String) item.get("nsnw");
			try {
				Integer.parseInt(nsnw);
			} catch (Exception localException2) {
			}
		}
		if (item.containsKey("snwexpiry")) {
			String snwexpiry = (String) item.get("snwexpiry");
			try {
				int idx = snwexpiry.indexOf(100);
				snwexpiry = snwexpiry.substring(0, idx);
				Integer.parseInt(snwexpiry);
			} catch (Exception localException3) {
			}
		}
		// Without the key, enforce stays null rather than an empty array; relax below behaves the
		// same.
		if (item.containsKey("enforce")) {
			String enforce = (String) item.get("enforce");
			Vector v = new Vector();
			StringUtil.split(enforce, " ", v);
			this.enforce = new String[v.size()];
			v.copyInto(this.enforce);
		}
		if (item.containsKey("relax")) {
			String relax = (String) item.get("relax");
			Vector v = new Vector();
			StringUtil.split(relax, " ", v);
			this.relax = new String[v.size()];
			v.copyInto(this.relax);
		}
		// The value must be exactly "true". multiPriceInfo then takes whatever is under
		// "multipriceinfo", which may be null.
		if ((item.containsKey("multiprice"))
				&& (((String) item.get("multiprice")).equals("true"))) {
			this.multiPriceInfo = ((Hashtable) item.get("multipriceinfo"));
			this.multiPrice = true;
		} else {
			this.multiPrice = false;
		}
	}

	public final String getId() {
		return this.id;
	}

	public final String getLabel() {
		return this.label;
	}

	public final String getDescription() {
		return this.description;
	}

	public final int getRevision() {
		return this.revision;
	}

	public final int getType() {
		return this.type;
	}

	public final int getExpiryDays() {
		return this.expiryDays;
	}

	public final String getCurrency() {
		return this.currency;
	}

	public final String[] getEnforce() {
		return this.enforce;
	}

	public final String[] getRelax() {
		return this.relax;
	}

	public final boolean isMultiPrice() {
		return this.multiPrice;
	}

	/**
	 * With multi-price data and no type, the map's "price" entry is returned. With a type,
	 * "price.<type>" is tried, so type "sms" looks up "price.sms", and the plain price is the
	 * fallback. Without multi-price data, the plain price is returned for any type.
	 */
	public final String getPrice(String priceType) {
		if ((this.multiPriceInfo != null) && (priceType == null)) {
			return (String) this.multiPriceInfo.get("price");
		}
		if (this.multiPriceInfo == null) {
			return this.price;
		}
		String id = "price.";
		id = id + priceType;
		if ((this.multiPrice) && (this.multiPriceInfo != null)
				&& (this.multiPriceInfo.containsKey(id))) {
			return (String) this.multiPriceInfo.get(id);
		}
		return this.price;
	}

	/**
	 * Leaves every field at its language default, so expiryDays is 0 here, not -1.
	 */
	public ProductInfo() {
	}
}
