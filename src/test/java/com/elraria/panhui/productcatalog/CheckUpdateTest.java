/*
 * Drives the manual update button. The test checks that a progress dialog shows the download
 * message and closes at 100 percent, that a package whose signature differs from the app's is
 * refused with the no-update message, that its file is deleted, and that none of the intents
 * started has a data type set.
 */
package com.elraria.panhui.productcatalog;

import android.app.ProgressDialog;
import android.os.Environment;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import stubs.AppStart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CheckUpdateTest extends AppTestBase {

    @Test
    public void newerVersionIsDownloadedAndRefusedWhenItsSignatureDiffers() {
        start();
        main.checkUpdate(null);
        ProgressDialog progress = (ProgressDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.msg_dl_upd), shadowOf(progress).getMessage().toString());
        // Becomes true only once the progress dialog has closed.
        assertTrue(AppStart.idleUntil(() -> !progress.isShowing()));
        assertEquals(100, progress.getProgress());
        // the stand-in serves the unsigned package that the build makes, so it is not this app's
        assertEquals(main.getString(R.string.msg_no_upd), ShadowToast.getTextOfLatestToast());
        assertFalse(new File(main.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "update.apk").exists());
        // Drains every intent the main screen started and checks that each one lacks a data type.
        while (shadowOf(main).peekNextStartedActivity() != null) {
            assertNull(shadowOf(main).getNextStartedActivity().getType());
        }
    }
}
