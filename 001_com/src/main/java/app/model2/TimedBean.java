/*
 * A serializable base bean with a long time value, which LabelBean and TextItemBean inherit.
 */
package app.model2;

import java.io.Serializable;

public class TimedBean implements Serializable {
    public long time;
    public TimedBean(){
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
