/*
 * Media scan listener that only writes a warning-level log entry and flushes the logger; neither
 * the path nor the Uri is kept.
 */
package app.browser3;

import android.media.MediaScannerConnection;
import android.net.Uri;

import java.util.Objects;

import logging.Logger;

public final class ScanLogger implements MediaScannerConnection.OnScanCompletedListener {
    @Override
    public final void onScanCompleted(String str, Uri uri) {
        Logger.tree.warn(new Object[0]);
        Objects.toString(uri);
        Logger.tree.flush();
    }
}
