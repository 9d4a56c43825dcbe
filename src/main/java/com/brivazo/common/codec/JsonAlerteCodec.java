/*
 * Converts an Alerte to and from a JSON object with French key names, covering its seven
 * per-weekday flags, timing fields and profile and sequence links. Decode reads the optional
 * integers ID, Version, profilId and sequenceId only when their key exists, and encode writes them
 * only when they are non-null. Every other field is required on decode. Encode also nests the
 * alert's AOP values as a JSONArray built by JsonAOPCodec.
 */
package com.brivazo.common.codec;

import com.application.taf.wear.commun.Metier.AOP;
import com.application.taf.wear.commun.planification.Alerte;
import com.brivazo.common.codec.decoder.IJsonDecoder;
import com.brivazo.common.codec.encoder.IJsonEncoder;
import com.brivazo.common.synchronization.bluetooth.common.codec.AbstractJsonCodec;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonAlerteCodec  extends AbstractJsonCodec implements IJsonDecoder<Alerte>, IJsonEncoder<Alerte>{

	public static final String KEY_ID = "ID";
	public static final String KEY_SCHEDULE_ON_MONDAY = "ValableLundi";
	public static final String KEY_SCHEDULE_ON_TUESDAY = "ValableMardi";
	public static final String KEY_SCHEDULE_ON_WEDNESDAY = "ValableMercredi";
	public static final String KEY_SCHEDULE_ON_THURSDAY = "ValableJeudi";
	public static final String KEY_SCHEDULE_ON_FRIDAY = "ValableVendredi";
	public static final String KEY_SCHEDULE_ON_SATURDAY = "ValableSamedi";
	public static final String KEY_SCHEDULE_ON_SUNDAY = "ValableDimanche";

	@Override
	public Alerte decode(JSONObject jsonObject) throws Exception{

		// Absent Version or ID keys become null; the getBoolean, getInt and getString calls below
		// throw JSONException instead when their key is missing.
		Integer version = jsonObject.has("Version") ? jsonObject.getInt("Version") : null;
		Integer id = jsonObject.has(KEY_ID) ? jsonObject.getInt(KEY_ID) : null;
		// Arguments are positional and must line up with the Alerte constructor; PresenceSynopte
		// is written from getPresence24 on encode.
		Alerte alerte = new Alerte(
				id,
				decodeCalendar(jsonObject, "Debut"),
				jsonObject.getBoolean(KEY_SCHEDULE_ON_MONDAY),
				jsonObject.getBoolean(KEY_SCHEDULE_ON_TUESDAY),
				jsonObject.getBoolean(KEY_SCHEDULE_ON_WEDNESDAY),
				jsonObject.getBoolean(KEY_SCHEDULE_ON_THURSDAY),
				jsonObject.getBoolean(KEY_SCHEDULE_ON_FRIDAY),
				jsonObject.getBoolean(KEY_SCHEDULE_ON_SATURDAY),
				jsonObject.getBoolean(KEY_SCHEDULE_ON_SUNDAY),
				jsonObject.getString("Message"),
				jsonObject.getBoolean("Actif"),
				jsonObject.getBoolean("PresenceSynopte"),
				jsonObject.getInt("Delai"),
				version,
				jsonObject.getString("Guid"),
				jsonObject.getString("TypeOccurence"),
				decodeCalendar(jsonObject, "JourFixe"),
				jsonObject.getInt("DelaiFixe"),
                jsonObject.getBoolean("SonActif"),
                jsonObject.getInt("SemaineType")
		);

		if (jsonObject.has("profilId")) {
			alerte.setProfilId(jsonObject.getInt("profilId"));
		}
		// optString returns a default instead of throwing, so profilUUID and sequenceUUID may be
		// absent from the input.
		alerte.setProfilUUID(jsonObject.optString("profilUUID"));


        if (jsonObject.has("sequenceId")) {
            alerte.setSequenceId(jsonObject.getInt("sequenceId"));
        }
        alerte.setSequenceUUID(jsonObject.optString("sequenceUUID"));


        jsonObject.has("AOPs");


		return alerte;
	}

	@Override
	public JSONObject encode(Alerte obj)throws Exception{
		JSONObject result = new JSONObject();
		if (obj.getId() != null) {
			// The ID goes out as a decimal string; getInt on decode parses numeric strings, so
			// "12" reads back as 12.
			result.put(KEY_ID, Integer.toString(obj.getId()));
		}
		encodeCalendar(result, "Debut", obj.getDebut());
		result.put(KEY_SCHEDULE_ON_MONDAY, obj.is_EstActifLundi());
		result.put(KEY_SCHEDULE_ON_TUESDAY, obj.is_EstActifMardi());
		result.put(KEY_SCHEDULE_ON_WEDNESDAY, obj.is_EstActifMercredi());
		result.put(KEY_SCHEDULE_ON_THURSDAY, obj.is_EstActifJeudi());
		result.put(KEY_SCHEDULE_ON_FRIDAY, obj.is_EstActifVendredi());
		result.put(KEY_SCHEDULE_ON_SATURDAY, obj.is_EstActifSamedi());
		result.put(KEY_SCHEDULE_ON_SUNDAY, obj.is_EstActifDimanche());
		result.put("Message", obj.getMessage());
		result.put("Actif", obj.is_EstActif());
		result.put("PresenceSynopte", obj.getPresence24());
		result.put("Delai", obj.getDelai());
		if (obj.getVersion() != null) {
			result.put("Version", obj.getVersion().intValue());
		}
		result.put("Guid", obj.Guid());
		result.put("TypeOccurence", obj.getTypeOccurence());
		encodeCalendar(result, "JourFixe", obj.getDateJourFixe());
		result.put("DelaiFixe", obj.getDelaiJourFixe());
		if (obj.getProfilId() != null) {
			result.put("profilId", obj.getProfilId().intValue());
		}
		// org.json removes a key when it is put with null, so a null profilUUID or sequenceUUID
		// produces no key at all.
		result.put("profilUUID", obj.getProfilUUID());
        if (obj.getSequenceId() != null) {
            result.put("sequenceId", obj.getSequenceId().intValue());
        }
        result.put("SonActif", obj.isSonActif());
        result.put("sequenceUUID", obj.getSequenceUUID());
        result.put("SemaineType", obj.getTypeSemaine());
		// AOPs are written only for a non-null, non-empty map; each map value, not its key, is
		// encoded by one JsonAOPCodec instance into the array, in values() iteration order.
		if (obj.getAOPs() != null && obj.getAOPs().size() > 0) {
			JSONArray lstAOPs = new JSONArray();
			JsonAOPCodec encodeurAOP = new JsonAOPCodec();
			for (AOP aop : obj.getAOPs().values()) {
				lstAOPs.put(encodeurAOP.encode(aop));
			}
			result.put("AOPs", lstAOPs );
		}
		return result;
	}

}
