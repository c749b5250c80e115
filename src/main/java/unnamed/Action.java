/*
 * Parses an action URI into a numeric type, a target and, for sms and smsto, an optional message
 * body. It also holds one shared random generator and a rounding helper.
 */
package unnamed;

import java.util.Random;

/**
 * A parsed action URI: tel 0, sms 1, smsto 2, http(s) 3, rtsp 4, anything else 5, none -1.
 */
public class Action {
	private static final Random random = new Random();

	private int type = -1;
	private String target;
	private String parameter;

	public Action(String uri) {
		if (uri == null || uri.length() == 0)
			return;
		if (uri.startsWith("tel:")) {
			this.type = 0;
			this.target = uri.substring(4);
		} else if (uri.startsWith("smsto:")) {
			this.type = 2;
			parseSms(uri.substring(6));
		} else if (uri.startsWith("sms:")) {
			this.type = 1;
			parseSms(uri.substring(4));
		} else if (uri.startsWith("http:") || uri.startsWith("https:")) {
			this.type = 3;
			this.target = uri;
		} else if (uri.startsWith("rtsp:")) {
			this.type = 4;
			this.target = uri;
		} else {
			this.type = 5;
			this.target = uri;
		}
	}

	private void parseSms(String rest) {
		// Example: rest "123?body=hi&x=1" gives q 3 and target "123". Then b is 4, the body starts
		// at 9 and ends at 11, so the parameter is "hi".
		int q = rest.indexOf('?');
		if (q < 0) {
			this.target = rest;
			return;
		}
		this.target = rest.substring(0, q);
		int b = rest.indexOf("body=", q);
		if (b >= 0) {
			int end = rest.indexOf('&', b);
			this.parameter = end < 0 ? rest.substring(b + 5) : rest.substring(b + 5, end);
		}
	}

	public final int getType() {
		return this.type;
	}

	public final String getTarget() {
		return this.target;
	}

	public final String getParameter() {
		return this.parameter;
	}

	/** 0..n-1 from one shared generator. */
	public static int randomInt(int n) {
		synchronized (random) {
			// nextInt can be negative and % keeps its sign, so -3 % 5 gives -3, and adding n maps
			// it to 2. An n of 0 throws ArithmeticException.
			int r = random.nextInt() % n;
			return r < 0 ? r + n : r;
		}
	}

	/** CLDC has no Math.round. */
	public static long round(double x) {
		// Halves round upward: 2.5 gives 3, and -2.5 gives -2.
		return (long) Math.floor(x + 0.5);
	}
}
