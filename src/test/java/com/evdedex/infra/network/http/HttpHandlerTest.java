/*
 * Sends HttpRequests through HttpHandler to a local MockWebServer, started before each test and
 * shut down after. The server answers every request with "answer to " followed by the method. Each
 * request's callback puts the success value, or "error " plus the exception, into a blocking
 * queue. The tests read that queue with timed polls, so an answer that never comes reads as null
 * and fails the comparison.
 */
package com.evdedex.infra.network.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evdedex.infra.ICallback;
import com.evdedex.infra.network.http.body.HttpImageRequestBody;
import com.evdedex.infra.network.http.body.HttpRequestBody;
import com.evdedex.infra.network.http.body.LPStringBody;
import com.evdedex.infra.network.http.request.HttpRequest;
import com.evdedex.infra.network.http.request.HttpRequest.HttpMethod;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class HttpHandlerTest {
    private final MockWebServer mServer = new MockWebServer();
    /**
     * A blocking queue lets the test thread wait for callbacks that arrive on other threads,
     * keeping them in arrival order.
     */
    private final BlockingQueue<String> mHeard = new LinkedBlockingQueue<>();

    @Before
    public void startServer() throws Exception {
        mServer.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Echoing the method tells which request was answered. For example, a POST answers
                // "answer to POST".
                return new MockResponse().setBody("answer to " + request.getMethod());
            }
        });
        mServer.start();
    }

    @After
    public void stopServer() throws Exception {
        mServer.shutdown();
    }

    /** Each method goes out with the request's headers, body and content type, and the callback hears the answer. */
    @Test
    public void sendsMethodsWithHeadersAndBodies() throws Exception {
        HttpRequest get = request(HttpMethod.GET, null);
        get.addHeader("X-Token", "t-1");
        RecordedRequest recorded = send(get, "answer to GET");
        assertEquals("t-1", recorded.getHeader("X-Token"));
        // A HEAD response carries no body, so the callback hears the empty string.
        assertEquals("HEAD", send(request(HttpMethod.HEAD, null), "").getMethod());

        recorded = send(request(HttpMethod.POST, new LPStringBody("plain text")), "answer to POST");
        // A string body goes out as text/plain with UTF-8, and its text arrives unchanged.
        assertEquals("text/plain; charset=utf-8", recorded.getHeader("Content-Type"));
        assertEquals("plain text", recorded.getBody().readUtf8());

        // Four arbitrary bytes are compared byte for byte with what the server received, under the
        // content type the body reports.
        final byte[] image = {(byte) 0xFF, (byte) 0xD8, 0, 7};
        recorded = send(request(HttpMethod.PUT, new HttpImageRequestBody() {
            @Override
            public byte[] get() {
                return image;
            }

            @Override
            public String getContentType() {
                return "image/jpeg";
            }
        }), "answer to PUT");
        assertEquals("image/jpeg", recorded.getHeader("Content-Type"));
        assertArrayEquals(image, recorded.getBody().readByteArray());
    }

    /** executeDelayed sends only after the given delay. */
    @Test
    public void executeDelayedWaitsForTheDelay() throws Exception {
        // The start time is taken before the call, so the elapsed time covers both the delay and
        // the send.
        long start = System.nanoTime();
        HttpHandler.executeDelayed(request(HttpMethod.GET, null), 500);
        // takeRequest blocks until the request arrives, for up to 5 s. At least 500 ms must have
        // passed by then.
        mServer.takeRequest(5, TimeUnit.SECONDS);
        assertTrue(System.nanoTime() - start >= TimeUnit.MILLISECONDS.toNanos(500));
        assertEquals("answer to GET", mHeard.poll(5, TimeUnit.SECONDS));
    }

    /** When nothing answers, the callback hears the error. */
    @Test
    public void callbackHearsTheErrorWhenNothingAnswers() throws Exception {
        HttpRequest request = request(HttpMethod.GET, null);
        // Shutting the server down before sending makes the connection fail, so only onError can
        // fire.
        mServer.shutdown();
        HttpHandler.execute(request);
        // String.valueOf turns a timed-out null into "null". The check then fails instead of
        // throwing NullPointerException.
        assertTrue(String.valueOf(mHeard.poll(10, TimeUnit.SECONDS)).startsWith("error "));
    }

    private HttpRequest request(HttpMethod method, HttpRequestBody body) {
        // Every request targets /path on this test's server; the method and body come from the
        // arguments.
        HttpRequest request = new HttpRequest(mServer.url("/path").toString(), method);
        request.setBody(body);
        request.setCallback(new ICallback<String, Throwable>() {
            @Override
            public void onSuccess(String value) {
                mHeard.add(value);
            }

            @Override
            public void onError(Throwable exception) {
                mHeard.add("error " + exception);
            }
        });
        return request;
    }

    /**
     * Sends the request, waits for the server to record it and checks that the method matches the
     * enum name. It also checks the callback's value, then returns the recorded request for header
     * and body checks. Requests must be sent one at a time, because the queue pairs each answer
     * with the last call.
     */
    private RecordedRequest send(HttpRequest request, String answer) throws Exception {
        HttpHandler.execute(request);
        RecordedRequest recorded = mServer.takeRequest(5, TimeUnit.SECONDS);
        assertEquals(request.getMethod().name(), recorded.getMethod());
        assertEquals(answer, mHeard.poll(5, TimeUnit.SECONDS));
        return recorded;
    }
}
