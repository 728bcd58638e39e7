/*
 * Tests for push messages and what they start: push builds a message bundle from the configured
 * sender, hands it to S2FirebaseMessagingService and returns the notification it posts, while tap
 * sends that notification's content intent and hands the started Intent to the running
 * MainActivity through newIntent. The tests check the channel and text of each message type, the
 * info panel and its badge, which Intents doAction accepts, and that a boot broadcast recreates
 * the notification channels and registers the push token with the server for the saved
 * certificate.
 */
package by.valvirix.d1bdg.s2mobile;

import static by.valvirix.d1bdg.s2mobile.TestSupport.dialog;
import static by.valvirix.d1bdg.s2mobile.TestSupport.idle;
import static by.valvirix.d1bdg.s2mobile.TestSupport.notificationManager;
import static by.valvirix.d1bdg.s2mobile.TestSupport.prefs;
import static by.valvirix.d1bdg.s2mobile.TestSupport.press;
import static by.valvirix.d1bdg.s2mobile.TestSupport.startMain;
import static by.valvirix.d1bdg.s2mobile.TestSupport.waitDialog;
import static by.valvirix.d1bdg.s2mobile.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import java.net.URLEncoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /** A message as the push service delivers it. */
    static Notification push(String type, String msg, String prefix) {
        // Earlier notifications are cancelled so get(0) returns the one this message posted.
        notificationManager().cancelAll();
        Bundle b = new Bundle();
        b.putString("from", AppInfo.FCM_FROM_ID);
        b.putString("type", type);
        b.putString("msg", msg);
        b.putString("prefix", prefix);
        // setupService creates the service before onMessageReceived is called on it.
        Robolectric.setupService(S2FirebaseMessagingService.class).onMessageReceived(new RemoteMessage(b));
        idle();
        return shadowOf(notificationManager()).getAllNotifications().get(0);
    }

    /** The tap on the notification, delivered by the system to the open MainActivity. */
    static void tap(ActivityController<MainActivity> mc, Notification n) throws Exception {
        n.contentIntent.send();
        idle();
        // Robolectric records the activity the content intent starts instead of delivering it, so
        // it is passed to newIntent by hand.
        mc.newIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        idle();
    }

    static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String badge(MainActivity a) {
        // Null means the badge is hidden, so tests can tell a hidden badge from one with text.
        return a.findViewById(R.id.badgeInfoPanel).getVisibility() == View.VISIBLE ? text(a, R.id.badgeInfoPanel) : null;
    }

    static ShadowActivity.IntentForResult assist(MainActivity a) {
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(AssistActivity.class.getName(), r.intent.getComponent().getClassName());
        // The default of true makes a missing "auth" extra fail the check.
        assertFalse(r.intent.getBooleanExtra("auth", true));
        return r;
    }

    @Test
    public void assistPushShowsPanelBadgeAndNotificationOpensStatuses() throws Exception {
        ActivityController<MainActivity> mc = startMain();
        MainActivity a = mc.get();
        Notification n = push("", "АССИСТ: 3/10", "");
        assertEquals(AppInfo.NOTIFICATION_CHANNEL_ID_COMMON, n.getChannelId());
        assertEquals(AppInfo.NOTIFICATION_CHANNEL_NAME_COMMON, n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(View.VISIBLE, a.findViewById(R.id.layoutInfoPanel).getVisibility());
        assertEquals("АССИСТ: 3/10", text(a, R.id.textViewInfoPanel));
        // The number before the slash, 3 in "3/10", becomes the badge "+3".
        assertEquals("+3", badge(a));

        a.findViewById(R.id.textViewInfoPanel).performClick();
        assertEquals(View.INVISIBLE, a.findViewById(R.id.layoutInfoPanel).getVisibility());
        assertEquals(AssistActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        tap(mc, n);
        // A tap on the notification starts AssistActivity for a result with request code 30467.
        assertEquals(30467, assist(a).requestCode);
    }

    @Test
    public void newsAndAspredPushes() throws Exception {
        TestPki.installUser("Иван");
        prefs().edit().putString("pref_aspred_address", "https://aspred.example/pred/cert/redirect").commit();
        ActivityController<MainActivity> mc = startMain();
        MainActivity a = mc.get();
        Notification n = push("News", "Текст<br>новости", "Новости: ");
        assertEquals(AppInfo.NOTIFICATION_CHANNEL_ID_NEWS, n.getChannelId());
        assertEquals("Новости", n.extras.getString(Notification.EXTRA_TITLE));
        // The <br> in the message becomes a newline in the notification text and in the dialog.
        assertEquals("Текст\nновости", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Текст\nновости", shadowOf(waitDialog("Новости")).getMessage().toString());
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        tap(mc, n);
        // The tap shows the news dialog again.
        assertEquals("Текст\nновости", shadowOf(waitDialog("Новости")).getMessage().toString());
        press(dialog(), AlertDialog.BUTTON_POSITIVE);

        n = push("Pred", "Новое предупреждение", "АС ПРЕД М: ");
        assertEquals(AppInfo.NOTIFICATION_CHANNEL_ID_ASPRED, n.getChannelId());
        // The title is the prefix without its ": ", while the info panel shows prefix and message
        // together and no badge.
        assertEquals("АС ПРЕД М", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("АС ПРЕД М: Новое предупреждение", text(a, R.id.textViewInfoPanel));
        assertNull(badge(a));
        a.findViewById(R.id.imageViewInfoPanel).performClick();
        // The panel image opens certificate choice for the aspred address saved in the preferences
        // above.
        press(waitDialog("Выбор сертификата\nhttps://aspred.example/pred/cert/redirect"), AlertDialog.BUTTON_NEGATIVE);
        tap(mc, n);
        waitDialog("Выбор сертификата\nhttps://aspred.example/pred/cert/redirect");
    }

    @Test
    public void infoPanelBadgeParsing() {
        MainActivity a = startMain().get();
        // Pairs of panel text and expected badge: "Новых: 12 /40" gives "+12" despite the space
        // before the slash, while "3/10", "1/2: 5" and "Новых: 5" give no badge.
        String[][] cases = {{"АССИСТ: 3/10", "+3"}, {"Новых: 12 /40", "+12"}, {"3/10", null}, {"1/2: 5", null}, {"Новых: 5", null}};
        for (String[] c : cases) {
            a.showInfoPanel(c[0], true);
            assertEquals(c[0], c[1], badge(a));
        }
        // A false second argument shows the text with the badge hidden.
        a.showInfoPanel("АССИСТ: 3/10", false);
        assertNull(badge(a));
        // a broadcast that is not JSON shows as it is, with the badge
        Intent intent = new Intent(AppInfo.BROADCAST_MSG_INTENT_FILTER).putExtra(AppInfo.BROADCAST_INTENT_DATA_NAME, "Статусы: 2/5");
        LocalBroadcastManager.getInstance(a).sendBroadcast(intent);
        idle();
        assertEquals("Статусы: 2/5", text(a, R.id.textViewInfoPanel));
        assertEquals("+2", badge(a));
    }

    @Test
    public void doActionIntentForms() {
        MainActivity a = startMain().get();
        assertFalse(a.doAction(null));
        assertFalse(a.doAction(new Intent()));
        assertFalse(a.doAction(new Intent().putExtra("from", "other-sender")));
        // Null, an empty Intent, another sender and action "stop" are all refused.
        assertFalse(a.doAction(new Intent().putExtra("action", "stop").putExtra("from", AppInfo.FCM_FROM_ID)));
        // the push service's own tray notification starts the launcher with the message data as extras
        Intent tray = new Intent().putExtra("from", AppInfo.FCM_FROM_ID).putExtra("type", "");
        assertTrue(a.doAction(tray));
        assist(a);
        // A second call with the same Intent object returns false.
        assertFalse(a.doAction(tray));
        Intent news = new Intent().putExtra("action", AppInfo.ACTION_NOTIFICATION).putExtra("actionType", "News");
        assertTrue(a.doAction(news));
        assertNull(dialog());
        // The News action returns true but shows no dialog and starts no activity with a
        // component.
        ShadowActivity.IntentForResult r = shadowOf(a).peekNextStartedActivityForResult();
        assertTrue(r == null || r.intent.getComponent() == null);
        assertTrue(a.doAction(new Intent().putExtra("action", AppInfo.ACTION_NOTIFICATION).putExtra("actionType", "Izv")));
        // The Izv action needs a certificate, and with none installed the missing-certificate
        // dialog appears.
        waitDialog("Личных сертификатова в хранилище не обнаружено");
        // a notification tap that starts the app
        Intent start = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("action", AppInfo.ACTION_NOTIFICATION).putExtra("actionType", "");
        // An Intent that starts MainActivity itself with a notification action opens
        // AssistActivity at start-up.
        assist(Robolectric.buildActivity(MainActivity.class, start).setup().get());
    }

    @Test
    public void bootReregistersTokenAndRecreatesChannelsWithLedColour() throws Exception {
        TestPki.User u = TestSupport.serverWithUser("Иванов Иван");
        // The saved serial number and key password pick the certificate the token is registered
        // with, and the saved colour sets the channel lights.
        prefs().edit().putString("pref_notification_cert_sn", u.sn).putString("pref_notification_key_pass", TestPki.PASSWORD)
                .putInt("pref_notif_led_color7", Color.GREEN).commit();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        for (String id : new String[]{AppInfo.NOTIFICATION_CHANNEL_ID_NEWS, AppInfo.NOTIFICATION_CHANNEL_ID_COMMON, AppInfo.NOTIFICATION_CHANNEL_ID_ASPRED}) {
            NotificationChannel ch = notificationManager().getNotificationChannel(id);
            // Each of the three channels is recreated with lights, vibration, green light and
            // default importance.
            assertTrue(ch.shouldShowLights() && ch.shouldVibrate());
            assertEquals(Color.GREEN, ch.getLightColor());
            assertEquals(NotificationManager.IMPORTANCE_DEFAULT, ch.getImportance());
        }
        String token = URLEncoder.encode(FirebaseInstanceId.getInstance().getToken(), "UTF-8");
        // The server must receive, under the user's name, the URL-encoded token followed by
        // "&ent=true&enable=true".
        waitFor("registration", () -> ("token=" + token + "&ent=true&enable=true").equals(StandInServer.pushTokens().get("Иванов Иван")));
    }
}
