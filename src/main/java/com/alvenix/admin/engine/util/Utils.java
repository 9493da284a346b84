/*
 * Gathers static helpers for an Android hospital-administration client: location and date
 * formatting, SMS and phone intents, device contacts, print template upload and download,
 * appointment and staff sync, menu permission checks, a pharmacy batch dialog, and HTML-to-PDF
 * sharing. Network helpers hand a request to NetworkManager and report only through an
 * IAsyncResponse callback, so their boolean return says nothing about success. Appointment and
 * staff syncs run a network call, then an AsyncTask that writes PatientDb and finally dismisses
 * the progress dialog. One static progress dialog is shared by every flow, so showing a new one
 * closes the previous one. LocalStorage is read as the store of the current hospital, doctor,
 * nurse, token and counters.
 */
package com.alvenix.admin.engine.util;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.print.PrintAttributes;
import android.print.pdf.PrintedPdfDocument;
import android.provider.Contacts;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.SmsManager;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.alvenix.admin.AdminAuthActivity;
import com.alvenix.admin.AlertListDialog;
import com.alvenix.admin.ConfirmDialog;
import com.alvenix.admin.PermissionSettings.AdminPermissions;
import com.alvenix.admin.Pharmacy.data.PharmaManager;
import com.alvenix.admin.Pharmacy.data.PharmacyMedicine;
import com.alvenix.admin.R;
import com.alvenix.admin.engine.AdminManager;
import com.alvenix.admin.engine.AppointmentManager;
import com.alvenix.admin.engine.LocalStorage;
import com.alvenix.admin.engine.data.Doctor;
import com.alvenix.admin.engine.data.DoctorAppointment;
import com.alvenix.admin.engine.data.Hospital;
import com.alvenix.admin.engine.data.IAsyncResponse;
import com.alvenix.admin.engine.data.Nurse;
import com.alvenix.admin.engine.data.Patient;
import com.alvenix.admin.engine.data.PhoneSMSSetting;
import com.alvenix.admin.engine.data.PrintTemplate;
import com.alvenix.admin.engine.db.PatientDb;
import com.alvenix.admin.engine.net.IResponseCallback;
import com.alvenix.admin.engine.net.NetworkConstants;
import com.alvenix.admin.engine.net.NetworkManager;
import com.alvenix.admin.engine.print.HTMLPrinter;
import com.alvenix.admin.engine.sync.LabTestSyncService;
import com.alvenix.admin.engine.sync.PatientLabTestSyncService;
import com.alvenix.admin.engine.sync.PatientSyncService;
import com.alvenix.admin.medicalreport.PatMedicalReport;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

    /**
     * Menu identifiers passed to accessCheck; each value selects one permission flag in its
     * switch, so a new identifier needs a matching case there or the check returns false.
     */
    public static final int BOOKING = 0;
    public static final int OPD = 1;
    public static final int LAB = 2;
    public static final int PHARMACY = 3;
    public static final int IPD = 4;
    public static final int BILLING = 5;
    public static final int REPORTS = 6;
    public static final int TOKEN = 7;
    public static final int ADMIN = 8;
    public static final int SETTING = 9;
    public static final int LEDGER = 10;
    public static final int CALENDAR = 11;
    public static final int OPDWINDOW = 12;
    public static final int CONSULTEDLISTVIEW = 13;
    public static final int SHOWDELETEDLIST = 14;
    public static final int PHARMACYMODIFYRECORDS = 15;
    public static final int BILLINGOPD = 16;
    public static final int BILLINGIPD = 17;
    public static final int BILLINGLAB = 18;
    public static final int BILLINGGEN = 19;
    public static final int REPORTSPHARMACY = 20;
    public static final int REPORTSLAB = 21;
    public static final int REPORTSOPD = 22;
    public static final int REPORTSIPD = 23;
    public static final int REPORTSGEN = 24;
    public static final int REPORTSMANAGE = 25;
    public static final int REPORTSSUMMARY = 26;
    public static final int FUNDTRANSFER = 27;
    public static final int ADDSTAFF = 28;
    public static final int MODIFYSTAFF = 29;
    public static final int STAFFACCESS = 30;
    public static final int LEDGERMODIFY = 31;
    /**
     * The single progress dialog shared by all helpers; showProgressDialog replaces it and
     * dismissProgressDialog clears it to null, so only the most recently shown dialog is tracked.
     */
    private static ProgressDialog dlgProgress;
    /**
     * Package name used for the messaging-app checks and intents, read once from LocalStorage when
     * this class is first loaded; LocalStorage must be ready by then, and later changes to the
     * stored value are not seen.
     */
    private static String whatsAppURI = LocalStorage.getInstance().getWhatsAppURI();



    /**
     * Maps the first three letters of a patient ID to a city name, e.g. an ID starting with TVM
     * gives Trivandrum. IDs of three characters or fewer, null IDs and unknown prefixes fall back
     * to the current hospital's location, or to KERALA when that is null or blank.
     */
    public static String getLocation(String patId) {
        if (patId != null && patId.length() > 3) {
            String loc = patId.substring(0, 3);
            if (loc.equals("BNG")) {
                return "Bangalore";
            } else if (loc.equals("MLP")) {
                return "Malappuram";
            } else if (loc.equals("CHN")) {
                return "Chennai";
            } else if (loc.equals("KCH")) {
                return "Kochi";
            } else if (loc.equals("CHN")) {
                return "Chennai";
            } else if (loc.equals("PGT")) {
                return "Palakkad";
            } else if (loc.equals("TCR")) {
                return "Trichur";
            } else if (loc.equals("ALZ")) {
                return "Alapuzha";
            }  else if (loc.equals("CLT")) {
                return "Calicut";
            } else if (loc.equals("TVM")) {
                return "Trivandrum";
            }
        }
        String loc = LocalStorage.getInstance().getHospital().getLocation();
        if (loc == null || loc.trim().isEmpty()) {
            return "KERALA";
        }
        return loc;
    }

    /**
     * Formats a date as dd/MM/yy HH:mm after a wall-clock shift: the date is first printed in the
     * device zone, that text is re-read as if it were UTC, and the result is printed in GMT+5:30.
     * On a device set to UTC, 10:00 becomes 15:30. Null input, or text that cannot be parsed back,
     * yields Unknown.
     */
    public static String getLocalFormattedTime(Date date) {
        if (date != null) {
            SimpleDateFormat sdf= new SimpleDateFormat("yyyy/MM/dd HH:mm");
            String formattedTime = sdf.format(date);

            // The zone is set only after formatting, so it affects the parse below and not
            // formattedTime.
            sdf.setTimeZone(TimeZone.getTimeZone("UTC")); // here you set that sdf use utc time
            SimpleDateFormat sdfFinal = new SimpleDateFormat("dd/MM/yy HH:mm");
            sdfFinal.setTimeZone(TimeZone.getTimeZone("GMT+5:30"));
            try {
                Date dateUTC = sdf.parse(formattedTime);
                return sdfFinal.format(dateUTC);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        return "Unknown";
    }

    /**
     * Returns true only if SEND_SMS is already granted; otherwise, on API 23 and later, it asks
     * for the permission with request code 1 and shows a toast, and returns false without waiting
     * for the user's answer.
     */
    public static boolean checkSMSPermission(Activity activity) {
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.SEND_SMS) ==
                PackageManager.PERMISSION_GRANTED) {
            return true;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.SEND_SMS}, 1);
            Toast.makeText(activity, "Message NOT Sent . Retry after enabling sms send permission. ", Toast.LENGTH_LONG).show();
        }
        return false;
    }

    /**
     * Sends an SMS from an activity and decrements the stored daily counter after each send that
     * does not throw. The return is false once a send was attempted, even if it threw, and true
     * when nothing was sent because the number is not exactly 10 characters or the permission is
     * missing. Unlike the overload below, it neither checks nor resets the daily limit.
     */
    public static boolean sendSmsMsgFnc(Activity activity, String smsNumber, String smsMessage)
    {
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.SEND_SMS) ==
                PackageManager.PERMISSION_GRANTED) {
            if (smsNumber.length() == 10) {
                try
                {
                    SmsManager smsMgr = SmsManager.getDefault();
                    // divideMessage splits long text into SMS-sized parts, so the multipart send
                    // handles messages of any length.
                    ArrayList<String> parts = smsMgr.divideMessage(smsMessage);
                     smsMgr.sendMultipartTextMessage(smsNumber, null, parts, null, null);
                    PhoneSMSSetting smsSetting = LocalStorage.getInstance().getSMSRepeatCouner();
                    smsSetting.setDailyCount(smsSetting.getDailyCount() - 1);
                    LocalStorage.getInstance().setSMSRepeatCouner(smsSetting);
                }
                catch (Exception ex)
                {
                    Toast.makeText(activity, ex.getMessage().toString(), Toast.LENGTH_LONG).show();
                    ex.printStackTrace();
                }
                return false;
            } else {
                Toast.makeText(activity, "Message NOT Sent . Invalid number. "+smsNumber, Toast.LENGTH_LONG).show();
                return true;
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.SEND_SMS}, 1);
            Toast.makeText(activity, "Message NOT Sent . Retry after enabling sms send permission. ", Toast.LENGTH_LONG).show();
        }
        return true;
    }

    /**
     * Background variant with no permission check or UI: a 10-character number is sent under a
     * daily quota kept in LocalStorage. It returns true when nothing is sent (wrong length, or
     * quota used up today) and false once a send was attempted.
     */
    public static boolean sendSmsMsgFnc(String smsNumber, String smsMessage)
    {
        if (smsNumber.length() == 10) {
            PhoneSMSSetting smsSetting = LocalStorage.getInstance().getSMSRepeatCouner();
            // When the quota is exhausted, the stored day and today are compared as yyyy-MM-dd
            // strings; on the same day nothing is sent, and on a later day the counter restarts at
            // 90 and today is saved before sending. E.g. a count of 0 left from yesterday becomes
            // 90, then 89 after this send.
            if (smsSetting.getDailyCount()<1) {
                String today = (String) DateFormat.format("yyyy-MM-dd", smsSetting.getToday());
                String currDay = (String) DateFormat.format("yyyy-MM-dd", new Date());
                if (today.equals(currDay))
                    return true; //Already count 0, so just return.
                smsSetting.setToday(new Date());
                smsSetting.setDailyCount(90);
                LocalStorage.getInstance().setSMSRepeatCouner(smsSetting);
            }
            try
            {
                SmsManager smsMgr = SmsManager.getDefault();
                ArrayList<String> parts = smsMgr.divideMessage(smsMessage);
                smsMgr.sendMultipartTextMessage(smsNumber, null, parts, null, null);

                // Counts attempts, not deliveries: the decrement runs as soon as
                // sendMultipartTextMessage returns without throwing.
                smsSetting.setDailyCount(smsSetting.getDailyCount() - 1);
                LocalStorage.getInstance().setSMSRepeatCouner(smsSetting);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Fetches appointments from the current moment up to 1000 days ahead, including OPD
     * appointments, and hands them to getAppointmentsFromServer.
     */
    public static void getAllOPDAppointmentsFromServer(Activity context,IAsyncResponse callBack){
        Calendar today = Calendar.getInstance();
        // Adding zero days leaves the start at the current moment, time of day included, so
        // earlier appointments today are outside the range.
        today.add(Calendar.DATE, 0);
        Date fromDate = today.getTime();
        Calendar todayPlus = Calendar.getInstance();
        todayPlus.add(Calendar.DATE, 1000);
        Date toDate = todayPlus.getTime();
        boolean opd = true;
        getAppointmentsFromServer(context,fromDate,toDate,opd,callBack);
    }
    /**
     * Downloads appointments in a date range and stores them locally. The callback receives the
     * string DONE after the local update finishes or when the server returns none, and ERROR on a
     * network failure or if starting the update throws. A Syncing dialog covers the request and is
     * replaced by an Updating dialog while PatientListUpdateTask writes the database.
     */
    public static void getAppointmentsFromServer(Activity context, Date fromDate, Date toDate,
                                                 boolean includeOPDAppointments,
                                                 IAsyncResponse callbackResponse) {
        boolean isFirst = true;
        // Any exception from showing the dialog is ignored so the request is still sent.
        try {
            showProgressDialog(context, "Syncing...", "Syncing Data from Server...");
        }
        catch (Exception ex)
        {

        }
        AppointmentManager.getInstance().getAppointments(fromDate, toDate,includeOPDAppointments,isFirst, new IAsyncResponse() {
            @Override
            public void onResponse(Object data) {
                ArrayList<DoctorAppointment> mAppointments=(ArrayList<DoctorAppointment>)data;
                dismissProgressDialog();
                // A null or empty list skips the database work and reports DONE straight away.
                if(mAppointments!=null&&mAppointments.size()>0) {
                    try {
                        showProgressDialog(context, "Updating...", "Updating Local Data base...");
                        updateDateMapAll(context,mAppointments,callbackResponse);//The callback is called from within this method after updating the DB.
                    }
                    catch (Exception ex)
                    {
                        if(callbackResponse!=null){
                            callbackResponse.onResponse("ERROR");
                        }
                    }
                }
                else
                {
                    if(callbackResponse!=null){
                        callbackResponse.onResponse("DONE");
                    }
                }
            }

            @Override
            public void onError(int responseCode, String error) {
                dismissProgressDialog();
                if(callbackResponse!=null){
                    callbackResponse.onResponse("ERROR");
                }
            }
        });

    }

    /**
     * Starts PatientListUpdateTask on the appointments; with a null or empty list no task runs and
     * the callback is never called, so callers must cover that case themselves, as
     * getAppointmentsFromServer does.
     */
    static void updateDateMapAll(Activity activity, ArrayList<DoctorAppointment> appointments,
                                 IAsyncResponse callbackResponse) {
        if (appointments != null && appointments.size() > 0) {
            PatientListUpdateTask listTask = new PatientListUpdateTask(activity, appointments,callbackResponse);
            listTask.execute();
        }
    }

    /**
     * Creates a local Patient for each slot whose patient ID is non-empty and not yet in
     * PatientDb, copying name, birth date, gender, address and phone from the slot and deriving
     * the location from the ID prefix. Patients already stored are not changed here. Runs on the
     * background thread of PatientListUpdateTask.
     */
    static void addPatientsFromAppointment(Activity activity, DoctorAppointment model) {
        List<DoctorAppointment.Slot> slots = model.getSlots();
        if (slots != null && slots.size() > 0) {
            for (DoctorAppointment.Slot slot : slots) {
                if (slot.getPatId() != null && !slot.getPatId().isEmpty() && !PatientDb.getInstance().isPatientExist(slot.getPatId())) {
                    Patient patient = new Patient();
                    patient.setId(slot.getPatId());
                    patient.setName(slot.getPatName());
                    patient.setDob(slot.getPatDOB());
                    patient.setGender(slot.getPatGender());
                    patient.setAddress(slot.getPatAddress());
                    patient.setPhone(slot.getPatPhone());
                    patient.setLocation(getLocation(slot.getPatId()));

                    // Handle Hospitals List
                    String hospPatId=slot.getHospPatId();
                    // A hospital-specific patient ID, when present, becomes the patient's only
                    // hospital entry, using the appointment's hospital ID, name and place.
                    if (hospPatId != null && !hospPatId.isEmpty()) {
                        ArrayList<Patient.PatHospital > preloadedArray = new ArrayList<>();
                        Patient.PatHospital hospObj = new Patient.PatHospital();
                        hospObj.setHospPatId(hospPatId);
                        hospObj.setHospId(model.getHospId());
                        hospObj.setName(model.getHospName());
                        hospObj.setPlace(model.getHospPlace());
                        preloadedArray.add(hospObj);
                        patient.setHospitals(preloadedArray);
                    }

                    PatientDb.getInstance().addPatient(patient, 1,activity.getContentResolver());

                }
            }
        }

    }

    /**
     * Adds a patient's phone to the device contacts when the auto-update setting is on, the
     * resolver is present and no contact matches the number. The name is prefixed pt NR_ for
     * patients without a login and pt for those with one; the +91 prefix is cut back to the last
     * 10 characters by both the lookup and the insert.
     */
    public static void AddContactToDB(ContentResolver cr, Patient patient)
    {
        if (!LocalStorage.getInstance().getAutoUpdateContactDBStatus())
            return; // If Contact DB update option is disabled, return without update.
        if (cr==null)
            return;
        if (!Utils.isContactExistsInPhone(cr, "+91"+patient.getPhone())) {
            String contactName;
            if (!patient.isHasLogin()) {
                contactName = "pt NR_" + patient.getName();
            } else {
                contactName = "pt " + patient.getName();
            }
            Utils.addContactToPhone(cr, contactName, "+91" + patient.getPhone());
        }
    }


    /**
     * Can be called at any time: exceptions from dismissing, e.g. when the owning activity is
     * gone, are ignored and the field is reset to null.
     */
    public static void dismissProgressDialog() {
        try {
            if (dlgProgress != null && dlgProgress.isShowing())
                dlgProgress.dismiss();
            dlgProgress=null;
        } catch (Exception e) {
        }
    }
    /**
     * Replaces any current progress dialog with an indeterminate, cancelable one; cancelling it
     * clears the shared field through dismissProgressDialog. A null activity leaves no dialog
     * showing.
     */
    public static void showProgressDialog(Activity activity, String title, String message) {
        dismissProgressDialog();
        if (activity == null) {
            return;
        }
        try {
            dlgProgress = ProgressDialog.show(activity, title, message, true, true, new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface arg0) {
                    dismissProgressDialog();
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Opens the default SMS app with a number and prefilled text. If any of six permissions is
     * missing they are requested, but the result is not awaited; the SENDTO intent starts either
     * way, as it needs none of them.
     */
    public static void launchSMS(Activity mactivity,String phoneNumber, String deafultMsg)
    {
        int requestAllPermission=1;
        String[]  PermissionAll = new String[]{
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.CALL_PHONE,
                Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
        if(ContextCompat.checkSelfPermission(mactivity,Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(mactivity,Manifest.permission.READ_CONTACTS)
                        != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(mactivity,Manifest.permission.WRITE_CONTACTS)
                        != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(mactivity,Manifest.permission.CALL_PHONE)
                        != PackageManager.PERMISSION_GRANTED||
                ContextCompat.checkSelfPermission(mactivity,Manifest.permission.READ_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED||
                ContextCompat.checkSelfPermission(mactivity,Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(mactivity,PermissionAll,requestAllPermission);
        }
        Uri uri = Uri.parse("smsto:" + phoneNumber);
        Intent it = new Intent(Intent.ACTION_SENDTO, uri);
        it.putExtra("sms_body", deafultMsg);
        mactivity.startActivity(it);
    }
    /**
     * Places a call directly with ACTION_CALL. Missing permissions are requested but the intent
     * starts at once, so without CALL_PHONE the platform throws a SecurityException, which is
     * caught and shown as a toast asking for the permission.
     */
    public static void launchCallingApp(Activity mactivity,String phoneNumber)
    {
        int requestAllPermission=1;
        String[]  PermissionAll = new String[]{
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.CALL_PHONE,
                Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
        if(ContextCompat.checkSelfPermission(mactivity,Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(mactivity,Manifest.permission.READ_CONTACTS)
                        != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(mactivity,Manifest.permission.WRITE_CONTACTS)
                        != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(mactivity,Manifest.permission.CALL_PHONE)
                        != PackageManager.PERMISSION_GRANTED||
                ContextCompat.checkSelfPermission(mactivity,Manifest.permission.READ_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED||
                ContextCompat.checkSelfPermission(mactivity,Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(mactivity,PermissionAll,requestAllPermission);
        }
        try {
            Intent callIntent = new Intent(Intent.ACTION_CALL);
            String uri = "tel:" + phoneNumber;
            callIntent.setData(Uri.parse(uri));
            mactivity.startActivity(callIntent);
        }
        catch (Exception ex)
        {
            Toast.makeText(mactivity,"Call Permission to be enabled for this feature",Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reports whether a package is installed: getPackageInfo throws NameNotFoundException for an
     * unknown package name, which is turned into false.
     */
    public static boolean whatsappInstalledOrNot(Activity mActivity,String uri) {
        PackageManager pm = mActivity.getPackageManager();
        boolean app_installed = false;
        try {
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        }
        catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    /**
     * Fetches every print template of a hospital and passes them as a List of PrintTemplate to the
     * callback; a response without a data array goes to onError with code -1. The true return only
     * means the request was handed to NetworkManager.
     */
    public static boolean getPrintTemplateAll(String hospId,final IAsyncResponse callback) {
        NetworkManager manager = NetworkManager.getInstance();
        NetworkConstants.UrlParams urlParams = NetworkConstants.urlMap.get(NetworkConstants.GET_PRINT_TEMPLATE_ALL_URL);
        final Gson gson = new Gson();
        String query = "?hospId="+hospId;
        JSONObject jobj = new JSONObject();
        manager.request(urlParams.url+query, urlParams.method, null, jobj, urlParams.tag, new IResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                LogUtils.d("Miraz", "JSON :" + response.toString());
                List<PrintTemplate> dataArr = null;
                try {
                    JSONArray array = response.getJSONArray("data");
                    // TypeToken keeps the generic element type, so Gson builds PrintTemplate
                    // objects rather than maps.
                    dataArr = gson.fromJson(array.toString(), new TypeToken<List<PrintTemplate>>() {
                    }.getType());
                    callback.onResponse(dataArr);
                } catch (JSONException e) {
                    callback.onError(-1, e.toString());
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(int responseCode, String error) {
                callback.onError(responseCode, error);
            }
        });
        return true;
    }

    /**
     * Uploads one template, serialised with the same millisecond ISO date format used by the other
     * requests here. The callback gets Success only when the response status is 200; any other
     * status goes to onError with that status. If the serialised text cannot become a JSONObject,
     * no request is sent and neither callback runs.
     */
    public static boolean setPrintTemplate(PrintTemplate tempObj,final IAsyncResponse callback) {
        NetworkManager manager = NetworkManager.getInstance();
        NetworkConstants.UrlParams urlParams = NetworkConstants.urlMap.get(NetworkConstants.SET_PRINT_TEMPLATE_URL);
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        final Gson gson = gsonBuilder.create();
        JSONObject jobj = null;
        String tempStr = gson.toJson(tempObj);
        try {
            jobj = new JSONObject(tempStr);
            manager.request(urlParams.url, urlParams.method, null, jobj, urlParams.tag, new IResponseCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    LogUtils.d("Miraz", "JSON :" + response.toString());
                    int status =0;
                    try {
                        status = response.getInt("status");
                        if (status == 200) {
                            callback.onResponse("Success");
                        }
                        else
                            callback.onError(status, "Error");
                    } catch (JSONException e) {
                        callback.onError(-1, e.toString());
                        e.printStackTrace();
                    }

                }

                @Override
                public void onError(int responseCode, String error) {
                    LogUtils.d("Kiranz", "setPrintTemplate in server error  "+error);
                    callback.onError(responseCode, error);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Downloads medical reports for every doctor and patient of the current hospital. When a last
     * sync time is stored for the hospital it is appended as lastSyncTime, so only changes since
     * then are asked for; the server's syncTime is then saved for the next call.
     */
    public static boolean getPatMedicalCertAll( final IAsyncResponse callback) {
        String hospId = LocalStorage.getInstance().getHospital().getHospId();
        NetworkManager manager = NetworkManager.getInstance();
        String query = "?docId=ANY&hospId="+hospId+"&patId=ANY";
        String syncTime = LocalStorage.getInstance().getLastMRReportSyncTime(hospId);
        if (syncTime!=null && !syncTime.isEmpty()) {
            query = query+"&lastSyncTime="+syncTime;
        }
        NetworkConstants.UrlParams urlParams = NetworkConstants.urlMap.get(NetworkConstants.GET_PAT_MEDICAL_CERT_URL);
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        final Gson gson = gsonBuilder.create();
        JSONObject jobj = new JSONObject();
        manager.request(urlParams.url+query, urlParams.method, null, jobj, urlParams.tag, new IResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                LogUtils.d("Miraz", "JSON :" + response.toString());
                List<PatMedicalReport> dataArr = null;
                try {
                    JSONArray array = response.getJSONArray("data");
                    dataArr = gson.fromJson(array.toString(), new TypeToken<List<PatMedicalReport>>() {
                    }.getType());
                    // The new sync time is stored before the callback runs; if the response lacks
                    // syncTime, the parsed reports are dropped and onError is called, so the next
                    // call asks for the same range again.
                    String lastSyncTime = response.getString("syncTime");
                    LocalStorage.getInstance().setLastMRReportSyncTime(hospId, lastSyncTime);
                    callback.onResponse(dataArr);
                } catch (JSONException e) {
                    callback.onError(-1, e.toString());
                    e.printStackTrace();
                }

            }

            @Override
            public void onError(int responseCode, String error) {
                callback.onError(responseCode, error);
            }
        });
        return true;
    }

    /**
     * Uploads one medical report and passes the report the server returns under data to the
     * callback as a PatMedicalReport. Missing status or data fields go to onError with -1; a
     * serialisation failure sends nothing and calls no callback.
     */
    public static boolean saveMedicalReportInServer(PatMedicalReport patMR,final IAsyncResponse callback) {
        NetworkManager manager = NetworkManager.getInstance();
        NetworkConstants.UrlParams urlParams = NetworkConstants.urlMap.get(NetworkConstants.SAVE_PAT_MEDICAL_CERT_URL);
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        final Gson gson = gsonBuilder.create();
        JSONObject jobj = null;
        String tempStr = gson.toJson(patMR);
        try {
            jobj = new JSONObject(tempStr);
            manager.request(urlParams.url, urlParams.method, null, jobj, urlParams.tag, new IResponseCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    LogUtils.d("Miraz", "JSON :" + response.toString());
                    int status =0;
                    try {
                        status = response.getInt("status");
                        JSONObject dataObj = response.getJSONObject("data");
                        PatMedicalReport reportObj = gson.fromJson(dataObj.toString(), new TypeToken<PatMedicalReport>() {
                        }.getType());
                        callback.onResponse(reportObj);
                    } catch (JSONException e) {
                        callback.onError(-1, e.toString());
                        e.printStackTrace();
                    }

                }

                @Override
                public void onError(int responseCode, String error) {
                    LogUtils.d("Kiranz", "setPrintTemplate in server error  "+error);
                    callback.onError(responseCode, error);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return true;
    }
    public static String convertStreamToString(InputStream is) {
        /*
         * To convert the InputStream to String we use the BufferedReader.readLine()
         * method. We iterate until the BufferedReader return null which means
         * there's no more data to read. Each line will appended to a StringBuilder
         * and returned as String.
         */
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();

        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line);
                // Every line, the last included, ends with one newline, so CRLF input becomes LF:
                // a CRLF b gives a LF b LF.
                sb.append('\n');
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                // The caller's stream is closed here, so it cannot be read again afterwards.
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    /**
     * Uploads every built-in template: one prescription template per doctor in PatientDb, then
     * nine shared ones. Each is stored locally only after the server accepts it, so running this
     * offline saves nothing.
     */
    public static void preloadTemplates(Context context)
    {
        List<Hospital.Staff> docList = PatientDb.getInstance().getDoctors("");
        for (Hospital.Staff doc:docList) {
            addPrescriptionTemplate(context,doc.getStaffId(),doc.getStaffName());
        }
        addConsulationFeeRecieptTemplate(context);
        addMedicalCertificateTemplate(context);
        addLabReportTemplate(context);
        addLabReceiptTemplate(context);
        addAppointmentListTemplate(context);
        addDischargeSummaryTemplate(context);
        addIPBillReceiptTemplate(context);
        addPharmaBillTemplate(context);
        addInsuranceRequestTaskTemplate(context);
    }
    /**
     * Lists the template types that preloadTemplates creates, one per doctor plus nine shared
     * types. The strings must match the tempType values set by the add methods and the cases in
     * CreateMissingTemplate, or the missing-template check in refreshTemplateListFromServer will
     * not recognise them.
     */
    public static List<String> getDefaultTempList()
    {
        List<String> tempList = new ArrayList<>();
        List<Hospital.Staff> docList = PatientDb.getInstance().getDoctors("");
        for (Hospital.Staff doc:docList) {
            tempList.add(doc.getStaffId()+"_PRESCRIPTION_PRINT_TEMPLATE");
        }
        tempList.add("CONSULTATION FEE RECEIPT_PRINT_TEMPLATE");
        tempList.add("MEDICAL_CERTIFICATE_TEMPLATE");
        tempList.add("LABTEST_PRINT_TEMPLATE");
        tempList.add("LABTEST_RECEIPT_PRINT_TEMPLATE");
        tempList.add("APPOINTMENT_LIST_PRINT_TEMPLATE");
        tempList.add("DISCHARGE_SUMMARY_PRINT_TEMPLATE");
        tempList.add("IPBILL_PRINT_TEMPLATE");
        tempList.add("PHARMACY_BILL_PRINT_TEMPLATE");
        tempList.add("INSURANCE_REQUEST_PRINT_TEMPLATE");
        return tempList;
    }

    /**
     * Recreates one built-in template by its type name. A prescription name is matched against the
     * current doctors; if no doctor matches, it falls through to the switch, which has no case for
     * it, so nothing happens. Other unknown names are ignored the same way.
     */
    public static void CreateMissingTemplate(String templateName,Context context) {
        if (templateName.contains("_PRESCRIPTION_PRINT_TEMPLATE")) {
            List<Hospital.Staff> docList = PatientDb.getInstance().getDoctors("");
            for (Hospital.Staff doc : docList) {
                if (templateName.equals(doc.getStaffId() + "_PRESCRIPTION_PRINT_TEMPLATE")) {
                    addPrescriptionTemplate(context, doc.getStaffId(), doc.getStaffName());
                    return;
                }
            }
        }
        switch (templateName)
        {
            case "CONSULTATION FEE RECEIPT_PRINT_TEMPLATE":
                addConsulationFeeRecieptTemplate(context);
                break;
            case "MEDICAL_CERTIFICATE_TEMPLATE":
                addMedicalCertificateTemplate(context);
                break;
            case "LABTEST_PRINT_TEMPLATE":
                addLabReportTemplate(context);
                break;
            case "LABTEST_RECEIPT_PRINT_TEMPLATE":
                addLabReceiptTemplate(context);
                break;
            case "APPOINTMENT_LIST_PRINT_TEMPLATE":
                addAppointmentListTemplate(context);
                break;
            case "DISCHARGE_SUMMARY_PRINT_TEMPLATE":
                addDischargeSummaryTemplate(context);
                break;
            case "IPBILL_PRINT_TEMPLATE":
                addIPBillReceiptTemplate(context);
                break;
            case "PHARMACY_BILL_PRINT_TEMPLATE":
                addPharmaBillTemplate(context);
                break;
            case "INSURANCE_REQUEST_PRINT_TEMPLATE":
                addInsuranceRequestTaskTemplate(context);
                break;
        }
    }
    /**
     * Each of these loaders opens a raw resource and uploads it through addTemplate under a fixed
     * type; ANY as the doctor ID marks a template shared by all doctors.
     */
    public static void addPharmaBillTemplate(Context context)
    {
        InputStream inputStream = context.getResources().openRawResource(R.raw.pharma_bill_general);
        addTemplate("ANY", "PHARMACY_BILL_PRINT_TEMPLATE","Pharma Bill Template",inputStream);
    }

    public static void addDischargeSummaryTemplate(Context context)
    {
        InputStream inputStream = context.getResources().openRawResource(R.raw.discharge_summary);
        addTemplate("ANY", "DISCHARGE_SUMMARY_PRINT_TEMPLATE","Discharge Summary Template",inputStream);
    }

    public static void addInsuranceRequestTaskTemplate(Context context)
    {
        InputStream inputStream = context.getResources().openRawResource(R.raw.insurance_request_task);
        addTemplate("ANY", "INSURANCE_REQUEST_PRINT_TEMPLATE","Insurance Request Template",inputStream);
    }

    public static void addAppointmentListTemplate(Context context)
    {
        InputStream inputStream = context.getResources().openRawResource(R.raw.appointments);
        addTemplate("ANY", "APPOINTMENT_LIST_PRINT_TEMPLATE","Apponitment List Template",inputStream);
    }

    /**
     * Per-doctor template: the doctor ID is both the owner and the type prefix, e.g. staff D7
     * gives D7_PRESCRIPTION_PRINT_TEMPLATE.
     */
    public static void addPrescriptionTemplate(Context context, String staffId,String staffName)
    {
        InputStream inputStream = context.getResources().openRawResource(R.raw.prescription_general);
        addTemplate(staffId,staffId+"_PRESCRIPTION_PRINT_TEMPLATE",staffName+" Prescription Template",inputStream);
    }
    /*
     * Pre load Consulation Fee Receipt Template
     */
    public static void addConsulationFeeRecieptTemplate(Context context)
    {
        InputStream inputStream = context.getResources().openRawResource(R.raw.consult_fee_receipt);
        addTemplate("ANY", "CONSULTATION FEE RECEIPT_PRINT_TEMPLATE","Consultation Fee Template",inputStream);
    }
    /*
     * Pre load Medical Certificate Template
     */
    public static void addMedicalCertificateTemplate(Context context)
    {
        InputStream inputStream = context.getResources().openRawResource(R.raw.medical_certificate);
        addTemplate("ANY", "MEDICAL_CERTIFICATE_TEMPLATE","Medical Certificate Template",inputStream);
    }
    /*
     * Add Default Template in the App's Resource Folder as Fall Back.
     */
    public static void addLabReportTemplate(Context context)
    {
        InputStream inputStream = context.getResources().openRawResource(R.raw.labtest_general);
        addTemplate("ANY","LABTEST_PRINT_TEMPLATE","Labtest Template",inputStream);
    }
    /*
     * Add Default Template in the App's Resource Folder as Fall Back.
     */
    public static void addLabReceiptTemplate(Context context)
    {
        InputStream inputStream = context.getResources().openRawResource(R.raw.labtest_receipt_general);
        addTemplate("ANY","LABTEST_RECEIPT_PRINT_TEMPLATE","Labtest Receipt Template",inputStream);
    }

    /*
     * Add Default Template in the App's Resource Folder as Fall Back.
     */
    public static void addIPBillReceiptTemplate(Context context)
    {
        InputStream inputStream = context.getResources().openRawResource(R.raw.ip_bill_receipt);
        addTemplate("ANY","IPBILL_PRINT_TEMPLATE","IP Bill Receipt Template",inputStream);
    }
    /**
     * Builds a PrintTemplate for the current hospital from the stream's full text and hands it to
     * saveTemplate; convertStreamToString also closes the stream.
     */
    public static void addTemplate(String docId, String type, String description, InputStream inputStream)
    {
        PrintTemplate template = new PrintTemplate();
        template.setHospId(LocalStorage.getInstance().getHospital().getHospId());
        template.setDocId(docId);
        template.setTempType(type);
        template.setDescription(description);
        String templateText=convertStreamToString(inputStream);
        template.setTemplate(templateText);
        saveTemplate(template);
    }

    /**
     * Adds the template to the local database only after setPrintTemplate reports Success; server
     * errors are ignored and leave the local table unchanged.
     */
    public static void saveTemplate(final PrintTemplate template)
    {
        setPrintTemplate(template, new IAsyncResponse() {
            @Override
            public void onResponse(Object data) {
                PatientDb.getInstance().addMR_Template(template);
            }
            @Override
            public void onError(int responseCode, String error) {
            }
        });
    }
    /**
     * Downloads templates only when the local table is empty, and passes false so missing defaults
     * are not created.
     */
    public static void loadTemplateList(Context context) {
        if (PatientDb.getInstance().medicalTemplateCount() == 0) {
          refreshTemplateListFromServer(context,false);
        }
    }
    /**
     * Downloads all templates of the current hospital into the local database. When createNew is
     * true it then compares the stored template types with getDefaultTempList and creates each
     * missing default. Nothing happens without a hospital ID, and network errors are ignored.
     */
    public static void refreshTemplateListFromServer(final Context context, final boolean createNew)
    {
        Hospital hosp = LocalStorage.getInstance().getHospital();
        if (hosp==null || hosp.getHospId()==null)
            return;
        // Download all templates of this hospital and add them to DB
        getPrintTemplateAll(hosp.getHospId(), new IAsyncResponse() {
            @Override
            public void onResponse(Object data) {
                List<PrintTemplate> templateList = (List<PrintTemplate>) data;
                for (PrintTemplate pt:templateList) {
                    PatientDb.getInstance().addMR_Template(pt);
                    LogUtils.d("Kiranxx", "Template "+pt.getDescription()+" Added to DB");
                }
                if (createNew) {
                    // Now make sure all default Templates are present in Local DB. If not create one now.
                    List<String> pTemplateList = getDefaultTempList();
                    List<PrintTemplate> templateListDB = PatientDb.getInstance().getAllMR_Templates("");
                    List<String> templateTypeList = new ArrayList<>();
                    for (PrintTemplate pt:templateListDB) {
                        templateTypeList.add(pt.getTempType());
                    }
                    for (String tempStr:pTemplateList) {
                        if (!templateTypeList.contains(tempStr)) {
                            // tempStr is missing in local DB, create it new.
                            CreateMissingTemplate(tempStr,context);
                        }
                    }
                }
            }
            @Override
            public void onError(int responseCode, String error) {
            }
        });
    }
    /**
     * Lets the user pick a hospital from a text file in external storage, one entry per non-blank
     * line. The chosen ID is the text after the first @, trimmed, and only that ID is written into
     * the stored hospital. The folder is created if absent; without the file no dialog appears.
     */
    public static void chooseHospitalOld(Activity activity)
    {
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity,
                android.R.layout.select_dialog_singlechoice);
        final String AlvenixCustomizedFolderPath = Environment.getExternalStorageDirectory() +  "/c/alvenix/custom";
        final String AlvenixCustomizedHospFile = AlvenixCustomizedFolderPath + "/hospList.txt";
        File folder = new File(AlvenixCustomizedFolderPath);
        File file = new File(AlvenixCustomizedHospFile);
        if (!folder.exists())
            folder.mkdirs();
        if (file.exists()) {
            try {
                InputStream inputStream = new FileInputStream(file);
                InputStreamReader isr = new InputStreamReader(inputStream);
                BufferedReader br = new BufferedReader(isr);
                boolean reading = true;
                while (reading) {
                    String line = br.readLine();
                    if (line != null && !line.trim().isEmpty())
                        adapter.add(line);
                    if (line == null) {
                        reading = false;
                    }
                }
                inputStream.close();
            } catch (IOException e) {

            }
            AlertListDialog.show(activity, "Choose Hospital", adapter,
                    new AlertListDialog.OnItemSelectListener() {
                        @Override
                        public void onItemSelected(String item) {
                            // With no @ in the line, indexOf gives -1 and the whole line is used;
                            // e.g. City @ H01 gives H01 after trimming.
                            String hosp = item.substring(item.indexOf("@") + 1);
                            Hospital curHosp = LocalStorage.getInstance().getHospital();
                            curHosp.setHospId(hosp.trim());
                            LocalStorage.getInstance().setHospital(curHosp);
                        }
                    });
        }
    }

    /**
     * Lets the user pick from the saved hospital list by name and stores the whole chosen
     * Hospital. With duplicate names the last match in the list wins; a null list only shows a
     * toast.
     */
    public static void chooseHospital(Activity activity)
    {
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity,
                android.R.layout.select_dialog_singlechoice);
        final List<Hospital> hospList = LocalStorage.getInstance().getAlvenixHospList();
        if (hospList == null) {
            Toast.makeText(activity, "Save Alvenix Hosp List First", Toast.LENGTH_LONG).show();
            return;
        }
        for (Hospital hospital : hospList) {
            adapter.add(hospital.getName());
        }
        AlertListDialog.show(activity, "Choose Hospital", adapter,
                new AlertListDialog.OnItemSelectListener() {
                    @Override
                    public void onItemSelected(String item) {
                        Hospital newHosp = null;
                        for (Hospital hospital : hospList) {
                            if (hospital.getName().equals(item)) {
                                newHosp = hospital;
                            }
                        }
                        if (newHosp !=null)
                            LocalStorage.getInstance().setHospital(newHosp);
                        else
                            return;
                    }
                });
    }

    /**
     * Refreshes the current hospital from the server, saves it, and writes its staff to PatientDb
     * in UpdateStaffTask. The progress dialog is shown after the request is issued and closed by
     * the response handlers or by the task when it ends. A missing hospital shows a toast and
     * sends nothing.
     */
    public static void getHospDoctors(Activity activity) {
        Hospital hospital = LocalStorage.getInstance().getHospital();
        if (hospital == null) {
            Toast.makeText(activity, "No hospital information associated for this account", Toast.LENGTH_LONG).show();
            return;
        }

        AdminManager.getInstance().getHospital(hospital.getHospId(), new IAsyncResponse() {

            @Override
            public void onResponse(Object data) {
                dismissProgressDialog();
                if (data != null) {
                    Hospital hospital = (Hospital) data;
                    // The new hospital is saved before its staff list is checked, so even a
                    // hospital with no staff replaces the stored one.
                    LocalStorage.getInstance().setHospital(hospital);
                    if (hospital != null) {
                        List<Hospital.Staff> list = hospital.getStaff();
                        if (list != null && list.size() > 0) {
                            UpdateStaffTask task = new UpdateStaffTask(list);
                            task.execute();
                        } else
                            dismissProgressDialog();
                    }
                }
            }

            @Override
            public void onError(int responseCode, String error) {
                dismissProgressDialog();

                Toast.makeText(activity, "Error refreshing data " + error, Toast.LENGTH_LONG).show();
            }
        });
        dismissProgressDialog();
        showProgressDialog(activity, "Refreshing", "Refreshing doctor list ");
    }

    /**
     * Writes a staff list to PatientDb off the main thread, then, if no current doctor is stored,
     * makes the first doctor returned by getDoctors the current one. The shared progress dialog is
     * dismissed when the task completes or is cancelled.
     */
    static  class UpdateStaffTask extends AsyncTask {

        List<Hospital.Staff> mStaff;

        UpdateStaffTask(List<Hospital.Staff> staff) {
            mStaff = staff;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // Every staff member is written, not only doctors; getDoctors then reads the doctors
            // back from the updated table.
            for (Hospital.Staff staff : mStaff) {
                PatientDb.getInstance().updateStaff(staff, 1);
            }
            List<Hospital.Staff> doctorList = PatientDb.getInstance().getDoctors("");
            if (doctorList.size() > 0) {
                // An already stored doctor is kept, so a refresh does not change the current
                // selection.
                if (LocalStorage.getInstance().getDoctor() == null) {
                    Doctor doctor = new Doctor();
                    doctor.setId(doctorList.get(0).getStaffId());
                    doctor.setName(doctorList.get(0).getStaffName());
                    doctor.setSpeciality(doctorList.get(0).getSpeciality());
                    LocalStorage.getInstance().setDoctor(doctor);
                    LogUtils.d("Kiranyy", "setting doctor " + doctor.getName());
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            dismissProgressDialog();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            dismissProgressDialog();
        }
    }

    /**
     * Stores downloaded appointments off the main thread: for each one it first adds any unknown
     * patients, then updates the appointment row. On completion it sends an AppointmentsFromServer
     * broadcast through LocalBroadcastManager, then reports DONE to the callback.
     */
    static class PatientListUpdateTask extends AsyncTask {
        private final List<DoctorAppointment> appointments;
        private Activity mActivity;
        private IAsyncResponse mCallback;
        PatientListUpdateTask(Activity activity, List<DoctorAppointment> list, IAsyncResponse callbackResponse) {
            appointments = list;
            mActivity = activity;
            mCallback = callbackResponse;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            GsonBuilder gsonBuilder = new GsonBuilder();
            gsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            Gson gson = gsonBuilder.create();
            int nCount = 0;
            if (appointments != null) {
                for (DoctorAppointment appo : appointments) {
                    // Add the new patients of this appointment to the local data base.
                    Utils.addPatientsFromAppointment(mActivity,appo);
                    // Patients are added before the appointment row is updated, so each slot's
                    // patient exists locally by the time its appointment is stored.
                    PatientDb.getInstance().updateDocAppo(appo,appo.isHasFullSlots());
                    nCount++;
                }
                return nCount;
            }
            return 0;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            dismissProgressDialog();
            if (mActivity != null) {
                // The broadcast goes out before the callback, and only when an activity was given.
                Intent intent = new Intent("AppointmentsFromServer");
                LocalBroadcastManager.getInstance(mActivity).sendBroadcast(intent);
            }
            if (mCallback!=null) {
                mCallback.onResponse("DONE");
            }
            LogUtils.d("Kiran9","Slots Updated from Server");
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

    /**
     * Asks for confirmation, then clears the stored token, finishes the current activity and opens
     * the login screen with CLEAR_TOP and SINGLE_TOP, which reuses a login activity already on the
     * back stack and removes the activities above it.
     */
    public static void logout(final Activity activity, String message) {
        ConfirmDialog.show(activity, "Logout", message, false, new ConfirmDialog.OnConfirmationListener() {
            @Override
            public void onConfirmed() {
                // The token is cleared first, so no stored session remains when the login screen
                // opens.
                LocalStorage.getInstance().setToken("");
                activity.finish();
                Intent intent = new Intent(activity, AdminAuthActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                activity.startActivity(intent);
            }

            @Override
            public void onConfirmedAll() {

            }
        });
    }

    /**
     * Null-safe formatting: a null date becomes an empty string.
     */
    public static String sdfformat(SimpleDateFormat sdf, Date date) {
        if (date != null)
            return sdf.format(date);
        else
            return "";
    }

    /**
     * Returns midnight at the start of the given day in the device time zone; the input Date
     * itself is not changed.
     */
    public static Date beginOfDay(Date dateX) {
        Calendar beginOfDayCal = Calendar.getInstance();
        beginOfDayCal.setTime(dateX);
        beginOfDayCal.set(Calendar.HOUR_OF_DAY, 0);
        beginOfDayCal.set(Calendar.MINUTE, 0);
        beginOfDayCal.set(Calendar.SECOND, 0);
        beginOfDayCal.set(Calendar.MILLISECOND, 0);
        Date beginOfDayDate = beginOfDayCal.getTime();
        return beginOfDayDate;
    }

    /**
     * Returns the last millisecond of the given day, 23:59:59.999, in the device time zone, so
     * beginOfDay to endOfDay covers the whole day inclusively.
     */
    public static Date endOfDay(Date dateX) {
        Calendar endOfDayCal = Calendar.getInstance();
        endOfDayCal.setTime(dateX);
        endOfDayCal.set(Calendar.HOUR_OF_DAY, 23);
        endOfDayCal.set(Calendar.MINUTE, 59);
        endOfDayCal.set(Calendar.SECOND, 59);
        endOfDayCal.set(Calendar.MILLISECOND, 999);
        Date endOfDayDate = endOfDayCal.getTime();
        return endOfDayDate;
    }

    /**
     * Checks the current nurse's permission flag for a menu constant. A null permission set denies
     * without a toast; a denied or unknown menu returns false and shows a toast when an activity
     * is given, so passing null checks without any UI.
     */
    public static boolean accessCheck(Activity activity, int menu) {
        Nurse nurse = LocalStorage.getInstance().getNurse();
        AdminPermissions permissions = nurse.getPermissions();
        boolean access = false;
        if (permissions==null)
        {
            LogUtils.d("Kiran55", " permission is empty");
            return false;
        }
        switch (menu) {
            case BOOKING:
                access = permissions.isbBooking();
                break;
            case OPD:
                access = permissions.isbOpd();
                break;
            case LAB:
                access = permissions.isbLab();
                break;
            case PHARMACY:
                access = permissions.isbPharmacy();
                break;
            case IPD:
                access = permissions.isbIpd();
                break;
            case BILLING:
                access = permissions.isbBilling();
                break;
            case REPORTS:
                access = permissions.isbReports();
                break;
            case TOKEN:
                access = permissions.isbToken();
                break;
            case ADMIN:
                access = permissions.isbAdmin();
                break;
            case SETTING:
                access = permissions.isbSetting();
                break;
            case LEDGER:
                access = permissions.isbLedger();
                break;
            case CALENDAR:
                access = permissions.isbCalendar();
                break;
            case OPDWINDOW:
                access = permissions.isbOpdWindow();
                break;
            case CONSULTEDLISTVIEW:
                access = permissions.isbConsultedListView();
                break;
            case SHOWDELETEDLIST:
                access = permissions.isbShowDeletedList();
                break;
            case PHARMACYMODIFYRECORDS:
                access = permissions.isbPharmacyModifyRecords();
                break;
            case BILLINGOPD:
                access = permissions.isbBillingOPD();
                break;
            case BILLINGIPD:
                access = permissions.isbBillingIPD();
                break;
            case BILLINGLAB:
                access = permissions.isbBillingLAB();
                break;
            case BILLINGGEN:
                access = permissions.isbBillingGEN();
                break;
            case REPORTSPHARMACY:
                access = permissions.isbReportsPharmacy();
                break;
            case REPORTSLAB:
                access = permissions.isbReportsLAB();
                break;
            case REPORTSOPD:
                access = permissions.isbReportsOPD();
                break;
            case REPORTSIPD:
                access = permissions.isbReportsIPD();
                break;
            case REPORTSGEN:
                access = permissions.isbReportsGEN();
                break;
            case REPORTSMANAGE:
                access = permissions.isbReportsManage();
                break;
            case REPORTSSUMMARY:
                access = permissions.isbReportsSummary();
                break;
            case FUNDTRANSFER:
                access = permissions.isbFundTransfer();
                break;
            case ADDSTAFF:
                access = permissions.isbAddStaff();
                break;
            case MODIFYSTAFF:
                access = permissions.isbModifyStaff();
                break;
            case STAFFACCESS:
                access = permissions.isbStaffAccess();
                break;
            case LEDGERMODIFY:
                access = permissions.isbLedgerModify();
                break;
            default:
                break;
        }
        if (!access&&activity!=null)
            Toast.makeText(activity, "No Permission to access this menu", Toast.LENGTH_LONG).show();
        return access;
    }

    /**
     * Starts PatientSyncService with the GET_PATIENTS action; the download and its results are
     * handled by that service.
     */
    public static void getPatientsServer(Activity activity) {
        Intent intent = new Intent(activity, PatientSyncService.class);
        intent.putExtra("action", "GET_PATIENTS");
        activity.startService(intent);
    }

    /**
     * Truncates the given calendar to the first millisecond of its day and sets that as the
     * picker's lower bound; the caller's Calendar is changed in place.
     */
    public static void setMinDate(DatePickerDialog pickerDialog, Calendar minimum) {
        minimum.set(Calendar.HOUR_OF_DAY, minimum.getMinimum(Calendar.HOUR_OF_DAY));
        minimum.set(Calendar.MINUTE, minimum.getMinimum(Calendar.MINUTE));
        minimum.set(Calendar.SECOND, minimum.getMinimum(Calendar.SECOND));
        minimum.set(Calendar.MILLISECOND, minimum.getMinimum(Calendar.MILLISECOND));
        pickerDialog.getDatePicker().setMinDate(minimum.getTimeInMillis());
    }

    /**
     * Moves the calendar to the last millisecond of its day, 23:59:59.999, so the whole maximum
     * day stays selectable; like setMinDate it changes the argument.
     */
    public static void setMaxDate(DatePickerDialog pickerDialog, Calendar maximum) {
        maximum.set(Calendar.HOUR_OF_DAY, maximum.getMaximum(Calendar.HOUR_OF_DAY));
        maximum.set(Calendar.MINUTE, maximum.getMaximum(Calendar.MINUTE));
        maximum.set(Calendar.SECOND, maximum.getMaximum(Calendar.SECOND));
        maximum.set(Calendar.MILLISECOND, maximum.getMaximum(Calendar.MILLISECOND));
        pickerDialog.getDatePicker().setMaxDate(maximum.getTimeInMillis());
    }

    /**
     * Shows a dialog for adding a stock batch to a medicine and, when every field passes, appends
     * the batch to the medicine's stocks and sends the modified medicine to the server. Checks run
     * in order: batch ID, pack size of at least 1, supplier rate above 0, MRP above 0, then expiry
     * date; the first failure shows a toast and keeps the dialog open.
     */
    public static void createBatchIDDialog(final Activity activity, final PharmacyMedicine medicine) {
        LayoutInflater factory = LayoutInflater.from(activity);
        final LinearLayout batchIDLayout = (LinearLayout) factory.inflate(R.layout.dialog_batchid, null);
        final PharmacyMedicine.StockDetails stockDetails = new PharmacyMedicine.StockDetails();
        // Null marks the expiry as not yet chosen; the OK handler refuses to save until the date
        // picker sets it.
        stockDetails.setExpiryDate(null);
        SimpleDateFormat sdf = new SimpleDateFormat("MM/yy");
        final Button btnexp = (Button) batchIDLayout.findViewById(R.id.expd);
        final EditText batchIdET = (EditText) batchIDLayout.findViewById(R.id.batchId);
        final EditText packsizeET = (EditText) batchIDLayout.findViewById(R.id.packsize);
        final EditText mrpET = (EditText) batchIDLayout.findViewById(R.id.mrp);
        final EditText srET = (EditText) batchIDLayout.findViewById(R.id.sr);
        btnexp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Calendar newCalendar = Calendar.getInstance();
                // The picker opens on today; the chosen date is shown on the button as MM/yy and
                // kept in stockDetails.
                DatePickerDialog StartTime = new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        newCalendar.set(Calendar.YEAR, year);
                        newCalendar.set(Calendar.MONTH, monthOfYear);
                        newCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        btnexp.setText(sdfformat(sdf, newCalendar.getTime()));
                        stockDetails.setExpiryDate(newCalendar.getTime());

                    }

                }, newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));
                StartTime.show();
            }
        });

        // The positive button gets a null listener here and its real handler in onShow, because a
        // builder listener always dismisses the dialog, which would close it even when validation
        // fails.
        AlertDialog alertDialog = new AlertDialog.Builder(activity).setView(batchIDLayout)
                .setTitle("Create New Batch ID for " + medicine.getMedicineName())
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null).create();
        final AlertDialog dialog = alertDialog;
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {
                // getButton is looked up in onShow because the dialog's buttons exist only once it
                // is shown.
                Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // Batch IDs are stored trimmed and upper-case, so ab12 and AB12 become the
                        // same ID.
                        String batchID = batchIdET.getText().toString().toUpperCase().trim();
                        if (batchID != null && !batchID.isEmpty()) {
                            stockDetails.setBatchId(batchID);
                        } else {
                            Toast.makeText(activity, "Enter Batch ID", Toast.LENGTH_LONG).show();
                            return;
                        }

                        int packSize = 0;
                        // Unparseable or blank input leaves 0, which the range checks below
                        // reject.
                        try { packSize = Integer.parseInt(packsizeET.getText().toString()); }
                        catch (NumberFormatException nfEx) { }
                        // Zero and negative pack sizes are refused the same way as a blank field.
                        if (packSize < 1) {
                            Toast.makeText(activity, "Enter packsize", Toast.LENGTH_LONG).show();
                            return;
                        } else
                            stockDetails.setPackSize(packSize);
                        float supplierRate = 0;
                        try { supplierRate = Float.parseFloat(srET.getText().toString()); }
                        catch (NumberFormatException nfEx) { }
                        if (supplierRate <=0) {
                            Toast.makeText(activity, "Enter Supplier Rate", Toast.LENGTH_LONG).show();
                            return;
                        } else
                            stockDetails.setSupplierRate(supplierRate);
                        float mrpTmp = 0;
                        try { mrpTmp = Float.parseFloat(mrpET.getText().toString()); }
                        catch (NumberFormatException nfEx) { }
                        if (mrpTmp <=0 ) {
                            Toast.makeText(activity, "Enter MRP", Toast.LENGTH_LONG).show();
                            return;
                        } else
                            stockDetails.setMRP(mrpTmp);
                        if (stockDetails.getExpiryDate() == null) {
                            Toast.makeText(activity, "Enter Expiry date", Toast.LENGTH_LONG).show();
                            return;
                        }
				/*
				 * Start from a fixed date (month:feb, year:2010), then copy the month and the year
				 * of the selected expiry date into it.
				 */
                        Date expDate = new Date(2010, 1, 1, 00, 00, 00);
                        // Only the month and year of the chosen date survive; day 1 and midnight
                        // come from the Date built above, so any day picked in a month becomes the
                        // first of that month.
                        expDate.setMonth(stockDetails.getExpiryDate().getMonth());
                        expDate.setYear(stockDetails.getExpiryDate().getYear());
                        stockDetails.setExpiryDate(expDate);
                        List<PharmacyMedicine.StockDetails> stockList = medicine.getStocks();
                        if (stockList == null) {
                            stockList = new ArrayList<>();
                        }
                        // The batch is appended to the medicine's existing list, or to a new list
                        // when it has none. The medicine object is changed before the server call,
                        // so it keeps the batch locally even if the update fails.
                        stockList.add(stockDetails);
                        medicine.setStocks(stockList);
                        //Update medicine in server
                        showProgressDialog(activity, "adding new Batch ID", "medicine updation in progress");
                        PharmaManager.getInstance().modifyMedicine(medicine,new IAsyncResponse() {
                        @Override
                        public void onResponse(Object data) {
                            dismissProgressDialog();
                        }

                        @Override
                        public void onError(int responseCode, String error) {
                            dismissProgressDialog();
                        }
                    });

                        // The dialog closes right after the request is sent; only the progress
                        // dialog follows the result, and both outcomes simply dismiss it.
                        dialog.dismiss();
                    }
                });
            }
        });
        dialog.show();
    }

    /**
     * Opens a doctor search over PatientDb and stores the chosen doctor as current before passing
     * it to the callback; cancelling calls onError with -1.
     */
    public static void selectDrUtility(Activity activity, final IAsyncResponse callbackResponse) {
        SearchDialog.show(activity, "Select Doctor", 0, new SearchDialog.OnSearchListener() {

            @Override
            public void OnItemSelected(SearchDialog.SpinnerData item) {
                GsonBuilder gsonBuilder = new GsonBuilder();
                gsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                Gson gson = gsonBuilder.create();
                // Each entry's ID carries the doctor as JSON built in getData, so selection needs
                // no database lookup.
                Doctor data = gson.fromJson(item.getId(), new TypeToken<Doctor>() {
                }.getType());
                LocalStorage.getInstance().setDoctor(data);
                callbackResponse.onResponse(data);
            }

            @Override
            public List<SearchDialog.SpinnerData> getData(String filter, int index) {
                final GsonBuilder gsonBuilder = new GsonBuilder();
                gsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                final Gson gson = gsonBuilder.create();
                // getData receives the typed filter and rebuilds the list on each call; each
                // Doctor carries only ID, name and speciality.
                List<Hospital.Staff> staffList = PatientDb.getInstance().getDoctors(filter);
                List<SearchDialog.SpinnerData> spList = new ArrayList<>();
                for (Hospital.Staff staff : staffList) {
                    SearchDialog.SpinnerData sp = new SearchDialog.SpinnerData();
                    sp.setName(staff.getStaffName());
                    Doctor dr = new Doctor();
                    dr.setId(staff.getStaffId());
                    dr.setName(staff.getStaffName());
                    dr.setSpeciality(staff.getSpeciality());
                    String localStr = gson.toJson(dr);
                    sp.setId(localStr);
                    spList.add(sp);
                }
                return spList;
            }

            @Override
            public void onSearchRefresh() {
            }

            @Override
            public void onCancelled() {
                callbackResponse.onError(-1, "No doctor selected");
            }
        });
    }

    /**
     * In debug builds only, writes text to an HTML file in a per-day folder on external storage.
     * The stream is opened without append, so each call replaces the file and only the latest text
     * is kept for that day.
     */
    public static void writeIntoLogFile(String strOut){
        if (LogUtils.DEBUG) {
            String formattedDate = sdfformat(new SimpleDateFormat("yyyy-MM-dd"), new Date());
            String AlvenixLogFolderPath = Environment.getExternalStorageDirectory() + "/c/alvenix/" + formattedDate;
            String AlvenixLogFilePath = AlvenixLogFolderPath + "/AlvenixDoctorLogOutput.html";
            File folder = new File(AlvenixLogFolderPath);
            File file = new File(AlvenixLogFilePath);
            if (!folder.exists())
                folder.mkdirs();
            try {
                if (!file.exists()) {
                    file.createNewFile();
                }
                FileOutputStream otp = new FileOutputStream(file);
                OutputStreamWriter osw = new OutputStreamWriter(otp);
                osw.write(strOut);
                osw.flush();
                osw.close();
                LogUtils.d("Kiranzzyy", "File Output done:" + file.getAbsolutePath());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts PatientLabTestSyncService to fetch the lab tests of one patient.
     */
    public static void syncLabTestData(Activity activity, String patId) {
        Intent intent = new Intent(activity, PatientLabTestSyncService.class);
        intent.putExtra("action", "GET_LAB_TESTS_FOR_A_PATIENT");
        intent.putExtra("patId", patId);
        activity.startService(intent);
    }

    /**
     * Returns a Gson whose Date fields are read by DateDeserializer; writing dates keeps Gson's
     * default format.
     */
    public static Gson createGson() {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(Date.class, new DateDeserializer());
        return gsonBuilder.create();
    }

    /**
     * Starts the lab test sync for the whole current hospital, passing its ID to the service.
     */
    public static void getLabTestsForHospitalServer(Activity activity) {
        Intent intent = new Intent(activity, PatientLabTestSyncService.class);
        intent.putExtra("action", "GET_LAB_TESTS_HOSP");
        intent.putExtra("hospId", LocalStorage.getInstance().getHospital().getHospId());
        activity.startService(intent);
    }

    /**
     * Starts LabTestSyncService to download lab test templates.
     */
    public static void getLabTestsTemplatesServer(Activity activity) {
        Intent intent = new Intent(activity, LabTestSyncService.class);
        intent.putExtra("action", "GET_LAB_TEST_TEMPLATES");
        activity.startService(intent);
    }

    /**
     * Derives the user type of the logged-in nurse.
     */
    public static String getUserType() {
        Nurse nurse = LocalStorage.getInstance().getNurse();
        return getUserTypeForGivenNurse(nurse);
    }

    /**
     * Returns OPS or SU for two specific hard-coded nurse IDs and GEN for everyone else, including
     * a null nurse or null ID.
     */
    public static String getUserTypeForGivenNurse(Nurse nurse) {
        if (nurse==null || nurse.getNurId()==null)
            return "GEN";
        switch (nurse.getNurId()) {
            case "BAN_N100004":
                return "OPS";
            case "MLP_N000028":
                return "SU";
            default:
                return "GEN";
        }
    }

    public static String Trim(String str) {
        if (str == null)
            return null;
        return str.trim();
    }

    /**
     * Null and whitespace-only strings both count as empty.
     */
    public static boolean IsEmpty(String str) {
        if (str==null)
            return true;
        return str.trim().isEmpty();
    }

    /**
     * Trims before upper-casing; null stays null.
     */
    public static String ToUpperCase(String str) {
        if (str == null)
            return null;
        return str.trim().toUpperCase();
    }

    /**
     * Case-insensitive contains after trimming both strings; null on either side gives false.
     */
    public static boolean ContainsUpper(String strString,String subString) {
        if (strString==null || subString==null)
            return false;
        return strString.trim().toUpperCase().contains(subString.trim().toUpperCase());
    }

    /**
     * Case-insensitive equality after trimming; null on either side gives false, even when both
     * are null.
     */
    public static boolean EqualsUpper(String str1,String str2) {
        if (str1==null || str2==null)
            return false;
        return str1.trim().toUpperCase().equals(str2.trim().toUpperCase());
    }

    /**
     * Builds an age label from a birth date to now. The month difference is reduced by one when
     * today's day of month is earlier than the birth day, since that month is not complete. E.g.
     * 27 whole months gives 2 Yr 3 months; 130 gives 10 Yr with no months, as months are dropped
     * from ten years on; under one month, or a null date, gives an empty string.
     */
    public static String getAgeInStrings(Date fromDate)
    {
        if (fromDate==null)
            return "";
        Date toDate = new Date();

        Calendar fromCal = Calendar.getInstance();
        fromCal.setTime(fromDate);
        Calendar toCal = Calendar.getInstance();
        toCal.setTime(toDate);
        int Age = (toCal.get(Calendar.YEAR) - fromCal.get(Calendar.YEAR)) * 12
                + toCal.get(Calendar.MONTH) - fromCal.get(Calendar.MONTH);
        if (toCal.get(Calendar.DAY_OF_MONTH) < fromCal.get(Calendar.DAY_OF_MONTH))
            Age--;
        int months = 0;
        String monthStr="";
        int years=Age/12;
        String ageStr = "";
        months = Age - years*12;
        if (years>0)
            ageStr = years+" Yr ";
        if (months >0 && years < 10) {
            monthStr = months + " months";
        }
        LogUtils.d("Kiran454", "Age: "+years+ " AgeStr:"+ageStr+ " month:"+months + " monthStr:"+monthStr);
        ageStr = ageStr+monthStr;
        return ageStr;
    }
    /**
     * Opens a stream to a file in the print folder on external storage, creating the folder if
     * needed; an existing file is overwritten. Returns null if the file cannot be opened, so
     * callers must check.
     */
    public static FileOutputStream getFileStream(String fileName) {
        FileOutputStream osw = null;
        String AlvenixLogFolderPath = Environment.getExternalStorageDirectory() + "/c/alvenix/print/";
        String AlvenixLogFilePath = AlvenixLogFolderPath + fileName;
        File folder = new File(AlvenixLogFolderPath);
        File file = new File(AlvenixLogFilePath);
        if (!folder.exists())
            folder.mkdirs();
        try {
            osw = new FileOutputStream(file);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return osw;
    }

    /**
     * Captures what the WebView currently draws as a bitmap and writes it as a one-page PDF to the
     * print folder. The bitmap is scaled uniformly to fit the page and centred: with a page canvas
     * of 1200 by 1600 and a view of 600 by 1000, the scales are 2 and 1.6, the smaller 1.6 wins,
     * the image becomes 960 by 1600 and starts 120 from the left.
     */
    public static void createPDF(Context context, WebView webView, String FileName) {
        FileOutputStream osw = getFileStream(FileName);
        PrintedPdfDocument mpdfDocument = new PrintedPdfDocument(context, getPrintAttributes());
        PdfDocument.Page pdfPage = mpdfDocument.startPage(1);
        // The bitmap matches the view's current size, so the view must already be laid out; a zero
        // width or height makes createBitmap throw.
        Bitmap mbitmap = Bitmap.createBitmap(webView.getWidth(),
                webView.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(mbitmap);
        webView.draw(cv);
        // Scale the rendered view to fit the page, centred
        Rect bounds = new Rect(0, 0, webView.getWidth(),
                webView.getHeight());

        Canvas pageCanvas = pdfPage.getCanvas();

        float pageWidth = pageCanvas.getWidth();
        float pageHeight = pageCanvas.getHeight();

        float widthScale = pageWidth / bounds.width();
        float heightScale = pageHeight / bounds.height();
        float scale = Math.min(widthScale, heightScale);

        float scaleWidth = scale * bounds.width();
        float scaleHeight = scale * bounds.height();
        float left = pageWidth / 2 - scaleWidth / 2;
        float top = pageHeight / 2 - scaleHeight / 2;

        RectF dst = new RectF(left, top, left + scaleWidth, top + scaleHeight);

        // Drawing the full source bounds into dst does the scaling and centring in one call.
        pageCanvas.drawBitmap(mbitmap, bounds, dst, null);

        LogUtils.d("KiranPrint","Before Finish Page called");
        // The page must be finished before writeTo, which writes only finished pages.
        mpdfDocument.finishPage(pdfPage);
        // When the file could not be opened nothing is written, but the document is still closed
        // below.
        try {
            if (osw != null)
                mpdfDocument.writeTo(osw);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (osw != null) {
                try {
                    osw.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        mpdfDocument.close();
    }

    /**
     * A2 media at 50 by 50 dpi with 5-mil minimum margins; these attributes fix the page size
     * PrintedPdfDocument gives the page canvas.
     */
    private static PrintAttributes getPrintAttributes() {
        return new PrintAttributes.Builder()
                .setMediaSize(PrintAttributes.MediaSize.ISO_A2)
                .setResolution(new PrintAttributes.Resolution("res1", "Resolution",
                        50, 50))
                .setMinMargins(new PrintAttributes.Margins(5, 5, 5, 5))
                .build();
    }

    /**
     * Shows an HTML preview dialog titled with the phone number, with buttons to print the
     * original HTML, share a PDF of the preview through the messaging app, and, when callback is
     * set, a third button that runs it.
     */
    public static void makeHTMLToPDF(final Activity activity, final String html, final String businessNum,final String neutralText,final Runnable callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater mInflater = LayoutInflater.from(activity);
        View mView = mInflater.inflate(R.layout.pdf, null);
        builder.setView(mView);
        builder.setTitle("Phone Number:" + businessNum);
        final WebView mWebView;
        mWebView = (WebView) mView.findViewById(R.id.webview);
        // Only the first body, #footer and #wrapper rule openers, with any spaces before the
        // brace, are renamed to selectors nothing matches, so those styles do not apply in the
        // preview; printing still uses the unmodified html.
        String nHtml=html.replaceFirst("body[    ]*\\{","updatedbody1 {");
        nHtml=nHtml.replaceFirst("#footer[     ]*\\{","#updatedfooter1 {");
        nHtml=nHtml.replaceFirst("#wrapper[    ]*\\{","#updatedwrapper1 {");

        // The asset folder as base URL lets relative links in the HTML resolve to the app's
        // assets.
        mWebView.loadDataWithBaseURL("file:///android_asset/",nHtml, "text/HTML", "UTF-8", null);
        builder.setPositiveButton("PRINT", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                new HTMLPrinter(activity).print(html);
                dialog.cancel();
            }
        });
        builder.setNegativeButton("WHATSAPP", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The PDF is built from the preview as drawn now, always named prescription.pdf,
                // then sent to 91 plus the number; each share overwrites the previous file.
                createPDF(activity, mWebView, "prescription.pdf");
                String AlvenixLogFolderPath = Environment.getExternalStorageDirectory() + "/c/alvenix/print/";
                String AlvenixLogFilePath = AlvenixLogFolderPath + "prescription.pdf";
                Utils.sendFileThruWhatsAppTo(activity,"91"+businessNum,AlvenixLogFilePath);
                dialog.cancel();
            }
        });
        if (callback!=null) {
            // The neutral button is added only when a callback is given; neutralText is its label.
            builder.setNeutralButton(neutralText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    callback.run();
                    dialog.cancel();
                }
            });
        }
        builder.show();
    }


    /**
     * Shares a PDF with a phone number through the messaging app. If the number is not in the
     * contacts, a temporary contact named patient is added and the send waits 2000 ms instead of
     * 500 ms before starting. A temporary contact is deleted 10 seconds after the send step runs;
     * without the app installed, its store page opens instead.
     */
    public static void sendFileThruWhatsAppTo(final Activity mactivity, final String smsNumber,final String fileName) {
        // smsNumber is the mobile phone number without + sign or leading zeros, but with country code
        final boolean isWhatsappInstalled = whatsappInstalledOrNot(mactivity,whatsAppURI);
        int delay=500;
        final boolean newcontact;
        if (!isContactExistsInPhone(mactivity.getContentResolver(),smsNumber)) {
            addContactToPhone(mactivity.getContentResolver(),"patient",smsNumber);
            LogUtils.d("Kiran666","Adding contacts:"+smsNumber);
            delay=2000;
            newcontact=true;
        } else {
            newcontact=false;
        }
        // Handler() binds to the calling thread's looper, so this must be called from a thread
        // with a looper, normally the main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isWhatsappInstalled) {
                    Intent sendIntent = new Intent("android.intent.action.MAIN");
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("application/pdf");
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, "ALVENIX");
                    File newFile = new File(fileName);
                    // The file is shared as a content URI from the app's FileProvider authority,
                    // because recent Android versions reject plain file paths passed to another
                    // app.
                    Uri contentUri = FileProvider.getUriForFile(mactivity, "com.alvenix.admin.provider", newFile);
                    sendIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
                    sendIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
                    sendIntent.putExtra("jid", smsNumber + "@s.whatsapp.net"); //phone number without "+" prefix
                    sendIntent.setPackage(whatsAppURI);
                    mactivity.startActivity(sendIntent);
                } else {
                    // A market URI opens the store page for the package name.
                    Uri uri = Uri.parse("market://details?id=" + whatsAppURI);
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                    Toast.makeText(mactivity, "WhatsApp not Installed",
                            Toast.LENGTH_SHORT).show();
                    mactivity.startActivity(goToMarket);
                }
                if (newcontact) {
                    // If we created a new contact only delete. If existing one was there don't delete it.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The contact is matched by number and the fixed name patient, so only
                            // a contact with both is removed.
                            deleteContact(mactivity, smsNumber, "patient");
                        }
                    }, 10000);
                }
            }
        }, delay);
    }
    /**
     * Same flow as sendFileThruWhatsAppTo, but sends plain text in EXTRA_TEXT instead of a file.
     */
    public static void sendWhatsAppTo(final Activity mactivity,final String smsNumber,final String msg) {
        // smsNumber is the mobile phone number without + sign or leading zeros, but with country code
        final boolean isWhatsappInstalled = whatsappInstalledOrNot(mactivity,whatsAppURI);
        int delay = 500;
        final boolean newcontact;
        if (!isContactExistsInPhone(mactivity.getContentResolver(),smsNumber)) {
            addContactToPhone(mactivity.getContentResolver(),"patient",smsNumber);
            LogUtils.d("Kiran666","Adding contacts:"+smsNumber);
            delay = 2000;
            newcontact = true;
        } else {
            newcontact = false;
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isWhatsappInstalled) {
                    Intent sendIntent = new Intent("android.intent.action.MAIN");
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, "ALVENIX");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
                    sendIntent.putExtra("jid", smsNumber + "@s.whatsapp.net"); //phone number without "+" prefix
                    sendIntent.setPackage(whatsAppURI);
                    mactivity.startActivity(sendIntent);
                } else {
                    Uri uri = Uri.parse("market://details?id=" + whatsAppURI);
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                    Toast.makeText(mactivity, "WhatsApp not Installed",
                            Toast.LENGTH_SHORT).show();
                    mactivity.startActivity(goToMarket);
                }
                if (newcontact) {
                    // If we created a new contact only delete. If existing one was there don't delete it.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            deleteContact(mactivity, smsNumber, "patient");
                        }
                    }, 10000);
                }
            }
        }, delay);
    }
    /**
     * Inserts a contact through the old Contacts.People provider: first the person row with name
     * and number, then a mobile phone row under it. Numbers longer than 10 characters keep only
     * their last 10, so +91 followed by 10 digits is stored as those 10 digits. Failures, such as
     * a missing contacts permission, are logged and ignored.
     */
    @SuppressWarnings("deprecation")
    public static void addContactToPhone(ContentResolver cr, String name, String phoneNumber) {
        if (phoneNumber.length() > 10)
            phoneNumber = phoneNumber.substring(phoneNumber.length()-10,phoneNumber.length());
        LogUtils.d("Kiran666"," number in adding conatct:"+phoneNumber);
        ContentValues values = new ContentValues();
        try{
            values.put(Contacts.People.NUMBER, phoneNumber);
            values.put(Contacts.People.TYPE, Contacts.People.TYPE_CUSTOM);
            values.put(Contacts.People.LABEL, name);
            values.put(Contacts.People.NAME, name);
            Uri dataUri = cr.insert(Contacts.People.CONTENT_URI, values);
            Uri updateUri = Uri.withAppendedPath(dataUri, Contacts.People.Phones.CONTENT_DIRECTORY);
            values.clear();
            values.put(Contacts.People.Phones.TYPE, Contacts.People.TYPE_MOBILE);
            values.put(Contacts.People.NUMBER, phoneNumber);
            cr.insert(updateUri, values);
        }
        catch (Exception ex)
        {
            LogUtils.d("KIRANVT-ERROR", "Check permissions.."+ex.toString());
        }
    }

    /**
     * Looks a number up with PhoneLookup after cutting it to its last 10 characters, so prefixed
     * and bare forms of a number find the same contact. Any failure counts as not found.
     */
    public static boolean isContactExistsInPhone(ContentResolver cr, String number) {
        if (number.length() > 10)
            number = number.substring(number.length()-10,number.length());
        try {
            Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                    Uri.encode(number));
            String[] mPhoneNumberProjection = { ContactsContract.PhoneLookup._ID,
                    ContactsContract.PhoneLookup.NUMBER,
                    ContactsContract.PhoneLookup.DISPLAY_NAME };
            Cursor cur = cr.query(lookupUri, mPhoneNumberProjection, null, null, null);
            try {
                // Any row at all counts as a match; the projected columns are not read.
                if (cur.moveToFirst()) {
                    return true;
                }
            } finally {
                if (cur != null)
                    cur.close();
            }
            return false;
        }
        catch(Exception ex) {
            LogUtils.d("KIRANVT-ERROR", "Check permissions.."+ex.toString());
            return false;
        }
    }
    /**
     * Deletes the first contact for the number whose display name equals name ignoring case, using
     * its lookup key, and returns true; otherwise returns false. Contacts with the same number
     * under other names are kept.
     */
    public static boolean deleteContact(Context ctx, String phone, String name) {
        if (phone.length() > 10)
            phone = phone.substring(phone.length()-10,phone.length());
        Uri contactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phone));
        Cursor cur = ctx.getContentResolver().query(contactUri, null, null, null, null);
        try {
            if (cur.moveToFirst()) {
                do {
                    if (cur.getString(cur.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME)).equalsIgnoreCase(name)) {
                        String lookupKey = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
                        Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey);
                        ctx.getContentResolver().delete(uri, null, null);
                        return true;
                    }

                } while (cur.moveToNext());
            }
        } catch (Exception e) {
            System.out.println(e.getStackTrace());
        } finally {
            cur.close();
        }
        return false;
    }
    /**
     * Reads the whole stream as UTF-8 in 1024-character chunks, keeping line endings as they are;
     * unlike convertStreamToString it does not close the stream, and a read error returns what was
     * read so far.
     */
    public static String inputStreamToString(InputStream inputStream) {
        final int n = 1024;
        char[] buffer = new char[n];
        StringBuilder out = new StringBuilder();
        try {
            Reader in = new InputStreamReader(inputStream, "UTF-8");
            while (true) {
                int rsz = in.read(buffer, 0, buffer.length);
                if (rsz < 0)
                    break;
                out.append(buffer, 0, rsz);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return out.toString();
    }

    /**
     * Returns the stored hospital's doctors whose names contain fp, ignoring case. With no match
     * it starts a hospital refresh but still returns the empty list at once; refreshed staff only
     * appear on a later call.
     */
    public static List<Hospital.Staff> getDocList(String fp) {
        Hospital hospital = LocalStorage.getInstance().getHospital();
        List<Hospital.Staff> staffList = new ArrayList<>();
        for (Hospital.Staff staff : hospital.getStaff()) {
            LogUtils.d("Kiran1324",staff.getStaffName()+" Type:"+staff.getStaffType());
            if (staff.getStaffType().equals("doctor") && staff.getStaffName().toUpperCase().contains(fp.toUpperCase())) {
                staffList.add(staff);
            }
        }
        // The refresh response updates the stored hospital and starts UpdateStaffTask, the same
        // path as getHospDoctors.
        if (staffList.size() == 0) {
            AdminManager.getInstance().getHospital(hospital.getHospId(), new IAsyncResponse() {

                @Override
                public void onResponse(Object data) {
                    dismissProgressDialog();
                    if (data != null) {
                        Hospital hospital = (Hospital) data;
                        LocalStorage.getInstance().setHospital(hospital);
                        if (hospital != null) {
                            List<Hospital.Staff> list = hospital.getStaff();
                            if (list != null && list.size() > 0) {
                                UpdateStaffTask task = new UpdateStaffTask(list);
                                task.execute();
                            }
                        }
                    }
                }

                @Override
                public void onError(int responseCode, String error) {
                    dismissProgressDialog();
                }
            });
        }
        return staffList;
    }
    public static InputStream getTemplate(String temName) {
        return null;
    }

    /**
     * Parses dates in the yyyy-MM-dd'T'HH:mm:ss.SSS'Z' form; text in any other form becomes null
     * instead of failing the whole parse. E.g. a value ending T10:15:30.250Z gives 10:15:30.250
     * GMT.
     */
    static class DateDeserializer implements JsonDeserializer<Date> {
        @Override
        public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

            String datetime = json.getAsString();
            Date date;

            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            // The quoted Z in the pattern is matched as a literal, not read as a zone, so the zone
            // is fixed to GMT here to interpret the text as UTC.
            formatter.setTimeZone(TimeZone.getTimeZone("GMT"));

            try {
                date = formatter.parse(datetime);
            } catch (ParseException e) {
                date = null;
            }
            return date;
        }
    }
}
