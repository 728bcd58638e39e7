/*
 * Holds the app-wide constants and the single Application instance that other code reaches through
 * static getters. On process start onCreate records the instance and creates the private folder
 * tree under getDir("s2"). It then fills in preference defaults, flags the first launch after a
 * version change, starts the crypto library with the tmp folder and builds the certificate lookup
 * table. The table maps upper-cased subject key ids to the raw bytes of files in the certs and
 * root folders, and each LoadStorage call replaces it as a whole. The upgrade check downloads a
 * JSON description, compares its version numerically with the build version and, once the user
 * confirms, downloads and opens the APK.
 */
package by.valvirix.d1bdg.s2mobile;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * getApplication and getContext depend on onCreate having run; before that application is null and
 * getContext throws NullPointerException.
 */
public class AppInfo extends Application {

    public static final String S2_APP_NAME = "S2Mobile";
    public static final String S2_APP_CAPTION = "S2 Mobile";
    public static final String S2_APP_WELCOME_CAPTION = "Выберите раздел в меню";
    public static final String S2_APP_VERSION = BuildConfig.VERSION_NAME;
    public static final String S2_APP_SETTINGS_VERSION = "15";

    //Каталоги приложения: getDir(S2_APP_DIR) + путь + имя файла
    public static final String S2_APP_DIR = "s2";
    public static final String S2_APP_DIR_PKI_STORAGE = "pki";
    public static final String S2_APP_DIR_PKI_MY = "my";
    public static final String S2_APP_DIR_PKI_CERTS = "certs";
    public static final String S2_APP_DIR_PKI_ROOT = "root";
    public static final String S2_APP_DIR_PKI_CSR = "csr";
    public static final String S2_APP_DIR_PKI_EPKI = "epki";
    /**
     * Each PKI path starts and ends with a slash, so it can be appended to
     * getDir(S2_APP_DIR).getAbsolutePath() and then followed by a file name; for example
     * S2_APP_PATH_MY is "/pki/my/".
     */
    public static final String S2_APP_PATH_MY = "/" + S2_APP_DIR_PKI_STORAGE + "/" + S2_APP_DIR_PKI_MY + "/";
    public static final String S2_APP_PATH_CSR = "/" + S2_APP_DIR_PKI_STORAGE + "/" + S2_APP_DIR_PKI_CSR + "/";
    public static final String S2_APP_PATH_EPKI = "/" + S2_APP_DIR_PKI_STORAGE + "/" + S2_APP_DIR_PKI_EPKI + "/";
    /**
     * onCreate passes the absolute form of this path to CryptoLib.CryptoInit, after the mkdirs
     * loop has created it.
     */
    public static final String S2_APP_PATH_TMP = "/tmp/";
    public static final String S2_APP_DIR_LOG = "log";
    public static final String S2_APP_DIR_RES = "res";

    //Адреса сервисов
    public static final String S2_APP_MANUAL = "s2mobile_manual.pdf";
    /**
     * Built from S2_APP_MANUAL, so the manual's file name is defined in one place.
     */
    public static final String S2_APP_ALL_MANUAL = "https://downloads.example/s2mobile/" + S2_APP_MANUAL;
    public static final String S2_APP_URL_UPGRADE_VERSION_JSON = "https://downloads.example/s2mobile/version.json";
    public static final String S2_APP_URL_NEWS = "https://ep.portal.example/news/list?type=mobile";
    public static final String S2_APP_URL_USER_INFO = "https://ep.portal.example/userinfo";

    public static final String S2_JSInterfaceName = "S2Android";
    public static final String PIN_SALT = "S2MobilePIN:";
    public static final String PW_DEV = "d1-developer";

    //Push-уведомления
    public static final String FCM_FROM_ID = "s2mobile-push";
    /**
     * osNotification puts this string in the "action" extra of the intent that a tapped
     * notification opens MainActivity with.
     */
    public static final String ACTION_NOTIFICATION = "by.valvirix.d1bdg.s2mobile.NOTIFICATION";
    /**
     * Local broadcast action and extra key that carry the JSON {type, msg, prefix} sent by
     * osNotification to the running app.
     */
    public static final String BROADCAST_MSG_INTENT_FILTER = "by.valvirix.d1bdg.s2mobile.MESSAGE";
    public static final String BROADCAST_INTENT_DATA_NAME = "message";
    /**
     * osNotification picks the news pair for type News, the ASPRED pair for Pred and Izv, and the
     * common pair for every other type.
     */
    public static final String NOTIFICATION_CHANNEL_ID_NEWS = "s2_news";
    public static final String NOTIFICATION_CHANNEL_NAME_NEWS = "Новости";
    public static final String NOTIFICATION_CHANNEL_ID_COMMON = "s2_common";
    public static final String NOTIFICATION_CHANNEL_NAME_COMMON = "Уведомления АССИСТ";
    public static final String NOTIFICATION_CHANNEL_ID_ASPRED = "s2_aspred";
    public static final String NOTIFICATION_CHANNEL_NAME_ASPRED = "АС ПРЕД";

    //Не предлагать импорт ключей из ресурсов приложения
    public static boolean IgnoreAssetsKeys = false;

    /**
     * Set in onCreate and static, so code that has no Context can still reach the app through
     * getApplication and getContext.
     */
    private static AppInfo application;

    /**
     * Created and initialised in onCreate; it stays null until then.
     */
    public D1ACrypto CryptoLib;
    /**
     * Starts empty and is replaced as a whole by LoadStorage, so a reference taken earlier keeps
     * the old table unchanged.
     */
    public CertStorage Storage = new CertStorage();
    /**
     * Set in onCreate when the stored pref_app_version differs from the build version; nothing
     * here clears it, so it stays true for the life of the process.
     */
    public boolean newVersion = false;
    /**
     * Read from pref_no_check_servers_cert in onCreate and passed by STBWebViewClient as the last
     * argument of TLSConnect.
     */
    public boolean noCheckTLSServerCert = false;

    public static AppInfo getApplication() {
        return application;
    }

    /**
     * Throws NullPointerException if called before onCreate has set application.
     */
    public static Context getContext() {
        return application.getApplicationContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so any code that onCreate calls later and any caller of the static getters
        // sees the instance.
        application = this;

        // getDir creates the private "s2" folder if it is absent; the subfolders are made with
        // mkdirs, and its false result, also returned when a folder already exists, is ignored.
        File dir = getDir(S2_APP_DIR, MODE_PRIVATE);
        for (String path : new String[]{S2_APP_PATH_MY, S2_APP_PATH_CSR, S2_APP_PATH_EPKI, S2_APP_PATH_TMP,
                "/" + S2_APP_DIR_PKI_STORAGE + "/" + S2_APP_DIR_PKI_CERTS + "/",
                "/" + S2_APP_DIR_PKI_STORAGE + "/" + S2_APP_DIR_PKI_ROOT + "/",
                "/" + S2_APP_DIR_LOG + "/", "/" + S2_APP_DIR_RES + "/"})
            new File(dir.getAbsolutePath() + path).mkdirs();

        // Значения по умолчанию восполняются при каждом запуске: MainActivity сбрасывает настройки при смене их версии
        PreferenceManager.setDefaultValues(this, R.xml.pref_general, true);
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        noCheckTLSServerCert = sharedPrefs.getBoolean("pref_no_check_servers_cert", false);
        // Сведения о версии показываются один раз после обновления приложения
        if (!sharedPrefs.getString("pref_app_version", "").equals(S2_APP_VERSION)) {
            newVersion = true;
            // commit writes synchronously; on the next launch the stored and build versions match,
            // so newVersion stays false.
            sharedPrefs.edit().putString("pref_app_version", S2_APP_VERSION).commit();
        }

        CryptoLib = new D1ACrypto();
        CryptoLib.Init();
        // Init runs first, then CryptoInit with the absolute tmp path and an empty second
        // argument; the tmp folder already exists by this point.
        CryptoLib.CryptoInit(dir.getAbsolutePath() + S2_APP_PATH_TMP, "");
        // Until this returns, Storage is the empty instance created with the field.
        LoadStorage();
    }

    //Хранилище корневых и промежуточных сертификатов для проверки цепочек в TLS
    public static class CertStorage {
        /**
         * Keys are subject key ids upper-cased by LoadStorage; values are the whole file contents.
         */
        HashMap<String, byte[]> certs = new HashMap<>();

        /**
         * Upper-casing the id makes lookups ignore letter case, so "ab12" and "AB12" find the same
         * entry. Returns null for a null id or when there is no match.
         */
        public byte[] GetCertBySubjectId(String id) {
            if (id == null) return null;
            return certs.get(id.toUpperCase());
        }
    }

    /**
     * Both folders feed one map, and root is read after certs, so a root file overwrites a certs
     * file with the same subject key id. Within one folder the order of listFiles is not defined.
     */
    public void LoadStorage() {
        CertStorage storage = new CertStorage();
        for (String store : new String[]{S2_APP_DIR_PKI_CERTS, S2_APP_DIR_PKI_ROOT}) {
            File[] files = new File(Tools.storageDir(this, store)).listFiles();
            // listFiles returns null when the folder is missing or unreadable; that folder is then
            // skipped.
            if (files == null) continue;
            for (File f : files) {
                D1ACrypto.CertInfo ci = new D1ACrypto.CertInfo();
                try {
                    // A file is kept only when NativeGetCertInfo returns 0 and gives a non-empty
                    // subject key id; any exception, including a read failure or a null id, skips
                    // just that file.
                    if (D1ACrypto.NativeGetCertInfo(f.getAbsolutePath(), ci) == 0 && !ci.subjectKeyId.isEmpty())
                        storage.certs.put(ci.subjectKeyId.toUpperCase(), Tools.IOUtil.readFile(f.getAbsolutePath()));
                } catch (Exception e) {
                }
            }
        }
        // The finished map is swapped in here, instead of the live instance being filled.
        Storage = storage;
    }

    //Текст "Что нового" для первого запуска новой версии
    public static String getVersionInfo() {
        return "Версия " + S2_APP_VERSION + "\n\n" +
                "- Карточка открытого ключа в форматах RTF и PDF\n" +
                "- Уведомления АС ПРЕД\n" +
                "- Проверка обновлений приложения";
    }

    //Проверка обновления: interactive - показывать ход загрузки и ошибки, reportUpToDate - сообщать, что обновление не требуется
    public void appUpgrade(final Activity activity, String jsonUrl, final boolean interactive, final boolean reportUpToDate) {
        // onError is empty, so a failed download produces no message from this method itself;
        // interactive and the title are passed to the task as given.
        new AssistAsyncTasks(activity, AssistAsyncTasks.ASSIST_TASK_DOWNLOAD, new AssistAsyncTasks.EventListenerSimple() {
            @Override
            public void onFileDownloaded(byte[] fileData, String fileName, String fileType) {
                String version, url, info;
                try {
                    // version and url must be present as strings and info is optional. A parse
                    // failure or a missing field reaches the catch, which reports a format error
                    // only in interactive mode.
                    JSONObject json = new JSONObject(new String(fileData, "UTF-8"));
                    version = json.getString("version");
                    url = json.getString("url");
                    info = json.optString("info", "");
                } catch (Exception e) {
                    if (interactive) showUpgradeMessage(activity, "Неверный формат сведений об обновлении", null);
                    return;
                }
                // Example: "1.5.0.1200" against "1.5.0.1199" gives 1, so the install prompt is
                // shown even when interactive is false. Equal or older versions go to the
                // up-to-date branch, which speaks only when reportUpToDate is set.
                if (compareVersions(version, S2_APP_VERSION) > 0) {
                    final String apkUrl = url;
                    showUpgradeMessage(activity, "Доступна новая версия приложения " + version +
                            (info.isEmpty() ? "" : "\n\n" + info) + "\n\nЗагрузить и установить?", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            apkDownloadAndInstall(activity, apkUrl);
                        }
                    });
                } else if (reportUpToDate)
                    showUpgradeMessage(activity, "Установлена актуальная версия приложения " + S2_APP_VERSION, null);
            }

            @Override
            public void onError(String error) {
            }
        }, interactive, "Проверка обновления", -1).execute(jsonUrl);
    }

    /**
     * Callbacks may arrive off the UI thread, so the dialog is posted there, and a finishing
     * activity gets none. With onInstall null a plain message is shown; otherwise an
     * Install/Cancel dialog appears, and Cancel has no listener.
     */
    void showUpgradeMessage(final Activity activity, final String msg, final DialogInterface.OnClickListener onInstall) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing()) return;
                if (onInstall == null) Tools.ShowMessage(activity, "Обновление", msg, null);
                else Tools.ShowMessageEx(activity, "Обновление", msg, R.mipmap.info, "Установить", onInstall, "Отмена", null);
            }
        });
    }

    //Сравнение версий вида 1.5.0.1200 по числовым частям
    static int compareVersions(String a, String b) {
        // Splits on literal dots after trimming, and the shorter version is padded with zeros, so
        // "1.5" equals "1.5.0". Parts are compared as numbers, so "1.10" against "1.9" gives 1. A
        // part that is not a long throws NumberFormatException to the caller.
        String[] pa = a.trim().split("\\."), pb = b.trim().split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            long va = i < pa.length ? Long.parseLong(pa[i]) : 0;
            long vb = i < pb.length ? Long.parseLong(pb[i]) : 0;
            if (va != vb) return va > vb ? 1 : -1;
        }
        return 0;
    }

    /**
     * Downloads with progress shown, writes the file into the app's external files folder named
     * S2_APP_NAME, and passes it to Tools.uriStarter with the Android package-archive MIME type.
     */
    public void apkDownloadAndInstall(final Activity activity, String url) {
        new AssistAsyncTasks(activity, AssistAsyncTasks.ASSIST_TASK_DOWNLOAD, new AssistAsyncTasks.EventListenerSimple() {
            @Override
            public void onFileDownloaded(final byte[] fileData, final String fileName, String fileType) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The server's file name is kept only when it ends in ".apk";
                            // otherwise the file is saved as "S2Mobile.apk".
                            File apk = new File(activity.getExternalFilesDir(S2_APP_NAME), fileName != null && fileName.endsWith(".apk") ? fileName : S2_APP_NAME + ".apk");
                            Tools.writeFile(apk, fileData);
                            Tools.uriStarter(activity, apk, "application/vnd.android.package-archive", -1);
                        } catch (Exception e) {
                            Toast.makeText(activity, "Ошибка сохранения файла: " + e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }

            @Override
            public void onError(String error) {
            }
        }, true, "Загрузка обновления", -1).execute(url);
    }

    public static void verifyStoragePermissions(Activity activity) {
        verifyPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static void verifyInternetPermissions(Activity activity) {
        verifyPermission(activity, Manifest.permission.INTERNET);
    }

    /**
     * Asks only when the permission is not yet granted, using request code 1. The result comes
     * later through the activity's onRequestPermissionsResult, and this method does not wait for
     * it.
     */
    public static void verifyPermission(Activity activity, String permission) {
        if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(activity, new String[]{permission}, 1);
    }
}
