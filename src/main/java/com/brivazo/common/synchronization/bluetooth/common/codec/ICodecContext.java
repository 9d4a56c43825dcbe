/*
 * Declares the lookup from an entity class to its decoder and its encoder.
 */
package com.brivazo.common.synchronization.bluetooth.common.codec;

import com.brivazo.common.codec.decoder.IDecoder;
import com.brivazo.common.codec.encoder.IEncoder;

public interface ICodecContext {
    IDecoder getDecoder(Class entityClass);

    IEncoder getEncoder(Class entityClass);
}
