/*
 * Singleton that is built when the nested Holder class is first initialized.
 */
package instance;

public class DefaultInstance {

    public static final class Holder {
        public static final DefaultInstance INSTANCE = new DefaultInstance();
    }

}
