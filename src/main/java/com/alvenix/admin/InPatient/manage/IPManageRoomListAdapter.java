/*
 * Shows a patient record's booked rooms as list rows and lets the user release a room, move its
 * end date earlier, or mark it as the current room. setData must run before the list is drawn,
 * because getView reads mData and mCurrentRoom, and mRecordId is used by every server call and
 * database reload. Releases and end-date changes go to the server through IPManager. A successful
 * reply is written to IPPatientDb in the background by handleIPRoomServerResponse, then mData is
 * reloaded from the stored record and the rows are redrawn. Marking a current room updates one
 * field on the server and then rereads the current room from the database.
 */
package com.alvenix.admin.InPatient.manage;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvenix.admin.InPatient.engine.InPatientAppointment;
import com.alvenix.admin.InPatient.engine.db.IPPatientDb;
import com.alvenix.admin.InPatient.engine.manage.IPManager;
import com.alvenix.admin.InPatient.engine.manage.IPPatientRoom;
import com.alvenix.admin.R;
import com.alvenix.admin.engine.data.IAsyncResponse;
import com.alvenix.admin.engine.util.LogUtils;
import com.alvenix.admin.engine.util.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class IPManageRoomListAdapter extends BaseAdapter {
    private static final String TAG = "IPManageRoomListAdapter";
    /**
     * Rooms shown, one per row; while null the list reports zero rows, and it is replaced as a
     * whole by setData and after each server reply.
     */
    private List<IPPatientRoom> mData;
    private Activity activity;
    private LayoutInflater inflater = null;
    /**
     * Id of the patient record whose rooms are listed; every server request and database lookup in
     * this adapter is keyed on it.
     */
    private String mRecordId;
    /**
     * Name of the patient's current room; the row whose room name equals it is drawn in blue.
     */
    private String mCurrentRoom;

    public IPManageRoomListAdapter(Activity a) {
        activity = a;
        inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    public int getCount() {
        if (mData != null)
            return mData.size();
        else
            return 0;
    }

    /**
     * Returns the position itself, not the room, so callers must index mData to get the
     * IPPatientRoom.
     */
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {

        // A recycled row keeps the text, colour and listeners of the room it showed before, so
        // every view below is set again on each call.
        View vi = convertView;
        if (convertView == null)
            vi = inflater.inflate(R.layout.list_row_ip_manage_room, parent, false);

        TextView roomName = (TextView)vi.findViewById(R.id.roomName);
        roomName.setText("Room No:"+mData.get(position).getRoomName());
        // The match is on the room name, not the object, and non-matching rows are reset to black
        // so a recycled blue row does not stay highlighted.
        if(mData.get(position).getRoomName().equals(mCurrentRoom))
            roomName.setTextColor(Color.BLUE);
        else
            roomName.setTextColor(Color.BLACK);

        TextView roomType = (TextView)vi.findViewById(R.id.roomType);
        roomType.setText(mData.get(position).getRoomType());

        TextView roomRent = (TextView)vi.findViewById(R.id.roomRent);
        roomRent.setText("Rent:"+mData.get(position).getRoomRent());

        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
        TextView startDate = (TextView)vi.findViewById(R.id.startDate);
        startDate.setText("Start:"+Utils.sdfformat(sdf, mData.get(position).getBookingStart()));

        TextView endDate = (TextView)vi.findViewById(R.id.endDate);
        endDate.setText("Till:"+Utils.sdfformat(sdf, mData.get(position).getBookingEnd()));

        long diff = mData.get(position).getBookingEnd().getTime() - mData.get(position).getBookingStart().getTime();

        TextView totalRent = (TextView)vi.findViewById(R.id.totalRent);
        // Days are counted inclusively: the conversion drops any part day and one is added. For
        // example, start on the 1st at 00:00 and end on the 3rd at 23:59:59 gives 2 whole days
        // plus hours, so 2 + 1 = 3 days; at a rent of 500 that shows 1500.
        totalRent.setText("Sub Total Rent:"+
                (TimeUnit.DAYS.convert(diff,TimeUnit.MILLISECONDS) + 1) * mData.get(position).getRoomRent());

        ImageView roomDelete = (ImageView)vi.findViewById(R.id.roomDelete);
        roomDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Wraps only this row's room, together with the record id, so the server releases
                // just that room.
                InPatientAppointment app = new InPatientAppointment();
                List<IPPatientRoom> roomInfo = new ArrayList<>();
                roomInfo.add(mData.get(position));
                app.setId(mRecordId);
                app.setRoomInfo(roomInfo);
                deAllocateRoom(activity, app);
            }
        });

        ImageButton modify = (ImageButton)vi.findViewById(R.id.roomModify);
        modify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                modifyEndDate(position);
                notifyDataSetChanged();
            }
        });

        Button currentRoom = (Button)vi.findViewById(R.id.currentRoom);
        currentRoom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setAsCurrentRoon(mData.get(position).getRoomName());
                notifyDataSetChanged();
            }
        });

        return vi;
    }

    /**
     * Stores the chosen name in the record's CurrentRoom field on the server. On success the
     * highlight is taken from IPPatientDb, not from the argument, so it follows what was stored.
     * On error only the progress dialog closes and the highlight stays as it was.
     */
    void setAsCurrentRoon(String roomName) {

        Utils.showProgressDialog(activity, "Updating Room number.", " please wait");
        IPManager.getInstance().IP_UpdateParam(mRecordId, "CurrentRoom", roomName,
                new IAsyncResponse() {
                    @Override
                    public void onResponse(Object res) {
                        Utils.dismissProgressDialog();
                        mCurrentRoom = IPPatientDb.getInstance().getIPPatientByRecordId(mRecordId).getCurrentRoomNumber();
                        notifyDataSetChanged();
                    }

                    @Override
                    public void onError(int err, String errStr) {
                        Utils.dismissProgressDialog();
                    }
                }
        );
    }

    public void setData(String recordId, List<IPPatientRoom> data){
        mData = data;
        mRecordId = recordId;
        // IPPatientDb must already hold a patient for recordId, since its current room number is
        // read at once.
        mCurrentRoom = IPPatientDb.getInstance().getIPPatientByRecordId(mRecordId).getCurrentRoomNumber();
    }

    public List<IPPatientRoom> getData(){return mData;}
    /**
     * A null response only closes the dialog. The database write runs off the main thread. The
     * list reload, refresh and dialog dismissal run on the main thread only after that write ends.
     */
    public void handleIPRoomServerResponse(Object res) {

        LogUtils.d("Tester3", "Received response from server, total: ");
        // Any reply that is not an InPatientAppointment fails this cast before the null check is
        // reached.
        final InPatientAppointment ipappo = (InPatientAppointment) res;
        if (ipappo != null) {
            LogUtils.d("Tester3", "Received rooms from server, total: ");
            AsyncTask<Void, Void, Void> at = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    IPPatientDb.getInstance().updateIPRooms(ipappo);
                    return null;
                }

                protected void onPostExecute(Void result) {
                    super.onPostExecute(result);
                    // Reloads from the database rather than using the reply, so the rows match the
                    // stored state after updateIPRooms.
                    mData = IPPatientDb.getInstance().getIPPatientByRecordId(mRecordId).getRoomInfo();
                    notifyDataSetChanged();
                    Utils.dismissProgressDialog();
                }
            };
            at.execute();
        }
        else
            Utils.dismissProgressDialog();
    }

    /**
     * The server's record replaces the stored rooms and the list is reloaded.
     */
    public void deAllocateRoom(final Activity activity, final InPatientAppointment app){
        // The progress dialog is closed later, either by handleIPRoomServerResponse or by onError.
        Utils.showProgressDialog(activity,"sync","De-Allocating room from Server");

        IPManager.getInstance().IP_DeAllocateRoom(app, new IAsyncResponse() {
            @Override
            public void onResponse(Object res) {
                handleIPRoomServerResponse(res);
            }
            @Override
            public void onError(int err, String errStr) {
                LogUtils.d("Tester3", "error from server, on iproom allocation retrieval "+errStr);
                Utils.dismissProgressDialog();
            }
        });
    }

    /**
     * Like deAllocateRoom: the server's record replaces the stored rooms. On error the list goes
     * back to the stored rooms, so the unsaved end date is no longer shown.
     */
    public void endDateInServer(Activity activity,InPatientAppointment app){

        Utils.showProgressDialog(activity, "Updating", "Changing the end date of room reservation");
        IPManager.getInstance().IP_ChangeRoomEndDate(app, new IAsyncResponse() {
            @Override
            public void onResponse(Object res) {
                handleIPRoomServerResponse(res);
            }
            @Override
            public void onError(int err, String errStr) {
                LogUtils.d("Tester3", "error from server, on iproom allocation retrieval "+errStr);
                Utils.dismissProgressDialog();
                // Works because the stored record was never changed by the in-place edit in
                // modifyEndDate, so reloading drops that edit.
                mData = IPPatientDb.getInstance().getIPPatientByRecordId(mRecordId).getRoomInfo();
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Only the DatePicker of this DatePickerDialog is placed inside an AlertDialog; the
     * DatePickerDialog itself is never shown, so its onDateSet never runs and is left empty.
     */
    void modifyEndDate(final int position){
        final Calendar myCalendar = Calendar.getInstance();
        final IPPatientRoom room = mData.get(position);
        myCalendar.setTime(room.getBookingEnd());
        // date picker dialog; the chosen date is read when MODIFY is pressed
        final DatePickerDialog dpd = new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
            }
        }, myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                myCalendar.get(Calendar.DAY_OF_MONTH));

        // The upper limit is the current end date and the lower limit is the booking start, so the
        // end can only be kept or moved earlier, never before the start.
        final Calendar maxDate = Calendar.getInstance();
        maxDate.setTime(room.getBookingEnd());
        Utils.setMaxDate(dpd, maxDate);

        final Calendar minDate = Calendar.getInstance();
        minDate.setTime(room.getBookingStart());
        Utils.setMinDate(dpd, minDate);

        new AlertDialog.Builder(activity)
                .setTitle(Html.fromHtml("<font color='#FF7F27'>Select the New End Date</font>"))
                .setView(dpd.getDatePicker())
                .setPositiveButton("MODIFY", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        DatePicker date = dpd.getDatePicker();
                        myCalendar.set(Calendar.YEAR,date.getYear());
                        myCalendar.set(Calendar.MONTH,date.getMonth());
                        myCalendar.set(Calendar.DAY_OF_MONTH,date.getDayOfMonth());
                        Date dt = myCalendar.getTime();
                        // Moves the end to the last second of the chosen day. With this, a booking
                        // that starts and ends on the same date differs by under a day, giving 0 +
                        // 1 = 1 billed day.
                        dt.setHours(23);
                        dt.setMinutes(59);
                        dt.setSeconds(59);
                        // Changes the room object held in mData in place, before the server has
                        // answered; a failure reloads mData from the stored record.
                        room.setBookingEnd(dt);
                        InPatientAppointment app = new InPatientAppointment();
                        app.setId(mRecordId);
                        List<IPPatientRoom> roomInfo = new ArrayList<IPPatientRoom>();
                        roomInfo.add(room);
                        app.setRoomInfo(roomInfo);
                        endDateInServer(activity, app);
                    }
                })
                .create()
                .show();

    }
}
