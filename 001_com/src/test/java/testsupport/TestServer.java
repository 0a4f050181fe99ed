package testsupport;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedKeyManager;

import net.jalvovia.HttpUtils;
import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HeldCertificate;

import org.junit.rules.ExternalResource;

/**
 * A local server that answers every request the app sends to its hosts (any host ending in
 * ".example", http or https, whatever URL.java, DgConfig or a server response named), so tests
 * never reach the outside. Use it as a JUnit rule in a Robolectric test:
 *
 * <pre>
 * &#64;Rule public final TestServer server = new TestServer();
 *
 * server.enqueue("/zybk/api/sys/upappad", new MockResponse().setBody("{\"code\":0,\"body\":{}}"));
 * ... drive the app (start the activity, click, call the presenter) ...
 * RecordedRequest request = server.awaitRequest("/zybk/api/sys/upappad"); // waits up to 10 s
 * HttpUrl url = TestServer.url(request);   // the URL the app asked for, host and query included
 * url.queryParameter("usr"); request.getMethod(); request.getBody().readUtf8(); ...
 * </pre>
 *
 * Responses: enqueue(pathPrefix, response) answers the next request whose URL path (and query,
 * as sent: "/zybk/api/sys/conf?name=domain" tells that request from its siblings) starts with
 * pathPrefix (each queued response is used once); enqueue(response) answers the next request that
 * no path queue matched; enqueue(pathPrefix, response, gate) holds that answer back until the test
 * opens the gate (gate.countDown()), as a slow network would, so "meanwhile" is an event, not an
 * amount of time. Anything else gets 404 with an empty body, as an absent server page would, so
 * the app's error paths run for the many background requests a test does not care about.
 * requests() lists everything recorded, in arrival order. The app hears the answer on an OkHttp
 * thread; what it posts to the main thread runs when the test idles the main looper
 * (shadowOf(Looper.getMainLooper()).idle()), so poll: await, idle, check. awaitCallsDone() waits
 * for the app's OkHttp callbacks to return.
 *
 * How it reaches the app without touching main code: while the rule is active the JVM default
 * ProxySelector sends *.example URLs to two local MockWebServers (http as a plain proxy, https
 * through a CONNECT tunnel into TLS with a certificate made for the tunnel's host by a test root
 * CA), and the default trust store (javax.net.ssl.trustStore, read by the Conscrypt trust manager
 * Robolectric installs) holds only that root. OkHttp reads both when a client is built, so the
 * rule also drops net.jalvovia.HttpUtils' shared client before and after each test: the app builds
 * it again on its next request. HttpURLConnection (image loads) uses the same proxy selector.
 */
public final class TestServer extends ExternalResource {

    private static final long WAIT_MILLIS = 10_000;

    /** Kept so the quieter level holds: MockWebServer logs every request at INFO otherwise. */
    private static final Logger SERVER_LOG = Logger.getLogger(MockWebServer.class.getName());

    private static HeldCertificate root;
    private static File trustStore;

    private final Map<String, Deque<MockResponse>> byPath = new LinkedHashMap<String, Deque<MockResponse>>();
    private final Deque<MockResponse> anyPath = new LinkedList<MockResponse>();
    private final Map<MockResponse, CountDownLatch> gates = new IdentityHashMap<MockResponse, CountDownLatch>();
    private final List<RecordedRequest> recorded = new ArrayList<RecordedRequest>();
    private final ThreadLocal<String> tunnelHost = new ThreadLocal<String>();
    private final Map<String, HeldCertificate> hostCertificates = new ConcurrentHashMap<String, HeldCertificate>();

    private MockWebServer http;
    private MockWebServer https;
    private ProxySelector previousSelector;
    private SSLSocketFactory previousHttpsFactory;
    private String[] previousTrustProperties;

    /** Answers the next request whose URL path and query start with pathPrefix. */
    public synchronized void enqueue(String pathPrefix, MockResponse response) {
        Deque<MockResponse> queue = byPath.get(pathPrefix);
        if (queue == null) {
            queue = new LinkedList<MockResponse>();
            byPath.put(pathPrefix, queue);
        }
        queue.add(response);
    }

    /** As enqueue(pathPrefix, response), the answer sent only once gate is open. */
    public synchronized void enqueue(String pathPrefix, MockResponse response, CountDownLatch gate) {
        enqueue(pathPrefix, response);
        gates.put(response, gate);
    }

    /** Answers the next request that no path queue matched. */
    public synchronized void enqueue(MockResponse response) {
        anyPath.add(response);
    }

    /** All requests received so far (CONNECT tunnels left out), in arrival order. */
    public synchronized List<RecordedRequest> requests() {
        return new ArrayList<RecordedRequest>(recorded);
    }

    /**
     * The first request whose URL path and query start with pathPrefix, waiting up to 10 s for it (the
     * main looper is not run meanwhile); null when none came.
     */
    public RecordedRequest awaitRequest(String pathPrefix) throws InterruptedException {
        return awaitRequest(pathPrefix, null, null);
    }

    /**
     * As awaitRequest(pathPrefix), for the first such request whose query parameter name has the
     * given value (the app asks one path for several things, e.g. ?name=domain).
     */
    public synchronized RecordedRequest awaitRequest(String pathPrefix, String name, String value) throws InterruptedException {
        long end = System.currentTimeMillis() + WAIT_MILLIS;
        while (true) {
            for (RecordedRequest request : recorded) {
                HttpUrl url = url(request);
                if (pathAndQuery(url).startsWith(pathPrefix) && (name == null || value.equals(url.queryParameter(name)))) {
                    return request;
                }
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return null;
            }
            wait(left);
        }
    }

    /**
     * Waits up to 10 s until the app's shared OkHttp client has no call queued or running, that
     * is until the app's callbacks for the answers sent so far have returned (for checks that an
     * answer changed nothing).
     */
    public void awaitCallsDone() throws InterruptedException {
        okhttp3.Dispatcher dispatcher = HttpUtils.createClient().dispatcher();
        long end = System.currentTimeMillis() + WAIT_MILLIS;
        while (dispatcher.runningCallsCount() + dispatcher.queuedCallsCount() > 0) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("calls still running: " + dispatcher.runningCalls());
            }
            Thread.sleep(10);
        }
    }

    private static String pathAndQuery(HttpUrl url) {
        return url.encodedQuery() == null ? url.encodedPath() : url.encodedPath() + "?" + url.encodedQuery();
    }

    /** The URL the app requested: absolute in a proxied http request line, Host plus path for https. */
    public static HttpUrl url(RecordedRequest request) {
        String target = request.getRequestLine().split(" ")[1];
        if (target.startsWith("http://") || target.startsWith("https://")) {
            return HttpUrl.get(target);
        }
        return HttpUrl.get("https://" + request.getHeader("Host") + target);
    }

    private synchronized MockResponse answer(RecordedRequest request) {
        recorded.add(request);
        notifyAll();
        String path = pathAndQuery(url(request));
        for (Map.Entry<String, Deque<MockResponse>> entry : byPath.entrySet()) {
            if (path.startsWith(entry.getKey()) && !entry.getValue().isEmpty()) {
                return entry.getValue().poll();
            }
        }
        if (!anyPath.isEmpty()) {
            return anyPath.poll();
        }
        return new MockResponse().setResponseCode(404);
    }

    /** The answer, once its gate (if it has one) is open. */
    private MockResponse whenOpen(MockResponse response) throws InterruptedException {
        CountDownLatch gate;
        synchronized (this) {
            gate = gates.get(response);
        }
        if (gate != null) {
            gate.await();
        }
        return response;
    }

    @Override
    protected void before() throws Throwable {
        SERVER_LOG.setLevel(Level.WARNING);
        setUpTrust();
        http = new MockWebServer();
        http.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                return whenOpen(answer(request));
            }
        });
        https = new MockWebServer();
        // Conscrypt, which Robolectric puts first: the JDK's own TLS fails to start beside it.
        SSLContext serverContext = SSLContext.getInstance("TLS");
        serverContext.init(new KeyManager[] {new HostKeyManager()}, null, null);
        https.useHttps(serverContext.getSocketFactory(), true);
        https.setProtocolNegotiationEnabled(false);
        https.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                if ("CONNECT".equals(request.getMethod())) {
                    // The TLS handshake follows on this thread: its certificate names this host.
                    String authority = request.getRequestLine().split(" ")[1];
                    tunnelHost.set(authority.substring(0, authority.lastIndexOf(':')));
                    return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
                }
                return whenOpen(answer(request));
            }

            @Override
            public MockResponse peek() {
                // Read before each tunnel request: the CONNECT ends the tunnel and TLS starts.
                return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
            }
        });
        http.start();
        https.start();

        previousSelector = ProxySelector.getDefault();
        final Proxy httpProxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(http.getHostName(), http.getPort()));
        final Proxy httpsProxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(https.getHostName(), https.getPort()));
        final ProxySelector outside = previousSelector;
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                String host = uri.getHost();
                if (host != null && (host.endsWith(".example") || host.equals("example"))) {
                    return Collections.singletonList("https".equalsIgnoreCase(uri.getScheme()) ? httpsProxy : httpProxy);
                }
                return outside != null ? outside.select(uri) : Collections.singletonList(Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });

        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init((KeyStore) null);
        SSLContext clientContext = SSLContext.getInstance("TLS");
        clientContext.init(null, trust.getTrustManagers(), null);
        previousHttpsFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(clientContext.getSocketFactory());

        dropSharedClient();
    }

    @Override
    protected void after() {
        synchronized (this) {
            // Answers still held back go out, so the servers can stop.
            for (CountDownLatch gate : gates.values()) {
                while (gate.getCount() > 0) {
                    gate.countDown();
                }
            }
        }
        ProxySelector.setDefault(previousSelector);
        HttpsURLConnection.setDefaultSSLSocketFactory(previousHttpsFactory);
        restoreProperty("javax.net.ssl.trustStore", previousTrustProperties[0]);
        restoreProperty("javax.net.ssl.trustStoreType", previousTrustProperties[1]);
        restoreProperty("javax.net.ssl.trustStorePassword", previousTrustProperties[2]);
        dropSharedClient();
        shutdown(http);
        shutdown(https);
    }

    /**
     * Stops server once the threads of its connections have ended, which on a loaded machine can
     * take longer than the 5 s that one shutdown() waits (it then throws, and can be asked again).
     */
    private static void shutdown(MockWebServer server) {
        for (int tries = 1; ; tries++) {
            try {
                server.shutdown();
                return;
            } catch (IOException e) {
                if (tries == 6) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    private void setUpTrust() throws Exception {
        synchronized (TestServer.class) {
            if (root == null) {
                root = new HeldCertificate.Builder().certificateAuthority(0).build();
                KeyStore store = KeyStore.getInstance("PKCS12");
                store.load(null, null);
                store.setCertificateEntry("test-root", root.certificate());
                trustStore = File.createTempFile("testserver-trust", ".p12");
                trustStore.deleteOnExit();
                OutputStream out = new FileOutputStream(trustStore);
                try {
                    store.store(out, "testserver".toCharArray());
                } finally {
                    out.close();
                }
            }
        }
        previousTrustProperties = new String[] {System.getProperty("javax.net.ssl.trustStore"),
                System.getProperty("javax.net.ssl.trustStoreType"), System.getProperty("javax.net.ssl.trustStorePassword")};
        System.setProperty("javax.net.ssl.trustStore", trustStore.getPath());
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("javax.net.ssl.trustStorePassword", "testserver");
    }

    private static void restoreProperty(String name, String value) {
        if (value == null) {
            System.clearProperty(name);
        } else {
            System.setProperty(name, value);
        }
    }

    /** HttpUtils builds its client once and keeps it; the app builds a new one on its next request. */
    private static void dropSharedClient() {
        try {
            for (String name : new String[] {"sharedClient", "boundClient"}) {
                Field field = HttpUtils.class.getDeclaredField(name);
                field.setAccessible(true);
                synchronized (HttpUtils.class) {
                    field.set(null, null);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Serves, for the host of the tunnel being opened, a certificate (EC key) the test root signs. */
    private final class HostKeyManager extends X509ExtendedKeyManager {

        private HeldCertificate forHost(String host) {
            HeldCertificate certificate = hostCertificates.get(host);
            if (certificate == null) {
                certificate = new HeldCertificate.Builder().addSubjectAlternativeName(host).signedBy(root).build();
                hostCertificates.put(host, certificate);
            }
            return certificate;
        }

        @Override
        public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
            return keyType.startsWith("EC") ? tunnelHost.get() : null;
        }

        @Override
        public String chooseEngineServerAlias(String keyType, Principal[] issuers, SSLEngine engine) {
            return keyType.startsWith("EC") ? tunnelHost.get() : null;
        }

        @Override
        public X509Certificate[] getCertificateChain(String alias) {
            return new X509Certificate[] {forHost(alias).certificate(), root.certificate()};
        }

        @Override
        public PrivateKey getPrivateKey(String alias) {
            return forHost(alias).keyPair().getPrivate();
        }

        @Override
        public String[] getServerAliases(String keyType, Principal[] issuers) {
            return null;
        }

        @Override
        public String[] getClientAliases(String keyType, Principal[] issuers) {
            return null;
        }

        @Override
        public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
            return null;
        }
    }
}
