/*
 * Shows one page of appointment slots in an expandable list, built from a position, a date and an
 * appointment list that newInstance stores as arguments. The view creates a PatientSlotListAdapter
 * and feeds it mAppointments, mDate and a search string. Typing in the search box feeds it again
 * with the current text, and refresh swaps in a new list and clears the search. Tapping a slot
 * stores a Patient built from it in LocalStorage and reports it to the host activity, which
 * onAttach requires to implement OnPatientSelectListener. A long press reports a cancellation
 * instead, and the slot view option in LocalStorage decides which appointment a slot belongs to.
 */
package com.alvenix.admin;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;

import com.alvenix.admin.engine.LocalStorage;
import com.alvenix.admin.engine.data.DoctorAppointment;
import com.alvenix.admin.engine.data.Patient;
import com.alvenix.admin.engine.util.LogUtils;

import java.util.ArrayList;
import java.util.Date;

public class PatientSlotsFragment extends Fragment {
    /**
     * These keys are used both for the arguments Bundle and in onSaveInstanceState.
     */
    private static final String ARG_DATE = "DATE";
    private static final String ARG_APPO = "APPO";
    private static final String ARG_POS = "POS";
    private static final String TAG = "PatientSlotsFragment";

    private int mPos;
    private Date mDate;
    private ArrayList<DoctorAppointment> mAppointments;
    private boolean searchEmpty;

    private EditText editSearch;

    /**
     * Set to the host activity in onAttach, then handed to the adapter and called on taps and long
     * presses.
     */
    private OnPatientSelectListener mCallback;
    private ExpandableListView mListPatientSlots;
    private PatientSlotListAdapter mAdapter;

    public PatientSlotsFragment() {
    }

    /**
     * The date is stored as epoch milliseconds; because the values go into the arguments, the
     * framework keeps them when it recreates the fragment.
     */
    public static PatientSlotsFragment newInstance(int pos, long date,
            ArrayList<DoctorAppointment> appos) {
        LogUtils.d(TAG, "Devon newInstance called " + new Date(date) + "Poistion: " + pos);
        PatientSlotsFragment fragment = new PatientSlotsFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_DATE, date);
        args.putInt(ARG_POS, pos);
        args.putParcelableArrayList(ARG_APPO, appos);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are read here without a null check, so the fragment has to be created through
        // newInstance.
        mPos = getArguments().getInt(ARG_POS);
        LogUtils.d(TAG, "Devon onCreate called. Position : " + mPos);

        // On recreation the date is also taken from the arguments; -1, the value
        // onSaveInstanceState writes for a null date, selects the current time.
        if (savedInstanceState != null) {
            long time = getArguments().getLong(ARG_DATE);
            if (time != -1) {
                mDate = new Date(time);
                LogUtils.d(TAG, "Devon onCreate received date from savedInstanceState " + mDate);
            } else {
                mDate = new Date();
                LogUtils.e(TAG, "Devon onCreate: Setting current date" + mDate);
            }
            mAppointments = getArguments().getParcelableArrayList(ARG_APPO);
        } else if (getArguments() != null) {
            mDate = new Date(getArguments().getLong(ARG_DATE));
            LogUtils.d(TAG, "Devon onCreate received date from arguments " + mDate);
            mAppointments = getArguments().getParcelableArrayList(ARG_APPO);
        }

    }

    public int getPos() {
        return mPos;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        LogUtils.d(TAG, "Devon onCreateView called");
        LinearLayout rootView = (LinearLayout) inflater.inflate(R.layout.fragment_patient_slots, container, false);
        mListPatientSlots = (ExpandableListView) rootView.findViewById(R.id.slot_list);
        // Position, date and list are read again from the arguments when the view is rebuilt, so
        // the adapter gets the values the fragment was built with.
        mPos = getArguments().getInt(ARG_POS);
        if (savedInstanceState != null) {
            long time = getArguments().getLong(ARG_DATE);
            if (time != -1) {
                mDate = new Date(time);
                LogUtils.d(TAG, "Devon onCreateView received date from savedInstanceState "
                        + mDate + ": " + mPos);
            } else {
                mDate = new Date();
                LogUtils.e(TAG, "Devon onCreateView: Setting current date " + mDate
                        + ": " + mPos);
            }
            mAppointments = getArguments().getParcelableArrayList(ARG_APPO);
        }

        // A new adapter is built on every view creation, using the current callback and list view,
        // and starts with an empty search string.
        mAdapter = new PatientSlotListAdapter(getActivity(), mCallback, mListPatientSlots);
        mListPatientSlots.setAdapter(mAdapter);
        mAdapter.setData(mAppointments, mDate, "");
        mListPatientSlots.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                                        int childPosition, long id) {
                v.setSelected(true);
                DoctorAppointment.Slot slot = (DoctorAppointment.Slot) mAdapter.getChild(
                        groupPosition, childPosition);
                Patient patient = createPatientFromSlot(slot);
                // The selected patient goes into LocalStorage, where screens such as
                // PatientRechargeActivity read it through getPatient.
                LocalStorage.getInstance().setPatient(patient);
                int appoPos = 0;

                // Group positions map to appointments only in slot view option 3.
                if (LocalStorage.getInstance().getSlotViewOption() == 3 && groupPosition < mAppointments.size())
                    appoPos = groupPosition;
                // For example, option 3 with groupPosition 2 and three appointments picks index 2;
                // any other case picks index 0, which needs a non-empty list.
                DoctorAppointment appoint = mAppointments.get(appoPos);
                LogUtils.d("devon898", appoint.getHospName() + " group position 1:" + groupPosition);
                // getYear() counts from 1900, so a value of 81 or more means the slot was
                // consulted. Consulted slots are reported without slot id, scheduled time or
                // notes, while other slots pass all three.
                if (slot.getConsultedTime() != null && (slot.getConsultedTime().getYear() + 1900) > 1980) {
                    mCallback.onPatientSelected(appoint.getDocId(), appoint.getHospId(), slot,
                            patient, null, null /* scheduledTime */, "");
                }
                else {
                    mCallback.onPatientSelected(appoint.getDocId(), appoint.getHospId(), slot,
                            patient, slot.getId(), slot.getScheduledTime(), slot.getPatNotes());
                }
                // Returning false leaves the click unconsumed, so the list's default child
                // handling still runs.
                return false;
            }
        });

        mListPatientSlots.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The id is a packed position; only child rows, which are slots, are handled, and
                // group headers fall through to false.
                int type = ExpandableListView.getPackedPositionType(id);
                if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
                    int groupPosition = ExpandableListView.getPackedPositionGroup(id);
                    int childPosition = ExpandableListView.getPackedPositionChild(id);
                    DoctorAppointment.Slot slot = (DoctorAppointment.Slot) mAdapter.getChild(
                            groupPosition, childPosition);
                    Patient patient = createPatientFromSlot(slot);
                    int appoPos = 0;
                    if (LocalStorage.getInstance().getSlotViewOption() == 3 && groupPosition < mAppointments.size())
                        appoPos = groupPosition;
                    DoctorAppointment appoint = mAppointments.get(appoPos);
                    LogUtils.d("devon898", appoint.getHospName() + "groupPosition 2:" + groupPosition);
                    // Unlike a tap, a long press does not store the patient in LocalStorage.
                    mCallback.onPatientSlotCancelled(appoint.getDocId(),
                            appoint.getDocName(), appoint.getHospId(), patient, slot);
                    return true;
                }
                return false;
            }
        });

        editSearch = (EditText) rootView.findViewById(R.id.editSearch);
        editSearch.setText("");
        editSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String str = editSearch.getText().toString();
                // Each edit gives the adapter the whole mAppointments list together with the
                // complete current text.
                mAdapter.setData(mAppointments, mDate, str);
            }
        });
        // With null, the activity's focused view supplies the window token; when nothing has
        // focus, no keyboard is hidden.
        hideKeyboard(null);
        return rootView;
    }

    private void hideKeyboard(View v) {
        if (v == null) {
            v = getActivity().getCurrentFocus();
        }

        if (v != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        LogUtils.d(TAG, "onSaveInstanceState called");
        if (mDate != null) {
            LogUtils.d(TAG, "onSaveInstanceState saving date ");
            outState.putLong(ARG_DATE, mDate.getTime());
        } else {
            LogUtils.e(TAG, "onSaveInstanceState: mDate is null");
            // -1 marks a missing date for the restore code.
            outState.putLong(ARG_DATE, -1);
        }
        outState.putParcelableArrayList(ARG_APPO, mAppointments);
    }

    /**
     * Does nothing until onCreateView has built the adapter, so a list passed earlier is dropped.
     * Clearing editSearch fires afterTextChanged, which already calls setData with the new list
     * before the explicit call below.
     */
    public void refresh(ArrayList<DoctorAppointment> appos) {
        LogUtils.d(TAG, "Devon refresh called" + mDate);
        if (mAdapter != null) {
            mAppointments = appos;
            editSearch.setText("");
            searchEmpty = true;
            mAdapter.setData(mAppointments, mDate, "");
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Only identity and contact fields are copied and place is not set here, so
     * PatientRechargeActivity falls back to showing the address.
     */
    Patient createPatientFromSlot(DoctorAppointment.Slot slot) {
        Patient patient = new Patient();
        patient.setId(slot.getPatId());
        patient.setAddress(slot.getPatAddress());
        patient.setDob(slot.getPatDOB());
        patient.setName(slot.getPatName());
        patient.setGender(slot.getPatGender());
        patient.setPhone(slot.getPatPhone());
        return patient;
    }

    private void expandAllGroups() {
        for (int i = 0; i < mAdapter.getGroupCount(); i++) {
            mListPatientSlots.expandGroup(i);
        }
    }

    public Date getDate() {
        return mDate;
    }

    /**
     * Only changes the date used by later setData calls from search or refresh; the list is not
     * redrawn here.
     */
    public void setDate(Date date) {
        mDate = date;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The check fails at attach time if the host lacks the interface, and the message
            // names the activity.
            mCallback = (OnPatientSelectListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnPatientSelectListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    public void onButtonPressed(Uri uri) {
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnPatientSelectListener {
        /**
         * slotId and scheduledTime are null and patNotes is empty when the tapped slot was already
         * consulted.
         */
        void onPatientSelected(String docId, String hospId,
                DoctorAppointment.Slot slotOrg, Patient patient, String slotId,
                Date scheduledTime, String patNotes);

        void onPatientStausChange(DoctorAppointment appointment, DoctorAppointment.Slot slot,
                                  String status);

        void onAppointmentMessage(DoctorAppointment appointment);

        void onAllPatientsCancelled(DoctorAppointment appointment);

        void onPatientSlotCancelled(String docId, String doctorName, String hospId, Patient patient,
                DoctorAppointment.Slot slot);
    }
}
