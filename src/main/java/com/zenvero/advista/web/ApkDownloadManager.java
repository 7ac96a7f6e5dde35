/*
 * Listens for the system's download-complete broadcast for as long as the application runs. For
 * each broadcast it reads the finished download's ID, stops when none is present, and otherwise
 * queries the system DownloadManager for that single download.
 */
package com.zenvero.advista.web;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class ApkDownloadManager {

    /**
     * Registers the receiver for completed downloads on the application context, so it outlives
     * the screen that created it.
     */
    public ApkDownloadManager(Context context) {
        context.getApplicationContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // -1 is the fallback when the broadcast carries no ID extra, which the following
                // check turns into an early return.
                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

                // check downloadId
                if (-1 == downloadId) {
                    return;
                }

                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(downloadId);

                // The service is looked up from the receiver's own context argument, not from the
                // context passed to the constructor.
                DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                downloadManager.query(query);
            }
        }, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

}
