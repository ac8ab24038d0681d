/*
 * Lists the survey records saved in the local SQLite table clart_data6 of database CLART, lets the
 * user edit or delete a record with a long press, and posts each checked record as a form-encoded
 * HTTPS request, deleting it locally only after the server answers with status "true".
 * ShowSQLiteDBdata fills two lists that must stay parallel by list position: ids holds each row's
 * id and displayItems its text. The edit dialog reads one row into fields, and UpdateData writes
 * the dialog's values back before the activity restarts itself. The send loop copies a row's
 * columns into the shared fields that insert() posts, and insert() sets the uploaded flag that the
 * loop checks before deleting.
 */
package fes.app.com.clart.edit;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import javax.net.ssl.HttpsURLConnection;

import fes.app.com.clart.R;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONObject;

public class SavedForm extends AppCompatActivity {


    ListView listView;
    Button sendButton;
    /**
     * Opened by ShowSQLiteDBdata in onCreate and reopened by the edit and send paths; deleteNote
     * and UpdateData rely on it already being open.
     */
    SQLiteDatabase database;
    Cursor cursor;
    ArrayAdapter adapter;
    SharedPreferences prefs;
    /**
     * String form of the "status" key from the last server response, compared with successValue.
     */
    String status;
    /**
     * JPEG bytes (quality 75) of the record's photo, kept only until they are Base64-encoded into
     * encodedString.
     */
    byte[] photoBytes;
    byte[] screenshotBytes;
    /**
     * Number of saved records when the screen was created, written to shared preferences under
     * "count".
     */
    private int counter;

    // read ids of database
    ArrayList ids = new ArrayList<>();

    // arraylist of the object we want to display in the listview
    // and in the dialog while editing & deleting
    ArrayList displayItems = new ArrayList<>();

    // id column of the table
    private String KEY_ID = "id";
    /**
     * Row values filled by the send loop from columns 0 to 26 and read by insert(); showNoteDialog
     * also writes id, structure, recommendation, condition, easeOfUse and the media, date, device
     * and location fields, so the send loop reloads every one of them before each upload.
     */
    String id;
    String uid;
    String date;
    String state;
    String stateId;
    String district;
    String districtId;
    String block;
    String blockId;
    String panchayat;
    String village;
    String villageId;
    String habitation;
    String structure;
    String otherStructure;
    String recommendation;
    String condition;
    String easeOfUse;
    String comments;
    String screenshotPath;
    String myDate;
    String deviceId;
    String latitude;
    String longitude;
    String photoPath;
    /**
     * Built by concatenating the integer row id into the SQL text.
     */
    private String selectQuery;
    private String deleteQuery;
    /**
     * Row id of the record being edited or deleted, taken from ids at the list position.
     */
    private int rowId;
    /**
     * Column 25 holds the data-type label, used to preselect the dialog's data-type spinner;
     * column 26 holds its key.
     */
    private String dataCollectionType;
    private String dataCollectionTypeId;

    // values read from the database for the edit dialog
    private String uid2;
    private String date2;
    private String mydate3;
    private String state2;
    private String district2;
    private String block2;
    /**
     * Set to false at the start of insert() and set to true only when the response status equals
     * successValue; the send loop deletes a row only when it is true.
     */
    private Boolean uploaded;
    private String panchayat2;
    private String village2;
    private String habitation2;
    private String otherStructure2;
    private String comments2;
    /**
     * Spinner texts written only by the dialog's item-selected listeners and copied into struct3,
     * recomm3, condt3 and easyuse3 on UPDATE.
     */
    private String editedCondt;
    private String editedEasyuse;
    private String editedRecomm;
    private String editedStruct;

    /**
     * Base64 of the photo's JPEG bytes, sent as the "photo" parameter; reset to null for each
     * record so a failed encoding sends nothing.
     */
    private String encodedString;


    private String user_id;
    private int userid;
    /**
     * Parsed body of the most recent upload response.
     */
    static JSONObject jsonResult;
    /**
     * Label and key of the data type chosen in the edit dialog, written to form_data_type and
     * form_data_type_id.
     */
    String formDataType;
    String formDataTypeId;

    // values entered in the edit dialog
    private String uid3;
    private String date3;
    private String state3;
    private String district3;
    private String block3;
    private String panchayat3;
    private String village3;
    private String habitation3;
    private String struct3;
    private String otherStructure3;
    private String comments3;
    private String recomm3;
    private String condt3;
    private String easyuse3;
    private String updateQuery;

    /**
     * Base64 of the screenshot's JPEG bytes, sent as the "screenshot" parameter and reset to null
     * for each record.
     */
    String screenshotBase64;


    // drop down
    String[] structureOptions = new String[]{"Please select answer", "CCT", "ST", "CPT", "Stone Bunding", "Stone Wall Fencing", "Plantation", "Grass Tree Seeding", "Thor Fencing", "Vegetation Intervention", "LBCD", "EGP", "Sunken Pit", "Pond Deepening", "Dugout Percolation Pond", "Nadi", "Earthen Farm Bund", "Stone Farm Bunding", "Farm Pond", "Pastureland Development", "Bush Clearance", "Multi arch Check dam", "Masonry check dam", "Check wall", "Cattle pond desiltation/renovation", "Nala bund", "Tank restoration area", "Any Other"};
    String[] recommendationOptions = new String[]{"Please select answer", "Green", "Yellow", "Red", "Purple"};
    String[] conditionOptions = new String[]{"Please select answer", "Yes", "No"};
    String[] easeOfUseOptions = new String[]{"Please select answer", "Yes", "No"};


    /**
     * Kept as fields across insert()'s three steps; insert() clears them first so one record's
     * response is not read for the next.
     */
    InputStream responseStream = null;
    String responseBody = null;
    String line = null;

    /**
     * A record counts as uploaded only when the response's "status" text equals this value.
     */
    String successValue = "true";
    /**
     * Endpoint that receives every upload as an HTTPS POST.
     */
    private String live_url = "https://forms.example/clart/api/save-form";


    // function to display & update alert dialog
    private void showNoteDialog(final boolean isEdit, final Object item, final int position) {

        // The dialog layout is inflated fresh on each call, so its widgets and listeners exist
        // only for this one dialog.
        View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.editquestion, null);
        AlertDialog.Builder alertDialogBuilderUserInput = new AlertDialog.Builder(SavedForm.this);
        alertDialogBuilderUserInput.setView(view);

        final Spinner edtFormDataType = view.findViewById(R.id.select_form_data_type);

        final EditText edtid = view.findViewById(R.id.edt_Id);
        final EditText edtdate = view.findViewById(R.id.edt_date);
        final EditText edtstate = view.findViewById(R.id.edt_State);
        final EditText edtdistrict = view.findViewById(R.id.edt_District);
        final EditText edtblock = view.findViewById(R.id.edt_Block);
        final EditText edtpanchayat = view.findViewById(R.id.edt_Panchayat);
        final EditText edtvillage = view.findViewById(R.id.edt_Village);
        final EditText edthabitation = view.findViewById(R.id.edt_Habitation);
        final Spinner edtstructure = view.findViewById(R.id.simpleSpinner_struct);
        final EditText edtotherstructure = view.findViewById(R.id.edt_other_struct);
        final Spinner edtrecomm = view.findViewById(R.id.simpleSpinner);
        final Spinner edtcondt = view.findViewById(R.id.simpleSpinner2);
        final Spinner edteasyuse = view.findViewById(R.id.simpleSpinner3);
        final EditText edtcomments = view.findViewById(R.id.edt_Comments);
        final ImageView edtscreenshot = view.findViewById(R.id.img);
        final ImageView edtphoto = view.findViewById(R.id.img_camera);
        final LinearLayout otherStructureLayout = view.findViewById(R.id.linear_oth_structure);

        // ids stores the id column as String (see ShowSQLiteDBdata), so it is parsed back to an
        // int for the query.
        rowId = Integer.parseInt((String) ids.get(position));
        selectQuery = "SELECT " + "*" + " FROM "  + "clart_data6" + " WHERE " + "ID" + "=" + rowId +  ";";
        database = openOrCreateDatabase("CLART", MODE_PRIVATE, null);
        cursor=database.rawQuery(selectQuery,null);
        // Columns are read by position, which assumes the table order: 0 id, 1 uid, 2 date, 3 to 8
        // the location names, 9 to 14 the answers, 15 screenshot path, 16 save time, 17 device, 18
        // and 19 coordinates, 20 photo path, 25 and 26 the data type.
        cursor.moveToFirst();
        do {
            dataCollectionType = cursor.getString(25);
            dataCollectionTypeId = cursor.getString(26);
            id = cursor.getString(0);
            uid2 = cursor.getString(1);
            date2 = cursor.getString(2);
            state2 = cursor.getString(3);
            district2 = cursor.getString(4);
            block2 = cursor.getString(5);
            panchayat2 = cursor.getString(6);
            village2 = cursor.getString(7);
            habitation2 = cursor.getString(8);
            structure = cursor.getString(9);
            otherStructure2 = cursor.getString(10);
            recommendation = cursor.getString(11);
            condition = cursor.getString(12);
            easeOfUse = cursor.getString(13);
            comments2 = cursor.getString(14);
            screenshotPath = cursor.getString(15);
            myDate = cursor.getString(16);
            deviceId = cursor.getString(17);
            latitude = cursor.getString(18);
            longitude = cursor.getString(19);
            photoPath = cursor.getString(20);
        } while (cursor.moveToNext());
        cursor.close();
        Log.d("AAAA",structure);


        // set data type spinner
        ArrayList<CharSequence> values = new ArrayList<CharSequence>();
        // Labels and valuekeys are parallel lists: "Training" maps to "0", "Testing" to "1" and
        // "Actual" to "2".
        values.add("Training");
        values.add("Testing");
        values.add("Actual");

        final ArrayList<CharSequence> valuekeys = new ArrayList<CharSequence>();
        valuekeys.add("0");
        valuekeys.add("1");
        valuekeys.add("2");

        ArrayAdapter dataAdapter = new ArrayAdapter<>(this.getApplicationContext(), R.layout.dropdown, values);
        dataAdapter.setDropDownViewResource(R.layout.dropdown);
        NothingSelectedSpinnerAdapter nothingSelectedSpinnerAdapterdtype =
                new NothingSelectedSpinnerAdapter(
                        dataAdapter,
                        R.layout.nothing_selected,
                        SavedForm.this);

        // style and populate the spinner
        edtFormDataType.setAdapter(nothingSelectedSpinnerAdapterdtype);

        // style and populate the spinner
        edtFormDataType.setAdapter(dataAdapter);
        // Preselects the stored label, e.g. a stored "Testing" gives position 1; on UPDATE that
        // same position indexes valuekeys and yields "1".
        edtFormDataType.setSelection(dataAdapter.getPosition(dataCollectionType));


        // style and populate the spinner
        ArrayAdapter<String> dataAdapterstruct = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, structureOptions);
        dataAdapterstruct.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        edtstructure.setAdapter(dataAdapterstruct);
        // Preselects the stored structure name; a name not in structureOptions gives position -1.
        edtstructure.setSelection(dataAdapterstruct.getPosition(structure));
        if(dataAdapterstruct.getPosition(structure) == 21)
        {
            otherStructureLayout.setVisibility(View.VISIBLE);
        }
        else{
            otherStructureLayout.setVisibility(View.GONE);
            edtotherstructure.setText(null);
        }

        edtstructure.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                editedStruct = parent.getItemAtPosition(position).toString();
                if (editedStruct=="Any Other"){
                    otherStructureLayout.setVisibility(View.VISIBLE);
                }
                else{
                    otherStructureLayout.setVisibility(View.GONE);
                    edtotherstructure.setText(null);
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Recommendation, condition and ease-of-use spinners follow the same pattern: preselect
        // the stored text, then record each new selection in the matching edited field.
        ArrayAdapter<String> dataAdapterrecomm = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, recommendationOptions);
        dataAdapterrecomm.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        edtrecomm.setAdapter(dataAdapterrecomm);
        edtrecomm.setSelection(dataAdapterrecomm.getPosition(recommendation));
        edtrecomm.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                editedRecomm = parent.getItemAtPosition(position).toString();
            }

            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        ArrayAdapter<String> dataAdaptercondt = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, conditionOptions);
        dataAdaptercondt.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        edtcondt.setAdapter(dataAdaptercondt);
        edtcondt.setSelection(dataAdaptercondt.getPosition(condition));
        edtcondt.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                editedCondt = parent.getItemAtPosition(position).toString();
            }

            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        ArrayAdapter<String> dataAdaptereaseuse = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, easeOfUseOptions);
        dataAdaptereaseuse.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        edteasyuse.setAdapter(dataAdaptereaseuse);
        edteasyuse.setSelection(dataAdaptereaseuse.getPosition(easeOfUse));
        edteasyuse.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                editedEasyuse = parent.getItemAtPosition(position).toString();
            }

            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        Log.d("ID",id);

        // The only caller, showActionsDialog, passes true together with the display item, so this
        // branch fills the form with the stored values.
        if (isEdit && item != null) {
            edtid.setText(uid2);
            edtdate.setText(date2);
            edtstate.setText(state2);
            edtdistrict.setText(district2);
            edtblock.setText(block2);
            edtpanchayat.setText(panchayat2);
            edtvillage.setText(village2);

            // Location names are shown read-only, but their text is still read back on UPDATE and
            // written unchanged by UpdateData.
            edtstate.setEnabled(false);
            edtdistrict.setEnabled(false);
            edtblock.setEnabled(false);
            edtvillage.setEnabled(false);

            edthabitation.setText(habitation2);
            edtcomments.setText(comments2);

            edtotherstructure.setText(otherStructure2);

            // The screenshot is loaded from its stored URI string; the photo is decoded from its
            // file path and turned 90 degrees for display only, leaving the file untouched.
            edtscreenshot.setImageURI(Uri.parse(screenshotPath));

            Bitmap bitmapfile = BitmapFactory.decodeFile(photoPath);
            edtphoto.setImageBitmap(bitmapfile);
            edtphoto.setRotation(90);


        }

        // Not cancelable, so the dialog closes only through UPDATE or CANCEL.
        alertDialogBuilderUserInput
                .setCancelable(false)
                .setPositiveButton(isEdit ? "UPDATE" : "save",
                        new DialogInterface.OnClickListener() {
                            // The parameter named id hides the id field inside this method.
                            public void onClick(DialogInterface dialogBox, int id) {
                                // update the row in the database
                                rowId = Integer.parseInt((String) ids.get(position));
                                uid3 = edtid.getText().toString();
                                date3 = edtdate.getText().toString();
                                state3 = edtstate.getText().toString();
                                district3 = edtdistrict.getText().toString();
                                block3 = edtblock.getText().toString();
                                panchayat3 = edtpanchayat.getText().toString();
                                village3 = edtvillage.getText().toString();
                                habitation3 = edthabitation.getText().toString();
                                // The spinner values come from the listener fields rather than the
                                // widgets, unlike the text fields read above.
                                struct3 = editedStruct;
                                otherStructure3 = edtotherstructure.getText().toString();
                                recomm3 = editedRecomm;
                                condt3 = editedCondt;
                                easyuse3 = editedEasyuse;
                                comments3 = edtcomments.getText().toString();

                                try {

                                    // The selected position indexes valuekeys, e.g. position 2
                                    // gives "2" for "Actual"; if this throws, the previous
                                    // formDataType and formDataTypeId values are written instead.
                                    int index = edtFormDataType.getSelectedItemPosition();
                                    formDataTypeId = String.valueOf(valuekeys.get(index));
                                    formDataType = edtFormDataType.getSelectedItem().toString();
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }

                                // The save time becomes the current time in the default locale's
                                // date-time format; this mydate column is the "Saved at" text
                                // shown in the list.
                                DateFormat dateFormat = DateFormat.getDateTimeInstance();
                                Calendar cal = Calendar.getInstance();
                                mydate3 = dateFormat.format(cal.getTime());
                                // After saving, the activity finishes and starts again with its
                                // own intent, so onCreate rebuilds the list from the updated
                                // table.
                                UpdateData();
                                finish();
                                startActivity(getIntent());
                            }
                        })


                .setNegativeButton("CANCEL",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogBox, int id) {
                                dialogBox.cancel();
                            }
                        });

        // Buttons can be fetched from the dialog only after show(), which is why the colours are
        // set afterwards.
        final AlertDialog alertDialog = alertDialogBuilderUserInput.create();
        alertDialog.show();
        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setBackgroundColor(Color.parseColor("#ffffff"));
        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.parseColor("#f79321"));
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setBackgroundColor(Color.parseColor("#ffffff"));
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor("#f79321"));
    }

    // delete sqlite data
    private void deleteNote(int position) {
        // Uses the database field opened by ShowSQLiteDBdata in onCreate.
        rowId = Integer.parseInt((String) ids.get(position));
        deleteQuery = "DELETE FROM " + "clart_data6" + " WHERE " + "id"+ "=" + rowId +  ";";
        Log.d("T1",String.valueOf(rowId));
        database.execSQL(deleteQuery);
        Log.d("TTT",String.valueOf(position));
        // The adapter was built on displayItems itself, so removing through the adapter also
        // removes the entry from displayItems; ids is then removed at the same index to keep both
        // lists parallel. remove drops the first equal entry, and each entry's text contains its
        // unique id.
        adapter.remove(displayItems.get(position));
        ids.remove(position);
        adapter.notifyDataSetChanged();

    }

    // dialog with edit and delete option
    private void showActionsDialog(final int position) {
        // Item 0 opens the edit dialog and item 1 deletes the record at once, with no
        // confirmation.
        CharSequence actions[] = new CharSequence[]{"EDIT", "DELETE"};

        AlertDialog.Builder builder = new AlertDialog.Builder(SavedForm.this);

        View view = getLayoutInflater().inflate(R.layout.alert_edit, null);

        builder.setCustomTitle(view);

        builder.setItems(actions, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    showNoteDialog(true, displayItems.get(position), position);
                } else {
                    deleteNote(position);
                }
            }
        });
        builder.show();
    }

    // show data from Sqlite
    public void ShowSQLiteDBdata() {

        // Creates the CLART database if it is absent; the table itself is not created here.
        database = openOrCreateDatabase("CLART", MODE_PRIVATE, null);


        try {
            // Rows come back in the table's default order, which sets the list positions used by
            // ids and displayItems.
            cursor= database.rawQuery("SELECT * FROM clart_data6", null);

            // Both lists are cleared first so a repeated call does not show records twice.
            ids.clear();
            displayItems.clear();
            // looping through all rows and adding to list
            if (cursor.moveToFirst()) {
                do {
                    // ids takes the id column by name, while the display text below reads columns
                    // by position.
                    ids.add(cursor.getString(cursor.getColumnIndex(KEY_ID)));

                    // Shows column 0 as Id, column 1 as User Id and column 16 as Saved at, e.g.
                    // "Id : 5", "User Id : 12", "Saved at : " plus the stored time, one per line.
                    displayItems.add("Id : " + cursor.getString(0) + "\n" + "User Id : " + cursor.getString(1) + "\n" + "Saved at : " + cursor.getString(16));
                } while (cursor.moveToNext());
            }

        } catch (Exception e) {

        }

    }

    // update sqlite data
    public void UpdateData() {
        // Eighteen placeholders: seventeen column values followed by the row id in the WHERE
        // clause; the "use" column holds the ease-of-use answer.
        updateQuery = "UPDATE " + "clart_data6" + " SET uid = ?" + "," + "date" + " = ?" + "," + "state" + " = ?" + " ," + "district" + " = ?" + " ," + "block" + " = ?" + " ," + "panchayat" + " = ?" + " ," + "village" + " = ?" + "," + "habitation" + " = ?" + " ," + "structure" + " = ?" + "," + "otherstructure" + " = ?" + " ," + "comments" + " = ?" + "," + "recommendation" + " = ?" + "," +  "condition" + " = ?" + "," + "use" + " = ?" + "," + "mydate" + " = ?" +  " ," + "form_data_type" + " = ?" + " ," + "form_data_type_id" + " = ?" + " WHERE " + "id" + " = ?" + " ";
        // Values are bound in the same order as the placeholders, so a column added to the SQL
        // needs its value at the same position in this array.
        database.execSQL(updateQuery, new Object[]{uid3, date3, state3, district3, block3, panchayat3, village3, habitation3, struct3, otherStructure3, comments3, recomm3, condt3, easyuse3, mydate3, formDataType, formDataTypeId, String.valueOf(rowId)});
        Log.d("TTT",uid3 + " " + rowId + struct3 + " " + otherStructure3);
        Toast.makeText(getApplicationContext(),"Record Updated",Toast.LENGTH_LONG).show();
    }

    /**
     * Short toast used by the send loop to show the message of an image-encoding or delete
     * failure.
     */
    public void displayExceptionMessage(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    public void insert() {
        // clear the state of a previous upload so a failed request is not taken for a success
        responseStream = null;
        responseBody = null;
        uploaded = false;

        // Parameter names are the keys the server reads; values come from the fields the send loop
        // filled for the current record, and a null value, such as an image that failed to encode,
        // is still added.
        ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();

        postParameters.add(new BasicNameValuePair("id", id));
        postParameters.add(new BasicNameValuePair("uid", uid));
        postParameters.add(new BasicNameValuePair("date", date));
        postParameters.add(new BasicNameValuePair("state", state));
        postParameters.add(new BasicNameValuePair("district", district));
        postParameters.add(new BasicNameValuePair("block", block));
        postParameters.add(new BasicNameValuePair("panchayat", panchayat));
        postParameters.add(new BasicNameValuePair("village", village));

        postParameters.add(new BasicNameValuePair("datacollection_type", dataCollectionType));
        postParameters.add(new BasicNameValuePair("datacollection_type_id", dataCollectionTypeId));

        postParameters.add(new BasicNameValuePair("state_id", stateId));

        postParameters.add(new BasicNameValuePair("state_id", stateId));
        postParameters.add(new BasicNameValuePair("district_id", districtId));
        postParameters.add(new BasicNameValuePair("block_id", blockId));
        postParameters.add(new BasicNameValuePair("village_id", villageId));

        postParameters.add(new BasicNameValuePair("habitation", habitation));
        postParameters.add(new BasicNameValuePair("structure", structure));
        postParameters.add(new BasicNameValuePair("otherstructure", otherStructure));
        postParameters.add(new BasicNameValuePair("recommendation", recommendation));
        postParameters.add(new BasicNameValuePair("condition", condition));
        postParameters.add(new BasicNameValuePair("use", easeOfUse));
        postParameters.add(new BasicNameValuePair("comments", comments));
        postParameters.add(new BasicNameValuePair("screenshot", screenshotBase64));
        postParameters.add(new BasicNameValuePair("mydate", myDate));
        postParameters.add(new BasicNameValuePair("device_id", deviceId));
        postParameters.add(new BasicNameValuePair("latitude", latitude));
        postParameters.add(new BasicNameValuePair("longitude", longitude));
        System.out.println("encodedstring" + encodedString);
        postParameters.add(new BasicNameValuePair("photo", encodedString));
        postParameters.add(new BasicNameValuePair("user_id", user_id));
        System.out.println(postParameters.toString());

        try {
            // Builds an HTTPS client whose scheme registry maps "https" to port 443 with the
            // browser-compatible hostname verifier, and sets the same verifier as the default for
            // HttpsURLConnection.
            X509HostnameVerifier hostnameVerifier = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;

            DefaultHttpClient client = new DefaultHttpClient();
            SchemeRegistry schemeRegistry = new SchemeRegistry();
            SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
            sf.setHostnameVerifier(hostnameVerifier);
            schemeRegistry.register(new Scheme("https", sf, 443));
            SingleClientConnManager mgr = new SingleClientConnManager(client.getParams(), schemeRegistry);

            DefaultHttpClient httpclient = new DefaultHttpClient(mgr, client.getParams());
            HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);
            HttpPost httppost = new HttpPost(live_url);
            httppost.addHeader("Content-type", "application/x-www-form-urlencoded");

            httppost.addHeader("Accept", "application/json");


            // The pairs are URL-encoded as UTF-8, so non-ASCII place names and comments survive
            // the request.
            httppost.setEntity(new UrlEncodedFormEntity(postParameters, HTTP.UTF_8));
            HttpResponse response = httpclient.execute(httppost);
            HttpEntity entity = response.getEntity();
            // The response stream is left open here and read in the next step.
            responseStream = entity.getContent();
            Log.e("pass 1", "connection success ");
        } catch (Exception e) {
            // Any failure in building or sending the request shows the same toast; responseStream
            // then stays null, the read below fails, responseBody stays null and parsing fails, so
            // uploaded keeps the false set at the start.
            Log.e("Fail 1", e.toString());
            Toast.makeText(getApplicationContext(), "Invalid IP Address",
                    Toast.LENGTH_LONG).show();
        }
        try {
            // The body is decoded as ISO-8859-1 and rebuilt line by line with a newline after each
            // line.
            BufferedReader reader = new BufferedReader(new InputStreamReader(responseStream, "iso-8859-1"), 8);
            StringBuilder sb = new StringBuilder();
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
            responseStream.close();
            responseBody = sb.toString();
            System.out.println("RESULT" + responseBody);
            Log.e("pass 2", "connection success ");
        } catch (Exception e) {
            Log.e("Fail 2", e.toString());
        }
        try {
            // e.g. a body whose "status" is "true" sets uploaded to true; any other status sets it
            // false; a missing key or unparsable body throws and leaves uploaded false.
            jsonResult = new JSONObject(responseBody);
            status = jsonResult.getString("status");
            System.out.println("RESULT" + jsonResult);
            if (status.equals(successValue)) {
                Toast.makeText(getBaseContext(), "Data Uploaded Successfully", Toast.LENGTH_SHORT).show();
                uploaded=true;

            } else {
                Toast.makeText(getBaseContext(), "Sorry, Try Again",
                        Toast.LENGTH_LONG).show();
                uploaded=false;
            }
        } catch (Exception e) {
            Log.e("Fail 3", e.toString());
        }

    }


    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        // A null active network means no connection; otherwise a connecting network also counts as
        // online.
        return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnectedOrConnecting();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Leaves this screen for MainMapActivity rather than returning to whatever screen came
        // before.
        startActivity(new Intent(SavedForm.this, MainMapActivity.class));
        finish();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.savedform);

        // get action bar
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar is assumed non-null, which depends on the activity's theme providing
        // an action bar.
        actionBar.show();
        actionBar.setTitle("Saved Form");


        listView = findViewById(R.id.listview);
        sendButton = findViewById(R.id.btn_send);

        // The adapter holds displayItems itself, so ShowSQLiteDBdata filling that list after
        // setAdapter still shows up in the adapter's count below.
        adapter = new ArrayAdapter<>(this, R.layout.custom_checklist, displayItems);

        listView.setAdapter(adapter);

        ShowSQLiteDBdata();

        View emptyView = findViewById(R.id.txt);
        listView.setEmptyView(emptyView);

        // get list view count
        counter = listView.getAdapter().getCount();

        // save count to the shared preferences
        prefs= getApplicationContext().getSharedPreferences("Listview_count", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("count", counter);
        editor.apply();

        // uploads run on the main thread
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        prefs = getSharedPreferences("Registration", MODE_PRIVATE);
        // Without a stored registration the user id defaults to 0 and is sent as "0".
        userid = prefs.getInt("user_id", 0);
        user_id = String.valueOf(userid);
        Log.i("user id", user_id);

        sendButton.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("LongLogTag")
            @Override
            public void onClick(View view) {

                if (isOnline()) {
                    SparseBooleanArray checked = listView.getCheckedItemPositions();
                    // Positions are walked from last to first so removing a sent record does not
                    // shift the positions still to be visited, e.g. with positions 1 and 3
                    // checked, removing 3 first leaves 1 pointing at the same record.
                    for (int position = listView.getCount() - 1; position >= 0; position--) {
                        if (checked.get(position)) {
                            // These locals hide the fields of the same names; the delete query is
                            // prepared before the upload but run only on success.
                            int rowId = Integer.parseInt((String) ids.get(position));
                            String selectQuery = "SELECT " + "*" + " FROM "  + "clart_data6" + " WHERE " + "ID" + "=" + rowId +  ";";
                            String deleteQuery = "DELETE FROM " + "clart_data6" + " WHERE " + "id"+ "=" + rowId +  ";";
                            database = openOrCreateDatabase("CLART", MODE_PRIVATE, null);
                            cursor=database.rawQuery(selectQuery,null);
                            cursor.moveToFirst();
                            // Same column order as in showNoteDialog, with columns 21 to 24 adding
                            // the state, district, block and village ids sent alongside the names.
                            do {
                                id = cursor.getString(0);
                                uid = cursor.getString(1);
                                date = cursor.getString(2);
                                state = cursor.getString(3);
                                district = cursor.getString(4);
                                block = cursor.getString(5);
                                panchayat = cursor.getString(6);
                                village = cursor.getString(7);
                                habitation = cursor.getString(8);
                                structure = cursor.getString(9);
                                otherStructure = cursor.getString(10);
                                recommendation = cursor.getString(11);
                                condition = cursor.getString(12);
                                easeOfUse = cursor.getString(13);
                                comments = cursor.getString(14);
                                screenshotPath = cursor.getString(15);
                                myDate = cursor.getString(16);
                                deviceId = cursor.getString(17);
                                latitude = cursor.getString(18);
                                longitude = cursor.getString(19);
                                photoPath = cursor.getString(20);
                                stateId = cursor.getString(21);
                                districtId = cursor.getString(22);
                                blockId = cursor.getString(23);
                                villageId = cursor.getString(24);
                                dataCollectionType = cursor.getString(25);
                                dataCollectionTypeId = cursor.getString(26);
                                Log.i("datacollection_type :", dataCollectionType);
                                Log.i("datacollection_type_id :", dataCollectionTypeId);
                                Log.i("id :",id);
                                Log.i("uid :",uid);
                                Log.i("date :",date);
                                Log.i("state :",state);
                                Log.i("district :",district);
                                Log.i("block :",block);
                                Log.i("panchayat :",panchayat);
                                Log.i("village :",village);
                                Log.i("structure :",structure);
                                Log.i("Other structure :",otherStructure);
                                Log.i("recomm :",recommendation);
                                Log.i("condition :",condition);
                                Log.i("use :",easeOfUse);
                                Log.i("comments :",comments);
                                Log.i("screenshot :",screenshotPath);
                                Log.i("date :",myDate);
                                Log.i("deviceid :",deviceId);
                                Log.i("lat :",latitude);
                                Log.i("lng :",longitude);
                                Log.i("photo :",photoPath);

                                // an image that cannot be encoded is sent empty, not as the one
                                // of the record before
                                encodedString = null;
                                try
                                {

                                    // Each image is decoded from its file, recompressed as JPEG at
                                    // quality 75 and Base64-encoded with the DEFAULT flag, which
                                    // inserts line breaks in the output.
                                    BitmapFactory.Options options=new BitmapFactory.Options();
                                    options.inPurgeable = true;
                                    Bitmap bm = BitmapFactory.decodeFile(photoPath,options);
                                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                    bm.compress(Bitmap.CompressFormat.JPEG, 75, baos); //bm is the bitmap object
                                    photoBytes = baos.toByteArray();
                                    encodedString= Base64.encodeToString(photoBytes, Base64.DEFAULT);
                                }
                                catch (Exception e)
                                {
                                    e.printStackTrace();
                                }


                                screenshotBase64 = null;
                                try
                                {

                                    BitmapFactory.Options options=new BitmapFactory.Options();
                                    options.inPurgeable = true;
                                    Bitmap bm = BitmapFactory.decodeFile(screenshotPath,options);
                                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                    bm.compress(Bitmap.CompressFormat.JPEG, 75, baos); //bm is the bitmap object
                                    screenshotBytes= baos.toByteArray();
                                    screenshotBase64= Base64.encodeToString(screenshotBytes, Base64.DEFAULT);
                                }
                                catch (Exception e)
                                {
                                    e.printStackTrace();
                                    // A screenshot failure is reported to the user as a toast,
                                    // while a photo failure above is only logged.
                                    displayExceptionMessage(e.getMessage());
                                }



                                // insert() reads every field set above, so it has to run after all
                                // of them are loaded for this record.
                                insert();

                            } while (cursor.moveToNext());
                            cursor.close();


                            try
                            {
                                // uploaded was reset by insert() for this record, so a success
                                // from an earlier record cannot trigger this delete.
                                if(uploaded==true)
                                {
                                    database.execSQL(deleteQuery);
                                    // Removing through the adapter also removes from displayItems,
                                    // and ids is removed at the same position to keep both lists
                                    // parallel.
                                    adapter.remove(displayItems.get(position));
                                    ids.remove(position);
                                    Log.i("delete id",String.valueOf(rowId));
                                }

                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                                displayExceptionMessage(e.getMessage());
                            }

                        }
                    }
                    // All checks are cleared after the loop, including those on records that
                    // failed to upload, because the remaining positions have shifted.
                    checked.clear();
                    adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(getApplicationContext(), "No Internet Connection", Toast.LENGTH_LONG).show();

                }

            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                // Returning true consumes the long press, so no ordinary item click follows it.
                showActionsDialog(position);
                Log.v("long clicked", "pos: " + position);
                return true;
            }
        });

    }
}
