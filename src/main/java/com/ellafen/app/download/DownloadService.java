/*
 * Downloads one file per URL, each on its own thread, into a .tmp file that is renamed to the
 * final name once the byte count matches the total. Pausing saves a single ThreadInfo row through
 * MainActivity.threadDao. The next start for that URL joins the paused thread, consumes that row
 * and asks for the rest with a Range header.
 */
package com.ellafen.app.download;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.ellafen.app.MainActivity;
import com.ellafen.app.download.info.FileInfo;
import com.ellafen.app.download.info.ThreadInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 下载服务：ACTION_START 开始（或断点续传）下载，ACTION_STOP 暂停所有下载
 */
public class DownloadService extends Service {
    private static final String TAG = "DownloadService";
    private final Map<String, DownloadTask> tasks = new ConcurrentHashMap<>();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "ACTION_START".equals(intent.getAction())) {
            FileInfo fileInfo = (FileInfo) intent.getSerializableExtra("fileInfo");
            DownloadTask previous = tasks.get(fileInfo.getUrl());
            // A second start while a task for the URL is running is ignored. After a pause, a new
            // task replaces the old one and is given it so it can wait for it.
            if (previous == null || previous.paused) {
                DownloadTask task = new DownloadTask(fileInfo, previous);
                tasks.put(fileInfo.getUrl(), task);
                task.start();
            }
        } else if (intent != null && "ACTION_STOP".equals(intent.getAction())) {
            for (DownloadTask task : tasks.values()) {
                // This only sets the flag, which each task checks before its next read, so a read
                // already blocked on the network finishes first.
                task.paused = true;
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * The finished extra is a percentage from 0 to 100, not a byte count.
     */
    private void sendProgress(String url, int finished) {
        Intent intent = new Intent("ACTION_UPDATE");
        intent.putExtra("finished", finished);
        intent.putExtra("url", url);
        sendBroadcast(intent);
    }

    private class DownloadTask extends Thread {
        private final FileInfo fileInfo;
        private final DownloadTask previous; // 暂停中的上一个任务，等它保存好记录再续传
        volatile boolean paused;

        DownloadTask(FileInfo fileInfo, DownloadTask previous) {
            this.fileInfo = fileInfo;
            this.previous = previous;
        }

        @Override
        public void run() {
            try {
                if (previous != null) {
                    // Waits until the paused task has saved its record, so getThreads below sees
                    // it.
                    previous.join();
                }
            } catch (InterruptedException e) {
                return;
            }
            String url = fileInfo.getUrl();
            File dir = new File(fileInfo.getSavePath());
            dir.mkdirs();
            File tmpFile = new File(dir, fileInfo.getFileName() + ".tmp");
            long finished = 0;
            long length = -1;
            // 有暂停记录则从记录处续传，记录随即删除
            List<ThreadInfo> threads = MainActivity.threadDao.getThreads(url);
            // The record is used only if the .tmp file holds at least the recorded bytes;
            // otherwise the download restarts from zero.
            if (threads.size() > 0 && tmpFile.length() >= threads.get(0).getFinished()) {
                finished = threads.get(0).getFinished();
                length = threads.get(0).getEnd();
            }
            MainActivity.threadDao.deleteThread(url);
            HttpURLConnection conn = null;
            try (RandomAccessFile raf = new RandomAccessFile(tmpFile, "rw")) {
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(30000);
                if (finished > 0) {
                    conn.setRequestProperty("Range", "bytes=" + finished + "-");
                }
                // Any answer but 206, including a 200 to the Range request, means the body starts
                // at byte 0, so progress and total are reset.
                if (conn.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
                    // 服务器从头返回整个文件
                    finished = 0;
                    length = conn.getContentLengthLong();
                }
                // Truncates the .tmp file to the resume point, dropping any bytes beyond it, and
                // writing continues there.
                raf.setLength(finished);
                raf.seek(finished);
                int percent = -1;
                byte[] buffer = new byte[8192];
                InputStream in = conn.getInputStream();
                int len;
                while (!paused && (len = in.read(buffer)) != -1) {
                    raf.write(buffer, 0, len);
                    finished += len;
                    // For example, 75000 of 100000 bytes gives 75; with length -1 the value stays
                    // 0.
                    int now = length > 0 ? (int) (finished * 100 / length) : 0;
                    // Broadcasts only when the percentage changes, and holds back 100 until the
                    // rename has worked.
                    if (now != percent && now < 100) {
                        percent = now;
                        sendProgress(url, percent);
                    }
                }
                if (!paused && length < 0) {
                    length = finished; // 长度未知时以读完为准
                }
            } catch (IOException e) {
                Log.e(TAG, "下载异常: " + url, e);
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
            // A pause, even one ended by an IOException, saves start 0, the total length and the
            // bytes written.
            if (paused) {
                // 暂停：保存下载记录
                MainActivity.threadDao.insertThread(new ThreadInfo(url, 0, length, finished));
            } else if (finished == length && tmpFile.renameTo(new File(dir, fileInfo.getFileName()))) {
                sendProgress(url, 100);
            }
            // Removes the entry only if it still maps to this task, so a newer task for the URL
            // stays registered.
            tasks.remove(url, this);
        }
    }
}
