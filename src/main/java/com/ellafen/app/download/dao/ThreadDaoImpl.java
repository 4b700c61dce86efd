/*
 * Keeps ThreadInfo rows in the thread_info table of a SQLite database at schema version 1, which
 * is created on first open. Every DAO method is synchronized on this helper, so download threads
 * and the UI thread never run statements through it at the same time.
 */
package com.ellafen.app.download.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ellafen.app.download.info.ThreadInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 下载线程记录，保存在SQLite
 */
public class ThreadDaoImpl extends SQLiteOpenHelper implements ThreadDao {

    public ThreadDaoImpl(Context context) {
        super(context, "download.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // _id is only a row key; lookups and deletes go by url.
        db.execSQL("create table thread_info(_id integer primary key autoincrement,"
                + " url text, thread_start integer, thread_end integer, finished integer)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @Override
    public synchronized void insertThread(ThreadInfo threadInfo) {
        getWritableDatabase().execSQL("insert into thread_info(url, thread_start, thread_end, finished) values(?,?,?,?)",
                new Object[]{threadInfo.getUrl(), threadInfo.getStart(), threadInfo.getEnd(), threadInfo.getFinished()});
    }

    @Override
    public synchronized void deleteThread(String url) {
        // Removes every row for the URL, however many were inserted.
        getWritableDatabase().execSQL("delete from thread_info where url = ?", new Object[]{url});
    }

    @Override
    public synchronized List<ThreadInfo> getThreads(String url) {
        List<ThreadInfo> list = new ArrayList<>();
        // try-with-resources closes the cursor; with no ORDER BY, rows come back in whatever order
        // SQLite returns them.
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "select url, thread_start, thread_end, finished from thread_info where url = ?", new String[]{url})) {
            while (cursor.moveToNext()) {
                list.add(new ThreadInfo(cursor.getString(0), cursor.getLong(1), cursor.getLong(2), cursor.getLong(3)));
            }
        }
        return list;
    }
}
