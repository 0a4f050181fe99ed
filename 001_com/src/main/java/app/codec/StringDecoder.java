/*
 * String decoding contract added to generic object decoding; failures throw DecoderException.
 */
package app.codec;

import org.apache.commons.codec.DecoderException;

public interface StringDecoder
extends ObjectDecoder
{
	public String decode(String encoded)
	throws DecoderException;
}
