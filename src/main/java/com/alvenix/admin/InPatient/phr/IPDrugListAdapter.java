/*
 * Adapter for an editable, ordered list of DrugDetails, one row per drug, showing its name and up
 * to three schedule entries (frequency and duration). A "more" label appears when a drug has more
 * than three entries. Each row's delete, up and down buttons change mData in place and call
 * notifyDataSetChanged. Because mData is the very list given to setData or returned by getData,
 * callers see the edits and the new order. setSelectedRow highlights one row. Rows are recycled,
 * so getView sets the visibility of every schedule slot on each bind, not just the ones it fills.
 */
package com.alvenix.admin.InPatient.phr;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvenix.admin.R;
import com.alvenix.admin.engine.data.DrugDetails;
import com.alvenix.admin.engine.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class IPDrugListAdapter extends BaseAdapter {
    private static final String TAG = "PrescEditListAd";

    /**
     * The backing list stays null until setData or addData is called; getCount treats null as
     * empty.
     */
    private List<DrugDetails> mData;
    private LayoutInflater inflater = null;
    private Activity activity;

    public IPDrugListAdapter(Activity a) {
        activity = a;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    private View selectedView;
    /**
     * Index of the highlighted row; -1 means none, since no row position is negative.
     */
    private int mSelRow = -1;

    /**
     * A full redraw clears the old highlight and paints the new one.
     */
    public void setSelectedRow(int position) {
        mSelRow = position;
        notifyDataSetChanged();
    }

    public int getCount() {
        return mData != null ? mData.size() : 0;
    }

    /**
     * Returns the position, not the DrugDetails; the item itself is reached through getData.
     */
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        if (convertView == null) {
            vi = inflater.inflate(R.layout.list_item_presc_edit, parent, false);
        }

        // getCount returns 0 when mData is null, so the list does not normally ask for rows in
        // this state.
        if (mData == null) {
            return convertView;
        }

        TextView name = (TextView) vi.findViewById(R.id.txtDrugName);
        name.setText(mData.get(position).getName());
        // A null or empty schedule goes to the else branch, which blanks slot 0 and hides slots 1,
        // 2 and the "more" label.
        if (mData.get(position).getSchedule() != null &&
                mData.get(position).getSchedule().size() > 0) {
            TextView sched0 = (TextView) vi.findViewById(R.id.txtDaySchedule0);
            sched0.setText(mData.get(position).getSchedule().get(0).getFrequency());
            TextView sdays0 = (TextView) vi.findViewById(R.id.txtDays0);
            sdays0.setText(mData.get(position).getSchedule().get(0).getDuration());
            // Slots 1 and 2 are made visible explicitly because a recycled row may have hidden
            // them.
            if (mData.get(position).getSchedule().size() > 1) {
                TextView sched1 = (TextView) vi.findViewById(R.id.txtDaySchedule1);
                sched1.setText(mData.get(position).getSchedule().get(1).getFrequency());
                sched1.setVisibility(View.VISIBLE);
                TextView sdays1 = (TextView) vi.findViewById(R.id.txtDays1);
                sdays1.setText(mData.get(position).getSchedule().get(1).getDuration());
                sdays1.setVisibility(View.VISIBLE);
            }
            if (mData.get(position).getSchedule().size() > 2) {
                TextView sched2 = (TextView) vi.findViewById(R.id.txtDaySchedule2);
                sched2.setText(mData.get(position).getSchedule().get(2).getFrequency());
                sched2.setVisibility(View.VISIBLE);
                TextView sdays2 = (TextView) vi.findViewById(R.id.txtDays2);
                sdays2.setText(mData.get(position).getSchedule().get(2).getDuration());
                sdays2.setVisibility(View.VISIBLE);
            }
            // With 5 schedule entries, entries 0 to 2 are shown with the "more" label, and entries
            // 3 and 4 are not displayed.
            if (mData.get(position).getSchedule().size() > 3) {
                TextView more = (TextView) vi.findViewById(R.id.more);
                more.setVisibility(View.VISIBLE);
            }

            LogUtils.d(TAG, "getView - schedule size  " + mData.get(position).getSchedule().size());
            // For 1 to 3 entries this hides the "more" label and any unused slots a recycled row
            // left visible; 3 entries need no slot hidden.
            if (mData.get(position).getSchedule().size() <= 3) {
                TextView more = (TextView) vi.findViewById(R.id.more);
                more.setVisibility(View.GONE);
                if (mData.get(position).getSchedule().size() == 1) {
                    TextView sched1 = (TextView) vi.findViewById(R.id.txtDaySchedule1);
                    sched1.setVisibility(View.GONE);
                    TextView sdays1 = (TextView) vi.findViewById(R.id.txtDays1);
                    sdays1.setVisibility(View.GONE);

                    TextView sched2 = (TextView) vi.findViewById(R.id.txtDaySchedule2);
                    sched2.setVisibility(View.GONE);
                    TextView sdays2 = (TextView) vi.findViewById(R.id.txtDays2);
                    sdays2.setVisibility(View.GONE);
                } else if (mData.get(position).getSchedule().size() == 2) {
                    TextView sched2 = (TextView) vi.findViewById(R.id.txtDaySchedule2);
                    sched2.setVisibility(View.GONE);
                    TextView sdays2 = (TextView) vi.findViewById(R.id.txtDays2);
                    sdays2.setVisibility(View.GONE);
                }
            }
        } else {
            TextView sched0 = (TextView) vi.findViewById(R.id.txtDaySchedule0);
            sched0.setText("");
            TextView sdays0 = (TextView) vi.findViewById(R.id.txtDays0);
            sdays0.setText("");
            vi.findViewById(R.id.txtDaySchedule1).setVisibility(View.GONE);
            vi.findViewById(R.id.txtDays1).setVisibility(View.GONE);
            vi.findViewById(R.id.txtDaySchedule2).setVisibility(View.GONE);
            vi.findViewById(R.id.txtDays2).setVisibility(View.GONE);
            vi.findViewById(R.id.more).setVisibility(View.GONE);
        }
        ImageView btnDel = (ImageView) vi.findViewById(R.id.btnCancel);
        btnDel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                // Removes by the position captured when this row was bound; mSelRow is not
                // shifted, so the highlight stays on the same index.
                mData.remove(position);
                notifyDataSetChanged();
            }
        });
        ImageButton btnUp = (ImageButton) vi.findViewById(R.id.btnUp);
        btnUp.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                int totalSize = getCount();
                LogUtils.d(TAG, "Alex: btn up click  " + position + " total size: " + totalSize);
                // The first row has nothing above it.
                if (position == 0) {
                    LogUtils.d(TAG, "Alex: btn up click. movement not possible ");
                    return;
                }

                // Swaps with the row above using two set calls, so the list size never changes.
                DrugDetails one = mData.get(position);
                DrugDetails two = mData.get(position - 1);

                mData.set(position, two);
                mData.set(position - 1, one);

                notifyDataSetChanged();
            }
        });

        ImageButton btnDown = (ImageButton) vi.findViewById(R.id.btnDown);
        btnDown.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                int totalSize = getCount();
                LogUtils.d(TAG, "Alex: btn down click  " + position + " total size: " + totalSize);

                // Refuses only the last row: with 4 rows, totalSize-2 is 2, so position 3 returns
                // early.
                if (position > totalSize-2) {
                    LogUtils.d(TAG, "Alex: btn down click movement not possible ");
                    return;
                }

                DrugDetails one = mData.get(position);
                DrugDetails two = mData.get(position + 1);

                mData.set(position, two);
                mData.set(position + 1, one);

                notifyDataSetChanged();
            }
        });

        // The background is set in both branches so a recycled row never keeps an old highlight.
        if (mSelRow == position) {
            vi.setBackgroundColor(Color.CYAN);
        } else {
            vi.setBackgroundColor(Color.TRANSPARENT);
        }

        return vi;

    }

    /**
     * The list is created on the first add, after which getData returns it.
     */
    public void addData(DrugDetails item) {
        if (mData == null) {
            mData = new ArrayList<>();
            mData.add(item);
        } else {
            mData.add(item);
        }
        notifyDataSetChanged();
    }

    /**
     * Stores the caller's own list without redrawing; the caller must call notifyDataSetChanged,
     * and later row edits change that same list.
     */
    public void setData(List<DrugDetails> data) {
        mData = data;

    }

    public List<DrugDetails> getData() {
        return mData;
    }

    /**
     * Replaces the entry in place; position must be an existing index.
     */
    public void setDataAt(DrugDetails data, int position) {
        mData.set(position, data);
        notifyDataSetChanged();
    }
}
