/*
 * Runs HTTPRequest against the JDK's built-in HTTP server on a loopback port, driving it as the
 * engine does: init, headers, execute, then waiting for the completion callback. The shadow
 * collects each body chunk passed to accumulateDataCallback. It also records the completion's user
 * value, status, error code, headers and calling thread, then releases a latch the test awaits.
 * The tests cover a POST with a 10,000-byte reply, a 404, a refused connection, and an HTTPS
 * server whose certificate has expired with the basic certificate check on.
 */
package com.ea.ironmonkey;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/** HTTPRequest against a server on 127.0.0.1, as the engine drives it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HTTPRequestTest.ShadowHTTPRequest.class})
public class HTTPRequestTest
{
    /** Records what the request hands the engine. */
    @Implements(HTTPRequest.class)
    public static class ShadowHTTPRequest
    {
        /**
         * Static so the test can read what the request's shadow saw; run resets these fields
         * before each request.
         */
        static ByteArrayOutputStream body;
        static String done;
        static Map<String, String> headers;
        static Thread thread;
        static CountDownLatch latch;

        @Implementation
        protected void accumulateDataCallback(long userPtr, byte[] data, int length)
        {
            // Only the first length bytes are appended, so chunks of any size join into the whole
            // body.
            body.write(data, 0, length);
        }

        @Implementation
        protected void requestCompleteCallback(long userPtr, int httpResponseCode, int errorCode, Map<String, String> h)
        {
            // Formatted as "userPtr status errorCode", for example "7 200 1".
            done = userPtr + " " + httpResponseCode + " " + errorCode;
            headers = h;
            thread = Thread.currentThread();
            // Counted down last, after every field is written, so the released test sees all of
            // them.
            latch.countDown();
        }
    }

    private HttpServer server;
    // Volatile because the server's handler thread writes it and the test thread reads it.
    private volatile String seen;
    private final byte[] big = new byte[10000];

    @Before
    public void serve() throws Exception
    {
        Arrays.fill(big, (byte) 'x');
        // Port 0 lets the system choose a free port, which run reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // Records the method, the URI with its query, the X-Game header and the request body,
            // separated by spaces. An empty body leaves a trailing space.
            seen = ex.getRequestMethod() + " " + ex.getRequestURI() + " " + ex.getRequestHeaders().getFirst("X-Game")
                    + " " + new String(ex.getRequestBody().readAllBytes());
            // getPath excludes the query, so "/ok?a=1" still takes the success branch.
            boolean ok = ex.getRequestURI().getPath().equals("/ok");
            ex.getResponseHeaders().add("X-Reply", "yes");
            byte[] out = ok ? big : "not here".getBytes();
            // The exact length is declared before the bytes are written.
            ex.sendResponseHeaders(ok ? 200 : 404, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
    }

    @After
    public void stop()
    {
        server.stop(0);
    }

    private void run(String method, String path, byte[] payload) throws InterruptedException
    {
        // Plain HTTP to this server, without the basic check.
        run(method, "http://127.0.0.1:" + server.getAddress().getPort() + path, payload, false);
    }

    private void run(String method, String url, byte[] payload, boolean basicSSLValidation) throws InterruptedException
    {
        // Cleared so that a request which never reaches the server leaves seen null.
        seen = null;
        ShadowHTTPRequest.body = new ByteArrayOutputStream();
        ShadowHTTPRequest.latch = new CountDownLatch(1);
        HTTPRequest request = new HTTPRequest();
        // 7 is the user value that comes back in the completion. Method, URL, payload and the
        // basic check follow it.
        request.init(7, method, url, payload, basicSSLValidation, true, 5);
        request.addHeader("X-Game", "ufc");
        if (basicSSLValidation)
        {
            // another request, without the check, is initialised before this one connects
            new HTTPRequest().init(8, method, url, payload, false, true, 5);
        }
        // execute does not wait for completion; the latch is awaited for up to 10 s.
        request.execute();
        assertTrue(ShadowHTTPRequest.latch.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void postSendsBodyAndReportsChunksThenStatusAndResult() throws Exception
    {
        run("POST", "/ok?a=1", "name=x".getBytes());
        assertEquals("POST /ok?a=1 ufc name=x", seen);
        // The completion arrives on a thread other than the test's.
        assertNotSame(Thread.currentThread(), ShadowHTTPRequest.thread);
        // All 10,000 bytes are reassembled from the chunks.
        assertTrue(Arrays.equals(big, ShadowHTTPRequest.body.toByteArray()));
        // status under httpResponseCode, Success (1) under errorCode
        assertEquals("7 200 1", ShadowHTTPRequest.done);
        // The JDK server rewrites header names to one leading capital with the rest lowercase, so
        // X-Reply arrives as X-reply.
        assertEquals("yes", ShadowHTTPRequest.headers.get("X-reply"));
    }

    @Test
    public void errorBodyIsReadAndFailureReported() throws Exception
    {
        run("GET", "/missing", new byte[0]);
        // The empty GET body leaves the trailing space.
        assertEquals("GET /missing ufc ", seen);
        // The error body is still delivered through accumulateDataCallback.
        assertEquals("not here", ShadowHTTPRequest.body.toString());
        assertEquals("7 404 3", ShadowHTTPRequest.done);

        // no server: no status, Failed
        stop();
        // With the server stopped the connection is refused, and the handler never runs.
        run("GET", "/ok", new byte[0]);
        assertEquals(null, seen);
        assertEquals("7 0 3", ShadowHTTPRequest.done);
    }

    @Test
    public void expiredCertificateClosesTheRequestWhenBasicValidationIsOn() throws Exception
    {
        // Turns logging on so the trust manager's message can be checked at the end.
        Logging.enableLogging();
        // the device's clock to today, so the certificate has expired on it
        ShadowSystemClock.advanceBy(Duration.ofMillis(System.currentTimeMillis() - ShadowSystem.currentTimeMillis()));
        KeyStore keys = KeyStore.getInstance("PKCS12");
        // Loads the keystore holding the expired certificate from the test resources.
        keys.load(getClass().getResourceAsStream("expired.p12"), "expired".toCharArray());
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, "expired".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(context));
        // This handler would set seen if any request got through.
        https.createContext("/", ex -> { seen = "reached"; ex.close(); });
        https.start();
        try
        {
            // The basic check is on for this request, while request 8 was initialised without it.
            run("GET", "https://127.0.0.1:" + https.getAddress().getPort() + "/ok", new byte[0], true);
        }
        finally
        {
            // The server is stopped even if run fails.
            https.stop(0);
        }
        // The handler was never reached and no body was delivered.
        assertEquals(null, seen);
        assertEquals(0, ShadowHTTPRequest.body.size());
        // closed by the check: no status, Cancelled
        assertEquals("7 0 2", ShadowHTTPRequest.done);
        // The rejection is logged with the BasicTrustManager prefix.
        assertTrue(ShadowLog.getLogsForTag("Osiris").stream()
                .anyMatch(log -> log.msg.startsWith("[BasicTrustManager] SSL Certificate expired!")));
    }
}
