/*
 * Stand-in for the phone's start of the app: under Robolectric (the phone here) it starts the launcher
 * activity of the manifest, as the home screen would, then saves a screenshot of the main screen under
 * target/screenshots/ and prints what the screen shows. Not a test: the normal test run does not pick it up;
 * before the start it starts the stand-in server and imports its CA into the app's root store through the
 * app's own import, so the phone trusts the server.
 * README: mvn -B test -Dtest=DeviceStart -Dsurefire.failIfNoSpecifiedTests=false
 */
package standin;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import by.valvirix.d1bdg.s2mobile.AppInfo;
import by.valvirix.d1bdg.s2mobile.Tools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp")
public class DeviceStart {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        StandInServer.start();
        File ca = new File(context.getCacheDir(), "standin-ca.cer");
        try (FileOutputStream os = new FileOutputStream(ca)) {
            os.write(StandInCA.shared().cert.getEncoded());
        }
        Tools.ImportCert2EPKI(context, ca.getAbsolutePath(), AppInfo.S2_APP_DIR_PKI_ROOT, new Tools.OnSuccessListener() {
            public void OnOK() {
                AppInfo.getApplication().LoadStorage();
            }
            public void OnFailure(String message) {
                System.out.println("== stand-in CA not imported: " + message);
            }
        });
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        settle(activity);

        System.out.println("== " + launcher.getSimpleName() + " started");
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing()) {
                System.out.println("-- dialog over the screen:");
                print(dialog.getWindow().getDecorView(), "   ");
            }
        System.out.println("-- screen:");
        print(activity.getWindow().getDecorView(), "   ");
        File shot = screenshot(activity, "main.png");
        System.out.println("== screenshot: " + shot.getAbsolutePath());
    }

    /** Lets the looper run, and DrawerLayout's animation (it moves in computeScroll, which only a drawn tree calls). */
    static void settle(Activity activity) {
        View drawer = activity.findViewById(activity.getResources().getIdentifier("drawer_layout", "id", activity.getPackageName()));
        // One hundred rounds of 16 ms give about 1.6 s of clock. This stands in for the frames a
        // phone would draw while the drawer moves.
        for (int i = 0; i < 100; i++) {
            if (drawer != null) drawer.computeScroll();
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
        }
    }

    static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof DrawerLayout)
            System.out.println(indent + "[drawer " + (((DrawerLayout) view).isDrawerOpen(Gravity.START) ? "open" : "closed") + "]");
        if (view instanceof NavigationView) {
            Menu menu = ((NavigationView) view).getMenu();
            System.out.println(indent + "[menu]");
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                if (item.isVisible()) System.out.println(indent + "  * " + item.getTitle());
            }
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(indent + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent);
    }

    static File screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView().getRootView();
        // The decor view is drawn in software. A phone's screenshot would also show the system
        // bars and the dialog windows printed above.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screenshots", name);
        out.getParentFile().mkdirs();
        try (FileOutputStream os = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        return out;
    }
}
