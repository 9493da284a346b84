/*
 * Lists the patients consulted today in an expandable list, with one group per doctor plus a final
 * PURCHASED group for patients who already have a pharmacy purchase. A tapped patient is reported
 * to the host activity. Appointments come from PatientDb, filtered by the search text. When that
 * database is empty, onCreateView instead starts a patient sync and asks AppointmentManager for
 * today's consulted appointments, which AppoListUpdateTask writes into PatientDb before
 * refreshData rebuilds the list. createHashMap fills mPrescription and mPositionList together, and
 * the click handlers rely on the two staying in step: the group position indexes mPositionList,
 * whose key selects the children in mPrescription.
 */
package com.alvenix.admin.Pharmacy.prescription;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;

import com.alvenix.admin.Pharmacy.db.PharmaDb;
import com.alvenix.admin.R;
import com.alvenix.admin.engine.AppointmentManager;
import com.alvenix.admin.engine.LocalStorage;
import com.alvenix.admin.engine.data.Hospital;
import com.alvenix.admin.engine.data.IAsyncResponse;
import com.alvenix.admin.engine.data.PatientAppointment;
import com.alvenix.admin.engine.db.PatientDb;
import com.alvenix.admin.engine.print.PrescriptionData;
import com.alvenix.admin.engine.sync.PatientSyncService;
import com.alvenix.admin.engine.util.LogUtils;
import com.alvenix.admin.engine.util.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class PharmaViewPatients extends Fragment {
	private static final String ARG_PARAM1 = "param1";
	private static final String ARG_PARAM2 = "param2";
	private static final String TAG = "PatientsConsultListActy";

    private SimpleDateFormat sdf =new SimpleDateFormat("dd/MM/yyyy");
    /**
     * Group keys in display order: doctor ids in first-seen order, then PURCHASED; group position
     * n in the list view is mPositionList.get(n).
     */
    private ArrayList<String> mPositionList = new ArrayList<String>();

	Hospital mHosp;

	ExpandableListView presListView;
    private List<PrescriptionData> presLst;
	private EditText patSearch;

    /**
     * Children of each group, keyed by the entries of mPositionList; cleared and refilled on every
     * rebuild.
     */
    private HashMap<String, ArrayList<PrescriptionData>> mPrescription = new HashMap<>();
	private PatientPrescriptionBuildAdapter mAdapter;
	private PharmaPatientsListener mCallback;
	private String mParam1;
	private String mParam2;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host must implement PharmaPatientsListener; otherwise attaching throws
			// ClassCastException at once.
			mCallback = (PharmaPatientsListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement PharmaPatientsListener");
		}
	}

	public static PharmaViewPatients newInstance(String param1, String param2) {
        PharmaViewPatients fragment = new PharmaViewPatients();
		Bundle args = new Bundle();
		args.putString(ARG_PARAM1, param1);
		args.putString(ARG_PARAM2, param2);
		fragment.setArguments(args);
		return fragment;
	}

    public PharmaViewPatients() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			mParam1 = getArguments().getString(ARG_PARAM1);
			mParam2 = getArguments().getString(ARG_PARAM2);
		}
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		FrameLayout root = (FrameLayout) inflater.inflate(
				R.layout.fragment_pharma_view_prescription, container, false);

		mHosp = LocalStorage.getInstance().getHospital();

        // With no stored patients nothing is built here, and the list stays empty until the server
        // response leads to refreshData.
        if (PatientDb.getInstance().isPatientsEmpty())
        {
            getPharmaPatientApposServer("");
        }
        else {
            presLst = PatientDb.getInstance().getPatAppo("",new Date());
			createHashMap(presLst);
        }

		presListView = (ExpandableListView) root.findViewById(R.id.lstPatients);
		mAdapter = new PatientPrescriptionBuildAdapter(getActivity());
		presListView.setAdapter(mAdapter);

        if (mPrescription != null) {
            mAdapter.setData(mPrescription,mPositionList);
			mAdapter.notifyDataSetChanged();
            if (presLst != null) {
				int listSize = presLst.size();
            }
        }

		patSearch = (EditText)  root.findViewById(R.id.patSearch);
		// Each keystroke reruns the database query with the full current text and rebuilds every
		// group.
		patSearch.addTextChangedListener( new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

				String pat = patSearch.getText().toString();
				presLst = PatientDb.getInstance().getPatAppo(pat,new Date());

				createHashMap( presLst);
				mAdapter.setData(mPrescription, mPositionList);
				mAdapter.notifyDataSetChanged();
			}

			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void afterTextChanged(Editable editable) {

			}
		});
		presListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                                        int childPosition, long id) {
                // Translates the group position to its doctor id, or PURCHASED, and the child
                // position to the matching appointment; this needs createHashMap to have built
                // both collections for the data the adapter shows.
                String docId = mPositionList.get(groupPosition);
                ArrayList<PrescriptionData> pres = mPrescription.get(docId);
                PatientAppointment pat = pres.get(childPosition).getPat_app();

                mCallback.onPatSelected(pat);
				// Returning false leaves the click unconsumed, so the list's default handling
				// still runs.
				return false;
			}
		});
		presListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {

				// Group clicks act as an accordion: opening a group first collapses all the
				// others. Returning true stops the list from toggling the group a second time.
				if (parent.isGroupExpanded(groupPosition)) {
					presListView.collapseGroup(groupPosition);
				} else {
					LogUtils.d(TAG, "Group List clicked " + groupPosition);
					collapsedAllGroups();
					presListView.expandGroup(groupPosition);
				}
				return true;
			}
		});

		return root;
	}
	/**
	 * Sorts the appointments into groups. Each doctor gets a group the first time one of their
	 * patients appears, even if all of them turn out to be purchased, and every purchased patient
	 * goes to PURCHASED. Example: A (doctor 1, not purchased), B (doctor 2, purchased) and C
	 * (doctor 1, purchased) give keys [doctor 1, doctor 2, PURCHASED] with children [A], [] and
	 * [B, C].
	 */
	void createHashMap(List<PrescriptionData> presLst) {
		mPrescription.clear();
		mPositionList.clear();


		// split the list into not yet purchased (per doctor) and purchased

        ArrayList<PrescriptionData> purch = new ArrayList<>();

		Date date = new Date();
		// Patient ids returned by PharmaDb with the current moment as both ends of the range; an
		// appointment whose patient id is in this list goes to PURCHASED.
		List<String> patIdLst = PharmaDb.getInstance().getPharmaPatIdListByDate(date,date);
		if (patIdLst.size() > 0) {
			LogUtils.d("RaghuX11","Consulted list size" + presLst.size() + " Purchased list size:"+patIdLst.size());
		}

		int i = 0;
        for (PrescriptionData data : presLst) {
            PatientAppointment ap = data.getPat_app();

            data.getPrintStatus();
            data.getPrintTime();

            String docId = ap.getDocId();
            ap.getPatName();
            String patId = ap.getPatId();
            // We store the keys(docid) to later retrieve the PrescriptionDetails of each doctor
            ArrayList<PrescriptionData> list = mPrescription.get(docId);
            if (list == null) {
                list = new ArrayList<>();
                mPrescription.put(docId,list);
                // i counts the keys added so far, so add(i, ...) appends and group order follows
                // first appearance.
                mPositionList.add(i,docId);
                i++;
            }
            if (!patIdLst.contains(patId)) {
				list.add(data);
				LogUtils.d("RaghuX1 NOT PURCHASED" ,"Pat ID:"+patId + " contains:"+patIdLst.contains(patId));
                continue;
            } else {
                purch.add(data);
				LogUtils.d("Raghu1 PURCHASED" ,"Pat ID:"+patId + " contains:"+patIdLst.contains(patId));
                continue;
            }

        }
        //Create an extra list for purchased
        mPrescription.put("PURCHASED",purch);
        // PURCHASED is always the last group and is added even when it is empty.
        mPositionList.add(i,"PURCHASED");
	}
	private void collapsedAllGroups() {
		int count = mAdapter.getGroupCount();
		for (int i = 0; i < count; i++)
			presListView.collapseGroup(i);
	}

	/**
	 * Starts PatientSyncService with the action GET_PATIENTS; it runs on its own, apart from the
	 * appointment request that follows.
	 */
	void getPatientsServer() {
		Intent msgIntent = new Intent(getActivity(), PatientSyncService.class);
		msgIntent.putExtra("action", "GET_PATIENTS");
		getActivity().startService(msgIntent);
	}

    public void refreshData() {
        String pat = "";
        // patSearch is null before the view exists, and then the empty-string query is used;
        // mAdapter is checked for the same reason.
        if (patSearch != null)
            pat = patSearch.getText().toString();

        presLst = PatientDb.getInstance().getPatAppo(pat,new Date());
		createHashMap(presLst);

        if (mAdapter != null) {
            mAdapter.setData(mPrescription, mPositionList);
			mAdapter.notifyDataSetChanged();
        }
    }

	/**
	 * Requests today's consulted appointments for the stored hospital. The progress dialog is
	 * shown after the call is issued and dismissed on error, on an empty result, or when
	 * AppoListUpdateTask finishes or is cancelled.
	 */
	public void getPharmaPatientApposServer(String pat) {

		getPatientsServer();

		Date date = new Date();
		// Sets hour, minute and second to zero, so the request starts at midnight of the current
		// day.
		date.setHours(0);
		date.setMinutes(0);
		date.setSeconds(0);

		AppointmentManager.getInstance().getConsultedAppointments(mHosp.getHospId(), date, new IAsyncResponse() {
			@Override
			public void onResponse(Object data) {
				List<PatientAppointment> appos = (List<PatientAppointment>) data;

				// A non-empty result is stored off the UI thread first; an empty one leaves the
				// database as it is and only refreshes the list.
				if (appos != null && appos.size() > 0) {

					new AppoListUpdateTask(appos).execute();
				} else {
					Utils.dismissProgressDialog();
					refreshData();
				}
			}

			@Override
			public void onError(int errorCode, String error) {
				Utils.dismissProgressDialog();
			}
		});

		Utils.showProgressDialog(getActivity(), "Loading...", "Loading patient consultations...");
	}


	/**
	 * Writes the fetched appointments into PatientDb on a background thread, then on the UI thread
	 * dismisses the progress dialog and rebuilds the list from the database.
	 */
	class AppoListUpdateTask extends AsyncTask<Object, Void, Object> {
		private final List<PatientAppointment> appointments;

		AppoListUpdateTask(final List<PatientAppointment> appointments) {

			this.appointments = appointments;
		}

		@Override
		protected Object doInBackground(Object... params) {

			LogUtils.d(TAG, "AppoListUpdateTask:doInBackground");
			if (appointments != null) {
				LogUtils.d(TAG, "AppoListUpdateTask: total appos " + appointments.size());
				for (PatientAppointment app : appointments) {
					PatientDb.getInstance().updatePatAppo(app);
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object o) {
			Utils.dismissProgressDialog();
			refreshData();
			super.onPostExecute(o);

		}

		@Override
		protected void onCancelled() {
			Utils.dismissProgressDialog();
			super.onCancelled();
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}
	public void refresh() {

	}

	/**
	 * Implemented by the host activity; receives the appointment of the tapped child row.
	 */
	public interface PharmaPatientsListener {
		void onPatSelected(PatientAppointment appointment);
	}
}
