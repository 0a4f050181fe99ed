package app.codec;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class EncodingComparatorTest {

    @SuppressWarnings("unchecked")
    @Test
    public void withoutAnEncoderItSortsTheObjectsThemselves() {
        List<String> names = new ArrayList<>(Arrays.asList("pear", "apple", "fig"));
        Collections.sort(names, new EncodingComparator());
        assertEquals(Arrays.asList("apple", "fig", "pear"), names);
    }
}
