/*
 * Turns billing results into screens and follow-up requests. dispatchAll and dispatchRequest add
 * product entries to the EntitlementManager. handleResult switches on a result code n, using the
 * request kind n2 and the string s. It either shows a processing screen and sends the next
 * CoreManager.requestBilling step, or shows a final message on the BuyPackageScreen. A
 * "responsemsg" in the transaction replaces the default text of each final message.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class ResponseDispatcher implements StatusCodes
{
    private EntitlementManager manager;
    private BuyPackageScreen display;
    
    public ResponseDispatcher(final EntitlementManager manager, final BuyPackageScreen display) {
        this.manager = manager;
        this.display = display;
    }
    
    /**
     * Null or empty vectors are ignored. Each element is treated as a ProductInfo, so any other
     * type raises ClassCastException.
     */
    public final void dispatchAll(final Vector vector) {
        if (vector == null || vector.size() <= 0) {
            return;
        }
        final Enumeration<ProductInfo> elements = vector.elements();
        while (elements.hasMoreElements()) {
            this.manager.addItem(elements.nextElement());
        }
    }
    
    /**
     * If building a ProductInfo from the table throws, nothing is added and the error is dropped.
     */
    public final void dispatchRequest(final Hashtable hashtable) {
        try {
            this.manager.addItem(new ProductInfo(hashtable));
        }
        catch (Exception ex) {}
    }
    
    public final void handleResult(final int n, final int n2, final String s, final ParamMap paramMap) {
        String s2;
        // A null transaction makes this lookup throw, which leaves the message null.
        try {
            s2 = (String)paramMap.get("responsemsg");
        }
        catch (Exception ex) {
            s2 = null;
        }
        switch (n) {
            case 1: {
                // Only kind 6 acts here. It stores the session id from "carrierid" and, when
                // present, the last channel from "bparams", then rebuilds and shows the buy screen
                // from state 1.
                if (n2 == 6) {
                    AppCore.getInstance().setSessionId((String)paramMap.get("carrierid"));
                    try {
                        final String s3 = (String)paramMap.get("bparams");
                        if (s3 != null) {
                            AppCore.getInstance().setLastChannel(s3);
                        }
                    }
                    catch (Exception ex2) {}
                    this.display.resetState(1);
                    this.display.buildScreen();
                    this.display.show();
                    return;
                }
                break;
            }
            case 3: {
                // Kind 4 leads to billing step 5 and kind 0 to step 1; other kinds do nothing. If
                // a request throws, the processing screen stays up.
                if (n2 == 4) {
                    try {
                        this.display.showProcessing("Loading Info..", "Loading...");
                        CoreManager.getInstance().requestBilling(5, paramMap, null, s, null, 0, -1);
                        return;
                    }
                    catch (Exception ex3) {
                        return;
                    }
                }
                if (n2 == 0) {
                    try {
                        this.display.showProcessing("Contacting server..", "Processing...");
                        CoreManager.getInstance().requestBilling(1, paramMap, null, s, null, 0, -1);
                        return;
                    }
                    catch (Exception ex4) {
                        return;
                    }
                }
                break;
            }
            case 4: {
                try {
                    // Any s other than null or "getcarrier" sends step 2. Those two values send
                    // step 6 instead, and break leaves the switch without running the success
                    // case.
                    if (s != null && !s.equals("getcarrier")) {
                        this.display.showProcessing("Completing process..", "Processing...");
                        CoreManager.getInstance().requestBilling(2, paramMap, null, s, null, 0, -1);
                        return;
                    }
                    this.display.showProcessing("Loading Info..", "Loading...");
                    CoreManager.getInstance().requestBilling(6, paramMap, null, s, null, 0, -1);
                    break;
                }
                catch (Exception ex5) {
                    return;
                }
            }
            case 0: {
                // On success the purchase is stored, the result is shown with code 4, and the
                // feature list is refreshed.
                this.manager.storePurchase(paramMap);
                if (s2 == null) {
                    s2 = "Purchase completed successfully, enjoy watching videos from this package.";
                }
                this.display.showResult(s2, 4);
                AppCore.getInstance().getFeatures().refresh();
                break;
            }
            case 2: {
                if (s2 == null) {
                    s2 = "Purchase failed. Please try again later.";
                    // Example: n2 = 5 with no "responsemsg" shows the loading error, not the
                    // purchase failure, with code 3.
                    if (n2 == 4 || n2 == 5 || n2 == 6) {
                        s2 = "Error loading information. Please try again later.";
                    }
                }
                this.display.showResult(s2, 3);
                break;
            }
            case 6: {
                // Codes 5, 6, 10 and 11 show their message with 1; codes 7, 8 and 9 use 3.
                // Unlisted codes show nothing.
                this.display.showResult((s2 == null) ? "Transaction failed. Please try again later." : s2, 1);
                break;
            }
            case 5: {
                this.display.showResult((s2 == null) ? "Transaction failed. Please try again." : s2, 1);
                break;
            }
            case 10: {
                this.display.showResult((s2 == null) ? "Error in transaction. Please re-start the application and try again." : s2, 1);
                break;
            }
            case 9: {
                this.display.showResult((s2 == null) ? "Error in transaction. Please try later." : s2, 3);
                break;
            }
            case 8: {
                this.display.showResult((s2 == null) ? "Transaction failed. Please re-start the application and try again later." : s2, 3);
                break;
            }
            case 7: {
                this.display.showResult((s2 == null) ? "Transaction failed. Please re-start the application and try again later." : s2, 3);
                break;
            }
            case 11: {
                this.display.showResult((s2 == null) ? "Transaction failed. Your connection may be too slow. Please try later." : s2, 1);
                break;
            }
        }
    }
}
