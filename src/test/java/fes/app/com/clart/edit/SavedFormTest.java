/*
 * Robolectric tests of the SavedForm activity, which lists the saved forms and lets the user edit,
 * delete or upload them. setUp leaves two saved forms, S-1 then S-2. Each test drives the list
 * through long-press dialogs, or through checked rows and the send button. It then checks the
 * toasts, the list, the rows that QuestionsTest.rows returns and the forms that the servers Host
 * starts have kept.
 */
package fes.app.com.clart.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import fes.app.com.clart.R;
import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class SavedFormTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Host.startServers();
        Host.grantPermissions();
        VillageDb.make(app, false);
        // Save order fixes list order: S-1 is at position 0 and S-2 at position 1, and the tests
        // below pick rows by these positions.
        QuestionsTest.save("S-1");
        QuestionsTest.save("S-2");
    }

    /** The list and the table hold only the form with this uid. */
    private static void assertOnlyFormLeft(SavedForm saved, String uid) {
        // Both the list and the table are checked, so a row gone from only one of them fails;
        // column 1 of the cursor is the one compared with the uid.
        assertEquals(1, ((ListView) saved.findViewById(R.id.listview)).getCount());
        Cursor rows = QuestionsTest.rows();
        assertEquals(1, rows.getCount());
        rows.moveToFirst();
        assertEquals(uid, rows.getString(1));
    }

    /** Long-presses a row and picks EDIT (0) or DELETE (1). */
    private static void longPress(SavedForm saved, int position, int action) throws Exception {
        ListView list = saved.findViewById(R.id.listview);
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, action, 0);
        // With a condition that already holds, this is a single step: one looper round plus any
        // started services, so the chosen action ends before the caller asserts.
        Host.runUntil(() -> true, 0);
    }

    private SavedForm open() {
        // setup() takes the activity through create, start and resume, so the list is filled when
        // a test reads it.
        return Robolectric.buildActivity(SavedForm.class).setup().get();
    }

    @Test
    public void listsTheSavedForms() {
        ListView list = open().findViewById(R.id.listview);
        assertEquals(2, list.getCount());
        // Only the prefix is compared, since the text ends with the save time.
        assertTrue(list.getItemAtPosition(1).toString().startsWith("Id : 2\nUser Id : S-2\nSaved at : "));
    }

    @Test
    public void editUpdatesTheRow() throws Exception {
        SavedForm saved = open();
        longPress(saved, 1, 0);
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText habitation = edit.findViewById(R.id.edt_Habitation);
        assertEquals("Upper hamlet", habitation.getText().toString());
        habitation.setText("Lower hamlet");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.runUntil(() -> true, 0);

        assertEquals("Record Updated", ShadowToast.getTextOfLatestToast());
        Cursor row = QuestionsTest.rows();
        // Both forms were saved with Upper hamlet, so row 0 (S-1) keeping it shows that the update
        // touched only the pressed row.
        row.moveToPosition(1);
        assertEquals("Lower hamlet", row.getString(row.getColumnIndex("habitation")));
        row.moveToPosition(0);
        assertEquals("Upper hamlet", row.getString(row.getColumnIndex("habitation")));
    }

    @Test
    public void deleteRemovesTheRow() throws Exception {
        SavedForm saved = open();
        longPress(saved, 0, 1);
        assertOnlyFormLeft(saved, "S-2");
    }

    @Test
    public void uploadDeletesARowOnceTheServerTakesIt() throws Exception {
        SavedForm saved = open();
        ((ListView) saved.findViewById(R.id.listview)).setItemChecked(1, true);
        saved.findViewById(R.id.btn_send).performClick();
        assertEquals("Data Uploaded Successfully", ShadowToast.getTextOfLatestToast());
        assertOnlyFormLeft(saved, "S-1");
    }

    /** The form that the server took last, and the one before. */
    private static Map<String, ?> uploaded(int back) throws Exception {
        List<Map<String, ?>> forms = Host.kept("forms");
        // back counts from the newest: with five kept forms, back 0 reads index 4 and back 1 reads
        // index 3.
        return forms.get(forms.size() - 1 - back);
    }

    @Test
    public void afterARowGoesEachPositionStillMeansItsOwnForm() throws Exception {
        // The list becomes S-1, S-2, S-3. After position 0 is deleted, position 0 must mean S-2,
        // which the upload sends and removes, so the second delete at position 0 takes S-3 and
        // empties the table.
        QuestionsTest.save("S-3");
        SavedForm saved = open();
        longPress(saved, 0, 1);
        ((ListView) saved.findViewById(R.id.listview)).setItemChecked(0, true);
        saved.findViewById(R.id.btn_send).performClick();
        assertEquals("S-2", uploaded(0).get("uid"));
        longPress(saved, 0, 1);
        assertEquals(0, QuestionsTest.rows().getCount());
    }

    @Test
    public void anImageThatCannotBeReadIsSentEmpty() throws Exception {
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("CLART"), null);
        // S-2, sent first, has a photo; S-1 has none and loses its screenshot
        db.execSQL("UPDATE clart_data6 SET photo = screenshot WHERE uid = ?", new Object[]{"S-2"});
        db.execSQL("UPDATE clart_data6 SET screenshot = ? WHERE uid = ?", new Object[]{"/gone/map_shot.png", "S-1"});
        // Closed before the activity opens, so the list reads the altered rows.
        db.close();
        SavedForm saved = open();
        ((ListView) saved.findViewById(R.id.listview)).setItemChecked(0, true);
        ((ListView) saved.findViewById(R.id.listview)).setItemChecked(1, true);
        saved.findViewById(R.id.btn_send).performClick();
        // S-1 is the newest kept form and S-2 the one before it, so S-1's images arrive as empty
        // byte arrays while S-2's, whose two columns now hold the same value, arrive with content.
        assertEquals("S-1", uploaded(0).get("uid"));
        for (String image : new String[]{"photo", "screenshot"}) {
            assertEquals(0, ((byte[]) uploaded(0).get(image)).length);
            assertTrue(((byte[]) uploaded(1).get(image)).length > 0);
        }
    }

    @Test
    public void anUploadTheServerRefusesKeepsTheRow() throws Exception {
        // no registered user
        app.getSharedPreferences("Registration", 0).edit().putInt("user_id", 0).commit();
        SavedForm saved = open();
        ((ListView) saved.findViewById(R.id.listview)).setItemChecked(0, true);
        saved.findViewById(R.id.btn_send).performClick();
        assertEquals("Sorry, Try Again", ShadowToast.getTextOfLatestToast());
        // A refused upload must leave both forms in the table and in the list.
        assertEquals(2, QuestionsTest.rows().getCount());
        assertEquals(2, ((ListView) saved.findViewById(R.id.listview)).getCount());
    }

    @Test
    public void backOpensTheMap() {
        SavedForm saved = open();
        saved.onBackPressed();
        assertTrue(saved.isFinishing());
        assertEquals(MainMapActivity.class.getName(), shadowOf(saved).getNextStartedActivity().getComponent().getClassName());
    }
}
