/*
 * Reuses the whole download of DownloadService and changes only where the file lands: a zip beside
 * the maps folder, not an .mbtiles file inside it.
 */
package fes.app.com.clart.edit;

import java.io.File;

/**
 * Downloads the village lookup DB as Download/FES/TEMP_<filename>.zip, which the registration
 * screen unpacks.
 */
public class DownloadDBService extends DownloadService {

    @Override
    protected File target(String filename) {
        return new File(getExternalFilesDir(""), "Download/FES/TEMP_" + filename + ".zip");
    }
}
