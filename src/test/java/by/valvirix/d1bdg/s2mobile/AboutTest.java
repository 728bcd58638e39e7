/*
 * Robolectric tests for the drawer's toolbar switch, quit, About and Help actions, the app-upgrade
 * check, version comparison and opening files through the file provider. Before each test, setUp
 * resets StandInServer and the file-provider roots. Most tests start MainActivity, fire drawer
 * items through nav, wait for dialogs by title and check their views, the saved preferences, the
 * files written and the intents started. The shown helper counts AlertDialogs by title, and text
 * reads a TextView inside a dialog.
 */
package by.valvirix.d1bdg.s2mobile;

import static by.valvirix.d1bdg.s2mobile.TestSupport.assertViewIntent;
import static by.valvirix.d1bdg.s2mobile.TestSupport.drawerMenu;
import static by.valvirix.d1bdg.s2mobile.TestSupport.prefs;
import static by.valvirix.d1bdg.s2mobile.TestSupport.press;
import static by.valvirix.d1bdg.s2mobile.TestSupport.startMain;
import static by.valvirix.d1bdg.s2mobile.TestSupport.waitDialog;
import static by.valvirix.d1bdg.s2mobile.TestSupport.waitViewer;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.File;
import java.util.concurrent.TimeUnit;

import standin.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    /**
     * Resetting the server and the provider roots before each test stops requests and files left
     * by earlier tests from reaching counts such as the number of version.json GETs.
     */
    @Before
    public void setUp() throws Exception {
        TestSupport.emptyServer();
        TestSupport.forgetFileProviderRoots();
    }

    /** The drawer's item, and a second for the toolbar's animation. */
    static void nav(MainActivity a, int id) {
        // performIdentifierAction runs the item's handler as a tap would; the flags argument is 0.
        drawerMenu(a).performIdentifierAction(id, 0);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    @Test
    public void toolbarSwitchHidesShowsAndIsRemembered() {
        ActivityController<MainActivity> c = startMain();
        MainActivity a = c.get();
        Toolbar toolbar = a.findViewById(R.id.toolbar);
        // The height is taken before any toggle and must be above zero, otherwise the check that
        // the second toggle restores it would pass trivially at 0.
        int height = toolbar.getHeight();
        assertTrue(height > 0);
        nav(a, R.id.nav_action_show_toolbar);
        assertEquals(0, toolbar.getHeight());
        // After one toggle the toolbar has collapsed to zero height and pref_nav_switch_panel
        // holds false; a missing key would read as true.
        assertFalse(prefs().getBoolean("pref_nav_switch_panel", true));
        nav(a, R.id.nav_action_show_toolbar);
        assertEquals(height, toolbar.getHeight());
        // A third toggle leaves the toolbar hidden before the activity is destroyed, so the fresh
        // activity below can only learn the state from the saved preference.
        nav(a, R.id.nav_action_show_toolbar);
        c.pause().stop().destroy();

        MainActivity b = startMain().get();
        // The switch sits in the menu item's action view, and its checked state must match the
        // remembered false.
        SwitchCompat sw = drawerMenu(b).findItem(R.id.nav_action_show_toolbar).getActionView().findViewById(R.id.nav_item_switch);
        assertFalse(sw.isChecked());
    }

    @Test
    public void quitFinishesTheActivities() {
        MainActivity a = startMain().get();
        nav(a, R.id.nav_action_quit);
        assertTrue(a.isFinishing());
    }

    @Test
    public void aboutShowsVersionsAndQrOfTheAppLink() throws Exception {
        MainActivity a = startMain().get();
        nav(a, R.id.nav_action_about);
        AlertDialog about = waitDialog("О программе");
        D1ACrypto lib = AppInfo.getApplication().CryptoLib;
        assertEquals("Версия приложения: " + AppInfo.S2_APP_VERSION, text(about, R.id.textViewSplashAppVersion));
        assertEquals("Криптобиблиотека: " + lib.CryptoLibVersion(), text(about, R.id.textViewSplashCryptoVersion));
        assertEquals("Библиотека TLS: " + lib.TLSLibVersion(), text(about, R.id.textViewSplashTlsVersion));

        press(about, AlertDialog.BUTTON_NEUTRAL);
        AlertDialog qr = waitDialog("Загрузка приложения");
        // The QR dialog's content view is an ImageView; its bitmap is decoded back to text with
        // ZXing to prove that the image encodes APP_DOWNLOAD_URL.
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) shadowOf(qr).getView()).getDrawable()).getBitmap();
        // getPixels with a stride equal to the width fills a row-major ARGB array, the layout
        // RGBLuminanceSource expects.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        String link = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
        assertEquals(Tools.APP_DOWNLOAD_URL, link);
        press(qr, AlertDialog.BUTTON_POSITIVE);

        // Reopening About and pressing the negative button runs the upgrade check; the reset
        // server offers no newer version, so the answer names the installed S2_APP_VERSION.
        nav(a, R.id.nav_action_about);
        press(waitDialog("О программе"), AlertDialog.BUTTON_NEGATIVE);
        waitDialog("Установлена актуальная версия приложения " + AppInfo.S2_APP_VERSION);
    }

    @Test
    public void whatsNewOnceThenUpgradeOnResumeGoesToTheInstaller() throws Exception {
        // With pref_rng_key and pref_version set to the current settings version, the start shows
        // the What's new dialog checked below.
        prefs().edit().putString("pref_rng_key", "0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF")
                .putString("pref_version", AppInfo.S2_APP_SETTINGS_VERSION).commit();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        AlertDialog news = waitDialog("Что нового");
        assertEquals(AppInfo.getVersionInfo(), text(news, R.id.textViewSplashInfo));
        press(news, AlertDialog.BUTTON_POSITIVE);

        byte[] apk = "PK новая версия".getBytes("UTF-8");
        StandInServer.setUpgrade("1.5.1.0", "Исправления", apk);
        c.pause().resume();
        AlertDialog offer = waitDialog("Доступна новая версия приложения 1.5.1.0\n\nИсправления");
        // Exactly two version.json requests are made, one for the start and one for the resume.
        assertEquals(2, StandInServer.requests().stream().filter(r -> r.startsWith("GET downloads.example/s2mobile/version.json")).count());
        // What's new is shown only once even though the activity resumed, and the offer appears
        // once.
        assertEquals(1, shown("Что нового"));
        assertEquals(1, shown("Обновление"));
        press(offer, AlertDialog.BUTTON_POSITIVE);

        // Accepting the offer writes the APK into the app's external S2Mobile directory and opens
        // it through the provider's content URI with the package-archive MIME type.
        assertViewIntent(waitViewer(a), "content://" + Tools.FILE_PROVIDER_AUTHORITY + "/files/S2Mobile/s2mobile.apk",
                "application/vnd.android.package-archive");
        assertArrayEquals(apk, Tools.IOUtil.readFile(new File(a.getExternalFilesDir(AppInfo.S2_APP_NAME), "s2mobile.apk").getPath()));
    }

    @Test
    public void helpDownloadsTheManualOpensItAndDeletesItAfterViewing() throws Exception {
        byte[] pdf = "%PDF-1.4 руководство".getBytes("UTF-8");
        StandInServer.setManual(pdf);
        MainActivity a = startMain().get();
        // The same activity runs twice, first with pref_delete_downloaded true and then false; the
        // second pass also shows that the manual is written again after the first pass deleted it.
        for (boolean delete : new boolean[]{true, false}) {
            prefs().edit().putBoolean("pref_delete_downloaded", delete).commit();
            nav(a, R.id.nav_action_help);
            waitViewer(a);
            ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
            // The viewer is started for a result with this request code, which receiveResult below
            // sends back.
            assertEquals(30465, started.requestCode);
            assertViewIntent(started.intent, "content://" + Tools.FILE_PROVIDER_AUTHORITY + "/files/S2Mobile/" + AppInfo.S2_APP_MANUAL, "application/pdf");
            File manual = new File(a.getExternalFilesDir(AppInfo.S2_APP_NAME), AppInfo.S2_APP_MANUAL);
            assertArrayEquals(pdf, Tools.IOUtil.readFile(manual.getPath()));
            // Waiting for lastViewedFile ensures the result below is delivered only after the
            // activity has recorded which file it showed.
            TestSupport.waitFor("the file kept to delete", () -> a.lastViewedFile != null);
            shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, null);
            // With delete on, the manual is gone once the viewer returns; with delete off, it
            // stays.
            assertEquals(!delete, manual.exists());
        }
    }

    @Test
    public void versionsCompareByNumericParts() {
        assertEquals(0, AppInfo.compareVersions("1.5.0.1200", AppInfo.S2_APP_VERSION));
        assertTrue(AppInfo.compareVersions("1.5.0.1201", "1.5.0.1200") > 0);
        assertTrue(AppInfo.compareVersions("1.10", "1.9.9") > 0);
        assertTrue(AppInfo.compareVersions("1.4.9.9999", "1.5") < 0);
        assertEquals(0, AppInfo.compareVersions(" 1.5 ", "1.5.0.0"));
    }

    @Test
    public void upgradeJsonWithAMissingField() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        AppInfo app = AppInfo.getApplication();
        //the stand-in hands out any bytes set as the manual: here the upgrade JSON without "url", then without "info"
        StandInServer.setManual("{\"version\":\"9.0\"}".getBytes("UTF-8"));
        // The same JSON, which lacks "url", is checked twice; only the call with both flags true
        // produces a dialog, so exactly one dialog titled Обновление is counted.
        app.appUpgrade(a, AppInfo.S2_APP_ALL_MANUAL, false, false);
        app.appUpgrade(a, AppInfo.S2_APP_ALL_MANUAL, true, true);
        waitDialog("Неверный формат сведений об обновлении");
        assertEquals(1, shown("Обновление"));

        // With "url" present but no "info", the offer still appears, even with both flags false,
        // and its text ends in the download-and-install question instead of the info.
        StandInServer.setManual("{\"version\":\"9.0\",\"url\":\"https://downloads.example/s2mobile/s2mobile.apk\"}".getBytes("UTF-8"));
        app.appUpgrade(a, AppInfo.S2_APP_ALL_MANUAL, false, false);
        waitDialog("Доступна новая версия приложения 9.0\n\nЗагрузить и установить?");
    }

    @Test
    public void fileStarterOpensTheWrittenFileThroughTheFileProvider() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        byte[] pdf = "%PDF-1.4 manual".getBytes("UTF-8");
        // Only the last segment of "docs/manual" is kept, and an extension taken from the MIME
        // type is added in lower case, giving manual.pdf in the external S2Mobile directory.
        File f = Tools.arrayAsFileStarter(a, pdf, "docs/manual", "Application/PDF", 30465);
        assertEquals(new File(a.getExternalFilesDir(AppInfo.S2_APP_NAME), "manual.pdf"), f);
        assertArrayEquals(pdf, Tools.IOUtil.readFile(f.getAbsolutePath()));
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(30465, started.requestCode);
        assertViewIntent(started.intent, "content://" + Tools.FILE_PROVIDER_AUTHORITY + "/files/S2Mobile/manual.pdf", "application/pdf");

        // Started from the application context rather than an activity, the VIEW intent must carry
        // FLAG_ACTIVITY_NEW_TASK, and it must use the same content URI as before.
        Tools.uriStarter(AppInfo.getContext(), f, "application/pdf", 30465);
        Intent intent = shadowOf(AppInfo.getApplication()).getNextStartedActivity();
        assertViewIntent(intent, started.intent.getData().toString(), "application/pdf");
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    /**
     * Counts every AlertDialog that ShadowDialog recorded as shown during the test whose title
     * equals the given one exactly.
     */
    static long shown(String title) {
        return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog
                && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))).count();
    }

    /**
     * The cast requires that the dialog's content holds a TextView with that id.
     */
    static String text(AlertDialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }
}
