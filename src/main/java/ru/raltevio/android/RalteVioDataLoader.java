/*
 * Runs HTTP GETs off the main thread with AsyncTask. `XmlLoadingTask` fetches ad XML, parses it
 * through `RalteVioXmlParser` and reports one outcome to a callback on the main thread, while
 * `ControlLoadingTask` requests tracking URLs and throws the response away. `init` must set the
 * static context before any load, since the Wi-Fi check reads it. Without Wi-Fi, `getHttpResponse`
 * returns null, and both tasks end up in their catch-all handlers. Only the XML request sends a
 * user-id cookie taken from `AdManager` and stores any new value the server sets.
 */
package ru.raltevio.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.cookie.Cookie;
import org.apache.http.cookie.CookieSpec;
import org.apache.http.cookie.CookieSpecFactory;
import org.apache.http.cookie.MalformedCookieException;
import org.apache.http.cookie.SetCookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.impl.cookie.BasicExpiresHandler;
import org.apache.http.impl.cookie.BrowserCompatSpec;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.xml.sax.SAXException;

class RalteVioDataLoader {
    static final boolean LOCAL_LOG = false;

    static final boolean LOCAL_LOGV = false;

    /**
     * Used only for the connectivity lookup; if `init` was never called, the Wi-Fi check throws
     * NullPointerException inside the task.
     */
    static Context context;

    private static final String UID_COOKIE_NAME = "luid1";

    /**
     * One of these is called on the main thread per finished XML task, unless the callback was
     * garbage-collected first.
     */
    public interface RalteVioDataCallback {
        void onNoBanner();

        void onDataReceived(RalteVioData ads);

        void onDataFailed(Throwable e);
    }

    public static void init(Context context) {
        RalteVioDataLoader.context = context;
    }

    @SuppressLint("NewApi")
    static XmlLoadingTask loadRalteVioData(URI uri, RalteVioDataCallback callback,
            int timeout) {
        // `execute` must be called on the main thread, and a task object can be executed only
        // once.
        XmlLoadingTask task = new XmlLoadingTask(callback, timeout);
        task.execute(uri);
        return task;
    }

    @SuppressLint("NewApi")
    static void loadControlPixel(URI uri) {
        // Each control call starts a new fire-and-forget task, and every failure is swallowed. The
        // expand and close variants below do the same.
        ControlLoadingTask task = new ControlLoadingTask();
        task.execute(uri);
    }

    @SuppressLint("NewApi")
    static void loadExpandControl(URI uri) {
        ControlLoadingTask task = new ControlLoadingTask();
        task.execute(uri);
    }

    @SuppressLint("NewApi")
    static void loadCloseControl(URI uri) {
        ControlLoadingTask task = new ControlLoadingTask();
        task.execute(uri);
    }

    private abstract static class ErrorHandlingAsyncTask<Params, Progress, Result>
            extends AsyncTask<Params, Progress, Result> {
        /**
         * Written in `doInBackground` and read in `onPostExecute`; AsyncTask makes writes in the
         * background step visible to the main-thread step.
         */
        private Throwable error;

        protected void setError(Throwable e) {
            this.error = e;
        }

        protected Throwable getError() {
            return this.error;
        }
    }

    private static class ControlLoadingTask extends
            AsyncTask<URI, Integer, String> {

        private static final String TAG = "ControlLoadingTask";

        @Override
        protected String doInBackground(URI... params) {
            URI aUri = params[0];

            try {
                // A pixel that never answers must not hold the serial executor, which also runs the
                // XML loads, so it gets the default data timeout.
                HttpResponse response = getHttpResponse(aUri, false, RalteVioConfig.DEFAULT_DATA_TIMEOUT);

                // Without Wi-Fi the response is null and this throws NullPointerException, which
                // the catch below swallows. The status code itself is never checked.
                response.getStatusLine();

                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    // Reads the body to the end so the connection is released.
                    entity.consumeContent();
                }
            } catch (Throwable e) {
                return null;
            }

            return null;
        }
    }

    static class XmlLoadingTask extends
            ErrorHandlingAsyncTask<URI, Integer, RalteVioData> {

        private static final String TAG = "XmlLoadingTask";

        /**
         * Weak, so a pending load doesn't keep the callback reachable; if it has been collected,
         * the result is dropped silently.
         */
        private final WeakReference<RalteVioDataCallback> mCallbackReference;

        /**
         * In milliseconds, applied to both connect and each socket read rather than to the whole
         * request.
         */
        private int mTimeout;

        public XmlLoadingTask(RalteVioDataCallback callback, int timeout) {
            if (callback == null) {
                throw new IllegalArgumentException("Callback is null.");
            }
            mCallbackReference = new WeakReference<RalteVioDataCallback>(callback);
            mTimeout = timeout;
        }

        @Override
        protected RalteVioData doInBackground(URI... params) {
            URI aUri = params[0];

            try {
                HttpResponse response = getHttpResponse(aUri, true, mTimeout);

                // When Wi-Fi is unavailable this NullPointerException reaches the final catch and
                // is reported through `onDataFailed`.
                response.getStatusLine();

                HttpEntity entity = response.getEntity();
                if (entity == null) {
                    setError(new IOException("HttpEntity is null"));
                    return null;
                }
                String xml = EntityUtils.toString(entity);
                entity.consumeContent();

                RalteVioData result = RalteVioXmlParser.parseAdsData(xml);

                return result;

            } catch (ClientProtocolException e) {
                Log.d(TAG, "ClientProtocolException", e);
                setError(e);
            } catch (IOException e) {
                Log.d(TAG, "IOException", e);
                setError(e);
            } catch (SAXException e) {
                Log.d(TAG, "ParsingException", e);
                setError(e);
            } catch (Throwable e) {
                // Catches everything else, including runtime errors from parsing or a missing
                // context, so the callback always gets a failure instead of a crash.
                setError(e);
            }

            return null;
        }

        @Override
        protected void onPostExecute(RalteVioData result) {
            RalteVioDataCallback callback = mCallbackReference.get();
            if (callback == null) {
                return;
            }
            // Every failure path returns null; the error passed on is the last one set.
            if (result == null) {
                callback.onDataFailed(getError());
                return;
            }

            // A no-banner answer is reported instead of the data, never both.
            if (result.isNoBanner()) {
                callback.onNoBanner();
            } else {
                callback.onDataReceived(result);
            }
        }

    }

    /**
     * Returns null instead of throwing when Wi-Fi is off. Each call builds a new client, so no
     * connections or default cookies carry over between requests.
     */
    private static HttpResponse getHttpResponse(URI uri, boolean getCookies,
            int timeout) throws IOException {

        if (!isWifiAvailable()) {
            return null;
        }

        DefaultHttpClient client = new DefaultHttpClient(); 

        // Registers the lenient spec on this client so a cookie with an unparseable expires date
        // is still kept.
        client.getCookieSpecs().register("lenient",
                new CookieSpecFactory() {
                    public CookieSpec newInstance(HttpParams params) {
                        return new LenientCookieSpec();
                    }
                });
        HttpClientParams.setCookiePolicy(client.getParams(), "lenient");
        HttpParams httpParameters = new BasicHttpParams();

        // Set on the request rather than on the client; redirects are followed.
        HttpClientParams.setRedirecting(httpParameters, true);

        HttpConnectionParams.setConnectionTimeout(httpParameters, timeout);
        HttpConnectionParams.setSoTimeout(httpParameters, timeout);

        HttpGet httpget = new HttpGet(uri);
        httpget.setParams(httpParameters);
        httpget.setHeader("User-Agent", RalteVioConfig.sUserAgent);
        HttpContext localContext = new BasicHttpContext();

        if (getCookies) {
            BasicCookieStore cookieStore = new BasicCookieStore();
            String userId = AdManager.getUserId();
            if (userId != null) {
                BasicClientCookie cookie = new BasicClientCookie(UID_COOKIE_NAME, userId);
                // The domain is set to the request host so the store sends the cookie there.
                cookie.setDomain(uri.getHost());
                cookieStore.addCookie(cookie);
            }
            localContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);

            HttpResponse response = client.execute(httpget, localContext);

            // The store now also holds cookies the server set, including along redirects, since
            // they share one context. If the server sets luid1=abc, `AdManager.setUserId("abc")`
            // runs; with several luid1 cookies, the last one wins.
            List<Cookie> cookies = cookieStore.getCookies();
            for (Cookie cookie : cookies) {
                if(UID_COOKIE_NAME.equals(cookie.getName())) {
                    String uid = cookie.getValue();
                    AdManager.setUserId(uid);
                }
            }

            return response;
        } else {
            // Without a context this uses the new client's own empty cookie store, so no user id
            // is sent or read.
            return client.execute(httpget);
        }
    }

    static class LenientCookieSpec extends BrowserCompatSpec {

        public LenientCookieSpec() {
            super();
            // Replaces only the expires handler, reusing the date patterns the base spec accepts.
            registerAttribHandler("expires", new BasicExpiresHandler(DATE_PATTERNS) {
                // Leaves the expiry date unset instead of rejecting the cookie
                @Override
                public void parse(SetCookie cookie, String value) throws MalformedCookieException {
                    try {
                        super.parse(cookie, value);
                    } catch (MalformedCookieException e) {
                        // With a null expiry the cookie is never treated as expired by the store.
                        cookie.setExpiryDate(null);
                    }
                }
            });
        }
    }

    /**
     * Only Wi-Fi counts, so a device on mobile data alone sends no requests.
     */
    private static boolean isWifiAvailable() {
        return ((ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(
                ConnectivityManager.TYPE_WIFI).isConnected();
    }

}
