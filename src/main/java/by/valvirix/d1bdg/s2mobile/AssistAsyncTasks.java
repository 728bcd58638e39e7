/*
 * Runs one network task per instance on an AsyncTask worker, selected by TaskType, against
 * addresses stored in shared preferences: polling for a document, deleting notifications, counting
 * or listing objects, posting a token, downloading, or an arbitrary request. doInBackground sends
 * download, token and arbitrary requests over plain HttpURLConnection when no credentials are
 * passed. Otherwise it opens a CryptoLib connection from a certificate file and sends through
 * TLSRequest, keeping cookies in CookieManager. ConnectionId and the volatile Canceled flag are
 * shared between the worker and the UI thread. onPostExecute or onCancelled releases the
 * connection, and a non-null result string is the error shown.
 */
package by.valvirix.d1bdg.s2mobile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.CookieManager;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Params are request strings whose layout depends on TaskType. Progress values are (title,
 * percent) pairs. The result is null on success or an error message.
 */
public class AssistAsyncTasks extends AsyncTask<String, String, String> {

    /**
     * Full callback set. notificationDelete polls onGetString with 0, 1, 2 and so on until it
     * returns null. onObjectsCount receives -1 as the new count when only a total is known.
     * onStartTask is called from onPreExecute and onEndTask from onPostExecute.
     */
    interface EventListener {
        void onStartTask();
        void onEndTask();
        String onGetString(int index);
        void onFileDownloaded(byte[] fileData, String fileName, String fileType);
        void onObjectsCount(int countNew, int countAll);
        void onObjects(ArrayList<HashMap<String, String>> objects);
        void onError(String error);
    }

    /**
     * Reduced callback set, reached only through eventFileDownloaded, eventError and
     * onPostExecute. The document, count, object list and token tasks call eventsListener
     * directly, so a simple listener only gets their returned error.
     */
    interface EventListenerSimple {
        void onFileDownloaded(byte[] fileData, String fileName, String fileType);
        void onError(String error);
    }

    /**
     * Owner activity; the progress dialog and the error toast are created with it.
     */
    Activity context;
    /**
     * Each constructor fills one of the two listener fields and leaves the other null, so callback
     * sites check for null before use.
     */
    EventListener eventsListener;
    EventListenerSimple eventsListenerSimple;
    /**
     * Handle from CryptoLib.TLSAddConnection. 0 means no connection, and doInBackground creates
     * one only while it is 0. removeConnection releases it and resets it to 0.
     */
    int ConnectionId;
    int TaskType;
    /**
     * Null when showProgressBar is false; onProgressUpdate and onPostExecute rely on that to skip
     * the dialog.
     */
    private ProgressDialog progressDialog;
    boolean showProgressBar;
    String progressText;
    /**
     * ProgressDialog style, or -1 to let onPreExecute choose a default for the task type. A null
     * progressText likewise means the default message.
     */
    int progressStyle;

    /**
     * Set by the dialog's cancel handlers on the UI thread and polled by the worker loops in
     * getDocument and notificationDelete; volatile so the worker sees the change. HTTPRequest
     * polls isCancelled() instead.
     */
    volatile boolean Canceled = false;

    /**
     * Task selectors stored in TaskType. doInBackground dispatches on them, and onPreExecute picks
     * the default dialog text and style from them.
     */
    static final int ASSIST_TASK_GET_DOC = 1;
    static final int ASSIST_TASK_DELETE_NOTIF = 2;
    static final int ASSIST_TASK_GET_OBJECTS_COUNT = 3;
    static final int ASSIST_TASK_GET_OBJECTS = 4;
    static final int ASSIST_TASK_SET_FCM_TOKEN = 5;
    static final int ASSIST_TASK_DOWNLOAD = 6;
    static final int ASSIST_TASK_ANY_REQUEST = 7;

    /**
     * Uses the default progress text and style for the task type (null and -1).
     */
    public AssistAsyncTasks(Activity context_param, int task_type, EventListener listener, boolean isShowProgressBar) {
        this(context_param, task_type, listener, isShowProgressBar, null, -1);
    }

    public AssistAsyncTasks(Activity context_param, int task_type, EventListener listener, boolean isShowProgressBar, String pText, int pStyle) {
        context = context_param;
        eventsListener = listener;
        TaskType = task_type;
        showProgressBar = isShowProgressBar;
        progressText = pText;
        progressStyle = pStyle;
    }

    /**
     * Uses the default progress text and style for the task type (null and -1).
     */
    public AssistAsyncTasks(Activity context_param, int task_type, EventListenerSimple listener, boolean isShowProgressBar) {
        this(context_param, task_type, listener, isShowProgressBar, null, -1);
    }

    /**
     * Same as the full-listener constructor, but stores the listener in eventsListenerSimple and
     * leaves eventsListener null.
     */
    public AssistAsyncTasks(Activity context_param, int task_type, EventListenerSimple listener, boolean isShowProgressBar, String pText, int pStyle) {
        context = context_param;
        eventsListenerSimple = listener;
        TaskType = task_type;
        showProgressBar = isShowProgressBar;
        progressText = pText;
        progressStyle = pStyle;
    }

    /**
     * Forwards to both listener kinds and skips null ones, so anyRequest works with either
     * constructor.
     */
    void eventFileDownloaded(byte[] fileData, String fileName, String fileType) {
        if (eventsListener != null) eventsListener.onFileDownloaded(fileData, fileName, fileType);
        if (eventsListenerSimple != null) eventsListenerSimple.onFileDownloaded(fileData, fileName, fileType);
    }

    void eventError(String error) {
        if (eventsListener != null) eventsListener.onError(error);
        if (eventsListenerSimple != null) eventsListenerSimple.onError(error);
    }

    /**
     * Calls publishProgress only when a dialog is wanted. The values are a title and a percent
     * string that onProgressUpdate parses with Integer.parseInt.
     */
    private void updateProgress(String... values) {
        if (showProgressBar) publishProgress(values);
    }

    /**
     * Runs from onPreExecute on the UI thread. setCancelable(false) blocks the back key, so the
     * negative button is the way to stop the task from the dialog.
     */
    private void createProgress(String message, int style) {
        if (showProgressBar) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(style);
            progressDialog.setMessage(message);

            final AssistAsyncTasks task = this;

            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Отмена", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // cancel(false) does not interrupt the worker. It only makes isCancelled()
                    // true and sends completion to onCancelled instead of onPostExecute, so
                    // Canceled is also set for the loops that poll it.
                    task.cancel(false);
                    Canceled = true;
                    dialog.dismiss();
                }
            });

            // Handles the dialog being cancelled rather than dismissed, with the same effect on
            // the task as the button.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    task.cancel(false);
                    Canceled = true;
                }
            });

            progressDialog.show();
        } else
            progressDialog = null;
    }

    /**
     * DOWNLOAD and SET_FCM_TOKEN take {value} or {value, certSN, keyPass}. ANY_REQUEST takes {url,
     * method, headers, body}, optionally followed by {certSN, keyPass}. With too few parameters,
     * or an empty certificate slot, these run over plain HTTP. Otherwise the last two parameters
     * are the certificate serial and the key password. Other tasks given fewer than three
     * parameters use the stored credentials.
     */
    @Override
    public String doInBackground(String... params) {
        updateProgress("Инициализация", "0");
        CookieManager cookieManager = CookieManager.getInstance();
        AppInfo app = AppInfo.getApplication();
        SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(AppInfo.getContext());
        // One response object carries the result of each request in turn to the code that reads it
        // next.
        D1ACrypto.TLSResponse Response = new D1ACrypto.TLSResponse();

        // Пошли задания по отдельности - без подключения к АССИСТУ

        if (TaskType == ASSIST_TASK_DOWNLOAD) {
            // Example: {url} or {url, "", ""} downloads over plain HTTP here, while {url, "123",
            // "pw"} falls through to the TLS connection below.
            if (params.length<3)
                return download(params[0], mPreferences, false, ConnectionId, Response, cookieManager);
            else {
                if (params[1]==null || params[1].isEmpty())
                    return download(params[0], mPreferences, false, ConnectionId, Response, cookieManager);
            }
        }
        // Same layout rule as the download case; without credentials the token goes over plain
        // HTTP with connection id 0.
        if (TaskType == ASSIST_TASK_SET_FCM_TOKEN){
            if (params.length<3)
                return sendFCMToken(params[0], false, mPreferences, 0, Response, cookieManager);
            else {
                if (params[1]==null || params[1].isEmpty())
                    return sendFCMToken(params[0], false, mPreferences, 0, Response, cookieManager);
            }
        }

        // Example: {url, "GET", "", ""}, or a six-entry array with an empty fifth entry, runs over
        // plain HTTP, while {url, method, headers, body, certSN, keyPass} uses TLS.
        if (TaskType == ASSIST_TASK_ANY_REQUEST) {
            if (params.length < 6 || params[4] == null || params[4].isEmpty()) {
                return anyRequest(params[0], params[1], params[2], params[3],false, mPreferences, 0, Response, cookieManager);
            }
        }

        // Подключение в АССИСТу

        if (ConnectionId==0) {
            updateProgress("Создание соединения", "5");

            String CertificateSN, KeyPass;
            if (params.length < 3) {
                // Stored credentials are used only when automatic authentication is on and a
                // certificate serial is saved. If not, the object count task ends with null, so no
                // toast appears, while every other task returns an error message.
                if (mPreferences.getBoolean("pref_auto_auth", false) && !mPreferences.getString("pref_cert_sn", "").isEmpty()) {
                    CertificateSN = mPreferences.getString("pref_cert_sn", "");
                    KeyPass = mPreferences.getString("pref_key_pass", "");
                } else {
                    if (TaskType == ASSIST_TASK_GET_OBJECTS_COUNT)
                        return null;
                    else
                        return "Не включена автоматическая аутентификация";
                }
            } else {
                CertificateSN = params[params.length - 2];
                KeyPass = params[params.length - 1];
            }

            // The certificate file is found by serial number. Its subject key identifier then
            // names the encrypted key file, which is passed to TLSAddConnection with the password
            // and the pref_rng_key bytes decoded from hex.
            String FilesDir = AppInfo.getContext().getDir(AppInfo.S2_APP_DIR, Context.MODE_PRIVATE).getAbsolutePath();

            D1ACrypto.CertInfo certInfo = new D1ACrypto.CertInfo();
            D1ACrypto CryptoLib = app.CryptoLib;
            D1ACrypto.NativeGetCertInfo(FilesDir + AppInfo.S2_APP_PATH_MY + CertificateSN + ".cer", certInfo);
            ConnectionId = CryptoLib.TLSAddConnection(FilesDir + AppInfo.S2_APP_PATH_EPKI + certInfo.subjectKeyId + ".epki", KeyPass, D1ACrypto.hexStringToByteArray(mPreferences.getString("pref_rng_key", "")));
            // A zero handle means no connection was built; the task ends with a message and no
            // request is sent.
            if (ConnectionId == 0)
                return "Ошибка создания соединения";
        }

        // Download, token and any-request tasks reach this point only with credentials, so here
        // they run in TLS mode. An unknown task type returns null.
        if (TaskType == ASSIST_TASK_GET_DOC)
            return getDocument(params[0], mPreferences, ConnectionId, Response, cookieManager);
        else if (TaskType == ASSIST_TASK_DELETE_NOTIF)
            return notificationDelete(mPreferences, ConnectionId, Response, cookieManager);
        else if (TaskType == ASSIST_TASK_GET_OBJECTS_COUNT)
            return getObjectsCount(mPreferences, ConnectionId, Response, cookieManager);
        else if (TaskType == ASSIST_TASK_GET_OBJECTS)
            return getObjects(mPreferences, ConnectionId, Response, cookieManager);
        else if (TaskType == ASSIST_TASK_DOWNLOAD)
            return download(params[0], mPreferences, true, ConnectionId, Response, cookieManager);
        else if (TaskType == ASSIST_TASK_SET_FCM_TOKEN)
            return sendFCMToken(params[0], true, mPreferences, ConnectionId, Response, cookieManager);
        else if (TaskType == ASSIST_TASK_ANY_REQUEST)
            return anyRequest(params[0], params[1], params[2], params[3], true, mPreferences, ConnectionId, Response, cookieManager);
        return null;
    }

    /**
     * Runs doInBackground on a plain thread instead of through execute(). onPreExecute,
     * onPostExecute and onCancelled are therefore not called: no dialog or start/end callbacks
     * run, the returned message is discarded, and removeConnection does not run for a connection
     * made here.
     */
    public void executeInThread(final String... params) {
       Thread thread = new Thread(new Runnable() {
           @Override
           public void run() {
               doInBackground(params);
           }
       });
        thread.start();
    }

    /**
     * Posts each body from onGetString(0), onGetString(1) and so on until it returns null. It
     * stops at the first TLS failure, non-200 status or cancellation. Example: if indexes 0 and 1
     * return bodies and index 2 returns null, two POSTs are sent and the result is null. Without a
     * full listener there is no source of bodies, so it fails at once.
     */
    String notificationDelete(SharedPreferences mPreferences, int ConnectionId, D1ACrypto.TLSResponse Response, CookieManager cookieManager) {
        if (eventsListener == null)
            return "Event listener is null";

        AppInfo app = AppInfo.getApplication();

        String addressPref = mPreferences.getString("pref_assist_address", "");
        String deletePref = mPreferences.getString("pref_assist_delete", "");

        Uri urlAddress = Uri.parse(addressPref);
        // Only an https base address is accepted because requests go through the TLS connection;
        // the port defaults to 443 when the address names none.
        if (!"https".equalsIgnoreCase(urlAddress.getScheme())) {
            return "Wrong protocol for check!";
        }

        int port = urlAddress.getPort();
        if (port == -1) port = 443;

        updateProgress("Удаление уведомлений...", "5");

        // Cookies are keyed by host plus the delete path. The Cookie header is built once here, so
        // cookies stored during the loop are kept for later tasks rather than sent on the next
        // POST.
        String cookies = cookieManager.getCookie(urlAddress.getHost() + deletePref);
        String headers;
        if (cookies != null && !cookies.isEmpty()) {
            headers = new String("Cookie: " + cookies + "\r\nContent-Type: application/x-www-form-urlencoded\r\n");
        } else {
            headers = new String("Content-Type: application/x-www-form-urlencoded\r\n");
        }

        int errResult;
        String deleteList;
        int deleteOps = 0;
        while ((deleteList = eventsListener.onGetString(deleteOps)) != null) {
            byte[] Body = deleteList.getBytes();
            errResult = app.CryptoLib.TLSConnect(urlAddress.getHost(), port, deletePref, "POST", headers, Body, Response, ConnectionId, AppInfo.getApplication().noCheckTLSServerCert);

            if (errResult == 0) {
                if (Response.SetCookie != null && !Response.SetCookie.isEmpty())
                    cookieManager.setCookie(urlAddress.getHost() + deletePref, Response.SetCookie);
                if (Response.StatusCode != HttpURLConnection.HTTP_OK)
                    return "HTTP error: " + Integer.toString(Response.StatusCode);
            } else
                return "TLS error: " + Integer.toString(errResult);
            // Cancellation is checked only after a successful POST, so the request in flight
            // always completes first.
            if (Canceled)
                return "Отменено";
            deleteOps++;
        }
        return null;
    }


    /**
     * Works in three steps. It polls url with GET every three seconds until the status drops below
     * 400 or the user cancels. It then reads the response body as a file id. Finally it GETs
     * pdfCheck beside url with that id and passes the body to onFileDownloaded, using the id as
     * the file name.
     */
    String getDocument(String url, SharedPreferences mPreferences, int ConnectionId, D1ACrypto.TLSResponse Response, CookieManager cookieManager) {
        AppInfo app = AppInfo.getApplication();

        String urlAddress = mPreferences.getString("pref_assist_address", "");
        Uri url_address = Uri.parse(urlAddress);
        if (!"https".equalsIgnoreCase(url_address.getScheme())) {
            return "Wrong protocol for check!";
        }
        int port = url_address.getPort();
        if (port == -1) port = 443;
        byte[] Body = new byte[0];

        int errResult;

        updateProgress("Ожидание загрузки документа", "5");
        // The three-second sleep also runs after the poll that succeeds, so this step always takes
        // at least three seconds. An interrupted sleep is ignored.
        do {
            String cookies = cookieManager.getCookie(url_address.getHost() + url);
            String reqCookie;
            if (cookies != null && !cookies.isEmpty())
                reqCookie = "Cookie: " + cookies + "\r\n";
            else
                reqCookie = "";
            errResult = app.CryptoLib.TLSConnect(url_address.getHost(), port, url, "GET", reqCookie, Body, Response, ConnectionId, AppInfo.getApplication().noCheckTLSServerCert);
            if (errResult == 0) {
                if (Response.SetCookie != null && !Response.SetCookie.isEmpty())
                    cookieManager.setCookie(url_address.getHost() + url, Response.SetCookie);
            } else
                return "TLS error: " + Integer.toString(errResult);
            try {
                TimeUnit.SECONDS.sleep(3);
            } catch (InterruptedException e) {
            }
        } while (Response.StatusCode >= 400 && !Canceled);

        // Any final status other than 200 is an error, even one below 400 such as 204 or 302. This
        // check comes before the cancel check, so a cancelled poll that last saw 404 reports the
        // HTTP error.
        if (Response.StatusCode != HttpURLConnection.HTTP_OK)
            return "HTTP error: " + Integer.toString(Response.StatusCode);
        if (Canceled)
            return "Отменено";

        updateProgress("Загрузка документа", "50");

        // Третий шаг: передаём FileId в получение документа
        String Fid = new String(Response.Body);

        // Drops the last path segment to get the directory of url. Example: /svc/check/start gives
        // /svc/check, and the next request goes to /svc/check/pdfCheck?fid=<id>&receive. A
        // single-segment url gives an empty prefix.
        Uri url_full = Uri.parse(url);
        List<String> path = url_full.getPathSegments();
        String url_short = "";
        for (int counter = 0; counter < path.size() - 1; counter++)
            url_short = url_short + "/" + path.get(counter);

        // The cookie key here is the full configured address plus the directory, unlike the
        // host-plus-path keys used in the polling loop.
        String cookies = cookieManager.getCookie(urlAddress + url_short);
        String reqCookie;
        if (cookies != null && !cookies.isEmpty())
            reqCookie = "Cookie: " + cookies + "\r\n";
        else
            reqCookie = "";
        errResult = app.CryptoLib.TLSConnect(url_address.getHost(), port, url_short + "/pdfCheck?fid="+Fid+"&receive", "GET", reqCookie, Body, Response, ConnectionId, AppInfo.getApplication().noCheckTLSServerCert);
        if (errResult != 0)
            return "TLS error: " + Integer.toString(errResult);
        if (Response.StatusCode != HttpURLConnection.HTTP_OK)
            return "HTTP error: " + Integer.toString(Response.StatusCode);

        updateProgress("Открытие документа", "100");
        if (eventsListener != null) {
            eventsListener.onFileDownloaded(Response.Body, Fid, Response.ContentType);
        }
        return null;
    }

    /**
     * Asks the service for a count with cnt=true and reports it through onObjectsCount. Parse
     * failures go to onError but still return null, so onPostExecute shows no toast for them.
     */
    public String getObjectsCount(SharedPreferences mPreferences, int ConnectionId, D1ACrypto.TLSResponse Response, CookieManager cookieManager) {
        String days = mPreferences.getString("pref_assist_days", "0");
        String daysQuery;
        // Example: pref_assist_days "7" appends &days=7, and "0" adds nothing. The & form is used
        // because the query already starts with ?cnt=true.
        if (Integer.parseInt(days) > 0)
            daysQuery = "&days=" +days;
        else
            daysQuery = "";
        byte[] Body = new byte[0];
        int errResult;
        errResult = TLSRequest(ConnectionId, Response, mPreferences.getString("pref_assist_address", "") + mPreferences.getString("pref_assist_service", "") + "?cnt=true"+daysQuery,
                cookieManager, "GET", "", Body);
        if (errResult == 0 && Response.StatusCode == HttpURLConnection.HTTP_OK) {
                if (eventsListener != null) {
                    try {
                        // проверим тип обработки данных
                        if (Response.Body.length <= 16) {
                            String strLastObjects = new String(Response.Body);
                            int lastObjects = 0;
                            int allObjects = 0;
                            int idx = strLastObjects.indexOf("/");
                            if (idx >= 0) {
                                if (idx > 0) lastObjects = Integer.parseInt(strLastObjects.substring(0, idx));
                                allObjects = Integer.parseInt(strLastObjects.substring(idx + 1));
                            }
                            else allObjects = Integer.parseInt(strLastObjects);
                            eventsListener.onObjectsCount(lastObjects, allObjects);
                        } else {
                            int xmlDocs = getXMLDocsCounter(Response.Body);
                            eventsListener.onObjectsCount(-1, xmlDocs);
                        }
                    }
                    catch (Exception ex) {
                        if (eventsListener != null) {
                            eventsListener.onError("getObjectsCount: " + ex.getMessage());
                        }

                    }
                }
                return null;
        }
        // The failure is sent to onError here and also returned. onPostExecute then forwards the
        // returned message to onError again and shows it as a toast.
        if (eventsListener != null) {
            eventsListener.onError("TLS error: " + Integer.toString(errResult) + ", HTTP StatusCode: " + Integer.toString(Response.StatusCode));
        }
        return "TLS error: " + Integer.toString(errResult) + ", HTTP StatusCode: " + Integer.toString(Response.StatusCode);
    }

    /**
     * Posts the token as a form body to pref_fcm_address, with the scheme switched to match the
     * mode: http: becomes https: for TLS, and the reverse for plain HTTP. Success is signalled by
     * onFileDownloaded with all arguments null. In TLS mode only a non-zero TLSRequest result
     * counts as failure. In plain mode, HTTPRequest returns a non-200 status as the error code.
     */
    private String sendFCMToken(String tokenString, boolean isTLSMode, SharedPreferences mPreferences, int ConnectionId, D1ACrypto.TLSResponse Response, CookieManager cookieManager) {
        String headers = "Content-Type: application/x-www-form-urlencoded\r\n";
        String addr;
        if (isTLSMode) {
            addr = new String(mPreferences.getString("pref_fcm_address", "")).replace("http:", "https:");
            int errResult = TLSRequest(ConnectionId, Response, addr, cookieManager, "POST", headers, tokenString.getBytes());
            if (errResult != 0) {
                if (eventsListener != null)
                    eventsListener.onError("TLS error: " + Integer.toString(errResult));
                return "TLS error: " + Integer.toString(errResult);
            }
        } else {
            addr = new String(mPreferences.getString("pref_fcm_address", "")).replace("https:", "http:");
            int errResult = HTTPRequest(Response, addr, cookieManager, "POST", headers, tokenString.getBytes());
            if (errResult != 0) {
                if (eventsListener != null)
                    eventsListener.onError("HTTP error: " + Integer.toString(errResult));
                return "HTTP error: " + Integer.toString(errResult);
            }
        }
        if (eventsListener != null)
            eventsListener.onFileDownloaded(null, null, null);
        return null;
    }

    /**
     * Sends one request of any method and delivers the body with a file name. With a
     * Content-Disposition header, the name is the text after its first '=' with quotes removed, so
     * attachment; filename="a.pdf" gives a.pdf. Otherwise the name is the last path segment of
     * url. In TLS mode the status code is not checked here, so any response body is delivered.
     */
    private String anyRequest(String url, String method, String headers, String body, boolean isTLSMode, SharedPreferences mPreferences, int ConnectionId, D1ACrypto.TLSResponse Response, CookieManager cookieManager) {
        if (isTLSMode) {
            int errResult = TLSRequest(ConnectionId, Response, url, cookieManager, method, headers, body.getBytes());
            if (errResult != 0) {
                eventError("TLS error: " + Integer.toString(errResult));
                return "TLS error: " + Integer.toString(errResult);
            }
        } else {
            int errResult = HTTPRequest(Response, url, cookieManager, method, headers, body.getBytes());
            if (errResult != 0) {
                eventError("HTTP error: " + Integer.toString(errResult));
                return "HTTP error: " + Integer.toString(errResult);
            }
        }
        if (eventsListener != null || eventsListenerSimple != null) {
            if (Response.ContentDisposition != null) {
                int idx = Response.ContentDisposition.indexOf("=");
                if (idx != -1) {
                    eventFileDownloaded(Response.Body, Response.ContentDisposition.substring(idx+1).replace("\"", ""), Response.ContentType);
                    return null;
                }

            }
            eventFileDownloaded(Response.Body, Uri.parse(url).getLastPathSegment(), Response.ContentType);
        }
        return null;
    }

    /**
     * A GET with no extra headers and an empty body through anyRequest; isTLSMode only picks the
     * transport.
     */
    private String download(String url, SharedPreferences mPreferences, boolean isTLSMode, int ConnectionId, D1ACrypto.TLSResponse Response, CookieManager cookieManager){
        String headers = "";
        if (isTLSMode) {
            return anyRequest(url, "GET", headers, "", true, mPreferences, ConnectionId, Response, cookieManager);
        } else {
            return anyRequest(url, "GET", headers, "",false, mPreferences, ConnectionId, Response, cookieManager);
        }
    }

    /**
     * Splits url into host, port (default 443) and path plus query, and prefixes a Cookie header
     * looked up by the full url. Any Set-Cookie is stored under that same key. Returns the
     * TLSConnect result, -3 when a scheme is present and is not https, or -4 for a 304 response. A
     * url with no scheme is not rejected.
     */
    int TLSRequest(int ConnectionId, D1ACrypto.TLSResponse Response, String url, CookieManager cookieManager, String method, String headers, byte[] body){
        AppInfo app = AppInfo.getApplication();
        Uri requestUri = Uri.parse(url);
        String requestScheme = requestUri.getScheme();
        if (requestScheme != null && !requestScheme.toLowerCase().equals("https")) return -3;

        int port = requestUri.getPort();
        if (port == -1) port = 443;

        String uriString = requestUri.toString();
        String cookies = cookieManager.getCookie(uriString);

        String reqHeader;
        if (cookies != null && !cookies.isEmpty())
            reqHeader = "Cookie: " + cookies + "\r\n";
        else
            reqHeader = "";

        // Caller headers must be CRLF-terminated lines, since they are appended directly after the
        // Cookie line.
        if (headers != null && !headers.isEmpty())
            reqHeader = reqHeader+headers;

        String path = requestUri.getPath();
        String query = requestUri.getQuery();
        if (query != null && !query.isEmpty())
            path = path + "?" + query;

        int errResult = app.CryptoLib.TLSConnect(requestUri.getHost(), port, path, method, reqHeader, body, Response, ConnectionId, AppInfo.getApplication().noCheckTLSServerCert);

        if (errResult == 0) {
            // A 304 is reported as -4 before cookies are stored or the response is logged.
            if (Response.StatusCode==HttpURLConnection.HTTP_NOT_MODIFIED) return -4;
            if (Response.SetCookie != null && !Response.SetCookie.isEmpty())
                cookieManager.setCookie(uriString, Response.SetCookie);

            Log.i(AppInfo.S2_APP_NAME, "AssistAsyncTask: HTTP StatucCode: " + Integer.toString(Response.StatusCode) + ", ContentType: " + Response.ContentType + ", result length: " + Response.Body.length);
        } else
            Log.i(AppInfo.S2_APP_NAME, "AssistAsyncTask: TLS connect res = " + Integer.toHexString(errResult));

        return errResult;
    }

    /**
     * Plain HttpURLConnection request. On 200 it returns 0 and fills Body, ContentType and
     * ContentDisposition. Any other status is returned as the code itself (e.g. 404). It returns
     * -11 when the task is cancelled mid-read and -1 on any exception. Set-Cookie from the
     * response is not stored.
     */
    int HTTPRequest(D1ACrypto.TLSResponse Response, String url, CookieManager cookieManager, String method, String headers, byte[] body) {
        URL obj;
        HttpURLConnection con = null;
        InputStream inputStream = null;
        ByteArrayOutputStream buffer = null;

        try {
            obj = new URL(url);
            con = (HttpURLConnection) obj.openConnection();

            con.setRequestMethod(method);
            // Each line is split into name and value at ': '. A line without that separator makes
            // hdrLine[1] throw, and the request ends with -1.
            String [] parts = headers.split("\r\n");
            for (String header : parts) {
                if (header!=null && !header.isEmpty()) {
                    String[] hdrLine = header.split(": ");
                    con.setRequestProperty(hdrLine[0], hdrLine[1]);
                }
            }

            // Cookies are looked up by host name only here, while TLSRequest uses the full url.
            String cookies = cookieManager.getCookie(obj.getHost());
            if (cookies!=null && !cookies.isEmpty())
                con.setRequestProperty("Cookie", cookies);

            // Only POST and PUT send a body. An empty body still opens and closes the output
            // stream but gets no Content-Length here.
            if (method.equals("POST") || method.equals("PUT")) {
                if (body != null && body.length > 0) {
                    con.setRequestProperty("Content-Length", Integer.toString(body.length));
                }
                OutputStream writer = con.getOutputStream();
                writer.write(body);
                writer.close();
            }
            con.connect();

            // getResponseCode sends the request if it is still pending. A non-200 status is
            // returned as a positive code, which callers print as an HTTP error.
            if (con.getResponseCode() != HttpURLConnection.HTTP_OK)
                return con.getResponseCode();
            else {
                inputStream = con.getInputStream();
                long total = 0;
                int len1 = 0;
                int totalLen = con.getContentLength();
                byte[] data = new byte[4096];
                buffer = new ByteArrayOutputStream();
                while ((len1 = inputStream.read(data)) != -1) {
                    if (isCancelled())
                        return -11;
                    total += len1;
                    // Progress is the percent of Content-Length; for example, 2048 of 8192 bytes
                    // gives 25. An unknown (-1) or zero length shows a fixed 50. publishProgress
                    // is called directly, so updates are posted even without a dialog, and
                    // onProgressUpdate then ignores them.
                    if (totalLen > 0)
                        publishProgress("Загрузка файла", Long.toString(100 * total / totalLen));
                    else
                        publishProgress("Загрузка файла", "50");
                    buffer.write(data, 0, len1);
                }

                publishProgress("Загруженo " + Long.toString(total) + " байтов", "100");
                Response.Body = buffer.toByteArray();
                Response.ContentType = con.getContentType();
                Response.ContentDisposition = con.getHeaderField("Content-Disposition");
                return 0;
            }
        }
        catch (Exception ex){}

        finally {
            if (con != null)
                con.disconnect();
            // Either stream can still be null after a non-200 return or an early exception, so
            // each close has its own empty catch.
            try { inputStream.close();} catch (Exception ex){}
            try { buffer.close(); } catch (Exception ex) {}
        }

        return -1;
    }

    /**
     * Fetches the object list, with ?days=N when the stored limit is positive, and parses it with
     * XMLParser. It reports the count and the list to the full listener. An unparsable body
     * reports a count of 0 and returns an error message. Only a non-zero TLSRequest result stops
     * it before parsing; the HTTP status is not checked.
     */
    public String getObjects(SharedPreferences mPreferences, int ConnectionId, D1ACrypto.TLSResponse Response, CookieManager cookieManager) {
        String addressPref = mPreferences.getString("pref_assist_address", "");
        String servicePref = mPreferences.getString("pref_assist_service", "");
        int days = Integer.parseInt(mPreferences.getString("pref_assist_days", "0"));
        String daysQuery;
        if (days > 0)
            daysQuery = "?days=" + Integer.toString(days);
        else
            daysQuery = "";
        byte[] Body = new byte[0];
        int errResult = TLSRequest(ConnectionId, Response, addressPref+servicePref+daysQuery, cookieManager, "GET", "", Body);
        if (errResult!=0)
            return "TLS error: " + Integer.toString(errResult);

        ArrayList<HashMap<String, String>> xml_result = XMLParser(Response.Body);
        if (eventsListener != null) {
            if (xml_result != null) {
                eventsListener.onObjectsCount(-1, xml_result.size());
                eventsListener.onObjects(xml_result);
            }
            else
                eventsListener.onObjectsCount(-1, 0);
        }
        // Stores the SHA-1 of the raw body as uppercase hex under sop_response_digest, writing
        // only when it differs from the stored value. commit() writes synchronously on the worker
        // thread, and any failure is ignored.
        try {
            // calculate SHA1 hash of body & save
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            sha1.update(Response.Body);
            String sha1String = D1ACrypto.byteArrayToHexString(sha1.digest()).toUpperCase();
            String lastHash = mPreferences.getString("sop_response_digest", "");
            if (!lastHash.equals(sha1String)) {
                SharedPreferences.Editor prefEditor = mPreferences.edit();
                prefEditor.putString("sop_response_digest", sha1String);
                prefEditor.commit();
            }
        }
        catch (Exception ignore) {}
        return xml_result == null ? "Некорректный ответ сервера" : null;
    }

    /**
     * Reads doc elements at depth 2 and turns each leaf element inside a doc into a map entry from
     * tag name to text. A root named status supplies the new attribute, which says how many
     * trailing documents are new. Returns null on any parse error, and an empty list when no doc
     * elements appear.
     */
    ArrayList<HashMap<String, String>> XMLParser(byte [] data) {
        ArrayList<HashMap<String, String>> docList = new ArrayList<HashMap<String, String>>();
        docList.clear();
        try {
            XmlPullParserFactory pullParserFactory;
            pullParserFactory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = pullParserFactory.newPullParser();
            InputStream in_s = new ByteArrayInputStream(data);
            parser.setInput(in_s, "UTF-8");
            HashMap<String, String> obj = null;
            String lastTag = "";
            String version = null;
            int countNew = 0;

            while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
                switch (parser.getEventType()) {
                    case XmlPullParser.START_TAG:
                        // A missing or non-numeric new attribute makes parseInt throw, which
                        // leaves the count at 0.
                        if (parser.getDepth() == 1 && parser.getName().toString().equals("status")) {
                            version = parser.getAttributeValue(null, "version");
                            countNew = 0;
                            try {
                                countNew = Integer.parseInt(parser.getAttributeValue(null, "new"));
                            }
                            catch (Exception ignore) {}
                            if (version != null) {
                                if (version.equals("2.0")) {
                                }
                            }
                        }
                        else
                        if (parser.getDepth() == 2 && parser.getName().equals("doc")) {
                            obj = new HashMap<String, String>();
                        }
                        // Depth-3 children set the key that the next text event stores under. That
                        // text event also has depth 3, while whitespace between children has depth
                        // 2 and is skipped.
                        if (parser.getDepth() == 3) lastTag = parser.getName();
                        break;

                    case XmlPullParser.END_TAG:
                        // The end of a depth-2 element appends the current map. lastTag is cleared
                        // on every end tag so that text after a leaf is not stored under its name.
                        if (obj != null && parser.getDepth() == 2) docList.add(obj);
                        lastTag = "";
                        break;

                    default:
                        break;
                    case XmlPullParser.TEXT:
                        if (obj!=null && !lastTag.isEmpty() && parser.getDepth() == 3) obj.put(lastTag, parser.getText());
                        break;
                }
                parser.next();
            }

            // the last "new" documents of the list are marked as new
            int j = docList.size() - 1;
            while (j>=0 && countNew > 0) {
                docList.get(j).put("new", "1");
                countNew--;
                j--;
            }

            return docList;
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Counts doc elements at depth 2 without building maps. Any parse error returns 0, discarding
     * the partial count.
     */
    public int getXMLDocsCounter(byte [] data){
        try {
            XmlPullParserFactory pullParserFactory;
            pullParserFactory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = pullParserFactory.newPullParser();
            InputStream in_s = new ByteArrayInputStream(data);
            parser.setInput(in_s, "UTF-8");
            int docs = 0;
            while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
                switch (parser.getEventType()) {
                    case XmlPullParser.START_TAG:
                        if (parser.getDepth() == 2 && parser.getName().equals("doc")) {
                            docs++;
                        }
                        break;

                }
                parser.next();
            }
            return docs;
        }
        catch (Exception ignore) {}
        return 0;
    }

    /**
     * Runs on the UI thread before doInBackground. It fills in the default message and style where
     * none was given, opens the dialog if requested, then calls onStartTask. Download and
     * notification deletion default to a horizontal percent bar, and the other tasks to a spinner.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        String messageText = progressText;
        int styleType = progressStyle;

        switch (TaskType){

            case ASSIST_TASK_DOWNLOAD:
                if (messageText == null)
                    messageText = "Загрузка файла";
                if (styleType == -1)
                    styleType = ProgressDialog.STYLE_HORIZONTAL;
                break;

            case ASSIST_TASK_GET_OBJECTS_COUNT:
                if (messageText == null)
                    messageText = "Получение счётчика уведомлений";
                if (styleType == -1)
                    styleType = ProgressDialog.STYLE_SPINNER;
                break;

            case ASSIST_TASK_GET_OBJECTS:
                if (messageText == null)
                    messageText = "Получение списка уведомлений";
                if (styleType == -1)
                    styleType = ProgressDialog.STYLE_SPINNER;
                break;

            case ASSIST_TASK_GET_DOC:
                if (messageText == null)
                    messageText = "Загрузка внешнего представления";
                if (styleType == -1)
                    styleType = ProgressDialog.STYLE_SPINNER;
                break;

            case ASSIST_TASK_DELETE_NOTIF:
                if (messageText == null)
                    messageText = "Удаление уведомлений";
                if (styleType == -1)
                    styleType = ProgressDialog.STYLE_HORIZONTAL;
                break;

            default:
                if (messageText == null)
                    messageText = "Выполнение запроса";
                if (styleType == -1)
                    styleType = ProgressDialog.STYLE_SPINNER;
                break;

        }
        createProgress(messageText, styleType);
        if (eventsListener != null)
           eventsListener.onStartTask();
    }

    /**
     * Runs on the UI thread only after a task that was not cancelled. The connection is released
     * before any listener runs. A non-null result is both toasted and sent to onError, and
     * onEndTask is then called whatever the result.
     */
    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        removeConnection();

        if (progressDialog != null)
            progressDialog.dismiss();

        if (result != null) {
            Toast.makeText(context, result, Toast.LENGTH_SHORT).show();
            if (eventsListener != null)
                eventsListener.onError(result);
            if (eventsListenerSimple != null) {
                eventsListenerSimple.onError(result);
            }
        }

        if (eventsListener != null)
           eventsListener.onEndTask();
    }

    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);
        if (progressDialog != null) {
            progressDialog.setTitle(values[0]);
            progressDialog.setProgress(Integer.parseInt(values[1]));
        }
    }

    /**
     * After cancel() this runs instead of onPostExecute, so the connection is released here.
     * onEndTask and the error toast are not called. When the cancel came from the dialog, its
     * handler has already closed it.
     */
    @Override
    protected void onCancelled(String result) {
        super.onCancelled(result);
        removeConnection();
    }

    /**
     * Resets ConnectionId to 0 after the release, so a second call does nothing.
     */
    private void removeConnection() {
        if (ConnectionId!=0) {
            AppInfo.getApplication().CryptoLib.TLSRemoveConnection(ConnectionId);
        }
        ConnectionId = 0;
    }

    /**
     * The no-argument variant adds nothing to the base call; cleanup is in onCancelled(String).
     */
    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

}
