/*
 * Lets the user search saved case-sheet text entries within one category, pick one, add new ones
 * or delete them, and passes the chosen text back to the hosting activity. Arguments from
 * newInstance seed the query, module name and category in onCreate. onCreateView wires the views
 * and the inner adapter, whose setData reloads the shared mCSRef list from IPPatientDb using
 * mCategoryType and the query box. Typing, picking a category, confirming a new category and each
 * successful add or delete all end in setData, so the list is re-queried rather than edited in
 * place. Results leave through OnOBSSearchedListener, which the host activity must implement.
 */
package com.alvenix.admin.InPatient.phr.caseSheet;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvenix.admin.AlertSimpleDialog;
import com.alvenix.admin.InPatient.engine.db.IPPatientDb;
import com.alvenix.admin.InPatient.engine.phr.CSRef;
import com.alvenix.admin.InPatient.engine.phr.DrugRef;
import com.alvenix.admin.InPatient.engine.phr.IPPhrTemplateManager;
import com.alvenix.admin.R;
import com.alvenix.admin.engine.data.IAsyncResponse;
import com.alvenix.admin.engine.util.SearchDialog;
import com.alvenix.admin.engine.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class SearchOBSFragment extends Fragment {
    private static final String ARG_QUERY = "QUERY";
    private static final String ARG_MODULE_NAME = "MODULE_NAME";
    private static final String ARG_DEFAULT_CATEGORY_NAME = "ARG_DEFAULT_CATEGORY_NAME";
    private String mQuery;
    private String mModuleName;
    private List<DrugRef> mDrugRefList;
    /**
     * Category used both to filter the list and to tag new entries. "GENERAL" only survives when
     * there is no arguments bundle, because onCreate overwrites it with the bundle value.
     */
    private String mCategoryType = "GENERAL";

    private EditText mSearchQuery;
    /**
     * Host activity, cast in onAttach; it receives the text and mModuleName when the user adds an
     * entry or taps a row.
     */
    private OnOBSSearchedListener mCallback;
    private ListView mListViewOBS;
    private SearchOBSListAdapter mOBSAdapter;
    /**
     * Current result rows, shared by the adapter (count, row text, delete id) and the item click
     * handler. Each setData replaces the whole list, and it is null until the first call.
     */
    private List<CSRef> mCSRef;
    private Button mCategoryBtn;


    public SearchOBSFragment() {
        // Required empty public constructor
    }

    /**
     * The module argument is the value given to newInstance, returned unchanged.
     */
    public interface OnOBSSearchedListener {
        void onOBSSearchResult(String OBS, String module);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Casting here makes a host that lacks the listener fail at attach time, with a message
        // naming the activity, rather than on the first click.
        try {
            mCallback = (OnOBSSearchedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnOBSSearchedListener");
        }
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param query Parameter 1.
     * @return A new instance of fragment SearchOBSFragment.
     */
    public static SearchOBSFragment newInstance(String query, String moduleName, String defaultCategory) {
        SearchOBSFragment fragment = new SearchOBSFragment();
        Bundle args = new Bundle();
        // The values travel in the arguments bundle, so they are restored when the system
        // recreates the fragment through the empty constructor.
        args.putString(ARG_QUERY, query);
        args.putString(ARG_MODULE_NAME, moduleName);
        args.putString(ARG_DEFAULT_CATEGORY_NAME, defaultCategory);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mQuery = getArguments().getString(ARG_QUERY);
            mModuleName = getArguments().getString(ARG_MODULE_NAME);

            // Replaces the "GENERAL" default. If defaultCategory was null, mCategoryType becomes
            // null and is used as-is for the button text and the getCSList query.
            mCategoryType = getArguments().getString(ARG_DEFAULT_CATEGORY_NAME);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        RelativeLayout rootView = (RelativeLayout) inflater.inflate(R.layout.fragment_search, container, false);
        mListViewOBS = (ListView) rootView.findViewById(R.id.list);
        mSearchQuery = (EditText) rootView.findViewById(R.id.query);
        // The box is filled before the TextWatcher is attached, so this setText does not trigger a
        // search; the explicit setData below does the first load.
        mSearchQuery.setText(mQuery);
        ImageButton mSearchAdd = (ImageButton) rootView.findViewById(R.id.add);

        mCategoryBtn = (Button) rootView.findViewById(R.id.category);
        mCategoryBtn.setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.categoryTv).setVisibility(View.VISIBLE);

        mCategoryBtn.setText(mCategoryType);
        mCategoryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectCategory(getActivity());
            }
        });

        mSearchAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The raw text is what gets saved and passed back, and only the emptiness check
                // trims it. For example, "  " is rejected, but " abc " is stored with its spaces.
                String newCS = mSearchQuery.getText().toString();
                if (newCS.trim().isEmpty()) {
                    AlertSimpleDialog.show(getActivity(), "Empty String", "Enter the template to save");
                    return;
                }
                addIPCS(newCS);
                // The host is called right after addIPCS starts the asynchronous save, not when it
                // completes, so this fires whatever the save's outcome.
                mCallback.onOBSSearchResult(newCS, mModuleName);
            }
        });

        mListViewOBS.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes straight into mCSRef, which lines up with the rows because
                // getCount and getView read the same list.
                mCallback.onOBSSearchResult(mCSRef.get(position).getCs(), mModuleName);

            }
        });

        // The adapter must exist before the TextWatcher is attached, since onTextChanged calls
        // setData on it.
        mOBSAdapter = new SearchOBSFragment.SearchOBSListAdapter(getActivity());
        mListViewOBS.setAdapter(mOBSAdapter);
        mOBSAdapter.setData();

        // Re-run the search on every change of the query text
        mSearchQuery.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                mOBSAdapter.setData();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        return rootView;
    }

    /**
     * Non-static inner adapter that holds no data of its own; it reads and replaces the fragment's
     * mCSRef and reads mCategoryType and mSearchQuery directly.
     */
    class SearchOBSListAdapter extends BaseAdapter {

        private final LayoutInflater inflater;
        private final Activity activity;

        /**
         * Constructor
         *
         * @param activity
         */
        SearchOBSListAdapter(Activity activity) {
            this.activity = activity;
            this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        void setData() {

            // Queries with the current category and the full, untrimmed query text, then tells the
            // ListView to redraw from the new list.
            mCSRef = IPPatientDb.getInstance().getCSList(mCategoryType, mSearchQuery.getText().toString());
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // Reporting 0 while the list is null keeps the ListView from calling getView on it.
            if (mCSRef != null)
                return mCSRef.size();
            else
                return 0;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A row view offered by the ListView is reused; a fresh row is inflated without a
            // parent only when none is offered.
            if (convertView == null)
                convertView = inflater.inflate(R.layout.list_item_search_cs, null);
            TextView csName = (TextView) convertView.findViewById(R.id.csName);
            csName.setText(mCSRef.get(position).getCs());
            ImageView delItem = (ImageView) convertView.findViewById(R.id.imgDelete);
            // The listener is replaced on every bind, so a reused row deletes the entry at its
            // current position rather than the one it showed first.
            delItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteIPCS(mCSRef.get(position).get_id());
                }
            });

            return convertView;
        }
    }

    /**
     * Asks for a new category name in a plain text dialog. On OK, a non-blank trimmed name becomes
     * mCategoryType, updates the button and reloads the list; a blank entry or Cancel leaves the
     * category unchanged.
     */
    void getCustomData() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        final EditText input = new EditText(getActivity());
        input.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));

        builder.setView(input);

        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (!input.getText().toString().trim().isEmpty()) {
                    mCategoryType = input.getText().toString().trim();
                    mCategoryBtn.setText(mCategoryType);
                    mOBSAdapter.setData();
                }
                dialog.dismiss();
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.setTitle("NEW CATEGORY");
        builder.show();
    }


    /**
     * Opens a chooser listing "{ADD NEW}" followed by every category from IPPatientDb. getData
     * ignores searchStr and currentListPos, so each call returns the same full list.
     */
    public void selectCategory(Activity activity) {
        SearchDialog.show(activity, "Choose category", 0, new SearchDialog.OnSearchListener() {
            @Override
            public void onSearchRefresh() {

            }

            @Override
            public void OnItemSelected(SearchDialog.SpinnerData item) {

                // This sentinel must match the entry built in getData. Both branches update the
                // button and refresh the list; the add branch's dialog sets mCategoryType on OK.
                if (item.getName().equals("{ADD NEW}")) {
                    getCustomData();
                } else {
                    mCategoryType = item.getName();
                }
                // In the add branch this runs before the user answers the dialog, so it shows and
                // queries the previous category until OK repeats both steps with the new name.
                mCategoryBtn.setText(mCategoryType);
                mOBSAdapter.setData();
            }

            @Override
            public List<SearchDialog.SpinnerData> getData(String searchStr, int currentListPos) {
                List<String> catArray = IPPatientDb.getInstance().getCategoryList();
                List<SearchDialog.SpinnerData> dataList = new ArrayList<>();
                SearchDialog.SpinnerData task = new SearchDialog.SpinnerData();
                // Placing the sentinel first keeps it at the top of the chooser.
                task.setName("{ADD NEW}");
                dataList.add(task);
                for (String obj : catArray) {
                    SearchDialog.SpinnerData category = new SearchDialog.SpinnerData();
                    category.setName(obj);
                    dataList.add(category);
                }
                return dataList;
            }

            @Override
            public void onCancelled() {

            }
        });
    }

    /**
     * Builds the entry from the current category and the given text and saves it through
     * IPPhrTemplateManager, with a progress dialog until the callback. Success reloads the list so
     * the entry appears; an error only hides the dialog.
     */
    void addIPCS(String newCS) {
        CSRef csRef = new CSRef();
        csRef.setCategory(mCategoryType);
        csRef.setCs(newCS);
        Utils.showProgressDialog(getActivity(), "Syncing", "pl wait..");
        IPPhrTemplateManager.getInstance().addCS(csRef, new IAsyncResponse() {
            @Override
            public void onResponse(Object res) {
                Utils.dismissProgressDialog();
                mOBSAdapter.setData();
            }

            @Override
            public void onError(int code, String msg) {
                Utils.dismissProgressDialog();
            }
        });
    }

    /**
     * Deletes by id alone, since the CSRef carries no category or text. It uses the same pattern:
     * progress dialog, then reload on success or just dismiss on error.
     */
    void deleteIPCS(String _id) {
        CSRef csRef = new CSRef();
        csRef.set_id(_id);
        Utils.showProgressDialog(getActivity(), "Syncing", "pl wait..");
        IPPhrTemplateManager.getInstance().deleteCS(csRef, new IAsyncResponse() {
            @Override
            public void onResponse(Object res) {
                Utils.dismissProgressDialog();
                mOBSAdapter.setData();
            }

            @Override
            public void onError(int code, String msg) {
                Utils.dismissProgressDialog();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
