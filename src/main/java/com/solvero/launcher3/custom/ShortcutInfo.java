/*
 * Value holder for one shortcut: its names, CDN URL, drawable resource, download id, status and
 * grid coordinates. Every field is set in the constructor. Only status and the download id can
 * change afterwards, through their setters; the rest is read-only.
 */
package com.solvero.launcher3.custom;

public class ShortcutInfo {
    private String drawableName, packageName, activityName, displayName, cdnUrl;
    private long downloadManagerId;
    private int xCoordinate, yCoordinate, status, drawable;


    /**
     * Arguments are positional and differ from the field order: drawable comes after cdnUrl and
     * before downloadManagerId, and the x and y coordinates come last.
     */
    public ShortcutInfo(final String drawableName,
                        final String packageName,
                        final String activityName,
                        final String displayName,
                        final String cdnUrl, final int drawable,
                        final long downloadManagerId, final int status,
                        final int xCoordinate, final int yCoordinate) {
        this.drawableName = drawableName;
        this.packageName = packageName;
        this.activityName = activityName;
        this.displayName = displayName;
        this.cdnUrl = cdnUrl;
        this.downloadManagerId = downloadManagerId;
        this.status = status;
        this.xCoordinate = xCoordinate;
        this.yCoordinate = yCoordinate;
        this.drawable = drawable;
    }

    public long getDownloadManagerId() {
        return downloadManagerId;
    }

    public String getPackageName() {
        return packageName;
    }

    public int getXCoordinate() {
        return xCoordinate;
    }

    public int getYCoordinate() {
        return yCoordinate;
    }

    public int getStatus() {
        return status;
    }

    public String getActivityName() {
        return activityName;
    }

    public String getCdnUrl() {
        return cdnUrl;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getDrawableName() {
        return drawableName;
    }

    public int getDrawable() {
        return drawable;
    }

    /**
     * Status and the download id are the only fields that can change after construction.
     */
    public void setStatus(int status) {
        this.status = status;
    }

    public void setDownloadManagerId(long downloadManagerId) {
        this.downloadManagerId = downloadManagerId;
    }
}
