package app.log;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class BoundedLinkedListTest {

    @Test
    public void addDropsTheOldestWhenFull() {
        BoundedLinkedList<String> list = new BoundedLinkedList<>(3);
        list.addAll(Arrays.asList("a", "b", "c"));
        list.add("d");
        assertEquals(Arrays.asList("b", "c", "d"), list);
    }

    @Test
    public void addAllKeepsOnlyTheNewestCapacityItems() {
        BoundedLinkedList<String> list = new BoundedLinkedList<>(3);
        list.addAll(Arrays.asList("a", "b"));
        list.addAll(Arrays.asList("x", "y"));
        assertEquals(Arrays.asList("b", "x", "y"), list);
        list.addAll(Arrays.asList("1", "2", "3", "4"));
        assertEquals(Arrays.asList("2", "3", "4"), list);
    }
}
