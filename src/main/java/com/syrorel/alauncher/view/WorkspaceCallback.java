/*
 * Lets home-screen layers read edit and 3D-touch state, and hand item selection, folders, drop
 * placement, marking items and badge counts to the workspace.
 */
package com.syrorel.alauncher.view;

/**
 * What the layers of the home screen ask of the workspace that holds them.
 */
public interface WorkspaceCallback {

    boolean isEditing();

    boolean isIn3DTouchMode();

    void setIn3DTouchMode(boolean isIn3DTouchMode);

    void clearSelection(AppIconHost item);

    void setSelectedItem(AppIconHost selectedItem);

    void openFolder(AppIconHost item);

    void closeFolder();

    /** Places an item dropped from the drag layer; null only ends the drag. */
    void endDrag(AppIconHost sinkTarget);

    void markDirty(AppIconHost item);

    void updateBadgeCount(int count, String packageName);
}
