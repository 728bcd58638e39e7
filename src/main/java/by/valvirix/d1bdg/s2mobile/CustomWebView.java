/*
 * A WebView subclass that reports page events to one listener and can send HTTPS traffic through
 * the D1ACrypto TLS client instead of the platform network stack. setEventsListener has to be
 * called before any page loads, because both clients use the listener and the crypto object
 * without null checks. setWebViewClientType switches between the default client and
 * STBWebViewClient. The default client only diverts .apk links and reports page start and finish.
 * STBWebViewClient extends it: it rebuilds each HTTPS request, sends it through TLSConnect, syncs
 * cookies with CookieManager and turns the reply into a WebResourceResponse. The Err fields keep
 * details of the last failure until a main-frame success clears them.
 */
package by.valvirix.d1bdg.s2mobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class CustomWebView extends WebView {

    public interface OnEventsListener {
        void OnExtHandle(String url);
        void OnStartPage();
        void OnFinishPage();
        void OnShowToolbar();
        void OnHideToolbar();
        void OnSetSiteCaption(String Caption);
        void OnSetSitePath(String Path);
        void OnClearSitePath();
        void OnOpenDocument(byte[] file, String fileName, String fileType);
    }

    OnEventsListener eventsListener;
    D1ACrypto CryptoLib;

    //true - страницы загружаются через STB TLS (мастер-подключение), false - стандартный клиент WebView
    public boolean WebViewClientType = false;
    public STBWebViewClient stbWebViewClient = new STBWebViewClient();
    WebViewClient defWebViewClient = new DefWebViewClient();

    //Сведения о последней ошибке для отчёта разработчикам
    public int ErrStatusCode = 0;
    /**
     * The non-zero TLSConnect result of the last failing request; only a successful main-frame
     * reply resets it.
     */
    public int ErrTlsCode = 0;
    public String ErrStatusText;
    /**
     * Holds either the error page generated for a TLS failure or the body of a reply with status
     * 400 or above.
     */
    public byte[] ErrPage;

    public CustomWebView(Context context) {
        super(context);
        init();
    }

    public CustomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * The default client is installed here, so page events reach the listener even if
     * setWebViewClientType is never called.
     */
    void init() {
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        setWebViewClient(defWebViewClient);
    }

    public void setEventsListener(D1ACrypto d1Crypto, OnEventsListener listener) {
        CryptoLib = d1Crypto;
        eventsListener = listener;
    }

    public void setWebViewClientType(boolean type) {
        WebViewClientType = type;
        if (type) setWebViewClient(stbWebViewClient);
        else setWebViewClient(defWebViewClient);
    }

    class DefWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String path = request.getUrl().getPath();
            // Only links whose path ends in .apk, in any letter case, go to OnExtHandle and stay
            // out of the WebView; false lets the WebView load everything else. Example:
            // /files/App.APK?x=1 matches, because the query is not part of the path.
            if (path != null && path.toLowerCase().endsWith(".apk")) {
                eventsListener.OnExtHandle(request.getUrl().toString());
                return true;
            }
            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            eventsListener.OnStartPage();
            eventsListener.OnSetSitePath(Uri.parse(url).getPath());
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            eventsListener.OnFinishPage();
            // The caption comes from the page title, and the path shown during loading is cleared
            // once the page finishes.
            eventsListener.OnSetSiteCaption(view.getTitle());
            eventsListener.OnClearSitePath();
        }
    }

    public class STBWebViewClient extends DefWebViewClient {
        //Номер прерывания: ответ запроса, начатого до abort(), отбрасывается
        volatile int abortCount = 0;

        /**
         * The counter is raised before TLSAbort(0), so any request in flight sees a changed number
         * when its TLSConnect returns, and its reply is dropped.
         */
        public void abort() {
            abortCount++;
            CryptoLib.TLSAbort(0);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            // null hands the request back to the WebView's own loader; this happens for every
            // scheme other than https.
            if (uri.getScheme() == null || !uri.getScheme().toLowerCase().equals("https")) return null;
            // Snapshot taken before the blocking TLSConnect call and compared afterwards to detect
            // an abort made during it.
            int abortAtStart = abortCount;

            int port = uri.getPort();
            if (port == -1) port = 443;
            String path = uri.getEncodedPath();
            if (path == null || path.isEmpty()) path = "/";
            String query = uri.getEncodedQuery();
            if (query != null && !query.isEmpty()) path = path + "?" + query;

            CookieManager cookieManager = CookieManager.getInstance();
            String headers = "";
            // Each header from the WebView becomes a "Name: value" line ending in CRLF; cookies
            // are read from CookieManager for the full URL and added as one Cookie line.
            for (Map.Entry<String, String> header : request.getRequestHeaders().entrySet())
                headers += header.getKey() + ": " + header.getValue() + "\r\n";
            String cookies = cookieManager.getCookie(uri.toString());
            if (cookies != null && !cookies.isEmpty())
                headers += "Cookie: " + cookies + "\r\n";

            D1ACrypto.TLSResponse response = new D1ACrypto.TLSResponse();
            // Blocking call made on the WebView's worker thread, with an empty byte array as the
            // request body.
            int result = CryptoLib.TLSConnect(uri.getHost(), port, path, request.getMethod(), headers, new byte[0], response, 0, AppInfo.getApplication().noCheckTLSServerCert);

            // An abort during the call gives an empty HTML page and leaves cookies, the server
            // certificate and the error fields untouched.
            if (abortAtStart != abortCount)
                return new WebResourceResponse("text/html", "UTF-8", new ByteArrayInputStream(new byte[0]));

            // On a non-zero result the code is kept and the crypto library's error text is served
            // as an HTML page; ErrStatusCode keeps its old value.
            if (result != 0) {
                ErrTlsCode = result;
                ErrPage = CryptoLib.getHttpErrorText(uri, result).getBytes(StandardCharsets.UTF_8);
                return new WebResourceResponse("text/html", "UTF-8", new ByteArrayInputStream(ErrPage));
            }

            // Set-Cookie is stored before any status handling, so cookies from redirects and error
            // replies are kept too.
            if (response.SetCookie != null && !response.SetCookie.isEmpty())
                cookieManager.setCookie(uri.toString(), response.SetCookie);
            // The server certificate of the latest reply, from any request, replaces
            // CryptoLib.ServerCert.
            if (response.ServerCert != null)
                CryptoLib.ServerCert = response.ServerCert;
            byte[] body = response.Body != null ? response.Body : new byte[0];

            // Status 400 and above records the error. Below 400, only a main-frame request clears
            // all error fields, so a successful subresource does not hide a page error.
            if (response.StatusCode >= 400) {
                ErrStatusCode = response.StatusCode;
                ErrStatusText = response.StatusText;
                ErrPage = body;
            } else if (request.isForMainFrame()) {
                ErrStatusCode = 0;
                ErrTlsCode = 0;
                ErrStatusText = null;
                ErrPage = null;
            }

            // A Content-Disposition that starts with "attachment", in any case, is not displayed.
            // The body goes to OnOpenDocument on the main thread, and the WebView gets an empty
            // 204 reply.
            if (response.ContentDisposition != null && response.ContentDisposition.toLowerCase().startsWith("attachment")) {
                final byte[] file = body;
                // The name comes from the header, or from the URL's last path segment when the
                // header has none or parsing fails.
                final String fileName = getFileName(response.ContentDisposition, uri.getLastPathSegment());
                final String fileType = response.ContentType;
                Runnable openDocument = new Runnable() {
                    @Override
                    public void run() {
                        eventsListener.OnOpenDocument(file, fileName, fileType);
                    }
                };
                Tools.runOnMainThread(openDocument);
                return new WebResourceResponse(response.ContentType, null, HttpURLConnection.HTTP_NO_CONTENT, "No Content", null, new ByteArrayInputStream(new byte[0]));
            }

            int status = response.StatusCode;
            String statusText = response.StatusText;
            if (status >= 300 && status < 400) {
                //WebResourceResponse не допускает коды 3xx: переход выполняется здесь
                if (response.Location != null && !response.Location.isEmpty()) {
                    String location = response.Location;
                    try {
                        location = new URL(new URL(uri.toString()), location).toString();
                    } catch (Exception e) {
                    }
                    if (request.isForMainFrame()) {
                        // Double quotes are escaped so the URL cannot close the content attribute
                        // early.
                        String page = "<html><head><meta http-equiv=\"refresh\" content=\"0; url=" + location.replace("\"", "&quot;") + "\"></head><body></body></html>";
                        return new WebResourceResponse("text/html", "UTF-8", new ByteArrayInputStream(page.getBytes(StandardCharsets.UTF_8)));
                    }
                    return shouldInterceptRequest(view, new RedirectRequest(request, Uri.parse(location)));
                }
                // A 3xx reply without Location becomes 204 No Content, and the body stream is
                // still attached.
                status = HttpURLConnection.HTTP_NO_CONTENT;
                statusText = "No Content";
            }
            // WebResourceResponse rejects an empty reason phrase, hence the "OK" default.
            if (statusText == null || statusText.isEmpty()) statusText = "OK";

            // Only these headers are passed on; Set-Cookie was already stored above, and the
            // content type and encoding go in their own arguments.
            Map<String, String> responseHeaders = new HashMap<>();
            if (response.CacheControl != null) responseHeaders.put("Cache-Control", response.CacheControl);
            if (response.Date != null) responseHeaders.put("Date", response.Date);
            if (response.LastModified != null) responseHeaders.put("Last-Modified", response.LastModified);
            if (response.Server != null) responseHeaders.put("Server", response.Server);
            if (response.AcceptRanges != null) responseHeaders.put("Accept-Ranges", response.AcceptRanges);
            if (response.ContentDisposition != null) responseHeaders.put("Content-Disposition", response.ContentDisposition);

            String encoding = response.ContentTypeEncoding;
            // An empty encoding becomes null, so the encoding counts as unspecified.
            if (encoding != null && encoding.isEmpty()) encoding = null;
            return new WebResourceResponse(response.ContentType, encoding, status, statusText, responseHeaders, new ByteArrayInputStream(body));
        }
    }

    /**
     * filename* is preferred over filename. For filename* the text after '' is URL-decoded as
     * UTF-8, so filename*=UTF-8''a%20b.pdf gives "a b.pdf". For filename the quotes are removed,
     * so filename="c.txt" gives c.txt. Any exception returns defName.
     */
    static String getFileName(String contentDisposition, String defName) {
        try {
            int pos = contentDisposition.indexOf("filename*=");
            if (pos >= 0) {
                String value = contentDisposition.substring(pos + 10).split(";")[0].trim();
                return URLDecoder.decode(value.substring(value.indexOf("''") + 2), "UTF-8");
            }
            pos = contentDisposition.indexOf("filename=");
            if (pos >= 0)
                return contentDisposition.substring(pos + 9).split(";")[0].trim().replace("\"", "");
        } catch (Exception e) {
        }
        return defName;
    }

    //Запрос по адресу перенаправления для ресурсов страницы
    static class RedirectRequest implements WebResourceRequest {
        WebResourceRequest request;
        Uri url;

        RedirectRequest(WebResourceRequest request, Uri url) {
            this.request = request;
            this.url = url;
        }

        @Override public Uri getUrl() { return url; }
        /**
         * Reports itself as a subresource, so the recursive call never builds a meta-refresh page
         * for it, and as GET with the original request's headers.
         */
        @Override public boolean isForMainFrame() { return false; }
        @Override public boolean isRedirect() { return true; }
        @Override public boolean hasGesture() { return request.hasGesture(); }
        @Override public String getMethod() { return "GET"; }
        @Override public Map<String, String> getRequestHeaders() { return request.getRequestHeaders(); }
    }
}
