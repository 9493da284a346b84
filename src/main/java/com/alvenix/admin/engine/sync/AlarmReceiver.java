/*
 * Sends queued SMS from the phone when an alarm fires. onReceive reads the "purpose" extra and
 * starts one of two fetches: pending OTPs, or pending appointments for the doc id in the stored
 * PhoneSMSSetting. Each fetch parses the response's "data" array with Gson and hands the list to a
 * sender. The sender passes one entry to Utils.sendSmsMsgFnc and posts itself 5000 ms later for
 * the next index. When the appointment chain has sent every entry, it may set a fresh one-shot
 * alarm through setAlarm, so appointment sending repeats alarm by alarm while the stored setting
 * allows it.
 */
package com.alvenix.admin.engine.sync;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateFormat;
import android.widget.Toast;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.alvenix.admin.engine.LocalStorage;
import com.alvenix.admin.engine.data.PhoneSMSSetting;
import com.alvenix.admin.engine.data.SMSPendingLocalResp;
import com.alvenix.admin.engine.net.IResponseCallback;
import com.alvenix.admin.engine.net.NetworkConstants;
import com.alvenix.admin.engine.net.NetworkManager;
import com.alvenix.admin.engine.util.LogUtils;
import com.alvenix.admin.engine.util.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlarmReceiver extends BroadcastReceiver {

    /**
     * Action of the local broadcasts built in sendResultBroadcast; in-process listeners filter on
     * this string to get progress and reschedule events.
     */
    public static final String SMS_STATUS_UPDATE = "SMS_STATUS_UPDATE";

    @Override
    public void onReceive(Context context, Intent intent) {

        // setAlarm puts this extra on the intent; "OTP_SMS" selects the OTP fetch, and any other
        // value, or none, falls to the appointment branch.
        String msgType = intent.getStringExtra("purpose");

        if(msgType !=null && msgType.equals("OTP_SMS")) {
            getPendingOTPListForPhoneSMSServer();
            LogUtils.d("SMSDEV", "PHONE_SMS Server fetch for OTP list2 : " + msgType);
        }
        else{
            LogUtils.d("SMSDEV", "PHONE_SMS Server fetch for OP list2: " + msgType);
            // With no stored setting there is no doc id to query, so this alarm ends without a
            // fetch and without setting another one.
            PhoneSMSSetting phoneSMSSetting = LocalStorage.getInstance().getSMSRepeatCouner();
            if (phoneSMSSetting != null) {
                getPendingListForPhoneSMSServer(phoneSMSSetting.getDocId(), context);
                LogUtils.d("SMSDEV77", " ALARM TRIGGERED");
            }
        }
    }



    /**
     * Sends list[index], then schedules itself for index+1, so n entries take about 5000 × (n−1)
     * ms; at index == list.size() it runs the reschedule check instead, which an empty list
     * reaches at once.
     */
    private static void sendAppoSMSFromPhone(final List<SMSPendingLocalResp> list, final int index, final Context context){

        if(index >= list.size()) {
            PhoneSMSSetting phoneSMSSetting = LocalStorage.getInstance().getSMSRepeatCouner();
            // Reschedule only before the end time and while the daily count lasts
            if ((new Date()).getTime() < phoneSMSSetting.getEndTime().getTime()
                    && phoneSMSSetting.getDailyCount() > 0) {
                // Here "SET_ALARM" is passed as both message and title, with done true, so
                // listeners learn an alarm is being set.
                sendResultBroadcast(context , "SET_ALARM" ,"SET_ALARM ", true);
                // Purpose "OP_SMS" routes the next alarm to the appointment branch of onReceive;
                // getInterval is added to the current time in milliseconds.
                setAlarm(context, phoneSMSSetting.getInterval(), "OP_SMS");
            }
            return;
        }

        SMSPendingLocalResp resp =  list.get(index);
        // The progress title for the second of three entries is "2 of 3..SMS to " plus the phone;
        // the message is null and done is false.
        sendResultBroadcast(context, null, index+1 + " of " + list.size() + "..SMS to " + resp.getPhone(), false);

        // Removes a leading title "Dr." or "Dr" before adding the prefix back, so "Dr X", "Dr.X" and
        // "X" all become "Dr." followed by the rest; a name such as "Drupad" keeps its letters.
        String docName = "Dr." + resp.getDocName().replaceFirst("^Dr(\\.|\\b)", "");
        // Only the first space-separated word of the patient name is used, so "First Last" gives
        // "First".
        String msg = "Dear " + resp.getPatName().split(" ")[0] + ",Ur token is " + resp.getSlotNum()
        + " for " + docName + "\nDownload CLOUDMD App:https://play.google.com/store/apps/details?id=com"
        + ".cloudmd.pat";

        // The message is sent before the delay is posted, so the first entry goes out as soon as
        // the list arrives.
        Utils.sendSmsMsgFnc(resp.getPhone(), msg);

        // new Handler() binds to the Looper of the calling thread, so every later step runs on
        // that thread; the recursion goes through posted messages, not the call stack, so long
        // lists do not deepen it.
        new Handler().postDelayed(
                new Runnable()
                {
                    public void run()
                    {
                        sendAppoSMSFromPhone(list, index+1 , context);
                    }
                }, 5000);
    }

    /**
     * Replaces any pending alarm for the same purpose with one that fires interval ms from now and
     * wakes the device; for example, 60000 fires about a minute later.
     */
    public static void setAlarm(Context ctx , int interval, String msg){
        Intent intent = new Intent(ctx, AlarmReceiver.class);
        intent.setAction(".engine.sync.AlarmReceiver");
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.putExtra("purpose" , msg);
        LogUtils.d("SmsDev", "PHONE_SMS: while setting: " + msg);
        // PendingIntent matching ignores extras, so request code 1 for "OTP_SMS" and 0 for all
        // else keeps the two purposes apart. With flags 0 an existing match is returned with its
        // first extras, which stay right because each code has one purpose.
        PendingIntent pintent = PendingIntent.getBroadcast(ctx, msg.equals("OTP_SMS")?1:0, intent, 0);
        AlarmManager alarm = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
        alarm.cancel(pintent);
        alarm.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval , pintent);
    }

    /**
     * LocalBroadcastManager delivers only inside this process; the done flag travels under the key
     * "SET_ALARM".
     */
    static void sendResultBroadcast(Context context, String message, String title , boolean done) {
        Intent intent = new Intent(SMS_STATUS_UPDATE);
        intent.putExtra("message", message);
        intent.putExtra("title", title);
        intent.putExtra("SET_ALARM", done);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }


    /**
     * Fetches the pending appointment SMS for one doc id. A failed fetch sends nothing and, as an
     * empty list does, sets the next alarm.
     */
    public static void getPendingListForPhoneSMSServer(String id, final Context context){
        NetworkManager networkManager = NetworkManager.getInstance();
        // For example, id "d7" gives params.url followed by "?docId=d7".
        String query = "?docId=" +id;
        NetworkConstants.UrlParams params = NetworkConstants.urlMap.get(NetworkConstants.GET_PENDING_SMSLIST);
        LogUtils.d("smsdev4455", "QUERY :" + params.url+query);

        networkManager.request(params.url+query, params.method, null, null, params.tag, new IResponseCallback(){

            @Override
            public void onSuccess(JSONObject response) {
                try {
                    JSONArray data = response.getJSONArray("data");
                    // Gson maps each element of "data" to SMSPendingLocalResp; date strings must
                    // match the millisecond pattern with a literal Z.
                    List<SMSPendingLocalResp> list = new GsonBuilder()
                            .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                            .create().fromJson(data.toString(),
                                    new TypeToken<List<SMSPendingLocalResp>>() {}.getType());
                    sendAppoSMSFromPhone(list, 0, context);

                } catch (JSONException e) {
                    e.printStackTrace();
                    // A response without a "data" array is treated as an empty list, so the
                    // reschedule check still runs.
                    sendAppoSMSFromPhone(new ArrayList<SMSPendingLocalResp>(), 0, context);
                }
            }

            @Override
            public void onError(int code, String message) {
                sendAppoSMSFromPhone(new ArrayList<SMSPendingLocalResp>(), 0, context);
            }
        });
    }


    /**
     * Gson fills otp and phone from JSON keys of the same names.
     */
    class OTPPendingLocalResp{
        String otp;
        String phone;

        public String getPhone() {
            return phone;
        }

        public String getOtp() {
            return otp;
        }
    }


    /**
     * Uses the same 5000 ms chain as sendAppoSMSFromPhone but ends silently at the end of the
     * list, with no broadcast and no new alarm.
     */
    private static void  sendOTPFromPhone(final List<OTPPendingLocalResp>  list, final int index){

        if(index >= list.size()) {
            return;
        }
        OTPPendingLocalResp resp =  list.get(index);
        String msg = "CloudMD login OTP Validation code is  " + resp.getOtp();

        Utils.sendSmsMsgFnc(resp.getPhone(), msg);

        new Handler().postDelayed(
                new Runnable()
                {
                    public void run()
                    {
                        sendOTPFromPhone(list, index+1);
                    }
                }, 5000);
    }

    /**
     * Needs no Context or doc id; the request goes to the mapped URL with no query.
     */
    public static void getPendingOTPListForPhoneSMSServer(){

        PhoneSMSSetting phoneSMSSetting = LocalStorage.getInstance().getSMSRepeatCouner();

        // Once the daily count is below 1, fetching stops until the day changes; then the count is
        // reset to 90 and stored.
        if (phoneSMSSetting == null) return;
        // Both days are compared as yyyy-MM-dd strings in the device's time zone, so only a change
        // of calendar day lifts the stop.
        if(phoneSMSSetting.getDailyCount()<1){
            String dt1 = (String) DateFormat.format("yyyy-MM-dd",phoneSMSSetting.getToday());
            String dt2 = (String) DateFormat.format("yyyy-MM-dd",new Date());
            if( dt1.equals(dt2) )return;
            phoneSMSSetting.setToday(new Date());
            phoneSMSSetting.setDailyCount(90);
            LocalStorage.getInstance().setSMSRepeatCouner(phoneSMSSetting);
        }


        NetworkManager networkManager = NetworkManager.getInstance();

        NetworkConstants.UrlParams params = NetworkConstants.urlMap.get(NetworkConstants.GET_PENDING_OTPLIST);

        networkManager.request(params.url, params.method, null, null, params.tag, new IResponseCallback(){

            @Override
            public void onSuccess(JSONObject response) {
                try {
                    JSONArray data = response.getJSONArray("data");
                    List<OTPPendingLocalResp> list = new GsonBuilder()
                            .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                            .create().fromJson(data.toString(),
                                    new TypeToken<List<OTPPendingLocalResp>>() {}.getType());

                    sendOTPFromPhone(list, 0);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Errors are ignored: nothing is sent and nothing is rescheduled.
            @Override
            public void onError(int code, String message) {

            }
        });
    }


    /**
     * Applies the same daily-count gate as getPendingOTPListForPhoneSMSServer, then fetches OTPs
     * to resend for a window in hours ("6" gives "?hours=6") and shows the count on the Activity.
     */
    public static void getResendOTPListForPhoneSMSServer(final Activity context, String hoursFrom){

        PhoneSMSSetting phoneSMSSetting = LocalStorage.getInstance().getSMSRepeatCouner();

        if (phoneSMSSetting == null) return;
        if(phoneSMSSetting.getDailyCount()<1){
            String dt1 = (String) DateFormat.format("yyyy-MM-dd",phoneSMSSetting.getToday());
            String dt2 = (String) DateFormat.format("yyyy-MM-dd",new Date());
            if( dt1.equals(dt2) )return;
            phoneSMSSetting.setToday(new Date());
            phoneSMSSetting.setDailyCount(90);
            LocalStorage.getInstance().setSMSRepeatCouner(phoneSMSSetting);
        }


        NetworkManager networkManager = NetworkManager.getInstance();

        NetworkConstants.UrlParams params = NetworkConstants.urlMap.get(NetworkConstants.RESEND_OTP_URL);
        String query = "?hours=" +hoursFrom;
        networkManager.request(params.url+query, params.method, null, null, params.tag, new IResponseCallback(){

            @Override
            public void onSuccess(JSONObject response) {
                try {
                    JSONArray data = response.getJSONArray("data");
                    List<OTPPendingLocalResp> list = new GsonBuilder()
                            .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                            .create().fromJson(data.toString(),
                                    new TypeToken<List<OTPPendingLocalResp>>() {}.getType());

                    sendOTPFromPhone(list, 0);
                    // Shown right after the first SMS is handed off, while the rest wait on their
                    // delays; three entries read "OTP Count3".
                    Toast.makeText(context, "OTP Count"+list.size(),Toast.LENGTH_LONG).show();

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(int code, String message) {

            }
        });
    }

    /**
     * Asks the server to clean up OTPs; the response body is not read, success only shows a toast,
     * and errors are ignored.
     */
    public static void CleanupOTPList(final Activity context){
        NetworkManager networkManager = NetworkManager.getInstance();

        NetworkConstants.UrlParams params = NetworkConstants.urlMap.get(NetworkConstants.CLEANUP_OTP_URL);

        networkManager.request(params.url, params.method, null, null, params.tag, new IResponseCallback(){

            @Override
            public void onSuccess(JSONObject response) {

                Toast.makeText(context, "Clean up OTP done",Toast.LENGTH_LONG).show();

            }

            @Override
            public void onError(int code, String message) {

            }
        });
    }
}
