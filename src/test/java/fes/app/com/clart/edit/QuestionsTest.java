/*
 * Tests the Questions form as the map screen opens it: with a screenshot file, a latitude and a
 * longitude, against a prepared village lookup DB. It checks the cascading location spinners and
 * their OTHER free-text fields, the date picker and the camera photo's copy. It also checks the
 * required data collection type, and that next saves a row into clart_data6 of the CLART database
 * and returns to the map.
 */
package fes.app.com.clart.edit;

import static fes.app.com.clart.edit.UserRegistrationTest.choose;
import static fes.app.com.clart.edit.UserRegistrationTest.items;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.GregorianCalendar;

import fes.app.com.clart.R;
import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class QuestionsTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Permissions are granted and the lookup DB made before each test, so every form opens
        // with its location lists ready.
        Host.grantPermissions();
        VillageDb.make(app, false);
    }

    /** The form as the map screen opens it: with a screenshot and the map's centre. */
    static Questions open() throws Exception {
        // The form gets a user_id, a real screenshot file and the three extras that
        // MainMapActivity.captureMap sends.
        RuntimeEnvironment.getApplication().getSharedPreferences("Registration", 0).edit().putInt("user_id", 1).commit();
        File screenshot = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(""), "map_shot.png");
        Files.write(screenshot.toPath(), MainMapActivityTest.png());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Questions.class)
                .putExtra("imagePath", Uri.fromFile(screenshot).toString()).putExtra("lat", 20.29).putExtra("lng", 85.82);
        return Robolectric.buildActivity(Questions.class, intent).setup().get();
    }

    /** Fills the form down to the village and saves it. */
    static Questions save(String id) throws Exception {
        Questions form = open();
        // The data collection type is chosen first, because next refuses to save without it.
        choose(form.findViewById(R.id.select_form_data_type), "Actual");
        ((EditText) form.findViewById(R.id.edt_Id)).setText(id);
        choose(form.findViewById(R.id.select_state), "Odisha");
        choose(form.findViewById(R.id.select_district), "Khordha");
        choose(form.findViewById(R.id.select_block), "Bhubaneswar");
        choose(form.findViewById(R.id.select_village), "Patia");
        ((EditText) form.findViewById(R.id.edt_Habitation)).setText("Upper hamlet");
        form.findViewById(R.id.btn_next).performClick();
        return form;
    }

    static Cursor rows() {
        // Opens the form's own database by its path to read the saved rows directly.
        return SQLiteDatabase.openOrCreateDatabase(RuntimeEnvironment.getApplication().getDatabasePath("CLART"), null)
                .rawQuery("SELECT * FROM clart_data6", null);
    }

    @Test
    public void locationListsComeFromTheDbAndOtherGivesFreeText() throws Exception {
        Questions form = open();
        Spinner states = form.findViewById(R.id.select_state);
        // Each list holds the DB's names in alphabetical order after the null prompt, with OTHER
        // last.
        assertEquals(Arrays.asList(null, "Maharashtra", "Odisha", "OTHER"), items(states));
        choose(states, "Odisha");
        assertEquals(Arrays.asList(null, "Cuttack", "Khordha", "OTHER"), items(form.findViewById(R.id.select_district)));
        choose(form.findViewById(R.id.select_district), "Khordha");
        assertEquals(Arrays.asList(null, "Bhubaneswar", "Jatni", "OTHER"), items(form.findViewById(R.id.select_block)));
        choose(form.findViewById(R.id.select_block), "Bhubaneswar");
        assertEquals(Arrays.asList(null, "Chandrasekharpur", "Patia", "OTHER"), items(form.findViewById(R.id.select_village)));

        // Choosing OTHER for the district swaps the lower levels for text fields: district and
        // village are typed and the block spinner is hidden. The state, chosen from the list,
        // keeps its text field hidden.
        choose(form.findViewById(R.id.select_district), "OTHER");
        assertEquals(View.VISIBLE, form.findViewById(R.id.edt_District).getVisibility());
        assertEquals(View.VISIBLE, form.findViewById(R.id.edt_Village).getVisibility());
        assertEquals(View.GONE, form.findViewById(R.id.select_block).getVisibility());
        assertEquals(View.GONE, form.findViewById(R.id.edt_State).getVisibility());
    }

    @Test
    public void theDatePickerFillsTheDate() throws Exception {
        Questions form = open();
        form.findViewById(R.id.edt_date).performClick();
        // Called before the lookup so that the picker, shown on click, can be found by its tag.
        Host.runUntil(() -> true, 0);
        DialogFragment picker = (DialogFragment) form.getSupportFragmentManager().findFragmentByTag("datePicker");
        DatePickerDialog dialog = (DatePickerDialog) picker.getDialog();
        // Month 0 is the first month, as in Calendar.
        dialog.updateDate(2026, 0, 26);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.runUntil(() -> true, 0);
        // The field shows the date in the default locale's medium format, so the expected text is
        // built the same way.
        assertEquals(DateFormat.getDateInstance(DateFormat.MEDIUM).format(new GregorianCalendar(2026, 0, 26).getTime()),
                ((EditText) form.findViewById(R.id.edt_date)).getText().toString());
    }

    @Test
    public void theCameraPhotoIsKeptUnderTheScreenshotsNameAndShown() throws Exception {
        Questions form = open();
        form.findViewById(R.id.btn_camera).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // the camera app writes its picture where it was asked to
        File taken = new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        // No camera app runs under Robolectric, so the test writes a PNG to the requested path
        // itself before the result arrives.
        Files.write(taken.toPath(), MainMapActivityTest.png());
        shadowOf(form).receiveResult(camera.intent, Activity.RESULT_OK, null);

        // The photo is kept under external storage in FES/Photos with the screenshot's file name,
        // and the camera's own file is gone.
        File kept = new File(Environment.getExternalStorageDirectory(), "FES/Photos/map_shot.png");
        assertTrue(kept.isFile());
        assertFalse(taken.exists());
        assertNotNull(((ImageView) form.findViewById(R.id.img_camera)).getDrawable());
    }

    @Test
    public void aCancelledCameraKeepsNoPhoto() throws Exception {
        Questions form = open();
        form.findViewById(R.id.btn_camera).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(form).getNextStartedActivityForResult();
        // With a cancelled result, nothing is kept from the camera's output path and the image
        // view stays empty.
        shadowOf(form).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
        assertFalse(new File(Environment.getExternalStorageDirectory(), "FES/Photos/map_shot.png").exists());
        assertNull(((ImageView) form.findViewById(R.id.img_camera)).getDrawable());
    }

    @Test
    public void aPhotoThatCannotBeKeptLeavesTheFormAsItWas() throws Exception {
        Questions form = open();
        // a folder stands where the photo's copy would go
        new File(Environment.getExternalStorageDirectory(), "FES/Photos/map_shot.png").mkdirs();
        form.findViewById(R.id.btn_camera).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(form).getNextStartedActivityForResult();
        File taken = new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        Files.write(taken.toPath(), MainMapActivityTest.png());
        shadowOf(form).receiveResult(camera.intent, Activity.RESULT_OK, null);
        // With the copy failing, the camera's file stays in place and no image is shown.
        assertTrue(taken.exists());
        assertNull(((ImageView) form.findViewById(R.id.img_camera)).getDrawable());

        // an interrupted permission request answers with no results
        form.onRequestPermissionsResult(80, new String[0], new int[0]);
        form.onRequestPermissionsResult(98, new String[0], new int[0]);
        // Empty result arrays for both request codes must not close the form.
        assertFalse(form.isFinishing());
    }

    @Test
    public void withoutTheLookupDbOnlyOtherIsOffered() throws Exception {
        // Deleting the lookup file at this path leaves only OTHER after the prompt.
        new File(app.getExternalFilesDir(""), "Download/FES/data/com.fes.data/village_data.db").delete();
        assertEquals(Arrays.asList(null, "OTHER"), items(open().findViewById(R.id.select_state)));
    }

    @Test
    public void nextSavesTheFormAndOpensTheMap() throws Exception {
        Questions form = save("S-1");
        // A successful save shows its toast and then opens the map screen.
        assertEquals("Form Saved", ShadowToast.getTextOfLatestToast());
        assertEquals(MainMapActivity.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());
        Cursor row = rows();
        assertTrue(row.moveToFirst());
        assertEquals("S-1", row.getString(row.getColumnIndex("uid")));
        assertEquals("Odisha", row.getString(row.getColumnIndex("state")));
        // village_id comes from the lookup DB for Patia and form_data_type_id is 2 for Actual; lat
        // is stored as the text 20.29.
        assertEquals("2101011", row.getString(row.getColumnIndex("village_id")));
        assertEquals("Actual", row.getString(row.getColumnIndex("form_data_type")));
        assertEquals("2", row.getString(row.getColumnIndex("form_data_type_id")));
        assertEquals("20.29", row.getString(row.getColumnIndex("lat")));
        // The saved screenshot path ends in the name of the file passed in imagePath.
        assertTrue(row.getString(row.getColumnIndex("screenshot")).endsWith("/map_shot.png"));
    }

    @Test
    public void nextNeedsTheDataCollectionType() throws Exception {
        Questions form = open();
        form.findViewById(R.id.btn_next).performClick();
        assertEquals("Please Select data collection type!", ShadowToast.getTextOfLatestToast());
        // Without a data collection type, only the toast appears and no screen is started.
        assertNull(shadowOf(form).getNextStartedActivity());
    }

    @Test
    public void anOtherStateIsSavedAsTyped() throws Exception {
        Questions form = open();
        choose(form.findViewById(R.id.select_form_data_type), "Training");
        choose(form.findViewById(R.id.select_state), "OTHER");
        ((EditText) form.findViewById(R.id.edt_State)).setText("Goa");
        ((EditText) form.findViewById(R.id.edt_Village)).setText("Aldona");
        form.findViewById(R.id.btn_next).performClick();
        Cursor row = rows();
        assertTrue(row.moveToFirst());
        assertEquals("Goa", row.getString(row.getColumnIndex("state")));
        // A typed state is stored as typed and its id column holds OTHER; Training stores
        // form_data_type_id 0.
        assertEquals("OTHER", row.getString(row.getColumnIndex("state_id")));
        assertEquals("Aldona", row.getString(row.getColumnIndex("village")));
        assertEquals("0", row.getString(row.getColumnIndex("form_data_type_id")));
    }

    @Test
    public void backOpensTheMap() throws Exception {
        Questions form = open();
        form.onBackPressed();
        // Back finishes the form and starts the map screen explicitly.
        assertTrue(form.isFinishing());
        assertEquals(MainMapActivity.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());
    }
}
