/*
 * Builds the app's settings screen from the pref_general XML resource and attaches listeners that
 * check, store or act on each change. Several switch listeners return false and turn the switch on
 * themselves only after a dialog, certificate pick or network reply succeeds, so the stored value
 * changes only on confirmed success. The default shared preferences are the common state:
 * certificate serials and key passwords written by one listener are read by others. registerAspred
 * sends a register or unregister request carrying the Firebase instance token, setEditPrefSummary
 * keeps text summaries in step with their values, and CertSelectorEvents stores the chosen
 * authentication certificate. onCreate must run first, because it fills context and sharedPrefs,
 * which every listener uses.
 */
package by.valvirix.d1bdg.s2mobile;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.net.URI;

import org.json.JSONObject;

/**
 * Settings fragment on the framework's PreferenceFragment; all wiring happens in onCreate, and the
 * helper methods and inner class are called only from the listeners set up there.
 */
public class SettingsFragment extends PreferenceFragment {
    /**
     * Host activity, assigned in onCreate; the anonymous listeners read it later for toasts,
     * dialogs and certificate selectors.
     */
    public Context context;
    /**
     * Default shared preferences of the host activity; listeners write to this directly when they
     * accept a change by hand rather than letting the framework persist it.
     */
    public SharedPreferences sharedPrefs;

    /**
     * Empty public constructor, which the fragment framework needs to recreate the fragment by
     * reflection.
     */
    public SettingsFragment() {
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The preference hierarchy must be inflated before any findPreference call below, since
        // those calls look keys up in this hierarchy.
        addPreferencesFromResource(R.xml.pref_general);
        this.context = this.getActivity();
        this.sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        // Fingerprint unlock depends on the PIN: it stays disabled while the PIN switch is off.
        final SwitchPreference pref_sec_pin = (SwitchPreference)findPreference("pref_security_pin");
        final SwitchPreference pref_sec_fingerprint = (SwitchPreference)findPreference("pref_security_fingerprint");
        if(!pref_sec_pin.isChecked()) {
            pref_sec_fingerprint.setEnabled(false);
        }else{
            if(pref_sec_fingerprint.isChecked()){
                // If fingerprint was left on but the sensor is no longer READY, both the stored
                // flag and the switch are cleared at startup, so the saved state never claims
                // fingerprint unlock the device cannot use.
                if (new AppSecurity(context).checkSensorState(context) != AppSecurity.SensorState.READY) {
                    SharedPreferences.Editor editor = getPreferenceScreen().getEditor();
                    editor.putBoolean("pref_security_fingerprint", false);
                    editor.apply();
                    pref_sec_fingerprint.setChecked(false);
                }
            }
        }


        // Turning the PIN off is accepted at once and also clears and disables fingerprint.
        // Turning it on is refused here and completed only by the dialog's onSuccess.
        pref_sec_pin.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                // The new value arrives boxed as an Object, so it is cast to Boolean and unboxed
                // before the comparison.
                if((Boolean)o == false){
                    SharedPreferences.Editor editor = getPreferenceScreen().getEditor();
                    editor.putBoolean("pref_security_fingerprint", false);
                    editor.apply();
                    pref_sec_fingerprint.setChecked(false);
                    pref_sec_fingerprint.setEnabled(false);
                    return true;
                }else{
                    // A new PIN is asked for. On success the flag is written by hand and the
                    // switch checked, which also enables the fingerprint option. On cancel nothing
                    // changes, so the switch stays off.
                    new AppSecurity(context).dialogNew("Введите новый пин-код", new AppSecurity.OnEventsApp() {
                        @Override
                        public void onSuccess() {
                            SharedPreferences.Editor editor = getPreferenceScreen().getEditor();
                            editor.putBoolean("pref_security_pin", true);
                            editor.apply();
                            pref_sec_pin.setChecked(true);
                            pref_sec_fingerprint.setEnabled(true);
                        }
                        @Override
                        public void onCancel() {

                        }
                    });
                    // Returning false stops the framework from saving true before a PIN actually
                    // exists.
                    return false;
                }
            }
        });
        // Enabling fingerprint is refused below API 23 (M) or when the sensor state is not READY,
        // with a toast each time. Disabling is always accepted.
        pref_sec_fingerprint.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                if((Boolean)o == true){
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        Toast.makeText(context, "Ваша операционная система не поддерживает сканер отпечатков", Toast.LENGTH_LONG).show();
                        return false;
                    }else {
                        if(new AppSecurity(context).checkSensorState(context) != AppSecurity.SensorState.READY ){
                            Toast.makeText(context, "На Вашем устройстве нет отпечатков", Toast.LENGTH_LONG).show();
                            return false;
                        }else{
                            return true;
                        }
                    }
                }else{
                    return true;
                }
            }
        });

        Preference prefCertSn = findPreference("pref_cert_sn");
        // Summary shows the stored authentication serial, or a placeholder when the stored string
        // is empty.
        String certSn = this.sharedPrefs.getString("pref_cert_sn", "");
        if(!certSn.isEmpty()) {
            prefCertSn.setSummary(certSn);
        }else{
            prefCertSn.setSummary("Сертификат не выбран");
        }
        // Clicking opens a certificate selector whose CertSelectorEvents saves the serial and
        // password and switches pref_auto_auth on.
        prefCertSn.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                (new CertSelector(SettingsFragment.this.context, "", new SettingsFragment.CertSelectorEvents(SettingsFragment.this.context, preference),"для аутентификации",false)).show();
                return true;
            }
        });
        Preference prefAutoAuth = this.findPreference("pref_auto_auth");
        // Switching auto-auth on is refused here; it becomes on only through
        // CertSelectorEvents.doActionOK after a certificate is picked. Switching it off wipes the
        // stored serial and key password with a synchronous commit and resets the certificate
        // summary.
        prefAutoAuth.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object o) {
                SwitchPreference sp = (SwitchPreference)preference;
                if((Boolean)o) {
                    (new CertSelector(SettingsFragment.this.context, "", new SettingsFragment.CertSelectorEvents(SettingsFragment.this.context, SettingsFragment.this.findPreference("pref_cert_sn")),"для аутентификации",false)).show();
                    return false;
                } else {
                    SharedPreferences.Editor editor = SettingsFragment.this.sharedPrefs.edit();
                    editor.putString("pref_cert_sn", "");
                    editor.putString("pref_key_pass", "");
                    editor.commit();
                    prefCertSn.setSummary("Сертификат не выбран");
                    return true;
                }
            }
        });

        findPreference("pref_notification_ent").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object o) {
                boolean sb = (Boolean) o;
                // Re-runs FCM registration with the stored notification certificate and password,
                // the new value of this switch, and the current pref_notification flag (default
                // true). No result listener is passed.
                Tools.setFCM(SettingsFragment.this.getActivity(), SettingsFragment.this.sharedPrefs.getString("pref_notification_cert_sn", ""), SettingsFragment.this.sharedPrefs.getString("pref_notification_key_pass", ""), sb, SettingsFragment.this.sharedPrefs.getBoolean("pref_notification", true),null);
                return true;
            }
        });

        // Captured once so the callbacks below can post UI work back with runOnUiThread.
        Activity activity = this.getActivity();
        SwitchPreference switchPrefNotif = (SwitchPreference) this.findPreference("pref_notification");
        switchPrefNotif.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            // Always returns false; the switch flips only inside the OnOK callback after setFCM
            // succeeds.
            public boolean onPreferenceChange(Preference preference, final Object newValue) {
                String selectedCertSn;
                // When turning off, the selector is preselected with the stored notification
                // serial; when turning on, nothing is preselected.
                if (!(Boolean) newValue) {
                    selectedCertSn = SettingsFragment.this.sharedPrefs.getString("pref_notification_cert_sn", "");
                } else {
                    selectedCertSn = "";
                }

                 new CertSelector(context, selectedCertSn, new CertSelector.events() {
                    @Override
                    public void doActionOK(String uri, final String sn, String keyId, final String pass, boolean success) {
                        // The new value of this switch is passed as the notification flag, and the
                        // stored pref_notification_ent is sent alongside (default true).
                        Tools.setFCM(SettingsFragment.this.getActivity(), sn, pass, SettingsFragment.this.sharedPrefs.getBoolean("pref_notification_ent", true), (Boolean) newValue, new Tools.OnSuccessListener() {
                            @Override
                            public void OnOK() {
                                // The success callback touches the preference views, so the work
                                // is posted to the UI thread.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        SharedPreferences.Editor editor = SettingsFragment.this.sharedPrefs.edit();
                                        editor.putBoolean("pref_notification", (Boolean) newValue);
                                        // On enable, the picked serial and password are stored.
                                        // For example, serial "A1" becomes
                                        // pref_notification_cert_sn and appears in the summary. On
                                        // disable, both values are cleared to empty strings.
                                        if ((Boolean) newValue) {
                                            editor.putString("pref_notification_cert_sn", sn);
                                            editor.putString("pref_notification_key_pass", pass);
                                        }else {
                                            editor.putString("pref_notification_cert_sn", "");
                                            editor.putString("pref_notification_key_pass", "");
                                        }
                                        editor.commit();
                                        ((SwitchPreference) findPreference("pref_notification")).setChecked((Boolean) newValue);
                                        if((Boolean) newValue) {
                                            switchPrefNotif.setSummary("зарегистрированы на сертификат " + sn);
                                        }
                                        else{
                                            switchPrefNotif.setSummary("не зарегистрированы");
                                        }
                                    }
                                });
                            }

                            @Override
                            public void OnFailure(String Msg) {

                            }
                        });
                    }

                     @Override
                     public void doActionCancel() {

                     }
                 }, "для уведомлений", false).show();

                return false;
            }
        });
        // Sets the initial summary from the switch state, reusing the stored serial when
        // notifications are on.
        if(switchPrefNotif.isChecked()) {
            switchPrefNotif.setSummary("зарегистрированы на сертификат " + this.sharedPrefs.getString("pref_notification_cert_sn", ""));
        }
        else{
            switchPrefNotif.setSummary("не зарегистрированы");
        }

        // Opens the system notification settings for this app. Below API 26 (O) the legacy extras
        // app_package and app_uid are used; from O on, the package goes in the
        // android.provider.extra.APP_PACKAGE extra.
        this.findPreference("pref_notification_android").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent();
                intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    intent.putExtra("app_package", AppInfo.getApplication().getPackageName());
                    intent.putExtra("app_uid", AppInfo.getApplication().getApplicationInfo().uid);
                }else{
                    intent.putExtra("android.provider.extra.APP_PACKAGE", AppInfo.getApplication().getPackageName());
                }
                startActivity(intent);
                return false;
            }
        });

        // Each setEditPrefSummary call shows the stored text plus a suffix and keeps it updated on
        // change; an empty suffix shows the raw value.
        setEditPrefSummary("pref_fcm_address","");
        setEditPrefSummary("pref_fcm_info_resource", "");

        Preference prefGetTokenInfo = findPreference("pref_get_token_info");
        prefGetTokenInfo.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Clicking shows FCM token information built from the stored preferences.
                Tools.showFCMTokenInfo(getActivity(), sharedPrefs);
                return false;
            }
        });
        prefGetTokenInfo.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // A new value is written straight into the summary and accepted as is.
                preference.setSummary((String)newValue);
                return true;
            }
        });

        final CustomPreferenceColors prefNotifLedColor = (CustomPreferenceColors)this.findPreference("pref_notif_led_color7");
        // A color dialog picks the LED color. The chosen int is committed under the same key and
        // pushed to the swatch view by hand; the listener returns false, so the click does nothing
        // else.
        prefNotifLedColor.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                Tools.ColorDialog (getActivity(), "", new Tools.OnClickColorListener() {
                    @Override
                    public void OnEntered(int color){
                        SharedPreferences.Editor editor = sharedPrefs.edit();
                        editor.putInt("pref_notif_led_color7",color);
                        editor.commit();
                        prefNotifLedColor.setColor(color);
                    }

                    @Override
                    public void OnCanceled() {
                    }
                });
                return false;
            }
        });

        final EditTextPreference prefAssistDays = (EditTextPreference)this.findPreference("pref_assist_days");
        // A stored value of 0 means no day limit and gets the whole-period summary; any other
        // number is shown as a day count.
        if(Integer.parseInt(prefAssistDays.getText()) == 0){
            prefAssistDays.setSummary("Весь период");
        }else{
            prefAssistDays.setSummary("Дней: " + prefAssistDays.getText());
        };
        prefAssistDays.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String days = (String)newValue;
                // Only strings of one or more digits are accepted: "7" gives a summary of 7 days,
                // "0" gives the whole-period summary, and "" or "-3" are refused, so the old value
                // stays.
                if (!days.matches("\\d+")) return false;
                if(Integer.parseInt(days) == 0){
                    preference.setSummary("Весь период");
                }else{
                    preference.setSummary("Дней: " + days);
                };
                return true;
            }
        });

        setEditPrefSummary("pref_assist_address", "");
        setEditPrefSummary("pref_assist_service", "");
        setEditPrefSummary("pref_assist_delete", "");
        setEditPrefSummary("pref_user_info_url", "");
        setEditPrefSummary("pref_news_url", "");

        this.findPreference("pref_rng").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                // Refreshes RNG data through D1ACrypto with both flag arguments set to true.
                D1ACrypto.updateRngData(getActivity(), sharedPrefs,true,true);
                return false;
            }
        });

        // Appends a unit suffix to the refresh period shown in the summary.
        setEditPrefSummary("pref_auto_refresh_notif_period", " с");

        setEditPrefSummary("pref_custom_url", "");

        this.findPreference("pref_clear_cache").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                // Clearing the cache is delegated to a Tools instance built on the host context.
                new Tools(context).ClearCache();
                return false;
            }
        });

        SwitchPreference pref_dev = (SwitchPreference)this.findPreference("pref_dev");
        // Turning developer mode on is refused here and goes through a password dialog. Only an
        // entry equal to AppInfo.PW_DEV stores true and checks the switch; a wrong entry or a
        // cancel leaves it off. Turning it off is accepted directly.
        pref_dev.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(final Preference preference, Object o) {
                if ((Boolean) o) {
                    Tools.PassDialog(getActivity(), "для разработчиков", new Tools.OnClickStringListener() {
                        @Override
                        public void OnEntered(String value) {
                            if (value.equals(AppInfo.PW_DEV)) {
                                SharedPreferences.Editor editor = sharedPrefs.edit();
                                editor.putBoolean("pref_dev", true);
                                editor.commit();
                                ((SwitchPreference)preference).setChecked(true);
                            }
                        }

                        @Override
                        public void OnCanceled() {

                        }
                    });
                    return false;
                } else {
                    return true;
                }
            }
        });

        SwitchPreference pref_no_check_servers_cert = (SwitchPreference)this.findPreference("pref_no_check_servers_cert");
        pref_no_check_servers_cert.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object o) {
                // Copies the new switch value straight into the application-wide
                // noCheckTLSServerCert field, so it takes effect right away and is also persisted,
                // because the listener returns true.
                AppInfo.getApplication().noCheckTLSServerCert = (Boolean)o;
                return true;
            }
        });

        Preference pref_log = this.findPreference("pref_log");
        pref_log.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Opens LogActivity with auth=false and request code 0; its result comes back
                // through onActivityResult below.
                Intent intent = new Intent(getActivity(), LogActivity.class);
                intent.putExtra("auth",false);
                startActivityForResult(intent, 0);
                return false;
            }
        });

        Preference pref_apk = this.findPreference("pref_install_debug_apk");
        pref_apk.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                // Clicking hands the download and install of the debug package to the application
                // object.
                AppInfo.getApplication().apkDownloadAndInstall(getActivity(), "https://downloads.example/download/s2-mobile-debug.apk");
                return false;
            }
        });

        final SwitchPreference switchPrefASPRED = (SwitchPreference) this.findPreference("pref_aspred_switch");
        // Always returns false; the switch is changed only by registerAspred's reply handling or
        // by the forced buttons in these dialogs.
        switchPrefASPRED.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, final Object newValue) {
                if (!(Boolean) newValue) {
                    // When turning off, the first button unregisters through the server, the
                    // second forces the switch off locally without any request, and the third does
                    // nothing.
                    Tools.ShowMessageEx2(activity, "АС ПРЕД М", "Отменить регистрацию доступа к АС ПРЕД М? \nВнимание! Принудительная отмена регистрации не отменяет уведомления с сервера.", R.mipmap.question_mark, "Да", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            registerAspred(activity, switchPrefASPRED, (Boolean) newValue);
                        }
                    }, "Принудительно", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            switchPrefASPRED.setSummary("Доступ к АС ПРЕД М отключен");
                            switchPrefASPRED.setChecked(false);
                        }
                    }, "Нет", null);
                }else{
                    // When turning on, the first button registers through the server, and the
                    // second edits the registrator host and service instead of registering.
                    Tools.ShowMessageEx2(activity, "АС ПРЕД М", "Зарегистрировать доступ к АС ПРЕД М?", R.mipmap.question_mark, "Да", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            registerAspred(activity, switchPrefASPRED, (Boolean) newValue);
                        }
                    }, "Настройки", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            URI uri = URI.create(sharedPrefs.getString("pref_aspred_registrator", ""));
                            String path = uri.getPath();
                            int p = path.indexOf("/", 1);
                            if(p>0)path = path.substring(1, p);
                                Tools.aspredSettingsDialog(context, "Настройки АС ПРЕД М", uri.getHost(), path, new Tools.OnClickStringListener2() {
                                    @Override
                                    public void OnEntered(String host, String service) {
                                        SharedPreferences.Editor editor = sharedPrefs.edit();
                                        editor.putString("pref_aspred_registrator", "https://" + host + "/" + service + "/s2mobile");
                                        editor.putString("pref_aspred_address", "https://" + host + "/" + service + "/cert/redirect");
                                        editor.commit();
                                    }

                                    @Override
                                    public void OnCanceled() {

                                    }
                                });
                            }
                    }, "Отмена", null);
                }
                return false;
            }
        });

        // Sets the initial summary from the stored switch state.
        if(switchPrefASPRED.isChecked()){
            switchPrefASPRED.setSummary("Доступ к АС ПРЕД М включен, уведомления зарегистрированы");
        }else{
            switchPrefASPRED.setSummary("Доступ к АС ПРЕД М отключен");
        }
    }

    /**
     * Forwards every activity result to the host activity, which must be a SettingsActivity for
     * the cast to succeed.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        ((SettingsActivity)getActivity()).onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Certificate pick, then an asynchronous Firebase instance-id fetch, then a POST through
     * AssistAsyncTasks to pref_aspred_registrator. The JSON body has type register or unregister,
     * chosen by newValue, and the token; the chosen serial and password go along for the request.
     * Any exception while building or starting the request, including reading the token from a
     * failed task, is shown as an error message.
     */
    void registerAspred (final Activity activity, final SwitchPreference switchPrefASPRED, final boolean newValue) {
        CertSelector cs = new CertSelector(activity, "", new CertSelector.events() {
            @Override
            public void doActionOK(String uri, final String sn, String keyId, final String password, boolean success) {
                FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(Task<InstanceIdResult> task) {
                        try {
                            new AssistAsyncTasks(activity, AssistAsyncTasks.ASSIST_TASK_ANY_REQUEST, new AssistAsyncTasks.EventListenerSimple() {
                                @Override
                                public void onFileDownloaded(final byte[] FileBody, String fileName, String contentType) {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                // The reply body must be JSON with a boolean
                                                // success. When it is true, the switch and summary
                                                // are set to match newValue, and the return skips
                                                // the forced-off offer below.
                                                JSONObject obj = new JSONObject(new String(FileBody));
                                                if (obj.getBoolean("success")) {
                                                    if(newValue){
                                                        switchPrefASPRED.setSummary("Доступ к АС ПРЕД М включен, уведомления зарегистрированы");
                                                        switchPrefASPRED.setChecked(true);
                                                    }else{
                                                        switchPrefASPRED.setSummary("Доступ к АС ПРЕД М отключен");
                                                        switchPrefASPRED.setChecked(false);
                                                    }
                                                    return;
                                                } else {
                                                    // Prefers the server's error field; otherwise the
                                                    // raw body is shown.
                                                    if (obj.has("error")) {
                                                        Tools.ShowMessage(activity, "Ошибка", "Сообщение сервера: " + obj.getString("error"), null);
                                                    } else {
                                                        Tools.ShowMessage(activity, "Ошибка", new String(FileBody), null);
                                                    }
                                                }
                                            } catch (Exception e) {
                                                Tools.ShowMessage(activity, "Ошибка", e.toString(), null);
                                            }

                                            // Reached after a refused reply or a parse exception.
                                            // When unregistering fails, the user may still force
                                            // the switch off locally.
                                            if(!newValue){
                                                Tools.ShowMessageEx(activity, "АС ПРЕД", "При отмене регистрации была получена ошибка. Выключить регистрацию принудительно?", R.mipmap.question_mark, "Да", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialogInterface, int i) {
                                                        switchPrefASPRED.setSummary("Доступ к АС ПРЕД М отключен");
                                                        switchPrefASPRED.setChecked(false);
                                                    }
                                                }, "Отмена", null);
                                            }
                                        }
                                    });
                                }

                                @Override
                                public void onError(final String Msg) {
                                    // Network errors are shown on the UI thread, and the switch
                                    // keeps its previous state.
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Tools.ShowMessage(activity, "Ошибка", Msg, null);
                                        }
                                    });
                                }
                            }, true).execute(new String[]{sharedPrefs.getString("pref_aspred_registrator", ""), "POST",
                                    "Content-Type: application/json\r\n" +
                                            "Cache-Control: no-cache,no-store,must-revalidate\r\n" +
                                            "Pragma: no-cache\r\n",
                                    "{\"type\":\"" + (newValue? "register" : "unregister") + "\",\"token\":\"" + task.getResult().getToken() + "\"}", sn, password});
                        }catch (Exception e){
                            Tools.ShowMessage(activity, "Ошибка", e.toString(), null);
                        }
                    }
                });
            }

            @Override
            public void doActionCancel() {

            }
        }, "", false);
        cs.show();
    }

    /**
     * Casts the named preference to EditTextPreference, sets its summary to the stored text plus
     * suffix, and installs a listener that accepts every change and repeats the same format. For
     * example, "30" with suffix " с" shows "30 с".
     */
    void setEditPrefSummary(String name, final String suffix) {
        EditTextPreference pref = (EditTextPreference)this.findPreference(name);
        pref.setSummary(pref.getText() + suffix);
        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                preference.setSummary(((String)newValue) + suffix);
                return true;
            }
        });
    }

    /**
     * Certificate-selector callback for the authentication certificate. As an inner class it
     * writes through the enclosing fragment's sharedPrefs and looks up pref_auto_auth through it.
     */
    public class CertSelectorEvents implements CertSelector.events {
        Preference pref;
        Context context;

        public CertSelectorEvents(Context context, Preference pref) {
            this.context = context;
            this.pref = pref;
        }

        /**
         * Commits the serial and key password and sets pref_auto_auth to true, then updates the
         * given preference's summary and checks the auto-auth switch; this is the only path by
         * which auto-auth is switched on.
         */
        public void doActionOK(String uri, String serialNumber, String keyId, String password, boolean remember) {
            SharedPreferences.Editor editor = SettingsFragment.this.sharedPrefs.edit();
            editor.putString("pref_cert_sn", serialNumber);
            editor.putString("pref_key_pass", password);
            editor.putBoolean("pref_auto_auth", true);
            editor.commit();
            pref.setSummary(serialNumber);
            ((SwitchPreference)SettingsFragment.this.findPreference("pref_auto_auth")).setChecked(true);
        }

        /**
         * Cancelling leaves the stored certificate and the switches unchanged.
         */
        public void doActionCancel() {
        }
    }
}
