/*
 * Robolectric tests of the User_Registration activity: its first-start download of the village DB,
 * the state, district and organisation pickers, its field checks and registration with the servers
 * Host starts. setUp only starts the servers and grants permissions. A test therefore either makes
 * the padded village DB through registrationWithUsableDb or starts with none to take the download
 * path. fill enters a valid user and picks Odisha, Khordha and an organisation, and filledIn also
 * presses next. Tests then read the Registration shared preferences, the toasts, the next started
 * activity and the users the server kept.
 */
package fes.app.com.clart.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import fes.app.com.clart.R;
import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class UserRegistrationTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Host.startServers();
        Host.grantPermissions();
    }

    /**
     * Reads a spinner's entries, giving an empty list while it has no adapter; entry 0 is a blank
     * lead, which is why the expected lists below start with null.
     */
    static List<Object> items(Spinner spinner) {
        List<Object> items = new ArrayList<>();
        for (int i = 0; spinner.getAdapter() != null && i < spinner.getAdapter().getCount(); i++) {
            items.add(spinner.getAdapter().getItem(i));
        }
        return items;
    }

    static void choose(Spinner spinner, Object item) throws Exception {
        // indexOf gives -1 for an item that is not listed. The one looper round afterwards lets
        // the work the selection sets off, such as filling the next spinner, run before the caller
        // looks.
        spinner.setSelection(items(spinner).indexOf(item));
        Host.runUntil(() -> true, 0);
    }

    private User_Registration registrationWithUsableDb() {
        // usable true pads the file past the size the screen takes for a whole DB, so the states
        // fill without a download.
        VillageDb.make(app, true);
        return Robolectric.buildActivity(User_Registration.class).setup().get();
    }

    @Test
    public void firstStartDownloadsAndUnpacksTheVillageDb() throws Exception {
        // No village DB exists here, so the states fill only once the server's DB has been
        // downloaded and unpacked; the wait allows up to 30 s of real time.
        User_Registration registration = Robolectric.buildActivity(User_Registration.class).setup().get();
        Spinner states = registration.findViewById(R.id.state);
        assertTrue(Host.runUntil(() -> items(states).size() > 1, 30000));

        assertTrue(new File(app.getExternalFilesDir(""), "Download/FES/data/com.fes.data/village_data.db").isFile());
        assertEquals("12", app.getSharedPreferences("commonDB", 0).getString("version", null));
        // These states differ from VillageDb's Odisha and Maharashtra, with Rajasthan added, so
        // the list comes from the downloaded file.
        assertEquals(java.util.Arrays.asList(null, "Maharashtra", "Odisha", "Rajasthan", "OTHER"), items(states));
        assertEquals("DB file downloaded successfully", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text_dialog)).getText().toString());
    }

    @Test
    public void laterStartFillsStatesAtOnceAndAsksOnlyForANewerDb() throws Exception {
        User_Registration registration = registrationWithUsableDb();
        // Maharashtra comes before Odisha although VillageDb inserts Odisha first, so the list is
        // not in insertion order.
        assertEquals(java.util.Arrays.asList(null, "Maharashtra", "Odisha", "OTHER"), items(registration.findViewById(R.id.state)));
        // today's file: the server has nothing newer
        Host.runUntil(() -> false, 1500);
        assertFalse(new File(app.getExternalFilesDir(""), "Download/FES/TEMP_12.zip").exists());

        // The fresh file gets a fixed last-modified time instead of now, which the test expects to
        // make the server's DB count as newer so that TEMP_12.zip appears.
        VillageDb.make(app, true).setLastModified(new java.util.GregorianCalendar(2026, 0, 1).getTimeInMillis());
        Robolectric.buildActivity(User_Registration.class).setup();
        assertTrue(Host.runUntil(() -> new File(app.getExternalFilesDir(""), "Download/FES/TEMP_12.zip").isFile(), 20000));
    }

    @Test
    public void stateThenDistrictFromTheDbAndOtherGivesFreeText() throws Exception {
        User_Registration registration = registrationWithUsableDb();
        Spinner states = registration.findViewById(R.id.state);
        Spinner districts = registration.findViewById(R.id.district);
        choose(states, "Odisha");
        // Cuttack precedes Khordha although Khordha was inserted first, and Pune, which belongs to
        // the other state, is left out.
        assertEquals(java.util.Arrays.asList(null, "Cuttack", "Khordha", "OTHER"), items(districts));

        // OTHER as the state swaps both pickers for free text: the state and district text fields
        // show and the district spinner is hidden.
        choose(states, "OTHER");
        assertEquals(View.VISIBLE, registration.findViewById(R.id.state_other).getVisibility());
        assertEquals(View.VISIBLE, registration.findViewById(R.id.district_other).getVisibility());
        assertEquals(View.GONE, districts.getVisibility());
    }

    @Test
    public void districtBringsTheOrganisationListAndOtherGivesFreeText() throws Exception {
        User_Registration registration = registrationWithUsableDb();
        choose(registration.findViewById(R.id.state), "Odisha");
        choose(registration.findViewById(R.id.district), "Khordha");
        Spinner organisations = registration.findViewById(R.id.org_spinner);
        assertEquals(java.util.Arrays.asList(null, "Foundation for Ecological Security", "Gram Vikas", "Seva Mandir", "OTHER"), items(organisations));

        choose(organisations, "OTHER");
        assertEquals(View.VISIBLE, registration.findViewById(R.id.edt_orgname).getVisibility());
    }

    @Test
    public void fieldsAreChecked() throws Exception {
        User_Registration registration = registrationWithUsableDb();
        EditText name = registration.findViewById(R.id.edt_name);
        EditText lastName = registration.findViewById(R.id.edt_lname);
        EditText phone = registration.findViewById(R.id.edt_phone);
        registration.findViewById(R.id.btn_next).performClick();
        assertEquals("First Name is mandatory", name.getError().toString());
        assertEquals("Mobile Number is mandatory", phone.getError().toString());

        // Errors follow each text change without next being pressed. A digit in the name and a
        // five-digit number are refused, while a name with a space and a ten-digit number clear
        // the errors.
        name.setText("Ravi1");
        phone.setText("98765");
        assertEquals("Enter Valid First Name", name.getError().toString());
        assertEquals("Enter Valid Mobile number", phone.getError().toString());
        name.setText("Ravi Kumar");
        lastName.setText("Das");
        phone.setText("9876543210");
        assertNull(name.getError());
        assertNull(phone.getError());

        // every list must be chosen
        registration.findViewById(R.id.btn_next).performClick();
        // Valid text alone is not enough while the spinners are unchosen, and picking OTHER then
        // demands text in state_other.
        assertEquals("All Fields Are Mandatory", ShadowToast.getTextOfLatestToast());
        choose(registration.findViewById(R.id.state), "OTHER");
        registration.findViewById(R.id.btn_next).performClick();
        assertEquals("Required", ((EditText) registration.findViewById(R.id.state_other)).getError().toString());
    }

    private User_Registration filledIn(String organisation) throws Exception {
        User_Registration registration = fill(organisation);
        registration.findViewById(R.id.btn_next).performClick();
        return registration;
    }

    private User_Registration fill(String organisation) throws Exception {
        User_Registration registration = registrationWithUsableDb();
        ((EditText) registration.findViewById(R.id.edt_name)).setText("Ravi");
        ((EditText) registration.findViewById(R.id.edt_lname)).setText("Das");
        ((EditText) registration.findViewById(R.id.edt_phone)).setText("9876543210");
        choose(registration.findViewById(R.id.state), "Odisha");
        choose(registration.findViewById(R.id.district), "Khordha");
        choose(registration.findViewById(R.id.org_spinner), organisation);
        // Clears the starts recorded while filling, so getNextStartedActivity later returns only
        // what pressing next started.
        shadowOf(registration).clearNextStartedActivities();
        return registration;
    }

    @Test
    public void nextRegistersStoresTheUserAndOpensTheMap() throws Exception {
        User_Registration registration = filledIn("Gram Vikas");
        SharedPreferences user = app.getSharedPreferences("Registration", 0);
        assertEquals(2, user.getInt("user_flag", 0));
        assertTrue(user.getInt("user_id", 0) > 0);
        assertEquals("Gram Vikas", user.getString("org", null));
        assertEquals(MainMapActivity.class.getName(), shadowOf(registration).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aRegistrationTheServerRefusesStoresNothing() throws Exception {
        // OTHER with no organisation typed
        User_Registration registration = filledIn("OTHER");
        assertEquals("Please Try Again", ShadowToast.getTextOfLatestToast());
        // showedToast looks at every toast shown, so the organisation message counts even though
        // Please Try Again came last.
        assertTrue(ShadowToast.showedToast("Please give the orgname"));
        // getInt also returns 0 when nothing was stored, so this holds for an unset flag as well
        // as a zeroed one.
        assertEquals(0, app.getSharedPreferences("Registration", 0).getInt("user_flag", 0));
        assertNull(shadowOf(registration).getNextStartedActivity());
    }

    @Test
    public void anOtherStateSendsTheTypedDistrict() throws Exception {
        User_Registration registration = fill("Gram Vikas");
        // Switching to OTHER after Khordha was chosen must still send the typed district, with
        // OTHER as its id, in the newest user the server kept.
        choose(registration.findViewById(R.id.state), "OTHER");
        ((EditText) registration.findViewById(R.id.state_other)).setText("Goa");
        ((EditText) registration.findViewById(R.id.district_other)).setText("North Goa");
        registration.findViewById(R.id.btn_next).performClick();
        List<Map<String, ?>> users = Host.kept("users");
        assertEquals("North Goa", users.get(users.size() - 1).get("district"));
        assertEquals("OTHER", users.get(users.size() - 1).get("district_id"));
    }

    @Test
    public void aRegistrationThatCannotBeSentStoresNothing() throws Exception {
        User_Registration registration = fill("Gram Vikas");
        Host.network(false);
        try {
            registration.findViewById(R.id.btn_next).performClick();
        } finally {
            Host.network(true);
        }
        assertEquals("Please Try Again", ShadowToast.getTextOfLatestToast());
        assertEquals(0, app.getSharedPreferences("Registration", 0).getInt("user_flag", 0));
        assertNull(shadowOf(registration).getNextStartedActivity());
    }

    @Test
    public void anInterruptedPermissionRequestIsLeftAlone() {
        User_Registration registration = registrationWithUsableDb();
        for (int request : new int[]{2, 3, 98, 99}) {
            // Empty permission and result arrays are how Android reports an interrupted permission
            // request; for each of these request codes the screen must stay open.
            registration.onRequestPermissionsResult(request, new String[0], new int[0]);
        }
        assertFalse(registration.isFinishing());
    }

    @Test
    public void offlineShowsADialogWhoseButtonRetries() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the screen shows its offline dialog as soon as it starts. The
        // dialog's button finishes this screen and starts a new User_Registration to try again.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        User_Registration registration = Robolectric.buildActivity(User_Registration.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Internet Required", ((TextView) dialog.findViewById(R.id.text_dialog)).getText().toString());

        dialog.findViewById(R.id.btn_dialog).performClick();
        assertTrue(registration.isFinishing());
        Intent retry = shadowOf(registration).getNextStartedActivity();
        assertEquals(User_Registration.class.getName(), retry.getComponent().getClassName());
    }

    @Test
    public void backDoesNothing() {
        User_Registration registration = registrationWithUsableDb();
        registration.onBackPressed();
        assertFalse(registration.isFinishing());
    }
}
