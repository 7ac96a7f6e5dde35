/*
 * Builds an SSLSocketFactory from a TLSv1.2 SSLContext with default key and trust managers, for
 * LogPost.openConnection on older Android versions; any setup failure is logged, then rethrown
 * unchecked.
 */
package com.zenvero.advista.net;

import com.zenvero.advista.log.LogUtils;

import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public class TLSSocketFactory {

  public static SSLSocketFactory createSocketFactory() {
    try {
      SSLContext context = SSLContext.getInstance("TLSv1.2");
      // null selects the platform's default trust managers
      context.init(null, null, new SecureRandom());
      return context.getSocketFactory();
    } catch (Exception e) {
      LogUtils.logException(LogPost.class.getName(), e);
      throw new RuntimeException(e);
    }
  }
}
