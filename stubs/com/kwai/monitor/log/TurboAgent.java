/*
 * Stand-in for the Kuaishou attribution SDK's start-up call (not served by any registry).
 * Ad attribution is not rebuilt: it only logs that the SDK would start, and reports nothing.
 */
package com.kwai.monitor.log;

import android.content.Context;
import android.util.Log;

public class TurboAgent {
    public static void init(Context context, String appName) {
        Log.i("TurboAgent", "attribution stand-in started for " + appName + " (" + context.getPackageName() + ")");
    }
}
