/*
 * Stand-in for the APK channel-packing reader (not served by any registry).
 * It reads nothing from the APK and answers as for an APK with no channel packed in it.
 */
package com.meit.channel;

import android.content.Context;

public class ChannelReader {
    public static String getChannel(Context context) {
        return "";
    }
}
