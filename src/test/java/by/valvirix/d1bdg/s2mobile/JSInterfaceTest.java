package by.valvirix.d1bdg.s2mobile;

import static by.valvirix.d1bdg.s2mobile.TestSupport.enter;
import static by.valvirix.d1bdg.s2mobile.TestSupport.prefs;
import static by.valvirix.d1bdg.s2mobile.TestSupport.waitDialog;
import static by.valvirix.d1bdg.s2mobile.TestSupport.waitFor;
import static java.nio.charset.StandardCharsets.UTF_16BE;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import com.google.firebase.iid.FirebaseInstanceId;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import standin.StandInCA;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class JSInterfaceTest {
    /**
     * Set by start(), which every test here calls first, so these point at the running activity
     * and its WebView.
     */
    MainActivity activity;
    WebView web;
    /**
     * The last script reply() accepted. The wait compares references, so a later script counts as
     * new even when its text equals the previous one.
     */
    String lastJs;

    //MainActivity of an app started before, and the interface it gave the page
    S2JSInterface start() {
        TestSupport.forgetFileProviderRoots();
        activity = TestSupport.startMain().get();
        web = activity.findViewById(R.id.webView);
        // Looked up under the name the page uses, so the test holds the same object a page would
        // call.
        return (S2JSInterface) shadowOf(web).getJavascriptInterface(AppInfo.S2_JSInterfaceName);
    }

    void pref(String key, boolean value) {
        // commit() writes synchronously, so the app sees the value on its next read.
        prefs().edit().putBoolean(key, value).commit();
    }

    //the next d1object.postMsg('<json>') the app evaluates in the page
    JSONObject reply() throws Exception {
        // A synchronous call also leaves nothing new here, so this waits only for asynchronous
        // replies; a second wait for the same reply would time out.
        waitFor("reply to the page", () -> shadowOf(web).getLastEvaluatedJavascript() != null
                && shadowOf(web).getLastEvaluatedJavascript() != lastJs);
        lastJs = shadowOf(web).getLastEvaluatedJavascript();
        assertTrue(lastJs, lastJs.startsWith("d1object.postMsg('") && lastJs.endsWith("');"));
        // "d1object.postMsg('" is 18 characters and "');" is 3, so the substring is the quoted
        // argument. replaceAll then removes each escaping backslash, turning \' back into ' and \\
        // into \, before the JSON is parsed.
        return new JSONObject(lastJs.substring(18, lastJs.length() - 3).replaceAll("\\\\(.)", "$1"));
    }

    static JSONObject json(Object reply) throws Exception {
        // Takes either the string a synchronous call returns or a JSONObject that reply() has
        // already parsed.
        return reply instanceof JSONObject ? (JSONObject) reply : new JSONObject((String) reply);
    }

    /**
     * A success reply has type "result", and its data object holds the method name, the value type
     * and the value; the data object is returned.
     */
    static JSONObject result(Object reply, String name, String type) throws Exception {
        JSONObject r = json(reply);
        assertEquals(r.toString(), "result", r.getString("type"));
        assertEquals(name, r.getJSONObject("data").getString("name"));
        assertEquals(type, r.getJSONObject("data").getString("type"));
        return r.getJSONObject("data");
    }

    static int num(Object reply, String name) throws Exception {
        return result(reply, name, "number").getInt("value");
    }

    static void ok(Object reply, String name) throws Exception {
        assertEquals(1, num(reply, name));
    }

    static String str(Object reply, String name) throws Exception {
        return result(reply, name, "string").getString("value");
    }

    //error reply: data.code, data.LastError.mess names the call
    static int error(Object reply, String mess) throws Exception {
        // mess usually names the failed method, but a failed verification puts its own text there
        // ("Sign is FALSE!"), so callers pass whichever they expect.
        JSONObject r = json(reply);
        assertEquals(r.toString(), "error", r.getString("type"));
        assertEquals(mess, r.getJSONObject("data").getJSONObject("LastError").getString("mess"));
        return r.getJSONObject("data").getInt("code");
    }

    static String b64(byte[] b) {
        // NO_WRAP keeps the encoding on one line, the form the assertions compare the app's
        // strings with.
        return Base64.encodeToString(b, Base64.NO_WRAP);
    }

    static String hex(byte[] b) {
        return D1ACrypto.byteArrayToHexString(b);
    }

    //the page's CreateSession for the certificate with this serial number, and the password typed in
    JSONObject session(S2JSInterface js, String sn, String password) throws Exception {
        // The serial is lowercased after the CERTSERIAL: prefix. The request id "3" and the
        // destination "page" come back in the asynchronous reply, as the wrong-password case
        // checks.
        js.CreateSession("CERTSERIAL:" + sn.toLowerCase(), "", "", 0, "1.2.112.0.2.0.34.101.31.81", 0, "3", "page");
        enter(waitDialog("Введите пароль"), password);
        return reply();
    }

    //random data collected by moving a finger, then the container password twice
    JSONObject randomAndPassword(String password) throws Exception {
        AlertDialog rng = waitDialog("Сбор случайных данных");
        // The touch area is the parent of the dialog's coordinate text view; events sent to it
        // feed the collector.
        View area = (View) rng.findViewById(R.id.textViewRngXY).getParent();
        // 512 moves along a scattered path. For example, i=1 gives (42, 58) and i=2 gives (79,
        // 111); the modulus keeps x below 705 and y below 1105.
        for (int i = 1; i <= 64 * 8; i++)
            area.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 5 + i * 37 % 700, 5 + i * 53 % 1100, 0));
        // The request dialog takes the password twice, as entry and confirmation, before the reply
        // is posted.
        enter(waitDialog("Запрос на сертификат"), password, password);
        return reply();
    }

    @Test
    public void versionLogAlertAndDocView() throws Exception {
        S2JSInterface js = start();
        // Version takes no request id, yet its reply carries reqid 5.
        JSONObject version = new JSONObject(js.Version());
        assertEquals(AppInfo.S2_APP_VERSION, str(version, "Version"));
        assertEquals(5, version.getInt("reqid"));
        JSONObject check = new JSONObject(js.CheckS2());
        assertEquals("check_s2", check.getString("type"));
        assertEquals("ok_s2", check.getJSONObject("data").getString("mess"));

        js.Alert("Документ подписан");
        // Alert shows its text as a toast.
        assertEquals("Документ подписан", ShadowToast.getTextOfLatestToast());

        //logging only with pref_logging: the page's requests go to getDir(s2)/log
        File log = new File(TestPki.appDir() + "/" + AppInfo.S2_APP_DIR_LOG, "s2jsinterface.log");
        // Log answers 1 and reports the logging state in a toast; with the pref off, the request
        // below must leave no log file.
        ok(js.Log(1, "s2.log"), "Log");
        assertEquals("Logging is OFF", ShadowToast.getTextOfLatestToast());
        js.XMLHttpRequest(1, "GET", "http://ep.portal.example/ep/off", "", "");
        assertFalse(log.exists());
        pref("pref_logging", true);
        ok(js.Log(1, "s2.log"), "Log");
        assertEquals("Logging is ON (1). Filename: s2.log", ShadowToast.getTextOfLatestToast());
        // With logging on, plain HTTP is refused with code -1, and the refused request still shows
        // up in the log file.
        JSONObject refused = new JSONObject(js.XMLHttpRequest(2, "GET", "http://ep.portal.example/ep/list", "", ""));
        assertEquals(-1, error(refused, "XMLHttpRequest"));
        assertEquals("Only HTTPS protocol supported", refused.getJSONObject("data").getString("mess"));
        assertTrue(new String(Files.readAllBytes(log.toPath()), UTF_8).contains("GET http://ep.portal.example/ep/list"));

        //a PDF from the page: written to the app's files and handed to a viewer, deleted when it comes back
        byte[] pdf = "%PDF-1.4\n%тест\n".getBytes(UTF_8);
        ok(js.DocView("Выписка.pdf", b64(pdf)), "DocView");
        File doc = new File(activity.getExternalFilesDir(AppInfo.S2_APP_NAME), "Выписка.pdf");
        assertArrayEquals(pdf, Files.readAllBytes(doc.toPath()));
        // The viewer is started for a result, and that result later triggers the cleanup.
        ShadowActivity.IntentForResult viewer = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_VIEW, viewer.intent.getAction());
        assertEquals("application/pdf", viewer.intent.getType());
        assertEquals(30465, viewer.requestCode);
        // Delivering a result for request 30465 stands for the viewer returning; the written file
        // must be gone afterwards.
        shadowOf(activity).receiveResult(viewer.intent, 0, null);
        assertFalse(doc.exists());
    }

    @Test
    public void namesThatLeaveTheirFolderAreRefused() throws Exception {
        S2JSInterface js = start();
        String data = b64("%PDF".getBytes(UTF_8));
        File dir = activity.getExternalFilesDir(AppInfo.S2_APP_NAME);
        // Three refused names: one that climbs to the parent, one that reaches a sibling folder
        // whose name begins with this folder's name, and an empty name. Each fails with -1 and
        // "Invalid file name".
        for (String name : new String[]{"../escape.pdf", "../" + dir.getName() + "2/sibling.pdf", ""}) {
            JSONObject r = new JSONObject(js.DocView(name, data));
            assertEquals(name, -1, error(r, "DocView"));
            assertEquals("Invalid file name", r.getJSONObject("data").getString("mess"));
        }
        // Nothing is written beside the folder either.
        assertFalse(new File(dir.getParentFile(), "escape.pdf").exists());
        // With pref_save_to_downloads on, the same escaping name is still refused.
        pref("pref_save_to_downloads", true);
        assertEquals(-1, error(js.DocView("../escape.pdf", data), "DocView"));

        //a downloaded certificate: its file name must stay in the app's tmp folder
        TestSupport.emptyServer();
        X509Certificate cert = StandInCA.shared().cert;
        String url = StandInServer.addDownloadCert(cert.getEncoded(), "application/pkix-cert");
        File tmp = new File(TestPki.appDir() + AppInfo.S2_APP_PATH_TMP);
        String[] got = new String[1];
        // got[0] is set to the file path when a download succeeds, or to "" when the task ends
        // with no file. onEndTask leaves an earlier path in place.
        CertAsyncTasks.EventListener listener = new CertAsyncTasks.EventListener() {
            @Override public void onEndTask() { if (got[0] == null) got[0] = ""; }
            @Override public void onError(String message) { }
            @Override public String onGetString(int id) { return null; }
            @Override public void onFileDownloaded(byte[] d, String fileName, String contentType) { got[0] = fileName; }
        };
        // The second execute argument is the file name to save under; "../evil.cer" is refused
        // with a toast.
        new CertAsyncTasks(activity, CertAsyncTasks.CERT_TASK_DOWNLOAD_FILE, listener).execute(url, "../evil.cer");
        waitFor("refused download", () -> got[0] != null);
        assertEquals("", got[0]);
        assertEquals("Недопустимое имя файла", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(tmp.getParentFile(), "evil.cer").exists());
        // Cleared so the next wait sees only the second task's outcome.
        got[0] = null;
        // With no name given, the file takes the last path segment of the URL, inside tmp.
        new CertAsyncTasks(activity, CertAsyncTasks.CERT_TASK_DOWNLOAD_FILE, listener).execute(url, null);
        waitFor("download", () -> got[0] != null);
        assertEquals(new File(tmp, url.substring(url.lastIndexOf('/') + 1)).getPath(), got[0]);
        assertArrayEquals(cert.getEncoded(), Files.readAllBytes(new File(got[0]).toPath()));
    }

    @Test
    public void pageRequestsGoOverTheMasterConnection() throws Exception {
        // Emptied before start so the server's request log holds only this test's requests.
        TestSupport.emptyServer();
        S2JSInterface js = start();
        TestPki.User u = TestPki.installUser("Кузнецов Кузьма");

        //the master connection, as the menu's certificate selector opens it
        D1ACrypto crypto = AppInfo.getApplication().CryptoLib;
        // The container path, its password and the hex rng key from prefs open the master TLS
        // connection, which returns 0 on success. The page's HTTPS requests then travel over it,
        // which is why the server's pages see the user's name.
        assertEquals(0, crypto.TLSAddMasterConnection(u.epki.getPath(), TestPki.PASSWORD,
                D1ACrypto.hexStringToByteArray(prefs().getString("pref_rng_key", ""))));
        // The header argument is a CRLF-terminated line per header. The synchronous call returns
        // status, content type, encoding and the response headers as an object; the body comes
        // separately.
        JSONObject got = result(js.XMLHttpRequest(5, "GET", "https://ep.portal.example/ep/page2.html?from=js", "Accept: text/html\r\n", ""),
                "XMLHttpRequest", "object");
        JSONObject status = got.getJSONObject("value");
        assertEquals(200, status.getInt("StatusCode"));
        assertEquals("text/html", status.getString("ContentType"));
        assertEquals("UTF-8", status.getString("ContentTypeEncoding"));
        assertEquals("text/html; charset=UTF-8", status.getJSONObject("headers").getString("Content-Type"));
        assertEquals("private, no-cache=\"Set-Cookie\"", status.getJSONObject("headers").getString("Cache-Control"));
        String page = js.GetResponse(5, "UTF-8");
        assertTrue(page, page.contains("Страница 2") && page.contains("Пользователь: Кузнецов Кузьма"));
        // The body is handed over only once: a second GetResponse for id 5 is empty.
        assertEquals("", js.GetResponse(5, "UTF-8"));

        js.XMLHttpRequest(6, "POST", "https://ep.portal.example/ep/form", "Content-Type: text/plain; charset=UTF-8\r\n", "сумма=10");
        // The "base64" encoding returns the body as base64; the server echoes the user name and
        // the posted text.
        assertEquals("Кузнецов Кузьма: сумма=10", new String(Base64.decode(js.GetResponse(6, "base64"), Base64.DEFAULT), UTF_8));

        // The async call answers 1 at once. The result comes later as a postMsg reply carrying
        // request id 7, and the body is read with GetResponse as before.
        ok(js.XMLHttpRequestAsync(7, "GET", "https://dev.portal.example/m.ep2/", "", ""), "XMLHttpRequestAsync");
        JSONObject async = reply();
        assertEquals(7, async.getInt("reqid"));
        assertEquals(200, result(async, "XMLHttpRequest", "object").getJSONObject("value").getInt("StatusCode"));
        assertEquals("private, no-cache=\"Set-Cookie\"", result(async, "XMLHttpRequest", "object").getJSONObject("value")
                .getJSONObject("headers").getString("Cache-Control"));
        assertTrue(js.GetResponse(7, "UTF-8").contains("Портал /m.ep2/"));

        //a slow page stopped by the page's Abort
        js.XMLHttpRequestAsync(8, "GET", "https://ep.portal.example/ep/slow/", "", "");
        // Waits until the server holds the request, so Abort meets a request that is still in
        // flight rather than one not yet sent.
        waitFor("slow request at the server", () -> StandInServer.requests().contains("GET ep.portal.example/ep/slow/ Кузнецов Кузьма"));
        ok(js.Abort(8), "Abort");
        JSONObject aborted = reply();
        assertEquals(-1, error(aborted, "XMLHttpRequest"));
        // The aborted request ends with code -1 and a TLS error text, and leaves no body.
        assertEquals("TLS connection error: a1000", aborted.getJSONObject("data").getString("mess"));
        assertEquals("", js.GetResponse(8, "UTF-8"));
    }

    @Test
    public void signsInOneSessionAndVerifiesInAnother() throws Exception {
        S2JSInterface js = start();
        TestPki.User u = TestPki.installUser("Сидоров Сидор");

        // A wrong password gives code 2, and the page's request id and destination still come
        // back.
        JSONObject wrong = session(js, u.sn, "неверный");
        assertEquals(2, error(wrong, "CreateSession"));
        assertEquals(3, wrong.getInt("reqid"));
        assertEquals("page", wrong.getString("dst"));
        int first = num(session(js, u.sn, TestPki.PASSWORD), "CreateSession");

        //the same text given as base64, hex and UTF-8
        String text = "Платёжное поручение №1";
        byte[] b = text.getBytes(UTF_8);
        // The text is given three ways: form 1 base64, form 2 hex (uppercase is accepted), and
        // form 0 plain text. Each is signed, and its content reads back as the same text.
        for (Object[] form : new Object[][]{{b64(b), 1}, {hex(b).toUpperCase(), 2}, {text, 0}}) {
            ok(js.CreateMessageFromBuffer((String) form[0], (int) form[1]), "CreateMessageFromBuffer");
            ok(js.SignMessage(0, 0, 0), "SignMessage");
            assertEquals(text, str(js.GetMessageContent(0, 0), "GetMessageContent"));
        }
        // The body of the last signed message, in base64, the form OpenMessageFromBuffer reads
        // with 1.
        String body = str(js.GetMessageBody(0, 0), "GetMessageBody");
        ok(js.CloseSession(first), "CloseSession");

        //no certificate mask: the user picks the certificate from the list
        js.CreateSession(null, "", "", 0, "1.2.112.0.2.0.34.101.31.81", 0, "3", "page");
        TestSupport.chooseCertificate(TestPki.PASSWORD);
        int second = num(reply(), "CreateSession");
        // The new session gets a different handle from the closed one.
        assertTrue(second != first);
        ok(js.OpenMessageFromBuffer(body, 1), "OpenMessageFromBuffer");
        ok(js.VerifyMessage(0, 0, 0, 0), "VerifyMessage");
        assertEquals(text, str(js.GetMessageContent(0, 0), "GetMessageContent"));
        // GetMessageContent form 1 gives base64 and form 2 gives hex, the same forms the buffer
        // calls accept.
        assertEquals(b64(b), str(js.GetMessageContent(0, 1), "GetMessageContent"));
        assertEquals(hex(b), str(js.GetMessageContent(0, 2), "GetMessageContent"));
        JSONObject infos = result(js.GetMessageInfos(0, 0, 0), "GetMessageInfos", "object").getJSONObject("value");
        assertEquals(hex(u.cert.getEncoded()).toUpperCase(), infos.getString("cert"));
        // This hash OID goes with hashval, which must equal the SHA-256 digest of the content
        // bytes.
        assertEquals("2.16.840.1.101.3.4.2.1", infos.getString("alghash"));
        assertEquals(hex(MessageDigest.getInstance("SHA-256").digest(b)).toUpperCase(), infos.getString("hashval"));
        assertEquals("Сидоров Сидор", infos.getString("cn"));
        assertEquals("ООО Тест", infos.getString("sdiv"));
        ok(js.ReleaseMessage(0), "ReleaseMessage");

        //one changed byte of the content: the signature no longer holds
        byte[] cms = Base64.decode(body, Base64.DEFAULT);
        // Halving the hex index of the content turns it into a byte offset in the CMS. For
        // example, content found at hex index 120 starts at byte 60, and byte 62, the content's
        // third, gets its low bit flipped.
        int at = hex(cms).indexOf(hex(b)) / 2;
        cms[at + 2] ^= 1;
        // The tampered CMS is passed as hex, form 2.
        ok(js.OpenMessageFromBuffer(hex(cms), 2), "OpenMessageFromBuffer");
        // Verification then fails with code 5, and mess holds "Sign is FALSE!" in place of the
        // method name.
        assertEquals(5, error(js.VerifyMessage(0, 0, 0, 0), "Sign is FALSE!"));
        ok(js.CloseSession(second), "CloseSession");
    }

    @Test
    public void replyFormsOfErrors() throws Exception {
        S2JSInterface js = start();
        TestPki.User u = TestPki.installUser("Ответов Отв");
        // Session 4711 was never opened. The synchronous error form has code 1, reqid 1, an empty
        // dst and "Error in method".
        JSONObject closed = new JSONObject(js.CloseSession(4711));
        assertEquals(1, error(closed, "CloseSession"));
        assertEquals(1, closed.getInt("reqid"));
        assertEquals("", closed.getString("dst"));
        assertEquals("Error in method", closed.getJSONObject("data").getString("mess"));

        //the password dialog cancelled: the page's request id and source come back with code -2
        js.CreateSession("CERTSERIAL:" + u.sn, "", "", 0, "", 0, "17", "frame1");
        // Cancelling the password dialog yields code -2, and request 17 and frame1 are echoed.
        TestSupport.press(waitDialog("Введите пароль"), AlertDialog.BUTTON_NEGATIVE);
        JSONObject cancel = reply();
        assertEquals(-2, error(cancel, "CreateSession"));
        assertEquals(17, cancel.getInt("reqid"));
        assertEquals("frame1", cancel.getString("dst"));

        //the random-data dialog cancelled
        int req = num(js.ReqCreateFromBuffer("", 0), "ReqCreateFromBuffer");
        js.ReqBuild(req, "", 0, "18", "frame1");
        TestSupport.press(waitDialog("Сбор случайных данных"), AlertDialog.BUTTON_NEGATIVE);
        // Cancelling random-data collection fails ReqBuild with -1.
        assertEquals(-1, error(reply(), "ReqBuild"));
    }

    @Test
    public void requestBufferEncodings() throws Exception {
        S2JSInterface js = start();
        KeyPair kp = StandInCA.newKeyPair(null);
        // A PKCS#10 DER request with a Cyrillic CN, signed with SHA256withECDSA.
        byte[] der = new JcaPKCS10CertificationRequestBuilder(new X500Name("CN=Образец"), kp.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withECDSA").build(kp.getPrivate())).getEncoded();
        // Base64.DEFAULT ends its output with a newline, so the END line follows directly.
        String pem = "-----BEGIN CERTIFICATE REQUEST-----\n" + Base64.encodeToString(der, Base64.DEFAULT) + "-----END CERTIFICATE REQUEST-----\n";
        // The request is loaded as base64 (1), as hex (2) and as PEM text (0); each must give back
        // the same DER.
        for (Object[] form : new Object[][]{{b64(der), 1}, {hex(der), 2}, {pem, 0}}) {
            int req = num(js.ReqCreateFromBuffer((String) form[0], (int) form[1]), "ReqCreateFromBuffer");
            assertEquals(hex(der), str(js.ReqGetBody(req, 2), "ReqGetBody"));
            // With 1|2 base64 wins over hex. Form 0 returns the raw DER bytes as a string,
            // compared through new String(der).
            assertEquals(b64(der), str(js.ReqGetBody(req, 1 | 2), "ReqGetBody"));
            assertEquals(new String(der), str(js.ReqGetBody(req, 0), "ReqGetBody"));
            ok(js.ReqRelease(req), "ReqRelease");
        }
        // Text that is not a request fails with -1.
        assertEquals(-1, error(js.ReqCreateFromBuffer("не запрос", 0), "ReqCreateFromBuffer"));
    }

    @Test
    public void certificateRequestBuiltIssuedAndImported() throws Exception {
        S2JSInterface js = start();
        TestPki.installCa();
        int req = num(js.ReqCreateFromBuffer("", 0), "ReqCreateFromBuffer");
        // ReqAddRDN takes an attribute OID, the value, an ASN.1 string tag (12 UTF8String, 30
        // BMPString) and input flags; 0 here is plain text.
        ok(js.ReqAddRDN(req, "2.5.4.3", "Петров Пётр", 12, 0), "ReqAddRDN");
        // The locality is given as hex of its UTF-16BE bytes with the BMPString tag and flags 2|4;
        // it reads back as "Минск".
        ok(js.ReqAddRDN(req, "2.5.4.7", hex("Минск".getBytes(UTF_16BE)), 30, 2 | 4), "ReqAddRDN");
        ok(js.ReqAddRDN(req, "2.5.4.10", b64("ООО Ромашка".getBytes(UTF_8)), 12, 1), "ReqAddRDN");
        // The KeyUsage extension is given as its DER encoding in hex, flag 2.
        ok(js.ReqAddExtension(req, "2.5.29.15", hex(new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation).getEncoded()), 0, 2),
                "ReqAddExtension");
        // A text value under a private OID, read back below with extGetValue.
        ok(js.ReqAddExtension(req, "1.3.6.1.4.1.99999.1", "Примечание", 12, 16), "ReqAddExtension");
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
        // The period strings are formatted in UTC with second precision.
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        long now = System.currentTimeMillis() / 1000 * 1000;
        // Validity runs from one hour back (3600000 ms) to 400 days ahead; notAfter is checked
        // below against the same formatted string.
        ok(js.ReqSetPeriod(req, f.format(new Date(now - 3600000)), f.format(new Date(now + 400 * TestPki.DAY)), "", 0), "ReqSetPeriod");

        // Building collects random data and the new key's password, then replies to request 21
        // with the body in base64, the same as ReqGetBody form 1.
        js.ReqBuildWithGetBody(req, "1.2.112.0.2.0.34.101.45.12", 0, 1, "21", "page");
        JSONObject built = randomAndPassword("Ключ-1");
        assertEquals(21, built.getInt("reqid"));
        String body = str(built, "ReqBuildWithGetBody");
        assertEquals(body, str(js.ReqGetBody(req, 1), "ReqGetBody"));
        PKCS10CertificationRequest p10 = new PKCS10CertificationRequest(Base64.decode(body, Base64.DEFAULT));
        byte[] pub = p10.getSubjectPublicKeyInfo().getPublicKeyData().getBytes();
        // The key id computed from the public key names both the saved .req file and the .epki key
        // container.
        String keyId = StandInCA.keyId(pub);
        File csr = new File(TestPki.appDir() + AppInfo.S2_APP_PATH_CSR, keyId + ".req");
        assertArrayEquals(p10.getEncoded(), Files.readAllBytes(csr.toPath()));
        assertTrue(new File(TestPki.appDir() + AppInfo.S2_APP_PATH_EPKI, keyId + ".epki").isFile());
        D1ACrypto.CertInfo ci = new D1ACrypto.CertInfo();
        // The saved CSR is parsed back to check each subject field, the extensions and the period.
        D1ACrypto.NativeGetCSRInfo(csr.getPath(), ci);
        assertEquals("Петров Пётр", ci.subjectCN);
        assertEquals("Минск", ci.subjectGetValue("2.5.4.7"));
        assertEquals("ООО Ромашка", ci.subjectGetValue("2.5.4.10"));
        assertEquals("Примечание", ci.extGetValue("1.3.6.1.4.1.99999.1"));
        assertEquals("Цифровая подпись, Неотказуемость", ci.getKeyUsageText());
        assertEquals(f.format(new Date(now + 400 * TestPki.DAY)), ci.validityNotAfter);

        //the public key card: RTF, then PDF
        ok(js.ReqBuildCard(req, "", 0), "ReqBuildCard");
        // The card is an RTF in cp1251. Form 1 gives it as base64 and form 0 as the text itself.
        String rtf = new String(Base64.decode(str(js.ReqGetPubKeyCard(0, 1), "ReqGetPubKeyCard"), Base64.DEFAULT), "cp1251");
        assertTrue(rtf.startsWith("{\\rtf"));
        assertEquals(rtf, str(js.ReqGetPubKeyCard(0, 0), "ReqGetPubKeyCard"));
        // The card holds the public key in uppercase hex and the subject name as RTF hex escapes.
        assertTrue(rtf.contains(hex(pub).toUpperCase()));
        assertTrue(rtf.contains(D1ACrypto.byteArrayToRtfHex("Петров Пётр".getBytes("cp1251"))));
        pref("pref_pkcard_pdf", true);
        ok(js.ReqBuildCard(req, "", 0), "ReqBuildCard");
        // With pref_pkcard_pdf on, the card becomes a PDF; form 2 gives hex, so it starts with the
        // hex of "%PDF".
        assertTrue(str(js.ReqGetPubKeyCard(0, 2), "ReqGetPubKeyCard").startsWith(hex("%PDF".getBytes(UTF_8))));
        ok(js.ReqRelease(req), "ReqRelease");
        // Once released, the handle is unknown, and ReqGetBody fails with code 1.
        assertEquals(1, error(js.ReqGetBody(req, 1), "ReqGetBody"));

        //a second request with ReqBuild, seeded by the first: saved the same way
        int req2 = num(js.ReqCreateFromBuffer(body, 1), "ReqCreateFromBuffer");
        js.ReqBuild(req2, "", 0, "22", "page");
        ok(randomAndPassword("Ключ-2"), "ReqBuild");
        // Both builds left a .req file, and each has its .epki container beside it.
        String[] saved = new File(TestPki.appDir() + AppInfo.S2_APP_PATH_CSR).list();
        assertEquals(2, saved.length);
        for (String name : saved)
            assertTrue(new File(TestPki.appDir() + AppInfo.S2_APP_PATH_EPKI, name.replace(".req", ".epki")).isFile());

        //the CA issues the certificate; it imports as a personal certificate with that key
        X509Certificate cert = StandInCA.shared().issueUser(p10.getEncoded());
        File cer = new File(TestPki.appDir() + AppInfo.S2_APP_PATH_TMP, "issued.cer");
        TestPki.write(cer, cert.getEncoded());
        String[] outcome = new String[1];
        // The callback has already run when this call returns, so outcome is checked right after
        // it.
        Tools.ImportCert2EPKI(activity, cer.getPath(), AppInfo.S2_APP_DIR_PKI_MY, new Tools.OnSuccessListener() {
            @Override public void OnOK() { outcome[0] = "ok"; }
            @Override public void OnFailure(String message) { outcome[0] = message; }
        });
        assertEquals("ok", outcome[0]);
        // The serial in uppercase hex, as the list shows it and as session() takes it.
        String sn = cert.getSerialNumber().toString(16).toUpperCase();
        CertListActivity certs = TestSupport.openFromDrawer(activity, R.id.nav_action_certs, CertListActivity.class).get();
        ListView personal = null;
        // Picks the fragment that lists the personal store among the certificate screen's
        // fragments.
        for (Fragment fr : certs.getSupportFragmentManager().getFragments())
            if (fr instanceof CertListActivity.CertificatesFragment && ((CertListActivity.CertificatesFragment) fr).storage.equals(AppInfo.S2_APP_DIR_PKI_MY))
                personal = ((CertListActivity.CertificatesFragment) fr).listView;
        // Lays out the adapter's rows so they can be read as child views.
        shadowOf(personal).populateItems();
        assertEquals(1, personal.getChildCount());
        // The key icon is visible on the one personal certificate, so the issued certificate was
        // matched with its key.
        assertEquals(View.VISIBLE, personal.getChildAt(0).findViewById(R.id.imageViewCertKey).getVisibility());
        assertEquals(sn, ((TextView) personal.getChildAt(0).findViewById(R.id.textViewCertSN)).getText().toString());

        //and signs: the page reads the signer's subject, its locality too
        assertTrue(num(session(js, sn, "Ключ-1"), "CreateSession") > 0);
        ok(js.CreateMessageFromBuffer("Заявление", 0), "CreateMessageFromBuffer");
        ok(js.SignMessage(0, 0, 0), "SignMessage");
        ok(js.OpenMessageFromBuffer(str(js.GetMessageBody(0, 0), "GetMessageBody"), 1), "OpenMessageFromBuffer");
        JSONObject infos = result(js.GetMessageInfos(0, 0, 0), "GetMessageInfos", "object").getJSONObject("value");
        assertEquals("Петров Пётр", infos.getString("cn"));
        assertEquals("Минск", infos.getString("saddr"));
        assertEquals("ООО Ромашка", infos.getString("sdiv"));
    }

    @Test
    public void fcmTokenGoesToThePage() throws Exception {
        S2JSInterface js = start();
        // GetFCMToken answers true at once. The token arrives later in a postMsg reply with
        // request id 31 and destination "push".
        assertTrue(js.GetFCMToken("31", "push"));
        JSONObject r = reply();
        assertEquals(FirebaseInstanceId.getInstance().getToken(), str(r, "GetFCMToken"));
        assertEquals(31, r.getInt("reqid"));
        assertEquals("push", r.getString("dst"));
    }
}
