/*
 * Drives a Downloader under Robolectric against the shadow DownloadManager. Setup enqueues one
 * request and records each listener callback as a "status code" string. Each test then fakes
 * completion broadcasts to check which callbacks fire, which toast appears and when the receiver
 * is unregistered.
 */
package com.zalbera.sdk.downloader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {

    private static final String URL = "https://example.com/app.apk";

    /**
     * Callbacks in arrival order, such as "running 0" then "pending 0"; tests compare the whole
     * list.
     */
    private final List<String> calls = new ArrayList<>();
    private Application application;
    private DownloadManager downloadManager;
    private File file;
    /**
     * Download ID of the one enqueued request, read back from the query rather than assumed.
     */
    private long id;

    @Before
    public void download() {
        application = RuntimeEnvironment.getApplication();
        downloadManager = (DownloadManager) application.getSystemService(Context.DOWNLOAD_SERVICE);
        file = new File(application.getCacheDir(), "app.apk");
        new Downloader(application, file, URL, new DownloadBroadcast.OnDownloadFinishListener() {
            public void OnDownloadSuccessful(int code) { calls.add("successful " + code); }
            public void OnDownloadFailed(int code) { calls.add("failed " + code); }
            public void OnDownloadRunning(int code) { calls.add("running " + code); }
            public void OnDownloadPending(int code) { calls.add("pending " + code); }
            public void OnDownloadPaused(int code) { calls.add("paused " + code); }
        }).download();
        // An unfiltered query must return exactly one row, showing that download() enqueued a
        // single request.
        try (Cursor cursor = downloadManager.query(new DownloadManager.Query())) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            id = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
        }
    }

    /**
     * The status is always set on the request stored under id, while the broadcast carries
     * downloadId. Passing id + 1 therefore sends a broadcast whose own request looks finished but
     * names another download.
     */
    private void complete(long downloadId, int status) {
        shadowOf(shadowOf(downloadManager).getRequest(id)).setStatus(status);
        application.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, downloadId));
        // Broadcasts are delivered on the main looper; without idling it, the receiver would not
        // run before the assertions.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Number of receivers still registered on the application; it drops to 0 once the downloader's
     * receiver is removed.
     */
    private int registered() {
        return shadowOf(application).getRegisteredReceivers().size();
    }

    @Test
    public void downloadEnqueuesRequestAndReportsSuccess() {
        DownloadManager.Request request = shadowOf(downloadManager).getRequest(id);
        assertEquals(Uri.parse(URL), shadowOf(request).getUri());
        assertEquals(Uri.fromFile(file), shadowOf(request).getDestination());
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED,
                shadowOf(request).getNotificationVisibility());
        assertEquals(1, registered());

        complete(id, DownloadManager.STATUS_SUCCESSFUL);

        assertEquals(List.of("successful 0"), calls);
        assertEquals("下载完成:0", ShadowToast.getTextOfLatestToast());
        assertEquals(0, registered());
    }

    @Test
    public void onlyTerminalStatusesUnregisterAndOtherIdsAreIgnored() {
        // A successful status under a foreign ID must record nothing and must leave the receiver
        // registered.
        complete(id + 1, DownloadManager.STATUS_SUCCESSFUL);
        complete(id, DownloadManager.STATUS_RUNNING);
        complete(id, DownloadManager.STATUS_PENDING);
        complete(id, DownloadManager.STATUS_PAUSED);
        assertEquals(List.of("running 0", "pending 0", "paused 0"), calls);
        assertEquals(1, registered());

        // Failure ends the download like success: it is reported, and the receiver count falls
        // from 1 to 0.
        complete(id, DownloadManager.STATUS_FAILED);

        assertEquals("failed 0", calls.get(3));
        assertEquals(0, registered());
    }
}
