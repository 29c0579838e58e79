/*
 * Tests for the product search screen under Robolectric. Each test starts the app and picks the
 * Ring category. It then passes search a lambda that sets filter widgets on the SearchActivity,
 * and compares the returned item codes with the expected list. The thumbs and pick helpers set
 * range-bar thumbs and spinner choices directly on the activity's views.
 */
package com.elraria.panhui.productcatalog;

import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import org.florescu.android.rangeseekbar.RangeSeekBar;
import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;

public class SearchActivityTest extends AppTestBase {

    /**
     * Sets both thumbs, so equal min and max pin the range to one value, as the price filter does
     * with 3000.
     */
    private static void thumbs(SearchActivity s, int barId, Number min, Number max) {
        RangeSeekBar bar = s.findViewById(barId);
        bar.setSelectedMinValue(min);
        bar.setSelectedMaxValue(max);
    }

    /**
     * Scans every item by label and does not stop at a match, so with repeated labels the last one
     * wins. If nothing equals value, the spinner keeps its current selection.
     */
    private static void pick(SearchActivity s, int spinnerId, String value) {
        Spinner spinner = s.findViewById(spinnerId);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).equals(value)) spinner.setSelection(i);
        }
    }

    /**
     * Runs with the German locale qualifier, so resources resolve as they would on a device set to
     * German.
     */
    @Test
    @Config(qualifiers = "de")
    public void numericFiltersTogetherListTheMatchingItems() {
        start();
        choose(R.id.spinnerCategory, "Ring");
        assertEquals(Arrays.asList("RG10001"), search(s -> {
            thumbs(s, R.id.rangeSeekBarCodePrice, 3000, 3000);
            thumbs(s, R.id.rangeSeekBarCtrStn, 0.4, 0.6);
            thumbs(s, R.id.rangeSeekBarSizeStn, 0.0, 0.1);
        }));
    }

    @Test
    public void thumbsAtTheTopMeanAboveTheRange() {
        start();
        choose(R.id.spinnerCategory, "Ring");
        // Both thumbs sit at 15000, and only RG10004 is expected: pinning at that value selects
        // items beyond it.
        assertEquals(Arrays.asList("RG10004"), search(s -> thumbs(s, R.id.rangeSeekBarCodePrice, 15000, 15000)));
    }

    @Test
    public void textFiltersMatchPartsAndKeepQuotesInsideLiterals() {
        start();
        choose(R.id.spinnerCategory, "Ring");
        // The id text holds quote characters and an always-true comparison. Expecting no results
        // shows the whole text is matched as one literal value.
        assertEquals(Collections.emptyList(), search(s -> ((EditText) s.findViewById(R.id.etSearchItemId)).setText("B1001' or '1'='1")));
        // These expectations assume filters from an earlier search call stay set, so the id field
        // is emptied here before the certification checkbox narrows the list.
        assertEquals(Arrays.asList("RG10001", "RG10003", "RG10004"), search(s -> {
            ((EditText) s.findViewById(R.id.etSearchItemId)).setText("");
            ((CheckBox) s.findViewById(R.id.cbSearchCertification)).setChecked(true);
        }));
        assertEquals(Arrays.asList("RG10003"), search(s -> ((EditText) s.findViewById(R.id.etSearchCertId)).setText("2305")));
    }

    @Test
    public void choosersNarrowAndTheirPromptMeansAny() {
        start();
        choose(R.id.spinnerCategory, "Ring");
        assertEquals(Arrays.asList("RG10001", "RG10003"), search(s -> pick(s, R.id.spinnerCollection, "Bridal")));
        assertEquals(Arrays.asList("RG10003"), search(s -> pick(s, R.id.spinnerMetalTone, "Rose Gold")));
        assertEquals(Arrays.asList("RG10002", "RG10004"), search(s -> {
            // Picking the prompt label drops the collection constraint, so only the metal tone
            // narrows this search, giving RG10002 and RG10004.
            pick(s, R.id.spinnerCollection, "[Select Collection]");
            pick(s, R.id.spinnerMetalTone, "White Gold");
        }));
        assertEquals(Arrays.asList("RG10002"), search(s -> pick(s, R.id.spinnerProductShape, "Oval")));
    }
}
