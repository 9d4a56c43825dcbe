/*
 * Single-method callback giving a boolean verdict on a candidate occurrence date.
 */
package com.application.taf.wear.commun.planification;

import java.util.Calendar;

public interface FiltreOccurence {

    public boolean filtreOccurence(Calendar target);

}
