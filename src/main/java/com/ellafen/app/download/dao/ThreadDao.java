/*
 * Stores, deletes and lists per-URL download progress records used for resuming.
 */
package com.ellafen.app.download.dao;

import com.ellafen.app.download.info.ThreadInfo;

import java.util.List;

/**
 * 下载线程记录的存取
 */
public interface ThreadDao {
    void insertThread(ThreadInfo threadInfo);

    void deleteThread(String url);

    List<ThreadInfo> getThreads(String url);
}
