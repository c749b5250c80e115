package unnamed;

/**
 * One ad. slot "1" top banner, "2" bottom banner, "3" in-list banner, "4" interstitial, else any.
 * adId is the creative image URL and the cache key; action is the click URL. title is empty
 * unless a net ad brings a text: the list screens store it in a Hashtable, which takes no null.
 */
public class AdEntry {
	public String id;
	public String slot;
	public String type;
	public String adId;
	public String action;
	public String title = "";
	public boolean ready;

	public final boolean isType1() {
		return "1".equals(this.slot);
	}

	public final boolean isType2() {
		return "2".equals(this.slot);
	}

	public final boolean isType3() {
		return "3".equals(this.slot);
	}

	public final boolean isType4() {
		return "4".equals(this.slot);
	}

	public final boolean isAnyType() {
		return !isType1() && !isType2() && !isType3() && !isType4();
	}
}
