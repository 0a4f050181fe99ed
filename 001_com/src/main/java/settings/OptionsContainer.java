/*
 * Declares Options, a plain holder of a name, a flag, an integer range, a step and a ratio.
 */
package settings;

public interface OptionsContainer {

    class Options {
        public String name;

        public boolean enabled;

        public int minValue, maxValue;

        public int step;

        public float ratio;
    }

}
