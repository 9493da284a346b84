/*
 * Feeds an expandable list in which each group is a key from mPositionList and its children are
 * the PrescriptionData rows that mPrescription holds under that key. Group rows show the doctor
 * name, or "PURCHASED" for that key, with the row count. Child rows show the patient, the consult
 * time and the print status, plus a print button. The button builds prescription HTML with the
 * static buildPrescriptionHTML, sends it to HTMLPrinter and records the print in PatientDb.
 * setData must be called before the list asks for groups, and every key in the position list must
 * be present in the map.
 */
package com.alvenix.admin.Pharmacy.prescription;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.alvenix.admin.R;
import com.alvenix.admin.engine.LocalStorage;
import com.alvenix.admin.engine.data.Doctor;
import com.alvenix.admin.engine.data.Hospital;
import com.alvenix.admin.engine.data.Patient;
import com.alvenix.admin.engine.data.PatientAppointment;
import com.alvenix.admin.engine.db.PatientDb;
import com.alvenix.admin.engine.print.HTMLPrinter;
import com.alvenix.admin.engine.print.PrescriptionData;
import com.alvenix.admin.engine.print.PrescriptionPrintBuilder;
import com.alvenix.admin.engine.util.LogUtils;
import com.alvenix.admin.engine.util.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class PatientPrescriptionBuildAdapter extends BaseExpandableListAdapter {

    /**
     * Maps each group key to that group's prescription rows.
     */
    private HashMap<String, ArrayList<PrescriptionData>> mPrescription = null;
    /**
     * Gives the display order of the groups: index N holds the key of group N. Group counts come
     * from the map's size, so the list and the map are expected to hold the same keys.
     */
    private ArrayList<String> mPositionList = null;
    private LayoutInflater inflater = null;
    /**
     * The static buildPrescriptionHTML uses this field. Constructing any adapter replaces it for
     * every instance.
     */
    private static Activity activity = null;

    public PatientPrescriptionBuildAdapter(Activity activity) {
        PatientPrescriptionBuildAdapter.activity = activity;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return (mPrescription != null) ? mPrescription.size() : 0;
    }

    /**
     * Stores the caller's map and list themselves rather than copies, then tells the list to
     * redraw.
     */
    public void setData(HashMap<String, ArrayList<PrescriptionData>> data,
                        ArrayList<String> positionList) {
        this.mPrescription = data;
        this.mPositionList = positionList;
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

    public int getGroupCount() {
        return mPrescription != null ? mPrescription.size() : 0;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Resolves the group position to its key through the position list, then counts that key's
        // rows in the map.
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

    @Override
    public long getGroupId(int groupPosition) {
        // Every group and child id is 0; hasStableIds returning false tells the list not to rely
        // on them.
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

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View vi = convertView;
        if (vi == null)
            vi = inflater.inflate(R.layout.list_row_doctor, null);
        // Upper-cases nothing and copies nothing: this is the same list object stored in the map.
        ArrayList<PrescriptionData> patients = (ArrayList<PrescriptionData>) getGroup(groupPosition);

        String docName = "";
        if (patients != null && patients.size() > 0) {

            String pos = mPositionList.get(groupPosition);
            // The "PURCHASED" group gets a fixed label. Any other group takes the doctor name from
            // its first row, so a group of three rows for one doctor shows that name followed by
            // "(3)".
            if (pos.equals("PURCHASED")) {
                docName = "PURCHASED";
            } else {

                PrescriptionData ppd = patients.get(0);
                docName = ppd.getPat_app().getDocName();
            }

        }

        final TextView doctor = (TextView) vi.findViewById(R.id.doctor);

        doctor.setText(docName + " (" + patients.size() + ")");
        final TextView docId = (TextView) vi.findViewById(R.id.docId);

        docId.setVisibility(View.GONE);

        return vi;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        View vi = convertView;
        if (vi == null)
            vi = inflater.inflate(R.layout.list_row_consultation, null);

        final TextView pat = (TextView) vi.findViewById(R.id.patient);
        final TextView patId = (TextView) vi.findViewById(R.id.patId);

        final TextView patDetails = (TextView) vi.findViewById(R.id.patDetails);

        ImageButton print = (ImageButton) vi.findViewById(R.id.print);


        // Each child is one PrescriptionData, carrying the appointment together with its print
        // status and print time.
        PrescriptionData data = (PrescriptionData) getChild(groupPosition, childPosition);

        final PatientAppointment pat_app = data.getPat_app();
        String status = data.getPrintStatus();
        final String printTime = data.getPrintTime();


        // The listener captures this row's appointment and always prints with type 0.
        print.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                printPrescription(pat_app, 0);
            }
        });

        pat.setText(pat_app.getPatName());
        patId.setText(pat_app.getPatId() + ", Ph: " + pat_app.getPatPhone());
        TextView doctor = (TextView) vi.findViewById(R.id.doctor);
        doctor.setText(pat_app.getDocName());


        TextView consultTime = (TextView) vi.findViewById(R.id.consultTime);
        // 12-hour clock with AM/PM marker.
        SimpleDateFormat sdf1 = new SimpleDateFormat("hh:mm a");

        consultTime.setText("Consulted " + Utils.sdfformat(sdf1, pat_app.getConsultedTime()));

        // "YES" marks a printed row: the print time is appended and the text turns blue. Both
        // branches set a colour because rows are recycled through convertView, and a reused blue
        // row would otherwise stay blue.
        if (status.equals("YES")) {
            consultTime.setText("Consulted " + Utils.sdfformat(sdf1, pat_app.getConsultedTime()) + " Printed: " + printTime);
            consultTime.setTextColor(Color.BLUE);
        } else {
            consultTime.setText("Consulted " + Utils.sdfformat(sdf1, pat_app.getConsultedTime()));
            consultTime.setTextColor(Color.BLACK);
        }


        return vi;
    }

    /**
     * The print status is written to PatientDb right after print returns. The row keeps its old
     * status text until the caller passes fresh data through setData.
     */
    private void printPrescription(PatientAppointment pat_app, int print) {
        String prescriptionstring = "";
        prescriptionstring = buildPrescriptionHTML(pat_app, print);
        HTMLPrinter printer = new HTMLPrinter(activity);
        printer.print(prescriptionstring);
        PatientDb.getInstance().UpdatePrintStatus(pat_app);
    }

    /**
     * Static, so other code can build the HTML too, but it depends on the static activity set by
     * the most recent adapter construction. A patient record is looked up in PatientDb only when
     * the appointment has no hospital patient id.
     */
    public static String buildPrescriptionHTML(PatientAppointment pat_app, int printType) {

        PrescriptionPrintBuilder presb = new PrescriptionPrintBuilder(activity);
        Patient pat = null;

        String hosppatid = pat_app.getHospPatId();

        if (hosppatid == null || hosppatid.isEmpty()) {
            pat = PatientDb.getInstance().getPatientDetail(pat_app.getPatId());
        }

        // This branch also runs whenever a hospital patient id exists, since no lookup was done
        // and pat is still null. The patient is then built from the appointment's own fields.
        if (pat == null || pat.getId() == null || pat.getId().isEmpty()) {

            pat = new Patient();

            pat.setId(pat_app.getPatId());
            pat.setName(pat_app.getPatName());
            pat.setPhone(pat_app.getPatPhone());
            pat.setGender(pat_app.getPatGender());
            pat.setDob(pat_app.getPatDOB());
            pat.setAddress(pat_app.getPatAddress());

            if (hosppatid != null && !hosppatid.isEmpty()) {

                // The hospital entry is taken from the locally stored hospital and tagged with the
                // appointment's hospital patient id. If no hospital is stored, the patient has no
                // hospital entry.
                Hospital hosp = LocalStorage.getInstance().getHospital();

                if (hosp != null) {

                    Patient.PatHospital pathosp = new Patient.PatHospital();
                    pathosp.setHospId(hosp.getHospId());
                    pathosp.setPlace(hosp.getPlace());
                    pathosp.setName(hosp.getName());
                    pathosp.setHospPatId(hosppatid);
                    pat.getHospitals().add(pathosp);
                }
            }
        }

        Doctor doc = new Doctor();
        doc.setId(pat_app.getDocId());
        doc.setSpeciality(pat_app.getDocSpeciality());
        doc.setName(pat_app.getDocName());
        doc.setAcademic(pat_app.getDocAcademic());
        doc.setRegnNo(pat_app.getDocRegnNo());

        String observ = "";
        // Only the first observation is printed; an empty list gives "".
        if (pat_app.getDocObservations().size() > 0)
            observ = pat_app.getDocObservations().get(0);

        // Each setter returns the builder, so the whole prescription is configured in one chain
        // before prescriptionHTML renders it.
        presb.setPatient(pat).setHosp(pat_app.getHospId())
                .setDrugList(pat_app.getDrugPrescriptions())
                .setNotes(pat_app.getDocNotes())
                .setObserv(observ).setHospPatId(hosppatid)
                .setTime(pat_app.getConsultedTime())
                .setprintType(printType).setDoctor(doc);

        String prescriptionstring = presb.prescriptionHTML();

        // Writes the full rendered HTML to the debug log.
        LogUtils.d("Tester4", " HTML : " + prescriptionstring);

        return prescriptionstring;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

}
