package com.melvarel.sdk;

import android.graphics.Bitmap;

/**
 * Callback run on the main thread with the downloaded image, null when the download failed.
 */
public interface AfterDownload {

    void onAfterDownload(Bitmap image);
}
