/*
 * Keeps marker records and the marker databases they belong to in two SQLite tables, turning rows
 * into Marker and MarkerDatabase objects and writing those objects back with insert or
 * insert-or-replace. Reading one marker or one database by id writes a fresh lastAccessDate for
 * the matching row. deleteOldestMarkers evicts by that date, and getMarkersSyncRequestData reports
 * it, limited to markers whose database has cloud=1. Saving a marker also saves its database row.
 * Deleting markers removes their rows and then either calls ARNativeWrapper or removes the
 * matching markers/<id>.dat file. The static deleteObsoleteLocalData opens its own helper to drop
 * markers whose publishedTo falls before today's midnight and can also sweep stray files.
 */
package com.bradavan.ar.recognition.data;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.bradavan.ar.recognition.ARNativeWrapper;
import com.bradavan.ar.recognition.RecognitionManager;
import com.bradavan.ar.recognition.data.models.Marker;
import com.bradavan.ar.recognition.data.models.MarkerDatabase;
import com.bradavan.ar.recognition.data.models.MarkerSyncRequestData;
import com.bradavan.commons.Convert;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class LocalRecognitionService {

    protected static final String MARKER_TABLENAME = "Markers";
    private static final String MARKERDATABASE_TABLENAME = "MarkersDatabases";

    /**
     * Shared by every instance method. The public constructor creates it; the protected
     * no-argument constructor leaves it null, so a subclass must assign it before any instance
     * method runs.
     */
    protected SQLiteRecognitionStorageOpenHelper _databaseHelper;

    protected LocalRecognitionService() {};

	public LocalRecognitionService(Context context)
	{
        _databaseHelper = getSQLiteStorageOpenHelper(context);
	}

    /**
     * Runs loadPrecompiledDatabase before building the helper, passing the same file name and
     * version 4 to both calls. The constructor and deleteObsoleteLocalData both come through here,
     * so that step repeats each time a helper is made.
     */
    protected static SQLiteRecognitionStorageOpenHelper getSQLiteStorageOpenHelper(Context context){
        //populate database from the precompiled copy
        SQLiteRecognitionStorageOpenHelper.loadPrecompiledDatabase(context,"bradavan.db",4);
        return new SQLiteRecognitionStorageOpenHelper(context,"bradavan.db",4);
    }

	public Marker getMarker(String markerId)
	{
        // markerId is passed as a bind argument, so quotes in it need no escaping here, unlike
        // deleteMarkers and getMarkerDatabase.
        String sql = "select * from " + MARKER_TABLENAME + " where markerId=?";

        SQLiteDatabase db = _databaseHelper.getReadableDatabase();
        Marker marker = null;
        boolean found = false;
        Cursor cursor = db.rawQuery(sql,new String[]{String.valueOf(markerId)});
        // Column indexes are resolved once, before the loop. With no matching row the method
        // returns null and skips the access-date update.
        if(cursor.getCount()>0)
        {
            found = true;
            int idx_markerId = cursor.getColumnIndex("markerId");
            int idx_markerDatabaseId = cursor.getColumnIndex("markerDatabaseId");
            int idx_customData = cursor.getColumnIndex("customData");
            int idx_publishedFrom = cursor.getColumnIndex("publishedFrom");
            int idx_publishedTo = cursor.getColumnIndex("publishedTo");
            int idx_cacheEnabled = cursor.getColumnIndex("cacheEnabled");
            int idx_updateDate = cursor.getColumnIndex("updateDate");
            int idx_downloadDate = cursor.getColumnIndex("downloadDate");
            int idx_arLogoEnabled = cursor.getColumnIndex("arLogoEnabled");

            // If several rows share the markerId, each pass replaces marker, so the last row read
            // is returned.
            while(cursor.moveToNext())
            {
                // The third argument is always an empty string and the last is null. publishedFrom
                // and publishedTo stay null when their columns are NULL, while updateDate and
                // downloadDate are always passed through the converter.
                marker = new Marker(
                        cursor.getString(idx_markerId),
                        cursor.getInt(idx_arLogoEnabled)>0,
                        "",
                        cursor.getString(idx_customData),
                        cursor.getString(idx_publishedFrom)!=null
                                ? Convert.JSONDateToJavaDate(cursor.getString(idx_publishedFrom)) : null,
                        cursor.getString(idx_publishedTo)!=null
                                ? Convert.JSONDateToJavaDate(cursor.getString(idx_publishedTo)) : null,
                        cursor.getInt(idx_cacheEnabled)>0,
                        Convert.JSONDateToJavaDate(cursor.getString(idx_updateDate)),
                        Convert.JSONDateToJavaDate(cursor.getString(idx_downloadDate)),
                        null
                );

                // The database is looked up by the row's markerDatabaseId with a null code. That
                // lookup also stamps the database's lastAccessDate.
                MarkerDatabase database = getMarkerDatabase(cursor.getString(idx_markerDatabaseId),null);
                marker.setDatabase(database);
            }
        }

        cursor.close();

        // Runs after the cursor is closed, as a separate write through the writable database, so a
        // plain read of a marker also changes the value that deleteOldestMarkers sorts by.
        if(found)
            updateMarkerLastAccessDate(markerId);

        return marker;
	}

    /**
     * markAsOld picks the statement. false prepares a plain insert; true prepares a replace, which
     * overwrites a row that conflicts on a unique key.
     */
    public void saveMarker(Marker marker,boolean markAsOld)
    {
        if(marker == null)
            return;

        SQLiteDatabase db = _databaseHelper.getWritableDatabase();
        if (null == db)
            throw new SQLiteException("Il metodo databaseHelper.getWritableDatabase() ha restituito null");

        DatabaseUtils.InsertHelper inserter =
                new DatabaseUtils.InsertHelper(db, MARKER_TABLENAME);
        final int idx_markerId = inserter.getColumnIndex("markerId");
        final int idx_markerDatabaseId = inserter.getColumnIndex("markerDatabaseId");
        final int idx_customData = inserter.getColumnIndex("customData");
        final int idx_publishedFrom = inserter.getColumnIndex("publishedFrom");
        final int idx_publishedTo = inserter.getColumnIndex("publishedTo");
        final int idx_cacheEnabled = inserter.getColumnIndex("cacheEnabled");
        final int idx_updateDate = inserter.getColumnIndex("updateDate");
        final int idx_downloadDate = inserter.getColumnIndex("downloadDate");
        final int idx_lastAccessDate = inserter.getColumnIndex("lastAccessDate");
        final int idx_arLogoEnabled = inserter.getColumnIndex("arLogoEnabled");

        try
        {
            // Locking is turned off for the insert, and the finally block turns it back on even
            // when binding or execution throws.
            db.setLockingEnabled(false);
            if(!markAsOld)
                inserter.prepareForInsert();
            else
                inserter.prepareForReplace();

            inserter.bind(idx_markerId, marker.getMarkerId());
            // getDatabase() is dereferenced here. A null database throws inside the try, the catch
            // prints it, and execute() is never reached.
            inserter.bind(idx_markerDatabaseId, marker.getDatabase().getId());
            inserter.bind(idx_customData, marker.getCustomData());
            // prepareForInsert and prepareForReplace clear earlier bindings, so a null
            // publishedFrom or publishedTo leaves that column bound as NULL.
            // deleteObsoleteLocalData treats a NULL publishedTo as never expiring.
            if (marker.getPublishedFrom()!=null)
                inserter.bind(idx_publishedFrom, Convert.DateToJSONString(marker.getPublishedFrom()));
            if (marker.getPublishedTo()!=null)
                inserter.bind(idx_publishedTo, Convert.DateToJSONString(marker.getPublishedTo()));
            inserter.bind(idx_cacheEnabled, marker.isCacheEnabled());
            inserter.bind(idx_downloadDate, Convert.DateToJSONString(marker.getDownloadDate()));
            inserter.bind(idx_updateDate, Convert.DateToJSONString(marker.getUpdateDate()));
            // lastAccessDate is set to now on every save, whatever the marker object holds.
            inserter.bind(idx_lastAccessDate, Convert.DateToJSONString(new Date()));
            inserter.bind(idx_arLogoEnabled,marker.isArLogoEnabled());
            inserter.execute();

            // The database row is always written in replace mode, and only after the marker
            // statement has run without throwing.
            saveMarkerDatabase(marker.getDatabase(),true);
        } catch (Exception e ) {
            e.printStackTrace();
        } finally{
            inserter.close();
            db.setLockingEnabled(true);
        }
    }

    public void deleteMarker(Context context, String markerId)
    {
        deleteMarkers(context,new String[]{markerId},true);
    }

    /**
     * deleteNative selects how marker data outside the table is removed: through ARNativeWrapper,
     * or by deleting markers/<id>.dat under the app data path.
     */
    public void deleteMarkers(Context context, String[] markerIds,boolean deleteNative)
    {
        if(markerIds==null || markerIds.length == 0)
            return;

        String ids = "";

        for(String id : markerIds)
            ids+="'"+String.valueOf(id).replace("'","''")+"',";

        ids = ids.substring(0,ids.length()-1);

        SQLiteDatabase db = _databaseHelper.getWritableDatabase();
        if (null == db)
            throw new SQLiteException("Il metodo databaseHelper.getWritableDatabase() ha restituito null");

        // One statement removes every listed row. Ids with no row are ignored.
        db.delete(MARKER_TABLENAME,"markerId IN (" + ids + ")",null);

        if(deleteNative)
        {
            for(String id : markerIds)
                ARNativeWrapper.DeleteLocalMarker(id,true);
        }
        else
        {
            // A file is removed only if it exists. When deleteNative is true no file is touched
            // here.
            String outputDir = RecognitionManager.getAppDataPath(context) + "markers/";

            for(String id : markerIds)
            {
                File f = new File(outputDir + id + ".dat");
                if (f.exists())
                    f.delete();
            }
        }
    }
	
	/**
	 * A non-empty id takes precedence over code. A null id is not equal to "", so it produces
	 * id='null'. Only an empty id falls back to code, and a null code then becomes code='null'.
	 * Quotes are doubled because the condition is built as literal SQL.
	 */
	public MarkerDatabase getMarkerDatabase(String id,String code)
	{
        String condition = "code='"+(code!=null?code.replace("'","''"):code)+"'";

        if (!"".equals(id))
            condition = "id='"+String.valueOf(id).replace("'","''")+"'";

        String sql = "select * from " + MARKERDATABASE_TABLENAME + " where " + condition;

        SQLiteDatabase db = _databaseHelper.getReadableDatabase();

        MarkerDatabase markerdb = null;
        boolean found = false;
        Cursor cursor = db.rawQuery(sql,null);
        if(cursor.getCount()>0)
        {
            found = true;

            int idx_id = cursor.getColumnIndex("id");
            int idx_code = cursor.getColumnIndex("code");
            int idx_customData = cursor.getColumnIndex("customData");
            int idx_cloud = cursor.getColumnIndex("cloud");
            int idx_updateDate = cursor.getColumnIndex("updateDate");
            int idx_downloadDate = cursor.getColumnIndex("downloadDate");

            // As in getMarker, when several rows match, the last one read wins.
            while(cursor.moveToNext())
            {
                markerdb = new MarkerDatabase(
                        cursor.getString(idx_id),
                        cursor.getString(idx_code),
                        cursor.getString(idx_customData),
                        cursor.getInt(idx_cloud)>0,
                        Convert.JSONDateToJavaDate(cursor.getString(idx_updateDate)),
                        Convert.JSONDateToJavaDate(cursor.getString(idx_downloadDate))
                );
            }
        }

        cursor.close();

        // The access-date update matches on the id argument as passed in, not on the id read from
        // the row.
        if(found)
            updateMarkerDatabaseLastAccessDate(id);

        return markerdb;
	}
	
	/**
	 * Mirrors saveMarker: markAsOld chooses insert or replace, lastAccessDate is stamped with now,
	 * and any exception is printed rather than thrown.
	 */
	public void saveMarkerDatabase(MarkerDatabase markerdb,boolean markAsOld)
	{
        if(markerdb == null)
            return;

        SQLiteDatabase db = _databaseHelper.getWritableDatabase();
        if (null == db)
            throw new SQLiteException("Il metodo databaseHelper.getWritableDatabase() ha restituito null");

        DatabaseUtils.InsertHelper inserter =
                new DatabaseUtils.InsertHelper(db, MARKERDATABASE_TABLENAME);
        final int idx_id = inserter.getColumnIndex("id");
        final int idx_code = inserter.getColumnIndex("code");
        final int idx_customData = inserter.getColumnIndex("customData");
        final int idx_cloud = inserter.getColumnIndex("cloud");
        final int idx_updateDate = inserter.getColumnIndex("updateDate");
        final int idx_downloadDate = inserter.getColumnIndex("downloadDate");
        final int idx_lastAccessDate = inserter.getColumnIndex("lastAccessDate");

        try
        {
            db.setLockingEnabled(false);
            if(!markAsOld)
                inserter.prepareForInsert();
            else
                inserter.prepareForReplace();

            inserter.bind(idx_id, markerdb.getId());
            inserter.bind(idx_code, markerdb.getCode());
            inserter.bind(idx_customData, markerdb.getCustomData());
            inserter.bind(idx_cloud, markerdb.getCloud());
            inserter.bind(idx_downloadDate, Convert.DateToJSONString(markerdb.getDownloadDate()));
            inserter.bind(idx_updateDate, Convert.DateToJSONString(markerdb.getUpdateDate()));
            inserter.bind(idx_lastAccessDate, Convert.DateToJSONString(new Date()));
            inserter.execute();
        } catch (Exception e ) {
            e.printStackTrace();
        } finally{
            inserter.close();
            db.setLockingEnabled(true);
        }
	}
	
	/**
	 * Only the database row is removed; Markers rows that still reference dbId are left as they
	 * are.
	 */
	public void deleteMarkerDatabase(String dbId)
	{
        SQLiteDatabase db = _databaseHelper.getWritableDatabase();
        if (null == db)
            throw new SQLiteException("Il metodo databaseHelper.getWritableDatabase() ha restituito null");

        db.delete(MARKERDATABASE_TABLENAME,"id=?",new String[]{dbId});
	}

    private void updateMarkerDatabaseLastAccessDate(String databaseId)
    {
        SQLiteDatabase db = _databaseHelper.getWritableDatabase();
        if (null == db)
            throw new SQLiteException("Il metodo databaseHelper.getWritableDatabase() ha restituito null");

        // The date is written into the SQL text, while the id goes in as a bind argument;
        // String.valueOf turns a null id into "null".
        db.execSQL("update "+MARKERDATABASE_TABLENAME+" SET lastAccessDate='"+Convert.DateToJSONString(new Date())+"' WHERE id=?", new String[]{String.valueOf(databaseId)});
    }

    private void updateMarkerLastAccessDate(String markerId)
    {
        SQLiteDatabase db = _databaseHelper.getWritableDatabase();
        if (null == db)
            throw new SQLiteException("Il metodo databaseHelper.getWritableDatabase() ha restituito null");

        db.execSQL("update "+MARKER_TABLENAME+" SET lastAccessDate='"+Convert.DateToJSONString(new Date())+"' WHERE markerId=?", new String[]{String.valueOf(markerId)});
    }

    /**
     * deleteUnknownFiles lets the sweep also remove files in the markers folder that match no
     * table row. The helper is local to this call and is closed once cleanup finishes.
     */
    public static void deleteObsoleteLocalData(Context context,boolean deleteUnknownFiles,boolean deleteNative)
    {
        SQLiteRecognitionStorageOpenHelper dbHelper = LocalRecognitionService.getSQLiteStorageOpenHelper(context);

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        if (null == db)
            throw new SQLiteException("Il metodo databaseHelper.getWritableDatabase() ha restituito null");

        deleteObsoleteMarkers(context,db,deleteUnknownFiles,deleteNative);
        dbHelper.close();
    }

    private static void deleteObsoleteMarkers(Context context,SQLiteDatabase db,boolean deleteFiles,boolean deleteNative)
    {
        List<String> markersFiles = new ArrayList<String>();
        String sql = "SELECT markerId, publishedFrom, publishedTo from " + MARKER_TABLENAME;
        Cursor cursor = db.rawQuery(sql,null);

        // This folder path has no trailing slash, so the per-file path below adds "/".
        String outputDir = RecognitionManager.getAppDataPath(context) + "markers";

        // The cutoff is today's local midnight. A publishedTo of yesterday at 23:00 falls before
        // it and expires; one of today at 00:00 compares equal and is kept.
        Calendar cutoff = Calendar.getInstance();
        cutoff.set(Calendar.HOUR_OF_DAY, 0);
        cutoff.set(Calendar.MINUTE, 0);
        cutoff.set(Calendar.SECOND, 0);
        cutoff.set(Calendar.MILLISECOND,0);

        String datePublishedTo;
        Date dateEnd;

        if(cursor.getCount()>0)
        {
            int idx_markerId = cursor.getColumnIndex("markerId");
            int idx_publishedTo = cursor.getColumnIndex("publishedTo");

            while(cursor.moveToNext())
            {
                String fileName = cursor.getString(idx_markerId);
                fileName+=".dat";

                datePublishedTo = cursor.getString(idx_publishedTo);

                // A NULL or empty publishedTo is given the cutoff itself, which passes the >=
                // test, so such markers are never expired here.
                if(datePublishedTo == null || "".equals(datePublishedTo))
                    dateEnd = cutoff.getTime();
                else
                    dateEnd = Convert.JSONDateToJavaDate(datePublishedTo);

                // Every row's file name goes on the keep list before the expiry test, expired ones
                // included, so the unknown-file sweep below never deletes a file that belongs to a
                // row.
                markersFiles.add(fileName);

                if(dateEnd.compareTo(cutoff.getTime()) >= 0)
                    continue;

                // With deleteNative the native call replaces the file deletion for this marker;
                // the continue skips the .dat removal.
                if(deleteNative)
                {
                    ARNativeWrapper.DeleteLocalMarker(cursor.getString(idx_markerId), true);
                    continue;
                }

                File f = new File(outputDir+"/"+fileName);
                if(f.exists())
                    f.delete();
            }
        }

        cursor.close();

        if(deleteFiles)
        {
            File dir = new File(outputDir);
            File[] markersFilesObjects = dir.listFiles();

            // listFiles() returns null when the folder is missing or unreadable, and then nothing
            // is swept.
            if(markersFilesObjects != null)
                for(int i=0;i< markersFilesObjects.length;i++)
                    if(!markersFiles.contains(markersFilesObjects[i].getName()))
                        markersFilesObjects[i].delete();
        }

        // Rows are removed only after their files, by comparing the stored publishedTo text with
        // the cutoff formatted by the same converter. NULL publishedTo rows are excluded
        // explicitly.
        db.execSQL("delete from "+MARKER_TABLENAME+" where publishedTo < '"+ Convert.DateToJSONString(cutoff.getTime()) +"' and publishedTo is not null", new String[]{});
    }
	
	public HashMap<String, MarkerSyncRequestData> getMarkersSyncRequestData()
	{
		
		HashMap<String,MarkerSyncRequestData> markersData = new HashMap<String,MarkerSyncRequestData>();
		SQLiteDatabase db = _databaseHelper.getReadableDatabase();

        // Only markers whose database row has cloud=1 are included; markers in other databases are
        // left out.
        String sql = "SELECT markerId, updateDate, lastAccessDate from " + MARKER_TABLENAME + " WHERE markerDatabaseId IN (SELECT id FROM " + MARKERDATABASE_TABLENAME+" WHERE cloud=1)";
		
		Cursor cursor = db.rawQuery(sql, new String[]{});

		if(cursor.getCount() > 0)
		{
            int idx_markerId = cursor.getColumnIndex("markerId");
            int idx_updateDate = cursor.getColumnIndex("updateDate");
            int idx_lastAccessDate = cursor.getColumnIndex("lastAccessDate");

            while(cursor.moveToNext()) {
                String markerId = cursor.getString(idx_markerId);
                Date updateDate = Convert.JSONDateToJavaDate(cursor.getString(idx_updateDate));
                Date lastAccessDate = Convert.JSONDateToJavaDate(cursor.getString(idx_lastAccessDate));
                // The map is keyed by markerId, so if two rows share an id, the later row's dates
                // replace the earlier ones.
                markersData.put(markerId, new MarkerSyncRequestData(updateDate, lastAccessDate));
            }
        }

        cursor.close();

		return markersData;
	}

    /**
     * Counts distinct markerIds.
     */
    public int getLocalMarkersCount()
    {
        SQLiteDatabase db = _databaseHelper.getReadableDatabase();
        String markerIdColName = "markerId";
        // distinct=true over the markerId column alone, so the cursor's row count is the count of
        // distinct ids.
        Cursor cursor = db.query(true, MARKER_TABLENAME, new String[]{markerIdColName}, null, null, null, null, null,null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Removes up to quantity cloud-database markers, never savedId, taking the ones with the
     * oldest lastAccessDate first. nativeUnpacking chooses native deletion or removal of the .dat
     * file. A negative quantity puts a negative LIMIT in the SQL, and SQLite then applies no
     * limit.
     */
    public void deleteOldestMarkers(int quantity, String savedId, boolean nativeUnpacking,Context context) {
        SQLiteDatabase db = _databaseHelper.getWritableDatabase();

        // quantity is placed into the SQL text directly, while savedId is bound; String.valueOf
        // turns a null savedId into "null". Ordering follows the stored lastAccessDate text.
        Cursor cursor = db.rawQuery("SELECT markerId FROM "+ MARKER_TABLENAME +" WHERE markerId<>? AND markerDatabaseId IN (SELECT id FROM "+ MARKERDATABASE_TABLENAME+" WHERE cloud=1) ORDER BY lastAccessDate ASC LIMIT "+quantity, new String[]{String.valueOf(savedId)});
        while (cursor.moveToNext())
        {
            String markerId = cursor.getString(0);
            // Each marker is deleted one row at a time while the same query's cursor is still
            // being read.
            db.execSQL("DELETE FROM " + MARKER_TABLENAME + " WHERE markerId=?", new String[]{String.valueOf(markerId)});

            if(nativeUnpacking){
                ARNativeWrapper.DeleteLocalMarker(markerId, true);
            }else{
                String path = RecognitionManager.getAppDataPath(context) + "markers/" + markerId + ".dat";
                File f = new File(path);
                // The file is deleted without first checking that it exists.
                f.delete();
            }
        }
        cursor.close();
    }
}
