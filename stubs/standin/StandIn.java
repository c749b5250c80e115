/*
 * Stand-in for the outside services the Minezo client talks to, none of which can be had: the
 * vendor's content/settings server (appsync uuid, appauth settings, event ping, e-mail events),
 * its CDN (channel pages, thumbnails, clip slices), the ad publisher and ad server (ad list, net
 * ad, ad images, ad click redirect) and the billing service, which always answers unpaid
 * ("failed"). Plain JDK HTTP server bound to 127.0.0.1 only; every reply is computed from the
 * request and the content folder (stubs/content), URLs from the address the request came to.
 * Usage: java -cp target/classes standin.StandIn [port=8080] [contentDir=stubs/content]
 * Logs: one line per request on stdout; pings and e-mails go to target/standin/.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StandIn implements HttpHandler {
    private static final Pattern PAGE = Pattern.compile("([^/]+)/page(\\d+)\\.xml");
    private static final Pattern SLICE = Pattern.compile("([^/]+)/(\\d+)/(\\d+)\\.(\\w+)");
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    private final HttpServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final Content content;
    private final File logDir;

    /** A reply other than 200 with a short text body. */
    static final class Fail extends RuntimeException {
        final int code;

        Fail(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    public StandIn(int port, File contentDir, File logDir) throws IOException {
        this.content = new Content(contentDir);
        content.settings(); // refuses content that names securejms
        this.logDir = logDir;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.setExecutor(pool);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        System.setProperty("java.awt.headless", "true");
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File dir = new File(args.length > 1 ? args[1] : "stubs/content");
        StandIn s = new StandIn(port, dir, new File("target/standin"));
        System.out.println("stand-in server on http://127.0.0.1:" + s.port() + "/ content " + dir);
    }

    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath();
        int code = 200;
        long len = 0;
        try {
            String host = ex.getRequestHeaders().getFirst("Host");
            String base = "http://" + (host != null ? host : "127.0.0.1:" + port()) + "/";
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            byte[] body = null;
            String type = "text/xml";
            if (path.equals("/api/uuid")) {
                body = xml("<rsp><uuid>" + UUID.randomUUID() + "</uuid></rsp>");
            } else if (path.equals("/api/mobiapp/appauth")) {
                if ("true".equals(q.get("sec"))) {
                    System.out.println("appauth asked for an encrypted reply (stored securejms): clear the emulator's record stores");
                    throw new Fail(400, "encrypted appauth is not served");
                }
                body = xml(content.auth(base));
            } else if (path.startsWith("/cdn/channels/")) {
                Matcher m = match(PAGE, path.substring(14));
                body = xml(content.channel(base, m.group(1), Integer.parseInt(m.group(2))));
            } else if (path.startsWith("/cdn/thumbs/") || path.startsWith("/ads/creatives/")) {
                String[] p = path.substring(path.startsWith("/cdn") ? 12 : 15).split("/");
                if (p.length != 2) throw new Fail(404, "no such image");
                body = Media.image(new File(content.dir, "art/" + p[0] + ".png"), p[0], p[1]);
                type = "image/png";
            } else if (path.startsWith("/cdn/clips/")) {
                Matcher m = match(SLICE, path.substring(11));
                double[] durs = Content.durs(content.clip(m.group(1)));
                int n = Integer.parseInt(m.group(3));
                if (n < 1 || n > durs.length) throw new Fail(404, "no such slice");
                body = Media.slice(durs[n - 1], Integer.parseInt(m.group(2)));
                type = m.group(4).equals("mp4") ? "video/mp4" : m.group(4).equals("3gp") ? "video/3gpp" : "application/octet-stream";
                int[] r = range(ex, body.length);
                code = r[0];
                if (code != 200) body = Arrays.copyOfRange(body, r[1], r[2]);
            } else if (path.startsWith("/ads/pub/")) {
                Matcher m = match(Pattern.compile("[^/]+/f(\\d+)\\.xml"), path.substring(9));
                List<Properties> ads = content.ads(null);
                int n = Integer.parseInt(m.group(1));
                body = xml(content.adsXml(base, n >= 1 && n <= ads.size() ? ads.subList(n - 1, n) : new ArrayList<Properties>(), ads.size()));
            } else if (path.equals("/api/ad/adreq")) {
                List<Properties> ads = content.ads(q.get("slot"));
                body = xml(content.adsXml(base, ads, ads.size()));
            } else if (path.equals("/api/mobiapp/adredir")) {
                String to = null;
                for (Properties ad : content.ads(null)) {
                    if (ad.getProperty("id").equals(q.get("id"))) to = Content.resolve(base, ad.getProperty("url"));
                }
                String raw = ex.getRequestURI().getRawQuery();
                int at = raw == null ? -1 : raw.indexOf("lurl=");
                if (to == null && at >= 0) {
                    int end = raw.indexOf("&iid=", at);
                    to = raw.substring(at + 5, end < 0 ? raw.length() : end);
                }
                if (to == null || to.isEmpty()) throw new Fail(404, "no landing URL");
                ex.getResponseHeaders().set("Location", to);
                code = 302;
                body = new byte[0];
                type = "text/plain";
            } else if (path.equals("/api/mobiapp/ping")) {
                body = ping(read(ex)).getBytes(StandardCharsets.US_ASCII);
                type = "text/plain";
            } else if (path.equals("/api/events")) {
                body = xml("<rsp><id>" + mail(read(ex)) + "</id></rsp>");
            } else if (path.startsWith("/api/billing/")) {
                String session = q.get("session");
                body = xml("<rsp type=\"" + Content.esc(path.substring(path.lastIndexOf('/') + 1)) + "\" status=\"failed\""
                        + (session != null ? " session=\"" + Content.esc(session) + "\"" : "") + "/>");
            } else if (path.equals("/")) {
                body = "Minezo stand-in server (ad landing page)\n".getBytes(StandardCharsets.US_ASCII);
                type = "text/plain";
            } else {
                throw new Fail(404, "not served by the stand-in");
            }
            ex.getResponseHeaders().set("Content-Type", type);
            len = body.length;
            send(ex, code, body);
        } catch (Exception e) {
            code = e instanceof Fail ? ((Fail) e).code : e instanceof NumberFormatException ? 400 : 500;
            byte[] body = (code + " " + e.getMessage() + "\n").getBytes(StandardCharsets.US_ASCII);
            ex.getResponseHeaders().set("Content-Type", "text/plain");
            len = body.length;
            try {
                send(ex, code, body);
            } catch (IOException ignored) {
            }
        } finally {
            System.out.println(new Date() + " " + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + code + " " + len);
            ex.close();
        }
    }

    private static Matcher match(Pattern p, String s) {
        Matcher m = p.matcher(s);
        if (!m.matches()) throw new Fail(404, "no such item");
        return m;
    }

    private static byte[] xml(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    /** Exact Content-Length on every reply; HEAD gets the headers only. */
    private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", Integer.toString(body.length));
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    /** Sets Content-Range for a Range request; returns {200|206|416, from, to (exclusive)}. */
    private static int[] range(HttpExchange ex, int total) {
        String h = ex.getRequestHeaders().getFirst("Range");
        Matcher m = h == null ? null : RANGE.matcher(h.trim());
        if (m == null || !m.matches()) return new int[] {200, 0, total};
        long a = Long.parseLong(m.group(1));
        if (a >= total) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + total);
            return new int[] {416, 0, 0};
        }
        long b = m.group(2).isEmpty() ? total - 1 : Math.min(Long.parseLong(m.group(2)), total - 1);
        if (b < a) return new int[] {200, 0, total};
        ex.getResponseHeaders().set("Content-Range", "bytes " + a + "-" + b + "/" + total);
        return new int[] {206, (int) a, (int) b + 1};
    }

    /** Logs each "KEY=VALUE" line of the body and answers the keys, space-separated. */
    private synchronized String ping(String body) throws IOException {
        StringBuilder keys = new StringBuilder();
        StringBuilder log = new StringBuilder();
        for (String line : body.split("\r?\n")) {
            int eq = line.indexOf('=');
            if (eq <= 0 || line.substring(0, eq).indexOf(' ') >= 0) continue;
            keys.append(keys.length() > 0 ? " " : "").append(line.substring(0, eq));
            log.append(new Date()).append(' ').append(line).append('\n');
        }
        if (keys.length() == 0) throw new Fail(400, "no event in the ping");
        append("ping.log", log.toString());
        return keys.toString();
    }

    /** Appends the mail (subject, message, address lines) to the outbox; returns its number. */
    private synchronized int mail(String body) throws IOException {
        File box = new File(logDir, "outbox.txt");
        int n = 1;
        if (box.exists()) {
            for (String line : Files.readAllLines(box.toPath(), StandardCharsets.UTF_8)) {
                if (line.startsWith("=== mail ")) n++;
            }
        }
        append("outbox.txt", "=== mail " + n + " " + new Date() + "\n" + body + (body.endsWith("\n") ? "" : "\n"));
        return n;
    }

    private void append(String name, String text) throws IOException {
        logDir.mkdirs();
        OutputStream out = new FileOutputStream(new File(logDir, name), true);
        try {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } finally {
            out.close();
        }
    }

    private static String read(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
        return new String(buf.toByteArray(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<String, String>();
        if (raw == null) return q;
        for (String kv : raw.split("&")) {
            int eq = kv.indexOf('=');
            if (eq <= 0) continue;
            try {
                q.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
            } catch (IllegalArgumentException e) {
                q.put(kv.substring(0, eq), kv.substring(eq + 1));
            }
        }
        return q;
    }
}
