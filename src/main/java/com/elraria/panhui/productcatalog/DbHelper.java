/*
 * Gives read-only access to the downloaded catalog database and queues file downloads with the
 * system DownloadManager. Each query opens its own connection through OpenDB, reads its cursor to
 * the end, and closes both before it returns, so callers get plain lists and no open handles.
 * getItems joins the batch and collection tables and appends the advanced-search conditions from
 * getFilter, so its result depends on SearchActivity's static search state at the moment of the
 * call. Photo and certificate downloads share one private helper; the two differ only in
 * destination directory and subfolder.
 */
package com.elraria.panhui.productcatalog;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Reads the catalog database that ServerUpdateWorker downloads, and fetches item photos and
 * certificates through DownloadManager.
 */
public class DbHelper {

    /**
     * The caller closes the database.
     */
    public static SQLiteDatabase OpenDB() {
        // The path comes from MainActivity's static fields, which its onCreate sets, so the
        // launcher screen must have been created first. Because the database is opened read-only,
        // a missing file makes openDatabase throw rather than create an empty database.
        return SQLiteDatabase.openDatabase(MainActivity.DOWNLOAD_FULL_PATH + MainActivity.DB_FILENAME, null, SQLiteDatabase.OPEN_READONLY);
    }

    // first column of every row, in query order
    private static ArrayList<String> getList(String sql, String... args) {
        ArrayList<String> list = new ArrayList<>();
        SQLiteDatabase db = OpenDB();
        // args are bound to the ? placeholders in order, so an empty varargs array suits a query
        // that has no placeholders.
        Cursor c = db.rawQuery(sql, args);
        while (c.moveToNext()) {
            list.add(c.getString(0));
        }
        c.close();
        db.close();
        return list;
    }

    public static ArrayList<String> getMetalToneAdapter() {
        // Rows with an empty value are excluded so a chooser never shows a blank entry, and
        // distinct with order by gives one sorted entry per value. The other four list queries
        // below follow the same pattern.
        return getList("select distinct MetalTone from sqliteBatchTag_nj where MetalTone != '' order by MetalTone");
    }

    public static ArrayList<String> getProductShapeAdapter() {
        return getList("select distinct ProductShape from sqliteBatchTag_nj where ProductShape != '' order by ProductShape");
    }

    public static ArrayList<String> getCollectionAdapter() {
        return getList("select distinct Collection from sqliteCollection_nj where Collection != '' order by Collection");
    }

    public static ArrayList<String> getLocations() {
        return getList("select distinct OnHandLocation from sqliteBatchTag_nj where OnHandLocation != '' order by OnHandLocation");
    }

    public static ArrayList<String> getCategories() {
        return getList("select distinct Category from sqliteBatchTag_nj where Category != '' order by Category");
    }

    /**
     * Item id and its locations for each item in the chosen location and category that meets the
     * advanced search.
     */
    public static ArrayList<String[]> getItems(String location, String category) {
        ArrayList<String[]> items = new ArrayList<>();
        SQLiteDatabase db = OpenDB();
        // group by ItemId with group_concat(distinct …) folds an item's many batches into one row.
        // For example, batches of one item in SHOWROOM, VAULT and VAULT give a single row whose
        // second column holds the two locations joined by commas. The left join keeps items that
        // have no collection row.
        String sql = "select a.ItemId, group_concat(distinct a.OnHandLocation) "
                + "from sqliteBatchTag_nj a "
                + "left join sqliteCollection_nj b on a.ItemId = b.ItemId "
                + "where Category = ?"
                + (location.length() > 0 ? " and OnHandLocation = ?" : "")
                + getFilter()
                + " group by a.ItemId order by a.ItemId";
        Cursor c = db.rawQuery(sql, location.length() > 0 ? new String[]{category, location} : new String[]{category});
        while (c.moveToNext()) {
            items.add(new String[]{c.getString(0), c.getString(1)});
        }
        c.close();
        db.close();
        return items;
    }

    /**
     * The advanced-search conditions, or "" while no search was made.
     */
    public static String getFilter() {
        return SearchActivity.mySearchingData == null ? "" : SearchActivity.getWhereClause();
    }

    public static String getItemPathName(String itemId) {
        // The same name is used as the download subpath in downloadItemPhoto and by
        // MainActivity.loadGrid to read the photo back, so a change here changes both ends
        // together.
        return itemId + ".jpg";
    }

    public static void downloadItemPhoto(Context ctx, String url, String itemId, boolean allowMobile) {
        // A null directory type puts the photo under the root of the app's external files
        // directory, in images/. That is the folder loadGrid reads through LOCAL_APP_PATH.
        download(ctx, url, null, "images/" + getItemPathName(itemId), allowMobile);
    }

    public static void downloadCert(Context ctx, String url, String fileName, boolean allowMobile) {
        // Certificates go under the app's external Downloads directory, which is the directory
        // held in MainActivity.DOWNLOAD_FULL_PATH, in a cert subfolder.
        download(ctx, url, Environment.DIRECTORY_DOWNLOADS, "cert/" + fileName, allowMobile);
    }

    private static void download(Context ctx, String url, String dirType, String subPath, boolean allowMobile) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setDestinationInExternalFilesDir(ctx, dirType, subPath);
        // When allowMobile is false, only Wi-Fi is allowed, so the download waits until Wi-Fi is
        // available.
        request.setAllowedNetworkTypes(allowMobile ? DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI : DownloadManager.Request.NETWORK_WIFI);
        ((DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
    }

    public static boolean existsBatch(String batchId) {
        SQLiteDatabase db = OpenDB();
        // queryNumEntries counts matching rows with the id bound as an argument, and the
        // connection is closed before the count is turned into a boolean.
        long n = DatabaseUtils.queryNumEntries(db, "sqliteBatchTag_nj", "BatchId = ?", new String[]{batchId});
        db.close();
        return n > 0;
    }

    /**
     * First line of the text at the given address, or null when it cannot be read.
     */
    public static class httpGetFileFirstLine extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... urls) {
            try {
                // Only the first address passed to execute is used.
                HttpURLConnection conn = (HttpURLConnection) new URL(urls[0]).openConnection();
                // Any status other than 200 gives the same null result as a read failure.
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                // readLine returns null for an empty body, so an empty file and a failure look the
                // same to the caller.
                String line = br.readLine();
                br.close();
                return line;
            } catch (IOException e) {
                return null;
            }
        }
    }
}
