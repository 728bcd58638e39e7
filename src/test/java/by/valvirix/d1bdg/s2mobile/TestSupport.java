package by.valvirix.d1bdg.s2mobile;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowDialog;

/** Test support: waiting for the app's background tasks, and working its dialogs as a user does. */
final class TestSupport {

    /** Runs the main looper, letting background tasks go on, until cond holds (20 s at most). */
    static void waitFor(String what, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try {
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
        return d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null;
    }

    /** Waits for a showing dialog whose title or message contains text. */
    static AlertDialog waitDialog(String text) {
        waitFor("dialog \"" + text + "\"", () -> dialog() != null && (String.valueOf(shadowOf(dialog()).getTitle()).contains(text)
                || String.valueOf(shadowOf(dialog()).getMessage()).contains(text)));
        return dialog();
    }

    /** Presses a button of the dialog (DialogInterface.BUTTON_POSITIVE ...). */
    static void press(AlertDialog d, int which) {
        d.getButton(which).performClick();
        idle();
    }

    /** The EditTexts of the dialog, in layout order. */
    static List<EditText> edits(Dialog d) {
        List<EditText> out = new ArrayList<>();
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
        for (int i = 0; i < texts.length; i++) e.get(i).setText(texts[i]);
        press(d, AlertDialog.BUTTON_POSITIVE);
    }

    /** FileProvider keeps the roots it resolved in a static cache; each test has new folders, a phone has one set. */
    static void forgetFileProviderRoots() {
        try {
            java.lang.reflect.Field cache = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((java.util.Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
