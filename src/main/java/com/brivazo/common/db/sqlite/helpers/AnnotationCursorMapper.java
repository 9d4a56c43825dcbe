/*
 * Fills an existing bean from the Cursor's current row by reflection. Each field declared on the
 * bean's own class that carries the db Field annotation names a column. A setter name is built
 * from the Java field name, and the first matching one-argument declared method is called.
 * readColumnValue picks the Cursor getter from that method's parameter type. Inherited fields and
 * setters are not visited, and the cursor must already sit on a row.
 */
package com.brivazo.common.db.sqlite.helpers;

import android.database.Cursor;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class AnnotationCursorMapper<D> {

    public interface BeanValueAdapter<T>{
        T valueOf(Object obj, String columnName);
    }

    public interface CursorValueAdapter<T>{
        T valueOf(Cursor cursor, int columnIndex);
    }

    public interface ValueAdapter<B, C> extends BeanValueAdapter<B>, CursorValueAdapter<C>{}

    public AnnotationCursorMapper(){

    }

    public void processCursorToDto(Cursor cursor, D dto) throws Exception{
        Field[] localFields = dto.getClass().getDeclaredFields();


        if(localFields != null && localFields.length > 0) {

            for (Field localField : localFields) {

                com.brivazo.common.db.annotation.Field localAnnotationField = localField.getAnnotation(com.brivazo.common.db.annotation.Field.class);

                if (localAnnotationField != null) {

                    // A column name missing from the cursor makes this throw
                    // IllegalArgumentException, which aborts the mapping with earlier fields
                    // already set.
                    int columnIndex = cursor.getColumnIndexOrThrow(localAnnotationField.fieldName());
                    String setterName = "set";
                    // For a field named price this yields setPrice; only the first character is
                    // upper-cased.
                    setterName = setterName + localField.getName().toUpperCase().substring(0, 1) + localField.getName().substring(1);

                    // Only reference-typed fields reject a NULL column by throwing; for a
                    // primitive field the cursor getter still reads the NULL column.
                    if (!localField.getType().isPrimitive()) {
                        if (cursor.isNull(columnIndex)) {
                            throw new Exception("Field " + localField.getName() + " cannot be NULL.");
                        }
                    }

                    // The first declared method with this name and a single parameter wins, and
                    // getDeclaredMethods has no fixed order; if none matches, the field is
                    // silently left as it was.
                    for (Method setterMethod : dto.getClass().getDeclaredMethods()) {
                        if (setterMethod.getName().compareTo(setterName) == 0) {
                            int parameterCount = setterMethod.getParameterTypes().length;
                            if (parameterCount == 1) {
                                setterMethod.invoke(dto, readColumnValue(cursor, columnIndex, setterMethod.getParameterTypes()[0]));
                                break;
                            }
                        }
                    }
                }


            }
        }

    }

    /**
     * Chooses the Cursor getter from the setter's parameter type, boxed or primitive. Booleans
     * come from an integer column, so 0 gives false and 2 gives true. Every other type, including
     * String, falls through to getString.
     */
    private static Object readColumnValue(Cursor cursor, int columnIndex, Class<?> type) {
        if (type == int.class || type == Integer.class) return cursor.getInt(columnIndex);
        if (type == long.class || type == Long.class) return cursor.getLong(columnIndex);
        if (type == short.class || type == Short.class) return cursor.getShort(columnIndex);
        if (type == float.class || type == Float.class) return cursor.getFloat(columnIndex);
        if (type == double.class || type == Double.class) return cursor.getDouble(columnIndex);
        if (type == boolean.class || type == Boolean.class) return cursor.getInt(columnIndex) != 0;
        if (type == byte[].class) return cursor.getBlob(columnIndex);
        return cursor.getString(columnIndex);
    }

}
