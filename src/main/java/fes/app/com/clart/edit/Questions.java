/*
 * Collects one field-survey record for a structure and saves it as a row in a private SQLite
 * table. onCreate reads a screenshot path and coordinates from the launching intent. It fills a
 * state spinner from a local lookup database, and wires listeners so that choosing a state loads
 * districts, a district loads blocks, and a block loads villages, each step clearing the levels
 * below it. An optional camera photo is copied into a FES/Photos folder, and its Uri is kept for
 * the insert. The save button resolves location names and ids, then calls getText, DBCreate and
 * InsertData in that order and opens MainMapActivity.
 */
package fes.app.com.clart.edit;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import fes.app.com.clart.R;

/**
 * The class-level onItemSelected and onNothingSelected are empty. The four question spinners are
 * first registered with this activity and then given their own anonymous listeners, which replace
 * it.
 */
public class Questions extends AppCompatActivity implements DatePickerDialog.OnDateSetListener, AdapterView.OnItemSelectedListener {
    /**
     * Passed to startActivityForResult in captureImage and matched in onActivityResult to
     * recognise the camera's reply.
     */
    private static final int REQUEST_IMAGE_CAPTURE = 100;
    SQLiteDatabase database;
    EditText idEdit, dateEdit, stateEdit, districtEdit, blockEdit, villageEdit, panchayatEdit, habitationEdit, commentsEdit, otherStructureEdit;
    private String id, date, panchayat, habitation, structure, otherStructure, recommendation, condition, use, comments, mydate;
    private String mydate1, lat, lng, state, district, block, village;
    String insertQuery;
    ImageButton cameraButton;
    Button nextButton;
    LinearLayout otherStructureLayout;
    /**
     * Index 0 of each option array is the placeholder "Please select answer". Validate compares
     * the chosen label against that exact text, so editing the placeholder here means editing
     * Validate too.
     */
    String[] colorOptions = {"Please select answer", "Green", "Yellow", "Red", "Purple"};
    String[] conditionOptions = {"Please select answer", "Yes", "No"};
    String[] easyUseOptions = {"Please select answer", "Yes", "No"};
    /**
     * Choosing the last entry, "Any Other", is meant to show otherStructureLayout so a free-text
     * structure name can be typed into otherStructureEdit.
     */
    String[] structureTypes = {"Please select answer", "CCT", "ST", "CPT", "Stone Bunding", "Stone Wall Fencing", "Plantation", "Grass Tree Seeding", "Thor Fencing", "Vegetation Intervention", "LBCD", "EGP", "Sunken Pit", "Pond Deepening", "Dugout Percolation Pond", "Nadi", "Earthen Farm Bund", "Stone Farm Bunding", "Farm Pond", "Pastureland Development", "Bush Clearance", "Multi arch Check dam", "Masonry check dam", "Check wall", "Cattle pond desiltation/renovation", "Nala bund", "Tank restoration area", "Any Other"};
    ImageView cameraImage, previewImage;
    private String struct_type;
    private String recomm;
    private String condt;
    private String easyuse;
    boolean imageCaptured;
    private String getlat;
    private String getlng;
    private String getdevice_id;
    private String deviceid;
    private int userid;
    /**
     * File Uri given to the camera as EXTRA_OUTPUT. The camera writes the full-size image there,
     * and the file is deleted once copyPhotoToStorage succeeds.
     */
    private Uri mCapturedImageURI;
    private static final String IMAGE_DIRECTORY_NAME = "FES";
    private Uri fileUri;      // screenshot passed in with the intent
    Spinner stateSpinner, districtSpinner, blockSpinner, villageSpinner,formDataTypeSpinner;
    private int numRows;
    String capturedImagePath;
    /**
     * Uri of the copied photo in FES/Photos. It stays null until a copy runs. InsertData turns it
     * into text, so a form saved without a photo stores the string "null" in the photo column.
     */
    private Uri common_uri_for_captured;
    ArrayList unusedList= new ArrayList();
    SharedPreferences preferences;
    private String screen_shot;

    /**
     * Parallel lists: index n of the names matches index n of the ids. The spinner listeners
     * subtract one from the spinner position before indexing, so spinner position 1 maps to list
     * index 0.
     */
    ArrayList formDataTypeNames = new ArrayList();
    ArrayList formDataTypeIds = new ArrayList();
    /**
     * Each names/ids pair is refilled by setState, setDistrict, setBlock or setVillage, and
     * "OTHER" is always appended as the last element of both lists.
     */
    ArrayList stateNames = new ArrayList();
    ArrayList stateIds = new ArrayList();
    ArrayList districtNames = new ArrayList();
    ArrayList districtIds = new ArrayList();
    ArrayList blockNames = new ArrayList();
    ArrayList blockIds = new ArrayList();
    ArrayList villageNames = new ArrayList();
    ArrayList villageIds = new ArrayList();

    /**
     * Selected ids and names kept between listener calls. On save, the *_id_str fields become
     * "OTHER" for any level entered as free text.
     */
    private String blockID;
    private String villageID;
    private String form_type_id_str;
    private String form_type;
    private String st_id_str;
    private String block_id_str;
    private String dis_id_str;
    private String village_id_str;
    private String disname;
    private String blockname;
    private String villagename;

    // checks that all fields are filled in
    private boolean Validate() {
        // The checks compare raw text, so text that is only whitespace counts as filled in.
        // Spinner answers are checked only against the placeholder label.
        if (idEdit.getText().toString().equals("") || dateEdit.getText().toString().equals("") || stateEdit.getText().toString().equals("")
                || districtEdit.getText().toString().equals("") || blockEdit.getText().toString().equals("") || panchayatEdit.getText().toString().equals("")
                || villageEdit.getText().toString().equals("") || habitationEdit.getText().toString().equals("") || struct_type.equals("Please select answer")
                || commentsEdit.getText().toString().equals("") || recomm.equals("Please select answer") || condt.equals("Please select answer") || easyuse.equals("Please select answer")) {
            // A long toast centred on screen is the only feedback, and the caller gets false.
            Toast toast = Toast.makeText(getApplicationContext(), "All fields are mandatory", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            return false;
        }
        return true;
    }
    private boolean Validate_data_type() {
        // Returns true only when the spinner exists and reports a selected item. The next button
        // uses this as its gate before reading formDataTypeIds.
        if(null != formDataTypeSpinner && null != formDataTypeSpinner.getSelectedItem()) {
            return true;
        }
        return false;
    }

    private void captureImage() {
        // Uses the standard image-capture intent, so whichever camera app answers writes to the
        // Uri passed in EXTRA_OUTPUT rather than returning a thumbnail.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        mCapturedImageURI = getOutputMediaFileUri(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
        // no folder for the picture, so the camera is not started
        if (mCapturedImageURI == null) {
            return;
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedImageURI);
        // The result arrives in onActivityResult with REQUEST_IMAGE_CAPTURE, where the file at
        // mCapturedImageURI is copied and shown.
        startActivityForResult(intent, REQUEST_IMAGE_CAPTURE);
    }
    /**
     * returning image file
     */
    private static File getOutputMediaFile(int type) {

        // External sdcard location
        File mediaStorageDir = new File(
                Environment
                        .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), IMAGE_DIRECTORY_NAME);

        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            // If the public Pictures/FES folder cannot be made, null goes back through
            // getOutputMediaFileUri, and captureImage then returns without starting the camera.
            if (!mediaStorageDir.mkdirs()) {
                Log.d(IMAGE_DIRECTORY_NAME, "Oops! Failed create "
                        + IMAGE_DIRECTORY_NAME + " directory");
                return null;
            }
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss",
                Locale.getDefault()).format(new Date());
        // The file name is "IMG_" plus the current time as yyyyMMdd_HHmmss plus ".jpg", so it has
        // one-second resolution.
        File mediaFile;
        // Only MEDIA_TYPE_IMAGE yields a file; any other type returns null.
        if (type == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator
                    + "IMG_" + timeStamp + ".jpg");
        } else {
            return null;
        }

        return mediaFile;
    }

    //get string text to save
    private void getText() {
        // Copies the on-screen answers into the fields that InsertData binds. It must run after
        // the location strings and ids are resolved by the save handler, and before InsertData.
        id = idEdit.getText().toString();
        // The date column always gets an empty string here. The record's timestamp is saved
        // separately in mydate.
        date = "";
        // An exception here is only logged, and panchayat and habitation keep their earlier
        // values, which are null before the first save.
        try {
            panchayat = panchayatEdit.getText().toString();
            habitation = habitationEdit.getText().toString();
        }catch (Exception e)
        {
            e.printStackTrace();
        }
        structure = struct_type;
        otherStructure = otherStructureEdit.getText().toString();
        recommendation = recomm;
        condition = condt;
        use = easyuse;
        comments = commentsEdit.getText().toString();
        // mydate takes the timestamp string returned by GetDateTime.datetime() at the moment of
        // saving.
        mydate = new GetDateTime().datetime();
        // Device id, latitude and longitude come from values captured in onCreate, not from the
        // form.
        deviceid = getdevice_id;
        lat = getlat;
        lng = getlng;
        Log.i("id :", id);
        Log.i("date :", date);
        Log.i("structure :", structure);
        Log.i("Other Structure", otherStructure);
        Log.i("recomm :", recommendation);
        Log.i("condition :", condition);
        Log.i("use :", use);
        Log.i("comments :", comments);
        Log.i("screenshot :", screen_shot);
        Log.i("date :", mydate);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        Calendar calendar = new GregorianCalendar(year, month, dayOfMonth);
        setDate(calendar);
    }
    //set date
    private void setDate(final Calendar calendar) {
        // MEDIUM style follows the device's default locale, so the text in dateEdit differs
        // between locales.
        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
        dateEdit.setText(dateFormat.format(calendar.getTime()));
    }
    //DB for data inserting into data table
    public void DBCreate() {
        // Opens or creates the app-private database "CLART" on every save. The table is created
        // only if it does not exist, so adding a column here does not change an existing table on
        // devices that already have it.
        database = openOrCreateDatabase("CLART", MODE_PRIVATE, null);
        database.execSQL("CREATE TABLE IF NOT EXISTS clart_data6("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, uid VARCHAR,"
                + "date VARCHAR," + "state VARCHAR," + "district VARCHAR,"
                + "block VARCHAR," + "panchayat VARCHAR,"
                + "village VARCHAR,"
                + "habitation VARCHAR," + "structure VARCHAR,"
                + "otherstructure VARCHAR," + "recommendation VARCHAR,"
                + "condition VARCHAR," + "use VARCHAR,"
                + "comments VARCHAR," + "screenshot VARCHAR,"
                + "mydate VARCHAR," + "deviceid VARCHAR," + "lat VARCHAR,"
                + "lng VARCHAR," + "photo VARCHAR," + "state_id VARCHAR," + "district_id VARCHAR," + "block_id VARCHAR," + "village_id VARCHAR," + "form_data_type VARCHAR," + "form_data_type_id VARCHAR);");
    }
    //load data to DB
    public void InsertData() {

        try {
            capturedImagePath = String.valueOf(common_uri_for_captured);
            capturedImagePath = capturedImagePath.replace("file://", "");
        } catch (Exception e) {
        }

            // The 26 column names must stay in the same order as the 26 placeholders and the 26
            // values bound below. Every value is passed through String.valueOf, so a null field is
            // stored as the text "null", not as SQL NULL.
            insertQuery = "INSERT INTO clart_data6("
                    + "uid,"
                    + "date,"
                    + "state,"
                    + "district,"
                    + "block,"
                    + "panchayat,"
                    + "village,"
                    + "habitation,"
                    + "structure,"
                    + "otherstructure,"
                    + "recommendation,"
                    + "condition,"
                    + "use,"
                    + "comments,"
                    + "screenshot,"
                    + "mydate,"
                    + "deviceid,"
                    + "lat,"
                    + "lng,"
                    + "photo,"
                    + "state_id,"
                    + "district_id,"
                    + "block_id,"
                    + "village_id,"
                    + "form_data_type,"
                    + "form_data_type_id"
                    + ") VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";

            // values are bound, so quotes typed into the form cannot break the statement
            database.execSQL(insertQuery, new Object[]{
                    String.valueOf(id), String.valueOf(date), String.valueOf(state), String.valueOf(district),
                    String.valueOf(block), String.valueOf(panchayat), String.valueOf(village), String.valueOf(habitation),
                    String.valueOf(structure), String.valueOf(otherStructure), String.valueOf(recommendation),
                    String.valueOf(condition), String.valueOf(use), String.valueOf(comments), String.valueOf(screen_shot),
                    String.valueOf(mydate), String.valueOf(deviceid), String.valueOf(lat), String.valueOf(lng),
                    String.valueOf(capturedImagePath), String.valueOf(st_id_str), String.valueOf(dis_id_str),
                    String.valueOf(block_id_str), String.valueOf(village_id_str), String.valueOf(form_type),
                    String.valueOf(form_type_id_str)});
            // Counts all rows after the insert and keeps the total in numRows.
            String countQuery = "SELECT COUNT(*) FROM clart_data6";
            long count = DatabaseUtils.longForQuery(database, countQuery, null);
            numRows = (int)count;
            Toast.makeText(Questions.this, "Form Saved", Toast.LENGTH_SHORT).show();
            // Opens the map screen after saving; this activity is not finished here.
            startActivity(new Intent(getApplicationContext(), MainMapActivity.class));


    }
    /**
     * Copies the file behind currentUri to external storage under FES/Photos/, naming it path with
     * spaces turned into underscores. For example, "my shot.png" becomes FES/Photos/my_shot.png.
     * An existing file with that name is overwritten. Returns false on any IOException and true
     * otherwise, and sets common_uri_for_captured to the target file.
     */
    boolean copyPhotoToStorage(Uri currentUri,String path) {
        String currentPath = currentUri.getPath();
        File direct = new File(Environment.getExternalStorageDirectory().getAbsoluteFile(), "FES/Photos/");
        // The mkdirs result is ignored. If the folder is still missing, opening the output stream
        // throws, and the method returns false.
        if (!direct.exists()) {
            direct.mkdirs();
        }
        String targetPath1="FES/Photos/";
        path=path.replace(" ","_");
        String newfilename= Environment.getExternalStorageDirectory().getPath()+File.separatorChar+targetPath1+path;

        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        try {
            bis = new BufferedInputStream(new FileInputStream(currentPath));

            bos = new BufferedOutputStream(new FileOutputStream(newfilename, false));
            byte[] buf = new byte[1024];
            // The first read happens before the loop, so an empty source reads -1 at once. Nothing
            // is written, but the do-block still runs once, sets the target Uri and returns true.
            int len = bis.read(buf);
            do {
                // only the bytes actually read are written
                if (len > 0) bos.write(buf, 0, len);
                // Reassigned on every pass with the same target, so it is set whenever at least
                // the first iteration runs.
                common_uri_for_captured = Uri.fromFile(new File(newfilename));
            } while ((len = bis.read(buf)) != -1);


        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (bis != null) bis.close();
                if (bos != null) bos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return true;
    }

    public void datePicker(View view) {
        // Shows the date picker fragment under the tag "datePicker".
        DatePickerFragment datePickerFragment = new DatePickerFragment();
        datePickerFragment.show(getSupportFragmentManager(), "datePicker");
    }
    /*access camera*/
    public Uri getOutputMediaFileUri(int type) {
        // A null file from getOutputMediaFile gives a null Uri, which captureImage treats as "do
        // not open the camera".
        File mediaFile = getOutputMediaFile(type);
        return mediaFile == null ? null : Uri.fromFile(mediaFile);
    }

    /**
     * On API 23 and above, a missing permission triggers a request with code 80 and returns false,
     * so the camera button click does nothing more. Below API 23, install-time permission is
     * assumed.
     */
    public boolean iscameraPermissionGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                Log.v("D", "Permission is granted2");
                return true;
            } else {

                Log.v("D", "Permission is revoked2");
                // The answer to request 80 arrives in onRequestPermissionsResult. That handler
                // does not start the camera, so the user taps the button again after granting.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.CAMERA}, 80);
                return false;
            }
        } else { //permission is automatically granted on sdk<23 upon installation

            Log.v("D", "Permission is granted2");
            return true;
        }
    }

    /**
     * Same pattern as the camera check, using request code 98; a grant restarts this activity so
     * onCreate can read the device id.
     */
    public boolean isphonestatePermissionGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                Log.v("D", "Permission is granted2");
                return true;
            } else {

                Log.v("D", "Permission is revoked2");
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.READ_PHONE_STATE}, 98);
                return false;
            }
        } else { //permission is automatically granted on sdk<23 upon installation

            Log.v("D", "Permission is granted2");
            return true;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        System.out.println(requestCode);
        if (requestCode == REQUEST_IMAGE_CAPTURE) {
            if (resultCode == RESULT_OK) {
                System.out.println("calling onactivity1");
                // The copy's file name is the last segment of the screenshot Uri, not of the
                // camera file. For example, a fileUri ending in "/map_12.png" gives "map_12.png",
                // so the photo copy takes the screenshot's name.
                String path = fileUri.toString();
                int fileNameSegment = path.lastIndexOf("/");
                String filename = path.substring(fileNameSegment + 1);
                System.out.println("calling " + filename + "and fileuri" + fileUri);
                // The camera's own file is deleted only after a successful copy. If the copy
                // fails, the method returns before touching the preview.
                boolean backup = copyPhotoToStorage(mCapturedImageURI, filename);
                if (backup) {
                    File fdelete = new File(mCapturedImageURI.getPath());
                    fdelete.delete();
                } else {
                    // no copy, so there is no new photo to show
                    return;
                }
                Bitmap original = null;
                try {
                    // Loads the copied file. On IOException, original stays null, and
                    // setImageBitmap(null) leaves the preview empty.
                    original = MediaStore.Images.Media.getBitmap(this.getContentResolver(), common_uri_for_captured);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                System.out.println("picture"+common_uri_for_captured);
                Toast.makeText(getApplicationContext(), common_uri_for_captured.toString(), Toast.LENGTH_LONG).show();
                // imageCaptured is only set here, once a copy has succeeded.
                imageCaptured=true;
                cameraImage.setImageBitmap(original);
                // The preview is always turned 90 degrees, whatever orientation the photo was
                // taken in.
                cameraImage.setRotation(90);

            }
        }
        else
        {
            Toast.makeText(this, "resultcode problem", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes this activity. The map activity is then started explicitly
        // so the user lands there.
        super.onBackPressed();
        Intent intent = new Intent(Questions.this, MainMapActivity.class);
        startActivity(intent);
        finish();
    }

    @SuppressLint("MissingPermission")
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Views are bound before setState runs, because setState fills stateSpinner through its
        // adapter.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.questions);
        ActionBar bar = getSupportActionBar();
        bar.show();
        bar.setTitle(R.string.clart_quen);

        try {
            // The phone-state permission is requested early so getDeviceId below can succeed. If
            // it is not granted, that call's exception is swallowed, getdevice_id stays null, and
            // "null" is saved as deviceid.
            isphonestatePermissionGranted();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Three data-collection types with ids "0", "1" and "2", kept in matching order.
        formDataTypeNames.add("Training");
        formDataTypeNames.add("Testing");
        formDataTypeNames.add("Actual");
        formDataTypeIds.add("0");
        formDataTypeIds.add("1");
        formDataTypeIds.add("2");


        previewImage = findViewById(R.id.img);
        nextButton = findViewById(R.id.btn_next);
        formDataTypeSpinner = findViewById(R.id.select_form_data_type);
        ArrayAdapter adapter = new ArrayAdapter(getApplicationContext(), R.layout.dropdown, formDataTypeNames );
        adapter.setDropDownViewResource(R.layout.dropdown);
        // Wraps the plain adapter in NothingSelectedSpinnerAdapter using the nothing_selected
        // layout. The save handler subtracts one from the spinner position before reading
        // formDataTypeIds.
        formDataTypeSpinner.setAdapter(new NothingSelectedSpinnerAdapter(adapter, R.layout.nothing_selected, this));

        idEdit = findViewById(R.id.edt_Id);
        dateEdit = findViewById(R.id.edt_date);
        // dateEdit is prefilled with the string from GetDateTime.date(), and onDateSet can replace
        // it later.
        String date = new GetDateTime().date();
        dateEdit.setText(date);

        stateSpinner = findViewById(R.id.select_state);
        districtSpinner = findViewById(R.id.select_district);
        blockSpinner = findViewById(R.id.select_block);
        villageSpinner = findViewById(R.id.select_village);

        stateEdit = findViewById(R.id.edt_State);
        districtEdit = findViewById(R.id.edt_District);
        blockEdit = findViewById(R.id.edt_Block);
        villageEdit = findViewById(R.id.edt_Village);

        panchayatEdit = findViewById(R.id.edt_Panchayat);
        habitationEdit = findViewById(R.id.edt_Habitation);
        setState();

        commentsEdit = findViewById(R.id.edt_Comments);
        cameraButton = findViewById(R.id.btn_camera);
        cameraImage = findViewById(R.id.img_camera);
        otherStructureLayout = findViewById(R.id.linear_oth_structure);
        otherStructureEdit = findViewById(R.id.edt_other_struct);

        // The screenshot path and map coordinates arrive as extras "imagePath", "lat" and "lng".
        Intent myDataIntent = getIntent();
        String path = myDataIntent.getStringExtra("imagePath");
        fileUri = Uri.parse(path);
        previewImage.setImageURI(fileUri);
        Log.i("URI", String.valueOf(fileUri));
        screen_shot = path.replace("file://", "");
        // Missing coordinate extras default to 0.0, which is stored as the text "0.0".
        double passedLatitude = myDataIntent.getDoubleExtra("lat", 0.0);
        double passedLongitude = myDataIntent.getDoubleExtra("lng", 0.0);

        getlat = String.valueOf(passedLatitude);
        getlng = String.valueOf(passedLongitude);
        Log.i("lat", getlat + ":" + getlng);
        mydate1 = DateFormat.getDateTimeInstance().format(
                Calendar.getInstance().getTime());

        preferences = getSharedPreferences("Registration", MODE_PRIVATE);

        // A missing "user_id" in the "Registration" preferences reads as 0. Registration is then
        // opened on top, and this activity still finishes its setup.
        userid = preferences.getInt("user_id", 0);
        Log.d("User_Id_Q", String.valueOf(userid));

        if (userid == 0) {
            Intent registrationIntent = new Intent(getApplicationContext(), User_Registration.class);
            startActivity(registrationIntent);
            Toast.makeText(getApplicationContext(), "User Registration Required", Toast.LENGTH_LONG).show();
        }
        // These setOnItemSelectedListener(this) calls are replaced further down, where each
        // spinner receives its own anonymous listener.
        Spinner structureSpinner = findViewById(R.id.simpleSpinner_struct);
        structureSpinner.setOnItemSelectedListener(this);

        Spinner recommendationSpinner = findViewById(R.id.simpleSpinner);
        recommendationSpinner.setOnItemSelectedListener(this);

        Spinner conditionSpinner = findViewById(R.id.simpleSpinner2);
        conditionSpinner.setOnItemSelectedListener(this);

        Spinner easyUseSpinner = findViewById(R.id.simpleSpinner3);
        easyUseSpinner.setOnItemSelectedListener(this);
        /*device id*/
        try {
            TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            getdevice_id = tm.getDeviceId();
        } catch (Exception e) {
        }
        /*assign structure type*/
        ArrayAdapter structureAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, structureTypes);
        structureAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        structureSpinner.setAdapter(structureAdapter);
        structureSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Holds the label text, not the position, so the placeholder label is stored when
                // position 0 is chosen.
                struct_type = adapterView.getItemAtPosition(i).toString();
                if (struct_type == "Any Other") {
                    otherStructureLayout.setVisibility(View.VISIBLE);
                } else {
                    otherStructureLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        /*RecCombox*/
        ArrayAdapter recommendationAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, colorOptions);
        recommendationAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        recommendationSpinner.setAdapter(recommendationAdapter);
        recommendationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Stores the chosen colour label; Validate rejects the placeholder.
                recomm = adapterView.getItemAtPosition(i).toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        /*conditon*/
        ArrayAdapter conditionAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, conditionOptions);
        conditionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        conditionSpinner.setAdapter(conditionAdapter);
        conditionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Stores "Yes", "No" or the placeholder label.
                condt = adapterView.getItemAtPosition(i).toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        /*easyuse comboBox*/
        ArrayAdapter easyUseAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, easyUseOptions);
        easyUseAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        easyUseSpinner.setAdapter(easyUseAdapter);
        easyUseSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Stores "Yes", "No" or the placeholder label.
                easyuse = adapterView.getItemAtPosition(i).toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        stateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                // A new state clears all lower lists and detaches the lower adapters, so the
                // district, block and village spinners stay empty until setDistrict refills them.
                districtIds.clear();
                districtNames.clear();
                blockIds.clear();
                blockNames.clear();
                villageNames.clear();
                villageIds.clear();

                districtSpinner.setAdapter(null);
                blockSpinner.setAdapter(null);
                villageSpinner.setAdapter(null);
                //selected  state id
                String selectedStateId = "";
                try {
                    // The prompt row at position 0 gives index -1. That throws, the outer catch
                    // logs it, and st_id_str and state keep their previous values.
                    selectedStateId = String.valueOf(stateIds.get(position-1));
                    st_id_str = selectedStateId;

                    try
                    {
                        state=stateSpinner.getSelectedItem().toString();

                        // "OTHER" shows all four free-text fields and hides the three lower
                        // spinners. setDistrict is not called, so the lower lists stay empty.
                        if(state.equals("OTHER"))
                        {
                            stateEdit.setVisibility(View.VISIBLE);
                            districtEdit.setVisibility(View.VISIBLE);
                            blockEdit.setVisibility(View.VISIBLE);
                            villageEdit.setVisibility(View.VISIBLE);
                            districtSpinner.setVisibility(View.GONE);
                            blockSpinner.setVisibility(View.GONE);
                            villageSpinner.setVisibility(View.GONE);
                        }else
                        { stateEdit.setVisibility(View.GONE);
                            districtEdit.setVisibility(View.GONE);
                            blockEdit.setVisibility(View.GONE);
                            villageEdit.setVisibility(View.GONE);
                            districtSpinner.setVisibility(View.VISIBLE);
                            blockSpinner.setVisibility(View.VISIBLE);
                            villageSpinner.setVisibility(View.VISIBLE);
                            // For a real state, loads the districts whose intStateId equals the
                            // selected id.
                            setDistrict(selectedStateId);
                        }
                                System.out.println("state name"+state);
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        districtSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {

                // A district change clears only block and village data; state selection is kept.
                blockIds.clear();
                blockNames.clear();
                villageNames.clear();
                villageIds.clear();

                blockSpinner.setAdapter(null);
                villageSpinner.setAdapter(null);
                //selected district id
                String selectedDistrictId = "";
                try {
                    // Same position-minus-one mapping as the state list. The prompt row throws,
                    // and the exception is caught and logged.
                    selectedDistrictId = String.valueOf(districtIds.get(position-1));
                    dis_id_str = selectedDistrictId;

                    try {
                        disname=districtSpinner.getSelectedItem().toString();
                        // "OTHER" switches district, block and village to free text and skips
                        // setBlock.
                        if(disname.equals("OTHER"))
                        {
                            districtEdit.setVisibility(View.VISIBLE);
                            blockEdit.setVisibility(View.VISIBLE);
                            villageEdit.setVisibility(View.VISIBLE);
                            blockSpinner.setVisibility(View.GONE);
                            villageSpinner.setVisibility(View.GONE);
                        }else
                        { districtEdit.setVisibility(View.GONE);
                            blockEdit.setVisibility(View.GONE);
                            villageEdit.setVisibility(View.GONE);
                            blockSpinner.setVisibility(View.VISIBLE);
                            villageSpinner.setVisibility(View.VISIBLE);
                            // If rel_district_blocks cannot be queried, the exception from
                            // setBlock lands in the catch below.
                            setBlock(selectedDistrictId);
                                System.out.println("selected dis id"+selectedDistrictId);
                        }

                    }
                    catch( Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        blockSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                // A block change clears only the village level.
                villageNames.clear();
                villageIds.clear();
                villageSpinner.setAdapter(null);
                try {
                    // blockID keeps the raw id string read from the lookup database, or "OTHER"
                    // for the last entry.
                    blockID = String.valueOf(blockIds.get(position-1));
                    block_id_str=blockID;
                    System.out.println("block id is"+blockID);
                    try{
                        blockname=blockSpinner.getSelectedItem().toString();
                        if(blockname.equals("OTHER"))
                        {
                            blockEdit.setVisibility(View.VISIBLE);
                            villageEdit.setVisibility(View.VISIBLE);
                            villageSpinner.setVisibility(View.GONE);
                        }
                        else
                        {
                            blockEdit.setVisibility(View.GONE);
                            villageEdit.setVisibility(View.GONE);
                            villageSpinner.setVisibility(View.VISIBLE);

                            // Loads villages for this block while showing a progress dialog inside
                            // setVillage.
                            setVillage(blockID);
                            System.out.println("selected blockID id"+blockID);
                        }
                    }catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                catch( Exception e)
                {
                    e.printStackTrace();
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        villageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {

                try {
                    // Village is the last level, so nothing below it is cleared.
                    villageID = String.valueOf(villageIds.get(position-1));
                    village_id_str=villageID;
                    System.out.println("block id is"+villageID);
                    try{
                        villagename=villageSpinner.getSelectedItem().toString();
                        // Choosing "OTHER" reveals villageEdit; any other choice hides it again.
                        if(villagename.equals("OTHER"))
                        {
                            villageEdit.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            villageEdit.setVisibility(View.GONE);
                        }
                    }catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                catch( Exception e)
                {
                    e.printStackTrace();
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        /*to go CameraIntent*/
        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The image view is made visible before the permission check, even if no photo is
                // then taken.
                cameraImage.setVisibility(View.VISIBLE);
                if (iscameraPermissionGranted())
                    captureImage();
            }
        });
        /*save the form*/
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The data type is the only check run before saving in this handler.
                if(!Validate_data_type())
                {
                    Toast.makeText(Questions.this, "Please Select data collection type!", Toast.LENGTH_SHORT).show();
                }
                else {

                    try {
                        int spinner_position = formDataTypeSpinner.getSelectedItemPosition();
                        // Maps the spinner position to an id. For example, "Testing" at spinner
                        // position 2 reads index 1 and gives "1".
                        form_type_id_str=  String.valueOf(formDataTypeIds.get(spinner_position-1));
                        form_type=  formDataTypeSpinner.getSelectedItem().toString();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    //state data

                    try {

                        // Levels are resolved from state down to village, and each later block
                        // overwrites the earlier results for its own level and those below. With
                        // state "OTHER", the district spinner has no adapter, so getSelectedItem
                        // returns null, toString throws, and the catch reloads the same free-text
                        // values.
                        state=  stateSpinner.getSelectedItem().toString();
                        if(state.equals("OTHER"))
                        {

                            state=stateEdit.getText().toString();
                            district=districtEdit.getText().toString();
                            block=blockEdit.getText().toString();
                            village=villageEdit.getText().toString();
                            st_id_str="OTHER";
                            dis_id_str="OTHER";
                            block_id_str="OTHER";
                            village_id_str="OTHER";
                        }
                        else{
                            state= stateSpinner.getSelectedItem().toString();
                        }

                    } catch (Exception e) {
                        // Any failure at state level, such as no selected item, falls back to the
                        // free-text fields for all four levels and sets every id to "OTHER".
                        state=stateEdit.getText().toString();
                        district=districtEdit.getText().toString();
                        block=blockEdit.getText().toString();
                        village=villageEdit.getText().toString();
                        st_id_str="OTHER";
                        dis_id_str="OTHER";
                        block_id_str="OTHER";
                        village_id_str="OTHER";
                    }
                    //district
                    try {
                        district=  districtSpinner.getSelectedItem().toString();
                        if(district.equals("OTHER"))
                        {
                            district=districtEdit.getText().toString();
                            block=blockEdit.getText().toString();
                            village=villageEdit.getText().toString();
                            dis_id_str="OTHER";
                            block_id_str="OTHER";
                            village_id_str="OTHER";
                        }
                        else{
                            district= districtSpinner.getSelectedItem().toString();
                        }
                    } catch (Exception e) {
                        // Falls back to free text for district, block and village and marks their
                        // ids "OTHER". The state already chosen is kept.
                        district=districtEdit.getText().toString();
                        block=blockEdit.getText().toString();
                        village=villageEdit.getText().toString();
                        dis_id_str="OTHER";
                        block_id_str="OTHER";
                        village_id_str="OTHER";
                        e.printStackTrace();
                    }
                    //block
                    try {
                        block=  blockSpinner.getSelectedItem().toString();
                        if(block.equals("OTHER"))
                        {
                            block=blockEdit.getText().toString();
                            village=villageEdit.getText().toString();
                            block_id_str="OTHER";
                            village_id_str="OTHER";
                        }
                        else{
                            block= blockSpinner.getSelectedItem().toString();
                        }
                    } catch (Exception e) {
                        // Block-level fallback: block and village come from the edit fields and
                        // their ids become "OTHER".
                        block=blockEdit.getText().toString();
                        village=villageEdit.getText().toString();
                        block_id_str="OTHER";
                        village_id_str="OTHER";
                        e.printStackTrace();
                    }
                    //village
                    try {
                        village=  villageSpinner.getSelectedItem().toString();
                        if(village.equals("OTHER"))
                        {
                            village=villageEdit.getText().toString();
                            village_id_str="OTHER";
                        }
                        else{
                            village= villageSpinner.getSelectedItem().toString();
                        }
                    } catch (Exception e) {
                        // If no village item is available, the typed village name and the id
                        // "OTHER" are used.
                        village_id_str="OTHER";
                        village=villageEdit.getText().toString();
                        e.printStackTrace();
                    }

                    // Order is required: getText fills the fields, DBCreate opens the database,
                    // and InsertData uses both.
                    getText();
                    DBCreate();
                    InsertData();
                }
            }
        });
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Dispatches on the request codes used by the two permission checks.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 80:
                Log.d("d", "External storage1");
                // A camera grant moves on to the phone-state check; it does not start the camera.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                        Log.v("d", "Permission: " + permissions[0] + "was " + grantResults[0]);

                    isphonestatePermissionGranted();

                }
                break;
            case 98:
                Log.d("d", "External storage1");
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    Log.v("d", "Permission: " + permissions[0] + "was " + grantResults[0]);
                    // A phone-state grant restarts this activity with the same intent, so onCreate
                    // runs again and can read the device id.
                    Intent intent = getIntent();
                    finish();
                    startActivity(intent);

                }
                break;
        }
    }

    public void setBlock(String district_id) {
        // The lookup database is the file village_data.db under this app's external files
        // directory. openOrCreateDatabase creates an empty file if it is missing.
        File readFile = new File(getApplicationContext().getExternalFilesDir("") + "/Download/FES/data/com.fes.data/village_data.db");
        SQLiteDatabase fsdb = SQLiteDatabase.openOrCreateDatabase(readFile, null);

        // Selects the blocks of one district, sorted by name. Columns id and strBlock feed the
        // parallel lists.
        String sql = "SELECT * FROM rel_district_blocks WHERE intDistrictId='" + district_id + "' ORDER BY strBlock ASC;";
        // This query runs outside the try below, so a missing table throws back to the district
        // listener, which catches it.
        Cursor cursor = fsdb.rawQuery(sql, null);

        try {
            int rows = cursor.getCount();
          blockIds.clear();
                blockNames.clear();

            // With zero rows, the lists stay empty apart from the "OTHER" entry appended after the
            // database is closed.
            if (rows > 0) {
                cursor.moveToFirst();

                do {

                        blockIds.add(cursor.getString(cursor.getColumnIndex("id")));
                        blockNames.add(cursor.getString(cursor.getColumnIndex("strBlock")));
                } while (cursor.moveToNext());
            }
            cursor.close();

        } catch (Exception e) {

        }
        fsdb.close();
        // "OTHER" is always the last choice, so the spinner has at least one real entry even when
        // no rows match.
        blockIds.add("OTHER");
        blockNames.add("OTHER");

        ArrayAdapter adapter = new ArrayAdapter(getApplicationContext(), R.layout.dropdown, blockNames );
        adapter.setDropDownViewResource(R.layout.dropdown);
        // Replacing the adapter resets the block selection, and the block listener reacts when an
        // item is chosen.
        blockSpinner.setAdapter(new NothingSelectedSpinnerAdapter(adapter, R.layout.nothing_selected, this));
    }

    public void setDistrict(String state_id) {
        // Opens the same lookup file as setBlock and setState.
        File readFile = new File(getApplicationContext().getExternalFilesDir("") + "/Download/FES/data/com.fes.data/village_data.db");
        SQLiteDatabase fsdb = SQLiteDatabase.openOrCreateDatabase(readFile, null);

        // Selects the districts of one state, sorted by name, reading columns id and strDistrict.
        String sql = "SELECT * FROM rel_state_districts WHERE intStateId='" + state_id + "' ORDER BY strDistrict ASC;";
        // Like setBlock, a query failure here escapes to the state listener's catch.
        Cursor cursor = fsdb.rawQuery(sql, null);

        try {
            int rows = cursor.getCount();
            districtIds.clear();
            districtNames.clear();

            if (rows > 0) {
                cursor.moveToFirst();
                do {

                    districtIds.add(cursor.getString(cursor.getColumnIndex("id")));
                    districtNames.add(cursor.getString(cursor.getColumnIndex("strDistrict")));

                } while (cursor.moveToNext());
            }
            cursor.close();

        } catch (Exception e) {

        }
        fsdb.close();

        // "OTHER" is appended to both lists, so ids and names stay aligned by index.
        districtIds.add("OTHER");
        districtNames.add("OTHER");

        ArrayAdapter adapter = new ArrayAdapter(getApplicationContext(), R.layout.dropdown, districtNames );
        adapter.setDropDownViewResource(R.layout.dropdown);
        // Setting the adapter here lets the district listener run later with positions into
        // districtIds.
        districtSpinner.setAdapter(new NothingSelectedSpinnerAdapter(adapter, R.layout.nothing_selected, this));
    }

    public void setState() {
        // Called once from onCreate to fill the top level of the location cascade.
        File file = new File(getApplicationContext().getExternalFilesDir("") + "/Download/FES/data/com.fes.data/village_data.db");
        SQLiteDatabase fsdb = SQLiteDatabase.openOrCreateDatabase(file, null);
        System.out.println("Its open? " + fsdb.isOpen());

        // Reads every state sorted by name. The column name case differs from strState below;
        // SQLite column names are case-insensitive, so both refer to the same column.
        String sql = "SELECT * FROM mst_states ORDER BY strstate ASC;";

        try {
            // inside the try: a file without the table, such as the empty one created above,
            // leaves only OTHER
            Cursor cursor = fsdb.rawQuery(sql, null);
            int rows = cursor.getCount();
            stateIds.clear();
            stateNames.clear();

            if (rows > 0) {
                cursor.moveToFirst();
                do {
                    stateIds.add(cursor.getString(cursor.getColumnIndex("id")));
                    stateNames.add(cursor.getString(cursor.getColumnIndex("strState")));
                } while (cursor.moveToNext());
            }
            cursor.close();

        } catch (Exception e) {

        }
        fsdb.close();

        // If the lookup file is missing or empty, "OTHER" is the only state, and choosing it
        // switches the whole form to free-text location entry.
        stateIds.add("OTHER");
        stateNames.add("OTHER");

        ArrayAdapter adapter = new ArrayAdapter(getApplicationContext(), R.layout.dropdown, stateNames );
        adapter.setDropDownViewResource(R.layout.dropdown);
        // This is the only place the state adapter is set; the state listener then drives the
        // lower levels.
        stateSpinner.setAdapter(new NothingSelectedSpinnerAdapter(adapter, R.layout.nothing_selected, this));

    }
    /**
     * The dialog is shown and dismissed within this one call on the UI thread, around the village
     * lookup.
     */
    public void setVillage(String block_id) {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading...PLease wait");
        progressDialog.show();

        File readFile = new File(getApplicationContext().getExternalFilesDir("") + "/Download/FES/data/com.fes.data/village_data.db");
        SQLiteDatabase fsdb = SQLiteDatabase.openOrCreateDatabase(readFile, null);

        // Selects the villages of one block, sorted by name, reading columns id and strVillage.
        String sql = "SELECT * FROM rel_block_villages WHERE intBlockId='" + block_id + "' ORDER BY strVillage ASC;";
        // This query is outside the try, so a failure skips the dismiss call at the end and is
        // caught by the block listener.
        Cursor cursor = fsdb.rawQuery(sql, null);

        try {
            int rows = cursor.getCount();
            villageIds.clear();
            villageNames.clear();
            if (rows > 0) {
                cursor.moveToFirst();
                do {
                    villageIds.add(cursor.getString(cursor.getColumnIndex("id")));
                    villageNames.add(cursor.getString(cursor.getColumnIndex("strVillage")));
                } while (cursor.moveToNext());
            }
            cursor.close();

        } catch (Exception e) {

        }
        fsdb.close();
        System.out.println(villageNames.toString());

        // "OTHER" is appended after the database is closed, so the list ends with it whether or
        // not any rows matched.
        villageIds.add("OTHER");
        villageNames.add("OTHER");

        ArrayAdapter adapter = new ArrayAdapter(getApplicationContext(), R.layout.dropdown, villageNames );
        adapter.setDropDownViewResource(R.layout.dropdown);
        // The village spinner gets the same nothing-selected wrapper, which the village listener
        // offsets by one.
        villageSpinner.setAdapter(new NothingSelectedSpinnerAdapter(adapter, R.layout.nothing_selected, this));

        progressDialog.dismiss();

    }
}
