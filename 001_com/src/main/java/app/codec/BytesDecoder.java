/*
 * Byte-array decoding contract on top of generic object decoding; failures throw DecoderException.
 */
package app.codec;

import org.apache.commons.codec.DecoderException;

public interface BytesDecoder
extends ObjectDecoder
{
	public byte[] decodeBytes(byte[] encoded)
	throws DecoderException;
}
