/*
 * Stand-in for the Kuaishou attribution SDK's channel reader (not served by any registry).
 * It reads nothing from the APK and answers as for an APK with no Kuaishou channel packed in it.
 */
package com.kwai.monitor.payload;

import android.content.Context;

public class TurboHelper {
    public static String getChannel(Context context) {
        return "";
    }
}
