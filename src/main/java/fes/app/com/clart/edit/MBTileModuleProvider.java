/*
 * Connects one MBTiles file to osmdroid's file-archive provider so that its tiles are read from
 * disk, with the given tile source supplying the name and zoom range.
 */
package fes.app.com.clart.edit;

import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.modules.IArchiveFile;
import org.osmdroid.tileprovider.modules.MBTilesFileArchive;
import org.osmdroid.tileprovider.modules.MapTileFileArchiveProvider;

import java.io.File;

/**
 * Loads the map tiles of one MBTiles file, read by osmdroid's MBTilesFileArchive.
 */
public class MBTileModuleProvider extends MapTileFileArchiveProvider {

    public MBTileModuleProvider(IRegisterReceiver receiverRegistrar, File file, MBTileSource tileSource) {
        // The archive array holds only this file, so no other archive is searched for tiles.
        super(receiverRegistrar, tileSource, new IArchiveFile[]{MBTilesFileArchive.getDatabaseFileArchive(file)});
    }
}
