/*
 * Holds one row of the category table as NewsCache reads it: id, name, checked and hidden flags,
 * thumbnail bytes, and the latest article's id, title and update time.
 */
package com.eltavo.freeme.news.cache;

public final class NewsCategory {

    private int id;

    private String name;

    /**
     * Read from the checked column; NewsCache selects rows where it equals 1.
     */
    private int checked;

    /**
     * Set from the isHidden column; this class has no getter for it.
     */
    private int hidden;

    /**
     * PNG thumbnail bytes, which may be empty. The setter and getter share the array reference.
     */
    private byte[] thumb;

    private long newsId;

    private String newsTitle;

    /**
     * Read from the eighth column of TYPES_COLUMNS.
     */
    private long updateTime;

    public final void setId(final int id) {
        this.id = id;
    }

    public final int getId() {
        return this.id;
    }

    public final void setName(final String name) {
        this.name = name;
    }

    public final String getName() {
        return this.name;
    }

    public final void setChecked(final int checked) {
        this.checked = checked;
    }

    public final int getChecked() {
        return this.checked;
    }

    public final void setHidden(final int hidden) {
        this.hidden = hidden;
    }

    public final void setThumb(final byte[] thumb) {
        this.thumb = thumb;
    }

    public final byte[] getThumb() {
        return this.thumb;
    }

    public final void setNewsId(final long newsId) {
        this.newsId = newsId;
    }

    public final long getNewsId() {
        return this.newsId;
    }

    public final void setNewsTitle(final String newsTitle) {
        this.newsTitle = newsTitle;
    }

    public final String getNewsTitle() {
        return this.newsTitle;
    }

    public final void setUpdateTime(final long time) {
        this.updateTime = time;
    }

    public final long getUpdateTime() {
        return this.updateTime;
    }
}
