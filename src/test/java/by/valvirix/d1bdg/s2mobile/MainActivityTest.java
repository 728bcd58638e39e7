/*
 * Checks that the launcher intent resolves to MainActivity, that its navigation drawer is open
 * after start, and that the main menu items and the action bar are present.
 */
package by.valvirix.d1bdg.s2mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherStartsMainWithDrawerMenu() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // The drawer opens by animation; 100 rounds of computeScroll plus 16 ms of main-looper
        // time each, about 1.6 s, let it finish before isDrawerOpen is checked.
        for (int i = 0; i < 100; i++) {
            drawer.computeScroll();
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
        }
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        for (int id : new int[]{R.id.nav_action_ep, R.id.nav_action_epm, R.id.nav_action_certs,
                R.id.nav_action_settings, R.id.nav_action_about})
            assertTrue(TestSupport.drawerMenu(activity).findItem(id).isVisible());
        assertNotNull(activity.getSupportActionBar());
    }
}
