/*
 * A serializable base holding a content string and a title plus the inherited time; NoteBean
 * extends it with a note field.
 */
package app.model2;

public class TextItemBean extends TimedBean{

    public static final long SERIAL_VERSION=5421606314913410945L;
    public String content;
    public String title;
    public TextItemBean(){
    }

    public String getContent() {
        return content;
    }

    public String getTitle() {
        return title;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
