/*
 * Holds one download record as a plain mutable bean: an app package, a source url, a download id,
 * a status, a retry count, the last attempt time and a few other values. DaoSession registers
 * DownloadDao for this class. Each field has a matching getter and setter that does no checks or
 * conversions.
 */
package tv.teldelio.home.dao;

public class Download {

    /**
     * Every field uses a boxed type, so any of them may be null, including the key before one is
     * assigned. Unboxing a null retryCount or downloadId throws NullPointerException.
     */
    private Long id;
    private String type;
    private String appPkgName;
    private Boolean updateNotificationRaised;
    private String downloadedUri;
    private String url;
    private Long downloadId;
    private String status;
    private Integer retryCount;
    private java.util.Date lastTried;

    public Download() {
    }

    public Download(Long id) {
        this.id = id;
    }

    /**
     * Takes all ten fields in their declared order and does no validation. The two shorter
     * constructors leave every field they skip null.
     */
    public Download(Long id, String type, String appPkgName, Boolean updateNotificationRaised, String downloadedUri, String url, Long downloadId, String status, Integer retryCount, java.util.Date lastTried) {
        this.id = id;
        this.type = type;
        this.appPkgName = appPkgName;
        this.updateNotificationRaised = updateNotificationRaised;
        this.downloadedUri = downloadedUri;
        this.url = url;
        this.downloadId = downloadId;
        this.status = status;
        this.retryCount = retryCount;
        this.lastTried = lastTried;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getAppPkgName() {
        return appPkgName;
    }

    public void setAppPkgName(String appPkgName) {
        this.appPkgName = appPkgName;
    }

    public Boolean getUpdateNotificationRaised() {
        return updateNotificationRaised;
    }

    public void setUpdateNotificationRaised(Boolean updateNotificationRaised) {
        this.updateNotificationRaised = updateNotificationRaised;
    }

    public String getDownloadedUri() {
        return downloadedUri;
    }

    public void setDownloadedUri(String downloadedUri) {
        this.downloadedUri = downloadedUri;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Long getDownloadId() {
        return downloadId;
    }

    public void setDownloadId(Long downloadId) {
        this.downloadId = downloadId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Integer getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(Integer retryCount) {
        this.retryCount = retryCount;
    }

    /**
     * Returns the stored Date itself, not a copy, so changing the returned object also changes
     * this record.
     */
    public java.util.Date getLastTried() {
        return lastTried;
    }

    public void setLastTried(java.util.Date lastTried) {
        this.lastTried = lastTried;
    }

}
