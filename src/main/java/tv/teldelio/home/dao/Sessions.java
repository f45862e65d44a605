/*
 * Holds one sessions row as a mutable bean: a key plus three integer values, a start time, an end
 * time and a usage figure. DaoSession maps this class to SessionsDao.
 */
package tv.teldelio.home.dao;

public class Sessions {

    private Long id;
    private Integer start_user_time;
    private Integer end_user_time;
    private Integer usage;

    public Sessions() {
    }

    public Sessions(Long id) {
        this.id = id;
    }

    /**
     * Fills all four fields as given, with no check that the end follows the start. The shorter
     * constructors leave the remaining fields null.
     */
    public Sessions(Long id, Integer start_user_time, Integer end_user_time,Integer usage) {
        this.id = id;
        this.start_user_time = start_user_time;
        this.end_user_time = end_user_time;
        this.usage = usage;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Integer getStart_user_time() {
        return start_user_time;
    }

    public void setStart_user_time(Integer start_user_time) {
        this.start_user_time = start_user_time;
    }

    public Integer getEnd_user_time() {
        return end_user_time;
    }

    public void setEnd_user_time(Integer end_user_time) {
        this.end_user_time = end_user_time;
    }
    public Integer getUsage() {
        return usage;
    }

    public void setUsage(Integer usage) {
        this.usage = usage;
    }
}
