/*
 * Derives a name-based UUID from ANDROID_ID and Build.FINGERPRINT joined by a bar, so equal inputs
 * always give the same id. A null ANDROID_ID enters the seed as the text null.
 */
package com.ellafen.app.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class AndroidDeviceGenerator {

    /**
     * 生成设备唯一标识：由ANDROID_ID与系统指纹得出，同一设备每次相同
     */
    public static String generateAndroidDeviceUUID(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String seed = androidId + "|" + Build.FINGERPRINT;
        return UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)).toString();
    }
}
