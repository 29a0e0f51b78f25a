/*
 * Reacts to system download broadcasts for one DownloadManager id, looks up that download's
 * current row and reports its status. Each handled status shows a short toast and calls the
 * matching OnDownloadFinishListener method. Failure, success and a missing row also call
 * OnBroadcastUninstallListener, which the owner uses to unregister this receiver. Both listeners
 * must be set before a matching broadcast arrives, because onReceive calls them directly.
 */
package com.zalbera.sdk.downloader;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.Toast;

/**
 * 下载状态广播接收器
 */
public class DownloadBroadcast extends BroadcastReceiver {

    /**
     * Gets one callback per handled broadcast, with the row's COLUMN_REASON value passed as the
     * code.
     */
    private OnDownloadFinishListener onDownloadFinishListener;
    /**
     * Called only for failed, successful or vanished downloads; paused, pending and running leave
     * the receiver registered for a later broadcast.
     */
    private OnBroadcastUninstallListener onBroadcastUninstallListener;
    /**
     * Download id fixed at construction; broadcasts carrying any other id are ignored.
     */
    private long id;

    public void setOnDownloadFinishListener(OnDownloadFinishListener onDownloadFinishListener) {
        this.onDownloadFinishListener = onDownloadFinishListener;
    }

    public void setOnBroadcastUninstallListener(OnBroadcastUninstallListener onBroadcastUninstallListener) {
        this.onBroadcastUninstallListener = onBroadcastUninstallListener;
    }

    public DownloadBroadcast(long id) {
        this.id = id;
    }

    @SuppressLint({"SimpleDateFormat"})
    @Override
    public void onReceive(Context context, Intent intent) {
        //判断是否下载完成
        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
            //检查是否是当前的下载任务
            if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) == id) {
                // Reached only when EXTRA_DOWNLOAD_ID equals id; a broadcast without the extra
                // reads as -1 and so passes only if id is -1.
                DownloadManager dManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(id);
                Cursor cur;
                // A null cursor ends handling silently. An empty one means the download was removed
                // (e.g. cancelled), so the receiver is unregistered with no toast or status callback.
                if ((cur = dManager.query(query)) != null && cur.moveToFirst()) {
                    // Status and reason come from the single row selected by the id filter; every
                    // toast shows the status label followed by the raw reason number.
                    int status = cur.getInt(cur.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    int reason = cur.getInt(cur.getColumnIndex(DownloadManager.COLUMN_REASON));
                    switch (status) {
                        case DownloadManager.STATUS_FAILED:
                            Toast.makeText(context, "下载失败:"+reason, Toast.LENGTH_SHORT).show();
                            onDownloadFinishListener.OnDownloadFailed(reason);
                            // Failure is terminal, so the receiver is released after the failure
                            // callback has run.
                            onBroadcastUninstallListener.OnUninstall();
                            break;
                        case DownloadManager.STATUS_PAUSED:
                            Toast.makeText(context, "下载暂停:"+reason, Toast.LENGTH_SHORT).show();
                            onDownloadFinishListener.OnDownloadPaused(reason);
                            break;
                        case DownloadManager.STATUS_PENDING:
                            Toast.makeText(context, "等待下载:"+reason, Toast.LENGTH_SHORT).show();
                            onDownloadFinishListener.OnDownloadPending(reason);
                            break;
                        case DownloadManager.STATUS_RUNNING:
                            Toast.makeText(context, "下载中:"+reason, Toast.LENGTH_SHORT).show();
                            onDownloadFinishListener.OnDownloadRunning(reason);
                            break;
                        case DownloadManager.STATUS_SUCCESSFUL:
                            Toast.makeText(context, "下载完成:"+reason, Toast.LENGTH_SHORT).show();
                            onDownloadFinishListener.OnDownloadSuccessful(reason);
                            onBroadcastUninstallListener.OnUninstall();
                            break;
                        default:
                            // Any other status value produces no toast, no callback and no
                            // unregistering.
                            break;
                    }
                } else if (cur != null) {
                    onBroadcastUninstallListener.OnUninstall();
                }
                // Closed on both branches, including the empty-cursor case, because the query
                // opened it.
                if (cur != null) {
                    cur.close();
                }
            }
        }
    }

    /**
     * One method per DownloadManager STATUS_* value; each code is the COLUMN_REASON of that
     * download's row.
     */
    public interface OnDownloadFinishListener {
        void OnDownloadSuccessful(int code);

        void OnDownloadFailed(int code);

        void OnDownloadRunning(int code);

        void OnDownloadPending(int code);

        void OnDownloadPaused(int code);
    }

    /**
     * Lets the receiver ask its owner to unregister it; Downloader binds this to its own uninstall
     * method.
     */
    public interface OnBroadcastUninstallListener {
        void OnUninstall();
    }

}
