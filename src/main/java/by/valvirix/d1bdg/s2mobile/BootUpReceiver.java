/*
 * Reapplies notification setup when its broadcast arrives. It reads the stored certificate serial,
 * key password and two flags from default preferences and passes them to Tools.setFCM. It then
 * creates the news, common and ASPRED channels through S2FirebaseMessagingService and applies the
 * stored preference settings to each in turn.
 */
package by.valvirix.d1bdg.s2mobile;

import android.app.NotificationChannel;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class BootUpReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Preferences come from AppInfo.getContext() rather than the context parameter; empty
        // strings and true are the defaults when nothing has been saved.
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(AppInfo.getContext());
        String certSn = sharedPrefs.getString("pref_notification_cert_sn","");
        String keyPass = sharedPrefs.getString("pref_notification_key_pass","");
        boolean ent = sharedPrefs.getBoolean("pref_notification_ent", true);
        boolean enableNotifications = sharedPrefs.getBoolean("pref_notification", true);
        Tools.setFCM(null, certSn, keyPass, ent, enableNotifications, null);
        //channels
        NotificationChannel channel = S2FirebaseMessagingService.createNotifChannel(AppInfo.NOTIFICATION_CHANNEL_ID_NEWS, AppInfo.NOTIFICATION_CHANNEL_NAME_NEWS, false);
        S2FirebaseMessagingService.setChannelSettings(sharedPrefs, channel);
        channel = S2FirebaseMessagingService.createNotifChannel(AppInfo.NOTIFICATION_CHANNEL_ID_COMMON, AppInfo.NOTIFICATION_CHANNEL_NAME_COMMON, false);
        S2FirebaseMessagingService.setChannelSettings(sharedPrefs, channel);
        channel = S2FirebaseMessagingService.createNotifChannel(AppInfo.NOTIFICATION_CHANNEL_ID_ASPRED, AppInfo.NOTIFICATION_CHANNEL_NAME_ASPRED, false);
        S2FirebaseMessagingService.setChannelSettings(sharedPrefs, channel);
    }
}
