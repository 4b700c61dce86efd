/*
 * Robolectric tests of MainActivity's start-up and home page. They cover the first-run agreement
 * dialog and its links, the home URL built from device parameters, and the permission requests.
 * They also cover how the home and pay WebView clients handle schemes and SSL errors, the
 * JsInterface calls for intents and the clipboard, and what the back key does in a game, on inner
 * pages and on the top page.
 */
package com.ellafen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.text.Spanned;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.TextView;

import com.ellafen.app.client.AgreementDialog;
import com.ellafen.app.client.GameWebViewClient;
import com.ellafen.app.client.JsInterface;
import com.ellafen.app.client.MyURLSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartAndHomeTest {

    /**
     * Null until the home WebView has loaded anything.
     */
    private static String homeUrl(MainActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    @Test
    public void firstRunShowsAgreementThenHomePageAndPermissions() {
        // closing the app while the agreement is still shown
        Robolectric.buildActivity(MainActivity.class).setup().destroy();
        // The agreement is shown again, because the destroyed first start never accepted it.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AgreementDialog dialog = (AgreementDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The home page waits for the agreement.
        assertEquals(null, homeUrl(activity));
        Spanned message = (Spanned) ((TextView) dialog.findViewById(R.id.alert_message)).getText();
        MyURLSpan[] links = message.getSpans(0, message.length(), MyURLSpan.class);
        // Exactly two colored links, each covering one of the two bracketed document titles.
        assertEquals(2, links.length);
        for (MyURLSpan span : links) {
            String linked = message.subSequence(message.getSpanStart(span), message.getSpanEnd(span)).toString();
            assertTrue(linked, linked.equals("《用户协议》") || linked.equals("《隐私政策》"));
        }

        dialog.findViewById(R.id.btn_ok).performClick();
        assertFalse(dialog.isShowing());
        // Accepting writes firstRun false to the share preferences.
        assertFalse(activity.getSharedPreferences("share", Context.MODE_PRIVATE).getBoolean("firstRun", true));
        String url = homeUrl(activity);
        // Device and system version come from Build, with the space in the version text turned
        // into an underscore.
        assertTrue(url, url.startsWith("https://games.example/home?device=" + Build.MODEL
                + "&systemVersion=Android_" + Build.VERSION.RELEASE + "&udid="));
        // The udid in between varies by device; the tail carries sdkVersion 2.0 and an empty
        // channelId.
        assertTrue(url, url.endsWith("&sdkVersion=2.0&from=android_box&channelId=&thirdChannel=&showConsole=2"));

        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // Phone state is requested first; storage is requested only after that result arrives.
        assertEquals(Manifest.permission.READ_PHONE_STATE, asked.requestedPermissions[0]);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // a later start goes straight to the home page, with the same device id
        int dialogs = ShadowDialog.getShownDialogs().size();
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A later start shows no new dialog, and the identical URL, udid included, shows the id is
        // stable.
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertEquals(url, homeUrl(again));
    }

    @Test
    public void homePageClientHandsOtherSchemesOnAndHidesLoadingView() {
        MainActivity activity = TestSupport.startAgreed().get();
        WebView webview = activity.findViewById(R.id.webview);
        GameWebViewClient client = (GameWebViewClient) shadowOf(webview).getWebViewClient();

        // A non-web scheme is handed to an activity, and the WebView does not load it.
        assertTrue(client.shouldOverrideUrlLoading(webview, "tbopen://item?id=1"));
        assertEquals(Uri.parse("tbopen://item?id=1"), shadowOf(activity).getNextStartedActivity().getData());
        // A web URL stays in the WebView and starts nothing.
        assertFalse(client.shouldOverrideUrlLoading(webview, "https://games.example/home"));
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        boolean[] cancelled = {false};
        // The test handler only records cancel; the client is expected to cancel on any SSL error.
        client.onReceivedSslError(webview, new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        }, null);
        assertTrue(cancelled[0]);

        // The loading image stays visible until onPageFinished.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.webview_wait_img).getVisibility());
        client.onPageFinished(webview, homeUrl(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.webview_wait_img).getVisibility());
    }

    @Test
    public void openUrlLoadsPayPageWhoseClientOpensPaymentApps() {
        MainActivity activity = TestSupport.startAgreed().get();
        // With activity checks on, starting an intent that nothing resolves fails, which is what
        // makes the toast path reachable.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent weixin = new Intent(Intent.ACTION_VIEW, Uri.parse("weixin://wap/pay?prepayid=1"));
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "com.tencent.mm";
        app.activityInfo.name = "com.tencent.mm.PayActivity";
        // Only the first payment scheme has a resolving app.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(weixin, app);

        TestSupport.androidJs(activity).openUrl("https://pay.example/order/1");
        shadowOf(Looper.getMainLooper()).idle();
        WebView pay = activity.findViewById(R.id.webview_pay);
        assertEquals("https://pay.example/order/1", shadowOf(pay).getLastLoadedUrl());

        // The registered scheme starts its app with the same URI.
        assertTrue(shadowOf(pay).getWebViewClient().shouldOverrideUrlLoading(pay, "weixin://wap/pay?prepayid=1"));
        assertEquals(weixin.getData(), shadowOf(activity).getNextStartedActivity().getData());
        // The unresolved scheme is still consumed and shows the cannot-open toast.
        assertTrue(shadowOf(pay).getWebViewClient().shouldOverrideUrlLoading(pay, "alipays://platformapi/startapp"));
        assertEquals("无法打开目标app，请确认app是否已经安装", ShadowToast.getTextOfLatestToast());
        // Ordinary pages of the pay site load in the pay WebView.
        assertFalse(shadowOf(pay).getWebViewClient().shouldOverrideUrlLoading(pay, "https://pay.example/next"));
    }

    @Test
    public void startIntentWithLinkNothingOpensShowsToast() {
        MainActivity activity = TestSupport.startAgreed().get();
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // Same failure path as on the pay page, reached through the bridge.
        TestSupport.androidJs(activity).startIntent("nothing://open");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("无法打开目标app，请确认app是否已经安装", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void copyStringPutsTextOnClipboard() {
        MainActivity activity = TestSupport.startAgreed().get();
        TestSupport.androidJs(activity).copyString("GIFT-2026");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("GIFT-2026", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void backKeyInGameOffTopPageAndOnTopPage() {
        ActivityController<MainActivity> controller = TestSupport.startAgreed();
        MainActivity activity = controller.get();
        JsInterface js = TestSupport.androidJs(activity);
        WebView webview = activity.findViewById(R.id.webview);
        WebView game = activity.findViewById(R.id.webview_game);

        js.playGame("https://games.example/play?id=1", "/play");
        shadowOf(Looper.getMainLooper()).idle();
        activity.onBackPressed();
        // Back during a game asks the game page to confirm leaving.
        assertEquals("javascript:confirmLogout()", shadowOf(game).getLastEvaluatedJavascript());
        js.exitGame();
        shadowOf(Looper.getMainLooper()).idle();

        webview.loadUrl("https://games.example/game/details/7?from=home");
        activity.onBackPressed();
        // Off the top page, back steps through the page history.
        assertEquals("javascript:history.back()", shadowOf(webview).getLastEvaluatedJavascript());
        // Resuming tells the home page to refresh its app info.
        controller.pause().resume();
        assertEquals("javascript:refreshAppInfo()", shadowOf(webview).getLastEvaluatedJavascript());

        webview.loadUrl("https://games.example/top?tab=2");
        activity.onBackPressed();
        // On the top page the first back only shows a hint; a second press finishes the activity.
        assertEquals("再按一次退出应用", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
