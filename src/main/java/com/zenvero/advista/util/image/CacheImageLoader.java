/*
 * Downloads one image in the background for a listener supplied by the caller, holding the Context
 * only weakly so the task does not keep it alive. doInBackground needs both a non-empty first URL
 * and a Context that is still reachable. It applies a 5 s connect timeout and a 10 s read timeout,
 * decodes only on HTTP 200, and logs each kind of failure. On the UI thread, onPostExecute reports
 * success or failure and then drops the listener; onCancelled drops it as well, so the listener is
 * released however the task ends.
 */
package com.zenvero.advista.util.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.zenvero.advista.log.LogUtils;
import com.zenvero.advista.net.TLSSocketFactory;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * 图片加载器，结束或取消后释放回调
 */
public class CacheImageLoader extends AsyncTask<String, Void, Bitmap> {
    
    /**
     * 图片加载回调接口
     */
    public interface ImageLoadListener {
        void onImageLoaded(Bitmap bitmap);
        void onImageLoadFailed();
    }
    
    public ImageLoadListener listener;
    /**
     * This is read on both threads. Once the Context has been collected, the background step skips
     * the download and the result step notifies nobody.
     */
    public final WeakReference<Context> contextRef;
    
    public CacheImageLoader(Context context, ImageLoadListener listener) {
        this.contextRef = new WeakReference<>(context);
        this.listener = listener;
    }
    
    @Override
    public final Bitmap doInBackground(String... params) {
        String strUrl = params[0];
        if (TextUtils.isEmpty(strUrl)) {
            return null;
        }
        
        Context context = contextRef.get();
        if (context == null) {
            return null;
        }
        
        HttpURLConnection conn = null;
        InputStream is = null;
        Bitmap bmp = null;
        
        try {
            URL url = new URL(strUrl);
            conn = (HttpURLConnection) url.openConnection();
            if (conn instanceof HttpsURLConnection) {
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N) {
                    ((HttpsURLConnection) conn).setSSLSocketFactory(TLSSocketFactory.createSocketFactory());
                }
            }
            conn.setDoInput(true);
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(10000);
            conn.connect();
            
            // Only a 200 response is decoded. Any other code, including other 2xx codes, is logged
            // and leaves bmp null, which leads to the failure callback.
            int responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                is = conn.getInputStream();
                bmp = BitmapFactory.decodeStream(is);
            } else {
                LogUtils.log(context, 6, 2, 2, "HTTP error code: " + responseCode + " for URL: " + strUrl);
            }
        } catch (MalformedURLException e) {
            LogUtils.log(context, 6, 2, 2, "Invalid URL: " + strUrl);
            e.printStackTrace();
        } catch (IOException e) {
            LogUtils.log(context, 6, 2, 2, "IO error when downloading image from: " + strUrl);
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            // OutOfMemoryError is not an Exception, so this separate catch is what turns a bitmap
            // too large to decode into a null result instead of a crash.
            LogUtils.log(context, 6, 2, 2, "Out of memory when decoding image from: " + strUrl);
            e.printStackTrace();
        } catch (Exception e) {
            LogUtils.log(context, 6, 2, 2, "Unexpected error when downloading image from: " + strUrl);
            e.printStackTrace();
        } finally {
            // 释放输入流资源
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    // 忽略关闭异常
                }
            }
            // 释放连接资源
            if (conn != null) {
                try {
                    conn.disconnect();
                } catch (Exception e) {
                    // 忽略断开连接异常
                }
            }
        }
        return bmp;
    }
    
    @Override
    public final void onPostExecute(Bitmap bitmap) {
        Context context = contextRef.get();
        
        // 严格检查各种状态，防止在无效状态下回调
        if (context == null) {
            // A collected Context means the caller is gone, so the listener is released without
            // being told of success or failure.
            listener = null;
            return;
        }
        
        try {
            if (listener != null) {
                if (bitmap != null && !bitmap.isRecycled()) {
                    listener.onImageLoaded(bitmap);
                } else {
                    listener.onImageLoadFailed();
                }
            }
        } catch (Exception e) {
            // 捕获并记录异常，防止崩溃
            e.printStackTrace();
            // If the success callback itself throws, the listener is then told of failure, so a
            // single load can produce both callbacks.
            try {
                if (listener != null) {
                    listener.onImageLoadFailed();
                }
            } catch (Exception ignored) {
                // 完全忽略，避免连锁崩溃
            }
        } finally {
            // 清理listener引用
            listener = null;
        }
    }
    
    @Override
    public final void onCancelled(Bitmap result) {
        // AsyncTask runs this instead of onPostExecute after cancellation, so this is where a
        // cancelled task releases its listener.
        super.onCancelled(result);
        // 任务被取消时，释放listener引用
        listener = null;
    }
}
