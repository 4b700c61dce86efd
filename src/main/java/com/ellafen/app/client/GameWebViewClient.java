/*
 * Handles page events for the main WebView. A certificate error aborts the load, http and https
 * links stay inside the WebView, any other scheme goes to the system as a view intent, and a
 * finished page hides the activity's wait image.
 */
package com.ellafen.app.client;

import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.ellafen.app.MainActivity;

public class GameWebViewClient extends WebViewClient {
    MainActivity activity;

    public GameWebViewClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        if (handler != null) {
            // Cancelling refuses the page on any certificate error, so the load fails instead of
            // proceeding.
            handler.cancel();
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url == null) {
            return false;
        }
        try {
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                // 其他协议为调用 第三方支付,跳转到第三方支付APP处理，结果会通过嵌入WEB产生的 回调 JS路径 直接传递到JS回调函数内（JsInterface类内）
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                activity.startActivity(intent);
            } else {
                return false;
            }
        } catch (Exception e) {
            Toast.makeText(activity, "无法打开目标app，请确认app是否已经安装", Toast.LENGTH_SHORT).show();
        }
        return true;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        Log.i("onPageFinished", "new version , url : " + url);
        activity.hideWaitImage();
    }
}
