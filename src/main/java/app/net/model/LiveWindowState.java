/*
 * Holds per-window state as a list of WindowState items; sound and record flags start false, while
 * isPlaying and bateMode start null.
 */
package app.net.model;

import java.util.ArrayList;

public class LiveWindowState {
    public ArrayList<WindowState> liveInfoArrayList;

    public static class WindowState {
        public Boolean  isOpenSound = false, isPlaying, isRecord = false;
        public Integer bateMode;
    }
}
