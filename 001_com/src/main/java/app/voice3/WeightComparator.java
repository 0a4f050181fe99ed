/*
 * Orders listeners by ascending weight by subtracting their weights, and hands out increasing ids
 * from a static counter, the first being 2.
 */
package app.voice3;

import java.util.Comparator;

public class WeightComparator<I> implements Comparator<PlayerListener> {
    public static int counter = 1;

    public static int nextId() {
        return ++counter;
    }


    @Override
    public int compare(PlayerListener o1, PlayerListener o2) {
        return o1.getWeight() - o2.getWeight();
    }
}
