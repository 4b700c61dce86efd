/*
 * Common parameters for the home request. Device model and system version are read from Build once
 * per instance and never change. Channel, SDK version and udid start as null and are filled in by
 * callers through the setters before being read back.
 */
package com.ellafen.app.config;

import android.os.Build;

/**
 * 首页公共参数
 */
public class CommParams {
    private final String device = Build.MODEL; // 设备型号
    private final String systemVersion = "Android " + Build.VERSION.RELEASE; // 系统版本
    private String time;
    private String channelId;
    private String sdkVersion;
    private String udid;

    public String getDevice() {
        return device;
    }

    public String getSystemVersion() {
        return systemVersion;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    public void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    public String getUdid() {
        return udid;
    }

    public void setUdid(String udid) {
        this.udid = udid;
    }
}
