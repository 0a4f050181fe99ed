/*
 * A text item that adds a note string to the inherited content, title and time.
 */
package app.model2;

public class NoteBean extends TextItemBean{
    public static final long SERIAL_VERSION=-594392571377366968L;
    public String note;
    public NoteBean(){
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }


}
