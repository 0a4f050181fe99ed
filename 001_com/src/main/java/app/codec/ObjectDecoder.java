/*
 * Generic decoding contract from any object to any object, failing with DecoderException.
 */
package app.codec;

import org.apache.commons.codec.DecoderException;

public interface ObjectDecoder
{
	public Object decodeObject(Object source)
	throws DecoderException;
}
