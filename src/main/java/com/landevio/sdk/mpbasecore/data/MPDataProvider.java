/*
 * Exposes the mp_record table through a content provider at URI and offers static helpers that
 * build rows from MPDataInfo and read them back through the ContentResolver. Each CRUD override
 * matches only the table URI, throws IllegalArgumentException for any other, and opens the
 * database through the MPDataHelper created in onCreate, so onCreate must run before any such
 * call. The read helpers take columns by position, so they depend on the column order in the table
 * definition and on queries with a null projection.
 */
package com.landevio.sdk.mpbasecore.data;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.landevio.sdk.mpbasecore.util.MPLog;

import java.util.ArrayList;
import java.util.List;

public class MPDataProvider extends ContentProvider {
    public static final String AES_KEY = "YOUR_AES_KEY";

    public static final String AUTHORITY = "com.landevio.sdk.mpbasecore.data.MPDataProvider";


    private static final String TAG = "MPDataProvider";
    private static final int MP_RECORD = 1;
    public static final Uri URI = Uri.parse("content://" + AUTHORITY + "/" + MPDataHelper.TABLE_MP_RECORD);
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private static final int MAX_DATA_COUNTS = 500;

    /**
     * These names serve both as ContentValues keys and in selections, so they must match the
     * columns in MPDataHelper's table definition.
     */
    public static final String RECORD_UID = "U_ID";
    public static final String RECORD_ALG_TYPE = "ALG_TYPE";
    public static final String RECORD_RESULT_CODEE = "RESULT_CODE";
    public static final String RECORD_CAPTURE_TIME = "CAPTURE_TIME";
    public static final String RECORD_DETECT_RESULT = "DETECT_RESULT";
    public static final String RECORD_RECOG_RESULT = "RECOG_RESULT";
    public static final String RECORD_IMG_DATA1 = "IMG_DATA1";
    public static final String RECORD_IMG_DATA2 = "IMG_DATA2";
    public static final String RECORD_IMG_DATA3 = "IMG_DATA3";
    public static final String RECORD_IMG_DATA4 = "IMG_DATA4";
    public static final String RECORD_IMG_DATA5 = "IMG_DATA5";
    public static final String RECORD_IMG_DATA6 = "IMG_DATA6";
    public static final String RECORD_IMG_DATA7 = "IMG_DATA7";
    public static final String RECORD_IMG_DATA8 = "IMG_DATA8";


    static {
        sUriMatcher.addURI(AUTHORITY, MPDataHelper.TABLE_MP_RECORD, MP_RECORD);
    }

    private MPDataHelper mDataHelper;

    public MPDataProvider() {
    }

    @Override
    public boolean onCreate() {
        MPLog.d(TAG, "onCreate()");
        // Only builds the helper; the database file is opened lazily on the first
        // getReadableDatabase or getWritableDatabase call.
        mDataHelper = new MPDataHelper(getContext());
        return false;
    }


    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = mDataHelper.getReadableDatabase();
        switch (sUriMatcher.match(uri)) {
            case MP_RECORD:
                // Group-by and having are not supported, and the caller owns the returned cursor
                // and must close it.
                return db.query(MPDataHelper.TABLE_MP_RECORD, projection, selection, selectionArgs, null, null, sortOrder);
            default:
                throw new IllegalArgumentException("Unkwon Uri:" + uri.toString());
        }

    }

    @Override
    public String getType(Uri uri) {
        switch (sUriMatcher.match(uri)) {
            case MP_RECORD:
                return "";
            default:
                throw new IllegalArgumentException("Unkwon Uri:" + uri.toString());
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        MPLog.d(TAG, "uri = " + uri);
        SQLiteDatabase db = mDataHelper.getWritableDatabase();
        switch (sUriMatcher.match(uri)) {
            case MP_RECORD:
                // RECORD_UID is the null-column hack, so an empty ContentValues still inserts a
                // row with U_ID set to NULL. A failed insert returns -1, which is then appended to
                // the URI as the id.
                long _id = db.insert(MPDataHelper.TABLE_MP_RECORD, RECORD_UID, values);
                Uri cardUri = ContentUris.withAppendedId(uri, _id);
                // Observers of the table URI are told of the change; delete and update send no
                // such notice.
                getContext().getContentResolver().notifyChange(uri, null);
                return cardUri;
            default:
                throw new IllegalArgumentException("Unkwon Uri:" + uri.toString());
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mDataHelper.getWritableDatabase();
        switch (sUriMatcher.match(uri)) {
            case MP_RECORD:
                // Returns the number of rows removed; a null selection removes every row.
                return db.delete(MPDataHelper.TABLE_MP_RECORD, selection, selectionArgs);
            default:
                throw new IllegalArgumentException("Unkwon Uri:" + uri.toString());
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mDataHelper.getWritableDatabase();
        switch (sUriMatcher.match(uri)) {
            case MP_RECORD:
                return db.update(MPDataHelper.TABLE_MP_RECORD, values, selection, selectionArgs);
            default:
                throw new IllegalArgumentException("Unkwon Uri:" + uri.toString());
        }
    }


    /**
     * The row URI that insert returns is discarded here.
     */
    public static void insertData(Context context, MPDataInfo dataInfo) {
        ContentValues values = creatContentValues(dataInfo);
        context.getContentResolver().insert(MPDataProvider.URI, values);
    }

    public static int deleteData(Context context, String id) {
        // Removes every row whose U_ID equals id, so duplicate uids are all deleted together.
        return context.getContentResolver().delete(MPDataProvider.URI, RECORD_UID + "=?", new String[]{id});
    }


    /**
     * Reads the row at a zero-based position in the provider's default row order; a negative
     * position also gives null.
     */
    public static MPDataInfo queryByPosition(Context context, int position) {
        MPDataInfo dataInfo;
        Cursor cursor = context.getContentResolver().query(URI, null, null, null, null);
        try {
            // A position past the rows, or an empty table, gives null.
            if (!cursor.moveToPosition(position)) return null;
            dataInfo = new MPDataInfo();
            // Index 0 is _id and is skipped; indices 1 to 6 are the text columns and 7 to 14 are
            // IMG_DATA1 to IMG_DATA8, so adding or reordering a column in the table shifts these
            // reads.
            dataInfo.uid = cursor.getString(1);
            dataInfo.algType = cursor.getString(2);
            dataInfo.resultCode = cursor.getString(3);
            dataInfo.captureTime = cursor.getString(4);
            dataInfo.detectResult = cursor.getString(5);
            dataInfo.recogResult = cursor.getString(6);
            dataInfo.imgData1 = cursor.getBlob(7);
            dataInfo.imgData2 = cursor.getBlob(8);
            dataInfo.imgData3 = cursor.getBlob(9);
            dataInfo.imgData4 = cursor.getBlob(10);
            dataInfo.imgData5 = cursor.getBlob(11);
            dataInfo.imgData6 = cursor.getBlob(12);
            dataInfo.imgData7 = cursor.getBlob(13);
            dataInfo.imgData8 = cursor.getBlob(14);
        } finally {
            cursor.close();
        }
        return dataInfo;
    }

    /**
     * Counts rows by running a full query; a null cursor counts as 0.
     */
    public static int getDataCounts(Context context) {
        Cursor cursor = context.getContentResolver().query(URI, null, null, null, null);
        if (cursor == null) {
            return 0;
        } else {
            int count = cursor.getCount();
            cursor.close();
            return count;
        }

    }

    /**
     * Never returns null: a null cursor or no matching rows yield an empty list, and an exception
     * while reading is logged and the list built so far is returned.
     */
    public static List<MPDataInfo> queryAll(Context context, String selection, String[] selectionArgs) {
        List<MPDataInfo> dataInfos = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(URI, null, selection, selectionArgs, null);
        try {
            MPDataInfo dataInfo;
            if (cursor != null) {
                if (cursor.getCount() <= 0) {
                    return dataInfos;
                }
                // newest records end up first in the list
                while (cursor.moveToNext()) {
                    dataInfo = new MPDataInfo();
                    dataInfo.uid = (cursor.getString(1));
                    dataInfo.algType = (cursor.getString(2));
                    dataInfo.resultCode = (cursor.getString(3));
                    dataInfo.captureTime = (cursor.getString(4));
                    dataInfo.detectResult = (cursor.getString(5));
                    dataInfo.recogResult = (cursor.getString(6));
                    dataInfo.imgData1 = (cursor.getBlob(7));
                    dataInfo.imgData2 = (cursor.getBlob(8));
                    dataInfo.imgData3 = (cursor.getBlob(9));
                    dataInfo.imgData4 = (cursor.getBlob(10));
                    dataInfo.imgData5 = (cursor.getBlob(11));
                    dataInfo.imgData6 = (cursor.getBlob(12));
                    dataInfo.imgData7 = (cursor.getBlob(13));
                    dataInfo.imgData8 = (cursor.getBlob(14));
                    // Inserting at index 0 reverses the cursor order: for cursor rows A, B, C the
                    // list is C, B, A.
                    dataInfos.add(0, dataInfo);
                }
            }
        } catch (Exception e) {
            MPLog.e(TAG, "queryAll->" + e);
        } finally {
            // Runs on every path, including the early return for an empty result.
            if (cursor != null) cursor.close();
        }

        return dataInfos;
    }

    /**
     * Maps each MPDataInfo field to its column, and null fields are stored as SQL NULL. _id is
     * left out so SQLite assigns it.
     */
    public static ContentValues creatContentValues(MPDataInfo dataInfo) {

        ContentValues cv = new ContentValues();
        cv.put(RECORD_UID, dataInfo.uid);
        cv.put(RECORD_ALG_TYPE, dataInfo.algType);
        cv.put(RECORD_RESULT_CODEE, dataInfo.resultCode);
        cv.put(RECORD_CAPTURE_TIME, dataInfo.captureTime);
        cv.put(RECORD_DETECT_RESULT, dataInfo.detectResult);
        cv.put(RECORD_RECOG_RESULT, dataInfo.recogResult);

        // 二进制存储
        cv.put(RECORD_IMG_DATA1, dataInfo.imgData1);
        cv.put(RECORD_IMG_DATA2, dataInfo.imgData2);
        cv.put(RECORD_IMG_DATA3, dataInfo.imgData3);
        cv.put(RECORD_IMG_DATA4, dataInfo.imgData4);
        cv.put(RECORD_IMG_DATA5, dataInfo.imgData5);
        cv.put(RECORD_IMG_DATA6, dataInfo.imgData6);
        cv.put(RECORD_IMG_DATA7, dataInfo.imgData7);
        cv.put(RECORD_IMG_DATA8, dataInfo.imgData8);
        return cv;
    }
}
