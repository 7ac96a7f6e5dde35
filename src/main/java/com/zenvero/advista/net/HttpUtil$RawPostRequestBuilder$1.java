package com.zenvero.advista.net;

import com.zenvero.advista.log.ALog;

import java.io.IOException;
import java.net.MalformedURLException;

class HttpUtil$RawPostRequestBuilder$1 extends HttpPost {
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
      // Delivery is always posted to the main thread.
      HttpUtil.mainHandler.post(() -> deliverResponse(response));
   }

   public final void deliverResponse(HTTPResponse response) {
      if (null != response && response.success) {
         throw null;
      }
      throw null;
   }
}
