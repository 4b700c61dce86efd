/*
 * Serializable description of a download, passed to DownloadService as an Intent extra. The
 * service reads only the URL, the file name and the directory, and places both the .tmp file and
 * the final file in that directory.
 */
package com.ellafen.app.download.info;

import java.io.Serializable;

/**
 * 下载文件信息
 */
public class FileInfo implements Serializable {
    private int id;
    private String url;
    private String fileName;
    private long length;
    private int finished;
    private String savePath;

    public FileInfo(int id, String url, String fileName, long length, int finished, String savePath) {
        this.id = id;
        this.url = url;
        this.fileName = fileName;
        this.length = length;
        this.finished = finished;
        this.savePath = savePath;
    }

    public String getUrl() {
        return url;
    }

    public String getFileName() {
        return fileName;
    }

    public String getSavePath() {
        return savePath;
    }
}
