/*
 * Holds a record id together with its IPPHR and IPVitals values.
 */
package com.alvenix.admin.InPatient.engine.phr;

import com.alvenix.admin.InPatient.engine.IPPHRData;

class vitalreq {
    String recordId;
    IPPHRData.IPPHR phr;
    IPPHRData.IPVitals vital;
}
