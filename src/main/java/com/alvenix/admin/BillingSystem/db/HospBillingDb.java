/*
 * Stores billing records in SQLite, with each bill kept whole as JSON and its record id, patient
 * record, patient, module and date copied into columns for filtering. init must run once before
 * getInstance returns anything other than null. addBillingData deletes any row with the bill's
 * record id and then inserts, which gives one row per id. getHospbilling builds its WHERE clause
 * with bound parameters from module, an optional record and patient pair, and an optional day
 * range, and then parses each row's JSON back into a HospBilling.
 */
package com.alvenix.admin.BillingSystem.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.alvenix.admin.BillingSystem.HospBilling;
import com.alvenix.admin.engine.util.LogUtils;
import com.alvenix.admin.engine.util.Utils;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class HospBillingDb {
    private static final String TAG = "hospBillingDb";

    // Column names...
    public static final String KEY_HOSP_BILLING_RECORD_ID = "hosp_billing_record_id";
    public static final String KEY_HOSP_BILLING_PAT_RECORD_ID = "hosp_pat_record_id";
    public static final String KEY_HOSP_BILLING_PAT_ID = "hosp_billing_pat_id";
    public static final String KEY_HOSP_BILLING_MODULE = "hosp_billing_module";
    public static final String KEY_HOSP_BILLING_DATE = "hosp_billing_date";
    public static final String KEY_HOSP_BILLING_JSON = "hosp_billing_json";

    private static final String DATABASE_NAME = "hospBillingDb";
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE_HOSP_BILLING_DATA = "hosp_Billing_data";

    private final HospBillingOpenHelper mDatabaseOpenHelper;

    private static HospBillingDb mInstance = null;


    public static synchronized void init(Context context) {
        if (mInstance == null) {
            mInstance = new HospBillingDb(context);
        }
    }

    /**
     * Returns null until init has been called.
     */
    public static HospBillingDb getInstance() {
        return mInstance;
    }


    public HospBillingDb(Context context) {
        mDatabaseOpenHelper = new HospBillingOpenHelper(context);
    }

    public long addBillingData(HospBilling hospBilling) {
        GsonBuilder gsonBuilder = new GsonBuilder();
        // This date format must match the one getHospbilling parses with, or stored dates cannot
        // be read back.
        Gson gson = gsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

        SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
        db.execSQL("DELETE FROM " + TABLE_HOSP_BILLING_DATA + " WHERE " + KEY_HOSP_BILLING_RECORD_ID + " = ?",
                new Object[]{String.valueOf(hospBilling.get_id())});

        ContentValues values = new ContentValues();
        values.put(KEY_HOSP_BILLING_RECORD_ID, hospBilling.get_id());
        values.put(KEY_HOSP_BILLING_PAT_RECORD_ID, hospBilling.getRecordId());
        values.put(KEY_HOSP_BILLING_PAT_ID, hospBilling.getPatId());
        values.put(KEY_HOSP_BILLING_MODULE, hospBilling.getModule());
        // Stored as "yyyy-MM-dd HH:mm:ss" text, so the BETWEEN in getHospbilling compares these
        // strings in time order.
        values.put(KEY_HOSP_BILLING_DATE, Utils.sdfformat(sdf, hospBilling.getLogTime()));
        values.put(KEY_HOSP_BILLING_JSON, gson.toJson(hospBilling));

        // Returns the new row id, or -1 if the insert fails.
        return db.insert(TABLE_HOSP_BILLING_DATA, null, values);
    }


    public List<HospBilling> getHospbilling(final String recordId, String patientId, String module, Date date, Date date1) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        // bound values, in the order of the placeholders in the query
        List<String> args = new ArrayList<>();

        String sql1 = " WHERE " + KEY_HOSP_BILLING_MODULE + " = ?";
        // String.valueOf turns a null module into the text "null", which matches no stored module
        // unless one was saved that way.
        args.add(String.valueOf(module));
        String sql = "";
        String sql2 = "";
        // The record filter also pins the patient id; a null patientId becomes "null".
        if (recordId != null && !recordId.isEmpty()) {
            sql = " AND " + KEY_HOSP_BILLING_PAT_RECORD_ID + " = ?" + " AND " + KEY_HOSP_BILLING_PAT_ID + " = ?";
            args.add(recordId);
            args.add(String.valueOf(patientId));
        }
        // A null date skips the range; when it is given, date1 must be non-null too. With both set
        // to today, the range runs from the start of today to the end of today.
        if (date != null) {
            date = Utils.beginOfDay(date);
            date1 = Utils.endOfDay(date1);
            sql2 = " AND " + KEY_HOSP_BILLING_DATE + " BETWEEN ? AND ?";
            args.add(String.valueOf(Utils.sdfformat(sdf, date)));
            args.add(String.valueOf(Utils.sdfformat(sdf, date1)));
        }

        // The record id column is TEXT, so the descending order compares strings: "9" sorts above
        // "10".
        String selectQuery = "SELECT  * FROM " + TABLE_HOSP_BILLING_DATA + sql1 + sql + sql2  + " ORDER BY "
                + KEY_HOSP_BILLING_RECORD_ID + " DESC  ";

        SQLiteDatabase db = mDatabaseOpenHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, args.toArray(new String[0]));

        List<HospBilling> hospbilling = new ArrayList<>();

        final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();

        if (cursor.moveToFirst()) {
            do {
                String hospBillingJson = cursor.getString(cursor.getColumnIndex(KEY_HOSP_BILLING_JSON));
                // The TypeToken tells Gson to build a HospBilling from each stored JSON string.
                Type type = new TypeToken<HospBilling>() {
                }.getType();
                HospBilling hospBilling = gson.fromJson(hospBillingJson, type);
                hospbilling.add(hospBilling);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return hospbilling;
    }


    public void clearAllBillingData() {
        SQLiteDatabase db = mDatabaseOpenHelper.getReadableDatabase();
        String sql = "DELETE FROM " + TABLE_HOSP_BILLING_DATA;
        db.execSQL(sql);
    }

    public void clearAll() {
        clearAllBillingData();
    }


    /**
     * There is no primary key; addBillingData's delete-before-insert keeps record ids unique.
     */
    private static final String CREATE_TABLE_HOSP_BILLING_DATA =
            "CREATE TABLE " + TABLE_HOSP_BILLING_DATA + " ("
                    + KEY_HOSP_BILLING_RECORD_ID + " TEXT ,"
                    + KEY_HOSP_BILLING_PAT_RECORD_ID + " TEXT ,"
                    + KEY_HOSP_BILLING_PAT_ID + " TEXT ,"
                    + KEY_HOSP_BILLING_MODULE + " TEXT ,"
                    + KEY_HOSP_BILLING_DATE + " DATETIME ,"
                    + KEY_HOSP_BILLING_JSON + " TEXT )";


    private static class HospBillingOpenHelper extends SQLiteOpenHelper {

        private SQLiteDatabase mDatabase;
        private final Context mHelperContext;

        HospBillingOpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            mHelperContext = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            mDatabase = db;
            mDatabase.execSQL(CREATE_TABLE_HOSP_BILLING_DATA);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            LogUtils.w(TAG, "Upgrading database from version " + oldVersion + " to "
                    + newVersion);
            // An upgrade from version 1 drops the table and re-creates it empty, so all stored
            // bills are lost.
            if (oldVersion < 2) {
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_HOSP_BILLING_DATA);
                onCreate(db);
            }

        }
    }

}
