/*
 * Shows a list of point transactions, one row each, in a list view. setData swaps in a new list
 * and triggers a redraw, and getCount sizes the list from that list, or 0 before any data is set.
 * getView fills a recycled or newly inflated row with the amount, a colored CREDIT or DEBIT label,
 * the remarks and the formatted log time.
 */
package com.alvenix.admin;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alvenix.admin.engine.data.PointTransaction;
import com.alvenix.admin.engine.util.Utils;

import java.util.List;

public class PointsLogListAdapter extends BaseAdapter {
    private Activity activity;

    private LayoutInflater inflater = null;
    private List<PointTransaction> mTxns;

    public PointsLogListAdapter(Activity a) {
        this.activity = a;
        inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        if (mTxns != null)
            return mTxns.size();
        else return 0;
    }

    /**
     * Returns the position itself, not the transaction at that position.
     */
    public Object getItem(int position) {
        return position;
    }

    public void setData(List<PointTransaction> txns) {
        mTxns = txns;
        notifyDataSetChanged();
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;

        // Inflates a row only when no recycled view is passed in; the view lookups below run on
        // every call.
        if (convertView == null)
            vi = inflater.inflate(R.layout.list_row_txn, null);

        TextView points = (TextView) vi.findViewById(R.id.points);
        TextView type = (TextView) vi.findViewById(R.id.pointsType);
        TextView date = (TextView) vi.findViewById(R.id.date);
        TextView remarks = (TextView) vi.findViewById(R.id.remarks);

        float amt = mTxns.get(position).getAmount();
        // CREDIT is shown only when the amount is positive and the credit flag is set. Any other
        // case is shown as DEBIT with the absolute value: an amount of 5 without the flag, or -5,
        // both show as "5.0 pts".
        if (amt > 0 && mTxns.get(position).getIsCredit()) {
            points.setText(amt + " pts");
            type.setText("CREDIT");
            type.setTextColor(Color.argb(255, 0, 136, 68));
        } else {
            if (amt < 0)
                amt = -amt;
            points.setText(amt + " pts");
            type.setText("DEBIT");
            type.setTextColor(Color.argb(255, 255, 140, 0));
        }
        remarks.setText(mTxns.get(position).getRemarks());
        date.setText(Utils.getLocalFormattedTime(mTxns.get(position).getLogTime()));
        return vi;
    }
}
