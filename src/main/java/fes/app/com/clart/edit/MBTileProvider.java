/*
 * Creates a tile provider backed by one file, deriving the tile source from it and registering one
 * module that reads the same file.
 */
package fes.app.com.clart.edit;

import java.io.File;
import java.util.Collections;

import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.MapTileProviderArray;
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;

public class MBTileProvider extends MapTileProviderArray {

    public MBTileProvider(final IRegisterReceiver pRegisterReceiver, final File aFile) {
        super(MBTileSource.createFromFile(aFile), pRegisterReceiver);

        final MapTileModuleProviderBase[] moduleArray = new MapTileModuleProviderBase[1];
        // Casting getTileSource() reuses the source passed to super, so the module and the
        // provider share one source.
        moduleArray[0] = new MBTileModuleProvider(pRegisterReceiver, aFile, (MBTileSource) getTileSource());
        Collections.addAll(mTileProviderList, moduleArray);
    }
}
