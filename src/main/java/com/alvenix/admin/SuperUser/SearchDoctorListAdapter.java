/*
 * Backs the doctor list: setData keeps a reference to the full list and fills mDoctors with the
 * doctors whose approval flag matches and whose name contains the search text, ignoring case.
 * getView renders rows from mDoctors, greys out doctors already linked to the logged-in nurse, and
 * offers a delete button only on unapproved doctors. Deleting goes through DoctorsManager; on
 * success removeFromList drops the doctor from both mDoctors and the source list, so later
 * filtering does not bring it back.
 */
package com.alvenix.admin.SuperUser;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alvenix.admin.R;
import com.alvenix.admin.engine.DoctorsManager;
import com.alvenix.admin.engine.LocalStorage;
import com.alvenix.admin.engine.data.Doctor;
import com.alvenix.admin.engine.data.IAsyncResponse;
import com.alvenix.admin.engine.data.Nurse;
import com.alvenix.admin.engine.util.LogUtils;
import com.alvenix.admin.engine.util.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SearchDoctorListAdapter extends BaseAdapter  {

    private LayoutInflater inflater = null;
    private Activity activity;

    /**
     * Filtered rows shown by the list; getCount, getItem and getView all index into it.
     */
    private List<Doctor> mDoctors = new ArrayList<Doctor>();
    /** The list setData filters from; a removed doctor leaves it too. */
    private List<Doctor> mSource;
    /**
     * Doctor ids linked to the logged-in nurse, mapped to names and built once in the constructor;
     * only key lookups are made on it.
     */
    HashMap<String, String> nurseDocMap = new HashMap<>();
    SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
    private final Nurse mNurse;

    public SearchDoctorListAdapter(Activity context) {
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
        return mDoctors != null ? mDoctors.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return mDoctors.get(position);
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
                // position is captured when the row is bound, and each rebind of a recycled view
                // sets a fresh listener, so it matches the row's current doctor.
                removeUnApprovedDoctor(mDoctors.get(position).getDocId());
            }
        });

        if (mDoctors.get(position).isApproved()) {
            deleteButton.setVisibility(View.GONE);
        } else {
            deleteButton.setVisibility(View.VISIBLE);
        }

        name.setText(mDoctors.get(position).getName());
        // For a user of type SU the row also shows the login user, phone and registration date;
        // other users see only speciality and id.
        if (Utils.getUserTypeForGivenNurse(mNurse).equals("SU")) {
            special.setText(mDoctors.get(position).getSpeciality()+" : "+mDoctors.get(position).getUser());
            docId.setText(mDoctors.get(position).getDocId()+" : "+mDoctors.get(position).getPhone()+"\n"+"Registered: " + Utils.sdfformat(sdf, mDoctors.get(position).getLastUpdated()));
            LogUtils.d("Debugxx", " ID:"+mDoctors.get(position).getDocId()+" Phone: "+mDoctors.get(position).getPhone()+ " Email: "+mDoctors.get(position).getUser()+  " Name : "+mDoctors.get(position).getName());
        } else {
            special.setText(mDoctors.get(position).getSpeciality());
            docId.setText(mDoctors.get(position).getDocId());
        }
        // Colour and tag are set in both branches because a recycled row keeps whatever the
        // previous doctor left on it.
        if (this.nurseDocMap.containsKey(mDoctors.get(position).getDocId())) {
            name.setTextColor(Color.GRAY);
            special.setTextColor(Color.GRAY);
            docId.setTextColor(Color.GRAY);
            vi.setTag(true);
        } else {
            name.setTextColor(Color.BLACK);
            special.setTextColor(Color.BLACK);
            docId.setTextColor(Color.BLACK);
            vi.setTag(false);
        }
        return vi;
    }
    /**
     * Example: with Asha approved, Ashok pending, approvalState false and str ash, ASHOK contains
     * ASH, so only Ashok is listed; an empty str matches every name. A null list leaves the rows
     * empty.
     */
    void setData(List<Doctor> doc, boolean approvalState, String str) {
        mDoctors.clear();
        mSource = doc;
        if (doc == null) {
            return;
        }
        for(Doctor hos : doc) {
            if(hos.isApproved()==approvalState){
                if(hos.getName().toUpperCase().contains(str.toUpperCase())) {
                    mDoctors.add(hos);
                }
            }
        }
        notifyDataSetChanged();
    }

    void removeFromList(String docID) {
        // Iterating a copy lets matching doctors be removed from mDoctors without a
        // ConcurrentModificationException; every doctor with the id is removed.
        ArrayList<Doctor> newlist = new ArrayList<>(mDoctors);
        for (Doctor doc: newlist) {
            if (doc.getDocId().equals(docID)) {
                 mDoctors.remove(doc);
                 mSource.remove(doc);
            }
        }
        notifyDataSetChanged();
    }
    /**
     * The local list changes only after the server confirms; on error the row stays and a toast is
     * shown.
     */
    void removeUnApprovedDoctor(final String docId) {
        DoctorsManager.getInstance().removeUnApprovedDoctor(docId,
                new IAsyncResponse() {
                    @Override
                    public void onResponse(Object response) {
                        removeFromList(docId);
                        Utils.dismissProgressDialog();
                    }

                    @Override
                    public void onError(int code, String errorMsg) {
                        Utils.dismissProgressDialog();
                        Toast.makeText(activity, "Error removing nurse "+errorMsg, Toast.LENGTH_LONG).show();
                    }
                });
        Utils.dismissProgressDialog();
        Utils.showProgressDialog(activity, "Refreshing","Refreshing Nurse list ");

    }
}
