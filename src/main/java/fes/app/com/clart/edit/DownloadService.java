/*
 * Runs each download on the IntentService's worker thread, one intent at a time. It opens the URL,
 * streams the body into the file that target() names, and reports percentages through the caller's
 * ResultReceiver via sendProgress. Subclasses change only target(), so every caller gets the same
 * progress codes. A non-OK answer ends the download before any file is opened, and an I/O failure
 * deletes whatever was written.
 */
package fes.app.com.clart.edit;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the intent's "url" into a file named after its "filename" and tells its "receiver"
 * how far it got: resultCode 8344 with an int "progress" percentage, 100 once the file is whole,
 * 999 when the server has no such file or it can't be fetched. This one saves a block's offline map.
 */
public class DownloadService extends IntentService {
    public static final int UPDATE_PROGRESS = 8344;

    public DownloadService() {
        super("DownloadService");
    }

    /**
     * The folder that downloaded maps are kept in and that the map screen reads.
     */
    public static File mapsFolder(Context context) {
        return new File(context.getExternalFilesDir(""), "Download/FES/Maps");
    }

    /**
     * Maps land as <filename>.mbtiles in mapsFolder, which is where the map screen looks for the
     * newest file.
     */
    protected File target(String filename) {
        return new File(mapsFolder(this), filename + ".mbtiles");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        ResultReceiver receiver = intent.getParcelableExtra("receiver");
        File file = target(intent.getStringExtra("filename"));
        // The folders may not exist yet, and without them the FileOutputStream below would fail.
        file.getParentFile().mkdirs();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(intent.getStringExtra("url")).openConnection();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                sendProgress(receiver, 999);
                return;
            }
            // getContentLength is -1 when the server sends no length; then every step reports 0,
            // and that 0 is sent only once.
            long length = connection.getContentLength();
            InputStream input = new BufferedInputStream(connection.getInputStream());
            OutputStream output = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            long total = 0;
            int sent = -1;
            int count;
            while ((count = input.read(buffer)) != -1) {
                output.write(buffer, 0, count);
                total += count;
                // Example: a 1,000,000-byte body after the first 8192-byte read gives
                // 8192*100/1000000 = 0. The product is taken in long, so large files don't
                // overflow it. Only a changed percentage is sent, so each value reaches the
                // receiver at most once.
                int progress = length > 0 ? (int) (total * 100 / length) : 0;
                // 100 is kept for the closed file
                if (progress != sent && progress < 100) {
                    sendProgress(receiver, progress);
                    sent = progress;
                }
            }
            output.close();
            input.close();
            sendProgress(receiver, 100);
        } catch (IOException e) {
            e.printStackTrace();
            // The cut-off file is removed so it isn't left in the maps folder to be taken as the
            // newest map.
            file.delete();
            sendProgress(receiver, 999);
        }
    }

    private void sendProgress(ResultReceiver receiver, int progress) {
        Bundle resultData = new Bundle();
        resultData.putInt("progress", progress);
        receiver.send(UPDATE_PROGRESS, resultData);
    }
}
