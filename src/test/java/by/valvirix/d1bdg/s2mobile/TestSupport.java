package by.valvirix.d1bdg.s2mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

/** Test support: the app's state before a test, waiting for its background tasks, and working its screens and dialogs as a user does. */
final class TestSupport {

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(AppInfo.getContext());
    }

    /** The preferences of an app started before: MainActivity shows neither the random-data dialog nor "what's new". */
    static void pastFirstStart() {
        // A fixed 64-hex key stands for the random data, so the random-data dialog is not shown.
        prefs().edit().putString("pref_rng_key", "0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF")
                .putString("pref_version", AppInfo.S2_APP_SETTINGS_VERSION)
                .putString("pref_app_version", AppInfo.S2_APP_VERSION).commit();
        // Without this, MainActivity would show "what's new".
        AppInfo.getApplication().newVersion = false;
    }

    /** MainActivity of an app started before. */
    static ActivityController<MainActivity> startMain() {
        pastFirstStart();
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** The stand-in server, emptied. */
    static void emptyServer() throws Exception {
        // The server is started before it is reset, so the reset acts on a running server.
        StandInServer.start();
        StandInServer.reset();
    }

    /** The stand-in server, emptied, and a user of its CA in the app's store. */
    static TestPki.User serverWithUser(String cn) throws Exception {
        emptyServer();
        return TestPki.installUser(cn);
    }

    static NotificationManager notificationManager() {
        return (NotificationManager) AppInfo.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    static Menu drawerMenu(Activity a) {
        return ((NavigationView) a.findViewById(R.id.nav_view)).getMenu();
    }

    static void selectDrawerItem(Activity a, int item) {
        drawerMenu(a).performIdentifierAction(item, 0);
        idle();
    }

    /** The drawer's item, and the intent of the activity it starts. */
    static Intent drawerIntent(MainActivity main, int item, Class<? extends Activity> screen) {
        selectDrawerItem(main, item);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Fails at once if the item started a different screen.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The drawer's item, and the activity it starts, set up. */
    static <T extends Activity> ActivityController<T> openFromDrawer(MainActivity main, int item, Class<T> screen) {
        return Robolectric.buildActivity(screen, drawerIntent(main, item, screen)).setup();
    }

    static CertListActivity openCertList() {
        return Robolectric.buildActivity(CertListActivity.class,
                new Intent(AppInfo.getContext(), CertListActivity.class).putExtra("auth", false)).setup().get();
    }

    /** The next activity the app started for a result that matches (permission requests are passed over). */
    static Intent started(Activity a, Predicate<Intent> which) {
        // A one-element array, so that the lambda can hand its result out.
        Intent[] found = new Intent[1];
        waitFor("a started activity", () -> {
            ShadowActivity.IntentForResult next;
            // Drains every intent started for a result in each round, passing over ones that do
            // not match. The last match is kept.
            while ((next = shadowOf(a).getNextStartedActivityForResult()) != null)
                if (which.test(next.intent)) found[0] = next.intent;
            return found[0] != null;
        });
        return found[0];
    }

    /** The last activity started, once it is a viewer (MainActivity asks for permissions at its start). */
    static Intent waitViewer(Activity a) {
        // The peek consumes nothing until a viewer is on top, and getNextStartedActivity then
        // takes it.
        waitFor("a viewer", () -> shadowOf(a).peekNextStartedActivity() != null
                && Intent.ACTION_VIEW.equals(shadowOf(a).peekNextStartedActivity().getAction()));
        return shadowOf(a).getNextStartedActivity();
    }

    static void assertViewIntent(Intent intent, String uri, String type) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(uri, intent.getData().toString());
        assertEquals(type, intent.getType());
        // The viewer must be allowed to read the URI.
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Chooses the first certificate of CertSelector and enters the password. */
    static void chooseCertificate(String password) {
        ((ListView) waitDialog("Выбор сертификата").findViewById(R.id.listViewCertSelector)).performItemClick(null, 0, 0);
        enter(waitDialog("Введите пароль"), password);
    }

    /** Runs the main looper, letting background tasks go on, until cond holds (20 s at most). */
    static void waitFor(String what, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // The looper is idled and the condition tested before the deadline check, so the
            // condition is always tested at least once.
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try {
                // The pause lets background threads progress between looper runs.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The dialog shown last, while it is showing (else null). */
    static AlertDialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Null when the latest dialog is not an AlertDialog or has been dismissed, even if an
        // earlier dialog is still showing.
        return d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null;
    }

    /** Waits for a showing dialog whose title or message contains text. */
    static AlertDialog waitDialog(String text) {
        // String.valueOf keeps an unset title or message from throwing.
        waitFor("dialog \"" + text + "\"", () -> dialog() != null && (String.valueOf(shadowOf(dialog()).getTitle()).contains(text)
                || String.valueOf(shadowOf(dialog()).getMessage()).contains(text)));
        return dialog();
    }

    /** Presses a button of the dialog (DialogInterface.BUTTON_POSITIVE ...). */
    static void press(AlertDialog d, int which) {
        // The button must exist on the dialog. idle() then runs its click handlers.
        d.getButton(which).performClick();
        idle();
    }

    /** The EditTexts of the dialog, in layout order. */
    static List<EditText> edits(Dialog d) {
        List<EditText> out = new ArrayList<>();
        // Walks the decor view depth-first, which yields the fields in layout order.
        collect(d.getWindow().getDecorView(), out);
        return out;
    }

    static void collect(View v, List<EditText> out) {
        if (v instanceof EditText) out.add((EditText) v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    /** Types the texts into the dialog's fields and presses OK. */
    static void enter(AlertDialog d, String... texts) {
        List<EditText> e = edits(d);
        // Texts fill the fields in order. Fields beyond the texts are left as they are, and more
        // texts than fields throws IndexOutOfBoundsException.
        for (int i = 0; i < texts.length; i++) e.get(i).setText(texts[i]);
        press(d, AlertDialog.BUTTON_POSITIVE);
    }

    /** FileProvider keeps the roots it resolved in a static cache; each test has new folders, a phone has one set. */
    static void forgetFileProviderRoots() {
        try {
            // Reaches FileProvider's private static sCache. Clearing it makes roots be resolved
            // again for each test's new folders. A missing field fails as a RuntimeException.
            java.lang.reflect.Field cache = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((java.util.Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
