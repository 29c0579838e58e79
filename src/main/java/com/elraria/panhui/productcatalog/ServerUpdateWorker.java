/*
 * Runs as a background job that checks a server for a newer database version and, if one exists,
 * queues a download through the system DownloadManager. doWork reads the URLs, paths and network
 * preference from its input data and the local version from MainActivity's shared preferences. It
 * then fetches the server's version from the first line of a remote file and compares the two as
 * integers. Only the broadcast receiver stores the new version, after the queued download reports
 * success, so doWork returns success before the download has finished.
 */
package com.elraria.panhui.productcatalog;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.support.annotation.NonNull;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.File;
import java.util.concurrent.ExecutionException;

public class ServerUpdateWorker extends Worker {

    private String REMOTE_DB_URL;
    private String REMOTE_DBVERSION_URL;
    private String DOWNLOAD_FULL_PATH;
    private String DB_FILENAME;
    /**
     * Parsed from a string preference, with the built-in default used when nothing is stored. A
     * stored value that is not an integer makes parseInt throw.
     */
    private int CURRENT_DB_VERSION;
    /**
     * Kept in a field because the receiver saves it later, after the download completes.
     */
    private String serverDbVersionCode = "";
    private boolean preferenceDownloadDatabase;
    /**
     * Set by enqueue and compared by the receiver to pick out its own download.
     */
    private long DownloadIdRef;
    private Context ctx;

    public ServerUpdateWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        REMOTE_DB_URL = getInputData().getString("REMOTE_DB_URL");
        DOWNLOAD_FULL_PATH = getInputData().getString("DOWNLOAD_FULL_PATH");
        DB_FILENAME = getInputData().getString("DB_FILENAME");
        REMOTE_DBVERSION_URL = getInputData().getString("REMOTE_DBVERSION_URL");
        CURRENT_DB_VERSION = Integer.parseInt(MainActivity.sPref.getString("preferenceLastDbUpdateDate", "20170101"));
        // When the key is absent the default is true, which allows mobile data as well as Wi-Fi.
        preferenceDownloadDatabase = getInputData().getBoolean("preferenceDownloadDatabase", true);

        ctx = getApplicationContext();
        serverDbVersionCode = getSrvDbVerCode();
        // A null result from a failed fetch skips the download. Otherwise the numbers are
        // compared: with 5 stored, a server line of "7" starts a download and "5" does nothing. A
        // line that is not an integer makes valueOf throw.
        if (serverDbVersionCode != null && CURRENT_DB_VERSION < Integer.valueOf(serverDbVersionCode)) {
            // server has a newer database
            DownloadDb();
        }

        return Result.success();
    }

    private String getSrvDbVerCode() { // Get Server DB version
        String rStr = null;
        try {
            // get() blocks this worker thread until the task delivers its result. If the wait is
            // interrupted or the task fails, the error is printed and null is returned.
            rStr = new DbHelper.httpGetFileFirstLine().execute(REMOTE_DBVERSION_URL).get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        return rStr;
    }

    private void DownloadDb() {

        Uri remoteUri = Uri.parse(REMOTE_DB_URL);

        String fname = remoteUri.getLastPathSegment();
        // The two strings are joined without a separator, so DOWNLOAD_FULL_PATH must end with one
        // for this to name the intended file.
        File f = new File(DOWNLOAD_FULL_PATH + DB_FILENAME);
        if (f.exists()) {
            f.delete();
        }

        DownloadManager dm = (DownloadManager)ctx.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(remoteUri);
        // The file is saved in the app's external-files Downloads folder, under the last path
        // segment of the remote URL.
        request.setDestinationInExternalFilesDir(ctx, Environment.DIRECTORY_DOWNLOADS, fname);
        // true allows both mobile data and Wi-Fi, and false restricts the download to Wi-Fi.
        if (preferenceDownloadDatabase)
        {
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
        } else {
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
        }

        // The download runs inside the system service, and the returned id is how its completion
        // is recognised later.
        DownloadIdRef = dm.enqueue(request);

        // Registered on the application context, so the receiver can still fire after doWork has
        // returned. It unregisters itself once its download has ended.
        ctx.registerReceiver(br, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    /**
     * Created with each worker instance, and reads the id and version code that doWork stored in
     * this instance's fields.
     */
    BroadcastReceiver br = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            //check if the broadcast message is for our Enqueued download
            long downloadRefId = intent.getLongExtra(
                    DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            // Completion broadcasts cover every download in the system, and a failed download
            // sends one too; only a successful end of the one enqueued here advances the stored
            // version, so a failed one is tried again at the next run.
            if(downloadRefId == DownloadIdRef)
            {
                // Queries the download's own record so its final status can be checked.
                Cursor c = ((DownloadManager)ctx.getSystemService(Context.DOWNLOAD_SERVICE)).query(new DownloadManager.Query().setFilterById(DownloadIdRef));
                if (c.moveToFirst() && c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL)
                    MainActivity.sPref.edit().putString("preferenceLastDbUpdateDate", serverDbVersionCode).apply();
                // The cursor is closed whether or not the download succeeded.
                c.close();
                ctx.unregisterReceiver(this);
            }
        }
    };
}
