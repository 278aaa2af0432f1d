/*
 * Robolectric tests that aim a Tracker at a local HitServer and check which hits arrive and when.
 * Hits must not be sent before dispatch, and queued hits must be sent on dispatch. In dry run
 * nothing is sent while hits stay queued, and with an interval of 0 sending happens by itself.
 * Each test builds a fresh server and tracker with site id 3, a fixed visitor id and user id, and
 * interval -1.
 */
package com.torvodor.analytics.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.torvodor.analytics.sdk.ecommerce.EcommerceItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TrackerTest {

    private HitServer server;
    private TorvodorAnalytics analytics;
    private Tracker tracker;

    @Before
    public void setUp() throws Exception {
        server = new HitServer();
        analytics = TorvodorAnalytics.getInstance(RuntimeEnvironment.getApplication());
        // Site id 3; the first test expects it back as the idsite parameter.
        tracker = analytics.newTracker(server.url(), 3);
        // The tests expect that with -1 hits wait for an explicit dispatch() rather than going out
        // on a timer.
        tracker.setDispatchInterval(-1);
        tracker.setVisitorId("visitor-1");
        tracker.setUserId("42");
    }

    @After
    public void tearDown() {
        // Stops this test's server so its thread does not outlive the test.
        server.close();
    }

    @Test
    public void dispatchSendsTheQueuedHits() throws Exception {
        EcommerceItem item = new EcommerceItem();
        item.setSku("video-9");
        item.setName("A talk");
        tracker.trackScreenView(item, "/", "VideoPlayer");
        tracker.trackEvent("VideoPlayer", "dictionarySearch_0", "{\"query\":\"word\"}");

        // 300 ms with no hit is the evidence that tracking only queues. The hits are expected on
        // dispatch instead.
        assertNull("nothing is sent before dispatch", server.nextHit(300));
        tracker.dispatch();

        // Hits are expected in tracking order: the screen view first, then the event. Each gets up
        // to 5 s to arrive.
        Map<String, String> screen = server.nextHit(5000);
        assertNotNull(screen);
        assertEquals("3", screen.get("idsite"));
        assertEquals("visitor-1", screen.get("_id"));
        assertEquals("42", screen.get("uid"));
        assertEquals("VideoPlayer", screen.get("action_name"));
        // The screen path "/" is expected back inside an http URL whose host is the app's package
        // name.
        assertEquals("http://com.torvodor.reader/", screen.get("url"));
        assertEquals("video-9", screen.get("ec_sku"));
        assertEquals("A talk", screen.get("ec_name"));

        Map<String, String> event = server.nextHit(5000);
        assertNotNull(event);
        assertEquals("visitor-1", event.get("_id"));
        assertEquals("dictionarySearch_0", event.get("e_a"));
        assertEquals("{\"query\":\"word\"}", event.get("e_n"));
    }

    @Test
    public void dryRunKeepsTheHitsAndSendsNothing() throws Exception {
        // Dry run is switched on the shared analytics object, not on the tracker, yet it governs
        // this tracker's dispatch.
        analytics.setDryRun(true);
        tracker.trackEvent("WebView", "dictionarySearch_1", "label");
        tracker.dispatch();
        // One second of silence counts as proof that the dry-run dispatch sent nothing.
        assertNull(server.nextHit(1000));

        analytics.setDryRun(false);
        // A second dispatch with dry run off must deliver the same hit, which shows the dry run
        // kept it rather than dropping it.
        tracker.dispatch();
        Map<String, String> event = server.nextHit(5000);
        assertNotNull("the hit was kept", event);
        assertEquals("dictionarySearch_1", event.get("e_a"));
    }

    @Test
    public void aHitDispatchesItselfOnceTheIntervalHasPassed() throws Exception {
        // Interval 0 means the hit should leave without dispatch(); the 5 s wait below gives the
        // background sender time.
        tracker.setDispatchInterval(0);
        tracker.trackEvent("WebView", "dictionarySearch_2", "label");

        Map<String, String> event = server.nextHit(5000);
        assertNotNull(event);
        assertEquals("dictionarySearch_2", event.get("e_a"));
    }
}
