package app.fee;

/**
 * The fee state of the reading page's order panel.
 */
public class FeeData {

    /**
     * One fee notice: shown when status is 1, with its two lines of text.
     */
    public static class Item {
        public int status;
        public String firstText;
        public String secondText;
    }
}
