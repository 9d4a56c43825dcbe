/*
 * Holds the parameters of one alarm request, whose fields SystemAlarmManager.schedule reads
 * directly within the package to build intent extras and a request code.
 */
package com.brivazo.common.systeme;

public class Schedule {

    long when;
    int sequenceId;
    int alerteId;
    boolean wakeUp;
    boolean endingDelai;


    public Schedule (long when, int sequenceId,int alerteId, boolean wakeUp, boolean endingDelai) {

        this.when = when;
        this.sequenceId = sequenceId;
        this.alerteId = alerteId;
        this.wakeUp = wakeUp;
        this.endingDelai = endingDelai;
    }

}
