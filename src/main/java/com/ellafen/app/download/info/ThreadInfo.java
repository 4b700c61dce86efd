/*
 * Saved progress of one download. DownloadService always writes start as 0, end as the total
 * length (-1 if it was still unknown at pause time) and finished as the bytes written.
 */
package com.ellafen.app.download.info;

/**
 * 下载线程记录：start到end之间已下载finished字节
 */
public class ThreadInfo {
    private String url;
    private long start;
    private long end;
    private long finished;

    public ThreadInfo(String url, long start, long end, long finished) {
        this.url = url;
        this.start = start;
        this.end = end;
        this.finished = finished;
    }

    public String getUrl() {
        return url;
    }

    public long getStart() {
        return start;
    }

    public long getEnd() {
        return end;
    }

    public long getFinished() {
        return finished;
    }
}
