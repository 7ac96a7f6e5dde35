/*
 * Posts a string body to a log endpoint with LZ4 compression and reports the result through the
 * abstract onResponse. Subclasses supply the url and the body. send() then either wraps doPost in
 * an HttpThreadPoolManager task or, when useThreadPool returns false, runs it through
 * TasksManager's executor. doPost opens a POST connection with fixed 5000 ms timeouts, writes the
 * compressed bytes with size headers and reads the reply into an HTTPResponse, where success means
 * status 200. Exceptions inside doPost become a failed response rather than being thrown.
 */
package com.zenvero.advista.net;

import android.os.Build;

import com.zenvero.advista.log.ALog;
import com.zenvero.advista.tasksmanager.TasksManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import net.jpountz.lz4.LZ4Factory;

public abstract class LogPost {
  public LogPost() {
  }

  public abstract String getUrl();

  public abstract String getBody();

  public abstract void onResponse(HTTPResponse response);

  public boolean useThreadPool() {
    return true;
  }

  /**
   * Hook called just before the task is submitted; only the thread-pool path calls it, and
   * sendOnTaskManager does not.
   */
  public void beforeSend() {
  }
  public final void send() {
    try {
        if (useThreadPool()) {
            HttpThreadPoolManager.AbstractHttpTask task = new HttpThreadPoolManager.AbstractHttpTask(getUrl(), new HttpThreadPoolManager.HttpTaskCallback() {
                public void onRetry(int attempt, int maxRetries) {
                    ALog.debug("ADVISTA", new StringBuilder().append("Retrying LOG POST: ").append(getUrl()).append(" (").append(attempt).append("/").append(maxRetries).append(")").toString());
                }

                public void onFailure(Exception e) {
                    ALog.error("ADVISTA", new StringBuilder().append("LOG POST failed after retries: ").append(getUrl()).toString(), e);
                    // Only success is set on this response, so the caller receives no body from
                    // this failure.
                    HTTPResponse response = new HTTPResponse();
                    response.success = false;
                    onResponse(response);
                }
            }) {
                // onResponse is called here only on success, and the flag is returned to the pool
                // task; a failed attempt makes no onResponse call from this method.
                public boolean execute() {
                    HTTPResponse response = doPost(getBody());
                    if (response.success) {
                        onResponse(response);
                    }

                    return response.success;
                }
            };
            HttpThreadPoolManager manager = HttpThreadPoolManager.getInstance();
            // Runs on the caller's thread after the task is built and before it is submitted.
            beforeSend();
            manager.submit(task, 0);
        } else {
            sendOnTaskManager();
        }
    } catch (Exception e) {
        // Exceptions from building or submitting the task are only logged; onResponse is not
        // called for them.
        ALog.error("ADVISTA", "Error executing LOG POST request", e);
    }

}

  /**
   * Runs synchronously on the calling thread; every Exception is caught and turned into success =
   * false instead of propagating.
   */
  public final HTTPResponse doPost(String body) {
    HTTPResponse response = new HTTPResponse();
    HttpURLConnection connection = null;
    InputStream in = null;
    BufferedReader reader = null;
    try {
      URL url = new URL(this.getUrl());
      if (url.getHost() == null) {
        response.success = false;
      } else {
        connection = openConnection(url);
        setHeaders(connection);
        // getBytes() uses the platform default charset, and this pre-compression byte count is
        // what x-log-bodyrawsize reports; for example, a body of "{}" gives 2 bytes and a header
        // value of "2".
        byte[] data = body.getBytes();
        int uncompressedLength = data.length;
        int maxCompressedLength = LZ4Factory.safeInstance().fastCompressor().maxCompressedLength(data.length);
        // The buffer is sized for the worst case, then trimmed to the bytes the compressor
        // actually wrote, so Content-Length matches the payload that is written.
        byte[] compressBuffer = new byte[maxCompressedLength];
        int compressedDataLength = LZ4Factory.safeInstance().fastCompressor().compress(data, 0, data.length, compressBuffer, 0, maxCompressedLength);
        data = new byte[compressedDataLength];
        System.arraycopy(compressBuffer, 0, data, 0, compressedDataLength);
        connection.setRequestProperty("x-log-apiversion", "0.6.0");
        connection.setRequestProperty("x-log-bodyrawsize", String.valueOf(uncompressedLength));
        connection.setRequestProperty("x-log-compresstype", "lz4");
        connection.setRequestProperty("Content-Length", String.valueOf(compressedDataLength));
        connection.connect();
        connection.getOutputStream().write(data);

        StringBuilder sb = new StringBuilder();
        in = connection.getErrorStream();
        if (in == null) {
          in = connection.getInputStream();
        }

        reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));

        String line;
        // readLine strips line terminators, so a multi-line reply is joined without any newlines.
        while ((line = reader.readLine()) != null) {
          sb.append(line);
        }

        String responseBody = sb.toString();
        connection.getHeaderFields();
        response.body = responseBody;
        // Only exactly 200 counts as success; another 2xx such as 201 or 204 is reported as a
        // failure.
        response.success = connection.getResponseCode() == HttpURLConnection.HTTP_OK;
        response.responseCode = connection.getResponseCode();
      }
    } catch (MalformedURLException exception) {
      response.success = false;
      ALog.warn(ALog.TAG, "HTTP POST: failed, url was malformed..");
      exception.printStackTrace();
    } catch (IOException exception) {
      response.success = false;
      ALog.warn(ALog.TAG, "HTTP POST: failed due to io error, probably http related.");
      exception.printStackTrace();
    } catch (Exception exception) {
      response.success = false;
      exception.printStackTrace();
      ALog.warn(ALog.TAG, "HTTP POST: failed due to unknown exception, see above trace.");
    } finally {
      // Each resource is closed in its own try block, so a failure closing one still lets the rest
      // be released.
      if (reader != null) {
        try {
          reader.close();
        } catch (IOException e) {
          ALog.error(ALog.TAG, "Error closing BufferedReader", e);
        }
      }

      if (in != null) {
        try {
          in.close();
        } catch (IOException e) {
          ALog.error(ALog.TAG, "Error closing InputStream", e);
        }
      }

      if (connection != null) {
        try {
          connection.disconnect();
        } catch (Exception e) {
          ALog.error(ALog.TAG, "Error disconnecting connection", e);
        }
      }
    }

    return response;
  }

  /**
   * Unlike the pool path, onResponse is called for every result, success or failure, from the task
   * run by TasksManager's executor, and beforeSend is never called.
   */
  public final void sendOnTaskManager() {
    TasksManager manager = TasksManager.getInstance();
    Runnable task = () -> {
      HTTPResponse response = this.doPost(this.getBody());
      this.onResponse(response);
    };
    manager.executor.execute(task);
  }

  public static HttpURLConnection openConnection(URL url) throws IOException {
    HttpURLConnection connection = (HttpURLConnection)url.openConnection();
    if (connection instanceof HttpsURLConnection) {
      HttpsURLConnection httpsConnection = (HttpsURLConnection)connection;
      // On SDK_INT up to N (API 24), HTTPS connections get the TLSv1.2 factory; newer versions
      // keep the platform default.
      if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N) {
        httpsConnection.setSSLSocketFactory(TLSSocketFactory.createSocketFactory());
      }
    }

    connection.setDoInput(true);
    connection.setUseCaches(false);
    // Connect and read timeouts are fixed here at 5000 ms each, and no subclass hook changes them.
    connection.setConnectTimeout(5000);
    connection.setReadTimeout(5000);
    connection.setRequestMethod("POST");
    connection.setDoOutput(true);
    return connection;
  }

  public static void setHeaders(HttpURLConnection connection) {
    // This Content-Type is sent whatever string getBody returns.
    connection.setRequestProperty("Content-Type", "application/x-protobuf");
    connection.setRequestProperty("Connection", "Keep-Alive");
  }
}
