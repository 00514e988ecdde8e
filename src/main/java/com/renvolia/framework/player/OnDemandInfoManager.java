/*
 * Stores, for each track id, the playback position and duration in one SQLite table, and reads
 * them back. One manager exists per application context. openDb and closeDb are reference counted:
 * the first open gets the writable database, and the matching last close closes the helper. While
 * the database is closed, reads return null and writes and resets do nothing. Every public method
 * is synchronized on the manager, so binders on different threads can share it.
 */
package com.renvolia.framework.player;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.renvolia.framework.utils.Log;

/**
 * Stores, per on-demand track id, the position reached and the duration, so playback can resume
 * where it was left. One instance per application, shared by the on-demand binders and the cast
 * session: each openDb is matched by a closeDb, and the database closes with the last one.
 */
public class OnDemandInfoManager {

    private static final String TAG = "OnDemandInfoManager";
    private static final String DB_NAME = "ondemandinfo.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE = "ondemand_info";
    private static final String COLUMN_ID = "id";
    private static final String COLUMN_POSITION = "position";
    private static final String COLUMN_DURATION = "duration";

    /**
     * The manager is replaced when a call brings a different application context, compared by
     * reference.
     */
    private static OnDemandInfoManager instance;

    private final Context context;
    private final SQLiteOpenHelper helper;
    private SQLiteDatabase db;
    private int openCount = 0;

    public static synchronized OnDemandInfoManager getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new OnDemandInfoManager(context.getApplicationContext());
        }
        return instance;
    }

    private OnDemandInfoManager(Context context) {
        this.context = context;
        // The table has one row per id, with id as its primary key, and both numbers are required.
        // An upgrade drops the table and builds it again, so the stored positions are lost.
        helper = new SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (" + COLUMN_ID + " TEXT PRIMARY KEY, " + COLUMN_POSITION
                        + " INTEGER NOT NULL, " + COLUMN_DURATION + " INTEGER NOT NULL)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                db.execSQL("DROP TABLE IF EXISTS " + TABLE);
                onCreate(db);
            }
        };
    }

    public synchronized void openDb() {
        // Only the first open of a sequence gets the database. Later opens only raise the count.
        if (openCount++ == 0) {
            db = helper.getWritableDatabase();
        }
    }

    public synchronized void closeDb() {
        // Extra closes at zero are ignored, so the count cannot go negative.
        if (openCount == 0) {
            return;
        }
        // The database closes only when the last open is matched. db is nulled so the other
        // methods see it as closed.
        if (--openCount == 0) {
            helper.close();
            db = null;
        }
    }

    /** Forgets every stored track. */
    public synchronized void reset() {
        if (db == null) {
            return;
        }
        db.delete(TABLE, null, null);
    }

    /** The stored info of the track, or null if none is stored (or the database is closed). */
    public synchronized OnDemandInfo getOnDemandInfo(String id) {
        if (db == null || id == null) {
            return null;
        }
        // The query asks for position then duration, which is why the cursor reads columns 0 and 1
        // below. The finally block closes the cursor on every path.
        Cursor cursor = db.query(TABLE, new String[]{COLUMN_POSITION, COLUMN_DURATION}, COLUMN_ID + " = ?",
                new String[]{id}, null, null, null);
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            OnDemandInfo info = new OnDemandInfo();
            info.id = id;
            info.position = cursor.getInt(0);
            info.duration = cursor.getInt(1);
            return info;
        } finally {
            cursor.close();
        }
    }

    public synchronized void updateOnDemandInfo(String id, int position, int duration) {
        if (db == null || id == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put(COLUMN_ID, id);
        values.put(COLUMN_POSITION, position);
        values.put(COLUMN_DURATION, duration);
        // CONFLICT_REPLACE turns a write for a stored id into a replacement of its row, so each id
        // keeps only its latest position. A failed write is only logged.
        if (db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE) == -1) {
            Log.e(TAG, "Cannot store the position of " + id);
        }
    }
}
