/*
 * Renders a list of patient appointments, one row per appointment, showing doctor, hospital, slot,
 * a single timestamp, status and booking details. setData takes the list, sorts it in place with
 * AppointmentsComparator and notifies the list view. getCount and getView then read that same
 * sorted list by position.
 */
package com.alvenix.admin;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alvenix.admin.engine.data.PatientAppointment;
import com.alvenix.admin.engine.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MyAppointmentListAdapter extends BaseAdapter {
		private Activity activity;
		private LayoutInflater inflater = null;
		/**
		 * The list shown by getCount and getView. It is the caller's own list object, so sorting
		 * it also reorders the caller's list. It stays null until setData gets a non-empty list,
		 * and until then getCount reports 0.
		 */
		private List<PatientAppointment> mPatientAppointment;
	    private List<PatientAppointment> mPatientAppoList;
		
	    public MyAppointmentListAdapter(Activity a) {
	        activity = a;
	        inflater = (LayoutInflater) this.activity
	                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        
	    }
	 
	    public int getCount() {
	    	if(mPatientAppointment != null)
	    		return mPatientAppointment.size();
	    	return 0;
	    }
	 
	    /**
	     * Returns the position itself rather than the appointment, so getItem gives back an
	     * Integer equal to its argument.
	     */
	    public Object getItem(int position) {
	        return position;
	    }
	 
	    public long getItemId(int position) {
	        return position;
	    }
	 
	    public View getView(int position, View convertView, ViewGroup parent) {
	        View vi = convertView;
	        // A recycled row already holds the inflated layout. Every field below is overwritten
	        // or hidden, so no value carries over from the row's previous appointment.
	        if (convertView == null)
	            vi = inflater.inflate(R.layout.list_item_appo, null);
	 
	        TextView name = (TextView) vi.findViewById(R.id.name);
	        TextView special = (TextView) vi.findViewById(R.id.special); // special
	        TextView location =(TextView) vi.findViewById(R.id.location);
	        TextView timestamp =(TextView) vi.findViewById(R.id.timestamp);
	        TextView bookingStatus =(TextView) vi.findViewById(R.id.BookingStatus);
	        TextView slotNum=(TextView) vi.findViewById(R.id.slotNum);
	 
	        name.setText(mPatientAppointment.get(position).getDocName());
	        special.setText(mPatientAppointment.get(position).getDocSpeciality());
	        location.setText(mPatientAppointment.get(position).getHospName() + ", " + mPatientAppointment.get(position).getHospPlace());


			int slotNumVal = mPatientAppointment.get(position).getAppointmentSlotNum();
			// Slot numbers of zero or below count as absent and blank the field: 3 shows "Slot:
			// 3", while 0 shows nothing.
			if(slotNumVal > 0)
				slotNum.setText("Slot: "+slotNumVal);
			else
				slotNum.setText("");

	        String pattern = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
	        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
	        
	        // Consulted time takes precedence over the booked appointment time, the same
	        // precedence the comparator uses. With neither set, the row shows NA.
	        if (mPatientAppointment.get(position).getConsultedTime() != null) {
	        	Date consultedTime = mPatientAppointment.get(position).getConsultedTime();
	        	String mTime = Utils.sdfformat(new SimpleDateFormat("E, MMM d 'at' hh:mm a", Locale.US), consultedTime);
	        	  timestamp.setText(mTime);
	        } else if(mPatientAppointment.get(position).getAppointmentTime() != null) {
	        	Date aTime = mPatientAppointment.get(position).getAppointmentTime();
	        	String mTime = Utils.sdfformat(new SimpleDateFormat("E, MMM d 'at' hh:mm a", Locale.US), aTime);
	        	  timestamp.setText(mTime);
	        } else {
	      	  timestamp.setText("NA");
	        }

	        bookingStatus.setText(mPatientAppointment.get(position).getStatus().toUpperCase());

			TextView bookedOn = (TextView) vi.findViewById(R.id.bookedOn);
			Date dBookedOn = mPatientAppointment.get(position).getBookedOn();
			// The booking line is hidden entirely when there is no booked date, so its layout
			// space collapses.
			if(dBookedOn != null) {
				SimpleDateFormat bookedFormat = new SimpleDateFormat("dd/MM/yyyy");
				bookedOn.setVisibility(View.VISIBLE);
				bookedOn.setText(mPatientAppointment.get(position).getPatName() + " Booked On :" + Utils.sdfformat(bookedFormat, dBookedOn));
			} else {
				bookedOn.setVisibility(View.GONE);
			}

	        return vi;
	    }

		/**
		 * A null or empty list leaves the previously shown list in place and only re-notifies. A
		 * non-empty list replaces it and is sorted before the view redraws.
		 */
		public void setData (List<PatientAppointment> patient) {
			mPatientAppoList = patient;
			if(mPatientAppoList != null && mPatientAppoList.size() > 0) {
				mPatientAppointment = mPatientAppoList;
				Collections.sort(mPatientAppointment, new AppointmentsComparator());
			}


			notifyDataSetChanged();
		}

	/**
	 * Orders appointments with no consulted time first, then consulted ones newest first. Among
	 * the unconsulted, appointment times sort newest first and missing appointment times go last.
	 * Example: A unconsulted at 10:00, B unconsulted at 12:00 and C consulted at 09:00 sort as B,
	 * A, C.
	 */
	public class AppointmentsComparator implements Comparator<PatientAppointment> {
		@Override
		public int compare(PatientAppointment lhs, PatientAppointment rhs) {
			if(lhs.getConsultedTime() == null && rhs.getConsultedTime() != null)
				return -1;
			else if(lhs.getConsultedTime() != null && rhs.getConsultedTime() == null)
				return 1;
			else if(lhs.getConsultedTime() != null && rhs.getConsultedTime() != null) {
				return rhs.getConsultedTime().compareTo(lhs.getConsultedTime());
			} else {
				if(lhs.getAppointmentTime() == null || rhs.getAppointmentTime() == null)
					return (lhs.getAppointmentTime() == null ? 1 : 0) - (rhs.getAppointmentTime() == null ? 1 : 0);
				return rhs.getAppointmentTime().compareTo(lhs.getAppointmentTime());
			}

		}
	}
}
