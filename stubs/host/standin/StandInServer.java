/*
 * Stand-in for the portal's web services, which cannot be reached from here: one HTTPS server (the JDK's
 * com.sun.net.httpserver) on 127.0.0.1:443 for every host name the app and its preference defaults use
 * (stubs/hosts maps them to this machine), with a certificate of the stand-in CA (StandInCA.shared()). It asks
 * for a client certificate (wanted, not needed: the JVM's own HTTPS downloads come without one) and knows the
 * user by it (CN, or the serial as upper-case hex). Its state is in memory and its answers are computed from
 * that state and the request:
 *  - ASSIST: GET /assist/status?cnt=true[&days=N] -> "new/all"; GET /assist/status[?days=N] -> the XML list
 *    (the new ones last; a list once served marks them read); POST /assist/delete "chids=1,2," removes them;
 *    GET /assist/doc/<chid> -> 404 while the document is not ready, then its file id;
 *    GET /assist/doc/pdfCheck?fid=..&receive -> the PDF.
 *  - GET /news/list?...&start=S&limit=L -> {total, rows:[{dateBegin,dateEnd,hid,message,messageAbbr}]}.
 *  - GET /userinfo?vtype=json -> {"cert":{from the client certificate}, ...the user's data}.
 *  - POST /push/token (form body) -> the user's push registration.
 *  - POST .../s2mobile {"type":"register"|"unregister","token":..} -> {"success":..[,"error":..]} (ASPRED).
 *  - GET /s2mobile/version.json -> {"version","url","info"}; *.apk -> the APK; /s2mobile/s2mobile_manual.pdf.
 *  - certificates added for download (QR): application/x-x509-user-cert (HEAD: the same headers).
 *  - any other path: a portal page naming the user, setting a cookie, linking to a second page; .../redirect
 *    -> 302; a path with the segment "missing" -> 404 with a page; other *.pdf -> an attachment; POST -> echo;
 *    a path with the segment "slow" answers its page after 10 s (for stopping a load).
 * Robolectric may load this class in more than one class loader: the server and its state live in JDK
 * objects kept in the system properties, so every copy of the class reaches the one server of the JVM.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509TrustManager;

import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;

public class StandInServer {
    public static final String[] HOSTS = {"ep.portal.example", "dev.portal.example", "downloads.example",
            "cabinet.portal.example", "aspred.portal.example"};
    static final long DAY = 24L * 3600 * 1000;

    /** Starts the server once per JVM, and points the JVM's own HTTPS (HttpsURLConnection) at the stand-in CA. */
    public static void start() throws Exception {
        StandInCA ca = StandInCA.shared();
        SSLContext client = SSLContext.getInstance("TLS");
        client.init(null, new TrustManager[]{trust(ca)}, null);
        HttpsURLConnection.setDefaultSSLSocketFactory(client.getSocketFactory());
        Properties props = System.getProperties();
        synchronized (props.computeIfAbsent("standin.server.lock", k -> new Object())) {
            if (props.get("standin.server") != null) return;
            KeyPair kp = StandInCA.newKeyPair(null);
            X509Certificate[] chain = {ca.issueServer(kp, HOSTS), ca.cert};
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(new KeyManager[]{keyManager(kp.getPrivate(), chain)}, new TrustManager[]{trust(ca)}, null);
            HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
            server.setHttpsConfigurator(new HttpsConfigurator(ctx) {
                @Override
                public void configure(HttpsParameters params) {
                    SSLParameters p = getSSLContext().getDefaultSSLParameters();
                    p.setWantClientAuth(true);
                    params.setSSLParameters(p);
                }
            });
            server.createContext("/", StandInServer::handle);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "standin-server");
                t.setDaemon(true);
                return t;
            }));
            server.start();
            props.put("standin.server", server);
        }
    }

    /** Forgets all data (statuses, news, users, registrations, downloads, upgrade, requests). */
    public static void reset() {
        state().clear();
    }

    /** A status for the user (CN or serial), dated daysAgo days back; its chid. */
    public static int addStatus(String user, String subject, String text, int daysAgo, boolean isNew) {
        Map<String, Object> s = new ConcurrentHashMap<>();
        int chid = counter().incrementAndGet();
        s.put("chid", chid);
        s.put("subject", subject);
        s.put("text", text);
        s.put("date", System.currentTimeMillis() - daysAgo * DAY);
        s.put("new", isNew);
        statuses(user, true).add(s);
        return chid;
    }

    /** The status's document: answered 404 until ready. */
    public static void setDocument(int chid, byte[] pdf, boolean ready) {
        for (Object list : map("statuses").values())
            for (Map<String, Object> s : (List<Map<String, Object>>) list)
                if (s.get("chid").equals(chid)) {
                    s.put("pdf", pdf);
                    s.put("ready", ready);
                }
    }

    /** The chids of the user's statuses (after deletes). */
    public static List<Integer> statuses(String user) {
        List<Integer> out = new ArrayList<>();
        for (Map<String, Object> s : statuses(user, false)) out.add((Integer) s.get("chid"));
        return out;
    }

    /** A news item; its hid. */
    public static int addNews(String dateBegin, String dateEnd, String message, String messageAbbr) {
        Map<String, Object> n = new LinkedHashMap<>();
        n.put("dateBegin", dateBegin);
        n.put("dateEnd", dateEnd);
        n.put("hid", counter().incrementAndGet());
        n.put("message", message);
        n.put("messageAbbr", messageAbbr);
        list("news").add(n);
        return (Integer) n.get("hid");
    }

    /** The user's data for /userinfo: a JSON object whose members follow the "cert" group. */
    public static void setUserData(String user, String jsonObject) {
        map("userData").put(user, jsonObject);
    }

    /** Push registrations: CN -> the form body last posted ("token=..&ent=..&enable=.."). */
    public static Map<String, String> pushTokens() {
        return new LinkedHashMap<>((Map<String, String>) (Map<?, ?>) map("push"));
    }

    /** ASPRED registrations: CN -> token. */
    public static Map<String, String> aspredTokens() {
        return new LinkedHashMap<>((Map<String, String>) (Map<?, ?>) map("aspred"));
    }

    /** The version offered by version.json (by default the app's own), its text, and the APK. */
    public static void setUpgrade(String version, String info, byte[] apk) {
        map("files").put("version", version);
        map("files").put("info", info);
        map("files").put("apk", apk);
    }

    public static void setManual(byte[] pdf) {
        map("files").put("manual", pdf);
    }

    /** A certificate to download (QR) with its content type; its URL. */
    public static String addDownloadCert(byte[] der, String contentType) throws Exception {
        String path = "/cert/" + sn(StandInCA.parseCert(der)) + ".cer";
        map("certs").put(path, new Object[]{der, contentType});
        return "https://cabinet.portal.example" + path;
    }

    /** Requests received, oldest first: "METHOD host/path?query user" (user = CN, or "-" without a certificate). */
    public static List<String> requests() {
        return new ArrayList<>((List<String>) (List<?>) list("requests"));
    }

    // state: JDK collections in the system properties, shared by every class loader of this class

    static Map<String, Object> state() {
        Properties props = System.getProperties();
        synchronized (props) {
            Object s = props.get("standin.server.state");
            if (s == null) props.put("standin.server.state", s = new ConcurrentHashMap<String, Object>());
            return (Map<String, Object>) s;
        }
    }

    static Map<Object, Object> map(String name) {
        return (Map<Object, Object>) state().computeIfAbsent(name, k -> new ConcurrentHashMap<>());
    }

    static List<Object> list(String name) {
        return (List<Object>) state().computeIfAbsent(name, k -> new CopyOnWriteArrayList<>());
    }

    static AtomicInteger counter() {
        return (AtomicInteger) state().computeIfAbsent("counter", k -> new AtomicInteger());
    }

    static List<Map<String, Object>> statuses(String user, boolean make) {
        Object l = map("statuses").get(user);
        if (l == null && make) map("statuses").put(user, l = new CopyOnWriteArrayList<>());
        return l == null ? new CopyOnWriteArrayList<>() : (List<Map<String, Object>>) l;
    }

    // the exchange

    static class Reply {
        int status = 200;
        String type;
        byte[] body = new byte[0];
        Map<String, String> headers = new LinkedHashMap<>();

        Reply(int status, String type, String text) {
            this.status = status;
            this.type = type;
            if (text != null) body = text.getBytes(StandardCharsets.UTF_8);
        }
    }

    static void handle(HttpExchange ex) throws IOException {
        try {
            X509Certificate cert = null;
            try {
                cert = (X509Certificate) ((HttpsExchange) ex).getSSLSession().getPeerCertificates()[0];
            } catch (Exception e) {
            }
            String method = ex.getRequestMethod();
            URI uri = ex.getRequestURI();
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
            byte[] body = ex.getRequestBody().readAllBytes();
            list("requests").add(method + " " + host + uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery())
                    + " " + (cert == null ? "-" : cn(cert)));
            Reply r;
            try {
                r = answer(method, uri, cert, new String(body, StandardCharsets.UTF_8),
                        ex.getRequestHeaders().getFirst("Cookie"));
            } catch (Exception e) {
                r = new Reply(500, "text/plain; charset=UTF-8", String.valueOf(e));
            }
            if (r.type != null) ex.getResponseHeaders().set("Content-Type", r.type);
            for (Map.Entry<String, String> h : r.headers.entrySet()) ex.getResponseHeaders().set(h.getKey(), h.getValue());
            boolean noBody = method.equals("HEAD") || r.body.length == 0;
            ex.sendResponseHeaders(r.status, noBody ? -1 : r.body.length);
            if (!noBody) try (OutputStream os = ex.getResponseBody()) {
                os.write(r.body);
            }
        } finally {
            ex.close();
        }
    }

    static Reply answer(String method, URI uri, X509Certificate cert, String body, String cookie) throws Exception {
        String path = uri.getPath();
        Map<String, String> q = form(uri.getRawQuery());
        String user = cert == null ? null : cn(cert);
        String last = path.substring(path.lastIndexOf('/') + 1);

        Object[] download = (Object[]) map("certs").get(path);
        if (download != null) {
            Reply r = new Reply(200, (String) download[1], null);
            r.body = (byte[]) download[0];
            r.headers.put("Content-Disposition", "attachment; filename=\"" + last + "\"");
            return r;
        }
        if (path.equals("/s2mobile/version.json")) {
            Object v = map("files").get("version");
            return new Reply(200, "application/json", json(Map.of(
                    "version", v == null ? by.valvirix.d1bdg.s2mobile.AppInfo.S2_APP_VERSION : v,
                    "url", "https://downloads.example/s2mobile/s2mobile.apk",
                    "info", map("files").getOrDefault("info", ""))));
        }
        if (last.endsWith(".apk")) {
            Object apk = map("files").get("apk");
            return file("application/vnd.android.package-archive", last,
                    apk != null ? (byte[]) apk : ("PK stand-in APK " + last).getBytes(StandardCharsets.UTF_8));
        }
        if (path.equals("/s2mobile/s2mobile_manual.pdf")) {
            Object manual = map("files").get("manual");
            return file("application/pdf", last, manual != null ? (byte[]) manual : pdf("Руководство пользователя"));
        }
        if (method.equals("POST") && last.equals("s2mobile")) return aspred(cert, body);

        if (path.startsWith("/assist/") || path.equals("/news/list") || path.equals("/userinfo") || path.equals("/push/token"))
            if (cert == null) return new Reply(403, "text/plain; charset=UTF-8", "Требуется сертификат");
        if (path.equals("/assist/status")) return assist(cert, q);
        if (path.equals("/assist/delete") && method.equals("POST")) {
            List<Map<String, Object>> list = statuses(cert);
            for (String chid : form(body).getOrDefault("chids", "").split(","))
                if (!chid.trim().isEmpty()) list.removeIf(s -> s.get("chid").toString().equals(chid.trim()));
            return new Reply(200, "text/plain", "OK");
        }
        if (path.equals("/assist/doc/pdfCheck")) {
            for (Map<String, Object> s : statuses(cert))
                if (("F" + s.get("chid")).equals(q.get("fid")) && s.get("pdf") != null && q.containsKey("receive")) {
                    Reply r = new Reply(200, "application/pdf", null);
                    r.body = (byte[]) s.get("pdf");
                    return r;
                }
            return new Reply(404, "text/plain", "Нет файла");
        }
        if (path.startsWith("/assist/doc/")) {
            for (Map<String, Object> s : statuses(cert))
                if (s.get("chid").toString().equals(last) && Boolean.TRUE.equals(s.get("ready")))
                    return new Reply(200, "text/plain", "F" + last);
            return new Reply(404, "text/plain", "Документ не готов");
        }
        if (path.equals("/news/list")) {
            List<Object> news = list("news");
            int start = Integer.parseInt(q.getOrDefault("start", "0")), limit = Integer.parseInt(q.getOrDefault("limit", "25"));
            return new Reply(200, "application/json; charset=UTF-8", json(Map.of("total", news.size(),
                    "rows", news.subList(Math.min(start, news.size()), Math.min(start + limit, news.size())))));
        }
        if (path.equals("/userinfo") && "json".equals(q.get("vtype"))) {
            Map<String, Object> c = new LinkedHashMap<>();
            SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy");
            c.put("serial", sn(cert));
            c.put("fio", user);
            c.put("org", rdn(cert, BCStyle.O));
            c.put("notBeforeDate", df.format(cert.getNotBefore()));
            c.put("notAfterDate", df.format(cert.getNotAfter()));
            c.put("mail", rdn(cert, BCStyle.EmailAddress));
            String data = (String) userValue(map("userData"), cert);
            data = data == null ? "" : data.trim().replaceAll("^\\{|\\}$", "").trim();
            return new Reply(200, "application/json; charset=UTF-8",
                    "{\"cert\":" + json(c) + (data.isEmpty() ? "" : "," + data) + "}");
        }
        if (path.equals("/push/token") && method.equals("POST")) {
            map("push").put(user, body);
            return new Reply(200, "text/plain", "OK");
        }

        if ((path + "/").contains("/missing/"))
            return new Reply(404, "text/html; charset=UTF-8", "<html><head><title>Не найдено</title></head><body><p>Страница "
                    + html(path) + " не найдена</p></body></html>");
        if (last.equals("redirect")) {
            Reply r = new Reply(302, null, null);
            r.headers.put("Location", path.substring(0, path.length() - last.length()));
            return r;
        }
        if (last.toLowerCase().endsWith(".pdf")) {
            Reply r = new Reply(200, "application/pdf", null);
            r.body = pdf(last);
            r.headers.put("Content-Disposition", "attachment; filename*=UTF-8''" + URLEncoder.encode(last, "UTF-8").replace("+", "%20"));
            return r;
        }
        if (method.equals("POST"))
            return new Reply(200, "text/plain; charset=UTF-8", (user == null ? "-" : user) + ": " + body);
        if ((path + "/").contains("/slow/")) Thread.sleep(10000);
        return page(uri, user, cookie);
    }

    static Reply assist(X509Certificate cert, Map<String, String> q) {
        int days = Integer.parseInt(q.getOrDefault("days", "0"));
        List<Map<String, Object>> shown = new ArrayList<>();
        int fresh = 0;
        for (Map<String, Object> s : statuses(cert))
            if (days <= 0 || (Long) s.get("date") >= System.currentTimeMillis() - days * DAY) {
                shown.add(s);
                if ((Boolean) s.get("new")) fresh++;
            }
        if ("true".equals(q.get("cnt"))) return new Reply(200, "text/plain", fresh + "/" + shown.size());
        shown.sort((a, b) -> Boolean.compare((Boolean) a.get("new"), (Boolean) b.get("new")));
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><status version=\"2.0\" new=\"" + fresh + "\">");
        SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
        for (Map<String, Object> s : shown) {
            int chid = (Integer) s.get("chid");
            sb.append("<doc><hid>").append(chid + 1000).append("</hid><chid>").append(chid)
                    .append("</chid><subject>").append(html((String) s.get("subject")))
                    .append("</subject><text>").append(html((String) s.get("text")))
                    .append("</text><date>").append(df.format(new Date((Long) s.get("date"))))
                    .append("</date><packid>P").append(chid).append("</packid><link>")
                    .append(s.containsKey("pdf") ? "/assist/doc/" + chid : "null").append("</link></doc>");
            s.put("new", false);
        }
        return new Reply(200, "text/xml; charset=UTF-8", sb.append("</status>").toString());
    }

    static Reply aspred(X509Certificate cert, String body) {
        if (cert == null) return new Reply(200, "application/json", "{\"success\":false,\"error\":\"Требуется сертификат\"}");
        String type = jsonString(body, "type"), token = jsonString(body, "token");
        Map<Object, Object> reg = map("aspred");
        boolean done = "register".equals(type) && token != null;
        if (done) reg.put(cn(cert), token);
        else done = "unregister".equals(type) && reg.remove(cn(cert)) != null;
        return new Reply(200, "application/json", done ? "{\"success\":true}" : "{\"success\":false,\"error\":\""
                + ("unregister".equals(type) ? "Регистрация не найдена" : "Неверный запрос") + "\"}");
    }

    static Reply page(URI uri, String user, String cookie) {
        String path = uri.getPath();
        Reply r = new Reply(200, "text/html; charset=UTF-8", null);
        r.headers.put("Cache-Control", "private, no-cache=\"Set-Cookie\"");
        if (cookie == null || !cookie.contains("portal_session=")) {
            cookie = "portal_session=" + counter().incrementAndGet();
            r.headers.put("Set-Cookie", cookie + "; Path=/");
        }
        boolean second = path.endsWith("/page2.html");
        String text = "<html><head><meta charset=\"utf-8\"><title>" + (second ? "Страница 2" : "Портал") + " " + html(path)
                + "</title></head><body><p>Пользователь: " + (user == null ? "не определён" : html(user)) + "</p><p>Cookie: "
                + html(cookie) + "</p><p><a href=\"" + (second ? "./" : "page2.html") + "\">"
                + (second ? "Назад" : "Далее") + "</a></p></body></html>";
        r.body = text.getBytes(StandardCharsets.UTF_8);
        return r;
    }

    static Reply file(String type, String name, byte[] data) {
        Reply r = new Reply(200, type, null);
        r.body = data;
        r.headers.put("Content-Disposition", "attachment; filename=\"" + name + "\"");
        return r;
    }

    static byte[] pdf(String title) {
        String content = "BT /F1 12 Tf 40 780 Td (" + title.replaceAll("[^ -~]", "?") + ") Tj ET";
        String pdf = "%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n2 0 obj<</Type/Pages/Kids[3 0 R]/Count 1>>endobj\n"
                + "3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 595 842]/Contents 4 0 R/Resources<</Font<</F1 5 0 R>>>>>>endobj\n"
                + "4 0 obj<</Length " + content.length() + ">>stream\n" + content + "\nendstream endobj\n"
                + "5 0 obj<</Type/Font/Subtype/Type1/BaseFont/Helvetica>>endobj\ntrailer<</Root 1 0 R>>\n%%EOF\n";
        return pdf.getBytes(StandardCharsets.ISO_8859_1);
    }

    // helpers

    static List<Map<String, Object>> statuses(X509Certificate cert) {
        List<Map<String, Object>> l = (List<Map<String, Object>>) userValue(map("statuses"), cert);
        return l == null ? new ArrayList<>() : l;
    }

    static Object userValue(Map<Object, Object> m, X509Certificate cert) {
        Object v = m.get(sn(cert));
        return v != null ? v : m.get(cn(cert));
    }

    static String cn(X509Certificate c) {
        return rdn(c, BCStyle.CN);
    }

    static String rdn(X509Certificate c, org.bouncycastle.asn1.ASN1ObjectIdentifier oid) {
        RDN[] rdns = X500Name.getInstance(c.getSubjectX500Principal().getEncoded()).getRDNs(oid);
        return rdns.length == 0 ? null : IETFUtils.valueToString(rdns[0].getFirst().getValue());
    }

    static String sn(X509Certificate c) {
        String s = c.getSerialNumber().toString(16).toUpperCase();
        return (s.length() & 1) == 1 ? "0" + s : s;
    }

    static Map<String, String> form(String s) throws Exception {
        Map<String, String> m = new LinkedHashMap<>();
        if (s != null)
            for (String p : s.split("&"))
                if (!p.isEmpty()) {
                    int i = p.indexOf('=');
                    m.put(URLDecoder.decode(i < 0 ? p : p.substring(0, i), "UTF-8"), i < 0 ? "" : URLDecoder.decode(p.substring(i + 1), "UTF-8"));
                }
        return m;
    }

    static String jsonString(String json, String name) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    static String json(Object v) {
        if (v == null) return "null";
        if (v instanceof Number || v instanceof Boolean) return v.toString();
        if (v instanceof Map) {
            StringBuilder sb = new StringBuilder("{");
            for (Iterator<? extends Map.Entry<?, ?>> it = ((Map<?, ?>) v).entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<?, ?> e = it.next();
                sb.append(json(e.getKey().toString())).append(':').append(json(e.getValue())).append(it.hasNext() ? "," : "");
            }
            return sb.append('}').toString();
        }
        if (v instanceof List) {
            StringBuilder sb = new StringBuilder("[");
            for (Object o : (List<?>) v) sb.append(sb.length() > 1 ? "," : "").append(json(o));
            return sb.append(']').toString();
        }
        StringBuilder sb = new StringBuilder("\"");
        for (char ch : v.toString().toCharArray())
            if (ch == '"' || ch == '\\') sb.append('\\').append(ch);
            else if (ch < ' ') sb.append(String.format("\\u%04x", (int) ch));
            else sb.append(ch);
        return sb.append('"').toString();
    }

    static String html(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // TLS: the server's key, and trust in the stand-in CA (the server's clients, the JVM's own HTTPS)

    static X509ExtendedKeyManager keyManager(final PrivateKey key, final X509Certificate[] chain) {
        return new X509ExtendedKeyManager() {
            public String chooseEngineServerAlias(String keyType, Principal[] issuers, SSLEngine engine) {
                return "server";
            }
            public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
                return "server";
            }
            public String[] getServerAliases(String keyType, Principal[] issuers) {
                return new String[]{"server"};
            }
            public X509Certificate[] getCertificateChain(String alias) {
                return chain;
            }
            public PrivateKey getPrivateKey(String alias) {
                return key;
            }
            public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
                return null;
            }
            public String[] getClientAliases(String keyType, Principal[] issuers) {
                return null;
            }
        };
    }

    static X509TrustManager trust(final StandInCA ca) {
        return new X509TrustManager() {
            void check(X509Certificate[] chain) throws CertificateException {
                try {
                    chain[0].verify(ca.cert.getPublicKey());
                } catch (Exception e) {
                    throw new CertificateException("not issued by the stand-in CA");
                }
            }
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                check(chain);
            }
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                check(chain);
            }
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[]{ca.cert};
            }
        };
    }
}
