/*
 * Lists one doctor's appointment entries, one row per hospital, with name, place, remarks, fee,
 * priority tag and message, plus a nested grid of that hospital's available time slots. setData
 * keeps only rows for hospitals that the stored nurse can access for that doctor. getView gives
 * each row its own SlotGridAdapter and a click listener. The listener keeps one highlighted cell
 * in a field shared by all rows, so a tap in one grid clears the highlight in another. The chosen
 * slot and its hospital stay in adapter fields that getSelectedSlot and getSelectedHospital
 * return, null until a cell is tapped or after it is tapped again.
 */
package com.alvenix.admin.OpdBooking;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.alvenix.admin.R;
import com.alvenix.admin.engine.LocalStorage;
import com.alvenix.admin.engine.data.DoctorAppointment;
import com.alvenix.admin.engine.data.Nurse;
import com.alvenix.admin.engine.util.LogUtils;
import com.alvenix.admin.engine.util.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class AppointmentSlotListAdapter extends BaseAdapter {

	private LayoutInflater inflater = null;
	private Activity activity;
	private List<DoctorAppointment> mHospitalList;
	private String mDocId;
	/**
	 * Read once at construction, so setData filters against the nurse stored at that moment even
	 * if storage changes later.
	 */
	private final Nurse mNurse;
	/**
	 * The one highlighted slot cell across every row's grid, kept here so a tap in any grid can
	 * clear the previous one.
	 */
	private TextView selectedView;
	/**
	 * Used only as a set of hospital ids; every stored value is true.
	 */
	private HashMap< String, Boolean> nurseHospMap = new HashMap<String, Boolean>();
	private DoctorAppointment.Slot mSelectedSlot;
	private DoctorAppointment mSelectedHospital;
	public AppointmentSlotListAdapter(Activity a) {
		activity = a;
		inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mNurse = LocalStorage.getInstance().getNurse();
	}
	
	/**
	 * Rebuilds nurseHospMap from scratch on every call, keyed by hospital id, from the current
	 * nurse's access entries for this doctor id, and drops from the list the appointments at other
	 * hospitals. The list is kept by reference, not copied.
	 */
	public void setData(String docId, final List<DoctorAppointment> hospitalList) {
		mDocId = docId;
		mHospitalList = hospitalList;
		nurseHospMap.clear();
		if (mNurse != null && mNurse.getDocs() != null) {
			for(Nurse.Doc d: mNurse.getDocs()) {
				// Only entries for the same doctor id contribute, and repeated access entries for
				// one hospital collapse into one key.
				if (d.getDocId().equals(mDocId) && d.getAccessTo() != null) {
					for(Nurse.AccessTo a: d.getAccessTo()) {
						nurseHospMap.put(a.getHospId(), true);
					}
				}
			}
		}
		if (mHospitalList != null ) {
			// Walks backwards so remove(i) never shifts an entry not yet checked: in [A, B, C]
			// with B inaccessible, removing index 1 leaves A at index 0 for the next step.
			for(int i = mHospitalList.size() -1; i >= 0; i--) {
				// With no nurse or no matching access entries the map is empty, so every row is
				// removed and getCount becomes 0.
				if (!nurseHospMap.containsKey(mHospitalList.get(i).getHospId())) {
					mHospitalList.remove(i);
				}
			}
		}
	}
	
	public DoctorAppointment getSelectedHospital() {
		return mSelectedHospital;
	}
	
	public DoctorAppointment.Slot getSelectedSlot() {
		return mSelectedSlot;
	}
	
	@Override
	public int getCount() {
		return (mHospitalList != null) ? mHospitalList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the DoctorAppointment at it.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		View vi=convertView;
		if(convertView==null)
			vi = inflater.inflate(R.layout.list_item_appo_slot, null);

		TextView txtHospital = (TextView) vi.findViewById(R.id.txtHospital); 
		TextView txtPlace = (TextView) vi.findViewById(R.id.txtPlace); 
		TextView txtSchedule = (TextView) vi.findViewById(R.id.txtMessage); 
		TextView txtFees = (TextView) vi.findViewById(R.id.txtFees);

		txtHospital.setText(mHospitalList.get(position).getHospName());
		txtPlace.setText(mHospitalList.get(position).getHospPlace());
		String remarks = mHospitalList.get(position).getRemarks();
		TextView txtRemarks = (TextView) vi.findViewById(R.id.txtRemarks);
		txtRemarks.setText(remarks);
		double consFees = mHospitalList.get(position).getConsFees();
		// A fee of exactly 0 hides the label; 250.0 shows as "Rs. 250.0" because the double keeps
		// its decimal when concatenated.
		if (consFees != 0) {
			txtFees.setText("Rs. "+consFees);
			txtFees.setTextColor(Color.BLUE);
			txtFees.setVisibility(View.VISIBLE);
		} else {
			txtFees.setVisibility(View.GONE);
		}
		
		TextView txtPriority = (TextView) vi.findViewById(R.id.txtPrioritySlot);
		String appoType = mHospitalList.get(position).getAppoType();
		// Only the type "P" shows the priority label; null or any other value hides it.
		if (appoType != null && appoType.equals("P")) {
			txtPriority.setText("PRIORITY BOOKING");
			txtPriority.setTextColor(Color.MAGENTA);
			txtPriority.setVisibility(View.VISIBLE);
		} else {
			txtPriority.setVisibility(View.GONE);
		}
		if (mHospitalList.get(position).getMessage() != null) {
			txtSchedule.setVisibility(View.VISIBLE);
			txtSchedule.setText(mHospitalList.get(position).getMessage());
		} else {
			txtSchedule.setVisibility(View.GONE);
		}
		GridView slotGrid = (GridView) vi.findViewById(R.id.slot_grid);
		// A new grid adapter on every bind, so a recycled row never shows the previous hospital's
		// slots.
		final SlotGridAdapter slotAdapter = new SlotGridAdapter(activity);
		slotAdapter.setData(mHospitalList.get(position));
		slotGrid.setAdapter(slotAdapter);
		slotGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				LogUtils.d("Namaz","Grid item clicked "+position);
				// The cast holds because SlotGridAdapter builds every cell as a TextView.
				TextView v = (TextView)view;
				if (selectedView != null && selectedView != v) {
					selectedView.setSelected(false);
					selectedView.setBackgroundColor(Color.WHITE);
					selectedView.setTextColor(Color.BLACK);
					selectedView = null;
				}
				// Tapping the highlighted cell again turns it off and clears both selection
				// fields.
				if(v.isSelected()) {
					v.setSelected(false);
					v.setBackgroundColor(Color.WHITE);
					v.setTextColor(Color.BLACK);
					selectedView = null;
					mSelectedSlot = null;
					mSelectedHospital = null;
				} else {
					v.setSelected(true);
					v.setBackgroundColor(Color.rgb(0, 0x88, 0x44));
					v.setTextColor(Color.WHITE);
					selectedView = v;
					// The click position indexes the filtered list of available slots, not the
					// hospital's full slot list.
					SlotGridAdapter adapter = (SlotGridAdapter)parent.getAdapter();
					mSelectedSlot = adapter.getSlots().get(position);
					mSelectedHospital = adapter.getHospital();
					LogUtils.d("Namaz","Time slot selected is "+mSelectedSlot.getScheduledTime().toString());
				}
			}} );
		return vi;
	}
	
	class SlotGridAdapter extends BaseAdapter {
		private Activity activity;
		private List<DoctorAppointment.Slot> mSlots;
		DoctorAppointment mHospital;
		public SlotGridAdapter(Activity a) {
			activity = a;
		}
		
		@Override
		public int getCount() {
			return (mSlots != null) ? mSlots.size(): 0;
		}
		
		public DoctorAppointment getHospital() {
			return mHospital;
		}
		public List<DoctorAppointment.Slot> getSlots() {
			return mSlots;
		}
		
		public void setData(DoctorAppointment hospital){
			mHospital = hospital;
			List<DoctorAppointment.Slot> slots = mHospital.getSlots();
			// A new list on each call holding only slots whose status is "available", so a
			// hospital with none shows an empty grid.
			mSlots = new ArrayList<DoctorAppointment.Slot>();
			if (slots != null) {
				for(DoctorAppointment.Slot s:slots) {
					if (s.getStatus().equals("available")) {
						mSlots.add(s);
					}
				}
			}
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView t;
			if (convertView == null) {
				t = new TextView(parent.getContext());
			} else {
				t = (TextView) convertView;
			}
			Date slotTime = mSlots.get(position).getScheduledTime();
			// The cell shows the slot number in bold above its 24-hour time, for example slot 3 at
			// 09:05 renders "3" over "09:05".
			String html = "<b> "+mSlots.get(position).getSlotNum()+" </b> <br> "+Utils.sdfformat(new SimpleDateFormat("HH:mm",Locale.US), slotTime);
			t.setText(Html.fromHtml(html));
			LogUtils.d("Namaz", "Slot time "+Utils.sdfformat(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",Locale.US), slotTime));
			t.setLayoutParams(new AbsListView.LayoutParams( AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.FILL_PARENT));
			t.setPadding(10, 10, 10, 10);
	        t.setTextSize(15);
	        t.setTag(position);
	        t.setGravity(Gravity.CENTER);
	        // A recycled cell may still carry a highlight, so the background is reset to white and
	        // set green again only if the view's selected flag is still on.
	        t.setBackgroundColor(Color.WHITE);
	        if (t.isSelected()) {
	        	t.setBackgroundColor(Color.rgb(0, 0x88, 0x44));
	        	t.setTextColor(Color.WHITE);
	        }
	        return t;
		}
		
	}
}
