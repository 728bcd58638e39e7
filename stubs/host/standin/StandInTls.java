/*
 * Stand-in for the TLS part of the native library d1crypt-jni (not rebuildable here: its national STB
 * cipher suites are replaced by standard TLS 1.2/1.3 with EC P-256 certificates, from the platform's default
 * SSLContext: under Robolectric that is Conscrypt, which Robolectric installs as the first security provider;
 * the JDK's SunJSSE fails to start there).
 * Connections: 0 is the master connection (TLSAddMasterConnection), others are numbered from 1
 * (TLSAddConnection); each holds the key of an opened .epki container and its certificate as the client
 * certificate. TLSConnect makes one HTTP/1.1 request ("Connection: close") over a new TLS socket and fills
 * the TLSResponse. Unless noCheck, the server's chain must end at a certificate that the app's store gives
 * back through TLSResponse.GetCert (looked up by the upper-case hex SHA-1 of the key bits: authority key id
 * / subject key id), with every signature on the way checked. Failures return (10 << 16) | code, codes as in
 * D1ACrypto.tlsErrorText.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.Extension;

import by.valvirix.d1bdg.s2mobile.AppInfo;
import by.valvirix.d1bdg.s2mobile.D1ACrypto;

class StandInTls {
    static final int D1_TLS_ERROR = 10;
    static final int BAD_INPUT_DATA = 2, SOCKET_ERROR = 15, GET_ADDR_INFO_ERROR = 16, CONNECTION_ERROR = 17,
            NOT_CONNECTED = 18, SEND_ERROR = 19, RECV_ERROR = 21, FATAL_ALERT = 42, CRYPT_CHECK_ERR = 52,
            STOP_RECV = 4096;

    static class Call {
        volatile Socket socket;
        volatile boolean aborted;
    }

    static class Connection {
        PrivateKey key;
        X509Certificate[] chain;
        final Set<Call> calls = ConcurrentHashMap.newKeySet();
    }

    static final Map<Integer, Connection> connections = new ConcurrentHashMap<>();
    static int nextId = 1;

    static int error(int code) {
        return (D1_TLS_ERROR << 16) | code;
    }

    /** Opens the container for a connection; null on a wrong password or a bad file. */
    static Connection open(String containerPath, String password) {
        try {
            Epki e = Epki.read(Files.readAllBytes(new File(containerPath).toPath()), password);
            Connection c = new Connection();
            c.key = e.key;
            c.chain = userChain(e);
            return c;
        } catch (Exception ex) {
            return null;
        }
    }

    /** The container's chain when it holds the certificate, else the personal store's certificate of that key. */
    static X509Certificate[] userChain(Epki e) {
        if (e.hasCert) return e.chain;
        X509Certificate c = findMyCert(StandInCA.keyBits(e.chain[0].getPublicKey()));
        return c == null ? null : new X509Certificate[]{c};
    }

    static X509Certificate findMyCert(byte[] keyBits) {
        try {
            File[] files = new File(AppInfo.getApplication().getDir(AppInfo.S2_APP_DIR, 0).getAbsolutePath()
                    + AppInfo.S2_APP_PATH_MY).listFiles();
            if (files == null) return null;
            for (File f : files) {
                try {
                    X509Certificate c = StandInCA.parseCert(Files.readAllBytes(f.toPath()));
                    if (Arrays.equals(StandInCA.keyBits(c.getPublicKey()), keyBits)) return c;
                } catch (Exception ex) {
                }
            }
        } catch (Exception ex) {
        }
        return null;
    }

    static synchronized int addConnection(Connection c) {
        int id = nextId++;
        connections.put(id, c);
        return id;
    }

    static int abort(int id) {
        Connection c = connections.get(id);
        if (c == null) return error(NOT_CONNECTED);
        for (Call call : c.calls) {
            call.aborted = true;
            Socket s = call.socket;
            if (s != null) try {
                s.close();
            } catch (IOException e) {
            }
        }
        return 0;
    }

    static int connect(String host, int port, String path, String method, String headers, byte[] body,
                       D1ACrypto.TLSResponse resp, int id, boolean noCheck) {
        reset(resp, id);
        Connection c = connections.get(id);
        if (c == null) return error(NOT_CONNECTED);
        Call call = new Call();
        c.calls.add(call);
        int stage = CONNECTION_ERROR;
        final boolean[] untrusted = {false};
        try {
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(new KeyManager[]{keyManager(c)}, new TrustManager[]{trustManager(resp, noCheck, untrusted)}, null);
            Socket plain = new Socket();
            call.socket = plain;
            if (call.aborted) return error(STOP_RECV);
            InetSocketAddress address = new InetSocketAddress(host, port);
            if (address.isUnresolved()) return error(GET_ADDR_INFO_ERROR);
            plain.connect(address, 15000);
            plain.setSoTimeout(60000);
            SSLSocket s = (SSLSocket) ctx.getSocketFactory().createSocket(plain, host, port, true);
            call.socket = s;
            stage = FATAL_ALERT;
            s.startHandshake();
            stage = SEND_ERROR;
            OutputStream os = s.getOutputStream();
            os.write(request(host, port, path, method, headers, body));
            os.flush();
            stage = RECV_ERROR;
            byte[] raw = readAll(s.getInputStream());
            s.close();
            if (call.aborted) return error(STOP_RECV);
            return parse(raw, method, resp);
        } catch (UnknownHostException e) {
            return error(GET_ADDR_INFO_ERROR);
        } catch (ConnectException | NoRouteToHostException e) {
            return error(call.aborted ? STOP_RECV : CONNECTION_ERROR);
        } catch (SocketTimeoutException e) {
            return error(call.aborted ? STOP_RECV : stage == CONNECTION_ERROR ? CONNECTION_ERROR : RECV_ERROR);
        } catch (Exception e) {
            if (call.aborted) return error(STOP_RECV);
            if (untrusted[0]) return error(CRYPT_CHECK_ERR);
            return error(stage);
        } finally {
            c.calls.remove(call);
            Socket s = call.socket;
            if (s != null) try {
                s.close();
            } catch (IOException e) {
            }
        }
    }

    static void reset(D1ACrypto.TLSResponse r, int id) {
        r.Response = null;
        r.Alert = 0;
        r.AlertLevel = null;
        r.AlertDescription = null;
        r.LibCode = 0;
        r.StatusCode = 0;
        r.StatusText = "";
        r.ContentType = null;
        r.ContentTypeEncoding = "";
        r.Location = null;
        r.TransferEncoding = null;
        r.Date = null;
        r.ContentDisposition = null;
        r.AcceptRanges = null;
        r.CacheControl = null;
        r.Server = null;
        r.LastModified = null;
        r.CookiePath = null;
        r.SetCookie = null;
        r.Protocol = null;
        r.Connection = null;
        r.Body = new byte[0];
        r.ContentLength = 0;
        r.ServerCert = null;
        try {
            Field f = D1ACrypto.TLSResponse.class.getDeclaredField("ConnectionId");
            f.setAccessible(true);
            f.setInt(r, id);
        } catch (Exception e) {
        }
    }

    static byte[] request(String host, int port, String path, String method, String headers, byte[] body) {
        StringBuilder sb = new StringBuilder();
        sb.append(method).append(' ').append(path == null || path.isEmpty() ? "/" : path).append(" HTTP/1.1\r\n");
        sb.append("Host: ").append(host).append(port == 443 ? "" : ":" + port).append("\r\n");
        if (headers != null)
            for (String line : headers.split("\r?\n")) {
                String name = line.indexOf(':') > 0 ? line.substring(0, line.indexOf(':')).trim().toLowerCase() : "";
                if (name.isEmpty() || name.equals("host") || name.equals("connection") || name.equals("content-length"))
                    continue;
                sb.append(line.trim()).append("\r\n");
            }
        if (body == null) body = new byte[0];
        if (body.length > 0 || method.equalsIgnoreCase("POST") || method.equalsIgnoreCase("PUT"))
            sb.append("Content-Length: ").append(body.length).append("\r\n");
        sb.append("Connection: close\r\n\r\n");
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bos.writeBytes(sb.toString().getBytes(StandardCharsets.UTF_8));
        bos.writeBytes(body);
        return bos.toByteArray();
    }

    static byte[] readAll(InputStream is) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[65536];
        int n;
        while ((n = is.read(buf)) > 0) bos.write(buf, 0, n);
        return bos.toByteArray();
    }

    static int parse(byte[] raw, String method, D1ACrypto.TLSResponse r) {
        int end = -1;
        for (int i = 0; i + 3 < raw.length; i++)
            if (raw[i] == '\r' && raw[i + 1] == '\n' && raw[i + 2] == '\r' && raw[i + 3] == '\n') {
                end = i;
                break;
            }
        if (end < 0) return error(BAD_INPUT_DATA);
        String[] lines = new String(raw, 0, end, StandardCharsets.ISO_8859_1).split("\r\n");
        String[] status = lines[0].split(" ", 3);
        if (status.length < 2 || !status[0].startsWith("HTTP/")) return error(BAD_INPUT_DATA);
        r.Protocol = status[0];
        try {
            r.StatusCode = Integer.parseInt(status[1]);
        } catch (NumberFormatException e) {
            return error(BAD_INPUT_DATA);
        }
        r.StatusText = status.length > 2 ? status[2] : "";
        int contentLength = -1;
        for (int i = 1; i < lines.length; i++) {
            int p = lines[i].indexOf(':');
            if (p <= 0) continue;
            String name = lines[i].substring(0, p).trim().toLowerCase();
            String value = new String(lines[i].substring(p + 1).trim().getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            switch (name) {
                case "content-type":
                    String[] parts = value.split(";");
                    r.ContentType = parts[0].trim();
                    for (int j = 1; j < parts.length; j++) {
                        String a = parts[j].trim();
                        if (a.toLowerCase().startsWith("charset=")) r.ContentTypeEncoding = a.substring(8).replace("\"", "").trim();
                    }
                    break;
                case "content-length":
                    try {
                        contentLength = Integer.parseInt(value);
                    } catch (NumberFormatException e) {
                    }
                    break;
                case "transfer-encoding": r.TransferEncoding = value; break;
                case "location": r.Location = value; break;
                case "date": r.Date = value; break;
                case "server": r.Server = value; break;
                case "content-disposition": r.ContentDisposition = value; break;
                case "accept-ranges": r.AcceptRanges = value; break;
                case "cache-control": r.CacheControl = value; break;
                case "last-modified": r.LastModified = value; break;
                case "connection": r.Connection = value; break;
                case "set-cookie":
                    if (r.SetCookie == null) {
                        r.SetCookie = value;
                        for (String a : value.split(";"))
                            if (a.trim().toLowerCase().startsWith("path=")) r.CookiePath = a.trim().substring(5);
                    }
                    break;
            }
        }
        byte[] rest = Arrays.copyOfRange(raw, end + 4, raw.length);
        if (method.equalsIgnoreCase("HEAD") || r.StatusCode == 204 || r.StatusCode == 304 || r.StatusCode / 100 == 1)
            rest = new byte[0];
        else if (r.TransferEncoding != null && r.TransferEncoding.toLowerCase().contains("chunked")) {
            try {
                rest = dechunk(rest);
            } catch (Exception e) {
                return error(BAD_INPUT_DATA);
            }
        } else if (contentLength >= 0 && contentLength < rest.length)
            rest = Arrays.copyOf(rest, contentLength);
        r.Body = rest;
        r.ContentLength = contentLength >= 0 ? contentLength : rest.length;
        r.Response = raw;
        return 0;
    }

    static byte[] dechunk(byte[] in) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int pos = 0;
        while (true) {
            int eol = pos;
            while (in[eol] != '\r' || in[eol + 1] != '\n') eol++;
            String size = new String(in, pos, eol - pos, StandardCharsets.ISO_8859_1);
            if (size.indexOf(';') >= 0) size = size.substring(0, size.indexOf(';'));
            int n = Integer.parseInt(size.trim(), 16);
            if (n == 0) break;
            bos.write(in, eol + 2, n);
            pos = eol + 2 + n + 2;
        }
        return bos.toByteArray();
    }

    static KeyManager keyManager(final Connection c) {
        return new X509KeyManager() {
            public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) {
                return c.chain == null ? null : "user";
            }
            public X509Certificate[] getCertificateChain(String alias) {
                return c.chain;
            }
            public PrivateKey getPrivateKey(String alias) {
                return c.key;
            }
            public String[] getClientAliases(String keyType, Principal[] issuers) {
                return c.chain == null ? null : new String[]{"user"};
            }
            public String[] getServerAliases(String keyType, Principal[] issuers) {
                return null;
            }
            public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
                return null;
            }
        };
    }

    static TrustManager trustManager(final D1ACrypto.TLSResponse resp, final boolean noCheck, final boolean[] untrusted) {
        return new X509TrustManager() {
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                try {
                    resp.ServerCert = chain[0].getEncoded();
                } catch (Exception e) {
                }
                if (noCheck) return;
                if (!trusted(chain, resp)) {
                    untrusted[0] = true;
                    throw new CertificateException("the server's chain does not end at a certificate of the app's store");
                }
            }
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                throw new CertificateException();
            }
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
    }

    static boolean trusted(X509Certificate[] chain, D1ACrypto.TLSResponse resp) {
        try {
            X509Certificate cur = chain[0];
            for (int depth = 0; depth <= chain.length; depth++) {
                byte[] same = storeCert(resp, StandInCA.keyId(StandInCA.keyBits(cur.getPublicKey())));
                if (same.length > 0 && Arrays.equals(StandInCA.keyBits(StandInCA.parseCert(same).getPublicKey()), StandInCA.keyBits(cur.getPublicKey())))
                    return true;
                String aki = null;
                byte[] akiExt = cur.getExtensionValue(Extension.authorityKeyIdentifier.getId());
                if (akiExt != null) {
                    byte[] id = AuthorityKeyIdentifier.getInstance(
                            ASN1OctetString.getInstance(akiExt).getOctets()).getKeyIdentifierOctets();
                    if (id != null) aki = hex(id);
                }
                X509Certificate issuer = null;
                boolean fromStore = false;
                for (X509Certificate c : chain)
                    if (c != cur && (aki != null ? StandInCA.keyId(StandInCA.keyBits(c.getPublicKey())).equals(aki)
                            : c.getSubjectX500Principal().equals(cur.getIssuerX500Principal())))
                        issuer = c;
                if (issuer == null && aki != null) {
                    byte[] b = storeCert(resp, aki);
                    if (b.length > 0) {
                        issuer = StandInCA.parseCert(b);
                        fromStore = true;
                    }
                }
                if (issuer == null) return false;
                cur.verify(issuer.getPublicKey());
                if (fromStore) return true;
                cur = issuer;
            }
        } catch (Exception e) {
        }
        return false;
    }

    static byte[] storeCert(D1ACrypto.TLSResponse resp, String keyId) throws Exception {
        Method m = D1ACrypto.TLSResponse.class.getDeclaredMethod("GetCert", String.class);
        m.setAccessible(true);
        byte[] b = (byte[]) m.invoke(resp, keyId);
        return b == null ? new byte[0] : b;
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02X", x));
        return sb.toString();
    }
}
