/*
 * Lets the user edit one lab test template: its name, reference name, cost and its list of
 * parameter rows. newInstance puts the template into the arguments, onCreate reads it into
 * mLabTestRef, and onCreateView fills the fields and passes the template to the inner adapter,
 * which shows its test rows. The add button, the row edit dialog and the row delete buttons all
 * change those rows in place. On save, the texts are uppercased and the cost is parsed and written
 * onto the template. The template is then sent to the sync service with an add action and updated
 * in Labdb, and the host activity is told; onAttach requires that activity to implement
 * OnLabTemplateSaveListener.
 */
package com.alvenix.admin.LabSystem.Template;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alvenix.admin.LabSystem.db.Labdb;
import com.alvenix.admin.R;
import com.alvenix.admin.engine.data.LabTestRef;
import com.alvenix.admin.engine.sync.LabTestSyncService;

import java.util.ArrayList;
import java.util.List;

public class LabTestTemplateEditFragment extends Fragment {

	// the fragment initialization parameters
	private static final String ARG_LAB_TEST = "LAB_TEST";
	/**
	 * Host activity, set in onAttach; told of the saved template after every successful save.
	 */
	private OnLabTemplateSaveListener mCallback;

	private EditText editLabTest,editLabTestRef;
	private EditText CostText;
	private ListView mLabTestList;
	private LabTestTemplateEditAdapter mAdapter;
	/**
	 * Template being edited; it stays null when newInstance was given null, because no arguments
	 * are attached in that case.
	 */
	private LabTestRef mLabTestRef;

	/**
	 * A null template yields a fragment with no arguments at all, so onCreate leaves mLabTestRef
	 * unset.
	 */
	public static LabTestTemplateEditFragment newInstance(LabTestRef LabTestRef) {
		LabTestTemplateEditFragment fragment = new LabTestTemplateEditFragment();
		Bundle args = new Bundle();
		if (LabTestRef != null)
			args.putParcelable(ARG_LAB_TEST, LabTestRef);
		if (LabTestRef != null)
			fragment.setArguments(args);
		return fragment;
	}

	public LabTestTemplateEditFragment() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Arguments exist only when newInstance received a template.
		if (getArguments() != null) {
			mLabTestRef = getArguments().getParcelable(ARG_LAB_TEST);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		LinearLayout rootView = (LinearLayout) inflater.inflate(
				R.layout.fragment_edit_labtemplate, container, false);
		editLabTest = (EditText) rootView.findViewById(R.id.editLabTest);
		editLabTestRef = (EditText) rootView.findViewById(R.id.editLabTestRef);
		CostText = (EditText) rootView.findViewById(R.id.CostText);
		mLabTestList = (ListView) rootView.findViewById(R.id.lstLabTests);
		ImageButton btnSave = (ImageButton) rootView.findViewById(R.id.btnSave);
		// The adapter starts empty; it gets its rows from setData at the end of this method, after
		// the fields are filled.
		mAdapter = new LabTestTemplateEditAdapter(getActivity());
		mLabTestList.setAdapter(mAdapter);

		ImageButton mAdd = (ImageButton) rootView.findViewById(R.id.add);
		mAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Builds a new row and appends it to the template's tests; for example, a generic
				// template with 2 rows gets a third placeholder row.
				List<LabTestRef.LabTest> tests = mLabTestRef.getTests();
				LabTestRef.LabTest test = new LabTestRef.LabTest();
				// A SPECIAL template keeps only one row: the list is cleared first, so repeated
				// taps still leave a single Diagnosis entry.
				if ( mLabTestRef.getCategory().equals("SPECIAL")) {
					// a special template holds a single diagnosis entry
					test.setParam("Diagnosis");
					tests.clear();
				}else {
					// Generic rows start as placeholders (range 0 to 0, unit "unit") that the user
					// then edits through the row dialog.
					test.setParam("Param1");
					test.setRangeMax("0");
					test.setRangeMin("0");
					test.setUnit("unit");
				}
				tests.add(test);
				mLabTestRef.setTests(tests);
				mAdapter.notifyDataSetChanged();
			}

		});

		btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String labTest = editLabTest.getText().toString().toUpperCase();
				String labTestRef = editLabTestRef.getText().toString().toUpperCase();
				double amount;
				try {
					// The cost must parse as a double ("12.5" becomes 12.5); an empty or
					// non-numeric cost aborts the save with a toast.
					amount = Double.parseDouble(CostText.getText().toString());
				} catch (NumberFormatException e) {
					Toast.makeText(getActivity(), "Test can not be empty!",
							Toast.LENGTH_LONG).show();
					return;
				}
				// Saving also needs both names non-empty after uppercasing and at least one test
				// row.
				if (labTest.isEmpty()||labTestRef.isEmpty()
						|| mLabTestRef.getTests() == null
						|| mLabTestRef.getTests().size() == 0) {
					Toast.makeText(getActivity(), "Test can not be empty!",
							Toast.LENGTH_LONG).show();
					return;
				}
				// The fields are copied onto the template before the sync intent and the database
				// update, so both of those see the edited values.
				mLabTestRef.setRefName(labTestRef);
				mLabTestRef.setTestName(labTest);
				mLabTestRef.setCost(amount);
				addLabTestServer(mLabTestRef);
				Labdb.getInstance().updateLabTestRef(mLabTestRef, 0);
				mCallback.onLabTemplateUpdated(mLabTestRef);
				Toast.makeText(getActivity(), "Lab Test saved!",
						Toast.LENGTH_SHORT).show();
			}
		});

		// Fields are prefilled in uppercase, which matches how save stores them.
		editLabTest.setText(mLabTestRef.getTestName().toUpperCase());
		editLabTestRef.setText(mLabTestRef.getRefName().toUpperCase());
		// Double.toString shows whole costs with a decimal, e.g. 150 becomes "150.0", which parses
		// back unchanged on save.
		String amount= Double.toString(mLabTestRef.getCost());
		CostText.setText(amount);
		mAdapter.setData(mLabTestRef);
		return rootView;
	}

	/**
	 * Hands the template to LabTestSyncService as the LAB_TEST_DETAILS extra with action
	 * ADD_LAB_TEST; startService returns at once and the service does the transfer.
	 */
	void addLabTestServer(LabTestRef labtest) {
		Intent intent = new Intent(getActivity(), LabTestSyncService.class);
		intent.putExtra("action", "ADD_LAB_TEST");
		intent.putExtra("LAB_TEST_DETAILS", labtest);
		getActivity().startService(intent);

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Any host that does not implement the listener fails at attach time with a
			// ClassCastException, instead of failing later on save.
			mCallback = (OnLabTemplateSaveListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnLabTestSaveListener");
		}

	}

	/**
	 * Shows the template's test rows; getItem and getItemId both return the position, so callers
	 * index the list themselves.
	 */
	public class LabTestTemplateEditAdapter extends BaseAdapter {

		private List<LabTestRef.LabTest> mList;
		private LayoutInflater inflater = null;
		/**
		 * Stays GENERIC until setData copies the template's category, which decides whether edit,
		 * delete and range views show.
		 */
		private String mCategory = "GENERIC";
		private LabTestRef mLabTestRef;
		private Activity activity;

		public LabTestTemplateEditAdapter(Activity act) {
			activity = act;
			inflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * When the template has no test list yet, a new one is created and stored on the template,
		 * so rows added here are saved with it.
		 */
		public void setData(LabTestRef labTest) {
			mLabTestRef = labTest;
			mCategory = mLabTestRef.getCategory();
			mList = mLabTestRef.getTests();
			if (mList == null) {
				mList = new ArrayList<LabTestRef.LabTest>();
				mLabTestRef.setTests((ArrayList<LabTestRef.LabTest>) mList);
			}
			notifyDataSetChanged();
		}

		/**
		 * Opens the param dialog with no row; on OK the new row is appended and the list redrawn,
		 * and on cancel nothing changes.
		 */
		public void addNewLabTest() {
			LabTestTemplateTestParamEditDialog
					.show(activity, "Lab test", null,
							new LabTestTemplateTestParamEditDialog.OnLabTestEditListener() {
								public void onCancelled() {
								}

								@Override
								public void onSave(LabTestRef.LabTest labTest) {
									mList.add(labTest);
									notifyDataSetChanged();
								}
							});

		}

		@Override
		public int getCount() {
			return mList != null ? mList.size() : 0;
		}

		@Override
		public Object getItem(int arg0) {
			return arg0;
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			View vi = convertView;
			// A recycled row view is reused; its tags and listeners are reset below on every bind.
			if (convertView == null)
				vi = inflater.inflate(R.layout.list_item_lab_test_edit, parent,
						false);

			ImageView delete = (ImageView) vi.findViewById(R.id.imgRemove);
			// The position is stored in the tag on each bind, so a recycled view always acts on
			// the row it currently shows.
			delete.setTag(position);
			delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int pos = (Integer) v.getTag();
					// pos is an int, so this calls the index-based remove and drops exactly that
					// row.
					mList.remove(pos);
					notifyDataSetChanged();
				}
			});

			ImageView edit = (ImageView) vi.findViewById(R.id.imgEdit);
			edit.setTag(position);
			edit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opens the dialog prefilled with this row; on OK the dialog's new LabTest
					// replaces the row at the same position.
					final int pos = (Integer) v.getTag();
					LabTestTemplateTestParamEditDialog.show(activity,
							"Lab test", mList.get(pos),
							new LabTestTemplateTestParamEditDialog.OnLabTestEditListener() {
								@Override
								public void onCancelled() {
								}

								@Override
								public void onSave(LabTestRef.LabTest labTest) {
									mList.set(pos, labTest);
									notifyDataSetChanged();
								}
							});

				}
			});

			// SPECIAL rows hide edit, delete and range views, so the single Diagnosis entry can
			// only be replaced through the fragment's add button.
			if (mCategory.equals("SPECIAL")) {
				edit.setVisibility(View.GONE);
				delete.setVisibility(View.GONE);
				vi.findViewById(R.id.txtRangeSep).setVisibility(View.GONE);
				vi.findViewById(R.id.txtRange).setVisibility(View.GONE);

			}
			TextView param = (TextView) vi.findViewById(R.id.txtParam);
			param.setText((mList.get(position)).getParam());

			TextView unit = (TextView) vi.findViewById(R.id.txtUnit);
			unit.setText((mList.get(position)).getUnit());

			TextView rangeMin = (TextView) vi.findViewById(R.id.txtRangeMin);
			rangeMin.setText((mList.get(position)).getRangeMin());

			TextView rangeMax = (TextView) vi.findViewById(R.id.txtRangeMax);
			rangeMax.setText((mList.get(position)).getRangeMax());
			TextView txtSubHeader=(TextView)vi.findViewById(R.id.txtSubHeader);
			txtSubHeader.setText(mList.get(position).getSubHeader());

			return vi;
		}
	}

	/**
	 * Implemented by the host activity to receive the template after it is saved.
	 */
	public interface OnLabTemplateSaveListener {
		public void onLabTemplateUpdated(LabTestRef labTestRef);
	}

}
