/*
 * Stores the pharmacy module's data in one local SQLite database of six tables: suppliers,
 * medicines, stock purchases, one row per purchased medicine, patient purchases, and available
 * stock. Each write method deletes any row with the same record id and inserts a fresh one. That
 * row holds a few uppercased or formatted columns for searching next to a Gson JSON copy of the
 * whole object, and most reads select that JSON column and rebuild the objects with a Gson that
 * uses the same date pattern. Callers must run init once with a Context before getInstance returns
 * anything. The nested open helper creates all tables and rebuilds them on upgrade.
 */
package com.alvenix.admin.Pharmacy.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.alvenix.admin.Pharmacy.data.PharmaAvailableStock;
import com.alvenix.admin.Pharmacy.data.PharmacyMedicine;
import com.alvenix.admin.Pharmacy.data.PharmacyPatientPurchaseLedger;
import com.alvenix.admin.Pharmacy.data.PharmacyStockPurchaseLedger;
import com.alvenix.admin.Pharmacy.data.PharmacySupplier;
import com.alvenix.admin.common.SyncTimer;
import com.alvenix.admin.engine.LocalStorage;
import com.alvenix.admin.engine.util.LogUtils;
import com.alvenix.admin.engine.util.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Process-wide data access object; the static init and getInstance pair keeps a single shared
 * instance, while the public constructor still allows separate ones.
 */
public class PharmaDb {
    /**
     * Shared instance set by the first init call; getInstance returns null until then.
     */
    private static PharmaDb mInstance;
    /**
     * Gives out the readable and writable SQLiteDatabase handles that every query and write below
     * goes through.
     */
    private final PharmaDBOpenHelper mDatabaseOpenHelper;
    private SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");


    /**
     * Builds only the open helper; the database file is opened or created later, on the first
     * getReadableDatabase or getWritableDatabase call.
     */
    public PharmaDb(Context context) {
        mDatabaseOpenHelper = new PharmaDBOpenHelper(context);
    }

    /**
     * Synchronized so two threads calling init at the same time cannot both see null and build two
     * instances; later calls keep the first instance and ignore their Context.
     */
    public static synchronized void init(Context context) {
        if (mInstance == null) {
            mInstance = new PharmaDb(context);
        }

    }

    /**
     * Not synchronized and does no lazy creation, so it returns null if init has not run yet.
     */
    public static PharmaDb getInstance() {
        return mInstance;
    }

    /**
     * Replaces the patient purchase row keyed by getPatPurTxnId: the delete first removes any
     * earlier copy, so repeated saves of the same transaction leave one row, provided all writes
     * come through here.
     */
    public long updatePatPurchase(PharmacyPatientPurchaseLedger patientPurchase) {
        // Date column text uses the same pattern as the BETWEEN bounds built in the date-range
        // readers; because this pattern is zero-padded from year down to second, comparing the
        // text in order matches comparing the times.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        // The JSON date pattern must match the one in every reader below, or stored dates would
        // fail to parse when rows are rebuilt.
        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                .create();
        SQLiteDatabase db=mDatabaseOpenHelper.getWritableDatabase();
        // Deleting by the new object's own id turns this delete-and-insert pair into an upsert;
        // the two calls are not wrapped in a transaction.
        db.delete(TABLE_PHARMA_PAT_PURCHASE_DATA, KEY_PHARMA_PAT_PURCHASE_RECORD_ID + " = ?",
                new String[]{String.valueOf(patientPurchase.getPatPurTxnId())});
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_PHARMA_PAT_PURCHASE_RECORD_ID, patientPurchase.getPatPurTxnId());
        initialValues.put(KEY_PHARMA_PAT_PURCHASE_PATNAME, patientPurchase.getPatName());
        initialValues.put(KEY_PHARMA_PAT_PURCHASE_PATID, patientPurchase.getPatId());
        // Stores the purchase date as formatted text so the range queries can compare it as a
        // string.
        initialValues.put(KEY_PHARMA_PAT_PURCHASE_DATE, Utils.sdfformat(df, patientPurchase.getPurchaseDate()));
        initialValues.put(KEY_PHARMA_PAT_PURCHASE_JSON, gson.toJson(patientPurchase));
        // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails.
        return db.insert(TABLE_PHARMA_PAT_PURCHASE_DATA, null, initialValues);

    }
    /**
     * Returns whole patient purchases, newest record id first, limited to a date range only when
     * both dates are given; with either date null, every row is returned.
     */
    public List<PharmacyPatientPurchaseLedger> getPharmaPurchaseListByDate(Date startDate,Date endDate) {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        String selectQuery = "";
        String date = "";
        // Both bounds must be present; a single date is ignored rather than used as an open-ended
        // range.
        if (startDate!=null && endDate!=null)
        {
            startDate = Utils.beginOfDay(startDate);
            endDate = Utils.endOfDay(endDate);
            // The bounds go through Utils.beginOfDay and Utils.endOfDay and are formatted with the
            // same pattern used at insert time, and BETWEEN includes both ends, so a row stamped
            // exactly on either bound is returned.
            date =" WHERE "+KEY_PHARMA_PAT_PURCHASE_DATE+" BETWEEN '"+Utils.sdfformat(df,startDate)+"' AND '"+Utils.sdfformat(df,endDate)+"' ";

        }


        // The record id column is TEXT, so DESC orders ids as strings: "9" sorts before "10"
        // because the character 9 is greater than 1.
        selectQuery = "SELECT " + KEY_PHARMA_PAT_PURCHASE_JSON
                + " FROM "
                + TABLE_PHARMA_PAT_PURCHASE_DATA + date +" ORDER BY  "+KEY_PHARMA_PAT_PURCHASE_RECORD_ID+" DESC  " ;
        LogUtils.d("Raghu4"," Select Query:"+selectQuery + " Date:"+date);
        List<PharmacyPatientPurchaseLedger> purchaseRecordList = new ArrayList<PharmacyPatientPurchaseLedger>();
        Cursor cursor = mDatabaseOpenHelper.getReadableDatabase().rawQuery(selectQuery, null);
        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                .create();
        // moveToFirst returns false on an empty result, which skips the loop and returns an empty
        // list.
        if (cursor.moveToFirst()) {
            do {
                PharmacyPatientPurchaseLedger purchaseRecord = gson.fromJson(cursor.getString(cursor.getColumnIndex(KEY_PHARMA_PAT_PURCHASE_JSON)), new TypeToken<PharmacyPatientPurchaseLedger>() {
                }.getType());
                purchaseRecordList.add(purchaseRecord);
                LogUtils.d("Raghu4"," date:"+Utils.sdfformat(df,purchaseRecord.getPurchaseDate()));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return purchaseRecordList;
    }
    /**
     * Returns just the patient name column for the same range filter and order as
     * getPharmaPurchaseListByDate, one entry per purchase row, so a patient with three purchases
     * appears three times.
     */
    public List<String> getPharmaPatNameListByDate(Date startDate,Date endDate) {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        String selectQuery = "";
        String date = "";
        if (startDate!=null && endDate!=null)
        {
            startDate = Utils.beginOfDay(startDate);
            endDate = Utils.endOfDay(endDate);
            date =" WHERE "+KEY_PHARMA_PAT_PURCHASE_DATE+" BETWEEN '"+Utils.sdfformat(df,startDate)+"' AND '"+Utils.sdfformat(df,endDate)+"' ";

        }


        selectQuery = "SELECT " + KEY_PHARMA_PAT_PURCHASE_PATNAME
                + " FROM "
                + TABLE_PHARMA_PAT_PURCHASE_DATA + date +" ORDER BY  "+KEY_PHARMA_PAT_PURCHASE_RECORD_ID+" DESC " ;

        List<String> purchaseRecordList = new ArrayList<String>();
        Cursor cursor = mDatabaseOpenHelper.getReadableDatabase().rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
                String purchaseRecord = cursor.getString(cursor.getColumnIndex(KEY_PHARMA_PAT_PURCHASE_PATNAME));
                purchaseRecordList.add(purchaseRecord);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return purchaseRecordList;
    }
    /**
     * Same filter and order as the name list, but reads the patient id column, so its entries line
     * up position by position with getPharmaPatNameListByDate for the same arguments.
     */
    public List<String> getPharmaPatIdListByDate(Date startDate,Date endDate) {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        String selectQuery = "";
        String date = "";
        if (startDate!=null && endDate!=null)
        {
            startDate = Utils.beginOfDay(startDate);
            endDate = Utils.endOfDay(endDate);
            date =" WHERE "+KEY_PHARMA_PAT_PURCHASE_DATE+" BETWEEN '"+Utils.sdfformat(df,startDate)+"' AND '"+Utils.sdfformat(df,endDate)+"' ";

        }


        selectQuery = "SELECT " + KEY_PHARMA_PAT_PURCHASE_PATID
                + " FROM "
                + TABLE_PHARMA_PAT_PURCHASE_DATA + date +" ORDER BY  "+KEY_PHARMA_PAT_PURCHASE_RECORD_ID+" DESC " ;

        List<String> purchaseRecordList = new ArrayList<String>();
        Cursor cursor = mDatabaseOpenHelper.getReadableDatabase().rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
                String purchaseRecord = cursor.getString(cursor.getColumnIndex(KEY_PHARMA_PAT_PURCHASE_PATID));
                purchaseRecordList.add(purchaseRecord);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return purchaseRecordList;
    }

    /**
     * Looks up purchases by record id through a bound parameter, capped at 50 rows.
     */
    public List<PharmacyPatientPurchaseLedger> getPharmaPatPurListByRecordId(String recordId) {
        String selectQuery = "";
        String categoryQuery = "";
        String[] selectionArgs = null;
        // A null, empty or blank id leaves both the WHERE clause and the arguments unset, so the
        // call returns the 50 purchases with the highest record ids as text.
        if (recordId != null && !recordId.trim().isEmpty())
        {
            categoryQuery =  " WHERE "+KEY_PHARMA_PAT_PURCHASE_RECORD_ID+" = ?  ";
            selectionArgs = new String[]{recordId};
        }

        selectQuery = "SELECT " + KEY_PHARMA_PAT_PURCHASE_JSON
                + " FROM "
                + TABLE_PHARMA_PAT_PURCHASE_DATA + categoryQuery +" ORDER BY  "+KEY_PHARMA_PAT_PURCHASE_RECORD_ID+" DESC " + " LIMIT 50";

        List<PharmacyPatientPurchaseLedger> purchaseRecordList = new ArrayList<PharmacyPatientPurchaseLedger>();
        Cursor cursor = mDatabaseOpenHelper.getReadableDatabase().rawQuery(selectQuery, selectionArgs);
        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                .create();
        if (cursor.moveToFirst()) {
            do {
                PharmacyPatientPurchaseLedger purchaseRecord = gson.fromJson(cursor.getString(cursor.getColumnIndex(KEY_PHARMA_PAT_PURCHASE_JSON)), new TypeToken<PharmacyPatientPurchaseLedger>() {
                }.getType());
                purchaseRecordList.add(purchaseRecord);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return purchaseRecordList;
    }
    /**
     * Free-text search over patient purchases that matches the patient name column or anywhere in
     * the stored JSON, newest 50 by record id; a blank query returns the latest 50.
     */
    public List<PharmacyPatientPurchaseLedger> getPharmaPatPurList(String query1) {
        String selectQuery = "";
        String categoryQuery = "";
        if (query1 != null && !query1.trim().isEmpty())
        {
            // Doubling single quotes keeps the value inside the SQL string literal: a name like
            // O'Neil becomes O''Neil.
            String query2 = query1.replace("'", "''");
            // SQLite LIKE ignores case for ASCII letters by default, and matching the JSON text
            // also hits any other field value, such as an id or amount inside the blob.
            categoryQuery =  " WHERE "+KEY_PHARMA_PAT_PURCHASE_PATNAME+" LIKE '%"+query2+"%' OR "+KEY_PHARMA_PAT_PURCHASE_JSON+" LIKE '%"+query2+"%' ";
        }

        selectQuery = "SELECT " + KEY_PHARMA_PAT_PURCHASE_JSON
                + " FROM "
                + TABLE_PHARMA_PAT_PURCHASE_DATA + categoryQuery +" ORDER BY  "+KEY_PHARMA_PAT_PURCHASE_RECORD_ID+" DESC " + " LIMIT 50";

        List<PharmacyPatientPurchaseLedger> purchaseRecordList = new ArrayList<PharmacyPatientPurchaseLedger>();
        Cursor cursor = mDatabaseOpenHelper.getReadableDatabase().rawQuery(selectQuery, null);
        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                .create();
        if (cursor.moveToFirst()) {
            do {
                PharmacyPatientPurchaseLedger purchaseRecord = gson.fromJson(cursor.getString(cursor.getColumnIndex(KEY_PHARMA_PAT_PURCHASE_JSON)), new TypeToken<PharmacyPatientPurchaseLedger>() {
                }.getType());
                purchaseRecordList.add(purchaseRecord);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return purchaseRecordList;
    }
    /**
     * Returns up to 500 purchases whose patient id equals the argument exactly, newest record id
     * first.
     */
    public List<PharmacyPatientPurchaseLedger> getPharmaPatPurListByPatId(String query1) {
        String selectQuery = "";
        String categoryQuery =  " WHERE "+KEY_PHARMA_PAT_PURCHASE_PATID+" = ?  ";

        selectQuery = "SELECT " + KEY_PHARMA_PAT_PURCHASE_JSON
                + " FROM "
                + TABLE_PHARMA_PAT_PURCHASE_DATA + categoryQuery +" ORDER BY  "+KEY_PHARMA_PAT_PURCHASE_RECORD_ID+" DESC " + " LIMIT 500";

        List<PharmacyPatientPurchaseLedger> purchaseRecordList = new ArrayList<PharmacyPatientPurchaseLedger>();
        // String.valueOf turns a null id into the text "null", which then matches only rows whose
        // id is that literal text.
        Cursor cursor = mDatabaseOpenHelper.getReadableDatabase().rawQuery(selectQuery, new String[]{String.valueOf(query1)});
        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                .create();
        if (cursor.moveToFirst()) {
            do {
                PharmacyPatientPurchaseLedger purchaseRecord = gson.fromJson(cursor.getString(cursor.getColumnIndex(KEY_PHARMA_PAT_PURCHASE_JSON)), new TypeToken<PharmacyPatientPurchaseLedger>() {
                }.getType());
                purchaseRecordList.add(purchaseRecord);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return purchaseRecordList;
    }
    /**
     * Returns the given patient's purchases stamped on the current day, with no row cap.
     */
    public List<PharmacyPatientPurchaseLedger> getPharmaPatPurListByPatIdForToday(String query1) {
        String selectQuery = "";
        String categoryQuery = "";
        String todayQuery = "";
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        Date startDate = new Date();
        startDate = Utils.beginOfDay(startDate);
        // The end bound is taken from the already adjusted start, so both bounds come from the
        // same current day.
        Date endDate = Utils.endOfDay(startDate);
        todayQuery = " AND "+KEY_PHARMA_PAT_PURCHASE_DATE+" BETWEEN '"+Utils.sdfformat(df,startDate)+"' AND '"+Utils.sdfformat(df,endDate)+"' ";
        // The WHERE clause is placed before the date condition in the SQL below, which is why the
        // date part starts with AND.
        categoryQuery =  " WHERE "+KEY_PHARMA_PAT_PURCHASE_PATID+" = ? ";

        selectQuery = "SELECT " + KEY_PHARMA_PAT_PURCHASE_JSON
                + " FROM "
                + TABLE_PHARMA_PAT_PURCHASE_DATA + categoryQuery + todayQuery  +" ORDER BY  "+KEY_PHARMA_PAT_PURCHASE_RECORD_ID+" DESC " ;

        List<PharmacyPatientPurchaseLedger> purchaseRecordList = new ArrayList<PharmacyPatientPurchaseLedger>();
        Cursor cursor = mDatabaseOpenHelper.getReadableDatabase().rawQuery(selectQuery, new String[]{String.valueOf(query1)});
        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                .create();
        if (cursor.moveToFirst()) {
            do {
                PharmacyPatientPurchaseLedger purchaseRecord = gson.fromJson(cursor.getString(cursor.getColumnIndex(KEY_PHARMA_PAT_PURCHASE_JSON)), new TypeToken<PharmacyPatientPurchaseLedger>() {
                }.getType());
                purchaseRecordList.add(purchaseRecord);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return purchaseRecordList;
    }
    /**
     * Removes every supplier row with this id; an unknown id deletes nothing.
     */
    public void deleteSupplier(String id) {
        SQLiteDatabase db=mDatabaseOpenHelper.getWritableDatabase();
        db.delete(TABLE_PHARMA_SUPPLIER_DATA, KEY_PHARMA_SUPPLIER_RECORD_ID + " = ?",
                new String[]{String.valueOf(id)});
    }
    /**
     * Upserts a supplier by getSupplierId, keeping the name column for searching and the JSON for
     * rebuilding.
     */
    public long updateSupplier(PharmacySupplier supplier) {
        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                .create();
        SQLiteDatabase db=mDatabaseOpenHelper.getWritableDatabase();
        db.delete(TABLE_PHARMA_SUPPLIER_DATA, KEY_PHARMA_SUPPLIER_RECORD_ID + " = ?",
                new String[]{String.valueOf(supplier.getSupplierId())});
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_PHARMA_SUPPLIER_RECORD_ID, supplier.getSupplierId());
        initialValues.put(KEY_PHARMA_SUPPLIER_NAME, supplier.getName());
        initialValues.put(KEY_PHARMA_SUPPLIER_JSON, gson.toJson(supplier));
        return db.insert(TABLE_PHARMA_SUPPLIER_DATA, null, initialValues);

    }
    /**
     * Searches suppliers by exact id or partial name; a blank query lists all suppliers, and limit
     * caps the result at 100.
     */
    public List<PharmacySupplier> getPharmaSupplierList(String query1,boolean limit) {
        String selectQuery = "";
        String categoryQuery = "";
        if (query1 != null && !query1.trim().isEmpty())
        {
           String query2 = query1.replace("'", "''");
           // The id must match exactly while the name only needs to contain the query,
           // case-insensitive for ASCII letters under LIKE.
           categoryQuery =  " WHERE "+KEY_PHARMA_SUPPLIER_RECORD_ID+" = '"+query2+"'  OR "+KEY_PHARMA_SUPPLIER_NAME+" LIKE '%"+query2+"%'  ";
        }

        String limitQuery = "";
        // When limit is false no LIMIT clause is added and every matching supplier is returned,
        // ordered by id as text, descending.
        if (limit)
        {
            limitQuery = " LIMIT 100";
        }
        selectQuery = "SELECT " + KEY_PHARMA_SUPPLIER_JSON
                + " FROM "
                + TABLE_PHARMA_SUPPLIER_DATA + categoryQuery +" ORDER BY  "+KEY_PHARMA_SUPPLIER_RECORD_ID+" DESC " + limitQuery;

        List<PharmacySupplier> supplierRecordList = new ArrayList<PharmacySupplier>();
        Cursor cursor = mDatabaseOpenHelper.getReadableDatabase().rawQuery(selectQuery, null);
        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                .create();
        if (cursor.moveToFirst()) {
            do {
                PharmacySupplier supplierRecord = gson.fromJson(cursor.getString(cursor.getColumnIndex(KEY_PHARMA_SUPPLIER_JSON)), new TypeToken<PharmacySupplier>() {
                }.getType());
                supplierRecordList.add(supplierRecord);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return supplierRecordList;
    }
    /**
     * Removes the medicine rows with this id; the available stock rows are not touched here.
     */
    public void deleteMedicine(String id) {
        SQLiteDatabase db=mDatabaseOpenHelper.getWritableDatabase();
        db.delete(TABLE_PHARMA_MEDICINE_DATA, KEY_PHARMA_MEDICINE_RECORD_ID + " = ?",
                new String[]{String.valueOf(id)});
    }
    /**
     * Upserts a medicine by getMedicineId, storing the trimmed, uppercased name and contents as
     * search columns so lookups that uppercase their input can compare them directly.
     */
    public long updateMedicine(PharmacyMedicine medicine) {
        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                .create();
        SQLiteDatabase db=mDatabaseOpenHelper.getWritableDatabase();
        db.delete(TABLE_PHARMA_MEDICINE_DATA, KEY_PHARMA_MEDICINE_RECORD_ID + " = ?",
                new String[]{String.valueOf(medicine.getMedicineId())});
        // A null contents value is kept as SQL NULL; since LIKE on NULL never matches, such a
        // medicine is found only by id or name.
        String contentName = medicine.getContents();
        if (contentName != null)
        {
            contentName = contentName.trim().toUpperCase();
        }
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_PHARMA_MEDICINE_RECORD_ID, medicine.getMedicineId());
        // Only the column is normalised; the JSON keeps the name as given, so rebuilt objects show
        // the original casing.
        initialValues.put(KEY_PHARMA_MEDICINE_NAME, medicine.getMedicineName().trim().toUpperCase());
        initialValues.put(KEY_PHARMA_MEDICINE_CONTENT_NAME, contentName);
        initialValues.put(KEY_PHARMA_MEDICINE_JSON, gson.toJson(medicine));
        LogUtils.d("Raghu555", gson.toJson(medicine));

        return db.insert(TABLE_PHARMA_MEDICINE_DATA, null, initialValues);

    }
    /**
     * Returns the number of medicine rows.
     */
    public int getMedicineDBCount()
    {
        SQLiteDatabase db=mDatabaseOpenHelper.getReadableDatabase();

        String countQuery = "SELECT  COUNT(*) FROM " + TABLE_PHARMA_MEDICINE_DATA;

        Cursor cursor = db.rawQuery(countQuery, null);
        // COUNT(*) always yields exactly one row, even on an empty table, so reading column 0
        // after moveToFirst needs no emptiness check.
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }
    public int getSupplierDBCount()
    {
        SQLiteDatabase db=mDatabaseOpenHelper.getReadableDatabase();

        String countQuery = "SELECT  COUNT(*) FROM " + TABLE_PHARMA_SUPPLIER_DATA;

        Cursor cursor = db.rawQuery(countQuery, null);
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }
    /**
     * True when one row has both this id and this name; the name is uppercased and trimmed to
     * match how updateMedicine stores it.
     */
    public boolean isValidMedicine(String recordId,String medicine)
    {
        SQLiteDatabase db=mDatabaseOpenHelper.getReadableDatabase();

        String countQuery = "SELECT  COUNT(*) FROM " + TABLE_PHARMA_MEDICINE_DATA +" WHERE "
                + KEY_PHARMA_MEDICINE_RECORD_ID + " = ?  AND "+KEY_PHARMA_MEDICINE_NAME+" = ?";

        Cursor cursor = db.rawQuery(countQuery, new String[]{String.valueOf(recordId), medicine.toUpperCase().trim()});
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count > 0;
    }
    /**
     * Searches medicines by exact id, or by partial name or partial contents, both uppercased; a
     * limit of zero or less returns every match.
     */
    public List<PharmacyMedicine> getPharmaMedicineList(String query1,int limit) {
        String selectQuery = "";
        String categoryQuery = "";
        String query2 = query1.replace("'","''").trim().toUpperCase();
        if (query1 != null && !query1.trim().isEmpty())
        {
            // The id comparison uses the query with only quotes doubled and no trim or uppercase,
            // so ids must match as stored, while name and contents use the uppercased, trimmed
            // form.
            categoryQuery =  " WHERE "+KEY_PHARMA_MEDICINE_RECORD_ID+" = '"+query1.replace("'","''")+"'  OR "
                    +KEY_PHARMA_MEDICINE_NAME+" LIKE '%"+query2+"%'  OR "+KEY_PHARMA_MEDICINE_CONTENT_NAME+" LIKE '%"+query2+"%'  ";
        }

        String limitQuery = "";
        // Example: a limit of 20 appends LIMIT 20; a limit of 0 leaves the clause out entirely.
        if (limit > 0)
        {
            limitQuery = " LIMIT "+limit;
        }
        selectQuery = "SELECT " + KEY_PHARMA_MEDICINE_JSON
                + " FROM "
                + TABLE_PHARMA_MEDICINE_DATA + categoryQuery +" ORDER BY  "+KEY_PHARMA_MEDICINE_RECORD_ID+" DESC " + limitQuery;

        List<PharmacyMedicine> medicineRecordList = new ArrayList<PharmacyMedicine>();
        Cursor cursor = mDatabaseOpenHelper.getReadableDatabase().rawQuery(selectQuery, null);
        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                .create();
        if (cursor.moveToFirst()) {
            do {
                PharmacyMedicine medicineRecord = gson.fromJson(cursor.getString(cursor.getColumnIndex(KEY_PHARMA_MEDICINE_JSON)), new TypeToken<PharmacyMedicine>() {
                }.getType());
                medicineRecordList.add(medicineRecord);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return medicineRecordList;
    }
    /**
     * Finds a medicine by exact name after the same trim and uppercase that updateMedicine
     * applies, returning null when none matches.
     */
    public PharmacyMedicine getPharmaMedicine(String name) {
        String selectQuery = "";
        String categoryQuery = " WHERE "+KEY_PHARMA_MEDICINE_NAME+" = '"+name.replace("'","''").trim().toUpperCase()+"'";

        selectQuery = "SELECT " + KEY_PHARMA_MEDICINE_JSON
                + " FROM "
                + TABLE_PHARMA_MEDICINE_DATA + categoryQuery ;

        PharmacyMedicine medicineRecord = null;
        Cursor cursor = mDatabaseOpenHelper.getReadableDatabase().rawQuery(selectQuery, null);
        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                .create();
        // Only the first matching row is used if several medicines share the name.
        if (cursor.moveToFirst()) {
            medicineRecord = gson.fromJson(cursor.getString(cursor.getColumnIndex(KEY_PHARMA_MEDICINE_JSON)), new TypeToken<PharmacyMedicine>() {
             }.getType());

        }
        cursor.close();
        return medicineRecord;
    }

    /**
     * Upserts an available stock row by get_id, copying the contents of the medicine with the same
     * name into both the object and a search column.
     */
    public long updatePharmaAvailableDB(PharmaAvailableStock pharmaAvailableStock) {
        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                .create();
        SQLiteDatabase db=mDatabaseOpenHelper.getWritableDatabase();
        db.delete(TABLE_PHARMA_AVAILABLE, KEY_PHARMA_AVAILABLE_RECORD_ID + " = ?",
                new String[]{String.valueOf(pharmaAvailableStock.get_id())});
        // The medicine lookup goes through getPharmaMedicine by name, so a stock row for a name
        // missing from the medicine table gets empty contents.
        PharmacyMedicine medicine = getPharmaMedicine(pharmaAvailableStock.getMedicineName());
        String medContent = "";
        if (medicine != null)
        {
            medContent = medicine.getContents();
            if (medContent!=null)
            {
                medContent = medContent.toUpperCase().trim();
            }

        }

        // setContents must run before toJson below so the stored JSON carries the same contents as
        // the search column.
        pharmaAvailableStock.setContents(medContent);

        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_PHARMA_AVAILABLE_RECORD_ID, pharmaAvailableStock.get_id());
        initialValues.put(KEY_PHARMA_AVAILABLE_MEDNAME, pharmaAvailableStock.getMedicineName().toUpperCase().trim());
        // The column is declared INTEGER; by SQLite type affinity, a whole-number float is stored
        // as an integer, while a fractional value stays REAL, and the "> 0" filters compare it
        // numerically.
        initialValues.put(KEY_PHARMA_AVAILABLE_QTY, Float.valueOf(pharmaAvailableStock.getAqty()));
        initialValues.put(KEY_PHARMA_AVAILABLE_JSON, gson.toJson(pharmaAvailableStock));
        initialValues.put(KEY_PHARMA_AVAILABLE_MED_CONTENT, medContent);

        return db.insert(TABLE_PHARMA_AVAILABLE, null, initialValues);

    }

    /**
     * Same search as getPharmaAvailableWithZeroAvailable with zero-quantity rows left out.
     */
    public List<PharmaAvailableStock> getPharmaAvailable(String query1,int limit,boolean exact) {
       return getPharmaAvailableWithZeroAvailable(query1,limit,exact,false);
    }
    /**
     * Searches available stock by contents or medicine name and returns the matches sorted by
     * expiry date, latest first.
     */
    public List<PharmaAvailableStock> getPharmaAvailableWithZeroAvailable(String query1,int limit,boolean exact,boolean zeroAvailable) {
        String selectQuery = "";
        String categoryQuery = "";
        String query2 = query1.replace("'", "''");
        String zeroAvailableQty = "";
        // Unless zeroAvailable is set, only rows with quantity above zero are kept; a row at
        // exactly 0 is dropped.
        if (!zeroAvailable)
        {
            zeroAvailableQty =   " AND "+KEY_PHARMA_AVAILABLE_QTY+" > 0  ";
        }

        String matchCondition = " LIKE ";
        String match2 = "'%";
        String matchEnd = "%'";
        // Exact mode switches only the name test from a contains-match to equality; the contents
        // test below stays a contains-match either way.
        if (exact)
        {
            matchCondition = " = " ;
            match2= "'";
            matchEnd = "'";

        }
        // Example: query "para" with exact false gives contents LIKE '%PARA%' OR name LIKE
        // '%PARA%'; with exact true the name part becomes = 'PARA'.
        categoryQuery = " WHERE   ( "+KEY_PHARMA_AVAILABLE_MED_CONTENT+" LIKE '%"+query2.toUpperCase().trim()+"%'  OR "
                + KEY_PHARMA_AVAILABLE_MEDNAME + matchCondition + match2 + query2.toUpperCase().trim() + matchEnd + "  )  ";



        // There is no ORDER BY, so LIMIT keeps whichever matches SQLite returns first, and the
        // expiry sort below only reorders those kept rows.
        selectQuery = "SELECT " + KEY_PHARMA_AVAILABLE_JSON
                + " FROM "
                + TABLE_PHARMA_AVAILABLE +  categoryQuery+zeroAvailableQty+ " LIMIT "+limit;

        List<PharmaAvailableStock> availableStockList = new ArrayList<PharmaAvailableStock>();
        Cursor cursor = mDatabaseOpenHelper.getReadableDatabase().rawQuery(selectQuery, null);
        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                .create();
        if (cursor.moveToFirst()) {
            do {
                PharmaAvailableStock availableStockRecord = gson.fromJson(cursor.getString(cursor.getColumnIndex(KEY_PHARMA_AVAILABLE_JSON)), new TypeToken<PharmaAvailableStock>() {
                }.getType());
                availableStockList.add(availableStockRecord);
            } while (cursor.moveToNext());
        }
        cursor.close();
        // Latest expiry first
        Collections.sort(availableStockList, new Comparator<PharmaAvailableStock>() {
            @Override
            public int compare(PharmaAvailableStock availableStock1, PharmaAvailableStock availableStock2) {
                long expiryTime1 = availableStock1.getExpiryDate().getTime();
                long expiryTime2 =  availableStock2.getExpiryDate().getTime();
                // Example: expiry times 200 and 100 give -1, so the stock expiring at 200 comes
                // first; equal times give 0 and keep their order, since Collections.sort is
                // stable.
                if (expiryTime1 > expiryTime2) {
                    return -1;
                } else if (expiryTime1 < expiryTime2) {
                    return 1;
                }
                return 0;
            }
        });
        return availableStockList;
    }

    /**
     * Returns distinct medicine names in available stock containing the query, uppercased and
     * trimmed, optionally leaving out zero-quantity rows.
     */
    public List<String> getPharmaAvailableMedName(String query1,int limit,boolean zeroAvailable) {
        String selectQuery = "";
        String categoryQuery = "";
        String zeroAvailableQty = "";
        if (!zeroAvailable)
        {
            // The quantity test is placed in front of the name test, so both sit under a single
            // WHERE joined by AND.
            zeroAvailableQty = KEY_PHARMA_AVAILABLE_QTY+" > 0 AND ";
        }

            categoryQuery = " WHERE  "+zeroAvailableQty +KEY_PHARMA_AVAILABLE_MEDNAME + " LIKE '%"
                    + query1.replace("'", "''").toUpperCase().trim() + "%'    ";



        // DISTINCT collapses stock rows that share a name; the LIMIT then counts distinct names,
        // where 0 returns nothing and a negative value means no limit in SQLite.
        selectQuery = "SELECT DISTINCT " + KEY_PHARMA_AVAILABLE_MEDNAME
                + " FROM "
                + TABLE_PHARMA_AVAILABLE +  categoryQuery +  " LIMIT "+limit;

        List<String> availableStockList = new ArrayList<String>();
        Cursor cursor = mDatabaseOpenHelper.getReadableDatabase().rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
                String availableStockRecord = cursor.getString(cursor.getColumnIndex(KEY_PHARMA_AVAILABLE_MEDNAME));
                availableStockList.add(availableStockRecord);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return availableStockList;
    }
    /**
     * Adds up the quantity of every available stock row whose name equals the argument after trim
     * and uppercase; an unknown name gives 0.
     */
    public int getPharmaStockQty(String name) {
        String selectQuery = "";
        String categoryQuery = " WHERE  " + KEY_PHARMA_AVAILABLE_MEDNAME + " = '"
                    + name.replace("'", "''").toUpperCase().trim() + "' ";



        selectQuery = "SELECT " + KEY_PHARMA_AVAILABLE_JSON
                + " FROM "
                + TABLE_PHARMA_AVAILABLE +  categoryQuery ;

        List<PharmaAvailableStock> availableStockList = new ArrayList<PharmaAvailableStock>();
        Cursor cursor = mDatabaseOpenHelper.getReadableDatabase().rawQuery(selectQuery, null);
        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                .create();
        if (cursor.moveToFirst()) {
            do {
                PharmaAvailableStock availableStockRecord = gson.fromJson(cursor.getString(cursor.getColumnIndex(KEY_PHARMA_AVAILABLE_JSON)), new TypeToken<PharmaAvailableStock>() {
                }.getType());
                availableStockList.add(availableStockRecord);
            } while (cursor.moveToNext());
        }
        cursor.close();
        int qty = 0;
        for (int i = 0; i < availableStockList.size() ; i ++)
        {
            PharmaAvailableStock availableStock = availableStockList.get(i);
            // The running total is cast to int at each step, so fractional quantities are cut as
            // they are added: 2.5 then 1.5 gives 2, then 3, not 4.
            qty = (int) (qty + availableStock.getAqty());
        }
        return qty;
    }


    /**
     * Upserts a stock purchase by getStockTransactionId into the purchase table and writes one row
     * per medicine into the per-medicine table, each tagged with the purchase id and status.
     */
    public long updateStock(PharmacyStockPurchaseLedger stock) {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                .create();
        SQLiteDatabase db=mDatabaseOpenHelper.getWritableDatabase();
        db.delete(TABLE_PHARMA_STOCK_DATA, KEY_PHARMA_STOCK_RECORD_ID + " = ?",
                new String[]{String.valueOf(stock.getStockTransactionId())});
        // Clearing the old per-medicine rows first stops a re-saved purchase from keeping lines
        // removed from its medicine list.
        db.delete(TABLE_PHARMA_STOCK_UNWIND_MED_DATA, KEY_PHARMA_STOCK_RECORD_ID + " = ?",
                new String[]{String.valueOf(stock.getStockTransactionId())});
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_PHARMA_STOCK_RECORD_ID, stock.getStockTransactionId());
        initialValues.put(KEY_PHARMA_STOCK_PURCHASE_DATE, Utils.sdfformat(df,stock.getPurchaseDate()));

        initialValues.put(KEY_PHARMA_STOCK_STATUS, stock.getStatus());
        initialValues.put(KEY_PHARMA_STOCK_JSON, gson.toJson(stock));
        // The returned row id is the header insert's; the per-medicine insert results below are
        // not checked.
        long result = db.insert(TABLE_PHARMA_STOCK_DATA, null, initialValues);

        // One row per medicine in the purchase
        for (PharmacyStockPurchaseLedger.PharmaStockMedicine medicine: stock.getMedicines())
        {
            initialValues = new ContentValues();
            initialValues.put(KEY_PHARMA_STOCK_RECORD_ID, stock.getStockTransactionId());
            // Name is uppercased and trimmed so the exact and partial name searches, which
            // uppercase their query, can find it.
            initialValues.put(KEY_PHARMA_STOCK_MEDICINE_NAME, medicine.getMedicineName().toUpperCase().trim());

            initialValues.put(KEY_PHARMA_STOCK_STATUS, stock.getStatus());
            initialValues.put(KEY_PHARMA_STOCK_UNWIND_MEDJSON, gson.toJson(medicine));
            // Expiry is stored as zero-padded text, so the ORDER BY on this column puts earlier
            // expiries first.
            initialValues.put(KEY_PHARMA_STOCK_MED_EXPIRY, Utils.sdfformat(df,medicine.getExpiryDate()));
            db.insert(TABLE_PHARMA_STOCK_UNWIND_MED_DATA, null, initialValues);

        }



        return result;

    }
    /**
     * Returns the purchase with this id rebuilt from its JSON, or null if none; only the first row
     * is read.
     */
    public PharmacyStockPurchaseLedger getPharmaStockListByRecordId(String recordId) {
        String selectQuery = "";


        selectQuery = "SELECT " + KEY_PHARMA_STOCK_JSON
                + " FROM "
                + TABLE_PHARMA_STOCK_DATA +" WHERE "+KEY_PHARMA_STOCK_RECORD_ID+" = ? " ;

        PharmacyStockPurchaseLedger stockRecord = null;
        Cursor cursor = mDatabaseOpenHelper.getReadableDatabase().rawQuery(selectQuery, new String[]{String.valueOf(recordId)});
        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                .create();
        if (cursor.moveToFirst()) {

                stockRecord = gson.fromJson(cursor.getString(cursor.getColumnIndex(KEY_PHARMA_STOCK_JSON)), new TypeToken<PharmacyStockPurchaseLedger>() {
                }.getType());

        }
        cursor.close();
        return stockRecord;
    }
    /**
     * Lists medicine lines of purchases with the given status, optionally narrowed to one purchase
     * id or a partial medicine name, newest 100 by purchase id as text.
     */
    public List<PharmacyStockPurchaseLedger.PharmaStockMedicine> getPharmaStockMedList(String query1,String status) {
        String selectQuery = "";
        String categoryQuery = "";
        if (query1 != null && !query1.trim().isEmpty())
        {
            String query2 = query1.replace("'", "''");
            // The leading AND attaches to the status condition that is always present in the query
            // below.
            categoryQuery =  " AND ( "+KEY_PHARMA_STOCK_RECORD_ID+" = '"+query2+"'  OR "+KEY_PHARMA_STOCK_MEDICINE_NAME+" LIKE '%"+query2.toUpperCase().trim()+"%'  ) ";
        }



        selectQuery = "SELECT " + KEY_PHARMA_STOCK_UNWIND_MEDJSON
                + " FROM "
                + TABLE_PHARMA_STOCK_UNWIND_MED_DATA+" WHERE "+KEY_PHARMA_STOCK_STATUS+" = ? " + categoryQuery+" ORDER BY "
                +KEY_PHARMA_STOCK_RECORD_ID
                +" DESC " + " LIMIT 100";

        List<PharmacyStockPurchaseLedger.PharmaStockMedicine> stockRecordList = new ArrayList<PharmacyStockPurchaseLedger.PharmaStockMedicine>();
        // The status is always bound; String.valueOf makes a null status the text "null", so it
        // matches only that literal value.
        Cursor cursor = mDatabaseOpenHelper.getReadableDatabase().rawQuery(selectQuery, new String[]{String.valueOf(status)});
        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                .create();
        if (cursor.moveToFirst()) {
            do {
                PharmacyStockPurchaseLedger.PharmaStockMedicine stockRecord = gson.fromJson(cursor.getString(cursor.getColumnIndex(KEY_PHARMA_STOCK_UNWIND_MEDJSON)), new TypeToken<PharmacyStockPurchaseLedger.PharmaStockMedicine>() {
                }.getType());
                stockRecordList.add(stockRecord);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return stockRecordList;
    }

    /**
     * No-limit form of getPharmaStockUnwindMedListWithLimit, passing limit 0.
     */
    public List<PharmacyStockPurchaseLedger> getPharmaStockUnwindMedList(String query1,String status,boolean medicine) {
      return getPharmaStockUnwindMedListWithLimit(query1,status,medicine,0);
    }

    /**
     * Lists per-medicine stock rows, optionally filtered by status and by purchase id or medicine
     * name, each wrapped in its own ledger object.
     */
    public List<PharmacyStockPurchaseLedger> getPharmaStockUnwindMedListWithLimit(String query1,String status,boolean exactMatch,int limit) {
        String selectQuery = "";
        String categoryQuery = "";
        // query2 is trimmed and quote-escaped but keeps a null, which leaves the search condition
        // out below.
        String query2 = query1;
        if (query2 != null) {
            query2 = query1.trim().replace("'", "''");
        }

        // The search condition needs WHERE when no status is given and AND when the status
        // condition comes first.
        String addOperator =  " WHERE ";
        if (status != null)
        {
            addOperator =  " AND ";
        }

        // Exact mode compares the uppercased name with equality; otherwise it is a contains-match,
        // and the purchase id test is exact in both modes.
        if (exactMatch) {

            if (query2 != null && !query2.trim().isEmpty()) {
                categoryQuery = addOperator+"  ( " + KEY_PHARMA_STOCK_RECORD_ID + " = '" + query2 + "'  OR " + KEY_PHARMA_STOCK_MEDICINE_NAME + " = '" + query2.toUpperCase().trim() + "'  ) ";
            }
        } else {

            if (query2 != null && !query2.trim().isEmpty()) {
                categoryQuery =addOperator+"  ( " + KEY_PHARMA_STOCK_RECORD_ID + " = '" + query2 + "'  OR " + KEY_PHARMA_STOCK_MEDICINE_NAME + " LIKE '%" + query2.toUpperCase().trim() + "%'  ) ";
            }

        }

        String statusQuery = "";
        String[] statusArgs = null;
        if (status != null)
        {
            statusQuery = " WHERE "+KEY_PHARMA_STOCK_STATUS+" = ? ";
            statusArgs = new String[]{status};
        }
        String limitQuery = "";
        if (limit > 0)
        {
            limitQuery = " LIMIT "+limit ;
        }

        // DESC applies only to the purchase id, so rows sort by name ascending, then earliest
        // expiry, then newest purchase id within equal name and expiry.
        selectQuery = "SELECT * "
                + " FROM "
                + TABLE_PHARMA_STOCK_UNWIND_MED_DATA +statusQuery+ categoryQuery+" ORDER BY  "
                +KEY_PHARMA_STOCK_MEDICINE_NAME + " , "+KEY_PHARMA_STOCK_MED_EXPIRY + " , "+KEY_PHARMA_STOCK_RECORD_ID
                +" DESC  "  + limitQuery;
        LogUtils.d("Raghu2","Query:"+selectQuery);
        List<PharmacyStockPurchaseLedger> stockRecordList = new ArrayList<PharmacyStockPurchaseLedger>();
        Cursor cursor = mDatabaseOpenHelper.getReadableDatabase().rawQuery(selectQuery, statusArgs);
        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                .create();
        if (cursor.moveToFirst()) {

            // Each row becomes a ledger holding just that one medicine
            do {
                // Only the purchase id and one medicine are set on each ledger, so other ledger
                // fields keep their defaults, and a purchase of three medicines comes back as
                // three ledgers.
                PharmacyStockPurchaseLedger stockRecord = new PharmacyStockPurchaseLedger();
                String purId = cursor.getString(cursor.getColumnIndex(KEY_PHARMA_STOCK_RECORD_ID));
                String json = cursor.getString(cursor.getColumnIndex(KEY_PHARMA_STOCK_UNWIND_MEDJSON));
                PharmacyStockPurchaseLedger.PharmaStockMedicine stockMed = gson.fromJson(json, new TypeToken<PharmacyStockPurchaseLedger.PharmaStockMedicine>() {
                }.getType());
                List<PharmacyStockPurchaseLedger.PharmaStockMedicine> medicineList = new ArrayList<PharmacyStockPurchaseLedger.PharmaStockMedicine>();
                medicineList.add(stockMed);
                stockRecord.setStockTransactionId(purId);
                stockRecord.setMedicines(medicineList);
                stockRecordList.add(stockRecord);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return stockRecordList;
    }


    /**
     * Lists stock purchases, optionally filtered by a JSON text search, status and purchase-date
     * range, ordered by purchase date, optionally newest first and capped at 100.
     */
    public List<PharmacyStockPurchaseLedger> getPharmaStockList(String query1,String status,Date startDate,Date endDate,boolean limit1,boolean isSortedByDateLatest) {
        String selectQuery = "";
        String categoryQuery = "";
        String statusQuery = "";
        String dateWhere = "";
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        String orderByDate = "";
        // Without the flag no direction is given, and SQLite then sorts ascending, oldest first.
        if (isSortedByDateLatest)
        {
            orderByDate = " DESC";
        }
        String[] statusArgs = null;
        if (status != null && !status.trim().isEmpty())
        {
            statusQuery =  KEY_PHARMA_STOCK_STATUS+" = ?   ";
            statusArgs = new String[]{status};
        }
        if (query1 != null && !query1.trim().isEmpty())
        {
            // The search matches anywhere in the stored purchase JSON, so it finds ids, supplier
            // details or medicine names alike.
            categoryQuery =    KEY_PHARMA_STOCK_JSON+" LIKE '%"+query1.replace("'", "''")+"%' ";
        }
        String limitQuery = "";
        if (limit1)
        {
            limitQuery = " LIMIT 100";
        }
        if (startDate!=null && endDate!=null) {
            startDate = Utils.beginOfDay(startDate);
            endDate = Utils.endOfDay(endDate);
            dateWhere = KEY_PHARMA_STOCK_PURCHASE_DATE+" BETWEEN '" + Utils.sdfformat(df, startDate) + "' AND '" + Utils.sdfformat(df, endDate) + "' ";

        }
        LogUtils.d("Raghu9", "Query:" + dateWhere);
        // Join the optional conditions with WHERE for the first and AND for the rest
        String addWhere = "";
        // Example: no search, a status and a date range give addWhere "", addAnd " WHERE ", and
        // addAnd1 " AND ", producing WHERE status = ? AND date BETWEEN ...
        if (!categoryQuery.equals(""))
        {
            addWhere = " WHERE " ;
        }
        String addAnd = "";
        if (!statusQuery.equals("")) {
            if (addWhere.equals("")) {
                addAnd = " WHERE ";
            }
            else
            {
                addAnd = " AND " ;
            }
        }
        String addAnd1 = "";
        if (!dateWhere.equals(""))
        {
            if (addWhere.equals("") && addAnd.equals(""))
            {
                addAnd1 = " WHERE ";
            }
            else
            {
                addAnd1 = " AND ";
            }

        }
        // The bound status argument is present exactly when statusQuery is, so the number of
        // placeholders and arguments stays in step.
        selectQuery = "SELECT " + KEY_PHARMA_STOCK_JSON
                + " FROM "
                + TABLE_PHARMA_STOCK_DATA  +addWhere+ categoryQuery+addAnd+statusQuery+addAnd1+dateWhere+" ORDER BY  "+KEY_PHARMA_STOCK_PURCHASE_DATE+""+orderByDate + limitQuery;
        LogUtils.d("Raghu2","Query:"+selectQuery);
        List<PharmacyStockPurchaseLedger> stockRecordList = new ArrayList<PharmacyStockPurchaseLedger>();
        Cursor cursor = mDatabaseOpenHelper.getReadableDatabase().rawQuery(selectQuery, statusArgs);
        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                .create();
        if (cursor.moveToFirst()) {
            do {
                PharmacyStockPurchaseLedger purchaseLedger = gson.fromJson(cursor.getString(cursor.getColumnIndex(KEY_PHARMA_STOCK_JSON)), new TypeToken<PharmacyStockPurchaseLedger>() {
                }.getType());
                stockRecordList.add(purchaseLedger);
                LogUtils.d("Raghu2", "Query result:" + cursor.getString(cursor.getColumnIndex(KEY_PHARMA_STOCK_JSON)));
            }while (cursor.moveToNext());
        }

        cursor.close();
        return stockRecordList;
    }
    /**
     * Returns the purchase with this id rebuilt from JSON, or null; it does the same as
     * getPharmaStockListByRecordId.
     */
    public PharmacyStockPurchaseLedger getPharmaStockById(String recordId) {
        String selectQuery = "";

        selectQuery = "SELECT " + KEY_PHARMA_STOCK_JSON
                + " FROM "
                + TABLE_PHARMA_STOCK_DATA   + " WHERE "+KEY_PHARMA_STOCK_RECORD_ID+" = ? ";
        LogUtils.d("Raghu2","Query:"+selectQuery);


        Cursor cursor = mDatabaseOpenHelper.getReadableDatabase().rawQuery(selectQuery, new String[]{String.valueOf(recordId)});
        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                .create();
        PharmacyStockPurchaseLedger purchaseLedger = null;
        if (cursor.moveToFirst()) {
            purchaseLedger = gson.fromJson(cursor.getString(cursor.getColumnIndex(KEY_PHARMA_STOCK_JSON)), new TypeToken<PharmacyStockPurchaseLedger>() {
            }.getType());
            }

        cursor.close();
        return purchaseLedger;
    }
    /**
     * Empties both stock purchase tables, then the available stock table along with its sync
     * markers.
     */
    public void clearAllStockData()
    {
        SQLiteDatabase db=mDatabaseOpenHelper.getReadableDatabase();
        db.execSQL("DELETE FROM "
                + TABLE_PHARMA_STOCK_DATA );
        db.execSQL("DELETE FROM "
                + TABLE_PHARMA_STOCK_UNWIND_MED_DATA );
        clearStockAvailableDB();
    }
    /**
     * Removes every patient purchase row.
     */
    public void clearAllPatientsBill()
    {
        SQLiteDatabase db=mDatabaseOpenHelper.getReadableDatabase();
        db.execSQL("DELETE FROM "
                + TABLE_PHARMA_PAT_PURCHASE_DATA );

    }
    /**
     * Removes every medicine row; stock rows keep any contents already copied into them.
     */
    public void clearMedicineDb()
    {
        SQLiteDatabase db=mDatabaseOpenHelper.getWritableDatabase();
        db.execSQL("DELETE FROM "
                + TABLE_PHARMA_MEDICINE_DATA );
    }
    /**
     * Removes every supplier row.
     */
    public void clearSupplierDB()
    {
        SQLiteDatabase db=mDatabaseOpenHelper.getWritableDatabase();
        db.execSQL("DELETE FROM "
                + TABLE_PHARMA_SUPPLIER_DATA );
    }
    /**
     * Empties the available stock table and resets its stored sync markers.
     */
    public void clearStockAvailableDB()
    {
        SQLiteDatabase db=mDatabaseOpenHelper.getWritableDatabase();
        db.execSQL("DELETE FROM "
                + TABLE_PHARMA_AVAILABLE );
        // With no stored SyncTimer nothing is reset; otherwise both available-stock markers are
        // nulled and saved back, as onUpgrade also does when it drops this table.
        SyncTimer syncTime = LocalStorage.getInstance().getSyncTime();
        if (syncTime != null)
        {
            syncTime.setLastPharmaStockAvailableSyncTime(null);
            syncTime.setLastPharmaStockAvailableSyncTimeIntermediate(null);
            LocalStorage.getInstance().setSyncTime(syncTime);
        }
    }
    /**
     * Empties all six tables; the available stock table is cleared by clearAllStockData and then
     * once more here.
     */
    public void clearAll()
    {
        clearAllStockData();
        clearAllPatientsBill();
        clearMedicineDb();
        clearSupplierDB();
        clearStockAvailableDB();
    }





    /**
     * Log tag for the upgrade message in the open helper.
     */
    private static final String TAG = "PharmaDB";
    private static final String DATABASE_NAME = "PharmaDB";

    /**
     * Raising this value makes SQLiteOpenHelper call onUpgrade on existing databases when they are
     * next opened.
     */
    private static final int DATABASE_VERSION = 4;


    /**
     * Available stock per row: id, uppercased name, copied medicine contents, quantity and full
     * JSON.
     */
    private static final String TABLE_PHARMA_AVAILABLE = "pharma_availablestock";
    public static final String KEY_PHARMA_AVAILABLE_RECORD_ID = "pharma_available_id";


    public static final String KEY_PHARMA_AVAILABLE_MEDNAME = "pharma_available_med_name";
    public static final String KEY_PHARMA_AVAILABLE_MED_CONTENT = "pharma_available_med_content";
    public static final String KEY_PHARMA_AVAILABLE_QTY = "pharma_available_qty";

    public static final String KEY_PHARMA_AVAILABLE_JSON = "pharma_available_json";

    /**
     * No primary key or unique constraint is declared, so one row per id depends only on the
     * delete-before-insert in updatePharmaAvailableDB.
     */
    private static final String CREATE_TABLE_PHARMA_AVAILABLE = "CREATE TABLE " + TABLE_PHARMA_AVAILABLE + " ("
            + KEY_PHARMA_AVAILABLE_RECORD_ID + " TEXT ,"

            + KEY_PHARMA_AVAILABLE_MEDNAME + " TEXT ,"
            + KEY_PHARMA_AVAILABLE_MED_CONTENT + " TEXT ,"
            + KEY_PHARMA_AVAILABLE_QTY + " INTEGER ,"

            + KEY_PHARMA_AVAILABLE_JSON+ " TEXT )";



    /**
     * Suppliers keyed by record id with a searchable name.
     */
    private static final String TABLE_PHARMA_SUPPLIER_DATA = "pharma_supplier";
    public static final String KEY_PHARMA_SUPPLIER_RECORD_ID = "pharma_supplier_record_id";

    public static final String KEY_PHARMA_SUPPLIER_NAME = "pharma_supplier_name";

    public static final String KEY_PHARMA_SUPPLIER_JSON = "pharma_supplier_json";

    /**
     * Columns hold only id, name and JSON; every other supplier field is read from the JSON.
     */
    private static final String CREATE_TABLE_PHARMA_SUPPLIER_DATA = "CREATE TABLE " + TABLE_PHARMA_SUPPLIER_DATA + " ("
            + KEY_PHARMA_SUPPLIER_RECORD_ID + " TEXT ,"

            + KEY_PHARMA_SUPPLIER_NAME + " TEXT ,"

            + KEY_PHARMA_SUPPLIER_JSON+ " TEXT )";


    /**
     * Medicines with uppercased name and contents columns used by the search methods.
     */
    private static final String TABLE_PHARMA_MEDICINE_DATA = "pharma_medicine";
    public static final String KEY_PHARMA_MEDICINE_RECORD_ID = "pharma_medicine_record_id";

    public static final String KEY_PHARMA_MEDICINE_NAME = "pharma_medicine_name";
    public static final String KEY_PHARMA_MEDICINE_CONTENT_NAME = "pharma_medicine_content_name";
    public static final String KEY_PHARMA_MEDICINE_JSON = "pharma_medicine_json";

    /**
     * No uniqueness on name either, so getPharmaMedicine takes whichever matching row comes first.
     */
    private static final String CREATE_TABLE_PHARMA_MEDICINE_DATA = "CREATE TABLE " + TABLE_PHARMA_MEDICINE_DATA + " ("
            + KEY_PHARMA_MEDICINE_RECORD_ID + " TEXT ," + KEY_PHARMA_MEDICINE_NAME + " TEXT ,"
            + KEY_PHARMA_MEDICINE_CONTENT_NAME + " TEXT ,"
            + KEY_PHARMA_MEDICINE_JSON+ " TEXT )";

    /**
     * Stock purchase headers: id, status, purchase date text and full JSON.
     */
    private static final String TABLE_PHARMA_STOCK_DATA = "pharma_stock";
    public static final String KEY_PHARMA_STOCK_RECORD_ID = "pharma_stock_record_id";

    public static final String KEY_PHARMA_STOCK_PURCHASE_DATE = "pharma_stock_pur_date";
    public static final String KEY_PHARMA_STOCK_STATUS = "pharma_stock_status";
    public static final String KEY_PHARMA_STOCK_JSON = "pharma_stock_json";

    /**
     * DATETIME gives the column NUMERIC affinity in SQLite, but the formatted date text is not a
     * number, so it is kept and compared as text.
     */
    private static final String CREATE_TABLE_PHARMA_STOCK_DATA = "CREATE TABLE " + TABLE_PHARMA_STOCK_DATA
            + " (" + KEY_PHARMA_STOCK_RECORD_ID + " TEXT ,"
            + KEY_PHARMA_STOCK_STATUS + " TEXT ,"
            + KEY_PHARMA_STOCK_PURCHASE_DATE + " DATETIME ,"
            + KEY_PHARMA_STOCK_JSON + " TEXT )";


    /**
     * One row per medicine within a stock purchase, sharing the purchase id and status column
     * names with the header table.
     */
    private static final String TABLE_PHARMA_STOCK_UNWIND_MED_DATA = "pharma_stock_medicine_unwind";
    public static final String KEY_PHARMA_STOCK_MEDICINE_NAME = "pharma_stock_med_name";
    public static final String KEY_PHARMA_STOCK_UNWIND_MEDJSON = "pharma_stock_med_unwind_json";
    public static final String KEY_PHARMA_STOCK_MED_EXPIRY = "pharma_stock_med_exipry";

    /**
     * The expiry column keeps the formatted text written by updateStock and is sorted as text.
     */
    private static final String CREATE_TABLE_PHARMA_STOCK_UNWIND_MED_DATA = "CREATE TABLE " + TABLE_PHARMA_STOCK_UNWIND_MED_DATA
            + " (" + KEY_PHARMA_STOCK_RECORD_ID + " TEXT ,"

            + KEY_PHARMA_STOCK_MEDICINE_NAME + " TEXT ,"
            + KEY_PHARMA_STOCK_STATUS + " TEXT ,"

            + KEY_PHARMA_STOCK_UNWIND_MEDJSON + " TEXT ,"
            + KEY_PHARMA_STOCK_MED_EXPIRY + " DATETIME )";



    /**
     * Patient purchases with name, patient id and date columns for filtering.
     */
    private static final String TABLE_PHARMA_PAT_PURCHASE_DATA = "pharma_patPur";

    public static final String KEY_PHARMA_PAT_PURCHASE_RECORD_ID = "pharma_patPur_record_id";
    public static final String KEY_PHARMA_PAT_PURCHASE_PATNAME = "pharma_patPur_patname";
    public static final String KEY_PHARMA_PAT_PURCHASE_PATID = "pharma_patPur_pat_id";
    public static final String KEY_PHARMA_PAT_PURCHASE_DATE = "pharma_patPur_datestr";

    public static final String KEY_PHARMA_PAT_PURCHASE_JSON = "pharma_patPur_json";

    /**
     * The date column is declared DATETIME but holds the formatted text written by
     * updatePatPurchase.
     */
    private static final String CREATE_TABLE_PHARMA_PAT_PURCHASE_DATA = "CREATE TABLE " + TABLE_PHARMA_PAT_PURCHASE_DATA
            + " (" + KEY_PHARMA_PAT_PURCHASE_RECORD_ID + " TEXT ,"
                  + KEY_PHARMA_PAT_PURCHASE_PATNAME + " TEXT ,"
            + KEY_PHARMA_PAT_PURCHASE_PATID + " TEXT ,"
                + KEY_PHARMA_PAT_PURCHASE_DATE + " DATETIME ,"
            + KEY_PHARMA_PAT_PURCHASE_JSON + " TEXT )";

    /**
     * Creates the six tables on first open and rebuilds them when the stored version is older.
     */
    private static class PharmaDBOpenHelper extends SQLiteOpenHelper {

        private final Context mHelperContext;
        private SQLiteDatabase mDatabase;

        /**
         * Passes the database name and version to SQLiteOpenHelper, which compares the version
         * with the one stored in the file to choose between onCreate and onUpgrade.
         */
        PharmaDBOpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            mHelperContext = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Keeps the handle given during creation; the queries above do not use it and get
            // their handles from the helper instead.
            mDatabase = db;
            // The tables do not reference each other, so the creation order has no effect.
            mDatabase.execSQL(CREATE_TABLE_PHARMA_SUPPLIER_DATA);
            mDatabase.execSQL(CREATE_TABLE_PHARMA_MEDICINE_DATA);
            mDatabase.execSQL(CREATE_TABLE_PHARMA_STOCK_DATA);
            mDatabase.execSQL(CREATE_TABLE_PHARMA_PAT_PURCHASE_DATA);
            mDatabase.execSQL(CREATE_TABLE_PHARMA_STOCK_UNWIND_MED_DATA);
            mDatabase.execSQL(CREATE_TABLE_PHARMA_AVAILABLE);

        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            LogUtils.w(TAG, "Upgrading database from version " + oldVersion + " to "
                    + newVersion);
            // With DATABASE_VERSION at 4, onUpgrade only runs for files older than 4, and each
            // such upgrade drops all six tables and their data; after a later bump, a version-4
            // file would skip this block and keep its tables unchanged.
            if (oldVersion < 4) {
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_PHARMA_SUPPLIER_DATA);
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_PHARMA_MEDICINE_DATA);
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_PHARMA_STOCK_DATA);
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_PHARMA_PAT_PURCHASE_DATA);
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_PHARMA_STOCK_UNWIND_MED_DATA);
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_PHARMA_AVAILABLE);
                // The sync markers are reset together with the dropped available stock table, as
                // in clearStockAvailableDB.
                SyncTimer syncTime = LocalStorage.getInstance().getSyncTime();
                if (syncTime != null)
                {
                    syncTime.setLastPharmaStockAvailableSyncTime(null);
                    syncTime.setLastPharmaStockAvailableSyncTimeIntermediate(null);
                    LocalStorage.getInstance().setSyncTime(syncTime);
                }
                // Recreates the empty tables with the current schema on the same handle.
                onCreate(db);
            }
        }
    }


}
