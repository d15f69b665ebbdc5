package com.torrono.movieplayer;

/**
 * The rectangle a Unity script passes as a float array in the order x, y, width, height, held as
 * whole pixels for the layout's sizes and margins.
 */
class Rect {
    final int x;
    final int y;
    final int width;
    final int height;

    Rect(float[] rectArray) {
        x = (int) rectArray[0];
        y = (int) rectArray[1];
        width = (int) rectArray[2];
        height = (int) rectArray[3];
    }
}
