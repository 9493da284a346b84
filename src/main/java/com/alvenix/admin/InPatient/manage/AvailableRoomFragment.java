/*
 * Shows the rooms of one room type as a grid and lets the user pick at most one free room.
 * newInstance puts the position, the patient text and both maps into the arguments. onCreate reads
 * them back, and onCreateView builds the grid adapter and fills it through refreshData. The
 * position picks a room type by its index in the room-type map's key order, and the grid and the
 * click handler both read that type's rooms by index. A room counts as reserved when its name is a
 * key in the reserved-room map: such a room only shows its booking dates, while a free room
 * toggles the single selection that getGridPos reports.
 */
package com.alvenix.admin.InPatient.manage;

import android.content.DialogInterface;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvenix.admin.InPatient.engine.manage.IPPatientRoom;
import com.alvenix.admin.R;
import com.alvenix.admin.engine.util.LogUtils;
import com.alvenix.admin.engine.util.Utils;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link AvailableRoomFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class AvailableRoomFragment extends Fragment {
    // the fragment initialization parameters
    private static final String ARG_POS = "POS";
    /**
     * Bundle keys read back in onCreate; the reserved-room map and the room-type map are stored as
     * Serializable values.
     */
    private static final String ARG_PAT_INFO = "PAT_INFO";
    private static final String ARG_RESEREVD_ROOM_LIST = "RESERVED_ROOM_LIST";
    private static final String ARG_ROOM_TYPE_MAP = "ROOM_TYPE_MAP";

    /**
     * Index of the room type this page shows, counted in the key order of mRoomtypeHash; it stays
     * 0 until onCreate reads the argument.
     */
    private int mPos = 0;
    /**
     * Grid position of the chosen free room, or -1 when none is chosen. It is reset by
     * onCreateView, by a second tap on the same cell and by setUserVisibleHint.
     */
    private int mSelectedRoom;
    private AvailableRoomstListAdapter mAdapter;
    private int mSelected = -1;
    /**
     * Cell currently painted as selected, kept so the next selection can repaint it white before
     * highlighting another.
     */
    private TextView mSelectedTv;
    private String mPatInfo;
    /**
     * Maps a room name to its bookings. A name present as a key marks the room as reserved, both
     * for the grid colours and for the click handler.
     */
    private HashMap<String, List<IPPatientRoom>> mRoomReservHash;

    /**
     * Maps a room type name to its rooms; the order of each list gives the grid positions.
     */
    private HashMap<String, List<IPPatientRoom>> mRoomtypeHash;
    private List<IPPatientRoom> mRooms;
    public AvailableRoomFragment() {
        // Required empty public constructor
    }

    /**
     * The room-type map is also stored in the arguments bundle by newInstance, so an instance
     * recreated through the empty constructor gets it back in onCreate.
     * A null map throws here at toString().
     */
    public AvailableRoomFragment(HashMap<String, List<IPPatientRoom>> roomtypeHash) {
        super();
        LogUtils.d("Samx", "called again "+roomtypeHash.toString());
        mRoomtypeHash = roomtypeHash;
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     *
     * @return A new instance of fragment AvailableRoomFragment.
     */
    public static AvailableRoomFragment newInstance(int pos, HashMap<String, List<IPPatientRoom>> roomTypeMap, String patInfo, HashMap<String, List<IPPatientRoom>> reservedRooms) {
        // The map goes to the constructor and also into the bundle, and onCreate replaces the
        // field from the bundle whenever the key is present.
        AvailableRoomFragment fragment = new AvailableRoomFragment(roomTypeMap);
        Bundle args = new Bundle();
        args.putInt(ARG_POS, pos);
        args.putString(ARG_PAT_INFO, patInfo);
        args.putSerializable(ARG_RESEREVD_ROOM_LIST, reservedRooms);
        args.putSerializable(ARG_ROOM_TYPE_MAP, roomTypeMap);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Null until onCreateView has run.
     */
    public AvailableRoomstListAdapter getAdapter() {
        return mAdapter;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mPos = getArguments().getInt(ARG_POS);
            mPatInfo = getArguments().getString(ARG_PAT_INFO);
            mRoomReservHash = (HashMap<String, List<IPPatientRoom>>) getArguments().getSerializable(ARG_RESEREVD_ROOM_LIST);
            // The constructor may already have set the field; this check keeps that value when the
            // arguments lack the key.
            if (getArguments().containsKey(ARG_ROOM_TYPE_MAP)) {
                mRoomtypeHash = (HashMap<String, List<IPPatientRoom>>) getArguments().getSerializable(ARG_ROOM_TYPE_MAP);
            }
        }
    }

    public int getPos() {
        return mPos;
    }

    /**
     * Returns the selected free room's index in this type's room list, or -1 when nothing is
     * selected.
     */
    public int getGridPos() {
        return mSelectedRoom;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        LinearLayout gridv    = (LinearLayout) inflater.inflate (R.layout.fragment_ip_rooms_slots, container, false);
        GridView gridView = (GridView) gridv.findViewById(R.id.ip_rooms_grid);

        // A new adapter is made for each created view. The selection index starts at -1 because no
        // cell of the new grid is highlighted yet.
        gridView.setAdapter(mAdapter = new AvailableRoomstListAdapter(getActivity()));
        mSelectedRoom = -1;
        // Needs mAdapter, so it must come after the adapter assignment above.
        refreshData();
        // Reserved rooms show their bookings; free rooms toggle selection
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, final int position,
                                    long id) {
                TextView tv = (TextView) v;
                // A click on a reserved room keeps the current choice; a second tap on the
                // chosen room clears the value to -1 below.
                // mPos picks a category by the HashMap's key order, which matches refreshData only
                // while the map is not changed in between. mPos must be below the number of types;
                // with 3 types only 0 to 2 work.
                String roomTypeList[] = mRoomtypeHash.keySet().toArray(new String[mRoomtypeHash.size()]);
                String roomCategory =roomTypeList[mPos];
                // The grid position equals the index in this type's list, because refreshData
                // hands that same list to the adapter.
                final IPPatientRoom slotInfo = mRoomtypeHash.get(roomCategory).get(position);
                LogUtils.d("Samx", "Selected room: "+tv.getText().toString()+ " position " + position+ " fromHashmap: "+ slotInfo.getRoomName());
                // Each booking line shows its start and end as day/month/four-digit year.
                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
                // A non-null list means the room is reserved, the same rule the adapter uses to
                // paint the cell red.
                List<IPPatientRoom> reservedRooms = mRoomReservHash.get(slotInfo.getRoomName());
                if(reservedRooms != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    StringBuilder sb = new StringBuilder();
                    sb.append("Booking Details\n");
                    for(IPPatientRoom r: reservedRooms) {
                        sb.append(Utils.sdfformat(sdf, r.getBookingStart()) + " To: "+ Utils.sdfformat(sdf, r.getBookingEnd())+"\n");
                    }
                    builder.setMessage(sb.toString())
                            .setCancelable(false)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                    // Returning here means a reserved room can never become mSelectedRoom.
                    return;
                }

                // The same cell was tapped again: deselect it and repaint it as a free cell.
                if (mSelectedTv != null && mSelectedTv == tv) {
                    mSelectedTv = null;
                    mSelectedRoom = -1;
                    tv.setBackgroundColor(Color.WHITE);
                    tv.setTextColor(Color.BLACK);
                    LogUtils.d("Samx", "slot un selected is "+tv.getText().toString()+ " position " + position);
                } else {
                    // Another cell was selected: repaint it white first so that at most one cell
                    // is green.
                    if(mSelectedTv != null) {
                        mSelectedTv.setBackgroundColor(Color.WHITE);
                        mSelectedTv.setTextColor(Color.BLACK);
                    }
                    mSelectedTv = tv;
                    mSelectedRoom = position;
                    tv.setBackgroundColor(Color.rgb(0,136,68));
                    tv.setTextColor(Color.WHITE);
                    LogUtils.d("Samx", "slot selected is "+tv.getText().toString()+ " position " + position);
                }
            }
        });

        return gridv;
    }

    public void onButtonPressed(Uri uri) {
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Any change of visibility, whether shown or hidden, drops the selection, so a choice made
        // before the change is not kept.
        if(mSelectedTv != null) {
            mSelectedTv.setBackgroundColor(Color.WHITE);
            mSelectedTv.setTextColor(Color.BLACK);
            mSelectedTv = null;
            mSelectedRoom = -1;
        }
        LogUtils.d("Samx", "setUserVisibleHint "+mPos+" is visible "+ isVisibleToUser);
    }
    /**
     * Loads this page's room list into the adapter. It does nothing without a room-type map or
     * when the chosen type has no rooms, and the grid then keeps what it showed before. mAdapter
     * must exist, which onCreateView ensures before its own call.
     */
    public void refreshData() {
        if(mRoomtypeHash == null) {
            LogUtils.d("Samx", "empty hash map");
            return;
        }
        String roomTypeList[] = mRoomtypeHash.keySet().toArray(new String[mRoomtypeHash.size()]);
        String roomCategory =roomTypeList[mPos];
        LogUtils.d("Sam34", "room List" + roomTypeList);
        List<IPPatientRoom> rooms = mRoomtypeHash.get(roomCategory);
        if(rooms == null || rooms.size() <= 0) return;

        mAdapter.setData(rooms, mRoomReservHash);
        mAdapter.notifyDataSetChanged();
    }
}
