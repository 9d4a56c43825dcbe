package com.brivazo.common.synchronization.bluetooth.common.codec;

import com.brivazo.common.codec.decoder.IDecoder;
import com.brivazo.common.codec.encoder.IEncoder;

public class BrivazoCodecContext implements ICodecContext {

    /**
     * Returns null for every entity class, so callers get no decoder or encoder from this context.
     */
    @Override
    public IDecoder getDecoder(Class entityClass) {
        return null;
    }

    @Override
    public IEncoder getEncoder(Class entityClass) {
        return null;
    }
}
