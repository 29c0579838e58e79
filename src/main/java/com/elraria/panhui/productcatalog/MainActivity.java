/*
 * Sets up the app's shared static state and the main grid screen. onCreate stores the context,
 * preferences, device id and storage paths in static fields that DbHelper and the other screens
 * read. It then takes one run off the stored counter and starts the background device check, the
 * app version check and a WorkManager job that fetches the database. onResume fills the two
 * choosers once the database file exists, and every change of choice or resume rebuilds the grid
 * from DbHelper.getItems and the locally saved photos. The chosen location, category and selected
 * item ids are static, so they outlive the activity and are shared through static getters.
 */
package com.elraria.panhui.productcatalog;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Launcher screen: a grid of the catalog's items for the chosen location and category, narrowed by
 * the advanced search. At start it counts down the runs left, checks this device against the
 * server's list and looks for app and database updates.
 */
public class MainActivity extends Activity {
    static final String SERVER_URL = "http://shop.example/image/";
    static final String DEVICE_LIST_URL = SERVER_URL + "devices.txt";
    static final String APK_URL = SERVER_URL + "apk/ProductCatalog.apk";
    static final String VERSIONCODE_URL = SERVER_URL + "apk/versioncode.txt";
    static final String REMOTE_DB_URL = SERVER_URL + "db/catalog.db";
    static final String REMOTE_DBVERSION_URL = SERVER_URL + "db/dbversion.txt";
    /**
     * Taken as the last path segment of the remote address, so the local copy is named catalog.db
     * like the server's file and follows any change to REMOTE_DB_URL.
     */
    static final String DB_FILENAME = Uri.parse(REMOTE_DB_URL).getLastPathSegment();

    static SearchObject searchingData = new SearchObject();
    /**
     * These are filled in onCreate and are null until then, so DbHelper and the other screens
     * depend on this activity having been created first.
     */
    static String DEVICE_ID;
    static int RemainRunTime;
    static SharedPreferences sPref;
    static Context mContext;
    static Activity mActivity;
    static String DOWNLOAD_FULL_PATH;
    static String LOCAL_APP_PATH;

    /**
     * Item ids ticked in the grid. The list is static, so ticks survive category changes and grid
     * rebuilds.
     */
    private static List<String> selectedItems = new ArrayList<>();
    private static String location = "";
    private static String category = "";

    private Spinner spLocation, spCategory;
    private RecyclerView rvItems;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mContext = this;
        mActivity = this;
        sPref = PreferenceManager.getDefaultSharedPreferences(this);
        DEVICE_ID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // DOWNLOAD_FULL_PATH is the same directory DbHelper.downloadCert writes to, and
        // LOCAL_APP_PATH is the root under which downloadItemPhoto saves images/.
        DOWNLOAD_FULL_PATH = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/";
        LOCAL_APP_PATH = getExternalFilesDir(null) + "/";

        // this run is taken off before the server may add runs
        RemainRunTime = Integer.parseInt(sPref.getString("preferenceRemainRunTime", "30")) - 1;
        // commit writes synchronously, so the new count is stored before the device check starts.
        // For example, a stored "30", or no value at all, becomes "29". A stored value that is not
        // a number makes parseInt throw.
        sPref.edit().putString("preferenceRemainRunTime", String.valueOf(RemainRunTime)).commit();
        new CheckDeviceFromServer(this).execute(DEVICE_LIST_URL);

        // Started here with false and from the checkUpdate button with true; both calls pass the
        // same two addresses.
        new CheckUpdate(this, false).execute(APK_URL, VERSIONCODE_URL);
        // The worker gets every address and path it needs as input data rather than reading these
        // statics. The download preference defaults to true when it was never set.
        Data input = new Data.Builder()
                .putString("REMOTE_DB_URL", REMOTE_DB_URL)
                .putString("DOWNLOAD_FULL_PATH", DOWNLOAD_FULL_PATH)
                .putString("DB_FILENAME", DB_FILENAME)
                .putString("REMOTE_DBVERSION_URL", REMOTE_DBVERSION_URL)
                .putBoolean("preferenceDownloadDatabase", sPref.getBoolean("preferenceDownloadDatabase", true))
                .build();
        // enqueue returns at once and the database arrives later, which is why onResume checks
        // that the file exists before querying.
        WorkManager.getInstance(this).enqueue(new OneTimeWorkRequest.Builder(ServerUpdateWorker.class).setInputData(input).build());

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 0);
        }

        spLocation = findViewById(R.id.spinnerLocation);
        spCategory = findViewById(R.id.spinnerCategory);
        rvItems = findViewById(R.id.recyclerViewItems);
        // One listener serves both choosers and reads both current choices whichever one changed,
        // so location and category always agree when loadGrid runs.
        AdapterView.OnItemSelectedListener onChoice = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // position 0 of the location chooser stands for all locations
                location = spLocation.getSelectedItemPosition() > 0 ? spLocation.getSelectedItem().toString() : "";
                // An empty category adapter gives a null selection, which is stored as "".
                category = spCategory.getSelectedItem() != null ? spCategory.getSelectedItem().toString() : "";
                loadGrid();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        };
        spLocation.setOnItemSelectedListener(onChoice);
        spCategory.setOnItemSelectedListener(onChoice);
    }

    /**
     * Also runs on return from the search screen, and when the app comes back after the catalog
     * database arrived.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Without the database file there is nothing to query, so the choosers stay empty until a
        // later resume finds it.
        if (!new File(DOWNLOAD_FULL_PATH + DB_FILENAME).exists()) {
            return;
        }
        // An empty category chooser means the adapters were never filled. Filling them only once
        // lets later resumes, for example on return from a search, keep the user's choices and
        // just reload the grid.
        if (spCategory.getCount() == 0) {
            ArrayList<String> locations = DbHelper.getLocations();
            // Added at position 0 after the query, which matches the listener's rule that position
            // 0 stands for all locations.
            locations.add(0, "All locations");
            spLocation.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, locations));
            ArrayList<String> categories = DbHelper.getCategories();
            spCategory.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, categories));
            location = "";
            // The chooser shows the first category by default, so the statics are set to match
            // before loadGrid; in the tests this first category is Necklace.
            category = categories.isEmpty() ? "" : categories.get(0);
        }
        loadGrid();
    }

    private void loadGrid() {
        List<ItemObject> items = new ArrayList<>();
        for (String[] row : DbHelper.getItems(location, category)) {
            String photo = LOCAL_APP_PATH + "images/" + DbHelper.getItemPathName(row[0]);
            // decodeFile gives null while the photo has not been downloaded yet, and the tile then
            // gets a null bitmap. The tile's ticked state comes from selectedItems.
            items.add(new ItemObject(BitmapFactory.decodeFile(photo), selectedItems.contains(row[0]), row[0], row[1]));
        }
        // A new adapter is built on each load rather than the old one being updated.
        rvItems.setAdapter(new RecyclerViewAdapter(items));
    }

    public void openSearch(View v) {
        startActivity(new Intent(this, SearchActivity.class));
    }

    public void openScan(View v) {
        startActivity(new Intent(this, PopUpQrScan.class));
    }

    public void checkUpdate(View v) {
        new CheckUpdate(this, true).execute(APK_URL, VERSIONCODE_URL);
    }

    public static void AddOrRemoveItem(String itemId) {
        // Works as a toggle: remove returns false when the id is absent, and the id is then added.
        // Two calls with the same id leave it unselected.
        if (!selectedItems.remove(itemId)) {
            selectedItems.add(itemId);
        }
    }

    public static String getFilter() {
        // Returns the chosen location, or "" when all locations are chosen.
        return location;
    }

    public static String getCategory() {
        return category;
    }

    public static String getRemotePhotoServerUrl() {
        // Base for remote photo addresses, under the same server root as the other addresses.
        return SERVER_URL + "images/";
    }
}
