/*
 * Shows a list of tag rows. Each row has a batch id, front and back text, one button per
 * certificate file, and a button that loads a production order from a SQL Server database through
 * the jTDS driver. getView binds one row. Its cert buttons call displayCert, which opens a local
 * file in a viewer chooser or asks DbHelper to download it. Its production-order button calls
 * showProductionOrder, which opens the connection in a background AsyncTask and then, on the UI
 * thread, shows either an error dialog or a full-screen PopupWindow and hands the popup view and
 * the connection to SearchDB. SearchDB runs the queries in its own background task, collects text,
 * a sketch bitmap and stamp bitmaps in its fields, closes the connection, and fills the popup in
 * onPostExecute.
 */
package com.elraria.panhui.productcatalog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.StrictMode;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Row adapter over the list given to the constructor; it keeps that reference and reads it
 * directly, so getCount and getView always see the caller's current list.
 */
public class ItemTagAdapter  extends BaseAdapter {

    /**
     * Context used to inflate rows, create cert buttons, and build the error dialog and the
     * production-order popup.
     */
    private final Context mCtx;
    /**
     * Read by index in getView; getCount reports its size, which bounds the positions the list
     * view asks for.
     */
    private final List<ItemTagObject> items;

    public ItemTagAdapter(Context mCtx, List<ItemTagObject> items){
        this.mCtx = mCtx;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Display the tag text views and the cert / production order buttons
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // item is final because the production-order listener below captures it; a new listener is
        // made on each bind, so the button always refers to the item at this position.
        final ItemTagObject item = items.get(position);

        if(convertView == null){
            // A row is inflated only when no recycled view is offered; everything below is set on
            // both paths, so nothing from a previous item stays visible.
            convertView = LayoutInflater.from(mCtx).inflate(R.layout.tag_layout, null);
        }

        // The cert buttons and the production order click are bound on every call too, since a
        // recycled row view still holds those of the item it showed before.
        LinearLayout ll = convertView.findViewById(R.id.layout_cert_button);
        ll.removeAllViews();
        // A null array leaves the row with no cert buttons; an array of three names gives buttons
        // labelled cert 1, cert 2 and cert 3.
        String[] certs = item.getCertName();
        if(certs != null){
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                                                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                                                LinearLayout.LayoutParams.WRAP_CONTENT
                                                                );
            for(int i = 0; i < certs.length; i++){
                Button btn = new Button(mCtx);
                btn.setTextSize(10);
                btn.setText(String.format("cert %s",i+1));
                ll.addView(btn, lp);
                // The loop counter is copied into a final local so each listener opens its own
                // array entry; certs is captured as an effectively final local.
                final int idx = i;
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        displayCert(certs[idx]);
                    }
                });
            }
        }

        ImageButton btnShowProductionOrder = convertView.findViewById(R.id.imageButtonProductionOrder);
        // parent is passed on so the popup can be shown over the root view of the window that
        // holds the list.
        btnShowProductionOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showProductionOrder(parent, item.batchId);
            }
        });

        TextView tvLeftMargin = convertView.findViewById(R.id.textViewLeftMargin);
        TextView tvFront = convertView.findViewById(R.id.textViewTagFront);
        TextView tvBack = convertView.findViewById(R.id.textViewTagBack);
        TextView tvTopLine = convertView.findViewById(R.id.textViewTopLine);

        // Rows whose item has sameLoc set get a magenta top line and left margin, all others gray;
        // both views are set on every bind because recycled rows keep their old colour.
        int bgCol = Color.GRAY;
        if(item.sameLoc){
            bgCol = Color.MAGENTA;
        }
        tvTopLine.setBackgroundColor(bgCol);
        tvLeftMargin.setBackgroundColor(bgCol);

        // The batch id is on the first line and the front text below it, e.g. batch B1 with front
        // X gives "B1\nX".
        tvFront.setText(String.format("%s\n%s", item.batchId, item.front));
        tvBack.setText(item.back);

        return convertView;
    }

    /**
     * display production order of the batchId
     * @param parent
     * @param batchId: used for query database
     */
    private void showProductionOrder(ViewGroup parent, String batchId){
        // The connection is opened on a background thread, and the result is shown back on the UI
        // thread. When it comes back null, only the dialog is shown.
        new AsyncTask<Void, Void, Connection>() {
            // Runs on a worker thread because opening a JDBC connection is network I/O, which
            // Android refuses on the main thread.
            @Override
            protected Connection doInBackground(Void... params) {
                // Arguments follow OpenConnection's order: user, password, database name, server
                // address.
                return OpenConnection("bi","YOUR_DB_PASSWORD","AX40SP1_PRO","sql.example");
            }

            @Override
            protected void onPostExecute(Connection con) {
                // OpenConnection returns null for every failure it catches, so this one dialog
                // covers a missing driver, an unreachable server and a rejected login alike.
                if(con == null){
                    //display error and exit
                    new AlertDialog.Builder(mCtx).setMessage("You must be in INTRANET in order to view Production Order!")
                            .setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            }).show();

                }else{
                    View viewPopup = LayoutInflater.from(mCtx).inflate(R.layout.production_order_layout, null);
                    // Full-screen and focusable (last argument), so the popup takes input until it
                    // is dismissed.
                    PopupWindow pw = new PopupWindow(viewPopup, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, true);
                    // Shown before SearchDB starts, so the empty layout is visible until
                    // SearchDB's onPostExecute fills it.
                    pw.showAtLocation(parent.getRootView(), Gravity.CENTER, 0, 0);
                    // The query runs off the UI thread. SearchDB fills viewPopup when it finishes and
                    // closes con.
                    SearchDB searchDb = new SearchDB(viewPopup, con, batchId);
                    // AsyncTask.execute has to be called on the UI thread, as it is here inside
                    // onPostExecute; SearchDB's constructor also touches views of viewPopup and
                    // needs the same thread.
                    searchDb.execute();
                }
            }
        }.execute();
    }

    /**
     * Open a connection to database
     * @param user: database username
     * @param password: database password
     * @param database: database name
     * @param serverip: server address
     * @return the connection, or null if it could not be opened
     */
    private Connection OpenConnection(String user, String password, String database, String serverip) {
        //relax StrictMode so the connection can be opened on this thread
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitDiskReads().build();
        // A thread policy applies only to the calling thread, which here is the AsyncTask worker
        // thread running doInBackground.
        StrictMode.setThreadPolicy(policy);

        Connection con = null;

        try {
            String ConnURL = null;

            // Loading the jTDS driver class registers it with DriverManager so the jdbc:jtds URL
            // below can be resolved; if the class is absent, the exception is caught by the
            // generic handler.
            Class.forName("net.sourceforge.jtds.jdbc.Driver").newInstance();

            ConnURL = "jdbc:jtds:sqlserver://" + serverip + "/" + database + ";user=" + user + ";password=" + password;

            con = DriverManager.getConnection(ConnURL);

        } catch (SQLException se) {
            // Both handlers only log and fall through, leaving con null, which callers treat as no
            // connection.
            Log.e("error here 1: ", String.valueOf(se.getMessage()));
        } catch (Exception e) {
            Log.e("error here 2: ", String.valueOf(e.getMessage()));
        }

        return con;
    }

    /**
     * Download the sketch image stored under the given docuRef RecId
     * @param _imgRecId
     * @return the bitmap, or null if it could not be loaded
     */
    public Bitmap getBitmap(String _imgRecId){
        // Called from SearchDB's worker thread; it does blocking network I/O and returns null on
        // any IOException, which SearchDB treats as no sketch.
        String root = "http://resources.example";
        // _imgRecId needs at least ten characters, because shorter input throws from substring and
        // that exception is not caught here. Example: "ABCDEFGHIJ" gives path
        // "/websketch/ABCDE/FG" and file "/HIJ.jpg", and characters after the tenth are ignored.
        String path = "/websketch/" + _imgRecId.substring(0,5) + "/" + _imgRecId.substring(5,7);
        String fName =  "/" + _imgRecId.substring(7, 10) + ".jpg";
        String fullname = root + path + fName;
        Bitmap bitmap=null;
        try {
            URL url = new URL(fullname);
            InputStream in = (InputStream)url.getContent();
            // BitmapFactory.decodeStream returns null when the bytes are not a decodable image, so
            // a reachable but bad file also yields null.
            bitmap = BitmapFactory.decodeStream(in);
            in.close();
        } catch (IOException ex) {
        }
        return bitmap;
    }

    /**
     * Opens a cert from the local download folder in a viewer the user picks, or asks DbHelper to
     * fetch it when no local copy exists; an empty name does nothing, and filename must not be
     * null.
     */
    private void displayCert(String filename){
        if(filename.length() <= 0){
            return;
        }

        // DOWNLOAD_FULL_PATH is concatenated directly, so it has to end with a separator for cert/
        // to become a subfolder.
        String localCertFilename = MainActivity.DOWNLOAD_FULL_PATH + "cert/" + filename;
        File fD = new File(localCertFilename);
        boolean foundCert = fD.exists();

        if(foundCert){
            //get file extension
            String extension = filename.substring(filename.lastIndexOf(".") + 1);
            String mimeType = null;
            switch (extension){
                case "tif":
                    mimeType = "image/tif";
                    break;
                case "pdf":
                    mimeType = "application/pdf";
                    break;
                case "jpg":
                    mimeType = "image/jpg";
                    break;
                case "jpeg":
                    mimeType = "image/jpg";
                    break;
                default:
                    mimeType = "image/*";
            }
            Intent iViewer = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(fD), mimeType);
            // Uses the static MainActivity.mContext, which has to be set before any cert button is
            // tapped.
            MainActivity.mContext.startActivity(Intent.createChooser(iViewer, "choose a viwer"));
        }else {
            // no cert found!
            String remoteCertFilename = "http://shop.example/image/images/cert/" + filename;
            // The last argument is the preferenceDownloadItemPhoto setting, false when unset.
            DbHelper.downloadCert(mCtx, remoteCertFilename, filename,
                                    MainActivity.sPref.getBoolean("preferenceDownloadItemPhoto", false));
        }
    }

/*******************************************************************************************************************
******************** sub-class for searching database
********************************************************************************************************************/
    public class SearchDB extends AsyncTask {
        /**
         * Key for the first lookup; it is also echoed in the message when no production order is
         * found.
         */
        private String batchId = null;
        /**
         * This task owns the connection after construction: doInBackground closes it on both the
         * normal and the exception path, so it cannot be reused afterwards.
         */
        private Connection conn = null;
        /**
         * Adds pinch zoom to imgSketch; it is attached once, before any bitmap is set.
         */
        PhotoViewAttacher photoView;
        TextView textLog;
        private ImageView imgSketch, imgStamp1, imgStamp2, imgStamp3, imgStamp4;
        /**
         * Built up in doInBackground and read in onPostExecute; the task's return value is not
         * used for display.
         */
        private String textOutput = "";
        /**
         * Stays null when no sketch could be loaded, and in that case the stamp views are hidden
         * as well.
         */
        private Bitmap imgBitmap = null;
        /**
         * Either empty or holding exactly four entries, as returned by getStamps.
         */
        private List<Bitmap> stampsList = new ArrayList<>();

        /**
         * Runs on the UI thread because it reads and changes views of the popup; the sketch starts
         * hidden until onPostExecute decides its visibility.
         */
        public SearchDB(View view, Connection conn, String batchId){
            this.batchId = batchId;
            this.conn = conn;

            textLog = view.findViewById(R.id.textViewLog);
            textLog.setMovementMethod(new ScrollingMovementMethod());
            imgSketch = view.findViewById(R.id.imgSketch);
            imgSketch.setVisibility(View.INVISIBLE);
            imgStamp1 = view.findViewById(R.id.imageStamp1);
            imgStamp2 = view.findViewById(R.id.imageStamp2);
            imgStamp3 = view.findViewById(R.id.imageStamp3);
            imgStamp4 = view.findViewById(R.id.imageStamp4);

            photoView = new PhotoViewAttacher(imgSketch);

        }

        /**
         * Chains the lookups: batch id to ProdId, then one production-order row joined to its
         * sales line, item, design document and measure, then per-sales-line helpers whose text is
         * appended in a fixed order. Any exception replaces the text collected so far with its
         * message.
         */
        @Override
        protected String doInBackground(Object[] params) {
            try{
                // When built by showProductionOrder, conn is never null, because that method
                // creates this task only for a non-null connection.
                if (conn != null) {
                    //find prodId from inventBatchId
                    String query = "select top 1 ProdId FROM InventBatch where DataAreaId = 'v01' and InventBatchId = ?";
                    PreparedStatement stmt = conn.prepareStatement(query);
                    // Values are bound through setString, so the batch id reaches the driver as a
                    // parameter, not as SQL text.
                    stmt.setString(1, batchId);
                    ResultSet rs = stmt.executeQuery();
                    // Only the first ProdId is used; with no row, the message below is the whole
                    // output.
                    if(rs.next()) {
                        String prodId = rs.getString("ProdId");
                        //get information from prodTable with prodId
                        query = "select top 1 p.ItemId, p.ProdId, p.SalesId, p.CustAccount, p.act_GoldcontentId, p.QtySched, p.ACT_OrderDate, p.dlvDate, p.ACT_ProdRemarks "
                                + ", p.ProdPoolId, p.RecId as PoRecId, st.ACT_SpecOrderType, st.CustGroup "
                                + ", sl.RecId as slRecId, sl.InventTransId, sl.SalesQty, sl.act_measureId, m.ACT_SizeInMM, sl.PurchorderFormNum, sl.ACT_PrimarySize, sl.ACT_SecondarySize "
                                + ", i.ACT_DesignNo " //get designNo
                                + ", dr.RefRecid " //get design docuRef
                                + ", dr.TypeId "
                                + ", dr.Recid as DocuRefRecId " //get image RecId
                                + "from ProdTable p "
                                + "left join InventTable i on i.ItemId = p.ItemId and i.DataAreaId = 'v01' " //get ACT_DesignNo
                                + "left join SalesLine sl on sl.InventTransId = p.InventRefTransId and sl.DataAreaId = p.DataAreaId "
                                + "left join SalesTable st on st.SalesId = sl.SalesId and st.DataAreaId = sl.DataAreaId " //get ACT_SpecOrderType and CustGroup
                                + "left join Act_DesignNoTable d on d.ACT_DesignNo = i.ACT_DesignNo and d.DataAreaId = i.DataAreaId "
                                + "left join DocuRef dr on dr.RefRecid = d.Recid and dr.RefTableId = 30198 and dr.RefCompanyId = 'v01' "
                                + "left join ACT_MeasureTable m on m.ACT_MeasureId = sl.act_measureId "
                                + "where p.DataAreaId = '302' and p.ProdId = ?";

                        String slTransId, slRecId, poRecId;

                        stmt = conn.prepareStatement(query);
                        stmt.setString(1, prodId);
                        rs = stmt.executeQuery();
                        // If no production-order row matches, textOutput stays empty and no sketch
                        // is set.
                        if(rs.next()){
                            // displayResultSet reads the current row, so it must run after
                            // rs.next() and before rs is reassigned by a helper query.
                            textOutput = displayResultSet(rs);

                            // These three keys drive the later lookups: slTransId for stone info
                            // and stamps, slRecId for the instruction tables, and poRecId for the
                            // repair-order attachment. With no linked sales line they come back
                            // null from the left join.
                            slTransId = rs.getString("InventTransId");
                            slRecId = rs.getString("slRecId");
                            poRecId = rs.getString("PoRecId");

                            //'RP-' items take their sketch from the referenced item or the repair order
                            String itemId = rs.getString("ItemId");
                            // Item ids starting with RP- take their sketch through
                            // getRefItemIdSketch; this check needs itemId to have at least three
                            // characters.
                            if(itemId.substring(0,3).equals("RP-")){
                                imgBitmap = getRefItemIdSketch(conn, slRecId, poRecId);
                            }else{
                                // The design document id comes from a left join, so it can be null
                                // or empty, and then no sketch is loaded.
                                String tStr = rs.getString("DocuRefRecId");
                                if(tStr != null && tStr.length() > 0){
                                    imgBitmap = getBitmap(rs.getString("DocuRefRecId"));
                                }
                            }

                            // Appends warehouse and customer-location text worked out by
                            // getSaleOtherInfo.
                            textOutput += getSaleOtherInfo(conn, rs.getString("SalesId"), rs.getString("CustAccount"), rs.getString("ACT_SpecOrderType"), rs.getString("CustGroup"));
                            textOutput += "\n";

                            String size = rs.getString("act_measureId");
                            // A null value (no sales line linked), an empty one or "UNDEFINED" adds
                            // nothing. Example: "M17" with 17.5 gives "\n- M17 (17.50mm)".
                            if(size != null && (size.length() > 0) && !"UNDEFINED".equals(size) ){
                                textOutput += String.format("\n- %s (%.2fmm)", rs.getString("act_measureId"), rs.getFloat("ACT_SizeInMM"));
                            }

                            size = rs.getString("ACT_PrimarySize");
                            if( size != null && size.length() > 0 ){
                                // Primary and secondary sizes are printed together, e.g. 8 and W
                                // give "\n- 8 W"; a null secondary size prints as null.
                                textOutput += String.format("\n- %s %s", size, rs.getString("ACT_SecondarySize"));
                            }

                            // Each helper returns an empty string when its table has no row, so
                            // the order of these calls is the order of the lines shown in the
                            // popup.
                            textOutput += getStoneSetting(conn, slRecId);

                            textOutput += getStoneInfo(conn, slTransId);

                            textOutput += getHandMake(conn, slRecId);

                            //get stamps
                            stampsList = getStamps(conn, slTransId);

                            textOutput += getFinishingProcess(conn, slRecId);

                            textOutput += getSemiHandMake(conn, slRecId);

                            textOutput += getOtherRequirements(conn, slRecId);

                            textOutput += getRetRepair(conn, slRecId);

                            textOutput += getRepairInstruction(conn, slRecId);

                            textOutput += getRepairOther(conn, slRecId);

                            textOutput += getGoldPlatingInfo(conn, slRecId);
                        }
                    }else{
                        textOutput = "no production order record found for " + batchId;
                    }
                    // Closes the connection on the normal path, including when no ProdId was
                    // found.
                    conn.close();
                }
            }catch (Exception e){
                // An exception without a message makes textOutput null, which TextView.setText
                // shows as empty text.
                textOutput = e.getMessage();
                // conn is non-null here whenever a query threw, since all queries run inside the
                // null check above.
                try { conn.close(); } catch (SQLException ignored) { }
            }

            return textOutput;
        }

        @Override
        protected void onPostExecute(Object o) {
            // Runs on the UI thread after doInBackground and reads the fields it filled, not the
            // argument o.
            textLog.setText(textOutput);
            // Stamps are shown only together with a sketch; without a sketch all five image views
            // are hidden, even if stamps were loaded.
            if(imgBitmap == null){
                //hide imgSketch
                setView(View.INVISIBLE);
            }else{
                setView(View.VISIBLE);
                imgSketch.setImageBitmap(imgBitmap);
                // getStamps returns zero or four entries, so indexes 0 to 3 exist whenever the
                // list is non-empty; any entry can still be null when its column did not decode.
                if(stampsList.size()>0){
                    imgStamp1.setImageBitmap(stampsList.get(0));
                    imgStamp2.setImageBitmap(stampsList.get(1));
                    imgStamp3.setImageBitmap(stampsList.get(2));
                    imgStamp4.setImageBitmap(stampsList.get(3));
                }else{
                    // setImageBitmap(null) leaves the stamp views blank while they stay visible
                    // next to the sketch.
                    imgStamp1.setImageBitmap(null);
                    imgStamp2.setImageBitmap(null);
                    imgStamp3.setImageBitmap(null);
                    imgStamp4.setImageBitmap(null);
                }

            }
            super.onPostExecute(o);
        }

        /**
         * Applies one visibility to the sketch and all four stamp views together.
         */
        private void setView(int _viewMode){
            imgSketch.setVisibility(_viewMode);
            imgStamp1.setVisibility(_viewMode);
            imgStamp2.setVisibility(_viewMode);
            imgStamp3.setVisibility(_viewMode);
            imgStamp4.setVisibility(_viewMode);
        }

        /**
         * Format the main production order fields of the current row
         */
        public String displayResultSet(ResultSet _rs) throws SQLException, IOException {
            // A null ResultSet gives an empty string; otherwise the current row is formatted, e.g.
            // ProdId P1, item I1 and gold content G give "P1 / I1 / G".
            String rStr = "";
            if(_rs != null) {
                rStr = String.format("%s / %s / %s", _rs.getString("ProdId"), _rs.getString("ItemID"), _rs.getString("act_GoldcontentId"));
                rStr += String.format("\n%s/%s / %s", _rs.getString("ProdPoolId"), _rs.getString("CustAccount"), _rs.getString("PurchorderFormNum"));
                // Each date is used three times through the 1$ and 2$ indexes; tm pads the month
                // to two digits while te leaves the day unpadded, so month 3 and day 5 give 03.5.
                rStr += String.format("\n%1$tY.%1$tm.%1$te開 / %2$tY.%2$tm.%2$te交", _rs.getDate("ACT_OrderDate"), _rs.getDate("dlvDate"));
                // Scheduled and sales quantities are shown with two decimals, e.g. 2 and 3 give "
                // / 2.00(3.00)"; getFloat returns 0 for SQL NULL, so a missing sales line shows
                // 0.00.
                rStr += String.format(" / %.2f(%.2f)", _rs.getFloat("QtySched"), _rs.getFloat("SalesQty"));

                String s = _rs.getString("ACT_ProdRemarks");
                if(s != null && s.length() > 0){
                    rStr += String.format("\n- %s", s);
                }
            }
            return rStr;
        }

        /**
         * Reads the four stamp images of a sales line in one query. It returns four entries when
         * the line has an addon row, and an empty list when it does not.
         */
        private List<Bitmap> getStamps(Connection _conn, String _slTransId) throws SQLException {
            List<Bitmap> stampList = new ArrayList<>();

            // SQL SUBSTRING counts from 1, so starting at 8 drops the first seven bytes of each
            // stored image before decoding; the left joins keep an unused stamp slot as a NULL
            // column.
            String query = "select " +
                    "subString(st.Image, 8, DataLength(st.Image)) as stamp1, " +
                    "subString(st2.Image, 8, DataLength(st2.Image)) as stamp2, " +
                    "subString(st3.Image, 8, DataLength(st3.Image)) as stamp3, " +
                    "subString(st4.Image, 8, DataLength(st4.Image)) as stamp4 " +
                    "from SalesLineAddon sl " +
                    "left join StampTable st on st.StampId = sl.Stamp1 " +
                    "left join StampTable st2 on st2.StampId = sl.Stamp2 " +
                    "left join StampTable st3 on st3.StampId = sl.Stamp3 " +
                    "left join StampTable st4 on st4.StampId = sl.Stamp4 " +
                    "where sl.InventTransId = ?";

            PreparedStatement stmt = _conn.prepareStatement(query);
            stmt.setString(1, _slTransId);
            ResultSet rs = stmt.executeQuery();
            if(rs.next()){
                // The order stamp1 to stamp4 is the order onPostExecute maps onto imgStamp1 to
                // imgStamp4.
                stampList.add(BitmapFactory.decodeStream(rs.getBinaryStream("stamp1")));
                stampList.add(BitmapFactory.decodeStream(rs.getBinaryStream("stamp2")));
                stampList.add(BitmapFactory.decodeStream(rs.getBinaryStream("stamp3")));
                stampList.add(BitmapFactory.decodeStream(rs.getBinaryStream("stamp4")));
            }

            return stampList;
        }

        /**
         * Tries two sources: first the design document of a referenced item, found through the
         * same joins as the main query, and otherwise a file attached to the production order,
         * downloaded by name. It returns null when neither gives an image.
         */
        private Bitmap getRefItemIdSketch(Connection _conn, String _slRecId, String _poRecId) throws SQLException {
            Bitmap rBitmap = null;

            //check ref ItemId
            String query = "SELECT ACT_RefItemId FROM ACT_RetRepair rr WHERE rr.RefRecId = ?";
            PreparedStatement stmt = _conn.prepareStatement(query);
            stmt.setString(1, _slRecId);
            ResultSet rs = stmt.executeQuery();
            if(rs.next()){
                String refItemId = rs.getString("ACT_RefItemId");
                // A non-empty reference item id selects the design path; a null or empty one falls
                // through to the production-order attachment.
                if(refItemId != null && refItemId.length()>=1){
                    query = "select dr.RecId as DocuRefRecId " +
                            "from InventTable i " +
                            "join Act_DesignNoTable d on d.ACT_DesignNo = i.ACT_DesignNo and d.DataAreaId = i.DataAreaId " +
                            "join DocuRef dr on dr.RefRecid = d.RecId and dr.RefTableId = 30198 and dr.RefCompanyId = 'v01'" +
                            "where i.ItemId = ? and i.DataAreaId = 'v01'";

                    stmt = _conn.prepareStatement(query);
                    stmt.setString(1, refItemId);
                    rs = stmt.executeQuery();
                    if(rs.next()){
                        // Only the first document row is used, and getBitmap's ten-character rule
                        // applies to its RecId.
                        rBitmap = getBitmap(rs.getString("DocuRefRecId"));
                    }
                }else {
                    //check repair order
                    query = "select dv.FileName + '.' + dv.FileType as fname " +
                            "from DocuRef dr " +
                            "join DocuValue dv on dv.RecId = dr.ValueRecId " +
                            "join DocuType dt on dt.TypeId = dr.TypeId " +
                            "where dr.RefRecId = ? and dr.RefTableId = '262' and dr.RefCompanyId = '302'";

                    stmt = _conn.prepareStatement(query);
                    stmt.setString(1, _poRecId);
                    rs = stmt.executeQuery();
                    if(rs.next()){
                        String root = "http://resources.example/websketch/prod/";
                        // The attachment name is FileName and FileType joined by a dot in SQL,
                        // e.g. s1 and jpg give s1.jpg, which is appended to the sketch root
                        // folder.
                        String imgFilename = rs.getString("fname");
                        if(imgFilename != null && imgFilename.length() > 0){
                            String fullname = root + imgFilename;
                            // Download or decode failures are swallowed and leave rBitmap null.
                            try {
                                URL url = new URL(fullname);
                                InputStream in = (InputStream)url.getContent();
                                rBitmap = BitmapFactory.decodeStream(in);
                                in.close();
                            } catch (IOException ex) {
                            }
                        }
                    }

                }
            }
            return rBitmap;
        }

        /**
         * Reads the first hand-made instruction for the sales line and adds it as "\n- text" when
         * it is not null; an empty instruction still adds "\n- ".
         */
        private String getHandMake(Connection _conn, String _slRecId) throws SQLException {
            String rStr = "";
            String query = "select r.ACT_INSTRUCTION from ACT_HandMade r where r.refrecid = ?";
            PreparedStatement stmt = _conn.prepareStatement(query);
            stmt.setString(1, _slRecId);
            ResultSet rs = stmt.executeQuery();
            if(rs.next()){
                if(rs.getString("ACT_INSTRUCTION") != null){
                    rStr += String.format("\n- %s", rs.getString("ACT_INSTRUCTION"));
                }
            }
            return rStr;
        }

        /**
         * Joins the sales line to its gold-plating row and adds up to three lines, in the order
         * instruction, stamp, laser stamp, each skipped when null or empty.
         */
        private String getGoldPlatingInfo(Connection _conn, String _slRecId) throws SQLException {
            String rStr = "";

            String query = "SELECT gp.act_stamp, gp.act_laserstamp, gp.ACT_Instruction FROM salesline sl " +
                    "join act_goldplating gp on gp.refrecid = sl.recid WHERE sl.recid = ?";
            PreparedStatement stmt = _conn.prepareStatement(query);
            stmt.setString(1, _slRecId);
            ResultSet rs = stmt.executeQuery();

            if(rs.next()){
                if(rs.getString("ACT_Instruction") != null){
                    if(rs.getString("ACT_Instruction").length() > 0){
                        rStr += String.format("\n- %s", rs.getString("ACT_Instruction"));
                    }
                }
                if(rs.getString("act_stamp") != null){
                    if(rs.getString("act_stamp").length() > 0) {
                        rStr += String.format("\n- %s", rs.getString("act_stamp"));
                    }
                }
                if(rs.getString("act_laserstamp") != null){
                    if(rs.getString("act_laserstamp").length() > 0) {
                        rStr += String.format("\n- %s", rs.getString("act_laserstamp"));
                    }
                }
            }

            return rStr;
        }

        /**
         * Same pattern as getHandMake, over the other-requirements table: first row only, one line
         * when the instruction is not null.
         */
        private String getOtherRequirements(Connection _conn, String _slRecId) throws SQLException {
            String rStr = "";
            String query = "select r.ACT_INSTRUCTION from ACT_OtherRequirements r where r.refrecid = ?";
            PreparedStatement stmt = _conn.prepareStatement(query);
            stmt.setString(1, _slRecId);
            ResultSet rs = stmt.executeQuery();
            if(rs.next()){
                if(rs.getString("ACT_INSTRUCTION") != null){
                    rStr += String.format("\n- %s", rs.getString("ACT_INSTRUCTION"));
                }
            }
            return rStr;
        }

        /**
         * Same pattern over the repair-instruction table, keyed by the sales line RecId.
         */
        private String getRepairInstruction(Connection _conn, String _slRecId) throws SQLException {
            String rStr = "";
            String query = "select r.ACT_INSTRUCTION from ACT_RepairInstruction r where r.refrecid = ?";
            PreparedStatement stmt = _conn.prepareStatement(query);
            stmt.setString(1, _slRecId);
            ResultSet rs = stmt.executeQuery();
            if(rs.next()){
                if(rs.getString("ACT_INSTRUCTION") != null){
                    rStr += String.format("\n- %s", rs.getString("ACT_INSTRUCTION"));
                }
            }
            return rStr;
        }

        /**
         * Reads the same ACT_RetRepair column as getRefItemIdSketch but only prints it, after the
         * label NJ ref ItemId, when it is non-empty.
         */
        private String getRetRepair(Connection _conn, String _slRecId) throws SQLException {
            String rStr = "";
            String query = "SELECT ACT_RefItemId FROM ACT_RetRepair rr WHERE rr.RefRecId = ?";
            PreparedStatement stmt = _conn.prepareStatement(query);
            stmt.setString(1, _slRecId);
            ResultSet rs = stmt.executeQuery();
            if(rs.next()){
                String refItemId = rs.getString("ACT_RefItemId");
                if(refItemId != null){
                    if(refItemId.length() > 0) {
                        rStr += String.format("\n- NJ ref ItemId: %s", refItemId);
                    }
                }
            }
            return rStr;
        }

        /**
         * Same pattern over the other-repair table; an empty string comes back when there is no
         * row.
         */
        private String getRepairOther(Connection _conn, String _slRecId) throws SQLException {
            String rStr = "";
            String query = "select r.ACT_INSTRUCTION from ACT_RepairOther r where r.refrecid = ?";
            PreparedStatement stmt = _conn.prepareStatement(query);
            stmt.setString(1, _slRecId);
            ResultSet rs = stmt.executeQuery();
            if(rs.next()){
                if(rs.getString("ACT_INSTRUCTION") != null){
                    rStr += String.format("\n- %s", rs.getString("ACT_INSTRUCTION"));
                }
            }
            return rStr;
        }

        /**
         * Builds the warehouse text (loc1, from the sales order's other-info row) and the
         * customer-specified location (loc2). loc2 comes from the label table, matched by customer
         * and special order type, and only if that gives nothing, from the customer's own record.
         */
        private String getSaleOtherInfo(Connection _conn, String _salesId, String _custAccount, String _sOrderType, String _CustGroup) throws SQLException {
            String rStr = "";

            String query;
            // Both start empty so the length checks below work when a lookup finds no row.
            String loc1="", loc2="";

            //find exWarehouse
            query = "select r.ACT_ExWareHouse from ACT_SalesNJOtherInfo r where r.salesId = ?";
            PreparedStatement stmt = _conn.prepareStatement(query);
            stmt.setString(1, _salesId);
            ResultSet rs = stmt.executeQuery();
            if(rs.next()){
                loc1 = rs.getString("ACT_ExWareHouse");
            }

            query = "select top 1 Location from PMC_Label where pmc_Label.Customer = ? and pmc_Label.SpOrderType = ?";
            stmt = _conn.prepareStatement(query);
            stmt.setString(1, _custAccount);
            stmt.setString(2, _sOrderType);
            rs = stmt.executeQuery();
            if(rs.next()){
                loc2 = rs.getString("Location");
            }
            //if loc2 not found, check location address in CustTable
            if(loc2.length() <= 0){
                query = "select top 1 ACT_ExWMSLocaiton from CustTable where AccountNum = ?";
                stmt = _conn.prepareStatement(query);
                stmt.setString(1, _custAccount);
                rs = stmt.executeQuery();
                if(rs.next()){
                    loc2 = rs.getString("ACT_ExWMSLocaiton");
                }
            }

            // A newline precedes the labels only when a location was found; with both empty, the
            // default warehouse label below is appended directly after the previous text.
            if((loc1.length() > 0) || (loc2.length() > 0)){
                rStr += "\n";
            }
            if(loc1.length() > 0){
                rStr += String.format("出貨倉:%s ", loc1);
            }else{
                //check custGroup
                if(!("140".equals(_CustGroup) || "145".equals(_CustGroup)) && !( "1000399".equals(_custAccount) || "1000028".equals(_custAccount))){

                    // The fixed default warehouse is used when no exWarehouse exists, except for
                    // the two listed customer groups and the two listed accounts, which get no
                    // warehouse label.
                    rStr += "出貨倉:NJCOOT02 ";
                }
            }

            // The customer location follows on the same line, after the space that ends the
            // warehouse label.
            if(loc2.length() > 0){
                rStr += String.format("客指定:%s", loc2);
            }

            return rStr;
        }

        /**
         * Keyed by the sales line's InventTransId and joined back to its RecId, unlike the helpers
         * that take the RecId directly; only the first stone instruction is used.
         */
        private String getStoneInfo(Connection _conn, String _slTransId) throws SQLException {
            String rStr = "";

            //find the instructions for stone(s)
            String query = "select s.act_instruction from SalesLine sl join ACT_StoneInformation s on s.RefRecId = sl.recid where sl.InventTransId = ?";
            PreparedStatement stmt = _conn.prepareStatement(query);
            stmt.setString(1, _slTransId);
            ResultSet rs = stmt.executeQuery();
            if(rs.next()){
                if(rs.getString("act_instruction") != null){
                    rStr += String.format("\n- %s", rs.getString("act_instruction"));
                }
            }

            return rStr;
        }

        /**
         * Same pattern over the finishing-process table, first row only.
         */
        private String getFinishingProcess(Connection _conn, String _slRecId) throws SQLException {
            String rStr = "";
            String query = "select r.ACT_INSTRUCTION from ACT_FinishingProcesses r where r.refrecid = ?";
            PreparedStatement stmt = _conn.prepareStatement(query);
            stmt.setString(1, _slRecId);
            ResultSet rs = stmt.executeQuery();
            if(rs.next()){
                if(rs.getString("ACT_Instruction") != null){
                    rStr += String.format("\n- %s", rs.getString("ACT_Instruction"));
                }
            }
            return rStr;
        }

        /**
         * Same pattern over the stone-setting table for the sales line.
         */
        private String getStoneSetting(Connection _conn, String _slRecId) throws SQLException {
            String rStr = "";
            String query = "select r.ACT_INSTRUCTION from ACT_SalesLineSTSetting r where r.refrecid = ?";
            PreparedStatement stmt = _conn.prepareStatement(query);
            stmt.setString(1, _slRecId);
            ResultSet rs = stmt.executeQuery();
            if(rs.next()){
                if(rs.getString("ACT_Instruction") != null){
                    rStr += String.format("\n- %s", rs.getString("ACT_Instruction"));
                }
            }
            return rStr;
        }

        /**
         * Same pattern over the semi-hand-made table, adding one line when the instruction is not
         * null.
         */
        private String getSemiHandMake(Connection _conn, String _slRecId) throws SQLException {
            String rStr = "";
            String query = "select r.ACT_INSTRUCTION from ACT_SemiHandMake r where r.refrecid = ?";
            PreparedStatement stmt = _conn.prepareStatement(query);
            stmt.setString(1, _slRecId);
            ResultSet rs = stmt.executeQuery();
            if(rs.next()){
                if(rs.getString("ACT_Instruction") != null){
                    rStr += String.format("\n- %s", rs.getString("ACT_Instruction"));
                }
            }
            return rStr;
        }
    }
}
