package com.solvero.launcher3;

import android.view.View;

public interface DragSource {
    /**
     * Whether or not to show 'flingToDelete'.
     */
    public boolean supportsFlingToDelete();

    /**
     * If the drop animation is successful, we notify the source and it should remove the
     * applicable item.
     */
    public void onFlingToDeleteCompleted();

    /**
     * Override for delete completion instead of doing the default action of just completing
     * @param target
     * @param d
     * @param success
     * @param isFlingToDelete
     */
    public void onDropCompleted(View target, DropTarget.DragObject d,
            boolean success, boolean isFlingToDelete);
}
