/*
 * Creates and versions the SQLite database that holds the mp_record table: an integer _id key, six
 * text columns and eight blob columns. SQLiteOpenHelper calls onCreate the first time the database
 * is opened and onUpgrade when the stored version is below VERSION.
 */
package com.landevio.sdk.mpbasecore.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MPDataHelper extends SQLiteOpenHelper {

    private final static String TAG = "MPDataHelper";
    private static final String DB_NAME = "mpdata.db";
    /**
     * Raising this makes onUpgrade run on existing installs, which drops the table, so every
     * stored row is lost.
     */
    private static final int VERSION = 1;

    public static final String TABLE_MP_RECORD = "mp_record";

    /**
     * This column order fixes the cursor indices MPDataProvider reads: _id is 0, U_ID 1, and so on
     * up to IMG_DATA8 at 14.
     */
    private static final String CREATE_MP_RECORD_TABLE =
            "CREATE TABLE " + TABLE_MP_RECORD + "('_id' INTEGER PRIMARY KEY ," +
                    "'U_ID' TEXT," +
                    "'ALG_TYPE' TEXT," +
                    "'RESULT_CODE' TEXT," +
                    "'CAPTURE_TIME' TEXT," +
                    "'DETECT_RESULT' TEXT," +
                    "'RECOG_RESULT' TEXT," +
                    "'IMG_DATA1' BLOB,'IMG_DATA2' BLOB," +
                    "'IMG_DATA3' BLOB,'IMG_DATA4' BLOB," +
                    "'IMG_DATA5' BLOB,'IMG_DATA6' BLOB," +
                    "'IMG_DATA7' BLOB,'IMG_DATA8' BLOB);";

    public MPDataHelper(Context context) {
        super(context, DB_NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_MP_RECORD_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_MP_RECORD);
        onCreate(db);
    }
}
