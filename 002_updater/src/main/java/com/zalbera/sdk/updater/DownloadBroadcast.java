/*
 * Listens for DownloadManager completion broadcasts and calls a listener only when the finished
 * download's ID equals the one given to the constructor. Broadcasts with other actions, or for
 * other downloads, are ignored.
 */
package com.zalbera.sdk.updater;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class DownloadBroadcast extends BroadcastReceiver {
    /**
     * 下载的应用唯一ID
     */
    private long id;
    /**
     * Must be set before a matching completion arrives, because onReceive calls it without a null
     * check.
     */
    private OnDownloadFinishListener onDownloadFinishListener;

    public void setOnDownloadFinishListener(OnDownloadFinishListener onDownloadFinishListener) {
        this.onDownloadFinishListener = onDownloadFinishListener;
    }

    public DownloadBroadcast(long id) {
        this.id = id;
    }

    @SuppressLint("SimpleDateFormat")
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
            // 获取完成下载任务的ID
            long downloadApkId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L);
            // A broadcast with no ID extra reads as -1, so it only matches if the stored ID is
            // also -1.
            if (downloadApkId == id) {
                onDownloadFinishListener.OnDownloadFinish();
            }
        }
    }

    public interface OnDownloadFinishListener {
        void OnDownloadFinish();
    }
}
