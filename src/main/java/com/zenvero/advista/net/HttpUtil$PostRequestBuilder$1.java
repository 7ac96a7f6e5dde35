package com.zenvero.advista.net;

/**
 * The POST of HttpUtil.PostRequestBuilder: it keeps its builder, whose url and body HttpPost$1 and
 * HttpPost$2 read.
 */
abstract class HttpUtil$PostRequestBuilder$1 extends HttpPost {
   public final HttpUtil.PostRequestBuilder builder;

   HttpUtil$PostRequestBuilder$1(HttpUtil.PostRequestBuilder builder) {
      this.builder = builder;
   }
}
