package com.zenvero.advista.net;

class HttpPost$2 extends HttpThreadPoolManager.AbstractHttpTask {

  public final HttpPost post;
  public HTTPResponse lastResponse;

  public HttpPost$2(
        HttpPost post, String name, HttpThreadPoolManager.HttpTaskCallback callback) {
    super(name, callback);
    this.post = post;
  }

  @Override
  public final boolean execute() {
    lastResponse = post.post(
          ((HttpUtil$PostRequestBuilder$1) post).builder.body
    );
    // onResponse fires only on success. A false return makes the pool retry, and final failure
    // goes through the callback.
    if (lastResponse.success) post.onResponse(lastResponse);
    return lastResponse.success;
  }

}
