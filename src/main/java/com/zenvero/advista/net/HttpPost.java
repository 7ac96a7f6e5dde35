package com.zenvero.advista.net;

import android.os.AsyncTask;
import android.os.Build;

import com.zenvero.advista.log.ALog;
import com.zenvero.advista.util.AESGCM;
import com.zenvero.advista.util.SecretKeyGenerator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.zip.Deflater;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

// HttpPost abstract class
@SuppressWarnings("deprecation")
public abstract class HttpPost {

   public abstract String getUrl ();

   public abstract void onResponse (HTTPResponse response);

   /**
    * Subclasses may override this. createConnection replaces values outside 1..10000 ms with 5000.
    */
   public int getTimeout () { return 5000; /* Default 5 sec. */ }

   /**
    * The pool task that posts this request, with the callback that reports its final failure.
    */
   public final HttpThreadPoolManager.AbstractHttpTask createTask (String url) {
      return new HttpPostTask(this, url, new HttpPostCallback(this));
   }

   public static void setConnectionParams (HttpURLConnection connection) {
      try {
         connection.setRequestProperty("Content-Type", "application/json");
         connection.setRequestProperty("Connection", "Keep-Alive");
         connection.setRequestProperty("Charset", "UTF-8");
      } catch (Exception e) {
         ALog.error("ADVISTA", "Error in setConnectionParams", e);
         throw e;
      }
   }

   public static String readStream (InputStream stream) throws IOException {
      // 52428800 bytes is 50 * 1024 * 1024 (50 MiB). The same figure bounds the Content-Length
      // check in post.
      final long MAX_RESPONSE_SIZE = 52428800L;
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      byte[] buffer = new byte[8192];
      int bytesRead; long totalBytesRead = 0;
      while ((bytesRead = stream.read(buffer, 0, buffer.length)) != -1) {
         totalBytesRead += bytesRead;
         // Checked before the write, so the buffer never holds more than the cap. One read past it
         // aborts the whole response.
         if (totalBytesRead > MAX_RESPONSE_SIZE) {
            ALog.warn("ADVISTA",
                  "Response size exceeded during reading: " +
                        totalBytesRead + " bytes");
            throw new IOException("Response size exceeds limit: " +
                        totalBytesRead + " bytes");
         }
         baos.write(buffer, 0, bytesRead);
      }
      // Bytes that are not valid UTF-8 are replaced rather than rejected.
      return baos.toString("UTF-8");
   }

   public static long getContentLength (HttpURLConnection connection) {
      // Before API 24 only the int getter exists. It yields -1 when the header is missing or above
      // Integer.MAX_VALUE, so such responses are bounded only by the read cap.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
         return connection.getContentLengthLong();
      } else {
         int length = connection.getContentLength();
         return length >= 0 ? length : -1;
      }
   }

   /**
    * Returns an empty array for null or empty input, so an empty body is sent as an encrypted
    * zero-length payload.
    */
   public static byte[] gzipCompress (String data) throws IOException {
      // Sanity check on the data to compress
      if (data == null || data.isEmpty()) return new byte[0];
      ByteArrayOutputStream byteArrayOutputStream =
            new ByteArrayOutputStream();
      GZIPOutputStream gzipOutputStream = null;
      byte [] result;
      try {
         gzipOutputStream =
               new GZIPOutputStream(byteArrayOutputStream,
                     Deflater.BEST_COMPRESSION) {
                  { def.setLevel(Deflater.BEST_COMPRESSION); }
               };
         gzipOutputStream.write(data.getBytes(StandardCharsets.UTF_8));
         gzipOutputStream.finish();
         result = byteArrayOutputStream.toByteArray();
      } finally {
         if (gzipOutputStream != null) {
            try { gzipOutputStream.close(); } catch (IOException e) {
               e.printStackTrace();
            }
         }
         try { byteArrayOutputStream.close(); } catch (IOException e) {
            e.printStackTrace();
         }
      }
      return result;
   }

   /**
    * Throws IOException when the data is not GZIP, and post relies on that to fall back to plain
    * text.
    */
   public static String gzipDecompress (byte[] compressedData) throws IOException {
      // Nothing to decompress for null or empty input.
      if (compressedData == null || compressedData.length == 0) return "";
      ByteArrayInputStream byteArrayInputStream =
            new ByteArrayInputStream(compressedData);
      GZIPInputStream gzipInputStream = null;
      ByteArrayOutputStream byteArrayOutputStream =
            new ByteArrayOutputStream();
      try {
         gzipInputStream = new GZIPInputStream(byteArrayInputStream);
         byte[] buffer = new byte[1024]; int bytesRead;
         // read returns -1 at end of stream. It cannot return 0 here because the buffer is never
         // empty.
         while ((bytesRead = gzipInputStream.read(buffer)) > 0) {
            byteArrayOutputStream.write(buffer, 0, bytesRead);
         }
         return byteArrayOutputStream.toString(StandardCharsets.UTF_8.name());
      } finally {
         // Close the streams if they're open
         if (gzipInputStream != null) {
            try { gzipInputStream.close(); } catch (IOException e) {
               e.printStackTrace();
            }
         }
         try { byteArrayInputStream.close(); } catch (IOException e) {
            e.printStackTrace();
         }
         try { byteArrayOutputStream.close(); } catch (IOException e) {
            e.printStackTrace();
         }
      }
   }

   /**
    * Sends body as GZIP then AES-GCM, wrapped as {"body": ...} JSON, and expects the reply in the
    * same shape. Exceptions are caught and come back as a response with success false.
    */
   public HTTPResponse post (final String body) {

      // Object of response from server.
      HTTPResponse response = new HTTPResponse();
      HttpURLConnection connection = null; InputStream in = null;
      OutputStream out = null;

      try {

         // Get the URL for sending request
         URL url = new URL(getUrl());  // Set url
         // Validate URL host
         if (url.getHost() == null) {
            ALog.warn("ADVISTA",
                  "Invalid URL: " + getUrl());
            response.success = false;
            return response;
         }

         connection = createConnection(url); // Create connection.
         // Request properties must be set before connect(); afterwards setRequestProperty throws
         // IllegalStateException.
         setConnectionParams(connection); // Set the connection parameters.

         // Set doOutput to true if you want to use URLConnection for output.
         // Default is false if you want to use URLConnection for input.
         connection.setDoOutput(true); // Set body in request.

         connection.connect(); // Open connection, prepare for sending data.

         JSONObject outerJson = new JSONObject();

         /* COMPRESSED OUTPUT ARRANGEMENTS FOR EVERY REQUEST */
         // GZIP compress for every request to server
         byte[] compressedData = gzipCompress(body);

         // Encrypt the message
         String base64EncodedRequestBody =
               AESGCM.encryptBytes(SecretKeyGenerator.
                     deriveKeyHex(AESGCM.getSecretKey()), compressedData);

         // Put the encrypted body into JSON
         outerJson.put("body", base64EncodedRequestBody);

         out = connection.getOutputStream();
         // The request is fully written here. Reading any response header below completes the
         // request and waits for the reply.
         out.write(outerJson.toString().getBytes(StandardCharsets.UTF_8));
         /* COMPRESSED OUTPUT ARRANGEMENTS END */

         // Check content length before reading
         long contentLength = getContentLength(connection);
         // A declared length over the cap is refused without reading the body. An unknown length
         // (-1) falls through to the cap in readStream.
         if (contentLength > 0 && contentLength >
               52428800L) {
            ALog.warn("ADVISTA",
                  "Response too large: " + contentLength +
                        " bytes (max: 52428800)");
            response.success = false;
            return response;
         } else {
            in = connection.getErrorStream();
            // Get the response stream; first try the error stream (just
            // in case) then fall back on the regular input stream.
            if (in == null) { in = connection.getInputStream(); }
            // Read the entire response stream as string at one go.
            String res = "";
            // getInputStream throws for 4xx and 5xx codes, so taking the error stream first lets
            // an error body be read too. Success is still decided only by the response code.
            if (in != null) { res = readStream(in); }

            connection.getHeaderFields();
            // Parse a non-empty response body
            if (!res.isEmpty()) {
                  // The reply is decrypted with a key derived the same way as for the request.
                  // Without a body field, response.body is left as it was. A JSON or decryption
                  // failure keeps the raw text instead.
                  try {
                     // Wrap the response in a JSONObject
                     JSONObject jsonResponse = new JSONObject(res);

                     // Check if the body field exists
                     if (jsonResponse.has("body")) {

                        // Get the encrypted body string
                        String base64EncodedBodyStr =
                              jsonResponse.getString("body");

                        // Decrypted body in byte array
                        byte[] decryptedBody =
                              AESGCM.decryptBytes(SecretKeyGenerator
                                    .deriveKeyHex(AESGCM.getSecretKey()),
                                    base64EncodedBodyStr);

                        // Try decompressing the body
                        String decompressedBodyStr;
                        // A reply that is encrypted but not compressed is accepted as UTF-8 text.
                        try {
                           // Decompress the data with GZIP
                           decompressedBodyStr = gzipDecompress(decryptedBody);
                        } catch (Exception e) {
                           // If it's not decompressible, handle it
                           // as plain decrypted body
                           decompressedBodyStr =
                                 new String(decryptedBody,
                                       StandardCharsets.UTF_8);
                        }

                        // Set the decompressed body in the response
                        response.body = decompressedBodyStr;
                     }
                  } catch (Exception e) {
                     // treat it as a plain string
                     ALog.error("ADVISTA",
                           "Error parsing response JSON", e);
                     response.body = res;
                  }
            }
         }

         // Success only for HTTP 200.
         response.success = connection.getResponseCode() ==
               HttpURLConnection.HTTP_OK;
         // Any code other than 200, other 2xx codes included, leaves success false, and the
         // retrying task counts that as a failed attempt.
         response.responseCode = connection.getResponseCode();

      } catch (MalformedURLException e) {
         ALog.error(ALog.TAG,
               "HTTP POST: failed, url was malformed: " + getUrl(), e);
         response.success = false;
      }

      catch (IOException e) {
         ALog.error(ALog.TAG,
               "HTTP POST: failed due to IO error to: " + getUrl(), e);
         response.success = false;
      } catch (Exception | UnsatisfiedLinkError e) {
         // UnsatisfiedLinkError is an Error, not an Exception, so it has to be listed to keep it
         // from escaping post.
         ALog.error(ALog.TAG,
               "HTTP POST: failed due to unknown exception to: " + getUrl(), e);
         response.success = false;
      } finally {
         // Closing open streams.
         if (in != null) {
            try { in.close(); } catch (Exception e) { e.printStackTrace(); }
         }
         if (out != null) {
            try { out.close(); } catch (Exception e) { e.printStackTrace(); }
         }
         if (connection != null) {
            try { connection.disconnect(); } catch (Exception e) {
               e.printStackTrace();
            }
         }
      }

      // Return response.
      return response;
   }

   /**
    * Helper method to create HTTP connection.
    * Centralizes connection setup and timeout validation logic.
    *
    * @param url The URL to connect to
    * @return Configured HttpURLConnection instance
    * @throws IOException if connection creation fails
    */
   public final HttpURLConnection createConnection(URL url)
         throws IOException {
      int timeout = getTimeout();
      // fall back to 5 sec if the timeout is not within (0, 10 sec]
      if (timeout <= 0 || timeout > 10 * 1000) {
         // E.g. 0 or 15000 become 5000, while 10000 is kept. The same value is both connect and
         // read timeout, so one call can wait about twice that long.
         timeout = 5000;
      }

      HttpURLConnection connection;
      connection = (HttpURLConnection) url.openConnection();
      // Only HTTPS connections get the hostname verifier. Plain HTTP connections are left as
      // opened.
      if (connection instanceof HttpsURLConnection) {
         HttpsURLConnection httpsConnection =
               (HttpsURLConnection) connection;
         // Custom hostname verifier for additional validation
         httpsConnection.setHostnameVerifier(
               new CustomHostnameVerifier());
         /* Custom socket factory for API <= 24 */
         if (Build.VERSION.SDK_INT <=
               Build.VERSION_CODES.N) {
            // On API 24 and below the default socket factory is replaced by the one from
            // TLSSocketFactory.
            httpsConnection.setSSLSocketFactory(TLSSocketFactory.createSocketFactory());
         }
      }
      connection.setDoInput(true);
      connection.setUseCaches(false);
      connection.setConnectTimeout(timeout);
      connection.setReadTimeout(timeout);
      connection.setRequestMethod("POST");

      return connection;
   }

   static class HttpPostCallback implements HttpThreadPoolManager.HttpTaskCallback {
      public final HttpPost post;
      public HttpPostCallback(HttpPost post) {
         this.post = post;
      }
      @Override
      public final void onRetry(int currentAttempt, int maxRetries) {
         ALog.debug("ADVISTA", "Retrying HTTP POST: " +
               post.getUrl() + " (" + currentAttempt + "/" + maxRetries + ")");
      }
      @Override
      public final void onFailure(Exception lastError) {
         // Assumes post is an HttpUtil.PostRequestBuilder.PostRequest. Any other subclass fails
         // here with ClassCastException.
         ALog.error("ADVISTA", "HTTP POST failed after retries: ".concat(
               ((HttpUtil.PostRequestBuilder.PostRequest) post).builder.url),
                     lastError);
         HTTPResponse errorResponse = new HTTPResponse();
         errorResponse.success = false;
         // Final failure is also reported through onResponse, so the caller hears back however the
         // submission ends.
         post.onResponse(errorResponse);
      }
   }

   static class HttpPostTask extends HttpThreadPoolManager.AbstractHttpTask {

      public final HttpPost post;
      public HTTPResponse lastResponse;

      public HttpPostTask(
            HttpPost post, String url, HttpThreadPoolManager.HttpTaskCallback callback) {
         super(url, callback);
         this.post = post;
      }

      @Override
      public final boolean execute() {
         lastResponse = post.post(
               ((HttpUtil.PostRequestBuilder.PostRequest) post).builder.body
         );
         // onResponse fires only on success. A false return makes the pool retry, and final failure
         // goes through the callback.
         if (lastResponse.success) post.onResponse(lastResponse);
         return lastResponse.success;
      }

   }

   public class HttpPostAsync extends AsyncTask<Void, Void, HTTPResponse> {

      @Override
      public final HTTPResponse doInBackground (Void... params) {
         try {
            throw null;
         } catch (Exception e) {
            ALog.error("ADVISTA", "Error in doInBackground", e);
            HTTPResponse errorResponse = new HTTPResponse();
            errorResponse.success = false;
            return errorResponse;
         }
      }

      @Override
      public final void onPostExecute(HTTPResponse response) {
         try {
            throw null;
         } catch (Exception e) {
            ALog.error("ADVISTA", "Error in onPostExecute", e);
         }
      }

      @Override
      public final void onCancelled(HTTPResponse response) {
         try {
            super.onCancelled(response);
         } catch (Exception e) {
            ALog.error("ADVISTA", "Error in onCancelled", e);
         }
      }

   } // End class HttpPostAsync.

} // End abstract class HttpPost.
