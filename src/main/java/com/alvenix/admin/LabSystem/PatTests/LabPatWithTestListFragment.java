/*
 * Shows the lab tests stored locally for one selected day, filtered by the patient-name search
 * text, through an adapter that groups them by patient. Changing the date, typing a search, adding
 * a test or downloading from the server each reload the list from Labdb and hand it to the
 * adapter. onAttach checks that the host activity implements OnEditLabTestListener. A child click
 * opens a test for editing, and collapsing groups closes the editor. A new test is sent to the
 * sync service and saved in the local database before the list is reloaded.
 */
package com.alvenix.admin.LabSystem.PatTests;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.internal.zzahf;
import com.alvenix.admin.LabSystem.db.Labdb;
import com.alvenix.admin.R;
import com.alvenix.admin.engine.LabManager;
import com.alvenix.admin.engine.LocalStorage;
import com.alvenix.admin.engine.data.IAsyncResponse;
import com.alvenix.admin.engine.data.PatientLabTestRef;
import com.alvenix.admin.engine.sync.PatientLabTestSyncService;
import com.alvenix.admin.engine.util.LogUtils;
import com.alvenix.admin.engine.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class LabPatWithTestListFragment extends Fragment {

	private static final String TAG = "PatientLabTestFrag";

	private static final String ARG_PAT = "PAT";
	private static SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

	private OnEditLabTestListener mCallback;
	private ExpandableListView mLabTestList;
	private LabPatWIthTestListAdapter mAdapter;

	/**
	 * Holds the list last loaded from Labdb. The adapter keeps the same reference and sorts it in
	 * place, and add appends to it.
	 */
	private List<PatientLabTestRef> mLabTests;
	private EditText patSearch;
	/**
	 * Starts at the current time. The date picker changes this same object with setTime, and every
	 * reload queries Labdb with it.
	 */
	private Date mDateSelected = new Date();
	/**
	 * Sets how far back the date picker may go, counted from today.
	 */
	private static final int NUM_DAYS_PAST = 40;

	/**
	 * Does nothing until onCreateView has created the adapter. It reloads with the current date
	 * and search text, then collapses all groups, which also closes any open edit through the
	 * callback.
	 */
	public void refresh() {
		if(mAdapter!=null) {
			String patName =patSearch.getText().toString();
			mLabTests = com.alvenix.admin.LabSystem.db.Labdb.getInstance().getLabTestsDateWise(mDateSelected, patName);
			mAdapter.setData(mLabTests);
			mAdapter.notifyDataSetChanged();
			collapsedAllGroups();
		}
	}
	private void collapsedAllGroups() {
		// Collapses by index up to the adapter's group count. closeEdit is called even when no
		// group was expanded.
		for (int i = 0; i < mAdapter.getGroupCount(); i++)
			mLabTestList.collapseGroup(i);
		mCallback.closeEdit();
	}

	void addLabTestServer(PatientLabTestRef labTest) {
		// Hands the test to PatientLabTestSyncService as an intent extra under action
		// ADD_LAB_TEST.
		final Intent labTestIntent = new Intent(getActivity(),PatientLabTestSyncService.class);
		labTestIntent.putExtra("action","ADD_LAB_TEST");
		labTestIntent.putExtra("LAB_TEST_DETAILS",labTest);
		getActivity().startService(labTestIntent);
	}

	String getUniqueId(String nurseId) {
		Date currdate = new Date();

		SimpleDateFormat dateF = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		String formattedDate = Utils.sdfformat(dateF, currdate);
		// Joins the nurse id and the current time, formatted as yyyy-MM-dd'T'HH:mm:ss.SSS'Z', with
		// an underscore. The Z is a literal letter, and the time uses the formatter's default
		// zone.
		return nurseId + "_" + formattedDate;
	}


	/**
	 * Compares only the creation day (yyyy-MM-dd) and the test name against each loaded test. For
	 * example, two tests with the same name created at 10:00 and 18:30 on one day count as
	 * duplicates, while the time of day is ignored.
	 */
	public boolean checkDuplicate(PatientLabTestRef labTest) {
		SimpleDateFormat dateF = new SimpleDateFormat("yyyy-MM-dd");
		if(mLabTests != null && mLabTests.size() > 0) {
			for(int i=0;i<mLabTests.size();i++) {
				PatientLabTestRef currLab = mLabTests.get(i);
				if(Utils.sdfformat(dateF, labTest.getCreated()).equals(Utils.sdfformat(dateF, currLab.getCreated()))) {
					if(currLab.getTestName().equals(labTest.getTestName())) {
						return true;
					}
				}
			}
		}
		return false;
	}

	public void add(PatientLabTestRef selectedLabTest) {
		LogUtils.d("Alex:", "Adding At:" + mLabTests.size());

		// Runs the duplicate check against the loaded list before anything is changed.
		if(checkDuplicate(selectedLabTest)) {
			LogUtils.d("Alex:", "duplicate entry: " + selectedLabTest.getTestName());
			Toast.makeText(getActivity(), "duplicate entry: " + selectedLabTest.getTestName(), Toast.LENGTH_SHORT).show();
			return;
		}

		mLabTests.add(selectedLabTest);
		mAdapter.setData(mLabTests);

		// The lab id, and a unique id when none is set, are filled in before the test is sent and
		// saved, so the server request and the local row both carry them. The list already holds
		// this same object.
		selectedLabTest.setLabId(LocalStorage.getInstance().getHospital().getHospId());
		if(selectedLabTest.getUniqueId() == null || selectedLabTest.getUniqueId().isEmpty()) {
			selectedLabTest.setUniqueId(getUniqueId(LocalStorage.getInstance().getNurse().getNurId()));
		}

		addLabTestServer(selectedLabTest);
		// Saved locally with flag 0. Rows downloaded in getAllLabTestsForHospForTheDay are saved
		// with 1 instead.
		Labdb.getInstance().updatePatLabTestRef(selectedLabTest,0);
		// refresh replaces mLabTests with a fresh query, dropping the list appended to above.
		refresh();
	}

	public static LabPatWithTestListFragment newInstance() {
		LabPatWithTestListFragment fragment = new LabPatWithTestListFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	public LabPatWithTestListFragment() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

		LinearLayout view = (LinearLayout) inflater.inflate(R.layout.fragment_pat_lab_test, container, false);

		mLabTestList = ((ExpandableListView) view.findViewById(R.id.lab_test_list));
		view.findViewById(R.id.Search).setVisibility(View.VISIBLE);
		patSearch = (EditText)view.findViewById(R.id.patSearch);
		ImageButton btnReload = (ImageButton)view.findViewById(R.id.refresh);
		btnReload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Downloads the selected day's tests from the server for the stored hospital, then
				// reloads locally.
				getAllLabTestsForHospForTheDay(LocalStorage.getInstance().getHospital().getHospId(),mDateSelected);
			}
		});

		final Button cal = ((Button) view.findViewById(R.id.calendar));
		cal.setText(Utils.sdfformat(sdf, mDateSelected));
		cal.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The picker opens on the selected date. onDateSet receives the year, the
				// zero-based month and the day, which match Calendar's fields, and the time of day
				// already in selectedCal is kept.
				final Calendar selectedCal = Calendar.getInstance();
				selectedCal.setTime(mDateSelected);
				DatePickerDialog dialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker datePicker, int i, int i1, int i2) {
						selectedCal.set(Calendar.YEAR, i);
						selectedCal.set(Calendar.MONTH, i1);
						selectedCal.set(Calendar.DAY_OF_MONTH, i2);
						mDateSelected.setTime(selectedCal.getTime().getTime());
						cal.setText(Utils.sdfformat(sdf, mDateSelected));
						String patName =patSearch.getText().toString();
						mLabTests = Labdb.getInstance().getLabTestsDateWise(mDateSelected, patName);
						mAdapter.setData(mLabTests);
						mAdapter.notifyDataSetChanged();
					}
				}, selectedCal.get(Calendar.YEAR), selectedCal.get(Calendar.MONTH),
						selectedCal.get(Calendar.DAY_OF_MONTH));
				// The selectable range runs from NUM_DAYS_PAST (40) days before now up to now.
				Calendar minCal = Calendar.getInstance();
				minCal.add(Calendar.DAY_OF_MONTH, -NUM_DAYS_PAST);
				Utils.setMinDate(dialog, minCal);
				Utils.setMaxDate(dialog, Calendar.getInstance());
				dialog.show();
			}
		});

		// Loads the initial list for the date and search text held at creation. The adapter is
		// created here, so refresh does nothing before this point.
		String patName =patSearch.getText().toString();
		mLabTests = Labdb.getInstance().getLabTestsDateWise(mDateSelected, patName);
		mAdapter = new LabPatWIthTestListAdapter(getActivity());
		mAdapter.setData(mLabTests);
		mLabTestList.setAdapter(mAdapter);

		mLabTestList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
			                            int groupPosition, int childPosition, long id) {
				LogUtils.d(TAG, "List clicked " + groupPosition + " - " + childPosition);
				v.setSelected(true);
				PatientLabTestRef selectedLabTest = (PatientLabTestRef)mAdapter.getChild(groupPosition, childPosition);
				mCallback.onEditLabTest(selectedLabTest);
				// Returning false lets the list view go on with its default child-click handling
				// after the edit callback.
				return false;
			}
		});

		mLabTestList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
			                            int groupPosition, long id) {
				// Keeps at most one group expanded. Opening a group first collapses all of them,
				// which also closes the editor, and collapsing the open group closes the editor
				// too.
				if (parent.isGroupExpanded(groupPosition)) {
					mLabTestList.collapseGroup(groupPosition);
					mCallback.closeEdit();
				}
				else {
					LogUtils.d(TAG, "Group List clicked " + groupPosition);
					collapsedAllGroups();
					mLabTestList.expandGroup(groupPosition);
				}
				return true; // expanding and collapsing is handled above
			}
		});
		patSearch.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Every text change queries Labdb again with the current date, and the adapter is
				// redrawn.
				String patName =patSearch.getText().toString();
				mLabTests = Labdb.getInstance().getLabTestsDateWise(mDateSelected, patName);
				mAdapter.setData(mLabTests);
				mAdapter.notifyDataSetChanged();
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		return view;
	}

	public void onButtonPressed(Uri uri) {
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host activity must implement OnEditLabTestListener. Otherwise the cast fails and
			// a ClassCastException naming the activity is thrown.
			mCallback = (OnEditLabTestListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnEditPrescriptionListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	/**
	 * Implemented by the host activity. onEditLabTest receives a clicked test, and closeEdit is
	 * called whenever groups are collapsed.
	 */
	public interface OnEditLabTestListener {
		void onEditLabTest(PatientLabTestRef labTest);
		void closeEdit();
	}



	void getAllLabTestsForHospForTheDay(final String hospId,final Date date){
		// The progress dialog is dismissed on every path: a null response, an error, or after the
		// database writes inside the posted runnable.
		Utils.showProgressDialog(getActivity(),"Syncing..","Downloading from Server. Please wait...");
		LogUtils.d(TAG, "Getting lab test list from server");
		LabManager.getInstance().getPatLabTestsForHospForTheDate(hospId, date, new IAsyncResponse() {


			@Override
			public void onResponse(Object response) {
				LogUtils.d(TAG, "Received lab test list from server");
				final List<PatientLabTestRef> list = (List<PatientLabTestRef>)response;
				if(list !=null) {
					LogUtils.d(TAG, "Received lab test list from server, total: " + list.size());
					// The database writes run on a new thread, so the response callback returns at
					// once. mLabTests and the adapter are updated only inside the runnable handed
					// to runOnUiThread, after all rows are written.
					Thread t = new Thread(new Runnable() {
						@Override
						public void run() {
							LogUtils.d(TAG, "Before inserting data to Database");
							Labdb labDb = Labdb.getInstance();
							for (PatientLabTestRef elem : list) {
								labDb.updatePatLabTestRef(elem, 1);
							}
							zzahf.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									//finally  update UI.
									Utils.dismissProgressDialog();
									mLabTests = Labdb.getInstance().getLabTestsDateWise(mDateSelected, patSearch.getText().toString());
									mAdapter.setData(mLabTests);
									mAdapter.notifyDataSetChanged();
								}
							});
							LogUtils.d(TAG, "After inserting data to Database");
						}
					});
					t.start();
				} else {
					Utils.dismissProgressDialog();
				}
			}

			@Override
			public void onError(int errorCode, String errorMessage) {
				LogUtils.e(TAG, "Error: "+errorMessage);
				Utils.dismissProgressDialog();
			}
		});
	}
}
