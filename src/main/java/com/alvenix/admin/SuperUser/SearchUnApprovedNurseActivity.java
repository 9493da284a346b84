/*
 * Lists nurses returned by AdminManager's unapproved-nurse request, filtered by a case-insensitive
 * name search, and reuses the doctor search layout and row. Tapping a row dials the nurse, the
 * delete button removes the nurse through AdminManager, and the WhatsApp button sends a summary of
 * every loaded nurse. The inner adapter is not static: it reads the activity's mAdapter and
 * changes mNurseFullList when a nurse is removed, so both lists stay in step. mNurseFullList stays
 * null until the request returns, and the handlers that read it either skip or show an empty list
 * until then.
 */
package com.alvenix.admin.SuperUser;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.alvenix.admin.R;
import com.alvenix.admin.engine.AdminManager;
import com.alvenix.admin.engine.LocalStorage;
import com.alvenix.admin.engine.data.IAsyncResponse;
import com.alvenix.admin.engine.data.Nurse;
import com.alvenix.admin.engine.util.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SearchUnApprovedNurseActivity extends AppCompatActivity {

    private SearchUnApprovedNurseActivity.SearchUnApproveNurseListAdapter mAdapter;
    /**
     * Full list from the last response; the adapter filters from it and removes deleted nurses
     * from it.
     */
    private List<Nurse> mNurseFullList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_doctor);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ImageView sendButton = (ImageView) findViewById(R.id.whatsappButton);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendinWhatapp();
            }
        });
        final EditText patSearch = (EditText)findViewById(R.id.patSearch);
        patSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Re-filters from the full list on each change; before the response arrives
                // mNurseFullList is null and the list stays empty.
                String str =  patSearch.getText().toString();
                mAdapter.setData(mNurseFullList, str);
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        RadioGroup rgroup = (RadioGroup) findViewById(R.id.approvalStatus);

        mAdapter = new SearchUnApprovedNurseActivity.SearchUnApproveNurseListAdapter(this);
        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(mAdapter);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                // Reads mNurses directly, which the enclosing class may do even though it is
                // private, because getItem returns only the position; the phone gets a +91 prefix.
                Utils.launchCallingApp(SearchUnApprovedNurseActivity.this,
                                            "+91"+mAdapter.mNurses.get(position).getPhone());
            }
        });
        getUnapprovedNurseListForHosp();
        Utils.dismissProgressDialog();
        Utils.showProgressDialog(this, "Loading...", "Loading doctors...");
    }

    /**
     * On success the full list is stored and shown with an empty filter, which matches every name;
     * on error a toast is shown and the previous list remains. Both callbacks dismiss the progress
     * dialog shown after the request is issued.
     */
    void getUnapprovedNurseListForHosp(){
        AdminManager.getInstance().getUnapprovedNurseListForHosp(new IAsyncResponse() {
            @Override
            public void onResponse(Object o) {
                Utils.dismissProgressDialog();
                mNurseFullList = (List<Nurse>) o;
                mAdapter.setData(mNurseFullList, "");
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onError(int i, String s) {
                Utils.dismissProgressDialog();
                Toast.makeText(SearchUnApprovedNurseActivity.this, "Error refreshing data "+s, Toast.LENGTH_LONG).show();;

            }
        });
        Utils.dismissProgressDialog();
        Utils.showProgressDialog(SearchUnApprovedNurseActivity.this, "Refreshing", "Refreshing Nurse list ");
    }

    /**
     * Unlike the doctor screen, every nurse in the full list is included whatever the search text,
     * each as name, user, phone and last-updated date as dd-MM-yyyy followed by a blank line;
     * nothing is sent before the list has loaded.
     */
    void sendinWhatapp(){
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
        StringBuilder sb = new StringBuilder();
        if (mNurseFullList == null) {
            return;
        }
        for (Nurse doc : mNurseFullList) {
            sb.append(doc.getName() + "\n" + doc.getUser() + "\n" + doc.getPhone() + "\n" + "Registered: " + Utils.sdfformat(sdf, doc.getLastUpdated()) + "\n\n");
        }
        String whatsAppphone = "910000000000";

        Utils.sendWhatsAppTo(this, whatsAppphone, sb.toString() );
    }

    /**
     * Adapter over mNurses, the filtered subset of the activity's full list.
     */
    class SearchUnApproveNurseListAdapter extends BaseAdapter {

        private LayoutInflater inflater = null;
        private Activity activity;

        private List<Nurse> mNurses = new ArrayList<Nurse>();
        HashMap<String, String> nurseDocMap = new HashMap<>();
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
        private final Nurse mNurse;

        public SearchUnApproveNurseListAdapter(Activity context) {
            mNurse =  LocalStorage.getInstance().getNurse();
            List<Nurse.Doc> docs = mNurse.getDocs();
            if (docs != null) {
                for (Nurse.Doc doc : docs) {
                    nurseDocMap.put(doc.getDocId(), doc.getName());
                }
            }
            activity = context;
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return mNurses != null ? mNurses.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            View vi = convertView;
            if (convertView == null)
                vi = inflater.inflate(R.layout.list_row_search_doctor, null);

            TextView name = (TextView) vi.findViewById(R.id.doctor);
            TextView special = (TextView) vi.findViewById(R.id.special);
            TextView docId = (TextView) vi.findViewById(R.id.docId);
            ImageView deleteButton = (ImageView) vi.findViewById(R.id.delete);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The id is read when the button is tapped, before the request, so the success
                    // callback removes that nurse even if the rows have shifted meanwhile.
                    final String nurid = mNurses.get(position).getNurId();

                    AdminManager.getInstance().removeNurse( nurid,
                            new IAsyncResponse() {
                                @Override
                                public void onResponse(Object response) {
                                    Utils.dismissProgressDialog();
                                    removeFromList(nurid);
                                    mAdapter.notifyDataSetChanged();
                                }

                                @Override
                                public void onError(int code, String errorMsg) {
                                    Utils.dismissProgressDialog();
                                    Toast.makeText(SearchUnApprovedNurseActivity.this, "Error:" + errorMsg,
                                            Toast.LENGTH_LONG).show();

                                }
                            });
                }
            });

            name.setText(mNurses.get(position).getName());
            // The row layout is shared with doctors, so the speciality field shows the nurse's
            // user and the id field shows the nurse id.
            special.setText(mNurses.get(position).getUser());
            docId.setText(mNurses.get(position).getNurId());

            return vi;
        }

        /**
         * Keeps nurses whose upper-cased name contains the upper-cased search text; for example
         * str an matches Anita and Diana. A null list leaves the rows empty.
         */
        void setData(List<Nurse> doc, String str) {
            mNurses.clear();
            if (doc == null) {
                return;
            }
            for(Nurse hos : doc) {
                if(hos.getName().toUpperCase().contains(str.toUpperCase())) {
                    mNurses.add(hos);
                }
            }
            notifyDataSetChanged();
        }


        /**
         * Iterates a copy so mNurses can be changed inside the loop without a
         * ConcurrentModificationException; removing from mNurseFullList too keeps the nurse out of
         * later searches and the WhatsApp summary.
         */
        void removeFromList(String nurId) {
            ArrayList<Nurse> newlist = new ArrayList<>(mNurses);
            for (Nurse doc: newlist) {
                if (doc.getNurId().equals(nurId)) {
                    mNurses.remove(doc);
                    mNurseFullList.remove(doc);
                }
            }
            notifyDataSetChanged();
        }

    }
}
