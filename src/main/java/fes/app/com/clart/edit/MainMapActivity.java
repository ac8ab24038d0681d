/*
 * Acts as the start screen. Unregistered users are sent to registration; everyone else sees the
 * newest downloaded MBTiles map offline, with buttons for saved forms and map download. The map is
 * built from an MBTileProvider whose tile source gives the starting zoom and centre. Capture
 * renders the visible map into a PNG and passes its path and the map centre to the form.
 */
package fes.app.com.clart.edit;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;
import org.osmdroid.views.MapView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import fes.app.com.clart.R;

/**
 * The app's start: the downloaded block's offline map, whose capture opens the structure form.
 * Until the user is registered it opens the registration screen instead.
 */
public class MainMapActivity extends AppCompatActivity {

    MapView mapView;
    Button captureButton, savedFormsButton, downloadButton;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // User_Registration stores user_flag 2 once the server has registered the user
        if (getSharedPreferences("Registration", MODE_PRIVATE).getInt("user_flag", 0) != 2) {
            startActivity(new Intent(getApplicationContext(), User_Registration.class));
            finish();
            return;
        }
        setContentView(R.layout.main_map);
        captureButton = findViewById(R.id.btn_capture);
        savedFormsButton = findViewById(R.id.btn_saved_forms);
        downloadButton = findViewById(R.id.btn_download_map);
        savedFormsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getApplicationContext(), SavedForm.class));
            }
        });
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getApplicationContext(), Mbtile_Download.class));
            }
        });

        // With no map, capture is hidden and its listener is never set, so captureMap only runs
        // once mapView exists.
        File map = newestMap();
        if (map == null) {
            Toast.makeText(getApplicationContext(), "No offline map yet, please download one", Toast.LENGTH_LONG).show();
            captureButton.setVisibility(View.GONE);
            return;
        }
        MBTileProvider provider = new MBTileProvider(new SimpleRegisterReceiver(getApplicationContext()), map);
        // The cast fails unless the provider's tile source is an MBTileSource.
        MBTileSource source = (MBTileSource) provider.getTileSource();
        mapView = new MapView(this, provider);
        // Tiles come only from the local file, because osmdroid is told not to fetch missing ones
        // over the network.
        mapView.setUseDataConnection(false);
        mapView.setMultiTouchControls(true);
        // Opening at the deepest zoom and the tiles' centre puts the downloaded area on screen.
        // With a single zoom-12 tile at column 3024, row 1812, that is zoom 12 at 20.262, 85.825.
        mapView.getController().setZoom((double) source.getMaximumZoomLevel());
        mapView.getController().setCenter(source.getCenter());
        ((FrameLayout) findViewById(R.id.map_container)).addView(mapView);
        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                captureMap();
            }
        });
    }

    /**
     * The most recently downloaded MBTiles file, or null when there is none.
     */
    private File newestMap() {
        File newest = null;
        // listFiles gives null when the folder doesn't exist yet, which is treated like an empty
        // folder.
        File[] files = DownloadService.mapsFolder(this).listFiles();
        if (files != null) {
            for (File file : files) {
                // Only .mbtiles files count and other files are ignored; on equal modification
                // times the first file listed wins.
                if (file.getName().endsWith(".mbtiles") && (newest == null || file.lastModified() > newest.lastModified())) {
                    newest = file;
                }
            }
        }
        return newest;
    }

    /**
     * Saves a PNG of the map as it is shown and opens the form with it and the map's centre.
     */
    private void captureMap() {
        // The bitmap takes the view's current size, so the picture matches what the user sees.
        Bitmap bitmap = Bitmap.createBitmap(mapView.getWidth(), mapView.getHeight(), Bitmap.Config.ARGB_8888);
        mapView.draw(new Canvas(bitmap));
        File folder = new File(getExternalFilesDir(""), "Download/FES/Screenshots");
        folder.mkdirs();
        File screenshot = new File(folder, "map_" + new GetDateTime().datetime() + ".png");
        try {
            FileOutputStream out = new FileOutputStream(screenshot);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), "The map could not be saved", Toast.LENGTH_LONG).show();
            return;
        }
        // The centre is read from the view, so it reflects any pan by the user rather than the
        // tile source's centre.
        IGeoPoint center = mapView.getMapCenter();
        Intent intent = new Intent(getApplicationContext(), Questions.class);
        // Questions reads these three extras: the path as a file Uri string and the coordinates as
        // doubles.
        intent.putExtra("imagePath", Uri.fromFile(screenshot).toString());
        intent.putExtra("lat", center.getLatitude());
        intent.putExtra("lng", center.getLongitude());
        startActivity(intent);
    }
}
