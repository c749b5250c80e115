/*
 * Keeps registered products by id and the user's purchase records. Records are comma-separated
 * key=value strings in an in-memory table, loaded from a persistent hash at construction.
 * sendRequest forwards billing requests and storePurchase records responses. purge drops expired
 * records and adds entries for products that pass the country check, and noneOwned tests
 * ownership.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public final class EntitlementManager {
  private Hashtable purchases = new Hashtable();
  private final AppCore manager = AppCore.getInstance();

  private BuyPackageScreen store;
  private ResponseDispatcher helper;
  private Hashtable items = new Hashtable(6);

  private PersistentHash storage;

  /**
   * storage is always null here, so the fixed namespace is always loaded. A failure leaves
   * purchases as an empty table.
   */
  public EntitlementManager() {
    store = new BuyPackageScreen();
    helper = new ResponseDispatcher(this, store);

    try {
      String id = (storage != null) ? null : "jigpurchased";
      if (id != null) {
        storage = new PersistentHash();
        storage.setNamespace(id);
        purchases = storage.asHashtable();
        if (purchases == null)
          purchases = new Hashtable();
      }
    } catch (final Exception ex) {
    }
  }

  public final BuyPackageScreen getStore() {
    return store;
  }

  public final ResponseDispatcher getHelper() {
    return helper;
  }

  /**
   * Null products or ids are ignored, and a later product with the same id replaces the earlier
   * one.
   */
  public final void addItem(final ProductInfo info) {
    if (info == null || info.getId() == null)
      return;

    items.put(info.getId(), info);
  }

  public final ProductInfo findItem(final String id) {
    if (items == null || items.size() <= 0 || id == null)
      return null;

    return (ProductInfo) (items.get(id));
  }

  /**
   * itemId must name a registered product, because its revision is read unconditionally. The
   * package key is a Crypto.digest of the utility version, the current time and a suffix that
   * depends on whether params has an id, so it differs across milliseconds.
   */
  public final void sendRequest(final int transactionType, final Object callback, final Hashtable params, final String itemId, final int mode)
      throws IOException, PurchaseException {
    int packageRevision = findItem(itemId).getRevision();

    final CoreManager manager = this.manager.getServerClient();
    final Hashtable localParams = params;
    String itemPrefix = null;
    if (localParams.containsKey((Object) "id")) {
      itemPrefix = "" + localParams.get((Object) "id");
    }
    final String result = ((Utils) ServiceRegistry.getInstance().lookup("UtilsIntf.class.getName()")).getVersion()
        + System.currentTimeMillis() + (itemPrefix != null ? "minezo" : itemPrefix);
    String packageKey = itemPrefix == null ? Crypto.digest(result) : Crypto.digest(result);
    manager.requestBilling(transactionType, null, params, packageKey, itemId, packageRevision, mode);
  }

  /**
   * Returns false when bpkgid names no product or saving throws. Fields are added only when
   * present, and bexpiry comes last. Example: s1, p1 of type 1, clips c9, label Gold, rev 2,
   * expiry 30, bexpiry 5000 give
   * bsession=s1,id=p1,clipid=c9,label=Gold,rev=2,expiry=30,bexpiry=5000 under key p1.c9.
   */
  public final boolean storePurchase(final ParamMap response) {
    String bid = (String) (response.get((Object) "bsession"));
    ProductInfo pVersion = null;
    if ((pVersion = findItem((String) (response.get((Object) "bpkgid")))) == null)
      return false;

    String originalText = null;
    originalText = (String) (response.get((Object) "bexpiry"));

    final String suffix = "";
    String dataList = new String(suffix);

    try {
      String versionInfo = pVersion.getId();
      String versionLabel = pVersion.getLabel();
      int version = pVersion.getRevision();
      int length = pVersion.getExpiryDays();
      String mainText = (String) (response.get((Object) "clips"));

      if (bid != null)
        dataList += ("bsession=" + bid + ",");
      if (versionInfo != null)
        dataList += ("id=" + versionInfo + ",");
      if (mainText != null)
        dataList += ("clipid=" + mainText + ",");
      if (versionLabel != null)
        dataList += ("label=" + versionLabel + ",");
      if (version != -1)
        dataList += ("rev=" + version + ",");
      if (length != -1)
        dataList += ("expiry=" + length + ",");
      if (originalText != null)
        dataList += ("bexpiry=" + originalText);

      String issueText = versionInfo;
      if (pVersion.getType() == 1)
        issueText += ("." + mainText);
      purchases.put(issueText, dataList);
      storage.put(issueText, dataList);
    } catch (final Exception ex) {
      return false;
    }

    return true;
  }

  /**
   * Returns true for an empty, null, "null" or "unknown" country, or for an unregistered package.
   * Otherwise the last package decides. With an enforce list, a matching country gives false and
   * no match gives true. With only a relax list, a match gives true. With neither list, the result
   * is false. Example: country IN with enforce US, IN gives false.
   */
  private static boolean isRestricted(final String[] packages) {
    final String userCountry = AppCore.getInstance().getDataLoader()
        .getCountry();

    if (userCountry == null || userCountry.length() <= 0 || userCountry.equalsIgnoreCase("null") || userCountry.equalsIgnoreCase("unknown"))
      return true;

    boolean countryMismatch = false;

    for (int pkgIdx = 0; pkgIdx < packages.length; pkgIdx++) {
      String pkgName = packages[pkgIdx];
      ProductInfo packInfo = AppCore.getInstance().getFeatures().getEntitlements().findItem(pkgName);

      if (packInfo == null) {
        countryMismatch = true;
        break;
      }

      String[] enforceCountries = packInfo.getEnforce();
      String[] relaxCountries = packInfo.getRelax();

      if ((enforceCountries == null || enforceCountries.length <= 0) && (relaxCountries == null || relaxCountries.length <= 0))
        countryMismatch = false;

      if (enforceCountries != null && enforceCountries.length > 0) {
        for (int co = 0; co < enforceCountries.length; co++) {
          if (userCountry.equalsIgnoreCase(enforceCountries[co])) {
            countryMismatch = false;
            break;
          } else {
            countryMismatch = true;
            continue;
          }
        }
      } else if (relaxCountries != null && relaxCountries.length > 0) {
        for (int co = 0; co < relaxCountries.length; co++) {
          if (userCountry.equalsIgnoreCase(relaxCountries[co])) {
            countryMismatch = true;
            break;
          } else {
            countryMismatch = false;
            continue;
          }
        }
      }
    }

    return countryMismatch;
  }

  /**
   * A record is removed only when isRestricted is false for its key and its bexpiry has passed.
   * Non-type-1 products without a record get an id-to-id entry when isRestricted is true. Only the
   * in-memory table changes.
   */
  public final void purge() {
    if (purchases == null)
      return;

    final Enumeration atore = purchases.keys();
    while (atore.hasMoreElements()) {
      final String astore = (String) (atore.nextElement());
      final String[] pAr = { astore };
      boolean hasToAdd = isRestricted(pAr);
      if (!hasToAdd) {
        String purInfo = (String) (purchases.get(astore));
        hasToAdd = purInfo == null || purInfo.indexOf("bexpiry") == -1 || !isExpired(purInfo);
      }

      if (!hasToAdd) {
        purchases.remove(astore);
      }
    }

    final Enumeration itrain = items.keys();
    while (itrain.hasMoreElements()) {
      final String packageId = (String) (itrain.nextElement());
      if (!purchases.containsKey((Object) packageId) && findItem(packageId).getType() != 1) {
        final String[] req = { packageId };
        final boolean addNew = isRestricted(req);
        if (addNew)
          purchases.put((Object) packageId, (Object) packageId);
      }
    }
  }

  // The expiry time is the value after the last '=' in the stored record
  private final boolean isExpired(final String pinfo) {
    // Example: bexpiry=5000 against server time 6000 counts as expired. Parse or other failures
    // count as not expired.
    try {
      String expiry1 = pinfo.substring(pinfo.lastIndexOf('=') + 1);

      long expiry2 = Long.parseLong(expiry1);
      long timeleft = manager.getDataLoader()
          .getServerTime();

      int sta = new Long(expiry2).compareTo(Long.valueOf(timeleft));

      if (sta < 0) {
        return true;
      }
    } catch (Exception expEx) {
      return false;
    }

    return false;
  }

  /**
   * Returns false for a null array, or once any product has a record under its id or under id.cid,
   * the type-1 key.
   */
  public final boolean noneOwned(final String[] reqs, final String cid) {
    if (reqs == null)
      return false;

    for (int cn = 0; cn < reqs.length; cn++) {
      if (purchases.containsKey((Object) reqs[cn]) || purchases.containsKey((Object) (reqs[cn] + "." + cid)))
        return false;
    }

    return true;
  }

}
