package com.lechange.opensdk.listener;

/**
 * Stand-in for the camera vendor's streaming SDK class LCOpenSDK_EventListener, which no registry
 * serves: the play-window events. The stand-in LCOpenSDK_PlayWindow calls these on the main thread
 * for play results and for the gestures it reads from the window.
 */
public abstract class LCOpenSDK_EventListener {

    /** Direction of a swipe (where the finger moves) or of a long press from the window centre. */
    public enum Direction { Left, Right, Up, Down }

    public enum ZoomType { ZOOM_IN, ZOOM_OUT }

    public abstract void onPlayBegan(int index);

    /** resultSource 0 (stream) with code "4" means the stream plays. */
    public abstract void onPlayerResult(int index, String code, int resultSource);

    public abstract void onControlClick(int index, float x, float y);

    public abstract void onWindowDBClick(int index, float x, float y);

    public abstract void onWindowLongPressBegin(int index, Direction direction, float x, float y);

    public abstract void onWindowLongPressEnd(int index);

    /** Returning false drops the rest of the swipe (no onSlipping/onSlipEnd). */
    public abstract boolean onSlipBegin(int index, Direction direction, float x, float y);

    public abstract void onSlipping(int index, Direction direction, float x, float y, float dx, float dy);

    public abstract void onSlipEnd(int index, Direction direction, float x, float y);

    public abstract void onZooming(int index, float dScale);

    public abstract void onZoomEnd(int index, ZoomType zoomType);

    /** Raw stream data; the stand-in stream carries none, so it is never called. */
    public abstract void onStreamCallback(int index, byte[] data, int length);
}
