package com.alvenix.admin.InPatient.engine.phr;

/**
 * Gson element type of DrugStatsResponse.drugCount. No code reads its fields.
 */
public class DrugStats {
}
