/*
 * Converts WatchInfo to and from a JSONObject in which every field is optional. Decoding feeds
 * only the keys present into a WatchInfo.WatchInfoBuilder, whose untouched fields stay at their
 * no-value default. Encoding gathers each OptionalValue field into a map through its with callback
 * and wraps the map in a JSONObject. Both directions use the same key constants, so renaming one
 * changes what both sides read and write.
 */
package com.brivazo.common.synchronization.bluetooth.common.codec;

import com.brivazo.common.codec.decoder.IJsonDecoder;
import com.brivazo.common.codec.encoder.IJsonEncoder;
import com.brivazo.common.synchronization.bluetooth.common.entity.WatchInfo;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class JsonWatchInfoCodec extends AbstractJsonCodec implements IJsonDecoder<WatchInfo>, IJsonEncoder<WatchInfo> {

    //app info
    public static final String KEY_VERSION_CODE = "versionCode";//int
    public static final String KEY_VERSION_NAME = "versionName";//String

    //phone info
    public static final String KEY_MODEL = "model";        //String
    public static final String KEY_BRAND = "brand";        //String
    public static final String KEY_MANUFACTURER = "manufacturer";//String

    //phone android version info
    public static final String KEY_ANDROID_VERSION_NAME = "androidVersionName";
    public static final String KEY_ANDROID_API_LEVEL = "androidApiLevel";

    //screen dimensions
    public static final String KEY_SCREEN_WIDTH = "screenWidth";
    public static final String KEY_SCREEN_HEIGHT = "screenHeight";
    public static final String KEY_SCREEN_DPI = "screenDpi";

    /**
     * For example, a json of {"screenWidth":320} yields a WatchInfo with screenWidth 320 and every
     * other field without a value.
     */
    @Override
    public WatchInfo decode(JSONObject json) throws Exception {
        WatchInfo.WatchInfoBuilder builder = new WatchInfo.WatchInfoBuilder();
        // Integer fields are read with getInt and string fields with getString; an integer key
        // whose value cannot be read as a number makes getInt throw rather than being skipped.
        if (json.has(KEY_VERSION_CODE)) builder.versionCode(json.getInt(KEY_VERSION_CODE));
        if (json.has(KEY_VERSION_NAME)) builder.versionName(json.getString(KEY_VERSION_NAME));
        if (json.has(KEY_MODEL)) builder.model(json.getString(KEY_MODEL));
        if (json.has(KEY_BRAND)) builder.brand(json.getString(KEY_BRAND));
        if (json.has(KEY_MANUFACTURER)) builder.manufacturer(json.getString(KEY_MANUFACTURER));
        if (json.has(KEY_ANDROID_VERSION_NAME))
            builder.androidVersionName(json.getString(KEY_ANDROID_VERSION_NAME));
        if (json.has(KEY_ANDROID_API_LEVEL))
            builder.androidApiLevel(json.getInt(KEY_ANDROID_API_LEVEL));
        if (json.has(KEY_SCREEN_WIDTH)) builder.screenWidth(json.getInt(KEY_SCREEN_WIDTH));
        if (json.has(KEY_SCREEN_HEIGHT)) builder.screenHeight(json.getInt(KEY_SCREEN_HEIGHT));
        if (json.has(KEY_SCREEN_DPI)) builder.screenDpi(json.getInt(KEY_SCREEN_DPI));

        return builder.build();
    }

    @Override
    public JSONObject encode(WatchInfo entity) throws Exception {
        // The map is filled first and converted once at the end; the order of the with calls does
        // not matter because each writes a different key.
        Map<String, Object> map = new HashMap<>();

        entity.versionName.with(version -> map.put(KEY_VERSION_NAME, version));
        entity.versionCode.with(version -> map.put(KEY_VERSION_CODE, version));
        entity.model.with(model -> map.put(KEY_MODEL, model));
        entity.brand.with(brand -> map.put(KEY_BRAND, brand));
        entity.manufacturer.with(manufacturer -> map.put(KEY_MANUFACTURER, manufacturer));
        entity.androidVersionName.with(androidVersion -> map.put(KEY_ANDROID_VERSION_NAME,androidVersion));
        entity.androidApiLevel.with(androidApiLevel -> map.put(KEY_ANDROID_API_LEVEL, androidApiLevel));
        entity.screenWidth.with(width -> map.put(KEY_SCREEN_WIDTH, width));
        entity.screenHeight.with(height -> map.put(KEY_SCREEN_HEIGHT, height));
        entity.screenDpi.with(dpi -> map.put(KEY_SCREEN_DPI, dpi));

        // The JSONObject is built from the map, so its keys are exactly the ones the with
        // callbacks put there.
        JSONObject json = new JSONObject(map);
        return json;
    }
}
