package com.torrono.movieplayer;

/**
 * Where the Reached message goes: the playback position in ms that it waits for, and the Unity
 * game object and method that receive it.
 */
class VideoEventProperties {
    final int eventTime;
    final String objName;
    final String funcName;

    VideoEventProperties(int eventTime, String objName, String funcName) {
        this.eventTime = eventTime;
        this.objName = objName;
        this.funcName = funcName;
    }
}
