/*
 * Lists lab test templates from the local Labdb, filtered by a category radio group and a search
 * field, and lets the user open, add or delete them. Every category switch, search keystroke or
 * delete re-queries getLabTests(search, category) and replaces the adapter's data with the result.
 * Row taps and the add button go to the host through OnTemplateAddListener, which onAttach
 * requires the activity to implement. A delete removes the template locally, asks
 * LabTestSyncService to delete it remotely, and reloads the list.
 */
package com.alvenix.admin.LabSystem.Template;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alvenix.admin.LabSystem.db.Labdb;
import com.alvenix.admin.R;
import com.alvenix.admin.engine.data.LabTestRef;
import com.alvenix.admin.engine.sync.LabTestSyncService;
import com.alvenix.admin.engine.util.LogUtils;

import java.util.List;

public class labTestTemplateListFragment extends Fragment {
	private OnFragmentInteractionListener mListener;
	private OnTemplateAddListener mCallback;
	/**
	 * Current query result, shared with the inner adapter; only setData replaces it.
	 */
	private List<LabTestRef> mData;
	private labTestTemplateListAdapter mlabTestTemplateListAdapter;
	private ListView mlabTestLists;
	/**
	 * Active category filter, used for queries and passed to addNewTemplate; it starts at GENERIC
	 * to match the default radio button.
	 */
	private String mCategory = "GENERIC";
	private EditText labSearch;

	public static labTestTemplateListFragment newInstance() {
		labTestTemplateListFragment fragment = new labTestTemplateListFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	public labTestTemplateListFragment() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LinearLayout rootView = (LinearLayout) inflater.inflate(
				R.layout.fragment_lab_template, container, false);
		mlabTestLists = (ListView) rootView.findViewById(R.id.lab_test_list);
		mlabTestTemplateListAdapter = new labTestTemplateListAdapter(
				getActivity());
		mlabTestLists.setAdapter(mlabTestTemplateListAdapter);
		// The initial load uses an empty search string and the default category.
		List<LabTestRef> labTests = Labdb.getInstance().getLabTests(
				"", mCategory);
		mlabTestTemplateListAdapter.setData(labTests);
		mlabTestTemplateListAdapter.notifyDataSetChanged();

		mlabTestLists.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
                // The position indexes mData directly, because the adapter's rows map one-to-one
                // onto that list.
                mCallback.onTemplateSelected(mData.get(position));
			}
		});
		RadioGroup templateType = (RadioGroup) rootView
				.findViewById(R.id.templateType);
		labSearch = (EditText) rootView.findViewById(R.id.labTestSearch);
		ImageButton mAdd = (ImageButton) rootView.findViewById(R.id.add);
		mAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCallback.addNewTemplate(mCategory);
			}

		});
		// Set Default Category
		templateType.check(R.id.generic);
		// The default check is set before this listener is attached, so it triggers no extra
		// query; the GENERIC list is already loaded above.
		templateType
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						switch (checkedId) {
						case R.id.generic:
							mCategory = "GENERIC";
							break;
						case R.id.special:
							mCategory = "SPECIAL";
							break;
						// Any other button id falls back to GENERIC.
						default:
							mCategory = "GENERIC";
							break;
						}
						// The current search text is kept when switching category, so both filters
						// apply together.
						String searchStr = labSearch.getText().toString();

						List<LabTestRef> tests = Labdb.getInstance()
								.getLabTests(searchStr, mCategory);
						mlabTestTemplateListAdapter.setData(tests);
					}
				});

		labSearch.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Runs a database query on every text change; for example, typing three letters
				// triggers three queries.
				String searchStr = labSearch.getText().toString();
				List<LabTestRef> tests = Labdb.getInstance().getLabTests(searchStr,
						mCategory);
				mlabTestTemplateListAdapter.setData(tests);
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		return rootView;
	}

	/**
	 * Forwards the uri only while mListener is set; onDetach clears it.
	 */
	public void onButtonPressed(Uri uri) {
		if (mListener != null) {
			mListener.onFragmentInteraction(uri);
		}
	}

	public void refresh() {
	}

	/**
	 * The local delete comes first, so the reload below no longer returns the template; the
	 * service gets the same object under action DELETE_LAB_TEST.
	 */
	void deleteTemplateFromServer(LabTestRef labtestRef) {
		Labdb.getInstance().deleteLabTestRef(labtestRef);

		Intent intent = new Intent(getActivity(), LabTestSyncService.class);
		intent.putExtra("action", "DELETE_LAB_TEST");
		intent.putExtra("LAB_TEST_DETAILS", labtestRef);
		getActivity().startService(intent);

		List<LabTestRef> labTests = Labdb.getInstance().getLabTests("",
				mCategory);
		mlabTestTemplateListAdapter.setData(labTests);
		mlabTestTemplateListAdapter.notifyDataSetChanged();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onDetach() {
		LogUtils.d("Jordan3", "On onDetach called");
		super.onDetach();
		mListener = null;
	}

	/**
	 * Reads the fragment's mData directly; setData swaps that list and redraws.
	 */
	class labTestTemplateListAdapter extends BaseAdapter {
		private LayoutInflater inflater = null;
		private Activity activity;

		public labTestTemplateListAdapter(Activity act) {
			activity = act;
			inflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		}

		@Override
		public int getCount() {
			return mData != null ? mData.size() : 0;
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
			if (convertView == null)
				vi = inflater.inflate(R.layout.list_row_lab_tests, parent,
						false);

			TextView testName = (TextView) vi.findViewById(R.id.testName);
			String name = mData.get(position).getTestName();
			String ref=mData.get(position).getRefName();
			// When reference and test names differ, both are shown, e.g. ref "CBC" and test
			// "COMPLETE BLOOD COUNT" become "CBC\nCOMPLETE BLOOD COUNT"; equal names show once.
			if (!name.equals(ref))
				name=ref+"\n"+name;
			testName.setText(name);
			TextView amount = (TextView) vi.findViewById(R.id.amount);
			// Cost is appended as a double, e.g. 150 shows as "Cost:150.0".
			amount.setText("Cost:" + mData.get(position).getCost());

			ImageView delete = (ImageView) vi.findViewById(R.id.delete);
			delete.setVisibility(View.VISIBLE);
			// A new listener is made on each bind using that bind's position, so a recycled row
			// deletes the template it currently shows.
			delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					deleteTemplateFromServer(mData.get(position));
				}
			});
			return vi;
		}

		public void setData(List<LabTestRef> list) {
			mData = list;
			notifyDataSetChanged();
		}
	}

    /**
     * A host without OnTemplateAddListener fails at attach time, not on the first row tap or add.
     */
    @Override public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mCallback = (OnTemplateAddListener) activity;
        } catch(ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnTemplateAddListener");
        }
    }

	public interface OnFragmentInteractionListener {
		public void onFragmentInteraction(Uri uri);
	}

	/**
	 * onTemplateSelected receives the tapped template; addNewTemplate receives the currently
	 * selected category.
	 */
	public interface OnTemplateAddListener {
		public void onTemplateSelected(LabTestRef labTestRef);
		public void addNewTemplate(String category);

	}
}
