package com.zenvero.advista.net;

import com.zenvero.advista.log.ALog;

class HttpPost$1 implements HttpThreadPoolManager.HttpTaskCallback {
	public final HttpPost post;
  public HttpPost$1(HttpPost post) {
    this.post = post;
  }
  @Override
  public final void onRetry(int currentAttempt, int maxRetries) {
    ALog.debug("ADVISTA", "Retrying HTTP POST: " +
              post.getUrl() + " (" + currentAttempt + "/" + maxRetries + ")");
  }
  @Override
  public final void onFailure(Exception lastError) {
    // Assumes post is an HttpUtil$PostRequestBuilder$1. Any other subclass fails here with
    // ClassCastException.
    ALog.error("ADVISTA", "HTTP POST failed after retries: ".concat(
                  ((HttpUtil$PostRequestBuilder$1) post).builder.url),
                        lastError);
    HTTPResponse errorResponse = new HTTPResponse();
    errorResponse.success = false;
    // Final failure is also reported through onResponse, so the caller hears back however the
    // submission ends.
    post.onResponse(errorResponse);
  }
}
