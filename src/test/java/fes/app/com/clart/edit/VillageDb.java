/*
 * Writes a fresh SQLite file at the path the registration screen reads. It holds state, district,
 * block and village tables, with each row pointing at its parent's id. It can also hold a padding
 * blob that makes the file big enough to count as whole.
 */
package fes.app.com.clart.edit;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

/** Makes the village lookup DB where the screens read it. */
class VillageDb {

    static File make(Context context, boolean usable) {
        File file = new File(context.getExternalFilesDir(""), "Download/FES/data/com.fes.data/village_data.db");
        file.getParentFile().mkdirs();
        // Deleted first, since CREATE TABLE fails on a table that an earlier call left behind.
        file.delete();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE mst_states(id INTEGER, strState TEXT)");
        db.execSQL("CREATE TABLE rel_state_districts(id INTEGER, intStateId INTEGER, strDistrict TEXT)");
        db.execSQL("CREATE TABLE rel_district_blocks(id INTEGER, intDistrictId INTEGER, strBlock TEXT)");
        db.execSQL("CREATE TABLE rel_block_villages(id INTEGER, intBlockId INTEGER, strVillage TEXT)");
        db.execSQL("INSERT INTO mst_states VALUES(21, 'Odisha'), (27, 'Maharashtra')");
        db.execSQL("INSERT INTO rel_state_districts VALUES(2101, 21, 'Khordha'), (2102, 21, 'Cuttack'), (2701, 27, 'Pune')");
        db.execSQL("INSERT INTO rel_district_blocks VALUES(210101, 2101, 'Bhubaneswar'), (210102, 2101, 'Jatni')");
        db.execSQL("INSERT INTO rel_block_villages VALUES(2101011, 210101, 'Patia'), (2101012, 210101, 'Chandrasekharpur')");
        if (usable) {
            // only a file over 20000 KB counts as a whole DB
            db.execSQL("CREATE TABLE pad(data BLOB)");
            // 21000000 bytes is about 20508 KB, just over the 20000 KB limit.
            db.execSQL("INSERT INTO pad VALUES(zeroblob(21000000))");
        }
        db.close();
        return file;
    }
}
