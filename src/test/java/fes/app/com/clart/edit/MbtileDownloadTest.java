/*
 * Drives Mbtile_Download against test servers. The state, district and block spinners fill from
 * server lists one level at a time, and the download button fetches the chosen block's MBTiles
 * file into the maps folder. The lists arrive asynchronously, so each helper waits for the next
 * list before going on. The tests cover the success and not-found dialogs, a block with no map,
 * missing choices, a lost network, an offline start and the reset of the local village tables.
 */
package fes.app.com.clart.edit;

import static fes.app.com.clart.edit.UserRegistrationTest.choose;
import static fes.app.com.clart.edit.UserRegistrationTest.items;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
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
import java.util.Arrays;

import fes.app.com.clart.R;
import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class MbtileDownloadTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Servers and permissions are set up before each test because every screen here starts by
        // loading the state list.
        Host.startServers();
        Host.grantPermissions();
    }

    private Mbtile_Download open() throws Exception {
        Mbtile_Download download = Robolectric.buildActivity(Mbtile_Download.class).setup().get();
        Spinner states = download.findViewById(R.id.spinner_state);
        // Item 0 is the null prompt row, so more than one item means the server's list has
        // arrived.
        assertTrue(Host.runUntil(() -> items(states).size() > 1, 10000));
        return download;
    }

    /** Chooses the item, then waits for the server's list of the next level. */
    private static void pick(Mbtile_Download download, int spinner, String item, int next) throws Exception {
        // Choosing an item sends the request for the next level, and that level's spinner is
        // polled until its list shows.
        choose(download.findViewById(spinner), item);
        Spinner nextSpinner = download.findViewById(next);
        assertTrue(Host.runUntil(() -> items(nextSpinner).size() > 1, 10000));
    }

    private Mbtile_Download openAt(String state, String district) throws Exception {
        Mbtile_Download download = open();
        pick(download, R.id.spinner_state, state, R.id.spinner_district);
        pick(download, R.id.spinner_district, district, R.id.spinner_block);
        return download;
    }

    /** Chooses down to the block and presses download. */
    private void pressDownload(String state, String district, String block) throws Exception {
        Mbtile_Download download = openAt(state, district);
        choose(download.findViewById(R.id.spinner_block), block);
        download.findViewById(R.id.btn_download).performClick();
    }

    private static String dialogText() {
        // Reads the message of the latest custom dialog from its text_dialog view.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text_dialog)).getText().toString();
    }

    @Test
    public void statesDistrictsAndBlocksComeFromTheServer() throws Exception {
        Mbtile_Download download = open();
        // Each list holds exactly the server's entries after the null prompt row.
        assertEquals(Arrays.asList(null, "Odisha", "Maharashtra", "Rajasthan"), items(download.findViewById(R.id.spinner_state)));
        pick(download, R.id.spinner_state, "Maharashtra", R.id.spinner_district);
        assertEquals(Arrays.asList(null, "Pune"), items(download.findViewById(R.id.spinner_district)));
        pick(download, R.id.spinner_district, "Pune", R.id.spinner_block);
        assertEquals(Arrays.asList(null, "Haveli", "Mulshi"), items(download.findViewById(R.id.spinner_block)));
    }

    @Test
    public void odishaTakesTheNonPoliceStationBlocks() throws Exception {
        Mbtile_Download download = openAt("Odisha", "Khordha");
        assertEquals(Arrays.asList(null, "Bhubaneswar", "Jatni"), items(download.findViewById(R.id.spinner_block)));
    }

    @Test
    public void downloadSavesTheBlocksMapAndSaysSo() throws Exception {
        pressDownload("Odisha", "Khordha", "Bhubaneswar");
        // The result dialog gets a longer limit because the whole file has to arrive first.
        assertTrue(Host.runUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.text_dialog) != null, 20000));
        assertEquals("MBTile file downloaded successfully", dialogText());
        File map = new File(DownloadService.mapsFolder(app), "Odisha_Khordha_Bhubaneswar.mbtiles");
        // Reading the saved file through MBTileSource shows it is a usable MBTiles database, here
        // with zoom levels up to 14.
        assertEquals(14, MBTileSource.createFromFile(map).getMaximumZoomLevel());
    }

    @Test
    public void aBlockWithoutAMapIsNotAvailable() throws Exception {
        pressDownload("Odisha", "Khordha", "Jatni");
        // Jatni is offered in the block list, but the server reports no map for it, which shows as
        // a toast.
        assertTrue(Host.runUntil(() -> ShadowToast.showedToast("Sorry \n Selected block's MBTile is not available."), 10000));
    }

    @Test
    public void aMapFileTheServerLacksIsNotFound() throws Exception {
        pressDownload("Maharashtra", "Pune", "Mulshi");
        assertTrue(Host.runUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.text_dialog) != null, 20000));
        // The not-found answer leaves the maps folder empty, since DownloadService opens no file
        // before the server replies OK.
        assertEquals("MBTile was not found on server.", dialogText());
        assertEquals(0, DownloadService.mapsFolder(app).list().length);
    }

    @Test
    public void aFailedRequestClosesItsLoadingDialog() throws Exception {
        Mbtile_Download download = openAt("Odisha", "Khordha");
        choose(download.findViewById(R.id.spinner_block), "Bhubaneswar");
        // The network is cut only after the lists have loaded, so both the download request and
        // the later block request for a new district fail.
        Host.network(false);
        try {
            download.findViewById(R.id.btn_download).performClick();
            Dialog link = ShadowDialog.getLatestDialog();
            // Each failed request must still dismiss its own loading dialog.
            assertTrue(Host.runUntil(() -> !link.isShowing(), 10000));
            choose(download.findViewById(R.id.spinner_district), "Cuttack");
            Dialog blocks = ShadowDialog.getLatestDialog();
            assertTrue(Host.runUntil(() -> !blocks.isShowing(), 10000));
        } finally {
            // The network is restored even when an assertion fails, so later tests are not
            // affected.
            Host.network(true);
        }
    }

    @Test
    public void downloadNeedsEveryLevelChosen() throws Exception {
        Mbtile_Download download = open();
        download.findViewById(R.id.btn_download).performClick();
        // The message names only the levels still missing: all three before any choice, then
        // district and block once a state is picked.
        assertEquals("Please select state,district and block", ShadowToast.getTextOfLatestToast());
        pick(download, R.id.spinner_state, "Odisha", R.id.spinner_district);
        download.findViewById(R.id.btn_download).performClick();
        assertEquals("Please select district and block", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void startResetsTheLocalVillageProfileTables() throws Exception {
        SQLiteDatabase before = app.openOrCreateDatabase("villageProfile", Context.MODE_PRIVATE, null);
        // A table with a row is made before the screen opens, to show that opening empties
        // existing tables.
        before.execSQL("CREATE TABLE state(id VARCHAR, name VARCHAR)");
        before.execSQL("INSERT INTO state VALUES('21', 'Odisha')");
        before.close();
        open();
        SQLiteDatabase after = app.openOrCreateDatabase("villageProfile", Context.MODE_PRIVATE, null);
        for (String table : new String[]{"state", "district", "block", "panchayat", "village"}) {
            // Querying each of the five tables also fails if one is missing, so they must all
            // exist and be empty.
            Cursor rows = after.rawQuery("SELECT * FROM " + table, null);
            assertEquals(0, rows.getCount());
            rows.close();
        }
    }

    @Test
    public void offlineShowsADialogWhoseButtonRetries() {
        // With no active network, Config.isNetworkAvailable returns false, and the screen answers
        // with its connection dialog.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Mbtile_Download download = Robolectric.buildActivity(Mbtile_Download.class).setup().get();
        assertEquals("Internet Connection Required", dialogText());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog).performClick();
        // The dialog's button retries by finishing this screen and starting a fresh one.
        assertTrue(download.isFinishing());
        assertEquals(Mbtile_Download.class.getName(), shadowOf(download).getNextStartedActivity().getComponent().getClassName());
    }
}
