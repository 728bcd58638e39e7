/*
 * Robolectric tests that drive MainActivity, CertListActivity and the crypto library against the
 * StandInServer and test certificates from TestPki, covering the portal entries in the drawer,
 * certificate choice, the toolbar actions, QR results and how the app's WebView client answers
 * requests. fetch calls the client's shouldInterceptRequest directly with a made-up GET request,
 * so text and page read the same bytes the WebView would show, and lastUrl reads what the app
 * loaded last. Dialogs, toasts and started activities are read through Robolectric shadows and
 * TestSupport helpers that idle the main looper or wait, so each step has finished before the next
 * assertion runs.
 */
package by.valvirix.d1bdg.s2mobile;

import static by.valvirix.d1bdg.s2mobile.TestSupport.chooseCertificate;
import static by.valvirix.d1bdg.s2mobile.TestSupport.dialog;
import static by.valvirix.d1bdg.s2mobile.TestSupport.enter;
import static by.valvirix.d1bdg.s2mobile.TestSupport.idle;
import static by.valvirix.d1bdg.s2mobile.TestSupport.prefs;
import static by.valvirix.d1bdg.s2mobile.TestSupport.press;
import static by.valvirix.d1bdg.s2mobile.TestSupport.selectDrawerItem;
import static by.valvirix.d1bdg.s2mobile.TestSupport.waitDialog;
import static by.valvirix.d1bdg.s2mobile.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.support.design.internal.NavigationMenuItemView;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PortalTest {
    /**
     * Common name of the user certificate the tests install; portal pages must contain
     * "Пользователь: " followed by it.
     */
    static final String CN = "Петров Пётр";

    @Before
    public void setUp() throws Exception {
        TestSupport.emptyServer();
        TestSupport.pastFirstStart();
        // commit() writes synchronously, so the activity built later in the test already reads
        // these values; the aspred address is the URL the aspred entry is expected to load.
        prefs().edit().putBoolean("pref_dev_nav_menu", true).putBoolean("pref_aspred_switch", true)
                .putString("pref_aspred_address", "https://aspred.portal.example/aspred/cert/redirect").commit();
    }

    static MainActivity main() {
        // setup() takes the activity through its whole start-up lifecycle, and idle() then runs
        // the tasks it posted, so the views and dialogs exist before the test acts.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return a;
    }

    /** What the WebView would get for url from the client the app set on it. */
    static WebResourceResponse fetch(MainActivity a, String url) {
        return fetch(a, url, true);
    }

    static WebResourceResponse fetch(MainActivity a, final String url, final boolean mainFrame) {
        WebView web = a.findViewById(R.id.webView);
        // The request is always a GET with no headers; mainFrame lets a test compare how the
        // client answers a page request and a sub-resource request for the same URL.
        return shadowOf(web).getWebViewClient().shouldInterceptRequest(web, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        });
    }

    static String text(WebResourceResponse r) throws Exception {
        // Reads the whole body as UTF-8; a null response, as returned for a plain http URL, makes
        // this throw.
        return new String(r.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** The page the WebView shows for the URL the app loaded last (following a refresh redirect). */
    static String page(MainActivity a) throws Exception {
        String body = text(fetch(a, lastUrl(a)));
        int i = body.indexOf("url=");
        return i < 0 ? body : text(fetch(a, body.substring(i + 4, body.indexOf('"', i))));
    }

    static Intent next(Activity a) {
        // Takes the next started Intent off the shadow's queue, so each call moves on to the
        // following one.
        return shadowOf(a).getNextStartedActivity();
    }

    static String lastUrl(MainActivity a) {
        return shadowOf((WebView) a.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    /** Long press on the drawer item, as on the phone (the menu list laid out whole so the item has its view). */
    static void longPress(MainActivity a, int id) {
        // The NavigationView's first child is the RecyclerView holding the menu rows; measuring it
        // 600 by 4000 and laying it out gives every row a view, so the loop can find the item by
        // id.
        RecyclerView list = (RecyclerView) ((NavigationView) a.findViewById(R.id.nav_view)).getChildAt(0);
        list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 600, 4000);
        for (int i = 0; i < list.getChildCount(); i++)
            if (list.getChildAt(i) instanceof NavigationMenuItemView
                    && ((NavigationMenuItemView) list.getChildAt(i)).getItemData().getItemId() == id)
                list.getChildAt(i).performLongClick();
        idle();
    }

    /** The scanner the activity started for a result answers with the text of a QR code. */
    static void scanned(Activity a, String qr) {
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        // Fails unless the activity the app started for a result is the ScannerActivity.
        assertEquals(ScannerActivity.class.getName(), started.intent.getComponent().getClassName());
        // Returns result code 30466 with the QR text in the "scanner" extra, then idles so the
        // activity handles it.
        shadowOf(a).receiveResult(started.intent, 30466, new Intent().putExtra("scanner", qr));
        idle();
    }

    static void camera(MainActivity a, String qr) {
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_camera));
        scanned(a, qr);
    }

    @Test
    public void portalEntriesOpenTheirPagesOverClientCertificateTls() throws Exception {
        TestPki.installUser(CN);
        prefs().edit().putString("pref_custom_url", "https://dev.portal.example/custom/").commit();
        MainActivity a = main();
        // entries and urls are parallel arrays: entries[i] must load urls[i], so an entry added to
        // one needs its URL added to the other.
        int[] entries = {R.id.nav_action_ep, R.id.nav_action_ep_test, R.id.nav_action_ep_crypto, R.id.nav_action_epm,
                R.id.nav_action_epm_test, R.id.nav_action_epm_dev2, R.id.nav_action_epm_dev3, R.id.nav_action_aspred,
                R.id.nav_action_custom};
        String[] urls = {"https://ep.portal.example/ep/", "https://ep.portal.example/ep-test/",
                "https://ep.portal.example/crypto/index.html", "https://ep.portal.example/m.ep/",
                "https://ep.portal.example/m.ep-test/", "https://dev.portal.example/m.ep2/", "https://dev.portal.example/m.ep3/",
                "https://aspred.portal.example/aspred/cert/redirect", "https://dev.portal.example/custom/"};
        for (int i = 0; i < entries.length; i++) {
            selectDrawerItem(a, entries[i]);
            chooseCertificate(TestPki.PASSWORD);
            assertEquals(urls[i], lastUrl(a));
            assertTrue(urls[i], page(a).contains("Пользователь: " + CN));
        }
    }

    @Test
    public void portalRefusesWithoutCertificateWrongPasswordOrUntrustedServer() throws Exception {
        MainActivity a = main();
        selectDrawerItem(a, R.id.nav_action_ep);
        // Refusals are checked in order, each on the state left by the last: no certificate at
        // all, a wrong password, then a server the app no longer trusts; the negative button of
        // the first dialog opens CertListActivity.
        press(waitDialog("Личных сертификатова в хранилище не обнаружено"), AlertDialog.BUTTON_NEGATIVE);
        assertEquals(CertListActivity.class.getName(), next(a).getComponent().getClassName());

        TestPki.installUser(CN);
        selectDrawerItem(a, R.id.nav_action_ep);
        chooseCertificate("неверный");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Неверный пароль либо"));

        // Deleting the files in pki/root and calling LoadStorage makes the app re-read its storage
        // without them, so the server's chain no longer checks.
        for (File f : new File(TestPki.appDir() + "/pki/root").listFiles()) f.delete();
        AppInfo.getApplication().LoadStorage();
        selectDrawerItem(a, R.id.nav_action_ep);
        chooseCertificate(TestPki.PASSWORD);
        String error = page(a);
        // The error page must show both the load failure text and the TLS library code a0034 with
        // its name.
        assertTrue(error, error.contains("Произошла ошибка загрузки") && error.contains("a0034 D1_TLS_CRYPT_CHECK_ERR"));
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_mail));
        Intent report = next(a);
        assertEquals(Intent.ACTION_SEND, report.getAction());
        // The mail action sends an ACTION_SEND report whose text starts with the code of the
        // failed connection.
        assertTrue(report.getStringExtra(Intent.EXTRA_TEXT).startsWith("TLS lib code: a0034\n"));
    }

    @Test
    public void customEntryIsEditedByLongPress() throws Exception {
        TestPki.installUser(CN);
        MainActivity a = main();
        selectDrawerItem(a, R.id.nav_action_custom);
        // With no custom address saved, the entry asks for one, and the negative button opens
        // SettingsActivity.
        press(waitDialog("Адрес не задан"), AlertDialog.BUTTON_NEGATIVE);
        assertEquals(SettingsActivity.class.getName(), next(a).getComponent().getClassName());

        longPress(a, R.id.nav_action_custom);
        enter(waitDialog("Пользовательская ссылка"), "http://downloads.example/s2mobile/");
        selectDrawerItem(a, R.id.nav_action_custom);
        assertEquals("http://downloads.example/s2mobile/", lastUrl(a));
        // An http address loads with no certificate dialog.
        assertNull(dialog());

        longPress(a, R.id.nav_action_custom);
        AlertDialog edit = waitDialog("Пользовательская ссылка");
        // The edit dialog starts with the address saved before.
        assertEquals("http://downloads.example/s2mobile/", TestSupport.edits(edit).get(0).getText().toString());
        enter(edit, "https://dev.portal.example/custom/");
        selectDrawerItem(a, R.id.nav_action_custom);
        chooseCertificate(TestPki.PASSWORD);
        assertTrue(page(a).contains("Пользователь: " + CN));
    }

    @Test
    public void toolbarMenuActsOnThePortalPage() throws Exception {
        TestPki.installUser(CN);
        MainActivity a = main();
        WebView web = a.findViewById(R.id.webView);
        // Before any portal page has loaded, TLS info reports no certificates and the mail action
        // only shows a toast.
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_tls_info));
        assertEquals("Нет загруженных сертификатов", shadowOf(dialog()).getMessage().toString());
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_mail));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Отправка отчёта предназначена"));

        selectDrawerItem(a, R.id.nav_action_ep);
        chooseCertificate(TestPki.PASSWORD);
        String first = page(a);
        // The shadow WebView history is filled by hand with pushEntryToHistory, so back stays
        // disabled with one entry and becomes enabled after the second.
        shadowOf(web).pushEntryToHistory(lastUrl(a));
        Menu menu = ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
        a.onPrepareOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.action_wv_back).isEnabled());
        web.loadUrl("https://ep.portal.example/ep/page2.html");
        shadowOf(web).pushEntryToHistory(lastUrl(a));
        String second = page(a);
        // The text from "Cookie: portal_session=" to "</p><p><a" on the first page must show again
        // on the second, so the session cookie set by the first answer is sent with the next
        // request.
        assertTrue(second, second.contains(first.substring(first.indexOf("Cookie: portal_session="), first.indexOf("</p><p><a"))));
        a.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.action_wv_back).isEnabled());
        a.onOptionsItemSelected(menu.findItem(R.id.action_wv_back));
        a.onOptionsItemSelected(menu.findItem(R.id.action_wv_refresh));
        // The shadow counts goBack and reload calls; each action must have made one.
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertEquals(1, shadowOf(web).getReloadInvocations());

        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_tls_info));
        // After a TLS connection the info dialog shows the CN of the server certificate.
        assertEquals("CN: ep.portal.example", ((TextView) dialog().findViewById(R.id.textViewCertСN)).getText().toString());
        press(dialog(), AlertDialog.BUTTON_POSITIVE);

        // The slow fetch runs on its own thread because shouldInterceptRequest blocks until the
        // answer comes; the one-element array lets the lambda pass its result out, and an
        // exception's text is stored so a failed assertion shows it.
        final String[] slow = new String[1];
        Thread load = new Thread(() -> {
            try {
                slow[0] = text(fetch(a, "https://ep.portal.example/ep/slow/"));
            } catch (Exception e) {
                slow[0] = e.toString();
            }
        });
        load.start();
        // Stop is pressed only after the server has logged the request, so it interrupts a load
        // that is under way.
        waitFor("the slow page asked", () -> StandInServer.requests().toString().contains("/ep/slow/"));
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_wv_stop));
        load.join(5000);
        // The interrupted load must yield an empty body within the five-second join.
        assertEquals("", slow[0]);

        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_del_cache));
        assertEquals("Кэш очищен", ShadowToast.getTextOfLatestToast());
        // Clearing the cache must also remove the portal's cookies.
        assertNull(CookieManager.getInstance().getCookie("https://ep.portal.example/ep/"));

        // The report is built from the last answer, here a 404 for a missing page.
        fetch(a, "https://ep.portal.example/ep/missing");
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_mail));
        String report = next(a).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(report, report.contains("StatusCode: 404\n") && report.contains("Страница /ep/missing не найдена"));
    }

    @Test
    public void qrResultOpensPortalImportsCertificateOrLoadsLink() throws Exception {
        // The user's key files are made in the EPKI folder and its .cer file deleted, so the
        // certificate can only come through the QR import.
        TestPki.User u = TestPki.newUser(CN, new File(TestPki.appDir() + AppInfo.S2_APP_PATH_EPKI));
        u.cer.delete();
        TestPki.installCa();
        MainActivity a = main();
        // The server serves the certificate bytes under the user-certificate content type, and the
        // QR names that download URL.
        camera(a, StandInServer.addDownloadCert(u.cert.getEncoded(), "application/x-x509-user-cert"));
        press(waitDialog("По указанному адресу находится сертификат"), AlertDialog.BUTTON_POSITIVE);
        // The imported certificate is stored in the MY folder under its serial number.
        File my = new File(TestPki.appDir() + AppInfo.S2_APP_PATH_MY, u.sn + ".cer");
        waitFor("import", () -> my.isFile() && "Сертификат успешно импортирован".equals(ShadowToast.getTextOfLatestToast()));

        camera(a, "https://ep.portal.example/m.ep/");
        chooseCertificate(TestPki.PASSWORD);
        assertEquals("https://ep.portal.example/m.ep/", lastUrl(a));

        //a link elsewhere that names the portal: a plain page, without the page interface
        camera(a, "https://downloads.example/s2mobile/?from=ep.portal.example");
        waitFor("link loaded", () -> "https://downloads.example/s2mobile/?from=ep.portal.example".equals(lastUrl(a)));
        // A link outside the portal, even one whose query names the portal host, loads with
        // WebViewClientType false and no JavaScript interface.
        assertFalse(((CustomWebView) a.findViewById(R.id.webView)).WebViewClientType);
        assertNull(shadowOf((WebView) a.findViewById(R.id.webView)).getJavascriptInterface(AppInfo.S2_JSInterfaceName));
        camera(a, "https://ep.portal.example/m.ep/");
        chooseCertificate(TestPki.PASSWORD);
        // Opening a portal page again adds the JavaScript interface back.
        assertNotNull(shadowOf((WebView) a.findViewById(R.id.webView)).getJavascriptInterface(AppInfo.S2_JSInterfaceName));
    }

    @Test
    public void qrCertificateIsRecognisedByItsContentType() throws Exception {
        MainActivity a = main();
        byte[] ca = standin.StandInCA.shared().cert.getEncoded();
        // Both of these content types must bring up the certificate dialog; the negative button
        // declines the import.
        for (String type : new String[]{"application/pkix-cert", "application/x-x509-ca-cert"}) {
            camera(a, StandInServer.addDownloadCert(ca, type));
            press(waitDialog("По указанному адресу находится сертификат"), AlertDialog.BUTTON_NEGATIVE);
        }
        // The same bytes served as application/octet-stream are loaded as a plain link.
        String url = StandInServer.addDownloadCert(ca, "application/octet-stream");
        camera(a, url);
        waitFor("link loaded", () -> url.equals(lastUrl(a)));
    }

    @Test
    public void personalTabQrImportsCertificate() throws Exception {
        TestPki.User u = TestPki.newUser(CN, new File(TestPki.appDir() + AppInfo.S2_APP_PATH_EPKI));
        u.cer.delete();
        CertListActivity a = TestSupport.openCertList();
        idle();
        ViewPager pager = a.findViewById(R.id.viewPagerCertList);
        CertListActivity.CertificateFragmentPagerAdapter tabs = (CertListActivity.CertificateFragmentPagerAdapter) pager.getAdapter();
        // The QR button in the current tab starts the scanner.
        tabs.currentFragment.getView().findViewById(R.id.floatingActionButtonCertLisQR).performClick();
        scanned(a, StandInServer.addDownloadCert(u.cert.getEncoded(), "application/x-x509-user-cert"));
        waitFor("import", () -> "Сертификат успешно импортирован".equals(ShadowToast.getTextOfLatestToast()));
        idle();
        ListView list = tabs.currentFragment.getView().findViewById(R.id.listviewCertList);
        // After the import the list's first item carries the certificate's CN.
        assertEquals(CN, ((CertListItemData) list.getAdapter().getItem(0)).CN);

        //a download cancelled in its progress dialog hands nothing on
        ShadowToast.reset();
        tabs.currentFragment.getView().findViewById(R.id.floatingActionButtonCertLisQR).performClick();
        scanned(a, "https://cabinet.portal.example/slow/page.html");
        // The negative button of the download progress dialog cancels it.
        press(TestSupport.dialog(), AlertDialog.BUTTON_NEGATIVE);
        File part = new File(TestPki.appDir() + AppInfo.S2_APP_PATH_TMP, "page.html");
        // The part file in TMP shows the download had begun; the sleep and idle let any late
        // callback run before the check.
        waitFor("the slow answer", part::exists);
        Thread.sleep(1000);
        idle();
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void stbClientMapsStatusTypeAttachmentsAndRedirects() throws Exception {
        TestPki.installUser(CN);
        MainActivity a = main();
        selectDrawerItem(a, R.id.nav_action_ep);
        chooseCertificate(TestPki.PASSWORD);
        WebResourceResponse r = fetch(a, "https://ep.portal.example/ep/");
        assertEquals(200, r.getStatusCode());
        assertEquals("text/html", r.getMimeType());
        assertEquals("UTF-8", r.getEncoding());
        // A null answer leaves a plain http URL for the WebView to load by itself.
        assertNull(fetch(a, "http://ep.portal.example/ep/"));
        r = fetch(a, "https://ep.portal.example/ep/missing");
        assertEquals(404, r.getStatusCode());
        assertTrue(text(r).contains("не найдена"));

        // As a sub-resource request the redirect is followed and the target page returned, while
        // as a main-frame request the client returns a refresh page that names the target.
        r = fetch(a, "https://aspred.portal.example/aspred/cert/redirect", false);
        assertTrue(text(r).contains("Портал /aspred/cert/"));
        assertTrue(text(fetch(a, "https://aspred.portal.example/aspred/cert/redirect"))
                .contains("url=https://aspred.portal.example/aspred/cert/\""));

        // A PDF with a Cyrillic name is answered 204, and the file is handed to a viewer started
        // for a result with type application/pdf.
        r = fetch(a, "https://ep.portal.example/ep/" + Uri.encode("Справка №1.pdf"));
        assertEquals(204, r.getStatusCode());
        Intent view = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertTrue(view.getData().getLastPathSegment().endsWith("Справка №1.pdf"));
    }

    @Test
    public void tlsErrorCodesGiveTheirText() {
        D1ACrypto c = AppInfo.getApplication().CryptoLib;
        // (10 << 16) | 4096 is 655360 + 4096 = 659456, which is a1000 in hexadecimal, the code the
        // page must show; the link's & must come out escaped as &amp;.
        String page = c.getHttpErrorText(Uri.parse("https://ep.portal.example/a?b=1&c=2"), (10 << 16) | 4096);
        assertTrue(page, page.contains("Код: a1000 D1_TLS_STOP_RECV") && page.contains("href=\"https://ep.portal.example/a?b=1&amp;c=2\""));
        assertEquals("D1_TLS_BAD_FRAGMENT", c.getTLSLibErrorText(1, 10));
        // Both unknown pairs get the fallback text "без описания".
        assertEquals("без описания", c.getTLSLibErrorText(59, 10));
        assertEquals("без описания", c.getTLSLibErrorText(52, 11));
    }
}
