/*
 * Hashtable of parameters. copy builds a new ParamMap that shares the same keys and values, and
 * getDefaultValue returns null.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

public class ParamMap extends Hashtable {
  public static String getDefaultValue() {
    return null;
  }

  public ParamMap copy() {
    ParamMap newArgs = new ParamMap();

    Enumeration it = keys();
    while (it.hasMoreElements()) {
      Object item = it.nextElement();
      newArgs.put(item, get(item));
    }

    return newArgs;
  }
}
