/*
 * Lists one editable row per vital template and keeps the typed values in a map keyed by vital
 * name, which survives row recycling. setData seeds that map from a patient's recorded vitals.
 * getView binds each row to a template name and its mapped value, and saves edits when focus
 * changes. getData hands the live map to the caller that reads the results.
 */
package com.alvenix.admin.vitals;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.alvenix.admin.R;
import com.alvenix.admin.engine.util.LogUtils;

import java.util.HashMap;
import java.util.List;

public class VitalSignListAdapter extends BaseAdapter {

    private Activity activity;
    private LayoutInflater inflater = null;
    private List<vitalTemplate> mvitalTemplates;
    private List<patVitals> mVitalList;
    private InputMethodManager imm;
    /**
     * Values by vital name; getData returns this same map object, so later edits show up in what
     * the caller holds.
     */
    private HashMap<String, String> vital_daywise = new HashMap<>();
    private View selectedView;

    public VitalSignListAdapter(Activity a) {
        activity = a;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    public int getCount() {
        return mvitalTemplates != null ?  mvitalTemplates.size() : 0;
    }

    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }


    public View getView(final int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        if (vi == null) {
            vi = inflater.inflate(R.layout.list_item_vital_sign, null);
        }

            final TextView tv = (TextView)vi.findViewById(R.id.vsName); // title
            final EditText val = vi.findViewById(R.id.vsValue);
            // keep what was typed into a reused row before its fields are overwritten
            if (val.hasFocus()) {
                vital_daywise.put(tv.getText().toString(), val.getText().toString());
            }

            final String param = mvitalTemplates.get(position).getVitalName();
            tv.setText(param);
            // Each rebind overwrites the field with the stored value, which is why unsaved text
            // had to be captured above.
            String value = vital_daywise.get(param);
            val.setText(value);
            // store the edited value whenever the field gains or loses focus
            val.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    String val1 = val.getText().toString();
                    vital_daywise.put(tv.getText().toString(), val1);

                    LogUtils.d("VitalLog66", "position:" + position + " Param: " + tv.getText().toString() + " Value:" + val1);
                }
            });

        return vi;
    }

    public HashMap<String, String> getData() {
        return vital_daywise;
    }

    public void setData(List<vitalTemplate> vitalsTemplate, List<patVitals> vitals) {
        mvitalTemplates = vitalsTemplate;
        mVitalList = vitals;

        // Clearing first drops values typed for any earlier data set.
        vital_daywise.clear();


        // keep the first value found for each vital name
        for (patVitals vit : mVitalList) {
            for (vitalTemplate v : vit.getVitals()) {
                String enteredValue = vital_daywise.get(v.getVitalName());
                String curVitValue = v.getVitalValue();
                // Example: if two records both hold Pulse, 72 then 80, the map keeps 72; a name
                // whose first value was null can still be filled by a later record.
                if (enteredValue == null) {

                    vital_daywise.put(v.getVitalName(), curVitValue);
                }
            }
        }

        notifyDataSetChanged();
    }
}
