/*
 * Downloads one image over HTTP on AsyncTask's background thread and decodes it into a Bitmap,
 * yielding null when the request or the decoding fails.
 */
package com.zenvero.advista.util;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

@SuppressLint("StaticFieldLeak")
public class ImageDownloader extends AsyncTask<String,Void,Bitmap> {



    @Override
    public final Bitmap doInBackground(String... params) {

        Bitmap myBitmap = null;
        HttpURLConnection connection = null;
        InputStream input = null;
        try {
            // Only params[0] is fetched. Any failure, including an empty params array, gives null.
            URL url = new URL(params[0]);
            connection = (HttpURLConnection)url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            input = connection.getInputStream();
            // decodeStream itself returns null when the data isn't a decodable image, so a null
            // result covers that case too.
            myBitmap = BitmapFactory.decodeStream(input);

        }catch (Exception e){
            return null;
        } finally {
            // Runs on both the success path and the early-return path, closing the stream before
            // disconnecting.
            try { if (input != null) input.close(); } catch (Exception ignored) { }
            if (connection != null) connection.disconnect();
        }

        return myBitmap;
    }



    @Override
    public final void onPostExecute(Bitmap bitmap) {
        super.onPostExecute(bitmap);
    }

}
