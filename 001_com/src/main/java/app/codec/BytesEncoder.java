/*
 * Byte-array encoding contract on top of generic object encoding; failures throw EncoderException.
 */
package app.codec;

import org.apache.commons.codec.EncoderException;

public interface BytesEncoder
extends ObjectEncoder
{
	public byte[] encodeBytes(byte[] bytes)
	throws EncoderException;
}
