package app.codec;

import java.util.Comparator;

import org.apache.commons.codec.EncoderException;

/**
 * Orders objects by comparing their encoded forms rather than the objects themselves; one made
 * without an encoder compares the objects themselves.
 */
public class EncodingComparator implements Comparator
{
	public final StringEncoder encoder;

	public EncodingComparator()
	{
		this.encoder = null;
	}

	public EncodingComparator(StringEncoder encoder)
	{
		this.encoder = encoder;
	}

	@Override
	public int compare(Object obj1, Object obj2)
	{
		int result = 0;

		// If either encoding fails, the two objects compare as equal (0).
		try
		{
			// The encoded results (without an encoder, the objects themselves) must be Comparable,
			// or the cast throws.
			Comparable cmp1 = (Comparable) (encoder == null ? obj1 : encoder.encodeObject(obj1));
			result = cmp1.compareTo((Comparable) (encoder == null ? obj2 : encoder.encodeObject(obj2)));
		}
		catch (EncoderException ee)
		{
		}

		return result;
	}
}
