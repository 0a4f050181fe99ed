/*
 * Generic encoding contract from any object to any object, failing with EncoderException.
 */
package app.codec;

import org.apache.commons.codec.EncoderException;

public interface ObjectEncoder
{
	public Object encodeObject(Object source)
	throws EncoderException;
}
