/*
 * Creates the two tables on first open. On an upgrade, it drops and recreates them, discarding
 * every stored marker. loadPrecompiledDatabase has to run before the helper first opens the same
 * name. Otherwise onCreate has already made the file, and the bundled copy is never installed.
 */
package com.bradavan.ar.recognition.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The local marker store: "Markers" and their "MarkersDatabases".
 */
public class SQLiteRecognitionStorageOpenHelper extends SQLiteOpenHelper {

    public SQLiteRecognitionStorageOpenHelper(Context context, String name, int version) {
        super(context, name, null, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Dates are stored as TEXT and flags as INTEGER. markerId is the primary key, so each
        // marker has one row, linked to its database through markerDatabaseId.
        db.execSQL("CREATE TABLE IF NOT EXISTS Markers (markerId TEXT PRIMARY KEY, markerDatabaseId TEXT, customData TEXT, publishedFrom TEXT, publishedTo TEXT, cacheEnabled INTEGER, updateDate TEXT, downloadDate TEXT, lastAccessDate TEXT, arLogoEnabled INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS MarkersDatabases (id TEXT PRIMARY KEY, code TEXT, customData TEXT, cloud INTEGER, updateDate TEXT, downloadDate TEXT, lastAccessDate TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The version check applies only to upgrades. Dropping both tables and recreating them
        // loses all cached markers and databases.
        db.execSQL("DROP TABLE IF EXISTS Markers");
        db.execSQL("DROP TABLE IF EXISTS MarkersDatabases");
        onCreate(db);
    }

    /**
     * Installs the asset database of that name when the app bundles one and none is installed yet.
     */
    public static void loadPrecompiledDatabase(Context context, String name, int version) {
        File dbFile = context.getDatabasePath(name);
        // An existing file is kept whatever its contents, so only the first install copies from
        // the assets.
        if (dbFile.exists())
            return;
        try {
            InputStream in = context.getAssets().open(name);
            // On a fresh install, the databases directory may not exist yet, and the output stream
            // needs it.
            dbFile.getParentFile().mkdirs();
            OutputStream out = new FileOutputStream(dbFile);
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1)
                out.write(buffer, 0, read);
            in.close();
            out.close();
        } catch (IOException e) {
            // no precompiled database bundled
        }
    }
}
