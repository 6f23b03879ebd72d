/*
 * Asks the media scanner to scan single files through a connection that starts connecting on
 * construction; an early scanFile request is parked and sent from onMediaScannerConnected, which
 * then clears it.
 */
package com.norvarix.game.arcade27idv;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

public class MediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {
    private MediaScannerConnection conn;
    private String filePath;
    private String mimeType;

    public MediaScanner(Context context) {
        conn = new MediaScannerConnection(context, this);
        conn.connect();
    }

    public void scanFile(String path, String mt) {
        if (conn.isConnected()) {
            conn.scanFile(path, mt);
        } else {
            // Only one request is parked; a second early call overwrites the first.
            filePath = path;
            mimeType = mt;
        }
    }

    public void onMediaScannerConnected() {
        if (filePath != null) {
            conn.scanFile(filePath, mimeType);
        }
        filePath = null;
        mimeType = null;
    }

    public void onScanCompleted(String path, Uri uri) {
    }
}
