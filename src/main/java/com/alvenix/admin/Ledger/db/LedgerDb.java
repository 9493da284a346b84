/*
 * Keeps the local SQLite copy of ledger transactions and answers the searches the ledger screens
 * make. Each transaction is stored whole as Gson JSON, next to its record id, its type and a
 * sortable date text. Queries filter on those columns or on the JSON text, then rebuild LedgerTxn
 * objects from the JSON. Category and description suggestions come from PatientDb's common data,
 * not from this database. init must run before getInstance returns an instance, and the table
 * methods all open the database through the one helper.
 */
package com.alvenix.admin.Ledger.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.alvenix.admin.Ledger.data.LedgerTxn;
import com.alvenix.admin.engine.data.CommonData;
import com.alvenix.admin.engine.db.PatientDb;
import com.alvenix.admin.engine.util.LogUtils;
import com.alvenix.admin.engine.util.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class LedgerDb
{
    public static final String KEY_LEDGER_RECORD_ID = "hospledger_record_id";
    public static final String KEY_LEDGER_TXN_CATEGORY = "hospledger_cat";
    public static final String KEY_LEDGER_TXN_DESCRIPTION = "hospledger_desc";
    public static final String KEY_LEDGER_TXN_TYPE_DES = "hospledger_txntype_desc";
    public static final String KEY_LEDGER_TXN_TYPE = "hospledger_txntype";
    public static final String KEY_LEDGER_JSON = "hospledger_json";
    public static final String KEY_LEDGER_TXN_DATE = "hospledger_txn_date";


    private static final String DATABASE_NAME = "LedgerDB";
    private final LedgerDBOpenHelper mDatabaseOpenHelper;
    private static final String TAG = "LedgerDB";
    /**
     * Set once by init; getInstance returns null before that.
     */
    private static LedgerDb mInstance = null;

    public static synchronized void init(Context context) {
        if (mInstance == null) {
            mInstance = new LedgerDb(context);
        }
    }

    public static LedgerDb getInstance() {

        return mInstance;
    }

    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_LEDGER_DATA = "table_hospledger";
    /**
     * There is no key or unique constraint, so one row per record id holds only because updateTxn
     * deletes before it inserts.
     */
    private static final String CREATE_TABLE_LEDGER_DATA =
            "CREATE TABLE " + TABLE_LEDGER_DATA + " (" +
                    KEY_LEDGER_RECORD_ID + " TEXT ," +
                    KEY_LEDGER_TXN_TYPE + " TEXT ," +
                    KEY_LEDGER_JSON + " TEXT ," +
                    KEY_LEDGER_TXN_DATE + " DATETIME " + ")";

    /**
     * This table and the category table are only created and emptied here; nothing in this class
     * writes to them or reads them.
     */
    private static final String TABLE_LEDGER_DESCRIPTION = "hospledger_desc";
    private static final String CREATE_TABLE_LEDGER_DESCRIPTION =
            "CREATE TABLE " + TABLE_LEDGER_DESCRIPTION + " (" +
                    KEY_LEDGER_TXN_TYPE_DES + " TEXT ," +
                    KEY_LEDGER_TXN_DESCRIPTION + " TEXT )";

    private static final String TABLE_LEDGER_CATEGORY = "table_hospledger_cat";
    private static final String CREATE_TABLE_LEDGER_CATEGORY =
            "CREATE TABLE " + TABLE_LEDGER_CATEGORY + " (" +
                    KEY_LEDGER_TXN_CATEGORY + " TEXT )";

        private SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
    public LedgerDb(Context context)
    {
        mDatabaseOpenHelper = new LedgerDBOpenHelper(context);
    }

    /**
     * Empties all three tables but keeps their schema.
     */
    public void clearAllledger()
    {
        SQLiteDatabase db = mDatabaseOpenHelper.getReadableDatabase();
            db.execSQL("DELETE FROM "+ TABLE_LEDGER_DATA + "");
            db.execSQL("DELETE FROM "+ TABLE_LEDGER_CATEGORY + "");
            db.execSQL("DELETE FROM "+ TABLE_LEDGER_DESCRIPTION + "");

    }

    /**
     * Upserts one transaction: any row with the same _id is deleted, then a fresh row is inserted,
     * so a transaction synced twice ends up stored once. The date column uses yyyy-MM-dd HH:mm:ss.
     * Its fields are fixed width with the largest unit first, so text order matches time order for
     * the BETWEEN and ORDER BY in getLedgerTxnListByDate.
     */
    public void updateTxn(LedgerTxn ledgerTxn)
    {
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                Locale.US);

        SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
        db.delete(TABLE_LEDGER_DATA, KEY_LEDGER_RECORD_ID + " = ?", new String[]{String.valueOf(ledgerTxn.get_id())});

        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_LEDGER_RECORD_ID, ledgerTxn.get_id());
        initialValues.put(KEY_LEDGER_TXN_TYPE, ledgerTxn.getTxType());
        // The JSON uses the server's date format, so the read methods can parse it back with the
        // same Gson setup.
        initialValues.put(KEY_LEDGER_JSON, gson.toJson(ledgerTxn));
        initialValues.put(KEY_LEDGER_TXN_DATE, Utils.sdfformat(dateFormat, ledgerTxn.getTxDate()));

        db.insert(TABLE_LEDGER_DATA, null, initialValues);


    }

    /**
     * Matches are substrings in any case (names made here are upper-case). An empty searchTxt
     * returns every category, and a null one throws.
     */
    public ArrayList<String> getCategoryList(String searchTxt)
    {

        ArrayList<String > categoryList = new ArrayList<>();

        // Category names come from PatientDb common data of type ET_CATEGORY, read fresh on each
        // call.
        List<CommonData> allCategoryList = PatientDb.getInstance().getAllCommonData("ET_CATEGORY");
        for (CommonData commonData : allCategoryList)
        {
            if(commonData.getGeneric1().toUpperCase().contains(searchTxt.toUpperCase()))
                categoryList.add(commonData.getGeneric1());
         }

        return categoryList;
    }

    /**
     * Matches the same way as getCategoryList, but over ET_SUBCATEGORY entries: a substring in any
     * case, with empty text returning all entries and null throwing.
     */
    public ArrayList<String> getDescriptionList(String searchTxt)
    {

        ArrayList<String > descriptionList = new ArrayList<>();

        List<CommonData> allSubCategoryList = PatientDb.getInstance().getAllCommonData("ET_SUBCATEGORY");
        for (CommonData commonData : allSubCategoryList)
        {
            if(commonData.getGeneric1().toUpperCase().contains(searchTxt.toUpperCase()))
                descriptionList.add(commonData.getGeneric1());
        }

        return descriptionList;

    }

    /**
     * Filters the stored rows: searchTxt anywhere in the JSON text, an inclusive date range only
     * when both dates are given, txType unless it is -1, and a row cap only when limit is above
     * zero. Results come newest first, and equal dates are ordered by record id descending.
     * Example: txType 2, limit 20 and no dates add AND hospledger_txntype = 2 and LIMIT 20, with
     * no BETWEEN clause.
     */
    public List<LedgerTxn> getLedgerTxnListByDate(String searchTxt, Date startdate, Date endDate, int txType, int limit) {

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                Locale.US);

        // the search text is bound as an argument
        String selectQuery = " WHERE " + KEY_LEDGER_JSON + " LIKE ?" + "  ";

        String dateQuery = "";

        if (startdate != null && endDate != null) {
            // The bounds pass through Utils.beginOfDay and endOfDay, then are written in the
            // stored-date text format so BETWEEN compares like with like.
            Date sdate = Utils.beginOfDay(startdate);
            Date edate = Utils.endOfDay(endDate);
            dateQuery = " AND " + KEY_LEDGER_TXN_DATE + " BETWEEN " + "'" + Utils.sdfformat(dateFormat, sdate) + "'" + " AND " + "'" + Utils.sdfformat(dateFormat, edate) + "'" + " ";
        }

        String allTxTypes = (txType == -1) ? "" : " AND " + KEY_LEDGER_TXN_TYPE + " = " + txType;
        String txnQuery = "SELECT " + KEY_LEDGER_JSON + " FROM " + TABLE_LEDGER_DATA + selectQuery + dateQuery + allTxTypes + " ORDER BY  " + KEY_LEDGER_TXN_DATE + " DESC " + "," + KEY_LEDGER_RECORD_ID + " DESC " + " " + (limit > 0 ? " LIMIT " + limit : "");
        LogUtils.d("Ledger4", " Select Query:" + txnQuery + " Date:" + dateQuery);
        List<LedgerTxn> ledgerTxnList = new ArrayList<LedgerTxn>();


        SQLiteDatabase db = mDatabaseOpenHelper.getReadableDatabase();
        // The search matches the raw JSON, so text that appears only in keys or numbers also
        // matches, and SQLite's LIKE ignores ASCII case. An empty searchTxt becomes %% and keeps
        // every row that has JSON.
        Cursor cursor = db.rawQuery(txnQuery, new String[]{"%" + searchTxt + "%"});
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();


        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                LedgerTxn txn = gson.fromJson(cursor.getString(cursor.getColumnIndex(KEY_LEDGER_JSON)),
                        new TypeToken<LedgerTxn>() {}.getType());
                ledgerTxnList.add(txn);

                LogUtils.d("Ledger4", " date:" + Utils.sdfformat(dateFormat, txn.getTxDate()));

            } while (cursor.moveToNext());
        }
        cursor.close();

        return ledgerTxnList;
    }

    /**
     * Returns the transaction with this record id, or null when no row matches.
     */
    public LedgerTxn getLedgerTxnByRecordId(String recordId) {

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                Locale.US);

        String selectQuery = " WHERE " + KEY_LEDGER_RECORD_ID + " = ?";

         String txnQuery = "SELECT " + KEY_LEDGER_JSON + " FROM " + TABLE_LEDGER_DATA + selectQuery;
        LogUtils.d("Ledger4", " Select Query:" + txnQuery + " Date:" );
            LedgerTxn txn = null;

        SQLiteDatabase db = mDatabaseOpenHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(txnQuery, new String[]{String.valueOf(recordId)});
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();


        // only the first matching row is read
        if (cursor.moveToFirst()) {
             txn = gson.fromJson(cursor.getString(cursor.getColumnIndex(KEY_LEDGER_JSON)),
                        new TypeToken<LedgerTxn>() {}.getType());


                LogUtils.d("Ledger4", " date:" + Utils.sdfformat(dateFormat, txn.getTxDate()));

        }
        cursor.close();

        return txn;
    }
    private static class LedgerDBOpenHelper extends SQLiteOpenHelper
    {

        private SQLiteDatabase mDatabase;
        private final Context mHelperContext;

        LedgerDBOpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            mHelperContext = context;
        }

        /**
         * Runs only when the database file does not exist yet, and creates all three tables.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            mDatabase = db;
            mDatabase.execSQL(CREATE_TABLE_LEDGER_DATA);
            mDatabase.execSQL(CREATE_TABLE_LEDGER_DESCRIPTION);
            mDatabase.execSQL(CREATE_TABLE_LEDGER_CATEGORY);

        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            LogUtils.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);
            // Any upgrade from version 1 drops all three tables and recreates them empty, so every
            // stored ledger row is lost.
            if (oldVersion < 2) {

                db.execSQL("DROP TABLE IF EXISTS " + TABLE_LEDGER_DATA);
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_LEDGER_DESCRIPTION);
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_LEDGER_CATEGORY);
                onCreate(db);
            }
        }
    }

}
