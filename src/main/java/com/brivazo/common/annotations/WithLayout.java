package com.brivazo.common.annotations;

import android.support.annotation.LayoutRes;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Spécifie le layout à utiliser comme vue pour l'activité.
 *
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface WithLayout
{
    /**
     * Valeur à utiliser comme layout.
     *
     * @return the value as a layout id
     */
    @LayoutRes
    int value();
}
