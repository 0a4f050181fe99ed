package network;

/**
 * The answer of a blocking HttpClient call.
 */
public class HttpResponse {

    public int statusCode;

    public String body;

    public HttpResponse(int statusCode, String body) {
        this.statusCode = statusCode;
        this.body = body;
    }
}
