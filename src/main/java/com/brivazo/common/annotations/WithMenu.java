package com.brivazo.common.annotations;

import android.support.annotation.MenuRes;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Spécifie le validate menu à utiliser for Activity.
 *
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface WithMenu
{
    /**
     * The value to use as a menu id.
     *
     * @return menu id
     */
    @MenuRes
    int value();
}
