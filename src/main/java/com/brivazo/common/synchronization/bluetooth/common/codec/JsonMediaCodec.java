/*
 * Converts a Media entity to and from a JSONObject, storing file locations as path strings through
 * the helpers of AbstractJsonCodec. Null input gives null output in both directions.
 */
package com.brivazo.common.synchronization.bluetooth.common.codec;

import com.brivazo.common.codec.decoder.IJsonDecoder;
import com.brivazo.common.codec.encoder.IJsonEncoder;
import com.brivazo.common.synchronization.bluetooth.common.entity.Media;

import org.json.JSONObject;

public class JsonMediaCodec extends AbstractJsonCodec implements IJsonDecoder<Media>, IJsonEncoder<Media> {

    public static final String KEY_FILE = "file";
    public static final String KEY_HASH = "hash";
    public static final String KEY_SIZE = "size";
    public static final String KEY_TIMESTAMP = "fileTimestamp";
    public static final String KEY_DELETED = "deleted";
    public static final String KEY_REFERENCE_FILE = "referenceFile";
    public static final String KEY_REFERENCE_HASH = "referenceHash";

    @Override
    public Media decode(JSONObject json) throws Exception {
        // hash, size, fileTimestamp and deleted are read with getters that throw when the key is
        // missing, so they are required; file, referenceFile and referenceHash come back null when
        // absent.
        if (json == null) return null;

        //and now create it
        return new Media(
                decodeFile(json, KEY_FILE),
                json.getString(KEY_HASH),
                json.getLong(KEY_SIZE),
                json.getLong(KEY_TIMESTAMP),
                json.getBoolean(KEY_DELETED),
                decodeFile(json, KEY_REFERENCE_FILE),
                decodeString(json, KEY_REFERENCE_HASH)
        );
    }

    @Override
    public JSONObject encode(Media media) throws Exception {
        if (media== null) return null;

        JSONObject json = new JSONObject();
        encodeFile(json, KEY_FILE, media.file);
        json.put(KEY_HASH, media.hash);
        json.put(KEY_SIZE, media.size);
        json.put(KEY_TIMESTAMP, media.fileTimestamp);
        json.put(KEY_DELETED,media.deleted);
        encodeFile(json, KEY_REFERENCE_FILE, media.referenceFile);
        // encodeString writes nothing for a null or empty reference hash, and decodeString then
        // returns null, so an empty hash does not survive a round trip.
        encodeString(json, KEY_REFERENCE_HASH, media.referenceHash);
        return json;
    }
}
