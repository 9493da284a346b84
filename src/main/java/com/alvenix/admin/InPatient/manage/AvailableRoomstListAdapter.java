/*
 * Grid adapter that turns a list of rooms into one bold, centred text cell per room. A cell is red
 * with white text when the room's name is a key in the reserved-room map, and white with black
 * text otherwise. setData must run before the grid can show anything; getCount reports 0 until
 * then.
 */
package com.alvenix.admin.InPatient.manage;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alvenix.admin.InPatient.engine.manage.IPPatientRoom;
import com.alvenix.admin.engine.util.LogUtils;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;

public class AvailableRoomstListAdapter extends BaseAdapter {
    private Activity activity;
    private LayoutInflater inflater = null;

    List<IPPatientRoom> mRooms;
    /**
     * Keyed by room name; only whether a key is present is read here.
     */
    HashMap<String, List<IPPatientRoom>> mReservedRoomsHash;
    public AvailableRoomstListAdapter(Activity a) {
        activity = a;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    public int getCount() {
        return (mRooms != null)? mRooms.size():0;
    }

    /**
     * Stores both references as given; the caller calls notifyDataSetChanged afterwards.
     * reservedRooms must be non-null, because its key set is logged here and getView looks up
     * every room in it.
     */
    public void setData(List<IPPatientRoom> rooms, HashMap<String, List<IPPatientRoom>> reservedRooms) {
        mRooms = rooms;
        mReservedRoomsHash = reservedRooms;
        LogUtils.d("Samxx"," reserverd room Set:" + mReservedRoomsHash.keySet());
    }

    public Object getItem(int position) {
        return mRooms.get(position);
    }

    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView mTextView;
        // Recycled cells keep the colours of the room they showed last, so both branches below set
        // the text and the background colour.
        if (convertView == null) {
            // if it's not recycled, initialize some attributes
            mTextView = new TextView(parent.getContext());
        } else {
            mTextView = (TextView) convertView;
        }
        new SimpleDateFormat("dd/MM/yy");
        List<IPPatientRoom> reservedRoom = mReservedRoomsHash.get(mRooms.get(position).getRoomName());
        // The name is wrapped in bold tags and rendered through Html.fromHtml.
        String roomName = "<b> " +mRooms.get(position).getRoomName() + " </b>  ";
        if(reservedRoom == null) {
            mTextView.setTextColor(Color.BLACK);
            mTextView.setBackgroundColor(Color.WHITE);
        } else {
            mTextView.setTextColor(Color.WHITE);
            mTextView.setBackgroundColor(Color.RED);
        }
        mTextView.setText(Html.fromHtml(roomName));
        mTextView.setLayoutParams(new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.MATCH_PARENT));
        // Padding is given in pixels, not density-independent units.
        mTextView.setPadding(50, 50, 50, 50);
        mTextView.setTextSize(15);
        // The tag holds the cell's list position.
        mTextView.setTag(position);
        mTextView.setGravity(Gravity.CENTER);
        return mTextView;
    }
}
