package com.torrono.movieplayer;

import android.view.SurfaceView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The README's example: a Unity game's calls to MoviePlayer on a 1920x1080 display, with Host
 * doing Android's part. Surefire runs it only when asked:
 * mvn -q test -Dtest=MoviePlayerExample -Dmovie=FILE -Drect=X,Y,W,H -Dsize=WxH -Dlength=MS
 * [-Devent=MS] [-Dvolume=V], or with -DheightCut=A,B -DwidthCut=A,B in place of -Drect.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp")
public class MoviePlayerExample {

    @Test
    public void run() throws Exception {
        String[] size = System.getProperty("size").split("x");
        int length = Integer.parseInt(System.getProperty("length"));
        Host host = new Host(Integer.parseInt(size[0]), Integer.parseInt(size[1]), length);

        MoviePlayer player = new MoviePlayer();
        String event = System.getProperty("event");
        if (event != null) {
            player.setCallbackEventPosition(Integer.parseInt(event), "Game", "OnMovieEvent");
        }
        String movie = System.getProperty("movie");
        String rect = System.getProperty("rect");
        float volume = Float.parseFloat(System.getProperty("volume", "-1"));
        boolean shown = rect != null
                ? player.displayMovie(movie, "Game", "OnMovieEnd", floats(rect), volume)
                : player.displayFullScreenMovie(movie, "Game", "OnMovieEnd",
                        floats(System.getProperty("heightCut")), floats(System.getProperty("widthCut")), volume);
        System.out.println("display returned " + shown);

        SurfaceView surface = host.surfaceView();
        host.surfaceCreated();
        host.playToEnd(length + 5000);
        System.out.println("background " + where((View) surface.getParent()));
        System.out.println("surface " + where(surface));
        player.removeMovie();
        host.surfaceDestroyed(surface);

        for (String message : Host.messages()) {
            System.out.println("sent " + message);
        }
        String exception = player.returnExceptionString();
        if (exception != null) {
            System.out.println("exception " + exception);
        }
    }

    /** The view's size and its position in the window, once laid out. */
    private static String where(View view) {
        int[] position = new int[2];
        view.getLocationInWindow(position);
        return view.getWidth() + "x" + view.getHeight() + " at " + position[0] + "," + position[1];
    }

    private static float[] floats(String list) {
        String[] parts = list.split(",");
        float[] values = new float[parts.length];
        for (int i = 0; i < parts.length; i++) {
            values[i] = Float.parseFloat(parts[i]);
        }
        return values;
    }
}
