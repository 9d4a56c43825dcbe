/*
 * Plain holder for one application's display label, name and icon.
 */
package com.brivazo.wear.launcher;

import android.graphics.drawable.Drawable;

/**
 * Application details
 */
public class AppDetail {
    public CharSequence label;
    public CharSequence name;
    public Drawable    icon;
}
