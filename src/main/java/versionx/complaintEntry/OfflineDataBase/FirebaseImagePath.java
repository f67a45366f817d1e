/*
 * Keeps a local SQLite record of image and audio files tied to a complaint history key, with their
 * storage paths, session URIs and the database references each file belongs to. open() must run
 * first: it builds the DbHelper and keeps a writable connection in ourDatabase, which every other
 * method uses until close(). Image rows live in ImagePath, and their references live in RefTable
 * keyed by the image row id. Audio rows live in audio, with references in audio_ref. Inserts that
 * create a new row also write its reference rows, while updates of an existing row leave those
 * references untouched.
 */
package versionx.complaintEntry.OfflineDataBase;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import versionx.complaintEntry.GetterSetter.Audio;
import versionx.complaintEntry.GetterSetter.ImagePath;
import versionx.complaintEntry.GetterSetter.RefTable;

public class FirebaseImagePath {
    private static final String KEY_ROWID = "_id";
    private static final String KEY_HIS_KEY = "his_key";
    private static final String KEY_STORAGE_PATH = "storage_path";
    private static final String KEY_FILEPATH = "file_path";
    private static final String KEY_SESSIONURI = "session_uri";
    /**
     * The POS column holds the ImagePath key, which the readers return as the position.
     */
    private static final String KEY_POSITION = "POS";
    /**
     * time_stamp is filled from ImagePath.getMonth() and read back into setMonth.
     */
    private static final String KEY_TIME_STAMP = "time_stamp";
    /**
     * is_custom is 1 for rows written by createCustomImageEntry and 0 by default; getAllImage
     * reads only rows with 0.
     */
    private static final String KEY_IS_CUSTOM = "is_custom";
    private static final String KEY_DataBase_REF = "database_ref";
    private static final String KEY_ROWID_REF = "id";
    /**
     * is_month_ref stores RefTable.isMonth_ref() as 1 or 0.
     */
    private static final String KEY_MONTH_REF = "is_month_ref";

    private static final String DATABASE_NAME = "ImagePathStorage";
    private static final String DATABASE_TABLE = "ImagePath";
    private static final String DATABASE_TABLE_REF = "RefTable";
    /**
     * Version 2 added is_month_ref to RefTable, and onUpgrade handles the step from version 1.
     */
    private static final int DATABASE_VERSION = 2;

    /**
     * getData and getAllData replace imgList on each call, so a list returned earlier is not
     * changed by later calls.
     */
    private ArrayList<ImagePath> imgList;
    private DbHelper ourHelper;
    private final Context ourContext;
    private SQLiteDatabase ourDatabase;

    public FirebaseImagePath(Context c){
        ourContext = c;
    }

    /**
     * Creates all four tables the first time the ImagePathStorage file is opened. Row ids in
     * ImagePath and audio autoincrement, while the two reference tables have no key of their own
     * and may hold several rows per id.
     */
    private static class DbHelper extends SQLiteOpenHelper {
        public DbHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + DATABASE_TABLE + " ( " + KEY_ROWID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    KEY_HIS_KEY + " TEXT NOT NULL, " + KEY_STORAGE_PATH + " TEXT NOT NULL, " + KEY_FILEPATH + " TEXT NOT NULL, "
                    + KEY_SESSIONURI + " TEXT , " + KEY_POSITION + " TEXT NOT NULL, " + KEY_TIME_STAMP + " INTEGER"
                    + " ," + KEY_IS_CUSTOM + " INTEGER DEFAULT 0 " + " );");

            db.execSQL("CREATE TABLE " + DATABASE_TABLE_REF + " ( " + KEY_ROWID_REF + " INTEGER NOT NULL, " + KEY_DataBase_REF +
                    " TEXT NOT NULL, " + KEY_MONTH_REF + " INTEGER DEFAULT 0 );");

            // Audio tables
            db.execSQL("CREATE TABLE " + TABLE_AUDIO + " ( " + KEY_ROWID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    KEY_HIS_KEY + " TEXT NOT NULL, " + KEY_STORAGE_PATH + " TEXT NOT NULL, " + KEY_FILEPATH + " TEXT NOT NULL"
                    + " );");

            db.execSQL("CREATE TABLE " + TABLE_AUDIO_PATH_REF + " ( " + KEY_ROWID_REF + " INTEGER NOT NULL, " + KEY_DataBase_REF +
                    " TEXT NOT NULL );");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Only the exact step from 1 to 2 is handled, and any other pair of versions runs no
            // SQL. A version-1 file gains is_month_ref with default 0, so its older reference rows
            // read back as not month refs.
            if (oldVersion == 1 && newVersion == 2) {
                db.execSQL("ALTER TABLE " + DATABASE_TABLE_REF + " ADD COLUMN " + KEY_MONTH_REF + " INTEGER DEFAULT 0");
            }
        }
    }

    // Fetch all image uri from particular Complaint
    public ArrayList<ImagePath> getAllImage(String historyKEY){
        ArrayList<ImagePath> Response = new ArrayList<ImagePath>();
        String[] columns = new String[] {KEY_ROWID, KEY_HIS_KEY, KEY_STORAGE_PATH, KEY_FILEPATH, KEY_SESSIONURI, KEY_POSITION, KEY_IS_CUSTOM};
        // Only non-custom rows are fetched, and the history key is then matched in Java row by row
        // instead of in the WHERE clause.
        Cursor c = ourDatabase.query(DATABASE_TABLE, columns, KEY_IS_CUSTOM + " = ? ", new String[] {"0"}, null, null, null);
        int iRow = c.getColumnIndex(KEY_FILEPATH);
        int iPosition = c.getColumnIndex(KEY_POSITION);
        int iHistoryKey = c.getColumnIndex(KEY_HIS_KEY);

        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
            if (c.getString(iHistoryKey).equals(historyKEY)) {
                // Each ImagePath is built from the position column and the local file path only.
                Response.add(new ImagePath(c.getString(iPosition), c.getString(iRow)));
            }
        }
        c.close();
        return Response;

    }

    // open database
    public FirebaseImagePath open() throws SQLException{
        // This must run before any other method, since they all use the ourDatabase connection set
        // here.
        ourHelper = new DbHelper(ourContext);
        ourDatabase = ourHelper.getWritableDatabase();
        return this;
    }

    // close database
    public void close(){
        // Closing the helper closes ourDatabase, so open() must be called again before any further
        // use.
        ourHelper.close();
    }

    // create entries for images
    public long createEntry(ImagePath object){
        // Returns the new row id, -1 if SQLite rejects the insert, or 0 when a row with the same
        // local file path already exists. The session URI, timestamp and custom flag are left at
        // their defaults, so the row counts as non-custom.
        ContentValues cv = new ContentValues();
        cv.put(KEY_HIS_KEY, object.getHisKey());
        cv.put(KEY_STORAGE_PATH, object.getStoragePath());
        cv.put(KEY_FILEPATH, object.getLocalPath());
        cv.put(KEY_POSITION, object.getKey());
        if(!checkPathExists(object.getLocalPath()))
            return ourDatabase.insert(DATABASE_TABLE, null, cv);
        else
            return 0;
    }

    // create or update a custom image entry
    public void createCustomImageEntry(ImagePath object) {
        // Upserts on the pair of history key and position. An existing match is updated in place
        // and keeps its reference rows, while a new row gets its id set on the object and its
        // RefTable rows written.
        ContentValues values = new ContentValues();
        values.put(KEY_HIS_KEY, object.getHisKey());
        values.put(KEY_STORAGE_PATH, object.getStoragePath());
        values.put(KEY_FILEPATH, object.getLocalPath());
        values.put(KEY_POSITION, object.getKey());
        values.put(KEY_TIME_STAMP, object.getMonth());
        values.put(KEY_IS_CUSTOM, 1);

        // Construct the SQL query
        String query = "SELECT * FROM " + DATABASE_TABLE + " WHERE " + KEY_HIS_KEY + " = ? AND " + KEY_POSITION + " = ?";

        // Execute the query
        Cursor cursor = ourDatabase.rawQuery(query, new String[]{String.valueOf(object.getHisKey()), String.valueOf(object.getKey())});
        int count = cursor.getCount();
        // The lookup runs before the transaction opens; the transaction then covers the write and
        // the reference rows together.
        ourDatabase.beginTransactionNonExclusive();
        long id = 0;
        try {
            if (count > 0 && cursor.moveToFirst()) {
                ourDatabase.update(DATABASE_TABLE, values, KEY_HIS_KEY + " = ? AND " + KEY_POSITION + " = ?", new String[]{object.getHisKey(), object.getKey()});
            } else {
                id = ourDatabase.insert(DATABASE_TABLE, null, values);
            }
            cursor.close();
            // id stays 0 on the update path, and insert returns -1 on failure, so reference rows
            // are written only for a newly inserted row.
            if (id > 0) {
                object.setRowId(String.valueOf(id));
                // createEntryRef opens a nested transaction; if it throws, the outer transaction
                // is not marked successful and the new image row is rolled back as well.
                createEntryRef(object.getDatabasePath(), id);
            }
            ourDatabase.setTransactionSuccessful();
        } catch (Exception e) {

        } finally {
            // Exceptions stop at the catch without being rethrown; because
            // setTransactionSuccessful was skipped, endTransaction rolls the work back and the
            // caller sees no error.
            ourDatabase.endTransaction();
        }
    }

    // Get the row id of the given file path
    public ArrayList<ImagePath> getRowDataByFilePath(String filePaths) {
        // Returns at most one ImagePath, carrying only the row id of the first row whose file path
        // matches, or an empty list.
        ArrayList<ImagePath> Response = new ArrayList<ImagePath>();
        ImagePath imagePath = new ImagePath();

        String query = "SELECT * FROM " + DATABASE_TABLE + " WHERE " + KEY_FILEPATH + " = ?";
        Cursor cursor = ourDatabase.rawQuery(query, new String[]{String.valueOf(filePaths)});

        int rowIdIndex = cursor.getColumnIndex(KEY_ROWID);

        if(cursor.getCount() > 0 && cursor.moveToFirst()) {
                imagePath.setRowId(cursor.getString(rowIdIndex));
                Response.add(imagePath);
            }
        cursor.moveToNext();
        cursor.close();
        return Response;
    }



    // get only one recent add data from database
    public ArrayList<ImagePath> getData(){
        // Returns a list with at most one entry: the row with the highest _id, which is the most
        // recently inserted image, custom or not.
        imgList = new ArrayList<ImagePath>();
        imgList.clear();
        ImagePath imagePath = new ImagePath();
        String[] columns = new String[] {KEY_ROWID, KEY_HIS_KEY, KEY_STORAGE_PATH, KEY_FILEPATH, KEY_SESSIONURI, KEY_POSITION, KEY_TIME_STAMP};
        // Ordering by _id DESC with a limit of 1 picks the newest row; with ids 3, 7 and 9 it
        // returns 9.
        Cursor c = ourDatabase.query(DATABASE_TABLE, columns, null, null, null, null, KEY_ROWID + " DESC", "1");
        int iRowID = c.getColumnIndex(KEY_ROWID);
        int iSTRPath = c.getColumnIndex(KEY_STORAGE_PATH);
        int iRow = c.getColumnIndex(KEY_FILEPATH);
        int iHistoryKey = c.getColumnIndex(KEY_HIS_KEY);
        int iSessionUri = c.getColumnIndex(KEY_SESSIONURI);
        int iPosition = c.getColumnIndex(KEY_POSITION);
        int iDate = c.getColumnIndex(KEY_TIME_STAMP);

        if(c.getCount() > 0 && c.moveToFirst()) {
            imagePath.setRowId(c.getString(iRowID));
            imagePath.setHisKey(c.getString(iHistoryKey));
            imagePath.setStoragePath(c.getString(iSTRPath));
            imagePath.setLocalPath(c.getString(iRow));
            imagePath.setKey(c.getString(iPosition));
            imagePath.setSessionUri(c.getString(iSessionUri));
            // The month is read from time_stamp, which is null for rows created by createEntry.
            imagePath.setMonth(c.getString(iDate));
            imgList.add(imagePath);
        }
        c.close();
        return imgList;
    }

    // add session uri
    public void addSessionUri(String rowId, String sessionUriString){
        // The row is matched by its _id, and a row id that matches nothing changes no row.
        ContentValues cvUpdate = new ContentValues();
        cvUpdate.put(KEY_SESSIONURI, sessionUriString);
        ourDatabase.update(DATABASE_TABLE, cvUpdate, KEY_ROWID + " = ?", new String[]{String.valueOf(rowId)});
    }

    // Get the first row for the given history key
    public ArrayList<ImagePath> getRowData(String filePaths) {
        // The argument is matched against the history-key column, and only the first matching
        // row's id, file path and position are returned.
        ArrayList<ImagePath> Response = new ArrayList<ImagePath>();
        ImagePath imagePath = new ImagePath();

        String query = "SELECT * FROM " + DATABASE_TABLE + " WHERE " + KEY_HIS_KEY + " = ?";
        Cursor cursor = ourDatabase.rawQuery(query, new String[]{String.valueOf(filePaths)});

        int rowIdIndex = cursor.getColumnIndex(KEY_ROWID);
        int rowLocalPathIndex = cursor.getColumnIndex(KEY_FILEPATH);
        int rowKeyIndex = cursor.getColumnIndex(KEY_POSITION);

        if(cursor.getCount() > 0 && cursor.moveToFirst()) {
                imagePath.setRowId(cursor.getString(rowIdIndex));
                imagePath.setLocalPath(cursor.getString(rowLocalPathIndex));
                imagePath.setKey(cursor.getString(rowKeyIndex));
                Response.add(imagePath);
            }
        cursor.moveToNext();
        cursor.close();
        return Response;
    }

    // Delete one row from database
    public long deleteStoragePath(long rowId) throws SQLException{
        // Deletes only from ImagePath, while the reference rows for the same id are removed by
        // deleteDatabasePath. The argument is returned as given, not the number of deleted rows.
        ourDatabase.delete(DATABASE_TABLE, KEY_ROWID + "=" + rowId, null);
        return rowId;
    }

    public void createEntryRef(List<RefTable> refTables, long iRowId) throws SQLException {
        // All reference rows for one image id are inserted in one transaction, so a failure leaves
        // none of them; an empty list inserts nothing.
        ourDatabase.beginTransactionNonExclusive();
        try {
            for (RefTable refTable : refTables) {
                ContentValues cv = new ContentValues();
                cv.put(KEY_ROWID_REF, iRowId);
                cv.put(KEY_DataBase_REF, refTable.getDatabase_ref());
                // The boolean is stored as 1 or 0, and getDataRef turns it back into true only for
                // 1.
                cv.put(KEY_MONTH_REF, refTable.isMonth_ref());
                ourDatabase.insert(DATABASE_TABLE_REF, null, cv);
            }
            ourDatabase.setTransactionSuccessful();
        } finally {
            ourDatabase.endTransaction();
        }
    }



    // check whether the properties exists in the table
    public boolean checkPathExists(String uripath){
        // True when at least one image row, custom or not, has exactly this local file path.
        String Query = "select * from " + DATABASE_TABLE + " where " + KEY_FILEPATH + "=?";
        Cursor cursor = ourDatabase.rawQuery(Query, new String[]{String.valueOf(uripath)});
        int count = cursor.getCount();
        cursor.close();
        return count >= 1;
    }

    // Get the data base ref for particular id.
    public List<RefTable> getDataRef(String rowID){
        List<RefTable> Response = new ArrayList<>();
        // Returns every reference row for the image row id in table order, or an empty list.
        String Query = "SELECT * FROM " + DATABASE_TABLE_REF + " WHERE " + KEY_ROWID_REF + " = ?";
        Cursor cursor = ourDatabase.rawQuery(Query, new String[]{String.valueOf(rowID)});
        int iDatabaseRef = cursor.getColumnIndex(KEY_DataBase_REF);
        int iMonthRef = cursor.getColumnIndex(KEY_MONTH_REF);

        if (cursor.getCount() > 0 && cursor.moveToFirst()) {
            do {
                Response.add(new RefTable(cursor.getString(iDatabaseRef), cursor.getInt(iMonthRef) ==  1));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return Response;
    }

    public ArrayList<ImagePath> getAllData(){
        // Returns every image row, custom and non-custom, without the timestamp or custom flag,
        // with each row in its own ImagePath.
        imgList = new ArrayList<ImagePath>();
        imgList.clear();
        String Query = "SELECT * FROM " + DATABASE_TABLE;
        Cursor cursor = ourDatabase.rawQuery(Query, null);
        int iRowID = cursor.getColumnIndex(KEY_ROWID);
        int iSTRPath = cursor.getColumnIndex(KEY_STORAGE_PATH);
        int iRow = cursor.getColumnIndex(KEY_FILEPATH);
        int iHistoryKey = cursor.getColumnIndex(KEY_HIS_KEY);
        int iSessionUri = cursor.getColumnIndex(KEY_SESSIONURI);
        int iPosition = cursor.getColumnIndex(KEY_POSITION);

        if(cursor.getCount() > 0 && cursor.moveToFirst()) {
            do {
                ImagePath imagePath = new ImagePath();
                imagePath.setRowId(cursor.getString(iRowID));
                imagePath.setHisKey(cursor.getString(iHistoryKey));
                imagePath.setStoragePath(cursor.getString(iSTRPath));
                imagePath.setLocalPath(cursor.getString(iRow));
                imagePath.setKey(cursor.getString(iPosition));
                imagePath.setSessionUri(cursor.getString(iSessionUri));
                imgList.add(imagePath);
            }while (cursor.moveToNext());
        }
        cursor.close();
        return imgList;
    }

    public long deleteDatabasePath(long rowId) throws SQLException {
        // Removes every RefTable row for the image id, while the ImagePath row itself is removed
        // by deleteStoragePath.
        ourDatabase.delete(DATABASE_TABLE_REF, KEY_ROWID_REF + "=" + String.valueOf(rowId), null);
        return rowId;
    }

    public String getCustomImagePath(String position, String hisKey) {
        // Returns the file path of the first row with this history key and position, custom or
        // not, or null when none matches.
        String filePath = null;
        String query = "SELECT " + KEY_FILEPATH + " FROM " + DATABASE_TABLE
                + " WHERE " + KEY_HIS_KEY + " = ?"
                + " AND " + KEY_POSITION + " = ?";

        Cursor cursor = ourDatabase.rawQuery(query, new String[]{String.valueOf(hisKey), String.valueOf(position)});

        if (cursor != null && cursor.moveToFirst()) {
            filePath = cursor.getString(cursor.getColumnIndex(KEY_FILEPATH));
        }
        cursor.close();
        return filePath;
    }

    /**
     * Names of the audio table and its reference table, both created in DbHelper.onCreate.
     */
    public static final String TABLE_AUDIO = "audio";
    public static final String TABLE_AUDIO_PATH_REF = "audio_ref";

    public void insertAudio(Audio audio){
        // Upserts on the history key alone. An existing audio row is overwritten with the new
        // paths and keeps its references, while a new row gets one audio_ref row per database ref
        // in the same transaction.
        ourDatabase.beginTransactionNonExclusive();
        try{
            ContentValues values = new ContentValues();
            values.put("his_key", audio.getHis_key());
            values.put("storage_path", audio.getStorage_path());
            values.put("file_path", audio.getFile_path());
            String query = "SELECT * FROM " + TABLE_AUDIO + " WHERE " + KEY_HIS_KEY + " = ?";
            Cursor cursor = ourDatabase.rawQuery(query, new String[]{String.valueOf(audio.getHis_key())});
            if(cursor.getCount() > 0 && cursor.moveToFirst()){
                // The update touches every audio row with this history key.
                ourDatabase.update(TABLE_AUDIO,values,"his_key" + " = ?" , new String[]{audio.getHis_key()});
            }else{
                long id = ourDatabase.insert(TABLE_AUDIO,null,values);
                if(id > 0){
                    insertAudioRef(id,audio.getDatabase_ref());
                }
            }
            cursor.close();
            ourDatabase.setTransactionSuccessful();
        } catch (Exception e) {

        } finally {
            // An exception stops at the catch without being rethrown, and the skipped
            // setTransactionSuccessful rolls back both the audio row and its references.
            ourDatabase.endTransaction();
        }
    }

    /**
     * Runs inside insertAudio's transaction and opens none itself; each string becomes one
     * audio_ref row keyed by the audio id.
     */
    private void insertAudioRef(long id,List<String> database_refs) {
        for (String db : database_refs) {
            ContentValues values = new ContentValues();
            values.put(KEY_ROWID_REF, id);
            values.put(KEY_DataBase_REF, db);

            long resId = ourDatabase.insert(TABLE_AUDIO_PATH_REF, null, values);
            System.out.print(resId);
        }
    }

    /**
     * Returns the audio row with the highest _id, or an empty Audio object, never null, when the
     * table has no rows.
     */
    public Audio getLastAudio() {
        String[] columns = new String[]{KEY_ROWID, KEY_HIS_KEY, KEY_STORAGE_PATH, KEY_FILEPATH};
        Cursor cursor = ourDatabase.query(TABLE_AUDIO, columns, null, null, null, null, KEY_ROWID + " DESC ", "1");
        Audio audio = new Audio();
        if (cursor.moveToFirst()) {
            audio.set_id(cursor.getInt(cursor.getColumnIndex(KEY_ROWID)));
            audio.setFile_path(cursor.getString(cursor.getColumnIndex(KEY_FILEPATH)));
            audio.setHis_key(cursor.getString(cursor.getColumnIndex(KEY_HIS_KEY)));
            audio.setStorage_path(cursor.getString(cursor.getColumnIndex(KEY_STORAGE_PATH)));
        }
        cursor.close();
        return audio;
    }

    /**
     * Works like getLastAudio but for the first row with this history key; an unmatched key yields
     * an empty Audio instead of null.
     */
    public Audio getAudioByHisKey(String hisKey) {
        String[] columns = new String[]{KEY_ROWID, KEY_HIS_KEY, KEY_STORAGE_PATH, KEY_FILEPATH};
        Cursor cursor = ourDatabase.query(TABLE_AUDIO, columns, KEY_HIS_KEY + " = ? ", new String[]{hisKey}, null, null, null, "1");
        Audio audio = new Audio();
        if (cursor.moveToFirst()) {
            audio.set_id(cursor.getInt(cursor.getColumnIndex(KEY_ROWID)));
            audio.setFile_path(cursor.getString(cursor.getColumnIndex(KEY_FILEPATH)));
            audio.setHis_key(cursor.getString(cursor.getColumnIndex(KEY_HIS_KEY)));
            audio.setStorage_path(cursor.getString(cursor.getColumnIndex(KEY_STORAGE_PATH)));
        }
        cursor.close();
        return audio;
    }

    /**
     * Lists every database ref stored for the audio id, or an empty list when there are none.
     */
    public List<String> getAudioRefById(int _id) {
        List<String> data = new ArrayList<>();
        String[] columns = new String[]{KEY_DataBase_REF};
        Cursor cursor = ourDatabase.query(TABLE_AUDIO_PATH_REF, columns, KEY_ROWID_REF + " = ? " , new String[]{String.valueOf(_id)}, null, null, null);
        if (cursor.moveToFirst()) {
            do{
                data.add(cursor.getString(cursor.getColumnIndex(KEY_DataBase_REF)));
            }while (cursor.moveToNext());
        }
        cursor.close();
        return data;
    }

    /**
     * Removes the audio row and all its references in one transaction, so either both deletes
     * apply or, on an exception, neither does.
     */
    public void deleteAudio(int _id) {
        ourDatabase.beginTransaction();
        try {
            ourDatabase.delete(TABLE_AUDIO, KEY_ROWID + " = ?", new String[]{String.valueOf(_id)});
            ourDatabase.delete(TABLE_AUDIO_PATH_REF, KEY_ROWID_REF + " = ? ", new String[]{String.valueOf(_id)});
            ourDatabase.setTransactionSuccessful();
        } catch (Exception e) {

        } finally {
            ourDatabase.endTransaction();
        }
    }
}
