/*
 * Runs the advanced-search form: onCreate fills its text fields, checkbox, spinners and range bars
 * from the search state held by MainActivity, and the start button writes the form back into that
 * same object and closes the screen. getWhereClause later reads the object and turns each active
 * filter into an SQL condition. A range bar left across its whole span is saved as -1 at both
 * ends, which getWhereClause treats as no filter. The center-stone bounds are static and are
 * changed by the stone-type spinner, so both the bar and the clause builder use the last type
 * picked.
 */
package com.elraria.panhui.productcatalog;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.florescu.android.rangeseekbar.RangeSeekBar;

public class SearchActivity extends Activity{
    /**
     * Upper end of the price bar. getWhereClause also checks for it: when both ends sit here, the
     * condition becomes "greater than 15000" rather than an exact match.
     */
    static final int CODEPRICEMAX = 15000;
    /**
     * 15000 divides evenly into 75 steps of 200, so the top of the bar is itself a step value and
     * survives the snapping.
     */
    static final int CODEPRICESTEP = 200;
    /**
     * Not final: the stone-type spinner overwrites both bounds, and because they are static the
     * new values are kept across instances of the screen.
     */
    static double CENTERSTONEMIN = 0;
    static double CENTERSTONEMAX = 2.5;
    static final double SIZESTONEMAX = 15;

    /**
     * Static so that getWhereClause can read it without an instance. That method dereferences it,
     * so onCreate must have run at least once before it is called.
     */
    static SearchObject mySearchingData;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_advance);

        // Only the reference is assigned, so everything onClick writes lands in
        // MainActivity.searchingData itself.
        mySearchingData = MainActivity.searchingData;

        final EditText etItemId = findViewById(R.id.etSearchItemId);
        etItemId.setText(mySearchingData.sItemId);

        final EditText etSearchCertId = findViewById(R.id.etSearchCertId);
        etSearchCertId.setText(mySearchingData.sCertId);
        // The certificate-id field is editable only while the certification filter was on.
        etSearchCertId.setEnabled(mySearchingData.sCertification);

        final CheckBox cbSearchCert = findViewById(R.id.cbSearchCertification);
        cbSearchCert.setChecked(mySearchingData.sCertification);
        // Toggling only enables or disables the field and keeps its text. onClick reads that text
        // only when the box is checked.
        cbSearchCert.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                etSearchCertId.setEnabled(isChecked);
            }
        });

        final Spinner spMetalTone = findViewById(R.id.spinnerMetalTone);
        // A null list from DbHelper leaves this spinner without an adapter. Otherwise a
        // placeholder is inserted at position 0, which moves every DbHelper entry down one place.
        // indexOf runs on that shifted list, so a saved value is selected at its position in the
        // adapter.
        final ArrayList<String> spinMetalToneArray = DbHelper.getMetalToneAdapter();
        if (spinMetalToneArray != null){
            spinMetalToneArray.add(0, "[Select Metal Tone]");
            final ArrayAdapter<String> spinMetalToneArrayAdapter = new ArrayAdapter<>(this,
                    android.R.layout.simple_spinner_dropdown_item, spinMetalToneArray);
            spMetalTone.setAdapter(spinMetalToneArrayAdapter);
            spMetalTone.setSelection(spinMetalToneArray.indexOf(mySearchingData.sMetalTone));
        }

        final Spinner spProductShape = findViewById(R.id.spinnerProductShape);
        final ArrayList<String> spinProductShapeArray = DbHelper.getProductShapeAdapter();
        if (spinProductShapeArray != null){
            spinProductShapeArray.add(0, "[Select Product Shape]");
            final ArrayAdapter<String> spinProductShapeArrayAdapter = new ArrayAdapter<>(this,
                    android.R.layout.simple_spinner_dropdown_item, spinProductShapeArray);
            spProductShape.setAdapter(spinProductShapeArrayAdapter);
            spProductShape.setSelection(spinProductShapeArray.indexOf(mySearchingData.sProductShape));
        }

        final Spinner spCollection = findViewById(R.id.spinnerCollection);
        final ArrayList<String> spinArray = DbHelper.getCollectionAdapter();
        if (spinArray != null){
            spinArray.add(0, "[Select Collection]");
            final ArrayAdapter<String> spinArrayAdapter = new ArrayAdapter<String>(this,
                    android.R.layout.simple_spinner_dropdown_item, spinArray);
            spCollection.setAdapter(spinArrayAdapter);
            spCollection.setSelection(spinArray.indexOf(mySearchingData.sCollection));
        }

        final RangeSeekBar rsbCodePrice = findViewById(R.id.rangeSeekBarCodePrice);
        // Integer bounds, so the bar reports Integer values, which the listener's (int) casts
        // unbox.
        rsbCodePrice.setRangeValues(0, CODEPRICEMAX);
        // onClick writes both ends together, so a stored -1 pair leaves the bar at its full span
        // and any other pair restores the previous selection.
        if (mySearchingData.sCodePriceMin >= 0 || mySearchingData.sCodePriceMax >=0) {
            rsbCodePrice.setSelectedMinValue(mySearchingData.sCodePriceMin);
            rsbCodePrice.setSelectedMaxValue(mySearchingData.sCodePriceMax);
        }
        rsbCodePrice.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener() {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar bar, Object minValue, Object maxValue) {
                // snap both thumbs down to the price step
                bar.setSelectedMinValue((((int) minValue)/CODEPRICESTEP)*CODEPRICESTEP);
                // Example: a max of 3,750 becomes 3,600, and a value already on a multiple of 200
                // stays as it is.
                bar.setSelectedMaxValue((((int) maxValue)/CODEPRICESTEP)*CODEPRICESTEP);
            }
        });

        final RangeSeekBar rsbCtrStn = findViewById(R.id.rangeSeekBarCtrStn);
        // Uses whatever bounds the last stone-type choice left in the static fields, not always 0
        // to 2.5.
        rsbCtrStn.setRangeValues(CENTERSTONEMIN, CENTERSTONEMAX);
        if (mySearchingData.sCenterStoneMin >= 0 || mySearchingData.sCenterStoneMax >=0) {
            rsbCtrStn.setSelectedMinValue(mySearchingData.sCenterStoneMin);
            rsbCtrStn.setSelectedMaxValue(mySearchingData.sCenterStoneMax);
        }
        final Spinner spStnType = findViewById(R.id.spinnerCtrStnType);
        // Positions 0, 1 and 2 give upper bounds of 2.5, 10 and 100. Any other position keeps the
        // previous bounds and applies them again. For example, picking position 1 makes the bar
        // run 0 to 10, and getWhereClause then treats a 10/10 selection as "greater than 10".
        spStnType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                switch (position)
                {
                    case 0:
                        CENTERSTONEMIN = 0;
                        CENTERSTONEMAX = 2.5;
                        break;
                    case 1:
                        CENTERSTONEMIN = 0;
                        CENTERSTONEMAX = 10;
                        break;
                    case 2:
                        CENTERSTONEMIN = 0;
                        CENTERSTONEMAX = 100;
                        break;
                }
                rsbCtrStn.setRangeValues(CENTERSTONEMIN, CENTERSTONEMAX);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        final RangeSeekBar rsbSizeStn = findViewById(R.id.rangeSeekBarSizeStn);
        // 0 is cast so that both bounds are doubles, matching the double values stored in the
        // search object.
        rsbSizeStn.setRangeValues((double)0, SIZESTONEMAX);
        if (mySearchingData.sSizeStoneMin >= 0 || mySearchingData.sSizeStoneMax >=0) {
            rsbSizeStn.setSelectedMinValue(mySearchingData.sSizeStoneMin);
            rsbSizeStn.setSelectedMaxValue(mySearchingData.sSizeStoneMax);
        }

        Button btnStartSearch = findViewById(R.id.buttonStartSearch);
        btnStartSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // From here on the form's values overwrite the shared search state.
                SearchActivity.mySearchingData.sItemId = etItemId.getText().toString();

                SearchActivity.mySearchingData.sCertification = cbSearchCert.isChecked();
                // When certification is off, the old certificate id stays in the object, but
                // getWhereClause ignores it because it only reads the id when certification is on.
                if (SearchActivity.mySearchingData.sCertification)
                    SearchActivity.mySearchingData.sCertId = etSearchCertId.getText().toString();

                SearchActivity.mySearchingData.sMetalTone = spMetalTone.getSelectedItem().toString();
                if (SearchActivity.mySearchingData.sMetalTone == "[Select Metal Tone]") SearchActivity.mySearchingData.sMetalTone = "";

                SearchActivity.mySearchingData.sProductShape = spProductShape.getSelectedItem().toString();
                if (SearchActivity.mySearchingData.sProductShape == "[Select Product Shape]") SearchActivity.mySearchingData.sProductShape = "";

                SearchActivity.mySearchingData.sCollection = spCollection.getSelectedItem().toString();
                if (SearchActivity.mySearchingData.sCollection == "[Select Collection]") SearchActivity.mySearchingData.sCollection = "";

                // Search Code Price
                if (rsbCodePrice.getSelectedMinValue().intValue() == rsbCodePrice.getAbsoluteMinValue().intValue() && rsbCodePrice.getSelectedMaxValue().intValue() == rsbCodePrice.getAbsoluteMaxValue().intValue())
                {
                    // The full span counts as no filter. For example, 0 to 15000 is stored as
                    // -1/-1, while 200 to 15000 is stored as 200/15000.
                    SearchActivity.mySearchingData.sCodePriceMin = -1;
                    SearchActivity.mySearchingData.sCodePriceMax = -1;
                }
                else
                {
                    SearchActivity.mySearchingData.sCodePriceMin = rsbCodePrice.getSelectedMinValue().intValue();
                    SearchActivity.mySearchingData.sCodePriceMax = rsbCodePrice.getSelectedMaxValue().intValue();
                }
                // Search Center Stone
                if (rsbCtrStn.getSelectedMinValue().doubleValue() == rsbCtrStn.getAbsoluteMinValue().doubleValue() && rsbCtrStn.getAbsoluteMaxValue().doubleValue() == rsbCtrStn.getSelectedMaxValue().doubleValue())
                {
                    // Compared against the bar's current absolute bounds. With stone type 1, for
                    // example, a selection of 0 to 10 counts as unfiltered and is stored as -1/-1.
                    SearchActivity.mySearchingData.sCenterStoneMin = -1;
                    SearchActivity.mySearchingData.sCenterStoneMax = -1;
                }
                else
                {
                    // The exact doubles are kept. getWhereClause compares them with == against
                    // each other and against CENTERSTONEMAX.
                    SearchActivity.mySearchingData.sCenterStoneMin = rsbCtrStn.getSelectedMinValue().doubleValue();
                    SearchActivity.mySearchingData.sCenterStoneMax = rsbCtrStn.getSelectedMaxValue().doubleValue();
                }
                // Search Size Stone
                if (rsbSizeStn.getSelectedMinValue().doubleValue() == rsbSizeStn.getAbsoluteMinValue().doubleValue() && rsbSizeStn.getSelectedMaxValue().doubleValue() == rsbSizeStn.getAbsoluteMaxValue().doubleValue())
                {
                    SearchActivity.mySearchingData.sSizeStoneMin = -1;
                    SearchActivity.mySearchingData.sSizeStoneMax = -1;
                }
                else
                {
                    SearchActivity.mySearchingData.sSizeStoneMin = rsbSizeStn.getSelectedMinValue().doubleValue();
                    SearchActivity.mySearchingData.sSizeStoneMax = rsbSizeStn.getSelectedMaxValue().doubleValue();
                }

                // The shared object is already updated by this point, so closing the screen is all
                // that is left to do.
                finish();
            }
        });

    }

    /**
     * Builds the filter from the shared search state. Each condition is prefixed with " and ", so a
     * non-empty result starts with " and " and can only follow an existing condition. Numbers are
     * written with Locale.US, so SQL always gets a decimal point.
     */
    public static String getWhereClause(){
        // Built by concatenating the collected conditions in the fixed order of the checks below,
        // not in the order the user set them.
        String rClause = "";
        List<String> searchList = new ArrayList<>();

        // quotes are doubled so text values stay inside their SQL literals
        if (mySearchingData.sItemId.length() > 0){
            String itemId = mySearchingData.sItemId.replace("'", "''");
            // The item text is matched as a substring of either itemId or batchId. The parentheses
            // keep the "or" from mixing with the " and " joins around it.
            searchList.add("(a.itemId like '%" + itemId + "%' or a.batchId like '%" + itemId + "%')");
        }

        if (mySearchingData.sCertification){
            // Turning on certification alone asks for a non-empty CertId, and a typed id narrows
            // the result further with a substring match.
            searchList.add("CertId != ''");
            if (mySearchingData.sCertId.length() > 0)
                searchList.add("a.CertId like '%" + mySearchingData.sCertId.replace("'", "''") + "%'");
        }

        if (mySearchingData.sMetalTone.length() > 0){
            // Spinner values are matched exactly, unlike the substring match used for the item id.
            searchList.add("a.MetalTone = '" + mySearchingData.sMetalTone.replace("'", "''") + "'");
        }

        if (mySearchingData.sProductShape.length() > 0){
            searchList.add("a.ProductShape = '" + mySearchingData.sProductShape.replace("'", "''") + "'");
        }

        if (mySearchingData.sCollection.length() > 0){
            // This condition refers to alias b while the others use a, so the query this clause is
            // appended to must define both aliases.
            searchList.add("b.Collection = '" + mySearchingData.sCollection.replace("'", "''") + "'");
        }

        // -1 at both ends means no price filter, so nothing is added for it.
        if (mySearchingData.sCodePriceMin >= 0 || mySearchingData.sCodePriceMax >= 0){
            // Equal ends give one of two conditions. Both at 15000 gives "a.cPrice > 15000", and
            // both at 3000 gives "a.cPrice = 3000". Unequal ends such as 200 and 3000 give
            // "(a.cPrice >= 200 and a.cPrice <= 3000)".
            if (mySearchingData.sCodePriceMin == mySearchingData.sCodePriceMax){
                if (mySearchingData.sCodePriceMin == CODEPRICEMAX)
                    searchList.add(String.format(Locale.US, "a.cPrice > %d", mySearchingData.sCodePriceMin));
                else
                    searchList.add(String.format(Locale.US, "a.cPrice = %d", mySearchingData.sCodePriceMin));
            } else{
                searchList.add(String.format(Locale.US, "(a.cPrice >= %d and a.cPrice <= %d)", mySearchingData.sCodePriceMin, mySearchingData.sCodePriceMax));
            }
        }

        if (mySearchingData.sCenterStoneMin >= 0 || mySearchingData.sCenterStoneMax >= 0){
            if (mySearchingData.sCenterStoneMin == mySearchingData.sCenterStoneMax){
                // Checked against the current static bound, which depends on the last stone type
                // picked. With type 1 and both ends at 10, the condition is "a.CtnStnWt > 10.000".
                if (mySearchingData.sCenterStoneMax == CENTERSTONEMAX)
                    searchList.add(String.format(Locale.US, "a.CtnStnWt > %.3f", mySearchingData.sCenterStoneMax));
                else
                    searchList.add(String.format(Locale.US, "a.CtnStnWt = %.3f", mySearchingData.sCenterStoneMax));
            } else{
                // %.3f rounds to three decimals, so 1.23456 is written as 1.235.
                searchList.add(String.format(Locale.US, "(a.CtnStnWt >= %.3f and a.CtnStnWt <= %.3f)", mySearchingData.sCenterStoneMin, mySearchingData.sCenterStoneMax));
            }
        }

        if (mySearchingData.sSizeStoneMin >= 0 || mySearchingData.sSizeStoneMax >= 0){
            if (mySearchingData.sSizeStoneMin == mySearchingData.sSizeStoneMax){
                // Both ends at 15 gives "a.SizeStnWt > 15.000", and both at 4 gives "a.SizeStnWt =
                // 4.000".
                if (mySearchingData.sSizeStoneMin == SIZESTONEMAX)
                    searchList.add(String.format(Locale.US, "a.SizeStnWt > %.3f", mySearchingData.sSizeStoneMin));
                else
                    searchList.add(String.format(Locale.US, "a.SizeStnWt = %.3f", mySearchingData.sSizeStoneMin));
            } else{
                searchList.add(String.format(Locale.US, "(a.SizeStnWt >= %.3f and a.SizeStnWt <= %.3f)", mySearchingData.sSizeStoneMin, mySearchingData.sSizeStoneMax));
            }
        }

        // With no active filter the result is an empty string, so a caller can append the result
        // without checking it first.
        if (searchList.isEmpty()) return "";

        for (String l:searchList) {
            rClause += (" and " + l);
        }
        return rClause;

    }
}
