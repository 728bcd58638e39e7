/*
 * Robolectric UI tests for the certificate list activity. Each test fills the app's PKI storage
 * through TestPki and file copies, then opens the activity. It switches tabs and drives list rows,
 * floating buttons and dialogs, then checks files on disk, toasts and visible rows. The helpers
 * share one pattern: select a tab, idle the main looper, take the pager adapter's currentFragment,
 * then search its laid-out rows by exact trimmed text. Files are imported either through the
 * system chooser, whose result is fed back into the activity, or through the built-in file dialog
 * by clicking each path segment in turn.
 */
package by.valvirix.d1bdg.s2mobile;

import static by.valvirix.d1bdg.s2mobile.TestSupport.assertViewIntent;
import static by.valvirix.d1bdg.s2mobile.TestSupport.dialog;
import static by.valvirix.d1bdg.s2mobile.TestSupport.enter;
import static by.valvirix.d1bdg.s2mobile.TestSupport.idle;
import static by.valvirix.d1bdg.s2mobile.TestSupport.openCertList;
import static by.valvirix.d1bdg.s2mobile.TestSupport.openFromDrawer;
import static by.valvirix.d1bdg.s2mobile.TestSupport.prefs;
import static by.valvirix.d1bdg.s2mobile.TestSupport.press;
import static by.valvirix.d1bdg.s2mobile.TestSupport.startMain;
import static by.valvirix.d1bdg.s2mobile.TestSupport.waitDialog;
import static org.junit.Assert.assertArrayEquals;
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
import android.os.Environment;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.StandInCA;

@RunWith(RobolectricTestRunner.class)
public class CertListTest {
    //src/test/assets/imports/epki/test.epki: пользователь своего УЦ (оба на 30 лет)
    static final String ASSET_PASSWORD = "Ресурс-1", ASSET_SN = "534ED2F40B900ED3",
            ASSET_KEY_ID = "00C7777BACAB1B09C43D0646C3169DE97DAF0D7C";
    /**
     * Tab indexes in the TabLayout order that tab() selects by; the only title checked is that
     * index 4 (KEYS) reads "Ключи".
     */
    static final int MY = 0, CERTS = 1, ROOT = 2, CSR = 3, KEYS = 4;

    /**
     * Directory of one named store under the app dir, with a trailing slash; callers pass it as a
     * parent to new File, so the extra slash does no harm.
     */
    static String store(String name) {
        return TestPki.appDir() + "/" + AppInfo.S2_APP_DIR_PKI_STORAGE + "/" + name + "/";
    }

    /**
     * Personal store file named by serial, e.g. ASSET_SN gives "534ED2F40B900ED3.cer" in the MY
     * store.
     */
    static File my(String sn) {
        return new File(store(AppInfo.S2_APP_DIR_PKI_MY), sn + ".cer");
    }

    /**
     * AppInfo.S2_APP_PATH_EPKI is appended to appDir() with no separator added here; the container
     * is named by key id plus ".epki".
     */
    static File epki(String keyId) {
        return new File(TestPki.appDir() + AppInfo.S2_APP_PATH_EPKI, keyId + ".epki");
    }

    /**
     * Cache dir, for users whose files should not show up in Download when a test browses it.
     */
    static File tmp() {
        return AppInfo.getContext().getCacheDir();
    }

    //папка Download, как её видят системный и встроенный выбор файла
    static File downloads() {
        File d = new File(Environment.getExternalStorageDirectory(), "Download");
        // Created up front so tests can write files there before any import; an existing folder is
        // kept as it is.
        d.mkdirs();
        return d;
    }

    static Fragment tab(Activity a, int i) {
        ((TabLayout) a.findViewById(R.id.tabLayoutCertList)).getTabAt(i).select();
        // The looper runs up to a second so the pager switches page; only then is currentFragment
        // read from the adapter.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return ((CertListActivity.CertificateFragmentPagerAdapter) ((ViewPager) a.findViewById(R.id.viewPagerCertList))
                .getAdapter()).currentFragment;
    }

    static ListView list(Fragment f) {
        // Idles first so the rows exist as children; getCount() counts adapter items, while row()
        // only sees laid-out children.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return f.getView().findViewById(R.id.listviewCertList);
    }

    /**
     * Returns the first laid-out row that holds a TextView matching text, or null if none does.
     */
    static View row(Fragment f, String text) {
        ListView lv = list(f);
        for (int i = 0; i < lv.getChildCount(); i++)
            if (has(lv.getChildAt(i), text)) return lv.getChildAt(i);
        return null;
    }

    /**
     * Depth-first search; only the displayed text is trimmed, not the argument.
     */
    static boolean has(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().trim().equals(text)) return true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (has(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    /**
     * Pre-order search returning the first ListView found, used to find the file list inside the
     * dialog's decor view.
     */
    static ListView listIn(View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView lv = listIn(((ViewGroup) v).getChildAt(i));
                if (lv != null) return lv;
            }
        return null;
    }

    static int visibility(View row, int id) {
        return row.findViewById(id).getVisibility();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    //системный выбор файла: результат с file:// Uri приходит в активность (30470)
    static void choose(Activity a, Fragment f, File file) {
        // With this preference true the add button is expected to start the system chooser for a
        // result.
        prefs().edit().putBoolean("pref_use_system_file_selector", true).commit();
        f.getView().findViewById(R.id.floatingActionButtonCertListAdd).performClick();
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(30470, started.requestCode);
        // The started intent carries the GET_CONTENT intent in EXTRA_INTENT, as a chooser wrapper
        // does, so the action is read from that extra.
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) started.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idle();
    }

    //встроенный диалог OpenFileDialog: от корня внешней памяти по папкам к файлу
    static void pick(Fragment f, File file) {
        prefs().edit().putBoolean("pref_use_system_file_selector", false).commit();
        f.getView().findViewById(R.id.floatingActionButtonCertListAdd).performClick();
        ListView lv = listIn(dialog().getWindow().getDecorView());
        // Path relative to the external storage root, e.g. <root>/Download/x.cer gives
        // "Download/x.cer", clicked as "Download" and then "x.cer".
        String path = Environment.getExternalStorageDirectory().toURI().relativize(file.toURI()).getPath();
        for (String name : path.split("/")) {
            // The adapter is re-read on each step because clicking a folder is expected to refill
            // the same ListView.
            ListAdapter ad = lv.getAdapter();
            int i = 0;
            while (!((File) ad.getItem(i)).getName().equals(name)) i++;
            lv.performItemClick(ad.getView(i, null, lv), i, i);
        }
        idle();
    }

    //запрос PKCS#10 в хранилище запросов, как <keyId>.req
    static void request(KeyPair kp, String cn) throws Exception {
        // The request is signed with SHA256withECDSA through BouncyCastle. The file name is the
        // key id computed from the public key bits, which ties the request to the matching
        // container and certificate.
        byte[] req = new JcaPKCS10CertificationRequestBuilder(new X500Name("CN=" + cn), kp.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withECDSA").setProvider(new BouncyCastleProvider())
                        .build(kp.getPrivate())).getEncoded();
        TestPki.write(new File(store(AppInfo.S2_APP_DIR_PKI_CSR), StandInCA.keyId(StandInCA.keyBits(kp.getPublic())) + ".req"), req);
    }

    @Test
    public void drawerOpensTabsListingStores() throws Exception {
        // Users: u is fully installed; v has only a personal certificate and no container; w has a
        // container and a certificate in the CERTS store. Requests are then stored for u and w.
        TestPki.User u = TestPki.installUser("Иванов Иван");
        TestPki.User v = TestPki.newUser("Петров Пётр", tmp());
        Tools.copy(v.cer, my(v.sn));
        TestPki.User w = TestPki.newUser("Сидоров Сидор", tmp());
        Tools.copy(w.epki, epki(w.keyId));
        Tools.copy(w.cer, new File(store(AppInfo.S2_APP_DIR_PKI_CERTS), w.sn + ".cer"));
        request(u.keys, "Иванов Иван");
        request(w.keys, "Сидоров Сидор");

        CertListActivity a = openFromDrawer(startMain().get(), R.id.nav_action_certs, CertListActivity.class).get();

        TabLayout tabs = a.findViewById(R.id.tabLayoutCertList);
        assertEquals("Ключи", tabs.getTabAt(KEYS).getText());
        Fragment f = tab(a, MY);
        // Two personal certificates: u's and v's.
        assertEquals(2, list(f).getCount());
        View ru = row(f, "Иванов Иван");
        assertTrue(has(ru, u.sn));
        assertEquals(View.VISIBLE, visibility(ru, R.id.imageViewCertKey));
        // v has no container, so its key icon is INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, visibility(row(f, "Петров Пётр"), R.id.imageViewCertKey));

        assertNotNull(row(tab(a, CERTS), "Сидоров Сидор"));
        assertNotNull(row(tab(a, ROOT), "Stand-in CA"));
        // The ROOT tab lists the CA certificate but not the user certificates it issued.
        assertNull(row(tab(a, ROOT), "Иванов Иван"));

        f = tab(a, CSR);
        assertTrue(has(row(f, "Иванов Иван"), u.sn));
        View rw = row(f, "Сидоров Сидор");
        // w has a request and a container but no personal certificate, so its request row says the
        // certificate is not loaded.
        assertTrue(has(rw, "Сертификат не загружен"));
        assertEquals(View.VISIBLE, visibility(rw, R.id.imageViewCertKey));

        f = tab(a, KEYS);
        // Containers exist only for u and w.
        assertEquals(2, list(f).getCount());
        assertTrue(has(row(f, u.keyId), "Иванов Иван"));
        assertTrue(has(row(f, w.keyId), "Сертификат не загружен"));
    }

    @Test
    public void importFromFileBothWays() throws Exception {
        // Both users' files are written into Download, where both import ways browse.
        TestPki.User x = TestPki.newUser("Козлов Кирилл", downloads());
        TestPki.User y = TestPki.newUser("Орлова Ольга", downloads());
        //контейнер y уже в хранилище (создан вместе с запросом), её сертификат приходит файлом
        Tools.copy(y.epki, epki(y.keyId));
        StandInCA root = new StandInCA("Тестовый УЦ");
        File rootFile = new File(downloads(), "root.crt");
        TestPki.write(rootFile, root.cert.getEncoded());
        CertListActivity a = openCertList();

        // Importing a container asks for its password; on success both the container and its
        // certificate, under its serial, land in the stores.
        choose(a, tab(a, MY), x.epki);
        enter(waitDialog("Введите пароль"), TestPki.PASSWORD);
        assertTrue(epki(x.keyId).isFile());
        assertTrue(my(x.sn).isFile());
        assertNotNull(row(tab(a, MY), "Козлов Кирилл"));

        choose(a, tab(a, CERTS), y.cer);
        assertTrue(new File(store(AppInfo.S2_APP_DIR_PKI_CERTS), y.sn + ".cer").isFile());
        // A self-signed root imported into ROOT must show as a row and be found in Storage by its
        // subject key id.
        choose(a, tab(a, ROOT), rootFile);
        assertNotNull(row(tab(a, ROOT), "Тестовый УЦ"));
        D1ACrypto.CertInfo ci = new D1ACrypto.CertInfo();
        D1ACrypto.NativeGetCertInfoBin(root.cert.getEncoded(), ci);
        assertNotNull(AppInfo.getApplication().Storage.GetCertBySubjectId(ci.subjectKeyId));

        File upper = new File(downloads(), y.sn + ".CER");
        // The upper-case extension checks that the built-in dialog import still accepts the file.
        // It succeeds because y's container was copied into the store first.
        assertTrue(y.cer.renameTo(upper));
        pick(tab(a, MY), upper);
        assertEquals("Сертификат успешно импортирован", toast());
        assertTrue(my(y.sn).isFile());
        assertNotNull(row(tab(a, MY), "Орлова Ольга"));
    }

    @Test
    public void importRefusals() throws Exception {
        TestPki.User x = TestPki.newUser("Козлов Кирилл", downloads());
        CertListActivity a = openCertList();

        //личный сертификат без ключевого контейнера
        pick(tab(a, MY), x.cer);
        assertTrue(toast().contains("не найден личный ключ"));
        assertFalse(my(x.sn).exists());

        choose(a, tab(a, MY), x.epki);
        enter(waitDialog("Введите пароль"), "неверный");
        assertTrue(toast().contains("Неверный пароль"));
        // Both folders must be empty: a failed password leaves neither a container nor a
        // certificate behind.
        assertEquals(0, new File(TestPki.appDir() + AppInfo.S2_APP_PATH_EPKI).list().length);
        assertEquals(0, new File(store(AppInfo.S2_APP_DIR_PKI_MY)).list().length);

        //в корневые - только самоподписанные
        choose(a, tab(a, ROOT), x.cer);
        assertTrue(toast().contains("только самоподписанные"));
        assertEquals(0, new File(store(AppInfo.S2_APP_DIR_PKI_ROOT)).list().length);
    }

    @Test
    public void importKeyFromAssets() throws Exception {
        // The flag is static, so it is reset in finally to keep it from hiding the assets button
        // in later activities and tests.
        AppInfo.IgnoreAssetsKeys = true;
        try {
            assertEquals(View.GONE, tab(openCertList(), MY).getView().findViewById(R.id.floatingActionButtonCertListAssets).getVisibility());
        } finally {
            AppInfo.IgnoreAssetsKeys = false;
        }
        CertListActivity a = openCertList();
        Fragment f = tab(a, MY);
        View fab = f.getView().findViewById(R.id.floatingActionButtonCertListAssets);
        assertEquals(View.VISIBLE, fab.getVisibility());
        fab.performClick();
        AlertDialog d = waitDialog("Assets");
        // The assets dialog must list exactly one entry, test.epki.
        assertArrayEquals(new CharSequence[]{"test.epki"}, shadowOf(d).getItems());
        shadowOf(d).clickOnItem(0);
        enter(waitDialog("Введите пароль"), ASSET_PASSWORD);
        assertEquals("Assets: ключевой контейнер test.epki успешно импортирован", toast());
        assertTrue(epki(ASSET_KEY_ID).isFile());
        assertTrue(my(ASSET_SN).isFile());
        // Row text is the CN of the asset certificate, and the key icon shows that its container
        // was stored as well.
        assertEquals(View.VISIBLE, visibility(row(f, "Контейнер Ресурсов"), R.id.imageViewCertKey));
    }

    @Test
    public void detailsAndPublicKeyCard() throws Exception {
        TestPki.User u = TestPki.installUser("Иванов Иван");
        request(u.keys, "Иванов Иван");
        TestSupport.forgetFileProviderRoots();
        CertListActivity a = openCertList();

        Fragment f = tab(a, MY);
        // The key icon opens a dialog whose message must name u's key id.
        row(f, "Иванов Иван").findViewById(R.id.imageViewCertKey).performClick();
        AlertDialog d = waitDialog("Личный ключ");
        assertTrue(shadowOf(d).getMessage().toString().contains(u.keyId));
        press(d, AlertDialog.BUTTON_POSITIVE);
        ListView lv = list(f);
        // Row 0 is u's certificate, the only one in MY.
        lv.performItemClick(lv.getChildAt(0), 0, 0);
        d = waitDialog("Сертификат");
        View details = d.getWindow().getDecorView();
        assertTrue(has(details, "CN: Иванов Иван"));
        assertTrue(has(details, u.sn));
        assertTrue(has(details, "Stand-in CA"));
        assertTrue(has(details, u.keyId));

        // The public key card defaults to RTF. It is written to the external files dir under the
        // app name, named by CN, and opened through FileProvider with an RTF MIME type.
        d.findViewById(R.id.buttonPubKeyCard).performClick();
        File card = new File(a.getExternalFilesDir(AppInfo.S2_APP_NAME), "Иванов Иван.rtf");
        assertViewIntent(shadowOf(a).getNextStartedActivity(),
                FileProvider.getUriForFile(a, "by.valvirix.d1bdg.s2mobile.fileprovider", card).toString(), "application/rtf");
        // Read as ISO-8859-1 so each byte maps to one char. Cyrillic CN text appears in the card
        // as RTF hex escapes of its cp1251 bytes.
        String rtf = new String(Files.readAllBytes(card.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(rtf.startsWith("{\\rtf"));
        assertTrue(rtf.contains(D1ACrypto.byteArrayToRtfHex("Иванов Иван".getBytes("cp1251"))));
        assertTrue(rtf.contains(u.keyId));

        // With pref_pkcard_pdf set, the same button writes a PDF, checked only by its "%PDF"
        // header.
        prefs().edit().putBoolean("pref_pkcard_pdf", true).commit();
        d.findViewById(R.id.buttonPubKeyCard).performClick();
        card = new File(a.getExternalFilesDir(AppInfo.S2_APP_NAME), "Иванов Иван.pdf");
        assertViewIntent(shadowOf(a).getNextStartedActivity(),
                FileProvider.getUriForFile(a, "by.valvirix.d1bdg.s2mobile.fileprovider", card).toString(), "application/pdf");
        assertTrue(new String(Files.readAllBytes(card.toPath()), StandardCharsets.ISO_8859_1).startsWith("%PDF"));
        press(d, AlertDialog.BUTTON_POSITIVE);

        lv = list(tab(a, CSR));
        // Row 0 of the CSR tab is u's request, the only one stored.
        lv.performItemClick(lv.getChildAt(0), 0, 0);
        details = waitDialog("Запрос на сертификат").getWindow().getDecorView();
        assertTrue(has(details, "CN: Иванов Иван"));
        assertTrue(has(details, "Не задан"));
        assertTrue(has(details, u.keyId));
    }

    @Test
    public void deleteCertificates() throws Exception {
        TestPki.User u = TestPki.installUser("Иванов Иван");
        CertListActivity a = openCertList();

        Fragment f = tab(a, MY);
        row(f, "Иванов Иван").findViewById(R.id.imageViewCertDelItem).performClick();
        AlertDialog d = waitDialog("Удалить сертификат\nИванов Иван?");
        press(d, AlertDialog.BUTTON_POSITIVE);
        assertFalse(my(u.sn).exists());
        assertFalse(epki(u.keyId).exists());
        assertEquals(0, list(f).getCount());

        D1ACrypto.CertInfo ca = new D1ACrypto.CertInfo();
        // The CA's subject key id is read before deletion so the Storage lookup can be checked
        // afterwards.
        D1ACrypto.NativeGetCertInfoBin(StandInCA.shared().cert.getEncoded(), ca);
        f = tab(a, ROOT);
        row(f, "Stand-in CA").findViewById(R.id.imageViewCertDelItem).performClick();
        press(waitDialog("Удалить корневой сертификат"), AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, new File(store(AppInfo.S2_APP_DIR_PKI_ROOT)).list().length);
        assertNull(AppInfo.getApplication().Storage.GetCertBySubjectId(ca.subjectKeyId));
    }

    @Test
    public void keyContainers() throws Exception {
        TestPki.User u = TestPki.installUser("Иванов Иван");
        TestPki.User w = TestPki.newUser("Сидоров Сидор", tmp());
        Tools.copy(w.epki, epki(w.keyId));
        CertListActivity a = openCertList();
        Fragment f = tab(a, KEYS);
        // TLSImportEPKI returns 0 when the container opens with the given password, which is used
        // to check that the password change took effect.
        D1ACrypto crypto = AppInfo.getApplication().CryptoLib;

        row(f, u.keyId).findViewById(R.id.imageViewChangePass).performClick();
        // The old password is entered first, then the new one twice; a wrong old password gives an
        // error dialog and changes nothing.
        enter(waitDialog("Изменение пароля контейнера"), "неверный", "Новый-2", "Новый-2");
        press(waitDialog("Неверный старый пароль!"), AlertDialog.BUTTON_POSITIVE);
        row(f, u.keyId).findViewById(R.id.imageViewChangePass).performClick();
        enter(waitDialog("Изменение пароля контейнера"), TestPki.PASSWORD, "Новый-2", "Новый-2");
        press(waitDialog("Пароль успешно изменён"), AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, crypto.TLSImportEPKI(epki(u.keyId).getPath(), "Новый-2", new D1ACrypto.D1TLSCertificates()));
        assertTrue(crypto.TLSImportEPKI(epki(u.keyId).getPath(), TestPki.PASSWORD, new D1ACrypto.D1TLSCertificates()) != 0);

        // A long click exports the container to the public Downloads folder; the copy must match
        // the stored file byte for byte.
        row(f, u.keyId).performLongClick();
        press(waitDialog("Экспорт ключа"), AlertDialog.BUTTON_POSITIVE);
        File out = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), u.keyId + ".epki");
        assertTrue(shadowOf(waitDialog("экспортирован в файл")).getMessage().toString().contains(out.getCanonicalPath()));
        assertArrayEquals(Files.readAllBytes(epki(u.keyId).toPath()), Files.readAllBytes(out.toPath()));
        // dialog() returns the dialog now showing, here the export message.
        press(dialog(), AlertDialog.BUTTON_POSITIVE);

        //контейнер личного сертификата удаляется только вместе с ним
        row(f, u.keyId).findViewById(R.id.imageViewDelete).performClick();
        // Confirming this dialog must not delete the container, since it belongs to a personal
        // certificate.
        press(waitDialog("содержит сертификат"), AlertDialog.BUTTON_POSITIVE);
        assertTrue(epki(u.keyId).isFile());

        row(f, w.keyId).findViewById(R.id.imageViewDelete).performClick();
        // w's container has no certificate, so it is deleted and its row disappears while u's
        // stays.
        press(waitDialog("не содержит сертификата"), AlertDialog.BUTTON_POSITIVE);
        assertFalse(epki(w.keyId).exists());
        assertNull(row(f, w.keyId));
        assertNotNull(row(f, u.keyId));
    }
}
