/*
 * Exercises the main screen against the served catalog. The tests cover grid contents by category
 * and location, ticks kept across reloads, narrowing by advanced search, the run counter and its
 * dialogs, and the database worker's record of the server's version. Several tests preset shared
 * preferences before starting, since the values are read as soon as the app launches. The tests
 * that use AppStart.launch instead of start wait for the background work themselves.
 */
package com.elraria.panhui.productcatalog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Arrays;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import stubs.AppStart;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTestBase {

    @Test
    public void gridFollowsLocationAndCategoryAndOpensDetail() {
        start();
        // The first category in sort order is chosen by default, which here gives the two necklace
        // items.
        assertEquals(Arrays.asList("NK20001", "NK20002"), tiles());
        choose(R.id.spinnerCategory, "Ring");
        assertEquals(Arrays.asList("RG10001", "RG10002", "RG10003", "RG10004"), tiles());
        choose(R.id.spinnerLocation, "VAULT");
        // Choosing VAULT keeps only the rings that have a batch there, and RG10004 becomes the
        // second tile.
        assertEquals(Arrays.asList("RG10001", "RG10004"), tiles());

        RecyclerView grid = main.findViewById(R.id.recyclerViewItems);
        // Child 1 is RG10004 from the list above, which the intent extra confirms.
        grid.getChildAt(1).performClick();
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(PopUpItem.class.getName(), detail.getComponent().getClassName());
        assertEquals("RG10004", detail.getStringExtra("ItemId"));
    }

    @Test
    public void selectionSurvivesReload() {
        start();
        RecyclerView grid = main.findViewById(R.id.recyclerViewItems);
        tiles();
        // Ticks the first Necklace tile. Switching to Ring and back rebuilds the grid from the
        // static selection, so only that tile is still ticked.
        grid.getChildAt(0).findViewById(R.id.photo_selected).performClick();
        choose(R.id.spinnerCategory, "Ring");
        choose(R.id.spinnerCategory, "Necklace");
        tiles();
        assertTrue(((CheckBox) grid.getChildAt(0).findViewById(R.id.photo_selected)).isChecked());
        assertFalse(((CheckBox) grid.getChildAt(1).findViewById(R.id.photo_selected)).isChecked());
    }

    @Test
    public void searchNarrowsGrid() {
        start();
        choose(R.id.spinnerCategory, "Ring");
        // The search runs while Ring is chosen, so its result lies within the Ring items.
        assertEquals(Arrays.asList("RG10003"), search(s -> ((EditText) s.findViewById(R.id.etSearchItemId)).setText("RG10003")));
    }

    @Test
    public void runCounterGoesDownEachStartWhileTheDeviceListRefuses() {
        start();
        // The default of 30 minus this run. With this many runs left, no "You can run this app"
        // dialog appears.
        assertEquals("29", MainActivity.sPref.getString("preferenceRemainRunTime", ""));
        assertNull(dialogSaying("You can run this app"));
        start();
        assertEquals("28", MainActivity.sPref.getString("preferenceRemainRunTime", ""));
    }

    @Test
    public void fewRunsLeftOffersAnAccessRequest() {
        // The stored 10 becomes 9 at start, and the dialog reports that number.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("preferenceRemainRunTime", "10").commit();
        start();
        AlertDialog offer = dialogSaying("You can run this app 9 times");
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        Intent mail = started(main, i -> Intent.ACTION_SEND.equals(i.getAction()));
        // String.valueOf keeps the check working when DEVICE_ID is null.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(String.valueOf(MainActivity.DEVICE_ID)));
    }

    @Test
    public void noRunsLeftClosesTheApp() {
        // The stored 1 becomes 0 at start.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("preferenceRemainRunTime", "1").commit();
        start();
        dialogSaying("not authorized").getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void databaseUpdateStoresTheServersVersion() {
        start();
        // The worker stored the version read from the server, and existsBatch shows that the
        // downloaded file can be queried.
        assertEquals("20261201", MainActivity.sPref.getString("preferenceLastDbUpdateDate", ""));
        assertTrue(DbHelper.existsBatch("B1001-01"));
    }

    @Test
    public void failedDatabaseDownloadIsNotTakenForTheServersVersion() {
        // Moving the served file aside makes the download fail, and the finally block puts it back
        // for later tests.
        File served = new File("target/www/image/db/catalog.db"), aside = new File("target/www/image/db/catalog.db.aside");
        assertTrue(served.renameTo(aside));
        try {
            main = AppStart.launch().get();
            // Waits for DownloadManager's completion broadcast. The next idle lets its receiver
            // run before the preference is checked.
            assertTrue(AppStart.idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                    .anyMatch(i -> DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(i.getAction()))));
            shadowOf(getMainLooper()).idle();
            assertEquals("", MainActivity.sPref.getString("preferenceLastDbUpdateDate", ""));
        } finally {
            aside.renameTo(served);
        }
    }

    @Test
    public void databaseAtTheServersVersionIsNotFetchedAgain() {
        // Preset to the server's version, so the worker finds nothing newer to fetch.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("preferenceLastDbUpdateDate", "20261201").commit();
        main = AppStart.launch().get();
        assertTrue(AppStart.idleUntil(() -> {
            try {
                // Waits until the worker, tagged with its class name, has succeeded.
                return WorkManager.getInstance(main).getWorkInfosByTag(ServerUpdateWorker.class.getName()).get().get(0).getState() == WorkInfo.State.SUCCEEDED;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }));
        // No download request was ever made.
        assertEquals(0, shadowOf((DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
    }

    private AlertDialog dialogSaying(String text) {
        for (Dialog d : ShadowAlertDialog.getShownDialogs()) {
            // String.valueOf covers a dialog whose message is null.
            if (d instanceof AlertDialog && String.valueOf(shadowOf((AlertDialog) d).getMessage()).contains(text)) return (AlertDialog) d;
        }
        return null;
    }
}
