/*
 * Runs a rewarded video ad from loading to destruction, the way an app would. Every listener
 * callback is recorded in heard and printed. runMainLooperUntilHeard idles the main looper until
 * the recorded count reaches a target, so loading must be awaited before isLoaded is checked.
 * Showing, preparing and finishing the video then happen in that order.
 */
package com.brarotra.sdk.example;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.brarotra.sdk.common.ads.FailResponse;
import com.brarotra.sdk.common.ads.video.BraroTraRewardedVideo;
import com.brarotra.sdk.common.ads.video.IBraroTraRewardedVideoListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The library as an app uses it, against a running ad server (see the README):
 * mvn -q test -Dtest=RewardedVideoExample -Dbrarotra.server=http://localhost:8080 -DadId=1
 * Robolectric's shadows play the device's part: the shown video is played to its end.
 */
@RunWith(RobolectricTestRunner.class)
public class RewardedVideoExample {

    /**
     * Names of the callbacks in the order they arrive, failed included; runMainLooperUntilHeard
     * only counts the size, so any callback adds one to the count.
     */
    private final List<String> heard = new ArrayList<String>();

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BraroTraRewardedVideo ad = new BraroTraRewardedVideo(activity, Integer.parseInt(System.getProperty("adId", "1")));

        ad.addListener(new IBraroTraRewardedVideoListener() {
            @Override
            public void loaded(BraroTraRewardedVideo ad) {
                print("loaded");
            }

            @Override
            public void failed(BraroTraRewardedVideo ad, FailResponse failResponse) {
                print("failed: code " + failResponse.code + ", " + failResponse.message);
            }

            @Override
            public void shown(BraroTraRewardedVideo ad) {
                print("shown");
            }

            @Override
            public void started(BraroTraRewardedVideo ad) {
                print("started");
            }

            @Override
            public void completed(BraroTraRewardedVideo ad) {
                print("completed");
            }

            @Override
            public void closed(BraroTraRewardedVideo ad) {
                print("closed");
            }

            @Override
            public void expired(BraroTraRewardedVideo ad) {
                print("expired");
            }
        });

        ad.load();
        // Either loaded or failed adds the first entry, so this returns after whichever comes
        // first, or once the time limit runs out.
        runMainLooperUntilHeard(1);

        if (ad.isLoaded()) {
            ad.show();

            // Takes the first child of the latest dialog's content view as the video; the cast
            // only holds while show puts a VideoView in that place.
            VideoView video = (VideoView) ((ViewGroup) ShadowDialog.getLatestDialog()
                    .findViewById(android.R.id.content)).getChildAt(0);
            // Calls the listeners the ad set on the view, as a player getting ready and then
            // finishing would; the player argument is passed as null.
            shadowOf(video).getOnPreparedListener().onPrepared(null);
            shadowOf(video).getOnCompletionListener().onCompletion(null);
            // Five entries in all, counting the one from loading.
            runMainLooperUntilHeard(5);
        }

        // Gives the tracking pings time to go out before the JVM ends.
        Thread.sleep(500);

        ad.onDestroy();
    }

    private void print(String callback) {
        heard.add(callback);

        System.out.println("rewarded video " + callback);
    }

    private void runMainLooperUntilHeard(int count) throws InterruptedException {
        // Runs at most 3000 rounds of 10 ms, about 30 seconds. It then returns without failing the
        // test, even if the count was never reached. Each round idles the main looper so that
        // callbacks posted to it run.
        for (int i = 0; i < 3000 && heard.size() < count; i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
    }
}
