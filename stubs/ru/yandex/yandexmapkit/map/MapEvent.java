// Stand-in for the Yandex MapKit library, which is not served: an event the map reports to its
// OnMapListeners after a user gesture.
package ru.yandex.yandexmapkit.map;

public class MapEvent {
    /** A drag of the map ended. */
    public static final int MSG_SCROLL_END = 3;
    /** A zoom step (double tap) ended. */
    public static final int MSG_ZOOM_END = 6;
    /** A pinch ended. */
    public static final int MSG_SCALE_END = 9;

    private final int msg;

    public MapEvent(int msg) {
        this.msg = msg;
    }

    public int getMsg() {
        return msg;
    }
}
