/*
 * String encoding contract added to generic object encoding; failures throw EncoderException.
 */
package app.codec;

import org.apache.commons.codec.EncoderException;

public interface StringEncoder
extends ObjectEncoder
{
	public String encodeString(String source)
	throws EncoderException;
}
