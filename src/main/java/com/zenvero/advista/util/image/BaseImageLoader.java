/*
 * Downloads one image off the UI thread and passes the decoded bitmap to an overridable hook on
 * the UI thread. doInBackground reads only the first URL argument, opens a connection, decodes the
 * stream, and closes the stream and disconnects in its finally block. onPostExecute calls
 * onImageLoaded only when the bitmap is non-null and not recycled, so a failed load produces no
 * callback at all.
 */
package com.zenvero.advista.util.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.zenvero.advista.net.TLSSocketFactory;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * 图片加载基类
 */
public class BaseImageLoader extends AsyncTask<String, Void, Bitmap> {

    @Override
    public final Bitmap doInBackground(String... params) {
        String strUrl = params[0];
        if (TextUtils.isEmpty(strUrl)) {
            return null;
        }

        HttpURLConnection conn = null;
        InputStream is = null;
        Bitmap bmp = null;
        try {
            URL url = new URL(strUrl);
            conn = (HttpURLConnection) url.openConnection();
            if (conn instanceof HttpsURLConnection) {
                // On API levels up to N, HTTPS connections use the socket factory from
                // TLSSocketFactory instead of the platform default.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N) {
                    ((HttpsURLConnection) conn).setSSLSocketFactory(TLSSocketFactory.createSocketFactory());
                }
            }
            conn.setDoInput(true);
            conn.connect();
            is = conn.getInputStream();
            // decodeStream returns null for data it cannot decode, and that null reaches
            // onPostExecute as no bitmap.
            bmp = BitmapFactory.decodeStream(is);
        } catch (Exception ignored) {
            // A failed download, a bad URL or an error status gives no bitmap.
            return null;
        } finally {
            try { if (is != null) is.close(); } catch (Exception ignored) { }
            if (conn != null) conn.disconnect();
        }
        return bmp;
    }

    @Override
    public final void onPostExecute(final Bitmap bitmap) {
        if (null != bitmap && !bitmap.isRecycled()) {
            onImageLoaded(bitmap);
        }
    }

    /**
     * 继承这个方法以在图片加载后回调
     */
    public void onImageLoaded(Bitmap bitmap) {

    }
}
