/*
 * Wraps HTTP GET and POST calls in builder objects: a caller sets a url, an optional body and
 * callbacks, then calls execute(). For GET and POST, execute() builds an anonymous request and
 * hands its task to the shared HttpThreadPoolManager; log posts go through LogPost.send instead.
 * When a response arrives, its success flag picks either SuccessCallback with the body or
 * FailureCallback with a code and the body, and a null callback is skipped. GET can post delivery
 * to the main thread, POST always does, and log-post callbacks run on whatever thread LogPost
 * calls onResponse from.
 */
package com.zenvero.advista.net;

import android.os.Handler;
import android.os.Looper;

import com.zenvero.advista.log.ALog;

import java.io.IOException;
import java.net.MalformedURLException;

public class HttpUtil {
  /**
   * Bound to the main looper, so every Runnable posted here runs on the UI thread; the GET, POST
   * and raw POST paths share this one instance.
   */
  public static final Handler mainHandler = new Handler(Looper.getMainLooper());

  public interface SuccessCallback {
    void onSuccess(String responseBody);
  }

  public interface FailureCallback {
    void onFailure(int responseCode, String errorMessage);
  }

  public static class GetRequestBuilder {
    public final String url;
    public SuccessCallback successCallback;
    public FailureCallback failureCallback;
    /**
     * Passed unchanged as the retry argument to HttpThreadPoolManager.submit; the POST builders
     * always pass 0 instead.
     */
    public int retryCount = 0;
    /**
     * When false, callbacks run inline on the thread that calls handleResponse instead of being
     * posted to mainHandler.
     */
    public boolean callOnMainThread = true;

    public GetRequestBuilder(String url) {
      this.url = url;
    }

    /**
     * The anonymous request reads the callbacks and callOnMainThread from this builder at delivery
     * time, so changes made to them after execute() but before the response arrives still take
     * effect.
     */
    public void execute() {
      HTTPGet request = new HTTPGet() {
        @Override
        public String getUrl() {
          return GetRequestBuilder.this.url;
        }

        @Override
        public void handleResponse(final HTTPResponse response) {
          Runnable deliverResponse = () -> deliverResponse(response);

          if (callOnMainThread) {
            mainHandler.post(deliverResponse);
          } else {
            deliverResponse.run();
          }
        }

        public void deliverResponse(HTTPResponse response) {
          if (response.success) {
            if (successCallback != null) {
              successCallback.onSuccess(response.body);
            }
          } else {
            if (failureCallback != null) {
              failureCallback.onFailure(response.statusCode, response.body);
            }
          }
        }
      };

      try {
        // An exception while building the task is logged and swallowed, so neither callback
        // fires. submit catches its own errors and reports them through the task's onFailure.
        HttpThreadPoolManager.getInstance().submit(request.createTask(url), retryCount);
      } catch (Exception e) {
        ALog.error("ADVISTA", "Error executing HTTP GET request", e);
      }
    }
  }

  public static class PostRequestBuilder {
    public final String url;
    public String body;
    public SuccessCallback successCallback;
    public FailureCallback failureCallback;
    /**
     * Defaults to 5 * 1000 = 5000.
     */
    public int timeout = 5 * 1000;

    public PostRequestBuilder(String url) {
      this.url = url;
    }

    public void execute() {
      // The "{}" default is written to the builder's own field, so the builder keeps that value
      // after execute() returns.
      if (body == null) {
        body = "{}";
      }

      // Copied into a local so getTimeout returns the value from the moment of execute(),
      // unaffected by later writes to the field.
      int timeout = this.timeout;

      HttpPost request = new PostRequest(this) {
        @Override
        public String getUrl() {
          return PostRequestBuilder.this.url;
        }

        @Override
        public int getTimeout() {
          return timeout;
        }

        @Override
        public void onResponse(final HTTPResponse response) {
          // Unlike GET, POST offers no inline option: delivery is always posted to mainHandler.
          mainHandler.post(() -> deliverResponse(response));
        }

        public void deliverResponse(HTTPResponse response) {
          if (response.success) {
            if (successCallback != null) {
              successCallback.onSuccess(response.body);
            }
          } else {
            if (failureCallback != null) {
              failureCallback.onFailure(response.responseCode, response.body);
            }
          }
        }
      };

      try {
        // Submitted with 0 as the retry argument; an exception thrown here is only logged, and
        // neither callback fires.
        HttpThreadPoolManager.getInstance().submit(request.createTask(url), 0);
      } catch (Exception e) {
        ALog.error("ADVISTA", "Error executing HTTP POST request", e);
      }
    }

    /**
     * The POST of HttpUtil.PostRequestBuilder: it keeps its builder, whose url and body
     * HttpPost.HttpPostCallback and HttpPost.HttpPostTask read.
     */
    abstract static class PostRequest extends HttpPost {
      public final HttpUtil.PostRequestBuilder builder;

      PostRequest(HttpUtil.PostRequestBuilder builder) {
        this.builder = builder;
      }
    }
  }

  public static class RawPostRequestBuilder {
    static class RawPostRequest extends HttpPost {
      @Override
      public final String getUrl() {
        throw null;
      }

      @Override
      public final HTTPResponse post(String body) {
        HTTPResponse response = new HTTPResponse();

        try {
          // keeps the MalformedURLException handler compilable
          if (false) {
            throw (MalformedURLException) null;
          }
          throw null;
        } catch (MalformedURLException exception) {
          response.success = false;
          ALog.warn("HttpUtil", "Raw POST: malformed url");
        } catch (IOException exception) {
          response.success = false;
          ALog.warn("HttpUtil", "Raw POST: io error");
        } catch (Exception exception) {
          response.success = false;
          ALog.warn("HttpUtil", "Raw POST: unknown error");
        }
        return response;
      }

      @Override
      public final void onResponse(final HTTPResponse response) {
        HttpUtil.mainHandler.post(() -> deliverResponse(response));
      }

      public final void deliverResponse(HTTPResponse response) {
        if (null != response && response.success) {
          throw null;
        }
        throw null;
      }
    }
  }


  /**
   * Sends through LogPost, so the body is LZ4-compressed and carries the log headers that
   * LogPost.doPost adds.
   */
  public static class LogPostRequestBuilder {
    public final String url;
    public String body;
    public SuccessCallback successCallback;
    public FailureCallback failureCallback;


    public LogPostRequestBuilder(String url) {
      this.url = url;
    }

    public void execute() {
      if (body == null) {
        body = "{}";
      }

      // This local copy fixes the body that getBody returns, so writes to this.body after
      // execute() are not sent.
      String body = this.body;

      new LogPost() {
        @Override
        public String getUrl() {
          return LogPostRequestBuilder.this.url;
        }

        @Override
        public String getBody() {
          return body;
        }

        @Override
        public void beforeSend() {
        }

        @Override
        public boolean useThreadPool() {
          // Returning true routes send() through HttpThreadPoolManager rather than TasksManager.
          return true;
        }

        @Override
        public void onResponse(HTTPResponse response) {
          if (response.success) {
            if (successCallback != null) {
              successCallback.onSuccess(response.body);
            }
          } else {
            if (failureCallback != null) {
              failureCallback.onFailure(response.responseCode, response.body);
            }
          }
        }
      }.send();
    }
  }
}
