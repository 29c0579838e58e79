package stubs;

import android.app.DownloadManager;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import static org.robolectric.Shadows.shadowOf;

/**
 * Host stand-in for Android's DownloadManager under Robolectric, whose own shadow only records
 * requests: this one really fetches the request's address over HTTP into its destination, then
 * broadcasts ACTION_DOWNLOAD_COMPLETE with the download's id on the main looper.
 */
@Implements(DownloadManager.class)
public class ShadowDownloads extends ShadowDownloadManager {

    @Implementation
    @Override
    protected long enqueue(DownloadManager.Request request) {
        long id = super.enqueue(request);
        ShadowRequest shadow = shadowOf(request);
        new Thread(() -> {
            try (InputStream in = new URL(shadow.getUri().toString()).openStream()) {
                File dest = new File(shadow.getDestination().getPath());
                dest.getParentFile().mkdirs();
                Files.copy(in, dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
                shadow.setStatus(DownloadManager.STATUS_SUCCESSFUL);
            } catch (Exception e) {
                shadow.setStatus(DownloadManager.STATUS_FAILED);
            }
            new Handler(Looper.getMainLooper()).post(() -> RuntimeEnvironment.getApplication().sendBroadcast(
                    new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id)));
        }).start();
        return id;
    }
}
