/*
 * Static helpers over UTF-8 strings. hash runs a self-contained MD5: md5 pads and compresses, and
 * hash turns the 16 bytes into hex. digest and deriveKey both go through hash, and decrypt feeds
 * base64 decoding into RC4. The only shared state is the constant tables SHIFT and K, filled once
 * when the class loads, so calls need no order.
 */
package unnamed;

/**
 * Digests and the cipher of the secure settings. transform leaves its input as it is.
 */
public final class Crypto {
	private static final int[] SHIFT = { 7, 12, 17, 22, 5, 9, 14, 20, 4, 11, 16, 23, 6, 10, 15, 21 };
	private static final int[] K = new int[64];

	static {
		// K[i] = floor(abs(sin(i + 1)) * 2^32), the MD5 table.
		for (int i = 0; i < 64; i++) {
			// Casting through long keeps the low 32 bits of values above Integer.MAX_VALUE, where
			// a direct double-to-int cast would clamp them.
			K[i] = (int) (long) (Math.abs(Math.sin(i + 1)) * 4294967296.0);
		}
	}

	private Crypto() {
	}

	public static String transform(String s) {
		return s;
	}

	/**
	 * Lowercase hex MD5 of the UTF-8 bytes.
	 */
	public static String hash(String s) {
		byte[] d = md5(utf8(s));
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < d.length; i++) {
			// Masking after the shift strips the sign extension of negative bytes, so each byte
			// gives exactly two digits, 32 in all.
			sb.append("0123456789abcdef".charAt((d[i] >> 4) & 15)).append("0123456789abcdef".charAt(d[i] & 15));
		}
		return sb.toString();
	}

	public static String digest(String s) {
		return hash(s);
	}

	public static String deriveKey(String salt, String key) {
		// A null salt or key counts as empty, so deriveKey(null, "k") equals hash("k").
		return hash((salt == null ? "" : salt) + (key == null ? "" : key));
	}

	/**
	 * Base64-decodes data, deciphers it with RC4 keyed by the UTF-8 key bytes and returns the
	 * UTF-8 text.
	 */
	public static String decrypt(String data, String key) {
		byte[] buf = base64(data);
		byte[] k = utf8(key);
		int[] st = new int[256];
		for (int i = 0; i < 256; i++) {
			st[i] = i;
		}
		for (int i = 0, j = 0; i < 256; i++) {
			// The key bytes repeat through i % k.length; an empty key makes this throw
			// ArithmeticException.
			j = (j + st[i] + (k[i % k.length] & 0xff)) & 0xff;
			int t = st[i];
			st[i] = st[j];
			st[j] = t;
		}
		for (int n = 0, i = 0, j = 0; n < buf.length; n++) {
			i = (i + 1) & 0xff;
			j = (j + st[i]) & 0xff;
			int t = st[i];
			st[i] = st[j];
			st[j] = t;
			buf[n] ^= st[(st[i] + st[j]) & 0xff];
		}
		try {
			return new String(buf, "UTF-8");
		} catch (Exception e) {
			return new String(buf);
		}
	}

	private static byte[] utf8(String s) {
		try {
			return s.getBytes("UTF-8");
		} catch (Exception e) {
			return s.getBytes();
		}
	}

	private static byte[] base64(String s) {
		String abc = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
		// Sized with slack above three bytes per four characters; the exact count n is copied out
		// at the end.
		byte[] out = new byte[s.length() * 3 / 4 + 3];
		int n = 0, bits = 0, acc = 0;
		for (int i = 0; i < s.length(); i++) {
			int v = abc.indexOf(s.charAt(i));
			// Characters outside the alphabet, '=' padding and line breaks included, are skipped,
			// so "TWE=" yields two bytes.
			if (v < 0) {
				continue;
			}
			acc = (acc << 6) | v;
			bits += 6;
			if (bits >= 8) {
				bits -= 8;
				out[n++] = (byte) (acc >> bits);
			}
		}
		byte[] r = new byte[n];
		System.arraycopy(out, 0, r, 0, n);
		return r;
	}

	private static byte[] md5(byte[] msg) {
		// Leaves room for the message, the 0x80 marker and an 8-byte length: 55 bytes fit one
		// 64-byte block, 56 need two.
		int blocks = (msg.length + 8) / 64 + 1;
		byte[] p = new byte[blocks * 64];
		System.arraycopy(msg, 0, p, 0, msg.length);
		p[msg.length] = (byte) 0x80;
		long bits = (long) msg.length * 8;
		for (int i = 0; i < 8; i++) {
			// The bit length is stored little-endian in the last 8 bytes.
			p[p.length - 8 + i] = (byte) (bits >>> (8 * i));
		}
		int a0 = 0x67452301, b0 = 0xefcdab89, c0 = 0x98badcfe, d0 = 0x10325476;
		int[] w = new int[16];
		for (int blk = 0; blk < blocks; blk++) {
			for (int i = 0; i < 16; i++) {
				int o = blk * 64 + i * 4;
				w[i] = (p[o] & 0xff) | ((p[o + 1] & 0xff) << 8) | ((p[o + 2] & 0xff) << 16) | ((p[o + 3] & 0xff) << 24);
			}
			int a = a0, b = b0, c = c0, d = d0;
			for (int i = 0; i < 64; i++) {
				int f, g;
				if (i < 16) {
					f = (b & c) | (~b & d);
					g = i;
				} else if (i < 32) {
					f = (d & b) | (~d & c);
					g = (5 * i + 1) & 15;
				} else if (i < 48) {
					f = b ^ c ^ d;
					g = (3 * i + 5) & 15;
				} else {
					f = c ^ (b | ~d);
					g = (7 * i) & 15;
				}
				int t = d;
				d = c;
				c = b;
				int x = a + f + K[i] + w[g];
				// Each 16-step round cycles through four shifts by i & 3; for example, step 17
				// takes SHIFT[5].
				int r = SHIFT[(i >> 4) * 4 + (i & 3)];
				b = b + ((x << r) | (x >>> (32 - r)));
				a = t;
			}
			a0 += a;
			b0 += b;
			c0 += c;
			d0 += d;
		}
		byte[] out = new byte[16];
		int[] h = { a0, b0, c0, d0 };
		for (int i = 0; i < 16; i++) {
			// The output is little-endian per word: the low byte of a0 first, then b0, c0 and d0.
			out[i] = (byte) (h[i >> 2] >>> (8 * (i & 3)));
		}
		return out;
	}
}
