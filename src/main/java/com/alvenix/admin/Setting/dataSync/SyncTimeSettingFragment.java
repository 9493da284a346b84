/*
 * Lets the user pick start dates for four sync kinds (pharmacy stock, pharmacy patient bills,
 * billing data and IP data) and keeps them in one SyncTimer. onCreateView loads the stored
 * SyncTimer, or a new one, and for each kind parses the stored date. When there is none, each kind
 * falls back to the previous kind's date, and the first falls back to 365 days ago. Each date
 * lives in its own Calendar, shown on its button and written back into the SyncTimer at once, so
 * unset fields get their defaults. The patient-bill date uses the sdf1 pattern; the other three
 * use dd/MM/yyyy. Each button opens a date picker that updates its Calendar and the SyncTimer, and
 * only the save button hands the SyncTimer to LocalStorage.
 */
package com.alvenix.admin.Setting.dataSync;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Toast;

import com.alvenix.admin.R;
import com.alvenix.admin.common.SyncTimer;
import com.alvenix.admin.engine.LocalStorage;
import com.alvenix.admin.engine.util.LogUtils;
import com.alvenix.admin.engine.util.Utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class SyncTimeSettingFragment extends Fragment {
    private Button pharmaPatBillSync;
    private Button pharmaStockSync;
    private Button billingSync;
    private Button IPDataSync;
    /**
     * How far back the first fallback date goes, in calendar days counted from the current date
     * and time.
     */
    private static final int NUM_DAYS_SYNC = 365;

    /**
     * Pattern used for button text; storedDateFormat has the same pattern but is used for values
     * kept in the SyncTimer.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
    /**
     * Used only for the patient-bill date; the quoted 'T' and 'Z' are literal characters, so
     * parsing and formatting use the default time zone with no UTC shift.
     */
    SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
    private DateFormat storedDateFormat = new SimpleDateFormat("dd/MM/yyyy");


    public static SyncTimeSettingFragment newInstance() {
        return new SyncTimeSettingFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void refresh() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = (FrameLayout) inflater.inflate(R.layout.fragment_syn_time, container, false);

        pharmaStockSync = (Button) view.findViewById(R.id.pharmaStockSync);
        pharmaPatBillSync = (Button) view.findViewById(R.id.pharmaPatBillSync);
        billingSync = (Button) view.findViewById(R.id.billingSync);
        IPDataSync = (Button) view.findViewById(R.id.IPDataSync);
        // When nothing is stored, a fresh SyncTimer is used, and the defaults filled into it below
        // reach LocalStorage only through the save button.
        SyncTimer synTime = LocalStorage.getInstance().getSyncTime() == null ? new SyncTimer() : LocalStorage.getInstance().getSyncTime();


        // Subtracting 365 days keeps the current time of day; only the date moves back.
        Calendar calendar = Calendar.getInstance() ;
        calendar.add(Calendar.DATE, -NUM_DAYS_SYNC);
        Date defaultDate = new Date();
        defaultDate.setTime(calendar.getTime().getTime());
        //set the old date to sync service from date
        String fromDateAsString = synTime.getSyncPharmaStockFrom();

        LogUtils.d("Alex4", "from :" + fromDateAsString);
        // A stored value that fails to parse is printed and the 365-day default is kept.
        if (fromDateAsString != null) {
            try {
                defaultDate = storedDateFormat.parse(fromDateAsString);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        final Calendar c1 = Calendar.getInstance();
        // c1 is final so the picker listener can change it; the picker opens on whatever date c1
        // holds.
        c1.setTime(defaultDate);

        pharmaStockSync.setText(Utils.sdfformat(sdf, c1.getTime()));
        // Writes the date back at once, so a missing value becomes the default and a stored one is
        // re-formatted in the same pattern.
        synTime.setSyncPharmaStockFrom(storedDateFormat.format(c1.getTime()));
        // Final alias captured by every listener below; all four pickers and the save button share
        // this one SyncTimer.
        final SyncTimer finalSynTime = synTime;
        pharmaStockSync.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                DatePickerDialog mDatePicker = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                    // The picker's month is zero-based like Calendar.MONTH, so it is set directly;
                    // the time of day in c1 stays unchanged.
                    public void onDateSet(android.widget.DatePicker datepicker, int selectedyear, int selectedmonth, int selectedday) {
                        c1.set(Calendar.YEAR, selectedyear);
                        c1.set(Calendar.MONTH, selectedmonth);
                        c1.set(Calendar.DATE, selectedday);
                        pharmaStockSync.setText(Utils.sdfformat(sdf,c1.getTime()));
                        finalSynTime.setSyncPharmaStockFrom(storedDateFormat.format(c1.getTime()));
                    }
                }, c1.get(Calendar.YEAR), c1.get(Calendar.MONTH), c1.get(Calendar.DATE));
                mDatePicker.show();
            }

        });


        String fromDateAsStringPharmaBill = synTime.getSyncPharmaPatBillFrom();

        // falls back to the date used for the previous setting
        Date DefaultDateSync = defaultDate;
        // Parsed with sdf1, not storedDateFormat, because this field is written in the sdf1
        // pattern; a parse failure keeps the fallback date.
        if (fromDateAsStringPharmaBill != null) {
            try {
                DefaultDateSync = sdf1.parse(fromDateAsStringPharmaBill);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        final Calendar c2 = Calendar.getInstance();
        c2.setTime(DefaultDateSync);

        pharmaPatBillSync.setText(Utils.sdfformat(sdf, c2.getTime()));
        // Written with sdf1 so the next load parses it back with the same pattern.
        synTime.setSyncPharmaPatBillFrom(Utils.sdfformat(sdf1, c2.getTime()));
        pharmaPatBillSync.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                DatePickerDialog mDatePicker = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker datepicker, int selectedyear, int selectedmonth, int selectedday) {
                        c2.set(Calendar.YEAR, selectedyear);
                        c2.set(Calendar.MONTH, selectedmonth);
                        c2.set(Calendar.DATE, selectedday);
                        pharmaPatBillSync.setText(Utils.sdfformat(sdf, c2.getTime()));
                        // Stored in the sdf1 pattern, matching what onCreateView parses for this
                        // field.
                        finalSynTime.setSyncPharmaPatBillFrom(Utils.sdfformat(sdf1, c2.getTime()));

                    }
                }, c2.get(Calendar.YEAR), c2.get(Calendar.MONTH), c2.get(Calendar.DATE));
                mDatePicker.show();
            }

        });

        //billing data sync

        String fromBillingDataSync = synTime.getSyncBillingDataFrom();
        // Billing falls back to the patient-bill date, which may itself be the stock date or the
        // 365-day default.
        Date defaultDate1 = DefaultDateSync;
        // A stored value that fails to parse is printed and the chained fallback is kept.
        if (fromBillingDataSync != null) {
            try {
              defaultDate1 = storedDateFormat.parse(fromBillingDataSync);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        final Calendar c3 = Calendar.getInstance();
        c3.setTime(defaultDate1);

        billingSync.setText(Utils.sdfformat(sdf, c3.getTime()));
        synTime.setSyncBillingDataFrom(storedDateFormat.format(c3.getTime()));
        billingSync.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                DatePickerDialog mDatePicker = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker datepicker, int selectedyear, int selectedmonth, int selectedday) {
                        c3.set(Calendar.YEAR, selectedyear);
                        c3.set(Calendar.MONTH, selectedmonth);
                        c3.set(Calendar.DATE, selectedday);
                        billingSync.setText(Utils.sdfformat(sdf,c3.getTime()));
                        finalSynTime.setSyncBillingDataFrom(storedDateFormat.format(c3.getTime()));
                    }
                }, c3.get(Calendar.YEAR), c3.get(Calendar.MONTH), c3.get(Calendar.DATE));
                mDatePicker.show();
            }

        });

        //Ipdata
        String fromIPDataSync = synTime.getSyncIPDDataFrom();
        // IP data falls back to the billing date, the last link of the chain stock, patient bill,
        // billing, IP.
        Date defaultDate2 = defaultDate1;
        // As above, a parse failure leaves the fallback from the billing date in place.
        if (fromIPDataSync != null) {
            try {
                defaultDate2 = storedDateFormat.parse(fromIPDataSync);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        final Calendar c4 = Calendar.getInstance();
        c4.setTime(defaultDate2);
        // The button and the SyncTimer are set from the same Calendar, so display and stored value
        // agree until a picker changes them together.
        IPDataSync.setText(Utils.sdfformat(sdf, c4.getTime()));
        synTime.setSyncIPDDataFrom(storedDateFormat.format(c4.getTime()));
        IPDataSync.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                DatePickerDialog mDatePicker = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker datepicker, int selectedyear, int selectedmonth, int selectedday) {
                        c4.set(Calendar.YEAR, selectedyear);
                        c4.set(Calendar.MONTH, selectedmonth);
                        c4.set(Calendar.DATE, selectedday);
                        IPDataSync.setText(Utils.sdfformat(sdf,c4.getTime()));
                        // Each listener writes only its own field, so picking one date never
                        // changes the others after onCreateView has run.
                        finalSynTime.setSyncIPDDataFrom(storedDateFormat.format(c4.getTime()));
                    }
                }, c4.get(Calendar.YEAR), c4.get(Calendar.MONTH), c4.get(Calendar.DATE));
                mDatePicker.show();
            }

        });



        ImageButton save = (ImageButton) view.findViewById(R.id.save);
        save.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The only place the SyncTimer is handed to LocalStorage, carrying the picked
                // dates and any defaults filled in during onCreateView.
                LocalStorage.getInstance().setSyncTime(finalSynTime);
                Toast.makeText(getActivity(), "Data saved..", Toast.LENGTH_LONG).show();


            }
        });

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }


}
