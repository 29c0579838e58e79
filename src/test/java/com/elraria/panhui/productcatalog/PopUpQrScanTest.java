/*
 * Tests the batch scan screen. Typed batch ids are checked against the database, barcodes are fed
 * straight to the barcode processor reached by reflection, and the camera switch is read back from
 * a second screen. A found batch opens the item detail with an empty item id and closes the scan
 * screen.
 */
package com.elraria.panhui.productcatalog;

import android.content.Intent;
import android.util.SparseArray;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PopUpQrScanTest extends AppTestBase {

    private PopUpQrScan scan() {
        return Robolectric.buildActivity(PopUpQrScan.class).setup().get();
    }

    private void assertOpensBatch(PopUpQrScan scan, String batchId) {
        Intent detail = shadowOf(scan).getNextStartedActivity();
        assertEquals(PopUpItem.class.getName(), detail.getComponent().getClassName());
        assertEquals(batchId, detail.getStringExtra("BatchId"));
        assertEquals("", detail.getStringExtra("ItemId"));
        assertTrue(scan.isFinishing());
    }

    @Test
    public void typedBatchOpensItsDetailOrIsReportedMissing() {
        start();
        PopUpQrScan scan = scan();
        EditText batch = scan.findViewById(R.id.editTextBatchId);
        batch.setText("B9999-01");
        scan.findViewById(R.id.imageButtonSearchQrScan).performClick();
        // A missing batch gives a toast, clears the field, and keeps the typed value as the hint.
        assertEquals("Batch B9999-01 not found!", ShadowToast.getTextOfLatestToast());
        assertEquals("", batch.getText().toString());
        assertEquals("B9999-01", batch.getHint().toString());

        batch.setText("B3001-01");
        scan.findViewById(R.id.imageButtonSearchQrScan).performClick();
        assertOpensBatch(scan, "B3001-01");
    }

    @Test
    public void scannedBarcodeIsLookedUp() throws Exception {
        start();
        PopUpQrScan scan = scan();
        // Reflection reaches the Runnable inside the camera source, then the Detector inside it,
        // then the Detector's processor, without relying on field names.
        Detector<Barcode> detector = (Detector<Barcode>) fieldOfType(fieldOfType(scan.cameraSource, Runnable.class), Detector.class);
        Detector.Processor<Barcode> processor = (Detector.Processor<Barcode>) fieldOfType(detector, Detector.Processor.class);
        SparseArray<Barcode> codes = new SparseArray<>();
        Barcode code = new Barcode();
        code.displayValue = "B5001-01";
        codes.put(0, code);
        // two frames read before the first is handled
        processor.receiveDetections(new Detector.Detections<>(codes, new Frame.Metadata(), true));
        processor.receiveDetections(new Detector.Detections<>(codes, new Frame.Metadata(), true));
        shadowOf(getMainLooper()).idle();
        assertOpensBatch(scan, "B5001-01");
        // After the one detail intent has been consumed, no intent with a component is left, so
        // the second frame did not open another detail.
        assertNull(started(scan, i -> i.getComponent() != null));
        // The camera preview is hidden after a successful read.
        assertEquals(View.INVISIBLE, scan.findViewById(R.id.surfaceViewCameraScan).getVisibility());
    }

    @Test
    public void cameraSwitchIsRemembered() {
        start();
        ((Switch) scan().findViewById(R.id.switchCamera)).setChecked(false);
        // A newly opened scan screen shows the switch as off.
        assertFalse(((Switch) scan().findViewById(R.id.switchCamera)).isChecked());
    }

    private static Object fieldOfType(Object owner, Class<?> type) throws IllegalAccessException {
        // Walks up the superclasses so that inherited private fields are searched too, and returns
        // the first field value that is an instance of the type. Null values never match, because
        // isInstance returns false for null.
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                f.setAccessible(true);
                if (type.isInstance(f.get(owner))) return f.get(owner);
            }
        }
        // Fails the test and names both the type and the owner that were searched.
        throw new AssertionError("no " + type + " in " + owner);
    }
}
