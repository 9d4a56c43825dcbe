package com.brivazo.common.annotations;

import android.support.annotation.IdRes;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Spécifie que chaque champ annoté doit faire référence à un Widget dans le layout.
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface WidgetId
{
    /**
     * L'id utilisé pour trouver le widget associé au champ.
     *
     * @return une valeur à utiliser comme id ou 0
     */
    @IdRes
    int value() default 0;

    /**
     * Si non défini à false l'annotateur d'id lancera une exception si le widget ne peut etre trouvé.
     *
     * @return boolean
     */
    boolean exceptionMissing() default true;
}
