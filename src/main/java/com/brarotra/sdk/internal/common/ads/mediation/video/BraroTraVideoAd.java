/*
 * Plays a rewarded video from a URL in two phases. load downloads it on a worker thread into a
 * temp file in the cache dir, then reports success or failure on the main looper; show plays that
 * file in a full-screen dialog. All listener calls run on the main thread. The destroyed flag
 * links the phases: a download that finishes after destroy reports nothing and has its file
 * deleted. show needs a successful load first, because it plays the file that download set.
 */
package com.brarotra.sdk.internal.common.ads.mediation.video;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.widget.VideoView;

import com.brarotra.sdk.internal.server.request.impl.data.ad.video.BraroTraRewardedVideoAdData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The SDK's own rewarded video: load downloads the video into the cache dir, show plays it
 * full screen.
 */
public class BraroTraVideoAd extends RewardedVideoAd {

    private final BraroTraRewardedVideoAdData data;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Set only after a complete download and left null on failure, so it never names a partial
     * video.
     */
    private File file;

    /**
     * The dialog from the latest show, kept so destroy can dismiss it.
     */
    private Dialog dialog;

    /**
     * Set by destroy and checked when the download's result reaches the main looper.
     */
    private boolean destroyed;

    BraroTraVideoAd(BraroTraRewardedVideoAdData data, AdEventListener listener) {
        super(data, listener);

        this.data = data;
    }

    @Override
    public String getName() {
        return "brarotra";
    }

    /**
     * Returns the same object that was passed as tracking, typed so its started and completed URLs
     * can be read.
     */
    @Override
    public BraroTraRewardedVideoAdData getEvents() {
        return data;
    }

    @Override
    public void load(Context context) {
        // Read on the calling thread before the worker starts, so the worker never touches the
        // Context.
        final File cacheDir = context.getCacheDir();

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs off the main thread; the result is a failure reason, or null on success.
                final String failure = download(cacheDir);

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (destroyed) {
                            // The video of an ad destroyed while it downloaded is deleted.
                            destroy();
                        } else if (failure == null) {
                            // Reached only when the ad was not destroyed, so an owner never hears
                            // about an ad it dropped.
                            listener.onLoadSuccess();
                        } else {
                            listener.onLoadFailed(failure);
                        }
                    }
                });
            }
        }).start();
    }

    // Returns null once the video is in the cache, else why it is not.
    private String download(File cacheDir) {
        // Declared outside the try so the catch can delete a partly written file.
        File video = null;

        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(data.videoUrl).openConnection();

            // Any status other than 200 fails before a file is created, with a reason such as
            // video: HTTP 404.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "video: HTTP " + connection.getResponseCode();
            }

            // The temp file gets a unique name in the cache dir, starting with brarotra and ending
            // with .mp4, so several ads never overwrite each other.
            video = File.createTempFile("brarotra", ".mp4", cacheDir);

            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(video);
            byte[] buffer = new byte[8192];

            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }

            out.close();
            in.close();

            // Assigned only after both streams are closed, so file never points at an unfinished
            // video.
            file = video;

            return null;
        } catch (Exception e) {
            // On any error the partial file is removed and the exception's text becomes the
            // reason.
            if (video != null) {
                video.delete();
            }

            return String.valueOf(e);
        }
    }

    // Plays the cached video full screen. The dialog closes by itself at the end, or early by back.
    @Override
    public void show(Context context) {
        final Dialog shown = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        final VideoView videoView = new VideoView(context);

        shown.setContentView(videoView);
        // Every dismissal reports onClose, whether the video ended, back was pressed or destroy
        // closed the dialog.
        shown.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                listener.onClose();
            }
        });

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer player) {
                // Playback starts only once the player is prepared, so onStart marks real
                // playback.
                videoView.start();

                listener.onStart();
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                // onComplete comes before dismiss, so listeners see completed before closed.
                listener.onComplete();

                shown.dismiss();
            }
        });
        // Needs file from a successful load; with none, getPath throws.
        videoView.setVideoPath(file.getPath());

        // Stored before showing, so destroy can dismiss it while it is on screen.
        dialog = shown;
        shown.show();

        // Reported after the dialog appears but before the video is prepared, so shown always
        // precedes started.
        listener.onShow();
    }

    @Override
    public void destroy() {
        // Set first so that a download still running reports nothing; load then calls destroy
        // again, deleting the file that arrived late.
        destroyed = true;

        if (dialog != null) {
            dialog.dismiss();
        }

        if (file != null) {
            file.delete();
        }
    }
}
