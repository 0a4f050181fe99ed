package app.resource;

import android.webkit.MimeTypeMap;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Writes the HTTP replies with which book resources (images, styles, fonts inside a book) are
 * served to the page view.
 */
public class ResourceUtil {
    public static final String CRLF = "\r\n";

    /**
     * The MIME type for the path's extension; "application/octet-stream" when unknown.
     */
    public static String getContentType(String path) {
        String ext = "";
        int dot = path == null ? -1 : path.lastIndexOf('.');
        if (dot >= 0) {
            ext = path.substring(dot + 1).toLowerCase(Locale.US);
        }
        if (ext.equals("css")) {
            return "text/css";
        } else if (ext.equals("xhtml") || ext.equals("xht")) {
            return "application/xhtml+xml";
        } else if (ext.equals("htm") || ext.equals("html")) {
            return "text/html";
        } else if (ext.equals("svg")) {
            return "image/svg+xml";
        }
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        return type == null ? "application/octet-stream" : type;
    }

    /**
     * A 404 reply naming url; the stream is closed afterwards.
     */
    public static void writeError(OutputStream stream, String url) throws IOException {
        byte[] body = ("Not Found: " + url).getBytes("UTF-8");
        String header = "HTTP/1.1 404 Not Found" + CRLF
                + "Content-Type: text/plain; charset=utf-8" + CRLF
                + "Content-Length: " + body.length + CRLF
                + "Connection: close" + CRLF + CRLF;
        stream.write(header.getBytes("UTF-8"));
        stream.write(body);
        stream.flush();
        stream.close();
    }

    /**
     * The header of a 200 reply whose body of length bytes follows.
     */
    public static void writeHeader(OutputStream stream, int length, String mime) throws IOException {
        String header = "HTTP/1.1 200 OK" + CRLF
                + "Content-Type: " + mime + CRLF
                + "Content-Length: " + length + CRLF
                + "Accept-Ranges: bytes" + CRLF
                + "Connection: close" + CRLF + CRLF;
        stream.write(header.getBytes("UTF-8"));
    }

    /**
     * The header of a 206 reply carrying count bytes, from byteStart up to (not including)
     * byteEnd, of a resource of total bytes.
     */
    public static void writeRangeHeader(OutputStream stream, int count, String mime, int byteStart, int byteEnd,
                                        int total) throws IOException {
        String header = "HTTP/1.1 206 Partial Content" + CRLF
                + "Content-Type: " + mime + CRLF
                + "Content-Length: " + count + CRLF
                + "Content-Range: bytes " + byteStart + "-" + (byteEnd - 1) + "/" + total + CRLF
                + "Accept-Ranges: bytes" + CRLF
                + "Connection: close" + CRLF + CRLF;
        stream.write(header.getBytes("UTF-8"));
    }

    /**
     * The whole resource as a 200 reply when byteStart is negative, else the part from byteStart
     * up to byteEnd as a 206 reply; the output stream is closed afterwards, resStream is not.
     */
    public static void writeResource(OutputStream stream, InputStream resStream, String mime, int byteStart,
                                     int byteEnd) throws IOException {
        byte[] buffer = new byte[10240];
        int available = resStream.available();
        if (byteStart < 0) {
            // returns all data if no Range/Content-Range is need
            writeHeader(stream, available, mime);
            int n;
            while ((n = resStream.read(buffer)) > 0) {
                stream.write(buffer, 0, n);
            }
        } else {
            resStream.skip(byteStart);
            // The end is clamped to the size measured before skipping. For example, size 5000,
            // start 1000 and end 9000 gives end 5000 and 4000 bytes copied.
            if (byteEnd > available) {
                byteEnd = available;
            }
            int copyCount = byteEnd - byteStart;

            writeRangeHeader(stream, copyCount, mime, byteStart, byteEnd, available);

            while (copyCount > 0) {
                int n = resStream.read(buffer, 0, Math.min(buffer.length, copyCount));
                stream.write(buffer, 0, n);
                copyCount -= n;
            }
        }
        stream.flush();
        stream.close();
    }
}
