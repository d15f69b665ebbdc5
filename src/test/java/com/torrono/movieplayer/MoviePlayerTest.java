package com.torrono.movieplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.SurfaceView;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;

/** Drives MoviePlayer as a Unity script does on a 1920x1080 display, with Host as Android. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp", shadows = Host.Decoder.class)
public class MoviePlayerTest {
    private static final float[] RECT = {100, 50, 800, 600};

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final MoviePlayer player = new MoviePlayer();
    private String movie;

    @Before
    public void makeMovie() throws Exception {
        movie = folder.newFile("clip.mp4").getPath();
    }

    /** Stops the timers of a movie that is still shown. */
    @After
    public void stopTimers() {
        player.removeMovie();
    }

    /** Shows the movie in RECT, lets the window create the surface, and returns the surface. */
    private SurfaceView show(Host host, String path) {
        assertTrue(player.displayMovie(path, "Game", "OnEnd", RECT, -1));
        host.surfaceCreated();
        return host.surfaceView();
    }

    /** Removes the movie, then does the window's part of the teardown. */
    private void remove(Host host, SurfaceView surface) {
        player.removeMovie();
        host.surfaceDestroyed(surface);
    }

    @Test
    public void displayMovieFitsTheClipIntoTheRectAndPlaysToFinished() throws Exception {
        Host host = new Host(1920, 1080, 300);
        SurfaceView surface = show(host, movie);
        host.play(50);

        View background = (View) surface.getParent();
        assertEquals(Arrays.asList(100, 50, 800, 600),
                Arrays.asList(background.getLeft(), background.getTop(), background.getWidth(), background.getHeight()));
        assertEquals(Color.BLACK, ((ColorDrawable) background.getBackground()).getColor());
        assertEquals(Arrays.asList(0, 75, 800, 450),
                Arrays.asList(surface.getLeft(), surface.getTop(), surface.getWidth(), surface.getHeight()));

        assertEquals("Finished", host.playToEnd(2000));
        assertEquals(Collections.singletonList("Game.OnEnd(Finished)"), Host.messages());
    }

    @Test
    public void displayFullScreenMovieCropsToTheCutBorders() throws Exception {
        Host host = new Host(1440, 1080, 300);
        float[] widthCut = {9, 16};

        assertTrue(player.displayFullScreenMovie(movie, "Game", "OnEnd", new float[]{3, 4}, widthCut, -1));
        host.surfaceCreated();
        host.play(50);
        SurfaceView surface = host.surfaceView();
        View background = (View) surface.getParent();
        assertEquals(Arrays.asList(240f, 0f, 1440, 1080),
                Arrays.asList(background.getX(), background.getY(), background.getWidth(), background.getHeight()));
        assertEquals(1440, surface.getWidth());
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) background.getBackground()).getColor());
        remove(host, surface);

        // A cut border with the display's own rate fills the whole display.
        assertTrue(player.displayFullScreenMovie(movie, "Game", "OnEnd", new float[]{9, 16}, widthCut, -1));
        host.surfaceCreated();
        host.play(50);
        background = (View) host.surfaceView().getParent();
        assertEquals(Arrays.asList(0f, 0f, 1920, 1080),
                Arrays.asList(background.getX(), background.getY(), background.getWidth(), background.getHeight()));
    }

    @Test
    public void setCallbackEventPositionSendsReachedOnceAfterTheEventTime() throws Exception {
        Host host = new Host(640, 360, 800);
        assertTrue(player.setCallbackEventPosition(400, "Game", "OnEvent"));
        show(host, movie);
        assertFalse(player.setCallbackEventPosition(400, "Game", "OnEvent"));

        host.play(300);
        assertEquals(Collections.emptyList(), Host.messages());
        assertEquals("Finished", host.playToEnd(3000));
        assertEquals(Arrays.asList("Game.OnEvent(Reached)", "Game.OnEnd(Finished)"), Host.messages());
    }

    @Test
    public void removeMovieTearsDownAndANewDisplayIsAcceptedOnlyAfterTheSurfaceEnds() throws Exception {
        Host host = new Host(640, 360, 5000);
        SurfaceView surface = show(host, movie);
        host.play(50);
        assertFalse(player.displayMovie(movie, "Game", "OnEnd", RECT, -1));

        player.removeMovie();
        assertNull(host.surfaceView());
        assertFalse(player.displayMovie(movie, "Game", "OnEnd", RECT, -1));
        host.surfaceDestroyed(surface);

        // A remove while the player is preparing is carried out once it is prepared.
        surface = show(host, movie);
        player.removeMovie();
        assertNotNull(host.surfaceView());
        host.play(50);
        assertNull(host.surfaceView());
        host.surfaceDestroyed(surface);

        // The window may end the surface while the player is still preparing, and give it back.
        surface = show(host, movie);
        host.surfaceDestroyed(surface);
        host.surfaceCreated();
        host.play(50);
        remove(host, surface);
        assertTrue(player.displayMovie(movie, "Game", "OnEnd", RECT, -1));
        assertEquals(Collections.emptyList(), Host.messages());
    }

    @Test
    public void pauseHoldsThePositionWithoutTimeoutAndResumePlaysToFinished() throws Exception {
        Host host = new Host(640, 360, 600);
        show(host, movie);
        // A pause while the player is preparing leaves it to start once prepared.
        player.pause();
        host.play(200);

        player.pause();
        int position = host.decoder.getCurrentPosition();
        host.play(2300);
        assertEquals(position, host.decoder.getCurrentPosition());
        assertNull(host.end());

        player.resume();
        assertEquals("Finished", host.playToEnd(2000));
    }

    @Test
    public void aFileThatCannotBeOpenedEndsInFileNotFound() throws Exception {
        Host host = new Host(640, 360, 300);
        SurfaceView surface = show(host, folder.getRoot() + "/missing.mp4");
        assertEquals("FileNotFound", host.end());
        assertNull(player.returnExceptionString());
        remove(host, surface);

        // A folder exists but cannot be opened as a file: the exception is kept.
        show(host, folder.getRoot().getPath());
        assertEquals("FileNotFound", host.end());
        String[] lines = player.returnExceptionString().split("\n", -1);
        assertEquals(11, lines.length);
        assertTrue(lines[0], lines[0].endsWith("(Is a directory)"));
        assertTrue(lines[1], lines[1].contains("java.io.FileInputStream."));
    }

    @Test
    public void aDecoderErrorEndsInFailed() throws Exception {
        Host host = new Host(640, 360, 1000);
        host.clip.scheduleErrorAtOffset(200, 1, 0);
        show(host, movie);
        assertEquals("Failed", host.playToEnd(2000));
        assertEquals(Collections.singletonList("Game.OnEnd(Failed)"), Host.messages());
    }

    @Test
    public void aClipWhosePositionStopsEndsInTimeout() throws Exception {
        Host host = new Host(640, 360, 1000);
        show(host, movie);
        host.play(10);
        // The clock stands from here, so the position does; the stall check runs on the wall
        // clock, and its first tick may come before Playing and be skipped.
        for (int waited = 0; waited < 6000 && host.end() == null; waited += 50) {
            Thread.sleep(50);
        }
        assertEquals("Timeout", host.end());
    }
}
