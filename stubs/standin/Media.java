/*
 * Part of the stand-in content server (see StandIn): stands in for the CDN's media. Thumbnails
 * and ad images are PNG (the only format MIDP guarantees), scaled from stubs/content/art/ID.png
 * or drawn as a blank placeholder; clip slices are the smallest 3GPP file the video device
 * stand-in reads a duration from (ftyp + moov/mvhd), padded to the slice's size at its bitrate.
 */
package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

final class Media {
    private static final Pattern SIZE = Pattern.compile("(\\d+)x(\\d+)\\.\\w+");
    private static final String[] AD_NAMES = {"s", "m", "l", "xl", "xxl"};
    private static final int[] AD_WIDTHS = {120, 168, 232, 292, 312};
    private static final int HEADER = 24 + 116;

    private Media() {
    }

    /** `name` is WxH.jpg (that size), s|m|l|xl|xxl.jpg (that width, aspect kept), else original. */
    static byte[] image(File art, String id, String name) throws IOException {
        System.setProperty("java.awt.headless", "true");
        BufferedImage src = art.isFile() ? ImageIO.read(art) : null;
        int w = src != null ? src.getWidth() : 100;
        int h = src != null ? src.getHeight() : 80;
        Matcher m = SIZE.matcher(name);
        if (m.matches()) {
            w = Integer.parseInt(m.group(1));
            h = Integer.parseInt(m.group(2));
        } else {
            for (int i = 0; i < AD_NAMES.length; i++) {
                if (name.equals(AD_NAMES[i] + ".jpg")) {
                    h = src != null ? AD_WIDTHS[i] * h / w : AD_WIDTHS[i] / 4;
                    w = AD_WIDTHS[i];
                }
            }
        }
        if (w < 1 || h < 1 || w > 2000 || h > 2000) throw new StandIn.Fail(400, "bad image size");
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        if (src != null) {
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(src, 0, 0, w, h, null);
        } else {
            int c = id.hashCode();
            g.setColor(new Color(128 + (c & 63), 128 + (c >> 6 & 63), 128 + (c >> 12 & 63)));
            g.fillRect(0, 0, w, h);
            g.setColor(Color.DARK_GRAY);
            g.drawRect(0, 0, w - 1, h - 1);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /**
     * A slice of `seconds` at `kbps`: ftyp, moov/mvhd (version 0, timescale 1000, duration in ms),
     * then an mdat of deterministic filler up to kbps*125*seconds bytes in all.
     */
    static byte[] slice(double seconds, int kbps) {
        int total = (int) Math.max(HEADER, Math.round(kbps * 125.0 * seconds));
        if (total - HEADER < 8) total = HEADER;
        ByteBuffer b = ByteBuffer.allocate(total);
        b.putInt(24).put(ascii("ftyp3gp4")).putInt(0x200).put(ascii("3gp4isom"));
        b.putInt(116).put(ascii("moov")).putInt(108).put(ascii("mvhd")).putInt(0).putInt(0).putInt(0);
        b.putInt(1000).putInt((int) Math.round(seconds * 1000)).putInt(0x10000).putShort((short) 0x100).put(new byte[10]);
        for (int v : new int[] {0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000}) b.putInt(v);
        b.put(new byte[24]).putInt(2);
        if (total > HEADER) {
            b.putInt(total - HEADER).put(ascii("mdat"));
            for (int i = 0; b.hasRemaining(); i++) b.put((byte) (i * 31 + 7));
        }
        return b.array();
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }
}
