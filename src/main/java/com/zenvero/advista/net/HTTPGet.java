/*
 * Runs one GET request for a URL the subclass supplies and passes the resulting HTTPResponse to
 * the subclass's handleResponse. execute opens the connection with createConnection, sets the user
 * agent and timeouts with applyRequestSettings, checks the announced size, then reads the body
 * with readBody. HTTPGetAsync runs execute off the main thread and delivers every result.
 * createTask runs the same execute through HTTPGetTask, which stores each attempt in lastResponse
 * so that HTTPGetCallback can reuse it after the final failure.
 */
package com.zenvero.advista.net;

import android.os.AsyncTask;
import android.os.Build;

import com.zenvero.advista.log.ALog;
import com.zenvero.advista.util.PreferenceUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Objects;

import javax.net.ssl.HttpsURLConnection;

public abstract class HTTPGet {

    /**
     * Called again for every log message, so a value that changes between calls would make the
     * logs name a different URL from the one requested.
     */
    public abstract String getUrl();

    /**
     * On the async path this receives every result; on the pool path it receives successes from
     * HTTPGetTask and the final failure from HTTPGetCallback.onFailure.
     */
    public abstract void handleResponse(final HTTPResponse httpResponse);

    /** The last attempt's answer; the final failure hands it on with its status code. */
    public HTTPResponse lastResponse;

    /**
     * The pool task that runs this request, with the callback that reports its final failure.
     */
    public final HttpThreadPoolManager.AbstractHttpTask createTask(String url) {
        return new HTTPGetTask(this, url, new HTTPGetCallback(this));
    }

    /**
     * Never throws: every failure returns success=false. statusCode is set once the server
     * answered (4xx/5xx included); body stays unset unless the request completes or the announced
     * size is over the limit.
     */
    public final HTTPResponse execute() {
        final HTTPResponse httpResponse = new HTTPResponse();
        HttpURLConnection urlConnection = null;
        InputStream is = null;
        
        try {
            URL url = new URL(getUrl());
            // Returns before any connection is opened, so statusCode and body are left unset.
            if (url.getHost() == null) {
                ALog.warn("ADVISTA", "Invalid URL: " + getUrl());
                httpResponse.success = false;
                return httpResponse;
            }
            
            urlConnection = createConnection(url);
            applyRequestSettings(urlConnection);
            
            urlConnection.connect();
            // Read before getInputStream, which throws on 4xx/5xx and would lose the code.
            httpResponse.statusCode = urlConnection.getResponseCode();

            // -1 means the length is unknown; for example, with no Content-Length header the size
            // check below is skipped and readBody's running count is the only limit.
            long contentLength = -1;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                contentLength = urlConnection.getContentLengthLong();
            } else {
                int len = urlConnection.getContentLength();
                if (len >= 0) contentLength = len;
            }

            // Reject responses that announce more than 50 MiB
            if (contentLength > 0 && contentLength > 52428800L) {
                ALog.warn("ADVISTA", "Response too large: " + contentLength + " bytes (max: 52428800)");
                httpResponse.success = false;
                httpResponse.body = "Response size exceeds limit";
                return httpResponse;
            }

            is = urlConnection.getInputStream();
            String body = readBody(is);
            urlConnection.getHeaderFields();

            // Only exactly 200 counts as success, so a 204 or 206 answer returns success=false
            // even though its body was read.
            httpResponse.success = (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK);
            httpResponse.body = body;
            httpResponse.statusCode = urlConnection.getResponseCode();

        } catch (MalformedURLException e) {
            ALog.debug("ADVISTA", "Malformed URL: " + getUrl(), e);
            httpResponse.success = false;
        } catch (IOException e) {
            ALog.debug("ADVISTA", "IO error during HTTP GET request to: " + getUrl(), e);
            httpResponse.success = false;
        } catch (Exception e) {
            ALog.debug("ADVISTA", "Unexpected error during HTTP GET request to: " + getUrl(), e);
            httpResponse.success = false;
        } finally {
            // Runs on every exit path, including the early returns, so the stream and connection
            // are released after each attempt.
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    ALog.debug("ADVISTA", "Error closing InputStream", e);
                }
            }
            if (urlConnection != null) {
                try {
                    urlConnection.disconnect();
                } catch (Exception e) {
                    ALog.debug("ADVISTA", "Error disconnecting HttpURLConnection", e);
                }
            }
        }

        return httpResponse;
    }

    /**
     * Only opens the connection object without connecting; the caller must apply settings before
     * calling connect.
     */
    public static HttpURLConnection createConnection(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        if (connection instanceof HttpsURLConnection) {
            HttpsURLConnection httpsConnection = (HttpsURLConnection) connection;
            // Use the custom TLS socket factory on API 24 and below
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N) {
                httpsConnection.setSSLSocketFactory(TLSSocketFactory.createSocketFactory());
            }
        }
        connection.setDoOutput(false);
        connection.setDoInput(true);
        connection.setUseCaches(false);
        connection.setRequestMethod("GET");
        return connection;
    }

    public static void applyRequestSettings(HttpURLConnection connection) {
        try {
            // Reads the user agent from secure preferences under "ua". A null stored value makes
            // requireNonNull throw; it is logged, rethrown, and caught by execute's general catch
            // as a failure.
            connection.setRequestProperty("User-Agent", Objects.requireNonNull(PreferenceUtils.getSecureValue("ua", "")).toString());
            // Each limit is 5000 ms: one for establishing the connection and one for each blocking
            // read.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
        } catch (Exception e) {
            ALog.debug("ADVISTA", "Error setting connection parameters", e);
            throw e;
        }
    }

    /**
     * Reads in 8192-byte chunks and always decodes as UTF-8, whatever charset the server declares.
     */
    public static String readBody(InputStream is) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int len;
        long totalBytesRead = 0;
        while ((len = is.read(buffer, 0, buffer.length)) != -1) {
            totalBytesRead += len;
            // Stop reading once the body grows past 50 MiB
            if (totalBytesRead > 52428800L) {
                ALog.warn("ADVISTA", "Response size exceeded during reading: " + totalBytesRead + " bytes");
                throw new IOException("Response size exceeds limit: " + totalBytesRead + " bytes");
            }
            data.write(buffer, 0, len);
        }
        return data.toString("UTF-8");
    }
    
    /**
     * An inner class, so each instance is bound to the HTTPGet that created it and calls that
     * object's execute and handleResponse.
     */
    public class HTTPGetAsync extends AsyncTask<Void, Void, HTTPResponse> {
        @Override
        public final HTTPResponse doInBackground(final Void... voids) {
            return HTTPGet.this.execute();
        }

        @Override
        public final void onPostExecute(final HTTPResponse httpResponse) {
            // Exceptions thrown by the handler are logged rather than propagated on the main
            // thread.
            try {
                HTTPGet.this.handleResponse(httpResponse);
            } catch (Exception e) {
                ALog.debug("ADVISTA", "Error in onPostExecute callback", e);
            }
        }

        @Override
        public final void onCancelled(final HTTPResponse httpResponse) {
            try {
                // A cancelled task never reaches handleResponse.
                super.onCancelled(null);
            } catch (Exception e) {
                ALog.debug("ADVISTA", "Error in onCancelled callback", e);
            }
        }
    }


}
