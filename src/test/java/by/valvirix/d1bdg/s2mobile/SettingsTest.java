package by.valvirix.d1bdg.s2mobile;

import static by.valvirix.d1bdg.s2mobile.TestSupport.chooseCertificate;
import static by.valvirix.d1bdg.s2mobile.TestSupport.dialog;
import static by.valvirix.d1bdg.s2mobile.TestSupport.drawerMenu;
import static by.valvirix.d1bdg.s2mobile.TestSupport.enter;
import static by.valvirix.d1bdg.s2mobile.TestSupport.idle;
import static by.valvirix.d1bdg.s2mobile.TestSupport.openFromDrawer;
import static by.valvirix.d1bdg.s2mobile.TestSupport.prefs;
import static by.valvirix.d1bdg.s2mobile.TestSupport.press;
import static by.valvirix.d1bdg.s2mobile.TestSupport.selectDrawerItem;
import static by.valvirix.d1bdg.s2mobile.TestSupport.serverWithUser;
import static by.valvirix.d1bdg.s2mobile.TestSupport.startMain;
import static by.valvirix.d1bdg.s2mobile.TestSupport.waitDialog;
import static by.valvirix.d1bdg.s2mobile.TestSupport.waitFor;
import static by.valvirix.d1bdg.s2mobile.TestSupport.waitViewer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.SwitchPreference;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Selects the settings item in main's drawer, which asserts that it starts SettingsActivity,
     * and sets that activity up. It returns the fragment hosted in settingsContainer, and later
     * taps act on that live fragment.
     */
    static SettingsFragment settings(MainActivity main) {
        SettingsActivity a = openFromDrawer(main, R.id.nav_action_settings, SettingsActivity.class).get();
        return (SettingsFragment) a.getFragmentManager().findFragmentById(R.id.settingsContainer);
    }

    /** A tap on the preference's row of the settings list. */
    static void tap(SettingsFragment f, String key) {
        // The row is found by comparing each list item with the Preference object by identity, not
        // by key text. If no row matches, the key is thrown as an AssertionError.
        ListView list = f.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++)
            if (list.getItemAtPosition(i) == f.findPreference(key)) {
                // The list is selected, measured and laid out at a fixed 480x800 so its child
                // views exist. The child index is the position minus the first visible position:
                // row 12 with row 10 first visible is child 2.
                list.setSelection(i);
                // The OR works as View.MeasureSpec.makeMeasureSpec because 480 and 800 fit below
                // the mode bits.
                list.measure(480 | View.MeasureSpec.EXACTLY, 800 | View.MeasureSpec.EXACTLY);
                list.layout(0, 0, 480, 800);
                list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, i);
                // Runs the main-looper work the click queued, such as showing a dialog, before the
                // caller checks anything.
                idle();
                return;
            }
        throw new AssertionError(key);
    }

    /**
     * The cast throws ClassCastException if the key belongs to a preference that is not a switch.
     */
    static boolean checked(SettingsFragment f, String key) {
        return ((SwitchPreference) f.findPreference(key)).isChecked();
    }

    /** Digits on the PIN dialog's keypad; returns its message line. */
    static String pin(String digits) {
        // dialog() gives null when no AlertDialog is showing, so calling this without the PIN
        // dialog open fails with a NullPointerException.
        AlertDialog d = dialog();
        ViewGroup keys = d.findViewById(R.id.pin_lock_view);
        for (char c : digits.toCharArray()) {
            // The keypad is rows of three keys. '1' to '9' map to indexes 0 to 8, and '0' maps to
            // 10, so '5' gives 4 (row 1, column 1) and '0' gives 10 (row 3, column 1).
            int k = c == '0' ? 10 : c - '1';
            ((ViewGroup) keys.getChildAt(k / 3)).getChildAt(k % 3).performClick();
        }
        idle();
        // The message is read after idle(), so it reflects the app's response to the last digit.
        return ((TextView) d.findViewById(R.id.textViewMessage)).getText().toString();
    }

    static String caption() {
        return ((TextView) dialog().findViewById(R.id.textViewCaption)).getText().toString();
    }

    /**
     * Hex-encodes the SHA-1 digest in upper case, two characters per byte, 40 characters in all.
     * getBytes uses the platform default charset. The tests compare this with pref_security_digest
     * built from PIN_SALT followed by the PIN.
     */
    static String sha1(String s) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(s.getBytes())) sb.append(String.format("%02X", b));
        return sb.toString();
    }

    /** Moves a finger over the random-data dialog until it closes. */
    static void touchRng() {
        // If no dialog with this title is showing, d is null and the next line throws.
        Dialog d = shown("Сбор случайных данных");
        // The touch events go to the parent of the coordinates label, not to the label.
        View area = (View) d.findViewById(R.id.textViewRngXY).getParent();
        // Moves continue until the dialog closes. If it is still showing after 599 moves, the
        // assertion fails instead of looping forever.
        for (int i = 1; d.isShowing(); i++) {
            assertTrue(i < 600);
            // The product is taken modulo before 5 is added, so x stays in 5..305 and y in 5..461.
            // A different point comes at each step: i=1 gives (42, 58), and i=2 gives (79, 111).
            area.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 5 + i * 37 % 301, 5 + i * 53 % 457, 0));
        }
    }

    /**
     * Searches every dialog shown so far, not only the latest, and returns the first showing one
     * with this exact title, or null. A null title compares as the text "null". A showing dialog
     * that is not an AlertDialog makes the cast throw.
     */
    static Dialog shown(String title) {
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing() && String.valueOf(shadowOf((AlertDialog) d).getTitle()).equals(title)) return d;
        return null;
    }

    /**
     * With no pref_rng_key saved, setup shows the random-data dialog. Finishing it stores a key
     * and a salt of 64 upper-case hex characters and the settings version. Each of the three
     * notification channels ends up with light colour 0xff0000ff.
     */
    @Test
    public void firstStartCollectsRandomDataAndMakesChannels() {
        assertTrue(prefs().getString("pref_rng_key", "").isEmpty());
        Robolectric.buildActivity(MainActivity.class).setup();
        touchRng();
        assertTrue(prefs().getString("pref_rng_key", "").matches("[0-9A-F]{64}"));
        assertTrue(prefs().getString("pref_rng_salt", "").matches("[0-9A-F]{64}"));
        assertEquals(AppInfo.S2_APP_SETTINGS_VERSION, prefs().getString("pref_version", ""));
        for (String id : new String[]{AppInfo.NOTIFICATION_CHANNEL_ID_NEWS, AppInfo.NOTIFICATION_CHANNEL_ID_COMMON, AppInfo.NOTIFICATION_CHANNEL_ID_ASPRED})
            assertEquals(0xff0000ff, TestSupport.notificationManager().getNotificationChannel(id).getLightColor());
    }

    @Test
    public void settingsVersionChangeResetsAndWarns() {
        // same version: settings kept, no warning
        prefs().edit().putString("pref_custom_url", "https://x.example/").commit();
        // startMain saves the current settings version, so the custom URL written before it
        // survives the start.
        MainActivity main = startMain().get();
        assertEquals("https://x.example/", prefs().getString("pref_custom_url", ""));
        assertNull(shown("Внимание"));
        // older version: everything cleared (random data again), the warning leads to the settings
        prefs().edit().putString("pref_version", "14").commit();
        // A stored version other than the current one makes setup clear every preference and save
        // the current version. Because the random key is gone too, touchRng has to run before the
        // warning can be answered.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(prefs().contains("pref_custom_url"));
        assertEquals(AppInfo.S2_APP_SETTINGS_VERSION, prefs().getString("pref_version", ""));
        touchRng();
        press((AlertDialog) shown("Внимание"), AlertDialog.BUTTON_NEGATIVE);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The default passed is true, so false here proves the extra was set to false.
        assertFalse(intent.getBooleanExtra("auth", true));
        // Robolectric only records started activities, so the settings screen is built by hand
        // from the recorded intent.
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        SettingsFragment f = (SettingsFragment) s.getFragmentManager().findFragmentById(R.id.settingsContainer);
        assertEquals("Весь период", f.findPreference("pref_assist_days").getSummary());
        //the days field cleared: the value is refused, the screen stays
        tap(f, "pref_assist_days");
        // An empty value is confirmed with OK, and the summary must keep its earlier text.
        enter(dialog(), "");
        assertEquals("Весь период", f.findPreference("pref_assist_days").getSummary());
    }

    @Test
    public void pinSwitchOnIsAskedOnResumeAndOff() throws Exception {
        // The controller is kept so the test can drive pause and resume, which is what triggers
        // the PIN question.
        ActivityController<MainActivity> mc = startMain();
        SettingsFragment f = settings(mc.get());
        tap(f, "pref_security_pin");
        assertEquals("Введите новый пин-код", caption());
        pin("12345");
        assertEquals("Повторите ввод пин-кода", caption());
        // After the mismatch the switch stays off. The next entry of 12345 is taken as the repeat,
        // closes the dialog and turns the switch on.
        assertEquals("Введенные пин-коды не совпадают", pin("12346"));
        assertFalse(checked(f, "pref_security_pin"));
        pin("12345");
        assertNull(dialog());
        assertTrue(checked(f, "pref_security_pin") && prefs().getBoolean("pref_security_pin", false));
        // The stored digest is SHA-1 of PIN_SALT followed by the digits, in upper-case hex.
        assertEquals(sha1(AppInfo.PIN_SALT + "12345"), prefs().getString("pref_security_digest", ""));
        // Fingerprint is enabled once the PIN is on, and disabled again after the PIN is switched
        // off further down.
        assertTrue(f.findPreference("pref_security_fingerprint").isEnabled());

        mc.pause().resume();
        assertEquals("Введите пин-код", caption());
        // A wrong PIN keeps the dialog open with this message. The right one closes it and leaves
        // MainActivity running.
        assertEquals("Неверный пин-код", pin("54321"));
        pin("12345");
        assertNull(dialog());
        assertFalse(mc.get().isFinishing());

        // The third slot is filled after the notification icon is clicked, because the assist
        // screen is opened from that icon, not from the drawer.
        ActivityController<?>[] screens = {openFromDrawer(mc.get(), R.id.nav_action_certs, CertListActivity.class),
                openFromDrawer(mc.get(), R.id.nav_action_user_info, UserInfoActivity.class), null};
        mc.get().findViewById(R.id.imageViewNotification).performClick();
        screens[2] = Robolectric.buildActivity(AssistActivity.class, shadowOf(mc.get()).getNextStartedActivity()).setup();
        for (ActivityController<?> c : screens) {
            c.pause().resume();
            assertEquals("Введите пин-код", caption());
            // Cancelling the PIN question must finish each of the three screens with result code
            // 30469.
            press(dialog(), AlertDialog.BUTTON_NEGATIVE);
            assertTrue(c.get().isFinishing());
            assertEquals(30469, shadowOf(c.get()).getResultCode());
        }

        // Tapping the switch again clears pref_security_pin and disables fingerprint, and the
        // following resume asks nothing.
        tap(f, "pref_security_pin");
        assertFalse(prefs().getBoolean("pref_security_pin", true));
        assertFalse(f.findPreference("pref_security_fingerprint").isEnabled());
        mc.pause().resume();
        assertNull(dialog());
    }

    @Test
    public void pinDigestCheckAndAuthBranches() throws Exception {
        // PIN off: no question
        Robolectric.buildActivity(SettingsActivity.class).setup();
        assertNull(dialog());
        // PIN on, fingerprint on but no sensor: the PIN dialog without the fingerprint part
        prefs().edit().putBoolean("pref_security_pin", true).putBoolean("pref_security_fingerprint", true)
                .putString("pref_security_digest", sha1(AppInfo.PIN_SALT + "09876")).commit();
        ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class).setup();
        assertEquals(View.GONE, dialog().findViewById(R.id.layoutFP).getVisibility());
        // 98760 is rejected. A fresh 0987 leaves the message empty, and the following 5 completes
        // 09875, which is rejected. Then 09876 passes.
        assertEquals("Неверный пин-код", pin("98760"));
        assertEquals("", pin("0987"));
        assertEquals("Неверный пин-код", pin("5"));
        pin("09876");
        assertNull(dialog());
        assertFalse(c.get().isFinishing());
        // a digest of the PIN without the salt is not accepted
        prefs().edit().putString("pref_security_digest", sha1("09876")).commit();
        c.pause().resume();
        assertEquals("Неверный пин-код", pin("09876"));
    }

    @Test
    public void fingerprintRefusedWithoutSensor() {
        prefs().edit().putBoolean("pref_security_pin", true).putBoolean("pref_security_fingerprint", true).commit();
        // Both switches were saved as on. Once the settings screen is open, the fingerprint switch
        // and its preference read off.
        SettingsFragment f = settings(startMain().get());
        assertFalse(checked(f, "pref_security_fingerprint"));
        assertFalse(prefs().getBoolean("pref_security_fingerprint", true));
        // Tapping it only shows the toast, and the switch and preference stay off.
        tap(f, "pref_security_fingerprint");
        assertEquals("На Вашем устройстве нет отпечатков", ShadowToast.getTextOfLatestToast());
        assertFalse(checked(f, "pref_security_fingerprint"));
        assertFalse(prefs().getBoolean("pref_security_fingerprint", true));
    }

    @Test
    public void ledColourRandomDataCacheTlsCheckAndSystemSettings() throws Exception {
        SettingsFragment f = settings(startMain().get());
        tap(f, "pref_notif_led_color7");
        // The dialog's custom view holds rows of swatches. Clicking the second swatch of the first
        // row must save Color.RED under the key.
        ViewGroup swatches = (ViewGroup) ((ViewGroup) dialog().findViewById(android.R.id.custom)).getChildAt(0);
        ((ViewGroup) swatches.getChildAt(0)).getChildAt(1).performClick();
        assertEquals(Color.RED, prefs().getInt("pref_notif_led_color7", 0));
        // findViewById returns the first view with this id in the list. The check expects it to be
        // this row's swatch, now drawn red.
        View swatch = f.getView().findViewById(R.id.textViewCustomPreferenceColor);
        assertEquals(Color.RED, ((ColorDrawable) swatch.getBackground()).getColor());

        // startMain saved a fixed key. Tapping pf_rng and collecting random data again must
        // replace it.
        String key = prefs().getString("pref_rng_key", "");
        tap(f, "pref_rng");
        touchRng();
        assertNotEquals(key, prefs().getString("pref_rng_key", ""));

        // One file goes into the app's temp folder and one into its external files folder.
        // Clearing the cache must delete both and show the toast.
        File tmp = new File(TestPki.appDir() + AppInfo.S2_APP_PATH_TMP, "page.html");
        File ext = new File(AppInfo.getContext().getExternalFilesDir(AppInfo.S2_APP_NAME), "doc.pdf");
        TestPki.write(tmp, new byte[1]);
        TestPki.write(ext, new byte[1]);
        tap(f, "pref_clear_cache");
        assertFalse(tmp.exists() || ext.exists());
        assertEquals("Кэш очищен", ShadowToast.getTextOfLatestToast());

        // Each tap flips the application's noCheckTLSServerCert field, first to true and then back
        // to false.
        tap(f, "pref_no_check_servers_cert");
        assertTrue(AppInfo.getApplication().noCheckTLSServerCert);
        tap(f, "pref_no_check_servers_cert");
        assertFalse(AppInfo.getApplication().noCheckTLSServerCert);

        // The tap must start the system notification settings for this package.
        tap(f, "pref_notification_android");
        Intent intent = shadowOf(f.getActivity()).getNextStartedActivity();
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", intent.getAction());
        assertEquals(AppInfo.getContext().getPackageName(), intent.getStringExtra("android.provider.extra.APP_PACKAGE"));
    }

    @Test
    public void loggingLogViewerAndDeveloperMode() {
        ActivityController<MainActivity> mc = startMain();
        SettingsFragment f = settings(mc.get());
        // Logging is turned on before the JavaScript calls so that the request below appears in
        // the log.
        tap(f, "pref_logging");
        // The object the WebView registered under S2_JSInterfaceName is called directly, as page
        // script would call it. Only the request's log line is checked later.
        S2JSInterface js = (S2JSInterface) shadowOf((WebView) mc.get().findViewById(R.id.webView)).getJavascriptInterface(AppInfo.S2_JSInterfaceName);
        js.Log(1, "s2.log");
        js.XMLHttpRequest(1, "GET", "https://ep.portal.example/ep/log-test", "", "");
        tap(f, "pref_log");
        // The log screen is started for a result, so it is built from the recorded request's
        // intent.
        Intent intent = shadowOf(f.getActivity()).getNextStartedActivityForResult().intent;
        LogActivity log = Robolectric.buildActivity(LogActivity.class, intent).setup().get();
        assertTrue(((TextView) log.findViewById(R.id.textViewLog)).getText().toString().contains("GET https://ep.portal.example/ep/log-test"));

        // The developer menu option stays disabled until developer mode is on.
        assertFalse(f.findPreference("pref_dev_nav_menu").isEnabled());
        tap(f, "pref_dev");
        // A wrong password leaves developer mode off. PW_DEV turns it on.
        enter(waitDialog("Введите пароль"), "wrong");
        assertFalse(checked(f, "pref_dev") || prefs().getBoolean("pref_dev", false));
        tap(f, "pref_dev");
        enter(waitDialog("Введите пароль"), AppInfo.PW_DEV);
        assertTrue(checked(f, "pref_dev") && prefs().getBoolean("pref_dev", false));
        tap(f, "pref_dev_nav_menu");
        assertTrue(prefs().getBoolean("pref_dev_nav_menu", false));
        // After a resume the drawer must hold the developer item.
        mc.pause().resume();
        assertNotNull(drawerMenu(mc.get()).findItem(R.id.nav_action_epm_dev2));
    }

    @Test
    public void autoAuthStoresCertificateAndJobsGoWithoutAsking() throws Exception {
        TestPki.User u = serverWithUser("Иванов Иван");
        // Two statuses for the user make the notification badge read 2 later on.
        StandInServer.addStatus(u.sn, "Статус 1", "Текст", 1, true);
        StandInServer.addStatus(u.sn, "Статус 2", "Текст", 1, true);
        MainActivity a = startMain().get();
        SettingsFragment f = settings(a);
        // Turning auto-auth on asks for a certificate and its password. It stores the serial
        // number and password and shows the serial number as the summary.
        tap(f, "pref_auto_auth");
        chooseCertificate(TestPki.PASSWORD);
        assertTrue(checked(f, "pref_auto_auth"));
        assertEquals(u.sn, prefs().getString("pref_cert_sn", ""));
        assertEquals(TestPki.PASSWORD, prefs().getString("pref_key_pass", ""));
        assertEquals(u.sn, f.findPreference("pref_cert_sn").getSummary());

        // The refresh action loads notifications in the background, so the test waits until the
        // badge becomes visible.
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_wv_notif_refresh));
        TextView badge = a.findViewById(R.id.badge_notification);
        waitFor("badge", () -> badge.getVisibility() == View.VISIBLE);
        assertEquals("2", badge.getText().toString());
        // With auto-auth on, opening the portal item loads its page without a certificate dialog.
        selectDrawerItem(a, R.id.nav_action_ep);
        assertNull(dialog());
        assertEquals("https://ep.portal.example/ep/", shadowOf((WebView) a.findViewById(R.id.webView)).getLastLoadedUrl());

        // Turning auto-auth off must leave both values as empty strings. If either key were
        // removed, its default "x" would show in the joined text, for example "xx".
        tap(f, "pref_auto_auth");
        assertFalse(checked(f, "pref_auto_auth") || prefs().getBoolean("pref_auto_auth", true));
        assertEquals("", prefs().getString("pref_cert_sn", "x") + prefs().getString("pref_key_pass", "x"));
        assertEquals("Сертификат не выбран", f.findPreference("pref_cert_sn").getSummary());
        // Afterwards the portal item asks for a certificate again.
        selectDrawerItem(a, R.id.nav_action_ep);
        waitDialog("Выбор сертификата");
    }

    @Test
    public void pushRegistrationOnOffEntAndTokenInfo() throws Exception {
        TestPki.User u = serverWithUser("Иванов Иван");
        SettingsFragment f = settings(startMain().get());
        // The server records the form body, so the token is URL-encoded for the comparison.
        String token = URLEncoder.encode(FirebaseInstanceId.getInstance().getToken(), "UTF-8");
        // The first tap and certificate choice send enable=false, and the switch ends off with the
        // "not registered" summary. The second tap sends enable=true.
        tap(f, "pref_notification");
        chooseCertificate(TestPki.PASSWORD);
        waitFor("unregistered", () -> !checked(f, "pref_notification"));
        assertEquals("не зарегистрированы", f.findPreference("pref_notification").getSummary());
        assertEquals("token=" + token + "&ent=true&enable=false", StandInServer.pushTokens().get("Иванов Иван"));
        tap(f, "pref_notification");
        chooseCertificate(TestPki.PASSWORD);
        waitFor("registered", () -> checked(f, "pref_notification"));
        assertEquals("зарегистрированы на сертификат " + u.sn, f.findPreference("pref_notification").getSummary());
        assertEquals(u.sn, prefs().getString("pref_notification_cert_sn", ""));
        assertEquals("token=" + token + "&ent=true&enable=true", StandInServer.pushTokens().get("Иванов Иван"));

        // The tap that changes ent is followed by no certificate choice, and the test waits for
        // the server to record ent=false with enable still true.
        tap(f, "pref_notification_ent");
        waitFor("re-registered", () -> StandInServer.pushTokens().get("Иванов Иван").equals("token=" + token + "&ent=false&enable=true"));
        tap(f, "pref_get_token_info");
        // The token info dialog's custom view has a text view as its first child, holding the
        // token and the certificate's serial number.
        String info = ((TextView) ((ViewGroup) waitDialog("Токен уведомлений").findViewById(android.R.id.custom)).getChildAt(0)).getText().toString();
        assertEquals("Токен:\n" + FirebaseInstanceId.getInstance().getToken() + "\n\nСертификат:\n" + u.sn, info);
    }

    @Test
    public void aspredSettingsRegistrationAndServerError() throws Exception {
        serverWithUser("Иванов Иван");
        ActivityController<MainActivity> mc = startMain();
        SettingsFragment f = settings(mc.get());
        tap(f, "pref_aspred_switch");
        press(waitDialog("Зарегистрировать доступ к АС ПРЕД М?"), AlertDialog.BUTTON_NEUTRAL);
        enter(waitDialog("Настройки АС ПРЕД М"), "aspred.portal.example", "pred");
        assertEquals("https://aspred.portal.example/pred/s2mobile", prefs().getString("pref_aspred_registrator", ""));
        assertEquals("https://aspred.portal.example/pred/cert/redirect", prefs().getString("pref_aspred_address", ""));
        tap(f, "pref_aspred_switch");
        press(waitDialog("Зарегистрировать доступ к АС ПРЕД М?"), AlertDialog.BUTTON_NEUTRAL);
        // The second time, the dialog's fields are filled from those values. Cancelling leaves the
        // switch off.
        AlertDialog d = waitDialog("Настройки АС ПРЕД М");
        assertEquals("aspred.portal.example pred", TestSupport.edits(d).get(0).getText() + " " + TestSupport.edits(d).get(1).getText());
        press(d, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(checked(f, "pref_aspred_switch"));

        tap(f, "pref_aspred_switch");
        // Registration with a certificate stores the Firebase token on the server. After a resume,
        // the drawer shows the АС ПРЕД М item.
        press(waitDialog("Зарегистрировать доступ к АС ПРЕД М?"), AlertDialog.BUTTON_POSITIVE);
        chooseCertificate(TestPki.PASSWORD);
        waitFor("registered", () -> checked(f, "pref_aspred_switch"));
        assertEquals("Доступ к АС ПРЕД М включен, уведомления зарегистрированы", f.findPreference("pref_aspred_switch").getSummary());
        assertEquals(FirebaseInstanceId.getInstance().getToken(), StandInServer.aspredTokens().get("Иванов Иван"));
        mc.pause().resume();
        assertTrue(drawerMenu(mc.get()).findItem(R.id.nav_action_aspred).isVisible());

        // Emptying the server makes the unregistration fail. Once the error notice is confirmed, a
        // dialog shows the server's message, and the switch still ends off.
        StandInServer.reset();
        tap(f, "pref_aspred_switch");
        press(waitDialog("Отменить регистрацию доступа к АС ПРЕД М?"), AlertDialog.BUTTON_POSITIVE);
        chooseCertificate(TestPki.PASSWORD);
        press(waitDialog("При отмене регистрации была получена ошибка"), AlertDialog.BUTTON_POSITIVE);
        assertEquals("Сообщение сервера: Регистрация не найдена", shadowOf((AlertDialog) shown("Ошибка")).getMessage().toString());
        assertFalse(checked(f, "pref_aspred_switch"));
        assertEquals("Доступ к АС ПРЕД М отключен", f.findPreference("pref_aspred_switch").getSummary());
    }

    @Test
    public void debugApkDownloadedAndHandedToInstaller() throws Exception {
        serverWithUser("Иванов Иван");
        // The server offers an upgrade at the app's own version with these bytes. waitViewer
        // passes over the permission requests and waits for a view intent.
        StandInServer.setUpgrade(AppInfo.S2_APP_VERSION, "", "debug apk".getBytes());
        SettingsFragment f = settings(startMain().get());
        tap(f, "pref_install_debug_apk");
        Intent intent = waitViewer(f.getActivity());
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        // The file is looked up in the external files folder by the last path segment of the
        // viewer's URI.
        File apk = new File(AppInfo.getContext().getExternalFilesDir(AppInfo.S2_APP_NAME), intent.getData().getLastPathSegment());
        assertEquals("s2-mobile-debug.apk", apk.getName());
        assertEquals("debug apk", new String(Files.readAllBytes(apk.toPath())));
    }
}
