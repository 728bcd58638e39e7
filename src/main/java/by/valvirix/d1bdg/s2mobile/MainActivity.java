/*
 * Runs the app's main screen: a CustomWebView for web pages, a navigation drawer, a toolbar
 * showing the site caption and path, a notification badge and an info panel. Most drawer items,
 * and scanned https links to the service domain, go through CertSelector. Its CertSelectorEvents
 * callback opens a key container and adds a TLS master connection, and only then loads the chosen
 * URL with the JavaScript interface attached. Child screens are started with request codes 30465
 * (opened document), 30466 (QR scanner) and 30467 (assistant), and onActivityResult dispatches on
 * these codes. Two flags shared across lifecycle methods shape what happens on return: ShowDrawer
 * stops onStart from opening the drawer once, and auth stops onResume from authenticating once.
 */
package by.valvirix.d1bdg.s2mobile;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements NavigationItemLongPressInterceptor.OnNavigationItemLongClickListener, NavigationView.OnNavigationItemSelectedListener {
    /**
     * When false, the next onResume skips AppSecurity.authActivity and resets this to true.
     * onActivityResult sets it false for every result code except 30469, so returning from a child
     * screen normally does not ask for authentication again.
     */
    boolean auth = true;
    CustomWebView customWebView = null;
    /**
     * Kept in a field so that CertSelectorEvents.doActionOK can re-attach this same interface
     * object after the QR path has removed it from the WebView.
     */
    S2JSInterface s2JSInterface;
    /**
     * Full toolbar height in pixels, captured the first time the toolbar is hidden or toggled; 0
     * means it has not been captured yet.
     */
    int toolBarHeight=0;
    /**
     * One-shot flag: onStart opens the drawer when it is true, and otherwise only resets it to
     * true. Code that launches another screen sets it false, so the drawer does not pop open when
     * that screen returns.
     */
    boolean ShowDrawer = true;
    /**
     * Built while the object's fields are set up, from the application context, so it is usable
     * before onCreate runs.
     */
    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(AppInfo.getContext());
    /**
     * Type of the last typed broadcast message. "Pred" or "Izv" makes a tap on the info panel open
     * CertSelector instead of the assistant. It is reset to empty for untyped or unparsable
     * messages.
     */
    String lastNotifType = "";
    /**
     * File last handed to an external viewer with request code 30465. onActivityResult deletes it
     * on return when pref_delete_downloaded is on.
     */
    File lastViewedFile;

    CountDownTimer waitTimer;
    /**
     * Clears the site path after one second. It is posted with runOnUiThread, so the
     * CountDownTimer is created on the UI thread and onFinish runs there too. A new clear request
     * cancels the pending timer and starts another, so a burst of requests clears the path once,
     * one second after the last request.
     */
    Runnable SiteClearPathTimered =  new Runnable(){
        public void run() {
            if (waitTimer != null) {
                waitTimer.cancel();
                waitTimer=null;
            }
            waitTimer = new CountDownTimer(1000, 1000) {
                public void onTick(long millisUntilFinished) {
                }
                public void onFinish() {
                    SitePath="";
                    runOnUiThread(SiteSetPath);
                }
            }.start();
        }
    };

    public String SiteCaption = "";
    /**
     * Callbacks store the caption in SiteCaption first, and this runnable copies it into the view
     * on the UI thread. This lets callers on any thread update the caption.
     */
    Runnable SiteSetCaption = new Runnable() {
        @Override
        public void run() {
            ((TextView) findViewById(R.id.textViewSiteCaption)).setText(SiteCaption);
        }
    };
    public String SitePath = "";
    /**
     * Same pattern as SiteSetCaption for the path line; the delayed clear also uses it, with an
     * empty string.
     */
    Runnable SiteSetPath = new Runnable() {
        @Override
        public void run() {
            ((TextView) findViewById(R.id.textViewSiteRequest)).setText(SitePath);
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppInfo.verifyStoragePermissions(this);
        AppInfo.verifyInternetPermissions(this);

        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The home icon only opens the drawer; closing it is left to the drawer itself and to
        // onBackPressed.
        findViewById(R.id.imageViewHome).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((DrawerLayout) findViewById(R.id.drawer_layout)).openDrawer(Gravity.START);
            }
        });

        ((TextView) findViewById(R.id.textViewSiteCaption)).setText(AppInfo.S2_APP_CAPTION);
        ((TextView) findViewById(R.id.textViewSiteRequest)).setText(AppInfo.S2_APP_WELCOME_CAPTION);

        // Opens the assistant for a result with code 30467, and clears ShowDrawer so the drawer
        // stays closed when the assistant returns.
        findViewById(R.id.imageViewNotification).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowDrawer = false;
                Intent intent = new Intent(AppInfo.getContext(), AssistActivity.class);
                intent.putExtra("auth", false);
                startActivityForResult(intent, 30467);
            }
        });

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        // The padding is in pixels. A null tint list keeps the menu icons in their own colours
        // instead of the theme tint.
        navigationView.setItemIconPadding(28);
        navigationView.setItemIconTintList(null);
        navigationView.setNavigationItemSelectedListener(this);

        final Context context = AppInfo.getContext();
        final Activity activity = this;
        customWebView = (CustomWebView) findViewById(R.id.webView);
        // Connects WebView events to the screen. External links go to apkDownloadAndInstall, and
        // page start and finish toggle the progress bar. Caption and path updates are stored in
        // fields and posted to the UI thread. Documents received as bytes are written out and
        // opened with request code 30465.
        customWebView.setEventsListener(AppInfo.getApplication().CryptoLib, new CustomWebView.OnEventsListener() {
            @Override
            public void OnExtHandle(String url) {
                AppInfo.getApplication().apkDownloadAndInstall(activity, url);
            }
            @Override
            public void OnStartPage() {
                findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
            }
            @Override
            public void OnFinishPage() {
                findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
            }
            @Override
            public void OnShowToolbar() {

            }
            @Override
            public void OnHideToolbar() {

            }
            @Override
            public void OnSetSiteCaption(String Caption) {
                SiteCaption = Caption;
                runOnUiThread(SiteSetCaption);
            }
            @Override
            public void OnSetSitePath(String Path) {
                SitePath = Path;
                runOnUiThread(SiteSetPath);
            }
            @Override
            public void OnClearSitePath() {
                runOnUiThread(SiteClearPathTimered);
            }
            @Override
            public void OnOpenDocument(byte[] file, String fileName, String fileType) {
                ShowDrawer = false;
                // arrayAsFileStarter returns the file it wrote, so that case 30465 in
                // onActivityResult can delete it.
                lastViewedFile = Tools.arrayAsFileStarter(activity, file, fileName, fileType, 30465);
            }
        });
        // The interface object is stored in s2JSInterface inline so CertSelectorEvents can add the
        // same instance back later. Its path callbacks mirror the WebView ones. OnDocView records
        // the file to delete and keeps the drawer closed after the viewer returns.
        customWebView.addJavascriptInterface(s2JSInterface = new S2JSInterface(this, customWebView, AppInfo.getApplication().CryptoLib, new S2JSInterface.OnEvents() {
            @Override
            public void OnSetSitePath(String Path) {
                SitePath = Path;
                runOnUiThread(SiteSetPath);
            }
            @Override
            public void OnClearSitePath() {
                runOnUiThread(SiteClearPathTimered);
            }
            @Override
            public void OnDocView(File lastViewedFile) {
                MainActivity.this.lastViewedFile = lastViewedFile;
                ShowDrawer = false;
            }
        }), AppInfo.S2_JSInterfaceName);

        // The panel icon and the panel text share the same action: hide the panel, then act on
        // lastNotifType. For "Pred" or "Izv" the drawer closes and CertSelector opens on
        // pref_aspred_address. Any other type opens the assistant with plain startActivity, so no
        // result comes back, and auth and ShowDrawer stay unchanged.
        findViewById(R.id.imageViewInfoPanel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideInfoPanel();
                if (lastNotifType.equals("Pred") || lastNotifType.equals("Izv")) {
                    ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(Gravity.START);
                    new CertSelector(activity, "", new CertSelectorEvents(activity), sharedPrefs.getString("pref_aspred_address", ""), true).show();
                } else {
                    Intent intent = new Intent(context, AssistActivity.class);
                    intent.putExtra("auth", false);
                    startActivity(intent);
                }
            }
        });
        findViewById(R.id.imageViewInfoPanelClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideInfoPanel();
            }
        });
        // Same handling as the panel icon above; keep the two handlers in step when changing
        // either.
        findViewById(R.id.textViewInfoPanel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideInfoPanel();
                if (lastNotifType.equals("Pred") || lastNotifType.equals("Izv")) {
                    ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(Gravity.START);
                    new CertSelector(activity, "", new CertSelectorEvents(activity), sharedPrefs.getString("pref_aspred_address", ""), true).show();
                } else {
                    Intent intent = new Intent(context, AssistActivity.class);
                    intent.putExtra("auth", false);
                    startActivity(intent);
                }
            }
        });

        // A count of 0 hides the badge until the first refresh reports a value.
        setNotificationCount(0);
    }

    /**
     * Called before onResume when a screen started for a result returns. Any result code other
     * than 30469 clears auth, so the following onResume skips authentication. Request code 0
     * (settings, news, certificates, user info) falls to default, and its only effect is this auth
     * change.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != 30469) auth = false;
        switch (requestCode){
            case 30465:
                // The viewed document is deleted only if it still exists as a regular file and
                // pref_delete_downloaded is on (its default).
                if (lastViewedFile != null
                    && lastViewedFile.isFile()
                    && sharedPrefs.getBoolean("pref_delete_downloaded", true)) lastViewedFile.delete();
                break;
            case 30466:
                // The scanner returns its text in the "scanner" extra. A cancelled scan gives no
                // data or no extra, and then nothing happens.
                if (data == null) break;
                final String qr = data.getStringExtra("scanner");
                if (qr == null) break;
                final Uri qrUri = Uri.parse(qr);
                // The host is compared in lowercase. A URL without a host gives an empty string,
                // which matches no rule below.
                final String qrHost = qrUri.getHost() == null ? "" : qrUri.getHost().toLowerCase();
                // An https link to the fixed service domain or one of its subdomains goes through
                // CertSelector and opens over a certificate connection. The one excluded subdomain
                // does not take this path. The same link over http, the excluded host, or any
                // other host falls through to the HEAD request below.
                if ("https".equals(qrUri.getScheme()) && !qrHost.equals("cabinet.portal.example")
                        && (qrHost.equals("portal.example") || qrHost.endsWith(".portal.example"))){
                    new CertSelector(this, "", new CertSelectorEvents(this), qr, true).show();
                    break;
                }
                final Activity activity = this;
                // For any other scanned text, a HEAD request fetches only the headers, so the
                // content type is known before anything is downloaded. Certificate MIME types lead
                // to an import question, and anything else is loaded in the WebView.
                AssistAsyncTasks task = new AssistAsyncTasks(activity, AssistAsyncTasks.ASSIST_TASK_ANY_REQUEST, new AssistAsyncTasks.EventListenerSimple() {
                    @Override
                    public void onFileDownloaded(byte[] file, String fileName, String fileType) {
                        if (fileType != null && (
                                fileType.equals("application/pkix-cert") ||
                                fileType.equals("application/x-x509-ca-cert") ||
                                fileType.equals("application/x-x509-user-cert") ) ){
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // After the user confirms, a download task runs for the URL.
                                    // On success the import is handed to
                                    // Tools.downloadAndImportCert with the scanned URL; the bytes
                                    // from the callback are not passed on.
                                    Tools.QuestionDialog(activity, "Сертификат", "По указанному адресу находится сертификат. Загрузить его и импортировать в хранилище приложения?",
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    new AssistAsyncTasks(activity, AssistAsyncTasks.ASSIST_TASK_DOWNLOAD, new AssistAsyncTasks.EventListenerSimple() {
                                                        @Override
                                                        public void onFileDownloaded(byte[] file, String fileName, String fileType) {
                                                            Tools.downloadAndImportCert(activity, qr);
                                                        }
                                                        @Override
                                                        public void onError(String msg) {
                                                            android.widget.Toast.makeText(activity, msg, android.widget.Toast.LENGTH_SHORT).show();
                                                        }
                                                    }, true).execute(qr);
                                                }
                                            });
                                }
                            });
                        } else {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Other content is shown with the plain WebView client and
                                    // with the JavaScript interface removed before loading, so the
                                    // scanned page has no access to S2JSInterface.
                                    // CertSelectorEvents.doActionOK later switches the client back
                                    // and adds the interface again.
                                    customWebView.setWebViewClientType(false);
                                    customWebView.removeJavascriptInterface(AppInfo.S2_JSInterfaceName);
                                    customWebView.loadUrl(qr);
                                }
                            });
                        }
                    }

                    @Override
                    public void onError(final String Msg) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                android.widget.Toast.makeText(activity, Msg, android.widget.Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }, true);
                task.execute(qr, "HEAD", "", "");
                break;
            case 30467:
                // Set again once the assistant has returned, so the next onStart leaves the drawer
                // closed.
                ShowDrawer = false;
                break;
            default:
        }
    }

    @Override    protected void onStart() {
        super.onStart();

        // A stored pref_rng_key marks preferences written by an earlier run. If those preferences
        // carry a different pref_version, all settings are wiped and a warning offers a button to
        // settings. With no key yet, only the current version is recorded, so a first run is not
        // treated as an upgrade.
        if (!sharedPrefs.getString("pref_rng_key", "").isEmpty()){
            if (!sharedPrefs.getString("pref_version", "").equals(AppInfo.S2_APP_SETTINGS_VERSION)){
                SharedPreferences.Editor editor = sharedPrefs.edit();
                // The wipe is applied first, and this also removes pref_rng_key. The version is
                // then written back and committed, so the mismatch is not found again on the next
                // start.
                editor.clear();
                editor.apply();

                editor.putString("pref_version", AppInfo.S2_APP_SETTINGS_VERSION);
                editor.commit();

                final Activity activity = this;
                Tools.ShowMessageEx(this, "Внимание", "Вы установили обновление приложения, в котором обновлена версия настроек. Текущие настройки приложения были сброшены в начальные. Проверьте правильно ли настроено приложение.", R.mipmap.warning, "Закрыть", null, "Настройки", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(activity, SettingsActivity.class);
                        intent.putExtra("auth", false);
                        startActivityForResult(intent, 0);
                    }
                });
            }
        } else {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putString("pref_version", AppInfo.S2_APP_SETTINGS_VERSION);
            editor.commit();
        }

        // After a skipped opening the flag goes back to true, so later starts open the drawer
        // again.
        if (ShowDrawer) ((DrawerLayout)findViewById(R.id.drawer_layout)).openDrawer(Gravity.START);
        else ShowDrawer = true;
        AppInfo.verifyPermission(this, "android.permission.RECEIVE_BOOT_COMPLETED");
        // With auto refresh on (the default), the badge is refreshed once per start. The periodic
        // timer is set up separately in onResume.
        if (sharedPrefs.getBoolean("pref_auto_refresh_notif", true)) {
            refreshNotificationCount();
        }
        // Push registration is attempted only when Tools.checkPlayServices reports success. It
        // uses the notification certificate serial, the key password and two switches from
        // settings.
        if (Tools.checkPlayServices(this)) Tools.setFCM(null,
                sharedPrefs.getString("pref_notification_cert_sn", ""),
                sharedPrefs.getString("pref_notification_key_pass", ""),
                sharedPrefs.getBoolean("pref_notification_ent", true),
                sharedPrefs.getBoolean("pref_notification", true),
                null);
        D1ACrypto.updateRngData(this, sharedPrefs, false, false);
        // On every start, each of the three notification channels (news, common, aspred) is
        // created and then gets its settings from preferences.
        S2FirebaseMessagingService.setChannelSettings(sharedPrefs, S2FirebaseMessagingService.createNotifChannel(AppInfo.NOTIFICATION_CHANNEL_ID_NEWS, AppInfo.NOTIFICATION_CHANNEL_NAME_NEWS, true));
        S2FirebaseMessagingService.setChannelSettings(sharedPrefs, S2FirebaseMessagingService.createNotifChannel(AppInfo.NOTIFICATION_CHANNEL_ID_COMMON, AppInfo.NOTIFICATION_CHANNEL_NAME_COMMON, true));
        S2FirebaseMessagingService.setChannelSettings(sharedPrefs, S2FirebaseMessagingService.createNotifChannel(AppInfo.NOTIFICATION_CHANNEL_ID_ASPRED, AppInfo.NOTIFICATION_CHANNEL_NAME_ASPRED, true));
    }

    @Override protected void onStop() {
        super.onStop();
    }

    /**
     * Back first walks the WebView history, showing a short toast at each step; with no history it
     * toggles the drawer. super.onBackPressed is never called, so Back never finishes the
     * activity; the quit item does that.
     */
    @Override
    public void onBackPressed() {
        CustomWebView webView = (CustomWebView) findViewById(R.id.webView);
        if (webView.canGoBack()) {
            android.widget.Toast.makeText(this, "Переход назад", android.widget.Toast.LENGTH_SHORT).show();
            webView.goBack();
        }
        else {
            if (!((DrawerLayout) findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.START)){
                ((DrawerLayout)findViewById(R.id.drawer_layout)).openDrawer(Gravity.START);
            }
            else {
                ((DrawerLayout)findViewById(R.id.drawer_layout)).closeDrawer(Gravity.START);
            }
        }
    }

    /**
     * Rebuilds the drawer menu from the given resource and syncs the toolbar switch in the action
     * view of nav_action_show_toolbar. It runs on every onResume, so each rebuilt switch gets its
     * own new listener.
     */
    public void setupNavMenu(int idNavMenu){
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        final NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.getMenu().clear();
        navigationView.inflateMenu(idNavMenu);
        SwitchCompat show_toolbar = (SwitchCompat)navigationView.getMenu().findItem(R.id.nav_action_show_toolbar).getActionView().findViewById(R.id.nav_item_switch);
        // The checked state is restored before the listener is attached, so restoring it does not
        // trigger the save-and-animate code.
        show_toolbar.setChecked(sharedPrefs.getBoolean("pref_nav_switch_panel", true));
        if (!show_toolbar.isChecked()) {
            // When the toolbar starts hidden, its layout height is saved once before being forced
            // to 0, so a later show can restore it.
            if (toolBarHeight == 0) toolBarHeight = toolbar.getLayoutParams().height;
            toolbar.getLayoutParams().height = 0;
        }
        show_toolbar.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The state is stored before animating, so setupNavMenu restores the same state on
                // the next resume.
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putBoolean("pref_nav_switch_panel", isChecked);
                editor.commit();
                if (isChecked) {
                    // If no height was captured yet, the current height counts as the full height.
                    // Showing animates from the current height to toolBarHeight, and hiding
                    // animates to 0, each over 500 ms. For a 120 px toolbar, hiding runs 120 to 0,
                    // and showing later runs 0 to 120.
                    if (toolBarHeight == 0) toolBarHeight = toolbar.getHeight();
                    animateHeight(toolbar, toolBarHeight, toolbar.getHeight(), toolBarHeight, 500);
                } else {
                    if (toolBarHeight == 0) toolBarHeight = toolbar.getHeight();
                    animateHeight(toolbar, toolBarHeight, toolbar.getHeight(), 0, 500);
                }
            }
        });
    }

    /**
     * Only the custom-link item reacts to a long press. It opens an edit dialog filled in with
     * pref_custom_url and stores the entered text as typed. Cancelling keeps the old value.
     */
    @Override
    public void onNavigationItemLongClick(NavigationItemLongPressInterceptor.SelectedItem item, View view) {
        if (item.getItemId((NavigationView) findViewById(R.id.nav_view)) == R.id.nav_action_custom) {
            Tools.EditDialog(this, "Пользовательская ссылка", "Введите адрес", sharedPrefs.getString("pref_custom_url", ""), new Tools.OnClickStringListener() {
                @Override
                public void OnEntered(String str) {
                    SharedPreferences.Editor editor = sharedPrefs.edit();
                    editor.putString("pref_custom_url", str);
                    editor.apply();
                }
                @Override
                public void OnCanceled() {

                }
            });
        }
    }

    @Override    protected void onResume() {
        super.onResume();

        // The menu is rebuilt on every resume, so a change to pref_dev_nav_menu made in settings
        // takes effect on return.
        if (!sharedPrefs.getBoolean("pref_dev_nav_menu", false)) setupNavMenu(R.menu.menu_nav);
        else setupNavMenu(R.menu.menu_nav_dev);

        // onPause does not unregister the receiver, so it is unregistered here first; this keeps
        // it registered at most once however often onResume runs. LocalBroadcastManager ignores
        // the removal of a receiver that is not registered.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver, new IntentFilter(AppInfo.BROADCAST_MSG_INTENT_FILTER));
        // If doAction handles the launch intent as a notification, this resume stops here. It then
        // skips the version splash, the notification timer, the upgrade check, the aspred item
        // visibility and authentication.
        if (doAction(getIntent())) return;
        // Показываем сведения о версии при первом запуске новой версии
        if (AppInfo.getApplication().newVersion){
            AppInfo appInfo = AppInfo.getApplication();
            // clearCache(true) also deletes the WebView's disk cache, so the first pages after an
            // update are fetched again.
            customWebView.clearCache(true);
            final Context context = this;
            new Splash(this, new Splash.ActionEvents() {
                @Override
                public void doActionOK() {
                }
                @Override
                public void doActionExt1() {
                    Tools.ShowQR(context);
                }

                @Override
                public void doActionExt2() {

                }
            }, AppInfo.getVersionInfo()).show(AppInfo.S2_APP_VERSION, appInfo.CryptoLib.CryptoLibVersion(), appInfo.CryptoLib.TLSLibVersion(), "QR-код", "");
            // Cleared so later resumes do not show the splash again.
            AppInfo.getApplication().newVersion = false;
        }
        // Restarts the periodic refresh that onPause stopped.
        setNotificationEvents();

        // Runs the upgrade check, then shows or hides the aspred item. The visibility has to be
        // set after setupNavMenu, because inflating the menu again resets item visibility to the
        // resource default.
        AppInfo.getApplication().appUpgrade(this, AppInfo.S2_APP_URL_UPGRADE_VERSION_JSON, false, false);
        ((NavigationView) findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_action_aspred).setVisible(
                sharedPrefs.getBoolean("pref_aspred_switch", false));
        // auth is false only just after onActivityResult saw a result code other than 30469.
        // Authentication is then skipped once and the flag is set back.
        if (auth) new AppSecurity(this).authActivity(this);
        else auth = true;
    }

    /**
     * setIntent is not called, so getIntent in onResume still returns the original launch intent;
     * the new intent is handled only here.
     */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        doAction(intent);
    }

    /**
     * Handles an intent coming from a notification and reports whether it did. The intent counts
     * when its action extra equals AppInfo.ACTION_NOTIFICATION or its "from" extra equals
     * AppInfo.FCM_FROM_ID. A null intent, an intent already marked "stop", and anything else
     * return false.
     */
    boolean doAction(Intent intent){
        if (intent == null) return false;
        String action = intent.getStringExtra("action");
        if (action != null && action.equals("stop")) return false;
        if (action == null || !action.equals(AppInfo.ACTION_NOTIFICATION)){
            Bundle extras = intent.getExtras();
            if (extras == null) return false;
            CharSequence from = extras.getCharSequence("from");
            if (from == null || !from.equals(AppInfo.FCM_FROM_ID)) return false;
        }
        // Marking the intent "stop" makes later calls with the same intent return false, such as
        // the getIntent check on each onResume, so it is not handled twice.
        intent.putExtra("action", "stop");
        ShowDrawer = false;
        // "Pred" or "Izv" opens CertSelector on pref_aspred_address. "News" shows the message with
        // <br> turned into line breaks. Any other type, or none, opens the assistant with code
        // 30467. Each of these paths returns true.
        String actionType = intent.getStringExtra("actionType");
        if (actionType != null) {
            if (actionType.equals("Pred") || actionType.equals("Izv")) {
                ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(Gravity.START);
                new CertSelector(this, "", new CertSelectorEvents(this), sharedPrefs.getString("pref_aspred_address", ""), true ).show();
                return true;
            }
            if (actionType.equals("News")) {
                String msg = intent.getStringExtra("msg");
                // A "News" intent without a msg extra still counts as handled, with nothing shown.
                if (msg != null) Tools.ShowMessage(this, "Новости", msg.replace("<br>", "\n"), null);
                return true;
            }
        }
        Intent intentAssist = new Intent(AppInfo.getContext(), AssistActivity.class);
        intentAssist.putExtra("auth", false);
        startActivityForResult(intentAssist, 30467);
        return true;
    }

    Timer timeNotification;
    TimerTask taskNotification;
    /**
     * Replaces any earlier timer and task. When auto refresh is on, it schedules
     * refreshNotificationCount on the Timer's own background thread.
     */
    void setNotificationEvents(){

        if (timeNotification != null) {
            timeNotification.purge();
            timeNotification.cancel();
        }
        if (taskNotification != null)
            taskNotification.cancel();

        if (sharedPrefs.getBoolean("pref_auto_refresh_notif", true)) {
            timeNotification = new Timer();
            taskNotification = new TimerTask() {
                @Override
                public void run() {
                    refreshNotificationCount();
                }
            };

            // The preference holds seconds as text. The default "300" gives 300000 ms, so the
            // first refresh comes five minutes after resume and then every five minutes. A
            // non-numeric value makes parseInt throw, and Timer rejects a period of 0 or less with
            // IllegalArgumentException.
            int period = Integer.parseInt(sharedPrefs.getString("pref_auto_refresh_notif_period", "300")) * 1000;
            timeNotification.scheduleAtFixedRate(taskNotification, period, period);
        }
    }
    /**
     * Called from onPause, so no periodic refresh runs while the activity is paused.
     */
    void removeNotificationEvents(){
        if (timeNotification != null) {
            timeNotification.purge();
            timeNotification.cancel();
        }
        if (taskNotification != null)
            taskNotification.cancel();
    }
    /**
     * Callable from any thread; the Timer thread and the menu's helper thread both end up here.
     * The request task is always created and executed on the UI thread. The badge shows countAll,
     * not countNew, and errors are ignored.
     */
    void refreshNotificationCount(){
        final Activity activity = this;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AssistAsyncTasks(activity, AssistAsyncTasks.ASSIST_TASK_GET_OBJECTS_COUNT, new AssistAsyncTasks.EventListener() {
                    @Override
                    public void onObjects(ArrayList<HashMap<String, String>> data) {
                    }
                    @Override
                    public void onObjectsCount(int countNew, int countAll) {
                        setNotificationCountThreaded( countAll);
                    }
                    @Override
                    public void onFileDownloaded(byte[] file, String fileName, String fileType) {
                    }
                    @Override
                    public void onError(String msg) {
                    }
                    @Override
                    public void onStartTask() {
                        findViewById(R.id.progressBarNotifCount).setVisibility(View.VISIBLE);
                    }
                    @Override
                    public void onEndTask() {
                        findViewById(R.id.progressBarNotifCount).setVisibility(View.INVISIBLE);
                    }
                    @Override public String onGetString(int index){ return null; }
                }, false).execute();
            }
        });
    }

    /**
     * Stops any page load and the periodic refresh; the broadcast receiver stays registered until
     * onDestroy.
     */
    @Override    protected void onPause() {
        super.onPause();

        WebView webView = (WebView) findViewById(R.id.webView);
        webView.stopLoading();
        removeNotificationEvents();
    }

    @Override    protected void onDestroy() {
        super.onDestroy();

        // All WebView cookies are removed when the activity is destroyed, so the next launch
        // starts without the earlier web session's cookies.
        CookieManager.getInstance().removeAllCookies(null);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_main, menu);
        // MenuBuilder is the support library's concrete menu class. Asking it to show optional
        // icons makes icons appear in the overflow list too.
        if (menu instanceof MenuBuilder){
            MenuBuilder menuBuilder = (MenuBuilder) menu;
            menuBuilder.setOptionalIconsVisible(true);
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        WebView webView = (WebView)findViewById(R.id.webView);
        // The first menu item is enabled only while the WebView has history; this is checked each
        // time the menu is prepared.
        if (webView.canGoBack()) menu.getItem(0).setEnabled(true);
        else menu.getItem(0).setEnabled(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        WebView webView = (WebView) findViewById(R.id.webView);
        switch (item.getItemId()) {
            case R.id.action_wv_back:
                if (webView.canGoBack()) webView.goBack();
                return true;
            case R.id.action_wv_refresh:
                webView.reload();
                return true;
            case R.id.action_wv_stop:
                // While the custom client is active (WebViewClientType true), its own request is
                // aborted along with the WebView load.
                if (customWebView.WebViewClientType)
                    customWebView.stbWebViewClient.abort();
                webView.stopLoading();
                return true;
            case R.id.action_wv_notif_refresh:
                // refreshNotificationCount posts its work to the UI thread, so this thread only
                // hands over the call.
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        refreshNotificationCount();
                    }
                });
                thread.start();
                return true;
            case R.id.action_tls_info:
                // With no stored server certificate a message is shown. Otherwise the
                // certificate's fields are parsed natively into a CertInfo and shown in a dialog.
                if (AppInfo.getApplication().CryptoLib.ServerCert == null || AppInfo.getApplication().CryptoLib.ServerCert.length == 0) {
                    Tools.ShowMessage(this, "Сертификат сервера", "Нет загруженных сертификатов", null);
                    return true;
                }
                D1ACrypto.CertInfo certInfo = new D1ACrypto.CertInfo();
                D1ACrypto.NativeGetCertInfoBin(AppInfo.getApplication().CryptoLib.ServerCert, certInfo);
                AppInfo.getApplication().CryptoLib.showCertInfo(this, certInfo, "Сертификат сервера");
                return true;
            case R.id.action_camera:
                ShowDrawer = false;
                Intent intent = new Intent(AppInfo.getContext(), ScannerActivity.class);
                intent.putExtra("auth", false);
                startActivityForResult(intent, 30466);
                return true;
            case R.id.action_del_cache:
                Tools tools = new Tools(this);
                tools.ClearCache();
                return true;
            case R.id.action_mail:
                // A report is offered only after an error: HTTP status 400 or above, or a non-zero
                // TLS library code. It contains the TLS code in hex, the status, the status text
                // and the page body decoded with the default charset. For example, ErrTlsCode 31
                // with status 502 gives "TLS lib code: 1f" and "StatusCode: 502".
                if (customWebView.ErrStatusCode >= 400 || customWebView.ErrTlsCode != 0) {
                    String ErrorMsg = "TLS lib code: " + Integer.toHexString(customWebView.ErrTlsCode) + "\n";
                    ErrorMsg += "StatusCode: " + Integer.toString(customWebView.ErrStatusCode) + "\n";
                    if (customWebView.ErrStatusText != null) ErrorMsg += "StatusText: " + customWebView.ErrStatusText + "\n";
                    if (customWebView.ErrPage != null) ErrorMsg += "Page:\n" + (new String(customWebView.ErrPage));
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, ErrorMsg);
                    sendIntent.setType("text/plain");
                    startActivity(sendIntent);
                }
                else
                    android.widget.Toast.makeText(this, "Отправка отчёта предназначена для информирования разработчиков об ошибках сервера", android.widget.Toast.LENGTH_SHORT).show();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Same badge update as setNotificationCount, posted to the UI thread for callers on other
     * threads. A count of 0 or less hides the badge; 7 shows "7".
     */
    public void setNotificationCountThreaded(final int cnt){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView badge = (TextView) findViewById(R.id.badge_notification);
                if (cnt > 0) {
                    badge.setText(Integer.toString(cnt));
                    badge.setVisibility(View.VISIBLE);
                }
                else {
                    badge.setVisibility(View.INVISIBLE);
                }
            }
        });
    }
    /**
     * Touches views directly, so it must run on the UI thread; callers on other threads use
     * setNotificationCountThreaded.
     */
    public void setNotificationCount(int cnt){

        TextView badge = (TextView) findViewById(R.id.badge_notification);
        if (cnt > 0) {
            badge.setText(Integer.toString(cnt));
            badge.setVisibility(View.VISIBLE);
        }
        else {
            badge.setVisibility(View.INVISIBLE);
        }
    }
    /**
     * Receives the CertSelector result and keeps only the context used for the error toast.
     */
    public class CertSelectorEvents implements CertSelector.events {
        Context context;
        public CertSelectorEvents (Context _context){
            context = _context;
        }
        /**
         * Turns the hex pref_rng_key into master key bytes and asks the crypto library to open a
         * TLS master connection using the container and password. Result 0 means success: the
         * WebView switches to the custom client, the JavaScript interface is added again and the
         * URL loads. Any other result shows a toast naming the alias.
         */
        @Override public void doActionOK(String Url, String CertSN, String CertAlias, String CertPass, boolean Alternative) {
            // For alias "main" the path is the private app directory, then S2_APP_PATH_EPKI, then
            // "main.epki".
            String epkiPath =  getDir(AppInfo.S2_APP_DIR, MODE_PRIVATE).getAbsolutePath() + AppInfo.S2_APP_PATH_EPKI + CertAlias + ".epki";
            String RNGHEX = sharedPrefs.getString("pref_rng_key", "");
            byte[] MasterKey = D1ACrypto.hexStringToByteArray(RNGHEX);
            if (AppInfo.getApplication().CryptoLib.TLSAddMasterConnection(epkiPath, CertPass, MasterKey) == 0) {
                customWebView.setWebViewClientType(true);
                customWebView.addJavascriptInterface(s2JSInterface, AppInfo.S2_JSInterfaceName);
                customWebView.loadUrl(Url);
            }
            else
                Toast.makeText(context, "Неверный пароль либо\nконтейнер личного ключа " + CertAlias + " повреждён!", Toast.LENGTH_LONG).show();
        }
        /**
         * Cancelling reopens the drawer so the user can pick again.
         */
        @Override public void doActionCancel() {
            ((DrawerLayout) findViewById(R.id.drawer_layout)).openDrawer(Gravity.START);
        }
    }
    /**
     * Animates the view's layout height from `from` to `to` pixels over `duration` ms. Each frame
     * writes the animated value into the layout params and sets them again, so the layout updates.
     */
    public void animateHeight(final View view, int defHeight, int from, int to, int duration){
        ValueAnimator anim = ValueAnimator.ofInt(from, to);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int val = (Integer) valueAnimator.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                layoutParams.height = val;
                view.setLayoutParams(layoutParams);
            }
        });
        anim.setDuration(duration);
        anim.start();
    }
    /**
     * Shows Message in the panel, closes the drawer and makes the panel visible. With
     * badgeVisible, the badge shows the trimmed text between the first ':' and the first '/', with
     * '+' in front: "New: 3 / 10" has ':' at 3 and '/' at 7, giving "+3". The badge is hidden when
     * ':' is missing or at index 0, or no '/' follows it.
     */
    public void showInfoPanel(String Message, boolean badgeVisible){
        RelativeLayout layoutInfoPanel = (RelativeLayout) findViewById(R.id.layoutInfoPanel);
        TextView textViewInfoPanel = (TextView) layoutInfoPanel.findViewById(R.id.textViewInfoPanel);
        textViewInfoPanel.setText(Message);
        TextView myBadge = (TextView) layoutInfoPanel.findViewById(R.id.badgeInfoPanel);
        if (badgeVisible){
            int posBegin = Message.indexOf(":");
            if (posBegin > 0){
                int posEnd = Message.indexOf("/");
                if (posEnd > 0 && posEnd > posBegin) {
                    Message = Message.substring(posBegin + 1, posEnd);
                    Message = Message.trim();
                    Message = "+" + Message;
                    myBadge.setText(Message);
                    myBadge.setVisibility(View.VISIBLE);
                } else myBadge.setVisibility(View.INVISIBLE);
            } else myBadge.setVisibility(View.INVISIBLE);
        } else  myBadge.setVisibility(View.INVISIBLE);
        ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(Gravity.START);
        layoutInfoPanel.setVisibility(View.VISIBLE);
    }
    /**
     * Only hides the panel; lastNotifType is kept until the next broadcast.
     */
    public void hideInfoPanel(){
        RelativeLayout layoutInfoPanel = (RelativeLayout) findViewById(R.id.layoutInfoPanel);
        layoutInfoPanel.setVisibility(View.INVISIBLE);
    }
    /**
     * Reads a JSON message from the BROADCAST_INTENT_DATA_NAME extra. An empty "type" shows "msg"
     * with the badge. "News" with "msg" opens a news dialog. Any other type shows "prefix" plus
     * "msg" without the badge. Text that is not such JSON, or lacks a key it needs, is caught
     * below and shown raw with the badge.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String messageStr = intent.getStringExtra(AppInfo.BROADCAST_INTENT_DATA_NAME);
            try {
                JSONObject messageJson = new JSONObject(messageStr);
                lastNotifType = messageJson.getString("type");
                if (lastNotifType.isEmpty()) showInfoPanel(messageJson.getString("msg"), true);
                else {
                    if (lastNotifType.equals("News") && messageJson.has("msg")) {
                        String msg = messageJson.getString("msg");
                        if (msg != null) Tools.ShowMessage(MainActivity.this, "Новости", msg.replace("<br>", "\n"), null);
                    } else showInfoPanel(messageJson.getString("prefix") + messageJson.getString("msg"), false);
                    // тип уведомления сохраняется для обработки нажатия на инфопанель
                    return;
                }
            } catch (Exception e) {
                showInfoPanel(messageStr, true);}
            // Untyped and unparsable messages end here and clear the type, so a tap on the panel
            // then opens the assistant.
            lastNotifType = "";
        }
    };

    /**
     * Drawer actions; returning true marks the item as handled. Screens are started with request
     * code 0, so their return only affects the auth flag. Service items close the drawer and open
     * CertSelector on a fixed address, or on pref_aspred_address for the aspred item.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        final Activity activity = this;
        Intent intent;
        switch (item.getItemId()) {
            case R.id.nav_action_settings:
                intent = new Intent(this, SettingsActivity.class);
                intent.putExtra("auth", false);
                startActivityForResult(intent, 0);
                return true;
            case R.id.nav_action_quit:
                drawer.closeDrawer(Gravity.START);
                // finishAffinity finishes this activity and the activities below it in the same
                // task.
                finishAffinity();
                return true;
            case R.id.nav_action_about:
                // The about dialog's second button runs the upgrade check with both flags true,
                // unlike the automatic check in onResume.
                Splash AboutDialog = new Splash(this, new Splash.ActionEvents() {
                    @Override
                    public void doActionOK() {
                    }
                    @Override
                    public void doActionExt1() {
                        Tools.ShowQR(activity);
                    }

                    @Override
                    public void doActionExt2() {
                        AppInfo.getApplication().appUpgrade(activity, AppInfo.S2_APP_URL_UPGRADE_VERSION_JSON, true, true);
                    }
                });
                AboutDialog.show(AppInfo.S2_APP_VERSION, AppInfo.getApplication().CryptoLib.CryptoLibVersion(), AppInfo.getApplication().CryptoLib.TLSLibVersion(), "QR-код", "Обновить");
                return true;
            case R.id.nav_action_ep:
                drawer.closeDrawer(Gravity.START);
                new CertSelector(this, "", new CertSelectorEvents(this), "https://ep.portal.example/ep/", true).show();
                return true;
            case R.id.nav_action_ep_test:
                drawer.closeDrawer(Gravity.START);
                new CertSelector(this, "", new CertSelectorEvents(this), "https://ep.portal.example/ep-test/", true).show();
                return true;
            case R.id.nav_action_ep_crypto:
                drawer.closeDrawer(Gravity.START);
                new CertSelector(this, "", new CertSelectorEvents(this), "https://ep.portal.example/crypto/index.html", true).show();
                return true;
            case R.id.nav_action_epm:
                drawer.closeDrawer(Gravity.START);
                new CertSelector(this, "", new CertSelectorEvents(this), "https://ep.portal.example/m.ep/", true).show();
                return true;
            case R.id.nav_action_epm_test:
                drawer.closeDrawer(Gravity.START);
                new CertSelector(this, "", new CertSelectorEvents(this), "https://ep.portal.example/m.ep-test/", true).show();
                return true;
            case R.id.nav_action_epm_dev2:
                drawer.closeDrawer(Gravity.START);
                new CertSelector(this, "", new CertSelectorEvents(this), "https://dev.portal.example/m.ep2/", true).show();
                return true;
            case R.id.nav_action_epm_dev3:
                drawer.closeDrawer(Gravity.START);
                new CertSelector(this, "", new CertSelectorEvents(this), "https://dev.portal.example/m.ep3/", true).show();
                return true;
            case R.id.nav_action_aspred:
                drawer.closeDrawer(Gravity.START);
                new CertSelector(this, "", new CertSelectorEvents(this), sharedPrefs.getString("pref_aspred_address", ""), true).show();
                return true;
            case R.id.nav_action_news:
                intent = new Intent(this, NewsActivity.class);
                intent.putExtra("auth", false);
                startActivityForResult(intent, 0);
                return true;
            case R.id.nav_action_help:
                ShowDrawer = false;
                showHelp(this, true);
                return true;
            case R.id.nav_action_certs:
                intent = new Intent(this, CertListActivity.class);
                intent.putExtra("auth", false);
                startActivityForResult(intent, 0);
                return true;
            case R.id.nav_action_user_info:
                intent = new Intent(this, UserInfoActivity.class);
                intent.putExtra("auth", false);
                startActivityForResult(intent, 0);
                return true;
            case R.id.nav_action_show_toolbar:
                drawer.closeDrawer(Gravity.START);
                // Toggling the switch fires the listener set in setupNavMenu, which stores the
                // preference and animates the toolbar.
                SwitchCompat show_toolbar = (SwitchCompat) item.getActionView().findViewById(R.id.nav_item_switch);
                show_toolbar.toggle();
                return true;
            case R.id.nav_action_custom:
                // Before the custom address is used, a sample notification of type "Pred" is
                // posted through S2FirebaseMessagingService.
                new S2FirebaseMessagingService().osNotification(new S2FirebaseMessagingService.TypedMessage("Pred", "Тестовое, но [b]большое[/b] уведомление ", "АС ПРЕД М: ", "#ff00ff"), false, this);
                drawer.closeDrawer(Gravity.START);
                String custom_url = sharedPrefs.getString("pref_custom_url", "");
                // An https address goes through CertSelector for a certificate connection. Any
                // other non-empty address loads directly, with the client type and JavaScript
                // interface as they are. An empty address offers a shortcut to settings.
                if (!custom_url.isEmpty()){
                    if (custom_url.startsWith("https://"))
                        new CertSelector(this, "", new CertSelectorEvents(this), custom_url, true).show();
                    else customWebView.loadUrl(custom_url);
                } else {
                    Tools.ShowMessageEx(this, "Меню", "Адрес не задан", R.mipmap.warning, "Закрыть", new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface dialog, int which) { } }, "Перейти в настройки", new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface dialog, int which) {
                        Intent intentSettings = new Intent(activity, SettingsActivity.class);
                        intentSettings.putExtra("auth", false);
                        startActivityForResult(intentSettings, 0);}});
                }
                return true;
            default:
                return false;
        }
    }
    /**
     * Clears lastViewedFile first, so a failed attempt leaves no older file for case 30465 to
     * delete. Offline, the bundled manual is copied to the public Downloads folder and opened as a
     * PDF. Online, S2_APP_ALL_MANUAL is downloaded with a spinner dialog and opened from the
     * bytes. On return from the viewer, either file is deleted if pref_delete_downloaded is on.
     */
    void showHelp(final Context context, boolean preferOnlineManual){
        lastViewedFile = null;
        File HelpFile;
        if (!preferOnlineManual){
            File dir = AppInfo.getContext().getDir(AppInfo.S2_APP_DIR, MODE_PRIVATE);
            try {
                File downloadFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                if (!downloadFolder.exists()) downloadFolder.mkdir();
                HelpFile = new File(downloadFolder.getAbsolutePath(), AppInfo.S2_APP_MANUAL);
                Tools.copy(new File(dir.getAbsolutePath() + "/" + AppInfo.S2_APP_DIR_RES, AppInfo.S2_APP_MANUAL), HelpFile);
                lastViewedFile = HelpFile;
                Tools.uriStarter(context, HelpFile, "application/pdf", 30465);
            } catch (Exception e){
                // A failure to copy the manual or to start the viewer appears as a toast with the
                // exception message.
                android.widget.Toast.makeText(context, e.getMessage(), android.widget.Toast.LENGTH_SHORT).show();
            }
        } else {
            new AssistAsyncTasks((Activity)context, AssistAsyncTasks.ASSIST_TASK_DOWNLOAD, new AssistAsyncTasks.EventListenerSimple() {
                @Override
                public void onFileDownloaded(byte[] file, String fileName, String fileType) {
                    lastViewedFile = Tools.arrayAsFileStarter(context, file, fileName, fileType, 30465);
                }
                @Override
                public void onError(String msg) {
                    android.widget.Toast.makeText(context, msg, android.widget.Toast.LENGTH_SHORT).show();
                }
            }, true, "Загрузка руководства", android.app.ProgressDialog.STYLE_SPINNER).execute(AppInfo.S2_APP_ALL_MANUAL);
        }
    }

    @Override public void onRequestPermissionsResult(int requestCode,
                                                     String permissions[], int[] grantResults) {
    }

}
