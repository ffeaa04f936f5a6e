/*
 * Every field is a TEXT column built from COLUMNS. createProductTable writes values by column
 * name, and getAllSignals reads them back by index in COLUMNS order. Each call gets the database
 * from SQLiteOpenHelper, which creates the file and runs onCreate on first use.
 */
package com.torlaVik.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.torlaVik.model.AllSignalModel;

import java.util.ArrayList;
import java.util.List;

/**
 * The offline signal queue: signals that could not be sent are stored here, one row each, and
 * listed by the offline log.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "orbis_signals.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_SIGNALS = "signals";
    /**
     * The order matters: getAllSignals reads cursor indexes 0 to 11 in this order. id is left out,
     * so queries return only these twelve columns.
     */
    private static final String[] COLUMNS = {"speed", "imei", "interval", "statusType", "postType",
            "postDateTime", "currentLat", "currentLng", "messageType", "number", "date", "time"};

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Traced, the loop builds "CREATE TABLE signals (id INTEGER PRIMARY KEY AUTOINCREMENT,
        // speed TEXT, imei TEXT, …, time TEXT)" with thirteen columns in all.
        StringBuilder sql = new StringBuilder("CREATE TABLE " + TABLE_SIGNALS + " (id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (String column : COLUMNS) {
            sql.append(", ").append(column).append(" TEXT");
        }
        db.execSQL(sql.append(")").toString());
    }

    /**
     * Empty, so a rise in DATABASE_VERSION leaves the existing table and its rows exactly as they
     * are.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Adds one signal to the queue and returns its row id.
     */
    public long createProductTable(AllSignalModel signal) {
        ContentValues values = new ContentValues();
        values.put("speed", signal.getSpeed());
        values.put("imei", signal.getImei());
        values.put("interval", signal.getInterval());
        values.put("statusType", signal.getStatusType());
        values.put("postType", signal.getPostType());
        values.put("postDateTime", signal.getPostDateTime());
        values.put("currentLat", signal.getCurrentLat());
        values.put("currentLng", signal.getCurrentLng());
        values.put("messageType", signal.getMessageType());
        values.put("number", signal.getNumber());
        values.put("date", signal.getDate());
        values.put("time", signal.getTime());
        // SQLiteDatabase.insert returns the new row id, or -1 if the row could not be inserted. A
        // getter that returns null stores NULL in that cell.
        return getWritableDatabase().insert(TABLE_SIGNALS, null, values);
    }

    /**
     * Every queued signal, oldest first.
     */
    public List<AllSignalModel> getAllSignals() {
        List<AllSignalModel> signals = new ArrayList<>();
        // Ordering by the AUTOINCREMENT id gives insertion order, because ids only grow. The null
        // selection returns every row.
        Cursor cursor = getReadableDatabase().query(TABLE_SIGNALS, COLUMNS, null, null, null, null, "id");
        // On an empty table moveToNext is false at once, so the method returns an empty list,
        // never null.
        while (cursor.moveToNext()) {
            AllSignalModel signal = new AllSignalModel();
            // Indexes follow the COLUMNS projection, not the table's own layout. A NULL cell comes
            // back as a null string.
            signal.setSpeed(cursor.getString(0));
            signal.setImei(cursor.getString(1));
            signal.setInterval(cursor.getString(2));
            signal.setStatusType(cursor.getString(3));
            signal.setPostType(cursor.getString(4));
            signal.setPostDateTime(cursor.getString(5));
            signal.setCurrentLat(cursor.getString(6));
            signal.setCurrentLng(cursor.getString(7));
            signal.setMessageType(cursor.getString(8));
            signal.setNumber(cursor.getString(9));
            signal.setDate(cursor.getString(10));
            signal.setTime(cursor.getString(11));
            signals.add(signal);
        }
        // Closed only after the whole table has been copied into the list.
        cursor.close();
        return signals;
    }
}
