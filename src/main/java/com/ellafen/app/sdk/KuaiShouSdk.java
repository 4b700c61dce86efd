/*
 * Initialises the TurboAgent SDK with the app name and the application context, so no Activity is
 * retained.
 */
package com.ellafen.app.sdk;

import android.content.Context;

import com.ellafen.app.config.AppConstants;
import com.kwai.monitor.log.TurboAgent;

public class KuaiShouSdk {

    /**
     * 初始化快手归因sdk
     */
    public static void initKSSdk(Context context) {
        TurboAgent.init(context.getApplicationContext(), AppConstants.APP_NAME);
    }
}
