/*
 * Shows a list of Token entries in a ListView, one list_row_token row each with a doctor name,
 * doctor details and a token number; setData swaps in the list and refreshes, and getView fills
 * new or recycled rows from it.
 */
package com.alvenix.admin.token;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alvenix.admin.R;

import java.util.List;

public class TokenListAdapter extends BaseAdapter {

    private Activity activity;
    private LayoutInflater inflater = null;
    private List<Token> mToken;

    public TokenListAdapter(Activity a) {
        activity = a;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        // A null list counts as empty, so no rows are asked for until setData supplies data.
        return mToken != null ?  mToken.size() : 0;
    }

    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public void setData( List<Token> tokens) {
        mToken = tokens;
        notifyDataSetChanged();
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        if (convertView == null)
            vi = inflater.inflate(R.layout.list_row_token, null);

        TextView dr_name = (TextView)vi.findViewById(R.id.doctor); // title
        TextView dr_details = (TextView)vi.findViewById(R.id.drDetails);
        TextView token = (TextView)vi.findViewById(R.id.token1);


        dr_name.setText(mToken.get(position).getDrName());
        dr_details.setText(mToken.get(position).getDr_details());
        // Only the first entry of getTokenNum is shown, after a leading space, so each Token needs
        // at least one token number.
        token.setText(" "+mToken.get(position).getTokenNum().get(0));
        return vi;
    }
}
