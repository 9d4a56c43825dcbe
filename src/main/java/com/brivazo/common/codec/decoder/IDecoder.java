/*
 * Generic contract that turns one value into another; decoding may throw any exception.
 */
package com.brivazo.common.codec.decoder;

public interface IDecoder<FROM, TO> {

    TO decode(FROM from) throws Exception;
}
