/*
 * Runs a registration screen that first makes sure a local SQLite database of states and districts
 * exists, then collects a user's name, phone, state, district and organization and posts them to a
 * server. On start, the size of the database file on external storage decides whether downloadDB
 * asks for a full download or an update. A download goes through a service whose progress comes
 * back to DownloadReceiver, which calls unpackZip; unpackZip marks the DB present in the commonDB
 * preferences and fills the state spinner through setstate. Picking a state fills the district
 * spinner from the database, and picking a district calls select to fetch the organization list
 * over HTTP. The submit button runs Validate and allspinnerValidation, then send_data, which calls
 * insert_data synchronously and, on an accepted reply, saves the details through Shared_Details
 * and opens MainMapActivity.
 */
package fes.app.com.clart.edit;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.os.StrictMode;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import fes.app.com.clart.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.HttpsURLConnection;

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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Form state lives in fields rather than locals because the spinner listeners, the submit handler
 * and the HTTP methods all read and write the same values. At submit time statename, stateID,
 * districtname, districtID, orgName and orgId are overwritten from whatever the spinners and the
 * OTHER text fields hold.
 */
public class User_Registration extends AppCompatActivity {

    /**
     * stateOther, districtOther and orgNameField are free-text fields shown when the OTHER row of
     * a spinner is chosen; in that case their text is what gets submitted.
     */
    EditText orgNameField, nameField, lastNameField, phoneField, stateOther, districtOther;
    SharedPreferences preferences;
    Dialog downloadDialog;
    /**
     * Every TextWatcher below writes valid, so it reflects only the field edited last; submission
     * reruns the patterns in Validate instead of reading it.
     */
    boolean valid;
    Button nextButton;
    /**
     * flag starts at 1 and is set to 2 just before send_data, the only path to Shared_Details, so
     * user_flag is stored as 2. user_id holds the id parsed from the registration reply.
     */
    private int flag = 1, user_id;
    /**
     * Device facts set in onCreate and form values collected at submit time, all sent by
     * insert_data. stateID, districtID and orgId become the literal OTHER when the user types a
     * name instead of picking one.
     */
    private String deviceid, app_version, app_status, device_name, build_name, organization, districtname, statename, stateID, districtID, mydate, last_name, name, phone, orgName, orgId;

    /**
     * A Boolean object; insert_data sets it to false before send_data unboxes it, so it is never
     * null when read.
     */
    Boolean registered;
    private String msg, status;
    String response = null;
    /**
     * trueValue is the text the registration reply's status must equal. line is reused as the
     * readLine target in both select and insert_data.
     */
    String trueValue = "true", resultText = null, line = null;
    /**
     * responseStream and resultText carry one HTTP reply from the request step, to the read step,
     * to the JSON step inside select and insert_data.
     */
    InputStream responseStream = null;
    /**
     * Static, so the last reply parsed by either select or insert_data is shared by every instance
     * of this Activity.
     */
    static JSONObject resultJson;
    Spinner stateSpinner, districtSpinner, orgSpinner;
    /**
     * Each id list is index-aligned with its name list, and each ends with an OTHER entry. A
     * spinner position p counts the placeholder row, so its id is at index p - 1: position 1 reads
     * index 0, the first database or server row.
     */
    ArrayList orgIds = new ArrayList();
    ArrayList orgNames = new ArrayList();
    ArrayList stateIds = new ArrayList();
    ArrayList stateNames = new ArrayList();
    ArrayList districtIds = new ArrayList();
    ArrayList districtNames = new ArrayList();
    /**
     * Shown and dismissed inside insert_data.
     */
    private ProgressDialog progressdialog;

    /**
     * Endpoint that insert_data posts the registration form to.
     */
    private String live_url = "https://apps.ngo-portal.example/clart/api/register-user";

    /**
     * url_link and db_version come from a positive DB-check reply in downloadDB; db_version also
     * names the zip that DownloadReceiver unpacks and the version stored in commonDB. lastdate is
     * the DB file's modification date, appended to the update-check URL.
     */
    private String url_link, db_version, down_type, lastdate;
    /**
     * Created anew for each download started in downloadDB, then updated and dismissed by
     * DownloadReceiver.
     */
    ProgressDialog downloadProgress;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_registration);
        nextButton = findViewById(R.id.btn_next);
        nameField = findViewById(R.id.edt_name);
        lastNameField = findViewById(R.id.edt_lname);
        phoneField = findViewById(R.id.edt_phone);
        orgNameField = findViewById(R.id.edt_orgname);
        stateOther = findViewById(R.id.state_other);
        districtOther = findViewById(R.id.district_other);
        stateSpinner = findViewById(R.id.state);
        districtSpinner = findViewById(R.id.district);
        orgSpinner = findViewById(R.id.org_spinner);
        // Only a warning; the rest of onCreate runs even when offline.
        if (!isOnline()) {
            Toast.makeText(getApplicationContext(), "Internet Connection Required", Toast.LENGTH_LONG).show();
        }
        // Both permissions are needed before the DB file on external storage is touched. Because
        // of the &&, read is only checked and requested once write is granted. Each grant restarts
        // the Activity through onRequestPermissionsResult, so this block runs again with the new
        // permission.
        if (isWriteStoragePermissionGranted() && isReadStoragePermissionGranted()) {
            if (Config.isNetworkAvailable(getApplicationContext())) {
                // The DB path under the app's external files dir; setstate, setdistrict and
                // unpackZip all use this same location.
                File f = new File(getApplicationContext().getExternalFilesDir("") + "/Download/FES/data/com.fes.data/village_data.db");
                // Size in whole KiB by integer division. A missing file has length 0. A file of
                // 25,000,000 bytes gives 24414 and passes the 20000 test below, while 15,000,000
                // bytes gives 14648 and counts as no DB.
                int file_size = (int) (f.length() / 1024);
                System.out.println("file size is " + file_size);
                // A file of 20000 KiB or less is treated as absent or incomplete: the commonDB
                // flag is reset and a full download follows.
                if (f.exists() && file_size > 20000) {
                    Date lastModDate = new Date(f.lastModified());
                    // dd-MM-yyyy is the form the update-check URL takes as its last path segment.
                    SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy");
                    String date_modify = formatter.format(lastModDate);
                    System.out.println("lastdate" + date_modify);
                    SharedPreferences preferences = getSharedPreferences("commonDB", MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("db", true);
                    // Stores whatever db_version holds at this point; it is assigned only in
                    // downloadDB's reply handler, and no step before this one calls it.
                    editor.putString("version", db_version);
                    editor.commit();
                    lastdate = date_modify;
                } else {
                    SharedPreferences preferences = getSharedPreferences("commonDB", MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("db", false);
                    editor.putString("version", "");
                    editor.commit();
                }
                // Reads back the flag just written, so the branch follows the file-size test
                // above.
                if (!getSharedPreferences("commonDB", MODE_PRIVATE).getBoolean("db", false)) {
                    String url = "https://cwb.ngo-portal.example/api/check-db-update";
                    // Full download mode; a negative reply shows a toast saying no DB is
                    // available.
                    downloadDB(url, "download");
                } else {
                    if (Config.isNetworkAvailable(getApplicationContext())) {
                        System.out.println("last date" + lastdate);
                        // Update mode asks the server about changes since the file's modification
                        // date; a negative reply is silent.
                        String url = "https://cwb.ngo-portal.example/api/check-db-update/" + lastdate;
                        downloadDB(url, "update");
                    }
                    // Runs right after the update request is queued, without waiting for it, so
                    // the spinner is filled from the DB file already on disk.
                    setstate();
                }
            } else {
                // No network: the dialog's button restarts the Activity to retry the whole check.
                // setstate is reached only on the networked path, so here the state spinner stays
                // empty even if a DB file exists.
                showInternetDialog("Internet Required");
            }
        }
        // ANDROID_ID identifies this device in the registration and is stored by Shared_Details.
        deviceid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // Fixed values sent by insert_data as version and app_status.
        app_version = "5.1";
        app_status = "3";
        device_name = Build.MANUFACTURER + " " + Build.MODEL;
        // Takes the public field of Build.VERSION_CODES at index SDK_INT by reflection and appends
        // its name to the release string.
        build_name = Build.VERSION.RELEASE + " " + Build.VERSION_CODES.class.getFields()[android.os.Build.VERSION.SDK_INT].getName();
        Log.i("req- deviceid", deviceid);
        Log.i("req-appversion", app_version);
        Log.i("device name", device_name);
        Log.i("build name", build_name);
        // Choosing a real state hides and clears the OTHER text fields and loads that state's
        // districts. Choosing OTHER shows both text fields and hides the district spinner, since
        // no district list exists for a typed state.
        stateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // On the placeholder row, position - 1 is -1 and the get throws; the catch leaves
                // stateID at its earlier value.
                try {
                    // position 0 is the "nothing selected" row
                    stateID = String.valueOf(stateIds.get(position - 1));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    statename = stateSpinner.getSelectedItem().toString();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // If no selection text was ever read, statename stays null and neither branch
                // runs.
                if (statename != null && !statename.equals("OTHER")) {
                    stateOther.setVisibility(View.GONE);
                    districtOther.setVisibility(View.GONE);
                    stateOther.setText("");
                    districtOther.setText("");
                    districtSpinner.setVisibility(View.VISIBLE);
                    System.out.println("state id is " + stateID);
                    // setdistrict queries the local DB for this stateID and installs a new
                    // district adapter.
                    setdistrict(stateID);
                } else if (statename != null && statename.equals("OTHER")) {
                    stateOther.setVisibility(View.VISIBLE);
                    districtOther.setVisibility(View.VISIBLE);
                    districtSpinner.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Every district choice, including OTHER, triggers a blocking organization lookup through
        // select. The placeholder row throws at the index lookup, which skips the rest of the
        // outer try.
        districtSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    districtID = String.valueOf(districtIds.get(position - 1));
                    // select sends only the fixed form pairs it builds itself, with no district
                    // value; it posts on the main thread and rebuilds the organization spinner.
                    String url = Config.live_get_ngo_list;
                    select(url);
                    System.out.println("district id " + districtID);
                    try {
                        districtname = districtSpinner.getSelectedItem().toString();
                        // The OTHER row shows a text field for the district name; any other choice
                        // clears and hides that field.
                        if (districtname.equals("OTHER")) {
                            districtOther.setVisibility(View.VISIBLE);
                        } else {
                            districtOther.setText("");
                            districtOther.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {

                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        // orgSpinner stays visible in both branches and only orgNameField is toggled, so a typed
        // organization name is entered alongside the spinner.
        orgSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    orgId = String.valueOf(orgIds.get(position - 1));
                    try {
                        orgName = orgSpinner.getSelectedItem().toString();
                        if (orgName.equals("OTHER")) {
                            orgNameField.setVisibility(View.VISIBLE);
                            orgSpinner.setVisibility(View.VISIBLE);
                        } else {
                            orgSpinner.setVisibility(View.VISIBLE);
                            orgNameField.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Keeps the keyboard closed when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        progressdialog = new ProgressDialog(this);
        progressdialog.setMessage("Please Wait....");
        // permitAll drops StrictMode's checks for this thread, which lets select and insert_data
        // do blocking network I/O on the main thread from the listeners below.
        StrictMode.ThreadPolicy policy =
                new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        // Nothing is read or sent unless both checks pass; a failure leaves the error marks or
        // toast set by Validate and allspinnerValidation.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (Validate()) {
                    if (allspinnerValidation()) {
                        if (Validate()) {
                            if (allspinnerValidation()) {
                                // For a typed state, both state and district come from the text
                                // fields and both ids become OTHER.
                                statename = stateSpinner.getSelectedItem().toString();
                                if (statename.equals("OTHER")) {
                                    statename = stateOther.getText().toString();
                                    districtname = districtOther.getText().toString();
                                    districtID = "OTHER";
                                    stateID = "OTHER";
                                } else {
                                    statename = stateSpinner.getSelectedItem().toString();
                                }
                                try {
                                    // This runs after the OTHER-state branch too. With an OTHER
                                    // state the district is the typed one, whatever the hidden
                                    // district spinner still holds.
                                    districtname = districtSpinner.getSelectedItem().toString();
                                    if (districtname.equals("OTHER") || stateID.equals("OTHER")) {
                                        districtname = districtOther.getText().toString();
                                        districtID = "OTHER";
                                    } else {
                                        districtname = districtSpinner.getSelectedItem().toString();
                                    }
                                } catch (Exception e) {
                                    // Reached when the district spinner has no selected item, so
                                    // getSelectedItem().toString() throws; the typed district and
                                    // the id OTHER are used instead.
                                    districtname = districtOther.getText().toString();
                                    districtID = "OTHER";
                                    e.printStackTrace();
                                }
                                // Same rule for the organization: the OTHER row, or a spinner with
                                // no selected item, uses the typed name with the id OTHER.
                                try {
                                    orgName = orgSpinner.getSelectedItem().toString();
                                    if (orgName.equals("OTHER")) {
                                        orgName = orgNameField.getText().toString();
                                        orgId = "OTHER";
                                    } else {
                                        orgName = orgSpinner.getSelectedItem().toString();
                                    }
                                } catch (Exception e) {
                                    orgName = orgNameField.getText().toString();
                                    orgId = "OTHER";
                                    e.printStackTrace();
                                }
                                // Marks the user as past the form; Shared_Details stores this as
                                // user_flag.
                                flag = 2;
                                // GetText must run before send_data, because insert_data sends the
                                // name, last_name and phone fields it fills.
                                GetText();
                                send_data();
                            }
                        }
                    }
                }
            }
        });
        // Marks the field on every keystroke. The pattern accepts letters and whitespace, then at
        // most one dot or backslash, then only letters or backslashes. "Anna Marie" and "J.Smith"
        // pass, while "J. Smith" fails because no whitespace is allowed after the dot.
        nameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

            }

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                String input = nameField.getText().toString();
                String p = "^[A-Za-z\\\\s\\s]{1,}[\\\\.]{0,1}[A-Za-z\\\\s]{0,}$";
                valid = input.matches(p);
                if (!valid) {
                    nameField.setError("Enter Valid First Name");
                } else {
                    nameField.setError(null);
                }
            }

            @Override
            public void afterTextChanged(Editable arg0) {

            }
        });
        // Same pattern and behaviour as the first-name watcher.
        lastNameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

            }

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                String input = lastNameField.getText().toString();
                String p = "^[A-Za-z\\\\s\\s]{1,}[\\\\.]{0,1}[A-Za-z\\\\s]{0,}$";
                valid = input.matches(p);
                if (!valid) {
                    lastNameField.setError("Enter Valid Last Name");
                } else {
                    lastNameField.setError(null);
                }
            }

            @Override
            public void afterTextChanged(Editable arg0) {

            }
        });
        // matches needs the whole text to fit, so only exactly ten digits pass: 9876543210 passes,
        // while 98765 43210 or a leading + fails.
        phoneField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

            }

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                String input = phoneField.getText().toString();
                String p = "^[0-9]{10}";
                valid = input.matches(p);
                if (!valid) {
                    phoneField.setError("Enter Valid Mobile number");
                } else {
                    phoneField.setError(null);
                }
            }

            @Override
            public void afterTextChanged(Editable arg0) {

            }
        });
        // The name pattern applied to a typed organization, so digits or an ampersand in the name
        // are marked invalid.
        orgNameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

            }

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                String input = orgNameField.getText().toString();
                String p = "^[A-Za-z\\\\s\\s]{1,}[\\\\.]{0,1}[A-Za-z\\\\s]{0,}$";
                valid = input.matches(p);
                if (!valid) {
                    orgNameField.setError("Enter Valid Organization Name");
                } else {
                    orgNameField.setError(null);
                }
            }

            @Override
            public void afterTextChanged(Editable arg0) {

            }
        });
    }


    /**
     * An empty body that never calls super, so the back key does nothing on this screen.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * True when an active network exists and is connected or connecting; used for the first
     * warning and by send_data.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null &&
                cm.getActiveNetworkInfo().isConnectedOrConnecting();
    }

    /**
     * When the permission is missing, requests it with code 3 and returns false at once; the
     * user's answer arrives later in onRequestPermissionsResult.
     */
    public boolean isReadStoragePermissionGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                Log.v("D", "Permission is granted1");
                return true;
            } else {
                Log.v("D", "Permission is revoked1");
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 3);
                return false;
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            Log.v("D", "Permission is granted1");
            return true;
        }
    }

    /**
     * Same as the read check, with request code 2.
     */
    public boolean isWriteStoragePermissionGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                Log.v("D", "Permission is granted2");
                return true;
            } else {
                Log.v("D", "Permission is revoked2");
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
                return false;
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            Log.v("D", "Permission is granted2");
            return true;
        }
    }

    /**
     * Both location permissions must be held. If either is missing, fine and coarse are requested
     * in two separate calls, with codes 98 and 99.
     */
    public boolean islocationPermissionGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                Log.v("D", "Permission is granted2");
                return true;
            } else {
                Log.v("D", "Permission is revoked2");
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 98);
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 99);
                return false;
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            Log.v("D", "Permission is granted2");
            return true;
        }
    }

    /**
     * For the storage codes 2 and 3, a grant falls through to the restart below and a denial
     * returns. The location codes 98 and 99, and any other code, only log and return. For example,
     * granting write restarts once, then the read request appears, and granting it restarts again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 2:
                Log.d("d", "External storage2");
                // grantResults is empty when the request is interrupted, hence the length test
                // before index 0.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.v("d", "Permission: " + permissions[0] + "was " + grantResults[0]);
                } else {
                    return;
                }
                break;
            case 3:
                Log.d("d", "External storage1");
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.v("d", "Permission: " + permissions[0] + "was " + grantResults[0]);
                } else {
                    return;
                }
                break;
            case 99:
                Log.d("d", "External storage1");
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.v("d", "Permission: " + permissions[0] + "was " + grantResults[0]);
                }
                return;
            case 98:
                Log.d("d", "External storage1");
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.v("d", "Permission: " + permissions[0] + "was " + grantResults[0]);
                }
                return;
            default:
                return;
        }
        // storage permission granted: restart so the DB check runs again
        Intent refresh = getIntent();
        finish();
        startActivity(refresh);
    }

    /**
     * Copies the three text fields into the fields that insert_data sends and Shared_Details
     * stores.
     */
    private void GetText() {
        name = nameField.getText().toString();
        last_name = lastNameField.getText().toString();
        phone = phoneField.getText().toString();
    }

    /**
     * Saves the registration in the Registration preferences. commit writes synchronously, so the
     * values are in place before send_data opens the next screen. orgName and orgId are the
     * resolved values, so a typed organization is stored with org_id OTHER.
     */
    private void Shared_Details() {
        preferences = getApplicationContext().getSharedPreferences("Registration", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("name", name);
        editor.putString("lname", last_name);
        editor.putString("phone", phone);
        editor.putString("org", orgName);
        editor.putString("org_id", orgId);
        editor.putInt("user_id", user_id);
        editor.putInt("user_flag", flag);
        editor.putString("device_id", deviceid);
        editor.commit();
    }

    /**
     * Returns false when any of the three fields is blank or fails its pattern. Only blank fields
     * get a new mandatory message here; a field that fails its pattern keeps the message its
     * watcher set. Blankness is tested after trim but the pattern on the raw text, so three spaces
     * count as blank.
     */
    private boolean Validate() {
        if (nameField.getText().toString().trim().equals("") || !nameField.getText().toString().matches("^[A-Za-z\\\\s\\s]{1,}[\\\\.]{0,1}[A-Za-z\\\\s]{0,}$")
                || lastNameField.getText().toString().trim().equals("") || !lastNameField.getText().toString().matches("^[A-Za-z\\\\s\\s]{1,}[\\\\.]{0,1}[A-Za-z\\\\s]{0,}$")
                || phoneField.getText().toString().trim().equals("") || !phoneField.getText().toString().matches("^[0-9]{10}")) {

            if (nameField.getText().toString().trim().equals("")) {
                nameField.setError("First Name is mandatory");
            }
            if (lastNameField.getText().toString().trim().equals("")) {
                lastNameField.setError("Last Name is mandatory");
            }
            if (phoneField.getText().toString().trim().equals("")) {
                phoneField.setError("Mobile Number is mandatory");
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Sends a GET through the app's Volley queue and returns at once; the reply arrives later on
     * the main thread. type matters only for a negative status: download shows a toast, while
     * update stays silent.
     */
    private void downloadDB(String url, final String type) {
        StringRequest request = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String result) {
                        response = result;
                        System.out.println("response is " + response);
                        try {
                            JSONObject json = new JSONObject(response);
                            String status = json.getString("status");
                            // Compared as text; getString turns a JSON true into "true", so a
                            // boolean or a string status both pass.
                            if (status.equals("true")) {
                                String url = json.getString("url");
                                String filename = json.getString("version");
                                url_link = url;
                                // The server's version value is handed to the service as the file
                                // name and later used as TEMP_<version>.zip in DownloadReceiver.
                                db_version = filename;
                                // A new dialog for each positive reply; DownloadReceiver drives it
                                // through the field, so it updates the one from the latest start.
                                downloadProgress = new ProgressDialog(User_Registration.this);
                                downloadProgress.setMessage("Downloading");
                                downloadProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                                downloadProgress.setCancelable(false);
                                downloadProgress.show();
                                Intent intent = new Intent(User_Registration.this, DownloadDBService.class);
                                intent.putExtra("url", url);
                                intent.putExtra("filename", filename);
                                // The Handler is created here on the main thread, so the
                                // receiver's results, and the unpackZip they trigger, run on that
                                // thread.
                                intent.putExtra("receiver", new DownloadReceiver(new Handler()));
                                startService(intent);
                            } else if (type.equals("download")) {
                                Toast.makeText(User_Registration.this, "Sorry \n DB is not available.", Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(getApplicationContext(), error.getMessage(), Toast.LENGTH_SHORT).show();
                        // Clears the last reply so a failed call leaves no stale text in the
                        // field.
                        response = "";
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                return params;
            }
        };
        VolleySingleton.getInstance(this).addToRequestQueue(request);
    }


    /**
     * Rebuilds the district lists from rel_state_districts for the given state, sorted by name,
     * and always appends OTHER. A null parent_id becomes the text null through String.valueOf,
     * matches no rows, and leaves OTHER as the only choice. If the table is missing, rawQuery
     * throws before the try and the exception leaves this method.
     */
    private void setdistrict(String parent_id) {
        File f = new File(getApplicationContext().getExternalFilesDir("") + "/Download/FES/data/com.fes.data/village_data.db");
        SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(f, null);
        String sql = "SELECT * FROM rel_state_districts WHERE intStateId=? ORDER BY strDistrict ASC;";
        Cursor districts = database.rawQuery(sql, new String[]{String.valueOf(parent_id)});
        try {
            districtIds.clear();
            districtNames.clear();
            // The count test keeps the do-while from reading a row on an empty cursor.
            if (districts.getCount() > 0) {
                districts.moveToFirst();
                do {
                    districtIds.add(districts.getString(districts.getColumnIndex("id")));
                    districtNames.add(districts.getString(districts.getColumnIndex("strDistrict")));
                } while (districts.moveToNext());
            }
            districts.close();
        } catch (Exception e) {
        }
        database.close();
        // OTHER is added after the try, so it is present even when the query found nothing or the
        // read threw partway.
        districtIds.add("OTHER");
        districtNames.add("OTHER");
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.dropdown,
                districtNames);
        adapter.setDropDownViewResource(R.layout.dropdown);
        // Wrapped so the spinner starts on a placeholder row, which is why the listeners subtract
        // one from the position.
        districtSpinner.setAdapter(new NothingSelectedSpinnerAdapter(
                adapter, R.layout.nothing_selected_state, this));
    }

    /**
     * Checks state, then district, then organization, and stops at the first gap with one toast. A
     * state passes as OTHER with text accepted by Validation.istext, or as any other selected
     * item. A district or organization passes with a selected item or with typed text accepted by
     * istext. With no state selected, getSelectedItem().toString() throws in the first test and
     * the catch returns false.
     */
    public boolean allspinnerValidation() {
        boolean ret = true;
        try {
            if ((stateSpinner != null && stateSpinner.getSelectedItem().toString().equals("OTHER") && Validation.istext(stateOther, true)) || (stateSpinner != null && stateSpinner.getSelectedItem() != null && !stateSpinner.getSelectedItem().toString().equals("OTHER"))) {
                if ((districtSpinner != null && districtSpinner.getSelectedItem() != null) || Validation.istext(districtOther, true)) {
                    if ((orgSpinner != null && orgSpinner.getSelectedItem() != null) || Validation.istext(orgNameField, true)) {
                    } else {
                        ret = false;
                        Toast.makeText(getApplicationContext(), "All Fields Are Mandatory", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    ret = false;
                    Toast.makeText(getApplicationContext(), "All Fields Are Mandatory", Toast.LENGTH_SHORT).show();
                }
            } else {
                ret = false;
                Toast.makeText(getApplicationContext(), "All Fields Are Mandatory", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            ret = false;
            Toast.makeText(getApplicationContext(), "All Fields Are Mandatory", Toast.LENGTH_SHORT).show();
        }
        return ret;
    }

    /**
     * Blocks the main thread for a form POST to url carrying a fixed username and password, then
     * reads the body into resultText and parses it. The three steps run in order, each in its own
     * try, so a failure in one is logged and makes the next fail too.
     */
    public void select(String url) {
        final ProgressDialog loading = new ProgressDialog(this);
        loading.setMessage("Loading...PLease wait");
        loading.show();
        System.out.println("district id==" + districtID);
        // clear an earlier answer so that a failed request is not read as this one's
        responseStream = null;
        resultText = null;
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        pairs.add(new BasicNameValuePair("username", "clart_org"));
        pairs.add(new BasicNameValuePair("password", "YOUR_PASSWORD"));
        try {
            // Any URL containing https gets a client whose https scheme uses the
            // browser-compatible host-name check on port 443; other URLs use a default client.
            // setDefaultHostnameVerifier also changes the default for every later
            // HttpsURLConnection in the process.
            if (url.contains("https")) {
                X509HostnameVerifier hostnameVerifier = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;
                org.apache.http.client.HttpClient client = new DefaultHttpClient();
                SchemeRegistry registry = new SchemeRegistry();
                SSLSocketFactory socketFactory = SSLSocketFactory.getSocketFactory();
                socketFactory.setHostnameVerifier(hostnameVerifier);
                registry.register(new Scheme("https", socketFactory, 443));
                SingleClientConnManager mgr = new SingleClientConnManager(client.getParams(), registry);
                org.apache.http.client.HttpClient httpClient = new DefaultHttpClient(mgr, client.getParams());
                // Set verifier
                HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);
                HttpPost httppost = new HttpPost(url);
                httppost.addHeader("Content-type", "application/x-www-form-urlencoded");
                httppost.addHeader("Accept", "application/json");
                httppost.setEntity(new UrlEncodedFormEntity(pairs, HTTP.UTF_8));
                HttpResponse response = httpClient.execute(httppost);
                HttpEntity entity = response.getEntity();
                responseStream = entity.getContent();
            } else {
                org.apache.http.client.HttpClient client = new DefaultHttpClient();
                HttpPost httppost = new HttpPost(url);
                httppost.addHeader("Content-type", "application/x-www-form-urlencoded");
                httppost.addHeader("Accept", "application/json");
                httppost.setEntity(new UrlEncodedFormEntity(pairs, HTTP.UTF_8));

                HttpResponse response = client.execute(httppost);
                HttpEntity entity = response.getEntity();
                responseStream = entity.getContent();
            }

            Log.e("pass 1", "connection success ");
        } catch (Exception e) {
            Log.e("Fail 1", e.toString());
            // Any failure shows this same toast, and responseStream stays null, so the read step
            // below throws as well.
            Toast.makeText(getApplicationContext(), "Invalid IP Address",
                    Toast.LENGTH_LONG).show();
        }

        try {

            // Read as ISO-8859-1 through an 8-character buffer, one line at a time, with each line
            // followed by a newline.
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    responseStream, "iso-8859-1"), 8);
            StringBuilder sb = new StringBuilder();

            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }

            responseStream.close();
            resultText = sb.toString();
            System.out.println("RESULT" + resultText);
            Log.e("pass 2", "connection success ");
        } catch (Exception e) {
            Log.e("Fail 2", e.toString());
        }

        try {

            // If resultText is still null from a failed step, this constructor throws; the catch
            // logs Fail 3, and the organization spinner keeps its earlier adapter.
            resultJson = new JSONObject(resultText);
            System.out.println("RESULT" + resultJson);
            String responseType = resultJson.getString("responseType");
            // responseType 1 means the text field holds the organization list as a JSON array
            // inside a string. For example, text [{"id":"7","name":"Alpha"}] yields ids 7 and
            // OTHER and names Alpha and OTHER.
            if (responseType.equals("1")) {
                String orgList = resultJson.getString("text");
                JSONArray array = null;
                try {
                    array = new JSONArray(orgList);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                orgIds.clear();
                orgNames.clear();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject org = array.getJSONObject(i);
                    System.out.println("jsonobject" + org.toString());
                    orgNames.add(org.getString("name"));
                    orgIds.add(org.getString("id"));
                }
                orgIds.add("OTHER");
                orgNames.add("OTHER");
                final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.dropdown,
                        orgNames);
                adapter.setDropDownViewResource(R.layout.dropdown);
                orgSpinner.setAdapter(new NothingSelectedSpinnerAdapter(
                        adapter, R.layout.nothing_selected_ngo, this));
            } else {
                // Any other responseType hides the spinner and shows the typed-name field in its
                // place.
                Toast.makeText(this, "Organization list not found", Toast.LENGTH_LONG).show();
                orgSpinner.setVisibility(View.GONE);
                orgNameField.setVisibility(View.VISIBLE);
            }

        } catch (Exception e) {
            Log.e("Fail 3", e.toString());
        }
        loading.dismiss();
    }

    /**
     * Posts the form synchronously to live_url and sets registered from the reply; send_data reads
     * registered right after this returns. The entity is built without a charset argument, so it
     * uses UrlEncodedFormEntity's default encoding, while select passes UTF-8.
     */
    public void insert_data() {
        progressdialog.show();
        // clear an earlier answer so that a failed request is not taken for a registration
        responseStream = null;
        resultText = null;
        registered = false;
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("name", name));
        params.add(new BasicNameValuePair("lname", last_name));
        params.add(new BasicNameValuePair("phone", phone));
        params.add(new BasicNameValuePair("orgname", orgName));
        params.add(new BasicNameValuePair("org_id", orgId));
        params.add(new BasicNameValuePair("state", statename));
        params.add(new BasicNameValuePair("state_id", stateID));
        params.add(new BasicNameValuePair("district", districtname));
        params.add(new BasicNameValuePair("district_id", districtID));
        params.add(new BasicNameValuePair("device_id", deviceid));
        params.add(new BasicNameValuePair("version", app_version));
        params.add(new BasicNameValuePair("app_status", app_status));
        params.add(new BasicNameValuePair("devicename", device_name));
        params.add(new BasicNameValuePair("buildname", build_name));

        try {
            X509HostnameVerifier hostnameVerifier = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;
            org.apache.http.client.HttpClient client = new DefaultHttpClient();
            SchemeRegistry registry = new SchemeRegistry();
            SSLSocketFactory socketFactory = SSLSocketFactory.getSocketFactory();
            socketFactory.setHostnameVerifier(hostnameVerifier);
            registry.register(new Scheme("https", socketFactory, 443));
            SingleClientConnManager mgr = new SingleClientConnManager(client.getParams(), registry);
            DefaultHttpClient httpClient = new DefaultHttpClient(mgr, client.getParams());
            // Set verifier
            HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);
            HttpPost httppost = new HttpPost(live_url);
            httppost.addHeader("Content-type", "application/x-www-form-urlencoded");
            httppost.addHeader("Accept", "application/json");
            httppost.setEntity(new UrlEncodedFormEntity(params));
            HttpResponse response = httpClient.execute(httppost);
            HttpEntity entity = response.getEntity();
            responseStream = entity.getContent();
            Log.e("pass 1", "connection success ");

        } catch (Exception e) {
            Log.e("Fail 1", e.toString());
            Toast.makeText(getApplicationContext(), "Invalid IP Address", Toast.LENGTH_LONG).show();
        }
        try {
            // Same read step as in select; a null responseStream from a failed request throws here
            // and leaves resultText null.
            BufferedReader reader = new BufferedReader(new InputStreamReader(responseStream, "iso-8859-1"), 8);
            StringBuilder sb = new StringBuilder();
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
            responseStream.close();
            resultText = sb.toString();
            System.out.println("RESULT" + resultText);
            Log.e("pass 2", "connection success ");
        } catch (Exception e) {
            Log.e("Fail 2", e.toString());
        }

        try {

            resultJson = new JSONObject(resultText);
            status = resultJson.getString("status");
            // user_id must parse as an int, or this try ends and registered stays false.
            user_id = Integer.parseInt(resultJson.getString("user_id"));
            msg = resultJson.getString("msg");
            System.out.println("RESULT" + resultJson);
            // Both must hold. Status true with user_id 42 registers; status true with user_id 0,
            // or status false, shows msg for longer and leaves registered false.
            if (status.equals(trueValue) && user_id != 0) {
                Toast.makeText(getBaseContext(), msg, Toast.LENGTH_SHORT).show();
                registered = true;
            } else {
                Toast.makeText(getBaseContext(), msg, Toast.LENGTH_LONG).show();
                registered = false;
            }
        } catch (Exception e) {
            Log.e("Fail 3", e.toString());
        }
        progressdialog.dismiss();
    }

    /**
     * insert_data blocks until its reply is handled, so registered is settled before it is read. A
     * DB download, if started, runs in the background while the app moves on to the map screen.
     */
    public void send_data() {
        if (isOnline()) {
            insert_data();
            SharedPreferences preferences = getSharedPreferences("commonDB", MODE_PRIVATE);
            // Without a DB, a download starts too; the registration's result is kept either way.
            if (!preferences.getBoolean("db", false)) {
                String url = "https://cwb.ngo-portal.example/api/check-db-update";
                downloadDB(url, "download");
            }
            try {
                // insert_data sets registered to false first, so only an accepted registration
                // moves on.
                if (registered) {
                    // Preferences are written before MainMapActivity starts, so the saved details
                    // are already in place when it opens; this Activity itself is not finished.
                    Shared_Details();
                    startActivity(new Intent(getApplicationContext(), MainMapActivity.class));
                } else {
                    Toast.makeText(getApplicationContext(), "Please Try Again", Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Toast.makeText(getApplicationContext(), "No Internet Connection", Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Same pattern as setdistrict, for mst_states: it fills stateIds and stateNames, appends
     * OTHER, and installs a placeholder-wrapped adapter. Called from onCreate when a DB is flagged
     * and from unpackZip after extraction; if it throws in unpackZip, a fresh download starts.
     */
    public void setstate() {
        File f = new File(getApplicationContext().getExternalFilesDir("") + "/Download/FES/data/com.fes.data/village_data.db");
        SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(f, null);
        System.out.println("Its open? " + database.isOpen());
        String sql = "SELECT * FROM mst_states ORDER BY strstate ASC;";
        Cursor states = database.rawQuery(sql, null);
        try {
            stateIds.clear();
            stateNames.clear();
            if (states.getCount() > 0) {
                states.moveToFirst();
                do {
                    stateIds.add(states.getString(states.getColumnIndex("id")));
                    stateNames.add(states.getString(states.getColumnIndex("strState")));
                } while (states.moveToNext());
            }
            states.close();
        } catch (Exception e) {
        }
        database.close();
        stateNames.add("OTHER");
        stateIds.add("OTHER");
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.dropdown,
                stateNames);
        adapter.setDropDownViewResource(R.layout.dropdown);
        stateSpinner.setAdapter(new NothingSelectedSpinnerAdapter(
                adapter, R.layout.nothing_selected_state, this));
    }

    /**
     * A dialog that cannot be cancelled. Its button makes sure the Download/FES folder exists,
     * then restarts the Activity so onCreate repeats every check.
     */
    public void showInternetDialog(String message) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_box);
        ImageView icon = dialog.findViewById(R.id.a);
        icon.setImageResource(R.drawable.ic_error);
        TextView text = dialog.findViewById(R.id.text_dialog);
        text.setText(message);
        Button dialogButton = dialog.findViewById(R.id.btn_dialog);
        dialogButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                File fesFolder = new File(
                        getApplicationContext().getExternalFilesDir("") + "/Download/FES/", "");
                if (!fesFolder.exists()) {
                    fesFolder.mkdirs();
                }
                finish();
                startActivity(getIntent());
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Kept in a field so unpackZip can see whether a success dialog is already showing and avoid
     * stacking a second one.
     */
    public void showInternetDialogDownload(String message) {
        downloadDialog = new Dialog(this);
        downloadDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        downloadDialog.setCancelable(false);
        downloadDialog.setContentView(R.layout.dialog_box);
        ImageView icon = downloadDialog.findViewById(R.id.a);
        icon.setImageResource(R.drawable.ic_ok);
        TextView text = downloadDialog.findViewById(R.id.text_dialog);
        text.setText(message);
        Button dialogButton = downloadDialog.findViewById(R.id.btn_dialog);
        dialogButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                downloadDialog.dismiss();
            }
        });
        downloadDialog.show();
    }

    /**
     * Waits 5000 ms in the main thread's queue, then extracts the zip at directory + zipname;
     * directory must end with a separator, as the receiver's path does. After the loop, even if it
     * ended with an IOException, the DB is flagged present with db_version and setstate reloads
     * the states.
     */
    public void unpackZip(final String directory, final String zipname) {
        final ProgressDialog pd = ProgressDialog.show(this, "Please wait", "Unzipping the file...", true);
        pd.setCancelable(false);
        pd.show();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                InputStream is;
                ZipInputStream zis;
                try {
                    String filename;
                    is = new FileInputStream(directory + zipname);
                    zis = new ZipInputStream(new BufferedInputStream(is));
                    ZipEntry ze;
                    // Each file entry is copied in 1024-byte chunks until read returns -1 at the
                    // end of that entry.
                    byte[] buffer = new byte[1024];
                    int count;
                    // Directory entries are created under the directory argument, but file entries
                    // are written under dataDir. The two bases differ.
                    while ((ze = zis.getNextEntry()) != null) {
                        filename = ze.getName();
                        if (ze.isDirectory()) {
                            File entryDir = new File(directory + filename);
                            if (isWithinDirectory(new File(directory), entryDir)) {
                                entryDir.mkdirs();
                            }
                            continue;
                        }
                        // Created once if missing; the same folder holds the DB file that setstate
                        // and setdistrict open.
                        File dataDir = new File(getApplicationContext().getExternalFilesDir(""), "Download/FES/data/com.fes.data/");
                        if (!dataDir.exists()) {
                            dataDir.mkdirs();
                        }
                        // Resolved against dataDir, so an entry named village_data.db at the zip's
                        // root lands exactly at the path setstate opens.
                        File outFile = new File(dataDir, filename);
                        try {
                            // Entries that resolve outside dataDir are skipped silently. Their bytes
                            // are never read, and closeEntry below moves past them.
                            if (isWithinDirectory(dataDir, outFile)) {
                                // FileOutputStream truncates an existing file, so a newer archive
                                // replaces the old DB in place.
                                FileOutputStream fout = new FileOutputStream(outFile);
                                System.out.println("output " + fout.toString());
                                while ((count = zis.read(buffer)) != -1) {
                                    fout.write(buffer, 0, count);
                                }
                                fout.close();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        zis.closeEntry();
                    }
                    zis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Runs after extraction whatever its outcome; this flag and version are what
                // onCreate and send_data check.
                SharedPreferences preferences = getSharedPreferences("commonDB", MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("db", true);
                editor.putString("version", db_version);
                editor.commit();
                try {
                    setstate();
                } catch (Exception e) {
                    // For example, if the extracted file lacks mst_states, setstate throws and a
                    // new full download starts.
                    String url = "https://cwb.ngo-portal.example/api/check-db-update";
                    downloadDB(url, "download");
                    e.printStackTrace();
                }
                // Shows at most one success dialog at a time.
                if (downloadDialog == null || !downloadDialog.isShowing()) {
                    showInternetDialogDownload("DB file downloaded successfully");
                }
                pd.dismiss();
            }
        }, 5000);
    }

    /**
     * Compares canonical paths, so .. segments and symbolic links are resolved first, and
     * getCanonicalPath may throw IOException. The separator keeps a same-prefix sibling out: base
     * /x/data and target /x/data2/f become /x/data/ and /x/data2/f, which fails. A target equal to
     * the base fails too, since its path lacks the trailing separator.
     */
    private static boolean isWithinDirectory(File base, File target) throws IOException {
        String basePath = base.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        return target.getCanonicalPath().startsWith(basePath);
    }

    /**
     * Receives progress from the download service on the Handler given in downloadDB; result codes
     * other than DownloadService.UPDATE_PROGRESS are ignored. Progress 100 ends the download and
     * starts extraction; 999 shows the not-found dialog, whose button restarts the Activity.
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
                downloadProgress.setProgress(progress);
                if (progress == 100) {
                    downloadProgress.dismiss();
                    // db_version is the field set by the latest DB-check reply; for version 12
                    // this opens TEMP_12.zip under Download/FES.
                    unpackZip(getApplicationContext().getExternalFilesDir("") + "/Download/FES/", "TEMP_" + db_version + ".zip");
                }
                if (progress == 999) {
                    downloadProgress.dismiss();
                    showInternetDialog("DB was not found on server.");
                }
            }
        }
    }
}
