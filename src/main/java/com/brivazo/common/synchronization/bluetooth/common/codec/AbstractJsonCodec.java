package com.brivazo.common.synchronization.bluetooth.common.codec;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

/**
 * Helpers for subclasses that map one entity field to one JSON key. Most encoders skip null
 * values, and most decoders return null for absent keys, so optional fields round-trip as null.
 */
public class AbstractJsonCodec {

    /**
     * Stores getPath() as given, so a relative path is written as relative and decodeFile rebuilds
     * it the same way.
     */
    protected void encodeFile(JSONObject json, String key, File f) throws Exception {
        if (f != null) {
            json.put(key, f.getPath());
        }
    }

    protected File decodeFile(JSONObject json, String key) throws Exception {
        if (json.has(key)) {
            return new File(json.getString(key));
        }
        return null;
    }

    /**
     * Put the specified {@code String} in the {@code json} object only if the {@code String} is
     * neither null nor empty.
     *
     * @param json   JSONObject in which put the string
     * @param key    {@code String} key of the object
     * @param string {@code String} object which is encoded in {@code json}
     * @throws Exception
     */
    protected void encodeString(JSONObject json, String key, String string) throws Exception {
        // Empty strings are dropped as well as null ones, so decodeString returns null for a value
        // that was encoded as "".
        if (string != null && !string.isEmpty()) {
            json.put(key, string);
        }
    }

    /**
     * Decode the {@code String} object from {@code json}.
     *
     * @param json JSONObject in which the string is stored
     * @param key  {@code String} key of the object
     * @return The {@code String} that was in the {@code json} with the specified {@code key} or
     *         {@code null} if not present.
     */
    protected String decodeString(JSONObject json, String key) throws Exception {
        if (json.has(key)) {
            return json.getString(key);
        }
        return null;
    }

    /**
     * Decode the {@code Date} object from {@code json}.
     *
     * @param json JSONObject in which the Date is stored
     * @param key  {@code String} key of the object
     * @return The {@code Date} object that was in the {@code json} with the specified {@code key}
     *         or {@code null} if not present.
     */
    protected Date decodeDate(JSONObject json, String key) throws Exception {
        // The value is epoch milliseconds, the same long that encodeDate writes with getTime().
        if (json.has(key)) {
            return new Date(json.getLong(key));
        }
        return null;
    }

    /**
     * Encodes the specified {@code Date} in the {@code json} object only if the {@code Date} is not
     * null.
     *
     * @param json JSONObject in which put the Date
     * @param key  {@code String} key of the object
     *
     * @throws Exception
     */
    protected void encodeDate(JSONObject json, String key, Date date) throws Exception {
        if (date == null) {
            return;
        }
        json.put(key, date.getTime());
    }

    /**
     * Encodes the specified {@code boolean} in the {@code json} object.
     *
     * @param json JSONObject in which put the boolean
     * @param key  {@code String} key of the object
     * @throws Exception
     */
    protected void encodeBool(JSONObject json, String key, boolean value) throws Exception {
        json.put(key, value);
    }

    /**
     * Decode the {@code boolean} object from {@code json}.
     *
     * @param json JSONObject in which the boolean is stored
     * @param key  {@code String} key of the object
     * @return The {@code boolean} that was in the {@code json} with the specified {@code key}.
     */
    protected boolean decodeBool(JSONObject json, String key) throws Exception {
        // Unlike the other decoders there is no presence check, and the primitive return type
        // cannot express an absent key.
        return json.getBoolean(key);
    }

    /**
     * Encodes the specified {@code Integer} in the {@code json} object.
     *
     * @param json    JSONObject in which put the {@code Integer}
     * @param key     {@code String} key of the object
     * @param integer {@code Integer} value to be encoded with the specified {@code key}
     * @throws Exception
     */
    protected void encodeInteger(JSONObject json, String key, Integer integer) throws Exception {
        if (integer != null) {
            // The value is unboxed here, and decodeInteger boxes it again on the way back.
            json.put(key, integer.intValue());
        }
    }

    /**
     * Decode the {@code Integer} object from {@code json}.
     *
     * @param json JSONObject in which look for the {@code Integer}
     * @param key  {@code String} key of the object
     * @return The {@code Integer} that was in the {@code json} with the specified {@code key} or
     *         {@code null} if not present.
     */
    protected Integer decodeInteger(JSONObject json, String key) throws Exception {
        if (json.has(key)) {
            return json.getInt(key);
        }
        return null;
    }

    /**
     * Encodes the specified {@code Calendar} in the {@code json} object.
     *
     * @param json     JSONObject in which put the {@code Calendar}
     * @param key      {@code String} key of the object
     * @param calendar {@code Calendar} object to be encoded with the specified {@code key}. This
     *                 value is not encoded if it is {@code null}
     * @throws Exception
     */
    protected void encodeCalendar(JSONObject json, String key, Calendar calendar) throws Exception {
        if (calendar != null) {
            // A new SimpleDateFormat is built on each call because that class is not thread-safe
            // and must not be shared. The pattern uses the default time zone and has no
            // milliseconds, and decodeCalendar depends on this exact layout.
            json.put(key, new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(calendar.getTime()));
        }
    }

    /**
     * Decode the {@code Calendar} object from {@code json}.
     *
     * @param json JSONObject in which the {@code Calendar} should be stored.
     * @param key  {@code String} key of the object
     * @return The {@code Calendar} that was in the {@code json} with the specified {@code key} or
     *         {@code null} if not present.
     */
    protected Calendar decodeCalendar(JSONObject json, String key) throws Exception {
        if (json.has(key)) {
            // The string must have at least 19 characters in the "yyyy/MM/dd HH:mm:ss" layout, or
            // substring throws.
            String calendarStr = json.getString(key);

            // These fixed offsets match the encodeCalendar pattern: 0-4 is yyyy, 5-7 MM, 8-10 dd,
            // 11-13 HH, 14-16 mm and 17-19 ss. The separators are skipped, not checked.
            String yearStr = calendarStr.substring(0, 4);
            String monthStr = calendarStr.substring(5, 7);
            String dayStr = calendarStr.substring(8, 10);
            String hourStr = calendarStr.substring(11, 13);
            String minStr = calendarStr.substring(14, 16);
            String secondStr = calendarStr.substring(17, 19);

            // getInstance() uses the default time zone and the current time, so every field,
            // milliseconds included, is overwritten below.
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.YEAR, Integer.parseInt(yearStr));
            // Calendar months are zero-based, so the text "03" becomes month 2.
            cal.set(Calendar.MONTH, Integer.parseInt(monthStr) - 1);
            cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(dayStr));
            cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hourStr));
            cal.set(Calendar.MINUTE, Integer.parseInt(minStr));
            cal.set(Calendar.SECOND, Integer.parseInt(secondStr));
            // The encoded text has no milliseconds, and without this the current time's
            // milliseconds would leak in.
            cal.set(Calendar.MILLISECOND, 0);

            return cal;
        }
        return null;
    }

    /**
     * Returns the text after the last '/', or null for null, empty or trailing-slash input.
     * "a/b/c.png" gives "c.png", "c.png" is returned unchanged, and "dir/" gives null. Only '/'
     * counts as a separator.
     */
    protected String fileNameOnly(String filepath) {
        if (filepath == null) return null;
        else if (filepath.isEmpty()) return null;

        int pos = filepath.lastIndexOf('/');
        if (pos >= 0) filepath = filepath.substring(pos + 1);

        if (filepath == null || filepath.isEmpty()) return null;
        else return filepath;
    }
}
