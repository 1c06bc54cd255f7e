/*
 * Drives BraroTraRewardedVideo end to end on Robolectric against a MockWebServer that acts as the
 * ad server and as the video and tracking hosts. The dispatcher records every path and answers by
 * path: the load endpoint returns loadAnswer, built by answer from a list of ad kinds, and video
 * paths succeed, fail, stall or wait on a latch. Each test calls load or show, then uses waitFor
 * to pump the main looper until the Recorder sees an event or the server sees a path, and asserts
 * on both lists. Timeouts and expiry are tested by advancing the paused main looper's clock.
 */
package com.brarotra.sdk.common.ads.video;

import android.app.Activity;
import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.brarotra.sdk.common.ads.FailResponse;
import com.brarotra.sdk.common.server.BraroTraService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BraroTraRewardedVideoTest {

    private final MockWebServer server = new MockWebServer();

    // The paths the server was asked for, in the order they came.
    private final List<String> requests = new CopyOnWriteArrayList<String>();

    /**
     * Holds events in arrival order as strings such as loaded or failed:code:message.
     */
    private final Recorder listener = new Recorder();

    /**
     * What the load endpoint returns, set by answer or directly before each load.
     */
    private MockResponse loadAnswer;

    // Holds back the "late" video until it is counted down.
    private final CountDownLatch lateVideo = new CountDownLatch(1);

    private Activity activity;

    private BraroTraRewardedVideo ad;

    @Before
    public void setUp() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                String path = request.getPath();
                requests.add(path);

                if (path.equals("/rewarded_video/load")) {
                    return loadAnswer;
                } else if (path.equals("/video/ok")) {
                    return new MockResponse().setBody("video");
                } else if (path.equals("/video/late")) {
                    // Blocks the server thread for up to 5 seconds, so the video arrives only
                    // after the test has let the timeout pass.
                    lateVideo.await(5, TimeUnit.SECONDS);
                    return new MockResponse().setBody("video");
                } else if (path.equals("/video/slow")) {
                    // NO_RESPONSE leaves the download hanging, so only the SDK's load timeout can
                    // end it.
                    return new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE);
                } else if (path.startsWith("/video/")) {
                    // Any other video path, such as missing, answers 404, which download reports
                    // as video: HTTP 404.
                    return new MockResponse().setResponseCode(404);
                }
                // Tracking paths get an empty 200; tests only check that they were requested.
                return new MockResponse();
            }
        });
        server.start();
        // Points BraroTraService at the mock server, which it reads on every request.
        System.setProperty(BraroTraService.SERVER_PROPERTY, base());

        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ad = new BraroTraRewardedVideo(activity, 7);
        ad.addListener(listener);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void loadSkipsAFailingAdAndRepeatsLoadedWithoutANewRequest() throws Exception {
        // Ad 1's video returns 404 and ad 2's loads, so exactly one loaded event must arrive.
        answer("missing", "ok");

        ad.load();

        waitFor(listener.events, "loaded");
        assertEquals(Arrays.asList("loaded"), listener.events);
        assertTrue(ad.isLoaded());
        // The request URL of the ad that loaded, ad 2, is pinged, while ad 1's never is.
        waitFor(requests, "/track/request2");
        assertFalse(requests.contains("/track/request1"));

        // A second load while loaded reports loaded again at once, without sending a second load
        // request.
        ad.load();

        assertEquals(Arrays.asList("loaded", "loaded"), listener.events);
        assertEquals(1, Collections.frequency(requests, "/rewarded_video/load"));
    }

    @Test
    public void listenersAreKeptOnceAndARemovedOneHearsNothing() {
        // A null context makes load fail synchronously with code 0 and message NULL context.
        BraroTraRewardedVideo noContext = new BraroTraRewardedVideo(null, 7);
        Recorder removed = new Recorder();
        noContext.addListener(listener);
        noContext.addListener(removed);
        // Adding the same listener twice must still yield one event, as the single-entry assertion
        // requires.
        noContext.addListener(listener);
        noContext.removeListener(removed);

        noContext.load();

        assertEquals(Arrays.asList("failed:0:NULL context"), listener.events);
        assertEquals(Collections.emptyList(), removed.events);
    }

    // Failure branches of load.

    @Test
    public void serverErrorIsReportedAndLoadStartsAgain() throws Exception {
        // The body's code and message win over the 404 status, giving failed:1404.
        loadAnswer = new MockResponse().setResponseCode(404)
                .setBody("{\"code\":1404,\"message\":\"unknown ad unit\"}");

        ad.load();

        waitFor(listener.events, "failed:1404:unknown ad unit");
        assertFalse(ad.isLoaded());

        // After a failure the ad accepts a fresh load and asks the server again.
        answer("ok");
        ad.load();

        waitFor(listener.events, "loaded");
        assertEquals(Arrays.asList("failed:1404:unknown ad unit", "loaded"), listener.events);
    }

    @Test
    public void noConnectionFails() throws Exception {
        // With the server down the POST throws, so the failure carries NO_CONNECTION, -1, followed
        // by the exception text.
        server.shutdown();

        ad.load();

        waitFor(listener.events, "failed:" + BraroTraService.NO_CONNECTION + ":");
        assertEquals(1, listener.events.size());
    }

    @Test
    public void emptyListFails() throws Exception {
        // An empty ads array fails with code 0 and message EMPTY.
        answer();

        ad.load();

        waitFor(listener.events, "failed:0:EMPTY");
    }

    @Test
    public void disabledFirstAdFailsWithoutTryingTheRest() throws Exception {
        // A disabled first ad ends the load with EMPTY: its request URL is pinged, but the enabled
        // ad after it is never downloaded.
        answer("disabled", "ok");

        ad.load();

        waitFor(listener.events, "failed:0:EMPTY");
        waitFor(requests, "/track/request1");
        assertFalse(requests.contains("/video/ok"));
        assertEquals(1, listener.events.size());
    }

    @Test
    public void listWhoseEveryAdFailsFails() throws Exception {
        // Both videos return 404, so each is requested once and the reason of the failing ads
        // reaches the listener.
        answer("missing", "missing");

        ad.load();

        waitFor(listener.events, "failed:0:video: HTTP 404");
        assertEquals(2, Collections.frequency(requests, "/video/missing"));
    }

    // Ads that are skipped for the next one.

    @Test
    public void unknownAdTypeIsSkipped() throws Exception {
        // AdFactory cannot build the banner entry, so loading moves to the video ad without
        // requesting any banner video.
        answer("banner", "ok");

        ad.load();

        waitFor(listener.events, "loaded");
        waitFor(requests, "/track/request2");
        assertFalse(requests.contains("/video/banner"));
    }

    @Test
    public void adThatDoesNotLoadIn15SecondsIsSkipped() throws Exception {
        // The slow video never answers; 14 seconds of looper time must not start ad 2, and the
        // 15th second must.
        answer("slow", "ok");

        ad.load();

        waitFor(requests, "/video/slow");
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(14));
        assertFalse(requests.contains("/video/ok"));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));

        waitFor(listener.events, "loaded");
        assertEquals(Arrays.asList("loaded"), listener.events);
        waitFor(requests, "/track/request2");
    }

    @Test
    public void adThatCannotBeCreatedLeavesTheNextAdItsFull15Seconds() throws Exception {
        // The banner is skipped at once, so the first slow ad gets its full 15 seconds and the
        // second another 15; only after 30 seconds does the load fail with timeout.
        answer("banner", "slow", "slow");

        ad.load();

        waitFor(requests, "/video/slow");
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals(Collections.emptyList(), listener.events);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals(Arrays.asList("failed:0:timeout"), listener.events);
    }

    @Test
    public void adThatLoadsAfterItsTimeoutIsDroppedWithItsVideo() throws Exception {
        // The late video is held until after its 15-second timeout; when it finally arrives it
        // must produce no event and leave no file in the cache.
        answer("late", "slow");

        ad.load();

        waitFor(requests, "/video/late");
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(15));
        lateVideo.countDown();
        // Waits up to 5 seconds for the download's result to be posted to the main looper, then
        // runs it.
        for (int i = 0; i < 500 && shadowOf(getMainLooper()).isIdle(); i++) {
            Thread.sleep(10);
        }
        shadowOf(getMainLooper()).idle();

        // The slow second ad started when the first timed out and no time has passed since, so no
        // failure is reported either.
        assertEquals(Collections.emptyList(), listener.events);
        assertFalse(ad.isLoaded());
        assertEquals(0, activity.getCacheDir().listFiles().length);
    }

    @Test
    public void showPlaysTheAdToItsEndAndLoadWorksAgain() throws Exception {
        loadOneAd();

        ad.show();
        VideoView video = shownVideo();
        // Robolectric never prepares or finishes the video, so the test fires the player's
        // callbacks by hand.
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        shadowOf(video).getOnCompletionListener().onCompletion(null);

        waitFor(listener.events, "closed");
        assertEquals(Arrays.asList("shown", "started", "completed", "closed"), listener.events);
        // Showing pings the beacon URL, and starting and completing ping their own URLs.
        waitFor(requests, "/track/beacon1");
        waitFor(requests, "/track/started1");
        waitFor(requests, "/track/completed1");
        // Once closed, the ad is no longer loaded and a new load succeeds.
        assertFalse(ad.isLoaded());

        loadOneAd();
        assertTrue(ad.isLoaded());
    }

    @Test
    public void backClosesTheAdBeforeItsEnd() throws Exception {
        loadOneAd();

        ad.show();
        shadowOf(shownVideo()).getOnPreparedListener().onPrepared(null);
        // Back dismisses the dialog before the end, so closed follows started with no completed
        // event.
        ShadowDialog.getLatestDialog().onBackPressed();

        waitFor(listener.events, "closed");
        assertEquals(Arrays.asList("shown", "started", "closed"), listener.events);
    }

    @Test
    public void showWithNothingLoadedDoesNothing() {
        // Show before any load is ignored: there is no event and no dialog.
        ad.show();

        shadowOf(getMainLooper()).idle();
        assertEquals(Collections.emptyList(), listener.events);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void loadedAdExpiresAfterItsLifetimeCountedFromItsOwnLoad() throws Exception {
        // The first ad spends 30 minutes loaded and is then shown and closed; the second ad's hour
        // must count from its own load, so it expires at 60 minutes, not 30.
        loadOneAd();
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(30));
        ad.show();
        ShadowDialog.getLatestDialog().onBackPressed();
        waitFor(listener.events, "closed");

        loadOneAd();
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(59));
        assertEquals(Collections.emptyList(), listener.events);
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(1));

        assertEquals(Arrays.asList("expired"), listener.events);
        assertFalse(ad.isLoaded());
        // An expired ad can be loaded again.
        loadOneAd();
    }

    @Test
    public void destroyDeletesTheLoadedAdAndDropsLaterCallbacks() throws Exception {
        loadOneAd();
        // The loaded video is the only file in the cache dir, and destroy must delete it.
        assertEquals(1, activity.getCacheDir().listFiles().length);

        ad.onDestroy();

        assertEquals(0, activity.getCacheDir().listFiles().length);
        // Two hours covers the one-hour expiry, which destroy must have cancelled.
        shadowOf(getMainLooper()).idleFor(Duration.ofHours(2));
        assertEquals(Collections.emptyList(), listener.events);
    }

    @Test
    public void destroyWhileLoadingDropsTheLateAnswer() throws Exception {
        answer("ok");

        // Destroy right after load: the load request still reaches the server, but its answer must
        // neither reach the listener nor start a download.
        ad.load();
        ad.onDestroy();

        waitFor(requests, "/rewarded_video/load");
        // Gives the worker time to post its answer before the looper runs it.
        Thread.sleep(300);
        shadowOf(getMainLooper()).idle();
        assertEquals(Collections.emptyList(), listener.events);
        assertFalse(requests.contains("/video/ok"));
    }

    // Loads a unit of one good ad, then forgets the events so far.
    private void loadOneAd() throws Exception {
        answer("ok");
        // Cleared first, so a leftover loaded event cannot satisfy waitFor.
        listener.events.clear();

        ad.load();

        waitFor(listener.events, "loaded");
        listener.events.clear();
    }

    /**
     * Returns the VideoView that BraroTraVideoAd set as the latest dialog's content view.
     */
    private static VideoView shownVideo() {
        Dialog dialog = ShadowDialog.getLatestDialog();

        return (VideoView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
    }

    private String base() {
        return "http://" + server.getHostName() + ":" + server.getPort();
    }

    // The unit's ads: "ok", "missing", "late" and "slow" name their video, "disabled" is a disabled ad and
    // "banner" an ad type the SDK can't play. Ad n's tracking paths end in n.
    private void answer(String... kinds) throws Exception {
        JSONArray ads = new JSONArray();

        for (int i = 0; i < kinds.length; i++) {
            // Each ad's URLs point back at the mock server; for example, ad 2 of kind ok gets
            // /track/request2 and /video/ok.
            String track = base() + "/track/";
            ads.put(new JSONObject()
                    .put("type", kinds[i].equals("banner") ? "banner" : "brarotra_video")
                    .put("disabled", kinds[i].equals("disabled"))
                    .put("video_url", base() + "/video/" + kinds[i])
                    .put("request_url", track + "request" + (i + 1))
                    .put("beacon_url", track + "beacon" + (i + 1))
                    .put("started_url", track + "started" + (i + 1))
                    .put("completed_url", track + "completed" + (i + 1)));
        }

        // Code 0 with an ads array makes BraroTraService build a success response.
        loadAnswer = new MockResponse().setBody(new JSONObject().put("code", 0).put("ads", ads).toString());
    }

    // Runs the main looper until an item of the list starts with the prefix.
    private static void waitFor(List<String> list, String prefix) throws InterruptedException {
        // 500 rounds of 10 ms give about 5 seconds before failing.
        for (int i = 0; i < 500; i++) {
            for (String item : list) {
                if (item.startsWith(prefix)) {
                    return;
                }
            }

            Thread.sleep(10);
            // Runs posted main-looper tasks between checks, since the callbacks are delivered
            // there.
            shadowOf(getMainLooper()).idle();
        }

        throw new AssertionError(prefix + " not in " + list);
    }

    /**
     * Turns each callback into a string; failed keeps the code and message so tests can match on
     * prefixes.
     */
    private static class Recorder implements IBraroTraRewardedVideoListener {

        final List<String> events = new ArrayList<String>();

        @Override
        public void loaded(BraroTraRewardedVideo ad) {
            events.add("loaded");
        }

        @Override
        public void failed(BraroTraRewardedVideo ad, FailResponse failResponse) {
            events.add("failed:" + failResponse.code + ":" + failResponse.message);
        }

        @Override
        public void shown(BraroTraRewardedVideo ad) {
            events.add("shown");
        }

        @Override
        public void started(BraroTraRewardedVideo ad) {
            events.add("started");
        }

        @Override
        public void completed(BraroTraRewardedVideo ad) {
            events.add("completed");
        }

        @Override
        public void closed(BraroTraRewardedVideo ad) {
            events.add("closed");
        }

        @Override
        public void expired(BraroTraRewardedVideo ad) {
            events.add("expired");
        }
    }
}
