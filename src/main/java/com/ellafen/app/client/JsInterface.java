/*
 * Exposes methods to the page's JavaScript; only members marked @JavascriptInterface can be
 * called. Calls arrive on the WebView's bridge thread. Most actions are therefore posted through
 * activity.handler and return at once, while copyString and getAppInstallInfo call the activity
 * directly on that thread.
 */
package com.ellafen.app.client;

import android.util.Log;
import android.webkit.JavascriptInterface;

import com.ellafen.app.MainActivity;

public class JsInterface {
    private MainActivity activity;

    public JsInterface(MainActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public void openUrl(final String url) {
        Log.d("GAME-BOX", "准备打开地址: " + url);
        // Posting means the JavaScript call returns before openUrl runs, and the URL is passed on
        // unchanged.
        activity.handler.post(new Runnable() {
            @Override
            public void run() {
                activity.openUrl(url);
            }
        });
    }

    @JavascriptInterface
    public void startIntent(final String url) {
        Log.d("GAME-BOX", "准备打开意图: " + url);
        activity.handler.post(new Runnable() {
            @Override
            public void run() {
                activity.startIntent(url);
            }
        });
    }

    @JavascriptInterface
    public void copyString(final String text) {
        Log.d("GAME-BOX", "复制内容到剪贴板: " + text);
        // Runs on the bridge thread rather than through the handler.
        activity.copyString(text);
    }

    @JavascriptInterface
    public void startDownload(final String url) {
        Log.d("GAME-BOX", "开始下载: " + url);
        activity.handler.post(new Runnable() {
            @Override
            public void run() {
                activity.startDownload(url);
            }
        });
    }

    @JavascriptInterface
    public String getAppInstallInfo(String packageName, String url) {
        Log.d("GAME-BOX", "getAppInstallInfo, packageName: " + packageName + " url: " + url);
        // Called synchronously because its value must be returned to the JavaScript caller;
        // posting it would leave nothing to return.
        String result = activity.getAppInstallInfo(packageName, url);
        Log.d("GAME-BOX", "getAppInstallInfo result: " + result);
        return result;
    }

    @JavascriptInterface
    public void playGame(String gameUrl, String hookUrl) {
        Log.d("GAME-BOX", "playGame, url: " + gameUrl);
        activity.handler.post(() -> activity.playGame(gameUrl, hookUrl));
    }

    @JavascriptInterface
    public void exitGame() {
        Log.d("GAME-BOX", "exitGame ");
        activity.handler.post(() -> activity.exitGame());
    }

}
