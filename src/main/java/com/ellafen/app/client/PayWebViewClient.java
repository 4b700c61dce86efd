/*
 * Lets a payment page launch payment apps. URLs with the three listed prefixes become view intents
 * for the system. Everything else goes to the default WebViewClient handling, which leaves the
 * load to the WebView.
 */
package com.ellafen.app.client;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.ellafen.app.MainActivity;

public class PayWebViewClient extends WebViewClient {
    MainActivity mainActivity;

    public PayWebViewClient(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // 判断链接是否为微信、支付宝或QQ
        Log.d("GAME-BOX", "webview开始执行,url:" + url);
        // These are prefix checks only: alipay has no colon, so both alipay: and alipays: links
        // match, and any scheme starting with mqq matches too.
        if (url.startsWith("weixin:") || url.startsWith("alipay") || url.startsWith("mqq")) {
            try {
                Log.d("GAME-BOX", "自定义打开意图");
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                mainActivity.startActivity(intent);   //启动目标app
            } catch (Exception e) {      //防止没有安装的情况
                Toast.makeText(mainActivity, "无法打开目标app，请确认app是否已经安装", Toast.LENGTH_SHORT).show();
                Log.d("GAME-BOX", "自定义打开意图异常：" + e.getMessage());
                e.printStackTrace();
            }
        } else {
            return super.shouldOverrideUrlLoading(view, url);
        }
        // Returning true for a matched scheme, even after a failed launch, keeps the WebView from
        // trying to load it.
        return true;
    }
}
