/*
 * Shows each PrintTemplate in one row with its description and type, reading from a list that the
 * caller hands in through setData. The list is kept by reference, so row positions line up with
 * the caller's own list and later changes to that object appear on the next redraw.
 */
package com.alvenix.admin.medicalreport;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alvenix.admin.R;
import com.alvenix.admin.engine.data.PrintTemplate;

import java.util.List;

public class MedicalReportListAdapter extends BaseAdapter {
    private LayoutInflater inflater = null;
    private Activity activity;
    /**
     * Null until setData is first called; getCount reports 0 until then.
     */
    private List<PrintTemplate> medicalReports = null;
    private String purpose;

    public MedicalReportListAdapter(Activity a, String purpose) {
        activity = a;
        this.purpose = purpose;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        if (medicalReports != null)
            return medicalReports.size();

        return 0;
    }

    @Override
    public Object getItem(int position) {
        // Returns the position as an Integer, not the template; callers read templates from their
        // own list.
        return position;
    }

    public void setData(List<PrintTemplate> m) {
        medicalReports = m;
        // Notifies the ListView right after swapping the reference.
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        // A recycled row is reused as it is and only its two text fields are overwritten; a new
        // row is inflated without a parent.
        if (convertView == null) {
            vi = inflater.inflate(R.layout.list_row_medical_reports, null);
        }
        final PrintTemplate pt = medicalReports.get(position);
        ((TextView) vi.findViewById(R.id.templateName)).setText(pt.getDescription());
        ((TextView) vi.findViewById(R.id.templateType)).setText(pt.getTempType());
        return vi;
    }
}
