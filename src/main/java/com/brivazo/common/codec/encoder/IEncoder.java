/*
 * Generic contract that converts a value into an encoded form, possibly throwing any exception.
 */
package com.brivazo.common.codec.encoder;

public interface IEncoder<FROM, TO> {

    TO encode(FROM from) throws Exception;
}
