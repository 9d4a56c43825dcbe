/*
 * Data-binding property ID table holding only _all, set to zero.
 */
package com.application.taf.wear;

public class BR {
    public static final int _all = 0;
}
