/*
 * Maps an entity class to the JSON codec that converts it, so decoding and encoding share one
 * lookup. getDecoder and getEncoder each call getCodec and cast its result to the interface they
 * return, so for a given class the same kind of codec object answers both directions.
 */
package com.brivazo.common.synchronization.bluetooth.common.codec;

import com.application.taf.wear.commun.Metier.AOP;
import com.application.taf.wear.commun.Metier.AppInfo;
import com.application.taf.wear.commun.Metier.Etape;
import com.application.taf.wear.commun.Metier.Param;
import com.application.taf.wear.commun.Metier.Profil;
import com.application.taf.wear.commun.Metier.Sequence;
import com.application.taf.wear.commun.planification.Alerte;
import com.brivazo.common.codec.JsonAOPCodec;
import com.brivazo.common.codec.JsonAlerteCodec;
import com.brivazo.common.codec.JsonAppInfoCodec;
import com.brivazo.common.codec.JsonEtapeCodec;
import com.brivazo.common.codec.JsonParamCodec;
import com.brivazo.common.codec.JsonProfileCodec;
import com.brivazo.common.codec.JsonSequenceCodec;
import com.brivazo.common.codec.decoder.IDecoder;
import com.brivazo.common.codec.encoder.IEncoder;
import com.brivazo.common.synchronization.bluetooth.common.entity.Media;
import com.brivazo.common.synchronization.bluetooth.common.entity.WatchInfo;

public class BrivazoCodecContext implements ICodecContext {

    /**
     * Returns the JSON codec of the entity class, or null when the class has none.
     */
    @Override
    public IDecoder getDecoder(Class entityClass) {
        return (IDecoder) getCodec(entityClass);
    }

    @Override
    public IEncoder getEncoder(Class entityClass) {
        return (IEncoder) getCodec(entityClass);
    }

    /**
     * Compares with ==, so only the exact listed classes match; a subclass of Profil, for example,
     * falls through to null. Each call builds a fresh codec instance, so nothing is shared between
     * calls.
     */
    private Object getCodec(Class entityClass) {
        if (entityClass == Profil.class) return new JsonProfileCodec();
        if (entityClass == Sequence.class) return new JsonSequenceCodec();
        if (entityClass == Etape.class) return new JsonEtapeCodec();
        if (entityClass == Alerte.class) return new JsonAlerteCodec();
        if (entityClass == AOP.class) return new JsonAOPCodec();
        if (entityClass == Param.class) return new JsonParamCodec();
        if (entityClass == AppInfo.class) return new JsonAppInfoCodec();
        if (entityClass == Media.class) return new JsonMediaCodec();
        if (entityClass == WatchInfo.class) return new JsonWatchInfoCodec();
        // Unlisted classes return null, and the casts in getDecoder and getEncoder let null
        // through, so callers get null rather than an exception.
        return null;
    }
}
