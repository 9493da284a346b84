/*
 * Keeps the app's local data in one SQLite database. It holds patients, staff, per-slot doctor
 * appointment rows, patient appointment print rows, medical report templates and records, vital
 * signs and their templates, nurses, and generic JSON records. A process-wide instance is made by
 * init and fetched by getInstance, and all database access goes through the private
 * PatientOpenHelper, which creates the eleven tables and rebuilds them on a version upgrade. Many
 * writers replace rather than update, deleting the rows that match a record's key before
 * inserting, and many records are stored as Gson JSON text that readers decode again. Doctor
 * appointments are flattened into one row per slot with a computed token time, which
 * createmDateApppointmentMap and getBillingData turn back into objects.
 */
package com.alvenix.admin.engine.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.alvenix.admin.BillingSystem.HospBilling;
import com.alvenix.admin.BillingSystem.billPat;
import com.alvenix.admin.billing.BillingData;
import com.alvenix.admin.engine.LocalStorage;
import com.alvenix.admin.engine.data.CommonData;
import com.alvenix.admin.engine.data.Doctor;
import com.alvenix.admin.engine.data.DoctorAppointment;
import com.alvenix.admin.engine.data.Hospital;
import com.alvenix.admin.engine.data.Nurse;
import com.alvenix.admin.engine.data.Patient;
import com.alvenix.admin.engine.data.PatientAppointment;
import com.alvenix.admin.engine.data.PrintTemplate;
import com.alvenix.admin.engine.print.PrescriptionData;
import com.alvenix.admin.engine.util.LogUtils;
import com.alvenix.admin.engine.util.Utils;
import com.alvenix.admin.medicalreport.PatMedicalReport;
import com.alvenix.admin.vitals.patVitals;
import com.alvenix.admin.vitals.vitalTemplate;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * One instance per process is made by init, though the public constructor can still make more.
 * Every query opens its database through mDatabaseOpenHelper, so instances built with the same
 * Context work on the same PatientDb file.
 */
public class PatientDb{

    private static final String TAG = "PatientDb";

    /**
     * Column names of the Patient table. CREATE_TABLE_PATIENT and every patient reader use these
     * same constants, so renaming one changes the schema, and existing installs then need a
     * DATABASE_VERSION step in onUpgrade.
     */
    public static final String KEY_PAT_NAME = "p_name";
    public static final String KEY_PAT_ACCOUNT = "p_account";
    public static final String KEY_PAT_ADDRESS = "p_address";
    public static final String KEY_PAT_PLACE = "p_place";
    public static final String KEY_PAT_STATE = "p_state";
    public static final String KEY_PAT_PINCODE = "p_pin";
    public static final String KEY_PAT_PHONE = "p_phone";
    public static final String KEY_PAT_GENDER = "p_gender";
    public static final String KEY_PAT_DOB = "p_dob";
    /**
     * Holds the patient's hospital list as Gson JSON text. getPatients and getPatientByMRID search
     * inside this text with LIKE patterns built on the hospId and hospPatId keys.
     */
    public static final String KEY_PAT_HOSPS_JSON = "p_hosps_jason";
    public static final String KEY_PAT_LOCATION = "p_location";
    public static final String KEY_PAT_LOGIN = "p_login";
    /**
     * Columns of the PatientAppo table, which addPatAppo fills and getPatAppo and
     * UpdatePrintStatus read and update for printing.
     */
    public static final String KEY_PAT_APPO_NAME = "p_appo_name";
    public static final String KEY_PAT_APPO_PHONE = "p_appo_phone";
    public static final String KEY_PAT_ID = "p_id";
    /**
     * Same text as KEY_PAT_ID, but it names the patient id column of PatientAppo, a separate
     * table, so the two never clash.
     */
    public static final String KEY_PAT_APPO_ID = "p_id";
    /**
     * UpdatePrintStatus writes a time of day here as HH:mm:ss. The PRINT_DONE column holds the
     * text NO or YES.
     */
    public static final String KEY_PAT_APPO_PRINT_TIME = "p_appo_print_time";
    public static final String KEY_PAT_APPO_PRINT_DONE = "p_appo_print_Status";
    public static final String KEY_PAT_APPO_DOC_ID = "p_doc_id";
    public static final String KEY_PAT_APPO_DOC_NAME = "p_doc_name";
    public static final String KEY_PAT_APPO_DOC_SPL = "p_doc_spl";
    public static final String KEY_PAT_APPO_DATE = "p_appo_date";
    public static final String KEY_PAT_APPO_SLOT_NUM = "p_appo_slot";
    public static final String KEY_PAT_APPO_CONSULT_TYPE = "p_appo_type";
    public static final String KEY_PAT_APPO_APPO = "p_appo";

    /**
     * Both sync constants share one name, and each names an INTEGER column in its own table,
     * Patient or PatientAppo. DocPatient also builds its sync column from KEY_PAT_SYNCED.
     */
    public static final String KEY_PAT_SYNCED = "p_sync";
    public static final String KEY_PAT_APPO_SYNCED = "p_sync";

    /**
     * Staff table columns. getDoctorsFromDB and getDoctorById compare s_type with the literal
     * 'doctor'.
     */
    public static final String KEY_STF_ID = "s_id";
    public static final String KEY_STF_NAME = "s_name";
    public static final String KEY_STF_SPL = "s_spl";
    public static final String KEY_STF_TYPE = "s_type";

    /**
     * DocPatient table columns. Apart from create and drop, only clearAllPaitents touches this
     * table.
     */
    public static final String KEY_DOC_PAT_REF_ID = "dp_rid";
    public static final String KEY_DOC_PAT_PAT_ID = "dp_pid";
    public static final String KEY_DOC_PAT_DOC_ID = "dp_did";
    public static final String KEY_DOC_PAT_SYNCED = "dp_sync";

    /**
     * DoctorAppoSlots columns. Each row is one slot, and addDocAppo copies the appointment-level
     * values (doctor, hospital, date and time range) onto every slot row of that appointment.
     */
    public static final String KEY_DOC_APPO_SLOT_PKID           = "drs_pkid";
    public static final String KEY_DOC_APPO_SLOT_DATE           = "drs_date";
    public static final String KEY_DOC_APPO_SLOT_DAY            = "drs_day";
    public static final String KEY_DOC_APPO_SLOT_MONTH          = "drs_month";
    public static final String KEY_DOC_APPO_SLOT_YEAR           = "drs_year";

    /**
     * Time range id, doctor id, hospital id and the yyyy-MM-dd date together identify one
     * appointment. The delete and update methods filter on date, hospital and doctor, then add
     * time range, slot or patient keys.
     */
    public static final String KEY_DOC_APPO_SLOT_TIME_RANGE_ID                  = "drs_time_range";
    public static final String KEY_DOC_APPO_SLOT_FROM_DATE                      = "drs_from_date";
    public static final String KEY_DOC_APPO_SLOT_TO_DATE                        = "drs_to_date";
    public static final String KEY_DOC_APPO_SLOT_DOC_ID                         = "drs_doc_id";
    public static final String KEY_DOC_APPO_SLOT_DOC_NAME                       = "drs_doc_name";
    public static final String KEY_DOC_APPO_SLOT_DOC_SPL                        = "drs_doc_spl";
    public static final String KEY_DOC_APPO_SLOT_HOSP_ID                        = "drs_hosp";
    public static final String KEY_DOC_APPO_SLOT_HOSP_NAME                      = "drs_hosp_name";
    public static final String KEY_DOC_APPO_SLOT_HOSP_PLACE                     = "drs_hosp_place";
    /**
     * Slot id. It may be null or empty, and addDocAppo then skips the delete by slot id.
     */
    public static final String KEY_DOC_APPO_SLOT_ID                             = "drs_id";

    /**
     * Stored from isNonSlot(). fillAppointmentInfo reads 1 as true and any other value as false.
     */
    public static final String KEY_DOC_APPO_SLOT_NON_SLOT = "drs_is_non_slot";
    public static final String KEY_DOC_APPO_SLOT_MESSAGE = "drs_msg";

    /**
     * Bill details, written by addDocAppo and rewritten by updateDocAppoSlot. A NULL bill id marks
     * a slot as unbilled for getBillOPDPatients and getBillingData.
     */
    public static final String KEY_DOC_APPO_SLOT_PAT_BILL_CONS_FEES            = "drs_pat_bill_cf";
    public static final String KEY_DOC_APPO_SLOT_PAT_BILL_REG_FEES             = "drs_pat_bill_rf";
    public static final String KEY_DOC_APPO_SLOT_PAT_BILL_LOG_USER             = "drs_pat_bill_log_u";
    public static final String KEY_DOC_APPO_SLOT_PAT_BILL_LOG_TIME             = "drs_pat_bill_log";
    public static final String KEY_DOC_APPO_SLOT_PAT_BILL_LOG_USER_ID          = "drs_pat_bill_log_uid";
    public static final String KEY_DOC_APPO_SLOT_PAT_BILL_ID                   = "drs_pat_bill_id";

    public static final String KEY_DOC_APPO_SLOT_NUM                            = "drs_num";
    public static final String KEY_DOC_APPO_SLOT_SCHD_TIME                      = "drs_schd_time";
    public static final String KEY_DOC_APPO_SLOT_CONS_TIME                      = "drs_cons_time";
    public static final String KEY_DOC_APPO_SLOT_ARR_TIME                       = "drs_arr_time";
    public static final String KEY_DOC_APPO_SLOT_DOC_LAST_CONS_DATE             = "drs_doc_last_cons_date";
    /**
     * Token time, kept as yyyy-MM-dd HH:mm:ss text and computed by getTokenTime at insert. That
     * text sorts in time order, so ORDER BY on this column gives queue order.
     */
    public static final String KEY_DOC_APPO_SLOT_TOKEN_TIME                     = "drs_token_time";
    /**
     * Status text. createmDateApppointmentMap and getAppoForTokenDisplay test the literal values
     * 'consulted' and 'arrived'.
     */
    public static final String KEY_DOC_APPO_SLOT_STATUS                         = "drs_status";
    public static final String KEY_DOC_APPO_SLOT_CONS_TYPE                      = "drs_cons_type";
    public static final String KEY_DOC_APPO_SLOT_PAT_ID                         = "drs_pat_id";
    public static final String KEY_DOC_APPO_SLOT_PAT_NAME                       = "drs_pat_name";
    public static final String KEY_DOC_APPO_SLOT_PAT_NOTES                      = "drs_pat_notes";
    public static final String KEY_DOC_APPO_SLOT_PAT_DOB                        = "drs_pat_dob";
    public static final String KEY_DOC_APPO_SLOT_PAT_PHONE                      = "drs_pat_phone";
    public static final String KEY_DOC_APPO_SLOT_PAT_ADDR                       = "drs_pat_addr";
    public static final String KEY_DOC_APPO_SLOT_PAT_GEND                       = "drs_pat_gend";
    public static final String KEY_DOC_APPO_SLOT_PAT_HOSP_ID                    = "drs_pat_hosp_id";

    public static final String KEY_DOC_APPO_SLOT_DOC_CONS_FEES                  = "drs_doc_cons_fees";

    /**
     * Fees paid through the app. getOPDBillDetailsByPatIdAndAppoId picks the CASH+ONLINE payment
     * mode when the consultation amount is above zero.
     */
    public static final String KEY_DOC_APPO_SLOT_PAT_APP_CONS_FEES              = "drs_pat_app_cons_fees";
    public static final String KEY_DOC_APPO_SLOT_PAT_APP_BOOK_FEES              = "drs_pat_app_book_fees";
    /**
     * The patient-booked and marked-deleted flags are stored as 1 or 0 by addDocAppo.
     */
    public static final String KEY_DOC_APPO_SLOT_PAT_APP_PAT_BOOKED             = "drs_pat_app_pat_booked";
    public static final String KEY_DOC_APPO_SLOT_MARKED_DELETE                  = "drs_appo_slot_marked_deleted";
    public static final String KEY_DOC_APPO_SLOT_BOOKED_ON                      = "drs_appo_slot_booked_on";
    /**
     * Appointment type, copied onto each slot row. The value P marks a priority booking in both
     * addDocAppo and fillSlotInfo.
     */
    public static final String KEY_DOC_APPO_SLOT_APPO_TYPE                      = "drs_appo_type";

    /**
     * Calendar id taken from getAppoId(). getBillOPDPatients returns it as the record id, which
     * getOPDBillDetailsByPatIdAndAppoId later matches as appoId.
     */
    public static final String KEY_DOC_APPO_CAL_ID                              = "drs_appo_calid";

    /**
     * The slot's previous visit list as Gson JSON, which fillSlotInfo decodes.
     */
    public static final String KEY_DOC_APPO_PREVIOUS_VISIT_JSON                  = "drs_appo_previous_visit";

    /**
     * PatVitSign columns. The vitals list is JSON, and addVitalSign treats the patient id plus the
     * measured date text as the row key.
     */
    public static final String KEY_PAT_VIT_VITALS_LIST = "pvs_list";
    public static final String KEY_PAT_VIT_SIGN_MEAS_DATE = "pvs_meas_date";
    private static final String KEY_PAT_VIT_SIGN_PAT_ID = "pvs_pat_id";

    /**
     * VitalSignTemplate columns. Templates belong to a doctor id, and a name stays unique per
     * doctor only because addVitalTemplate deletes that name first.
     */
    public static final String KEY_VIT_SIGN_NAME = "vital_name";
    public static final String KEY_VIT_SIGN_UNIT = "vital_unit";
    public static final String KEY_VIT_DOCID = "vital_docid";
    public static final String KEY_VIT_SIGN_DESCR = "vital_descr";

    /**
     * medical_report columns for print templates. addMR_Template and deleteMR_TemplateDB treat
     * doctor, hospital and template type as the key.
     */
    public static final String KEY_MR_DOC_ID = "mr_doc_id";
    public static final String KEY_MR_HOSP_ID = "mr_hosp_id";
    public static final String KEY_MR_TEMPLATE_TYPE = "mr_template_type";
    public static final String KEY_MR_TEMPLATE_CONTENT = "mr_template_content";
    public static final String KEY_MR_DESCRIPTION = "mr_description";

    /**
     * hospPatMRlist columns. Each row holds a patient's medical record as JSON, with the record
     * id, patient id and name copied out for matching and LIKE search.
     */
    public static final String KEY_MR_RECORD_ID = "mr_recordId";
    public static final String KEY_MR_PAT_ID = "mr_patId";
    public static final String KEY_MR_PAT_NAME = "mr_patName";

    public static final String KEY_MR_JSON = "medicalRecjson";

    /**
     * Nurse list rows are keyed by nurse id and hold the whole Nurse as JSON.
     */
    public static final String KEY_NURSE_ID = "nurId";

    public static final String KEY_NURSE_JSON = "nursejson";

    /**
     * common_db_vacc holds any CommonData as JSON, grouped by a datatype string and keyed by
     * record id.
     */
    public static final String KEY_COMMONDB_JSON = "commondb_json";

    public static final String KEY_COMMONDB_DATATYPE = "commondb_datatype";

    public static final String KEY_COMMONDB_RECORDID = "commondb_recordId";

    /**
     * The one helper that opens, creates and upgrades the database. Every query in the class
     * reaches SQLite through it.
     */
    private final PatientOpenHelper mDatabaseOpenHelper;
    /**
     * Set once by init. getInstance returns null until then.
     */
    private static PatientDb mInstance;
    private static final String DATABASE_NAME = "PatientDb";
    private static final String TABLE_PATIENT = "Patient";
    private static final String TABLE_DOC_PATIENT = "DocPatient";
    private static final String TABLE_DOC_APPO_SLOTS = "DoctorAppoSlots";
    private static final String TABLE_STAFF = "Staff";
    private static final String TABLE_PAT_APPO = "PatientAppo";
    private static final String TABLE_PAT_VIT_SIGN = "PatVitSign";
    private static final String TABLE_VIT_SIGN_TEMPLATE = "VitalSignTemplate";
    private static final String TABLE_MEDICAL_REPORT = "medical_report";
    private static final String TABLE_HOSP_PAT_MRLIST = "hospPatMRlist";
    private static final String TABLE_HOSP_NURLIST = "hospLabList";
    private static final String TABLE_COMMON_DB = "common_db_vacc";
    /**
     * onUpgrade keys its steps to the old version. Versions below 23 drop everything, while 23 to
     * 25 rebuild only some tables.
     */
    private static final int DATABASE_VERSION = 26;

    /**
     * s_id is UNIQUE, so inserting an existing id fails and insert returns -1. addStaff deletes
     * the id first to avoid that.
     */
    private static final String CREATE_TABLE_STAFF =
       "CREATE TABLE " + TABLE_STAFF + " ("
            + KEY_STF_ID + " TEXT UNIQUE,"
            + KEY_STF_NAME + " TEXT,"
            + KEY_STF_SPL + " TEXT,"
            + KEY_STF_TYPE + " TEXT"
            + "  )"
            ;

    /**
     * No key or constraint. Pairing deletePatAppo with addPatAppo inside updatePatAppo keeps one
     * row per patient, doctor and date.
     */
    private static final String CREATE_TABLE_PAT_APPO =
        "CREATE TABLE " + TABLE_PAT_APPO + " ("
                + KEY_PAT_APPO_ID + " TEXT,"
                + KEY_PAT_APPO_NAME + " TEXT,"
                + KEY_PAT_APPO_PHONE + " TEXT,"
                + KEY_PAT_APPO_DOC_ID + " TEXT,"
                + KEY_PAT_APPO_DOC_NAME + " TEXT,"
                + KEY_PAT_APPO_DOC_SPL + " TEXT,"
                + KEY_PAT_APPO_DATE + " TEXT,"
                + KEY_PAT_APPO_SLOT_NUM + " TEXT,"
                + KEY_PAT_APPO_CONSULT_TYPE + " TEXT,"
                + KEY_PAT_APPO_APPO + " TEXT,"
                + KEY_PAT_APPO_SYNCED + " INTEGER,"
                + KEY_PAT_APPO_PRINT_TIME + " TEXT,"
                + KEY_PAT_APPO_PRINT_DONE + " TEXT"
                + " )"
                ;

    /**
     * p_id is UNIQUE, so a bare addPatient returns -1 for a known id, which is why updatePatient
     * deletes first. DOB is typed DATETIME but holds yyyy-MM-dd HH:mm:ss text.
     */
    private static final String CREATE_TABLE_PATIENT =
            "CREATE TABLE " + TABLE_PATIENT + " ("
                    + KEY_PAT_ID + " TEXT UNIQUE,"
                    + KEY_PAT_NAME + " TEXT,"
                    + KEY_PAT_ACCOUNT + " TEXT,"
                    + KEY_PAT_LOCATION + " TEXT,"
                    + KEY_PAT_PHONE + " TEXT,"
                    + KEY_PAT_HOSPS_JSON + " TEXT,"
                    + KEY_PAT_GENDER + " TEXT,"
                    + KEY_PAT_ADDRESS + " TEXT,"
                    + KEY_PAT_STATE + " TEXT,"
                    + KEY_PAT_PLACE + " TEXT,"
                    + KEY_PAT_PINCODE + " TEXT,"
                    + KEY_PAT_DOB + " DATETIME,"
                    + KEY_PAT_SYNCED + " INTEGER, "
                    + KEY_PAT_LOGIN + " INTEGER "
                    + " )"
                    ;

    /**
     * drs_pkid is an INTEGER PRIMARY KEY, which SQLite fills with the rowid when addDocAppo leaves
     * it out. Dates are text, with drs_date as yyyy-MM-dd and the times as yyyy-MM-dd HH:mm:ss, so
     * string comparison, BETWEEN and ORDER BY follow time order.
     */
    private static final String CREATE_TABLE_DOC_APPO_SLOTS =
            "CREATE TABLE " + TABLE_DOC_APPO_SLOTS + "("
                    + " " +KEY_DOC_APPO_SLOT_PKID+ " INTEGER PRIMARY KEY "
                    + ","+KEY_DOC_APPO_CAL_ID + " TEXT "
                    + ", "+KEY_DOC_APPO_SLOT_ID+ " TEXT "
                    + ", "+KEY_DOC_APPO_SLOT_DAY+ " INTEGER "
                    + ", "+KEY_DOC_APPO_SLOT_MONTH+ " INTEGER "
                    + ", "+KEY_DOC_APPO_SLOT_YEAR+ " INTEGER "
                    + ", "+KEY_DOC_APPO_SLOT_DOC_ID+ " TEXT "
                    + ", "+KEY_DOC_APPO_SLOT_DOC_NAME+ " TEXT "
                    + ", "+KEY_DOC_APPO_SLOT_DOC_SPL+ " TEXT "
                    + ", "+KEY_DOC_APPO_SLOT_HOSP_ID+ " TEXT "
                    + ", "+KEY_DOC_APPO_SLOT_HOSP_NAME+ " TEXT "
                    + ", "+KEY_DOC_APPO_SLOT_HOSP_PLACE+ " TEXT "
                    + ", "+KEY_DOC_APPO_SLOT_MESSAGE+ " TEXT "
                    + ", "+KEY_DOC_APPO_SLOT_NON_SLOT+ " INTEGER "
                    + ", "+KEY_DOC_APPO_SLOT_DATE+ " DATETIME"
                    + ", "+KEY_DOC_APPO_SLOT_FROM_DATE+ " DATETIME"
                    + ", "+KEY_DOC_APPO_SLOT_TO_DATE+ " DATETIME"
                    + ", "+KEY_DOC_APPO_SLOT_TIME_RANGE_ID+ " DATETIME"
                    + ", "+KEY_DOC_APPO_SLOT_NUM+ " INTEGER"
                    + ","+KEY_DOC_APPO_SLOT_STATUS +" TEXT "
                    + ", "+KEY_DOC_APPO_SLOT_CONS_TYPE+ " TEXT "
                    + ", "+KEY_DOC_APPO_SLOT_SCHD_TIME + " DATETIME"
                    + ", "+KEY_DOC_APPO_SLOT_CONS_TIME + " DATETIME"
                    + ", "+KEY_DOC_APPO_SLOT_ARR_TIME + " DATETIME"
                    + ", "+KEY_DOC_APPO_SLOT_DOC_LAST_CONS_DATE + " DATETIME"
                    + ", "+KEY_DOC_APPO_SLOT_TOKEN_TIME + " DATETIME"
                    + ", "+KEY_DOC_APPO_SLOT_PAT_ID+ " TEXT "
                    + ", "+KEY_DOC_APPO_SLOT_PAT_NAME+ " TEXT "
                    + ", "+KEY_DOC_APPO_SLOT_PAT_NOTES+ " TEXT "
                    + ", "+KEY_DOC_APPO_SLOT_PAT_DOB + " DATETIME"
                    + ", "+KEY_DOC_APPO_SLOT_PAT_PHONE+ " TEXT "
                    + ", "+KEY_DOC_APPO_SLOT_PAT_ADDR+ " TEXT "
                    + ", "+KEY_DOC_APPO_SLOT_PAT_GEND+ " TEXT "
                    + ", "+KEY_DOC_APPO_SLOT_PAT_BILL_ID+ " TEXT "
                    + ", "+KEY_DOC_APPO_SLOT_PAT_BILL_CONS_FEES+ " FLOAT "
                    + ", "+KEY_DOC_APPO_SLOT_PAT_BILL_REG_FEES+ " FLOAT "
                    + ", "+KEY_DOC_APPO_SLOT_PAT_BILL_LOG_TIME+ " DATETIME "
                    + ", "+KEY_DOC_APPO_SLOT_PAT_BILL_LOG_USER_ID+ " TEXT "
                    + ", "+KEY_DOC_APPO_SLOT_PAT_BILL_LOG_USER+ " TEXT "
                    + ", "+KEY_DOC_APPO_SLOT_PAT_APP_CONS_FEES+ " FLOAT "
                    + ", "+KEY_DOC_APPO_SLOT_PAT_APP_BOOK_FEES+ " FLOAT "
                    + ", "+KEY_DOC_APPO_SLOT_DOC_CONS_FEES + " FLOAT"
                    + ", "+KEY_DOC_APPO_SLOT_PAT_APP_PAT_BOOKED + " INTEGER"
                    + ", "+KEY_DOC_APPO_SLOT_MARKED_DELETE + " INTEGER"
                    + ", "+KEY_DOC_APPO_SLOT_BOOKED_ON + " DATETIME"
                    + ", "+KEY_DOC_APPO_SLOT_APPO_TYPE + " TEXT"
                    + ", "+KEY_DOC_APPO_PREVIOUS_VISIT_JSON + " TEXT"
                    + ", "+KEY_DOC_APPO_SLOT_PAT_HOSP_ID + " TEXT"

                    + " )"
                    ;


    /**
     * Row ids come from the INTEGER PRIMARY KEY, and the sync column reuses KEY_PAT_SYNCED.
     */
    private static final String CREATE_TABLE_DOC_PATIENT =
        "CREATE TABLE " + TABLE_DOC_PATIENT + " ("
                + KEY_DOC_PAT_REF_ID + " INTEGER PRIMARY KEY"
                + ","+KEY_DOC_PAT_PAT_ID+ " TEXT "
                + ","+KEY_DOC_PAT_DOC_ID+ " TEXT "
                + ","+KEY_PAT_SYNCED+ " INTEGER "
                + " )"
                ;

    /**
     * No unique key. updateHospNurse removes the nurse id before inserting, which keeps one row
     * per nurse.
     */
    private static final String CREATE_TABLE_HOSP_NURLIST =
            "CREATE TABLE " + TABLE_HOSP_NURLIST + " ("
                    + KEY_NURSE_ID + " TEXT,"
                    + KEY_NURSE_JSON + " TEXT )";


    /**
     * No unique key either. addPATMR_Report calls deletePatMR by record id before each insert.
     */
    private static final String CREATE_TABLE_HOSP_PAT_MRLIST =
            "CREATE TABLE " + TABLE_HOSP_PAT_MRLIST + " ("
                    + KEY_MR_RECORD_ID + " TEXT,"
                    + KEY_MR_PAT_ID + " TEXT,"
                    + KEY_MR_PAT_NAME + " TEXT,"
                    + KEY_MR_JSON + " TEXT )";

    // the first column is named TEXT and has no declared type
    private static final String CREATE_TABLE_VITAL_SIGN_DETAILS =
            "CREATE TABLE " + TABLE_PAT_VIT_SIGN + " ("
                    + " TEXT,"
                    + KEY_PAT_VIT_SIGN_PAT_ID + " TEXT,"
                    + KEY_PAT_VIT_VITALS_LIST + " TEXT,"
                    + KEY_PAT_VIT_SIGN_MEAS_DATE + " TEXT)"
                    ;

    /**
     * No key. addMR_Template deletes rows with the same doctor, hospital and type first, so
     * getMR_Template normally finds at most one row.
     */
    private static final String CREATE_TABLE_MEDICAL_REPORT =
            "CREATE TABLE " + TABLE_MEDICAL_REPORT + " ("
                    + KEY_MR_DOC_ID + " TEXT,"
                    + KEY_MR_HOSP_ID + " TEXT,"
                    + KEY_MR_TEMPLATE_TYPE + " TEXT,"
                    + KEY_MR_DESCRIPTION + " TEXT,"
                    + KEY_MR_TEMPLATE_CONTENT + " TEXT )"
                    ;
    private static final String CREATE_TABLE_VITAL_SIGN_TEMPLATE =
            "CREATE TABLE " + TABLE_VIT_SIGN_TEMPLATE + " ("
                    + KEY_VIT_SIGN_NAME + " TEXT,"
                    + KEY_VIT_SIGN_UNIT + " TEXT,"
                    + KEY_VIT_DOCID + " TEXT,"
                    + KEY_VIT_SIGN_DESCR + " TEXT)"
                    ;

    /**
     * The record id is the PRIMARY KEY, so a second insert with the same id fails. addCommonData
     * deletes that id first.
     */
    private static final String CREATE_TABLE_COMMONDB =
            "CREATE TABLE " + TABLE_COMMON_DB + " ("
                    + KEY_COMMONDB_RECORDID + " TEXT PRIMARY KEY,"
                    + KEY_COMMONDB_DATATYPE + " TEXT,"
                    + KEY_COMMONDB_JSON + " TEXT )"
                    ;


    /**
     * Replaces the stored record that has the same id: it deletes, then inserts the object's Gson
     * JSON along with its id and datatype. Returns the new rowid, or -1 if the insert fails. Dates
     * in the JSON are written in local time with a literal Z, and getAllCommonData parses them
     * with the same pattern, so the two patterns must stay the same.
     */
    public long addCommonData(CommonData commonData){
        Gson gson =  new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
        // Without this delete, the PRIMARY KEY on record id would make the insert fail for a
        // record that already exists.
        db.execSQL("DELETE FROM "+TABLE_COMMON_DB+" WHERE "+KEY_COMMONDB_RECORDID+" = ?", new Object[]{commonData.get_id()});
        ContentValues values = new ContentValues();
        String jsonStr = gson.toJson(commonData);
        LogUtils.d("Samxxx", jsonStr);
        values.put(KEY_COMMONDB_JSON,jsonStr);
        values.put(KEY_COMMONDB_RECORDID,commonData.get_id());
        values.put(KEY_COMMONDB_DATATYPE,commonData.getDatatype());
        return db.insert(TABLE_COMMON_DB, null, values);
    }

    /**
     * Returns every record whose datatype equals the argument exactly, each decoded from its JSON.
     * An unknown type gives an empty list. The query has no ORDER BY, so rows come in whatever
     * order SQLite returns.
     */
    public List<CommonData> getAllCommonData(String datatype){
        String selectQuery = "SELECT "+KEY_COMMONDB_JSON+" FROM "+TABLE_COMMON_DB+" WHERE "+KEY_COMMONDB_DATATYPE+" = ?";
        List<CommonData> commonDataList = new ArrayList<>();
        Gson gson =  new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
        Cursor cursor = mDatabaseOpenHelper.getReadableDatabase().rawQuery(selectQuery, new String[]{datatype});

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                String jsonStr = cursor.getString(cursor.getColumnIndex(KEY_COMMONDB_JSON));
                Type type = new TypeToken<CommonData>() {
                }.getType();
                CommonData commonData = gson.fromJson(jsonStr, type);
                LogUtils.d("Samxx", jsonStr);
                commonDataList.add(commonData);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return commonDataList;
    }

    /**
     * Empties the common table for every datatype. clearCommonDBForDataType removes one type only.
     */
    public void clearCommonDB(){
        SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
        String DELETE_ALL = "DELETE  FROM " + TABLE_COMMON_DB;
        db.execSQL(DELETE_ALL);
    }

    public void clearCommonDBForDataType(String datatype){
        SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
        String DELETE_ALL = "DELETE  FROM " + TABLE_COMMON_DB + " WHERE "+KEY_COMMONDB_DATATYPE+" = ?";
        db.execSQL(DELETE_ALL, new Object[]{datatype});
    }

    /**
     * synchronized so two threads calling at once still make a single instance. Later calls keep
     * the instance built with the first Context.
     */
    public static synchronized void init(Context context) {
        if (mInstance == null) {
            mInstance = new PatientDb(context);
        }
    }

    /**
     * Not synchronized and not lazy, so it returns null if init has not run yet.
     */
    public static PatientDb getInstance() {
        return mInstance;
    }

    /**
     * Constructor
     * @param context The Context within which to work, used to create the DB
     */
    public PatientDb(Context context) {

        // Only builds the helper. The database file is opened and, if needed, created on the first
        // getReadableDatabase or getWritableDatabase call.
        mDatabaseOpenHelper = new PatientOpenHelper(context);
    }

    /**
     * Looks up the print template for one doctor, hospital and type. The loop makes a new template
     * on every row, so with duplicate rows the last one returned wins, and with no row the result
     * is null.
     */
    public PrintTemplate getMR_Template(String docId, String hospId, String template_type){

        PatientDb db = this;
        String selectQuery = "SELECT  * FROM " + TABLE_MEDICAL_REPORT+" WHERE "+KEY_MR_DOC_ID+" = ? AND "+KEY_MR_HOSP_ID+" = ? AND "+KEY_MR_TEMPLATE_TYPE+" = ?";
        PrintTemplate template = null;
        Cursor crss = db.mDatabaseOpenHelper.getReadableDatabase().rawQuery(selectQuery, new String[]{docId, hospId, template_type});
        if (crss.moveToFirst()) {
            do {
                template = new PrintTemplate();
                template.setDocId(crss.getString(crss.getColumnIndex(KEY_MR_DOC_ID)));
                template.setHospId(crss.getString(crss.getColumnIndex(KEY_MR_HOSP_ID)));
                template.setTempType(crss.getString(crss.getColumnIndex(KEY_MR_TEMPLATE_TYPE)));
                template.setDescription(crss.getString(crss.getColumnIndex(KEY_MR_DESCRIPTION)));
                template.setTemplate(crss.getString(crss.getColumnIndex(KEY_MR_TEMPLATE_CONTENT)));
            } while (crss.moveToNext());
        }
        crss.close();
        return template;
    }

    /**
     * Counts templates across every doctor, hospital and type.
     */
    public int medicalTemplateCount(){
        PatientDb db = this;
        Cursor cursor = null;
        String selectQuery = "SELECT  COUNT(*) FROM " + TABLE_MEDICAL_REPORT;
        SQLiteDatabase ss = db.mDatabaseOpenHelper.getReadableDatabase();
        cursor = ss.rawQuery(selectQuery, null);
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    /**
     * Builds the type key from the hospital id: hospital H1 gives H1_PRESCRIPTION_PRINT_TEMPLATE.
     * IsTemplateAvailable then checks for any row of that type, whatever its doctor or hospital
     * columns hold.
     */
    public boolean IsPrescriptionTemplateAvailable(String hospId){
        return IsTemplateAvailable(hospId+"_PRESCRIPTION_PRINT_TEMPLATE");
    }

    /**
     * True when at least one template row has exactly this type.
     */
    public boolean IsTemplateAvailable(String template_type){
        PatientDb db = this;
        Cursor cursor = null;
        String selectQuery = "SELECT  COUNT(*) FROM " + TABLE_MEDICAL_REPORT+" WHERE "+KEY_MR_TEMPLATE_TYPE+" = ?";
        cursor = db.mDatabaseOpenHelper.getReadableDatabase().rawQuery(selectQuery, new String[]{template_type});
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        if(count > 0){
            return true;
        }
        return false;
    }

    /**
     * Searches medical record rows whose patient id starts with query or whose name contains it.
     * Results are sorted by name in descending order and capped at 500 rows. Each result's record
     * id holds the stored record JSON, not the record id column, and its phone is always empty.
     */
    public List<billPat> getMedReportPatients(String query){
        Cursor cr = null;
        String selectQuery = "SELECT  * FROM " + TABLE_HOSP_PAT_MRLIST+" WHERE ("+KEY_MR_PAT_ID+" LIKE ?  OR "+KEY_MR_PAT_NAME+" LIKE ?" +")  "
                +"  ORDER BY "+KEY_MR_PAT_NAME+" DESC LIMIT "+500;
        List<billPat> patList = new ArrayList<billPat>();

        cr = mDatabaseOpenHelper.getReadableDatabase().rawQuery(selectQuery,
                new String[]{query + "%", "%" + query + "%"});

        if (cr.moveToFirst()) {
            do {
                String tittle = cr.getString(cr.getColumnIndex(KEY_MR_PAT_ID));
                billPat pat = new billPat();
                pat.setPatId(tittle);
                pat.setName(cr.getString(cr.getColumnIndex(KEY_MR_PAT_NAME)));
                pat.setPhone("");
                pat.setRecordId(cr.getString(cr.getColumnIndex(KEY_MR_JSON)));
                patList.add(pat);
            } while (cr.moveToNext());
        }
        cr.close();
        return patList;
    }

    /**
     * Removes every row that carries the report's record id.
     */
    public void deletePatMR(PatMedicalReport patMedicalReport){
        String insertQuery = "DELETE FROM "+TABLE_HOSP_PAT_MRLIST
                +" WHERE "+KEY_MR_RECORD_ID+" = ?";
        mDatabaseOpenHelper.getWritableDatabase().execSQL(insertQuery, new Object[]{patMedicalReport.get_id()});

    }

    /**
     * Replaces one medical record: it deletes by record id, looks up the patient for the display
     * name, then inserts the Gson JSON. getPatientDetail returns an empty Patient for an unknown
     * id, so the name column is then null and no exception is raised.
     */
    public long addPATMR_Report(PatMedicalReport patMedicalReport){
        deletePatMR(patMedicalReport);
        Patient pat = getPatientDetail(patMedicalReport.getPatId());
        SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();

        Gson gson =  new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
        String jsonStr = gson.toJson(patMedicalReport);
        ContentValues contentValues = new ContentValues();
        contentValues.put(KEY_MR_RECORD_ID, patMedicalReport.get_id());
        contentValues.put(KEY_MR_PAT_ID, patMedicalReport.getPatId());
        contentValues.put(KEY_MR_PAT_NAME, pat.getName());
        contentValues.put(KEY_MR_JSON, jsonStr);

        return db.insert(TABLE_HOSP_PAT_MRLIST, null, contentValues);
    }

    /**
     * Contains-search on template type or description. An empty query gives the pattern %%, which
     * matches every non-null value. Unlike getMR_Template, it ignores doctor and hospital.
     */
    public List<PrintTemplate> getAllMR_Templates(String query){
        PatientDb db = this;
        Cursor cr = null;
        String selectQuery = "SELECT  * FROM " + TABLE_MEDICAL_REPORT+" WHERE "+KEY_MR_TEMPLATE_TYPE+" LIKE ?  OR "+KEY_MR_DESCRIPTION+" LIKE ? ";
        SQLiteDatabase ss = db.mDatabaseOpenHelper.getReadableDatabase();
        List<PrintTemplate> templateList = new ArrayList<PrintTemplate>();
        LogUtils.d("Samz", "get template called");
        cr = ss.rawQuery(selectQuery, new String[]{"%" + query + "%", "%" + query + "%"});

        if (cr.moveToFirst()) {
            do {
                LogUtils.d("Samz", "get template "+cr.getString(cr.getColumnIndex(KEY_MR_TEMPLATE_TYPE)));
                PrintTemplate template = new PrintTemplate();
                template.setDocId(cr.getString(cr.getColumnIndex(KEY_MR_DOC_ID)));
                template.setHospId(cr.getString(cr.getColumnIndex(KEY_MR_HOSP_ID)));
                template.setTempType(cr.getString(cr.getColumnIndex(KEY_MR_TEMPLATE_TYPE)));
                template.setDescription(cr.getString(cr.getColumnIndex(KEY_MR_DESCRIPTION)));
                template.setTemplate(cr.getString(cr.getColumnIndex(KEY_MR_TEMPLATE_CONTENT)));
                templateList.add(template);
            } while (cr.moveToNext());
        }
        cr.close();
        return templateList;
    }

    /**
     * Replaces by doctor, hospital and type: deleteMR_TemplateDB runs first, so this path leaves
     * one row per key. Returns the rowid, or -1 on failure.
     */
    public long addMR_Template(PrintTemplate template){
        deleteMR_TemplateDB(template);
        LogUtils.d("Samzz", "Add template "+template.getTempType());
        SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_MR_DOC_ID,template.getDocId());
        values.put(KEY_MR_HOSP_ID, template.getHospId());
        values.put(KEY_MR_TEMPLATE_TYPE, template.getTempType());
        values.put(KEY_MR_DESCRIPTION, template.getDescription());
        values.put(KEY_MR_TEMPLATE_CONTENT, template.getTemplate());
        return db.insert(TABLE_MEDICAL_REPORT, null, values);
    }

    /**
     * Replaces by nurse id: it removes the old row, then inserts the whole Nurse as JSON. Returns
     * the rowid, or -1 on failure.
     */
    public long updateHospNurse(Nurse nurse){
        removeHospNurse(nurse.getNurId());
        SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
        Gson gson =  new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
        String json = gson.toJson(nurse);
        ContentValues values = new ContentValues();
        values.put(KEY_NURSE_ID, nurse.getNurId());
        values.put(KEY_NURSE_JSON, json);
        return db.insert(TABLE_HOSP_NURLIST, null, values);
    }

    public void removeHospNurse(String nurId){
        String insertQuery = "DELETE FROM "+TABLE_HOSP_NURLIST
                +" WHERE "+KEY_NURSE_ID+" = ? ;";
        mDatabaseOpenHelper.getWritableDatabase().execSQL(insertQuery, new Object[]{nurId});
    }

    /**
     * A null or empty search lists every nurse. Otherwise the text is matched anywhere in the
     * stored JSON, so it can hit any field's value and also the field names themselves.
     */
    public List<Nurse> getHospNurseList(String search){
        boolean noFilter = search==null||search.isEmpty();
        String selectQuery = "SELECT  * FROM " + TABLE_HOSP_NURLIST+ (noFilter?"":" WHERE "+KEY_NURSE_JSON+" LIKE ? ");
        SQLiteDatabase db = mDatabaseOpenHelper.getReadableDatabase();
        List<Nurse> nurseList = new ArrayList<Nurse>();
        // rawQuery gets null arguments when the statement has no placeholder, which matches the
        // two query shapes built above.
        Cursor cursor = db.rawQuery(selectQuery, noFilter ? null : new String[]{"%" + search + "%"});
        if (cursor.moveToFirst()) {
            do {
                Gson gson =  new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
                String json = cursor.getString(cursor.getColumnIndex(KEY_NURSE_JSON));
                Nurse nur = gson.fromJson(json, new TypeToken<Nurse>() {}.getType());
                nurseList.add(nur);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return nurseList;
    }

    /**
     * Deletes by the same three keys that addMR_Template uses. The bind order doctor, type,
     * hospital follows the placeholders in the statement.
     */
    public void deleteMR_TemplateDB(PrintTemplate template){
        String docId = template.getDocId();
        String hospId = template.getHospId();
        String insertQuery = "DELETE FROM "+TABLE_MEDICAL_REPORT
                +" WHERE "+KEY_MR_DOC_ID+" = ? AND "+KEY_MR_TEMPLATE_TYPE+" = ?"
                +" AND "+KEY_MR_HOSP_ID+" = ?";
        mDatabaseOpenHelper.getWritableDatabase().execSQL(insertQuery, new Object[]{docId, template.getTempType(), hospId});
    }


    /**
     * Inserts one patient row, then adds a contact through Utils.AddContactToDB. The contact call
     * runs even when the insert fails, for example with -1 because the UNIQUE p_id already exists.
     * The hospital list becomes Gson JSON, or a NULL column when the list is null.
     */
    public long addPatient(Patient patient, int synced, ContentResolver resolver) {
        SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        // get the data.

        List<Patient.PatHospital> HospFieldList = patient.getHospitals();
        String jsonHosps = null;
        if( HospFieldList != null ){
            Gson gson =  new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
             jsonHosps = gson.toJson(HospFieldList);
            LogUtils.d("Sam10", jsonHosps);
        }
        values.put(KEY_PAT_HOSPS_JSON, jsonHosps);
        values.put(KEY_PAT_ID, patient.getId());
        values.put(KEY_PAT_NAME, patient.getName());
        values.put(KEY_PAT_PHONE, patient.getPhone());
        values.put(KEY_PAT_ADDRESS, patient.getAddress());
        values.put(KEY_PAT_ACCOUNT, patient.getAccountId());
        values.put(KEY_PAT_PLACE, patient.getPlace());
        values.put(KEY_PAT_PINCODE, patient.getPincode());
        values.put(KEY_PAT_STATE, patient.getState());
        // The registered flag is stored as 1 or 0. countOfRegisteredPatients,
        // isPatientRegisteredInAlvenix and getPatients test for exactly these values.
        values.put(KEY_PAT_LOGIN, (patient.isHasLogin()?1:0));
        values.put(KEY_PAT_GENDER, patient.getGender());
        values.put(KEY_PAT_LOCATION, patient.getLocation());
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

        // DOB is written as yyyy-MM-dd HH:mm:ss text, the same pattern the patient readers parse
        // back.
        values.put(KEY_PAT_DOB, Utils.sdfformat(sdf,patient.getDob()));

        long _id =  db.insert(TABLE_PATIENT, null, values);
        Utils.AddContactToDB(resolver,patient);
        return _id;
    }

    /**
     * True only when the Patient table has zero rows.
     */
    public boolean isPatientsEmpty(){
        Cursor cursor = null;
        String selectQuery = "SELECT  COUNT(*) FROM " + TABLE_PATIENT;
        SQLiteDatabase db = mDatabaseOpenHelper.getReadableDatabase();
        cursor = db.rawQuery(selectQuery, null);
        cursor.moveToFirst();

        int count = cursor.getInt(0);
        cursor.close();
        if(count>0)  return false;

        return true;
    }

    /**
     * Counts patients stored with the login flag 1.
     */
    public int countOfRegisteredPatients(){
        Cursor cursor = null;
        String selectQuery = "SELECT  COUNT(*) FROM " + TABLE_PATIENT+" WHERE "+KEY_PAT_LOGIN+" = 1";
        SQLiteDatabase db = mDatabaseOpenHelper.getReadableDatabase();
        cursor = db.rawQuery(selectQuery, null);
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    /**
     * Clears DocPatient and Patient. Appointment slot rows keep the patient fields copied into
     * them.
     */
    public void clearAllPaitents(){
        SQLiteDatabase db = mDatabaseOpenHelper.getReadableDatabase();
        String DELETE_DOC_PAT = "DELETE FROM "+TABLE_DOC_PATIENT;
        db.execSQL(DELETE_DOC_PAT);
        String DELETE_ALL = "DELETE FROM "+TABLE_PATIENT;
        db.execSQL(DELETE_ALL);
    }

    /**
     * Deletes the patient row by exact id. Related appointment, vitals and medical record rows
     * stay.
     */
    public void deletePaitent(String  patId) {
        SQLiteDatabase db = mDatabaseOpenHelper.getReadableDatabase();
        String DELETE_ALL = "DELETE FROM "+TABLE_PATIENT+" WHERE "+KEY_PAT_ID+" = ?";
        db.execSQL(DELETE_ALL, new Object[]{patId});
    }

    /**
     * Deletes then inserts, because the UNIQUE p_id would make a plain insert fail. The contact
     * call inside addPatient runs again each time.
     */
    public long updatePatient( Patient patient, int synced,ContentResolver resolver) {
        deletePaitent(patient.getId());
        return addPatient(patient, synced,resolver);
    }

    /**
     * Exact phone match, which can return several patients. Each row is mapped to a Patient the
     * same way as in getPatientDetail and getPatients.
     */
    public List<Patient> getPatientByPhone(String query){
        String selectQuery = "SELECT  * FROM " + TABLE_PATIENT+" WHERE "+KEY_PAT_PHONE+" = ?";
        List<Patient> patients = new ArrayList<Patient>();
        Cursor cursor = mDatabaseOpenHelper.getReadableDatabase().rawQuery(selectQuery, new String[]{query});
        if (cursor.moveToFirst()) {
            do {
                Patient patient = new Patient();
                patient.setAccountId(cursor.getString(cursor.getColumnIndex(KEY_PAT_ACCOUNT)));
                patient.setName(cursor.getString(cursor.getColumnIndex(KEY_PAT_NAME)));
                patient.setAddress(cursor.getString(cursor.getColumnIndex(KEY_PAT_ADDRESS)));
                patient.setPhone(cursor.getString(cursor.getColumnIndex(KEY_PAT_PHONE)));
                patient.setId(cursor.getString(cursor.getColumnIndex(KEY_PAT_ID)));
                patient.setPlace(cursor.getString(cursor.getColumnIndex(KEY_PAT_PLACE)));
                patient.setPincode(cursor.getString(cursor.getColumnIndex(KEY_PAT_PINCODE)));
                patient.setState(cursor.getString(cursor.getColumnIndex(KEY_PAT_STATE)));
                patient.setHasLogin(cursor.getInt(cursor.getColumnIndex(KEY_PAT_LOGIN))==1);
                patient.setGender(cursor.getString(cursor.getColumnIndex(KEY_PAT_GENDER)));
                patient.setLocation(cursor.getString(cursor.getColumnIndex(KEY_PAT_LOCATION)));
                // Parsed with the pattern addPatient writes. A text that fails to parse is logged
                // and leaves the DOB unset, and the patient is still returned.
                String dateString = cursor.getString(cursor.getColumnIndex(KEY_PAT_DOB));
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                try {
                    Date date =  sdf.parse(dateString);
                    patient.setDob(date);
                } catch (ParseException e) {
                    LogUtils.e(TAG, "Parsing ISO8601 datetime failed " + e);
                }
                Gson gson =  new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
                String jsonHosps = cursor.getString(cursor.getColumnIndex(KEY_PAT_HOSPS_JSON));
                Type type = new TypeToken<List<Patient.PatHospital>>() {}.getType();
                // Gson returns null for a NULL column, so the hospitals list is then null.
                List<Patient.PatHospital> allHosps = gson.fromJson(jsonHosps, type);
                patient.setHospitals(allHosps);
                patients.add(patient);
            } while (cursor.moveToNext());
        }

        cursor.close();
        return patients;
    }

    /**
     * Finds patients whose hospital JSON holds the current LocalStorage hospital and, after it, a
     * hospPatId exactly equal to query. For example, hospital H1 and query 77 give the pattern
     * %"hospId":"H1"%"hospPatId":"77"%.
     */
    public List<Patient> getPatientByMRID(String query){
        String hospPattern = "%\"hospId\":\""+ LocalStorage.getInstance().getHospital().getHospId()+"\"%\"hospPatId\":\""+query+"\"%";
        LogUtils.d("Sam10", hospPattern);
        String selectQuery = "SELECT  * FROM " + TABLE_PATIENT+" WHERE "+KEY_PAT_HOSPS_JSON+" LIKE ?";
        List<Patient> patients = new ArrayList<Patient>();
        Cursor cursor = mDatabaseOpenHelper.getReadableDatabase().rawQuery(selectQuery, new String[]{hospPattern});
        if (cursor.moveToFirst()) {
            do {
                Patient patient = new Patient();
                patient.setAccountId(cursor.getString(cursor.getColumnIndex(KEY_PAT_ACCOUNT)));
                patient.setName(cursor.getString(cursor.getColumnIndex(KEY_PAT_NAME)));
                patient.setAddress(cursor.getString(cursor.getColumnIndex(KEY_PAT_ADDRESS)));
                patient.setPhone(cursor.getString(cursor.getColumnIndex(KEY_PAT_PHONE)));
                patient.setId(cursor.getString(cursor.getColumnIndex(KEY_PAT_ID)));
                patient.setPlace(cursor.getString(cursor.getColumnIndex(KEY_PAT_PLACE)));
                patient.setPincode(cursor.getString(cursor.getColumnIndex(KEY_PAT_PINCODE)));
                patient.setState(cursor.getString(cursor.getColumnIndex(KEY_PAT_STATE)));
                patient.setHasLogin(cursor.getInt(cursor.getColumnIndex(KEY_PAT_LOGIN))==1);
                patient.setGender(cursor.getString(cursor.getColumnIndex(KEY_PAT_GENDER)));
                patient.setLocation(cursor.getString(cursor.getColumnIndex(KEY_PAT_LOCATION)));
                String dateString = cursor.getString(cursor.getColumnIndex(KEY_PAT_DOB));
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                try {
                    Date date =  sdf.parse(dateString);
                    patient.setDob(date);
                } catch (ParseException e) {
                    LogUtils.e(TAG, "Parsing ISO8601 datetime failed " + e);
                }
                Gson gson =  new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
                String jsonHosps = cursor.getString(cursor.getColumnIndex(KEY_PAT_HOSPS_JSON));
                Type type = new TypeToken<List<Patient.PatHospital>>() {}.getType();
                List<Patient.PatHospital> allHosps = gson.fromJson(jsonHosps, type);
                patient.setHospitals(allHosps);
                patients.add(patient);
            } while (cursor.moveToNext());
        }

        cursor.close();
        return patients;
    }

    /**
     * Returns a Patient with every field unset, never null, when the id is absent. addPATMR_Report
     * therefore gets a null name for an unknown patient.
     */
    public Patient getPatientDetail(String patId){
        String selectQuery = "SELECT  * FROM " + TABLE_PATIENT+" WHERE "+KEY_PAT_ID+"= ?";
        Cursor cursor = mDatabaseOpenHelper.getReadableDatabase().rawQuery(selectQuery, new String[]{patId});
        Patient patient = new Patient();
        if (cursor.moveToFirst()) {
            patient.setAccountId(cursor.getString(cursor.getColumnIndex(KEY_PAT_ACCOUNT)));
            patient.setName(cursor.getString(cursor.getColumnIndex(KEY_PAT_NAME)));
            patient.setAddress(cursor.getString(cursor.getColumnIndex(KEY_PAT_ADDRESS)));
            patient.setPhone(cursor.getString(cursor.getColumnIndex(KEY_PAT_PHONE)));
            patient.setId(cursor.getString(cursor.getColumnIndex(KEY_PAT_ID)));
            patient.setPlace(cursor.getString(cursor.getColumnIndex(KEY_PAT_PLACE)));
            patient.setPincode(cursor.getString(cursor.getColumnIndex(KEY_PAT_PINCODE)));
            patient.setState(cursor.getString(cursor.getColumnIndex(KEY_PAT_STATE)));
            patient.setHasLogin(cursor.getInt(cursor.getColumnIndex(KEY_PAT_LOGIN))==1);
            patient.setGender(cursor.getString(cursor.getColumnIndex(KEY_PAT_GENDER)));
            patient.setLocation(cursor.getString(cursor.getColumnIndex(KEY_PAT_LOCATION)));
            String dateString = cursor.getString(cursor.getColumnIndex(KEY_PAT_DOB));
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                Date date =  sdf.parse(dateString);
                patient.setDob(date);
            } catch (ParseException e) {
                LogUtils.e(TAG, "Parsing ISO8601 datetime failed " + e);
            }
            Gson gson =  new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
            String jsonHosps = cursor.getString(cursor.getColumnIndex(KEY_PAT_HOSPS_JSON));
            Type type = new TypeToken<List<Patient.PatHospital>>() {}.getType();
            List<Patient.PatHospital> allHosps = gson.fromJson(jsonHosps, type);
            patient.setHospitals(allHosps);
        }
        cursor.close();
        return patient;
    }

    /**
     * Returns the hospital-specific patient id for the current LocalStorage hospital, taken from
     * the first list entry whose hospId matches. An unknown patient, a NULL list, a null current
     * hospital id or no match all give the empty string.
     */
    public String getPatientHospID(String patId){
        String selectQuery = "SELECT  "+KEY_PAT_HOSPS_JSON+" FROM " + TABLE_PATIENT+" WHERE "+KEY_PAT_ID+"= ?";
        Cursor cursor = mDatabaseOpenHelper.getReadableDatabase().rawQuery(selectQuery, new String[]{patId});
        String hospPatId = "";
        if (cursor.moveToFirst()) {

                Gson gson =  new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
                String jsonHosps = cursor.getString(cursor.getColumnIndex(KEY_PAT_HOSPS_JSON));
                Type type = new TypeToken<List<Patient.PatHospital>>() {}.getType();
                List<Patient.PatHospital> allHosps = gson.fromJson(jsonHosps, type);
            String hospId = LocalStorage.getInstance().getHospital().getHospId();
            if(allHosps != null && hospId != null) {
                for (Patient.PatHospital hosp : allHosps) {
                    if (hosp.getHospId().equals(hospId)) {
                        hospPatId = hosp.getHospPatId();
                        break;
                    }
                }
            }
        }
        cursor.close();
        return hospPatId;
    }

    /**
     * Free-text patient search, highest id first, at most 50 rows. The name must start with query,
     * and phone, id and address may contain it anywhere. The hospital JSON pattern matches the
     * current hospital followed by a hospPatId that starts with query. The words REGISTERED or NOT
     * REGISTERED, in any letter case, also pull in every patient with login flag 1 or 0.
     */
    public List<Patient> getPatients(String query){
        Cursor cr = null;

        String loginClause;
        if(query != null){
            if(query.toUpperCase().equals("NOT REGISTERED")){
                // The trailing OR joins this test into the bracketed list before the address test,
                // so it widens the match rather than narrowing it.
                loginClause = KEY_PAT_LOGIN+" = 0  OR ";
            }else if(query.toUpperCase().equals("REGISTERED")){
                loginClause = KEY_PAT_LOGIN+" = 1  OR ";
            }else{
                loginClause = "";
            }
        }else {
            loginClause = "";
        }
        // Unlike getPatientByMRID, there is no closing quote after query, so the hospital patient
        // id is a prefix match: query 7 matches 77 and 700.
        String hospPattern = "%\"hospId\":\""+ LocalStorage.getInstance().getHospital().getHospId()+"\"%\"hospPatId\":\""+query+"%";
        String selectQuery = "SELECT  * FROM " + TABLE_PATIENT+" WHERE ("+KEY_PAT_NAME+" LIKE ?  OR "+KEY_PAT_PHONE+" LIKE ?  OR "
                +KEY_PAT_ID+" LIKE ? OR "+KEY_PAT_HOSPS_JSON+" LIKE ? OR "+loginClause
                +KEY_PAT_ADDRESS+" LIKE ?)  "
                +"  ORDER BY "+KEY_PAT_ID+" DESC LIMIT "+50;
        // The order follows the five placeholders: name prefix, phone, id, hospital pattern,
        // address.
        String[] selectionArgs = new String[]{query + "%", "%" + query + "%", "%" + query + "%", hospPattern,
                "%" + query + "%"};
        List<Patient> patients = new ArrayList<Patient>();

        cr = mDatabaseOpenHelper.getReadableDatabase().rawQuery(selectQuery, selectionArgs);

        if (cr.moveToFirst()) {
            do {
                Patient patient = new Patient();
                patient.setAccountId(cr.getString(cr.getColumnIndex(KEY_PAT_ACCOUNT)));
                patient.setName(cr.getString(cr.getColumnIndex(KEY_PAT_NAME)));
                patient.setAddress(cr.getString(cr.getColumnIndex(KEY_PAT_ADDRESS)));
                patient.setPhone(cr.getString(cr.getColumnIndex(KEY_PAT_PHONE)));
                String jsonHosps = cr.getString(cr.getColumnIndex(KEY_PAT_HOSPS_JSON));
                patient.setPlace(cr.getString(cr.getColumnIndex(KEY_PAT_PLACE)));
                patient.setPincode(cr.getString(cr.getColumnIndex(KEY_PAT_PINCODE)));
                patient.setState(cr.getString(cr.getColumnIndex(KEY_PAT_STATE)));
                patient.setHasLogin(cr.getInt(cr.getColumnIndex(KEY_PAT_LOGIN))==1);
                patient.setId(cr.getString(cr.getColumnIndex(KEY_PAT_ID)));
                patient.setGender(cr.getString(cr.getColumnIndex(KEY_PAT_GENDER)));
                patient.setLocation(cr.getString(cr.getColumnIndex(KEY_PAT_LOCATION)));
                String dateString = cr.getString(cr.getColumnIndex(KEY_PAT_DOB));
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                try {
                    Date date =  sdf.parse(dateString);
                    patient.setDob(date);
                } catch (ParseException e) {
                    LogUtils.e(TAG, "Parsing ISO8601 datetime failed " + e);
                }
                Gson gson =  new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
                Type type = new TypeToken<List<Patient.PatHospital>>() {}.getType();
                List<Patient.PatHospital> allHosps = gson.fromJson(jsonHosps, type);
                patient.setHospitals(allHosps);
                patients.add(patient);
            } while (cr.moveToNext());
        }
        cr.close();
        return patients;
    }

    /**
     * Returns the same count that isPatientsEmpty tests, as a number.
     */
    public int getPatientCount(){
        Cursor cursor = null;
        String selectQuery = "SELECT  COUNT(*) FROM " + TABLE_PATIENT;
        SQLiteDatabase db = mDatabaseOpenHelper.getReadableDatabase();
        cursor = db.rawQuery(selectQuery, null);
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    /**
     * Deletes every slot row of one appointment, found by date (formatted yyyy-MM-dd and written
     * into the statement), hospital, doctor and time range.
     */
    public void deleteDocAppo(Date fromDate, String docId, String hospId, String timeRangeId){

        SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String deleteQuery = "DELETE FROM "+TABLE_DOC_APPO_SLOTS+
                " WHERE "
                +KEY_DOC_APPO_SLOT_DATE+" = '"+ Utils.sdfformat(sdf, fromDate)+"' "
                +"AND "+KEY_DOC_APPO_SLOT_HOSP_ID +" = ? "
                +"AND "+KEY_DOC_APPO_SLOT_DOC_ID +" = ? "
                +"AND "+KEY_DOC_APPO_SLOT_TIME_RANGE_ID +" = ?"
                ;
        db.execSQL(deleteQuery, new Object[]{hospId, docId, timeRangeId});

    }

    /**
     * Deletes one patient's rows within an appointment. A null patId binds NULL, and = NULL is
     * never true in SQL, so nothing is removed in that case.
     */
    public void deleteDocAppoByPatId(Date fromDate, String docId, String hospId, String timeRangeId, String patId){

        SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String deleteQuery = "DELETE FROM "+TABLE_DOC_APPO_SLOTS+
                " WHERE "
                +KEY_DOC_APPO_SLOT_DATE+" = '"+ Utils.sdfformat(sdf, fromDate)+"' "
                +"AND "+KEY_DOC_APPO_SLOT_HOSP_ID +" = ? "
                +"AND "+KEY_DOC_APPO_SLOT_DOC_ID +" = ? "
                +"AND "+KEY_DOC_APPO_SLOT_TIME_RANGE_ID +" = ? "
                +"AND "+KEY_DOC_APPO_SLOT_PAT_ID +" = ?"
                ;
        db.execSQL(deleteQuery, new Object[]{hospId, docId, timeRangeId, patId});

    }

    /**
     * Same as deleteDocAppoByPatId, but keyed on the slot id instead of the patient.
     */
    public void deleteDocAppoBySlotId(Date fromDate, String docId, String hospId, String timeRangeId, String slotId){

        SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String deleteQuery = "DELETE FROM "+TABLE_DOC_APPO_SLOTS+
                " WHERE "
                +KEY_DOC_APPO_SLOT_DATE+" = '"+ Utils.sdfformat(sdf, fromDate)+"' "
                +"AND "+KEY_DOC_APPO_SLOT_HOSP_ID +" = ? "
                +"AND "+KEY_DOC_APPO_SLOT_DOC_ID +" = ? "
                +"AND "+KEY_DOC_APPO_SLOT_TIME_RANGE_ID +" = ? "
                +"AND "+KEY_DOC_APPO_SLOT_ID +" = ?"
                ;
        db.execSQL(deleteQuery, new Object[]{hospId, docId, timeRangeId, slotId});

    }

    /**
     * Sets the slot status and, when arrivalTime is given, also the arrival and token times.
     * tokenTime must then be non-null, because format throws on null. The token time comes from
     * the caller and is not recomputed by getTokenTime. The match uses date, hospital, doctor,
     * slot id and patient id, but not time range.
     */
    public void updateDocAppoPatArrivalStatus(String docId, Date fromDate, String hospId, String slotId, String patId, String status, Date arrivalTime, Date tokenTime){
        SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat sdfs = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String updateQuery = "UPDATE "+TABLE_DOC_APPO_SLOTS
                +" SET "
                +KEY_DOC_APPO_SLOT_STATUS +" = ?"
                +(arrivalTime!=null?(", "
                                +KEY_DOC_APPO_SLOT_ARR_TIME + " = '"+ sdfs.format(arrivalTime)+"', "
                                +KEY_DOC_APPO_SLOT_TOKEN_TIME + " = '"+ sdfs.format(tokenTime)+"'"
                                )
                        :"")
                +" WHERE "
                +KEY_DOC_APPO_SLOT_DATE+" = '"+ Utils.sdfformat(sdf, fromDate)+"' "
                +"AND "+KEY_DOC_APPO_SLOT_HOSP_ID +" = ? "
                +"AND "+KEY_DOC_APPO_SLOT_DOC_ID +" = ? "
                +"AND "+KEY_DOC_APPO_SLOT_ID +" = ? "
                +"AND "+KEY_DOC_APPO_SLOT_PAT_ID +" = ?"
                ;
        // The bind order follows the placeholders: status in SET, then hospital, doctor, slot and
        // patient.
        db.execSQL(updateQuery, new Object[]{status, hospId, docId, slotId, patId});
    }

    /**
     * Writes the message onto every slot row of the appointment, since each row carries its own
     * copy.
     */
    public void updateDocAppoMessage(String docId, Date fromDate, String hospId, String timeRangeId, String message){
        SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String updateQuery = "UPDATE "+TABLE_DOC_APPO_SLOTS
                +" SET "
                +KEY_DOC_APPO_SLOT_MESSAGE +" = ?"
                +" WHERE "
                +KEY_DOC_APPO_SLOT_DATE+" = '"+ Utils.sdfformat(sdf, fromDate)+"' "
                +"AND "+KEY_DOC_APPO_SLOT_HOSP_ID +" = ? "
                +"AND "+KEY_DOC_APPO_SLOT_DOC_ID +" = ? "
                +"AND "+KEY_DOC_APPO_SLOT_TIME_RANGE_ID +" = ?"
                ;
        db.execSQL(updateQuery, new Object[]{message, hospId, docId, timeRangeId});
    }

    /**
     * Writes one row per slot, each row repeating the appointment fields. With forceDelete false,
     * rows for the same patient and then the same slot id are removed first, so a slot sent again
     * replaces its old row. With forceDelete true, updateDocAppo has already removed the whole
     * appointment. A null or empty slot list writes nothing, and the method returns 1 whatever the
     * inserts return.
     */
    public long addDocAppo(DoctorAppointment docAppo, boolean forceDelete) {


        SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat sdfs = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        List<DoctorAppointment.Slot> slots = docAppo.getSlots();

        if( slots != null &&  slots.size()>0 ) {
            for (DoctorAppointment.Slot slot : slots) {

                if(!forceDelete){
                    deleteDocAppoByPatId(docAppo.getAppoDate(), docAppo.getDocId(), docAppo.getHospId(), docAppo.getTimeRangeId(), slot.getPatId());
                    if(slot.getId() != null && !slot.getId().isEmpty()){
                        deleteDocAppoBySlotId(docAppo.getAppoDate(), docAppo.getDocId(), docAppo.getHospId(), docAppo.getTimeRangeId(), slot.getId());
                    }
                }

                // get the data.
                ContentValues values = new ContentValues();

                values.put(KEY_DOC_APPO_CAL_ID, docAppo.getAppoId());
                values.put(KEY_DOC_APPO_SLOT_DOC_ID, docAppo.getDocId());
                values.put(KEY_DOC_APPO_SLOT_DAY, docAppo.getDay());
                values.put(KEY_DOC_APPO_SLOT_MONTH, docAppo.getMonth());
                values.put(KEY_DOC_APPO_SLOT_YEAR, docAppo.getYear());
                values.put(KEY_DOC_APPO_SLOT_DOC_NAME, docAppo.getDocName());
                values.put(KEY_DOC_APPO_SLOT_DOC_SPL, docAppo.getDocSpeciality());
                values.put(KEY_DOC_APPO_SLOT_HOSP_ID, docAppo.getHospId());
                values.put(KEY_DOC_APPO_SLOT_HOSP_NAME, docAppo.getHospName());
                values.put(KEY_DOC_APPO_SLOT_HOSP_PLACE, docAppo.getHospPlace());
                values.put(KEY_DOC_APPO_SLOT_TIME_RANGE_ID, docAppo.getTimeRangeId());
                values.put(KEY_DOC_APPO_SLOT_MESSAGE, docAppo.getMessage());
                values.put(KEY_DOC_APPO_SLOT_DOC_CONS_FEES, docAppo.getConsFees());

                // ContentValues stores the boolean as 1 or 0, which fillAppointmentInfo tests
                // against 1.
                values.put(KEY_DOC_APPO_SLOT_NON_SLOT, docAppo.isNonSlot());
                values.put(KEY_DOC_APPO_SLOT_APPO_TYPE, docAppo.getAppoType());

                // Date-only text. Every query on drs_date compares against this yyyy-MM-dd form.
                if(docAppo.getAppoDate()!= null) {
                    values.put(KEY_DOC_APPO_SLOT_DATE, Utils.sdfformat(sdf,docAppo.getAppoDate()));
                }
                if(docAppo.getTimeFrom()!= null) {
                    values.put(KEY_DOC_APPO_SLOT_FROM_DATE,sdfs.format(docAppo.getTimeFrom()));
                }
                if(docAppo.getTimeTo()!= null) {
                    values.put(KEY_DOC_APPO_SLOT_TO_DATE,sdfs.format(docAppo.getTimeTo()));
                }
                Gson gson =  new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
                // A null previous-visit list becomes the JSON text null, which fillSlotInfo
                // decodes back to null.
                values.put(KEY_DOC_APPO_PREVIOUS_VISIT_JSON, gson.toJson(slot.getPreviousVisitInfo()));
                values.put(KEY_DOC_APPO_SLOT_NUM, slot.getSlotNum());
                if(slot.getScheduledTime()!= null) {
                    values.put(KEY_DOC_APPO_SLOT_SCHD_TIME, sdfs.format(slot.getScheduledTime()));
                }
                if(slot.getConsultedTime()!= null) {
                    values.put(KEY_DOC_APPO_SLOT_CONS_TIME, sdfs.format(slot.getConsultedTime()));
                }
                if(slot.getArrivalTime()!= null) {
                    values.put(KEY_DOC_APPO_SLOT_ARR_TIME, sdfs.format(slot.getArrivalTime()));
                }
                if(slot.getLastConsulted()!= null) {
                    values.put(KEY_DOC_APPO_SLOT_DOC_LAST_CONS_DATE, sdfs.format(slot.getLastConsulted()));
                }

                // Only the exact appointment type P counts as a priority booking.
                boolean isPriorityBooking = docAppo.getAppoType() != null && docAppo.getAppoType().equals("P")?true:false;

                // A slot counts as consulted when its consulted time is non-null. A null result
                // (no scheduled time and not consulted) leaves the token column NULL, which SQLite
                // sorts before all text in ascending order.
                Date tokenTime = getTokenTime(( slot.getConsultedTime()!=null?true:false),slot.getScheduledTime(),slot.getArrivalTime(),docAppo.getAppoDate(), slot.isPatientBooked(), isPriorityBooking);

                if(tokenTime != null){
                    values.put(KEY_DOC_APPO_SLOT_TOKEN_TIME, sdfs.format(tokenTime));
                    LogUtils.d("Sam999", slot.getPatName()+" Type: "+isPriorityBooking+": "+tokenTime);
                }
                values.put(KEY_DOC_APPO_SLOT_PAT_ID, slot.getPatId());
                values.put(KEY_DOC_APPO_SLOT_PAT_NAME, slot.getPatName());
                values.put(KEY_DOC_APPO_SLOT_PAT_PHONE, slot.getPatPhone());
                values.put(KEY_DOC_APPO_SLOT_PAT_GEND, slot.getPatGender());
                values.put(KEY_DOC_APPO_SLOT_PAT_ADDR, slot.getPatAddress());
                if(slot.getPatDOB() != null) {
                    values.put(KEY_DOC_APPO_SLOT_PAT_DOB, Utils.sdfformat(sdf, slot.getPatDOB()));
                }
                values.put(KEY_DOC_APPO_SLOT_PAT_NOTES, slot.getPatNotes());
                values.put(KEY_DOC_APPO_SLOT_PAT_HOSP_ID, slot.getHospPatId());
                values.put(KEY_DOC_APPO_SLOT_STATUS, slot.getStatus());
                values.put(KEY_DOC_APPO_SLOT_CONS_TYPE, slot.getConsultType());
                values.put(KEY_DOC_APPO_SLOT_ID, slot.getId());
                values.put(KEY_DOC_APPO_SLOT_PAT_BILL_ID, slot.getBillId());
                values.put(KEY_DOC_APPO_SLOT_PAT_BILL_CONS_FEES, slot.getBillConsFees());
                values.put(KEY_DOC_APPO_SLOT_PAT_BILL_REG_FEES, slot.getBillRegFees());
                values.put(KEY_DOC_APPO_SLOT_PAT_BILL_LOG_USER, slot.getBillLogUserName());
                values.put(KEY_DOC_APPO_SLOT_PAT_BILL_LOG_USER_ID, slot.getBillLogUserId());
                if(slot.getBillLogTime() != null)
                    values.put(KEY_DOC_APPO_SLOT_PAT_BILL_LOG_TIME, sdfs.format(slot.getBillLogTime()));
                values.put(KEY_DOC_APPO_SLOT_PAT_APP_CONS_FEES, slot.getConsFeesApp());
                values.put(KEY_DOC_APPO_SLOT_PAT_APP_BOOK_FEES, slot.getBookFeesApp());
                values.put(KEY_DOC_APPO_SLOT_PAT_APP_PAT_BOOKED, (slot.isPatientBooked()?1:0));
                values.put(KEY_DOC_APPO_SLOT_MARKED_DELETE, (slot.isMarkDelete()?1:0));
                if(slot.getBookedOn() != null)
                    values.put(KEY_DOC_APPO_SLOT_BOOKED_ON, sdfs.format(slot.getBookedOn()));

                // The rowid is discarded, and later slots are still written if one insert fails.
                db.insert(TABLE_DOC_APPO_SLOTS, null, values);
            }
        }
        return 1;

    }

    /**
     * Computes the queue time used to order slots. Consulted slots get 23:59:59 of the appointment
     * day. Otherwise, with a scheduled time, the booked time is the scheduled time plus
     * LocalStorage's consultation delay in minutes. Arrived patients get a time picked by the
     * token priority order setting, and patients not yet arrived get 23:50:50. Booked patients
     * then move 15 minutes earlier and priority bookings six hours earlier. With no scheduled time
     * and not consulted, the result is null.
     */
    public Date getTokenTime(boolean isConsulted, Date schedTime, Date arrTime, Date appoDate, boolean isPressentPatient, boolean isPriorityBooking){

        SimpleDateFormat sdfs = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date tokenTime = null;
        // No offsets apply on this branch, so a consulted priority patient still sorts at
        // 23:59:59.
        if(isConsulted){
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(appoDate);
            calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DATE), 23, 59, 59);
            tokenTime = calendar.getTime();
        }else {
            if (schedTime != null) {
                Date bookedTime = new Date();
                // For example, a scheduled time of 10:00 and a delay of 15 give a booked time of
                // 10:15.
                bookedTime.setTime(schedTime.getTime() + LocalStorage.getInstance().getConsulationDelay() * 60 * 1000);

                if (arrTime != null) {
                    String priorityType = LocalStorage.getInstance().getTokenPriorityOrder();

                    tokenTime = new Date();
                    // The setting must be non-null. Its three named values are compared exactly,
                    // and any other value falls to the last branch.
                    if (priorityType.equals("Booking Time")) {
                        tokenTime.setTime(bookedTime.getTime());
                    } else if (priorityType.equals("Arrival Time")) {
                        tokenTime.setTime(arrTime.getTime());
                    } else if (priorityType.equals("Booking & Arrival Time")) {
                        // Takes the later of the booked and arrival times by comparing their
                        // formatted text, which orders by time to the second. For example, booked
                        // 10:15 with arrival 10:40 gives 10:40, and arrival 10:05 gives 10:15.
                        if (sdfs.format(bookedTime).compareTo(sdfs.format(arrTime)) < 0) {
                            tokenTime.setTime(arrTime.getTime());
                        } else {
                            tokenTime.setTime(bookedTime.getTime());
                        }
                    } else {
                        // a patient arriving after the booked time is moved back by the delay
                        // in whole half hours, at most two hours
                        if (sdfs.format(bookedTime).compareTo(sdfs.format(arrTime)) < 0) {
                            // For example, booked 10:15 and arrival 10:50 differ by 35 minutes, so
                            // diff is 1 and the token is 10:50 plus 30 minutes, 11:20. A gap of
                            // two hours or more makes diff 4 or above and adds a fixed two hours.
                            int diff = (int) ((arrTime.getTime() - bookedTime.getTime()) / (30 * 60 * 1000));
                            long delayMillis = diff < 4 ? (diff * 30 * 60 * 1000) : (60 * 60 * 1000 * 2);
                            tokenTime.setTime(arrTime.getTime() + delayMillis);
                        } else {
                            tokenTime.setTime(bookedTime.getTime());
                        }
                    }
                }else {
                    // Patients not yet arrived go near the end of the day, after arrived patients
                    // but before consulted ones at 23:59:59. For example, a priority booking not
                    // yet arrived gets 23:50:50 minus 6 hours, 17:50:50.
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(appoDate);
                    calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                            calendar.get(Calendar.DATE), 23, 50, 50);
                    tokenTime = calendar.getTime();

                }

                if (tokenTime != null) {
                    long diffTime = 0;
                    if (isPressentPatient) {
                        // booked patients move 15 minutes ahead
                        diffTime = diffTime + 15 * 60 * 1000;
                    }
                    if (isPriorityBooking) {
                        // priority bookings move 6 hours ahead
                        diffTime = diffTime + 6 * 60 * 60 * 1000;
                    }

                    // For example, a booked priority patient with an arrival-branch token of 11:20
                    // ends at 11:20 minus 15 minutes minus 6 hours, 05:05.
                    tokenTime.setTime(tokenTime.getTime() - diffTime);
                }
            }
        }
        return tokenTime;

    }

    /**
     * Rewrites only the bill fields of one slot row, matched by date, hospital, doctor, time
     * range, patient and slot id. The fees go into the statement as Java float text and the log
     * time is formatted, so getBillLogTime() must be non-null. Other slot fields, the token time
     * included, are left as they are.
     */
    public void updateDocAppoSlot( DoctorAppointment docAppo, DoctorAppointment.Slot slot) {

        SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat sdfs = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        String updateQuery = "UPDATE "+TABLE_DOC_APPO_SLOTS
                +" SET "
                +KEY_DOC_APPO_SLOT_PAT_BILL_ID +" = ?"
                +", "+KEY_DOC_APPO_SLOT_PAT_BILL_CONS_FEES+" = "+slot.getBillConsFees()+""
                +", "+KEY_DOC_APPO_SLOT_PAT_BILL_REG_FEES+" = "+slot.getBillRegFees()+""
                +", "+KEY_DOC_APPO_SLOT_PAT_BILL_LOG_USER+" = ?"
                +", "+KEY_DOC_APPO_SLOT_PAT_BILL_LOG_USER_ID+" = ?"
                +", "+KEY_DOC_APPO_SLOT_PAT_BILL_LOG_TIME+" = '"+sdfs.format(slot.getBillLogTime())+"'"
                +" "
                +" WHERE "
                +KEY_DOC_APPO_SLOT_DATE+" = '"+ Utils.sdfformat(sdf, docAppo.getAppoDate())+"' "
                +"AND "+KEY_DOC_APPO_SLOT_HOSP_ID +" = ? "
                +"AND "+KEY_DOC_APPO_SLOT_DOC_ID +" = ? "
                +"AND "+KEY_DOC_APPO_SLOT_TIME_RANGE_ID +" = ? "
                +"AND "+KEY_DOC_APPO_SLOT_PAT_ID +" = ?"
                +" AND "
                +KEY_DOC_APPO_SLOT_ID +" = ?"
                ;

        // Bind order: bill id, user name and user id in SET, then hospital, doctor, time range,
        // patient and slot id.
        db.execSQL(updateQuery, new Object[]{slot.getBillId(), slot.getBillLogUserName(), slot.getBillLogUserId(),
                docAppo.getHospId(), docAppo.getDocId(), docAppo.getTimeRangeId(), slot.getPatId(), slot.getId()});
    }

    /**
     * Removes every slot row of the appointment. updateDocAppo calls it with forceDelete before
     * addDocAppo writes the slots again.
     */
    public void deleteDocAppoFull(DoctorAppointment docAppo) {
        SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
        Log.d(TAG, "deleteDocAppoFull called");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String deleteQuery = "DELETE FROM "+TABLE_DOC_APPO_SLOTS+
                " WHERE "
                +KEY_DOC_APPO_SLOT_DATE+" = '"+ Utils.sdfformat(sdf, docAppo.getAppoDate())+"' "
                +"AND "+KEY_DOC_APPO_SLOT_HOSP_ID +" = ? "
                +"AND "+KEY_DOC_APPO_SLOT_TIME_RANGE_ID +" = ? "
                +"AND "+KEY_DOC_APPO_SLOT_DOC_ID +" = ?"
                ;
        db.execSQL(deleteQuery, new Object[]{docAppo.getHospId(), docAppo.getTimeRangeId(), docAppo.getDocId()});
    }
//This is to clear all doctor appointments
    public void clearDocAppo(){
        SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
        String DELETE_ALL = "DELETE FROM "+TABLE_DOC_APPO_SLOTS;
        db.execSQL(DELETE_ALL);
    }

    /**
     * forceDelete true replaces the whole appointment, so slots missing from docAppo disappear.
     * False replaces only the slots it carries, matched by patient and slot id, and leaves the
     * other rows in place.
     */
    public long updateDocAppo( DoctorAppointment docAppo, boolean forceDelete) {

        Log.d(TAG, "updateDocAppo "+forceDelete);
        if(forceDelete) {
            deleteDocAppoFull(docAppo);
        }
        return addDocAppo(docAppo, forceDelete);
    }

    /**
     * Builds a map from yyyy-MM-dd date text to that day's appointments, for one doctor or, when
     * docId is empty, for all doctors; docId must be non-null. Rows come sorted by date, token
     * time and slot number, so each appointment's slots are in queue order. Rows that share time
     * range, date and doctor form one DoctorAppointment filled from its first row, and every row
     * adds one Slot. Both date bounds are inclusive.
     */
    public HashMap<String,ArrayList<DoctorAppointment>> createmDateApppointmentMap(String docId, Date from, Date to){
        Cursor cursor = null;
        SimpleDateFormat sdf_D = new SimpleDateFormat("yyyy-MM-dd");
        String strLimitDR = "";
        // When Utils.accessCheck(null, Utils.CONSULTEDLISTVIEW) is false, slots with status 'consulted' are left out.
        // Rows whose status is NULL are left out too, since a comparison with NULL is never true.
        if(!Utils.accessCheck(null, Utils.CONSULTEDLISTVIEW)){
            strLimitDR = " AND "+KEY_DOC_APPO_SLOT_STATUS+" != 'consulted' ";
        }
        String strLimitAP = "";
        // When Utils.accessCheck(null, Utils.SHOWDELETEDLIST) is false, slots marked deleted are left out. addDocAppo
        // always stores 0 or 1 here, so no NULL case arises from it.
        if(!Utils.accessCheck(null, Utils.SHOWDELETEDLIST)){
            strLimitAP = " AND "+KEY_DOC_APPO_SLOT_MARKED_DELETE+" != 1 ";
        }
        // The two query shapes differ only in the doctor filter. The bind array below must match
        // them: null for the first shape, one docId for the second.
        String selectQuery = docId.equals("")?"SELECT  * FROM " + TABLE_DOC_APPO_SLOTS+" WHERE "+KEY_DOC_APPO_SLOT_DATE+" BETWEEN '"
                +Utils.sdfformat(sdf_D,from)+"' AND '"
                +Utils.sdfformat(sdf_D,to)+"'"
                +strLimitDR+strLimitAP
                +" ORDER BY "+KEY_DOC_APPO_SLOT_DATE+", " +KEY_DOC_APPO_SLOT_TOKEN_TIME+", "+KEY_DOC_APPO_SLOT_NUM
                : "SELECT  * FROM " + TABLE_DOC_APPO_SLOTS+" WHERE "+KEY_DOC_APPO_SLOT_DATE+" BETWEEN '"
                +Utils.sdfformat(sdf_D,from)+"' AND '"
                +Utils.sdfformat(sdf_D,to)+"' AND "+KEY_DOC_APPO_SLOT_DOC_ID+" = ? "+strLimitDR+strLimitAP
                +" ORDER BY "+KEY_DOC_APPO_SLOT_DATE+", " +KEY_DOC_APPO_SLOT_TOKEN_TIME+", "+KEY_DOC_APPO_SLOT_NUM;

        cursor = mDatabaseOpenHelper.getReadableDatabase().rawQuery(selectQuery, docId.equals("") ? null : new String[]{docId});
        HashMap<String,ArrayList<DoctorAppointment>> mDateEventMap = new HashMap<String, ArrayList<DoctorAppointment>>();
        HashMap<String,DoctorAppointment> mAppointmentIdMap = new HashMap<String, DoctorAppointment>();

        if (cursor.moveToFirst()) {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            do {
                LogUtils.d("Sam3", "Slot status "+cursor.getString(cursor.getColumnIndex(KEY_DOC_APPO_SLOT_STATUS)));
                //get appointment info
                String dateToken = cursor.getString(cursor.getColumnIndex(KEY_DOC_APPO_SLOT_DATE));
                String timeRangeToken = cursor.getString(cursor.getColumnIndex(KEY_DOC_APPO_SLOT_TIME_RANGE_ID));
                String docIdToken = cursor.getString(cursor.getColumnIndex(KEY_DOC_APPO_SLOT_DOC_ID));
                // Days are grouped by the stored text, so the map keys have the yyyy-MM-dd form.
                ArrayList<DoctorAppointment> appointments = mDateEventMap.get(dateToken);
                if (null == appointments) {
                    appointments = new ArrayList<DoctorAppointment>();
                    mDateEventMap.put(dateToken,appointments);
                }
                // The key joins time range, date and doctor id. A new appointment joins the day's
                // list in the order its first row appears.
                DoctorAppointment appointment = mAppointmentIdMap.get(timeRangeToken+dateToken+docIdToken);


                if (null == appointment) {

                    appointment = new DoctorAppointment();
                    mAppointmentIdMap.put(timeRangeToken+dateToken+docIdToken, appointment);
                    appointments.add(appointment);
                    fillAppointmentInfo(appointment,cursor);
                }
                //get slot info
                DoctorAppointment.Slot slot = new DoctorAppointment.Slot();
                appointment.getSlots().add(slot);
                fillSlotInfo(slot,cursor);


            } while (cursor.moveToNext());

        }
        cursor.close();

        return mDateEventMap;
    }

    /**
     * Copies the appointment-level columns of the current row into appointment without moving the
     * cursor. The date is parsed as yyyy-MM-dd, and the from and to times as yyyy-MM-dd HH:mm:ss.
     * A NULL from or to leaves that field unset, and a parse failure is logged or printed and
     * skipped.
     */
    void fillAppointmentInfo(DoctorAppointment appointment , Cursor cursor ){
        //get appointment info
        String dateToken = cursor.getString(cursor.getColumnIndex(KEY_DOC_APPO_SLOT_DATE));
        String hospIdToken = cursor.getString(cursor.getColumnIndex(KEY_DOC_APPO_SLOT_HOSP_ID));
        String timeRangeToken = cursor.getString(cursor.getColumnIndex(KEY_DOC_APPO_SLOT_TIME_RANGE_ID));
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");


        appointment.setHospId(hospIdToken);
        appointment.setAppoId(cursor.getString(cursor.getColumnIndex(KEY_DOC_APPO_CAL_ID)));
        appointment.setDay(cursor.getInt(cursor.getColumnIndex(KEY_DOC_APPO_SLOT_DAY)));
        appointment.setMonth(cursor.getInt(cursor.getColumnIndex(KEY_DOC_APPO_SLOT_MONTH)));
        appointment.setYear(cursor.getInt(cursor.getColumnIndex(KEY_DOC_APPO_SLOT_YEAR)));
        appointment.setHospName(cursor.getString(cursor.getColumnIndex(KEY_DOC_APPO_SLOT_HOSP_NAME)));
        appointment.setHospPlace(cursor.getString(cursor.getColumnIndex(KEY_DOC_APPO_SLOT_HOSP_PLACE)));
        appointment.setDocId(cursor.getString(cursor.getColumnIndex(KEY_DOC_APPO_SLOT_DOC_ID)));
        appointment.setDocName(cursor.getString(cursor.getColumnIndex(KEY_DOC_APPO_SLOT_DOC_NAME)));
        appointment.setDocSpeciality(cursor.getString(cursor.getColumnIndex(KEY_DOC_APPO_SLOT_DOC_SPL)));
        // getFloat returns 0 for a NULL column, so a missing fee reads as 0.
        appointment.setConsFees(cursor.getFloat(cursor.getColumnIndex(KEY_DOC_APPO_SLOT_DOC_CONS_FEES)));

        appointment.setAppoType(cursor.getString(cursor.getColumnIndex(KEY_DOC_APPO_SLOT_APPO_TYPE)));

        try {
            appointment.setAppoDate(sdf.parse(dateToken));
        } catch (ParseException e) {
            LogUtils.e(TAG, "Parsing ISO8601 datetime failed " + e);
        }

        if( !cursor.isNull( cursor.getColumnIndex(KEY_DOC_APPO_SLOT_FROM_DATE) ) ) {
            String fromToken = cursor.getString(cursor.getColumnIndex(KEY_DOC_APPO_SLOT_FROM_DATE));
            try {
                Date dt1 = formatter.parse(fromToken);
                appointment.setTimeFrom(dt1);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        if( !cursor.isNull( cursor.getColumnIndex(KEY_DOC_APPO_SLOT_TO_DATE) ) ) {

            String fromToken = cursor.getString(cursor.getColumnIndex(KEY_DOC_APPO_SLOT_TO_DATE));
            try {
                Date dt1 = formatter.parse(fromToken);
                appointment.setTimeTo(dt1);
            } catch (ParseException e) {
                e.printStackTrace();
            }

        }
        appointment.setMessage(cursor.getString(cursor.getColumnIndex(KEY_DOC_APPO_SLOT_MESSAGE)));


        appointment.setNonSlot(cursor.getInt(cursor.getColumnIndex(KEY_DOC_APPO_SLOT_NON_SLOT))==1?true:false);

        appointment.setTimeRangeId(timeRangeToken);

        LogUtils.d("Sam676", cursor.getString(cursor.getColumnIndex(KEY_DOC_APPO_SLOT_HOSP_NAME)));
    }

    /**
     * Copies the per-slot columns of the current row into slot, again without moving the cursor.
     * Times use yyyy-MM-dd HH:mm:ss, except DOB, which is parsed as yyyy-MM-dd to match how
     * addDocAppo writes it. Each NULL time column is skipped, and a parse failure only prints a
     * stack trace, leaving that field as it was.
     */
    void fillSlotInfo(DoctorAppointment.Slot slot, Cursor cursor){

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Gson gson =  new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
        String jsonPreviousVisitInfo = cursor.getString(cursor.getColumnIndex(KEY_DOC_APPO_PREVIOUS_VISIT_JSON));
        Type type = new TypeToken<List<DoctorAppointment.PreviousVisitInfo>>() {}.getType();
        // A stored null text and a NULL column both decode to a null list.
        List<DoctorAppointment.PreviousVisitInfo> previousVisitInfo = gson.fromJson(jsonPreviousVisitInfo, type);
        slot.setPreviousVisitInfo(previousVisitInfo);
        slot.setPatId(cursor.getString(cursor.getColumnIndex(KEY_DOC_APPO_SLOT_PAT_ID)));
        slot.setPatName(cursor.getString(cursor.getColumnIndex(KEY_DOC_APPO_SLOT_PAT_NAME)));
        slot.setPatPhone(cursor.getString(cursor.getColumnIndex(KEY_DOC_APPO_SLOT_PAT_PHONE)));
        slot.setPatAddress(cursor.getString(cursor.getColumnIndex(KEY_DOC_APPO_SLOT_PAT_ADDR)));
        slot.setPatGender(cursor.getString(cursor.getColumnIndex(KEY_DOC_APPO_SLOT_PAT_GEND)));
        slot.setHospPatId(cursor.getString(cursor.getColumnIndex(KEY_DOC_APPO_SLOT_PAT_HOSP_ID)));

        slot.setPatNotes(cursor.getString(cursor.getColumnIndex(KEY_DOC_APPO_SLOT_PAT_NOTES)));
        slot.setStatus(cursor.getString(cursor.getColumnIndex(KEY_DOC_APPO_SLOT_STATUS)));
        slot.setConsultType(cursor.getString(cursor.getColumnIndex(KEY_DOC_APPO_SLOT_CONS_TYPE)));
        // getInt and getFloat return 0 for a NULL column, so a missing slot number or fee reads as
        // 0.
        slot.setSlotNum(cursor.getInt(cursor.getColumnIndex(KEY_DOC_APPO_SLOT_NUM)));
        slot.setId(cursor.getString(cursor.getColumnIndex(KEY_DOC_APPO_SLOT_ID)));
        slot.setBillId(cursor.getString(cursor.getColumnIndex(KEY_DOC_APPO_SLOT_PAT_BILL_ID)));
        slot.setBillConsFees(cursor.getFloat(cursor.getColumnIndex(KEY_DOC_APPO_SLOT_PAT_BILL_CONS_FEES)));
        slot.setBillRegFees(cursor.getFloat(cursor.getColumnIndex(KEY_DOC_APPO_SLOT_PAT_BILL_REG_FEES)));
        slot.setBillLogUserName(cursor.getString(cursor.getColumnIndex(KEY_DOC_APPO_SLOT_PAT_BILL_LOG_USER)));
        slot.setBillLogUserId(cursor.getString(cursor.getColumnIndex(KEY_DOC_APPO_SLOT_PAT_BILL_LOG_USER_ID)));
        slot.setConsFeesApp(cursor.getFloat(cursor.getColumnIndex(KEY_DOC_APPO_SLOT_PAT_APP_CONS_FEES)));
        slot.setBookFeesApp(cursor.getFloat(cursor.getColumnIndex(KEY_DOC_APPO_SLOT_PAT_APP_BOOK_FEES)));
        // The flags are true only for the stored value 1.
        slot.setPatientBooked(cursor.getInt(cursor.getColumnIndex(KEY_DOC_APPO_SLOT_PAT_APP_PAT_BOOKED))==1?true:false);
        slot.setMarkDelete(cursor.getInt(cursor.getColumnIndex(KEY_DOC_APPO_SLOT_MARKED_DELETE))==1?true:false);
        String bookedOn = cursor.getString(cursor.getColumnIndex(KEY_DOC_APPO_SLOT_BOOKED_ON));

        // bookedOn is set to null explicitly when the column is absent, while the other times are
        // simply left untouched.
        if( bookedOn != null) {

            try {
                slot.setBookedOn(formatter.parse(bookedOn));

            } catch (ParseException e) {
                LogUtils.e(TAG, "Parsing ISO8601 datetime failed " + e);
            }
        }else slot.setBookedOn(null);

        // Priority is worked out for each row from the appointment type copied onto it, using the
        // same P test that addDocAppo applies for the token offset.
        String appoType = cursor.getString(cursor.getColumnIndex(KEY_DOC_APPO_SLOT_APPO_TYPE));
        if( appoType != null && appoType.equals("P")){
            slot.setPriorityBooking(true);
        }else{
            slot.setPriorityBooking(false );
        }

        if( !cursor.isNull( cursor.getColumnIndex(KEY_DOC_APPO_SLOT_PAT_BILL_LOG_TIME) )){
            String fromToken = cursor.getString( cursor.getColumnIndex(KEY_DOC_APPO_SLOT_PAT_BILL_LOG_TIME) );
            try {
                Date dt1 = formatter.parse(fromToken);
                slot.setBillLogTime( dt1);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        // DOB uses the date-only format that addDocAppo writes.
        if( !cursor.isNull( cursor.getColumnIndex(KEY_DOC_APPO_SLOT_PAT_DOB) )){
            String fromToken = cursor.getString( cursor.getColumnIndex(KEY_DOC_APPO_SLOT_PAT_DOB) );
            try {
                Date dt1 = sdf.parse(fromToken);
                slot.setPatDOB( dt1);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        if( !cursor.isNull( cursor.getColumnIndex(KEY_DOC_APPO_SLOT_CONS_TIME)) ){
            String fromToken = cursor.getString( cursor.getColumnIndex(KEY_DOC_APPO_SLOT_CONS_TIME) );
            try {
                Date dt1 = formatter.parse(fromToken);
                slot.setConsultedTime( dt1);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        if( !cursor.isNull( cursor.getColumnIndex(KEY_DOC_APPO_SLOT_SCHD_TIME)) ){
            String fromToken = cursor.getString( cursor.getColumnIndex(KEY_DOC_APPO_SLOT_SCHD_TIME) );
            try {
                Date dt1 = formatter.parse(fromToken);
                slot.setScheduledTime( dt1);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        if( !cursor.isNull( cursor.getColumnIndex(KEY_DOC_APPO_SLOT_ARR_TIME)) ){
            String fromToken = cursor.getString( cursor.getColumnIndex(KEY_DOC_APPO_SLOT_ARR_TIME) );
            try {
                Date dt1 = formatter.parse(fromToken);
                slot.setArrivalTime( dt1);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        if( !cursor.isNull( cursor.getColumnIndex(KEY_DOC_APPO_SLOT_DOC_LAST_CONS_DATE) )){
            String fromToken = cursor.getString( cursor.getColumnIndex(KEY_DOC_APPO_SLOT_DOC_LAST_CONS_DATE) );
            try {
                Date dt1 = formatter.parse(fromToken);
                slot.setLastConsulted( dt1);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }


        LogUtils.d("Sam99", cursor.getString(cursor.getColumnIndex(KEY_DOC_APPO_SLOT_PAT_NAME))+" Type: "+cursor.getString(cursor.getColumnIndex(KEY_DOC_APPO_SLOT_APPO_TYPE))+" : "+cursor.getString(cursor.getColumnIndex(KEY_DOC_APPO_SLOT_TOKEN_TIME)));

    }

    /**
     * Returns an open Cursor over today's arrived slots, ordered by doctor and then token time, so
     * each doctor's queue is contiguous. Today is the device's current date formatted yyyy-MM-dd.
     * The caller owns the cursor and must close it.
     */
    public Cursor getAppoForTokenDisplay(){
        Cursor cursor = null;
        SimpleDateFormat sdf_D = new SimpleDateFormat("yyyy-MM-dd");
        String selectQuery = "SELECT  * FROM " + TABLE_DOC_APPO_SLOTS+" WHERE "+KEY_DOC_APPO_SLOT_DATE+" = '"
                +Utils.sdfformat(sdf_D,new Date())+"' AND "+KEY_DOC_APPO_SLOT_STATUS+" = 'arrived' "
                +" ORDER BY "+KEY_DOC_APPO_SLOT_DOC_ID+", "+KEY_DOC_APPO_SLOT_TOKEN_TIME;
        cursor = mDatabaseOpenHelper.getReadableDatabase().rawQuery(selectQuery, null);

        return cursor;
    }

    /**
     * True when at least one row has this exact id, because moveToFirst reports whether the result
     * is non-empty.
     */
    public boolean isPatientExist(String pid){
        String selectQuery = "SELECT "+KEY_PAT_ID+" FROM "+TABLE_PATIENT+" WHERE "+KEY_PAT_ID+" = ?";
        Cursor cursor = mDatabaseOpenHelper.getReadableDatabase().rawQuery(selectQuery, new String[]{pid});
        boolean result = cursor.moveToFirst();
        cursor.close();
        return result;
    }

    /**
     * Like isPatientExist, but also requires the login flag 1.
     */
    public boolean isPatientRegisteredInAlvenix(String pid){
        String selectQuery = "SELECT "+KEY_PAT_ID+" FROM "+TABLE_PATIENT+" WHERE "+KEY_PAT_LOGIN+" = 1 "+" AND "+KEY_PAT_ID+" = ?";
        Cursor cursor = mDatabaseOpenHelper.getReadableDatabase().rawQuery(selectQuery, new String[]{pid});
        boolean result = cursor.moveToFirst();
        cursor.close();
        return result;
    }

    public void clearStaff() {
        SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
        String DELETE_ALL = "DELETE FROM "+TABLE_STAFF;
        db.execSQL(DELETE_ALL);
    }

    /**
     * Deletes by exact staff id.
     */
    public void deleteStaff(String  staffId) {
        SQLiteDatabase db = mDatabaseOpenHelper.getReadableDatabase();
        String DELETE_ALL = "DELETE FROM "+TABLE_STAFF+" WHERE "+KEY_STF_ID+" = ?";
        db.execSQL(DELETE_ALL, new Object[]{staffId});
    }

    /**
     * Replaces by staff id: it deletes, then inserts, and returns the rowid or -1. Without the
     * delete, the UNIQUE s_id would make the insert fail for an existing id.
     */
    public long addStaff(Hospital.Staff staff) {
        SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
        deleteStaff(staff.getStaffId());
        ContentValues values = new ContentValues();

        values.put(KEY_STF_ID, staff.getStaffId());
        values.put(KEY_STF_NAME, staff.getStaffName());
        values.put(KEY_STF_SPL, staff.getSpeciality());
        values.put(KEY_STF_TYPE, staff.getStaffType());

        return db.insert(TABLE_STAFF , null, values);
    }

    /**
     * Delegates to addStaff, which deletes the id again before inserting.
     */
    public long updateStaff( Hospital.Staff staff, int synced) {
        deleteStaff(staff.getStaffId());
        return addStaff(staff);
    }

    /**
     * Reads doctors through Utils.getDocList rather than the Staff table. getDoctorsFromDB is the
     * search based on the table.
     */
    public List<Hospital.Staff> getDoctors( String query) {
        return Utils.getDocList(query);
    }
    /**
     * Doctors whose name, id or speciality contains query, sorted by name, at most 200.
     */
    public List<Hospital.Staff> getDoctorsFromDB( String query) {
        Cursor cr = null;
        String selectQuery = "SELECT  * FROM " + TABLE_STAFF+" WHERE "+KEY_STF_TYPE+" = 'doctor'  AND "
                +" ("+KEY_STF_NAME+" LIKE ?  OR "
                +KEY_STF_ID+" LIKE ?  OR "
                +KEY_STF_SPL+" LIKE ? )"
                +"  ORDER BY "+KEY_STF_NAME+" LIMIT "+200;

        List<Hospital.Staff> docList = new ArrayList<Hospital.Staff>();

        cr = mDatabaseOpenHelper.getReadableDatabase().rawQuery(selectQuery,
                new String[]{"%" + query + "%", "%" + query + "%", "%" + query + "%"});

        if (cr.moveToFirst()) {
            do {
                Hospital.Staff staff = new Hospital.Staff();
                staff.setStaffId(cr.getString(cr.getColumnIndex(KEY_STF_ID)));
                staff.setStaffName(cr.getString(cr.getColumnIndex(KEY_STF_NAME)));
                staff.setSpeciality(cr.getString(cr.getColumnIndex(KEY_STF_SPL)));
                staff.setStaffType(cr.getString(cr.getColumnIndex(KEY_STF_TYPE)));
                docList.add(staff);
            } while (cr.moveToNext());
        }
        cr.close();
        return docList;
    }

    /**
     * A doctor the staff table lacks is looked up among getDoctors, the stored hospital's staff.
     * Returns an empty Doctor, never null, when the id is not found.
     */
    public Doctor getDoctorById( String docId) {
        Cursor cr = null;
        String selectQuery = "SELECT  * FROM " + TABLE_STAFF+" WHERE "+KEY_STF_TYPE+" = 'doctor'  AND "
                +" "+KEY_STF_ID+" = ? ";

        List<Hospital.Staff> docList = new ArrayList<Hospital.Staff>();

        cr = mDatabaseOpenHelper.getReadableDatabase().rawQuery(selectQuery, new String[]{docId});
        Doctor doc = new Doctor();
        // With duplicate rows, the values of the last row stay. The fallback below runs when
        // getDocId() is still null after this copy.
        if (cr.moveToFirst()) {
            do {
                doc.setId(cr.getString(cr.getColumnIndex(KEY_STF_ID)));
                doc.setName(cr.getString(cr.getColumnIndex(KEY_STF_NAME)));
                doc.setSpeciality(cr.getString(cr.getColumnIndex(KEY_STF_SPL)));
            } while (cr.moveToNext());
        }
        cr.close();
        if (doc.getDocId() == null) {
            // Scans every staff member from getDoctors("") and copies the one with the matching
            // id. If several share the id, the last match wins.
            for (Hospital.Staff staff : getDoctors("")) {
                if (staff.getStaffId().equals(docId)) {
                    doc.setId(staff.getStaffId());
                    doc.setName(staff.getStaffName());
                    doc.setSpeciality(staff.getSpeciality());
                }
            }
        }
       return doc;
    }


    /**
     * Staff of every type whose name, id or speciality contains query, sorted by name, with no row
     * limit.
     */
    public List<Hospital.Staff> getHospStaffs(String query) {
        Cursor cr = null;
        String selectQuery = "SELECT  * FROM " + TABLE_STAFF+" WHERE "+KEY_STF_NAME+" LIKE ?  OR "
                +KEY_STF_ID+" LIKE ?  OR "+KEY_STF_SPL+" LIKE ?    "
                +"  ORDER BY "+KEY_STF_NAME ;
        List<Hospital.Staff> docList = new ArrayList<Hospital.Staff>();

        cr = mDatabaseOpenHelper.getReadableDatabase().rawQuery(selectQuery,
                new String[]{"%" + query + "%", "%" + query + "%", "%" + query + "%"});

        if (cr.moveToFirst()) {
            do {
                Hospital.Staff staff = new Hospital.Staff();
                staff.setStaffId(cr.getString(cr.getColumnIndex(KEY_STF_ID)));
                staff.setStaffName(cr.getString(cr.getColumnIndex(KEY_STF_NAME)));
                staff.setSpeciality(cr.getString(cr.getColumnIndex(KEY_STF_SPL)));
                staff.setStaffType(cr.getString(cr.getColumnIndex(KEY_STF_TYPE)));
                docList.add(staff);
            } while (cr.moveToNext());
        }
        cr.close();
        return docList;
    }

    /**
     * Inserts one print row for a patient appointment. The searchable columns are copied out, the
     * whole appointment is stored as JSON, the date comes from the consulted time as yyyy-MM-dd,
     * and the print status starts as NO. Being private, it is reached only through updatePatAppo,
     * which removes the old row first.
     */
    private long addPatAppo(PatientAppointment appointment) {

        SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
        Gson gson =  new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();

        ContentValues values = new ContentValues();
        values.put(KEY_PAT_APPO_ID, appointment.getPatId());
        values.put(KEY_PAT_APPO_NAME, appointment.getPatName());
        values.put(KEY_PAT_APPO_PHONE, appointment.getPatPhone());
        String appoData = gson.toJson(appointment);
        values.put(KEY_PAT_APPO_APPO, appoData);
        values.put(KEY_PAT_APPO_DOC_ID, appointment.getDocId());
        values.put(KEY_PAT_APPO_DOC_NAME, appointment.getDocName());
        values.put(KEY_PAT_APPO_DOC_SPL, appointment.getDocSpeciality());
        values.put(KEY_PAT_APPO_CONSULT_TYPE, appointment.getConsultType());
        values.put(KEY_PAT_APPO_SLOT_NUM, appointment.getAppointmentSlotNum());
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String appoDate = Utils.sdfformat(sdf,appointment.getConsultedTime());
        values.put(KEY_PAT_APPO_DATE, appoDate);
        values.put(KEY_PAT_APPO_PRINT_DONE, "NO");
        return db.insert(TABLE_PAT_APPO, null, values);
    }

    /**
     * Lists the given day's appointments whose patient id, name, doctor name or slot number
     * contains query, each decoded from JSON with its print status and time. Sorting on the print
     * flag text puts NO before YES, so unprinted rows come first.
     */
    public List<PrescriptionData> getPatAppo(String query, Date appoDate) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

        String selectQuery = "SELECT  "
                +KEY_PAT_APPO_APPO+", "+KEY_PAT_APPO_PRINT_DONE+", "+KEY_PAT_APPO_PRINT_TIME+" FROM " + TABLE_PAT_APPO
                +" WHERE "+KEY_PAT_APPO_DATE+" ='"+Utils.sdfformat(sdf,appoDate) +"' AND ("
                +KEY_PAT_APPO_ID+" LIKE ? OR "
                +KEY_PAT_APPO_NAME+" LIKE ? OR "
                +KEY_PAT_APPO_DOC_NAME+" LIKE ? OR "
                +KEY_PAT_APPO_SLOT_NUM+" LIKE ? " +")  "
                +" ORDER BY "+KEY_PAT_APPO_PRINT_DONE+","+KEY_PAT_APPO_DATE+ " DESC";
        String like = "%" + query + "%";
        Cursor cursor = mDatabaseOpenHelper.getReadableDatabase().rawQuery(selectQuery,
                new String[]{like, like, like, like});
        Gson gson =  new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();

        List<PrescriptionData> prescriptionDataList = new ArrayList<PrescriptionData>();
        if (cursor.moveToFirst()) {
            do {
                PrescriptionData prescription = new PrescriptionData();
                String appoToken = cursor.getString(cursor.getColumnIndex(KEY_PAT_APPO_APPO));
                String appoPrintDone = cursor.getString(cursor.getColumnIndex(KEY_PAT_APPO_PRINT_DONE));
                String appoPrintTime = cursor.getString(cursor.getColumnIndex(KEY_PAT_APPO_PRINT_TIME));
                Type type = new TypeToken<PatientAppointment>() {}.getType();
                PatientAppointment patAppo = gson.fromJson(appoToken, type);
                prescription.setPat_app(patAppo);
                prescription.setPrintStatus(appoPrintDone);
                prescription.setPrintTime(appoPrintTime);
                prescriptionDataList.add(prescription);
            } while (cursor.moveToNext());
        }cursor.close();
        return prescriptionDataList;
    }

    /**
     * Marks as printed every row with this patient id, on any date and for any doctor. It stamps
     * the current time of day as HH:mm:ss, without a date.
     */
    public void UpdatePrintStatus(PatientAppointment patientApp){
        SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
        String updateQuery = " UPDATE "+TABLE_PAT_APPO
                +" SET "
                    +KEY_PAT_APPO_PRINT_DONE+"= 'YES' , "+KEY_PAT_APPO_PRINT_TIME+ "= '"+new SimpleDateFormat("HH:mm:ss").format(new Date())
                +"' WHERE "
                +KEY_PAT_APPO_ID +" = ?"
                ;
        db.execSQL(updateQuery, new Object[]{patientApp.getPatId()});
    }

    /**
     * Deletes the row for this patient, doctor and consulted day.
     */
    public void deletePatAppo(PatientAppointment patientApp){
        SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String insertQuery = "DELETE FROM "+TABLE_PAT_APPO+
                " WHERE "+KEY_PAT_APPO_ID+" = ? AND "
                +KEY_PAT_APPO_DOC_ID+" = ? AND "
                +KEY_PAT_APPO_DATE+" = '"+ Utils.sdfformat(sdf,patientApp.getConsultedTime())+"'";
        db.execSQL(insertQuery, new Object[]{patientApp.getPatId(), patientApp.getDocId()});
    }

    public void clearPatAppo(){
        SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
        String DELETE_ALL = "DELETE FROM "+TABLE_PAT_APPO;
        db.execSQL(DELETE_ALL);
    }

    /**
     * synchronized so that two updatePatAppo calls on this instance cannot interleave their delete
     * and insert. Other writers in the class do not take this lock.
     */
    public synchronized long updatePatAppo(PatientAppointment patientApp) {
        deletePatAppo(patientApp);
        return addPatAppo(patientApp);
    }

    /**
     * Replaces a doctor's whole template set: it deletes all that doctor's templates, then inserts
     * each item. Returns the rowid of the last insert, or -1 when the list is empty.
     */
    public long addVitalTemplates(List<vitalTemplate> vitalTemplateList, String docid) {

        SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
        db.execSQL("DELETE FROM "+TABLE_VIT_SIGN_TEMPLATE+" WHERE "+KEY_VIT_DOCID+" = ?", new Object[]{docid});
        long _result = -1;
        for(int i =0; i < vitalTemplateList.size(); i++){
            ContentValues values = new ContentValues();
            vitalTemplate vs = vitalTemplateList.get(i);
            LogUtils.d("Sam2", " Name :"+vs.getVitalName());
            values.put(KEY_VIT_DOCID, docid);
            values.put(KEY_VIT_SIGN_NAME, vs.getVitalName());
            values.put(KEY_VIT_SIGN_UNIT, vs.getVitalUnit());
            values.put(KEY_VIT_SIGN_DESCR, vs.getVitalDescription());
            _result = db.insert(TABLE_VIT_SIGN_TEMPLATE, null, values);
        }
        return _result;
    }

    /**
     * Replaces one template by doctor and vital name, leaving the doctor's other templates in
     * place.
     */
    public long addVitalTemplate(vitalTemplate vs, String docid) {

        SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
        db.execSQL("DELETE FROM "+TABLE_VIT_SIGN_TEMPLATE+" WHERE "+KEY_VIT_DOCID+" = ?"
                +" AND " +KEY_VIT_SIGN_NAME+" = ?", new Object[]{docid, vs.getVitalName()});
            ContentValues values = new ContentValues();
            LogUtils.d("Sam2", " Name :"+vs.getVitalName());
            values.put(KEY_VIT_DOCID, docid);
            values.put(KEY_VIT_SIGN_NAME, vs.getVitalName());
            values.put(KEY_VIT_SIGN_UNIT, vs.getVitalUnit());
            values.put(KEY_VIT_SIGN_DESCR, vs.getVitalDescription());
        return db.insert(TABLE_VIT_SIGN_TEMPLATE, null, values);

    }

    /**
     * Deletes by doctor and vital name, and always returns 1.
     */
    public long removeVitalTemplate(vitalTemplate vs, String docid) {
        SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
        db.execSQL("DELETE FROM "+TABLE_VIT_SIGN_TEMPLATE+" WHERE "+KEY_VIT_DOCID+" = ?"
                +" AND " +KEY_VIT_SIGN_NAME+" = ?", new Object[]{docid, vs.getVitalName()});
        return 1;
    }

    /**
     * Replaces the reading for this patient and measured date text, storing the vitals list as
     * JSON. Returns the rowid, or -1 on failure.
     */
    public long addVitalSign(patVitals patVit) {

        SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
        ContentValues values = new ContentValues();

        String now = patVit.getMeasuredDate();
        String deleteQuery = "DELETE FROM "+TABLE_PAT_VIT_SIGN+
                " WHERE "+KEY_PAT_VIT_SIGN_PAT_ID+" = ? AND "
                +KEY_PAT_VIT_SIGN_MEAS_DATE+ "= ? ";
        db.execSQL(deleteQuery, new Object[]{patVit.getPatId(), now});
        values.put(KEY_PAT_VIT_SIGN_MEAS_DATE, now);

        values.put(KEY_PAT_VIT_SIGN_PAT_ID, patVit.getPatId());
        Gson gson =  new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
        String json = gson.toJson(patVit.getVitals());
        values.put(KEY_PAT_VIT_VITALS_LIST, json);

        return db.insert(TABLE_PAT_VIT_SIGN, null, values);
    }

    /**
     * Clears both the readings and the templates, for every patient and doctor.
     */
    public void clearPatVitalSign(){
        SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
        String DELETE_ALL = "DELETE FROM "+TABLE_PAT_VIT_SIGN;
        db.execSQL(DELETE_ALL);
        DELETE_ALL = "DELETE FROM "+TABLE_VIT_SIGN_TEMPLATE;
        db.execSQL(DELETE_ALL);
    }

    /**
     * Returns one doctor's templates in the order SQLite gives them.
     */
    public List<vitalTemplate> getVitalTemplate(String docId){
        String selectQuery = "SELECT  * FROM '" + TABLE_VIT_SIGN_TEMPLATE + "' WHERE "+KEY_VIT_DOCID+" = ?";
        List<vitalTemplate> vitalSignList = new ArrayList<vitalTemplate>();
        Cursor cursor = mDatabaseOpenHelper.getReadableDatabase().rawQuery(selectQuery, new String[]{docId});
        if (cursor.moveToFirst()) {
            do {
                LogUtils.d("Sam2", " From DB: "+cursor.getString(cursor.getColumnIndex(KEY_VIT_SIGN_NAME)));
                vitalTemplate vitSign = new vitalTemplate();
                vitSign.setVitalName(cursor.getString(cursor.getColumnIndex(KEY_VIT_SIGN_NAME)));
                vitSign.setVitalUnit(cursor.getString(cursor.getColumnIndex(KEY_VIT_SIGN_UNIT)));
                vitSign.setVitalDescription(cursor.getString(cursor.getColumnIndex(KEY_VIT_SIGN_DESCR)));

                vitalSignList.add(vitSign);
            } while (cursor.moveToNext());
        }cursor.close();
        return vitalSignList;
    }

    /**
     * With Date null, returns the patient's five readings whose measured date text sorts last.
     * Otherwise it returns the readings with exactly that date text. Sorting is by text, so it
     * follows time only if the stored date format sorts that way.
     */
    public List<patVitals> getPatVitalSigns(String query, String Date){
        String selectQuery;
        String[] selectionArgs;
        if(Date == null) {
            selectQuery = "SELECT  * FROM " + TABLE_PAT_VIT_SIGN + " WHERE "
                    + KEY_PAT_VIT_SIGN_PAT_ID + " = ? ORDER BY " +
                    KEY_PAT_VIT_SIGN_MEAS_DATE + " DESC LIMIT 5";
            selectionArgs = new String[]{query};
        }else {
            selectQuery = "SELECT  * FROM " + TABLE_PAT_VIT_SIGN + " WHERE "
                    + KEY_PAT_VIT_SIGN_PAT_ID + " = ? AND " +
                    KEY_PAT_VIT_SIGN_MEAS_DATE + " = ? ";
            selectionArgs = new String[]{query, Date};
        }
        List<patVitals> patVit = new ArrayList<patVitals>();
        Cursor cursor = mDatabaseOpenHelper.getReadableDatabase().rawQuery(selectQuery, selectionArgs);
        if (cursor.moveToFirst()) {
            do {
                patVitals pv = new patVitals();
                pv.setMeasuredDate(cursor.getString(cursor.getColumnIndex(KEY_PAT_VIT_SIGN_MEAS_DATE)));
                pv.setPatId(cursor.getString(cursor.getColumnIndex(KEY_PAT_VIT_SIGN_PAT_ID)));

                String json = cursor.getString(cursor.getColumnIndex(KEY_PAT_VIT_VITALS_LIST));
                Type type = new TypeToken<List<vitalTemplate>>() {}.getType();
                Gson gson = new Gson();
                List<vitalTemplate> VitalSignsList = gson.fromJson(json, type);
                pv.setVitals(VitalSignsList);
                patVit.add(pv);
            } while (cursor.moveToNext());
        }cursor.close();
        return patVit;
    }

    /**
     * Each slot that holds a patient becomes its own appointment and slot pair; unlike
     * createmDateApppointmentMap, rows are not grouped. SQLite sorts NULL bill ids first, so
     * unbilled slots lead the list.
     */
    public List<BillingData> getBillingData(String query, Date dt) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String selectQuery = "SELECT  * FROM " + TABLE_DOC_APPO_SLOTS
                +" WHERE "+KEY_DOC_APPO_SLOT_DATE+" = '"+Utils.sdfformat(sdf,dt) +"' AND "+KEY_DOC_APPO_SLOT_PAT_ID+" IS NOT NULL AND ("
                +KEY_DOC_APPO_SLOT_PAT_ID+" LIKE ? OR "
                +KEY_DOC_APPO_SLOT_PAT_NAME+" LIKE ? OR "
                +KEY_DOC_APPO_SLOT_DOC_NAME+" LIKE ? OR "
                +KEY_DOC_APPO_SLOT_NUM+" LIKE ? " +")  "
                +" ORDER BY "+KEY_DOC_APPO_SLOT_PAT_BILL_ID;

        String like = "%" + query + "%";
        Cursor mCursor = mDatabaseOpenHelper.getReadableDatabase().rawQuery(selectQuery,
                new String[]{like, like, like, like});
        List<BillingData> billList = new ArrayList<BillingData>();
        if (mCursor.moveToFirst()) {
            do {
                BillingData bd = new BillingData();
                DoctorAppointment.Slot slot = new DoctorAppointment.Slot();
                DoctorAppointment appo = new DoctorAppointment();
                bd.setAppo(appo);
                bd.setSlot(slot);

                // Both fillers read the same row, so each BillingData gets a fresh appointment
                // holding this row's appointment fields and a separate slot. The slot is not added
                // to appo's slot list.
                fillAppointmentInfo(appo,mCursor);
                fillSlotInfo(slot, mCursor);

                billList.add(bd);
            } while (mCursor.moveToNext());
        }mCursor.close();
        return billList;
    }


    /**
     * Patient search for general billing: the name must start with query, while phone, id or
     * address may contain it. Results are highest id first, at most 50. The record id repeats the
     * patient id.
     */
    public List<billPat> getBillGENPatients(String query) {
        Cursor cr = null;
        String selectQuery = "SELECT  * FROM " + TABLE_PATIENT+" WHERE ("+KEY_PAT_NAME+" LIKE ?  OR "+KEY_PAT_PHONE+" LIKE ?  OR "
                +KEY_PAT_ID+" LIKE ? OR "+KEY_PAT_ADDRESS+" LIKE ?)  "
                +"  ORDER BY "+KEY_PAT_ID+" DESC LIMIT "+50;
        List<billPat> patList = new ArrayList<billPat>();

        String like = "%" + query + "%";
        cr = mDatabaseOpenHelper.getReadableDatabase().rawQuery(selectQuery,
                new String[]{query + "%", like, like, like});

        if (cr.moveToFirst()) {
            do {

                String tittle = cr.getString(cr.getColumnIndex(KEY_PAT_ID));
                billPat pat = new billPat();
                pat.setPatId(tittle);
                pat.setName(cr.getString(cr.getColumnIndex(KEY_PAT_NAME)));
                pat.setPhone(cr.getString(cr.getColumnIndex(KEY_PAT_PHONE)));
                pat.setRecordId(cr.getString(cr.getColumnIndex(KEY_PAT_ID)));

                patList.add(pat);
            } while (cr.moveToNext());
        }
        cr.close();
        return patList;
    }


    /**
     * Lists one entry per slot row on the day whose patient id or name contains query, so a
     * patient with several slots appears several times. The record id is the patient id.
     */
    public List<billPat> getOPDPatsForLab(String query, Date day) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String selectQuery = "SELECT  "+KEY_DOC_APPO_SLOT_PAT_ID+", "+KEY_DOC_APPO_SLOT_PAT_NAME+", "+KEY_DOC_APPO_SLOT_PAT_PHONE+" "
                +" FROM " + TABLE_DOC_APPO_SLOTS+" WHERE "+KEY_DOC_APPO_SLOT_DATE+" = '"+Utils.sdfformat(sdf,day) +"' AND ("
                +KEY_DOC_APPO_SLOT_PAT_ID+" LIKE ? OR "
                +KEY_DOC_APPO_SLOT_PAT_NAME+" LIKE ? " +") "
                ;
        String like = "%" + query + "%";
        Cursor cr = mDatabaseOpenHelper.getReadableDatabase().rawQuery(selectQuery, new String[]{like, like});
        List<billPat> patList = new ArrayList<billPat>();
        LogUtils.d("Sam433", Utils.sdfformat(sdf, day));
        if (cr.moveToFirst()) {
            do {
                billPat bp = new billPat();

                bp.setPatId(cr.getString(cr.getColumnIndex(KEY_DOC_APPO_SLOT_PAT_ID)));
                bp.setName(cr.getString(cr.getColumnIndex(KEY_DOC_APPO_SLOT_PAT_NAME)));
                bp.setPhone(cr.getString(cr.getColumnIndex(KEY_DOC_APPO_SLOT_PAT_PHONE)));
                bp.setRecordId(cr.getString(cr.getColumnIndex(KEY_DOC_APPO_SLOT_PAT_ID)));
                patList.add(bp);
            } while (cr.moveToNext());
        } cr.close();
        return patList;
    }

    /**
     * Of the slots that hold a patient, isNull true keeps those without a bill id and false keeps
     * billed ones; the test runs in Java on each fetched row. The record id is the appointment's calendar id, which
     * getOPDBillDetailsByPatIdAndAppoId takes as appoId.
     */
    public List<billPat> getBillOPDPatients(String query, Date day, boolean isNull) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String selectQuery = "SELECT  * FROM " + TABLE_DOC_APPO_SLOTS+" WHERE "+KEY_DOC_APPO_SLOT_DATE+" = '"+Utils.sdfformat(sdf,day) +"' AND "+KEY_DOC_APPO_SLOT_PAT_ID+" IS NOT NULL AND ("
                +KEY_DOC_APPO_SLOT_PAT_ID+" LIKE ? OR "
                +KEY_DOC_APPO_SLOT_PAT_NAME+" LIKE ? OR "
                +KEY_DOC_APPO_SLOT_DOC_NAME+" LIKE ? OR "
                +KEY_DOC_APPO_SLOT_NUM+" LIKE ? " +")  "
                +" ORDER BY "+KEY_DOC_APPO_SLOT_PAT_BILL_ID;
        String like = "%" + query + "%";
        Cursor cr = mDatabaseOpenHelper.getReadableDatabase().rawQuery(selectQuery,
                new String[]{like, like, like, like});
        List<billPat> patList = new ArrayList<billPat>();
        LogUtils.d("Sam433", Utils.sdfformat(sdf, day));
        if (cr.moveToFirst()) {
            do {
                // A NULL bill id means the slot is not billed. The query's ORDER BY puts those
                // rows first.
                String support = cr.getString(cr.getColumnIndex(KEY_DOC_APPO_SLOT_PAT_BILL_ID));
                boolean shouldInclude;
                if(isNull){
                    shouldInclude = support == null;
                }else{
                    shouldInclude = support != null;
                }
                if(shouldInclude) {
                    billPat bp = new billPat();

                    bp.setPatId(cr.getString(cr.getColumnIndex(KEY_DOC_APPO_SLOT_PAT_ID)));
                    bp.setName(cr.getString(cr.getColumnIndex(KEY_DOC_APPO_SLOT_PAT_NAME)));
                    bp.setPhone(cr.getString(cr.getColumnIndex(KEY_DOC_APPO_SLOT_PAT_PHONE)));
                    bp.setRecordId(cr.getString(cr.getColumnIndex(KEY_DOC_APPO_CAL_ID)));
                    patList.add(bp);
                }
                LogUtils.d("Sam433", "Pat:"+cr.getString(cr.getColumnIndex(KEY_DOC_APPO_SLOT_PAT_NAME))+", Bill ID:"+cr.getString(cr.getColumnIndex(KEY_DOC_APPO_SLOT_PAT_BILL_ID)));
            } while (cr.moveToNext());
        } cr.close();
        return patList;
    }

    /**
     * Builds a one-item OPD bill from the slot row with this date, patient id and calendar id,
     * reading only the first matching row. With no match, the bill still holds one HospBillItem
     * with nothing set, and the bill and record ids stay unset.
     */
    public HospBilling getOPDBillDetailsByPatIdAndAppoId(String query, Date day, String appoId) {
        String selectQuery = "SELECT  * FROM " + TABLE_DOC_APPO_SLOTS+" WHERE "+KEY_DOC_APPO_SLOT_DATE+" = '"+Utils.sdfformat(new SimpleDateFormat("yyyy-MM-dd"),day)+"' AND "
                +KEY_DOC_APPO_SLOT_PAT_ID+" = ?"
                +" AND "+KEY_DOC_APPO_CAL_ID+" = ? "
                ;
        Cursor cr = mDatabaseOpenHelper.getReadableDatabase().rawQuery(selectQuery, new String[]{query, appoId});
        HospBilling opdBill = new HospBilling();
        List<HospBilling.HospBillItem> billItemList = new ArrayList<HospBilling.HospBillItem>();
        HospBilling.HospBillItem billItem = new HospBilling.HospBillItem();
        if (cr.moveToFirst()) {
            String bid = cr.getString(cr.getColumnIndex(KEY_DOC_APPO_SLOT_PAT_BILL_ID));

            opdBill.setBillId(bid);
            String calId = cr.getString(cr.getColumnIndex(KEY_DOC_APPO_CAL_ID));
            opdBill.setRecordId(calId);
            LogUtils.d("Sam434", "Pat:"+cr.getString(cr.getColumnIndex(KEY_DOC_APPO_SLOT_PAT_NAME))+", Bill ID:"+bid);

            // For example, an app consultation fee of 100 gives the mode CASH+ONLINE, while 0 or a
            // NULL column, read as 0, gives CASH.
            float amtOnline = cr.getFloat(cr.getColumnIndex(KEY_DOC_APPO_SLOT_PAT_APP_CONS_FEES));
            billItem.setAmountOnline(amtOnline);
            float cost = cr.getFloat(cr.getColumnIndex(KEY_DOC_APPO_SLOT_DOC_CONS_FEES));
            billItem.setCost(cost);
            billItem.setBillType("OPD CONSULTAION");
            String billBen = cr.getString(cr.getColumnIndex(KEY_DOC_APPO_SLOT_DOC_ID));
            opdBill.setBillingBeneficiary(billBen);
            billItem.setCategory(3);
            billItem.setDiscount(0);
            String mappingId = cr.getString(cr.getColumnIndex(KEY_DOC_APPO_SLOT_ID));
            billItem.setMapping_id(mappingId);
            String payMode = "CASH";
            if(amtOnline > 0){
                payMode = "CASH+ONLINE";
            }
            billItem.setPaymentMode(payMode);
            // The remarks carry the slot number: slot 12 gives Token No:12.
            String remarks = cr.getString(cr.getColumnIndex(KEY_DOC_APPO_SLOT_NUM));
            billItem.setRemarks("Token No:"+remarks);
            String staffId = cr.getString(cr.getColumnIndex(KEY_DOC_APPO_SLOT_DOC_NAME));
            billItem.setStaffID(staffId);
        }
        billItemList.add(billItem);opdBill.setItems(billItemList);
        cr.close();
        return opdBill;
    }

    public void clearMedicalRecordTemplates(){
        SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
        String DELETE_ALL = "DELETE FROM "+TABLE_MEDICAL_REPORT;
        db.execSQL(DELETE_ALL);
    }

    public void clearhospNurList(){
        SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
        String DELETE_ALL = "DELETE FROM "+TABLE_HOSP_NURLIST;
        db.execSQL(DELETE_ALL);
    }

    public void clearpatMRlist(){
        SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
        String DELETE_ALL = "DELETE FROM "+TABLE_HOSP_PAT_MRLIST;
        db.execSQL(DELETE_ALL);
    }

    /**
     * Empties all eleven tables. The order does not matter, since no table declares foreign keys.
     */
    public void clearAll() {
        clearAllPaitents();
        clearDocAppo();
        clearStaff();
        clearPatAppo();
        clearMedicalRecordTemplates();
        clearPatVitalSign();
        clearhospNurList();
        clearpatMRlist();
        clearCommonDB();
    }

    /**
     * Creates the schema on first open and upgrades it by dropping and recreating tables, so any
     * rebuilt table loses its rows.
     */
    private static class PatientOpenHelper extends SQLiteOpenHelper {

        private final Context mHelperContext;
        private SQLiteDatabase mDatabase;

        PatientOpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            mHelperContext = context;
        }

        /**
         * SQLiteOpenHelper calls this when the database file is new, and it creates all eleven
         * tables in one pass.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            mDatabase = db;
            mDatabase.execSQL(CREATE_TABLE_PATIENT);
            mDatabase.execSQL(CREATE_TABLE_DOC_PATIENT);
            mDatabase.execSQL(CREATE_TABLE_DOC_APPO_SLOTS);
            mDatabase.execSQL(CREATE_TABLE_STAFF);
            mDatabase.execSQL(CREATE_TABLE_PAT_APPO);
            mDatabase.execSQL(CREATE_TABLE_MEDICAL_REPORT);
            mDatabase.execSQL(CREATE_TABLE_VITAL_SIGN_DETAILS);
            mDatabase.execSQL(CREATE_TABLE_VITAL_SIGN_TEMPLATE);
            mDatabase.execSQL(CREATE_TABLE_HOSP_NURLIST);
            mDatabase.execSQL(CREATE_TABLE_HOSP_PAT_MRLIST);
            mDatabase.execSQL(CREATE_TABLE_COMMONDB);
        }

        /**
         * Versions below 23 are wiped completely, LocalStorage included, and rebuilt by onCreate.
         * From 23 or 24 the slot table is recreated, then the switch falls through to rebuild the
         * common table as well; from 25 only the common table is rebuilt. For example, going from
         * 24 to 26 recreates DoctorAppoSlots and common_db_vacc and keeps patients and staff.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            LogUtils.w(TAG, "Upgrading database from version " + oldVersion + " to "
                    + newVersion);
            if( oldVersion < 23 ){
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_PATIENT);
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_DOC_PATIENT);
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_DOC_APPO_SLOTS);
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_STAFF);
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_PAT_APPO);
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_MEDICAL_REPORT);
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_PAT_VIT_SIGN);
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_VIT_SIGN_TEMPLATE);
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_HOSP_NURLIST);
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_HOSP_PAT_MRLIST);
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_COMMON_DB);
                // LocalStorage is cleared along with the tables on this full reset.
                LocalStorage.getInstance().clearAll();
                onCreate(db);
                return;
            }
            switch (oldVersion){
                case 23:
                case 24:
                    db.execSQL("DROP TABLE IF EXISTS " + TABLE_DOC_APPO_SLOTS);
                    db.execSQL(CREATE_TABLE_DOC_APPO_SLOTS);
                    // fall through
                case 25:
                    db.execSQL("DROP TABLE IF EXISTS " + TABLE_COMMON_DB);
                    db.execSQL(CREATE_TABLE_COMMONDB);
            }

        }

    }
}
