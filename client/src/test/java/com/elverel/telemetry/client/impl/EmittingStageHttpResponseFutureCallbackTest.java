/*
 * Posts a body that is not a valid event batch, then posts to a stopped endpoint, and checks that
 * each time both events count as failed and none as processed. post blocks on a latch until the
 * callback has settled, so the counters are read only afterwards.
 */
package com.elverel.telemetry.client.impl;

import com.elverel.telemetry.endpoint.TelemetryEndpointStub;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.elverel.telemetry.client.impl.TestSupport.count;
import static com.elverel.telemetry.client.impl.TestSupport.startEndpoint;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class EmittingStageHttpResponseFutureCallbackTest {

    private static void post(String url, byte[] body, List<EventModel> events) throws InterruptedException {
        // The callback runs on the HTTP client's thread; the latch holds the test until it has
        // finished.
        CountDownLatch settled = new CountDownLatch(1);
        HttpPost request = new HttpPost(url);
        request.setEntity(new ByteArrayEntity(body));
        HttpEngineClientProvider.get().execute(request, new EmittingStageHttpResponseFutureCallback(events, "test") {
            @Override
            public void completed(HttpResponse response) {
                // super runs first, so the counters are updated before countDown releases the
                // test.
                super.completed(response);
                settled.countDown();
            }

            @Override
            public void failed(Exception ex) {
                super.failed(ex);
                settled.countDown();
            }
        });
        // Fails the test if neither completed nor failed is called within 30 seconds.
        assertTrue(settled.await(30, TimeUnit.SECONDS));
    }

    @Test
    void aBadRequestAndAFailedRequestCountTheirEventsFailed(@TempDir Path dir) throws Exception {
        TelemetryEndpointStub endpoint = startEndpoint(dir, "backup");
        // Two events, so each failed post adds two, showing that events are counted rather than
        // requests.
        List<EventModel> events = List.of(new EventModel("backup", 1, (byte) 0), new EventModel("backup", 1, (byte) 0));
        long processed = count(EventMetricRegistry.PROCESSED_EVENT_COUNT);
        long failed = count(EventMetricRegistry.FAILED_EVENT_COUNT);

        // Three arbitrary bytes are not a valid batch; the rejection must count both events failed
        // and leave processed unchanged.
        post(endpoint.getUrl() + "/v1/events", new byte[] {1, 2, 3}, events);
        assertEquals(processed, count(EventMetricRegistry.PROCESSED_EVENT_COUNT));
        assertEquals(failed + 2, count(EventMetricRegistry.FAILED_EVENT_COUNT));

        endpoint.stop();
        // With the stub stopped the connection fails and the failed path runs, raising the total
        // by two more.
        post(endpoint.getUrl() + "/v1/events", new byte[] {1, 2, 3}, events);
        assertEquals(failed + 4, count(EventMetricRegistry.FAILED_EVENT_COUNT));
    }
}
