/*
 * Lists the print templates stored in PatientDb, filtered by the search text and by a type chosen
 * with a radio group. The adapter's setData rebuilds mData in place from the database, keeping
 * only templates whose type contains mTemplateSelected. Tapping a row hands that template to the
 * hosting activity through OnTemplateSelectListener, which onAttach requires the activity to
 * implement. Delete saves the template to the server with an empty body and removes it locally
 * once the server accepts.
 */
package com.alvenix.admin.Setting.printTemplates;

import android.app.Activity;
import android.content.Context;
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
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.alvenix.admin.R;
import com.alvenix.admin.engine.data.IAsyncResponse;
import com.alvenix.admin.engine.data.PrintTemplate;
import com.alvenix.admin.engine.db.PatientDb;
import com.alvenix.admin.engine.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class TemplateListViewFRagment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Set in onAttach from the host activity; row taps use it.
     */
    private OnTemplateSelectListener mCallback;
    private List<PrintTemplate> mData = new ArrayList();
    private String mParam1;
    private String mParam2;
    /**
     * Substring that a template's type must contain to be listed. The radio group switches it
     * between this value and MEDICAL_CERTIFICATE_TEMPLATE.
     */
    private String mTemplateSelected = "_PRINT_TEMPLATE";
    private TemplateListAdapter mTemplateListAdapter;
    private RadioGroup mTemplateTypeRG;
    private ListView mTtemplateLV;

    /**
     * Reads and rebuilds the outer mData, so the fragment's item click and the adapter always
     * agree on row positions.
     */
    class TemplateListAdapter extends BaseAdapter {
        private static final String TAG = "HospPatList";
        private Activity activity;
        private LayoutInflater inflater = null;

        public TemplateListAdapter(Activity a) {
            this.activity = a;
            this.inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getCount() {
            return mData != null ? mData.size() : 0;
        }

        public Object getItem(int position) {
            // Returns the boxed position, not the template.
            return Integer.valueOf(position);
        }

        public long getItemId(int position) {
            return (long) position;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            View vi = convertView;
            if (convertView == null) {
                vi = this.inflater.inflate(R.layout.list_common_delete, parent, false);
            }
            TextView title = (TextView) vi.findViewById(R.id.title);
            // For a template with no type, the row is returned without setting its title, details
            // or delete handler.
            if (mData.get(position).getTempType() == null) {
                return vi;
            }
            title.setText(mData.get(position).getDescription().toUpperCase());
            TextView details = (TextView) vi.findViewById(R.id.details);
            ((ImageButton) vi.findViewById(R.id.delete)).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    removeTemplate(mData.get(position));
                }
            });
            // Shows the type and doctor id on two lines, for example "LAB_PRINT_TEMPLATE" then
            // "DOC ID:42".
            details.setText(mData.get(position).getTempType() + "\n" + "DOC ID:" + mData.get(position).getDocId());
            return vi;
        }

        /**
         * Clears and refills the same list object rather than replacing it. The filter is a
         * substring test, so with "_PRINT_TEMPLATE" selected, any type containing that text is
         * kept.
         */
        public void setData(String src) {
            List<PrintTemplate> data = PatientDb.getInstance().getAllMR_Templates(src);
            mData.clear();
            for (PrintTemplate pt : data) {
                if (pt.getTempType().contains(mTemplateSelected)) {
                    mData.add(pt);
                }
            }
        }

        void removeTemplate(final PrintTemplate pt) {
            // Deletion is sent as a save with an empty body. The local row is removed and the list
            // refreshed only after the server accepts.
            pt.setTemplate("");
            Utils.setPrintTemplate(pt, new IAsyncResponse() {
                public void onResponse(Object obj) {
                    PatientDb.getInstance().deleteMR_TemplateDB(pt);
                    refresh();
                }

                public void onError(int errorCode, String error) {
                    Utils.dismissProgressDialog();
                    if (getActivity() != null)
                        Toast.makeText(getActivity(), "Error:" + error, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    public interface OnTemplateSelectListener {
        void onTemplateSelected(PrintTemplate printTemplate);
    }

    public static TemplateListViewFRagment newInstance() {
        return new TemplateListViewFRagment();
    }

    public TemplateListViewFRagment() {
    }

    /**
     * If the host activity does not implement OnTemplateSelectListener, attaching fails with a
     * ClassCastException that names the activity.
     */
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            this.mCallback = (OnTemplateSelectListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnTemplateSelectListener");
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = (FrameLayout) inflater.inflate(R.layout.fragment_template_list_view_fragment, container, false);
        this.mTtemplateLV = (ListView) view.findViewById(R.id.templateList);
        this.mTemplateListAdapter = new TemplateListAdapter(getActivity());
        this.mTtemplateLV.setAdapter(this.mTemplateListAdapter);
        this.mTemplateTypeRG = (RadioGroup) view.findViewById(R.id.templateType);
        this.mTemplateTypeRG.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                // Any other checked id leaves the previous filter in place.
                switch (checkedId) {
                    case R.id.medicalCerti:
                        mTemplateSelected = "MEDICAL_CERTIFICATE_TEMPLATE";
                        break;
                    case R.id.printTemplate:
                        mTemplateSelected = "_PRINT_TEMPLATE";
                        break;
                }
                // Re-queries with an empty search string, so text already in the search box is not
                // applied until it changes again.
                mTemplateListAdapter.setData("");
                mTemplateListAdapter.notifyDataSetChanged();
            }
        });
        final EditText search = (EditText) view.findViewById(R.id.search);
        Utils.loadTemplateList(getContext());
        search.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String src = search.getText().toString();
                mTemplateListAdapter.setData(src);
                mTemplateListAdapter.notifyDataSetChanged();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
            }
        });
        ((ImageButton) view.findViewById(R.id.refresh)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Re-reads only the local database; it does not call refreshFromServer.
                refresh();
            }
        });
        this.mTtemplateLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The position indexes mData directly, which matches the adapter because getCount
                // and getView read the same list.
                mCallback.onTemplateSelected(mData.get(position));
            }
        });
        // First fill uses the default print-template filter and no search text.
        this.mTemplateListAdapter.setData("");
        this.mTemplateListAdapter.notifyDataSetChanged();
        return view;
    }

    void refreshFromServer() {
        // Asks Utils to refresh from the server with the flag false, then re-queries the local
        // list straight away.
        Utils.refreshTemplateListFromServer(getContext(), false);
        this.mTemplateListAdapter.setData("");
        this.mTemplateListAdapter.notifyDataSetChanged();
    }

    /**
     * Drops the search text but keeps the selected type filter.
     */
    void refresh() {
        this.mTemplateListAdapter.setData("");
        this.mTemplateListAdapter.notifyDataSetChanged();
    }

    public void onDetach() {
        super.onDetach();
    }
}
