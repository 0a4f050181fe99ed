package app.launch;

/**
 * State of a book added to the shelf from a web page; the shelf calls (PluginRely.addToBookShelf)
 * reset it to 0 when a new add starts.
 */
public class NoteUtils {

    public static int flag;
}
