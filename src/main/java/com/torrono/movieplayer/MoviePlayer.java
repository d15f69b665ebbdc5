/*
 * Plays a local video file over the Unity activity, either filling the screen under crop limits or
 * fitted inside a given rectangle, and reports the outcome to a Unity object through
 * UnitySendMessage. A display call builds the layouts and attaches them on the UI thread. When the
 * surface is created, the file is opened and the MediaPlayer is prepared asynchronously.
 * onPrepared then sizes the layout, starts playback and arms the polling timers. mState orders the
 * calls: display is accepted only from Destroyed, removal only from Playing or Finished, and
 * Destroyed returns only after both the surface and the root layout have been torn down.
 */
package com.torrono.movieplayer;

import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * One instance is both the surface callback and the player listener, so every event reads and
 * writes the same fields and the same mState.
 */
public class MoviePlayer implements
        SurfaceHolder.Callback,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnCompletionListener {

    /**
     * Sent to the object and function stored in videoEventProperties once playback passes its
     * eventTime.
     */
    private static final String REACHED = "Reached";


    private static final boolean DEBUG = false;
    private final static String TAG = "MoviePlayer";
    /**
     * Needed inside the anonymous Runnable, where this would refer to the Runnable rather than to
     * the player that must receive the surface callbacks.
     */
    private MoviePlayer self;

    private MediaPlayer mediaPlayer;
    private RelativeLayout rootLayout = null;
    private SurfaceView surfaceView;
    private RelativeLayout videoBackgroundLayout;

    private RelativeLayout.LayoutParams rootLayoutParams;
    private RelativeLayout.LayoutParams videoBackgroundLayoutParams;
    private RelativeLayout.LayoutParams surfaceViewLayoutParams;

    private String videoPath;
    private Rect videoRect;
    private float videoVolume;
    private String objName;
    private String funcName;

    private float[] widthCutBorder;
    private float[] heightCutBorder;

    /**
     * True when no rectangle was given; onPrepared uses it to pick the layout routine and the
     * background colour.
     */
    private boolean isFullScreen = false;

    /**
     * Position sampled on the previous tick of the stall check; it is reset to -1 whenever the
     * check is armed, so the first tick records a position instead of comparing with a stale one.
     */
    private int lastPosition = -1;
    private Timer videoPositionTimer;
    private Timer invalidVideoPositionCheckTimer;
    private VideoEventProperties videoEventProperties;

    private Exception exception;

    /**
     * Records a removeMovie call that arrived before playback began; onPrepared replays it once
     * Playing. surfaceDestroyed and finishMoviePlayer clear it.
     */
    private boolean isRemoveRequestActive = false;


    //Send msgs to ClientSide
    private final static String FINISHED = "Finished";
    /**
     * TIMEOUT is sent when the stall check sees no progress, FILE_NOT_FOUND when the file is
     * missing or cannot be opened, and FAILED for the other preparation and playback errors.
     */
    private final static String TIMEOUT = "Timeout";
    private final static String FILE_NOT_FOUND = "FileNotFound";
    private final static String FAILED = "Failed";

    //Player status
    enum State {
        Preparing,
        Playing,
        Finished,
        /**
         * Removing covers the gap between removeMovie and teardown; the next two states record
         * which of the two teardown steps, surface or root layout, finished first.
         */
        Removing,
        SurfaceDestroyed,
        RootLayoutDestroyed,
        Destroyed,
    }

    /**
     * Starts as Destroyed so the first display call is accepted.
     */
    private State mState = State.Destroyed;

    /**
     * Each cut border is a two-element array whose [0]/[1] ratio is compared with the display's
     * height/width ratio in setupFullScreenLayout. A true result only means the layout was queued
     * on the UI thread; the outcome of playback arrives later as a message.
     */
    public boolean displayFullScreenMovie(String videoPath, String objName, String funcName, float[] heightCutBorder, float[] widthCutBorder, float volume) {
        if (mState != State.Destroyed) {
            Log.w(TAG, "Please call displayFullScreenMovie after removeMovie. Current state is invalid " + mState);
            return false;
        }

        mState = State.Preparing;
        this.objName = objName;
        this.funcName = funcName;
        this.heightCutBorder = heightCutBorder;
        this.widthCutBorder = widthCutBorder;
        return displayMovieLayer(videoPath, null, volume);
    }

    /**
     * Passes a non-null Rect, so isFullScreen becomes false and onPrepared fits the video inside
     * that rectangle.
     */
    public boolean displayMovie(String videoPath, String objName, String funcName, float[] rectArray, float volume) {
        if (mState != State.Destroyed) {
            Log.w(TAG, "Please call displayMovie after removeMovie. Current state is invalid " + mState);
            return false;
        }

        mState = State.Preparing;
        this.objName = objName;
        this.funcName = funcName;
        Rect rect = new Rect(rectArray);
        return displayMovieLayer(videoPath, rect, volume);
    }

    /**
     * Only accepted while Destroyed, so it must come before the display call. removeMovie clears
     * the setting, so each playback needs a fresh call. eventTime is compared with
     * getCurrentPosition, so it is in milliseconds.
     */
    public boolean setCallbackEventPosition(int eventTime, String objName, String funcName) {
        if (mState != State.Destroyed) {
            Log.w(TAG, "Please call setCallbackEventPosition before displayMovie or after removeMovie. Current state is invalid " + mState);
            return false;
        }

        this.videoEventProperties = new VideoEventProperties(eventTime, objName, funcName);

        return true;
    }

    /**
     * Outside Playing and Finished, for example while Preparing, the call only sets
     * isRemoveRequestActive and returns. Otherwise the player is released on the calling thread
     * and the views are removed on the UI thread; destroyMovie and surfaceDestroyed then bring the
     * state back to Destroyed.
     */
    public void removeMovie() {
        if (mState != State.Playing && mState != State.Finished) {
            Log.w(TAG, "Please call removeMovie after DisplayMovie. Current State is invalid " + mState);
            isRemoveRequestActive = true;
            return;
        }

        mState = State.Removing;

        removeAllTimer();
        releaseMediaPlayer();
        this.videoEventProperties = null;
        this.widthCutBorder = null;
        this.heightCutBorder = null;

        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                destroyMovie();
            }
        });
    }

    /**
     * Builds the recorded exception's message followed by at most 10 stack frames, one per line
     * with no trailing newline; a trace of 3 frames gives 4 lines. Returns null when nothing was
     * recorded since the last display call.
     */
    public String returnExceptionString() {
        String expString = null;

        if (exception != null) {
            StackTraceElement[] ste = exception.getStackTrace();
            expString = exception.getMessage() + "\n";

            int printLine = 10;
            if (ste.length < printLine) {
                printLine = ste.length;
            }

            for (int i = 0; i < printLine; i++) {
                expString += ste[i];
                if (i != printLine - 1) {
                    expString += "\n";
                }
            }
        }

        return expString;
    }

    /**
     * Timers are stopped even when no player exists; otherwise the stall check would see the
     * paused position stay fixed and report TIMEOUT.
     */
    public void pause() {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.pause();
            } catch (IllegalStateException e) {
                // pause is refused while preparing and before a data source is set. A preparing
                // player still starts once prepared.
            }
        }
        removeAllTimer();
    }

    /**
     * Restarts playback only in Playing. Re-arming the stall check also resets lastPosition, so
     * the time spent paused is not counted as a stall.
     */
    public void resume() {
        if (mediaPlayer != null && mState == State.Playing) {
            mediaPlayer.start();
            setAllTimer();
        }
    }

    /**
     * The layout objects are created on the calling thread but attached on the UI thread.
     * Attaching the SurfaceView leads to surfaceCreated, which continues the flow. A null
     * videoRect selects full screen.
     */
    private boolean displayMovieLayer(String videoPath, Rect videoRect, float volume) {
        self = this;
        exception = null;

        this.videoPath = videoPath;
        this.videoRect = videoRect;
        isFullScreen = videoRect == null;
        videoVolume = volume;

        rootLayout = new RelativeLayout(UnityPlayer.currentActivity);

        videoBackgroundLayout = new RelativeLayout(UnityPlayer.currentActivity);

        rootLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
        );

        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // surface is placed on top of the window
                surfaceView = new SurfaceView(UnityPlayer.currentActivity);
                surfaceView.setZOrderOnTop(true);
                // Older Android versions need push buffers on a surface that a MediaPlayer draws
                // into; newer versions ignore the setting.
                surfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
                surfaceView.getHolder().addCallback(self);

                videoBackgroundLayout.addView(surfaceView);
                rootLayout.addView(videoBackgroundLayout);

                UnityPlayer.currentActivity.addContentView(rootLayout, rootLayoutParams);
            }
        });

        return true;
    }

    private void setupFullScreenLayout(int videoWidth, int videoHeight, DisplayMetrics displayMetrics) {
        // Both ratios are height over width, so a larger value means a taller shape.
        float videoSizeRate = (float) videoHeight / videoWidth;
        float displaySizeRate = (float) displayMetrics.heightPixels / displayMetrics.widthPixels;
        float heightCutBorderRate = heightCutBorder[0] / heightCutBorder[1];
        float widthCutBorderRate = widthCutBorder[0] / widthCutBorder[1];

        float videoViewWidth;
        float videoViewHeight;
        int layoutWidth = displayMetrics.widthPixels;
        int layoutHeight = displayMetrics.heightPixels;
        int marginX = 0;
        int marginY = 0;

        // When the ratios are equal, the layout stays at the full display size with zero margins.
        if (videoSizeRate != displaySizeRate) {
            // Video taller than the display. Example: display 1920x1080 (0.5625) and video
            // 1440x1080 (0.75) with border [9,16] (0.5625 ≤ 0.5625) give a view 1920 wide, scale
            // 1920/1440, height 1440 and marginY -180. With border [3,4] (0.75) the width becomes
            // 1080*4/3=1440, the height stays 1080 and marginX is 240.
            if (displaySizeRate < videoSizeRate) {
                videoViewHeight = displayMetrics.heightPixels;
                if (heightCutBorderRate <= displaySizeRate) {
                    videoViewWidth = videoViewHeight * displayMetrics.widthPixels / displayMetrics.heightPixels;
                } else {
                    videoViewWidth = videoViewHeight * heightCutBorder[1] / heightCutBorder[0];
                }
                float videoViewScaleRate = videoViewWidth / videoWidth;
                videoViewHeight = videoHeight * videoViewScaleRate;
            } else {
                // Mirror of the taller branch for a wider video: the width is pinned to the
                // display and the height is either the full display height or limited by
                // widthCutBorder, then scaled to the video.
                videoViewWidth = displayMetrics.widthPixels;
                if (displaySizeRate <= widthCutBorderRate) {
                    videoViewHeight = videoViewWidth * displayMetrics.heightPixels / displayMetrics.widthPixels;
                } else {
                    videoViewHeight = videoViewWidth * widthCutBorder[0] / widthCutBorder[1];
                }
                float videoViewScaleRate = videoViewHeight / videoHeight;
                videoViewWidth = videoWidth * videoViewScaleRate;
            }
            // These margins centre the view and become negative when the scaled video exceeds the
            // display, as in the -180 of the example above.
            marginY = Math.round((displayMetrics.heightPixels - videoViewHeight) / 2.0f);
            marginX = Math.round((displayMetrics.widthPixels - videoViewWidth) / 2.0f);

            // Jelly Bean or higher
            if (Build.VERSION_CODES.JELLY_BEAN <= Build.VERSION.SDK_INT) {
                // On this path the view never exceeds the display; cropping is left to the scaling
                // mode set in surfaceCreated. In the [9,16] example the layout becomes the full
                // 1920x1080 with zero margins. In the [3,4] example the layout narrows to 1440
                // wide and keeps marginX 240.
                if (displaySizeRate < videoSizeRate) { //if video is taller than the display
                    videoViewHeight = displayMetrics.heightPixels;
                    if (heightCutBorderRate <= displaySizeRate) {
                        videoViewWidth = displayMetrics.widthPixels;
                        marginY = 0;
                        marginX = 0;
                    } else {
                        videoViewWidth = videoViewHeight * heightCutBorder[1] / heightCutBorder[0];
                        layoutWidth = Math.round(videoViewWidth);
                        marginY = 0;
                    }
                } else { //if video is wider than the display
                    videoViewWidth = displayMetrics.widthPixels;
                    if (displaySizeRate <= widthCutBorderRate) {
                        videoViewHeight = displayMetrics.heightPixels;
                        marginY = 0;
                        marginX = 0;
                    } else {
                        videoViewHeight = videoViewWidth * widthCutBorder[0] / widthCutBorder[1];
                        layoutHeight = Math.round(videoViewHeight);
                        marginX = 0;
                    }
                }
            } else {
                // Below Jelly Bean the layout takes the full scaled size, 1920x1440 in the
                // example, and the negative margin pushes the overflow off screen.
                layoutWidth = Math.round(videoViewWidth);
                layoutHeight = Math.round(videoViewHeight);
            }
        }

        rootLayoutParams = new RelativeLayout.LayoutParams(layoutWidth, layoutHeight);

        videoBackgroundLayoutParams = new RelativeLayout.LayoutParams(layoutWidth, layoutHeight);

        //SurfaceViewのサイズを設定（ビデオアスペクト比を考慮しない）
        surfaceViewLayoutParams = new RelativeLayout.LayoutParams(layoutWidth, layoutHeight);
        // Jelly Bean or higher places the inner layout by translation, older versions by margins.
        if (Build.VERSION_CODES.JELLY_BEAN <= Build.VERSION.SDK_INT) {
            videoBackgroundLayout.setX(marginX);
            videoBackgroundLayout.setY(marginY);
        } else {
            videoBackgroundLayoutParams.setMargins(marginX, marginY, 0, 0);
        }

        surfaceView.setLayoutParams(surfaceViewLayoutParams);
        videoBackgroundLayout.setLayoutParams(videoBackgroundLayoutParams);
        // The root was added with addContentView, whose parent is a FrameLayout, so it needs
        // FrameLayout params.
        rootLayout.setLayoutParams(new FrameLayout.LayoutParams(layoutWidth, layoutHeight));
    }

    /**
     * Letterboxes the video inside videoRect at its own aspect. Example: a rect of 800x600 and a
     * video of 1920x1080 give scales 0.417 and 0.556; the smaller one yields 800x450 with a top
     * margin of 75 and a left margin of 0. The black background set in onPrepared fills the bars.
     */
    private void setupRectLayout(int videoWidth, int videoHeight) {
        videoBackgroundLayoutParams = new RelativeLayout.LayoutParams(videoRect.width, videoRect.height);
        videoBackgroundLayoutParams.leftMargin = videoRect.x;
        videoBackgroundLayoutParams.topMargin = videoRect.y;


        //SurfaceViewのサイズを設定（ビデオアスペクト比を考慮した設定）
        surfaceViewLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
        );
        float xScale = (float) videoBackgroundLayoutParams.width / videoWidth;
        float yScale = (float) videoBackgroundLayoutParams.height / videoHeight;
        float scaleRate = Math.min(xScale, yScale);
        int resizedWidth = (int) (videoWidth * scaleRate);
        int resizedHeight = (int) (videoHeight * scaleRate);
        surfaceViewLayoutParams.width = resizedWidth;
        surfaceViewLayoutParams.height = resizedHeight;
        int hMargin = (videoBackgroundLayoutParams.height - surfaceViewLayoutParams.height) / 2;
        int wMargin = (videoBackgroundLayoutParams.width - surfaceViewLayoutParams.width) / 2;
        surfaceViewLayoutParams.setMargins(wMargin, hMargin, 0, 0);

        surfaceView.setLayoutParams(surfaceViewLayoutParams);
        videoBackgroundLayout.setLayoutParams(videoBackgroundLayoutParams);
    }

    /**
     * Polls every 100 ms from now and sends REACHED once the position is strictly past eventTime,
     * then cancels itself. If the position is already at or past eventTime when armed, nothing is
     * scheduled and no message is sent.
     */
    private void setVideoPositionTimer() {
        if (videoEventProperties != null) {
            if (videoPositionTimer != null) {
                destroyTimer(videoPositionTimer);
            }
            videoPositionTimer = new Timer(false);

            if (mediaPlayer.getCurrentPosition() < videoEventProperties.eventTime) {
                videoPositionTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (mediaPlayer == null || mState != State.Playing) {
                            Log.w(TAG, "Skip video position timer. State is invalid " + mState);
                            return;
                        }

                        int currentPos = mediaPlayer.getCurrentPosition();

                        if (currentPos > videoEventProperties.eventTime) {
                            UnityPlayer.UnitySendMessage(videoEventProperties.objName, videoEventProperties.funcName, REACHED);
                            if (videoPositionTimer != null) {
                                destroyTimer(videoPositionTimer);
                            }
                        }
                    }
                }, 0, 100);
            }
        }
    }

    /**
     * Samples the position every 2000 ms on the timer thread. Two equal samples in a row count as
     * a stall, so the timer cancels itself and the player is torn down with TIMEOUT.
     */
    private void setInvalidVideoPositionCheckTimer() {
        lastPosition = -1;
        if (invalidVideoPositionCheckTimer != null) {
            destroyTimer(invalidVideoPositionCheckTimer);
        }
        invalidVideoPositionCheckTimer = new Timer(false);

        invalidVideoPositionCheckTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (mediaPlayer == null || mState != State.Playing) {
                    Log.w(TAG, "Skip video position check timer. State is invalid " + mState);
                    return;
                }

                int currentPos = mediaPlayer.getCurrentPosition();

                if (lastPosition == currentPos) {
                    destroyTimer(invalidVideoPositionCheckTimer);
                    onMediaPlayerError();
                } else {
                    lastPosition = currentPos;
                }
            }
        }, 0, 2000);
    }

    /**
     * Called after start and on resume; both timer setups cancel any earlier timer before creating
     * a new one.
     */
    private void setAllTimer() {
        if (videoEventProperties != null) {
            setVideoPositionTimer();
        }
        setInvalidVideoPositionCheckTimer();
    }

    private void removeAllTimer() {
        if (videoPositionTimer != null) {
            destroyTimer(videoPositionTimer);
        }
        if (invalidVideoPositionCheckTimer != null) {
            destroyTimer(invalidVideoPositionCheckTimer);
        }
    }

    /**
     * A cancelled Timer can't be scheduled again, which is why each setup creates a new one.
     */
    private void destroyTimer(Timer targetTimer) {
        targetTimer.cancel();
        targetTimer.purge();
    }

    /**
     * Listeners are cleared first so the player reports nothing during stop and reset. Nulling the
     * field lets timer tasks and later calls see that no player exists.
     */
    private void releaseMediaPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.setOnPreparedListener(null);
            mediaPlayer.setOnErrorListener(null);
            mediaPlayer.setOnCompletionListener(null);
            try {
                mediaPlayer.stop();
            } catch (IllegalStateException e) {
                // stop is refused while preparing, before a data source is set and after an
                // error. reset and release below free the player all the same, and exception
                // keeps the cause that led here.
            }
            try {
                mediaPlayer.reset();
                mediaPlayer.release();
            } catch (Exception e) {
                e.printStackTrace();
                exception = e;
            }
            mediaPlayer = null;
        }
    }

    /**
     * Runs on the UI thread. Whichever of this method and surfaceDestroyed runs second moves the
     * state to Destroyed.
     */
    private void destroyMovie() {
        if (rootLayout != null) {
            rootLayout.removeAllViews();
            rootLayout.setVisibility(View.GONE);
        }
        rootLayout = null;
        surfaceView = null;

        // The player becomes Destroyed only once both the surface and the root layout are gone.
        if (mState == State.SurfaceDestroyed) {
            mState = State.Destroyed;
        } else {
            mState = State.RootLayoutDestroyed;
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The surface now exists, so the file can be opened and the player pointed at it; a
        // missing file ends playback with FILE_NOT_FOUND before any player is created.
        File file = new File(videoPath);
        if (!file.exists()) {
            Log.e(TAG, "Couldn't create MediaPlayer. Movie file isn't found.");
            finishMoviePlayer(FILE_NOT_FOUND);
            return;
        }

        FileInputStream fileInputStream;
        try {
            fileInputStream = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            exception = e;
            finishMoviePlayer(FILE_NOT_FOUND);
            return;
        }

        mediaPlayer = new MediaPlayer();

        try {
            // The stream can be closed right after setDataSource because the player keeps its own
            // reference to the descriptor.
            mediaPlayer.setDataSource(fileInputStream.getFD());
            fileInputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            exception = e;
            try {
                fileInputStream.close();
            } catch (IOException closeException) {
                closeException.printStackTrace();
            }
            finishMoviePlayer(FAILED);
            return;
        }

        // MediaPlayer.setVideoScalingMode exists on Android JELLY BEAN (16) or newer
        if (Build.VERSION_CODES.JELLY_BEAN <= Build.VERSION.SDK_INT) {
            mediaPlayer.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
        }

        // A volume of -1 leaves the player's default volume.
        if (videoVolume != -1.0f) {
            mediaPlayer.setVolume(videoVolume, videoVolume);
        }

        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnCompletionListener(this);

        // The display must be set before preparing so frames go to this surface.
        mediaPlayer.setDisplay(holder);

        try {
            // Returns at once; onPrepared or onError follows.
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
            exception = e;
            finishMoviePlayer(FAILED);
            return;
        }
    }

    /**
     * Once the surface is gone the player is released, so a pending remove request no longer
     * applies.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        removeAllTimer();
        releaseMediaPlayer();

        isRemoveRequestActive = false;
        if (mState == State.RootLayoutDestroyed) {
            mState = State.Destroyed;
        } else {
            mState = State.SurfaceDestroyed;
        }
    }

    /**
     * The video size is only known after preparation, which is why sizing waits until now. The
     * full-screen layout keeps a transparent background, while the rectangle layout uses black to
     * fill the bars.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        int videoWidth;
        int videoHeight;
        try
        {
            videoWidth = mp.getVideoWidth();
            videoHeight = mp.getVideoHeight();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            exception = e;
            finishMoviePlayer(FAILED);
            Log.e(TAG, "MediaPlayer is already released");
            return;
        }

        int color;
        if (isFullScreen) {
            DisplayMetrics displayMetrics = UnityPlayer.currentActivity.getResources().getDisplayMetrics();
            setupFullScreenLayout(videoWidth, videoHeight, displayMetrics);
            color = Color.TRANSPARENT;
        } else {
            setupRectLayout(videoWidth, videoHeight);
            color = Color.BLACK;
        }
        videoBackgroundLayout.setBackgroundColor(color);

        mediaPlayer.start();
        setAllTimer();

        // Set after start so a pending removeMovie below passes its state check.
        mState = State.Playing;

        if (isRemoveRequestActive) {
            removeMovie();
        }
    }

    /**
     * Called from the stall-check timer thread. It leaves the state Finished, so the caller still
     * has to call removeMovie.
     */
    public void onMediaPlayerError() {
        Log.e(TAG, "MEDIA_PlAYER_ERROR MediaPlayer position is invalid");

        removeAllTimer();
        releaseMediaPlayer();

        finishMoviePlayer(TIMEOUT);
    }

    /**
     * Returning false would normally make the player call the completion listener too, but
     * releaseMediaPlayer has already cleared it, so FAILED is the only message sent.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e(TAG, "MEDIA_PlAYER_ERROR what: " + what + ", extra: " + extra);

        removeAllTimer();
        releaseMediaPlayer();
        finishMoviePlayer(FAILED);
        return false;
    }

    /**
     * The player is kept here, not released; the Finished state lets removeMovie release it later.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        finishMoviePlayer(FINISHED);
    }

    /**
     * Every final outcome passes through here. Finished makes removeMovie accepted, and because
     * the pending remove flag is cleared, a remove requested earlier has to be requested again.
     */
    private void finishMoviePlayer(String msg) {
        isRemoveRequestActive = false;
        mState = State.Finished;
        UnityPlayer.UnitySendMessage(objName, funcName, msg);
    }
}
