/*
 * Turns incoming Firebase data messages into system notifications and, through a local broadcast,
 * into a JSON message for the running app. The type field picks one of three channels. The prefix
 * becomes the title, msg becomes the text after BBCode conversion, and an optional color tints the
 * notification. Tapping the notification reopens MainActivity with the action, the type and the
 * message in the intent extras.
 */
package by.valvirix.d1bdg.s2mobile;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spanned;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONObject;

public class S2FirebaseMessagingService extends FirebaseMessagingService {

    public static class TypedMessage {
        /**
         * When built by onMessageReceived no field is null, because getValue maps missing keys to
         * an empty string; osNotification calls equals and trim on type and prefix without null
         * checks.
         */
        String type, msg, prefix, color;

        public TypedMessage(String type, String msg, String prefix, String color) {
            this.type = type;
            this.msg = msg;
            this.prefix = prefix;
            this.color = color;
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        // Only the data map is read, and toApp is true, so the running app is told as well.
        osNotification(new TypedMessage(getValue(data, "type"), getValue(data, "msg"), getValue(data, "prefix"), getValue(data, "color")), true, this);
    }

    static String getValue(Map<String, String> data, String key) {
        String value = data.get(key);
        return value != null ? value : "";
    }

    public static NotificationChannel createNotifChannel(String id, String name, boolean important) {
        // NotificationChannel needs API level 26 or higher; osNotification always asks for high
        // importance.
        return new NotificationChannel(id, name, important ? NotificationManager.IMPORTANCE_HIGH : NotificationManager.IMPORTANCE_DEFAULT);
    }

    public static void setChannelSettings(SharedPreferences sharedPrefs, NotificationChannel channel) {
        // The light colour comes from pref_notif_led_color7, blue by default. Re-creating an
        // existing channel does not change its light or vibration settings, so these take effect
        // when the channel is first created.
        channel.enableLights(true);
        channel.setLightColor(sharedPrefs.getInt("pref_notif_led_color7", Color.BLUE));
        channel.enableVibration(true);
        NotificationManager notificationManager = (NotificationManager) AppInfo.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(channel);
    }

    //Уведомление ОС; toApp - передать сообщение и в открытое приложение (инфопанель MainActivity)
    public void osNotification(TypedMessage message, boolean toApp, Context context) {
        // Sent before the OS notification, and a JSON error is caught, so the notification is
        // still shown; color is not part of this JSON.
        if (toApp) {
            try {
                JSONObject json = new JSONObject();
                json.put("type", message.type);
                json.put("msg", message.msg);
                json.put("prefix", message.prefix);
                Intent intent = new Intent(AppInfo.BROADCAST_MSG_INTENT_FILTER);
                intent.putExtra(AppInfo.BROADCAST_INTENT_DATA_NAME, json.toString());
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            } catch (Exception e) {
            }
        }

        String channelId = AppInfo.NOTIFICATION_CHANNEL_ID_COMMON;
        String channelName = AppInfo.NOTIFICATION_CHANNEL_NAME_COMMON;
        // Exact, case-sensitive match, so type "news" ends up in the common channel.
        if (message.type.equals("News")) {
            channelId = AppInfo.NOTIFICATION_CHANNEL_ID_NEWS;
            channelName = AppInfo.NOTIFICATION_CHANNEL_NAME_NEWS;
        } else if (message.type.equals("Pred") || message.type.equals("Izv")) {
            channelId = AppInfo.NOTIFICATION_CHANNEL_ID_ASPRED;
            channelName = AppInfo.NOTIFICATION_CHANNEL_NAME_ASPRED;
        }
        // The chosen channel is registered again on every message.
        setChannelSettings(PreferenceManager.getDefaultSharedPreferences(AppInfo.getContext()), createNotifChannel(channelId, channelName, true));

        // The time in milliseconds, cast to int, is both the notification id and the PendingIntent
        // request code. Each notification therefore gets its own PendingIntent, and its extras do
        // not overwrite another's.
        int notificationId = (int) System.currentTimeMillis();
        Intent intent = new Intent(context, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses a MainActivity already on top of the task, which then
        // gets these extras through onNewIntent instead of being recreated.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("action", AppInfo.ACTION_NOTIFICATION);
        intent.putExtra("actionType", message.type);
        intent.putExtra("msg", message.msg);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        String title = message.prefix.trim();
        // Example: prefix " Pred: " becomes "Pred"; an empty prefix falls back to the channel
        // name.
        if (title.endsWith(":")) title = title.substring(0, title.length() - 1).trim();
        if (title.isEmpty()) title = channelName;
        // <br> tags become newlines before the BBCode conversion.
        Spanned text = Tools.BBCode2Spanned(message.msg.replace("<br>", "\n"));

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.mipmap.notification)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        // Color.parseColor accepts #RRGGBB, #AARRGGBB or a colour name, and throws
        // IllegalArgumentException for anything else, which is not caught here.
        if (message.color != null && !message.color.isEmpty())
            builder.setColor(Color.parseColor(message.color));

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notificationId, builder.build());
    }
}
