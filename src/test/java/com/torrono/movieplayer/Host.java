package com.torrono.movieplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * Does the host's part around MoviePlayer under Robolectric: Unity's activity, the window's surface
 * callbacks, the decoder's clip size and length (ShadowMediaPlayer decodes nothing), and time.
 */
class Host {
    static final String[] ENDS = {"Finished", "FileNotFound", "Failed", "Timeout"};

    final Activity activity;
    final ShadowMediaPlayer.MediaInfo clip;
    /** The last player that the plug-in created. */
    MediaPlayer decoder;

    /** A clip of the given size and length, prepared after 10 ms. */
    Host(int videoWidth, int videoHeight, int lengthMs) {
        clip = new ShadowMediaPlayer.MediaInfo(lengthMs, 10);
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> clip);
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            decoder = player;
            ReflectionHelpers.setField(shadow, "videoWidth", videoWidth);
            ReflectionHelpers.setField(shadow, "videoHeight", videoHeight);
        });
        // Unity's activity fills the display, with no title bar.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class);
        controller.get().setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
        activity = controller.setup().get();
        UnityPlayer.currentActivity = activity;
    }

    /**
     * Android's decoder refuses stop and pause outside their states with IllegalStateException,
     * where Robolectric's only logs it. MoviePlayerTest runs on it.
     */
    @Implements(MediaPlayer.class)
    public static class Decoder extends ShadowMediaPlayer {
        @Implementation
        @Override
        protected void _stop() {
            refuseUnless(EnumSet.of(State.PREPARED, State.STARTED, State.PAUSED, State.STOPPED, State.PLAYBACK_COMPLETED));
            super._stop();
        }

        @Implementation
        @Override
        protected void _pause() {
            refuseUnless(EnumSet.of(State.STARTED, State.PAUSED, State.PLAYBACK_COMPLETED));
            super._pause();
        }

        private void refuseUnless(EnumSet<State> states) {
            if (!states.contains(getState())) {
                throw new IllegalStateException("called in " + getState());
            }
        }
    }

    /** The window's part once the plug-in's views are attached. */
    void surfaceCreated() {
        SurfaceView view = surfaceView();
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(view.getHolder());
        }
    }

    /** The window's part once the plug-in has taken its views down. */
    void surfaceDestroyed(SurfaceView view) {
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceDestroyed(view.getHolder());
        }
    }

    SurfaceView surfaceView() {
        return find(activity.getWindow().getDecorView());
    }

    private static SurfaceView find(View view) {
        if (view instanceof SurfaceView) {
            return (SurfaceView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                SurfaceView found = find(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Moves Robolectric's clock on with the wall clock, so that the plug-in's timers see it move. */
    void play(long ms) throws InterruptedException {
        for (long done = 0; done < ms; done += 10) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /** Plays on until the plug-in reports an end, for at most the given time, and returns it. */
    String playToEnd(long maxMs) throws InterruptedException {
        for (long done = 0; done < maxMs; done += 10) {
            String end = end();
            if (end != null) {
                return end;
            }
            play(10);
        }
        return end();
    }

    /** The last end the plug-in reported, or null. */
    String end() {
        String last = null;
        for (String message : messages()) {
            for (String end : ENDS) {
                if (message.endsWith("(" + end + ")")) {
                    last = end;
                }
            }
        }
        return last;
    }

    /** What the plug-in sent to the game, as the stand-in logged it. */
    static List<String> messages() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            messages.add(item.msg);
        }
        return messages;
    }
}
