/*
 * Builds and shows a dialog that lists the app caption and the app, crypto-library and TLS-library
 * versions, and passes button presses to an ActionEvents callback. The info text picks the
 * variant: null gives an about box, while a non-null value gives a what's-new dialog with that
 * text shown under the versions.
 */
package by.valvirix.d1bdg.s2mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

public class Splash {

    Activity activity;
    ActionEvents events;
    String info;

    /**
     * Callbacks for the OK, neutral and negative buttons; the last two can fire only if show
     * created those buttons.
     */
    public interface ActionEvents {
        void doActionOK();
        void doActionExt1();
        void doActionExt2();
    }

    public Splash(Activity activity, ActionEvents events) {
        this(activity, events, null);
    }

    public Splash(Activity activity, ActionEvents events, String info) {
        this.activity = activity;
        this.events = events;
        this.info = info;
    }

    public void show(String appVersion, String cryptoVersion, String tlsVersion, String ext1Caption, String ext2Caption) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        View view = inflater.inflate(R.layout.splash_view, null);

        ((TextView) view.findViewById(R.id.textViewSplashName)).setText(AppInfo.S2_APP_CAPTION);
        ((TextView) view.findViewById(R.id.textViewSplashAppVersion)).setText("Версия приложения: " + appVersion);
        ((TextView) view.findViewById(R.id.textViewSplashCryptoVersion)).setText("Криптобиблиотека: " + cryptoVersion);
        ((TextView) view.findViewById(R.id.textViewSplashTlsVersion)).setText("Библиотека TLS: " + tlsVersion);
        // A non-null but empty info still gives the what's-new title, but the info view is not
        // made visible.
        if (info != null && !info.isEmpty()) {
            TextView textInfo = (TextView) view.findViewById(R.id.textViewSplashInfo);
            textInfo.setText(info);
            textInfo.setVisibility(View.VISIBLE);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(info == null ? "О программе" : "Что нового")
                .setView(view)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        events.doActionOK();
                    }
                });
        // The neutral and negative buttons exist only for non-empty captions, so passing null or
        // empty for both leaves just OK.
        if (ext1Caption != null && !ext1Caption.isEmpty())
            builder.setNeutralButton(ext1Caption, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    events.doActionExt1();
                }
            });
        if (ext2Caption != null && !ext2Caption.isEmpty())
            builder.setNegativeButton(ext2Caption, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    events.doActionExt2();
                }
            });
        builder.create().show();
    }
}
