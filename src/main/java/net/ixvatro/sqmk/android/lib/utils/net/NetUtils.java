/*
 * Runs HTTP GET and POST requests with HttpURLConnection, one new thread per request, and calls
 * the listener on that same thread. All three public entry points go through request. It builds
 * the query string or form body and merges Cookie headers from the caller with, optionally, those
 * from the WebView CookieManager. It then sends the request and copies the status and headers into
 * an Apache BasicHttpResponse. Finally it stores returned cookies and passes the body stream to
 * the listener, which is called once per request: with a response, or with a wrapped exception.
 */
package net.ixvatro.sqmk.android.lib.utils.net;

import android.content.Context;
import android.webkit.CookieManager;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import net.ixvatro.sqmk.android.lib.res.strings.IXVATROUrls;
import net.ixvatro.sqmk.android.lib.utils.LogAdapter;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.message.BasicHttpResponse;

// 非同期HTTP通信 (バックグラウンドスレッドで実行し、そのスレッドでリスナーを呼ぶ)
public class NetUtils {

    /**
     * Process-wide. When null, no User-Agent header is set and the platform default goes out.
     */
    private static String sUserAgent;

    public interface OnGetAsyncHttpListener {
        /**
         * iResponse and iResult are null exactly when iE is non-null. iResult can be read only
         * inside this call; it is closed and the connection dropped right after.
         */
        void onReceive(String iUri, HttpResponse iResponse, InputStream iResult, GetAsyncHttpException iE);
    }

    // 通信失敗
    public static class GetAsyncHttpException extends Exception {
        public GetAsyncHttpException(Throwable iCause) {
            super(iCause);
        }
    }

    public static void setUserAgent(String iUserAgent) {
        sUserAgent = iUserAgent;
    }

    // アプリ内のクッキーを全て消す
    public static void clearCookie(Context iContext) {
        // Clears the WebView cookie store that cookie-enabled requests read and write. Removal
        // runs asynchronously, with no completion callback.
        CookieManager.getInstance().removeAllCookies(null);
    }

    public static void getAsyncHttp(String iUri, Map<String, List<String>> iHeaders, Map<String, String> iParams,
                                    OnGetAsyncHttpListener iListener) {
        request("GET", iUri, iHeaders, iParams, iListener, false);
    }

    public static void getAsyncHttpWithCookie(String iUri, Map<String, List<String>> iHeaders, Map<String, String> iParams,
                                              OnGetAsyncHttpListener iListener, Context iContext) {
        // Like getAsyncHttp, but sends the cookies stored for the URL and saves any Set-Cookie
        // values back.
        request("GET", iUri, iHeaders, iParams, iListener, true);
    }

    public static void postAsyncHttpWithCookie(String iUri, Map<String, List<String>> iHeaders, Map<String, String> iParams,
                                               OnGetAsyncHttpListener iListener, Context iContext) {
        // Parameters go in a form-encoded body instead of the query string.
        request("POST", iUri, iHeaders, iParams, iListener, true);
    }

    // パラメータを & で結合 (urlエンコード)
    private static String encodeParams(Map<String, String> iParams) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : iParams.entrySet()) {
            if (sb.length() > 0) sb.append('&');
            // Keys and values are UTF-8 percent-encoded with spaces as +, in the map's iteration
            // order. Example: {a: "x y", b: "1"} gives a=x+y&b=1.
            sb.append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
        }
        return sb.toString();
    }

    // 宣言された長さに満たないまま終わった本文は例外にする (Android の HttpURLConnection と同じ)
    private static InputStream checkLength(InputStream iIn, final long iLength) {
        // A negative length means the length is unknown, so there is nothing to check against.
        if (iLength < 0) return iIn;
        return new FilterInputStream(iIn) {
            private long mRemain = iLength;

            @Override
            public int read() throws IOException {
                byte[] b = new byte[1];
                // Single-byte reads go through the checked bulk read so they are counted too.
                // Masking keeps the result in 0 to 255, leaving -1 free to mean end of stream.
                return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
            }

            @Override
            public int read(byte[] iBuf, int iOff, int iLen) throws IOException {
                int size = super.read(iBuf, iOff, iLen);
                // Example: Content-Length 100 and the stream ends after 60 bytes, so mRemain is 40
                // when read returns -1 and this throws.
                if (size < 0 && mRemain > 0) throw new IOException("unexpected end of stream");
                // A -1 result is not subtracted, so mRemain shrinks only by bytes actually read.
                mRemain -= Math.max(size, 0);
                return size;
            }
        };
    }

    private static void request(final String iMethod, final String iUri, final Map<String, List<String>> iHeaders,
                                final Map<String, String> iParams, final OnGetAsyncHttpListener iListener,
                                final boolean iWithCookie) {
        new Thread(new Runnable() {
            public void run() {
                String url = iUri;
                boolean post = "POST".equals(iMethod);
                if (!post && iParams != null && !iParams.isEmpty()) {
                    url += (url.indexOf('?') > -1 ? "&" : "?") + encodeParams(iParams);
                }
                HttpURLConnection con = null;
                boolean received = false;
                try {
                    con = (HttpURLConnection) new URL(url).openConnection();
                    con.setRequestMethod(iMethod);
                    // Redirects are not followed, so a 3xx response reaches the listener along
                    // with its Location header.
                    con.setInstanceFollowRedirects(false);
                    if (sUserAgent != null) con.setRequestProperty("User-Agent", sUserAgent);
                    StringBuilder cookie = new StringBuilder();
                    if (iHeaders != null) {
                        for (Map.Entry<String, List<String>> e : iHeaders.entrySet()) {
                            for (String value : e.getValue()) {
                                // Cookie headers from the caller are collected rather than added,
                                // so they can be merged with stored cookies into one header.
                                if (IXVATROUrls.HTTP_HEADER_COOKIE.equalsIgnoreCase(e.getKey())) {
                                    cookie.append(cookie.length() > 0 ? "; " : "").append(value);
                                } else {
                                    con.addRequestProperty(e.getKey(), value);
                                }
                            }
                        }
                    }
                    // Stored cookies are looked up by the final URL and appended after the
                    // caller's, e.g. a=1 plus b=2 gives Cookie: a=1; b=2.
                    String stored = iWithCookie ? CookieManager.getInstance().getCookie(url) : null;
                    if (stored != null) cookie.append(cookie.length() > 0 ? "; " : "").append(stored);
                    if (cookie.length() > 0) con.setRequestProperty(IXVATROUrls.HTTP_HEADER_COOKIE, cookie.toString());
                    if (post) {
                        // A null parameter map posts an empty body.
                        byte[] body = encodeParams(iParams == null ? Map.<String, String>of() : iParams)
                                .getBytes(StandardCharsets.UTF_8);
                        // Output must be enabled before getOutputStream is called.
                        con.setDoOutput(true);
                        con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                        OutputStream os = con.getOutputStream();
                        os.write(body);
                        os.close();
                    }
                    // Blocks until the status line arrives, sending the request first if it has
                    // not gone out yet.
                    int status = con.getResponseCode();
                    // The response is labelled HTTP/1.1 whatever protocol was used.
                    BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, status, con.getResponseMessage());
                    for (Map.Entry<String, List<String>> e : con.getHeaderFields().entrySet()) {
                        // HttpURLConnection files the status line under a null key; it is skipped
                        // here.
                        if (e.getKey() == null) continue;
                        for (String value : e.getValue()) {
                            response.addHeader(e.getKey(), value);
                            if (iWithCookie && "Set-Cookie".equalsIgnoreCase(e.getKey())) {
                                // Each Set-Cookie value is stored for this URL, so later
                                // cookie-enabled requests send it back.
                                CookieManager.getInstance().setCookie(url, value);
                            }
                        }
                    }
                    // For status 400 and above getInputStream throws, so the error body is read
                    // instead. getErrorStream can be null when there is no body.
                    InputStream is = status >= 400 ? con.getErrorStream() : con.getInputStream();
                    is = is == null ? new ByteArrayInputStream(new byte[0]) : checkLength(is, con.getContentLengthLong());
                    // A missing body was replaced with an empty stream above, and known lengths
                    // are enforced through checkLength. From this point, exceptions thrown by the
                    // listener or by close are only logged.
                    received = true;
                    try {
                        iListener.onReceive(iUri, response, is, null);
                    } finally {
                        // Runs even if the listener throws; the connection is then disconnected in
                        // the outer finally.
                        is.close();
                    }
                } catch (Exception e) {
                    // url here includes any GET query string that was appended.
                    LogAdapter.d("NetUtils.request: FAIL", url, e);
                    // 受信後 (リスナー内) の例外は通知しない
                    if (!received) iListener.onReceive(iUri, null, null, new GetAsyncHttpException(e));
                } finally {
                    // Runs after the listener has returned, which is why the stream is usable only
                    // inside onReceive.
                    if (con != null) con.disconnect();
                }
            }
        }).start();
    }
}
