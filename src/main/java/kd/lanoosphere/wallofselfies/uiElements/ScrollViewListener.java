/*
 * Callback for WoSScrollView reporting each scroll offset change and when scrolling stops.
 */
package kd.lanoosphere.wallofselfies.uiElements;

public interface ScrollViewListener {
    void onScrollChanged(WoSScrollView scrollView, int x, int y, int oldx, int oldy);
    void onScrollStopped();
}
