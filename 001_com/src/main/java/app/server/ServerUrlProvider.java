package app.server;

import com.torbedor.iReader.tools.LOG;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import app.resource.PageDataHolder;

/**
 * A small HTTP server on the loopback address that serves the open book's resources (pages,
 * images, audio) to the web view and the media player: a request for base + "/?path=..." is
 * answered by the current PageDataHolder, with byte ranges when it supports them.
 */
public class ServerUrlProvider implements Runnable {

    public static final String TAG = "ServerUrlProvider";

    public static final String HOST = "127.0.0.1";

    private static ServerUrlProvider instance;

    private ServerSocket serverSocket;

    private volatile PageDataHolder resourceProvider;

    /**
     * Starts listening on a free port the first time.
     */
    public static synchronized ServerUrlProvider getInstance() {
        if (instance == null) {
            instance = new ServerUrlProvider();
            instance.start(0);
        }
        return instance;
    }

    /**
     * @param port the port to listen on from now, 0 to keep the current one
     */
    public synchronized void setResourceProvider(PageDataHolder provider, int port) {
        this.resourceProvider = provider;
        if (port > 0 && port != getPort()) {
            stop();
            start(port);
        }
    }

    public synchronized int getPort() {
        return serverSocket == null ? -1 : serverSocket.getLocalPort();
    }

    /**
     * host:port, the part every url of this server contains.
     */
    public String getDomain() {
        return HOST + ":" + getPort();
    }

    public String getBaseUrl() {
        return "http://" + getDomain();
    }

    private synchronized void start(int port) {
        try {
            serverSocket = new ServerSocket(port, 16, InetAddress.getByName(HOST));
            Thread thread = new Thread(this, TAG);
            thread.setDaemon(true);
            thread.start();
        } catch (IOException e) {
            serverSocket = null;
            LOG.E(TAG, "start failed:" + e.getMessage());
        }
    }

    private synchronized void stop() {
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException e) {
            }
            serverSocket = null;
        }
    }

    @Override
    public void run() {
        ServerSocket socket;
        synchronized (this) {
            socket = serverSocket;
        }
        while (socket != null && !socket.isClosed()) {
            try {
                final Socket client = socket.accept();
                // A player opens several connections at once, for example to read ahead.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        serve(client);
                    }
                }, TAG + "-client").start();
            } catch (IOException e) {
                // The socket was closed by stop(), or accept failed: the loop checks again.
            }
        }
    }

    private void serve(Socket client) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(client.getInputStream(), "ISO-8859-1"));
            String requestLine = reader.readLine();
            if (requestLine == null) {
                return;
            }
            String[] parts = requestLine.split(" ");
            String target = parts.length > 1 ? parts[1] : "/";
            int byteStart = -1;
            int byteEnd = -1;
            String line;
            while ((line = reader.readLine()) != null && line.length() > 0) {
                int colon = line.indexOf(':');
                if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Range")) {
                    int[] range = parseRange(line.substring(colon + 1).trim());
                    if (range != null) {
                        byteStart = range[0];
                        byteEnd = range[1];
                    }
                }
            }
            OutputStream out = client.getOutputStream();
            PageDataHolder provider = resourceProvider;
            if (provider == null || !provider.isOpen()) {
                out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes("ISO-8859-1"));
                out.flush();
                return;
            }
            if (!provider.supportsRange()) {
                byteStart = -1;
            }
            // The provider writes the status line, headers and body, and closes the stream.
            provider.writeResource(out, getBaseUrl() + target, byteStart, byteEnd);
        } catch (Exception e) {
            LOG.E(TAG, "serve failed:" + e.getMessage());
        } finally {
            try {
                client.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * "bytes=100-199" gives {100, 200}: the end is exclusive. An open end gives Integer.MAX_VALUE,
     * which the provider cuts to the resource size.
     */
    private static int[] parseRange(String value) {
        if (!value.startsWith("bytes=")) {
            return null;
        }
        String spec = value.substring("bytes=".length());
        int dash = spec.indexOf('-');
        if (dash <= 0) {
            return null;
        }
        try {
            int start = Integer.parseInt(spec.substring(0, dash).trim());
            String end = spec.substring(dash + 1).trim();
            return new int[]{start, end.length() == 0 ? Integer.MAX_VALUE : Integer.parseInt(end) + 1};
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
