/*
 * Passes the content Uri of a finished media scan to the held NotificationSoundSetter; the scanned
 * file path is not used. The Uri is null when the scan fails.
 */
package app.browser3;

import android.media.MediaScannerConnection;
import android.net.Uri;

import com.lanvaria.tornv2301860.model.NotificationSoundSetter;

public final class ScanCallback implements MediaScannerConnection.OnScanCompletedListener {
    public final NotificationSoundSetter callback;

    public ScanCallback(NotificationSoundSetter notificationSoundSetter) {
        this.callback = notificationSoundSetter;
    }

    @Override
    public final void onScanCompleted(String str, Uri uri) {
        this.callback.invoke(uri);
    }
}
