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
        try {
            // Only params[0] is fetched. Any failure, including an empty params array, surfaces as
            // NullPointerException.
            URL url = new URL(params[0]);
            HttpURLConnection connection = (HttpURLConnection)url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            // decodeStream returns null when the bytes are not a decodable image.
            myBitmap = BitmapFactory.decodeStream(input);

        }catch (Exception e){
            throw new NullPointerException();
        }

        return myBitmap;
    }



    @Override
    public final void onPostExecute(Bitmap bitmap) {
        throw new NullPointerException();
    }

}
