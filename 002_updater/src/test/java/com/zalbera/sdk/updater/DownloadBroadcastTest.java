/*
 * Checks that a DownloadBroadcast built for download ID 7 passes only the completion broadcast
 * carrying that ID to its listener.
 */
package com.zalbera.sdk.updater;

import static org.junit.Assert.assertEquals;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DownloadBroadcastTest {

    /**
     * Incremented by the listener lambda once for each broadcast the receiver accepts.
     */
    private int finished;

    private void complete(Context context, long id) {
        context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void onlyItsOwnDownloadReachesTheListener() {
        Context context = RuntimeEnvironment.getApplication();
        DownloadBroadcast broadcast = new DownloadBroadcast(7);
        broadcast.setOnDownloadFinishListener(() -> finished++);
        context.registerReceiver(broadcast, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        // ID 8 differs from the constructor's 7, so the count stays 0; the later broadcast with 7
        // raises it to 1.
        complete(context, 8);
        assertEquals(0, finished);

        complete(context, 7);
        assertEquals(1, finished);
    }
}
