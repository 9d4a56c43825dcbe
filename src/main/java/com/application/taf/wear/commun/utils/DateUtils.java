/*
 * Formats dates as day/month/year, as hour:minute, or as both, and names the relation between two
 * dates with a French time adverb. Each thread gets its own instance through a ThreadLocal,
 * because the SimpleDateFormat objects and the reused Date field change state while formatting.
 */
package com.application.taf.wear.commun.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {
    /**
     * Filled lazily per thread by get(), so no instance is shared between threads.
     */
    private static ThreadLocal<DateUtils> instances = new ThreadLocal<>() ;

    /**
     * Milliseconds in one day: 86,400,000.
     */
    private static long aDayMs = 1000 * 60 * 60 * 24 ;
    private final String emptyString = new String("");
    private SimpleDateFormat dateTimeFormat;
    private SimpleDateFormat dateFormat;
    private SimpleDateFormat timeFormat;
    /**
     * Reused by the long-based formatters, which overwrite its time on each call instead of
     * allocating a new Date.
     */
    private Date date;

    private DateUtils(){
        dateTimeFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        dateFormat =  new SimpleDateFormat("dd/MM/yyyy");
        timeFormat =  new SimpleDateFormat("HH:mm");
        date = new Date();
    }

    /**
     * Creates and stores this thread's instance on the first call; later calls on the same thread
     * return that same instance.
     */
    public static DateUtils get(){
        DateUtils instance;
        if( (instance = instances.get()) == null){
            instance = new DateUtils();
            instances.set(instance);
        }
        return instance;
    }

    public String formatDateTime(long timeInMillis) {
        // format "dd/MM/yyyy HH:mm + locale
        date.setTime(timeInMillis);
        return dateTimeFormat.format(date);
    }

    public String formatDate(long timeInMillis) {
        // format "dd/MM/yyyy + locale
        date.setTime(timeInMillis);
        return dateFormat.format(date);
    }

    public String formatTime(long timeInMillis) {
        // format "HH:mm + locale
        date.setTime(timeInMillis);
        return timeFormat.format(date);
    }

    public String formatDateTime(Date date) {
        // Null input gives an empty string rather than an exception; the Calendar overloads below
        // do the same.
        if(date == null) return emptyString ;
        // format "dd/MM/yyyy HH:mm + locale
        return dateTimeFormat.format(date);
    }

    public String formatDate(Date date) {
        if(date == null) return emptyString ;
        // format "dd/MM/yyyy + locale
        return dateFormat.format(date);
    }

    public String formatTime(Date date) {
        if(date == null) return emptyString ;
        // format "HH:mm + locale
        return timeFormat.format(date);
    }

    public String formatDateTime(Calendar calendar) {
        // format "dd/MM/yyyy HH:mm + locale
        if(calendar == null) return emptyString ;
        return formatDateTime(calendar.getTime());
    }

    public String formatDate(Calendar calendar) {
        // format "dd/MM/yyyy + locale
        if(calendar == null) return emptyString ;
        return formatDate(calendar.getTime());
    }

    public String formatTime(Calendar calendar) {
        // format "HH:mm + locale
        if(calendar == null) return emptyString ;
        return formatTime(calendar.getTime());
    }

    /**
     * Adverbe defini par la date en parametre par rapport a la difference entre existingDate et newDate
     * @example
     * aujourd'hui,demain,apres demain,Hier
     *
     * @param existingDate
     * @param newDate
     * @return adverbe de temps
     */
    public String adverbForTime(Date existingDate,Date newDate){
        // Integer division truncates toward zero, so this counts whole 24-hour spans, not calendar
        // days: 36 hours later gives 1 ("demain"), 23 hours earlier gives 0 ("Aujourd'hui") and 25
        // hours earlier gives -1 ("hier").
        long difference =  (newDate.getTime() - existingDate.getTime()) / aDayMs ;

        if(difference >= 0) {
            if(difference == 0) return "Aujourd'hui" ;
            if(difference == 1 ) return "demain" ;
            if( difference == 2 ) return "Après demain" ;
            // Three or more days ahead, or two or more days back, have no adverb and give null.
            return null ;
        }else {
            if( difference == -1 ) return "hier" ;
            return null ;
        }

    }


}
