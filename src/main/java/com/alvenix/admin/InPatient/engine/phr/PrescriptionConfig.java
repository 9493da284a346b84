/*
 * Loads drug day, schedule and unit option lists from Android string-array resources and hands
 * them out for prescription entry. The day and schedule lists are each paired with a hash set, so
 * additions skip duplicates, and both get a "{Custom}" entry and are kept sorted. init must run
 * before addDrugSchedule or addDrugDays, because those sets are created there.
 */
package com.alvenix.admin.InPatient.engine.phr;

import android.content.Context;

import com.alvenix.admin.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public class PrescriptionConfig {
    /**
     * Mirrors listDrugDaySchedule for duplicate checks; stays null until init sees a non-empty
     * schedule list.
     */
    private HashSet<String> drugScheduleSet;
    private HashSet<String> drugDaysSet;
    List<String> listDrugDays = new ArrayList<>();
    List<String> listDrugDaySchedule = new ArrayList<>();
    List<String> listDrugUnit = new ArrayList<>();
    List<String> listDrugGuide = new ArrayList<>();

    public void init(Context context) {
        //drug days
        if(listDrugDays==null || listDrugDays.size()==0) {
            String[] drugDays = context.getResources().getStringArray(R.array.drugDayList);
            listDrugDays = new ArrayList<>(Arrays.asList(drugDays));
        }

        if(listDrugDaySchedule==null || listDrugDaySchedule.size()==0) {
            String[] drugSchedule = context.getResources().getStringArray(R.array.drugScheduleList);
            listDrugDaySchedule = new ArrayList<>(Arrays.asList(drugSchedule));
        }

        String[] drugUnit = context.getResources().getStringArray(R.array.drugUnitList);
        listDrugUnit = new ArrayList<>(Arrays.asList(drugUnit));

        // The set is built before "{Custom}" is added, so that entry also passes the duplicate
        // check; an empty resource array leaves the set uncreated.
        if (listDrugDaySchedule != null && listDrugDaySchedule.size() > 0) {
            drugScheduleSet = new HashSet<>(listDrugDaySchedule);
            addDrugSchedule("{Custom}");
            Collections.sort(listDrugDaySchedule);
        }
        if (listDrugDays != null && listDrugDays.size() > 0) {
            drugDaysSet = new HashSet<>(listDrugDays);
            addDrugDays("{Custom}");
            Collections.sort(listDrugDays);
        }
    }

    public List<String> getDrugDays() {
        return listDrugDays;
    }

    public List<String> getListDrugDaySchedule() {
        return listDrugDaySchedule;
    }

    public List<String> getListDrugUnit() {
        return listDrugUnit;
    }

    public List<String> getListDrugGuide() {
        return listDrugGuide;
    }

    /**
     * The set's add result decides the insert: a value already present returns false and leaves
     * the list unchanged, otherwise the list gains it and is re-sorted.
     */
    public boolean addDrugSchedule(String drugSchedule){
        if (drugScheduleSet.add(drugSchedule)) {
            listDrugDaySchedule.add(drugSchedule);
            Collections.sort(listDrugDaySchedule);
            return true;
        }
        return false;
    }
    /**
     * Works like addDrugSchedule, using drugDaysSet and listDrugDays.
     */
    public boolean addDrugDays(String drugDays){
        if (drugDaysSet.add(drugDays)) {
            listDrugDays.add(drugDays);
            Collections.sort(listDrugDays);
            return true;
        }
        return false;
    }

}
