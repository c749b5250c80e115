/*
 * Part of the stand-in content server (see StandIn): reads the content folder (stubs/content) on
 * each request and builds the XML documents the client parses (appauth settings, channel pages,
 * ad lists). ASCII only, no declaration, no whitespace between elements.
 */
package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

final class Content {
    final File dir;

    Content(File dir) {
        this.dir = dir;
    }

    /** The text lines of a content file without blanks and '#' comments. */
    private List<String> lines(String name) throws IOException {
        File f = new File(dir, name);
        if (!f.isFile()) throw new StandIn.Fail(404, "no " + name);
        List<String> out = new ArrayList<String>();
        for (String l : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
            if (!l.trim().isEmpty() && !l.startsWith("#")) out.add(l.trim());
        }
        return out;
    }

    private Properties props(String name) throws IOException {
        File f = new File(dir, name);
        if (!f.isFile()) throw new StandIn.Fail(404, "no " + name);
        Properties p = new Properties();
        InputStream in = new FileInputStream(f);
        try {
            p.load(in);
        } finally {
            in.close();
        }
        return p;
    }

    Map<String, String> settings() throws IOException {
        Map<String, String> s = new LinkedHashMap<String, String>();
        for (String l : lines("settings.txt")) {
            int eq = l.indexOf('=');
            if (eq > 0 && eq < l.length() - 1) s.put(l.substring(0, eq).trim(), l.substring(eq + 1).trim());
        }
        if (s.containsKey("securejms")) {
            throw new IllegalStateException("settings.txt names securejms: the stand-in cannot serve encrypted appauth");
        }
        return s;
    }

    /** The appauth document: URL settings from base, then settings.txt, profiles, packages, ads. */
    String auth(String base) throws IOException {
        StringBuilder x = new StringBuilder("<rsp>");
        String[][] urls = {{"mserver", ""}, {"cdn.local.channels", "cdn/channels/"}, {"cdn.local.thumbs", "cdn/thumbs/"},
                {"cdn.local.clips", "cdn/clips/"}, {"ad.publishers.url", "ads/pub/"}, {"ad.creatives.url", "ads/creatives/"}};
        for (String[] u : urls) avp(x, u[0], base + u[1]);
        avp(x, "cdnkey.default", "local");
        Map<String, String> s = settings();
        for (Map.Entry<String, String> e : s.entrySet()) {
            if (!e.getKey().equals("latestver") && !e.getKey().equals("blockedvers")) avp(x, e.getKey(), e.getValue());
        }
        String def = null;
        for (String l : lines("profiles.txt")) {
            String[] f = l.split("\\s+");
            if (def == null) def = f[0];
            x.append("<xcodes id=\"").append(esc(f[0])).append("\" qlt=\"").append(esc(f[3])).append("\" init=\"").append(esc(f[4]))
                    .append("\" a=\"").append(esc(f[1])).append("\" v=\"").append(esc(f[2])).append("\">").append(esc(f[5])).append("</xcodes>");
        }
        x.append("<defxcodes>").append(esc(def)).append("</defxcodes>");
        for (String l : lines("packages.txt")) {
            x.append("<bpkg");
            for (String kv : l.split(";")) {
                int eq = kv.indexOf('=');
                if (eq > 0) x.append(' ').append(esc(kv.substring(0, eq).trim())).append("=\"").append(esc(kv.substring(eq + 1).trim())).append('"');
            }
            x.append("/>");
        }
        for (String k : new String[] {"latestver", "blockedvers"}) {
            if (s.containsKey(k)) x.append('<').append(k).append('>').append(esc(s.get(k))).append("</").append(k).append('>');
        }
        List<Properties> ads = ads(null);
        x.append(adsXml(base, ads.isEmpty() ? ads : ads.subList(0, 1), ads.size()));
        return x.append("</rsp>").toString();
    }

    private static void avp(StringBuilder x, String k, String v) {
        x.append("<avp a=\"").append(esc(k)).append("\">").append(esc(v)).append("</avp>");
    }

    /** Page `page` of channel `id`: pagesize entries (default 8) with computed paging links. */
    String channel(String base, String id, int page) throws IOException {
        String title = id;
        int size = 8;
        List<String[]> items = new ArrayList<String[]>();
        for (String l : lines("channels/" + id + ".txt")) {
            if (l.startsWith("title=")) title = l.substring(6);
            else if (l.startsWith("pagesize=")) size = Integer.parseInt(l.substring(9).trim());
            else items.add(l.split("\\s+", 2));
        }
        int from = (page - 1) * size;
        if (page < 1 || (page > 1 && from >= items.size())) throw new StandIn.Fail(404, "no page " + page + " of " + id);
        StringBuilder x = new StringBuilder("<channel><title>").append(esc(title)).append("</title>");
        if (page > 1) x.append("<link href=\"").append(esc(id)).append("/page").append(page - 1).append(".xml\">&lt; Prev</link>");
        String profids = lines("profiles.txt").get(0).split("\\s+")[5];
        for (String[] it : items.subList(from, Math.min(from + size, items.size()))) {
            String thumb = base + "cdn/thumbs/" + it[1] + "/100x80.jpg";
            if (it[0].equals("clip") && clip(it[1]).getProperty("action") != null) {
                Properties c = clip(it[1]);
                x.append("<link action=\"").append(esc(c.getProperty("action"))).append("\" id=\"").append(esc(it[1])).append("\" thumb=\"")
                        .append(esc(thumb)).append("\" des=\"").append(esc(c.getProperty("des", ""))).append("\">").append(esc(c.getProperty("title", it[1]))).append("</link>");
            } else if (it[0].equals("clip")) {
                Properties c = clip(it[1]);
                x.append("<link stream=\"").append(esc(it[1])).append("\" durs=\"").append(esc(c.getProperty("durs")))
                        .append("\" profids=\"").append(esc(c.getProperty("profids", profids))).append("\" des=\"")
                        .append(esc(c.getProperty("des", ""))).append("\" thumb=\"").append(esc(thumb)).append('"');
                for (String k : new String[] {"ext", "bpkg", "geoallow", "geoblock"}) {
                    if (c.getProperty(k) != null) x.append(' ').append(k).append("=\"").append(esc(c.getProperty(k))).append('"');
                }
                x.append('>').append(esc(c.getProperty("title", it[1]))).append("</link>");
            } else if (it[0].equals("channel")) {
                String t = it[1];
                for (String l : lines("channels/" + it[1] + ".txt")) {
                    if (l.startsWith("title=")) t = l.substring(6);
                }
                x.append("<link href=\"").append(esc(it[1])).append("/page1.xml\" thumb=\"").append(esc(thumb)).append("\">")
                        .append(esc(t)).append("</link>");
            }
        }
        if (from + size < items.size()) x.append("<link href=\"").append(esc(id)).append("/page").append(page + 1).append(".xml\">Next &gt;</link>");
        return x.append("</channel>").toString();
    }

    Properties clip(String id) throws IOException {
        return props("clips/" + id + ".properties");
    }

    static double[] durs(Properties clip) {
        String[] f = clip.getProperty("durs", "").split(",");
        double[] d = new double[f.length];
        for (int i = 0; i < f.length; i++) d[i] = Double.parseDouble(f[i].trim());
        return d;
    }

    /** The content's ads sorted by id (each with its "id"), only those of `slot` when given. */
    List<Properties> ads(String slot) throws IOException {
        List<Properties> out = new ArrayList<Properties>();
        String[] names = new File(dir, "ads").list();
        if (names == null) return out;
        Arrays.sort(names);
        for (String n : names) {
            if (!n.endsWith(".properties")) continue;
            Properties p = props("ads/" + n);
            p.setProperty("id", n.substring(0, n.length() - 11));
            if (slot == null || slot.equals(p.getProperty("slot"))) out.add(p);
        }
        return out;
    }

    String adsXml(String base, List<Properties> ads, int total) {
        StringBuilder x = new StringBuilder("<ads totalpages=\"").append(Math.max(1, total)).append("\" netads=\"0\">");
        for (Properties p : ads) {
            x.append("<ad id=\"").append(esc(p.getProperty("id"))).append("\" slot=\"").append(esc(p.getProperty("slot", "1")))
                    .append("\" type=\"cdn\" url=\"").append(esc(resolve(base, p.getProperty("url", "/")))).append("\"/>");
        }
        return x.append("</ads>").toString();
    }

    /** An absolute URL as is; a path is taken relative to the server's base. */
    static String resolve(String base, String url) {
        return url.startsWith("http") ? url : base + (url.startsWith("/") ? url.substring(1) : url);
    }

    static String esc(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '<') b.append("&lt;");
            else if (c == '>') b.append("&gt;");
            else if (c == '&') b.append("&amp;");
            else if (c == '"') b.append("&quot;");
            else if (c < 32 || c > 126) b.append("&#").append((int) c).append(';');
            else b.append(c);
        }
        return b.toString();
    }
}
