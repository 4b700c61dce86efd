package com.ellafen.app.client;

import android.content.Context;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.ellafen.app.MainActivity;

public class WVChromeClient extends WebChromeClient {
    private Context _context;
    private com.ellafen.app.MainActivity _m;

    public WVChromeClient(android.content.Context context, MainActivity activity) {
        _context = context;
        _m = activity;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        Log.d("MainActivity", "newProgress：" + newProgress);
    }
}
