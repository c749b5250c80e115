/*
 * Translates stream event codes into StateCallback result codes and forwards the payload
 * unchanged, except for code 9.
 */
package unnamed;

public final class MessageDispatcher implements StreamEventListener {
  private StateCallback target;

  public MessageDispatcher(final StateCallback returner) {
    target = returner;
  }

  public final void onEvent(final int cmdType, final Object args) {
    // Codes 1, 2, 3 and 5 pass through. 8 becomes 6, 9 becomes 7, 10 becomes 8, 11 becomes 9 and
    // 13 becomes 10. Any other code produces no callback.
    switch (cmdType) {
      case 11:
        target.onResult(args, 9);
        break;

      case 1:
        target.onResult(args, 1);
        break;

      case 2:
        target.onResult(args, 2);
        break;

      case 3:
        target.onResult(args, 3);
        break;

      case 5:
        target.onResult(args, 5);
        break;

      case 13:
        target.onResult(args, 10);
        break;

      case 10:
        target.onResult(args, 8);
        break;

      case 8:
        target.onResult(args, 6);
        break;

      case 9: {
        // Removes the retry counter key before forwarding. A payload that is not a ParamMap is
        // forwarded as is.
        try {
          ParamMap pm = (ParamMap) args;
          pm.remove("core.retrycnt");
        } catch (final Exception e) {
        }

        target.onResult(args, 7);
      }
      break;

    }
  }
}
