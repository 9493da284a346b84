/*
 * Feeds an expandable list of billing rows grouped under string headings. setData supplies a map
 * from heading to rows, plus a list of headings that fixes the group order. Each lookup goes from
 * group position to heading through that list, then to rows through the map. Group headers show
 * the heading with its row count, and child rows show the patient, the doctor and any online
 * payment.
 */
package com.alvenix.admin.billing;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.alvenix.admin.R;
import com.alvenix.admin.engine.data.DoctorAppointment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class PatientBillingListAdapter extends BaseExpandableListAdapter {


    private LayoutInflater inflater = null;
    private Activity activity;
    /**
     * Group count comes from this map's size while positions resolve through mPositionList, so
     * both must hold the same headings.
     */
    private HashMap<String, ArrayList<BillingData>> mPrescription = null;
    private ArrayList<String> mPositionList = null;

    public PatientBillingListAdapter(Activity a) {
        activity = a;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        if (mPrescription != null) {
            return mPrescription.size();
        } else {
            return 0;
        }
    }

    /**
     * Replaces both collections with the passed references and refreshes the list.
     */
    public void setData(HashMap<String, ArrayList<BillingData>> obj, ArrayList<String> posList) {
        mPrescription = obj;
        mPositionList = posList;
        notifyDataSetChanged();
    }

    /**
     * Returns a US-locale Calendar set to the given date.
     */
    public static Calendar getCalendar(Date date) {
        Calendar cal = Calendar.getInstance(Locale.US);
        cal.setTime(date);
        return cal;
    }

    @Override
    public int getGroupCount() {
        return mPrescription != null ? mPrescription.size() : 0;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        String pos = mPositionList.get(groupPosition);
        return mPrescription.get(pos).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        String pos = mPositionList.get(groupPosition);
        return mPrescription.get(pos);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        String pos = mPositionList.get(groupPosition);
        return mPrescription.get(pos).get(childPosition);
    }

    /**
     * Every group and child reports id 0, which goes with hasStableIds returning false.
     */
    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * Reuses the recycled view when one is given. The heading is the group key followed by its row
     * count, so a heading with three rows ends in (3).
     */
    @Override
    public View getGroupView(int i, boolean b, View view, ViewGroup viewGroup) {
        ArrayList<BillingData> billingData = null;
        String doctorName = "";

        View vi = view;

        if (view == null) {
            vi = inflater.inflate(R.layout.list_row_doctor, null);
        }

        billingData = (ArrayList<BillingData>) getGroup(i);
        if (billingData != null) {
            doctorName = mPositionList.get(i);
        }

        TextView txt = (TextView) vi.findViewById(R.id.doctor); // heading
        txt.setText(doctorName + " (" + billingData.size() + ")");

        txt = (TextView) vi.findViewById(R.id.docId);
        txt.setVisibility(View.GONE);
        return vi;
    }

    /**
     * The patient name turns blue when the slot's app booking fee is above 0. The consult line
     * shows the online consultation fee in blue when it is above 0 and is blanked otherwise.
     */
    @Override
    public View getChildView(int i, int j, boolean b, View view, ViewGroup viewGroup) {
        View vi = view;

        if (view == null) {

            vi = inflater.inflate(R.layout.list_row_billing, null);
        }

        // Setting all values in listview

        TextView patientName = (TextView) vi.findViewById(R.id.patient);
        TextView patientId = (TextView) vi.findViewById(R.id.patId);
        TextView patientDetails = (TextView) vi.findViewById(R.id.patDetails);
        BillingData data = (BillingData) getChild(i, j);
        DoctorAppointment.Slot slot = data.getSlot();
        patientName.setText(data.getSlot().getPatName());
        if (data.getSlot().getBookFeesApp() > 0) {
            patientName.setTextColor(Color.BLUE);
        } else {
            patientName.setTextColor(Color.BLACK);
        }

        patientId.setText(slot.getPatId() + ", Ph: " + slot.getPatPhone());

        TextView txt = (TextView) vi.findViewById(R.id.doctor);
        txt.setText(data.getAppo().getDocName());

        txt = (TextView) vi.findViewById(R.id.consultTime);

        if (data.getSlot().getConsFeesApp() > 0) {
            txt.setText("Paid Online [ " + data.getSlot().getConsFeesApp() + " ]");
            txt.setTextColor(Color.BLUE);
        } else {
            txt.setText("");
        }

        return vi;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

}
