/*
 * Binds a list of Patient objects to list rows for the stored doctor and hospital, and wires each
 * row's actions. Data arrives through setData, which replaces the list and refreshes the view; the
 * doctor and hospital are read from LocalStorage once, in the constructor. Each row shows
 * registration state, IDs, booked and consulted counts at the current hospital, age and address,
 * and offers call, WhatsApp, profile and, when the purpose is "Booking", full or quick booking.
 * Quick booking builds a BookSlotRequest for today, tomorrow or the day after and reports the
 * booked slot in a dialog.
 */
package com.alvenix.admin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.alvenix.admin.OpdBooking.BookMainActivity;
import com.alvenix.admin.engine.AppointmentManager;
import com.alvenix.admin.engine.LocalStorage;
import com.alvenix.admin.engine.data.Doctor;
import com.alvenix.admin.engine.data.DoctorAppointment;
import com.alvenix.admin.engine.data.Hospital;
import com.alvenix.admin.engine.data.IAsyncResponse;
import com.alvenix.admin.engine.data.Patient;
import com.alvenix.admin.engine.json.BookSlotRequest;
import com.alvenix.admin.engine.util.ErrorUtils;
import com.alvenix.admin.engine.util.LogUtils;
import com.alvenix.admin.engine.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PatientListAdapter extends BaseAdapter {
    private Activity activity;
    private LayoutInflater inflater = null;
    private List<Patient> mPatients;
    private final Doctor mDoctor;
    /**
     * Only the value "Booking" changes behaviour: it makes the two booking buttons visible in
     * every row, while null or any other value hides them.
     */
    private String purpose;
    /**
     * Hospital stored when the adapter is built; when it is null no row shows a hospital patient
     * ID or counts.
     */
    private Hospital mHosp = null;

    public PatientListAdapter(Activity a, String purpose) {
        activity = a;
        this.purpose = purpose;
        inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mDoctor = LocalStorage.getInstance().getDoctor();
        mHosp = LocalStorage.getInstance().getHospital();
    }

    /**
     * Returns 0 until setData is given a non-null list, so the list shows no rows before data
     * exists.
     */
    public int getCount() {
        if (mPatients != null)
            return mPatients.size();
        return 0;
    }

    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * The list is kept by reference, not copied; rows and click handlers read it by position both
     * when drawn and when clicked, so a later change to it needs another setData or
     * notifyDataSetChanged.
     */
    public void setData(List<Patient> patList) {
        mPatients = patList;
        notifyDataSetChanged();
    }

    /**
     * Wraps a Date in a Calendar created with US locale rules and the default time zone.
     */
    public static Calendar getCalendar(Date date) {

        Calendar cal = Calendar.getInstance(Locale.US);
        cal.setTime(date);

        return cal;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is, so every view below is set or hidden again on each
        // call; otherwise text, colours and visibility from another patient would remain.
        View vi = convertView;
        if (convertView == null)
            vi = inflater.inflate(R.layout.list_row_patient, null);

        TextView title = (TextView) vi.findViewById(R.id.patient); // title
        TextView regStatus = (TextView) vi.findViewById(R.id.regStatus); // registration status
        TextView patId = (TextView) vi.findViewById(R.id.patId); // patient id, hospital patient id
        TextView address = (TextView) vi.findViewById(R.id.address); // address
        TextView patDetails = (TextView) vi.findViewById(R.id.patDetails); // dob, gender
        TextView bookedCount = (TextView) vi.findViewById(R.id.bookedConsultCount); // booked, consulted counts

        ImageButton btnQuickBook = (ImageButton) vi.findViewById(R.id.qbook);
        ImageButton btnBook = (ImageButton) vi.findViewById(R.id.btnBook);

        ImageButton callButton = (ImageButton)vi.findViewById(R.id.callButton);
        ImageButton smsButton = (ImageButton) vi.findViewById(R.id.smsButton);
        // The SMS button is always hidden, so its listener below cannot be reached from this row.
        smsButton.setVisibility(View.GONE);
        ImageButton whatsappButton = (ImageButton) vi.findViewById(R.id.whatsappButton);
        final String phone = mPatients.get(position).getPhone();
        LocalStorage localStore = LocalStorage.getInstance();
        // The stored template has $DOCTOR and $PATIENT replaced with the doctor's and this
        // patient's names, and $TOKEN and $DATE replaced with empty strings; for example "Token
        // $TOKEN on $DATE" becomes "Token  on ".
        final String msg = localStore.getDefaultWhatsAppmessge();
        final String newMsg = msg.replace("$DOCTOR", mDoctor.getName()).replace("$PATIENT", mPatients.get(position).getName());
        final String defMsg = newMsg.replace("$TOKEN", "").replace("$DATE", "");
        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The stored phone is dialled with "+91" prepended; the WhatsApp handler below
                // prepends "91" without the plus sign.
                Utils.launchCallingApp(activity, "+91" + phone);
            }
        });
        smsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.launchSMS(activity, "+91" + phone, defMsg);
            }
        });
        whatsappButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.sendWhatsAppTo(activity, "91" + phone, defMsg);
            }
        });


        ImageButton thumb = (ImageButton) vi.findViewById(R.id.thumbnail); // thumb image

        // Both booking buttons are hidden first and shown again only for the "Booking" purpose, so
        // a recycled row cannot keep a visibility from another call.
        vi.findViewById(R.id.qbook).setVisibility(View.GONE);
        vi.findViewById(R.id.btnBook).setVisibility(View.GONE);
        if (purpose != null && purpose.equals("Booking")) {
            vi.findViewById(R.id.qbook).setVisibility(View.VISIBLE);
            vi.findViewById(R.id.btnBook).setVisibility(View.VISIBLE);
        }

        // Setting all values in listview
        title.setText(mPatients.get(position).getName());

        // Patients without a login are labelled "NOT Registered" in red; the colour is set in both
        // branches because rows are recycled.
        if (mPatients.get(position).isHasLogin()) {
            regStatus.setText("Registered");
            regStatus.setTextColor(Color.BLACK);
        } else {
            regStatus.setText("NOT Registered");
            regStatus.setTextColor(Color.RED);
        }


        // Hospital patient ID and counts stay empty unless the patient's list contains the
        // adapter's hospital; entries where either hospital ID is null are skipped rather than
        // compared.
        String hospPatId = "";
        String sCount = "";
        List <Patient.PatHospital> hospitals = mPatients.get(position).getHospitals();
        if (hospitals != null && hospitals.size() > 0) {
            Patient.PatHospital foundHospital = null;
            if (mHosp != null && hospitals != null) {
                for (Patient.PatHospital pat_hospital : hospitals) {
                    if (pat_hospital.getHospId() != null && mHosp.getHospId() != null &&
                            pat_hospital.getHospId().equals(mHosp.getHospId())) {
                        foundHospital = pat_hospital;
                        break;
                    }
                }
            }
            if (foundHospital != null) {
                hospPatId = foundHospital.getHospPatId();
                int bCount = 0, cCount = 0;
                // Counts arrive as strings; if either fails to parse, sCount stays empty and the
                // count view keeps its previous colour and typeface. More than two outstanding
                // bookings shows the count in bold italic red: booked 5 and consulted 2 gives 3
                // and is highlighted, booked 4 and consulted 2 gives 2 and is not.
                try {
                    bCount = Integer.parseInt(foundHospital.getBookedCount());
                    cCount = Integer.parseInt(foundHospital.getConsultedCount());
                    sCount = "Booked:" + bCount + " Consulted:" + cCount;

                    if (bCount - cCount > 2) {
                        bookedCount.setTextColor(Color.RED);
                        bookedCount.setTypeface(bookedCount.getTypeface(), Typeface.BOLD_ITALIC);
                    } else {
                        bookedCount.setTextColor(Color.BLACK);
                        bookedCount.setTypeface(Typeface.create(bookedCount.getTypeface(), Typeface.NORMAL));
                    }
                } catch (NumberFormatException nfe) {
                }
            }

        }
        // The separator is always written, so a patient with no match at this hospital shows as
        // "ID | ".
        patId.setText(mPatients.get(position).getId() + " | " + hospPatId);
        bookedCount.setText(sCount);

        Date dob = mPatients.get(position).getDob();
        patDetails.setText(mPatients.get(position).getGender() + ", " + Utils.getAgeInStrings(dob) + ".  Ph: " + mPatients.get(position).getPhone());
        // The address view takes no space unless the address has non-blank text, so a
        // whitespace-only address is hidden too.
        address.setVisibility(View.GONE);
        String addr = mPatients.get(position).getAddress();
        if (addr != null && !addr.trim().isEmpty()) {
            address.setVisibility(View.VISIBLE);
            address.setText(addr);
        }
        thumb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The intent in showPatientProfile carries no extras; the chosen patient is handed
                // over by storing it in LocalStorage first.
                LocalStorage.getInstance().setPatient(mPatients.get(position));
                showPatientProfile();
            }
        });

        btnQuickBook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(activity, android
                        .R.layout.select_dialog_singlechoice);
                arrayAdapter.add("Today");
                arrayAdapter.add("Tomorrow");
                arrayAdapter.add("Day after tomorrow");

                AlertListDialog.show(activity, "Choose a day to book", arrayAdapter, new AlertListDialog.OnItemSelectListener() {
                    @Override
                    public void onItemSelected(String name) {
                        // Hours, minutes and seconds are set to zero to get the start of the
                        // chosen day; "Tomorrow" adds one day, and any choice other than "Today"
                        // or "Tomorrow" adds two.
                        Calendar myCalendar = Calendar.getInstance();

                        myCalendar.set(Calendar.HOUR_OF_DAY, 0);
                        myCalendar.set(Calendar.MINUTE, 0);
                        myCalendar.set(Calendar.SECOND, 0);

                        if (!name.equals("Today"))
                            if (name.equals("Tomorrow")) myCalendar.add(Calendar.DATE, 1);
                            else myCalendar.add(Calendar.DATE, 2);

                        // position is the index captured when this row was drawn, so the booking
                        // uses whichever patient is at that index in mPatients when the day is
                        // picked.
                        doQuickBook(myCalendar.getTime(), position);
                    }
                });
            }
        });

        btnBook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // showBooking passes only doctor details in its intent, so the patient goes
                // through LocalStorage here.
                LocalStorage.getInstance().setPatient(mPatients.get(position));
                showBooking();

            }
        });

        return vi;
    }

    private void showPatientProfile() {
        Intent intent = new Intent(activity, PatientProfileActivity.class);
        activity.startActivity(intent);
    }

    /**
     * Starts the booking screen with the doctor's name, speciality and ID as the extras "drname",
     * "drspl" and "drid".
     */
    void showBooking() {

        Intent intent = new Intent(activity, BookMainActivity.class);
        intent.putExtra("drname", mDoctor.getName());
        intent.putExtra("drspl", mDoctor.getSpeciality());
        intent.putExtra("drid", mDoctor.getDocId());
        activity.startActivity(intent);
    }

    /**
     * Builds a quick-booking request from the stored doctor, the patient at position and the
     * stored hospital, then sends it to AppointmentManager. The doctor is read again from
     * LocalStorage here rather than taken from mDoctor, and getHospital() is dereferenced
     * directly, so a stored hospital is required.
     */
    void doQuickBook(Date bookDate, int position) {
        Doctor doctor = LocalStorage.getInstance().getDoctor();

        BookSlotRequest bookreq = new BookSlotRequest();

        bookreq.setDocId(doctor.getDocId());
        bookreq.setDocName(doctor.getName());
        bookreq.setDocSpeciality(doctor.getSpeciality());

        Patient pat = mPatients.get(position);

        bookreq.setPatId(pat.getId());
        bookreq.setPatName(pat.getName());
        bookreq.setPatPhone(pat.getPhone());
        bookreq.setPatAddress(pat.getAddress());
        bookreq.setPatGender(pat.getGender());
        bookreq.setPatDOB(pat.getDob());
        bookreq.setHospId(LocalStorage.getInstance().getHospital().getHospId());
        bookreq.setDay(bookDate);
        Date currTime = new Date();
        // bookDate is midnight of the chosen day, so diff is negative for today and positive for
        // later days: at 10:00, today's midnight gives about -36,000,000 ms and the current time
        // is used, while tomorrow's gives about +50,400,000 ms and midnight is kept.
        long diff = bookDate.getTime() - currTime.getTime();
        LogUtils.d("Alex22", "diff:" + diff);
        // A booking for today starts from the current time rather than midnight
        if (diff > 0)
            bookreq.setDayTime(bookDate);
        else {
            bookreq.setDayTime(currTime);
        }

        AppointmentManager.getInstance().bookQuickSlot(bookreq, new IAsyncResponse() {
            @Override
            public void onResponse(Object object) {
                Utils.dismissProgressDialog();
                Toast.makeText(activity, "Booking Succeeded", Toast.LENGTH_LONG).show();
                // The slot is shown only when the response is a DoctorAppointment.Slot; any other
                // object, null included, gets the not-found or already-booked message after the
                // success toast.
                if (object instanceof DoctorAppointment.Slot) {
                    DoctorAppointment.Slot slot = (DoctorAppointment.Slot) object;
                    // The pattern gives 12-hour time plus an AM/PM marker, for example "02:30 PM",
                    // in the device locale.
                    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy hh:mm a");

                    String message = "\n\nNAME:" + slot.getPatName();
                    message += "\n Slot Number: " + slot.getSlotNum();
                    message += "\n Time: " + Utils.sdfformat(sdf, slot.getScheduledTime());
                    AlertSimpleDialog.show(activity, "Booked", "Status:  success" + message);
                } else {
                    Toast.makeText(activity, "Booking slot not found or patient booked already", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Utils.dismissProgressDialog();
                ErrorUtils.handleError(activity, errorCode, errorMessage, "Booking failed: " + errorMessage);
            }
        });
        // The request is issued before the dialog is shown; both callbacks dismiss it when the
        // server answers.
        Utils.dismissProgressDialog();
        Utils.showProgressDialog(activity, "Booking...", "Booking the slot...");
    }
}
