/*
 * Runtime-retained method annotation carrying a required test name string, readable through
 * reflection on the annotated method.
 */
package com.brivazo.common.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface TestName
{
    /**
     * @return the name of the test
     */
    String testName();
}
