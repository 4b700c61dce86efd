/*
 * Chrome client whose only added behavior is logging each load progress value the WebView reports,
 * from 0 to 100, after the default handling.
 */
package com.ellafen.app.client;

import android.content.Context;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.ellafen.app.MainActivity;

public class WVChromeClient extends WebChromeClient {
    private Context context;
    private MainActivity activity;

    public WVChromeClient(Context context, MainActivity activity) {
        this.context = context;
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        Log.d("MainActivity", "newProgress：" + newProgress);
    }
}
