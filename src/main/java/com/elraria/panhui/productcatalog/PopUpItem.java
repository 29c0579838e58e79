/*
 * Shows the detail screen for one item or one batch. It reads batch rows from the local SQLite
 * database and turns each row into an ItemTagObject with front text, back text and certificate
 * file names, then hands the list to a grid. onCreate opens the database and runs a main query: by
 * batch id when one is given, otherwise by item id with the current location filter and category.
 * A second query adds the item's other batches, and the database is closed before the adapter is
 * set. getCertNames reads the same open connection, so it only works between that open and close.
 */
package com.elraria.panhui.productcatalog;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import uk.co.senab.photoview.PhotoViewAttacher;

public class PopUpItem extends Activity {

    /**
     * Filled from the intent extras, then overwritten from each cursor row. After the loops,
     * ItemId holds the found item and BatchId holds the last batch read.
     */
    private String ItemId = "";
    private String BatchId = "";

    /**
     * Opened at the start of onCreate. It is closed after both queries, or in the catch block.
     * getCertNames depends on it being open.
     */
    private SQLiteDatabase myDb;
    private String rootPath;
    /**
     * Built from the app image folder plus DbHelper.getItemPathName(ItemId) after the main query.
     * It is used both for the size check and for decoding the photo.
     */
    private String localPhotoFilename;
    /**
     * Attached to the photo view so the image can be zoomed and panned.
     */
    PhotoViewAttacher photoView;

    ImageView im;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.popup_item_detail);

        try {
            List<ItemTagObject> items = new ArrayList<>();

            Intent i = getIntent();
            // Both launchers in this code pass both extras, with one left empty: the QR scan
            // passes an empty ItemId and the grid passes an empty BatchId.
            ItemId = i.getStringExtra("ItemId");
            BatchId = i.getStringExtra("BatchId");

            myDb = DbHelper.OpenDB();

            String sql = "";
            String[] sqlArgs = null;
            // A non-empty batch id picks the single-batch query, which ignores the location filter
            // and the category. Otherwise the item query below is used.
            if (BatchId.length() > 0) {
                sql = "select a.ITEMID, a.BATCHID, CODEPRICE, INFO1, INFO2, INFO3, INFO4, INFO5, LASTUPDATEDDB, LASTUPDATEDTAG, OnHand, OnHandLocation, LocationName, CtnStnWt, SizeStnWt,  CertId, CertFilename, ao.FullDescText "
                        + "from sqliteBatchTag_nj a "
                        + "left join sqliteCollection_nj b on a.ItemId = b.ItemId "
                        + " left join SqliteBatchAddon_nj ao on ao.BatchId = a.BatchId "
                        + "where a.BatchId = ?";
                sqlArgs = new String[]{BatchId};
            } else {
                // Arguments must follow the order of the ? placeholders: item id, then the
                // optional location, then the category. No argument is added for the text of
                // DbHelper.getFilter(). Example: filter "A1" with category "R" gives {ItemId,
                // "A1", "R"}, and an empty filter gives {ItemId, "R"}.
                List<String> args = new ArrayList<>();
                args.add(ItemId);
                String locationFilter = "";
                if (MainActivity.getFilter().length() > 0) {
                    locationFilter = " and OnHandLocation = ?";
                    args.add(MainActivity.getFilter());
                }
                args.add(MainActivity.getCategory());
                sql = "select a.ITEMID, a.BATCHID, CODEPRICE, INFO1, INFO2, INFO3, INFO4, INFO5, LASTUPDATEDDB, LASTUPDATEDTAG, OnHand, OnHandLocation, LocationName, CtnStnWt, SizeStnWt,  CertId, CertFilename, ao.FullDescText "
                        + "from sqliteBatchTag_nj a "
                        + "left join sqliteCollection_nj b on a.ItemId = b.ItemId "
                        + " left join SqliteBatchAddon_nj ao on ao.BatchId = a.BatchId "
                        + "where a.ItemId = ?"
                        + locationFilter
                        + DbHelper.getFilter()
                        + " and Category = ?";
                sqlArgs = args.toArray(new String[0]);
            }

            // Columns are read by index, so the select list order matters: 0 item, 1 batch, 2 code
            // price, 3-7 INFO1-5, 8 LASTUPDATEDDB, 9 LASTUPDATEDTAG, 10 OnHand, 11 OnHandLocation,
            // 12 LocationName, 13 and 14 stone weights, 17 FullDescText.
            Cursor c = myDb.rawQuery(sql, sqlArgs);
            String msg = "";
            String updatedDate = "";
            if (c.moveToFirst()) {
                do {
                    BatchId = c.getString(1);
                    ItemId = c.getString(0);
                    String sFront = c.getString(2);
                    // The front text is the code price followed by each non-empty INFO field on
                    // its own line. INFO1 is also dropped when it equals " 0.00", leading space
                    // included. Example: "X12", " 0.00", "Gold" gives "X12\nGold".
                    sFront += (c.getString(3).length() > 0 && !c.getString(3).equals(" 0.00") ? "\n" + c.getString(3) : "");
                    sFront += (c.getString(4).length() > 0 ? "\n" + c.getString(4) : "");
                    sFront += (c.getString(5).length() > 0 ? "\n" + c.getString(5) : "");
                    sFront += (c.getString(6).length() > 0 ? "\n" + c.getString(6) : "");
                    sFront += (c.getString(7).length() > 0 ? "\n" + c.getString(7) : "");

                    String sBack = "";
                    // Weights are shown only when above zero, with three decimals. For example,
                    // 0.5 becomes "Center stone: 0.500ct\n".
                    sBack += (c.getFloat(13) > 0 ? String.format("Center stone: %.3fct\n", c.getFloat(13)) : "");
                    sBack += (c.getFloat(14) > 0 ? String.format("Size stone: %.3fct\n", c.getFloat(14)) : "");

                    // This is null when the left join finds no addon row, which is why it is
                    // checked before use.
                    String fullDesc = c.getString(17);
                    if (fullDesc != null && fullDesc.length() > 0) {
                        // Makes the description end with a newline so the stock line starts on a
                        // line of its own. "abc" becomes "abc\n", while "abc\n" is left as it is.
                        if (fullDesc.lastIndexOf("\n") != fullDesc.length() - 1)
                            fullDesc += "\n";
                        sBack += fullDesc;
                    }
                    // Example: OnHand "2", location "A1", name "Shop" and priced "P" give "2 @ A1
                    // - Shop\npriced: P".
                    sBack += String.format("%s @ %s", c.getString(10), c.getString(11));
                    sBack += (c.getString(12).length() > 0 ? String.format(" - %s", c.getString(12)) : "");
                    sBack += String.format("\npriced: %s", c.getString(9));
                    // Only the last row's value survives, and it is what the header shows.
                    updatedDate = c.getString(8);

                    ItemTagObject item = new ItemTagObject(ItemId, BatchId, sFront, sBack);
                    item.setCertName(getCertNames(BatchId));
                    items.add(item);

                    // Rows in the summary text are separated by a blank line, so no separator goes
                    // before the first row.
                    if (msg.length() > 0)
                        msg += "\n\n";

                    msg += c.getString(1);
                    msg += (c.getString(2).length() > 0 ? ", " + c.getString(2) : "");
                    msg += String.format(", Qty %s at %s - %s", c.getString(10), c.getString(11), c.getString(12));
                    msg += "\n\t";
                    msg += (c.getString(3).length() > 0 ? c.getString(3) : "");
                    msg += (c.getString(4).length() > 0 ? ", " + c.getString(4) : "");
                    msg += (c.getString(5).length() > 0 ? ", " + c.getString(5) : "");
                    msg += (c.getString(6).length() > 0 ? ", " + c.getString(6) : "");
                    msg += (c.getString(7).length() > 0 ? ", " + c.getString(7) : "");

                    msg += String.format("Center: %.3fct, Size: %.3fct", c.getFloat(13), c.getFloat(14));
                    msg += String.format("\n\t upd: %s, priced: %s", c.getString(8), c.getString(9));

                } while (c.moveToNext());

            } else {
                // finish() only schedules the close. The rest of onCreate still runs using the
                // ItemId and BatchId taken from the intent.
                Toast t = Toast.makeText(MainActivity.mContext, "NO RECORD FOUND!", Toast.LENGTH_LONG);
                t.setGravity(Gravity.CENTER, 0, 0);
                t.show();
                finish();
            }

            rootPath = MainActivity.LOCAL_APP_PATH + "images/";
            // File.length() returns 0 for a file that does not exist, so the check below covers
            // both a missing photo and an empty one.
            localPhotoFilename = rootPath + DbHelper.getItemPathName(ItemId);
            final File f = new File(localPhotoFilename);

            if (f.length() <= 0) {    //not found photo in local storage

                Toast t = Toast.makeText(this, R.string.msg_no_photo_server, Toast.LENGTH_LONG);
                t.setGravity(Gravity.CENTER, 0, 0);
                t.show();

                // The remote address is the photo server base plus the same relative path used
                // locally. The last argument comes from the "preferenceDownloadDatabase"
                // preference and defaults to false.
                String imageUrl = MainActivity.getRemotePhotoServerUrl() + DbHelper.getItemPathName(ItemId);

                DbHelper.downloadItemPhoto(this, imageUrl, ItemId, MainActivity.sPref.getBoolean("preferenceDownloadDatabase", false));
            }

            // Similar items
            sql = "select a.ITEMID, a.BATCHID, CODEPRICE, INFO1, INFO2, INFO3, INFO4, INFO5, LASTUPDATEDDB, LASTUPDATEDTAG, OnHand, OnHandLocation, LocationName, CtnStnWt, SizeStnWt,  CertId, CertFilename, ao.FullDescText "
                    + "from sqliteBatchTag_nj a "
                    + "left join sqliteCollection_nj b on a.ItemId = b.ItemId "
                    + "left join SqliteBatchAddon_nj ao on ao.BatchId = a.BatchId "
                    + "where a.ItemId = ? "
                    + "and a.BatchId not in (select BATCHID from sqliteBatchTag_nj a left join sqliteCollection_nj b on a.ItemId = b.ItemId "
                    + "where a.ItemId = ? and (? = '' or OnHandLocation = ?)" + DbHelper.getFilter() + " and Category = ?) "
                    + "order by Onhandlocation asc";
            // The arguments fill ItemId, ItemId, the location twice, then the category. The subquery
            // drops batches already listed for this location and category. With an empty filter
            // (all locations) it drops the item's batches in every location.
            c.close();
            // In the batch path, ItemId now holds the found row's item, so this lists that item's
            // other batches. The subquery still applies the current location filter and category.
            c = myDb.rawQuery(sql, new String[]{ItemId, ItemId, MainActivity.getFilter(), MainActivity.getFilter(), MainActivity.getCategory()});
            // Similar rows use shorter labels, put the location name on its own line and do not
            // update the header date.
            if (c.moveToFirst()) {
                msg += "\n\n***  SIMILAR ITEM(S)  ***";

                do {
                    BatchId = c.getString(1);

                    String sFront = c.getString(2);
                    sFront += (c.getString(3).length() > 0 && !c.getString(3).equals(" 0.00") ? "\n" + c.getString(3) : "");
                    sFront += (c.getString(4).length() > 0 ? "\n" + c.getString(4) : "");
                    sFront += (c.getString(5).length() > 0 ? "\n" + c.getString(5) : "");
                    sFront += (c.getString(6).length() > 0 ? "\n" + c.getString(6) : "");
                    sFront += (c.getString(7).length() > 0 ? "\n" + c.getString(7) : "");

                    String sBack = "";
                    sBack += (c.getFloat(13) > 0 ? String.format("ctr: %.3fct\n", c.getFloat(13)) : "");
                    sBack += (c.getFloat(14) > 0 ? String.format("size: %.3fct\n", c.getFloat(14)) : "");

                    String fullDesc = c.getString(17);
                    if (fullDesc != null && fullDesc.length() > 0) {
                        if (fullDesc.lastIndexOf("\n") != fullDesc.length() - 1)
                            fullDesc += "\n";
                        sBack += fullDesc;
                    }

                    sBack += String.format("%s @%s", c.getString(10), c.getString(11));
                    sBack += (c.getString(12).length() > 0 ? String.format("\n%s", c.getString(12)) : "");
                    sBack += String.format("\npriced: %s", c.getString(9));

                    ItemTagObject item = new ItemTagObject(ItemId, BatchId, sFront, sBack);
                    // Marks the row as coming from the similar-items query, as opposed to the main
                    // query.
                    item.setSameLoc(false);
                    item.setCertName(getCertNames(BatchId));
                    items.add(item);

                    msg += String.format("\n\n%s", c.getString(1));
                    msg += (c.getString(2).length() > 0 ? ", " + c.getString(2) : "");
                    msg += String.format(", Qty %s at %s - %s", c.getString(10), c.getString(11), c.getString(12));
                    msg += "\n\t";
                    msg += (c.getString(3).length() > 0 ? c.getString(3) : "");
                    msg += (c.getString(4).length() > 0 ? ", " + c.getString(4) : "");
                    msg += (c.getString(5).length() > 0 ? ", " + c.getString(5) : "");
                    msg += (c.getString(6).length() > 0 ? ", " + c.getString(6) : "");
                    msg += (c.getString(7).length() > 0 ? ", " + c.getString(7) : "");

                    msg += String.format("\n\tCenter: %.3fct, Size: %.3fct", c.getFloat(13), c.getFloat(14));
                    msg += String.format("\n\tupd: %s, priced: %s", c.getString(8), c.getString(9));

                } while (c.moveToNext());

            }
            c.close();

            // The header and photo are set only when the id has more than five characters;
            // otherwise the layout's contents stay. In the header, only the id part (from 0 to
            // ItemId.length()) is drawn 1.5 times larger and bold. Example: "AB12345  (db upd:D)".
            if (ItemId.length() > 5) {
                String bigBold = String.format("%s  %s", ItemId, updatedDate.length() > 0 ? "(db upd:" + updatedDate + ")" : "");
                SpannableString ss1 = new SpannableString(bigBold);
                ss1.setSpan(new RelativeSizeSpan(1.5f), 0, ItemId.length(), 0);
                ss1.setSpan(new StyleSpan(Typeface.BOLD), 0, ItemId.length(), 0);

                TextView tvItem = findViewById(R.id.textViewItemId);
                tvItem.setText(ss1);

                im = findViewById(R.id.itemPhotoView);
                photoView = new PhotoViewAttacher(im);

                // decodeFile returns null for a missing or unreadable file, and
                // setImageBitmap(null) then leaves the view empty.
                Bitmap bm = BitmapFactory.decodeFile(localPhotoFilename);
                im.setImageBitmap(bm);
            }

            // Closed before the adapter is built. Every getCertNames call has already run by this
            // point.
            myDb.close();

            GridView gvItemsTag = findViewById(R.id.gridViewSimilarItems);

            ItemTagAdapter itemTagAdapter = new ItemTagAdapter(this, items);
            gvItemsTag.setAdapter(itemTagAdapter);

        } catch (Exception e) {
            // Any failure shows the exception's message, and String.valueOf turns a null message
            // into "null". The database is closed if it is still open, and the grid is left
            // without an adapter.
            Toast.makeText(this, String.valueOf(e.getMessage()), Toast.LENGTH_LONG).show();
            if (myDb != null && myDb.isOpen()) myDb.close();
        }
    }

    // get all cert file name of a particular BatchId
    private String[] getCertNames(String batchId) {
        // Stays null when the batch has no certificate rows. Otherwise it gets one slot per row,
        // filled in cursor order.
        String[] certs = null;
        String sql = "select CertFileName from SqliteCert_nj where BatchId = ?";
        Cursor c = myDb.rawQuery(sql, new String[]{batchId});
        if (c.moveToFirst()) {
            int i = 0;
            certs = new String[c.getCount()];
            certs[i] = c.getString(0);
            while (c.moveToNext()) {
                i++;
                certs[i] = c.getString(0);
            }
        }
        c.close();
        return certs;
    }

    public void closePopup(View v) {
        finish();
    }

}
