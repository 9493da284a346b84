/*
 * Shows one day's appointment entries for a doctor in a list backed by AppointmentSlotListAdapter.
 * newInstance puts the page position, the day as epoch milliseconds and the doctor id in the
 * arguments, while the appointment list goes through the constructor field. onCreate restores the
 * day from the arguments, and onCreateView creates the adapter and fills it through refreshData.
 * refreshData keeps the entries for that calendar day that are neither deleted nor non-slot and
 * that still have at least one available slot.
 */
package com.alvenix.admin.OpdBooking;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.alvenix.admin.R;
import com.alvenix.admin.engine.data.DoctorAppointment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AppointmentSlotsFragment extends Fragment {

	private static final String ARG_POS = "POS";
	private static final String ARG_DAY = "DAY";
	private static final String ARG_DOC_ID = "DOC_ID";

	private int mPos;
	private String mDocId;
	private Date mDay;
	private AppointmentSlotListAdapter mAdapter;
	private List<DoctorAppointment> mDoctorAppointment;

	public static AppointmentSlotsFragment newInstance(int pos,long day, String docId, final List<DoctorAppointment> slots) {
		AppointmentSlotsFragment fragment = new AppointmentSlotsFragment(slots);
		Bundle args = new Bundle();
		args.putInt(ARG_POS, pos);
		args.putLong(ARG_DAY, day);
		args.putString(ARG_DOC_ID, docId);
		fragment.setArguments(args);
		return fragment;
	}

	public AppointmentSlotsFragment() {
		// Required empty public constructor
	}
	/**
	 * The list is held only in this field and is not put in the arguments Bundle.
	 */
	public AppointmentSlotsFragment(List<DoctorAppointment> dataList) {
		mDoctorAppointment=dataList;
	}
	
	public AppointmentSlotListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			mDay = new Date(getArguments().getLong(ARG_DAY));
			mPos = getArguments().getInt(ARG_POS);
			mDocId = getArguments().getString(ARG_DOC_ID);
		}
	}
	
	public int getPos() {
		return mPos;
	}
	
	/**
	 * Only changes the day used by the next refreshData call; rows already shown are not
	 * refiltered.
	 */
	public void setDate(Date d) {
		mDay = d;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		LinearLayout rootView = (LinearLayout) inflater.inflate(
				R.layout.fragment_appo_slots, container, false);
		ListView list = (ListView) rootView.findViewById(R.id.slot_list);
		mAdapter = new AppointmentSlotListAdapter(getActivity());
		list.setAdapter(mAdapter);
		if (mDoctorAppointment != null) {
			refreshData(mDoctorAppointment);
		}
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
			}
		});
		return rootView;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	public void onButtonPressed(Uri uri) {
	}

	/**
	 * Needs onCreateView to have set mAdapter and the day to be set, since both are dereferenced;
	 * null or empty input leaves the adapter's current rows untouched.
	 */
	public void refreshData(final List<DoctorAppointment> slots) {
		mDoctorAppointment = slots;
		List<DoctorAppointment> validSlots = new ArrayList<DoctorAppointment>();
		if(slots!=null &&slots.size()>0)
		{
			for(int i=0;i<slots.size();i++)
			{
				// Date.getYear counts from 1900 and getMonth from zero, so an entry's year must
				// equal getYear() + 1900 and its month must match the zero-based month.
				if(!slots.get(i).isDeleted() && !slots.get(i).isNonSlot() && slots.get(i).getYear() == mDay.getYear() + 1900 
						&& slots.get(i).getMonth() == mDay.getMonth() && slots.get(i).getDay() == mDay.getDate() && checkValidSlots(slots.get(i)))
				validSlots.add(slots.get(i));
			}
			
			// The doctor id comes from the first raw entry even if that entry was filtered out; if
			// none pass, the adapter gets an empty list and its rows are replaced.
			mAdapter.setData(slots.get(0).getDocId(), validSlots);
			mAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Returns true at the first slot with status "available"; a null or empty slot list gives
	 * false.
	 */
	public boolean checkValidSlots(DoctorAppointment slot)
	{
		List<DoctorAppointment.Slot> slots = slot.getSlots();
		if (slots != null) {
			for(DoctorAppointment.Slot s:slots) 
			{
				if (s.getStatus().equals("available")) 
				{
					return true;
				}					
			}	
		}
		return false;
	}

}
