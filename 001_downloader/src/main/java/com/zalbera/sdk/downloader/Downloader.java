/*
 * Starts one DownloadManager download of url into file and registers a DownloadBroadcast to follow
 * it. download() enqueues the request and builds the receiver with the returned id. It then wires
 * in the caller's status listener and its own uninstall as the release hook, and registers the
 * receiver on the stored context. The receiver later calls uninstall to unregister itself once the
 * download fails, succeeds or disappears.
 */
package com.zalbera.sdk.downloader;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.Context;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;

import java.io.File;
import java.util.Objects;

/**
 * 使用 DownloadManager 下载
 */
public class Downloader {

    private Context context;
    private String url;
    private File file;
    private long downloadId;
    private DownloadBroadcast mDownloadBroadcast;
    private DownloadBroadcast.OnDownloadFinishListener onDownloadFinishListener;

    @SuppressLint({"SimpleDateFormat", "InflateParams"})
    public Downloader(Context context, File file, String url, DownloadBroadcast.OnDownloadFinishListener onDownloadFinishListener) {
        this.context = context;
        this.file = file;
        this.url = url;
        this.onDownloadFinishListener = onDownloadFinishListener;
    }

    @SuppressLint({"SimpleDateFormat"})
    public void download() {
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        // The notification stays visible while the download runs and after it completes.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        //下载路径
        request.setDestinationUri(Uri.fromFile(file));
        // Below KitKat nothing is enqueued, and the receiver is built with downloadId's previous
        // value, which is 0 for a fresh instance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            downloadId = Objects.requireNonNull(downloadManager).enqueue(request);
        }
        /*注册广播，监听是否下载完成*/
        IntentFilter intentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // These two actions are delivered to the receiver, but it ignores them because onReceive
        // only handles ACTION_DOWNLOAD_COMPLETE.
        intentFilter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
        intentFilter.addAction(DownloadManager.ACTION_VIEW_DOWNLOADS);
        mDownloadBroadcast = new DownloadBroadcast(downloadId);
        mDownloadBroadcast.setOnDownloadFinishListener(onDownloadFinishListener);
        mDownloadBroadcast.setOnBroadcastUninstallListener(this::uninstall);
        context.registerReceiver(mDownloadBroadcast, intentFilter);
    }

    @SuppressLint({"SimpleDateFormat"})
    private void uninstall() {
        // Uses the same context as registration; a second call for the same registration makes
        // Android throw IllegalArgumentException.
        context.unregisterReceiver(mDownloadBroadcast);
    }


}
