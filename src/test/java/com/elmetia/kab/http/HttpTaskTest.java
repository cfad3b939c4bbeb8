/*
 * Runs an HttpTask with a null listener twice against the test content server: once for a path the
 * server does not serve, and once after the server is stopped so the connection is refused. Both
 * runs must end with no response body and no exception.
 */
package com.elmetia.kab.http;

import static org.junit.Assert.assertNull;

import com.elmetia.kab.host.ContentServer;
import com.elmetia.kab.host.HostEnv;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpTaskTest {
    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();

    /** A task may be built without a listener: a failed request then just ends. */
    @Test
    public void aTaskWithoutAListenerEndsQuietlyOnAFailure() throws Exception {
        ContentServer server = HostEnv.startServer(mTmp.getRoot());
        HttpRequest req = HttpRequestBuilder.buildRequest(1026);
        req.setURL("http://www.audiobooks.example/android/none.action");
        try {
            // Not found: the server is up but serves nothing at this path.
            HttpTask notFound = new HttpTask(req, null);
            notFound.run();
            assertNull(notFound.getResponseBody());
            // With the server stopped, the same request is refused.
            server.stop();
            HttpTask refused = new HttpTask(req, null);
            refused.run();
            assertNull(refused.getResponseBody());
        } finally {
            // Runs whether or not the test body stopped the server.
            HostEnv.stopServer(server);
        }
    }
}
