/*
 * Stand-in for the Douyin (Hume) APK channel reader (not served by any registry).
 * It reads nothing from the APK and answers as for an APK with no channel packed in it.
 */
package com.bytedance.hume.readapk;

import android.content.Context;

public class HumeSDK {
    public static String getChannel(Context context) {
        return "";
    }
}
