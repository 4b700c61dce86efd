/*
 * Fills the common request parameters: the current time, the channel from ChannelReader, a fixed
 * SDK version and a device id.
 */
package com.ellafen.app.config;

import android.content.Context;

import com.meit.channel.ChannelReader;
import com.ellafen.app.util.AndroidDeviceGenerator;

public class CommParamsBuild {

    /**
     * There is one shared instance. Every build call overwrites its fields and returns the same
     * object, so earlier references see the newest values.
     */
    private static final CommParams commParams = new CommParams();

    public static CommParams build(Context context) {

        // Epoch milliseconds as a decimal string.
        commParams.setTime(String.valueOf(System.currentTimeMillis()));
        commParams.setChannelId(ChannelReader.getChannel(context));
        commParams.setSdkVersion("2.0");
        commParams.setUdid(AndroidDeviceGenerator.generateAndroidDeviceUUID(context));

        return commParams;
    }
}
