/*
 * Drives HttpRequestTask against a bare loopback socket server that answers each connection with a
 * canned raw HTTP reply. The handler records every callback into events, so each test can assert
 * on the exact order of the callbacks. run calls execute synchronously on the test thread and then
 * idles the main looper, so callbacks posted there are delivered before any assertion. The result
 * codes are checked as the numbers each case expects, next to the matching failure event.
 */
package com.zentero.framework.http;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpGet;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestTaskTest {
    /**
     * Each test gets a fresh list because JUnit creates a new instance of the class for every test
     * method.
     */
    private final List<String> events = new ArrayList<String>();
    private final HttpResponseHandler handler = new HttpResponseHandler() {
        @Override public void onStart() { events.add("start"); }
        @Override public void onSuccess(Header[] headers, Object body) { events.add("success " + body); }
        @Override public void onFailure(int cause) { events.add("failure " + cause); }
        @Override public void onRetry(int retryCount, Exception e) { events.add("retry " + retryCount); }
        @Override public void onCancel() { events.add("cancel"); }
        @Override public void onFinish() { events.add("finish"); }
    };
    private ServerSocket server;

    @After
    public void tearDown() throws IOException {
        // Closing the socket makes the server thread's blocked accept throw, and that exception
        // ends the thread.
        if (server != null) server.close();
    }

    /**
     * headers must end each header line with \r\n, since only one blank \r\n follows them. For
     * example, a 10-byte body with no headers gives "HTTP/1.1 200 OK\r\nContent-Length:
     * 10\r\nConnection: close\r\n\r\n" followed by the body.
     */
    private static byte[] reply(String status, String headers, byte[] body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(("HTTP/1.1 " + status + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n"
                + headers + "\r\n").getBytes());
        out.writeBytes(body);
        return out.toByteArray();
    }

    /** A plain socket server: each connection gets one read, then the next reply; null drops it. */
    private String serve(final byte[]... replies) throws IOException {
        // Port 0 lets the system pick a free port, with a backlog of 10, bound to loopback only.
        server = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
        new Thread() {
            @Override
            public void run() {
                for (int i = 0; ; i++) {
                    try (Socket socket = server.accept()) {
                        // A single read of up to 8192 bytes is taken as the whole request, and it
                        // is never parsed.
                        socket.getInputStream().read(new byte[8192]);
                        // The index is capped at the last reply. With two replies, the third and
                        // later connections all get replies[1].
                        byte[] r = replies[Math.min(i, replies.length - 1)];
                        // A null reply closes the socket without writing anything, so the client
                        // sees a dropped connection.
                        if (r != null) socket.getOutputStream().write(r);
                    } catch (IOException e) {
                        // Any IOException, including one from a single connection, ends the server
                        // thread for good.
                        return;
                    }
                }
            }
        }.start();
        return "localhost:" + server.getLocalPort() + "/";
    }

    private HttpRequestTask.Result run(String url, int retries, boolean httpsFallback) {
        HttpRequestTask task = new HttpRequestTask(RuntimeEnvironment.getApplication(), new HttpGet(url), handler,
                5000, retries, 10, httpsFallback, 0);
        HttpRequestTask.Result result = task.execute();
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    @Test
    public void okRepliesPlainAndGzippedReachOnSuccess() throws IOException {
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (OutputStream gz = new GZIPOutputStream(zipped)) {
            gz.write("zipped body".getBytes());
        }
        // Each run opens one connection, so the first run gets the plain reply and the second gets
        // the gzip reply. Content-Length counts the compressed bytes.
        String host = serve(reply("200 OK", "", "plain body".getBytes()),
                reply("200 OK", "Content-Encoding: gzip\r\n", zipped.toByteArray()));
        HttpRequestTask.Result result = run("http://" + host, 0, false);
        assertEquals(1, result.resultCode);
        assertEquals("plain body", result.content);
        run("http://" + host, 0, false);
        assertEquals(Arrays.asList("start", "success plain body", "finish", "start", "success zipped body", "finish"),
                events);
    }

    @Test
    public void statusErrorAndNoNetworkFail() throws IOException {
        String host = serve(reply("404 Not Found", "", "gone".getBytes()));
        // A 404 fails at once, with no retry event even though retries is 2.
        assertEquals(8, run("http://" + host, 2, false).resultCode);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the request fails with the code the test expects, and the events
        // show no retry.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(7, run("http://" + host, 2, false).resultCode);
        assertEquals(Arrays.asList("start", "failure 8", "finish", "start", "failure 7", "finish"), events);
    }

    @Test
    public void aDroppedConnectionIsRetried() throws IOException {
        // The first connection is dropped, which produces "retry 1", and the retried connection
        // gets the second reply.
        String host = serve(null, reply("200 OK", "", "second".getBytes()));
        run("http://" + host, 2, false);
        assertEquals(Arrays.asList("start", "retry 1", "success second", "finish"), events);
    }

    @Test
    public void aFailedHttpsHandshakeIsNeverRetriedOverHttp() throws IOException {
        String host = serve(reply("200 OK", "", "over http".getBytes()));
        // The server speaks plain HTTP, so the TLS handshake fails. Even with httpsFallback on,
        // the result is a failure rather than 1, and the single "over http" reply is never
        // fetched.
        assertEquals(6, run("https://" + host, 2, true).resultCode);
        assertEquals(Arrays.asList("start", "failure 6", "finish"), events);
    }

    @Test
    public void cancelWhilePausedEndsTheRequest() {
        final HttpRequestTask task = new HttpRequestTask(RuntimeEnvironment.getApplication(),
                new HttpGet("http://localhost/"), handler, 5000, 0, 10, false, 0);
        // Pausing before execute makes the request wait on the test thread until the other thread
        // cancels it after about 100 ms.
        task.setPaused(true);
        new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
                task.cancel();
            }
        }.start();
        assertEquals(HttpRequestTask.RESULT_CANCELED, task.execute().resultCode);
        shadowOf(Looper.getMainLooper()).idle();
        // Only "cancel" is recorded, with no "start" or "finish".
        assertEquals(Arrays.asList("cancel"), events);
    }
}
