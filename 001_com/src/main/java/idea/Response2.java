package idea;

/**
 * A parsed answer of a BaseJsonLoader: the server's code and message and the data the loader read
 * from the body.
 */
public class Response2<T> {
    public int code;
    public String msg;
    public T data;

    public Response2() {
    }

    public Response2(int code, String msg, T data) {
        this.code = code;
        this.msg = msg;
        this.data = data;
    }
}
