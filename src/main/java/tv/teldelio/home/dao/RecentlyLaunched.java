/*
 * Holds the five values of one row in nullable boxed fields, with plain getters and setters and no
 * checks, so any field, id included, may be null until it is set.
 */
package tv.teldelio.home.dao;

/**
 * One RecentlyLaunchedDao row: a launched activity, how often and when it was last launched.
 */
public class RecentlyLaunched {

    private Long id;
    private String pkgName;
    private String activityName;
    private Long launchCount;
    private java.util.Date lastLaunched;

    /**
     * Leaves every field null. Values are supplied later through the setters.
     */
    public RecentlyLaunched() {
    }

    public RecentlyLaunched(Long id) {
        this.id = id;
    }

    /**
     * Arguments follow the field order: id, package name, activity name, launch count, last-launch
     * time. References are stored as given, so the Date object is shared with the caller, and
     * later changes to it show up here.
     */
    public RecentlyLaunched(Long id, String pkgName, String activityName, Long launchCount, java.util.Date lastLaunched) {
        this.id = id;
        this.pkgName = pkgName;
        this.activityName = activityName;
        this.launchCount = launchCount;
        this.lastLaunched = lastLaunched;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getPkgName() {
        return pkgName;
    }

    public void setPkgName(String pkgName) {
        this.pkgName = pkgName;
    }

    public String getActivityName() {
        return activityName;
    }

    public void setActivityName(String activityName) {
        this.activityName = activityName;
    }

    public Long getLaunchCount() {
        return launchCount;
    }

    public void setLaunchCount(Long launchCount) {
        this.launchCount = launchCount;
    }

    public java.util.Date getLastLaunched() {
        return lastLaunched;
    }

    public void setLastLaunched(java.util.Date lastLaunched) {
        this.lastLaunched = lastLaunched;
    }

}
