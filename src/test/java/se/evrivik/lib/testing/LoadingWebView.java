package se.evrivik.lib.testing;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A WebView that loads its pages as the platform does (Robolectric's loads nothing): loadUrl (a GET with the
 * CookieManager's cookies) and postUrl (a form POST of the data) reach the server on a background thread, the page's
 * cookies go to the CookieManager, and the WebViewClient the app installed gets the platform's callbacks on the main
 * thread: onPageStarted, onReceivedHttpError for an HTTP error status, onReceivedError when the server can't be
 * reached, onPageFinished. Use it with {@code @Config(shadows = LoadingWebView.class)}. (The requests go through
 * java.net, so the JVM's default CookieHandler, which the app sets, adds the app's own cookies too.)
 */
@Implements(WebView.class)
public class LoadingWebView extends ShadowWebView {

    /**
     * The real WebView, passed to the client's callbacks as the view that loaded.
     */
    @RealObject
    private WebView realView;
    /**
     * Becomes null after a connection failure, and keeps the previous page until the next load
     * finishes.
     */
    private volatile String lastPage;

    @Override
    @Implementation
    protected void loadUrl(String url) {
        // super.loadUrl keeps the shadow's record of the last loaded URL.
        super.loadUrl(url);
        load(url, null);
    }

    @Implementation
    protected void postUrl(String url, byte[] postData) {
        // Posts are recorded as loads too, so the shadow's last loaded URL also reflects a
        // postUrl.
        super.loadUrl(url);
        load(url, postData);
    }

    /** The body of the last page the server answered, or null. */
    public String getLastPage() {
        return lastPage;
    }

    private void load(final String url, final byte[] postData) {
        // Cookies are read on the calling thread before the request starts, so cookies set
        // afterwards do not go with it.
        final String cookies = CookieManager.getInstance().getCookie(url);
        final Handler main = new Handler(Looper.getMainLooper());
        // The request runs on its own thread and the result is posted to the main looper. The
        // callbacks only arrive once the test runs that looper, for example in waitUntil.
        new Thread(() -> {
            int status = 0;
            String reason = null;
            byte[] body = new byte[0];
            List<String> setCookies = Collections.emptyList();
            String error = null;
            try {
                final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                if (cookies != null) {
                    connection.setRequestProperty("Cookie", cookies);
                }
                if (postData != null) {
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(postData);
                    }
                }
                status = connection.getResponseCode();
                reason = connection.getResponseMessage();
                // For an error status getInputStream throws, so the body comes from the error
                // stream, which may be null. The body then stays empty.
                final InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
                body = in == null ? body : readAll(in);
                setCookies = connection.getHeaderFields().getOrDefault("Set-Cookie", setCookies);
            } catch (IOException e) {
                // Any IOException, a refused connection included, leaves status at 0 and ends in
                // onReceivedError.
                error = String.valueOf(e);
            }
            final int code = status;
            // WebResourceResponse rejects an empty reason phrase, hence "Error" as the fallback.
            final String phrase = reason == null || reason.isEmpty() ? "Error" : reason;
            final byte[] page = body;
            final List<String> pageCookies = setCookies;
            final String failure = error;
            main.post(() -> finish(url, postData != null, code, phrase, page, pageCookies, failure));
        }).start();
    }

    private void finish(String url, boolean post, int status, String reason, byte[] page, List<String> cookies,
                        String error) {
        for (String cookie : cookies) {
            // Cookies are stored before any callback, so onPageFinished already sees them.
            CookieManager.getInstance().setCookie(url, cookie);
        }
        lastPage = error == null ? new String(page, StandardCharsets.UTF_8) : null;
        final WebViewClient client = getWebViewClient();
        // Without a client, cookies and lastPage are still updated; only the callbacks are
        // skipped.
        if (client == null) {
            return;
        }
        // onPageStarted always comes first, and onPageFinished follows even after an error.
        client.onPageStarted(realView, url, null);
        if (error != null) {
            client.onReceivedError(realView, WebViewClient.ERROR_CONNECT, error, url);
        } else if (status >= 400) {
            client.onReceivedHttpError(realView, new Request(url, post ? "POST" : "GET"),
                    new WebResourceResponse("text/html", "UTF-8", status, reason, Collections.emptyMap(),
                            new ByteArrayInputStream(page)));
        }
        client.onPageFinished(realView, url);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** The main-frame request a page load makes. */
    private static final class Request implements WebResourceRequest {
        private final String url;
        private final String method;

        Request(String url, String method) {
            this.url = url;
            this.method = method;
        }

        @Override
        public Uri getUrl() {
            return Uri.parse(url);
        }

        @Override
        public boolean isForMainFrame() {
            // Only main-frame loads are made here, so every request reports the main frame.
            return true;
        }

        @Override
        public boolean isRedirect() {
            return false;
        }

        @Override
        public boolean hasGesture() {
            return false;
        }

        @Override
        public String getMethod() {
            return method;
        }

        @Override
        public Map<String, String> getRequestHeaders() {
            return Collections.emptyMap();
        }
    }
}
