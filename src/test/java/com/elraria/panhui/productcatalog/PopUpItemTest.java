/*
 * Tests the item detail popup, opened with either an item id or a batch id, on top of the main
 * screen's chosen category and location. The tests check the title, the order and text of the
 * batch tags, reuse of a recycled tag view, the photo and certificate downloads, and the
 * production-order popup that loads in the background. Tag views are built straight from the grid
 * adapter with getView, so no layout pass is needed.
 */
package com.elraria.panhui.productcatalog;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;

import stubs.AppStart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PopUpItemTest extends AppTestBase {

    private PopUpItem open(String itemId, String batchId) {
        // In these tests exactly one of the two extras is non-empty, and "" marks the unused one,
        // the same way the scan screen sends it.
        Intent i = new Intent(main, PopUpItem.class).putExtra("ItemId", itemId).putExtra("BatchId", batchId);
        return Robolectric.buildActivity(PopUpItem.class, i).setup().get();
    }

    private View tag(PopUpItem detail, int position) {
        GridView tags = detail.findViewById(R.id.gridViewSimilarItems);
        // A null convertView makes the adapter build a fresh view on each call.
        return tags.getAdapter().getView(position, null, tags);
    }

    private String tagText(PopUpItem detail, int position) {
        return ((TextView) tag(detail, position).findViewById(R.id.textViewTagFront)).getText().toString();
    }

    @Test
    public void itemDetailListsBatchesHereThenElsewhereAndFetchesThePhoto() {
        start();
        choose(R.id.spinnerCategory, "Ring");
        // SHOWROOM is chosen before the popup opens, and B1001-01 is listed ahead of B1001-02.
        choose(R.id.spinnerLocation, "SHOWROOM");
        PopUpItem detail = open("RG10001", "");
        assertEquals("RG10001  (db upd:2026-12-01)", ((TextView) detail.findViewById(R.id.textViewItemId)).getText().toString());
        GridView tags = detail.findViewById(R.id.gridViewSimilarItems);
        assertEquals(2, tags.getAdapter().getCount());
        assertTrue(tagText(detail, 0).startsWith("B1001-01\nC-3000\n18K"));
        assertTrue(tagText(detail, 1).startsWith("B1001-02"));
        // Tag 0 is B1001-01, which has two certificate buttons. Reusing its view for a batch with
        // none must leave the button row empty.
        View recycled = tags.getAdapter().getView(1, tag(detail, 0), tags);
        assertEquals(0, ((LinearLayout) recycled.findViewById(R.id.layout_cert_button)).getChildCount());
        choose(R.id.spinnerLocation, "All locations");
        // With all locations chosen the count is still 2, so the location only changes the order
        // of the batches.
        assertEquals(2, ((GridView) open("RG10001", "").findViewById(R.id.gridViewSimilarItems)).getAdapter().getCount());
        File photo = new File(MainActivity.LOCAL_APP_PATH + "images/RG10001.jpg");
        // The popup queued the photo download, and this waits until the file at
        // downloadItemPhoto's destination has content.
        assertTrue(AppStart.idleUntil(() -> photo.length() > 0));
    }

    @Test
    public void batchDetailShowsThatBatchAlone() {
        start();
        choose(R.id.spinnerCategory, "Ring");
        choose(R.id.spinnerLocation, "VAULT");
        // An empty item id with a batch id shows that one batch.
        PopUpItem detail = open("", "B4001-01");
        assertTrue(tagText(detail, 0).startsWith("B4001-01\nC-16000"));
        assertEquals(1, ((GridView) detail.findViewById(R.id.gridViewSimilarItems)).getAdapter().getCount());
    }

    @Test
    public void certButtonDownloadsThenOpensTheCertificate() {
        start();
        PopUpItem detail = open("", "B1001-01");
        LinearLayout certs = tag(detail, 0).findViewById(R.id.layout_cert_button);
        assertEquals(2, certs.getChildCount());
        Button cert2 = (Button) certs.getChildAt(1);
        assertEquals("cert 2", cert2.getText().toString());
        cert2.performClick();
        // This is downloadCert's destination under DOWNLOAD_FULL_PATH. The first click downloads
        // the file; the second click, once the file exists, opens a chooser that wraps an image
        // view intent for it.
        File file = new File(MainActivity.DOWNLOAD_FULL_PATH + "cert/GIA2201-grading.jpg");
        assertTrue(AppStart.idleUntil(() -> file.length() > 0));
        cert2.performClick();
        Intent chooser = started(main, i -> Intent.ACTION_CHOOSER.equals(i.getAction()));
        Intent viewer = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpg", viewer.getType());
        assertEquals(file.getPath(), viewer.getData().getPath());
    }

    @Test
    public void productionOrderShowsOrderSketchAndStampsOrSaysThereIsNone() {
        start();
        View view = productionOrder("B1001-01");
        String text = ((TextView) view.findViewById(R.id.textViewLog)).getText().toString();
        assertTrue(text, text.startsWith("PO1001 / R-18K-0420 / 18K"));
        assertTrue(text, text.contains("- M17 (17.50mm)"));
        assertEquals(View.VISIBLE, view.findViewById(R.id.imgSketch).getVisibility());
        assertNotNull(((ImageView) view.findViewById(R.id.imageStamp4)).getDrawable());

        view = productionOrder("B2001-01");
        assertEquals(View.VISIBLE, view.findViewById(R.id.imgSketch).getVisibility());

        view = productionOrder("B3001-01");
        // A batch with no record gets a plain message in the log view.
        assertEquals("no production order record found for B3001-01", ((TextView) view.findViewById(R.id.textViewLog)).getText().toString());

        text = ((TextView) productionOrder("B4001-01").findViewById(R.id.textViewLog)).getText().toString();
        assertTrue(text, text.startsWith("PO4001 / R-PT-0100 / PT950") && text.contains("出貨倉:NJCOOT02"));
    }

    private View productionOrder(String batchId) {
        PopUpItem detail = open("", batchId);
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        // The latest popup is kept so that the one the click opens can be told apart from it.
        PopupWindow before = application.getLatestPopupWindow();
        tag(detail, 0).findViewById(R.id.imageButtonProductionOrder).performClick();
        // the click returns before the connection is opened
        assertSame(before, application.getLatestPopupWindow());
        // Waits first for the new popup and then, below, for its log text to be filled.
        assertTrue(AppStart.idleUntil(() -> application.getLatestPopupWindow() != before));
        View view = application.getLatestPopupWindow().getContentView();
        assertTrue(AppStart.idleUntil(() -> ((TextView) view.findViewById(R.id.textViewLog)).getText().length() > 0));
        return view;
    }
}
