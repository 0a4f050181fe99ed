/*
 * Holds a named toggle with a count, a position and an int state that is -1 when cleared, 0 once
 * pending, and read as done at 1; equality compares names only.
 */
package reader.state;

public class ToggleState {
    public static final String STATE_OFF = "0";
    public static final String STATE_ON = "2";

    public String name = "";
    public int count = 0;
    public int position = 0;
    public int state = -1;

    public void clear() {
        state = -1;
    }

    public void setPending() {
        state = 0;
    }

    public boolean isDone() {
        return state == 1;
    }

    public boolean isSet() {
        return state != -1;
    }

    /**
     * Unlike clear, this also zeroes count.
     */
    public void reset() {
        state = -1;
        count = 0;
    }

    @Override
    public boolean equals(Object obj) {
        return obj != null && this.name.equals(((ToggleState) obj).name);
    }
}
