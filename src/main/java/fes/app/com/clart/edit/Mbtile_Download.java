/*
 * Lets the user pick a state, district and block from chained spinners whose lists come from
 * remote JSON services, then asks a server for that block's MBTile download link and passes the
 * link to DownloadService. Each spinner listener stores the chosen id and name in fields, empties
 * the spinners of every lower level, and calls select to fetch the next level. So a district list
 * exists only after a state is picked, and a block list only after a district. The download button
 * reads those fields, and DownloadReceiver reports the service's progress into the shared
 * progressDialog.
 */
package fes.app.com.clart.edit;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.os.StrictMode;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import fes.app.com.clart.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All selection state lives in instance fields shared by the spinner listeners, the download
 * button and the Volley callbacks; onCreate passes savedInstanceState only to the superclass and
 * reads nothing back from it.
 */
public class Mbtile_Download extends AppCompatActivity {
    /**
     * Set from districtIds at position minus one. It becomes null when that lookup fails, unlike
     * the state, block, panchayat and village ids, which fall back to the empty string.
     */
    private String selectedDistrictId;
    /**
     * Holds the URL-encoded district name after a selection. The download button needs it
     * non-null, and the state listener resets it to null.
     */
    private String selectedDistrictName;
    /**
     * Only blockSpinner is given an adapter in this class; actualBlockSpinner is emptied alongside
     * it whenever a higher level changes.
     */
    Spinner stateSpinner,districtSpinner,blockSpinner,actualBlockSpinner,panchayatSpinner;
    Spinner villageSpinner;
    Button downloadButton;
    /**
     * Becomes the empty string when the spinner position has no matching id. For example, at
     * position 0 the lookup of index -1 throws.
     */
    private String selectedStateId;
    /**
     * URL-encoded once selected. It is compared with "Odisha" both when select picks the block
     * list keys and when the download URL parameter is chosen; encoding leaves those plain letters
     * unchanged.
     */
    private String selectedStateName;
    private String selectedPanchayatId;
    private String selectedPanchayatName;
    /**
     * Goes into the download URL, either as code or as block_code.
     */
    private String selectedBlockId;
    /**
     * The raw spinner text, never encoded, used as the last part of the downloaded file name.
     */
    private String selectedBlockName;
    private String selectedVillageId;
    private String selectedVillageName;
    /**
     * Body of the most recent successful response from either request method, or the empty string
     * after a Volley error. select parses it again inside its switch, which gives the same JSON as
     * the response just stored.
     */
    String lastResponse = null;
    /**
     * stateIds and stateNames are filled in the same loop, one code and one name per step, so
     * index j of each refers to the same state. The selection handlers read the id at spinner
     * position minus one.
     */
    ArrayList stateIds = new ArrayList();
    ArrayList stateNames = new ArrayList();
    ArrayList districtIds = new ArrayList();
    ArrayList districtNames = new ArrayList();
    ArrayList blockIds = new ArrayList();
    ArrayList blockNames = new ArrayList();

    /**
     * Odisha block codes and names collected before duplicates are removed; blockIds and
     * blockNames are then replaced by deduplicated copies of these.
     */
    ArrayList nonPoliceBlockIds = new ArrayList();
    ArrayList nonPoliceBlockNames = new ArrayList();
    /**
     * Filled only by the panchayat/village case of select, and cleared by both block listeners.
     */
    ArrayList panchayatIds = new ArrayList();
    ArrayList panchayatNames = new ArrayList();
    ArrayList villageIds = new ArrayList();
    ArrayList villageNames = new ArrayList();

    /**
     * Sends a GET to url and expects a JSON object with status and, when status reads "true", a
     * link to the MBTile file. getString coerces its value, so both the boolean true and the
     * string "true" pass; any other status shows a not-available toast. The three names are used
     * only to build the file name handed to DownloadService.
     */
    private void downloadMbtile(String url,final String stateName,final String districtName,final String blockName)
    {
        System.out.println("download url"+url);
        // A new dialog is made for each call. Both callbacks capture it, and it is dismissed on
        // success or on error.
        final ProgressDialog loadingDialog = new ProgressDialog(this);
        loadingDialog.setMessage("Loading...PLease wait");
        loadingDialog.show();

        StringRequest request = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {
                        lastResponse = response;
                        System.out.println("response is "+response);
                        // The loading dialog is dismissed before parsing, so it goes away even
                        // when the body is not valid JSON.
                        loadingDialog.dismiss();
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            if(jsonObject.getString("status").equals("true"))
                            {
                                // getString throws when link is absent. That lands in the catch
                                // below, after the loading dialog is gone and before any download
                                // starts.
                                String link = jsonObject.getString("link");

                                // Stored in the field, not in a local, because DownloadReceiver
                                // reads it. It must exist before startService so the first
                                // progress result has a dialog to update. It is not cancelable, so
                                // it stays until a result of 100 or 999 dismisses it.
                                progressDialog = new ProgressDialog(Mbtile_Download.this);
                                progressDialog.setMessage("Downloading");
                                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                                progressDialog.setCancelable(false);
                                progressDialog.show();

                                Intent intent = new Intent(Mbtile_Download.this, DownloadService.class);
                                intent.putExtra("url", link);
                                System.out.println("link==="+link);
                                // For example, state "Andhra%20Pradesh", district "X" and block
                                // "Y" give the file name "Andhra%20Pradesh_X_Y". The state and
                                // district parts carry the URL encoding from the selection
                                // handlers, while the block name keeps its spaces.
                                intent.putExtra("filename", stateName + "_" + districtName + "_" + blockName);
                                // new Handler() binds to the looper of the thread running this
                                // callback, and ResultReceiver posts onReceiveResult through it,
                                // so progressDialog is updated on that thread.
                                intent.putExtra("receiver", new DownloadReceiver(new Handler()));
                                startService(intent);
                            }
                            else
                            {
                                Toast.makeText(Mbtile_Download.this, "Sorry \n Selected block's MBTile is not available.", Toast.LENGTH_SHORT).show();
                            }

                        } catch (Exception ex) {
                            // Catches any exception, including a body that is not JSON or a
                            // missing status key. Only a stack trace is printed; the user gets no
                            // message.
                            ex.printStackTrace();
                        }


                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        loadingDialog.dismiss();
                        Toast.makeText(getApplicationContext(), error.getMessage(), Toast.LENGTH_SHORT).show();
                        // The empty string marks that the last request failed.
                        lastResponse = "";

                    }
                }) {
            @Override
            protected Map<String, String> getParams()
            {
                // No form parameters are supplied; every input travels in the URL query string.
                Map<String, String> params = new HashMap<String, String>();
                return params;
            }


        };
        VolleySingleton.getInstance(this).addToRequestQueue(request);

    }

    /**
     * Keeps the first occurrence of each element by equals, in the original order; for example,
     * [a, b, a, c] gives [a, b, c]. contains scans newList on each step, so the cost grows with
     * the square of the size. An empty list gives an empty list, and the input list is left as it
     * was.
     */
    public static <T> ArrayList<T> removeDuplicates(ArrayList<T> list){

        // Create a new ArrayList
        ArrayList<T> newList = new ArrayList<T>();

        // Traverse through the first list
        for (T element : list) {

            // If this element is not present in newList
            // then add it
            if (!newList.contains(element)) {

                newList.add(element);
            }
        }

        // return the new list
        return newList;
    }

    /**
     * Resets the villageProfile database to five empty tables. All five drops share one try, so
     * the first drop that fails, such as for a table that does not exist yet, skips the remaining
     * drops. Those tables then keep their rows, since CREATE TABLE IF NOT EXISTS leaves existing
     * tables untouched. Example: on a fresh install dropping state fails, nothing is dropped, and
     * all five tables are then created.
     */
    void createTables()
    {
        SQLiteDatabase myDB = this.openOrCreateDatabase("villageProfile", MODE_PRIVATE, null );
        try {
            myDB.execSQL("drop table state");
            myDB.execSQL("drop table district");
            myDB.execSQL("drop table block");
            myDB.execSQL("drop table panchayat");
            myDB.execSQL("drop table village");
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
        myDB.execSQL("CREATE TABLE IF NOT EXISTS state(id VARCHAR,name VARCHAR);" );
        myDB.execSQL("CREATE TABLE IF NOT EXISTS district(id VARCHAR,name VARCHAR,parent_id VARCHAR);" );
        myDB.execSQL("CREATE TABLE IF NOT EXISTS block(id VARCHAR,name VARCHAR,parent_id VARCHAR,parent_name VARCHAR);" );
        myDB.execSQL("CREATE TABLE IF NOT EXISTS panchayat(id VARCHAR,name VARCHAR,parent_id VARCHAR,parent_name VARCHAR);" );
        myDB.execSQL("CREATE TABLE IF NOT EXISTS village(id VARCHAR,name VARCHAR,parent_id VARCHAR,parent_name VARCHAR);" );
        myDB.close();

    }

    /**
     * Looks only at the active default network; a network that is present but not connected counts
     * as unavailable.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // if no network is available networkInfo will be null
        // otherwise check if we are connected
        if (networkInfo != null && networkInfo.isConnected()) {
            return true;
        }
        return false;
    }

    /**
     * Replaced by each successful link response; DownloadReceiver updates whichever instance the
     * field holds at that moment.
     */
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mbtile_download);
        // From API level 10 up this permits all operations on the main thread, so disk and network
        // access there are not flagged.
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        stateSpinner = findViewById(R.id.spinner_state);
        districtSpinner = findViewById(R.id.spinner_district);
        blockSpinner = findViewById(R.id.spinner_block);
        actualBlockSpinner = findViewById(R.id.spinner_block_actual);
        panchayatSpinner = findViewById(R.id.spinner_panchayat);
        villageSpinner = findViewById(R.id.spinner_village);
        downloadButton = findViewById(R.id.btn_download);

        // The button acts only when a network is present. The name fields, set by the spinner
        // listeners, decide whether a download starts or which missing level is reported.
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(isNetworkAvailable()) {
                    if (selectedStateName != null && selectedDistrictName != null && selectedBlockName != null) {
                        String url = "";
                        // Odisha block ids go in the block_code parameter, and those of every
                        // other state go in code.
                        if (!selectedStateName.equals("Odisha"))
                            url = "https://data.example/clart/getDownloadLink.php?code=" + selectedBlockId;
                        else
                            url = "https://data.example/clart/getDownloadLink.php?block_code=" + selectedBlockId;
                        downloadMbtile(url, selectedStateName, selectedDistrictName, selectedBlockName);
                    } else if (selectedStateName != null && selectedDistrictName != null && selectedBlockName == null) {
                        Toast.makeText(Mbtile_Download.this, "Please select block", Toast.LENGTH_LONG).show();
                    } else if (selectedStateName != null && selectedDistrictName == null && selectedBlockName == null) {
                        Toast.makeText(Mbtile_Download.this, "Please select district and block", Toast.LENGTH_LONG).show();
                    } else if (selectedStateName == null && selectedDistrictName == null && selectedBlockName == null) {
                        Toast.makeText(Mbtile_Download.this, "Please select state,district and block", Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    showInternetDialog("Internet Required");
                }
            }
        });

        // When offline at start, the state list is not requested and createTables is skipped; the
        // dialog's button restarts the activity to try again.
        if(!isNetworkAvailable())
        {
            showInternetDialog("Internet Connection Required");
        }
        else {
            String stateListUrl = "https://data.example/explore/php/getStateList.php";
            // The tables are reset before each state-list request, which is each time the activity
            // is created while online.
            createTables();
            // The tag names the JSON key whose value must be "1", and stateonly picks the branch
            // in select that fills the state spinner.
            select(stateListUrl,"responseTypegetStateList", "stateonly");
        }
        stateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                // District and block data from the previous state are dropped. Panchayat and
                // village lists are left as they are; only their spinners are emptied.
                districtIds.clear();
                districtNames.clear();

                blockIds.clear();
                blockNames.clear();

                districtSpinner.setAdapter(null);
                blockSpinner.setAdapter(null);
                actualBlockSpinner.setAdapter(null);
                panchayatSpinner.setAdapter(null);
                villageSpinner.setAdapter(null);


                // the district and block chosen under the earlier state no longer hold
                selectedDistrictName = null;
                selectedBlockName = null;
                selectedStateId = null;
                try {
                    // The id list is read at i-1, so position 1 maps to stateIds[0]. At i = 0,
                    // get(-1) throws and the catch sets the empty string.
                    selectedStateId = String.valueOf(stateIds.get(i-1));
                }
                catch (Exception e){
                    selectedStateId = "";
                    e.printStackTrace();
                }
                selectedStateName = null;
                try {
                    // If getSelectedItem returns null, toString throws and the catch leaves the
                    // name null, so no district request is sent.
                    selectedStateName = stateSpinner.getSelectedItem().toString();
                    System.out.println("state"+selectedStateName);
                }
                catch (Exception e){
                    e.printStackTrace();
                    selectedStateName = null;
                }
                if(selectedStateName!=null) {
                    System.out.println("state id is " + selectedStateId);

                    // The name is URL-encoded, so "Andhra Pradesh" becomes "Andhra%20Pradesh" and
                    // "&" becomes "%26". The encoded form stays in this field and is reused in the
                    // block request, the Odisha checks and the download file name.
                    selectedStateName = Uri.encode(selectedStateName);

                    // Example: id 12 and name Andhra%20Pradesh give ...?sc=12&sn=Andhra%20Pradesh.
                    // The id is inserted without encoding.
                    String districtListUrl = "https://data.example/explore/php/getPAList.php?sc=" + selectedStateId + "&sn=" + selectedStateName;
                    // Connectivity is checked again because a selection can happen long after
                    // onCreate.
                    if (isNetworkAvailable()) {
                        select(districtListUrl, "responseTypegetgnPAList", "district");
                    } else {
                        showInternetDialog("Internet Connection Required");
                    }
                }

                }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });




        districtSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {


                // The block lists, including the raw Odisha lists, are cleared so the block case
                // in select starts from empty lists.
                blockIds.clear();
                blockNames.clear();
                nonPoliceBlockIds.clear();
                nonPoliceBlockNames.clear();



                blockSpinner.setAdapter(null);
                actualBlockSpinner.setAdapter(null);
                panchayatSpinner.setAdapter(null);
                villageSpinner.setAdapter(null);


                // the block chosen under the earlier district no longer holds
                selectedBlockName = null;
                selectedDistrictId = null;
                try {
                    // When the lookup fails the id stays null rather than empty, and string
                    // concatenation then puts distCode=null into the block URL.
                    selectedDistrictId = String.valueOf(districtIds.get(i-1));
                }
                catch (Exception e){
                    selectedDistrictId = null;
                    e.printStackTrace();
                }
                selectedDistrictName = null;
                try {
                    selectedDistrictName = districtSpinner.getSelectedItem().toString();
                    System.out.println("district"+selectedDistrictName);
                }
                catch (Exception e){
                    e.printStackTrace();
                    selectedDistrictName = null;
                }
                if(selectedDistrictName!=null) {
                    System.out.println("state id is " + selectedDistrictId);

                    // Encoded the same way as the state name. This encoded form also becomes part
                    // of the download file name.
                    selectedDistrictName = Uri.encode(selectedDistrictName);

                    // Both state and district appear by name and by code. select reads the reply
                    // in its block case, which picks different keys for Odisha.
                    String blockListUrl = "https://data.example/explore/php/getPAList.php?stateName=" + selectedStateName + "&stateCode=" + selectedStateId + "&distName=" + selectedDistrictName + "&distCode=" + selectedDistrictId;
                    if (isNetworkAvailable()) {
                        select(blockListUrl, "responseTypegetgnPAList", "block");
                    } else {
                        showInternetDialog("Internet Connection Required");
                    }
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        blockSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {


                // Selecting a block only records it and sends no request. Panchayat and village
                // data belong to a block, so they are cleared.
                panchayatIds.clear();
                panchayatNames.clear();
                villageIds.clear();
                villageNames.clear();


                panchayatSpinner.setAdapter(null);
                villageSpinner.setAdapter(null);

                selectedBlockId = null;
                try {
                    // For Odisha, blockIds is the deduplicated list, so position i-1 indexes the
                    // deduplicated codes.
                    selectedBlockId = String.valueOf(blockIds.get(i-1));
                }
                catch (Exception e){
                    selectedBlockId = "";
                    e.printStackTrace();
                }
                selectedBlockName = null;
                try {
                    // Kept unencoded, unlike the state and district names.
                    selectedBlockName = blockSpinner.getSelectedItem().toString();
                    System.out.println("b"+selectedBlockName);
                }
                catch (Exception e){
                    e.printStackTrace();
                    selectedBlockName = null;
                }
                if(selectedBlockName!=null) {
                    System.out.println("blockID id is " + selectedBlockId);
                    }

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });




        actualBlockSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {


                // Panchayat and village data depend on the block, so they are dropped here as
                // well.
                panchayatIds.clear();
                panchayatNames.clear();
                villageIds.clear();
                villageNames.clear();



                panchayatSpinner.setAdapter(null);
                villageSpinner.setAdapter(null);

                selectedBlockId = null;
                try {
                    selectedBlockId = String.valueOf(blockIds.get(i-1));
                }
                catch (Exception e){
                    selectedBlockId = "";
                    e.printStackTrace();
                }
                selectedBlockName = null;
                try {
                    selectedBlockName = blockSpinner.getSelectedItem().toString();
                    System.out.println("b"+selectedBlockName);
                }
                catch (Exception e){
                    e.printStackTrace();
                    selectedBlockName = null;
                }
                if(selectedBlockName!=null) {
                    System.out.println("blockID id is " + selectedBlockId);

                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });


        panchayatSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Records the panchayat; no request follows.
                selectedPanchayatId = null;
                try {
                    selectedPanchayatId = String.valueOf(panchayatIds.get(i-1));
                }
                catch (Exception e){
                    selectedPanchayatId = "";
                    e.printStackTrace();
                }
                selectedPanchayatName = null;
                try {
                    selectedPanchayatName = panchayatSpinner.getSelectedItem().toString();
                    System.out.println("b"+selectedPanchayatName);
                }
                catch (Exception e){
                    e.printStackTrace();
                    selectedPanchayatName = null;
                }
                if(selectedPanchayatName!=null) {
                    System.out.println("blockID id is " + selectedPanchayatId);

                    // Only spaces are replaced, so "Ram Nagar" becomes "Ram%20Nagar" while
                    // characters such as & stay as they are, unlike the Uri.encode used for state
                    // and district.
                    selectedPanchayatName = selectedPanchayatName.replace(" ","%20");

                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        villageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                selectedVillageId = null;
                try {
                    selectedVillageId = String.valueOf(villageIds.get(i-1));
                }
                catch (Exception e){
                    selectedVillageId = "";
                    e.printStackTrace();
                }
                selectedVillageName = null;
                try {
                    selectedVillageName = villageSpinner.getSelectedItem().toString();
                    System.out.println("b"+selectedVillageName);
                }
                catch (Exception e){
                    e.printStackTrace();
                    selectedVillageName = null;
                }
                if(selectedVillageName!=null) {
                    System.out.println("blockID id is " + selectedVillageId);
                    // Uses the same space-only encoding as the panchayat name.
                    selectedVillageName = selectedVillageName.replace(" ","%20");

                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the activity, so losing the network while away brings up the
        // restart dialog.
        if(!isNetworkAvailable())
        {
            showInternetDialog("Internet Connection Required");
        }
    }

    /**
     * Fetches one level of the location hierarchy with a GET. The response must be a JSON object
     * whose responseTypeTag key maps to the string "1"; listType then chooses which keys are read
     * and which spinner is filled. When the tag has another value, the server's message key is
     * shown as a toast.
     */
    public void select(String url, final String responseTypeTag, final String listType) {

        System.out.println("url"+url);
        final ProgressDialog loadingDialog = new ProgressDialog(this);
        loadingDialog.setMessage("Loading...PLease wait");
        loadingDialog.show();

        StringRequest request = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {
                        lastResponse = response;
                        System.out.println("response is "+response);
                        loadingDialog.dismiss();
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // get returns the raw value, so only the string "1" passes; a JSON
                            // number 1 parses to an Integer, which does not equal the String. A
                            // missing tag throws JSONException, which the outer handler catches.
                            if(jsonObject.get(responseTypeTag).equals("1")) {
                                try {
                                    // Each case appends to its lists without clearing them first;
                                    // the spinner listeners clear the district and lower lists
                                    // before requesting them.
                                    switch (listType)
                                    {


                                        case "stateonly":
                                            jsonObject = new JSONObject(lastResponse);
                                            // Names and codes arrive as two arrays in string form
                                            // and are parsed again. Index j of one is paired with
                                            // index j of the other, so the codes array must be at
                                            // least as long as the names array. Otherwise get
                                            // throws, the inner catch takes over, and no adapter
                                            // is set.
                                            String states = jsonObject.getString("getgnStateNameList");
                                            String stateKeys = jsonObject.getString("getgnStateCodeList");
                                            JSONArray stateArray = new JSONArray(states);
                                            JSONArray stateKey = new JSONArray(stateKeys);
                                            for(int j=0;j<stateArray.length();j++)
                                            {
                                                stateIds.add(String.valueOf(stateKey.get(j)));
                                                stateNames.add(String.valueOf(stateArray.get(j)));

                                            }

                                            ArrayAdapter stateAdapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.dropdown, stateNames);
                                            stateAdapter.setDropDownViewResource(R.layout.dropdown);
                                            stateSpinner.setAdapter(new NothingSelectedSpinnerAdapter(
                                                    stateAdapter,
                                                    R.layout.nothing_selected_state,
                                                    getApplicationContext()));

                                            break;
                                        case "district":
                                            jsonObject = new JSONObject(lastResponse);
                                            String districts = jsonObject.getString("getgnDistNameList");
                                            String districtKeys = jsonObject.getString("getgnDistCodeList");
                                            JSONArray districtArray = new JSONArray(districts);
                                            JSONArray districtKey = new JSONArray(districtKeys);
                                            for(int j=0;j<districtArray.length();j++)
                                            {
                                                districtIds.add(String.valueOf(districtKey.get(j)));
                                                districtNames.add(String.valueOf(districtArray.get(j)));

                                            }

                                            ArrayAdapter districtAdapter  = new ArrayAdapter<String>(getApplicationContext(), R.layout.dropdown, districtNames);
                                            districtAdapter.setDropDownViewResource(R.layout.dropdown);
                                            districtSpinner.setAdapter(new NothingSelectedSpinnerAdapter(
                                                    districtAdapter,
                                                    R.layout.nothing_selected_district,
                                                    getApplicationContext()));

                                            break;

                                        // Panchayats and villages come in one response. The loop
                                        // runs over the panchayat count when there is at least one
                                        // panchayat, and over the village count otherwise. Each
                                        // pair is added in its own try, so an index past the end
                                        // of one array skips only that pair. With 3 panchayats and
                                        // 5 villages, all 3 panchayats and the first 3 villages
                                        // are kept; with 0 panchayats and 4 villages, all 4
                                        // villages are kept.
                                        case "panchayat/village":
                                            jsonObject = new JSONObject(lastResponse);
                                            String panchayats = jsonObject.getString("getgnPanNameList");
                                            String panchayatKeys = jsonObject.getString("getgnPanCodeList");
                                            String villages = jsonObject.getString("getgnVillNameList");
                                            String villageKeys = jsonObject.getString("getgnVillCodeList");
                                            JSONArray panchayatArray = new JSONArray(panchayats);
                                            JSONArray panchayatKey = new JSONArray(panchayatKeys);
                                            JSONArray villageArray = new JSONArray(villages);
                                            JSONArray villageKey = new JSONArray(villageKeys);
                                            if(panchayatArray.length()>0) {
                                                for (int j = 0; j < panchayatArray.length(); j++) {

                                                    try {
                                                        panchayatIds.add(String.valueOf(panchayatKey.get(j)));
                                                        panchayatNames.add(String.valueOf(panchayatArray.get(j)));
                                                    }
                                                    catch (Exception e)
                                                    {
                                                        e.printStackTrace();
                                                    }
                                                    try {
                                                        villageIds.add(String.valueOf(villageKey.get(j)));
                                                        villageNames.add(String.valueOf(villageArray.get(j)));
                                                    }
                                                    catch (Exception e)
                                                    {
                                                        e.printStackTrace();
                                                    }



                                                }
                                            }
                                            else
                                            {
                                                for (int j = 0; j < villageArray.length(); j++) {

                                                    try {
                                                        panchayatIds.add(String.valueOf(panchayatKey.get(j)));
                                                        panchayatNames.add(String.valueOf(panchayatArray.get(j)));
                                                    }
                                                    catch (Exception e)
                                                    {
                                                        e.printStackTrace();
                                                    }
                                                    try {
                                                        villageIds.add(String.valueOf(villageKey.get(j)));
                                                        villageNames.add(String.valueOf(villageArray.get(j)));
                                                    }
                                                    catch (Exception e)
                                                    {
                                                        e.printStackTrace();
                                                    }


                                                }
                                            }

                                            // Both spinners are given adapters even when their
                                            // lists are empty.
                                            ArrayAdapter panchayatAdapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.dropdown,panchayatNames);
                                            panchayatAdapter.setDropDownViewResource(R.layout.dropdown);
                                            panchayatSpinner.setAdapter(new NothingSelectedSpinnerAdapter(
                                                    panchayatAdapter,
                                                    R.layout.nothing_selected_panchayat,
                                                    getApplicationContext()));

                                            ArrayAdapter villageAdapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.dropdown,villageNames);
                                            villageAdapter.setDropDownViewResource(R.layout.dropdown);
                                            villageSpinner.setAdapter(new NothingSelectedSpinnerAdapter(
                                                    villageAdapter,
                                                    R.layout.nothing_selected_village,
                                                    getApplicationContext()));
                                            break;

                                        case "block":
                                            jsonObject = new JSONObject(lastResponse);
                                            // selectedStateName holds the encoded name. For Odisha
                                            // the block list comes from the non-police-station
                                            // keys instead.
                                            if (!selectedStateName.equals("Odisha")) {
                                                String blocks = jsonObject.getString("getgnBlockNameList");
                                                String blockKeys = jsonObject.getString("getgnBlockCodeList");
                                                JSONArray blockArray = new JSONArray(blocks);
                                                JSONArray blockKey = new JSONArray(blockKeys);
                                                for (int j = 0; j < blockArray.length(); j++) {
                                                    blockIds.add(String.valueOf(blockKey.get(j)));
                                                    blockNames.add(String.valueOf(blockArray.get(j)));

                                                }
                                                ArrayAdapter blockAdapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.dropdown, blockNames);
                                                blockAdapter.setDropDownViewResource(R.layout.dropdown);
                                                blockSpinner.setAdapter(new NothingSelectedSpinnerAdapter(
                                                        blockAdapter,
                                                        R.layout.nothing_selected_block,
                                                        getApplicationContext()));
                                            } else {
                                                String blocks = jsonObject.getString("getgnNonPoliceStationBlockName");
                                                String blockKeys = jsonObject.getString("getgnNonPoliceStationBlockCode");
                                                JSONArray blockArray = new JSONArray(blocks);
                                                JSONArray blockKey = new JSONArray(blockKeys);
                                                for (int j = 0; j < blockArray.length(); j++) {
                                                    System.out.println("block"+blockKey.get(j));
                                                    // Entries whose name is the empty string are skipped
                                                    // together with their code.
                                                    if (!String.valueOf(blockArray.get(j)).equals("")) {
                                                        nonPoliceBlockIds.add(String.valueOf(blockKey.get(j)));
                                                        nonPoliceBlockNames.add(String.valueOf(blockArray.get(j)));
                                                    }

                                                }

                                                // Ids and names are deduplicated separately, each
                                                // keeping first occurrences in order. The results
                                                // replace blockIds and blockNames, which the block
                                                // listener indexes.
                                                blockIds = removeDuplicates(nonPoliceBlockIds);
                                                blockNames = removeDuplicates(nonPoliceBlockNames);
                                                ArrayAdapter nonPoliceBlockAdapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.dropdown, blockNames);
                                                nonPoliceBlockAdapter.setDropDownViewResource(R.layout.dropdown);
                                                blockSpinner.setAdapter(new NothingSelectedSpinnerAdapter(
                                                        nonPoliceBlockAdapter,
                                                        R.layout.nothing_selected_block,
                                                        getApplicationContext()));

                                            }

                                            break;
                                    }

                                }

                                catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            }
                            else
                            {
                                // getString throws if message is absent, and the outer catch then
                                // only prints the trace.
                                Toast.makeText(getApplicationContext(), jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                            }

                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }


                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        loadingDialog.dismiss();
                        Toast.makeText(getApplicationContext(), error.getMessage(), Toast.LENGTH_SHORT).show();
                        lastResponse = "";

                    }
                }) {
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<String, String>();
                return params;
            }


        };
        VolleySingleton.getInstance(this).addToRequestQueue(request);
    }



    /**
     * Fills the block spinner from a local SQLite file under the app's external files directory
     * rather than from the network. Rows for districtId are read sorted by strBlock, with codes
     * taken from the id column. An OTHER entry is always appended last, so two matching rows give
     * three entries and no rows give only OTHER.
     */
    public void setBlock(String districtId) {
        SQLiteDatabase myDB = SQLiteDatabase.openOrCreateDatabase(new File(getApplicationContext().getExternalFilesDir("") + "/Download/Maps/data/com.example.data/village_data.db"), null);
        Cursor recordSet = myDB.rawQuery("SELECT * FROM rel_district_blocks WHERE intDistrictId=? ORDER BY strBlock ASC;", new String[]{String.valueOf(districtId)});
        // Any exception while reading rows is swallowed and the rows added so far are kept; OTHER
        // is still appended afterwards.
        try {
            blockIds.clear();
            blockNames.clear();
            if (recordSet.getCount() > 0) {
                recordSet.moveToFirst();
                do {
                    blockIds.add(recordSet.getString(recordSet.getColumnIndex("id")));
                    blockNames.add(recordSet.getString(recordSet.getColumnIndex("strBlock")));

                }
                while (recordSet.moveToNext());
            }
            recordSet.close();
        }
        catch (Exception e){

        }

        blockIds.add("OTHER");
        blockNames.add("OTHER");

        ArrayAdapter blockAdapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.dropdown, blockNames);
        blockAdapter.setDropDownViewResource(R.layout.dropdown);
        blockSpinner.setAdapter(new NothingSelectedSpinnerAdapter(
                blockAdapter,
                R.layout.nothing_selected,
                this));


    }


    /**
     * Follows the same steps as setBlock for the districts of stateId, read from
     * rel_state_districts sorted by strDistrict, with OTHER appended last.
     */
    public void setDistrict(String stateId) {
        SQLiteDatabase myDB = SQLiteDatabase.openOrCreateDatabase(new File(getApplicationContext().getExternalFilesDir("") + "/Download/Maps/data/com.example.data/village_data.db"), null);
        Cursor recordSet = myDB.rawQuery("SELECT * FROM rel_state_districts WHERE intStateId=? ORDER BY strDistrict ASC;", new String[]{String.valueOf(stateId)});
        try {
            districtIds.clear();
            districtNames.clear();
            if (recordSet.getCount() > 0) {
                recordSet.moveToFirst();
                do {
                    districtIds.add(recordSet.getString(recordSet.getColumnIndex("id")));
                    districtNames.add(recordSet.getString(recordSet.getColumnIndex("strDistrict")));

                }
                while (recordSet.moveToNext());
            }
            recordSet.close();
        }
        catch (Exception e){

        }

        districtIds.add("OTHER");
        districtNames.add("OTHER");

        ArrayAdapter distAdapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.dropdown, districtNames);
        distAdapter.setDropDownViewResource(R.layout.dropdown);
        districtSpinner.setAdapter(new NothingSelectedSpinnerAdapter(
                distAdapter,
                R.layout.nothing_selected,
                this));


    }


    /**
     * Follows the same steps for all states in mst_states. The query has no placeholder, so it
     * passes null arguments.
     */
    public void setState()
    {
        SQLiteDatabase myDB = SQLiteDatabase.openOrCreateDatabase(new File(getApplicationContext().getExternalFilesDir("") + "/Download/Maps/data/com.example.data/village_data.db"), null);
        System.out.println("Its open? " + myDB.isOpen());

        Cursor recordSet = myDB.rawQuery("SELECT * FROM mst_states ORDER BY strstate ASC;", null);
        try {
            stateIds.clear();
            stateNames.clear();
            if (recordSet.getCount() > 0) {
                recordSet.moveToFirst();
                do {
                    stateIds.add(recordSet.getString(recordSet.getColumnIndex("id")));
                    stateNames.add(recordSet.getString(recordSet.getColumnIndex("strState")));

                }
                while (recordSet.moveToNext());
            }
            recordSet.close();
        }
        catch (Exception e){

        }

        stateIds.add("OTHER");
        stateNames.add("OTHER");

        ArrayAdapter stateAdapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.dropdown, stateNames);
        stateAdapter.setDropDownViewResource(R.layout.dropdown);
        stateSpinner.setAdapter(new NothingSelectedSpinnerAdapter(
                stateAdapter,
                R.layout.nothing_selected,
                this));


        }

    /**
     * Shows an error dialog that is not cancelable, so its button is the only way out. The button
     * finishes this activity and starts it again with the same intent. onCreate then reruns its
     * connectivity check and, when online, resets the tables and reloads the states, losing any
     * selection made so far.
     */
    public void showInternetDialog(String msg)
    {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_box);

        ImageView imageView = dialog.findViewById(R.id.a);
        imageView.setImageResource(R.drawable.ic_error);


        TextView text = dialog.findViewById(R.id.text_dialog);
        text.setText(msg);

        Button dialogButton = dialog.findViewById(R.id.btn_dialog);
        // restart this activity and close the dialog when the button is clicked
        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                finish();
                startActivity(getIntent());
                dialog.dismiss();
            }
        });
        dialog.show();
    }
    /**
     * Shows the success dialog after a finished download. Its button schedules MainMapActivity
     * through AlarmManager about 100 ms ahead and then ends the whole process with System.exit(0),
     * so the map screen opens in a new process.
     */
    public void showInternetDialogDownload(String msg)
    {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_box);

        ImageView imageView = dialog.findViewById(R.id.a);
        imageView.setImageResource(R.drawable.ic_ok);


        TextView text = dialog.findViewById(R.id.text_dialog);
        text.setText(msg);

        Button dialogButton = dialog.findViewById(R.id.btn_dialog);
        // schedule MainMapActivity and exit the process when the button is clicked
        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mapIntent = new Intent(Mbtile_Download.this, MainMapActivity.class);
                int pendingIntentId = 123456;
                // FLAG_CANCEL_CURRENT with a fixed request code cancels any earlier pending intent
                // made with that code before creating this one.
                PendingIntent pendingIntent = PendingIntent.getActivity(Mbtile_Download.this, pendingIntentId, mapIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                AlarmManager alarmManager = (AlarmManager) Mbtile_Download.this.getSystemService(Context.ALARM_SERVICE);
                // RTC counts in wall-clock time and does not wake a sleeping device.
                alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pendingIntent);
                // System.exit does not return, so the dismiss below does not run; the dialog ends
                // with the process.
                System.exit(0);


                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Receives results from DownloadService on the handler given at construction. Only
     * UPDATE_PROGRESS results are handled. The progress value sets the bar, and two values end the
     * download: 100 means finished and 999 means the file was not found.
     */
    private class DownloadReceiver extends ResultReceiver {
        public DownloadReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);
            if (resultCode == DownloadService.UPDATE_PROGRESS) {
                int progress = resultData.getInt("progress");
                // setProgress runs before the checks, so a value such as 45 just moves the bar;
                // for 100 and 999 the dialog is then dismissed.
                progressDialog.setProgress(progress);
                if (progress == 100) {
                    progressDialog.dismiss();
                    showInternetDialogDownload("MBTile file downloaded successfully");

                }
                if (progress == 999) {
                    progressDialog.dismiss();
                    // showInternetDialog restarts the activity from its button, so the user picks
                    // the location again.
                    showInternetDialog("MBTile was not found on server.");

                }
            }
        }
    }

}
