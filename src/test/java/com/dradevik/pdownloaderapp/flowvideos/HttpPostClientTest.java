/*
 * Runs HttpPostClient's three calls against a MockWebServer on a loopback port. The server is
 * started before each test and shut down after it, and answers queued responses in request order.
 * The tests check three cases: a JSON reply; a non-JSON reply, which the POST and header calls
 * report as result "failed"; and a refused connection, which they report as result "false" while
 * getJsonFromUrl returns null.
 */
package com.dradevik.pdownloaderapp.flowvideos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.net.InetAddress;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpPostClientTest {
    private final MockWebServer server = new MockWebServer();
    private String url;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, so url can only be read from the server after
        // start.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        url = server.url("/api").toString();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void returnsServerJson() throws Exception {
        for (int i = 1; i <= 3; i++) server.enqueue(new MockResponse().setBody("{\"n\":" + i + "}"));
        assertEquals(1, HttpPostClient.getJsonFromUrl(url).getInt("n"));
        assertEquals(2, HttpPostClient.postJson(url, new JSONObject().put("k", "v")).getInt("n"));
        assertEquals(3, HttpPostClient.getJsonWithHeaders(url).getInt("n"));
        // Recorded requests come back in sending order: the GET is skipped, the POST checked, and
        // the third one is the header call.
        server.takeRequest();
        RecordedRequest post = server.takeRequest();
        assertEquals("POST", post.getMethod());
        assertEquals("{\"k\":\"v\"}", post.getBody().readUtf8());
        assertEquals("application/json", server.takeRequest().getHeader("Accept"));
    }

    @Test
    public void nonJsonBodyComesBackAsFailed() throws Exception {
        server.enqueue(new MockResponse().setBody("<html>"));
        server.enqueue(new MockResponse().setBody("<html>"));
        JSONObject posted = HttpPostClient.postJson(url, new JSONObject());
        assertEquals("failed", posted.getString("result"));
        assertEquals("<html>", posted.getString("data"));
        assertEquals("failed", HttpPostClient.getJsonWithHeaders(url).getString("result"));
    }

    @Test
    public void unreachableServerComesBackAsFalse() throws Exception {
        // Stopping the server first makes its port refuse connections, so every call below takes
        // its failure path.
        server.shutdown();
        assertEquals("false", HttpPostClient.postJson(url, new JSONObject()).getString("result"));
        assertEquals("false", HttpPostClient.getJsonWithHeaders(url).getString("result"));
        assertNull(HttpPostClient.getJsonFromUrl(url));
    }
}
