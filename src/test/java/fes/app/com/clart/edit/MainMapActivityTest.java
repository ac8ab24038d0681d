/*
 * Runs MainMapActivity under Robolectric in three states: unregistered, registered without a map,
 * and registered with a one-tile MBTiles file made on the spot. The map tests check the zoom and
 * centre that MBTileSource derives. They also check that the tile loads from the file, and that
 * capture hands the screenshot and the centre to the form.
 */
package fes.app.com.clart.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.util.MapTileIndex;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;

import javax.imageio.ImageIO;

import fes.app.com.clart.R;
import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class MainMapActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /** A plain 256 by 256 PNG. */
    static byte[] png() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB), "png", png);
        return png.toByteArray();
    }

    private Activity launch() {
        // Starting from the manifest's launch intent also checks that this activity is the app's
        // entry point.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainMapActivity.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(MainMapActivity.class, launcher).setup().get();
    }

    /** A registered user with a block's map: tile (3024, 1812) at zoom 12, as a download leaves it. */
    private MainMapActivity launchWithMap() throws Exception {
        // user_flag 2 is the value MainMapActivity treats as registered.
        app.getSharedPreferences("Registration", 0).edit().putInt("user_flag", 2).commit();
        File file = new File(DownloadService.mapsFolder(app), "Odisha_Khordha_Bhubaneswar.mbtiles");
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE tiles(zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)");
        // Row 2283 is counted from the bottom; at zoom 12 that is 4095 - 2283 = 1812 from the top,
        // the tile the map test asks osmdroid for.
        db.execSQL("INSERT INTO tiles VALUES(12, 3024, 2283, ?)", new Object[]{png()});
        db.close();
        return (MainMapActivity) launch();
    }

    @Test
    public void unregisteredStartOpensRegistration() {
        // Shared preferences start empty, so user_flag reads as 0 and the activity redirects and
        // finishes.
        Activity map = launch();
        assertTrue(map.isFinishing());
        assertEquals(User_Registration.class.getName(),
                shadowOf(map).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withNoMapItAsksForADownload() {
        app.getSharedPreferences("Registration", 0).edit().putInt("user_flag", 2).commit();
        Activity map = launch();
        // The maps folder is empty in a fresh test environment, so newestMap returns null.
        assertEquals("No offline map yet, please download one", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, map.findViewById(R.id.btn_capture).getVisibility());
        map.findViewById(R.id.btn_download_map).performClick();
        assertEquals(Mbtile_Download.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theMapShowsTheDownloadedTiles() throws Exception {
        MapView mapView = (MapView) ((FrameLayout) launchWithMap().findViewById(R.id.map_container)).getChildAt(0);
        // The expected values follow from the one tile: zoom 12 is its maximum zoom, and 20.262,
        // 85.825 is the middle of column 3024, row 1812.
        assertEquals(12, mapView.getZoomLevelDouble(), 0);
        assertEquals(20.262, mapView.getMapCenter().getLatitude(), 0.001);
        assertEquals(85.825, mapView.getMapCenter().getLongitude(), 0.001);
        MapTileProviderBase tiles = mapView.getTileProvider();
        long tile = MapTileIndex.getTileIndex(12, 3024, 1812);
        // The first request only starts loading from the archive; the poll then waits until the
        // provider returns the tile.
        tiles.getMapTile(tile);
        assertTrue(Host.runUntil(() -> tiles.getMapTile(tile) != null, 10000));
    }

    @Test
    public void captureOpensTheFormWithTheMapAndItsPosition() throws Exception {
        MainMapActivity map = launchWithMap();
        map.findViewById(R.id.btn_capture).performClick();
        Intent form = shadowOf(map).getNextStartedActivity();
        assertEquals(Questions.class.getName(), form.getComponent().getClassName());
        // The screenshot file must exist with content, and the position must equal the map's
        // unmoved centre.
        assertTrue(new File(Uri.parse(form.getStringExtra("imagePath")).getPath()).length() > 0);
        assertEquals(20.262, form.getDoubleExtra("lat", 0), 0.001);
        assertEquals(85.825, form.getDoubleExtra("lng", 0), 0.001);
    }
}
