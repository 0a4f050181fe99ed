/*
 * A serializable record that holds a text label along with the inherited time.
 */
package app.model2;

public class LabelBean extends TimedBean{

    public static final long SERIAL_VERSION=2326480369944042677L;

    public String label;

    public LabelBean(){
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
