/*
 * Holds the app's package name and display name as constants; interface fields are implicitly
 * public static final.
 */
package com.ellafen.app.config;

public interface AppConstants {
    public final static String APP_PACKAGE_NAME = "com.ellafen.app";
    public final static String APP_NAME = "爽玩游戏";

}
