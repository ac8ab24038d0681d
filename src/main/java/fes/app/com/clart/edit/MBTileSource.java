/*
 * Opens an MBTiles database once, read-only, to learn its zoom range and the middle of its tiles
 * at the deepest zoom. It keeps these in a tile source for osmdroid. The map screen zooms to the
 * maximum level and centres on getCenter.
 */
package fes.app.com.clart.edit;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.osmdroid.tileprovider.tilesource.BitmapTileSourceBase;
import org.osmdroid.util.GeoPoint;

import java.io.File;

/**
 * The tile source of an MBTiles file: its zoom levels and the centre of its tiles.
 */
public class MBTileSource extends BitmapTileSourceBase {

    private final GeoPoint center;

    private MBTileSource(String name, int minZoom, int maxZoom, GeoPoint center) {
        super(name, minZoom, maxZoom, 256, ".png");
        this.center = center;
    }

    public static MBTileSource createFromFile(File file) {
        SQLiteDatabase database = SQLiteDatabase.openDatabase(file.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
        try {
            Cursor zooms = database.rawQuery("SELECT MIN(zoom_level), MAX(zoom_level) FROM tiles", null);
            zooms.moveToFirst();
            int minZoom = zooms.getInt(0);
            int maxZoom = zooms.getInt(1);
            zooms.close();
            // MBTiles count rows from the bottom (TMS), so row 0 is the southern edge
            Cursor extent = database.rawQuery("SELECT MIN(tile_column), MAX(tile_column) + 1, MIN(tile_row), MAX(tile_row) + 1 FROM tiles WHERE zoom_level = ?",
                    new String[]{String.valueOf(maxZoom)});
            extent.moveToFirst();
            // Example with one tile at zoom 12, column 3024, TMS row 2283: tiles = 4096 and x =
            // 3024.5/4096, giving longitude 85.825. Then y = 1 - 2283.5/4096 = 0.4425, which the
            // inverse Mercator step turns into latitude 20.262.
            double tiles = Math.pow(2, maxZoom);
            double x = (extent.getDouble(0) + extent.getDouble(1)) / 2 / tiles;
            double y = 1 - (extent.getDouble(2) + extent.getDouble(3)) / 2 / tiles;
            extent.close();
            double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
            return new MBTileSource(file.getName().replace(".mbtiles", ""), minZoom, maxZoom, new GeoPoint(latitude, x * 360 - 180));
        } finally {
            // Runs on every path, including when a query throws on a file without a tiles table.
            database.close();
        }
    }

    public GeoPoint getCenter() {
        return center;
    }
}
