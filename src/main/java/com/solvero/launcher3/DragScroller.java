package com.solvero.launcher3;

/**
 * An interface for something that supports scrolling as a result of a drag.
 */
public interface DragScroller {
    public boolean onEnterScrollArea(int x, int y, int direction);
    public boolean onExitScrollArea();

    public void scrollLeft();
    public void scrollRight();
}
