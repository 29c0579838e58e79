/*
 * Lets the user find a batch by typing its id or by scanning a Code 128, Code 39 or QR barcode,
 * then opens PopUpItem for that batch. A barcode detector feeds a CameraSource that previews into
 * a SurfaceView. The camera starts when the surface is created and stops when it is destroyed, so
 * showing or hiding the surface turns scanning on or off. A detection fills the text field, hides
 * the surface and clicks the search button. That button either opens the item popup and closes
 * this screen, or shows an error and shows the surface again.
 */
package com.elraria.panhui.productcatalog;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.Toast;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.IOException;

public class PopUpQrScan extends Activity {

    /**
     * Created in onCreate, started and stopped by the surface callbacks, and released in
     * onDestroy.
     */
    CameraSource cameraSource;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.popup_qr_scan);

        ImageButton ibCloseQrScan = findViewById(R.id.imageButtonCloseQrScan);
        ibCloseQrScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });


        final Switch swCamera = findViewById(R.id.switchCamera);
        // The camera is on by default when the preference has never been saved.
        swCamera.setChecked(MainActivity.sPref.getBoolean("QrScanCameraSwitch", true));

        final EditText etBatchId = findViewById(R.id.editTextBatchId);
        final SurfaceView svCameraScan = findViewById(R.id.surfaceViewCameraScan);

        final ImageButton ibSearchQrScan = findViewById(R.id.imageButtonSearchQrScan);
        ibSearchQrScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String batchId = etBatchId.getText().toString();

                // Only a batch that DbHelper finds is handed to PopUpItem, which is opened with an
                // empty item id so it takes its batch-id query.
                if (DbHelper.existsBatch(batchId)) {
                    Intent popupIntent = new Intent(MainActivity.mActivity, PopUpItem.class);
                    popupIntent.putExtra("ItemId", "");
                    popupIntent.putExtra("BatchId", etBatchId.getText().toString());
                    startActivity(popupIntent);

                    finish();
                } else {
                    Toast t = Toast.makeText(MainActivity.mContext,
                            String.format("Batch %s not found!", batchId),
                            Toast.LENGTH_LONG);
                    t.setGravity(Gravity.CENTER, 0, 0);
                    t.show();

                    // When the lookup misses, the surface is shown again if the switch is on,
                    // which restarts the camera for another scan. The field is cleared and the
                    // failed id is kept as its hint.
                    svCameraScan.setVisibility(swCamera.isChecked() ? View.VISIBLE : View.INVISIBLE);

                    etBatchId.setText("");
                    etBatchId.setHint(batchId);
                }
            }
        });


        final BarcodeDetector barcodeDetector = new BarcodeDetector.Builder(this)
                .setBarcodeFormats(Barcode.CODE_128 | Barcode.CODE_39 | Barcode.QR_CODE)
                .build();

        barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void release() {

            }

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                final SparseArray<Barcode> barCodes = detections.getDetectedItems();

                // Detections arrive off the UI thread, so the view work is posted to the UI thread
                // through the text field.
                if (barCodes.size() != 0) {
                    etBatchId.post(new Runnable() {
                        @Override
                        public void run() {
                            // Frames read before the first one was handled are dropped: its scan
                            // hid the surface.
                            if (svCameraScan.getVisibility() != View.VISIBLE) return;
                            // When several barcodes are in view, only the first one in the array
                            // is used.
                            String barcodeStr = barCodes.valueAt(0).displayValue;
                            etBatchId.setText(barcodeStr);

                            svCameraScan.setVisibility(View.INVISIBLE);

                            // Reuses the search button's handler, so scanning and typing follow
                            // the same lookup path.
                            ibSearchQrScan.performClick();
                        }
                    });
                }
            }
        });

        cameraSource = new CameraSource.Builder(this, barcodeDetector)
                .setRequestedPreviewSize(400, 400)
                .setAutoFocusEnabled(true)
                .build();

        svCameraScan.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                try {

                    // The permission is only checked here, never requested. Without it the surface
                    // stays blank.
                    if (ActivityCompat.checkSelfPermission(PopUpQrScan.this.getBaseContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

                        return;
                    }

                    cameraSource.start(holder);
                } catch (IOException ie) {

                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Hiding the surface destroys it, which stops the camera until the surface is
                // shown again.
                cameraSource.stop();
            }
        });



        swCamera.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // The choice is saved so the next scan screen opens with the same switch state.
                MainActivity.sPref.edit().putBoolean("QrScanCameraSwitch", b).apply();

                svCameraScan.setVisibility(b ? View.VISIBLE : View.INVISIBLE);
            }
        });

        // Runs after the surface callback is registered, so a visible surface starts the camera
        // through surfaceCreated.
        svCameraScan.setVisibility(swCamera.isChecked() ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    protected void onDestroy() {
        // Releases the camera and, through it, the barcode detector.
        cameraSource.release();
        super.onDestroy();
    }

}
