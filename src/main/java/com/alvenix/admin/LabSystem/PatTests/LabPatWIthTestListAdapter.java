/*
 * Groups a flat list of patient lab tests by patient id into an expandable list, with one group
 * per patient and that patient's tests as children ordered by test sequence number. setData
 * rebuilds the map. Each group accessor resolves a position by turning the map's keys into an
 * array, so positions follow HashMap key order and hold only until the map changes. The move
 * buttons swap tests locally. The save button sends each test's current index as its sequence
 * number, then asks the sync service to fetch the hospital's tests again. The print icon renders a
 * group as HTML, and the delete icon removes a test on the server and then locally.
 */
package com.alvenix.admin.LabSystem.PatTests;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alvenix.admin.AlertSimpleDialog;
import com.alvenix.admin.ConfirmDialog;
import com.alvenix.admin.LabSystem.db.Labdb;
import com.alvenix.admin.R;
import com.alvenix.admin.engine.LabManager;
import com.alvenix.admin.engine.LocalStorage;
import com.alvenix.admin.engine.data.Doctor;
import com.alvenix.admin.engine.data.IAsyncResponse;
import com.alvenix.admin.engine.data.Patient;
import com.alvenix.admin.engine.data.PatientLabTestRef;
import com.alvenix.admin.engine.db.PatientDb;
import com.alvenix.admin.engine.print.HTMLPrinter;
import com.alvenix.admin.engine.print.LabPrintBuilder;
import com.alvenix.admin.engine.sync.PatientLabTestSyncService;
import com.alvenix.admin.engine.util.LogUtils;
import com.alvenix.admin.engine.util.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class LabPatWIthTestListAdapter extends BaseExpandableListAdapter {


	private static final String TAG = "PatientLabTestListAd";

	/**
	 * Payload for LabManager.updateSequenceNumber, with one labtestSeq per test in a group pairing
	 * the test's id with its new position. The constructor starts with an empty list so entries
	 * can be appended right away.
	 */
	public static class seqUpdateRequest {
		List<seqUpdateRequest.labtestSeq> labtests;

		public static class labtestSeq {
			String _id;
			int seqNumber;
		}

		public seqUpdateRequest() {
			labtests = new ArrayList<>();
		}
	}


	private Activity activity;
	private LayoutInflater inflater = null;


	private List<PatientLabTestRef> mList;
	/**
	 * Shared static formatter for the day/month/year date in each group heading.
	 */
	private static SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
	/**
	 * Patient id mapped to that patient's tests. recreateTestMap rebuilds it wholesale and a
	 * successful delete trims it. The group lists are the same ArrayList objects that the move
	 * buttons reorder in place.
	 */
	private HashMap<String, ArrayList<PatientLabTestRef>> mTestsHashMap = new HashMap<String, ArrayList<PatientLabTestRef>>();

	public LabPatWIthTestListAdapter(Activity activity) {
		this.activity = activity;
		this.mList = new ArrayList<>();
		inflater = (LayoutInflater) this.activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}


	@Override
	public int getGroupCount() {
		if(mTestsHashMap != null) {
			return mTestsHashMap.size();
		}
		return 0;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		ArrayList<PatientLabTestRef> list = (ArrayList<PatientLabTestRef>)getGroup(groupPosition);
		if(list != null) {
			return list.size();
		}
		return 0;
	}

	@Override
	public Object getGroup(int groupPosition) {
		// Builds the key array again on every call and indexes it, so a position at or past the
		// key count throws ArrayIndexOutOfBoundsException rather than returning null. The null
		// branch covers a key mapped to null, which recreateTestMap never stores.
		int keys = mTestsHashMap.size();
		Object[] strings = mTestsHashMap.keySet().toArray(new String[keys]);
		Object key = strings[groupPosition];
		ArrayList<PatientLabTestRef> valEntry = mTestsHashMap.get(key);
		if(valEntry != null) {
			return valEntry;
		}
		return null;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		ArrayList<PatientLabTestRef> list = (ArrayList<PatientLabTestRef>)getGroup(groupPosition);
		if(list != null) {
			return list.get(childPosition);
		}
		return null;
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Every group and child reports id 0, which fits hasStableIds returning false.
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

	private View selectedView;
	@Override
	public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		// A recycled row keeps the listeners it had before, so both click handlers are bound again
		// on each call for the group now shown.
		if (convertView == null)
			convertView = inflater.inflate(R.layout.list_row_group_lab_test_new, null);
		final ArrayList<PatientLabTestRef> list = (ArrayList<PatientLabTestRef>)getGroup(groupPosition);
		// An empty group returns the row unfilled, because the heading needs a first element.
		if(list == null || list.size() == 0) {
			return convertView;
		}

		TextView labHeading = (TextView)convertView.findViewById(R.id.patName);
		// The heading has three lines, all taken from the group's first test: the upper-cased
		// patient name, the patient id, and the creation date as dd/MM/yyyy.
		labHeading.setText(list.get(0).getPatName().toUpperCase() + "\n" + list.get(0).getPatId() + "\n" + Utils.sdfformat(sdf, list.get(0).getCreated()));


		ImageView imgPrint = (ImageView) convertView.findViewById(R.id.imgPrint);

		imgPrint.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				printLabTest(groupPosition);
			}
		});

		Button saveOrder = (Button) convertView.findViewById(R.id.saveOrder);

		saveOrder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Numbers the tests from 0 in the group's current order. For example, after the
				// third of three tests A, B, C is moved up, the request carries ids A, C, B with
				// seqNumbers 0, 1, 2.
				seqUpdateRequest seqObj = new seqUpdateRequest();

				int seqNo = 0;
				for(PatientLabTestRef elem: list) {
					seqUpdateRequest.labtestSeq seqElem = new seqUpdateRequest.labtestSeq();
					seqElem._id = elem.getId();
					seqElem.seqNumber = seqNo;
					seqObj.labtests.add(seqElem);
					seqNo++;
				}
				// The progress dialog is shown before the async call, and both callbacks dismiss
				// it.
				Utils.showProgressDialog(activity,"Server Update", "Update in progress. pl wait..");
				LabManager.getInstance().updateSequenceNumber(seqObj, new IAsyncResponse() {

					@Override
					public void onResponse(Object response) {
						LogUtils.d(TAG, "Lab test added to server");
						Utils.dismissProgressDialog();
						AlertSimpleDialog.show(activity, "Re-order of the test", "success");
						// Once the server accepts the new order, the hospital's tests are
						// requested again through the sync service. This adapter's map is not
						// re-sorted here.
						getLabTestsForHospitalServer();
					}

					@Override
					public void onError(int errorCode, String errorMessage) {
						LogUtils.e(TAG, "Error: "+errorMessage);
						AlertSimpleDialog.show(activity, "Re-order of the test", "Failed");
						Utils.dismissProgressDialog();
					}
				});
			}
		});


		return convertView;
	}

	/**
	 * Starts PatientLabTestSyncService with action GET_LAB_TESTS_HOSP for the hospital held in
	 * LocalStorage. Nothing in the adapter is updated by this call.
	 */
	void getLabTestsForHospitalServer(){
		final Intent labTestIntent = new Intent(activity,PatientLabTestSyncService.class);
		labTestIntent.putExtra("action","GET_LAB_TESTS_HOSP");
		labTestIntent.putExtra("hospId",LocalStorage.getInstance().getHospital().getHospId());
		activity.startService(labTestIntent);
	}



	private void printLabTest(int groupPosition) {
		LabPrintBuilder printBuilder = new LabPrintBuilder(activity);

		ArrayList<PatientLabTestRef> list = (ArrayList<PatientLabTestRef>) getGroup(groupPosition);

		// All header data comes from the group's first test: its patient id loads the patient, its
		// doctor id the doctor, and its creation time the print time.
		Patient patient = PatientDb.getInstance().getPatientDetail(list.get(0).getPatId());
		Doctor doctor = PatientDb.getInstance().getDoctorById(list.get(0).getDocId());
		// Falls back to the locally stored doctor when the id lookup finds none.
		if(doctor == null) {
			doctor = LocalStorage.getInstance().getDoctor();
		}
		printBuilder.setPatient(patient)
					.setLabList(list)
					.setTime(list.get(0).getCreated())
					.setDoctor(doctor);
		String printHTML = printBuilder.toHTML(0);
		LogUtils.d("PatientLabTestListAd", " HTML : " + printHTML);
		HTMLPrinter printer = new HTMLPrinter(activity);
		printer.print(printHTML);
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		// list is the group's own ArrayList, so the move and delete handlers below change the
		// group in place.
		final ArrayList<PatientLabTestRef> list = (ArrayList<PatientLabTestRef>)getGroup(groupPosition);
		if (convertView == null)
			convertView = inflater.inflate(R.layout.list_item_pat_lab_test_new, null);
		TextView txtRef = (TextView)convertView.findViewById(R.id.labTestRef);
		txtRef.setText(list.get(childPosition).getTestName().toUpperCase() + "\n");

		ImageView btnDelete = (ImageView)convertView.findViewById(R.id.btnDelete);
		btnDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ConfirmDialog.show(activity, "Delete?", "Delete " + list.get(childPosition).getTestName() + " ?", false, new ConfirmDialog.OnConfirmationListener() {
					@Override
					public void onConfirmed() {
						deleteLabTestServer(list,childPosition);
					}

					@Override
					public void onConfirmedAll() {

					}
				});
			}
		});

		Button btnmvup = (Button)convertView.findViewById(R.id.btnmvup);
		Button btnmvdown = (Button)convertView.findViewById(R.id.btnmvdown);
		btnmvup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Position 0 has nothing above it and returns. Otherwise the test swaps with the
				// previous one and notifyDataSetChanged rebinds the rows, so each handler captures
				// its new position. The new order stays local until saveOrder is pressed.
				int lastElem = list.size();
				LogUtils.d(TAG, "Alex: btn up click  " + childPosition + " total size: "+lastElem);
				if(childPosition==0) {
					LogUtils.d(TAG, "Alex: btn up click. movement not possible ");
					return;
				}
				PatientLabTestRef temp = list.get(childPosition);
				PatientLabTestRef prevElem = list.get(childPosition -1);
				list.set(childPosition, prevElem);
				list.set(childPosition-1, temp);
				notifyDataSetChanged();
			}
		});

		ImageButton btmddown = (ImageButton) convertView.findViewById(R.id.btnDown);
		btnmvdown.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int lastElem = list.size();
				LogUtils.d(TAG, "Alex: btn down click  " + childPosition + " total size: "+lastElem);
				// The last index cannot move down. With 3 tests, lastElem-2 is 1, so position 2
				// returns while positions 0 and 1 swap with the next test.
				if(childPosition > (lastElem-2)) {
					LogUtils.d(TAG, "Alex: btn down click movement not possible ");
					return;
				}
				PatientLabTestRef temp = list.get(childPosition);
				PatientLabTestRef nextElem = list.get(childPosition +1);
				list.set(childPosition, nextElem);
				list.set(childPosition + 1, temp);
				notifyDataSetChanged();
			}
		});

		return convertView;
	}

	/**
	 * Sorts the given list in place, so the caller's list (the fragment's loaded list) is
	 * reordered too. It then appends each test to its patient's group. Because the sort comes
	 * first, every group ends up in sequence-number order.
	 */
	void recreateTestMap(List<PatientLabTestRef> list){
		mTestsHashMap.clear();


		// sort by test sequence number
		Collections.sort(list, new Comparator<PatientLabTestRef>() {
			@Override
			public int compare(PatientLabTestRef lhs, PatientLabTestRef rhs) {
				if (lhs.getTestSeqNumber() > rhs.getTestSeqNumber())
					return 1;
				if (lhs.getTestSeqNumber() < rhs.getTestSeqNumber())
					return -1;
				return 0;

			}
		});

		SimpleDateFormat dateF = new SimpleDateFormat("yyyy-MM-dd");
		// group by patient to create the hash map.

		if(list != null) {
			for(PatientLabTestRef item: list) {
				LogUtils.d("Alex8", item.getPatName() + " Lab Test " + item.getTestName() + " Date " + item.getCreated());
				String key=item.getPatId();

				ArrayList<PatientLabTestRef> valEntry = mTestsHashMap.get(key);
				if(valEntry == null) {
					valEntry = new ArrayList<PatientLabTestRef>();
					mTestsHashMap.put(key,valEntry);
				}
				valEntry.add(item);
			}
		}
	}

	/**
	 * Keeps a reference to the caller's list rather than a copy, then regroups it. Callers still
	 * call notifyDataSetChanged to redraw.
	 */
	public void setData(List<PatientLabTestRef> list) {
		mList = list;
		recreateTestMap(mList);
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}



	void deleteLabTestServer(final List<PatientLabTestRef> list, final int childPosition){

		// Dismisses any progress dialog first, then shows the update one, which each callback
		// dismisses.
		Utils.dismissProgressDialog();
		Utils.showProgressDialog(activity, "Updating", "Updating lab test...");
		LabManager.getInstance().deletePatLabTest(list.get(childPosition), new IAsyncResponse() {
			@Override
			public void onResponse(Object response) {
				Utils.dismissProgressDialog();

				// childPosition is the position captured when the row was bound. The local record
				// is deleted before that same element is removed from the group.
				Labdb.getInstance().deletePatLabTestRef(list.get(childPosition));
				// Removes the test from the group list, and the group itself once it is empty. The
				// full list given to setData is not changed here.
				PatientLabTestRef removed = list.remove(childPosition);
				if(list.isEmpty()) {
					mTestsHashMap.remove(removed.getPatId());
				}
				notifyDataSetChanged();
			}

			@Override
			public void onError(int errorCode, String errorMessage) {
				Utils.dismissProgressDialog();
				// On failure the group and local record are left unchanged and only a toast is
				// shown.
				Toast.makeText(activity,"Error saving lab test ", Toast.LENGTH_LONG).show();
			}
		});
	}

}
