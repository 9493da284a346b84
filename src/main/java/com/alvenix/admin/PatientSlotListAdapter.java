/*
 * Builds the grouped appointment list shown in an ExpandableListView. setData rebuilds two shared
 * structures, mPositionList (group keys in display order) and mSlots (key to SlotHolder), using
 * one of three grouping modes read from LocalStorage. Every adapter callback then finds its group
 * by turning a position into a key through the list and the key into a holder through the map.
 * Group rows show hospital, counts and an announcement, with print, cancel-all and announce
 * actions. Child rows show one patient slot with call, WhatsApp, profile, billing and status
 * actions, and status changes are passed on to the OnPatientSelectListener.
 */
package com.alvenix.admin;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvenix.admin.billing.BillDetailsDialog;
import com.alvenix.admin.billing.BillSlotActivity;
import com.alvenix.admin.engine.LocalStorage;
import com.alvenix.admin.engine.data.Doctor;
import com.alvenix.admin.engine.data.DoctorAppointment;
import com.alvenix.admin.engine.data.IAsyncResponse;
import com.alvenix.admin.engine.data.Patient;
import com.alvenix.admin.engine.db.PatientDb;
import com.alvenix.admin.engine.print.AppointmentPrintBuilder;
import com.alvenix.admin.engine.print.HTMLPrinter;
import com.alvenix.admin.engine.util.LogUtils;
import com.alvenix.admin.engine.util.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class PatientSlotListAdapter extends BaseExpandableListAdapter {

    private static final String TAG = "PatientSlotListAdapter" ;
    private LayoutInflater inflater = null;
    /**
     * Receives cancel-all, announcement and status-change requests raised from the row buttons.
     */
    PatientSlotsFragment.OnPatientSelectListener mCallback;
    /**
     * Full appointment list from the last setData call, kept so getActualAppo can find the
     * appointment that really owns a slot. This matters because a group's appo may be some other
     * appointment, such as the first one of the day in status-wise mode.
     */
    private List<DoctorAppointment> mAppoList;
    /**
     * -1 means no group has been expanded yet.
     */
    private int lastExpandedGroupPosition =-1;
    private FragmentActivity activity;
    private ExpandableListView mListView;
    private View selectedView;
    /**
     * Index in this list is the group position and the value is the key into mSlots. Each builder
     * adds a key here whenever it first puts it in the map, so the two stay the same size.
     */
    private ArrayList<String> mPositionList=new ArrayList<>();
    private HashMap<String,SlotHolder> mSlots=new HashMap<>();

    public PatientSlotListAdapter(FragmentActivity act, PatientSlotsFragment.OnPatientSelectListener pl,ExpandableListView lv) {
        this.activity=act;
        mCallback=pl;
        inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mListView = lv;
    }

    /**
     * Keeps at most one group open: the group expanded before is collapsed, then the new position
     * is remembered for the next expand.
     */
    @Override
    public void onGroupExpanded(int groupPosition) {
        int prev = lastExpandedGroupPosition;
        if (groupPosition != prev)
            mListView.collapseGroup(prev);
        super.onGroupExpanded(groupPosition);
        lastExpandedGroupPosition = groupPosition;

    }

    /**
     * Prints one group: the holder's appo gives the doctor id, and the doctor, the appointment and
     * the group's currently shown (search-filtered) slots go into an HTML page handed to
     * HTMLPrinter.
     */
    private void printAppointments(int group){

        String key=mPositionList.get(group);
        SlotHolder h=mSlots.get(key);
        Doctor d=PatientDb.getInstance().getDoctorById(h.appo.getDocId());
        AppointmentPrintBuilder apb=new AppointmentPrintBuilder(activity);
        apb.setDocAppo(h.appo).setDoctor(d).setAppointmentSlots(h.slots);
        String html = apb.toHTML();
        LogUtils.d(TAG, " HTML : "+html);
        HTMLPrinter hp = new HTMLPrinter(activity);
        hp.print(html);

    }

    /**
     * Rebuilds the groups for a new appointment list and search text, then redraws. searchText
     * must not be null, because every builder lowercases it.
     */
    public void setData(ArrayList<DoctorAppointment> appo, Date searchDate, String searchText){

        mAppoList=appo; // This is used later to get actual appo from slot

        // On null input it returns before rebuilding or notifying, so the previous groups stay on
        // screen.
        if (searchDate == null || appo == null) {
            LogUtils.e(TAG, "setData() received null data ");
            return;
        }

        Calendar searchCal = Calendar.getInstance();
        searchCal.setTime(searchDate);
        // A value other than 1 to 3 matches no case, so the old groups are kept, although
        // notifyDataSetChanged still runs.
        int viewOption = LocalStorage.getInstance().getSlotViewOption();

        LogUtils.d("Raghu4", "View Option " +viewOption);

        // 1: session wise, 2: status wise, 3: hospital (doctor) wise
        switch (viewOption) {
            case 1:
                createSessionWiseHashMap(appo, searchText);
                break;
            case 2:
                createStatusWiseHashMap(appo, searchText);
                break;
            case 3:
                createHospitalWiseHashMap( appo, searchText);
                break;
        }

        notifyDataSetChanged();
    }

    /**
     * Groups slots by the appointment's "HH:mm - HH:mm" time range. Appointments with the same
     * range merge into one group: two appointments both running 09:00 to 12:00 give a single
     * "09:00 - 12:00" group holding slots from both, and the group's appo is the later one that
     * added a slot.
     */
    void createSessionWiseHashMap(ArrayList<DoctorAppointment> appo, String searchText){

        mSlots.clear();
        mPositionList.clear();

        int positon = 0;
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.US);

        for (DoctorAppointment da : appo) {

            searchText = searchText.toLowerCase();

            String slotTitle;
            // Get the Title required
            if (da.getTimeFrom() ==null || da.getTimeTo() ==null)
                slotTitle = "NA";
            else
               slotTitle = Utils.sdfformat(sdf, da.getTimeFrom()) +" - " + Utils.sdfformat(sdf, da.getTimeTo());

            SlotHolder rec = mSlots.get(slotTitle);
            if (rec == null) {
                rec=new SlotHolder();
                rec.header=slotTitle;
                rec.slots=new ArrayList<>();
            }

            int pendingCount = 0;
            boolean addTimeslot = false;
            for (DoctorAppointment.Slot s : da.getSlots()) {

                // Free slots are never listed; the status test ignores case.
                if (s.getStatus().toUpperCase().equals("AVAILABLE"))
                    continue;

                // If ANY record meets the search text
                String patmrid = PatientDb.getInstance().getPatientHospID(s.getPatId());
                if (patmrid == null)
                    patmrid= "";

                if (searchText.isEmpty()) {
                    rec.slots.add(s);
                    addTimeslot = true;
                }else{
                    // A slot matches when the patient name starts with the text, or the phone,
                    // patient id, address or record id contains it. So "ra" matches a name
                    // beginning "Ra…" but not one that only contains it later.
                    if (s.getPatName().toLowerCase().startsWith(searchText)
                            || (s.getPatPhone() != null && s.getPatPhone().toLowerCase().indexOf(searchText) != -1)
                            || s.getPatId().toLowerCase().indexOf(searchText) != -1
                            || (s.getPatAddress() != null && s.getPatAddress().toLowerCase().indexOf(searchText) != -1)
                            ||  patmrid.indexOf(searchText) != -1) {
                        rec.slots.add(s);
                        addTimeslot = true;
                    }
                }

                // Keeping track of patients who are yet to be consulted
                if (s.getConsultedTime() ==null)
                    pendingCount++;
            }

            // A time range with no matching slot gets no group, so a search hides sessions that
            // would be empty. Keys keep first-seen order.
            if (addTimeslot == true) {
                mSlots.put(slotTitle, rec);
                rec.appo=da;
                if (!mPositionList.contains(slotTitle))
                    mPositionList.add(positon++,slotTitle);
            }
            rec.pendingCount=pendingCount;
        }
    }

    /**
     * Status groups are fixed: ARRIVED at 0, BOOKED at 1, and CONSULTED at 2 only when the
     * CONSULTEDLISTVIEW access check passes. They are listed even when empty, but not on a day with
     * no appointments, because every group takes its header details from the first one.
     */
    void createStatusWiseHashMap(ArrayList<DoctorAppointment> appos, String searchText){

        mSlots.clear();
        mPositionList.clear();
        // A day with no appointments yields no groups at all.
        if (appos.isEmpty())
            return;

        searchText= searchText.toLowerCase();

        SlotHolder sc = new SlotHolder();
        sc.header="ARRIVED";
        sc.slots=new ArrayList<>();
        mSlots.put("ARRIVED", sc);
        sc.appo=appos.get(0); // Use the first appointment for the group details
        mPositionList.add(0,"ARRIVED");

        SlotHolder sc2 = new SlotHolder();
        sc2.header="BOOKED";
        sc2.slots=new ArrayList<>();
        mSlots.put("BOOKED", sc2);
        mPositionList.add(1,"BOOKED");
        sc2.appo=appos.get(0); // Use the first appointment for the group details


        // CONSULTED stays null, and has no key, when the access check fails.
        SlotHolder sc3 = null;
        if (Utils.accessCheck(activity, Utils.CONSULTEDLISTVIEW) ) {
            sc3 = new SlotHolder();
            sc3.header = "CONSULTED";
            sc3.pendingCount = 0;
            sc3.slots = new ArrayList<DoctorAppointment.Slot>();
            mSlots.put("CONSULTED", sc3);
            sc3.appo = appos.get(0); // Use the first appointment for the group details
            mPositionList.add(2, "CONSULTED");
        }

        // Each slot goes to the group whose key equals its uppercased status. Any status with no
        // group, for example "CANCELLED", "AVAILABLE", or "CONSULTED" without access, finds null
        // below and is skipped.
        for (DoctorAppointment da: appos){
            for (DoctorAppointment.Slot s: da.getSlots()){

                SlotHolder rec = mSlots.get(s.getStatus().toUpperCase());

                LogUtils.d("Raghu4", " Slot staus" + s.getStatus().toUpperCase());

                if (rec == null || rec.slots == null){
                    continue;
                }

                // Review-type consults are counted into the CONSULTED header before the search
                // filter, across every status that has a group, so the header's first number is
                // the day's review count.
                if (s.getConsultType() != null && s.getConsultType().equals("review") && Utils.accessCheck(null, Utils.CONSULTEDLISTVIEW)) {
                    sc3.pendingCount ++;
                }

                String patmrid = PatientDb.getInstance().getPatientHospID(s.getPatId());

                if (patmrid == null) patmrid= "";

                // Null phone, id and address become "" so the substring tests below cannot throw.
                String strphone = s.getPatPhone();
                strphone = (strphone == null) ? "" : strphone;

                String pid = s.getPatId();
                pid = pid == null ? "" : pid;

                String address = s.getPatAddress();
                address = address == null ? "": address;

                if (searchText.isEmpty()) {
                    rec.slots.add(s);
                }else{
                    if (s.getPatName().toLowerCase().startsWith(searchText)
                            || strphone.indexOf(searchText) != -1
                            || pid.toLowerCase().indexOf(searchText) != -1
                            || address.toLowerCase().indexOf(searchText) != -1
                            || patmrid.indexOf(searchText) != -1) {
                        rec.slots.add(s);
                    }
                }
            }
        }
    }

    /**
     * Groups slots by doctor name, keyed in upper case, so names differing only in case share one
     * group. The header keeps the spelling of the first appointment seen, and that appointment
     * stays the group's appo. Unlike session mode, a doctor's group is created before filtering,
     * so it still appears with zero patients when nothing matches the search. pendingCount is
     * never set here and stays 0.
     */
    void createHospitalWiseHashMap( ArrayList<DoctorAppointment> appo, String searchText){
        mSlots.clear();
        mPositionList.clear();
        int poistion =0;

        searchText = searchText.toLowerCase();

        for (DoctorAppointment da :appo) {
            SlotHolder hospRec = mSlots.get(da.getDocName().toUpperCase());

            LogUtils.d("Raghu44", " Doctor name in upper case " +da.getDocName().toUpperCase());

            if (hospRec == null) {

                hospRec = new SlotHolder();
                hospRec.header = da.getDocName();
                LogUtils.d("Raghu44", " New doctor Doctor name created " +da.getDocName());

                hospRec.slots = new ArrayList<>();
                mSlots.put(da.getDocName().toUpperCase(), hospRec);
                mPositionList.add(poistion++, da.getDocName().toUpperCase());
                hospRec.appo=da;
            }

            for (DoctorAppointment.Slot s : da.getSlots()) {

                LogUtils.d("Raghu4", " Slot staus" + s.getStatus().toUpperCase());

                if (s.getStatus().toUpperCase().equals("AVAILABLE"))
                    continue;

                String patmrid = PatientDb.getInstance().getPatientHospID(s.getPatId());

                if (patmrid == null) patmrid= "";

                String strphone = s.getPatPhone();
                strphone = (strphone == null) ? "" : strphone;

                String pid = s.getPatId();
                pid = pid == null ? "" : pid;

                String address = s.getPatAddress();
                address = address == null ? "": address;

                if (searchText.isEmpty()) {
                    hospRec.slots.add(s);
                }else{
                    if (s.getPatName().toLowerCase().startsWith(searchText)
                            || strphone.indexOf(searchText) != -1
                            || pid.toLowerCase().indexOf(searchText) != -1
                            || address.toLowerCase().indexOf(searchText) != -1
                            || patmrid.indexOf(searchText) != -1) {
                        hospRec.slots.add(s);
                    }
                }
            }
        }
    }

    /**
     * Counts map entries, which equals the number of positions because every key in mSlots was
     * also added to mPositionList.
     */
    @Override
    public int getGroupCount() {

        LogUtils.d(TAG,"getGroupCount called");

        if (mSlots!=null){
            return mSlots.size();
        }else {
            return 0;
        }
    }

    /**
     * Size of the filtered slot list, not of the appointment's full slot list.
     */
    @Override
    public int getChildrenCount(int groupPosition) {
        String key=mPositionList.get(groupPosition);
        SlotHolder rec = mSlots.get(key);
        if (rec != null)
            return rec.slots.size();
        else
            return 0;

    }

    @Override
    public Object getGroup(int groupPosition) {
        String key=mPositionList.get(groupPosition);
        SlotHolder rec = mSlots.get(key);
        if (rec != null)
            return rec;
        else
            return null;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        String key=mPositionList.get(groupPosition);
        SlotHolder rec = mSlots.get(key);
        if (rec != null){
            return rec.slots.get(childPosition);
        }else{
            return null;
        }
    }

    /**
     * Group and child ids are simply their positions.
     */
    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * Fills a group header from the holder at this position; convertView may be a recycled header
     * and is overwritten field by field.
     */
    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        LogUtils.d(TAG,"getGroupView called");

        if (convertView == null){
            convertView = inflater.inflate(R.layout.list_item_patient_slot, null);
        }

        String key=mPositionList.get(groupPosition);
        final SlotHolder shldr = mSlots.get(key);

        TextView thead = (TextView) convertView.findViewById(R.id.txtHospital);
        // Hospital name and place come from the holder's appo; in status-wise mode that is the
        // first appointment of the day.
        thead.setText(shldr.appo.getHospName());

        TextView tPlace = (TextView) convertView.findViewById(R.id.txtPlace);
        tPlace.setText(shldr.appo.getHospPlace());

        // The count text combines pending and shown counts. A session group with 3 pending and 5
        // shown reads "3 / 5 Patients"; a status-wise group other than CONSULTED drops the pending
        // part and reads "5 Patients". A count of 0 or 1 uses the singular " Patient".
        int count = getChildrenCount(groupPosition);

        int pendingCount = shldr.pendingCount;

        TextView txtCount=(TextView)convertView.findViewById(R.id.patCount);
        String p = " Patient";
        if (count >1)
            p = " Patients";

        int viewOption = LocalStorage.getInstance().getSlotViewOption();

        String strPendingCount = pendingCount + " / ";
        // In status wise view only the consulted group shows the pending count
        if (viewOption == 2 && !shldr.header.equals( "CONSULTED")) {
            strPendingCount = "";
        }
        String cnt = strPendingCount + count + p;

        txtCount.setText(cnt );

        TextView txtSlotHeader = (TextView)convertView.findViewById(R.id.session);

        // An empty header falls back to a 1-based label, so position 0 shows "Session 1".
        if (!shldr.header.isEmpty())
            txtSlotHeader.setText(shldr.header);
        else
            txtSlotHeader.setText("Session " + (groupPosition+1) );

         TextView txtAnnouncement = (TextView) convertView.findViewById(R.id.txtAnnouncement);
        String msg = shldr.appo.getMessage();
        if (msg != null && !msg.isEmpty())
            txtAnnouncement.setText(msg);
        else
            txtAnnouncement.setText("No Message!");

        ImageView btnFax=(ImageView)convertView.findViewById(R.id.btnPrint);
        btnFax.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                printAppointments(groupPosition);
            }
        });

        ImageView btnCancel=(ImageView)convertView.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener( new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Cancels every patient of the group's appointment through the listener; the
                // adapter itself changes nothing.
                mCallback.onAllPatientsCancelled(shldr.appo);
            }
        });

        ImageView btnAnnounce=(ImageView)convertView.findViewById(R.id.btnAnnounce);
        btnAnnounce.setOnClickListener( new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                mCallback.onAppointmentMessage(shldr.appo);
            }
        });

        // Cancel, announce and the announcement text appear only in session-wise view. INVISIBLE
        // rather than GONE keeps their space in the row layout.
        if (LocalStorage.getInstance().getSlotViewOption() == 1) {
            btnCancel.setVisibility(View.VISIBLE);
            btnAnnounce.setVisibility(View.VISIBLE);
            txtAnnouncement.setVisibility(View.VISIBLE);
        }else{
            btnCancel.setVisibility(View.INVISIBLE);
            btnAnnounce.setVisibility(View.INVISIBLE);
            txtAnnouncement.setVisibility(View.INVISIBLE);
        }


        return convertView;
    }

    /**
     * Linear search over every slot of every appointment from the last setData, comparing slot
     * ids. It returns the first owner found, or null when no appointment has that id.
     */
    DoctorAppointment getActualAppo(DoctorAppointment.Slot slot){
        for(DoctorAppointment da : mAppoList){
            LogUtils.d("Raghu3434", "DAs:"+da.getAppoId());
            for(DoctorAppointment.Slot s : da.getSlots()){
                if (s.getId().equals(slot.getId()) ){
                    return da;
                }
            }
        }
        return null;
    }

    /**
     * Opens billing for one slot against the appointment that owns it, falling back to the group's
     * appo when no owner is found. A slot with no bill id starts BillSlotActivity with the slot
     * and appointment as extras and request code 2, so the result returns to the activity. A slot
     * that already has a bill shows its details instead.
     */
    void handleConsBill(DoctorAppointment.Slot slot, DoctorAppointment appo){

        DoctorAppointment actualAppo = getActualAppo(slot);
        if(actualAppo != null){
            LogUtils.d("Raghu3434", "DA ORIG:"+appo.getAppoId() + " Got new:"+ actualAppo.getAppoId());
        }else{
            actualAppo = appo;
        }
        LogUtils.d("Raghu3434", "DA ORIG:"+appo.getAppoId() + " Got:"+ actualAppo.getAppoId());

        String billId = slot.getBillId();

        if (billId == null || billId.isEmpty()) {

            Intent intent = new Intent(activity, BillSlotActivity.class);
            // Add slot details
            intent.putExtra("slot", slot);
            // Add the appo details
            intent.putExtra("appo", actualAppo);
            // Start the bill activity
            activity.startActivityForResult(intent,  2);
        }else{
            BillDetailsDialog.show(activity, slot, actualAppo);
        }

    }

    /**
     * Fills one patient row; every value comes from the slot at childPosition in the group's
     * filtered list.
     */
    @Override
    public View getChildView(final int groupPosition,final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        LogUtils.d(TAG,"getChildView called");

        LogUtils.d(TAG,"SlotGridAdapter::getView called");
        View vi = convertView;

        if (vi == null){
            vi = inflater.inflate(R.layout.grid_item_patient, null);
        }

        String key=mPositionList.get(groupPosition);
        final SlotHolder shldr = mSlots.get(key);

        // Setting the Patient name on the grid
        TextView patient= (TextView) vi.findViewById(R.id.patient); // patient name
        patient.setText(shldr.slots.get(childPosition).getPatName());

        TextView regStatus = (TextView) vi.findViewById(R.id.regStatus);

        // Priority booking wins over patient self-booking for the name colour: magenta, then blue,
        // otherwise black.
        if (shldr.slots.get(childPosition).isPriorityBooking()){
            patient.setTextColor(Color.MAGENTA);
        }else if (shldr.slots.get(childPosition).isPatientBooked()){
            patient.setTextColor(Color.BLUE);
        }else{
            patient.setTextColor(Color.BLACK);
        }



        final ImageButton cons_status=  (ImageButton) vi.findViewById(R.id.status);
        ImageButton consbill=  (ImageButton) vi.findViewById(R.id.consBill);
        ImageButton thumbBut =(ImageButton) vi.findViewById(R.id.thumbnail);

        ImageButton btnCall = (ImageButton) vi.findViewById(R.id.callButton);
        ImageButton btnSMS = (ImageButton) vi.findViewById(R.id.smsButton);
        // The SMS button is always hidden, though it still gets a listener below.
        btnSMS.setVisibility(View.GONE);
        ImageButton btnwhatsApp = (ImageButton) vi.findViewById(R.id.whatsappButton);

        final String phone = shldr.slots.get(childPosition).getPatPhone();

        if (PatientDb.getInstance().isPatientRegisteredInAlvenix(shldr.slots.get(childPosition).getPatId()) != true) {
            regStatus.setText("NOT Registered");
            regStatus.setTextColor(Color.RED);
            shldr.slots.get(childPosition).getPatName();
            shldr.appo.getDocId();
        }else {
            regStatus.setText("Registered");
            regStatus.setTextColor(Color.BLACK);
            shldr.slots.get(childPosition).getPatName();
            shldr.appo.getDocId();
        }

        // Fills the default WhatsApp text: $DOCTOR with the doctor name, $PATIENT with the patient
        // name, $TOKEN with the slot number and $DATE with the scheduled date as dd/MM/yyyy. So
        // "Token $TOKEN" becomes "Token 7" for slot 7.
        String messageTempale =  LocalStorage.getInstance().getDefaultWhatsAppmessge();

        messageTempale= messageTempale.replace("$DOCTOR", shldr.appo.getDocName());

        messageTempale = messageTempale.replace("$PATIENT",  shldr.slots.get(childPosition).getPatName());

        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.US);

        messageTempale=messageTempale.replace("$TOKEN", shldr.slots.get(childPosition).getSlotNum() + "");

        messageTempale=messageTempale.replace("$DATE",  Utils.sdfformat(sdf, shldr.slots.get(childPosition).getScheduledTime()));

        final String defaultMsg = messageTempale;

        btnCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calls dial with a "+91" prefix, while WhatsApp below gets "91" without the plus.
                Utils.launchCallingApp(activity, "+91" + phone);
            }
        });

        btnSMS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.launchSMS( activity, "+91" + phone, defaultMsg);
            }
        });

        btnwhatsApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.sendWhatsAppTo(activity, "91" + phone, defaultMsg);
            }
        });

        // The patient built from the slot is stored in LocalStorage before the profile screen
        // starts.
        thumbBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Patient p = createPatientFromSlot(shldr.slots.get(childPosition));
                LocalStorage.getInstance().setPatient(p);
                showPatientProfile();
            }
        });

        consbill.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Billing first refreshes the OPD appointments from the server and only then opens
                // the bill. An error response does nothing, so no bill screen appears.
                Utils.getAllOPDAppointmentsFromServer(activity, new IAsyncResponse() {
                    @Override
                    public void onResponse(Object result) {

                        handleConsBill(shldr.slots.get(childPosition), shldr.appo);
                    }

                    @Override
                    public void onError(int errorCode, String msg) {

                    }
                });
            }
        });

        TextView consPaid = (TextView) vi.findViewById(R.id.consPaid);

        // A positive online fee shows its amount; otherwise the label is cleared so a recycled row
        // shows nothing.
        if (shldr.slots.get(childPosition).getConsFeesApp() > 0){
            consPaid.setText("Paid Online [ " + shldr.slots.get(childPosition).getConsFeesApp() + " ]");
        }else{
            consPaid.setText("");
        }

        // Matches the exact lowercase status strings; any other value leaves the icon untouched.
        switch (shldr.slots.get(childPosition).getStatus()) {
            case "arrived":
                cons_status.setImageResource(R.drawable.ic_arrived_green);
                cons_status.setColorFilter(ContextCompat.getColor(activity, R.color.darkGreen));
                break;
            case "booked":
               cons_status.setImageResource(R.drawable.ic_yet_to_come);
               cons_status.setColorFilter( new LightingColorFilter(Color.GREEN, Color.parseColor( "#A52A2A" )));
                break;
            case "cancelled":
                cons_status.setImageResource(R.drawable.ic_cancel);

                break;

            case "consulted":

                // Date.getYear counts from 1900, so adding 1900 gives the calendar year. A
                // consulted time in or before 1980, such as a zero epoch time, leaves the icon
                // unchanged. Review consults get the note icon and others the done icon.
                if((shldr.slots.get(childPosition).getConsultedTime() != null)                                &&
                        (shldr.slots.get(childPosition).getConsultedTime().getYear() +1900 > 1980)){

                    String consType = shldr.slots.get(childPosition).getConsultType();

                    if (consType != null && consType.equals("review")){
                        cons_status.setImageResource(R.drawable.ic_note_done);
                    }else{
                        cons_status.setImageResource(R.drawable.ic_done);
                    }
                    cons_status.setColorFilter(ContextCompat.getColor(activity, R.color.darkGreen));
                }
                break;

        }

        // Status can only be changed for today's appointments. Otherwise the listener is removed,
        // because a recycled row may still carry one from another slot.
        if (isToday(shldr.appo))
            cons_status.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Let the user pick the new status of the slot

                ArrayAdapter<String> dd = new ArrayAdapter<String>(activity, android.R.layout.select_dialog_singlechoice);

                // Arrival options are offered only while the slot is arrived or booked, while the
                // two consulted options are always offered.
                if (shldr.slots.get(childPosition).getStatus().equals("arrived") ||
                    shldr.slots.get(childPosition).getStatus().equals("booked") )
                {
                    dd.add("Patient Arrived");
                    dd.add("Patient Yet to Come");
                }

                dd.add("Consulted(Paid)");
                dd.add("Consulted(Not Paid)");

                AlertListDialog.show(activity, "Choose Status", dd, new AlertListDialog.OnItemSelectListener() {
                    @Override
                    public void onItemSelected(String selectedText) {
                        // The filter is cleared first so each choice starts from a plain icon. The
                        // icon updates at once, while the slot's own status is left to the
                        // listener, which receives "booked", "arrived", "Consultaion Done" or
                        // "Review Done".
                        cons_status.clearColorFilter();
                        switch (selectedText)
                        {
                            case "Patient Yet to Come": {
                                    LightingColorFilter lcf = new LightingColorFilter(Color.GREEN, Color.parseColor("#A52A2A"));
                                    cons_status.setImageResource(R.drawable.ic_yet_to_come);
                                    cons_status.setColorFilter(lcf);
                                    mCallback.onPatientStausChange(shldr.appo, shldr.slots.get(childPosition), "booked");

                                }
                                break;

                            case "Patient Arrived":
                                cons_status.setImageResource(R.drawable.ic_arrived_green);
                                cons_status.setColorFilter(ContextCompat.getColor(activity, R.color.darkGreen));
                                mCallback.onPatientStausChange(shldr.appo, shldr.slots.get(childPosition), "arrived");
                                break;
                            case "Consulted(Paid)":
                                cons_status.setImageResource(R.drawable.ic_done);
                                cons_status.setColorFilter(ContextCompat.getColor(activity, R.color.darkGreen));
                                mCallback.onPatientStausChange(shldr.appo, shldr.slots.get(childPosition), "Consultaion Done");
                                break;

                            case "Consulted(Not Paid)":
                                cons_status.setImageResource(R.drawable.ic_note_done);
                                cons_status.setColorFilter(ContextCompat.getColor(activity, R.color.darkGreen));
                                mCallback.onPatientStausChange(shldr.appo, shldr.slots.get(childPosition), "Review Done");
                                break;

                        }

                        return;
                    }
                });
                }
            });
        else
            cons_status.setOnClickListener(null);

        // Builds the time label as token, scheduled time and arrival time: slot 7 scheduled at
        // 10:30 and arriving at 10:45 reads "7 - 10:30 ( 10:45 )". Without a scheduled time the "
        // <<NA>>" default stays.
        TextView slotTime=(TextView) vi.findViewById(R.id.slotTime);
        int op =shldr.slots.get(childPosition).getSlotNum();

        StringBuffer time = new StringBuffer();

        slotTime.setTextColor(Color.BLACK);
        slotTime.setText("  <<NA>>");

        // A slot marked for deletion gets struck through and red.
        if (shldr.slots.get(childPosition).isMarkDelete()) {
            slotTime.setPaintFlags(slotTime.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            slotTime.setTextColor(Color.RED);
        }

        if (op> 0)
         time.append(""+op);

        String scheduledTime = null;

        sdf = new SimpleDateFormat("HH:mm", Locale.US);

        if (shldr.slots.get(childPosition).getScheduledTime() != null) {
            scheduledTime = Utils.sdfformat(sdf, shldr.slots.get(childPosition).getScheduledTime());
        }

        if (scheduledTime != null && (!(scheduledTime.isEmpty()))) {
            time.append(" - " + scheduledTime);
        }

        String arrivalTime = null;

        Date toBeComeByDate=null;
        if (shldr.slots.get(childPosition).getArrivalTime() != null) {
            
            sdf = new SimpleDateFormat("HH:mm", Locale.US);
            toBeComeByDate = shldr.slots.get(childPosition).getArrivalTime();
            arrivalTime = Utils.sdfformat(sdf, toBeComeByDate);
        }

        if (arrivalTime != null && (!(arrivalTime.isEmpty()))) {
            time.append(" ( " + arrivalTime + " )");
        }

        if (!time.equals("") && (shldr.slots.get(childPosition).getScheduledTime() != null)) {

            Date d = new Date();
            // The latest on-time arrival is the scheduled time plus the consultation delay in
            // minutes. With 10:30 and a 15-minute delay it is 10:45, so an arrival at 10:50 turns
            // the label brown-red, while 10:45 exactly does not.
            d.setTime(shldr.slots.get(childPosition).getScheduledTime().getTime() +
                    LocalStorage.getInstance().getConsulationDelay() * 60 * 1000);

            // If the patient is going to arrive late - apply the color on his slot #
            if (toBeComeByDate != null && d.compareTo(toBeComeByDate) < 0 )
                slotTime.setTextColor(Color.parseColor( "#A52A2A" ));
            slotTime.setText(time);
        }

        TextView pid=(TextView) vi.findViewById(R.id.patId);
        String id = shldr.slots.get(childPosition).getPatId();
        String patmrid = PatientDb.getInstance().getPatientHospID(id);
        LogUtils.d("Raghu6", "MRID: "+ patmrid + " patid "+id);
        // Adds the hospital record id after the patient id when one exists, for example "P12(mrid:
        // 88)".
        patmrid = ((patmrid != null ) && (!(patmrid.isEmpty()))) ? id +"(mrid: "+ patmrid+ ")" : id;
        pid.setText(patmrid);

        TextView patientAddress =(TextView) vi.findViewById(R.id.patientAddress);
        patientAddress.setVisibility(View.GONE);
        String pAddress = shldr.slots.get(childPosition).getPatAddress();
        // Address and notes rows are hidden unless they hold non-blank text, which also resets
        // recycled rows.
        if (pAddress != null && (!(pAddress.trim().isEmpty()))) {
            patientAddress.setVisibility(View.VISIBLE);
            patientAddress.setText(pAddress);
        }

        // Shows gender, an age string from the date of birth, and the phone number in one line.
        TextView patientDetail=(TextView) vi.findViewById(R.id.patientDetail);
        // patient detail consists of gender,age(6-mon or 45) and phone number
        patientDetail.setText(
                shldr.slots.get(childPosition).getPatGender() + ", " +
                Utils.getAgeInStrings(shldr.slots.get(childPosition).getPatDOB()) + ". Ph: "+
                shldr.slots.get(childPosition).getPatPhone()
        );

        TextView patientNotes =(TextView) vi.findViewById(R.id.patient_notes);
        patientNotes.setVisibility(View.GONE);
        String pNotes = shldr.slots.get(childPosition).getPatNotes();

        if (pNotes != null && (!(pNotes.trim().isEmpty()))) {
            patientNotes.setVisibility(View.VISIBLE);
            patientNotes.setText (pNotes);
        }

        // Setting booked on date
        Date bookedOnDate = shldr.slots.get(childPosition).getBookedOn();
        TextView bookedAt =(TextView) vi.findViewById(R.id.bookedOn);
        // Booked-on date is shown as dd/MM/yyyy and hidden when absent.
        if (bookedOnDate != null ) {

            sdf = new SimpleDateFormat("dd/MM/yyyy");
            bookedAt.setVisibility(View.VISIBLE);
            String strDate = Utils.sdfformat(sdf, bookedOnDate);
            bookedAt.setText("Booked On :" + strDate);

        }else{
            bookedAt.setVisibility(View.GONE);
        }

        TextView patientLastConsulted = (TextView) vi.findViewById(R.id.patientLastConsulted);
        patientLastConsulted.setVisibility(View.GONE);

        // Setting last consulted date
        if (shldr.slots.get(childPosition).getLastConsulted() != null) {
            sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
            String strDate = Utils.sdfformat(sdf, shldr.slots.get(childPosition).getLastConsulted());

            patientLastConsulted.setText("Last : " + strDate);
            patientLastConsulted.setVisibility(View.VISIBLE);
        }
        return vi;
    }

    /**
     * Compares the device's current date with the appointment's day, month and year.
     * Calendar.MONTH is zero-based, so getMonth must use the same base for a match.
     */
    private boolean isToday(DoctorAppointment appo){
        Calendar cal = Calendar.getInstance();

        int day=cal.get(Calendar.DAY_OF_MONTH);
        int month=cal.get(Calendar.MONTH);
        int year=cal.get(Calendar.YEAR);

        if (day == appo.getDay() && month == appo.getMonth() && year == appo.getYear())
            return true;

        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }


    private void showPatientProfile(){
        Intent intent = new Intent(activity, PatientProfileActivity.class);
        activity.startActivity(intent);
    }

    /**
     * Copies the six patient fields a slot carries; every other Patient field keeps its default.
     */
    Patient createPatientFromSlot(DoctorAppointment.Slot slot){

        Patient p = new Patient();

        p.setId(slot.getPatId());
        p.setAddress(slot.getPatAddress());
        p.setDob(slot.getPatDOB());
        p.setName(slot.getPatName());
        p.setGender(slot.getPatGender());
        p.setPhone(slot.getPatPhone());
        return p;
    }

    /**
     * One group: the filtered slots shown as children, the header or key text, the appointment
     * used for header details and actions, and the number shown before "/".
     */
    class SlotHolder {
        List<DoctorAppointment.Slot> slots;
        String header;
        DoctorAppointment appo;
        int pendingCount;
    }
}
