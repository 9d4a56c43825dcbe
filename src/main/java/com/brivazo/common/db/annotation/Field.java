/*
 * Annotation that tags a field with a column name, kept at runtime so reflection can read
 * fieldName.
 */
package com.brivazo.common.db.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Field {
    String fieldName();
}
