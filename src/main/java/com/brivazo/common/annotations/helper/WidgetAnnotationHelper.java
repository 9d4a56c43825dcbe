/*
 * Uses reflection to bind the owner's @WidgetId fields to views found inside the given view. Only
 * fields declared directly on the owner's runtime class are scanned, not inherited ones. The view
 * must already contain the widgets, because each lookup is findViewById on it.
 */
package com.brivazo.common.annotations.helper;

import android.support.annotation.NonNull;
import android.view.View;

import com.brivazo.common.annotations.WidgetId;

import java.lang.reflect.Field;

public class WidgetAnnotationHelper
{
    public static void process(@NonNull Object owner, @NonNull View view)
    {
        Class<?> clazz = owner.getClass();
        for (Field field : clazz.getDeclaredFields())
        {
            final WidgetId annotation = field.getAnnotation(WidgetId.class);
            if (annotation != null)
            {
                try
                {
                    boolean isAccessible = field.isAccessible();
                    field.setAccessible(true);
                    // A nonzero value is used as the id directly; zero falls through to looking up
                    // an id resource named exactly like the field.
                    if (annotation.value() != 0)
                    {
                        View widget = view.findViewById(annotation.value());
                        if (widget == null && annotation.exceptionMissing())
                        {
                            throw new RuntimeException("Widget for field not found : " + clazz.getName() + "." + field.getName());
                        }
                        // With exceptionMissing false, a missing widget still overwrites the field
                        // with null; a widget whose type doesn't fit the field makes set throw an
                        // unchecked IllegalArgumentException, which is not caught below.
                        field.set(owner, widget);
                    } else
                    {
                        //Essai de deviner l'id du widget en se basant sur le nom
                        int id = view.getResources()
                                     .getIdentifier(field.getName(), "id", view.getContext()
                                                                               .getPackageName());

                        // getIdentifier returns 0 when no id resource has that name; e.g. a field
                        // called saveButton needs an id resource named saveButton.
                        if (id != 0)
                        {
                            if (view.findViewById(id) == null && annotation.exceptionMissing())
                            {
                                throw new RuntimeException("Widget for field not found : " + clazz.getName() + "." + field.getName());
                            }
                            field.set(owner, view.findViewById(id));
                        } else
                        {
                            // When no id resource exists and exceptionMissing is false, the field
                            // keeps whatever value it already had.
                            if (annotation.exceptionMissing())
                            {
                                throw new RuntimeException("Widget for field not found : " + clazz.getName() + "." + field.getName() + " expected identifier : " + field.getName());
                            }
                        }

                    }
                    field.setAccessible(isAccessible);
                } catch (IllegalAccessException e)
                {
                    //not possible
                }
            }
        }
    }
}
